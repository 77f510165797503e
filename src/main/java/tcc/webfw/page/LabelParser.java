/*
 * Scans template sources for labels written between "-|" and "|-", derives a key for each label,
 * and keeps XML label files (LABELS, LABEL and BUNDLE elements with key and ts attributes) in step
 * with them, deleting a label file once its template holds no labels. doParse validates the
 * arguments into instance fields and walks the chosen path. For each matching file it runs
 * parseTemplate, writes the primary-locale label file, then re-reads that file to update every
 * other locale's file, recording the locale files written in a report. Per-label ts values decide
 * what changed: a primary label gets the run's timestamp when its text differs, and a locale entry
 * is overwritten by primary text whenever its ts differs from the primary one. The static
 * replaceLabels methods work in reverse at render time, swapping each marked label for the bundle
 * stored under the same derived key.
 */
package tcc.webfw.page;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import tcc.utils.None;
import tcc.utils.StringUtil;
import tcc.utils.file.FileUtil;
import tcc.utils.file.FilesCompareReportor;
import tcc.utils.log.LogService;
import tcc.utils.obj.Obj;
import tcc.utils.xml.dom.DOMUtil;

/**
 * The tool is used to parse labels (key--bundle pairs) out
 * from primary template files (*.html, *.xsl), and 
 * sychronize(create, update or remove) corresponding label 
 * files (*-html-label.xml, *-xsl-label.xml). 
 * 
 * That includes following steps:
 * 
 * 1) extract labels from primary template files,
 * 2) sychronize primary label file, including key-bundle as
 *    well as timestamp information
 * 3) sychronize corresponding label files for other 
 *    languages, copy updated labels from primary laguage 
 *    label file to other, and mark other file to the
 *    the primary file timestamp
 * 
 */
public class LabelParser {

	/**
	 * Suffix for label file names; the template form turns "Page.html" into "Page-html-label.xml",
	 * while the yui and js forms replace the extension with it.
	 */
	private static final String _label_ext = "-label.xml";
	private static final String _UTF8 = "UTF-8";
	private static final String _encoding = "UTF-8";
	private static final String _LABELS = "LABELS";
	private static final String _BUNDLE = "BUNDLE";
	private static final String _LABEL = "LABEL";
	private static final String _key = "key";
	private static final String _ts = "ts";
	/**
	 * Labels in a template are marked as "-|text|-"; the text between the markers is both the
	 * primary-language bundle and the source of its key.
	 */
	private static final String _label_start = "-|";
	private static final String _label_end = "|-";

	private static final char _double_quote = '"';
	private static final char _single_quote = '\'';
	private static final char _underscore = '_';
	private static final char _dash = '-';
	private static final char _dot = '.';
	private static final String _label_type_yui = "yui";
	private static final String _label_type_js = "js";


	/**
	 * Shared output settings passed to DOMUtil.writeDoc for every label file written, so files
	 * come out UTF-8 and indented.
	 */
	private static Properties transformProperties = new Properties();

	static {
		transformProperties.put("encoding", _encoding);
		transformProperties.put("indent", "yes");
	}

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Set once in doParse, so every label created or changed in one run carries the same ts value;
	 * ts values are only ever compared as strings for equality.
	 */
	private String curentTimestamp;
	private String templateRoot;
	/**
	 * Checked by verifyInputs to be "en_US"; also the path text that processOtherLabelFile swaps
	 * for each other locale.
	 */
	private String primaryLocale;
	private String[] otherLocales;
	/**
	 * True only when the locale argument lists at least one locale after the primary one; "en_US,"
	 * leaves it false and otherLocales null.
	 */
	private boolean hasOtherLocale;
	private String templatePath;
	/**
	 * Null unless exactly four arguments are given; null and any value other than "yui" or "js"
	 * are handled as HTML/XSL templates.
	 */
	private String resType;
	/**
	 * Collects, one per line, the absolute paths of other-locale label files written or created
	 * during the run, and is handed to FilesCompareReportor at the end.
	 */
	private StringBuffer  report = new StringBuffer();

