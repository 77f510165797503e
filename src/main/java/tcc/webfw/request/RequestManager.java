/*
 * Keeps the current HTTP request per thread, so code that gets no request parameter can still
 * fetch it. It also passes the request's rqid parameter to PageSessionPrefix as the request ID.
 * setRequest must run first in each service call on a thread; getRequest then returns that request
 * while its session lives.
 */
package tcc.webfw.request;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import tcc.utils.session.PageSessionPrefix;

public class RequestManager {
    public static String REQUEST_ID_PARAM = "rqid";

    public static void setRequest(HttpServletRequest req) {
        // Soft references let the request be collected under memory pressure, and getRequest then
        // sees null.
        _requests.put(Thread.currentThread(), new SoftReference(req));
        String requestId = req.getParameter(REQUEST_ID_PARAM);
        PageSessionPrefix.setRequestId(requestId);
    }

    public static HttpServletRequest getRequest() {
        SoftReference sr = (SoftReference) _requests.get(Thread
                .currentThread());
        Object o = sr == null ? null : sr.get();
        if (o != null) {
            HttpServletRequest req = (HttpServletRequest) o;
            // A request with no live session, one whose service call has ended, is dropped from
            // the table and null is returned.
            if (req.getSession(false) != null)
                return req;

            _requests.remove(Thread.currentThread());
            return null;
        }

        return null;
    }

    public static String getRequestId() {
        return PageSessionPrefix.getRequestId();
    }

    private static Hashtable _requests = new Hashtable();
}
