/*
 * Validates a master declaration (one mReg element) and the fiscal-day files that belong to it.
 * initializareDocument extracts the master XML from the received file, and validareStartTag
 * prepares the MReg object. validareEndTag then finds the day files, either as entries of one ZIP
 * archive or as loose files next to the master. For each day file it extracts the XML, optionally
 * checks its signature through a reflectively loaded verifier, parses it with a shared
 * ValidatorBonuri, and flags repeated Z-report ids. Whether getDbAccess has created _dbObj decides
 * between the database path and the local-file path. The 2-bit levels in _tratareErori decide
 * whether each problem is a warning or a rejection.
 */
package galnenix.v0;

import galnenix.CustomClassLoader;
import galnenix.Semnaturi;
import galnenix.ValidatorBonuri;

import dec.DECDbAccessRoot;
import dec.DECTag;
import dec.DECValidatorRoot;
import dec.Info;
import dec.LogTrace;
import dec.Params;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ValidatorImpl extends DECValidatorRoot {

	/**
	 * Name of the extracted XML: _binFile with ".x_l" appended, set in initializareDocument.
	 */
	private String _xmlFile = null;
	private String _binFile = null;
	private ValidatorBonuri _validatorBonuri = null;
	private ZipInputStream _zipInputStream = null;
	/**
	 * One slot per declared report, indexed by Z id minus _mReg._nrRapI_f; a true slot means that
	 * Z id has already been seen in this package.
	 */
	private boolean[] _zPrezent = null;
	/**
	 * Certificates handed to the verifier by validareSemnatura: the principal one first, the
	 * previous one only when the principal is rejected as a mismatch.
	 */
	public ByteArrayInputStream _certPrinc, _certPrec;
	/**
	 * When non-null, this mask replaces the day-file mask read from Params in validareEndTag.
	 */
	public String _tratareEroareSemnatura;
	/**
	 * Set together by initializareValidareSemnatura; a non-null _mthValidareSemnatura means the
	 * verifier is already loaded and is not loaded again.
	 */
	private Method _mthValidareSemnatura, _mthGetEroareTehnica;
	/**
	 * Four 2-bit error levels built by getTratareErori and read by getNivelEroare; the master
	 * checks and the day-file checks each use their own mask.
	 */
	private int _tratareErori;
	/**
	 * True when the master XML could not be extracted cleanly; validareEndTag then skips the
	 * master signature check.
	 */
	private boolean _eroareExtragereCanonicaXMLMaster;

	static final String DEC_NAMESPACE = "mfp:anaf:dgti:a4200:declaratie:v1";
	static final int ID_MREG = 0;
	// ---------- TAGS definitions -----------------------
	private static DECTag[] _taguri = { new DECTag("mReg", ID_MREG, 1, 1, false) };

	// --- Tabela de precedenta pt. taguri
	// ---------------------------------------- ;
	private static long[] _tabelPrecedenta = { start(ID_MREG), endStart(ID_MREG, ID_MREG), };

	/**
	 * Stays null unless getDbAccess runs; every branch on _dbObj != null selects database
	 * behaviour.
	 */
	private DbAccessImpl _dbObj = null;

	/**
	 * Created once and reused for later documents, with setParams called instead of rebuilding it.
	 */
	MReg _mReg = null;

	public ValidatorImpl() {
		// Registers the single mReg tag and its precedence table, which only allows mReg to start
		// and then end.
		init(_taguri, _tabelPrecedenta, DEC_NAMESPACE);
	}

	@Override
	public void initializareDocument() {
		if (_mReg == null)
			_mReg = new MReg(this, null);
		else
			_mReg.setParams();
		// The file being validated is the signed original; the extracted XML is written next to it
		// and later replaces it as the validation input.
		_binFile = getXmlFile();
		_xmlFile = _binFile + ".x_l";
		_tratareErori = getTratareErori(Params.getProperty("tratareEroriMaster", "2222"));
		// A null result means extraction succeeded; otherwise it is an error text, and a leading
		// "*" marks an error that can be tolerated.
		String erori = Semnaturi.getOriginalFile(_binFile, _xmlFile, null);
		if (erori == null) {
			_eroareExtragereCanonicaXMLMaster = false;
			setXmlFile(_xmlFile); // se actualizeaza numele fisierului pt.
									// validare
			setDeleteXMLFile(true); // se seteaza valoarea pt. stergere fisier
									// xml dupa validare
		} else {
			_eroareExtragereCanonicaXMLMaster = true;
			// Validation continues on the extracted XML only if case 2 (extraction) is configured
			// at level 0 and the error is marked with "*"; any other failure adds a level-2 error
			// and discards the extracted file.
			if (getNivelEroare(2) == 0 && erori.startsWith("*")) {
				erori = erori
						+ " Am extras in mod exceptional XML-ul pt. a prelucra declaratia de aceasta data. Daca nu remediati aceasta eroare depunerile urmatoare vor fi respinse.";
				addError(2, "ATTSIGNM", "", erori, 0);
				setXmlFile(_xmlFile); // se actualizeaza numele fisierului pt.
										// validare
				setDeleteXMLFile(true); // se seteaza valoarea pt. stergere
										// fisier xml dupa validare
			} else {
				addError(2, "ERRSIGNM", "", erori, 2);
				deleteFile(new File(_xmlFile));
			}
			if (Semnaturi._erori != null) {
				LogTrace.log("id=" + Long.toString(_info._decId) + ": " + Semnaturi._erori, 2);
			}
		}
	}

	/**
	 * Turns a four-character mask into four 2-bit levels, with character i shifted by 2*i. Example
	 * "2202": 2, then 2<<2=8, then 0, then 2<<6=128, giving 138; getNivelEroare(2) then reads
	 * (138>>4)&3 = 0. A null mask falls back to the default described below. A string shorter than
	 * four characters throws StringIndexOutOfBoundsException.
	 */
	public static int getTratareErori(String masca) {
		if (masca == null)
			masca = "0022"; // fiecare caracter din masca da, pe cate doi biti,
							// nivelul de eroare pt. un caz: primul pt.
							// semnatura electronica incorecta (0), al doilea
							// pt. eroarea la verificarea cu certificatul (1),
							// urmatoarele pt. erorile de extragere a XML-ului
							// (2 si 3). Nivelul de eroare poate fi 0 pt.
							// atentionare, 1 pt. eroare (depunerile pt. zilele
							// fiscale sunt respinse de aceasta data), sau 2 pt
							// eroare maxima.

		int mask = 0;

		int val = 0;

		for (int i = 0; i < 4; i++) {
			val = masca.charAt(i);
			val -= '0';
			// Any character outside '0'..'2', such as 'x' or '9', is treated as the strictest
			// level, 2.
			if (val < 0 || val > 2)
				val = 2;
			mask |= (val << 2 * i);
		}

		return mask;
	}

	@Override
	public void finalizareDocument(Info info) {

		// In the database path no period or custom values are copied into info.
		if (_dbObj != null) {
			return; // nu mai executam nimic
		}

		info._tipPerioada = "L";
		info._an = adjustString(_mReg._an);
		info._luna = adjustString(_mReg._luna);
		// The reporting period is the month, so _luna fills both fields.
		info._perioada = adjustString(_mReg._luna);

		info._sumaControl = "0";

		// When value extraction is active, only the period fields above are filled.
		if (_extractValuesFlag != 0)
			return;

		info._cif = adjustString(_mReg._cif);

		// --- valori custom
		info.setValue("idM", adjustString(_mReg._idM));
		info.setValue("nrRapI", adjustString(_mReg._nrRapI));
		info.setValue("nrRapF", adjustString(_mReg._nrRapF));
		info.setValue("tip_amef", adjustString(_mReg._tip_amef));
	}

	/**
	 * Calling this switches the validator to the database path, because later code tests _dbObj
	 * for null.
	 */
	protected DECDbAccessRoot getDbAccess() {
		_dbObj = new DbAccessImpl();
		return _dbObj;
	}

	/**
	 * Always returns 0; problems are reported through the checks on _mReg.
	 */
	public int validareStartTag(int currentStart) {

		int errCod = 0;

		switch (currentStart) {
		case ID_MREG: // declaratia bonuri
			_mReg.initialization();
			_mReg.checkTag(ID_MREG);
			// Opens the database session for this declaration before any inserts made at the end
			// tag.
			if (_writeDB)
				_dbObj.connectDB2(_info._decId, _option, _mReg._tip_amef);
			// Moves extraction mode from 1 to 2 once the root tag is seen; finalizareDocument
			// stops early while the flag is nonzero.
			if (_extractValuesFlag == 1)
				_extractValuesFlag = 2;
			break;
		}

		return errCod;
	}

	/**
	 * Does all of the day-file processing when mReg closes. Each early break skips the remaining
	 * steps, and errors are reported through addError, so the method always returns 0.
	 */
	public int validareEndTag(int currentEnd) {

		int errCod = 0;

		String[] listaXmlFilesBonuri = null;
		File file = null;
		String pathName = null;
		String mainFileName = null;
		String baseFileName = null;
		String xmlFileName = null;
		String errFileName = null;
		String zipFileName = null;
		String fisierBonuri = null;
		String prefix = null;
		boolean flagZip = false;
		int cnt = 0;
		int ret = 0;
		String tipDec = null;
		FileOutputStream fos = null;
		int len = 0;
		byte[] buffer = new byte[4096];
		int primZ = 0, zCrt = 0;
		Info info = null;
		String[] dateBonuri = null;
		String[] listaIdMsj = null;
		int indZileInregBD = 0;

		switch (currentEnd) {
		case ID_MREG:
			// Aggregates the master before the inserts and checks below, which read its values.
			_mReg.aggregation(ID_MREG);
			if (_writeDB)
				_dbObj.insertMReg(_mReg);
			if (_writeDB)
				_dbObj.insertMRegCon2(_mReg);
			if (_writeDB)
				_dbObj.verificari(_mReg, this);
			// In the database path the principal certificate must already be present, because
			// every signature check passes it to the verifier.
			if (_certPrinc == null && _writeDB) {
				addError(1, "R1", "",
						fillParams("Eroare certificat principal null pt. AMEF cu NUI=@0@", new Object[] { _mReg._nui }),
						3);
				break;
			}

			// Day files are not processed when the master already has errors; in the database path
			// the received file is also removed from the work folder.
			if (getErrors() != 0) {
				if (_dbObj != null) {
					deleteFile(new File(_binFile)); // stergem XML-ul din
													// folderul de lucru
				}
				break;
			}

			// --- inregistram
			prefix = "";
			if (_dbObj != null) {
				// Archive path is sursaZipPath/NN/decId.zip, where NN is decId mod 100 padded to
				// two digits. For example, decId 1207 gives "07" and decId 12345 gives "45".
				zipFileName = ValidatorBonuri
						.padPath(ValidatorBonuri.padPath(Params.getProperty("sursaZipPath"))
								+ (_info._decId % 100L < 10L ? "0" : "") + Long.toString(_info._decId % 100L))
						+ Long.toString(_info._decId) + ".zip";
				pathName = ValidatorBonuri.padPath(Params.getProperty("tmpXmlA4200"));
				flagZip = true;
				if (initializareValidareSemnatura(_info._libPath, _info._rootPath) < 0)
					break;
				if (!_eroareExtragereCanonicaXMLMaster) {
					int level = validareSemnatura(_binFile, true);
					// A negative level means the verifier failed (case 1) and 0 means a bad
					// signature (case 0); processing stops only if the matching configured level
					// is above 0.
					if (level < 0 && getNivelEroare(1) > 0 || level == 0 && getNivelEroare(0) > 0)
						break;
				}
				deleteFile(new File(_binFile));
				// Sized for every declared report, but only days accepted with ignoraZ "N" are
				// stored; indZileInregBD counts them.
				listaIdMsj = new String[(int) _mReg._nrRapoarte];
				indZileInregBD = 0;
			} else {
				dateBonuri = new String[(int) _mReg._nrRapoarte];
				file = new File(_binFile);
				pathName = ValidatorBonuri.padPath(file.getParent());
				mainFileName = file.getName();
				// The filter excludes the master itself and counts names and archives as it lists
				// the folder; the counters are read right after the listing.
				FiltruFisiere filtru = new FiltruFisiere(_mReg._nui, mainFileName);
				listaXmlFilesBonuri = new File(file.getParent()).list(filtru);

				// A single archive with the special prefix takes priority, and its extracted
				// entries get the same prefix.
				if (filtru._nrZIPStartDUKIntegrator == 1) {
					zipFileName = pathName + filtru._zipFile;
					prefix = "__A4200__DUKIntegrator__";
					flagZip = true;
				} else {
					// When the listed file count equals the declared count, all listed files are
					// used in name order.
					if (listaXmlFilesBonuri.length == _mReg._nrRapoarte) {
						Arrays.sort(listaXmlFilesBonuri);
						flagZip = false;
					} else {
						// Otherwise, if the files that start with the NUI match the count, the
						// array is compacted in place to those names and then trimmed.
						if (filtru._nrFilesStartNUI == _mReg._nrRapoarte) {
							cnt = 0;
							for (int i = 0; i < listaXmlFilesBonuri.length; i++) {
								if (listaXmlFilesBonuri[i].startsWith(_mReg._nui)) {
									listaXmlFilesBonuri[cnt] = listaXmlFilesBonuri[i];
									cnt++;
								}
							}
							listaXmlFilesBonuri = Arrays.copyOf(listaXmlFilesBonuri, cnt);
							Arrays.sort(listaXmlFilesBonuri);
							flagZip = false;
						} else if (filtru._nrZIP == 1 || filtru._nrZIPStartNUI == 1) {
							zipFileName = pathName + filtru._zipFile;
							flagZip = true;
						} else {
							addError(1, "R1", "", fillParams(
									"Numarul de zile fiscale declarate (@0@) este diferit de numarul de fisiere de tip zi fiscala gasite (@1@)",
									new Object[] { Long.toString(_mReg._nrRapoarte),
											Long.toString(listaXmlFilesBonuri.length) }));
							break;
						}
					}
				}
			}

			// From here on the day-file mask applies; the master checks above used the mask read
			// in initializareDocument.
			_tratareErori = getTratareErori(Params.getProperty("tratareEroriZileFiscale", "2202"));

			if (_tratareEroareSemnatura != null) {
				_tratareErori = getTratareErori(_tratareEroareSemnatura);
			}

			// -- validarea bonurilor
			if (_validatorBonuri == null) {
				_validatorBonuri = new ValidatorBonuri();
				if (_dbObj != null)
					ValidatorBonuri._con = _dbObj.getConnection();
			}

			_validatorBonuri._info.initP();
			_validatorBonuri._info.setValueP("nui", _mReg._nui);
			_validatorBonuri._info.setValueP("minZ", _mReg._nrRapI);
			_validatorBonuri._info.setValueP("maxZ", _mReg._nrRapF);
			_validatorBonuri._info.setValueP("cif", _mReg._cif);
			_validatorBonuri._info.setValueP("data", _mReg._idData);
			_validatorBonuri._info.setValueP("tipAMEF", _mReg._tip_amef);
			// Chooses the day-file declaration type: "S" gives A4201, "T" gives A4202, and any
			// other value gives A4203.
			if (_mReg._tip_amef.equals("S"))
				tipDec = "A4201";
			else if (_mReg._tip_amef.equals("T"))
				tipDec = "A4202";
			else
				tipDec = "A4203";

			if (flagZip) {
				try {
					_zipInputStream = new ZipInputStream(new FileInputStream(zipFileName));
				} catch (Throwable ex) {
					addError(1, "R1", "", fillParams("Eroare deschidere fisier ZIP (@0@): @1@",
							new Object[] { zipFileName, ex.toString() }), 3);
					break;
				}
			}

			cnt = 0;
			if (_dbObj != null)
				_validatorBonuri._info.setValueP("a4200DecId", Long.toString(_info._decId));
			ZipEntry zipEntry = null;
			_zPrezent = new boolean[(int) _mReg._nrRapoarte];
			int level = 0;
			String ignoraZ = null;
			// First declared Z id, used to turn each day's Z id into an index of _zPrezent.
			primZ = (int) _mReg._nrRapI_f;
			// Each pass takes one day file, from the next archive entry or the next listed name,
			// and validates it. A break ends the whole loop.
			while (true) {
				if (flagZip) {
					try {
						zipEntry = _zipInputStream.getNextEntry();

						// There are more archive entries than declared reports.
						if (cnt >= _mReg._nrRapoarte && zipEntry != null) {
							addError(1, "R1", "", fillParams(
									"Numarul de fisiere din arhiva ZIP depaseste numarul de zile fiscale declarate (@0@)",
									new Object[] { Long.toString(_mReg._nrRapoarte) }));
							break;
						}

						// The archive ran out before all declared reports were read; cnt holds how
						// many were found.
						if (cnt < _mReg._nrRapoarte && zipEntry == null) {
							addError(1, "R1", "", fillParams(
									"Numarul de fisiere din arhiva ZIP (@1@) este mai mic decat numarul de zile fiscale declarate (@0@)",
									new Object[] { Long.toString(_mReg._nrRapoarte), Long.toString(cnt) }));
							break;
						}

						// Normal end: exactly the declared number of entries were read.
						if (cnt >= _mReg._nrRapoarte && zipEntry == null)
							break;

						fisierBonuri = zipEntry.getName();
						// doar numele intrarii, fara componente de cale
						baseFileName = pathName + prefix + new File(zipEntry.getName()).getName() + ".p_b";
						fos = new FileOutputStream(new File(baseFileName));
						while ((len = _zipInputStream.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
						fos.close();
						cnt++;
					} catch (IOException ex) {
						if (fos != null)
							try {
								fos.close();
							} catch (IOException e) {
							}
						addError(1, "R1", "", fillParams("Eroare citire fisier ZIP (@0@): @1@",
								new Object[] { zipFileName, ex.toString() }), 3);
						break;
					}
				} else {
					// Local-file mode ends when every listed name has been used.
					if (cnt >= listaXmlFilesBonuri.length)
						break;
					baseFileName = pathName + listaXmlFilesBonuri[cnt];
					fisierBonuri = listaXmlFilesBonuri[cnt];
					cnt++;
				}

				xmlFileName = baseFileName + ".x_l";
				errFileName = xmlFileName + ".err.txt";

				_validatorBonuri._info.setValueP("xmlFileName", xmlFileName);

				String erori = Semnaturi.getOriginalFile(baseFileName, xmlFileName, fisierBonuri);

				// The day is validated when extraction succeeded or failed with a tolerable "*"
				// error; otherwise it is reported under case 3.
				if (erori == null || erori.startsWith("*")) {
					level = 0;
					if (erori != null) {
						level = getNivelAtentionareSauEroare(2);
						int level1 = getNivelEroare(2);
						// Case 2 at level 0 still accepts the day ("N"); levels 1 and 2 mark it to
						// be skipped ("D"), with a different request to resubmit.
						if (level1 == 0) {
							ignoraZ = "N";
							erori = erori
									+ " Am extras in mod exceptional XML-ul pt. a prelucra declaratia de aceasta data. Daca nu remediati aceasta eroare depunerile urmatoare vor fi respinse.";
						} else if (level1 == 1) {
							erori = erori
									+ " Bonurile din aceasta zi fiscala nu au fost inregistrate. Dupa remedierea erorii va rugam sa redepuneti o declaratie A4200 cu informatiile acestei zile fiscale";
							ignoraZ = "D";
						} else {
							erori = erori + " Dupa remedierea erorii va rugam sa redepuneti declaratia A4200.";
							ignoraZ = "D";
						}
						addError(2, "ERRSIGND", "", erori, level);
					} else {
						// Day signatures are checked only in the database path. Verifier result 1
						// (valid) maps to level 0; 0 maps to the case-0 level; a negative result
						// maps to the case-1 level.
						if (_dbObj != null) {
							level = validareSemnatura(baseFileName, false);
							if (level < 0)
								level = getNivelEroare(1);
							else if (level == 0)
								level = getNivelEroare(0);
							else
								level = 0; // semnatura corecta

							if (level == 0) {
								ignoraZ = "N";
							} else {
								ignoraZ = "D";
							}
						}
					}

					// Once getErrors() is nonzero, every following day is marked to be skipped.
					if (getErrors() != 0)
						ignoraZ = "D";
					_validatorBonuri._info.setValueP("ignoraZ", ignoraZ);

					ret = _validatorBonuri.parseDocument(tipDec, _binFile, errFileName, (int) _mReg._an_f,
							(int) _mReg._luna_f, "L");
					info = _validatorBonuri.getInfo();

					// Copies the parser's errors from errFileName into this document before that
					// file is deleted.
					completareEroriDocSubordonate(errFileName, ret, false);

					deleteFile(new File(errFileName));

					// A result of -3 or lower is treated as fatal: the temporary files are removed
					// and no further day files are read.
					if (ret <= -3) {
						addError(1, "R1", "", fillParams("Eroare grava validare documente secundare; ret=@0@",
								new Object[] { Long.toString(ret) }), 3);
						deleteFile(new File(xmlFileName));
						if (flagZip)
							deleteFile(new File(baseFileName));
						break;
					}

					if (getErrors() == 0) {
						if (_dbObj == null) {
							// cnt was already incremented for this file, so cnt - 1 is its slot.
							dateBonuri[cnt - 1] = info.getValue("dateBonuri");
						} else {
							if (_validatorBonuri._info.getValueP("ignoraZ").equals("N")) {
								listaIdMsj[indZileInregBD] = info.getValue("idMsj");
								indZileInregBD++;
							}
						}

						try {
							// For example, primZ 100 and idZ 103 give index 3. Ids outside the
							// declared range are not tracked.
							zCrt = Integer.parseInt(info.getValue("idZ")) - primZ;
							if (zCrt >= 0 && zCrt < _mReg._nrRapoarte) {
								if (_zPrezent[zCrt])
									addError(1, "R1", "", fillParams(
											"Fisierul de bonuri '@0@' contine raportul Z cu id=@1@, care a mai fost declarat in acest pachet",
											new Object[] { fisierBonuri, info.getValue("idZ") }));
								else
									_zPrezent[zCrt] = true;
							}
						} catch (Throwable ex) {
							// Reached when idZ cannot be parsed as an integer.
							addError(1, "R1", "", fillParams(
									"Eroare in fisierul de bonuri '@0@': id raport Z (@1@) nenumeric",
									new Object[] { fisierBonuri, info.getValue("idZ") }));
						}
					}
				} else {
					// Failures without the "*" mark use case 3; getNivelAtentionareSauEroare turns
					// level 2 into severity 1 and lower levels into 0.
					level = getNivelAtentionareSauEroare(3);
					addError(2, "ERRSIGND", "", erori, level);
					deleteFile(new File(xmlFileName));
					if (flagZip)
						deleteFile(new File(baseFileName));
					if (Semnaturi._erori != null) {
						LogTrace.log("id=" + Long.toString(_info._decId) + ": " + Semnaturi._erori, 2);
					}
				}
				// Temporary files are removed after every day, whatever the outcome.
				deleteFile(new File(xmlFileName));
				if (flagZip)
					deleteFile(new File(baseFileName));
			} // -- end repetitive

			// The archive is closed only after the loop, including after an early break.
			if (flagZip) {
				try {
					_zipInputStream.closeEntry();
					_zipInputStream.close();
					_info.setValue("zipFileName", zipFileName);
				} catch (IOException ex) {
					addError(1, "R1", "", fillParams("Eroare inchidere fisier ZIP (@0@): @1@",
							new Object[] { zipFileName, ex.toString() }), 3);
				}
			} else {
				_info.setValue("zipFileName", "");
				_info.setValue("fileNameList", listaXmlFilesBonuri);
				String[] listaFileNames = new String[listaXmlFilesBonuri.length];
				for (int i = 0; i < listaFileNames.length; i++) {
					listaFileNames[i] = pathName + listaXmlFilesBonuri[i];
				}
				_info.setValue("fullFileNameList", listaFileNames);
			}
			// Builds output names from NUI and the Z range. For example, NUI "ABC", 1 and 5 give
			// "ABC_1_5.zip" and "ABC_1_5.xml".
			prefix = _mReg._nui + "_" + _mReg._nrRapI + "_" + _mReg._nrRapF;
			_info.setValue("zipName", prefix + ".zip");
			_info.setValue("xmlName", prefix + ".xml");

			if (getErrors() == 0) {
				if (_dbObj == null) {
					Arrays.sort(dateBonuri);
					_info.setValue("dateBonuri", dateBonuri);
				} else {
					// Final database validations run once per accepted day, in sorted id order.
					// When no day was accepted, they run once with "X".
					if (indZileInregBD > 0) {
						listaIdMsj = Arrays.copyOf(listaIdMsj, indZileInregBD);
						Arrays.sort(listaIdMsj);
						for (String id : listaIdMsj) {
							if (_writeDB)
								_dbObj.validariFinale(id);
						}
					} else {
						if (_writeDB)
							_dbObj.validariFinale("X");
					}

				}
			}
			break;

		}
		return errCod;
	}

	/**
	 * Returns null when the copy succeeds, and the exception text when it fails.
	 */
	private String copyFile(String in, String out) {

		try {
			FileInputStream pdf_contribuabil = new FileInputStream(in);
			FileOutputStream pdf_copiat = new FileOutputStream(out);

			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = pdf_contribuabil.read(buf)) != -1) {
				pdf_copiat.write(buf, 0, i);
			}

			pdf_contribuabil.close();
			pdf_copiat.close();
		} catch (Throwable ex) {
			return ex.toString();
		}

		return null;
	}

	/**
	 * Returns 1 for a valid signature, 0 when both certificates reject it as a mismatch, and -1
	 * after a verifier error. Each non-valid outcome also adds its own error message. flagMaster
	 * selects the wording for the master file or a day file.
	 */
	private int validareSemnatura(String codedFileName, boolean flagMaster) {

		int level = 0, level1 = 0;
		String fileName = null;

		try {
			fileName = new File(codedFileName).getName();
			// Removes the ".p_b" extraction suffix so messages show the original entry name.
			if (fileName.endsWith(".p_b"))
				fileName = fileName.substring(0, fileName.length() - 4);

			level = getNivelAtentionareSauEroare(1);
			level1 = getNivelEroare(1);

			// The verifier returns blank for valid and a text longer than one character for a
			// technical error. A one-character result falls through to the previous-certificate
			// attempt.
			String rez = (String) _mthValidareSemnatura.invoke(null, codedFileName, _certPrinc);
			if (rez == null || (rez = rez.trim()).length() == 0) {
				return 1; // semnatura corecta
			} else if (rez.length() > 1) {
				rez = rez + " Fisier: " + fileName
						+ ". Va rugam sa anuntati tehnicianul sau distribuitorul autorizat in legatura cu acest eveniment.";
				if (!flagMaster) {
					if (level1 == 1)
						rez = rez
								+ " Bonurile din aceasta zi fiscala nu au fost inregistrate. Dupa remedierea erorii va rugam sa redepuneti o declaratie A4200 cu informatiile acestei zile fiscale";
					else if (level1 == 0)
						rez = rez + " Depunerea bonurilor din aceasta zi fiscala va fi permisa numai de aceasta data.";
				} else {
					if (level1 == 0)
						rez = rez + " Depunerea bonurilor va fi permisa numai de aceasta data.";
				}

				addError(1, "R1", "", rez, level);
				// Only the user message goes to addError; the verifier's technical detail is
				// written to the log.
				rez = (String) _mthGetEroareTehnica.invoke(null);
				LogTrace.log("id=" + Long.toString(_info._decId) + ": " + rez, 2);
				return -1;
			}

			// --- cand nu este potrivit cel principal incercam si certificatul
			// precedent.
			if (_certPrec != null) {
				rez = (String) _mthValidareSemnatura.invoke(null, codedFileName, _certPrec);
				if (rez == null || (rez = rez.trim()).length() == 0) {
					return 1; // semnatura corecta
				} else if (rez.length() > 1) {
					rez = rez + " (Certificat precedent). Fisier: " + fileName
							+ ". Va rugam sa anuntati tehnicianul sau distribuitorul autorizat in legatura cu acest eveniment.";
					if (!flagMaster) {
						if (level1 == 1)
							rez = rez
									+ " Bonurile din aceasta zi fiscala nu au fost inregistrate. Dupa remedierea erorii va rugam sa redepuneti o declaratie A4200 cu informatiile acestei zile fiscale";
						else if (level1 == 0)
							rez = rez
									+ " Depunerea bonurilor din aceasta zi fiscala va fi permisa numai de aceasta data.";
					} else {
						if (level1 == 0)
							rez = rez + " Depunerea bonurilor va fi permisa numai de aceasta data.";
					}

					addError(1, "R1", "", rez, level);
					rez = (String) _mthGetEroareTehnica.invoke(null);
					LogTrace.log("id=" + Long.toString(_info._decId) + ": " + rez, 2);
					return -1;
				}
			}
			// --- end incercare cu certificat precedent

			level = getNivelEroare(0);
			// Reached only when neither certificate accepted the signature. The wording depends on
			// the case-0 level, and for the master file levels 1 and 2 share the same message.
			if (!flagMaster) {
				if (level == 0) {
					addError(1, "R1", "", fillParams(
							"Semnatura electronica incorecta fisier: @0@. Depunerea bonurilor din aceasta zi fiscala va fi permisa numai de aceasta data. Urmatoarele depuneri nu vor mai fi permise pt. acest AMEF pana nu actualizati certificatul digital, folosind declaratia F4103.",
							new Object[] { fileName }), 0);
				} else if (level == 1) {
					addError(1, "R1", "", fillParams(
							"Semnatura electronica incorecta fisier: @0@. Bonurile din aceasta zi fiscala nu au fost inregistrate. Urmatoarele declaratii A4200 nu vor mai fi permise pt. acest AMEF pana nu actualizati certificatul digital, folosind declaratia F4103. Dupa actualizarea certificatului va rugam sa redepuneti aceasta declaratie pt. procesarea zilelor fiscale lipsa.",
							new Object[] { fileName }), 0);
				} else {
					addError(1, "R1", "", fillParams(
							"Semnatura electronica incorecta fisier: @0@. Va rugam actualizati certificatul AMEF folosind declaratia F4103 si redepuneti declaratia de bonuri.",
							new Object[] { fileName }));
				}
			} else {
				if (level == 0) {
					addError(1, "R1", "", fillParams(
							"Semnatura electronica incorecta fisier: @0@. Depunerea va fi permisa numai de aceasta data. Urmatoarele depuneri nu vor mai fi permise pt. acest AMEF pana nu actualizati certificatul digital, folosind declaratia F4103.",
							new Object[] { fileName }), 0);
				} else {
					addError(1, "R1", "", fillParams(
							"Semnatura electronica incorecta fisier: @0@. Va rugam actualizati certificatul AMEF folosind declaratia F4103 si redepuneti declaratia de bonuri.",
							new Object[] { fileName }));
				}
			}
			return 0; // semnatura incorecta

		} catch (Throwable ex) {
			// Any failure of the reflective call ends up here and returns -1.
			addError(1, "R1", "", fillParams("Eroare validare semnatura fisier @0@: @1@",
					new Object[] { fileName, ex.toString() }), 3);
		}
		return -1;
	}

	/**
	 * Loads the signature verifier once per validator instance. It returns 1 on success or when
	 * already loaded, and -1 after adding an error.
	 */
	private int initializareValidareSemnatura(String libPath, String rootPath) {

		if (_mthValidareSemnatura != null)
			return 1;

		List<URL> url = new ArrayList<URL>();
		String libP = Params.getProperty("libVerificareSemnaturi");
		if (libP == null || (libP = libP.trim()).length() == 0) {
			addError(1, "R1", "", "Eroare initializare validare semnatura; lipsa parametru 'libVerificareSemnaturi' in FC",
					3);
			return -1;
		}
		// The parameter lists jar names separated by '|'. Each name is looked up under libPath
		// first and then under rootPath, and one missing jar aborts the load.
		String[] libs = libP.split("\\|");
		File file = null;
		String libName = null, libName1 = null;
		for (String lib : libs) {
			libName = libPath + lib;
			file = new File(libName);
			if (!file.isFile()) {
				libName1 = libName;
				libName = rootPath + lib;
				file = new File(libName);
				if (!file.isFile()) {
					addError(1, "R1", "", fillParams("Eroare initializare validare semnatura; librarie negasita: '@0@' / '@1@'",
							new Object[] { libName, libName1 }), 3);
					return -1;
				}
			}

			try {
				url.add(file.toURI().toURL());
			} catch (Throwable ex) {
				addError(1, "R1", "", fillParams("Eroare initializare validare semnatura: @0@",
						new Object[] { ex.toString() }), 3);
				return -1;
			}
		}

		try {
			// Loads semnaturixml.Semnaturi through a loader built from these jars, then caches its
			// two static methods, which are later invoked with a null target.
			ClassLoader cl = new CustomClassLoader(url);
			Class clasa = Class.forName("semnaturixml.Semnaturi", true, cl);
			_mthValidareSemnatura = clasa.getMethod("verificareSemnaturaR", String.class, ByteArrayInputStream.class);
			_mthGetEroareTehnica = clasa.getMethod("getEroareTehnica");
		} catch (Throwable ex) {
			addError(1, "R1", "", fillParams("Eroare initializare validare semnatura (1): @0@",
					new Object[] { ex.toString() }), 3);
			return -1;
		}

		return 1;
	}

	/**
	 * Turns a configured level into a severity of 0 or 1: level 2 gives 1, and levels 0 and 1 give
	 * 0.
	 */
	private int getNivelAtentionareSauEroare(int caz) {
		int level = getNivelEroare(caz);
		if (level < 2)
			return 0;
		return 1;
	}

	/**
	 * Reads the 2-bit level for case caz. For example, with mask 138, case 3 gives (138>>6)&3 = 2.
	 */
	private int getNivelEroare(int caz) {
		return (_tratareErori >> 2 * caz) & 3;
	}

	/**
	 * When the file cannot be deleted now, it is scheduled for deletion when the JVM exits.
	 */
	public static void deleteFile(File file) {

		if (!file.delete()) {
			file.deleteOnExit();
		}
	}

	/**
	 * Directory filter that lists candidate day files and, as a side effect, counts names and
	 * archives; a new instance is needed for each listing.
	 */
	private static class FiltruFisiere implements FilenameFilter {
		public String _nui, _exclus;
		public int _nrFilesStartNUI, _nrZIP, _nrZIPStartNUI, _nrZIPStartDUKIntegrator;
		public String _zipFile;

		public FiltruFisiere(String nui, String exclus) {
			_nui = nui;
			_exclus = exclus.toLowerCase();
		}

		@Override
		public boolean accept(File dir, String name) {

			String nameT = name.toLowerCase();
			// Skips the master file (compared case-insensitively) and generated or report files
			// such as .x_l, .p_b, .err, .txt, .pdf and .log.
			if (nameT.equals(_exclus) || nameT.endsWith(".pdf") || nameT.endsWith(".txt") || nameT.endsWith(".p_b")
					|| nameT.endsWith(".err") || nameT.endsWith(".x_l") || nameT.endsWith(".log"))
				return false;

			boolean flag = name.startsWith(_nui);
			boolean flagDUKIntegrator = name.startsWith("__A4200__DUKIntegrator__");
			// Archives are never listed, only counted. An archive with the special prefix always
			// sets _zipFile, an NUI archive sets it only if no prefixed one has been seen yet, and
			// any other archive sets it only if neither kind has been seen.
			if (nameT.endsWith(".zip")) {
				if (flagDUKIntegrator) {
					_zipFile = name;
					_nrZIPStartDUKIntegrator++;
				} else if (flag && _nrZIPStartDUKIntegrator == 0) {
					_zipFile = name;
					_nrZIPStartNUI++;
				} else {
					if (_nrZIPStartNUI == 0 && _nrZIPStartDUKIntegrator == 0)
						_zipFile = name;
				}
				_nrZIP++;
				return false;
			}

			// Counts the listed names that begin with the NUI; the comparison is case-sensitive,
			// unlike the exclusion checks.
			if (flag) {
				_nrFilesStartNUI++;
			}
			return true;
		}
	}

	@Override
	protected void endDeclaratie(int val) {

		_dbObj.endDeclaratie(val);
	}
}
