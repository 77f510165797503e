package tcc.webfw.servlet.event;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.utils.session.SessionObj;

/**
 * Hook called before a command is dispatched, with the framework session and the raw request and
 * response.
 */
public interface PrepareCommand {

	/**
	 * Allow an object get a change to interact with a command before it is
	 * dispatched.
	 * 
	 * @param session
	 * @param servletPath
	 * @param request
	 * @param response
	 */
	public void preCommand(SessionObj session, String servletPath,
			HttpServletRequest request, HttpServletResponse response);
}
