/*
 * Static console logging for every caller. One shared quiet flag, set through setQuiet, silences
 * msg and log but never err or trace.
 */
package tcc.utils.log;

/**
 * Logging for the framework: msg and log go to standard out unless quiet, err and trace always go
 * to standard error.
 */
public class LogService {
	private static boolean _quiet = false;

	public static void setQuiet(boolean quiet) {
		_quiet = quiet;
	}

	public static boolean isMSG_ON() {
		return !_quiet;
	}

	public static void msg(String msg) {
		if (!_quiet)
			System.out.println(msg);
	}

	public static void msg(Object src, String method, String msg) {
		msg(format(src, method, msg));
	}

	public static void log(String msg) {
		// Same as msg, so it is silenced by quiet too.
		msg(msg);
	}

	public static void log(Object src, String method, String msg) {
		msg(format(src, method, msg));
	}

	public static void err(String msg) {
		System.err.println(msg);
	}

	public static void err(Object src, String method, String msg) {
		err(format(src, method, msg));
	}

	/**
	 * The stack trace follows the message on standard error; a null throwable prints the message
	 * only.
	 */
	public static void trace(Throwable e, String msg) {
		err(msg);
		if (e != null)
			e.printStackTrace();
	}

	public static void trace(Object src, Throwable e, String msg) {
		// Leaves out the method part.
		trace(e, format(src, null, msg));
	}

	public static void trace(Object src, String method, Throwable e, String msg) {
		trace(e, format(src, method, msg));
	}

	/**
	 * Builds "class method msg", skipping null parts: src of class a.Foo, method "run", msg "done"
	 * give "a.Foo run done".
	 */
	private static String format(Object src, String method, String msg) {
		StringBuffer buf = new StringBuffer();
		if (src != null)
			buf.append(src.getClass().getName()).append(' ');
		if (method != null)
			buf.append(method).append(' ');
		return buf.append(msg).toString();
	}
}
