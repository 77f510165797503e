/*
 * Dispatches each request on one parameter. With the command parameter present, JsLoaderManager
 * gets the request and response. Otherwise the raw query string is parsed into QueryInfo and
 * JsProcessor writes the answer.
 */
package tcc.webfw.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.webfw.js.loader.JsLoaderConstants;
import tcc.webfw.js.loader.JsLoaderManager;
import tcc.webfw.js.loader.JsProcessor;
import tcc.webfw.js.loader.QueryInfo;

/**
 * Serves /jsServlet: a request with cmd operates the JS cache, any other returns the requested
 * JavaScript or CSS files.
 */
public class JsServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * One processor per servlet instance, shared by all request threads.
     */
    private JsProcessor jsProcessor = new JsProcessor();

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Presence, not value, picks the branch; an empty value still counts.
        if (request.getParameter(JsLoaderConstants.JSLD_REQUEST_PARAM_CMD) != null) {
            JsLoaderManager.processCommand(request, response);
        } else {
            // getQueryString is null when the URL has no query.
            jsProcessor.handle(new QueryInfo(request.getQueryString()), response);
        }
    }
}
