/*
 * Front servlet that renders framework pages. Each request is registered with RequestManager,
 * bound to a SessionObj, and mapped to a destination page and an optional trigger page. Both pages
 * must pass checkAccess; then every PrepareCommand runs, then the trigger page's command, then the
 * destination's, and any page command may answer with a redirect. Otherwise the destination is
 * printed if both pages agree to print, the per-page session scopes are cleared, and the session
 * is stored and persisted. The verbose flag follows a property through the PropertyListener
 * callback.
 */
package tcc.webfw.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.utils.i18n.LocaleController;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyListener;
import tcc.utils.property.PropertyManager;
import tcc.utils.session.SessionObj;
import tcc.webfw.page.Page;
import tcc.webfw.page.PageManager;
import tcc.webfw.page.PagePrefixString;
import tcc.webfw.request.RequestManager;
import tcc.webfw.servlet.event.PrepareCommand;
import tcc.webfw.session.SessionManager;
import tcc.webfw.session.SessionPersistenceManager;

public class PageServlet extends HttpServlet implements PropertyListener {
    private static final long serialVersionUID = 1L;

    private static final String LOG_VERBOSE_PROPERTY = "logservice.verbose.enabled";

    private final static String DOC_TYPE = PropertyManager.getString(
            "html.version", "<!DOCTYPE html>");

    /**
     * Controls extra request logging and LogService's quiet mode; it is set in init and changed
     * later by propertyChanged.
     */
    private boolean _verbose = false;

    /**
     * These run in list order before any page command, on every request that passes the access
     * checks.
     */
    List<PrepareCommand> preCommands = new ArrayList<PrepareCommand>();

    public static final String HTTP_SCHEME = "http://";

    public static final String HTTPS_SCHEME = "https://";

    /**
     * Session keys: _host holds the virtual host, and any non-null _isHttps value selects https in
     * redirects.
     */
    protected static final String _host = "host";

    private static final String _isHttps = "isHTTPS";

    private static final String _slash = "/";

    public synchronized void init(ServletConfig config) throws ServletException {
        // Verbose logging is on when the property is unset.
        _verbose = PropertyManager.getBoolean(LOG_VERBOSE_PROPERTY, true);
        PropertyManager.addPropertyListener(this, LOG_VERBOSE_PROPERTY);
        LogService.setQuiet(!_verbose);

        try {
            // Throwing ServletException from init keeps the container from putting the servlet
            // into service.
            PageManager.initialize();
        } catch (Exception e) {
            LogService.trace(this, "init()", e,
                    "Failed to initialize PageManager!!!");
            throw new ServletException("Failed to initialize PageManager!!!");
        }
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        System.err.println("In TutamiServlet...");

        // The request is registered before anything else so that code further down can reach it
        // through RequestManager.
        RequestManager.setRequest(request);

        long tStart = System.currentTimeMillis();

        SessionObj sessionObj = SessionManager.getSession(request, response);

        String requestURL = request.getRequestURI() + "?"
                + request.getQueryString();
        LogService.msg(this, "TUTAMI SERVLET [REQUEST]", "URL=" + requestURL);

        Locale locale = LocaleController.getLocale();

        String pageName = PagePrefixString.getPage(request);
        Page curPage = PageManager.getPage(pageName, locale, sessionObj);

        // With no page for the name, handling ends without writing anything or touching the
        // session.
        if (curPage == null)
            return;

        // check access to this page
        String forwardRequest = null;
        try {
            // checkAccess returns a redirect target to divert the user, or null to allow; any
            // exception it throws sends the user to /access_denied.html.
            forwardRequest = curPage.checkAccess(sessionObj, request);
            if (forwardRequest != null) {
                sendRedirect(request, response, sessionObj, forwardRequest);
                return;
            }
        } catch (Exception e) {
            LogService.trace(e, "Error in checkAccess()");
            sendRedirect(request, response, sessionObj, "/access_denied.html");
            return;
        }

        String triggerName = PagePrefixString.getTriggerPage(request);
        if (_verbose)
            LogService.msg(this, "TUTAMI SERVLET [TRIGGER PAGE]",
                    "triggerPage=" + triggerName);

        Page triggerPage = null;
        // The trigger page is optional; when it is named and found, it is checked the same way as
        // the destination.
        if (triggerName != null)
            triggerPage = PageManager.getPage(triggerName, locale, sessionObj);

        if (triggerPage != null) {
            try {
                forwardRequest = triggerPage.checkAccess(sessionObj, request);
                if (forwardRequest != null) {
                    sendRedirect(request, response, sessionObj, forwardRequest);
                    return;
                }
            } catch (Exception e) {
                LogService.trace(e, "Error in checkAccess()");
                sendRedirect(request, response, sessionObj,
                        "/access_denied.html");
                return;
            }
        }

        // trigger handler must be processed before processing the handler
        // of a destination page, trigger handler should result in some
        // modification of the page session

        String pagePrefix = PagePrefixString.findPagePrefix(request);
        String command = Page.getCommand(request);

        try {
            // Process commands for each prepareCommand.
            for (PrepareCommand preCommand : preCommands) {
                preCommand.preCommand(sessionObj, pagePrefix, request, response);
            }

            // A trigger page with the same name as the destination is skipped, so the same command
            // is not processed twice.
            if (triggerPage != null
                    && !triggerPage.getPageName().equals(curPage.getPageName())) {
                forwardRequest = triggerPage
                        .processCommand(command, sessionObj, request, response);
            }

            // forwardRequest is null here unless the trigger's command set it, since both access
            // checks returned null.
            if (forwardRequest != null) {
                sendRedirect(request, response, sessionObj, forwardRequest);
                return;
            }

            forwardRequest = curPage.processCommand(command, sessionObj,
                    request, response);
            if (forwardRequest != null) {
                sendRedirect(request, response, sessionObj, forwardRequest);
                return;
            }
        } catch (Exception e) {
            // A failed command is not rendered as if it had run: its page scope is dropped and the
            // container answers 500.
            sessionObj.clearPageSession();
            sessionObj.clearSamePageSession();
            throw new ServletException(e);
        }

        // print the current page even with the trigger page
        boolean print = false;
        // Both pages must accept preparePrint, and with no trigger page only the destination's
        // answer counts; if either refuses, the reply is 204 No Content.
        if (curPage != null && curPage.preparePrint(response, sessionObj)) {
            if ((triggerPage == null)
                    || (triggerPage != null && triggerPage.preparePrint(
                            response, sessionObj)))
                print = true;
        }

        if (!print) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            // check out all the arguments required to print the page
            boolean cleanToPrint = false;

            PrintWriter out = null;
            try {
                // If no writer can be had, for example because getOutputStream was already used,
                // nothing is printed, but the session is still cleared and saved below.
                out = response.getWriter();
                cleanToPrint = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (cleanToPrint) {
                response.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
                response.setHeader("Pragma", "no-cache"); // HTTP 1.0 compatible
                // An Expires date of -1 lies in the past, so the response counts as already
                // expired.
                response.setDateHeader("Expires", -1); // prevent caching at
                                                        // the proxy server

                if (curPage.hasBodyTag())
                    out.println(DOC_TYPE);

                curPage.print(out, sessionObj, pageName,
                        request.getRequestURI(), triggerName);
            }
        }

        // Page and same-page scopes last for one request only, so they are cleared before the
        // session is stored and persisted.
        sessionObj.clearPageSession();
        sessionObj.clearSamePageSession();

        SessionManager.setSession(request, sessionObj);
        SessionPersistenceManager.persistSession(request, response, sessionObj);

    }

