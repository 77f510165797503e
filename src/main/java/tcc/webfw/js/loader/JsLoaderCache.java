/*
 * Holds processed script and style text in one static map keyed by "{language}_{path}". Reads,
 * writes, listing and removal are all synchronized on the single instance. getInstance creates
 * that instance once and schedules it on a timer. Each run pass drops any entry whose file on disk
 * is newer than its stored modification time, or whose load time is older than the configured
 * expiry. Entries enter through put and leave either through that sweep or through remove.
 */
package tcc.webfw.js.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import tcc.utils.None;
import tcc.utils.log.LogService;

public class JsLoaderCache extends TimerTask {
	
	/**
	 * Set only inside the synchronized getInstance; this one object is both the cache that callers
	 * use and the task that the timer runs.
	 */
	private static JsLoaderCache jsCache = null;
	
	//save all loaded javascript content
	private static Map<String, JsLoaderCacheEntry> cacheEntries = new HashMap<String, JsLoaderCacheEntry>();
	/**
	 * The Timer's single background thread calls run() after one sleep interval and then at that
	 * fixed rate.
	 */
	private static Timer timer = new Timer();
	
	public static synchronized JsLoaderCache getInstance(){
		
		if(jsCache == null){
			jsCache = new JsLoaderCache();
			// Scheduling happens only when the instance is first created, since a TimerTask can be
			// scheduled just once.
			timer.scheduleAtFixedRate(jsCache, JsLoaderConstants.JSLD_CONF_SLEEP_INTERVAL, JsLoaderConstants.JSLD_CONF_SLEEP_INTERVAL);
		}
		
		return jsCache;
	}
	
	public synchronized String get(String key){
		
		JsLoaderCacheEntry entry = cacheEntries.get(key);
		
		if(entry != null){
			return entry.getValue();
		}
		
		// A missing key yields "" rather than null, so a cached blank value and a miss look the
		// same to callers.
		return "";
	}
	
	public synchronized JsLoaderCacheEntry getEntry(String  key){
		
		return cacheEntries.get(key);
		
	}
	
	public synchronized void put(String key, String value, String module, long lastModified){
		
		
		JsLoaderCacheEntry entry = new JsLoaderCacheEntry(key, value, module, lastModified);
		
		cacheEntries.put(key, entry);
	}
	
	@Override
	public void run() {
		synchronized (this) {
			// Entries are dropped through keys.remove(), the only way to remove from a HashMap
			// while iterating it; holding the lock keeps put and remove from changing the map
			// during the sweep.
			Iterator<String> keys = cacheEntries.keySet().iterator();
			while(keys.hasNext()){
				try{
					String key = keys.next();
					JsLoaderCacheEntry entry = cacheEntries.get(key);
					if(entry == null){
						continue;
					}
					
					//1.check lastModified
					
					// key format: {language}_{path}, the language part is 5 characters long
					String jsPath = JsProcessor.getResAbsolutePath(key.substring(6, key.length()));
					File jsFile = new File(jsPath);
					long lastmodified = entry.getLastModified();
					
					// File.lastModified returns 0 for a missing file, so a deleted file never
					// passes this test and is removed only by expiry.
					if(jsFile.lastModified() > lastmodified){
						keys.remove();
						LogService.msg(this, "JsLoaderCache Thread ", "File " + key + " has been modifyed,clear from cache.");
						continue;
					}
					
					//2.check expire
					if(System.currentTimeMillis() - entry.getLoadTimeStamp() >= JsLoaderConstants.JSLD_CONF_EXPIRE_TIME){
						keys.remove();
						LogService.msg(this, "JsLoaderCache Thread ", "File " + key + " expired,clear from cache.");
					}
						
				}catch(Exception ex){
					LogService.trace(ex, "JsLoaderCache Exception!");
				}
			}//End While
		}
	}
	
	public synchronized List<JsLoaderCacheEntry> list(){
		
		Set<String> keySet = cacheEntries.keySet();
		List<JsLoaderCacheEntry> entries = new ArrayList<JsLoaderCacheEntry>();
		for (String key : keySet) {
			JsLoaderCacheEntry entry = cacheEntries.get(key);
			entries.add(entry);
		}

		// Sorted by key, ignoring case, so the manager page lists the entries in a stable order.
		Collections.sort(entries, new CacheKeyComparator());
		return entries;
	}
	
	public synchronized void remove(String key) {
		
		// A blank key empties the whole cache; this is what a delete request without a files
		// parameter does.
		if(None.isBlank(key)) {
			
			cacheEntries.clear();
		}else {
			
			cacheEntries.remove(key);
		}
		
		return;
	}
	
	class CacheKeyComparator implements Comparator<JsLoaderCacheEntry> {
		@Override
		public int compare(JsLoaderCacheEntry o1, JsLoaderCacheEntry o2) {
			return o1.getKey().compareToIgnoreCase(o2.getKey());

		}
	}

}
