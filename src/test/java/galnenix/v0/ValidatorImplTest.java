/*
 * Runs ValidatorImpl end to end on generated files. The tests create two RSA key pairs with
 * self-signed certificates and sign declarations and day files as CMS with the content embedded.
 * They write these into temporary folders or zips, run the validator the way its caller does and
 * read back the error file it writes. The database tests use two in-memory H2 databases, created
 * from the script a4200.sql on the classpath and named by the urlDB and urlDB2 system properties.
 * The databases outlive each test, so each test uses its own declaration id and resets the amef
 * table.
 */
package galnenix.v0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dec.Info;
import dec.Params;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidatorImplTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so the
	 * validator's rows are still there for the check queries; H2 runs the INIT script on each new
	 * connection.
	 */
	private static final String URL = "jdbc:h2:mem:a4200;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:a4200.sql'";
	/**
	 * The second database gets its own name, a4200_2, and the same script.
	 */
	private static final String URL2 = URL.replace("a4200;", "a4200_2;");
	/**
	 * The second key pair signs files that must not match the certificate registered for the
	 * device.
	 */
	private static KeyPair _chei, _alteChei;
	private static X509CertificateHolder _cert, _certAlt;

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();
	private int _ret;
	private String _erori;

	@BeforeClass
	public static void chei() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		_chei = generator.generateKeyPair();
		_alteChei = generator.generateKeyPair();
		_cert = certificat(_chei);
		_certAlt = certificat(_alteChei);
		System.setProperty("urlDB", URL);
		System.setProperty("urlDB2", URL2);
	}

	private static X509CertificateHolder certificat(KeyPair chei) throws Exception {
		X500Name nume = new X500Name("CN=AMEF AB123");
		long acum = System.currentTimeMillis();
		// Issuer and subject are the same name, so the certificate is self-signed; its validity
		// runs from a day before to a day after now.
		return new JcaX509v3CertificateBuilder(nume, BigInteger.ONE, new Date(acum - 86400000L), new Date(acum + 86400000L),
				nume, chei.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(chei.getPrivate()));
	}

	private static byte[] semnat(String xml, KeyPair chei, X509CertificateHolder cert) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(chei.getPrivate()), cert));
		// Passing true embeds the XML in the signed data, which lets Semnaturi.getOriginalFile
		// take it back out.
		return generator.generate(new CMSProcessableByteArray(xml.getBytes("UTF-8")), true).getEncoded();
	}

	private static byte[] semnat(String xml) throws Exception {
		return semnat(xml, _chei, _cert);
	}

	private static String declaratie(String luna, int nrRapF) {
		return "<mReg xmlns=\"mfp:anaf:dgti:a4200:declaratie:v1\" an=\"2026\" luna=\"" + luna
				+ "\" cif=\"12345678\" idM=\"M1\" nui=\"AB123\" tip_amef=\"S\" nrRapI=\"101\" nrRapF=\"" + nrRapF
				+ "\" idData=\"2026-12-01\"/>";
	}

	private static String zi(String nui, int idZ) {
		// The date is idZ - 90 in November, e.g. idZ 101 gives 2026-11-11; each day has two
		// receipts totalling 12.50.
		return "<raportZ nui=\"" + nui + "\" cif=\"12345678\" idZ=\"" + idZ + "\" data=\"2026-11-" + (idZ - 90)
				+ "\"><bon nr=\"1\" total=\"10.50\"/><bon nr=\"2\" total=\"2\"/></raportZ>";
	}

	private static File scrie(File dir, String nume, byte[] date) throws Exception {
		File fisier = new File(dir, nume);
		fisier.getParentFile().mkdirs();
		Files.write(fisier.toPath(), date);
		return fisier;
	}

	private static void zip(File fisier, byte[]... zile) throws Exception {
		fisier.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fisier))) {
			for (int i = 0; i < zile.length; i++) {
				// Entries are named z0.p7m, z1.p7m and so on, in argument order.
				zip.putNextEntry(new ZipEntry("z" + i + ".p7m"));
				zip.write(zile[i]);
			}
		}
	}

	// as the start calls it
	private Info valideaza(File declaratie, long id, int extragere) throws Exception {
		ValidatorImpl validator = new ValidatorImpl();
		validator._info._libPath = Params.getProperty("libPath");
		validator._info._rootPath = Params.getProperty("rootPath");
		validator._extractValuesFlag = extragere;
		validator._info._decId = id;
		// A nonzero id selects database mode.
		validator._writeDB = id != 0;
		String fisier = declaratie.getPath();
		// Year and month are passed as 0. _ret receives the error count, or a negative code on
		// failure.
		_ret = validator.parseDocument("A4200", fisier, fisier + ".err.txt", 0, 0, "L");
		_erori = Files.readString(Path.of(fisier + ".err.txt"));
		return validator.getInfo();
	}

	// a folder with the signed declaration and the signed day files
	private File folder(String declaratie, String... zile) throws Exception {
		// A new folder per call keeps files from earlier calls in the same test apart.
		File dir = _tmp.newFolder();
		for (int i = 0; i < zile.length; i++)
			scrie(dir, "z" + i + ".p7m", semnat(zile[i]));
		return scrie(dir, "a4200.p7m", semnat(declaratie));
	}

	@Test
	public void modFolderZileSiZip() throws Exception {
		File declaratie = folder(declaratie("11", 102), zi("AB123", 102), zi("AB123", 101));
		String dir = declaratie.getParent();
		Info info = valideaza(declaratie, 0, 0);
		assertEquals(_erori, 0, _ret);
		// z0 holds day 102, yet the expected dateBonuri lists day 101 first, so the days are
		// expected in idZ order, not file order.
		assertEquals("[2026-11-11;101;2;12.50, 2026-11-12;102;2;12.50]", info.getValue("dateBonuri"));
		assertEquals("[z0.p7m, z1.p7m]", info.getValue("fileNameList"));
		// The expected paths use "/", so this assertion assumes a Unix separator.
		assertEquals("[" + dir + "/z0.p7m, " + dir + "/z1.p7m]", info.getValue("fullFileNameList"));

		new File(dir, "z0.p7m").delete();
		new File(dir, "z1.p7m").delete();
		// With the loose day files gone, the second run is expected to take the days from the zip
		// named after the NUI and report it as zipFileName.
		zip(new File(dir, "AB123.zip"), semnat(zi("AB123", 101)), semnat(zi("AB123", 102)));
		info = valideaza(declaratie, 0, 0);
		assertEquals(_erori, 0, _ret);
		assertEquals(dir + "/AB123.zip", info.getValue("zipFileName"));
		assertEquals("[2026-11-11;101;2;12.50, 2026-11-12;102;2;12.50]", info.getValue("dateBonuri"));
	}

	private void refuzat(String mesaj) {
		// A positive _ret means counted errors; the message is searched in the whole error file.
		assertTrue(_erori, _ret > 0 && _erori.contains(mesaj));
	}

	private void eroare(String mesaj, String... zile) throws Exception {
		valideaza(folder(declaratie("11", 102), zile), 0, 0);
		refuzat(mesaj);
	}

	@Test
	public void eroriZile() throws Exception {
		// The cases, in order: a foreign NUI, an idZ outside 101 to 102, a duplicate day, one file
		// for two declared days, a date in the declaration's own month, and a non-numeric total.
		eroare("atributul nui='XY999'", zi("XY999", 101), zi("AB123", 102));
		eroare("atributul idZ='103'", zi("AB123", 101), zi("AB123", 103));
		eroare("care a mai fost declarat", zi("AB123", 101), zi("AB123", 101));
		eroare("este diferit de numarul de fisiere", zi("AB123", 101));
		eroare("atributul data='2026-12-02'", zi("AB123", 101), zi("AB123", 102).replace("2026-11-12", "2026-12-02"));
		eroare("atributul total='x'", zi("AB123", 101), zi("AB123", 102).replace("10.50", "x"));
	}

	@Test
	public void eroriMReg() throws Exception {
		valideaza(folder(declaratie("13", 102)), 0, 0);
		refuzat("Atributul luna lipseste sau este incorect: '13'");
		valideaza(folder(declaratie("11", 100)), 0, 0);
		refuzat("(nrRapI=101) este mai mare decat ultimul (nrRapF=100)");
	}

	@Test
	public void extragereValori() throws Exception {
		File declaratie = folder(declaratie("11", 101));
		// This file is neither CMS nor XML, so extraction fails. With flag 1 the run is expected
		// to succeed with only year and month filled; with flag 0 it is expected to report the
		// file.
		scrie(declaratie.getParentFile(), "z.p7m", "nu este o zi fiscala".getBytes());
		Info info = valideaza(declaratie, 0, 1);
		assertEquals(_erori, 0, _ret);
		assertEquals("2026/11", info._an + "/" + info._luna);
		assertNull(info._cif);
		assertNull(info.getValue("dateBonuri"));
		valideaza(declaratie, 0, 0);
		refuzat("Eroare la extragerea XML-ului din fisierul semnat z.p7m");
	}

	@Test
	public void declaratieNesemnata() throws Exception {
		File declaratie = folder(declaratie("11", 101), zi("AB123", 101));
		// Overwrites the signed declaration with plain XML, which Semnaturi still extracts but
		// marks with a text starting with "*".
		Files.write(declaratie.toPath(), declaratie("11", 101).getBytes());
		valideaza(declaratie, 0, 0);
		assertTrue(_erori, _ret > 0 && _erori.startsWith("E ERRSIGNM: *"));
		// With this mask the same unsigned declaration is expected to give a warning and return 0;
		// the finally block clears it so later tests run without it.
		System.setProperty("tratareEroriMaster", "2202");
		try {
			valideaza(declaratie, 0, 0);
		} finally {
			System.clearProperty("tratareEroriMaster");
		}
		assertTrue(_erori, _ret == 0 && _erori.startsWith("W ATTSIGNM: *"));
	}

	private static long sql(String url, String sql, Object... valori) throws Exception {
		try (Connection con = DriverManager.getConnection(url); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < valori.length; i++)
				ps.setObject(i + 1, valori[i]);
			// An update returns no result set and gives 0; a query gives the first column of its
			// first row, e.g. a count.
			if (!ps.execute())
				return 0;
			ps.getResultSet().next();
			return ps.getResultSet().getLong(1);
		}
	}

	private static void amef(X509CertificateHolder princ, X509CertificateHolder prec, String masca) throws Exception {
		// At most one row, for NUI AB123, holding the main and previous certificates and the error
		// mask; a null main certificate leaves the table empty.
		sql(URL, "delete from amef");
		if (princ != null)
			sql(URL, "insert into amef values ('AB123', ?, ?, ?)", princ.getEncoded(), prec == null ? null : prec.getEncoded(), masca);
	}

	// the declaration in the working folder, its days in sursaZipPath/NN/<id>.zip
	private void inregistreaza(long id, byte[] declaratie, byte[]... zile) throws Exception {
		File dir = _tmp.newFolder();
		System.setProperty("sursaZipPath", dir.getPath());
		System.setProperty("tmpXmlA4200", dir.getPath());
		// The day zip goes under a two-digit subfolder, e.g. id 1201 gives 01/1201.zip.
		zip(new File(dir, String.format("%02d/%d.zip", id % 100, id)), zile);
		valideaza(scrie(dir, "a4200.p7m", declaratie), id, 0);
	}

	@Test
	public void inregistrareBD() throws Exception {
		amef(_cert, null, null);
		inregistreaza(1201, semnat(declaratie("11", 102)), semnat(zi("AB123", 101)), semnat(zi("AB123", 102)));
		assertEquals(_erori, 0, _ret);
		assertEquals(1, sql(URL, "select count(*) from a4200 where id_dec = 1201 and nr_rap_f = 102"));
		assertEquals(1, sql(URL2, "select count(*) from a4200 where id_dec = 1201"));
		// Both days are expected in final state F with their receipts kept (ignora_z N), four
		// receipts in all.
		assertEquals(2, sql(URL, "select count(*) from zile where id_dec = 1201 and stare = 'F' and ignora_z = 'N'"));
		assertEquals(4, sql(URL, "select count(*) from bonuri b join zile z on b.id_msj = z.id_msj where z.id_dec = 1201"));
	}

	@Test
	public void faraCertificat() throws Exception {
		amef(null, null, null);
		inregistreaza(1202, semnat(declaratie("11", 101)), semnat(zi("AB123", 101)));
		refuzat("certificat principal null");
		// With no registered certificate, the refusal is expected to leave no header row in either
		// database.
		assertEquals(0, sql(URL, "select count(*) from a4200 where id_dec = 1202"));
		assertEquals(0, sql(URL2, "select count(*) from a4200 where id_dec = 1202"));
	}

	@Test
	public void semnaturiZileBD() throws Exception {
		amef(_cert, null, null);
		inregistreaza(1203, semnat(declaratie("11", 101)), semnat(zi("AB123", 101), _alteChei, _certAlt));
		refuzat("Semnatura electronica incorecta fisier: z0.p7m");
		// The device's current certificate is now the other one, with the first as the previous
		// certificate, so a day signed with the first key is expected to be accepted.
		amef(_certAlt, _cert, null);
		inregistreaza(1204, semnat(declaratie("11", 101)), semnat(zi("AB123", 101)));
		assertEquals(_erori, 0, _ret);
	}

	@Test
	public void mascaAmef() throws Exception {
		// The mask 1202 is expected to turn the bad day signature into a warning. The day is then
		// registered with ignora_z D and without its receipts.
		amef(_cert, null, "1202");
		inregistreaza(1205, semnat(declaratie("11", 101)), semnat(zi("AB123", 101), _alteChei, _certAlt));
		assertTrue(_erori, _ret == 0 && _erori.startsWith("W R1: Semnatura electronica incorecta"));
		assertEquals(1, sql(URL, "select count(*) from zile where id_dec = 1205 and ignora_z = 'D'"));
		assertEquals(0, sql(URL, "select count(*) from bonuri b join zile z on b.id_msj = z.id_msj where z.id_dec = 1205"));
	}
}
