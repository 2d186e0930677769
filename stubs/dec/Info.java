/* Stand-in for the outside validation framework (package dec): the result of a validation. */
package dec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Info {
	public long _decId;
	public String _libPath, _rootPath;
	public String _tipPerioada, _an, _luna, _perioada, _sumaControl, _cif;
	final Map<String, Object> _values = new LinkedHashMap<String, Object>();
	// the P-values are the parameters that the caller hands to a validator
	private final Map<String, String> _valuesP = new HashMap<String, String>();

	public void setValue(String nume, Object valoare) {
		_values.put(nume, valoare);
	}

	public String getValue(String nume) {
		Object valoare = _values.get(nume);
		return valoare instanceof Object[] ? Arrays.toString((Object[]) valoare) : (String) valoare;
	}

	public void initP() {
		_valuesP.clear();
	}

	public void setValueP(String nume, String valoare) {
		_valuesP.put(nume, valoare);
	}

	public String getValueP(String nume) {
		return _valuesP.get(nume);
	}
}
