/*
 * Turns a script or style request into response bytes. handle picks a loader by module and wraps
 * its output between two comment lines that name the server and the elapsed milliseconds. The HTTP
 * variant first sets the caching, content-type, Last-modified and ETag headers, derived from the
 * newest requested file. getResContent resolves a path under the document root and returns "" for
 * files outside it. When caching is on and the request is not in debug, it serves from
 * JsLoaderCache; otherwise it reads the file raw or through localization and compression. The
 * static isCompress and isCache flags are shared by all instances and follow property changes.
 */
package tcc.webfw.js.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;

import javax.servlet.http.HttpServletResponse;

import tcc.utils.Host;
import tcc.utils.None;
import tcc.utils.file.FileNameUtil;
import tcc.utils.file.FileStreamUtil;
import tcc.utils.file.FileUtil;
import tcc.utils.log.LogService;
import tcc.utils.output.ServletOutputFileUtil;
import tcc.utils.property.PropertyListener;
import tcc.utils.property.PropertyManager;

/**
 * <p>
 * This class process Javascript,it will check: whether the value need to be
 * cache? If so put it to JsLoaderCache and if not check whether this Js is
 * Compressed? Before send the result of the loaded JS to client via HTTP level,
 * must be sure that set the response header "Last-modified" and "ETag"
 * </p>
 * 
 */
public class JsProcessor implements PropertyListener,JsLoaderConstants {

	/**
	 * Used only to decode files passed to the generic JS compressor.
	 */
	private static String CHARSET = PropertyManager.getString("system.encoding","UTF-8");

	/**
	 * The class load time; sent as Last-modified when no requested file's time is known.
	 */
	private static final long RELEASE_DATE = System.currentTimeMillis();
	
	/**
	 * Static, so each new JsProcessor and each property change overwrites it for every instance.
	 */
	private static boolean isCompress = true;
	
	private static boolean isCache = true;
	
	private static JsLoaderCache cache = JsLoaderCache.getInstance();
	
	private static String SERVER_NAME = Host.getHostName();
	
	/**
	 * Each construction re-reads both properties and registers one more listener for them.
	 */
	public JsProcessor(){
		 isCompress = PropertyManager.getBoolean("jsld.isCompress", true);
		 isCache = PropertyManager.getBoolean("jsld.isCache", true);
		 PropertyManager.addPropertyListener(this,"jsld.isCompress");
		 PropertyManager.addPropertyListener(this,"jsld.isCache");
	}
	
	public void propertyChanged(String property, String value) {
		
		if(property.equals("jsld.isCompress")){
			// Boolean.valueOf(String) is true only for "true", ignoring case; null or any other
			// text gives false.
			isCompress = Boolean.valueOf(value);
		}
		
		if(property.equals("jsld.isCache")){
			isCache = Boolean.valueOf(value);
		}
	}
	
	/**
	 * Holds only until the next property change or the next construction.
	 */
	public static void setIsCache(boolean enabled) {
		isCache = enabled;
	}

	/**
	 * Upper-cased so that "yui" matches YUI; a blank, null or unknown module falls through to the
	 * Tcc loader.
	 */
	private static JsLoaderInterface getJsLoader(String module) {
		if (None.isNonBlank(module))
			module = module.toUpperCase();

		if (JSLD_MODULE_YUI.equals(module)) {
			
			return YUIJsLoader.getInstance();
		}else if(JSLD_MODULE_EDITOR.equals(module)) {
			
			return EditorJsLoader.getInstance();
		}else {
			
			return TccJsLoader.getInstance();
		}
	}
	
	public void handle(QueryInfo queryInfo, HttpServletResponse response){
		try {
			OutputStream out = getOutputStream(response, queryInfo);
			handle(queryInfo,out);
			
		} catch (Exception e) {
			
			LogService.err("JsProcessor handle error, query string:" + queryInfo.getQueryString() + ", files:" + queryInfo.getFiles());
			LogService.trace(e,"handle js request exception!");
		}
		
	}
	

	public void handle(QueryInfo queryInfo, OutputStream out) {
		try {

			long ts = System.currentTimeMillis();
			JsLoaderInterface loader = getJsLoader(queryInfo.getJsModule());
			
			String commentaryHead = getCommentaryHead("");
			out.write(commentaryHead.getBytes());
			
			loader.load(out, queryInfo.getLanguage(), queryInfo.getFiles(), queryInfo.isDebug());				

			long diff = System.currentTimeMillis() - ts;
			String commentaryEnd = getCommentaryHead("="+diff);
			out.write(commentaryEnd.getBytes());
			out.flush();
			
		} catch (Exception e) {
			LogService.err("JsProcessor handle error, query string:" + queryInfo.getQueryString() + ", files:" + queryInfo.getFiles());
			LogService.trace(e,"handle js request exception!");
		}
	}
	
