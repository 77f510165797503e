/*
 * Reads the request's User-Agent header, sorts it into a desktop browser family and a mobile
 * platform, and records the results as string flags in the session's global values, which the
 * static query and mode methods below read back. checkBrowser is the only writer of detected
 * flags; it runs the browser step, the platform step and finally MoblieBrowserUtil.checkBrowser,
 * and each later step can overwrite an earlier one. Separate mode keys hold PDA and CM2 overrides
 * set through setPDAMode, setCM2Mode and the clear methods, and isPDAMode prefers them over
 * detection. Flags use two encodings, "1"/"0" and "true"/"false", and each reader compares against
 * the one its key was written with.
 */
package tcc.webfw.browser;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import javax.servlet.http.HttpServletRequest;

import tcc.utils.log.LogService;
import tcc.utils.session.SessionObj;

public class BrowserUtil
{

    /**
     * Session keys; a reader compares with _TRUE or IS_PDA_TRUE according to the key, so writing a
     * key with the other constant makes it read as unset.
     */
    private static final String _IS_NAV_XML = "navXML"; // 1:true;null:false
    private static final String _IS_RTF = "rtfEditor"; // 1:true;null:false
    private static final String _IS_WINDOWS = "windows"; // 1:true;null:false
    private static final String _IS_WINDOWSCE = "WindowsCE"; // 1:true;null:false
    private static final String _IS_WINDOWSPHONE = "Windows Phone OS"; // 1:true;null:false
    private static final String _IS_PALM = "palm"; // 1:true;null:false
    private static final String _IS_BLACKBERRY = "BlackBerry"; // 1:true;null:false
    private static final String _IS_IPHONE = "iPhone"; // 1:true;null:false
    /**
     * Unlike the keys above, the iPad flag is written as IS_PDA_TRUE ("true"), and isIPDA compares
     * against that.
     */
    private static final String _IS_IPAD = "iPad";
    private static final String _IS_ANDROID = "Android"; // 1:true;null:false
    private static final String _IS_SYMBIAN = "Symbian"; // 1:true;null:false
    private static final String _IS_WEBOS = "webOS"; // 1:true;null:false
    private static final String _IS_OPERA = "Opera"; // 1:true;null:false
    /**
     * The PDA and CM2 keys use the "true"/"false" pair; MoblieBrowserUtil writes the same key
     * strings with "true", so its values read as set here.
     */
    private static final String _IS_PDA = "isPDA";
    private static final String _IS_CM2 = "isCM2";
    private static final String _IS_IE = "gsIE";
    private static final String _IS_APPLEWEBKIT = "isAppleWebKit";
    /**
     * Written "1" or "0" by setIsNotSupport; isSupport treats only "1" as unsupported.
     */
    private static final String _IS_NOT_SUPPORT = "isNoSupport";
    /**
     * This class only ever writes null to this key, in the Safari branch.
     */
    private static final String _WILL_NOT_SUPPORT = "willNotSupport";
    private static final String _USER_AGENT = "User-Agent";
    private static final String _TRUE = "1";
    private static final String _FALSE = "0";
    //return type
    private static final String IS_PDA_TRUE = "true";
    /**
     * Values for the PDA, CM2 and iPad keys; isPDAMode also compares its key against
     * Boolean.toString(true), the same text as IS_PDA_TRUE.
     */
    private static final String IS_PDA_FALSE = "false";

    // User agent
    private static final String _IE = "MSIE";
    /**
     * Tokens looked up with indexOf to pick the browser branch.
     */
    private static final String _TRIDENT = "Trident";
    private static final String _FIREFOX = "Firefox";
    private static final String _OPERA = "Opera";
    private static final String _SAFARI = "Safari";
    private static final String _APPLEWEBKIT = "AppleWebKit";
    private static final String _CHROME = "Chrome";

