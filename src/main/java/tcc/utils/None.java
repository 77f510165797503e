package tcc.utils;

/**
 * Checks for missing values.
 */
public class None {
	/**
	 * True for null or a string of white space only.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNonBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * A null array counts as empty, like one of length zero.
	 */
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}
}