	private String getCommentaryHead(String timing){

		return "\n/* ps=" + SERVER_NAME + timing + "*/\n";
		
	}

	
	/**
	 * To get the JS file result if the parameter isDebug is true, will not get the cache entry and
	 * will not compress it;
	 * @param jsModule
	 * @param jsPath
	 * @param language
	 * @param isDebug
	 * @return
	 * @throws Exception
	 */
	public static String getResContent(String jsModule, String jsPath, String language, boolean isDebug)throws Exception{
		
		String resource = "";
		String resPath = getResAbsolutePath(jsPath);
		File resFile = new File(resPath);
		// The existence and canonical-path checks come before any read; a path whose "../" leaves
		// the root yields "".
		if(resFile.exists() && isUnderDocumentRoot(resFile)){
			
			// Debug requests bypass the cache for both reading and writing.
			if(isCache && !isDebug){
				
				resource = cache.get(language + "_" + jsPath);
				// A blank result counts as a miss, so content that processes to blank is rebuilt
				// and stored again on every request.
				if(None.isBlank(resource)){
					resource = getResContent2(resFile,jsModule,language);
					
					// The file's modification time at load is stored so that the sweep can detect
					// later edits.
					cache.put(language + "_" + jsPath, resource, jsModule, resFile.lastModified());
				}
			} else {
				// Debug returns the raw file untouched; a non-debug request with caching off still
				// goes through getResContent2.
				resource = isDebug ? getResContent(resFile) : getResContent2(resFile,jsModule,language);
			}
			
			
		}
		
		return resource;
	}
	
	private static String getResContent2(File resFile,String jsModule,String language) throws Exception{
		
		String result = "";
		// With compression off, every file type is returned as raw text.
		if(!isCompress){
			result = getResContent(resFile);
		}else{
			String suffix = FileNameUtil.getExtension(resFile.getName());
			if(JSLD_SUFFIX_JS.equals(suffix)){
				// Compared case-sensitively here, unlike in getJsLoader, so "yui" reaches the
				// generic compressor; a blank module counts as TCC.
				if(JSLD_MODULE_TCC.equals(jsModule) || None.isBlank(jsModule)){
					
					result = getTccJsContent(resFile,language);
				}else if(JSLD_MODULE_YUI.equals(jsModule)){
					
					result = getYUIJsContent(resFile,language);
				}else {
					
					// Other modules are compressed straight from the file in CHARSET, without
					// localization.
					result = JsCompressor.compressJS(new InputStreamReader(new FileInputStream(resFile), CHARSET));
				}
			}else if(JSLD_SUFFIX_CSS.equals(suffix)){
				result = JsCompressor.compressCSS(resFile.getAbsolutePath());
			}else{
				// Extensions other than js and css pass through unchanged.
				result = getResContent(resFile);
			}
		}
		
		return result;
	}
	
	public static String getTccJsContent(File jsFile,String language){
		
		String jsContent = "";
		try {
			
			// Localizes first, then compresses. If compression throws, the localized text is
			// returned uncompressed; if localization throws, "" is returned.
			jsContent = TccJsLoader.i18nJsContent(jsFile,language);
			if(isCompress){
				
				jsContent = JsCompressor.compressJS(new StringReader(jsContent));
			}
			
		} catch (Exception e) {
			
			LogService.trace(e,"getTccJsContent error!");
		}
		
		return jsContent;
	}
	
	public static String getYUIJsContent(File jsFile,String language){
		
		String jsContent = "";
		try {
			
			// The same as getTccJsContent, using YUI localization.
			jsContent = YUIJsLoader.i18nJsContent(jsFile,language);
			if(isCompress){
				
				jsContent = JsCompressor.compressJS(new StringReader(jsContent));
			}
			
		} catch (Exception e) {
			
			LogService.trace(e,"getTccJsContent error!");
		}
		
		return jsContent;
	}
	
	
	public static String getResContent(File file) throws FileNotFoundException{
		
		if(file.exists()){
			InputStream in = new FileInputStream(file);
			return FileStreamUtil.getFileContent(in);
		}else{
			return "";
		}
	}
	
	/**
	 * The root is passed through FileUtil.adjustDisplayPath and given a trailing slash, then
	 * jsPath is appended as is: "html" plus "js/a.js" becomes "html/js/a.js".
	 */
	public static String getResAbsolutePath(String jsPath){   //  /cc/resource/style/xxxx.css     /cc/resource/js/xxx.js
			
		String url = JSLD_CONF_DOCUMENT_ROOT;
		url=FileUtil.adjustDisplayPath(url);
		if(!url.endsWith("/")){
			url = url+"/";
		}
		return url + jsPath;  
	}

