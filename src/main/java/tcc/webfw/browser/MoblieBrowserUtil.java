/*
 * Runs a second pass over the User-Agent header for mobile devices and desktop IE, writing CM2,
 * PDA, no-scroll and IE flags into the session's global values, then forces CM2 mode when the
 * request carries the CM2 cookie. BrowserUtil.checkBrowser calls it last, so these writes
 * overwrite its results for the shared keys. The cookie helpers add, check and delete a single
 * cookie name, and the mode methods write the same key strings BrowserUtil reads.
 */
package tcc.webfw.browser;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.utils.log.LogService;
import tcc.utils.session.SessionObj;

public class MoblieBrowserUtil
{

    private static final String _USER_AGENT = "User-Agent";

    // version pattern:
    private static final String _andriod_pattern = "Android (\\d).(\\d)";
    private static final String _blackberry_pattern = "Version/(\\d+)";
    private static final String _blackberry_version_pattern = "BlackBerry (\\d+)";
    private static final String _windowsPhone_pattern = "Windows Phone OS (\\d).(\\d)";

    //Platform identify
    private static final String _Android = "Android";
    private static final String _BlackBerry = "BlackBerry";
    private static final String _iPhone = "iPhone";
    private static final String _iPad = "iPad";
    private static final String _WindowsPhoneOS = "Windows Phone OS";

    /**
     * "isIE" with "true" differs in key and value from BrowserUtil's IE flag ("gsIE" with "1"), so
     * BrowserUtil.isIE does not read this.
     */
    private static final String _IS_IE = "isIE";
    private static final String _IE = "MSIE";
    private static final String _NO_SCROLL = "noScroll";
    private static final String _IS_PDA = "isPDA";
    /**
     * Same text as BrowserUtil's IS_PDA_TRUE, so PDA and CM2 values written here read as set
     * there.
     */
    private static final String _TRUE = "true";
    private static final String _IS_CM2 = "isCM2";
    /**
     * Name of the cookie that forces CM2 mode.
     */
    private static final String TRY_CM2 = "CC_CM2";

    private static final String _IS_PDA_MODE = "_IS_PDA_MODE";
    private static final String _IS_CM2_MODE = "_IS_CM2_MODE";

    private static final String _IS_RTF = "rtfEditor";


    public static void checkBrowser(HttpServletRequest req, SessionObj session)
    {
        String userAgent = req.getHeader(_USER_AGENT);

        // A missing User-Agent header matches no platform; the CM2 cookie still counts.
        if (userAgent == null)
        {
            userAgent = "";
        }
        // The first matching platform wins; iPad is tested before iPhone, though both get the same
        // result.
        if (userAgent.indexOf(_Android) >= 0)
        {
            checkAndriodVersion(userAgent, session);
        }
        else if (userAgent.indexOf(_BlackBerry) >= 0)
        {
            checkBlackBerryVersion(userAgent, session);
        }
        else if (userAgent.indexOf(_iPad) >= 0)
        {
            checkiOSVersion(userAgent, session);
        }
        else if (userAgent.indexOf(_iPhone) >= 0)
        {
            checkiOSVersion(userAgent, session);
        }
        else if (userAgent.indexOf(_WindowsPhoneOS) >= 0)
        {
            // Windows Phone gets the IE and no-scroll flags whatever its version.
            checkWindowsPhoneVersion(userAgent, session);

            session.setGlobalSessionValue(_IS_IE, _TRUE);
            session.setGlobalSessionValue(_NO_SCROLL, _TRUE);
        }
        else if (userAgent.indexOf(_IE) > 0)
        {
            // Reached only when no mobile token matched and MSIE is not at position 0; no version
            // is checked.
            session.setGlobalSessionValue(_IS_IE, _TRUE);
            session.setGlobalSessionValue(_NO_SCROLL, _TRUE);
        }

        // a CM2 cookie forces CM2 mode
        if (hasCM2Cookie(req))
        {
            setCM2Mode(session);
        }
    }


    /**
     * Same rule as in BrowserUtil: "Android 2.1" sets CM2, "Android 2.0" does not.
     */
    private static void checkAndriodVersion(String userAgent, SessionObj session)
    {
        try
        {
            RE ran = new RE(_andriod_pattern);
            REMatch[] man = ran.getAllMatches(userAgent);
            if (man != null && man.length > 0)
            {
                int version = new Integer(man[0].toString(1)).intValue();
                int minor = new Integer(man[0].toString(2)).intValue();

                // Android 2.1 or later
                if ((version > 2) || ((version == 2) && (minor >= 1)))
                {
                    session.setGlobalSessionValue(_IS_CM2, _TRUE);
                }
            }
        }
        catch (Exception e)
        {
            LogService.trace(e, "Parse Android error.");
        }
    }


