/*
 * Reads, sets and expires cookies through the servlet API. Every cookie it writes has path "/", so
 * it applies across the whole site.
 */
package tcc.webfw.browser;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieUtil
{
    /**
     * The value of the named cookie, or null; a null array gives null.
     */
    public static String getCookieValue(Cookie[] cookies, String name)
    {
        if (cookies == null)
        {
            return null;
        }
        for (int i = 0; i < cookies.length; i++)
        {
            // The first cookie with the name wins; a null name throws NullPointerException.
            if (name.equals(cookies[i].getName()))
            {
                return cookies[i].getValue();
            }
        }
        return null;
    }


    public static boolean hasCookie(HttpServletRequest request, String name, String value)
    {
        // A missing cookie gives false; value must not be null.
        return value.equals(getCookieValue(request.getCookies(), name));
    }


    public static void addCookie(HttpServletResponse response, String name, String value)
    {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        response.addCookie(cookie);
    }


    public static void deleteCookie(HttpServletRequest request, HttpServletResponse response, String name)
    {
        // Only a cookie the browser sent is expired; otherwise no header is added.
        if (getCookieValue(request.getCookies(), name) != null)
        {
            Cookie cookie = new Cookie(name, "");
            cookie.setPath("/");
            // Max age 0 makes the browser delete it, and path "/" must match the path it was set
            // with.
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }
}
