package tcc.webfw.util;

import java.util.Locale;

import tcc.utils.session.SessionObj;

public class LangUtil {

	// Initializing of session keys used by the language methods in the class
	public static final String GS_LANG = "gsLang";
	public static final String GS_PLANG = "gsPLang";
	
	/**
	 * Stores two views of the locale: the full locale string and just its language code, e.g.
	 * de_CH gives "de_CH" and "de". A null locale throws before either key is written.
	 */
	public static void setLang(SessionObj sessionObj, Locale loc ) {
        sessionObj.setGlobalSessionValue(GS_LANG, loc.toString());
        sessionObj.setGlobalSessionValue(GS_PLANG, loc.getLanguage());
    }
}
