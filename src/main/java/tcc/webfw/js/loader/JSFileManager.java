/*
 * Builds combined script files under the document root's /tmp_js/ directory and returns URLs to
 * them, or returns URLs to the /jsServlet endpoint that serves scripts on demand. A query's
 * language, debug flag, module and file list map to a fixed file name. refreshJS rebuilds that
 * file through the shared JsProcessor when it is missing or older than its sources, then trusts it
 * until a per-name deadline in the cache map passes. The script domain and reload flag are read
 * from properties at class load and updated through propertyChanged, and every URL carries the
 * product version in the "ver" parameter.
 */
package tcc.webfw.js.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tcc.utils.None;
import tcc.utils.property.PropertyListener;
import tcc.utils.property.PropertyManager;
import tcc.webfw.page.PageManager;
import tcc.webfw.util.HTMLDocumentRoot;
import tcc.webfw.util.Version;

public class JSFileManager implements PropertyListener {
	public static final String JS_VERSION_PARAM_NAME = "ver";
	public static final String GS_VERSION = "gsVer";
	private static final String RELOAD_JS = "timecruiser.product.reloadJS";
	private static final String JS_LOADER_DOMAIN = "JS_LOADER_DOMAIN";
	private static JSFileManager instance = new JSFileManager();
	private static  String jsDomain = "";
	private static  boolean shouldReload;
	private static JsProcessor jsProcessor;
	private static Map<String,Long> cache;
	private static String tempjspath ;

	static {
		shouldReload = PropertyManager.getBoolean(RELOAD_JS, false);
		jsDomain = PropertyManager.getString(JS_LOADER_DOMAIN, "");
		PropertyManager.addPropertyListener(instance, RELOAD_JS);
		jsProcessor = new JsProcessor();
		cache = new ConcurrentHashMap<String,Long>();
		tempjspath = "/tmp_js/";
	}

	/**
	 * 属性改变时更新 reloadJS 或 js 文件的 domain.
	 */
	public void propertyChanged(String property, String value) {
		// Any property name other than RELOAD_JS re-reads the domain.
		if (property.equals(RELOAD_JS)) {
			shouldReload = PropertyManager.getBoolean(RELOAD_JS, false);
		}else{
			jsDomain = PropertyManager.getString(JS_LOADER_DOMAIN, "");
		}
	}
	
	/**
	 * 产品版本号
	 * 
	 * @return 版本号
	 */
	public static String getVersionNum() {
		return Version.getInstance().getVersionNum();
	}
	
	/**
	 * 取得js文件的domain.
	 * 
	 * @return js文件的domain.
	 */
	public static String getJavaScriptDomain() {
		return jsDomain;
	}
	
	/**
	 * 是否要更新js.
	 * 
	 * @return boolean
	 */
	public static boolean shouldReload() {
		return shouldReload;
	}
	
	/**
	 * Mixes the high bits of the hash into the low ones with shifts and xors; the result may be
	 * negative, so a file name can contain "-".
	 */
	private static int hash(int h) {
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}
	
	private static boolean needRefreshJS(File file, QueryInfo queryInfo) {
		if (file.exists()) {
			long time = file.lastModified();
			String lastModifiedInfo = jsProcessor.getLastModifiedInfo(queryInfo);
			// The leading digits of the info string, up to the first "_", are read as a
			// millisecond time; "5000_x" against a file modified at 4000 means the file must be
			// rebuilt.
			long ltime = Long.parseLong(lastModifiedInfo.substring(0, lastModifiedInfo.indexOf("_")));
				if (ltime > time) return true;
				} else {
					return true;
				}
		return false;
		}
	
	private static String getFileName(QueryInfo queryInfo){
		// Example: language "en", debug false, module "CORE" and files a.js, b.js give base
		// "en_false_CORE_", hashed text "en_false_CORE_a.js,b.js," and a name such as
		// "en_false_CORE_-123"; listing the files in another order changes the name.
		String base = queryInfo.getLanguage() + "_"
				+ queryInfo.isDebug() + "_"+ queryInfo.getJsModule() + "_";
		String queryText = base ;
		String srcstr = "";
			for(String jsf :  queryInfo.getFiles()){
				srcstr += (jsf + ",");
			}
			queryText += srcstr;
			base+= hash(queryText.hashCode());
			return base;
	}
	
	private static boolean isExpired(Long time) {
		if(time==null){
			return true;
		}
		long currentTime = System.currentTimeMillis();
		boolean expired = currentTime > time;
		return expired;}
	
	/**
	 * The deadline is now plus PageManager._cacheTimeout seconds, so a timeout of 60 adds 60000
	 * ms.
	 */
	private static void setExpiredTime(String fileName) {
		Long new_time = new Long(System.currentTimeMillis()
				+ (PageManager._cacheTimeout * 1000L));
		cache.put(fileName, new_time);
	}
	
