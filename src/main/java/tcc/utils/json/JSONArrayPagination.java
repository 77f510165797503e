package tcc.utils.json;

import java.util.Iterator;

/**
 * Finds an array in a JSON object by a key path and cuts it into pages, each wrapped back under
 * the same key path: keys a,b give {"a":{"b":[...]}}.
 */
public class JSONArrayPagination {
	/**
	 * Name of the first member that holds an array, or null.
	 */
	public static String getJSONArrayKEY(org.json.JSONObject obj) {
		// With several array members, which one is returned depends on key iteration order.
		for (Iterator it = obj.keys(); it.hasNext();) {
			String key = (String) it.next();
			if (obj.opt(key) instanceof org.json.JSONArray)
				return key;
		}
		return null;
	}

	public static JSONArray getJSONArray(org.json.JSONObject obj, String[] keys) {
		Object value = getJSONObj(obj, keys);
		// Reparsing the text makes a copy, so changes to the result do not reach obj.
		return value instanceof org.json.JSONArray ? new JSONArray(value.toString()) : null;
	}

	/**
	 * The value at the key path, or null.
	 */
	public static Object getJSONObj(org.json.JSONObject obj, String[] keys) {
		Object value = obj;
		// An empty key path gives obj itself.
		for (int i = 0; i < keys.length; i++) {
			// A path through a non-object value yields null, not an exception.
			if (!(value instanceof org.json.JSONObject))
				return null;
			value = ((org.json.JSONObject) value).opt(keys[i]);
		}
		return value;
	}

	/**
	 * The elements [from, to) of the array, cut at its end, wrapped under the key path.
	 */
	public static String toString(org.json.JSONArray array, int from, int to, String[] keys) {
		org.json.JSONArray page = new org.json.JSONArray();
		// Ranges past the end are cut: from 2, to 4 on [1,2,3] gives [3]. A from at or past the
		// end gives [].
		for (int i = from; i < to && i < array.length(); i++) {
			page.put(array.get(i));
		}
		return toString(page, keys);
	}

	public static String toString(Object value, String[] keys) {
		// With an empty key list, the text of value alone is returned.
		for (int i = keys.length - 1; i >= 0; i--) {
			value = new org.json.JSONObject().put(keys[i], value);
		}
		return value.toString();
	}
}
