/*
 * Serves YUI scripts: load streams each file behind a comment naming it, and i18nJsContent fills
 * in labels for one script. The labels come from a per-language file under jlib/yui3/langs, which
 * getI18NResPath picks from the script's file name.
 */
package tcc.webfw.js.loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import tcc.utils.None;
import tcc.utils.log.LogService;
import tcc.webfw.page.LabelParser;

public class YUIJsLoader implements JsLoaderInterface {
	private static final String YUI_ROOT = "jlib/yui3/";
	private static final String YUI_LANG = "langs";
	
	private final static char YUI_DASH = '-';
	private final static String YUI_I18N_LABEL = "-label.xml";
	
	private static YUIJsLoader loader = new YUIJsLoader();
	public static YUIJsLoader getInstance() {
		return loader;
	}
	
	@Override
	public void load(OutputStream out, String language, String[] files, boolean isDebug) throws Exception {
		for (String jsPath : files) {
			out.write(("\n/*" + jsPath + "*/\n").getBytes(JSLD_CONF_ENCODING));
			String jsContent = JsProcessor.getResContent("YUI", jsPath, language, isDebug);
			out.write(jsContent.getBytes(JSLD_CONF_ENCODING));
		}
	}
	
	public static String i18nJsContent(File jsFile, String language) {
		String jsContent = "";
		try
		{
			jsContent = JsProcessor.getResContent(jsFile);
			// Blank content is returned as is, skipping the label lookup.
			if(None.isBlank(jsContent)){
				return jsContent;
			}
			
			String i18nResRelativePath = getI18NResPath(language, jsFile.getName());
			if(None.isNonBlank(i18nResRelativePath)){
				String i18nResPath = JsProcessor.getResAbsolutePath(i18nResRelativePath);
				File i18nResFile = new File(i18nResPath);
				if(i18nResFile.exists()){
					String i18nResContent = JsProcessor.getResContent(i18nResFile);
					if(None.isNonBlank(i18nResContent)){
						jsContent = LabelParser.replaceLabels(jsContent, i18nResContent);
					}
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// A missing file yields the content read so far: empty if the script itself failed,
			// unlabeled if the label file did.
			LogService.trace(e, "i18nJsContent error:" + jsFile.getAbsolutePath());
		}
		
		return jsContent;
	}
	
	/**
	 * Uses the name up to the first dash, else the name minus its last three characters:
	 * node-base.js with fr_FR gives jlib/yui3/langs/fr_FR/node-label.xml, and yui.js gives
	 * yui-label.xml; names not ending in js give null.
	 */
	private static String getI18NResPath(String language, String jsName){
		if(jsName.endsWith("js")){
			int dashIndex = jsName.indexOf(YUI_DASH);
			if(dashIndex > 0){
				jsName = jsName.substring(0, dashIndex) + YUI_I18N_LABEL;
			}else{
				int fileNameLen = jsName.length();
				jsName = jsName.substring(0, fileNameLen -3) + YUI_I18N_LABEL;
			}
		}else{
			return null;
		}
		
		return YUI_ROOT + YUI_LANG + "/" + language + "/" + jsName;
	}
}
