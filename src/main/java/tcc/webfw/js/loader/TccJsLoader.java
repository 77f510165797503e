/*
 * Serves TCC scripts: load streams each requested file behind a comment naming it, and
 * i18nJsContent produces a localized copy of one script. Localization runs in two passes. The
 * first replaces labels from a matching -label.xml file, and the second inlines the
 * language-specific script named by each ccLoadScript( or CC.script( line.
 */
package tcc.webfw.js.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import tcc.utils.None;
import tcc.utils.log.LogService;
import tcc.webfw.page.LabelParser;

public class TccJsLoader implements JsLoaderInterface {

	private static final String TCC_I18N_SCRIPT1 = "ccLoadScript(";
	private static final String TCC_I18N_SCRIPT2 = "CC.script(";
	private static final String TCC_JS_PATH = "/js/";
	
	/**
	 * A single shared instance is enough because the class holds no per-request state.
	 */
	private static TccJsLoader loader = new TccJsLoader();
	public static TccJsLoader getInstance() {
		return loader;
	}
	
	@Override
	public void load(OutputStream out, String language, String[] files, boolean isDebug) throws Exception {
		for (String jsFile : files) {
			out.write(("\n/*" + jsFile + "*/\n").getBytes(JSLD_CONF_ENCODING));
			String jsContent = JsProcessor.getResContent("TCC", jsFile, language, isDebug);
			out.write(jsContent.getBytes(JSLD_CONF_ENCODING));
		}
	}

	public static String i18nJsContent(File jsFile, String language) throws FileNotFoundException {
		String jsContent = JsProcessor.getResContent(jsFile);
		
		// The path must split into exactly two pieces around /js/; for web/js/app/main.js and
		// fr_FR the label file is web/js/fr_FR/app/main-label.xml.
		String[] paths = jsFile.getPath().split(TCC_JS_PATH);
		if(!None.isEmpty(paths) && paths.length == 2){
			try {
				String i18nLabelFilePath = paths[0] + TCC_JS_PATH + language + "/" + paths[1].substring(0, paths[1].lastIndexOf(".js")) + "-label.xml";
				File i18nLabelFile = new File(i18nLabelFilePath);
				if(i18nLabelFile.exists()) {
					String i18nResContent = JsProcessor.getResContent(i18nLabelFile);
					if (None.isNonBlank(i18nResContent)) {
						jsContent = LabelParser.replaceLabels(jsContent, i18nResContent);
					}
				}
			} catch (Exception e) {
				// Label problems are only traced, so the unlabeled content still goes on to the
				// script pass.
				LogService.trace(e, "can't get (" + jsFile + ")'s i18n file");
			}
		}
		
		// replace script-loading lines with the language-specific script content
		StringReader sr = new StringReader(jsContent);
		// The reader walks the original text, so replacements made in jsContent do not change
		// which lines are visited.
		BufferedReader reader = new BufferedReader(sr);
		String lineStr = null;
		try {
			while ((lineStr = reader.readLine()) != null) {
				lineStr = lineStr.trim();
				if (lineStr.startsWith(TCC_I18N_SCRIPT1)
					|| lineStr.startsWith(TCC_I18N_SCRIPT2)) {
					 int index1 = lineStr.lastIndexOf("/");
					 int index2 = lineStr.lastIndexOf(".js");
					 // a line naming no script is left as it is
					 if (index2 < index1) {
						 continue;
					 }
					 
					 // Keeps the file name from the last slash through .js, e.g.
					 // ccLoadScript("lib/date.js"); gives date.js, which is then looked up as
					 // js/<language>/date.js.
					 String i18nResPath = lineStr.substring(index1 + 1, index2 + 3);
					 i18nResPath = "js/" + language + "/" + i18nResPath;
					 i18nResPath = JsProcessor.getResAbsolutePath(i18nResPath);
					 String i18nResContent = JsProcessor.getResContent(new File(i18nResPath));
					 if (None.isNonBlank(i18nResContent)) {
						 // Every occurrence of the trimmed line text is replaced, and a blank
						 // localized script leaves the line in place.
						 jsContent = jsContent.replace(lineStr, i18nResContent);
					 }
				}
			}
		} catch (Exception e) {
			// An error here ends the pass; replacements already made are kept and returned.
			e.printStackTrace();
		} finally {
			sr.close(); 
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return jsContent;
	}
	
}
