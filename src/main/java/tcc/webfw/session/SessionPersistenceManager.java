package tcc.webfw.session;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import tcc.utils.Host;
import tcc.utils.property.PropertyListener;
import tcc.utils.property.PropertyManager;
import tcc.utils.session.SessionObj;
import tcc.webfw.browser.CookieUtil;

/**
 * This class persists HttpSession data in the case where an app server will
 * expire a user session when moving to a new instance.
 */
public class SessionPersistenceManager implements PropertyListener {

	private static String SESSION_KEY = "sessionObj";

	/**
	 * Properties are read once, when the class loads. Only the two listened properties change
	 * later. persistDir never does.
	 */
	private static SessionPersistenceManager instance = new SessionPersistenceManager();

	private boolean persistSessions;

	private String persistDir;

	private boolean debug;

	public SessionPersistenceManager() {
		persistSessions = PropertyManager
				.getBoolean("fw.session.persistence", false);

		PropertyManager.addPropertyListener(this, "fw.session.persistence");

		persistDir = PropertyManager.getString(
				"fw.session.persistence.dir", null);
		
		debug = PropertyManager.getBoolean("fw.session.persistence.debug", false);
		PropertyManager.addPropertyListener(this, "fw.session.persistence.debug");
	}

	public void propertyChanged(String property, String value) {
		if (property.equals("fw.session.persistence")) {
			persistSessions = Boolean.valueOf(value).booleanValue();
		} else if (property.equals("fw.session.persistence.debug")) {
	         debug = Boolean.valueOf(value).booleanValue();
	    }
	}

	/**
	 * Needs both the flag and a directory. Every public entry point returns early when this is
	 * false.
	 */
	public static boolean enabled() {
		return instance.persistSessions && instance.persistDir != null;
	}

	/**
	 * @return Returns the persistDir.
	 */
	static String getPersistenceDir() {
		return instance.persistDir;
	}

