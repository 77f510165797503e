package tcc.utils.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class FileStreamUtil {
	/**
	 * The whole stream as UTF-8 text; the stream is closed afterwards.
	 */
	public static String getFileContent(InputStream in) {
		try {
			// The stream is closed on every path. An error while closing is ignored.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Rethrown unchecked, so callers declare nothing.
			throw new UncheckedIOException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
