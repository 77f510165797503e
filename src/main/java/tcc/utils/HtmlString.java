package tcc.utils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class HtmlString {
	/**
	 * Replaces each line break (\r\n, \n or \r) with the given text.
	 */
	public static String replaceLineBreakWith(String s, String with) {
		if (s == null)
			return null;
		// "\r\n" is folded first so a Windows break counts once, not twice: "a\r\nb" with "<br>"
		// gives "a<br>b".
		return s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", with);
	}

	/**
	 * Splits a query string into URL-decoded names and values.
	 */
	public static Map getParameter(String queryString) {
		Map params = new HashMap();
		if (queryString == null)
			return params;
		StringTokenizer st = new StringTokenizer(queryString, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int idx = pair.indexOf('=');
			String name = idx == -1 ? pair : pair.substring(0, idx);
			// A pair without '=' maps its name to "". When a name repeats, the later pair wins.
			String value = idx == -1 ? "" : pair.substring(idx + 1);
			try {
				params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (Exception e) {
				// A malformed escape keeps the raw name and value.
				params.put(name, value);
			}
		}
		return params;
	}
}
