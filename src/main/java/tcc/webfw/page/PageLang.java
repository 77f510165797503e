/*
 * Resolves a Locale from a session; the default implementation always returns English.
 */
package tcc.webfw.page;

import java.util.Locale;

import tcc.utils.session.SessionObj;

public interface  PageLang {
    public Locale getCurrentLocale(SessionObj session);
}
