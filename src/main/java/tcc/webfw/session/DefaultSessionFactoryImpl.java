/*
 * Default factory: each call returns a new SessionObj instance.
 */
package tcc.webfw.session;

import tcc.utils.session.SessionObj;

public class DefaultSessionFactoryImpl implements SessionFactory {

	public SessionObj newSessionObj() {
		return new SessionObj();
	}

}
