/*
 * PageLang that ignores the session and always returns English as the locale.
 */
package tcc.webfw.page;

import java.util.Locale;

import tcc.utils.session.SessionObj;

public class DefaultPageLangImpl implements PageLang {
    public Locale getCurrentLocale(SessionObj session) {
        return Locale.ENGLISH;
    }
}
