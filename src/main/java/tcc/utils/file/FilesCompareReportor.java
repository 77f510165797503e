package tcc.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.FileOutputStream;
import java.io.Writer;

public class FilesCompareReportor {
	/**
	 * Writes the report into the text file of that name in dir.
	 */
	public static void doReport(File dir, StringBuffer report, String name) throws IOException {
		// An existing file is overwritten, not appended to, and the text is written as UTF-8.
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8");
		try {
			out.write(report.toString());
		} finally {
			// Closing flushes the writer.
			out.close();
		}
	}
}
