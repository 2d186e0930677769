/* Stand-in for the outside validation framework (package dec): one row of a validator's tag table. */
package dec;

public class DECTag {
	final String _nume;
	final int _id, _min, _max;

	// the last argument is kept for the framework's signature and not used here
	public DECTag(String nume, int id, int min, int max, boolean flag) {
		_nume = nume;
		_id = id;
		_min = min;
		_max = max;
	}
}
