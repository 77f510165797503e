package tcc.utils.url;

import java.net.URLEncoder;

public class URLUtil {
	/**
	 * UTF-8 URL encoding; null stays null.
	 */
	public static String encode(String s) {
		if (s == null)
			return null;
		try {
			// Spaces become "+", not "%20": "a b&c" gives "a+b%26c".
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
