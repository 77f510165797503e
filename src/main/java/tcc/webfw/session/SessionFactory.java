package tcc.webfw.session;

import tcc.utils.session.SessionObj;

/**
 * This provides a way that clients can provide the framework with a different
 * SessionObj to use. This can be used to store client specific information.
 */

public interface SessionFactory {

	/**
	 * creates a new session object
	 */
	public SessionObj newSessionObj();
}
