/*
 * Stand-in for the outside validation framework (package dec): its settings, read from
 * a4200.properties (another file with -Dparams=...); a system property of the same name wins.
 */
package dec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Params {
	private static Properties _props;

	public static String getProperty(String nume) {
		return getProperty(nume, null);
	}

	public static synchronized String getProperty(String nume, String implicit) {
		if (_props == null) {
			_props = new Properties();
			try (InputStream in = new FileInputStream(System.getProperty("params", "a4200.properties"))) {
				_props.load(in);
			} catch (IOException ex) {
				LogTrace.log(ex.toString(), 2);
			}
		}
		return System.getProperty(nume, _props.getProperty(nume, implicit));
	}
}
