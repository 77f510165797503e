/*
 * Shared names and settings for the loader: content types, header names, request parameter names,
 * command and module values, language placeholders, and tunables read from PropertyManager. Fields
 * of an interface are static and final, so the PropertyManager values are read once, when the
 * interface is initialized, and later property changes do not reach them.
 */
package tcc.webfw.js.loader;

import tcc.utils.property.PropertyManager;

public interface JsLoaderConstants {
	
	public static final String JSLD_CONTENTTYPE_JS = "application/x-javascript";
	public static final String JSLD_CONTENTTYPE_CSS = "text/css";
	public static final String JSLD_CONTENTTYPE_HTML = "text/html";
	
	public static final String JSLD_RESPONSE_HEADER_CACHE = "Cache-Control";
	public static final String JSLD_RESPONSE_HEADER_EXPIRES = "Expires";
	public static final String JSLD_RESPONSE_HEADER_CONTENTTYPE = "Content-Type";
	public static final String JSLD_RESPONSE_HEADER_LAST_MODIFIE = "Last-modifie";
	public static final String JSLD_RESPONSE_HEADER_ETAG = "Etag";
	
	public static final String JSLD_REQUEST_HEADER_IF_NONE_MATCH = "If-None-Match";
	
	/**
	 * Resource paths from requests are appended to this root; JsProcessor adds a trailing slash
	 * when the root lacks one.
	 */
	public static final String JSLD_CONF_DOCUMENT_ROOT = PropertyManager.getString("document.root", "/cc/deployment/html/");
	public static final String JSLD_CONF_ENCODING = PropertyManager.getString("system.encoding", "UTF-8");
	
	/**
	 * In milliseconds; used as both the initial delay and the period of the cache sweep. The int
	 * from getInt is widened to long.
	 */
	public static final long JSLD_CONF_SLEEP_INTERVAL = PropertyManager.getInt("jsld.cache.sleep_interval", 30 * 60 * 1000); //30 minutes
	
	/**
	 * An entry is removed at the first sweep after this many milliseconds since its load, so its
	 * real lifetime can exceed this by up to one sleep interval.
	 */
	public static final long JSLD_CONF_EXPIRE_TIME = PropertyManager.getInt("jsld.cache.expire_time", 1000 * 60 * 60 * 24); //1 day 
	
	public static final boolean JSLD_CONF_COMPRESSOR_MUNGE = PropertyManager.getBoolean("jsld.compressor.munge", true);
	public static final boolean JSLD_CONF_COMPRESSOR_VERBOSE = PropertyManager.getBoolean("jsld.compressor.verbose", false);
	public static final boolean JSLD_CONF_COMPRESSOR_SEMICOLONS = PropertyManager.getBoolean("jsld.compressor.preserveAllSemiColons", false);
	/**
	 * Reads the key jsld.compressor.disableOptimizations, which defaults to true.
	 */
	public static final boolean JSLD_CONF_COMPRESSOR_OPTIMIZATIONS = PropertyManager.getBoolean("jsld.compressor.disableOptimizations", true);
	public static final int JSLD_CONF_COMPRESSOR_LINEBREAKPOS = PropertyManager.getInt("jsld.compressor.lineBreakPos", -1);
	
	public static final String JSLD_REQUEST_PARAM_MODULE = "module";
	public static final String JSLD_REQUEST_PARAM_LANGUAGE = "lang";
	public static final String JSLD_REQUEST_PARAM_PKGS = "pkgs";
	public static final String JSLD_REQUEST_PARAM_FILES = "files";
	
	public static final String JSLD_REQUEST_PARAM_CMD = "cmd";
	public static final String JSLD_REQUEST_PARAM_DEBUG = "debug";
	public static final String JSLD_REQUEST_PARAM_ISCOMPRESS = "isCompress";
	
	public static final String JSLD_PARAM_DIVISION_SYMBOL_START = "\n/*";
	public static final String JSLD_PARAM_DIVISION_SYMBOL_END = "*/\n";
	
	/**
	 * Placeholders for a language value inside resource content.
	 */
	public static final String JSLD_PARAM_SHORT_LANG = "${short_language}";
	public static final String JSLD_PARAM_LANG = "${language}";
	
	public static final String JSLD_SUFFIX_JS = "js";
	public static final String JSLD_SUFFIX_CSS = "css";
	
	public static final String JSLD_CMD_TEST = "test";
	public static final String JSLD_CMD_CLEAR = "clear";
	public static final String JSLD_CMD_DUMP = "dump";
	
	public static final String JSLD_MODULE_TCC = "TCC";
	public static final String JSLD_MODULE_YUI = "YUI";
	public static final String JSLD_MODULE_EDITOR = "EDITOR";
	
	/**
	 * Separator used in cache keys "{language}_{path}", in the "{time}_{file}" last-modified info
	 * and in ETag values; language codes such as zh_CN contain the same character.
	 */
	public static final String JSLD_PARAM_DASH = "_";

	
}
