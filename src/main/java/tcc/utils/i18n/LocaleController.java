package tcc.utils.i18n;

import java.util.Locale;

public class LocaleController {
	/**
	 * The JVM's default locale.
	 */
	public static Locale getLocale() {
		// Not per request: every caller in the JVM sees the same locale.
		return Locale.getDefault();
	}
}
