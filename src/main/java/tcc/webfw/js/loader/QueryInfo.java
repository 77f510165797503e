/*
 * Turns a script-loader request into an ordered list of resource paths, along with the module,
 * language, debug flag and an error summary. The package constructor and parse look up package
 * names through JSMoudleMapping.getJsPaths and put the language into paths that hold placeholders.
 * The file constructor copies paths as given. Package names with no paths are collected into
 * errorInfo instead of failing the request. Callers then read getFiles, which keeps input order,
 * and getContentType, which looks only at the last file.
 */
package tcc.webfw.js.loader;

import java.util.ArrayList;
import java.util.HashMap;

import tcc.utils.HtmlString;
import tcc.utils.None;
import tcc.webfw.page.FwExtension;

public class QueryInfo {
	
	private String queryString;
	/**
	 * Raw request parameters; null after the file constructor or a package constructor given no
	 * packages, in which case getParameter returns null.
	 */
	private HashMap parameters;
	private String jsModule;
	private String language;
	private boolean isDebug;
	private String[] files;
	private String errorInfo;
	
	public QueryInfo(String jsModule, String language, boolean isDebug, String[] jsPackages) {
		if (None.isBlank(jsModule)) {
			this.jsModule = "TCC";
		} else {
			this.jsModule = jsModule.toUpperCase();
		}
		if (None.isBlank(language)) {
			this.language = "en_US";
		} else {
			this.language = language;
		}
		this.isDebug = isDebug;
		
		ArrayList<String> list = new ArrayList<String>();
		StringBuilder errs = new StringBuilder();
		
		if (!None.isEmpty(jsPackages)) {
			parameters = new HashMap();
			parameters.put("pkgs", jsPackages);
			
			StringBuilder invalidPkgs = null;
			for (String pkgName : jsPackages) {
				// In SCRIPT loader mode the YUI loader package is swapped for loader-local before
				// lookup; parse makes no such swap.
				if ("SCRIPT".equals(FwExtension.JS.jsloader_mode)) {
					if ("YUI".equals(this.jsModule) && "loader".equals(pkgName)) {
						pkgName = "loader-local";
					}
				}
				
				String[] jsPathes = JSMoudleMapping.getJsPaths(this.jsModule, pkgName);
				if (jsPathes != null && jsPathes.length > 0) {
					for (String jsPath : jsPathes) {
						if (jsPath.indexOf('$') > 0) {
							if ("EDITOR".equals(this.jsModule)) {
								// EDITOR paths take only the first two language characters, e.g.
								// zh_CN gives zh; Math.min keeps a one-letter language within the
								// substring bounds.
								jsPath = jsPath.replace("${short_language}", this.language.substring(0, Math.min(2, this.language.length())));
							} else {
								jsPath = jsPath.replace("${language}", this.language);
							}
						}
						list.add(jsPath);
					}
				} else {
					// Unknown names are joined by commas, so unknown x and y give the error text
					// Invalid packages: x,y;.
					if (invalidPkgs == null) {
						invalidPkgs = new StringBuilder();
					}
					if (invalidPkgs.length() != 0) {
						invalidPkgs.append(",");
					}
					invalidPkgs.append(pkgName);
				}
			}
			if (invalidPkgs != null) {
				errs.append("Invalid packages: ").append(invalidPkgs).append(";");
			}
		}
		// files is never null once a constructor finishes, only possibly empty, which isCSSorJS
		// relies on.
		files = new String[list.size()];
		list.toArray(files);
		errorInfo = errs.toString();
	}
	

	/**
	 * Explicit file paths are kept unchanged, with no package lookup or placeholder substitution.
	 */
	public QueryInfo(String language, boolean isDebug, String[] jsFiles) {
		if (None.isBlank(jsModule)) {
			this.jsModule = "TCC";
		} else {
			this.jsModule = jsModule.toUpperCase();
		}
		if (None.isBlank(language)) {
			this.language = "en_US";
		} else {
			this.language = language;
		}
		this.isDebug = isDebug;
		
		ArrayList<String> list = new ArrayList<String>();
		
		if (!None.isEmpty(jsFiles)) {
			for (String jsFilePath : jsFiles) {
				list.add(jsFilePath);
			}
		}
		files = new String[list.size()];
		list.toArray(files);
	}


