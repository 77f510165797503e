/*
 * Finds XSL page templates on disk and compiles them into XSLPage objects. A lookup maps the
 * preference's language directory to a list of template directories from the inherited _dirMap,
 * falls back to _defaultTmplDir, and takes the first directory that holds the named file. When
 * loadXSLPage or getTimestamp gets a path from the preference, the file is looked for under
 * templateRoot, the language and that path instead. loadXSLPage reads the file as UTF-8, lets
 * LabelParser replace labels, then compiles the text with TransformerFactory, and isWithin keeps
 * each chosen file under its base directory.
 */
package tcc.webfw.page;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;

public class XSLPageLoader extends FilePageLoader {
	private static final String _UTF8 = "UTF-8";

	private static String _uri = null;

	static {
		_uri = PropertyManager.getString("XSL_TEMPLATE_ROOT", null);
		if (!_uri.endsWith(File.separator))
			_uri += File.separator;
	}

	public String loadPage(String pageName, PagePref pagePref) throws Exception {
		File tmplFile = null;

		String languageDir = pagePref.getLanguageDir();

		String tmplDir[] = (String[]) _dirMap.get(languageDir);

		if (tmplDir == null)
			tmplDir = _defaultTmplDir;

		for (int i = 0; i < tmplDir.length; i++) {
			tmplFile = new File(tmplDir[i], pageName);
			// Directories are tried in order, so an earlier one wins when several hold the same
			// name. A name that resolves outside its directory, such as ../x, counts as not found.
			if (tmplFile.exists() && isWithin(new File(tmplDir[i]), tmplFile)) {
				LogService.msg(this, "loadPage()", "Found " + tmplFile);
				break;
			} else
				tmplFile = null;
		}

		if (tmplFile == null)
			return null;

		return loadPage(tmplFile);
	}

	private String loadPage(File tmplFile) throws Exception {
		StringBuffer buf = new StringBuffer();

		BufferedReader in = null;
		int count = 1;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(
					tmplFile), "UTF-8"));
			String s;
			while ((s = in.readLine()) != null) {
				// readLine strips line terminators, so every line, the last one included, ends
				// with \n in the result.
				buf.append(s).append("\n");
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogService.err("Error in line : " + count);
			throw e;
		} finally {
			// in stays null if opening the file fails; the exception from close is swallowed here,
			// so the original exception is the one that propagates.
			try {
				in.close();
			} catch (Exception e) {
			}
		}

		return buf.toString();
	}

	public Timestamp getTimestamp(String pageName, PagePref pagePref)
			throws Exception {
		File tmplFile = null;
		String languageDir = pagePref.getLanguageDir();

		LogService.log(this, "loadPage()", "Finding an XSL template "
				+ pageName + " (" + languageDir + ")");

		String subdir = pagePref.getPath();

		if (subdir == null) {
			String tmplDir[] = (String[]) _dirMap.get(languageDir);

			if (tmplDir == null)
				tmplDir = _defaultTmplDir;

			for (int i = 0; i < tmplDir.length; i++) {
				tmplFile = new File(tmplDir[i], pageName);
				if (tmplFile.exists() && isWithin(new File(tmplDir[i]), tmplFile)) {
					LogService.log(this, "loadPage()", "Found " + tmplFile);
					break;
				} else
					tmplFile = null;
			}

		} else {
			tmplFile = new File(templateRoot + languageDir + "/" + subdir,
					pageName);
			// Here the file need not exist; File.lastModified then gives 0, which is a timestamp
			// at the epoch.
			if (!isWithin(new File(templateRoot + languageDir), tmplFile))
				tmplFile = null;
		}

		// With no file found, the current time is returned, so the timestamp moves forward on each
		// call.
		if (tmplFile != null)
			return new Timestamp(tmplFile.lastModified());
		else
			return new Timestamp(new Date().getTime());

	}

	public XSLPage loadXSLPage(String pageName, PagePref pagePref)
			throws Exception {
		XSLPage xslPage = new XSLPage();
		File tmplFile = null;
		String languageDir = pagePref.getLanguageDir();

		String path = pagePref.getPath();

		if (path == null) {
			String tmplDir[] = (String[]) _dirMap.get(languageDir);

			if (tmplDir == null)
				tmplDir = _defaultTmplDir;

			for (int i = 0; i < tmplDir.length; i++) {
				tmplFile = new File(tmplDir[i], pageName);
				if (tmplFile.exists() && isWithin(new File(tmplDir[i]), tmplFile)) {
					LogService.log(this, "loadPage()", "Found " + tmplFile);
					break;
				} else
					tmplFile = null;
			}

		} else {
			tmplFile = new File(templateRoot + languageDir + "/" + path,
					pageName);
			if (!tmplFile.exists()
					|| !isWithin(new File(templateRoot + languageDir), tmplFile))
				tmplFile = null;
		}

		if (tmplFile == null) {
			LogService.err(this, "loadPage()",
					"XSL Template file does not exist - " + pageName + " ("
							+ languageDir + ")");
			return null;
		}

		String source = loadPage(tmplFile);

		source = LabelParser.replaceLabels(pagePref, tmplFile, source);

		// The text is encoded back to UTF-8 bytes, the same encoding it was read with.
		InputStream is = new ByteArrayInputStream(source.getBytes(_UTF8));

		Source xslSource = new StreamSource(is);

		xslSource.setSystemId(_uri + languageDir + File.separator);

		TransformerFactory tFactory = TransformerFactory.newInstance();

		Templates style = tFactory.newTemplates(xslSource);

		xslPage.setStype(style);
		return xslPage;
	}

	private static boolean isWithin(File baseDir, File file) throws IOException {
		// Canonical paths resolve .. and symbolic links. The appended separator keeps a base such
		// as /tmpl/en from matching a sibling such as /tmpl/english.
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

}