    /**
     * Tokens looked up with indexOf to pick the mobile platform.
     */
    private static final String _WINDOWS = "Windows";
    private static final String _WindowsCE = "Windows CE";
    private static final String _PalmOS = "PalmOS";
    private static final String _PalmSource = "PalmSource";
    private static final String _BlackBerry = "BlackBerry";
    private static final String _iPhone = "iPhone";
    private static final String _iPad = "iPad";
    private static final String _Android = "Android";
    private static final String _SymbianOS = "SymbianOS";
    private static final String _WebOS = "webOS";
    private static final String _WindowsPhoneOS = "Windows Phone OS";

    // version pattern:
    private static final String _ie_pattern = "\\MSIE (\\d+).(\\d)";
    /**
     * In these patterns the unescaped dot matches any character and the second group is one digit,
     * so "Windows Phone OS 7.10" yields 7 and 1.
     */
    private static final String _firefox_pattern = "\\Firefox/(\\d+).(\\d)";
    /**
     * Safari and BlackBerry both read the number after "Version/".
     */
    private static final String _safari_pattern = "Version/(\\d+)";
    private static final String _chrome_pattern = "Chrome/(\\d+)";
    private static final String _andriod_pattern = "Android (\\d).(\\d)";
    private static final String _blackberry_pattern = "Version/(\\d+)";
    private static final String _windowsPhone_pattern = "Windows Phone OS (\\d).(\\d)";
    /**
     * Mode keys hold explicit overrides, kept apart from the detected device flags.
     */
    private static final String _IS_PDA_MODE = "_IS_PDA_MODE";
    private static final String _IS_CM2_MODE = "_IS_CM2_MODE";


