package tcc.utils;

public class NumberUtil {
	/**
	 * A value that is not a number throws NumberFormatException.
	 */
	public static double parseDouble(String s) {
		if (s == null)
			throw new NumberFormatException("null");
		// Surrounding white space is allowed: " 2.5 " parses as 2.5.
		return Double.parseDouble(s.trim());
	}
}
