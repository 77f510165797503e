/*
 * Declares a single boolean check that takes a session and a URL string.
 */
package tcc.webfw.access;

import tcc.utils.session.SessionObj;

public interface PageACIContorller
{
	public boolean hasPrivilege(SessionObj sessionObj, String url);

}
