/*
 * Minifies scripts and stylesheets with the YUI compressor, returning the result as a string, or
 * an empty string when compression fails. Script warnings and errors are written to the message
 * log with their line and column. Stylesheets are read from disk in the system.encoding charset,
 * and after compression their relative background-image URLs are rewritten as web paths based on
 * where the file sits under the document root.
 */
package tcc.webfw.js.loader;

import com.yahoo.platform.yui.compressor.CssCompressor;
import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

import tcc.utils.None;
import tcc.utils.file.FileUtil;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;

public class JsCompressor {
	
	private static String CHARSET = PropertyManager.getString("system.encoding", "UTF-8");
	private static final String CSS_BACKGROUD_IMG="background-image:url(";
	
	/**
	 * The given reader is closed in every case, so a caller cannot reuse it afterwards.
	 */
	public static String compressJS(Reader in){
		Writer out = null;
		String jsContent = "";
		try {
			JavaScriptCompressor compressor = new JavaScriptCompressor(in,
					new ErrorReporter() {
						public void warning(String message, String sourceName,
								int line, String lineSource, int lineOffset) {
							// A line below zero means the message carries no source position, so
							// only the text is logged.
							if (line < 0) {
								LogService.msg(message);
							} else {
								LogService.msg(line + ":" + lineOffset + ":"
                                        + message);

							}
						}
						public void error(String message, String sourceName,
								int line, String lineSource, int lineOffset) {
							if (line < 0) {
								LogService.msg(message );
							} else {
								LogService.msg(line + ":" + lineOffset + ":"
                                        + message);
							}
						}
						// Rhino throws the returned exception; it is caught below and the method
						// then returns "".
						public EvaluatorException runtimeError(String message,
								String sourceName, int line, String lineSource,
								int lineOffset) {
							error(message, sourceName, line, lineSource,
									lineOffset);
							return new EvaluatorException(message);
						}
					});

			out = new StringWriter();
			// -1 inserts no line breaks, munge shortens local names, removable semicolons are
			// dropped and optimizations stay on.
			int lineBreakPos = -1;
			boolean munge = true;
			boolean verbose = false;
			boolean preserveAllSemiColons = false;
			boolean disableOptimizations = false;
			compressor.compress(out, lineBreakPos, munge, verbose,
					preserveAllSemiColons, disableOptimizations);
			jsContent= out.toString();
		} catch (Exception e) {
			LogService.trace(e,"Compress js  Exception");
		}finally {
			try {
				 if(in!=null){in.close();};
			} catch (Exception e1) {
				LogService.trace(e1,"Compress js  Exception");
			}
			try {
				if(out!=null){out.close();};
			} catch (Exception e1) {
				LogService.trace(e1,"Compress js  Exception");
			}
		}
		return jsContent;
	}
	
	public static String compressCSS(String cssPath) {
		Reader in = null;
		StringWriter out = null;
		// Stays "" if reading or compressing fails; a failure while adjusting URLs returns the
		// compressed CSS without adjustment.
		String cssContent = "";
		try {
			in = new InputStreamReader(new FileInputStream(cssPath),CHARSET);
			
			CssCompressor compressor = new CssCompressor(in);
			out = new StringWriter();
			compressor.compress(out, -1);

			cssContent = out.toString();
			cssPath = FileUtil.adjustDisplayPath(cssPath);
			// The web path is what follows the document root, which may be configured as a relative
			// path.
			cssPath=cssPath.replace(FileUtil.adjustDisplayPath(new File(JsLoaderConstants.JSLD_CONF_DOCUMENT_ROOT).getAbsolutePath()), "");
			// Example: a display path "/www/css/app/a.css" under a root shown as "/www" becomes
			// "/css/app/", the prefix for this file's relative image URLs.
			cssPath = cssPath.substring(0,cssPath.lastIndexOf("/")+1);
			cssContent = adjustBackgroudImgURL(cssPath,cssContent);
		} catch (Exception e) {
			LogService.trace(e,"Compress css:"+cssPath+" Exception");
		}finally{
			try {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e1) {
					LogService.trace(e1, "Compress css:"+cssPath+" Exception");
				}
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e1) {
					LogService.trace(e1, "Compress css:"+cssPath+" Exception");
				}
			} catch (Exception e) {
					LogService.trace(e, "Compress css:"+cssPath+" Exception");
			}
		}
		return cssContent;
	}
	
	private  static String adjustBackgroudImgURL(String cssPath,String cssContent) {
		// Only the exact compressed spelling "background-image:url(", with no whitespace inside
		// the parentheses, is matched; blank content is returned unchanged.
		if (None.isNonBlank(cssContent)) {
			// Each match ends at its own ")", even where the compressed rules share one line.
			Pattern p = Pattern.compile("background-image:url\\(\\S+?\\)");
			Matcher m = p.matcher(cssContent);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String findS = m.group();
				String imgURL = findS.substring(CSS_BACKGROUD_IMG.length(), findS.length()-1);
				// Example: with prefix "/css/app/", url(img/x.png) becomes
				// url(/css/app/img/x.png), while url(/img/x.png) is left as is and copied by the
				// next appendReplacement or by appendTail.
				if(!imgURL.startsWith("/")){
				// each occurrence is prefixed once, where it was found
				m.appendReplacement(sb, Matcher.quoteReplacement(CSS_BACKGROUD_IMG + cssPath + imgURL + ")"));
				}
			}
			m.appendTail(sb);
			cssContent = sb.toString();
		}
		return cssContent;
	}
}