	private static boolean isUnderDocumentRoot(File file){
		try {
			// Canonical paths resolve "..", and the trailing separator stops a sibling such as
			// "html2" from passing as being under "html".
			String basePath = new File(getResAbsolutePath("")).getCanonicalPath();
			if(!basePath.endsWith(File.separator)){
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			// An unresolvable path counts as outside the root.
			return false;
		}
	}

	private OutputStream getOutputStream(HttpServletResponse response, QueryInfo queryInfo) throws IOException{
		
		OutputStream out = response.getOutputStream();

		// addHeader appends a header value rather than replacing one.
		response.addHeader(JSLD_RESPONSE_HEADER_CACHE, "public, max-age=315360000");

		response.addHeader(JSLD_RESPONSE_HEADER_CONTENTTYPE, queryInfo.getContentType());
		
		ServletOutputFileUtil.setTwoWeekExpired(response);
		
		String lastModifiedInfo = getLastModifiedInfo(queryInfo);
		// addDateHeader takes epoch milliseconds, parsed from the info string or taken from
		// RELEASE_DATE.
		response.addDateHeader(JSLD_RESPONSE_HEADER_LAST_MODIFIE, getLastModified(lastModifiedInfo));
		
		// Built from the same info string, so the ETag changes whenever the newest file's time
		// changes.
		String eTagValue = getETagHeader(queryInfo, lastModifiedInfo);
		response.addHeader(JSLD_RESPONSE_HEADER_ETAG, eTagValue);
		
		return out;
		
	}

	/**
	 * Finds the most recently modified of the requested files.
	 * @param queryInfo
	 * @return {lastModified}_{file}, or an empty string if none was found
	 */
	public String getLastModifiedInfo(QueryInfo queryInfo) {
		
		String[] filePathes = queryInfo.getFiles();
		if(None.isEmpty(filePathes)){
			return "";
		}
		
		String lastModifiedInfo = "";
		
		long lastModified = 0;
		long fileModified = 0;
		String file = "";
		for (String filePath : filePathes) {
			
			String key = queryInfo.getLanguage() + "_" + filePath;
			// For each file, the cached entry's stored time is used first; failing that, the disk
			// time of an existing regular file under the root.
			JsLoaderCacheEntry entry = cache.getEntry(key);
			
			if(entry != null){
				fileModified = entry.getLastModified();
			}else{
				File jsFile = new File(getResAbsolutePath(filePath));
				if(jsFile.exists() && jsFile.isFile() && isUnderDocumentRoot(jsFile)){
					fileModified = jsFile.lastModified();
				}
			}
			
			// The strict comparison keeps the first file when times are equal.
			if(fileModified > lastModified){
				lastModified = fileModified;
				file = filePath;
			}
		}//End For
		
		// If no time above zero was found, "" is returned, and getLastModified then uses
		// RELEASE_DATE.
		if(lastModified > 0){
			
			// For example, "123_js/a.js".
			lastModifiedInfo = lastModified + JSLD_PARAM_DASH + file;
		}
			
		return lastModifiedInfo;
	}
	
	/**
	 * <p>
	 * Extracts the modified time from {lastModified}_{file}
	 * </p>
	 * @param lastModifiedInfo
	 */
	private long getLastModified(String lastModifiedInfo){
		
		if(None.isNonBlank(lastModifiedInfo)){
			
			// The time part is all digits, so the first "_" is the separator even when the path
			// contains underscores.
			int index = lastModifiedInfo.indexOf(JSLD_PARAM_DASH);  // 3_/cc/deployemnt/xxxx/xxx.js
			return Long.parseLong(lastModifiedInfo.substring(0, index));
		}
		
		return RELEASE_DATE;  //no file time known, fall back to the start time
		
	}
	
	/**
	 * eTag format:{queryParamterString hashcode}_{language}_{LastModifiedInfo}
	 * @param queryInfo
	 * @param lastModifiedInfo
	 * @return
	 */
	public String getETagHeader(QueryInfo queryInfo, String lastModifiedInfo){
		
		StringBuffer sb = new StringBuffer();
		// hashCode can be negative, giving values such as "-12345_en_US_123_js/a.js".
		sb.append(queryInfo.getQueryString().hashCode());
		sb.append(JSLD_PARAM_DASH);
		sb.append(queryInfo.getLanguage());
		sb.append(JSLD_PARAM_DASH);
		sb.append(lastModifiedInfo);
		
		return sb.toString();
	}
	
}