	public static String refreshJS(QueryInfo queryInfo) {
		boolean isSuccess = false;
		String fileName = getFileName(queryInfo);
		
		// A name whose deadline has not passed is answered without touching the disk.
		Long time = cache.get(fileName);	
		if (isExpired(time)) {
		JsProcessor.setIsCache(false);
        File file = getJS(fileName);
        if (!needRefreshJS(file, queryInfo)) {
        	isSuccess = true;
        } else {
				File processFile = null;
				FileOutputStream out = null;
				File rootFile = file.getParentFile();
				try {
					if (!rootFile.exists())
					{
						rootFile.mkdirs();
					}
					// The build goes to a uniquely named sibling, so a half-written file never
					// sits at the served path, and the later rename stays within one directory.
					processFile = new File(rootFile, file.getName()
							+ ".process." + Math.random());
					if (processFile.exists()) {
						processFile = new File(rootFile, file.getName()
								+ ".process." + Math.random());
					}
					processFile.createNewFile();
					out = new FileOutputStream(processFile);
					jsProcessor.handle(queryInfo, out);
					isSuccess = true;
					out.close();
					out = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
					// a failed build leaves no temporary file behind
					if (!isSuccess && processFile != null) {
						processFile.delete();
					} }
				if (isSuccess) {
					// Delete and rename run under the processor's lock, so two threads building
					// the same name do not interleave their swaps.
					synchronized (jsProcessor) {
						try {
							file.delete();
							processFile.renameTo(file);
							// Success is judged by whether the target exists after the rename,
							// because renameTo's return value is not used.
							if (file.exists()) {
								isSuccess = true;
							} else {
								isSuccess = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
							isSuccess = false;
						} }
					}
			 }
		 // Only a successful check or build sets a new deadline; otherwise the deadline stays
		 // expired or absent and the next call tries again.
		 if (isSuccess) {
				setExpiredTime(fileName);
			}
		} else {isSuccess = true;
		}
		
		// Example: an empty domain gives "/tmp_js/en_false_CORE_-123.js?ver=" followed by the
		// version; a failed build returns null.
		if (isSuccess) {
			StringBuffer sb = new StringBuffer();
			sb.append(JSFileManager.getJavaScriptDomain());
			sb.append(tempjspath+fileName+".js");
			sb.append("?").append(JS_VERSION_PARAM_NAME)
					.append("=").append(JSFileManager.getVersionNum());
			return sb.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Gives the same URL as refreshJS but neither checks nor builds the file.
	 */
	public static String getScriptSRCComplie(QueryInfo query) {
		StringBuffer sb = new StringBuffer();
		String fileName = getFileName(query);
		sb.append(JSFileManager.getJavaScriptDomain());
		sb.append(tempjspath+fileName+".js");
		sb.append("?").append(JS_VERSION_PARAM_NAME)
				.append("=").append(JSFileManager.getVersionNum());
		return sb.toString();
	}
	
	/**
	 * Resolves the name in the tmp_js directory under the document root, the place the returned
	 * URLs point to under the script domain.
	 */
	private static File getJS(String fileName) {
		String root = HTMLDocumentRoot.getDocRoot();
		if(!root.endsWith(File.separator)){
			root+=File.separator;
		}
		root += tempjspath;
		return new File(root, fileName + ".js");

	}
	
	public static String getScriptSRC(QueryInfo query) {
		// A non-empty "pkgs" parameter selects the module-and-package form; otherwise the query's
		// file list is sent.
		String[] pkgs = (String[]) query.getParameter("pkgs");
		if (!None.isEmpty(pkgs)) {
			StringBuffer sb = new StringBuffer();
			sb.append(JSFileManager.getJavaScriptDomain());
			// Example: debug on, language "en", module "M" and pkgs a, b give
			// "/jsServlet?debug=Y&lang=en&ver=V&module=M&pkgs=a,b" after the domain.
			sb.append("/jsServlet?").append(
					query.isDebug() ? "debug=Y&" : "");
			sb.append("lang=").append(query.getLanguage());
			sb.append("&").append(JS_VERSION_PARAM_NAME).append("=").append(
					JSFileManager.getVersionNum());
			sb.append("&module=").append(query.getJsModule());	
			String srcstr = "";
			int i=0;
			for(String jspath :pkgs){
				if(i>0){
					srcstr+=",";	
				}
				srcstr += jspath;		
			i++;			
			}
			sb.append("&pkgs=").append(srcstr);
			
			return sb.toString();
		}
		                                         
		// Without pkgs the module is left out and the files are joined by commas, as in
		// "/jsServlet?lang=en&ver=V&files=a.js,b.js".
		StringBuffer sb = new StringBuffer();
		sb.append(JSFileManager.getJavaScriptDomain());
		sb.append("/jsServlet?").append(query.isDebug() ? "debug=Y&" : "");
		sb.append("lang=").append(query.getLanguage());
		sb.append("&").append(JS_VERSION_PARAM_NAME).append("=").append(
				JSFileManager.getVersionNum());
		String srcstr = "";
		int i=0;
		for(String jspath : query.getFiles()){
		if(i>0){
			srcstr+=",";	
		}
		srcstr += jspath;	
		i++;	
		}
		sb.append("&files=").append(srcstr);
		return sb.toString();
	}

}