	/**
	 * clean up persistence files associated with a session
	 * 
	 * @param hostname
	 * @param sessionId
	 */
	public static void removeSessionValues(String hostname, String sessionId) {
		if (!enabled()) {
			return;
		}
		File dir = new File(getDirectoryPath(hostname, sessionId));

		try {
			if (!dir.exists()) {
				return;
			} else {
				// Only files one level deep are deleted. The folder delete does nothing if
				// anything else remains.
				File[] files = dir.listFiles();
				if (files != null ) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
					dir.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * persists the session object for the request's session
	 * 
	 * @param request
	 * @param response
	 * @param sessionObj
	 */
	public synchronized static void persistSession(HttpServletRequest request,
			HttpServletResponse response, SessionObj sessionObj) {

		// Errors, including a non-serializable object, are printed and never reach the caller.
		if (enabled()) {
			try {
				persistSessionValue(request, response, SESSION_KEY, sessionObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * recreates the session for a given server/session id combination
	 * 
	 * @param cchost
	 * @param sessionId
	 */
	public synchronized static SessionObj recreateSession(String cchost,
			String sessionId) {

		// Returns null when disabled or when there is no readable file for this host and id. A
		// recovered object is flagged wasRecreated.
		if (!enabled()) {
			return null;
		}
		SessionObj sessionObj = (SessionObj) getSessionValue(cchost, sessionId,
				SESSION_KEY);

		if (sessionObj != null) {
		    sessionObj.wasRecreated = true;
		}
		
		if (instance.debug) {
			System.out.println("=========================================================================");
			System.out.println("***SESSION BOUNCED****");
			System.out.println(Calendar.getInstance().getTime());
			System.out.println("FROM=" + cchost + " TO=" + Host.getHostName());
			System.out.println("RECOVERED=" + (sessionObj == null ? false : sessionObj.wasRecreated));
		}
		
		return sessionObj;
	}

	/**
	 * Adds a serializable value to be persisted with the session
	 * 
	 * @param key
	 * @param value
	 */
	private static void persistSessionValue(HttpServletRequest request,
			HttpServletResponse response, String key, Object value)
			throws NotSerializableException {
		if (!enabled()) {
			return;
		}

		FileOutputStream fos = null;
		BufferedOutputStream out = null;
		ObjectOutputStream oos = null;

		// Checked before any folder or file is created, so a rejected value leaves the disk
		// untouched.
		if (!(value instanceof Serializable)) {
			throw new NotSerializableException();
		}

		if (request == null) {
			if (instance.debug) {
				System.out.println("SESSION PERSISTENCE: NULL REQUEST");
				System.out.println("KEY=" + key + " VALUE=" + value);
				Thread.dumpStack();
			}
			return;
		}

		// Persistence never creates a session. Without one, nothing is written.
		HttpSession httpSession = request.getSession(false);
		String sessionId = null;
		if (httpSession != null) {
			sessionId = httpSession.getId();
		} else {
			System.out
					.println("SESSION PERSISTENCE: UNABLE TO FIND SESSION FOR REQUEST - "
							+ request.getQueryString());
			return;
		}
		// The CC_HOST cookie host is the same key that recreateSession and moveSessionValues use
		// to find the file.
		String hostname = getHostName(request);

		File dir = new File(getDirectoryPath(hostname, sessionId));
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// There is one file per key, <key>.ser. FileOutputStream truncates it, so each write
		// replaces the earlier value.
		File f = new File(dir + "/" + key + ".ser");

		try {
			if (!f.exists()) {
				f.createNewFile();
			}

			fos = new FileOutputStream(f);
			out = new BufferedOutputStream(fos);
			oos = new ObjectOutputStream(out);

			oos.writeObject(value);

			oos.flush();

			oos.close();

		} catch (Exception e) {
		    if (instance.debug) {
		        // this will help us track down missing fields that need to
	            // be marked as transient
		        System.out.println(dir);
		        System.out.println("SESSION MANAGER: UNABLE TO PERSIST SESSION");
	            e.printStackTrace();

	            // dump the objects that have occurred in session obj to track
	            // down which object was not serializable
	            if (value instanceof SessionObj) {
	                ((SessionObj)value).dumpContents();    
	            }
	        }

		} finally {
			// A stream can still be null if opening failed. The empty catches absorb that and the
			// second close.
			try {
				oos.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads a value that was persisted with the session
	 * 
	 * @param cchost
	 * @param sessionId
	 * @param key
	 */
	public synchronized static Object getSessionValue(String cchost,
			String sessionId, String key) {
		// Returns null when disabled, when the file is missing, or when reading fails. The error
		// is only printed.
		if (!enabled()) {
			return null;
		}
		FileInputStream fis = null;
		BufferedInputStream in = null;
		ObjectInputStream ois = null;
		try {
			File f = new File(getDirectoryPath(cchost, sessionId) + "/" + key
					+ ".ser");
			if (f.exists()) {
				fis = new FileInputStream(f);
				in = new BufferedInputStream(fis);
				ois = new ObjectInputStream(in);
				Object obj = ois.readObject();
				ois.close();
				return obj;
			} else {
				return null;
			}
		} catch (Exception e) {
			System.out.println("SESSION MANAGER: UNABLE TO RECREATE SESSION");
			System.out.println(e.getMessage());
		} finally {
			try {
				ois.close();
			} catch (Exception e) {
			}
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}
		}

		return null;
	}

	/**
	 * Moves all serializable session values from the request's server and
	 * session ids to the supplied ones
	 * 
	 * @param newSessionId
	 *            id for the session
	 * 
	 * @param newHostName
	 *            name of the host
	 */
	static synchronized void moveSessionValues(HttpServletRequest request,
			HttpServletResponse response, String newSessionId,
			String newHostName) {
		if (!enabled()) {
			return;
		}
		// The old folder comes from the id and CC_HOST cookie the browser sent. The new folder
		// comes from the new id and this host.
		String oldSessionId = request.getRequestedSessionId();
		try {
			File oldDir = new File(getDirectoryPath(getHostName(request),
					oldSessionId));

			// only move files if old directory exists
			if (oldDir.exists()) {
				File newDir = new File(getDirectoryPath(newHostName,
						newSessionId));
				// Create the parent directory if it doesn't exist
				if (!newDir.getParentFile().exists()) {
					newDir.getParentFile().mkdirs();
				}

				oldDir.renameTo(newDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: persistDir "/data/", host "app1", session "Ab12!-345" gives "/data/app1/Ab12".
	 * Nothing is inserted after persistDir, so it must end with "/".
	 */
	static String getDirectoryPath(String hostname, String session) {
		// Remove the server name from the dir path: WebLogic appends it after "!", Jetty after "."
		String sessionId = session;
		// '!' is tried first, and '.' only when there is no '!'. An id that starts with the
		// separator leaves nothing and is rejected.
		int index = session.indexOf("!");
		if (index == -1) {
			index = session.indexOf(".");
		}
		if (index != -1) {
			sessionId = session.substring(0, index);
		}

		if (sessionId.length() == 0) {
			throw new IllegalArgumentException("invalid session id: " + session);
		}
		checkPathSegment(hostname);
		checkPathSegment(sessionId);

		StringBuffer buffer = new StringBuffer();
		buffer.append(instance.persistDir);
		buffer.append(hostname);
		buffer.append("/");
		buffer.append(sessionId);
		return buffer.toString();
	}

	/**
	 * Rejects ".", ".." and any slash or backslash so a name stays one folder. null passes and is
	 * appended as "null".
	 */
	private static void checkPathSegment(String name) {
		if (name != null
				&& (name.equals(".") || name.equals("..")
						|| name.indexOf('/') != -1 || name.indexOf('\\') != -1)) {
			throw new IllegalArgumentException("invalid path segment: " + name);
		}
	}

	/**
	 * The host comes from the CC_HOST cookie, not from this machine.
	 */
	public static String getHostName(HttpServletRequest request) {
		return CookieUtil.getCookieValue(request.getCookies(), "CC_HOST");
	}
}
