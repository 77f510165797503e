package tcc.utils.file;

public class FileNameUtil {
	/**
	 * The text after the last dot, or "" when there is none.
	 */
	public static String getExtension(String name) {
		// A null name throws. "a.tar.gz" gives "gz", and "file." gives "".
		int idx = name.lastIndexOf('.');
		return idx == -1 ? "" : name.substring(idx + 1);
	}
}
