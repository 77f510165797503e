/*
 * One cached resource: its key, its processed text, its module name, the source file's
 * modification time at load, the text length, and the moment it was created, which the cache's
 * expiry sweep measures against.
 */
package tcc.webfw.js.loader;

import tcc.utils.None;

public class JsLoaderCacheEntry {
	
	private String key;
	private String value;
	private String module;
	private long lastModified;
	private long length;
	private long loadTimeStamp;
	
	public JsLoaderCacheEntry(String key, String value, String module, long lastModified){
		this.key = key;
		this.value = value;
		this.module = module;
		this.lastModified = lastModified;
		// The load time is fixed at construction, so a put for an existing key replaces the entry
		// and restarts its expiry.
		this.loadTimeStamp = System.currentTimeMillis();
		
		// The length stays 0 for a null or blank value.
		if(None.isNonBlank(value)){
			this.length = value.length();
		}
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public String getModule() {
		return module;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getLoadTimeStamp() {
		return loadTimeStamp;
	}

}
