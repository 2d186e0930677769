/* Stand-in for the outside validation framework (package dec): its log, here standard error. */
package dec;

public class LogTrace {
	public static void log(String mesaj, int level) {
		System.err.println("[" + level + "] " + mesaj);
	}
}