	/**
	 * Any failure, including a parse error that stops the run part way, is only printed, so label
	 * files written before it stay as written.
	 */
	public static void main(String[] args) throws Exception {
		LabelParser parser = new LabelParser();
		try {
			parser.doParse(args);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nothing is touched when the arguments fail validation; only the usage text is printed.
	 */
	public void doParse(String[] inputs) throws Exception {
		if (!verifyInputs(inputs)) {
			usage();
			return;
		}

		// Taken before any file is processed so that one run stamps all its changes alike.
		curentTimestamp = getCurrentTimestamp();
		
		System.out.println("Log> templateRoot :  " + templateRoot);

		// Templates live under root/en_US, while yui and js sources are scanned from the root
		// itself; an optional templatePath narrows the walk to a subdirectory or a single file.
		File path = new File(templateRoot, primaryLocale);
		if (_label_type_yui.equals(resType)) {
            path = new File(templateRoot);
        }
		
		if (_label_type_js.equals(resType)) {
			path = new File(templateRoot);
		}

		if (templatePath != null) {
			path = new File(path, templatePath);
		}

		processPath(path);
		File reportTxtFile = new File(templateRoot);
		// The report is handed over only after every file is processed, so a run that throws part
		// way never reaches this step.
		FilesCompareReportor.doReport(reportTxtFile, report,"changedlabelList");
	}

	/**
	 * Recurses through directories depth first; a file is processed only when its extension
	 * matches the resource type: .html or .xsl for templates, and .js other than -debug.js and
	 * -min.js for yui and js.
	 */
	private void processPath(File path) throws Exception {
		if (path.isFile()) {
			String fileName = path.getName();
			if (!_label_type_yui.equals(resType) && !_label_type_js.equals(resType)) {
    			if (fileName.endsWith(".html") || fileName.endsWith(".xsl")) {
    				processFile(path);
    			}
            } else {
            	if (fileName.endsWith(".js") && !fileName.endsWith("-debug.js") && !fileName.endsWith("-min.js")) {
            		processFile(path);
            	}
            }
		} else {
			File[] files = path.listFiles();
			// listFiles returns null for a path that cannot be listed, which is skipped.
			for (int i = 0; files != null && i < files.length; i++) {
				processPath(files[i]);
			}
		}
	}

	private void processFile(File templateFile) throws Exception {
		System.out.println("Log> template - " + templateFile.getName());

		// Keys come back in first-seen order in keyList and map to their label text in
		// keyLabelHash.
		List keyList = new ArrayList();
		Hashtable keyLabelHash = new Hashtable();
		parseTemplate(keyList, keyLabelHash, getTempalteSource(templateFile));

		String labelFileName = getLabelFileName(templateFile, resType);
		processPrimaryLabelFile(keyList, keyLabelHash, labelFileName);

		if (hasOtherLocale) {
			Hashtable primaryLabels = null;
			// With no labels every other-locale file is only deleted, so primaryLabels is needed,
			// and read, only when keys exist; it must be read after the primary file was written
			// above.
			if (keyList.size() > 0) {
				primaryLabels = getLabels(new File(labelFileName));
			}

			int l = otherLocales.length;
			for (int i = 0; i < l; i++) {
				processOtherLabelFile(otherLocales[i], keyList, keyLabelHash, labelFileName, primaryLabels);
			}
		}
	}

	/**
	 * Consumes the source from the front: after each label the source is cut after the closing
	 * marker and both markers are searched again, so idxEnd is always the first "|-" at or after
	 * the current "-|". Each key comes from getKey, which also records key to label in
	 * keyLabelHash; a label repeated in the file gets the same key and is listed once.
	 */
	private void parseTemplate(List keyList, Hashtable keyLabelHash, String source) throws Exception {
		// Dedups keyList; keys are stored as their own values, so the value lookup done by
		// contains matches the key.
		Hashtable hs = new Hashtable();
		int idxStart = source.indexOf(_label_start);
		int idxEnd = source.indexOf(_label_end, idxStart);
		String lb = null;
		String key = null;
		int idx = 0;
		try {
			
			while (idxStart > -1 && idxEnd > -1) {
				idx = idxStart + _label_start.length();
				// The closing marker overlaps the opening one, as in "-|-": this is accepted only
				// as a "-|-@...|-" comment, whose text is logged before parsing stops, keeping
				// labels found before it; any other overlap, or a comment with no closing marker
				// (the substring fails and is traced), is an error.
				if (idx > idxEnd) {
					try {
						if (source.indexOf("@", idxStart) == idx + 1) {
							idxEnd = source.indexOf(_label_end, idx);
							lb = source.substring(idx + 2, idxEnd);
							System.out.println("Log> " + lb);
							source = source.substring(idxEnd + _label_end.length());
							idxStart = source.indexOf(_label_start);
							idxEnd = source.indexOf(_label_end, idxStart);
							// Markers after the comment are reported but not parsed.
							if (idxStart > -1 || idxEnd > -1) {
								System.err.println("Err> No pre-parser labels in this file : " + source);
							}
							return;
						}
					} catch (Exception ee) {
						LogService.trace(ee, "No special comment.");
					}
					System.err.println("Err> Pre-parser tag do not have label : " + source);
					throw new Exception("Pre-parser tag do not have label.");
				}
				if (idx > source.length()) {
					System.err.println("Err>  Pre-parser tag do not close correctly at the end : " + source);
					throw new Exception("Pre-parser tag do not close correctly at the end.");
				}
				lb = source.substring(idx, idxEnd);

				// A second "-|" inside the text means an earlier label was never closed, e.g.
				// "-|Name -|Age|-" yields "Name -|Age" and fails.
				idx = lb.indexOf(_label_start);
				if (idx > -1) {
					System.err.println("Err>  Pre-parser tag do not close correctly : " + lb);
					throw new Exception("Pre-parser tag do not close correctly.");
				}

				key = getKey(lb, keyLabelHash);
				if (!hs.contains(key)) {
					keyList.add(key);
					hs.put(key, key);
				}

				source = source.substring(idxEnd + _label_end.length());
				idxStart = source.indexOf(_label_start);
				idxEnd = source.indexOf(_label_end, idxStart);
			}
		} catch (Exception e) {
			// Every failure, including those thrown above, is rewrapped with the unparsed
			// remainder of the source, which locates the bad marker.
			throw new Exception("Pre-parser tag is not close correctly : \n" + source, e);
		}
	}

	/**
	 * Three outcomes: an existing file is rebuilt and rewritten only when something changed, a
	 * missing one is created with every label stamped with the current timestamp, and a file whose
	 * template now has no labels is deleted.
	 */
	private void processPrimaryLabelFile(List keyList, Hashtable keyLabelHash, String labelFileName) throws Exception {
		boolean hasLabels = keyList.size() > 0;
		File labelFile = new File(labelFileName);
		boolean alreadyExisted;
		try {
			// Failure to change the mode is ignored; the process is awaited, and destroy closes its
			// pipes.
			Process chmod = Runtime.getRuntime().exec(new String[] { "chmod", "777", labelFile.getAbsolutePath() });
			chmod.waitFor();
			chmod.destroy();
		} catch (Exception e) {
		}
		
		alreadyExisted = labelFile.exists();
		if (hasLabels) {
			if (alreadyExisted) {
				Document doc = DOMUtil.createDocument();
				// The old entries are read before the new DOM replaces them; an unreadable
				// existing file makes getLabels throw and stops the run.
				if (buildPrimaryLabelDOM(doc, getLabels(labelFile), keyList, keyLabelHash)) {
					saveLabelFile(labelFile, doc, primaryLocale);
				}
			} else {
				createNewFile(labelFile);
				saveLabelFile(labelFile, createLabelDOM(keyList, keyLabelHash), primaryLocale);
			}
		} else {
			if (alreadyExisted) {
				System.out.println("Log>  label file removed : " + primaryLocale + " - " + labelFile.getName());
				labelFile.delete();
			}
		}
	}

	private void processOtherLabelFile(String locale, List keyList, Hashtable keyLabelHash, String primaryLabelFile,
			Hashtable primaryLabels) throws Exception {
		boolean hasLabels = keyList.size() > 0;
		// The locale file path is the primary one with the primary locale text replaced by this
		// locale, e.g. a path under en_US becomes one under zh_CN.
		String labelFileName = StringUtil.replaceString(primaryLabelFile, primaryLocale, locale);
		File labelFile = new File(labelFileName);
		boolean alreadyExisted = labelFile.exists();
		if (hasLabels) {
			if (alreadyExisted) {
				Document doc = DOMUtil.createDocument();
				if (buildOtherLabelDOM(doc, getLabels(labelFile), keyList, primaryLabels)) {
				    writeToReport(labelFile.getAbsolutePath());
					saveLabelFile(labelFile, doc, locale);
				}
			} else {
				writeToReport(labelFile.getAbsolutePath());
				createNewFile(labelFile);
				System.err.println("Log>  write to label file : " + locale + " - " + labelFile.getName());
				// A new locale file starts as a copy of the primary file, with primary text and ts
				// values, so later runs keep its entries until the primary ts of a label changes.
				FileUtil.copyFile(new File(primaryLabelFile), labelFile);
			}
		} else {
			if (alreadyExisted) {
				System.err.println("Log>  label file removed : " + locale + " - " + labelFile.getName());
				labelFile.delete();
			}
		}
	}

	/**
	 * Example: an existing entry with ts T1 whose bundle equals the converted template text keeps
	 * T1; if the text was edited it gets curentTimestamp and updated becomes true. Matched entries
	 * are removed from labelHash, so any leftover means a label vanished from the template and the
	 * file needs rewriting too. Output order follows keyList, the order of first appearance in the
	 * template.
	 */
	private boolean buildPrimaryLabelDOM(Document doc, Hashtable labelHash, List keyList, Hashtable keyLabelHash) {
		boolean updated = false;
		String lb = null;
		String key = null;

		Element lbs = doc.createElement(_LABELS);
		doc.appendChild(lbs);

		String prevTs = null;
		String prevBundle = null;

		for (int i = 0; i < keyList.size(); i++) {
			key = (String) keyList.get(i);
			lb = (String) keyLabelHash.get(key);
			Element lbElm = doc.createElement(_LABEL);
			if (labelHash != null) {
				Obj obj = (Obj) labelHash.get(key);
				if (obj != null) {
					prevTs = (String) obj.get(_ts);
					prevBundle = (String) obj.get(_BUNDLE);
					// Stored bundles are compared with the template text after
					// angleBracket2Symbol, the same conversion applied before bundles are written
					// below.
					if (prevBundle.equals(StringUtil.angleBracket2Symbol(lb))) {
						lbElm.setAttribute(_ts, prevTs);
					} else {
						lbElm.setAttribute(_ts, curentTimestamp);
						updated = true;
					}
					labelHash.remove(key);
				} else {
					lbElm.setAttribute(_ts, curentTimestamp);
					updated = true;
				}
			} else {
				lbElm.setAttribute(_ts, curentTimestamp);
				updated = true;
			}
			lbElm.setAttribute(_key, key);

			Element bdElm = doc.createElement(_BUNDLE);
			lb = StringUtil.angleBracket2Symbol(lb);
			Text text = doc.createTextNode(lb);
			bdElm.appendChild(text);

			lbElm.appendChild(bdElm);
			lbs.appendChild(lbElm);
		}

		if (labelHash != null && !labelHash.isEmpty()) {
			updated = true;
		}

		return updated;
	}

	/**
	 * For each key, equal primary and locale ts values mean the translation is still current and
	 * its text is kept; a differing or missing locale ts takes the primary text and ts and marks
	 * the file updated. A key absent from primaryLabels is left out and also marks an update, as
	 * do leftover locale entries whose keys vanished.
	 */
	private boolean buildOtherLabelDOM(Document doc, Hashtable previousLabels, List list, Hashtable primaryLabels) {
		boolean updated = false;
		String lb = null;
		String key = null;

		Element lbs = doc.createElement(_LABELS);
		doc.appendChild(lbs);

		String primaryTsAttr = null;
		String mappingTsAttr = null;

		int l = list.size();
		for (int i = 0; i < l; i++) {
			// Reset each pass so that a key missing from the locale file compares unequal to the
			// primary ts and is refilled from primary text, instead of reusing the previous key's
			// ts.
			mappingTsAttr = null;
			key = (String) list.get(i);

			Text text = null;
			Element lbElm = doc.createElement(_LABEL);
			Element bdElm = doc.createElement(_BUNDLE);

			Obj primaryObj = (Obj) primaryLabels.get(key);
			Obj mappingObj = (Obj) previousLabels.get(key);

			if (primaryObj != null) {
				primaryTsAttr = (String) primaryObj.get(_ts);
				if (mappingObj != null) {
					mappingTsAttr = (String) mappingObj.get(_ts);
					previousLabels.remove(key);
				}

				// Equality implies mappingObj was found, since mappingTsAttr stays null otherwise.
				if (primaryTsAttr.equals(mappingTsAttr)) {
					lbElm.setAttribute(_ts, mappingTsAttr);
					lb = (String) mappingObj.get("BUNDLE");
					text = doc.createTextNode(lb);
				} else {
					lbElm.setAttribute(_ts, primaryTsAttr);
					lb = (String) primaryObj.get("BUNDLE");
					lb = StringUtil.angleBracket2Symbol(lb);
					text = doc.createTextNode(lb);
					updated = true;
				}
				bdElm.appendChild(text);
				lbElm.setAttribute(_key, key);
				lbElm.appendChild(bdElm);
				lbs.appendChild(lbElm);
			} else {
				updated = true;
			}
		}

		if (!previousLabels.isEmpty()) {
			updated = true;
		}
		return updated;
	}

	/**
	 * Used only for a primary label file that did not exist yet, so every label is new and gets
	 * the run's timestamp.
	 */
	private Document createLabelDOM(List list, Hashtable keyLabelHash) {
		String lb = null;
		String key = null;

		Document doc = DOMUtil.createDocument();
		Element lbs = doc.createElement(_LABELS);
		doc.appendChild(lbs);
		for (int i = 0; i < list.size(); i++) {
			key = (String) list.get(i);
			lb = (String) keyLabelHash.get(key);

			Element lbElm = doc.createElement(_LABEL);
			lbElm.setAttribute(_ts, curentTimestamp);
			lbElm.setAttribute(_key, key);

			Element bdElm = doc.createElement(_BUNDLE);
			lb = StringUtil.angleBracket2Symbol(lb);
			Text text = doc.createTextNode(lb);
			bdElm.appendChild(text);

			lbElm.appendChild(bdElm);
			lbs.appendChild(lbElm);
		}
		return doc;
	}

	/**
	 * Creates missing parent directories first, since yui and js label files go to langs or locale
	 * directories that may not exist yet.
	 */
	private void createNewFile(File file) throws Exception {
		if (!file.exists()) {
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			file.createNewFile();
		}
	}

	/**
	 * lang is used only in the log line; write failures are rewrapped with a message about write
	 * permission.
	 */
	private void saveLabelFile(File labelFile, Document doc, String lang) throws Exception {
		OutputStream out = null;
		try {
			System.err.println("Log>  write to label file : " + lang + " - " + labelFile.getName());
			out = new FileOutputStream(labelFile);
			DOMUtil.writeDoc(doc, new OutputStreamWriter(out, _encoding), transformProperties);
		} catch (Exception e) {
			throw new Exception("Error to create xml label file. Please make sure file can be written.", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Formats the current time in GMT with minute precision, as text of the form
	 * yyyy-MM-dd_HH:mm_GMT; two runs within one minute produce the same value.
	 */
	private String getCurrentTimestamp() {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		Locale locale = new Locale("en_US");
		TimeZone tz = TimeZone.getTimeZone("GMT");
		String pattern = "yyyy-MM-dd_HH:mm_z";
		DateFormatSymbols symbols = new DateFormatSymbols(locale);
		Calendar cal = Calendar.getInstance(tz, locale);
		SimpleDateFormat df = new SimpleDateFormat(pattern, symbols);
		df.setCalendar(cal);
		return df.format(timestamp);
	}

	/**
	 * Fills templateRoot, primaryLocale, otherLocales, templatePath and resType from the arguments
	 * and returns false as soon as a rule is broken; fewer than two arguments throw inside the
	 * try, are printed, and also give false.
	 */
	private boolean verifyInputs(String[] args) {
		boolean ret = false;
		try {
			templateRoot = args[0];
			String languages = args[1];
			int idx = languages.indexOf(",");
			if (idx > 0) {
				primaryLocale = languages.substring(0, idx);

				List langList = new ArrayList();
				// The substring starts at the comma, which the tokenizer skips; e.g. "en_US,zh_CN,
				// es_ES,zh_CN" gives primary en_US and others zh_CN and es_ES, trimmed and without
				// duplicates.
				StringTokenizer stk = new StringTokenizer(languages.substring(idx), ",");
				String locale = null;
				while (stk.hasMoreTokens()) {
					locale = stk.nextToken().trim();
					if (!langList.contains(locale)) {
						langList.add(locale);
					}
				}

				if (langList.size() > 0) {
					hasOtherLocale = true;
					otherLocales = new String[langList.size()];
					langList.toArray(otherLocales);
				}
			} else {
				// With no comma, or with a leading comma, the whole string becomes the primary
				// locale, which then must equal "en_US".
				primaryLocale = languages;
			}

			if (args.length >= 3) {
				templatePath = args[2];
			}

			if (args.length == 4) {
				resType = args[3];
			}

			if (!"en_US".equals(primaryLocale)) {
				System.err.println("Invalid primary locale, not \"en_US\"");
				return ret;
			}

			// Only yui checks the bare root; every other type, js included, needs root/en_US to
			// exist.
			if (_label_type_yui.equals(resType)) {
				if (!new File(templateRoot).exists()) {
					System.err.println("Invalid yui3 root, directory \"" + templateRoot + "\" dose not exist");
					return ret;
				}
			} else {
    			if (!new File(templateRoot, "en_US").exists()) {
    				System.err.println("Invalid template root, directory \"" + templateRoot + "\" dose not exist");
    				return ret;
    			}
			}

			if (hasOtherLocale) {
				// Counts every missing locale directory before failing, so the message gives the
				// total.
				int count = 0;
				int l = otherLocales.length;
				for (int i = 0; i < l; i++) {
					// yui and js resources keep their locales under the root, not as locale directories
					if (!_label_type_yui.equals(resType) && !_label_type_js.equals(resType) && !new File(templateRoot, otherLocales[i]).exists()) {
						count++;
					}
				}
				if (count > 0) {
					System.err.println("Invalid locale(s) found, totally " + count + " of " + otherLocales.length);
					return ret;
				}
			}

			// For yui and js a wrong templatePath is not rejected here; the walk then finds no
			// files.
			if (templatePath != null && !_label_type_yui.equals(resType) && !_label_type_js.equals(resType)) {
				if (!new File(new File(templateRoot, "en_US"), templatePath).exists()) {
					System.err.println("Invalid template path, directory \"" + templatePath + "\" dose not exist");
					return ret;
				}
			}

			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	private void usage() {
		String lineSeperator = System.getProperty("line.separator");
		StringBuffer buf = new StringBuffer();
		buf.append("Usage: Webman.fw.page.LabelParser [templateRoot] [localeDirs] [templatePath] [resType]").append(
				lineSeperator);
		buf.append("The tool is used to parse labels (key--bundle pairs) out from primary template ").append(
				lineSeperator);
		buf.append("files (*.html, *.xsl), and sychronize (create, update or remove) corresponding ").append(
				lineSeperator);
		buf.append("label files (*-html-label.xml, *-xsl-label.xml)").append(lineSeperator);
		buf.append(lineSeperator);
		buf.append("The tool can accept a directory or file (must be *.html or *.xsl) as parsing input.").append(
				lineSeperator);
		buf.append("If the input is a directory, all templates files under the directory and its ").append(
				lineSeperator);
		buf.append("sub-directories will be processed recursively.").append(lineSeperator);
		buf.append(lineSeperator);
		buf.append("Note, any error stop processing at all.").append(lineSeperator);
		buf.append(lineSeperator);
		buf.append("Arguments description:").append(lineSeperator);
		buf.append("templateRoot  --  mandatory, the root template directory, which directly contains ").append(
				lineSeperator);
		buf.append("                  locale directories, such like \"en_US\", \"zh_CN\" etc. ").append(lineSeperator);
		buf.append("localeDirs    --  mandatory, locale directories seperated by comma, the first").append(
				lineSeperator);
		buf.append("                  locale directory must be primary language \"en_US\"").append(lineSeperator);
		buf.append("templatePath  --  optional, relative file path or file name to process, if not specified,")
				.append(lineSeperator);
		buf.append("resType       --  optional, resource type, default value is 'template'.").append(lineSeperator);
		buf.append("                  all template files will be processed").append(lineSeperator);
		buf.append("Examples:").append(lineSeperator);
		buf.append("Example 1: parse and synchronize all template files").append(lineSeperator);
		buf.append("  Webman.fw.page.LabelParser /tccwork/CC/template en_US,zh_CN,es_ES").append(lineSeperator);
		buf.append("Example 2: parse and synchronize all template files under directory \"academics/classes\"")
				.append(lineSeperator);
		buf.append("  Webman.fw.page.LabelParser /tccwork/CC/template en_US,zh_CN,es_ES academics/classes").append(
				lineSeperator);
		buf.append("Example 3: parse and synchronize template files \"academics/classes/Academics-campus.html\"")
				.append(lineSeperator);
		buf.append(
				"  Webman.fw.page.LabelParser /tccwork/CC/template en_US,zh_CN,es_ES academics/classes/Academics-campus.html")
				.append(lineSeperator);

		System.err.println(buf.toString());
	}

	// --- the following static methods are used to replace labels out with the
	// sysmbol value from the template of parsed xml label file. ---------------

	private static String getLabelFileName(File file) {
		// Delegates to the template naming rule, the only one the static render path uses.
		return getLabelFileName(file.getAbsolutePath());
	}

	/**
	 * Picks the naming rule by resource type: yui files map to a langs/<locale> directory beside
	 * their module directory, js files to a locale directory right after the "/js/" segment, and
	 * everything else to a label file next to the template.
	 */
	private String getLabelFileName(File file, String restype) {
		if (_label_type_yui.equals(restype)) {
			// <root>/<module>/<name>.js
			// ->
			// <root>/langs/<primaryLocale>/<name>-label.xml
			String tmplFileName = file.getAbsolutePath();
			tmplFileName = FileUtil.adjustDisplayPath(tmplFileName);
			// Only the last "/"-separated segment, the file name, is used; the directory part
			// comes from the File itself.
			String[] params = tmplFileName.split("/");
			int len = params.length;
			if (len > 0) {
				String fileName = params[len - 1];
				int i = fileName.lastIndexOf(_dot);
				if (i > 0) {
					fileName = fileName.substring(0, i) + _label_ext;
				}
				tmplFileName = file.getParentFile().getParent() + File.separator + "langs" + File.separator
						+ primaryLocale + File.separator + fileName;
			}
			return tmplFileName;
		} else if (_label_type_js.equals(restype)) {
			// xxxx/js/curam/nav/widget/MyTabsPlugin.js
			// ->
			// xxxx/js/en_US/curam/nav/widget/MyTabsPlugin-label.xml
			String tmplFileName = file.getAbsolutePath();
			tmplFileName = FileUtil.adjustDisplayPath(tmplFileName);
			
			// The path must contain "/js/", or paths[1] does not exist and the exception ends the
			// run; paths[1] is the part after it, up to any further "/js/".
			String[] paths = tmplFileName.split("/js/");
			String[] params = paths[1].split("/");
			String fileName = params[params.length-1];
			String reltivePath = "";
			// Removing the file name leaves the directories with their trailing "/"; a file
			// directly under js/ keeps an empty relative path.
			if (!fileName.equals(paths[1])) reltivePath = paths[1].replace(fileName, "");
			
			tmplFileName = paths[0] + File.separator + "js" + "/" +primaryLocale +File.separator + reltivePath ;
			int i = fileName.lastIndexOf(_dot);
			if (i > 0) {
				fileName = fileName.substring(0, i) + _label_ext;
			}
			tmplFileName = tmplFileName + fileName;
			return tmplFileName;
		} else {
			return getLabelFileName(file.getAbsolutePath());
		}
	}

	/**
	 * Folds the extension into the name: "/t/en_US/Page.html" becomes
	 * "/t/en_US/Page-html-label.xml"; a path with no dot only gets "-label.xml" appended.
	 */
	public static String getLabelFileName(String tmplFileName) {
		int i = tmplFileName.lastIndexOf(_dot);
		if (i > 0) {
			tmplFileName = tmplFileName.substring(0, i) + _dash + tmplFileName.substring(i + 1);
		}
		return tmplFileName + _label_ext;
	}

	/**
	 * Render-time entry point: finds the template's label file, optionally for a mapped language,
	 * and replaces its markers; a missing label file or any error leaves tmplSource unchanged,
	 * errors being only traced.
	 */
	public static String replaceLabels(PagePref pagePref, File tmplFile, String tmplSource) {
		try {
			String s = getLabelFileName(tmplFile);
			if (!pagePref.isInSameLanguageMapping()) {
				String lang = pagePref.getLanguage();
				String slang = pagePref.getLanguageMapping();
				if (slang != null) {
					// When the page's language is mapped to another, the language text in the
					// label path is swapped for the mapped one, so that language's label file
					// supplies the bundles.
					s = StringUtil.replaceString(s, lang, slang);
				}
			}
			File labelFile = new File(s);
			if (labelFile.exists()) {
				s = replaceLabels(tmplSource, getLabels(labelFile));
				if (s != null) {
					tmplSource = s;
				}
			}
		} catch (Exception e) {
			LogService.trace(e, "Error in parse " + tmplFile.toString());
		}
		return tmplSource;
	}

	/**
	 * A blank source, or label content with no usable LABEL entries, is returned unchanged; parse
	 * errors are traced and also leave it unchanged.
	 */
	public static String replaceLabels(String sourceContent, String labelFileContent) {
		if (None.isNonBlank(sourceContent)) {
			try {
				Hashtable labels = getLabels(labelFileContent);
				if (labels.size() > 0) {
					sourceContent = replaceLabels(sourceContent, labels);
				}
			} catch (Exception e) {
				LogService.trace(e, "Error in replaceLabels ");
			}
		}
		return sourceContent;
	}

	/**
	 * Maps each LABEL key to an Obj holding its ts and BUNDLE text, reading the file as UTF-8. A
	 * LABEL missing its BUNDLE, or with an empty one, fails at the child lookup and is rethrown as
	 * a parse error for the file; a repeated key keeps its last entry.
	 */
	public static Hashtable getLabels(File labelFile) throws Exception {
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(labelFile), _UTF8);
			Document doc = DOMUtil.reader2Doc(reader);
			NodeList lbs = doc.getElementsByTagName(_LABEL);

			Hashtable hs = new Hashtable();
			String key = null;
			String ts = null;
			String bundle = null;
			Element lbElm = null;
			NodeList bds = null;

			for (int j = 0; j < lbs.getLength(); j++) {
				lbElm = (Element) lbs.item(j);

				key = lbElm.getAttribute(_key);

				// A missing ts attribute reads as an empty string, not null.
				ts = lbElm.getAttribute(_ts);

				bds = lbElm.getElementsByTagName(_BUNDLE);
				bundle = bds.item(0).getFirstChild().getNodeValue();

				if (bundle != null) {
					Obj obj = new Obj();
					obj.put(_ts, ts);
					obj.put(_BUNDLE, bundle);
					hs.put(key, obj);
				}
			}
			return hs;
		} catch (Exception e) {
			LogService.trace(e, "Error  in " + labelFile);
			throw new Exception("parse error in " + labelFile.getAbsolutePath(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same extraction as the file form, from XML text already in memory; failures are rethrown
	 * wrapped, without a message or a trace.
	 */
	public static Hashtable getLabels(String labelFileContent) throws Exception {
		StringReader reader = null;
		try {
			reader = new StringReader(labelFileContent);
			Document doc = DOMUtil.reader2Doc(reader);
			NodeList lbs = doc.getElementsByTagName(_LABEL);

			Hashtable hs = new Hashtable();
			String key = null;
			String ts = null;
			String bundle = null;
			Element lbElm = null;
			NodeList bds = null;

			for (int j = 0; j < lbs.getLength(); j++) {
				lbElm = (Element) lbs.item(j);

				key = lbElm.getAttribute(_key);

				ts = lbElm.getAttribute(_ts);

				bds = lbElm.getElementsByTagName(_BUNDLE);
				bundle = bds.item(0).getFirstChild().getNodeValue();

				if (bundle != null) {
					Obj obj = new Obj();
					obj.put(_ts, ts);
					obj.put(_BUNDLE, bundle);
					hs.put(key, obj);
				}
			}
			return hs;
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Rebuilds the source with each "-|text|-" replaced by the bundle stored under the key of its
	 * text, or by the bare text when there is none, so markers never reach the output. Keys are
	 * derived with a fresh table in source order, exactly as parseTemplate did, so collision
	 * suffixes from getKey match only while the template is unchanged since its label file was
	 * built.
	 */
	private static String replaceLabels(String source, Hashtable labels) throws Exception {

		StringBuffer sb = new StringBuffer();
		int idxStart = source.indexOf(_label_start);
		int idxEnd = source.indexOf(_label_end, idxStart);
		String lb = null;
		String key = null;
		String bundle = null;
		Hashtable lbHs = new Hashtable();
		// Like parseTemplate, replacing stops at a "-|-@...|-" comment, whose end marker overlaps
		// its start; the rest of the source is kept as it is.
		while (idxStart > -1 && idxEnd >= idxStart + _label_start.length()) {
			lb = source.substring(idxStart + _label_start.length(), idxEnd);
			key = getKey(lb, lbHs);
			sb.append(source.substring(0, idxStart));
			Obj obj = (Obj) labels.get(key);
			if (obj != null) {
				bundle = (String) obj.get(_BUNDLE);
				if (bundle == null) {
					sb.append(lb);
				} else {
					// Reverses the angleBracket2Symbol conversion applied before bundles are
					// stored.
					bundle = StringUtil.symbol2AngleBracket(bundle);
					sb.append(bundle);
				}
			} else {
				sb.append(lb);
			}

			source = source.substring(idxEnd + _label_end.length());
			idxStart = source.indexOf(_label_start);
			idxEnd = source.indexOf(_label_end, idxStart);
		}

		if (source.length() > 0) {
			sb.append(source);
		}
		return sb.toString();
	}

	/**
	 * Reads the file as UTF-8 line by line and rejoins with "\n", so any line ending becomes "\n"
	 * and the result ends with one; count is the number of the line being read when a failure is
	 * logged.
	 */
	private static String getTempalteSource(File tmplFile) throws Exception {
		StringBuffer buf = new StringBuffer();
		BufferedReader in = null;
		int count = 1;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(tmplFile), _UTF8));
			String s = null;
			while ((s = in.readLine()) != null) {
				buf.append(s).append("\n");
				count++;
			}
		} catch (Exception e) {
			LogService.err("Error in line : " + count);
			throw e;
		} finally {
			try {
				in.close();
			} catch (Exception ee) {
			}
		}
		return buf.toString();
	}

	// Derives a key from the label text: grows the prefix in steps of 16 chars
	// until it is unique, or appends the table size when the label is too short.
	private static String getKey(String lb, Hashtable hs) {
		// Worked example: "Student information A" (21 chars) is stored under "Student informat";
		// "Student information B" collides with a different label there, so the next round takes
		// 32 chars, which exceeds its length, and its full text becomes its key. Repeating a label
		// returns the same key, because the stored label equals it.
		int count = 1;
		boolean done = false;
		boolean longer = false;
		String key = null;
		do {
			// Each round takes a prefix of 16, 32, 48 or 64 chars; a label still colliding at 64
			// chars is treated like a short one.
			int len = count * 16;
			longer = lb.length() > len;
			key = longer ? lb.substring(0, len) : lb;
			// Quotes become underscores, so 'Say "hi"' and "Say 'hi'" both map to Say _hi_, and
			// whichever comes second gets a numeric suffix.
			key = key.replace(_double_quote, _underscore);
			key = key.replace(_single_quote, _underscore);
			String s = (String) hs.get(key);
			if (s == null) {
				hs.put(key, lb);
				done = true;
			} else if (!s.equals(lb)) {
				if (longer && count < 4) {
					count++;
				} else {
					// A short label, or one still colliding at 64 chars, gets the current table
					// size appended, so the result depends on how many labels were seen before it
					// in the same file.
					key = key + hs.size();
					hs.put(key, lb);
					done = true;
				}
			} else {
				hs.put(key, lb);
				done = true;
			}
		} while (!done && count < 5);
		return key;
	}

	/**
	 * Blank paths are skipped; others are trimmed and ended with the platform line separator.
	 */
	private void writeToReport(String value) {
        if (None.isNonBlank(value)) {
            report.append(value.trim());
            report.append(LINE_SEPARATOR);
        }
    }
	
}