    /**
     * The "Version/" number must be 6 or more before the model is read. Example: "BlackBerry 9700
     * ... Version/6.0" gets CM2 and noScroll, "BlackBerry 9800 ... Version/6.0" gets CM2 only, and
     * a string with no model number also gets CM2 only.
     */
    private static void checkBlackBerryVersion(String userAgent, SessionObj session)
    {
        try
        {
            RE rbb = new RE(_blackberry_pattern);
            REMatch[] mbb = rbb.getAllMatches(userAgent);
            if (mbb != null && mbb.length > 0)
            {
                int osVersion = new Integer(mbb[0].toString(1)).intValue();
                if ((osVersion >= 6))
                {
                    session.setGlobalSessionValue(_IS_CM2, _TRUE);

                    // device models below 9800 get no scrolling
                    rbb = new RE(_blackberry_version_pattern);
                    mbb = rbb.getAllMatches(userAgent);
                    if (mbb != null && mbb.length > 0)
                    {
                        int version = new Integer(mbb[0].toString(1)).intValue();
                        if (version < 9800)
                        {
                            session.setGlobalSessionValue(_NO_SCROLL, _TRUE);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogService.trace(e, "Parse BlackBerry error.");
        }
    }


    /**
     * Example: "Windows Phone OS 7.0" sets nothing here and "7.5" sets CM2; the minor is one
     * digit, so "7.10" reads as minor 1.
     */
    private static void checkWindowsPhoneVersion(String userAgent, SessionObj session)
    {
        try
        {
            RE rwp = new RE(_windowsPhone_pattern);
            REMatch[] mwp = rwp.getAllMatches(userAgent);
            if (mwp != null && mwp.length > 0)
            {
                int version = new Integer(mwp[0].toString(1)).intValue();
                int minor = new Integer(mwp[0].toString(2)).intValue();

                // Windows Phone 7.5 or later
                if ((version > 7) || ((version == 7) && (minor >= 5)))
                {
                    session.setGlobalSessionValue(_IS_CM2, _TRUE);
                }
            }
        }
        catch (Exception e)
        {
            LogService.trace(e, "Parse Windows Phone error.");
        }
    }


    /**
     * Every iPhone or iPad gets CM2 and PDA, whatever its version.
     */
    private static void checkiOSVersion(String userAgent, SessionObj session)
    {
        session.setGlobalSessionValue(_IS_CM2, _TRUE);
        session.setGlobalSessionValue(_IS_PDA, _TRUE);
    }


    public static boolean hasCM2Cookie(HttpServletRequest request)
    {
        // Checks for the cookie name TRY_CM2 with value "true".
        return CookieUtil.hasCookie(request, TRY_CM2, _TRUE);
    }


    public static boolean isCM2Mode(SessionObj session)
    {
        String flag = (String) session.getGlobalSessionValue(_IS_CM2_MODE);
        return _TRUE.equals(flag);
    }


    public static boolean isCM2(SessionObj session)
    {
        return _TRUE.equals((String) session.getGlobalSessionValue(_IS_CM2));
    }


    public static void addCM2Cookie(HttpServletResponse response)
    {
        // Writes the same name and value that hasCM2Cookie checks for.
        CookieUtil.addCookie(response, TRY_CM2, _TRUE);
    }


    public static void removeCM2Cookie(HttpServletRequest request, HttpServletResponse response)
    {
        CookieUtil.deleteCookie(request, response, TRY_CM2);
    }


    /**
     * Also clears RTF, so BrowserUtil.isSupport returns false afterwards.
     */
    public static void setCM2Mode(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_CM2_MODE, _TRUE);
        session.setGlobalSessionValue(_IS_CM2, _TRUE);
        session.setGlobalSessionValue(_IS_PDA, _TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }


    public static void clearPDAMode(SessionObj session)
    {
        // Stores "false" so BrowserUtil.isPDAMode reads false; the CM2 flags are left in place.
        session.setGlobalSessionValue(_IS_PDA_MODE, Boolean.toString(false));
        session.setGlobalSessionValue(_IS_PDA, null);
    }


    public static void clearCM2Mode(SessionObj session)
    {
        // The PDA flag stays set.
        session.setGlobalSessionValue(_IS_CM2, null);
        session.setGlobalSessionValue(_IS_CM2_MODE, null);
    }
}