    /**
     * Flags for Windows, WebKit, IE and each platform are only ever set here, never reset, so
     * values from an earlier call on the same session remain; the RTF flag and the not-supported
     * flag can change either way.
     */
    public static void checkBrowser(HttpServletRequest req, SessionObj session)
    {
        String userAgent = req.getHeader(_USER_AGENT);
        LogService.msg("user agent : " + userAgent);
        // Returning here also skips the mobile helper, so the CM2 cookie is not looked at for a
        // request without this header.
        if (userAgent == null)
        {
            return;
        }
        // A test of > 0 ignores a token at position 0; the browser tests form an else-if chain, so
        // only the first family that matches is parsed.
        if (userAgent.indexOf(_IE) > 0)
        {
            try
            {
                RE rie = new RE(_ie_pattern);
                REMatch[] mie = rie.getAllMatches(userAgent);
                if (mie != null && mie.length > 0)
                {
                    // All digits before the dot are read, so "MSIE 10.0" yields version 10.
                    int version = new Integer(mie[0].toString(1));
                    // Example: "MSIE 7.0; ... Trident/4.0" gives version 7 with Trident present,
                    // so only RTF is set; versions above 7 also set only RTF and leave the
                    // not-supported flag as it was.
                    if (version > 7)
                    {
                        session.setGlobalSessionValue(_IS_RTF, _TRUE);
                    }
                    else if (version == 7)
                    {
                        // Version 7 without a Trident token is marked unsupported and gets no RTF
                        // flag.
                        if (userAgent.indexOf(_TRIDENT) == -1)
                        {
                            setIsNotSupport(session, true);
                        }
                        else
                        {
                            session.setGlobalSessionValue(_IS_RTF, _TRUE);
                        }
                    }
                    else
                    {
                        // Below 7 the RTF flag is still set, but isSupport returns false because
                        // it checks the not-supported flag first.
                        setIsNotSupport(session, true);
                        session.setGlobalSessionValue(_IS_RTF, _TRUE);
                    }
                }
                else
                {
                    setIsNotSupport(session, true);
                }
                // Reached on every IE path that does not throw, including the unsupported ones.
                session.setGlobalSessionValue(_IS_IE, _TRUE);
            }
            catch (Exception e)
            {
                // A regex or number-parse error is logged, and any flags already written before it
                // stay.
                LogService.trace(e, "Parse mozilla error.");
            }
        }
        else if (userAgent.indexOf(_FIREFOX) > 0)
        {
            try
            {
                RE rff = new RE(_firefox_pattern);
                REMatch[] mff = rff.getAllMatches(userAgent);
                if (mff != null && mff.length > 0)
                {
                    int version = new Integer(mff[0].toString(1));
                    int minor = new Integer(mff[0].toString(2));

                    // Example: "Firefox/3.5" gives 3 and 5, so it is marked unsupported yet still
                    // gets RTF; "Firefox/3.6" is supported with RTF.
                    if (version < 3)
                    {
                        setIsNotSupport(session, true);
                    }
                    else if (version == 3)
                    {
                        if (minor < 6)
                        {
                            setIsNotSupport(session, true);
                        }
                        else
                        {
                            setIsNotSupport(session, false);
                        }
                        session.setGlobalSessionValue(_IS_RTF, _TRUE);
                    }
                    else
                    {
                        setIsNotSupport(session, false);
                        session.setGlobalSessionValue(_IS_RTF, _TRUE);
                    }
                }
                else
                {
                    setIsNotSupport(session, true);
                }

            }
            catch (Exception e)
            {
                LogService.trace(e, "Parse mozilla error.");
            }
        }
        else if (userAgent.indexOf(_CHROME) > 0 && userAgent.indexOf(_Android) == -1) //chrome
        {
            // Chrome is tested before Safari, so a string holding both tokens is read with the
            // Chrome pattern; a string with Chrome and Android skips this branch and can fall into
            // the Safari branch if it contains Safari.
            try
            {
                RE rch = new RE(_chrome_pattern);
                REMatch[] mch = rch.getAllMatches(userAgent);
                if (mch != null && mch.length > 0)
                {
                    int version = new Integer(mch[0].toString(1));

                    // Example: "Chrome/13" is unsupported with no RTF; "Chrome/14" is supported
                    // with RTF.
                    if (version < 14)
                    {
                        setIsNotSupport(session, true);
                    }
                    else
                    {
                        setIsNotSupport(session, false);
                        session.setGlobalSessionValue(_IS_RTF, _TRUE);
                    }
                }
                else
                {
                    setIsNotSupport(session, true);
                }
            }
            catch (Exception e)
            {
                LogService.trace(e, "Parse Safari error.");
            }
        }
        else if (userAgent.indexOf(_SAFARI) > 0 && userAgent.indexOf(_iPhone) == -1 && userAgent.indexOf(_WebOS) == -1) //safari
        {
            // Only iPhone and webOS strings are excluded here, so iPad and Android strings that
            // contain Safari are parsed by this branch too.
            try
            {
                RE rsa = new RE(_safari_pattern);
                REMatch[] msa = rsa.getAllMatches(userAgent);
                if (msa != null && msa.length > 0)
                {
                    int version = new Integer(msa[0].toString(1));

                    // The number after "Version/" decides: "Version/4" is unsupported, "Version/5"
                    // is supported with RTF.
                    if (version < 5)
                    {
                        setIsNotSupport(session, true);
                    }
                    else
                    {
                        setIsNotSupport(session, false);
                        // Will not support message should be removed if user begins to use Safari.
                        session.setGlobalSessionValue(_WILL_NOT_SUPPORT, null);
                        session.setGlobalSessionValue(_IS_RTF, _TRUE);
                    }
                }
                else
                {
                    setIsNotSupport(session, true);
                }
            }
            catch (Exception e)
            {
                LogService.trace(e, "Parse Safari error.");
            }
        }
        // These two flags are set whichever browser branch ran, including when none matched.
        if (userAgent.indexOf(_WINDOWS) > 0)
        {
            session.setGlobalSessionValue(_IS_WINDOWS, _TRUE);
        }
        if (userAgent.indexOf(_APPLEWEBKIT) > 0)
        {
            session.setGlobalSessionValue(_IS_APPLEWEBKIT, _TRUE);
        }

        // Platform tests use >= 0 and stop at the first match, so a string with both "iPhone" and
        // "iPad" is treated as iPhone, and Windows CE is found before "Windows Phone OS" is
        // tested.
        if (userAgent.indexOf(_WindowsCE) >= 0)
        {
            setWindowsCEClient(session);
        }
        else if (userAgent.indexOf(_PalmOS) >= 0 || userAgent.indexOf(_PalmSource) >= 0)
        {
            // Every platform setter except Opera clears RTF, overriding the browser step; for
            // example an Android string with "Version/5" gets RTF from the Safari branch and then
            // loses it here, so isSupport returns false.
            setPalmClient(session);
        }
        else if (userAgent.indexOf(_BlackBerry) >= 0)
        {
            setBlackBerryClient(session);
            // BlackBerry, iPhone, iPad, Android and Windows Phone also get a version check that
            // may set CM2.
            checkBlackBerryVersion(userAgent, session);
        }
        else if (userAgent.indexOf(_iPhone) >= 0)
        {
            setIPhoneClient(session);
            checkiOSVersion(userAgent, session);
        }
        else if (userAgent.indexOf(_iPad) >= 0)
        {
            setIPadClient(session);
            checkiOSVersion(userAgent, session);
        }
        else if (userAgent.indexOf(_Android) >= 0)
        {
            setAndroidClient(session);
            checkAndriodVersion(userAgent, session);
        }
        else if (userAgent.indexOf(_SymbianOS) >= 0)
        {
            setSymbianClient(session);
        }
        else if (userAgent.indexOf(_WebOS) >= 0)
        {
            setWebOSClient(session);
        }
        else if (userAgent.indexOf(_OPERA) >= 0)
        {
            setOperaClient(session);
        }
        else if (userAgent.indexOf(_WindowsPhoneOS) >= 0)
        {
            setWindowsPhoneOSClient(session);
            checkWindowsPhoneVersion(userAgent, session);
        }
        // Runs whether or not a platform matched; it repeats the mobile checks with its own
        // thresholds and applies the CM2 cookie, so its writes come last.
        MoblieBrowserUtil.checkBrowser(req, session);
    }


