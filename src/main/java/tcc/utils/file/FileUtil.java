/*
 * File helpers for display paths and copying.
 */
package tcc.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {
	/**
	 * Turns backslashes into "/".
	 */
	public static String adjustDisplayPath(String path) {
		// "C:\a\b" becomes "C:/a/b"; null stays null.
		return path == null ? null : path.replace('\\', '/');
	}

	public static void copyFile(File from, File to) throws IOException {
		// An existing target is overwritten; a missing source throws.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
