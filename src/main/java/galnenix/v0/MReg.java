/*
 * Reads the attributes of the root tag mReg, checks each against a fixed pattern and adds an R1
 * error to the validator for each that is missing or malformed. checkTag fills the text fields and
 * their numeric forms, and aggregation then checks that the first Z number is not above the last.
 * initialization clears all fields, so one object can serve many documents.
 */
package galnenix.v0;

/** The declaration's root tag, mReg: its attributes as text and the numbers taken from them. */
class MReg {

	private ValidatorImpl _validator;
	String _an, _luna, _cif, _idM, _nrRapI, _nrRapF, _tip_amef, _nui, _idData;
	long _nrRapoarte, _nrRapI_f, _nrRapF_f, _an_f, _luna_f;

	MReg(ValidatorImpl validator, Object parinte) {
		_validator = validator;
	}

	// readies a reused object for the next document
	void setParams() {
		initialization();
	}

	void initialization() {
		_an = _luna = _cif = _idM = _nrRapI = _nrRapF = _tip_amef = _nui = _idData = null;
		_nrRapoarte = _nrRapI_f = _nrRapF_f = _an_f = _luna_f = 0;
	}

	void checkTag(int id) {
		_an = atribut("an", "\\d{4}");
		// Accepts 1 to 9 with or without a leading zero, and 10 to 12; "13" fails.
		_luna = atribut("luna", "0?[1-9]|1[0-2]");
		_cif = atribut("cif", ".+");
		_idM = atribut("idM", ".+");
		_nui = atribut("nui", ".+");
		_tip_amef = atribut("tip_amef", ".+");
		_nrRapI = atribut("nrRapI", "\\d{1,9}");
		_nrRapF = atribut("nrRapF", "\\d{1,9}");
		_idData = atribut("idData", "\\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])");
		_an_f = numar(_an);
		_luna_f = numar(_luna);
		_nrRapI_f = numar(_nrRapI);
		_nrRapF_f = numar(_nrRapF);
		// The count is inclusive, e.g. 101 to 102 gives 2; when nrRapI is above nrRapF it is zero
		// or negative, which aggregation reports.
		_nrRapoarte = _nrRapF_f - _nrRapI_f + 1;
	}

	void aggregation(int id) {
		if (_nrRapI_f > _nrRapF_f)
			_validator.addError(1, "R1", "", ValidatorImpl.fillParams(
					"Primul raport Z declarat (nrRapI=@0@) este mai mare decat ultimul (nrRapF=@1@)",
					new Object[] { _nrRapI, _nrRapF }));
	}

	private String atribut(String nume, String forma) {
		String valoare = _validator.getAttribute(nume);
		if (valoare == null || !valoare.matches(forma))
			_validator.addError(1, "R1", "", ValidatorImpl.fillParams("Atributul @0@ lipseste sau este incorect: '@1@'",
					new Object[] { nume, valoare }));
		// A value that failed the check is still returned and stored.
		return valoare;
	}

	private static long numar(String valoare) {
		// Anything other than 1 to 9 digits becomes 0; nine digits always fit in a long.
		return valoare != null && valoare.matches("\\d{1,9}") ? Long.parseLong(valoare) : 0;
	}
}
