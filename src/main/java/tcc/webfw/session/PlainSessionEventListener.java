package tcc.webfw.session;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import tcc.utils.session.SessionObj;

/**
 * This is the standard servlet Session event listener. It is expected to be
 * implemented under application servers other than WebLogic
 */
public class PlainSessionEventListener implements HttpSessionListener {

	public void sessionCreated(HttpSessionEvent se) {

	}

	/**
	 * Called when a session expires. NOTE we should delete all of the
	 * persistence files for the session
	 */
	public void sessionDestroyed(HttpSessionEvent se) {
		// Files are stored under the host saved in "__localhost__" plus the session id. Nothing is
		// removed when persistence is off.
		if (SessionPersistenceManager.enabled()) {
			HttpSession httpSession = se.getSession();
			SessionObj sessionObj = (SessionObj) httpSession.getValue("fw");
			// a session the framework never used has no files
			if (sessionObj == null)
				return;
			String hostname = (String) sessionObj
					.getGlobalSessionValue("__localhost__");
			SessionPersistenceManager.removeSessionValues(hostname, httpSession
					.getId());
		}
	}
}
