package tcc.utils.session;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import tcc.utils.collections.KeyValuePair;

/**
 * A user's session values in four scopes: global, user, page and same page (local). The page
 * scope belongs to one request, told apart by the request id of PageSessionPrefix. Setting a value
 * to null removes it.
 */
public class SessionObj implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String USER = "user";

	private Hashtable _global = new Hashtable();
	private Hashtable _user = new Hashtable();
	/**
	 * Maps a request id, or "" when there is none, to that request's page scope.
	 */
	private Hashtable _pages = new Hashtable();
	private Hashtable _samePage = new Hashtable();
	private String _sessionId = null;
	private int _redirectLevel = 0;

	public boolean wasRecreated = false;

	public void setSessionId(String sessionId) {
		_sessionId = sessionId;
	}

	public Object getGlobalSessionValue(String key) {
		return _global.get(key);
	}

	public void setGlobalSessionValue(String key, Object value) {
		put(_global, key, value);
	}

	public Object getUserSessionValue(String key) {
		return _user.get(key);
	}

	public void setUserSessionValue(String key, Object value) {
		put(_user, key, value);
	}

	public Object getPageSessionValue(String key) {
		return getPageSession().get(key);
	}

	public void setPageSessionValue(String key, Object value) {
		put(getPageSession(), key, value);
	}

	public Object getLocalValue(String key) {
		return _samePage.get(key);
	}

	public void setLocalValue(String key, Object value) {
		put(_samePage, key, value);
	}

	/**
	 * Reads the same map as getLocalValue.
	 */
	public Object getSamePageSessionValue(String key) {
		return _samePage.get(key);
	}

	/**
	 * Starts the page scope of the request; a scope kept for the same request id stays.
	 */
	public void initPageSession(String requestId) {
		// A null id is stored under "", the key also used when the thread has no request id.
		getPageSession(requestId == null ? "" : requestId);
	}

	public void clearPageSession() {
		// Removes the scope of the current thread's request id. The next page access recreates it
		// empty.
		_pages.remove(getRequestKey());
	}

	public void clearSamePageSession() {
		_samePage.clear();
	}

	public KeyValuePair[] getGlobalKVPairs() {
		return toKVPairs(_global);
	}

	public KeyValuePair[] getUserKVPairs() {
		return toKVPairs(_user);
	}

	public KeyValuePair[] getPageKVPairs() {
		return toKVPairs(getPageSession());
	}

	public KeyValuePair[] getSamePageKVPairs() {
		return toKVPairs(_samePage);
	}

	/**
	 * A user has logged in once the user scope holds a value under "user".
	 */
	public boolean hasValidUser() {
		return _user.get(USER) != null;
	}

	public boolean isKeepSessionWhenRedirect() {
		return _redirectLevel > 0;
	}

	public void decrementRedirectLevel() {
		_redirectLevel--;
	}

	/**
	 * Prints each scope's keys with the classes of their values.
	 */
	public void dumpContents() {
		System.out.println("SessionObj " + _sessionId);
		dump("global", _global);
		dump("user", _user);
		dump("page", getPageSession());
		dump("same page", _samePage);
	}

	private void dump(String scope, Map map) {
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Prints the class, not the value. Values are never null, since Hashtable holds none.
			System.out.println(scope + ": " + entry.getKey() + " = " + entry.getValue().getClass().getName());
		}
	}

	private String getRequestKey() {
		String requestId = PageSessionPrefix.getRequestId();
		return requestId == null ? "" : requestId;
	}

	private Hashtable getPageSession() {
		return getPageSession(getRequestKey());
	}

	/**
	 * Synchronized so two threads of one request cannot each create a scope and lose one's values.
	 */
	private synchronized Hashtable getPageSession(String key) {
		Hashtable page = (Hashtable) _pages.get(key);
		if (page == null) {
			page = new Hashtable();
			_pages.put(key, page);
		}
		return page;
	}

	/**
	 * Hashtable rejects null values, so null means remove instead of store.
	 */
	private static void put(Map map, String key, Object value) {
		if (value == null)
			map.remove(key);
		else
			map.put(key, value);
	}

	private static KeyValuePair[] toKVPairs(Map map) {
		// Keys are taken first. A key removed meanwhile gives a pair with a null value, and the
		// pairs come in no sorted order.
		Object[] keys = map.keySet().toArray();
		KeyValuePair[] pairs = new KeyValuePair[keys.length];
		for (int i = 0; i < keys.length; i++) {
			pairs[i] = new KeyValuePair(keys[i], map.get(keys[i]));
		}
		return pairs;
	}
}
