/*
 * Literal, non-regex text replacement, used here to escape angle brackets as &lt; and &gt; and to
 * turn them back.
 */
package tcc.utils;

public class StringUtil {
	/**
	 * Replaces every literal occurrence of from with to.
	 */
	public static String replaceString(String s, String from, String to) {
		// An empty search text returns s unchanged; it would otherwise match at every index and
		// never advance.
		if (s == null || from == null || from.length() == 0)
			return s;
		StringBuffer buf = new StringBuffer();
		int start = 0;
		int idx;
		while ((idx = s.indexOf(from, start)) != -1) {
			buf.append(s, start, idx).append(to);
			// Scanning resumes after the match, so inserted text is never rescanned: "aaa" with
			// "aa" replaced by "b" gives "ba".
			start = idx + from.length();
		}
		return buf.append(s.substring(start)).toString();
	}

	public static String angleBracket2Symbol(String s) {
		return replaceString(replaceString(s, "<", "&lt;"), ">", "&gt;");
	}

	public static String symbol2AngleBracket(String s) {
		return replaceString(replaceString(s, "&lt;", "<"), "&gt;", ">");
	}
}
