/*
 * Returns the framework's SessionObj for a request, kept in the HttpSession under "fw". With
 * persistence enabled and a requested id the container rejects, getSession first restores the
 * persisted object onto a new HttpSession and moves its files to the new id; otherwise it reuses
 * the stored object or has the static factory build one.
 */
package tcc.webfw.session;

import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import tcc.utils.Host;
import tcc.utils.log.LogService;
import tcc.utils.session.SessionObj;
import tcc.webfw.browser.BrowserUtil;
import tcc.webfw.request.RequestManager;

public class SessionManager {

	/**
	 * constant that identifies this class
	 */
	public static final String SELF = "SessionManager";

	private Random random = new Random();

	/**
	 * Gets the client's session object
	 * 
	 * 
	 * @param req
	 * @param response
	 * @return the client's session object
	 */
	public static SessionObj getSession(HttpServletRequest req,
			HttpServletResponse response) {

		SessionObj sessionObj = null;
		// False when no id was sent or the container rejected it; a false value forces a new
		// SessionObj below even if "fw" is set.
		boolean isValidSession = req.isRequestedSessionIdValid();
		if (SessionPersistenceManager.enabled()
				&& req.getRequestedSessionId() != null
				&& !req.isRequestedSessionIdValid()) {
			try {
				sessionObj = SessionPersistenceManager.recreateSession(
						SessionPersistenceManager.getHostName(req), req
								.getRequestedSessionId());
				if (sessionObj != null) {
					HttpSession httpSession = req.getSession(true);
					httpSession.putValue("fw", sessionObj);
					sessionObj.setSessionId(httpSession.getId());
					sessionObj
							.initPageSession(RequestManager.getRequestId());

					// record this host and move the persisted values to the new session
					String hostname = Host.getHostName();
					// Stored so the session-destroy listeners can find this host's persistence
					// directory for the new id.
					sessionObj.setGlobalSessionValue("__localhost__", hostname);
					SessionPersistenceManager.moveSessionValues(req, response,
							httpSession.getId(), hostname);

					return sessionObj;
				}
			} catch (Exception e) {
				// A failed restore falls through to building a new SessionObj.
				e.printStackTrace();
			}
		}

		HttpSession httpSession = req.getSession(true);
		LogService.msg("session id is " + httpSession.getId());
		LogService.msg("");

		sessionObj = (SessionObj) httpSession.getValue("fw");
		if (sessionObj == null || !isValidSession) {
			sessionObj = factory.newSessionObj();
			httpSession.putValue("fw", sessionObj);
			sessionObj.setSessionId(httpSession.getId());
			BrowserUtil.checkBrowser(req, sessionObj);
		}

		sessionObj.initPageSession(RequestManager.getRequestId());

		return sessionObj;
	}

	/**
	 * Sets the client's session object
	 * 
	 * 
	 * @param req
	 * @param sessionObj
	 */
	public static void setSession(HttpServletRequest req, SessionObj sessionObj) {
		// getSession(false) returns null when no session exists, so call this only after
		// getSession has created one.
		HttpSession httpSession = req.getSession(false);
		httpSession.putValue("fw", sessionObj);
	}

	/**
	 * factory used to create new session objects
	 */
	protected static SessionFactory factory = new DefaultSessionFactoryImpl();
}