    /**
     * A session that was never checked has none of these flags and counts as desktop; setCM2Mode
     * and clearPDAMode write _IS_PDA, so they change this result too.
     */
    public static boolean isDesktop(SessionObj session)
    {
        if (isPDA(session))
        {
            return false;
        }
        if(isIPDA(session))
        {
            return false;
        }
        if (isWindowsCE(session))
        {
            return false;
        }
        return true;
    }


    /**
     * Nothing in this class writes this key.
     */
    public static boolean useNavXML(SessionObj session)
    {
        return _TRUE.equals((String) session.getGlobalSessionValue(_IS_NAV_XML));
    }


    public static boolean useRTF(SessionObj session)
    {
        // Cleared by every platform setter except Opera, so on a detected mobile platform this is
        // false.
        return _TRUE.equals((String) session.getGlobalSessionValue(_IS_RTF));
    }


    public static void setIsNotSupport(SessionObj session, boolean isNotSupport)
    {
        session.setGlobalSessionValue(_IS_NOT_SUPPORT, (isNotSupport ? _TRUE : _FALSE));
    }


    /**
     * Support means the not-supported flag is not "1" and the RTF flag is "1"; a session with
     * neither flag, or one whose RTF a platform setter cleared, is unsupported. Example: Firefox
     * 3.5 sets RTF and unsupported "1", so this returns false.
     */
    public static boolean isSupport(SessionObj session)
    {
        String isNotSupport = (String) session.getGlobalSessionValue(_IS_NOT_SUPPORT);
        // don't check client, just use browser version to decide it.
        if (_TRUE.equals(isNotSupport))
        {
            return false;
        }
        return useRTF(session);
    }