    public void propertyChanged(String key, String value) {
        // Boolean.valueOf treats any value except true, in any case, as false.
        if (key.equals(LOG_VERBOSE_PROPERTY)) {
            _verbose = Boolean.valueOf(value);
            LogService.setQuiet(!_verbose);
        }
    }

    /**
     * Sends redirect page. Supports HTTPS redirects.
     * 
     * @param redirect
     *            absolute URL, or path relative to the virtual host
     */
    protected void sendRedirect(HttpServletRequest request,
            HttpServletResponse response, SessionObj sessionObj, String redirect)
            throws ServletException, IOException {
        if (redirect.startsWith(HTTP_SCHEME)
                || redirect.startsWith(HTTPS_SCHEME)) {
            response.sendRedirect(response.encodeRedirectUrl(redirect));
        } else {
            String vhost = (String) sessionObj.getGlobalSessionValue(_host);

            if (vhost != null) {
                // We are in session here
            } else {
                vhost = request.getServerName();
            }

            StringBuffer buffer = new StringBuffer();

            if (sessionObj.getGlobalSessionValue(_isHttps) != null)
                buffer.append(HTTPS_SCHEME);
            else
                buffer.append(HTTP_SCHEME);

            buffer.append(vhost);

            // A leading slash is added when missing so the host and the path stay separated.
            if (!redirect.startsWith(_slash)) {
                buffer.append(_slash);
            }

            buffer.append(redirect);

            if (_verbose)
                LogService.msg(this, "REDIRECT", buffer.toString());

            // A failed redirect is only printed to standard output, and the cleanup below still
            // runs.
            try {
                response
                        .sendRedirect(response.encodeRedirectUrl(buffer
                                .toString()));
            } catch (Exception e) {
                System.out
                        .println("**********************************************");
                System.out.println(e.getMessage());
                System.out.println(request.getQueryString());
                System.out.println(buffer.toString());
                System.out
                        .println("**********************************************");
            }
        }

        // clean up
        if (sessionObj.isKeepSessionWhenRedirect()) {
            // A session kept across redirects only has its redirect level lowered, so its page
            // scopes survive for the next request; otherwise they are dropped as at the end of a
            // normal request.
            sessionObj.decrementRedirectLevel();
        } else {
            // get rid of page and samepage session.
            sessionObj.clearPageSession();
            sessionObj.clearSamePageSession();
        }
    }

}
