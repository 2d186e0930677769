/*
 * Checks the XML of one fiscal day, a raportZ tag followed by bon tags, against P-values that the
 * caller puts into the Info (nui, cif, minZ, maxZ, data, xmlFileName) and against the year and
 * month held in _an and _luna. validareStartTag checks the day's attributes and collects the day's
 * id, date, receipt count and running total in instance fields. finalizareDocument reports them as
 * dateBonuri. When a4200DecId is set and no error was counted, it inserts the day into zile and,
 * if ignoraZ is N, each receipt into bonuri under the generated key. initializareDocument clears
 * those fields, so one instance can serve many days.
 */
package galnenix;

import dec.DECTag;
import dec.DECValidatorRoot;
import dec.Info;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates a day file (A4201, A4202, A4203): the Z report of one fiscal day and its receipts,
 * against the P-values of the declaration. In database mode (P-value a4200DecId) it registers the
 * day and, when ignoraZ is N, its receipts.
 */
public class ValidatorBonuri extends DECValidatorRoot {

	/**
	 * Static, so every instance shares this one connection; only finalizareDocument uses it, and
	 * only in database mode.
	 */
	public static Connection _con;

	/**
	 * The ids index _taguri and are the values passed to validareStartTag and validareEndTag.
	 */
	static final int ID_RAPORTZ = 0, ID_BON = 1;
	/**
	 * raportZ must appear exactly once; bon may appear any number of times, zero included.
	 */
	private static DECTag[] _taguri = { new DECTag("raportZ", ID_RAPORTZ, 1, 1, false),
			new DECTag("bon", ID_BON, 0, Integer.MAX_VALUE, false) };
	/**
	 * The allowed event pairs: raportZ starts the document. A bon starts right after raportZ's
	 * start or after a bon's end, and each bon ends right after its own start. raportZ ends right
	 * after its start, for a day with no receipts, or after a bon's end.
	 */
	private static long[] _tabelPrecedenta = { start(ID_RAPORTZ), endStart(ID_RAPORTZ, ID_RAPORTZ),
			startStart(ID_BON, ID_RAPORTZ), endStart(ID_BON, ID_BON), startEnd(ID_BON, ID_BON),
			endEnd(ID_RAPORTZ, ID_BON) };

	private String _idZ, _data;
	private BigDecimal _suma;
	/**
	 * Holds the nr and total text of each receipt whose total parsed; receipts with a bad total
	 * are left out.
	 */
	private List<String[]> _bonuri = new ArrayList<String[]>();

	public ValidatorBonuri() {
		init(_taguri, _tabelPrecedenta, null);
	}

	public static String padPath(String path) {
		if (path == null || path.isEmpty())
			return "";
		// Adds the platform separator only when it is missing, e.g. "/tmp" gives "/tmp/" on Unix;
		// null or empty gives "".
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	@Override
	public void initializareDocument() {
		// The XML to parse is the file named by the P-value xmlFileName, not the path the parse
		// was started with.
		setXmlFile(_info.getValueP("xmlFileName"));
		_idZ = _data = null;
		// Without this reset a reused instance would add the previous day's receipts to this day's
		// total and count.
		_suma = BigDecimal.ZERO;
		_bonuri.clear();
	}

	@Override
	public int validareStartTag(int currentStart) {
		if (currentStart == ID_RAPORTZ) {
			_idZ = adjustString(getAttribute("idZ"));
			_data = adjustString(getAttribute("data"));
			verificare("nui", adjustString(getAttribute("nui")).equals(_info.getValueP("nui")), "nu este NUI-ul AMEF-ului declarat");
			verificare("cif", adjustString(getAttribute("cif")).equals(_info.getValueP("cif")), "nu este CIF-ul declarat");
			// An idZ that is not 1 to 9 digits becomes -1, so it fails the range check instead of
			// throwing; minZ and maxZ must be numeric, or parseLong throws.
			long idZ = _idZ.matches("\\d{1,9}") ? Long.parseLong(_idZ) : -1;
			verificare("idZ", idZ >= Long.parseLong(_info.getValueP("minZ")) && idZ <= Long.parseLong(_info.getValueP("maxZ")),
					"nu este intre rapoartele Z declarate");
			// Plain string comparison orders the dates correctly because both are zero-padded
			// yyyy-mm-dd, e.g. "2026-11-12" <= "2026-12-01".
			verificare("data", _data.matches("\\d{4}-\\d{2}-\\d{2}") && _data.startsWith(String.format("%04d-%02d", _an, _luna))
					&& _data.compareTo(_info.getValueP("data")) <= 0, "nu este in luna declarata sau este dupa data declaratiei");
		} else {
			String total = getAttribute("total");
			try {
				// A non-numeric total such as "x" throws NumberFormatException, and a missing one
				// throws NullPointerException; either way the receipt is neither summed nor
				// recorded.
				_suma = _suma.add(new BigDecimal(total));
				_bonuri.add(new String[] { getAttribute("nr"), total });
			} catch (RuntimeException ex) {
				verificare("total", false, "nu este numeric");
			}
		}
		return 0;
	}

	private void verificare(String atribut, boolean corect, String eroare) {
		// The message quotes the attribute's current value and _idZ, which the raportZ start has
		// already set by the time any bon is checked.
		if (!corect)
			addError(1, "R1", "", fillParams("Raportul Z @0@: atributul @1@='@2@' @3@",
					new Object[] { _idZ, atribut, getAttribute(atribut), eroare }));
	}

	@Override
	public int validareEndTag(int currentEnd) {
		return 0;
	}

	@Override
	public void finalizareDocument(Info info) {
		// These values are set even when errors were found. With totals 10.50 and 2 the sum keeps
		// scale 2, giving e.g. "2026-11-11;101;2;12.50".
		info.setValue("idZ", _idZ);
		info.setValue("dateBonuri", _data + ";" + _idZ + ";" + _bonuri.size() + ";" + _suma);
		String decId = info.getValueP("a4200DecId");
		// Any counted error, including a bad receipt total, stops the database write.
		if (decId == null || getErrors() != 0)
			return;
		try (PreparedStatement ps = _con.prepareStatement(
				"insert into zile(id_dec, nui, id_z, data, ignora_z) values (?, ?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setLong(1, Long.parseLong(decId));
			ps.setString(2, info.getValueP("nui"));
			// Reached only with no errors, so _idZ passed the digit check and parses.
			ps.setLong(3, Long.parseLong(_idZ));
			ps.setString(4, _data);
			ps.setString(5, info.getValueP("ignoraZ"));
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			// The generated key of the new zile row is the key the receipts are inserted under,
			// and the caller receives it as idMsj.
			String idMsj = rs.getString(1);
			info.setValue("idMsj", idMsj);
			// Any ignoraZ other than N registers the day without its receipts.
			if ("N".equals(info.getValueP("ignoraZ"))) {
				try (PreparedStatement bon = _con.prepareStatement("insert into bonuri(id_msj, nr, total) values (?, ?, ?)")) {
					for (String[] b : _bonuri) {
						bon.setLong(1, Long.parseLong(idMsj));
						bon.setString(2, b[0]);
						// The total parsed once already in validareStartTag, so it parses again
						// here.
						bon.setBigDecimal(3, new BigDecimal(b[1]));
						bon.executeUpdate();
					}
				}
			}
		} catch (SQLException ex) {
			// An SQL failure becomes an error at level 3 instead of an exception; this method
			// neither commits nor rolls back rows already inserted.
			addError(1, "R1", "", fillParams("Eroare inregistrare raport Z @0@: @1@", new Object[] { _idZ, ex.toString() }), 3);
		}
	}
}
