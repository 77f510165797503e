/*
 * Static configuration store. The class initializer loads webfw.properties once; the getters read
 * it and fall back to their defaults. updateProperty changes a value at run time and then calls
 * the listeners registered for that key through addPropertyListener. A missing or unreadable
 * resource is logged and leaves the store empty, so every getter returns its default.
 */
package tcc.utils.property;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import tcc.utils.log.LogService;

/**
 * Properties read once from the classpath resource "webfw.properties"; a property may be changed
 * at run time, and the listeners of its key are told.
 */
public class PropertyManager {
	public static final String RESOURCE = "webfw.properties";

	/**
	 * Properties is a Hashtable, so single reads and writes are synchronized.
	 */
	private static Properties _props = new Properties();
	/**
	 * Each key maps to its list of listeners; the lists are read and changed only under the class
	 * lock.
	 */
	private static Map _listeners = new Hashtable();

	static {
		try {
			InputStream in = PropertyManager.class.getClassLoader().getResourceAsStream(RESOURCE);
			if (in != null) {
				try {
					_props.load(in);
				} finally {
					in.close();
				}
			} else {
				// Logged, not thrown, so the class still loads.
				LogService.err("PropertyManager: " + RESOURCE + " not found on the classpath");
			}
		} catch (Exception e) {
			LogService.trace(e, "PropertyManager: cannot read " + RESOURCE);
		}
	}

	public static String getString(String key, String defaultValue) {
		return _props.getProperty(key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = _props.getProperty(key);
		// Only "true", in any case, counts as true; "yes" or "1" give false, not the default.
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	public static int getInt(String key, int defaultValue) {
		try {
			// A missing key gives null and trim throws NullPointerException, caught like a
			// non-number such as "12a"; both return the default.
			return Integer.parseInt(_props.getProperty(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long getLong(String key, long defaultValue) {
		try {
			return Long.parseLong(_props.getProperty(key).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A listener added twice for a key is called twice.
	 */
	public static synchronized void addPropertyListener(PropertyListener listener, String key) {
		List list = (List) _listeners.get(key);
		if (list == null) {
			list = new ArrayList();
			_listeners.put(key, list);
		}
		list.add(listener);
	}

	/**
	 * Sets the value, then calls each listener of that key.
	 */
	public static void updateProperty(String key, String value) {
		// Stored before listeners run, so a listener that reads the key sees the new value; a null
		// key or value throws NullPointerException.
		_props.setProperty(key, value);
		LogService.log("PropertyManager: " + key + "=" + value);
		List list;
		synchronized (PropertyManager.class) {
			list = (List) _listeners.get(key);
			// A copy taken under the lock lets listeners run outside it; listeners added meanwhile
			// do not disturb the loop.
			list = list == null ? new ArrayList() : new ArrayList(list);
		}
		for (int i = 0; i < list.size(); i++) {
			((PropertyListener) list.get(i)).propertyChanged(key, value);
		}
	}

	/**
	 * All properties, sorted by key.
	 */
	public static KeyValuePair[] getKVPairs() {
		// TreeMap orders the String keys and is a snapshot, so later updates do not change the
		// result.
		TreeMap sorted = new TreeMap(_props);
		KeyValuePair[] pairs = new KeyValuePair[sorted.size()];
		int i = 0;
		for (Object key : sorted.keySet()) {
			pairs[i++] = new KeyValuePair((String) key, (String) sorted.get(key));
		}
		return pairs;
	}

	/**
	 * String-typed pair, separate from tcc.utils.collections.KeyValuePair.
	 */
	public static class KeyValuePair {
		private String _key;
		private String _value;

		public KeyValuePair(String key, String value) {
			_key = key;
			_value = value;
		}

		public String getKey() {
			return _key;
		}

		public String getValue() {
			return _value;
		}
	}
}
