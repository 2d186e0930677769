package galnenix;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Loads the classes of the given libraries before those of the application, so that an outside
 * library is taken from its own jars; what they lack comes from the application.
 */
public class CustomClassLoader extends URLClassLoader {

	public CustomClassLoader(List<URL> urls) {
		super(urls.toArray(new URL[0]), CustomClassLoader.class.getClassLoader());
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> clasa = findLoadedClass(name);
			if (clasa != null)
				return clasa;
			try {
				return findClass(name);
			} catch (ClassNotFoundException ex) {
				return super.loadClass(name, resolve);
			}
		}
	}
}