    public static boolean willNotSupport(SessionObj session)
    {
        // Only "1" counts; the Safari branch clears the key to null.
        String willNotSupport = (String) session.getGlobalSessionValue(_WILL_NOT_SUPPORT);
        return _TRUE.equals(willNotSupport);
    }


    public static boolean isWindowsClient(SessionObj session)
    {
        return _TRUE.equals((String) session.getGlobalSessionValue(_IS_WINDOWS));
    }


    /**
     * Each platform setter marks its own flag, marks PDA and clears RTF, which makes isSupport
     * false afterwards.
     */
    private static void setWindowsCEClient(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_WINDOWSCE, _TRUE);
        session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }


    private static void setPalmClient(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_PALM, _TRUE);
        session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }


    private static void setBlackBerryClient(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_BLACKBERRY, _TRUE);
        session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }


    private static void setIPhoneClient(SessionObj session)
    {
        // iPhone also gets the CM2 flag here without any version test.
        session.setGlobalSessionValue(_IS_IPHONE, _TRUE);
        session.setGlobalSessionValue(_IS_CM2, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }

    /**
     * The iPad setter does not set _IS_PDA; checkiOSVersion, always called right after it, does.
     */
    private static void setIPadClient(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_CM2, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_IPAD, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }

    private static void setAndroidClient(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_ANDROID, _TRUE);
        session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }


    private static void setSymbianClient(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_SYMBIAN, _TRUE);
        session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }


    private static void setWebOSClient(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_WEBOS, _TRUE);
        session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }

    private static void setWindowsPhoneOSClient(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_WINDOWSPHONE, _TRUE);
        session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_RTF, null);
    }

    /**
     * Opera only records its flag: PDA and RTF stay as they are.
     */
    private static void setOperaClient(SessionObj session)
    {
        session.setGlobalSessionValue(_IS_OPERA, _TRUE);
    }


    public static boolean isWindowsCE(SessionObj session)
    {
        return _TRUE.equals((String) session.getGlobalSessionValue(_IS_WINDOWSCE));
    }


    public static boolean isPalm(SessionObj session)
    {
        return _TRUE.equals((String) session.getGlobalSessionValue(_IS_PALM));
    }


    public static boolean isBlackBerry(SessionObj session)
    {
        return _TRUE.equals((String) session.getGlobalSessionValue(_IS_BLACKBERRY));
    }


    public static boolean isWebOS(SessionObj session)
    {
        return _TRUE.equals((String) session.getGlobalSessionValue(_IS_WEBOS));
    }


    public static boolean isPDA(SessionObj session)
    {
        return IS_PDA_TRUE.equals((String) session.getGlobalSessionValue(_IS_PDA));
    }


    public static boolean isIPDA(SessionObj session)
    {
        // Reads the iPad key, which setIPadClient writes as "true".
        return IS_PDA_TRUE.equals((String) session.getGlobalSessionValue(_IS_IPAD));
    }


    public static boolean isCM2(SessionObj session)
    {
        return IS_PDA_TRUE.equals((String) session.getGlobalSessionValue(_IS_CM2));
    }

    /**
     * An explicit mode stored by setPDAMode or clearPDAMode wins over detection; only while the
     * key is null does it fall back to isPDA. Example: a detected Android session after
     * clearPDAMode holds "false" and returns false.
     */
    public static boolean isPDAMode(SessionObj session)
    {
        String flag = (String) session.getGlobalSessionValue(_IS_PDA_MODE);
        if (flag != null)
        {
            return Boolean.toString(true).equals(flag);
        }
        else
        {
            return isPDA(session);
        }
    }


    public static boolean isCM2Mode(SessionObj session)
    {
        // Reads only the explicit mode key; a detected CM2 flag alone does not make this true.
        String flag = (String) session.getGlobalSessionValue(_IS_CM2_MODE);
        return IS_PDA_TRUE.equals(flag);
    }


    public static boolean isIE(SessionObj session)
    {
        return _TRUE.equals((String) session.getGlobalSessionValue(_IS_IE));
    }


    public static boolean uncertainPDAMode(SessionObj session)
    {
        // True until setPDAMode or clearPDAMode stores a value; the CM2 methods do not touch this
        // key.
        return session.getGlobalSessionValue(_IS_PDA_MODE) == null;
    }


    public static void setPDAMode(SessionObj session, boolean flag)
    {
        session.setGlobalSessionValue(_IS_PDA_MODE, Boolean.toString(flag));
    }


    public static void setCM2Mode(SessionObj session)
    {
        // Forces CM2 and PDA on; RTF and the PDA mode key are left as they are.
        session.setGlobalSessionValue(_IS_CM2_MODE, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_CM2, IS_PDA_TRUE);
        session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
    }


    public static void clearPDAMode(SessionObj session)
    {
        // Stores "false" rather than null so isPDAMode no longer falls back to detection, and
        // drops the CM2 mode and flag as well.
        session.setGlobalSessionValue(_IS_PDA_MODE, IS_PDA_FALSE);
        session.setGlobalSessionValue(_IS_PDA, null);
        session.setGlobalSessionValue(_IS_CM2_MODE, null);
        session.setGlobalSessionValue(_IS_CM2, null);
    }

    public static void clearCM2Mode(SessionObj session)
    {
        // _IS_PDA stays set, so isPDA and isDesktop still report a PDA.
        session.setGlobalSessionValue(_IS_CM2, null);
        session.setGlobalSessionValue(_IS_CM2_MODE, null);
    }

    /**
     * Example: "Android 2.1" gives 2 and 1, so CM2 is set; "Android 2.0" sets nothing, and no
     * match sets nothing either.
     */
    private static void checkAndriodVersion(String userAgent, SessionObj session)
    {
        try
        {
            RE ran = new RE(_andriod_pattern);
            REMatch[] man = ran.getAllMatches(userAgent);
            if (man != null && man.length > 0)
            {
                // A group that is not a number throws, and the catch below logs it.
                int version = new Integer(man[0].toString(1)).intValue();
                int minor = new Integer(man[0].toString(2)).intValue();

                // Android 2.1 or later
                if ((version > 2) || ((version == 2) && (minor >= 1)))
                {
                    session.setGlobalSessionValue(_IS_CM2, IS_PDA_TRUE);
                }
            }
        }
        catch (Exception e)
        {
            LogService.trace(e, "Parse Android error.");
        }
    }

    /**
     * Example: "Version/6.0" reads 6, so CM2 is set; "Version/5.0", or no "Version/" token, leaves
     * CM2 unset.
     */
    private static void checkBlackBerryVersion(String userAgent, SessionObj session)
    {
        try
        {
            RE rbb = new RE(_blackberry_pattern);
            REMatch[] mbb = rbb.getAllMatches(userAgent);
            if (mbb != null && mbb.length > 0)
            {
                int version = new Integer(mbb[0].toString(1)).intValue();

                if ((version >= 6))
                {
                    session.setGlobalSessionValue(_IS_CM2, IS_PDA_TRUE);
                }
            }

        }
        catch (Exception e)
        {
            LogService.trace(e, "Parse BlackBerry error.");
        }
    }

    /**
     * Example: "Windows Phone OS 7.0" gives 7 and 0, and 7 > 2 sets CM2.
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

                // Windows Phone 2.1 or later
                if ((version > 2) || ((version == 2) && (minor >= 1)))
                {
                    session.setGlobalSessionValue(_IS_CM2, IS_PDA_TRUE);
                }
            }

        }
        catch (Exception e)
        {
            LogService.trace(e, "Parse Windows Phone error.");
        }
    }

    /**
     * The user agent is not read: every iPhone or iPad string gets CM2 and PDA.
     */
    private static void checkiOSVersion(String userAgent, SessionObj session)
    {
            session.setGlobalSessionValue(_IS_CM2, IS_PDA_TRUE);
            session.setGlobalSessionValue(_IS_PDA, IS_PDA_TRUE);
    }
}
