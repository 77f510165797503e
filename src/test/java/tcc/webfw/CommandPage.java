package tcc.webfw;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.utils.session.SessionObj;
import tcc.webfw.page.Page;
import tcc.webfw.page.PagePrefixString;

/**
 * A test page: records which pages ran a command, redirects on "go", answers nothing on "quiet", fails on "fail",
 * sends a user without login to "pg=login", and fails its access check on access=fail.
 */
public class CommandPage extends Page {
	private static final long serialVersionUID = 1L;

	public String checkAccess(SessionObj session, HttpServletRequest request) {
		// Throws instead of returning a path, to exercise errors from the access check.
		if ("fail".equals(request.getParameter("access")))
			throw new IllegalStateException("access check failed");
		return super.checkAccess(session, request);
	}

	protected String getDefaultPagePath() {
		return "pg=login";
	}

	public String processCommand(String command, SessionObj session, HttpServletRequest request, HttpServletResponse response) {
		// Keyed by the request's page, so every page running a command in that request appends to
		// one comma-separated list.
		String key = PagePrefixString.getPage(request) + ".ran";
		Object ran = session.getPageSessionValue(key);
		// Recorded before the fail check, so a failing command still shows that it ran.
		session.setPageSessionValue(key, (ran == null ? "" : ran + ",") + getPageName());
		if ("fail".equals(command))
			throw new IllegalStateException("command failed");
		if ("quiet".equals(command))
			session.setPageSessionValue("quiet", "Y");
		return "go".equals(command) ? "/PageServlet?pg=cmdB" : null;
	}

	public boolean preparePrint(HttpServletResponse response, SessionObj session) {
		return super.preparePrint(response, session) && session.getPageSessionValue("quiet") == null;
	}
}
