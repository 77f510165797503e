/*
 * Reads request headers to answer small questions about the caller: whether the User-Agent looks
 * like a non-IE Macintosh browser, which host and scheme the Referer names, and a dump of every
 * header to the message log. Every method is static and keeps no state, reading only the given
 * request and, for the secure host name, the fw.sslHostName property. The Referer-based answers
 * describe the page that linked here, not this request's own URL.
 */
package tcc.webfw.browser;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;

/**
 * 获取请求的用户浏览器版本信息，如果是IE等，可随时扩展
 */
public class UserAgentUtil
{
    public static final String USER_AGENT = "User-Agent";

    public static final String REFERER = "Referer";

    public static final String Macintosh = "Macintosh";

    public static final String IE = "MSIE";
    
    public static final String HTTP = "http://";
    
    public static final String HTTPS = "https://";

    /**
     * 判断是否是 Netscape 4 on Macintosh OS.
     * 
     * @param req
     * @return boolean
     */
    public static boolean isNs4Mac(HttpServletRequest req)
    {
        // A missing header gives false. Example: "Mozilla/4.7 (Macintosh; I; PPC)" contains
        // Macintosh and no MSIE, so the result is true; any agent containing MSIE gives false.
        String value = req.getHeader(USER_AGENT);
        if (value != null && value.indexOf(Macintosh) != -1
                && value.indexOf(IE) == -1)
            return true;
        return false;
    }

    /**
     *User-Agent
     * 
     * @param req
     */
    public static String getUserAgent(HttpServletRequest req)
    {
        return req.getHeader(USER_AGENT);
    }
    
    /**
     *服务的前缀
     * 
     * @param req
     */
    public static String getServerName(HttpServletRequest req)
    {
        String serverName = null;
        String referer = req.getHeader(REFERER);
        // no Referer, no server name; the host starts after the scheme's "://"
        if (referer == null)
            return null;
        int start = referer.indexOf("://") + 3;
        int len = referer.indexOf("/", start);
        serverName = referer.substring(start, len);
        return serverName;
    }
    
    public static String getReferer(HttpServletRequest req)
    {
        return req.getHeader(REFERER);
    }
    
    public static String getSecureServerName(HttpServletRequest req){
       // The configured fw.sslHostName wins; only without it is the host taken from the Referer.
       String sslHostName = PropertyManager.getString("fw.sslHostName", null);
       return sslHostName != null ? sslHostName : UserAgentUtil.getServerName(req);
    }
    
    /**
     * 判断请求是否是https请求
     * 
     * @param req
     */
    public static boolean isSecure(HttpServletRequest req)
    {
      String referer = req.getHeader(REFERER);
      if(referer!=null && referer.toLowerCase().startsWith(HTTPS)){
        return true;
      }
        return false;
    }

    /**
     * 取出所有的 request header.
     * 
     * @param req
     */
    public static void debugHeader(HttpServletRequest req)
    {
        // Nothing is gathered unless message logging is switched on.
        if (LogService.isMSG_ON())
        {
            String name = null;
            String value = null;
            Enumeration en = req.getHeaderNames();
            StringBuffer sb = new StringBuffer();
            while (en.hasMoreElements())
            {
                name = (String) en.nextElement();
                Enumeration values = req.getHeaders(name);
                // A header sent several times yields one "name:value" line per value.
                while (values.hasMoreElements())
                {
                    value = (String) values.nextElement();
                    sb.append(name).append(":").append(value).append("\n");
                }
            }
            LogService.msg("\nRequest Header :\n" + sb.toString());
            // Labelled isSecure, but it logs the request's own scheme, such as "https", which can
            // differ from what isSecure() derives from the Referer.
            LogService.msg("\nisSecure :" + req.getScheme() + "\n");
        }

    }
}