	/**
	 * A null query is parsed as the empty string.
	 */
	public QueryInfo(String queryString) {
		if (queryString == null) queryString = "";
		parse(queryString);
	}

	private void parse(String queryString) {
		this.queryString = queryString;
		parameters = new HashMap();
		parameters.putAll(HtmlString.getParameter(queryString));
		
		jsModule = (String)parameters.get("module");
		language = (String)parameters.get("lang");
		// Debug is on when the debug parameter is Y, YES or TRUE in any letter case; any other
		// value, or none, means off.
		isDebug = "Y".equalsIgnoreCase((String)getParameter("debug"))
			|| "YES".equalsIgnoreCase((String)getParameter("debug"))
			|| "TRUE".equalsIgnoreCase((String)getParameter("debug"));
		
		String jsPackages = (String)parameters.get("pkgs");
		String jsFiles = (String)parameters.get("files");
		
		if (None.isBlank(jsModule)) {
			jsModule = "TCC";
		} else {
			jsModule = jsModule.toUpperCase();
		}
		if (None.isBlank(language)) {
			language = "en_US";
		}
		
		ArrayList<String> list = new ArrayList<String>();
		StringBuilder errs = new StringBuilder();
		
		// The comma-separated package names are looked up against the module, so the module
		// defaulting above must run first.
		if (None.isNonBlank(jsPackages)) {
			String[] pkgs = jsPackages.split(",");
			
			StringBuilder invalidPkgs = null;
			for (String pkgName : pkgs) {
				String[] jsPathes = JSMoudleMapping.getJsPaths(jsModule, pkgName);
				if (jsPathes != null && jsPathes.length > 0) {
					for (String jsPath : jsPathes) {
						if (jsPath.indexOf('$') > 0) {
							if ("EDITOR".equals(jsModule)) {
								jsPath = jsPath.replace("${short_language}", language.substring(0, Math.min(2, language.length())));
							} else {
								jsPath = jsPath.replace("${language}", language);
							}
						}
						list.add(jsPath);
					}
				} else {
					if (invalidPkgs == null) {
						invalidPkgs = new StringBuilder();
					}
					if (invalidPkgs.length() != 0) {
						invalidPkgs.append(",");
					}
					invalidPkgs.append(pkgName);
				}
			}
			if (invalidPkgs != null) {
				errs.append("Invalid packages: ").append(invalidPkgs).append(";");
			}
		}
		
		// Paths from files are appended after package paths, so getFiles lists package scripts
		// first.
		if (None.isNonBlank(jsFiles)) {
			String[] files = jsFiles.split(",");
			
			for (String jsFilePath : files) {//not handle: $lang
				list.add(jsFilePath);
			}
		}
		// With neither pkgs nor files, the raw query is split on & and parts ending in .js or .css
		// become paths, e.g. a.js&b.css&debug=y gives a.js and b.css.
		if (None.isBlank(jsPackages) && None.isBlank(jsFiles)) {
			String[] parts = queryString.split("&");
			for (String part : parts) {
				if (part.endsWith(".css") || part.endsWith(".js")) {
					list.add(part);
				}
			}
		}
		this.files = new String[list.size()];
		list.toArray(this.files);
		
		errorInfo = errs.toString();
	}
	
	public String getQueryString() {
		return queryString;
	}
	
	public String getJsModule() {
		return jsModule;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String[] getFiles() {
		return files;
	}
	
	public String getErrorInfo() {
		return errorInfo;
	}
	
	public Object getParameter(String param) {
		Object ret = null;
		if (parameters != null) {
			ret = parameters.get(param);
		}
		return ret;
	}
	
	public boolean isCSSorJS() {
		return !None.isEmpty(files);
	}
	
	public boolean isDebug() {
		return isDebug;
	}
	
	/**
	 * Only the last file decides the type: files a.js then b.css yield text/css, and no files
	 * yields null.
	 */
	public String getContentType() {
		if (isCSSorJS()) {
			String file = files[files.length - 1];
			if (file.endsWith(".css")) {
				return "text/css";
			} else {
				return "application/x-javascript";
			}
		} else {
			return null;
		}
	}
}
