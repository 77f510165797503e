/*
 * Converts the `<fw:...>` extension tags of page templates into tokens at parse time, and turns
 * those tokens into output at render time. `parse` offers the reader to eight element handlers in
 * registration order, and the first whose `accept` recognises the text consumes the tag and
 * appends a `PageTokenWithParams`. `handle` offers a stored token to the same handlers until one
 * matches the token's type string. The handlers share no fields of their own, but they pass values
 * through `SessionObj`: setTemplate writes page-scoped keys that useTemplate reads, param writes
 * into local, page, user or global scope, and xsl can store a JSON object that xjson reads. A
 * separate `strip` routine removes `<fw:strip>` wrappers, and `main` splits a template file into
 * plain blocks and extension elements.
 */
package tcc.webfw.page;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import tcc.utils.HtmlString;
import tcc.utils.None;
import tcc.utils.StringUtil;
import tcc.utils.collections.KeyValuePair;
import tcc.utils.json.JSONArray;
import tcc.utils.json.JSONArrayPagination;
import tcc.utils.json.JSONException;
import tcc.utils.json.JSONObject;
import tcc.utils.json.XML2JSON;
import tcc.utils.property.PropertyListener;
import tcc.utils.property.PropertyManager;
import tcc.utils.session.SessionObj;
import tcc.utils.xml.dom.DOMUtil;
import tcc.webfw.js.loader.JSFileManager;
import tcc.webfw.js.loader.QueryInfo;

/**
 * FwExtension provides some APIs to extend WebFW's tags.
 */
public final class FwExtension {
    /**
     * Handlers in the order `parse` and `handle` try them. Both loops stop at the first handler
     * that returns true, so the order decides which handler wins if two could match the same text.
     * The static block fills the list, and after that it is only read.
     */
    private static final Vector coreElements = new Vector();

    /**
     * Markers used by `strip`. The opening marker has no `>`, so attributes may follow it before
     * `OPEN_STRIP_END` closes the start tag.
     */
    private static final String OPEN_STRIP = "<fw:strip";
    private static final String OPEN_STRIP_END = ">";
    private static final String CLOSE_STRIP = "</fw:strip>";

    static {
        // Each handler is a stateless instance, except JS, whose shared state is static. One
        // instance per tag kind serves every page.
        coreElements.addElement(new Template());
        coreElements.addElement(new SetTemplate());
        coreElements.addElement(new UseTemplate());
        coreElements.addElement(new Param());
        coreElements.addElement(new JS());
        coreElements.addElement(new Debug());
        coreElements.addElement(new JSON());
        coreElements.addElement(new XSL());
    }
    
    /**
     * Every entry point is static, so no instance is ever needed.
     */
    private FwExtension() {
    }

    /**
     * Resolves a key in the narrowest scope first: the page scope under `pagePrefix + "." + key`,
     * then the user scope, then the global scope. The first non-null value wins, and the result is
     * null if no scope has one. For example, with pagePrefix "main.body" and key "lang", the page
     * lookup uses "main.body.lang". A stored value that is not a String makes the cast throw
     * ClassCastException.
     */
    private static String getSuffixValue(SessionObj session, String pagePrefix, String key) {
        String val = (String)session.getPageSessionValue(pagePrefix + "." +key);
        if (val != null) return val;
        
        val = (String)session.getUserSessionValue(key);
        if (val != null) return val;
        
        val = (String)session.getGlobalSessionValue(key);
        if (val != null) return val;
        
        return null;
    }

    /**
     * Builds a variant template name by appending "-" plus the resolved value of each
     * comma-separated suffix key, in order. Keys with no value in any scope are skipped. For
     * example, name "header" with suffix "lang,theme", where only lang resolves to "en", gives
     * "header-en". Tokens are not trimmed, so "lang, theme" looks up " theme". A null suffix
     * returns the name unchanged.
     */
    private static String getTempalteName(SessionObj session, String pagePrefix, String tmplName, String suffix) {
        if (suffix != null) {
            String val = null;
            StringTokenizer stk = new StringTokenizer(suffix, ",");
            while (stk.hasMoreTokens()) {
                val = getSuffixValue(session, pagePrefix, stk.nextToken());
                if (val != null) tmplName += "-" + val;
            }
        }
        return tmplName;
    }

    
    /**
     * Handles `<fw:template>`, which renders another page either nested under its own prefix or
     * inline in the caller's prefix. The page is loaded by name, or by name and path when a path
     * is given.
     */
    final static class Template implements CoreElement {
        private static final String TEMPLATE_TYPE = "TEMPLATE";
        private static final String OPEN_TEMPLATE = "<fw:template";
        private static final String CLOSE_TEMPLATE = "/>";
        private static final String CLOSE_TEMPLATE2 = ">";
        private static final String CLOSE_TEMPLATE3 = "</fw:template>";

        private static final String _name = "name";
        private static final String _path = "path";
        private static final String _isInline = "isInline";
        private static final String _suffix = "suffix";
        private static final FwUtil.ValidAttribute[] validAttributes = {
            new FwUtil.ValidAttribute(_name, true),
            new FwUtil.ValidAttribute(_path, true),
            new FwUtil.ValidAttribute(_isInline),
            new FwUtil.ValidAttribute(_suffix),
            };

        @Override
        public boolean accept(FwReader reader, Vector tokens) throws ParseException {
            // The start position is saved before advancing so that attribute errors point at the
            // beginning of the tag.
            if (reader.matches(OPEN_TEMPLATE)) {
                Mark start = reader.mark();
                reader.advance(OPEN_TEMPLATE.length());

                Hashtable attrs = reader.parseTagAttributes();
                // Checks the parsed attributes against `validAttributes`, using "template" as the
                // tag name in messages.
                FwUtil.checkAttributes("template", attrs, validAttributes, start);

                reader.skipSpaces();
                // The name is checked again here, so a missing name raises a ParseException at the
                // current position.
                String templateName = (String)attrs.get(_name);
                if (templateName == null)
                    throw new ParseException(reader.mark(), "Unknow template name for <fw:template />, '" + _name + "' attribute is required.");

                // Two endings are accepted. With "/>" the whole tag is consumed. With ">" only
                // that character is consumed, and whatever follows stays in the reader for later
                // parsing. Any other ending raises a ParseException.
                if (reader.matches(CLOSE_TEMPLATE)) {
                    // The token type is FW_EXTENSION and the value is TEMPLATE_TYPE, which
                    // `handle` compares against. All tag attributes are copied into the token so
                    // that `handle` can read them by name.
                    PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, TEMPLATE_TYPE);
                    token.putAll(attrs);
                    tokens.addElement(token);
                    reader.advance(CLOSE_TEMPLATE.length());
                    return true;
                }
                else if (reader.matches(CLOSE_TEMPLATE2)) {
                    reader.advance(CLOSE_TEMPLATE2.length());
                    PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, TEMPLATE_TYPE);
                    token.putAll(attrs);
                    tokens.addElement(token);
                    return true;
                }
                else
                    throw new ParseException(reader.mark(), "unterminated fw:page tag");
            }
            else
                return false;
        }

        @Override
        public boolean handle(PageToken token, PrintWriter out, SessionObj session, String pagePrefix, String pageServletURI) {
            // Returns true for every template token, even when the name is missing or no page is
            // found, so dispatch stops here and nothing is printed in those cases.
            if (token.value.equalsIgnoreCase(TEMPLATE_TYPE)) {
                String name = (String)token.get(_name);
                if (name != null) {
                    String path = (String)token.get(_path);
                    String suffix = (String)token.get(_suffix);
                    // The suffix keys are resolved at render time against the current session, so
                    // one parsed token can render different variants for different users.
                    name = getTempalteName(session, pagePrefix, name, suffix);                    
                    Page page = null;
                    // With a path, the page is loaded through `includePage` with the current
                    // locale string. Without a path, it comes from `getPage` with the session.
                    if (path != null) {
                        String lang = PageManager.getCurrentLocale(session).toString();
                        page = PageManager.includePage(name, path, lang);
                    }
                    else {
                        page = PageManager.getPage(name, session);
                    }
                    String isInlineStr = (String)token.get(_isInline);
                    // Only the exact, case-sensitive string "true" turns inline mode on here,
                    // unlike useTemplate, which only checks whether the attribute is present.
                    boolean isInline = ((isInlineStr != null) && isInlineStr.equals("true"));
                    String triggerName = (String)token.get("tg");
                    if (page != null) {                    	
                        if (isInline) {
                            // When no trigger name is given, an inline render uses the last
                            // segment of pagePrefix. For example, "main.body" gives "body", and
                            // "main", which has no dot, gives "main".
                            if (triggerName == null) {     
                            	int parentIdx = pagePrefix.lastIndexOf('.');
                                String parentName = parentIdx == -1 ? pagePrefix : pagePrefix.substring(parentIdx + 1);
                                triggerName = parentName;
                            }
                            // An inline render reuses the caller's prefix, so the template sees
                            // the same page-scoped values. A nested render runs under pagePrefix +
                            // "." + the resolved name, for example "main.header-en".
                            page.print(out, session, pagePrefix, pageServletURI, triggerName);
                        }
                        else {
                            page.print(out, session, pagePrefix + "." + name, pageServletURI, triggerName);
                        }
                    }
                }
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Handles `<fw:setTemplate>`. It records a resolved template name, and optionally a path, in
     * page scope under a variable name, so that a later `<fw:useTemplate var=...>` under the same
     * prefix can render it.
     */
    final static class SetTemplate implements CoreElement {
        private static final String SET_TEMPLATE_TYPE = "SET_TEMPLATE";

        private static final String OPEN_TAG = "<fw:setTemplate";
        private static final String CLOSE_TAG = "/>";
        private static final String CLOSE_TAG2 = ">";
        private static final String CLOSE_TAG3 = "</fw:setTemplate>";

        private static final String _name = "name";
        private static final String _toVar = "toVar";
        private static final String _path = "path";
        private static final String _suffix = "suffix";

        /**
         * name and toVar are required by the checks in accept and handle. path and suffix are
         * optional.
         */
        private static final FwUtil.ValidAttribute[] validAttributes = {
            new FwUtil.ValidAttribute(_name, true),
            new FwUtil.ValidAttribute(_toVar, true),
            new FwUtil.ValidAttribute(_path),
            new FwUtil.ValidAttribute(_suffix),
            };

        @Override
        public boolean accept(FwReader reader, Vector tokens) throws ParseException {
            if (reader.matches(OPEN_TAG)) {
                Mark start = reader.mark();
                reader.advance(OPEN_TAG.length());

                Hashtable attrs = reader.parseTagAttributes();
                FwUtil.checkAttributes("setTemplate", attrs, validAttributes, start);

                reader.skipSpaces();
                String templateName = (String)attrs.get(_name);
                if (templateName == null)
                    throw new ParseException(reader.mark(), "Unknow template name for <fw:setTemplate />, '" + _name + "' attribute is required.");

                // The endings are handled as in Template: "/>" consumes the whole tag, ">"
                // consumes one character, and anything else raises a ParseException.
                if (reader.matches(CLOSE_TAG)) {
                    PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, SET_TEMPLATE_TYPE);
                    token.putAll(attrs);
                    tokens.addElement(token);
                    reader.advance(CLOSE_TAG.length());
                    return true;
                }
                else if (reader.matches(CLOSE_TAG2)) {
                    reader.advance(CLOSE_TAG2.length());
                    PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, SET_TEMPLATE_TYPE);
                    token.putAll(attrs);
                    tokens.addElement(token);
                    return true;
                }
                else
                    throw new ParseException(reader.mark(), "unterminated fw:page tag");
            }
            else
                return false;
        }

        @Override
        public boolean handle(PageToken token, PrintWriter out, SessionObj session, String pagePrefix, String pageServletURI) {
            if (token.value.equalsIgnoreCase(SET_TEMPLATE_TYPE)) {
                String tmplName = (String)token.get(_name);
                String toVar = (String)token.get(_toVar);
                // The suffix is resolved here, when the tag is rendered, so the stored name is
                // already the final variant. For example, pagePrefix "main", toVar "content" and
                // name "list" store "list" under "main.fw_content".
                if (tmplName != null && toVar != null) {
                    String suffix = (String)token.get(_suffix);
                    tmplName = getTempalteName(session, pagePrefix, tmplName, suffix);
                    session.setPageSessionValue(pagePrefix + ".fw_" + toVar, tmplName);
                }
                String path = (String)token.get(_path);
                // The path goes under a parallel key, "...fw_path_" + toVar, and its presence
                // makes useTemplate load the page through `includePage`.
                if (path != null) {
                    session.setPageSessionValue(pagePrefix + ".fw_path_" + toVar, path);
                }
                
                return true;
            }
            else
                return false;
        }
    }
    
    /**
     * Handles `<fw:useTemplate var=...>`. It renders the template whose name and path an earlier
     * setTemplate stored under the same variable and prefix.
     */
    final static class UseTemplate implements CoreElement {    
        private static final String USE_TEMPLATE_TYPE = "USE_TEMPLATE";

        private static final String OPEN_TAG = "<fw:useTemplate";
        private static final String CLOSE_TAG = "/>";
        private static final String CLOSE_TAG2 = ">";
        private static final String CLOSE_TAG3 = "</fw:useTemplate>";

        private static final String _var = "var";
        private static final String _isInline = "isInline";
        
        private static final FwUtil.ValidAttribute[] validAttributes = {
            new FwUtil.ValidAttribute(_var, true),
            new FwUtil.ValidAttribute(_isInline),
            };

        @Override
        public boolean accept(FwReader reader, Vector tokens) throws ParseException {
            if (reader.matches(OPEN_TAG)) {
                Mark start = reader.mark();
                reader.advance(OPEN_TAG.length());

                Hashtable attrs = reader.parseTagAttributes();
                FwUtil.checkAttributes("useTemplate", attrs, validAttributes, start);

                reader.skipSpaces();
                String varName = (String)attrs.get(_var);
                if (varName == null)
                    throw new ParseException(reader.mark(), "No variable in <fw:UseTemplate />, '" + _var + "' attribute is required.");

                // The endings are handled as in Template: "/>" consumes the whole tag, ">"
                // consumes one character, and anything else raises a ParseException.
                if (reader.matches(CLOSE_TAG)) {
                    PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, USE_TEMPLATE_TYPE);
                    token.putAll(attrs);
                    tokens.addElement(token);
                    reader.advance(CLOSE_TAG.length());
                    return true;
                }
                else if (reader.matches(CLOSE_TAG2)) {
                    reader.advance(CLOSE_TAG2.length());
                    PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, USE_TEMPLATE_TYPE);
                    token.putAll(attrs);
                    tokens.addElement(token);
                    return true;
                }
                else
                    throw new ParseException(reader.mark(), "unterminated fw:page tag");
            }
            else
                return false;
        }

        @Override
        public boolean handle(PageToken token, PrintWriter out, SessionObj session, String pagePrefix, String pageServletURI) {
            if (token.value.equalsIgnoreCase(USE_TEMPLATE_TYPE)) {
                String var = (String)token.get(_var);
                if (var != null) {
                    Page page = null;
                    // Both keys are built from the current pagePrefix, so setTemplate must have
                    // run under the same prefix for the lookup to find them.
                    String templateName = (String)session.getPageSessionValue(pagePrefix + ".fw_" + var);
                    String path = (String)session.getPageSessionValue(pagePrefix + ".fw_path_" + var);
                    if (path != null) {
                        String lang = PageManager.getCurrentLocale(session).toString();
                        page = PageManager.includePage(templateName, path, lang);
                    }
                    else {
                        page = PageManager.getPage(templateName, session);
                    }
                    // Any value of isInline, including "false", turns inline mode on, because only
                    // presence is tested.
                    boolean isInline = (token.get(_isInline) != null);
                    String triggerName = (String)token.get("tg");
                    if (page != null) {                    	
                        // The trigger default and the choice of prefix are the same as in
                        // Template, except that a nested render uses the stored, already-suffixed
                        // template name as its last segment.
                        if (isInline) {
                            if (triggerName == null) {                                 	
                            	int parentIdx = pagePrefix.lastIndexOf('.');
                                String parentName = parentIdx == -1 ? pagePrefix : pagePrefix.substring(parentIdx + 1);
                                triggerName = parentName;
                            }
                            page.print(out, session, pagePrefix, pageServletURI, triggerName);
                        }
                        else {
                            page.print(out, session, pagePrefix + "." + templateName, pageServletURI, triggerName);
                        }                    }
                }
                return true;
            }
            else
                return false;
        }
    }
       
    /**
     * Handles `<fw:param>`. It stores a value, taken from an attribute, from the tag body or
     * copied from another key, into one of four session scopes when rendered.
     */
    final static class Param implements CoreElement {
        private static final String PARAM_TYPE = "PARAM";

        private static final String OPEN_PARAM = "<fw:param";
        private static final String CLOSE_PARAM = "/>";
        private static final String CLOSE_PARAM2 = ">";
        private static final String CLOSE_PARAM3 = "</fw:param>";

        private static final FwUtil.ValidAttribute[] validAttributes = {
            new FwUtil.ValidAttribute("name", true),
            new FwUtil.ValidAttribute("scope", true),
            new FwUtil.ValidAttribute("copyFrom"),
            new FwUtil.ValidAttribute("value"),
            new FwUtil.ValidAttribute("pagePrefix"),
            new FwUtil.ValidAttribute("i18n"),
            };

        /**
         * retrieve the parameters and store into a DS.
         */
        @Override
        public boolean accept(FwReader reader, Vector tokens) throws ParseException {
            // Two forms are accepted. With "/>", copyFrom or value is required. With ">", the body
            // up to "</fw:param>" becomes the value unless copyFrom is set.
            if (reader.matches(OPEN_PARAM)) {
                Mark start = reader.mark();
                reader.advance(OPEN_PARAM.length());
                
                Hashtable attrs = reader.parseTagAttributes();
                FwUtil.checkAttributes("param", attrs, validAttributes, start);

                reader.skipSpaces();
                if (reader.matches(CLOSE_PARAM)) {
                    String fromAttr = (String)attrs.get("copyFrom");
                    String valueAttr = (String)attrs.get("value");
                    // An empty tag with neither source is rejected at parse time, so `handle`
                    // never sees a self-closing param without a value source.
                    if ((fromAttr == null) && (valueAttr == null)) {
                        String nameAttr = (String)attrs.get("name");
                        throw new ParseException(reader.mark(), "<fw:param name=\"" + nameAttr + "\" is an emply tag, \"value\" attribute is required.");
                    }

                    PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, PARAM_TYPE);
                    token.putAll(attrs);
                    tokens.addElement(token);
                    reader.advance(CLOSE_PARAM.length());
                    return true;
                }
                else if (reader.matches(CLOSE_PARAM2)) {
                    String fromAttr = (String)attrs.get("copyFrom");
                    // When copyFrom is absent and a value attribute is also present, a warning
                    // goes to stderr, and the body replaces that attribute below.
                    if (fromAttr == null) {
                        String valueAttr = (String)attrs.get("value");
                        if (valueAttr != null) {
                            String nameAttr = (String)attrs.get("name");
                            System.err.println("<fw:param name=\"" + nameAttr + "\" is not an empty tag, the value in \"value\" attribute will be replaced by the body of the tag.");
                        }
                    }

                    reader.advance(CLOSE_PARAM2.length());
                    // The characters between these two marks form the body text.
                    Mark startBody = reader.mark();
                    Mark endBody = reader.skipUntil(CLOSE_PARAM3);

                    PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, PARAM_TYPE);
                    token.putAll(attrs);
                    // With copyFrom present the body is read past but not kept, and copyFrom takes
                    // effect at render time.
                    if (fromAttr == null) {
                        String body = new String(reader.getChars(startBody, endBody));
                        //replace the attribute value
                        token.put("value", body);                        
                    }
                    // An unterminated tag raises a ParseException that names the parameter, which
                    // helps find it in a large template.
                    tokens.addElement(token);
                    return true;
                }
                else {
                    String nameAttr = (String)attrs.get("name");
                    throw new ParseException(reader.mark(), "unterminated <fw:param name=\"" + nameAttr + "\" tag");
                }
            }
            else
                return false;
        }
       
        @Override
        public boolean handle(PageToken token, PrintWriter out, SessionObj session, String pagePrefix, String pageServletURI) {
            // copyFrom overrides value. It is resolved at render time through `getSuffixValue`,
            // searching page scope, then user, then global. A missing result becomes "", so an
            // empty string is stored rather than nothing.
            if (token.value.equalsIgnoreCase(PARAM_TYPE)) {
                String paramName = (String)token.get("name");
                String paramScope = (String)token.get("scope");
                String paramFrom = (String)token.get("copyFrom");
                String paramValue = (String)token.get("value");
                String customPrefix = (String)token.get("pagePrefix");
                
                if (paramName != null) {
                    if (paramFrom != null) {
                        paramValue = getSuffixValue(session, pagePrefix, paramFrom);
                    }
                    if (paramValue == null) paramValue = "";

                    // scope must be non-null here, and the match ignores case. A scope that
                    // matches none of the four names stores nothing but still returns true.
                    if (paramScope.equalsIgnoreCase("local")) {
                        session.setLocalValue(paramName, paramValue);
                    }
                    else if (paramScope.equalsIgnoreCase("page")) {
                        StringBuffer paramBuf = new StringBuffer();
                        // The page-scope key uses the pagePrefix attribute when it is non-empty,
                        // and the current prefix otherwise. For example, with pagePrefix
                        // "main.body" and name "title" the key is "main.body.title", while
                        // pagePrefix="main" gives "main.title". This lets a nested page write into
                        // an enclosing page's scope.
                        if (customPrefix == null || customPrefix.length() == 0) {
                            paramBuf.append(pagePrefix);
                        } else {
                            paramBuf.append(customPrefix);
                        }
                        paramBuf.append(".");
                        paramBuf.append(paramName);
                        session.setPageSessionValue(paramBuf.toString(), paramValue);
                    }
                    else if (paramScope.equalsIgnoreCase("user")) {
                        session.setUserSessionValue(paramName, paramValue);
                    }
                    else if (paramScope.equalsIgnoreCase("global")) {
                        session.setGlobalSessionValue(paramName, paramValue);
                    }
                }
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Handles `<fw:js>`, whose body lists script files. It emits script tags in the style selected
     * by the loader mode, and it listens for property changes so that the mode can switch at
     * runtime.
     */
    public final static class JS implements CoreElement ,PropertyListener{
		public static final String JS_TYPE = "JS";
		private static final String OPEN_JS = "<fw:js";
		private static final String CLOSE_JS = "/>";
		private static final String CLOSE_JS2 = ">";
		private static final String CLOSE_JS3 = "</fw:js>";

		/**
		 * Current loader mode, read from the JS_LOADER_MODE property with "SCRIPT" as the default
		 * and updated by `propertyChanged`. `handle` acts on "SCRIPT", "COMPLIE" and "JSLOADER".
		 * Any other value emits nothing unless the single-file or session override applies.
		 */
		public static String jsloader_mode = PropertyManager.getString(
				"JS_LOADER_MODE", "SCRIPT");//modes -> SCRIPT,JSLOADER,COMPLIE
		/**
		 * Global session key. When its value is "Y", debug mode is passed to QueryInfo.
		 */
		public static final String isDebugJSloaderSTR = "isDebugJSloader";
		/**
		 * Global session key. When its value is "SCRIPT", plain script tags are forced for that
		 * session whatever the global mode is.
		 */
		public static final String isJSloaderScriptModeSTR = "isJSloaderScriptMode";
		
		/**
		 * Locator instances cached by class name, so each locator class is instantiated once and
		 * reused by every js tag that names it.
		 */
		private static HashMap<String, JSLoator> classes = new HashMap<String, JSLoator>();
		
		private static JS _instance = null;
		static{
			// The listener is a separate instance from the one in coreElements. It writes the
			// static mode field, so both instances see the change.
			_instance = new JS();
			PropertyManager.addPropertyListener(_instance, "JS_LOADER_MODE");
        }	
		
		public void propertyChanged(String key, String value) {
			if (key.equals("JS_LOADER_MODE"))
				jsloader_mode = value;
		}

		/**
		 * No attribute check is made here, so any attributes go into the token. Only the form with
		 * a body, opened by ">", produces a token.
		 */
		public boolean accept(FwReader reader, Vector tokens)
				throws ParseException {
			if (reader.matches(OPEN_JS)) {
				reader.mark();
				reader.advance(OPEN_JS.length());
				Hashtable attrs = reader.parseTagAttributes();
				reader.skipSpaces();
				if (reader.matches(CLOSE_JS2)) {
					reader.advance(CLOSE_JS2.length());
					Mark startBody = reader.mark();
					Mark endBody = reader.skipUntil(CLOSE_JS3);

					String body = new String(reader.getChars(startBody,
							endBody));

					// A body with only whitespace raises a ParseException, because there would be
					// no files to load.
					if (None.isBlank(body))
						throw new ParseException(reader.mark(),
								"<fw:js an emply tag, boday is required.");

					PageTokenWithParams token = new PageTokenWithParams(
							PageToken.FW_EXTENSION, JS_TYPE);
					token.putAll(attrs);

					String locatorSTR = (String) attrs.get("locator");
					// The locator attribute names a class that is loaded by reflection with its
					// no-argument constructor and must implement JSLoator. Any failure while
					// loading or creating it raises a ParseException that names the class.
					JSLoator loator = (JSLoator) classes.get(locatorSTR);
					
					if (None.isNonBlank(locatorSTR) && loator == null ) {					
					try {
						Class locatorclass = Class.forName(locatorSTR);
						loator = (JSLoator) locatorclass.newInstance();
						if (loator == null) {
							throw new ParseException(reader.mark(),
									"init class instance issue.class name:"
											+ locatorSTR);
						} else
							classes.put(locatorSTR, loator);
					} catch (Exception e) {
						throw new ParseException(reader.mark(),
								"init class instance issue.class name:"
										+ locatorSTR);
					}
					}
					// The locator is kept in the token, and its module name is read once here at
					// parse time.
					if (loator != null)
						token.put("javaloator", loator);

					String[] srcs = splitFiles(body);
					
					
					String module = loator == null ? "" : loator.getModuel();
					// The token is added only when the body yields at least one file name.
					// Otherwise the tag is consumed and produces no output.
					if (!None.isEmpty(srcs)) {
						token.put("srcs", srcs);
						token.put("module", module);
						tokens.addElement(token);
					}

				}
				return true;
			} else
				return false;
		}

		/**
		 * Splits the body on "\n" and then on ",", and drops blank pieces. Pieces are not trimmed.
		 * For example, "a.js, b.js\n\nc.js" gives ["a.js", " b.js", "c.js"].
		 */
		private String[] splitFiles(String str) {
			String[] lines = str.split("\n");
			List list = new ArrayList();
			if (!None.isEmpty(lines)) {
				for (int i = 0; i < lines.length; i++) {
					if (!None.isBlank(lines[i])) {
						String[] parts = lines[i].split(",");
						if (!None.isEmpty(parts)) {
							for (int k = 0; k < parts.length; k++) {
								if (!None.isBlank(parts[k]))
									list.add(parts[k]);
							}
						}
					}
				}
			}
			String[] ret = new String[list.size()];
			list.toArray(ret);
			return ret;
		}

		@SuppressWarnings("static-access")
		public boolean handle(PageToken token, PrintWriter out,
                SessionObj session, String pagePrefix, String pageServletURI) {
            if (token.value.equalsIgnoreCase(JS_TYPE)) {
    			// The locale string and the session debug flag are combined with the files into a
    			// QueryInfo. Its file list decides the output.
    			String gsLang = PageManager.getCurrentLocale(session).toString();
    			boolean isDebugJSloader = "Y".equals((String) session.getGlobalSessionValue(isDebugJSloaderSTR));
    			
    			String [] srcs = (String[]) token.get("srcs");
    			String module = (String) token.get("module");

    			QueryInfo query = null;
    			// A non-blank module selects the QueryInfo constructor that takes the module. A
    			// tag without a locator carries "" and uses the other constructor.
    			if (None.isNonBlank(module)) {
    				query = new QueryInfo(module, gsLang, isDebugJSloader, srcs);
    			} else {
    				query = new QueryInfo(gsLang, isDebugJSloader, srcs);
    			}
    			
    			String[] files = query.getFiles();
    			// A query that resolves to exactly one file is always written as a plain script
    			// tag, whatever the mode.
    			boolean isonefile = (files != null && files.length ==1);
    			
    			// The checks come in a set order: global mode SCRIPT, then the per-session
    			// override, then the single file. Each of these writes one script tag per file, in
    			// list order.
    			if (jsloader_mode.equals("SCRIPT") || ("SCRIPT").equals(session.getGlobalSessionValue(isJSloaderScriptModeSTR)) || isonefile) {
    				for (String jspath : files)
    					out.print("<SCRIPT type=\"text/javascript\" src=\"" + jspath + "\"></SCRIPT>");
    				
    			} else if (jsloader_mode.equals("COMPLIE")) {
    				// The COMPLIE mode refreshes the files of the query before asking for the
    				// compiled script URL, so the URL refers to current content.
    				JSFileManager.refreshJS(query);
    				String jsspath = JSFileManager.getScriptSRCComplie(query);
    				out.print("<SCRIPT type=\"text/javascript\" src=\"" + jsspath
    									+ "\"></SCRIPT>");
    			} else if (jsloader_mode.equals("JSLOADER")) {
    				// The JSLOADER mode emits one script tag whose src comes from
    				// `JSFileManager.getScriptSRC` for the whole query.
    				String jspath = JSFileManager.getScriptSRC(query);
    				out.print("<SCRIPT type=\"text/javascript\" src=\"" + jspath
    									+ "\"></SCRIPT>");
    			}

    			return true;
            }

			return false;
		}//handle
	} 
    
    /**
     * Handles `<fw:debug mode=... scope=... className=...>`. It dumps session contents, with
     * serialized sizes, either as visible HTML or inside HTML comments.
     */
    final static class Debug implements CoreElement {
        private static final String DEBUG_TYPE = "DEBUG";

        private static final String OPEN_DEBUG = "<fw:debug";
        private static final String CLOSE_DEBUG = "/>";

        private static final FwUtil.ValidAttribute[] validAttributes = {
            new FwUtil.ValidAttribute("mode", true),
            new FwUtil.ValidAttribute("scope", true),
            new FwUtil.ValidAttribute("className"),
            };

        public boolean accept(FwReader reader, Vector tokens) throws ParseException {
            if (reader.matches(OPEN_DEBUG)) {
                Mark start = reader.mark();
                reader.advance(OPEN_DEBUG.length());

                Hashtable attrs = reader.parseTagAttributes();
                FwUtil.checkAttributes("debug", attrs, validAttributes, start);

                reader.skipSpaces();
                // Only the self-closing form is accepted. Anything else after the attributes
                // raises a ParseException.
                if (reader.matches(CLOSE_DEBUG)) {
                    reader.advance(CLOSE_DEBUG.length());
                    reader.mark();

                    PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, DEBUG_TYPE);
                    token.putAll(attrs);
                    
                    //transform "className" attribute value to a array and store it.
                    String className = (String)attrs.get("className");
                    // className is split on commas and trimmed, and each entry is cut at its first
                    // '*', so that it can be matched as a prefix of the value's runtime class
                    // name. For example, "java.lang.String, org.w3c*" gives ["java.lang.String",
                    // "org.w3c"].
                    if (className != null && className.length() > 0) {
                        StringTokenizer tokenizer = new StringTokenizer(className, ",");
                        Vector list = new Vector();
                        String tmpStr = null;
                        int starPos = -1;
                        while (tokenizer.hasMoreTokens()) {
                            tmpStr = tokenizer.nextToken().trim();
                            if ((starPos = tmpStr.indexOf('*')) != -1) {
                                tmpStr = tmpStr.substring(0, starPos);                                
                            }
                            list.addElement(tmpStr);
                        }
                        int vSize = list.size();
                        String[] names = new String[vSize];
                        for (int i = 0; i < vSize; i++) {
                            names[i] = (String)list.elementAt(i);
                        }
                        token.put("className", names);
                    }                    
                    tokens.addElement(token);
                    return true;
                }
                else
                    throw new ParseException(reader.mark(), "unterminated debug tag");
            }
            else
                return false;
        }

        @Override
        public boolean handle(PageToken token, PrintWriter out, SessionObj session, String pagePrefix, String pageServletURI) {
            if (token.value.equalsIgnoreCase(DEBUG_TYPE)) {
                String mode = (String)token.get("mode");
                String scope = (String)token.get("scope");
                String[] className = (String[])token.get("className");
                // mode "off" prints nothing, and "background" writes everything inside HTML
                // comments. Any other mode writes visible HTML. Because mode and scope are
                // required here, a missing attribute would throw NullPointerException.
                if (mode.equalsIgnoreCase("off")) {
                    //don't print anything out
                    return true;
                }
                boolean debugInBG = false;
                if (mode.equalsIgnoreCase("background")) {
                    debugInBG = true;
                }
                KeyValuePair[] kvPairs = null;               
                // scope "all" first prints the serialized size of the whole session, then the
                // global, user, page and local scopes in that order. An unknown scope prints
                // nothing.
                if (scope.equalsIgnoreCase("all")) {
                    if (debugInBG) {
                        out.println("<!-- (debug) total session size " + calculateObjectSize(session) + " bytes -->");
                    } else {
                        out.println("<BR><BR><B>(debug) total session size " + calculateObjectSize(session) + " bytes </B><BR>");
                    }
                    kvPairs = session.getGlobalKVPairs();                    
                    printKVPairs("Global", out, kvPairs, className, debugInBG);
                    kvPairs = session.getUserKVPairs();
                    printKVPairs("User", out, kvPairs, className, debugInBG);
                    kvPairs = session.getPageKVPairs();
                    printKVPairs("Page", out, kvPairs, className, debugInBG);
                    kvPairs = session.getSamePageKVPairs();
                    printKVPairs("Local/Same Page", out, kvPairs, className, debugInBG);
                } else if (scope.equalsIgnoreCase("global")) {            
                    kvPairs = session.getGlobalKVPairs();
                    printKVPairs("Global", out, kvPairs, className, debugInBG);
                } else if (scope.equalsIgnoreCase("user")) {
                    kvPairs = session.getUserKVPairs();
                    printKVPairs("User", out, kvPairs, className, debugInBG);
                } else if (scope.equalsIgnoreCase("page")) {
                    kvPairs = session.getPageKVPairs();
                    printKVPairs("Page", out, kvPairs, className, debugInBG);
                } else if (scope.equalsIgnoreCase("local")) {
                    kvPairs = session.getSamePageKVPairs();
                    printKVPairs("Local/Same Page", out, kvPairs, className, debugInBG);
                }
                return true;
            }
            else
                return false;
        }

        /**
         * Prints a header for the scope, then each pair. With a class filter, a pair is printed
         * once for each prefix that its value's class name matches, so overlapping prefixes print
         * it more than once.
         */
        private void printKVPairs(String scope, PrintWriter out, KeyValuePair[] kvPairs, String[] className, boolean debugInBG) {
            String key = null;
            Object value = null;
            if (debugInBG) {
                out.println("\n<!-- (debug) ---- " + scope + " session -->");
            } else {
                out.println("<BR><BR><B>(debug) <I>--- " + scope + " session ---</I></B>");
            }
            for (int i = 0; i < kvPairs.length; i++){
                key = kvPairs[i].getKey().toString();
                value = kvPairs[i].getValue();
                if (className != null && className.length > 0) {
                    for (int j = 0; j < className.length; j++) {
                        String clazzName = value.getClass().getName();
                        if (clazzName.startsWith(className[j])) {
                            printSessionItem(debugInBG, out, key, value);
                        }
                    }
                } else {
                    printSessionItem(debugInBG, out, key, value);
                }
            }
        }
        
        /**
         * In background mode each item is one HTML comment. Otherwise DOM nodes are serialized and
         * escaped, Strings are escaped, and other values are printed through `toString`.
         */
        private void printSessionItem(boolean debugInBG, PrintWriter out, String key, Object value) {
            if (debugInBG) {
            	out.println("<!-- (debug) " + key + "=" + value + " (" + calculateObjectSize(value) + " bytes) -->");
            } else {
            	if (value instanceof Node) {
                    out.println("<BR>(debug) " + key + " (" + calculateObjectSize(value) + " bytes) (DOM) :<BR>");
                    out.println("<DIV style='padding-left:2em'>");
                    Class valueClass = value.getClass();
                    String castName = valueClass.getName();
                    out.println("class : " + castName + "<BR><TT style='color:blue'>");
                    try {
                        // The serializer is chosen by substring in the runtime class name, not by
                        // interface. A Node whose class name contains neither "Document" nor
                        // "Element" gets a placeholder line.
                        if (castName.indexOf("Document") > 0) {
                            Properties p = new Properties();
                            p.put("encoding", "UTF-8");
                            p.put("indent", "yes");
                            java.io.StringWriter sw = new java.io.StringWriter();
                            DOMUtil.writeDoc((Document)value, sw, p);
                            String s = sw.getBuffer().toString();
                            // Angle brackets are converted so that the XML shows as text in the
                            // page, and line breaks become `<BR>`.
                            s = StringUtil.angleBracket2Symbol(s);
                            out.println(HtmlString.replaceLineBreakWith(s, "<BR>"));                            
                        }
                        else if (castName.indexOf("Element") > 0) {
                            Properties p = new Properties();
                            p.put("encoding", "UTF-8");
                            p.put("indent", "yes");
                            StringWriter sw = new StringWriter();                            
                            // A transformer created without a stylesheet copies the element
                            // unchanged. The output properties ask for UTF-8 and indenting.
                            TransformerFactory tFactory = TransformerFactory.newInstance();
                            Transformer transformer = tFactory.newTransformer();
                            transformer.setOutputProperties(p);
                            StreamResult result = new StreamResult(sw); 
                            DOMSource source = new DOMSource((Node)value);
                            transformer.transform(source, result);
                            String s = sw.getBuffer().toString();
                            s = StringUtil.angleBracket2Symbol(s);
                            out.println(HtmlString.replaceLineBreakWith(s, "<BR>"));                            
                        }
                        else {
                            out.println("Don't know how to print out.");
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    out.println("</TT></DIV>");                    
                }
                else if (value instanceof String) { 
                    out.println("<BR>(debug) " + key + " (" + calculateObjectSize(value) + " bytes) (String) : ");
                    out.println("<TT style='color:blue'>" + StringUtil.angleBracket2Symbol((String)value) + "</TT>");
                }
                else {
                    out.println("<BR>(debug) " + key + " (" + calculateObjectSize(value) + " bytes) : "
                            + "<TT style='color:blue'>" + value + "</TT>");
                }
            }
        }
        
        /**
         * Measures the size as the number of bytes of Java serialization output, stream header
         * included. A value that cannot be serialized is logged and reported as -1, and this also
         * applies to the whole session in the "all" scope.
         */
        private final int calculateObjectSize(Object object){
            java.io.ByteArrayOutputStream out = null;
            try {
                out = new java.io.ByteArrayOutputStream();
                java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(out);
                oos.writeObject(object);
                return out.size();
            } catch(Exception e) {
                e.printStackTrace();
                return -1;
            } finally {
                try {
                    out.close();
                } catch(Exception e) {
                }
            }
        }        
    }
    
    
	
	/**
	 * Handles `<fw:xjson>`. It prints a JSON object from page scope, or a sub-part of it, or binds
	 * that part or fixed-size slices of one of its arrays to a variable while rendering the tag
	 * body once for each.
	 */
	final static class JSON implements CoreElement {
		private static final String VAR_MAP = "varMap";
		private static final String PAGINATION = "pagination";
		private static final String TO_VAR = "toVar";
		private static final String JSON_TYPE = "JSON";
		private static final String KEY = "key";

		private static final String OPEN_JSON = "<fw:xjson";
		private static final String CLOSE_JSON = ">";
		private static final String CLOSE_JSON2 = "</fw:xjson>";
		
		/**
		 * varMap is required by the check in accept. toVar, key and pagination are optional.
		 */
		private static final FwUtil.ValidAttribute[] validAttributes =
			{ new FwUtil.ValidAttribute(VAR_MAP, true),
			  new FwUtil.ValidAttribute(TO_VAR),
			  new FwUtil.ValidAttribute(KEY),
			  new FwUtil.ValidAttribute(PAGINATION),
			
		};

		private static final String DOT = ".";

		//1. Parse <fw:xjson varMap="..."> tag
		public boolean accept(FwReader reader, Vector tokens) throws ParseException {
			// Only the form with a body and a closing tag is accepted. The body is parsed as a
			// template only when it will be rendered.
			if (reader.matches(OPEN_JSON)) {
				Mark start = reader.mark();
				reader.advance(OPEN_JSON.length());

				Hashtable attrs = reader.parseTagAttributes();
				FwUtil.checkAttributes("xjson", attrs, validAttributes, start);

				reader.skipSpaces();
				if (!reader.matches(CLOSE_JSON))
					throw new ParseException(reader.mark(), "unterminated xsl tag");

				reader.advance(CLOSE_JSON.length());
				Mark startBody = reader.mark();
				Mark endBodyPlusEndTag = reader.skipUntil(CLOSE_JSON2);

				PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, JSON_TYPE);
				token.putAll(attrs);

				String varMap = (String)attrs.get(VAR_MAP);
				if (varMap == null)
					throw new ParseException(reader.mark(), "'src' attribute is required.");

				String pagination = (String)token.get(PAGINATION);
				String toVar = (String)token.get(TO_VAR);
				
				
				String body = new String(reader.getChars(startBody, endBodyPlusEndTag));
				// The body is parsed into a Page named "jsonbody" only when pagination or toVar is
				// set, and a blank body is rejected in that case. Without either attribute the
				// body text is discarded.
				if (None.isNonBlank(pagination) || None.isNonBlank(toVar)) { 
					if (None.isBlank(body))
						throw new ParseException(reader.mark(), "'"+ PAGINATION + "' attribute is not null, "
								+ "'tag body' and '" + TO_VAR +"' must not null.");			
					if (!None.isBlank(body)) {
				    Page page = PageParser.parseTemplate("jsonbody", body);
					token.put("body", page);
					}
				}
				
				token.put(VAR_MAP, varMap);

				tokens.addElement(token);
				return true;
			}
			else
				return false;
		}


		//2. Handle the <fw:xjson> for the JSON output.
		@SuppressWarnings("cast")
		public boolean handle(PageToken token, PrintWriter out, SessionObj session,
				String pagePrefix, String pageServletURI)  {
			// The value at pagePrefix + "." + varMap must be a JSONObject, or the cast throws.
			// When it is absent, nothing is printed and true is returned.
			if (token.value.equalsIgnoreCase(JSON_TYPE)) { 
				
				 String varMap = (String) token.get(VAR_MAP);
				 String pagination = (String) token.get(PAGINATION);
				 String toVar = (String) token.get(TO_VAR);
				 String keyStr = (String) token.get(KEY);
				 
				 Page body = (Page) token.get("body");			 
				 
                 JSONObject jsonobject = (JSONObject) session.getPageSessionValue(pagePrefix + DOT + varMap);				
			     // Fixed slice size for pagination: each body render sees at most two array
			     // elements.
			     int pagesize = 2;
			try {
			 	 if (jsonobject != null) {
					 if (None.isNonBlank(pagination)) { 
					 
					 String [] keys = null;
					 // key is a dotted path into the object, so "data.items" becomes ["data",
					 // "items"]. Without key, `getJSONArrayKEY` chooses the array key, and a null
					 // result skips pagination silently.
					 if (None.isNonBlank(keyStr)) {
						 keys = keyStr.split("\\" +
								   DOT);
					 }
					 else { 
						String _key = JSONArrayPagination.getJSONArrayKEY(jsonobject);
					 	if (_key != null)
					 	keys=new String[]{_key};
					 }
					
					if (!None.isEmpty(keys)) {
					JSONArray array = JSONArrayPagination.getJSONArray(jsonobject, keys);					
					  if (array != null && array.length() > 0) { 
						  // For an array of 5 elements, i takes the values 0, 2 and 4, so the body
						  // renders three times. Each pass binds the slice text to toVar, renders
						  // the body, then clears toVar so that the value is visible only during
						  // that render.
						  for (int i = 0; i < array.length(); i += pagesize) {
							  String jsonStr = JSONArrayPagination.toString(array, i, i + pagesize, keys);
							  session.setPageSessionValue(pagePrefix + DOT + toVar,jsonStr);
							  body.print(out, session, pagePrefix, null, null);
							  session.setPageSessionValue(pagePrefix + DOT + toVar, null);						  
							}
					  	}
					    } //!empty(keys)
					  }//PAGINATION
					else if (None.isNonBlank(keyStr)) { 					
						String [] keys = null;
						 if (None.isNonBlank(keyStr)) {
							 keys = keyStr.split("\\" +
									   DOT);
						 }						
						 if (!None.isEmpty(keys)) { 
						 Object jobject = JSONArrayPagination.getJSONObj(jsonobject, keys);
				  	         if (jobject != null) { 
				  	        	 String jsonStr = JSONArrayPagination.toString(jobject, keys);
				  	        	 // with no body, kept only for pagination or toVar, the value is printed
				  	        	 if (body == null) {
				  	        		 out.print(jsonStr);
				  	        	 } else {
								  session.setPageSessionValue(pagePrefix + DOT + toVar,jsonStr);
								  body.print(out, session, pagePrefix, null, null);
								  session.setPageSessionValue(pagePrefix + DOT + toVar, null);
				  	        	 }
				  	         }
						 }
					}
				   else out.print(jsonobject.toString(0));
 			    }
				} catch(JSONException e){ 
					 // A JSONException is logged and the tag still returns true, so any output
					 // already written stays in place.
					 e.printStackTrace();
				 }
					 return true;
				 }//token
				 return false;
				 
		}
	} //JSON

	/**
	 * Handles `<fw:xsl>`. It finds an XML value in the session by varMap and transforms it with
	 * the stylesheet named by src. The result is printed or, in xml2json mode, converted to JSON
	 * and printed or stored.
	 */
	final static class XSL implements CoreElement {
		private static final String XSL_TYPE = "XSL";
		private static final String OPEN_XSL = "<fw:xsl";
		private static final String CLOSE_XSL = ">";
		private static final String CLOSE_XSL2 = "</fw:xsl>";
		private static final String OUTPUT = "output";
		private static final String VAR_MAP = "varMap";
		private static final String VAR_TYPE = "varType";
		private static final String VAR_TYPE_DOM = "DOM";
		private static final String SRC = "src";
		private static final String TOVAR = "toVar";
		private static final String PATH = "path";
		private static final String XSL_TEMPLATE = "xslTemplate";
		private static final String TIMESTAMP = "timestamp";
		
		/**
		 * varMap and src are required by the checks in accept and handle. The other attributes are
		 * optional.
		 */
		private static final FwUtil.ValidAttribute[] validAttributes =
			{ new FwUtil.ValidAttribute(VAR_MAP, true),
			  new FwUtil.ValidAttribute(VAR_TYPE),
			  new FwUtil.ValidAttribute(TOVAR),
			  new FwUtil.ValidAttribute(SRC, true),
			  new FwUtil.ValidAttribute(OUTPUT),
			  new FwUtil.ValidAttribute(PATH),
			};

		private static final String DOT = ".";

		//1. Parse <fw:xsl src="file"> tag
		public boolean accept(FwReader reader, Vector tokens) throws ParseException {
			if (reader.matches(OPEN_XSL)) {
				Mark start = reader.mark();
				reader.advance(OPEN_XSL.length());

				Hashtable attrs = reader.parseTagAttributes();
				FwUtil.checkAttributes("xsl", attrs, validAttributes, start);

				reader.skipSpaces();
				if (!reader.matches(CLOSE_XSL))
					throw new ParseException(reader.mark(), "unterminated xsl tag");

				reader.advance(CLOSE_XSL.length());
				reader.mark();
				// The tag body is skipped and not stored, so any content between the tags has no
				// effect.
				reader.skipUntil(CLOSE_XSL2);

				PageTokenWithParams token = new PageTokenWithParams(PageToken.FW_EXTENSION, XSL_TYPE);
				token.putAll(attrs);

				String src = (String)attrs.get(SRC);
				// This check runs after the body has been skipped, so the error position points
				// past the body rather than at the tag.
				if (src == null)
					throw new ParseException(reader.mark(), "'"+SRC+"' attribute is required.");

				token.put(SRC, src);

				tokens.addElement(token);
				return true;
			}
			else
				return false;
		}


		//2. Handle the <fw:xsl> for the xml transformation.
		@SuppressWarnings("cast")
		public boolean handle(PageToken token, PrintWriter out, SessionObj session,
				String pagePrefix, String pageServletURI)  {
			if (token.value.equalsIgnoreCase(XSL_TYPE)) { 
				
				String varMap = (String)token.get(VAR_MAP);
				String varType = (String)token.get(VAR_TYPE);
				String output = (String)token.get(OUTPUT);
				String toVar = (String)token.get(TOVAR);				
				boolean useDOMInput = ((varType != null) && (varType.trim().equalsIgnoreCase(VAR_TYPE_DOM)));
				String src = (String)token.get(SRC);
				String path = (String)token.get(PATH);

				//find out the var in map
				Object obj = session.getLocalValue(varMap);
				obj = (obj == null) ? session.getPageSessionValue(pagePrefix + DOT + varMap) : obj;
				if (obj == null) {
					int idx = pagePrefix.lastIndexOf('.');
					if (idx != -1) {
						String parentPrefix = pagePrefix.substring(0, idx);
						while (true) {
							obj = session.getPageSessionValue(parentPrefix + DOT + varMap);
							if (obj != null) break;
							idx = parentPrefix.lastIndexOf('.');
							if (idx == -1) break;
							parentPrefix = parentPrefix.substring(0, idx);
						}
					}
				}
				obj = (obj == null) ? session.getUserSessionValue(varMap) : obj;
				obj = (obj == null) ? session.getGlobalSessionValue(varMap) : obj;
				// A value that is missing from every scope produces an HTML comment instead of an
				// error, and the tag counts as handled.
				if (obj == null) {
					out.print("<!-- Can't find the value of <fw:xsl varMap=\"" + varMap + "\" ...> in sessionObj -->");
					return true;
				}
				
				// This full key is used only in the error message below.
				StringBuffer fullPathVarMap = new StringBuffer();
				fullPathVarMap.append(pagePrefix);
				fullPathVarMap.append(DOT);
				fullPathVarMap.append(varMap);

				Source varMapSource = null;

				try {
					// With varType "DOM", which is trimmed and case-insensitive, the value must be
					// a Node. Otherwise it is cast to String. A mismatch in either case lands in
					// the catch and prints a comment.
					if (useDOMInput) {
						if (!(obj instanceof org.w3c.dom.Node))
							throw new Exception("varMap(" + fullPathVarMap.toString() + ") doesn't not implement org.w3c.dom.Node interface!!!"); 
						else {
							varMapSource = new javax.xml.transform.dom.DOMSource((org.w3c.dom.Node)obj);
						}
					} else {
						// Without varType="DOM" the value must be a String of XML; it is read as
						// characters, so the encoding it declares does not matter.
						String varMapStr = (String)obj;												
						varMapSource = new javax.xml.transform.stream.StreamSource(new java.io.StringReader(varMapStr));
				
					}
				} catch(Exception e) {
                    e.printStackTrace();
					out.print("<!-- Can't read the value of <fw:xsl varMap=\"" + varMap + "\" ...> as XML -->");
					return true;
				}
				
				String lang = null;
				PagePref pagePref = null;
				
				if (session != null) {
					lang = PageManager.getCurrentLocale(session).toString();
				}    

				// The language comes from the session locale. The default language is used only
				// when no locale string was obtained.
				if (lang == null) {  
		        	lang = PagePref.getDefaultLanguage();
				}
				
                pagePref = new PagePref(lang);
				pagePref.setPath(path);
		        pagePref.setLanguageMapping(lang);
		        
                
                
            	
				try {				

					XSLPage xslPage = PageManager.getXSLPage(src, pagePref);
					
					//fall back to the default language if no XSLPage was found
					if (xslPage == null) {
						//query from default lang
						String def = PagePref.getDefaultLanguage();
						pagePref = new PagePref(def); //reset
						pagePref.setPath(path);
				        pagePref.setLanguageMapping(lang);
				        xslPage = PageManager.getXSLPage(src, pagePref);				        
					}				
					
					Transformer transformer = xslPage.getStyle().newTransformer();		
					// In xml2json mode the transform result is collected as a string. A non-blank
					// toVar stores the converted JSONObject in page scope, where a later
					// `<fw:xjson varMap=...>` can read it. Without toVar the JSON text is printed.
					// Other output values stream straight to the page.
					if ("xml2json".equals(output)) {
						StringWriter sw  = new StringWriter();
						transformer.transform(varMapSource, new StreamResult(sw));
						String xml = sw.toString();
						sw.close();																				
						if (None.isNonBlank(toVar)) {							 							
							session.setPageSessionValue(pagePrefix + DOT + toVar, XML2JSON.ConvertXMLtoJSONObj(xml));
						} else {
						    String jsonStr = XML2JSON.ConvertXMLtoJSON(xml);
						    out.print(jsonStr);
						}
					}
                    else transformer.transform(varMapSource, new StreamResult(out));
				} catch(Exception e) {
					// Transformation errors are only logged. Output already streamed stays in
					// place, and the tag counts as handled.
					e.printStackTrace();
				}
				return true;
			} 
			return false;
		}
	}


    
    /**
     * The parsing method of FwExtension.
     * It reads one fw element from reader, makes a PageToken for it, and adds the PageToken to the vector.
     */
    public static void parse(FwReader reader, Vector tokens) throws ParseException {
        // handle the demarcated content
        if (reader.hasMoreInput()) {
            // Tries each handler in registration order at the current reader position, and stops
            // at the first one that consumes a tag and returns true.
            Enumeration e = coreElements.elements();
            boolean accepted = false;
            while (e.hasMoreElements()) {
                CoreElement c = (CoreElement)e.nextElement();
                reader.mark();
                if (c.accept(reader, tokens)) {
                    accepted = true;
                    break;
                }
            }
            // When no handler recognises the tag, the "<fw:" prefix is skipped and the following
            // content is reported on stderr. No token is added for it.
            if (!accepted) {
                //We do not expect that FwExtension will not accept a certain token.
                reader.skipSpaces();
                if (reader.matches("<fw:")) {
                    reader.advance(4);
                }
                System.err.println("FwExtension: Parser doesn't not accept <fw:" + reader.nextContent());
            }
        }
    }



    /**
     * Dispatches a parsed token to the first handler whose type string matches `token.value`. An
     * unmatched token is reported on stderr and produces no output.
     */
    public static void handle(PageToken token, PrintWriter out, SessionObj session, String pagePrefix, String pageServletURI) {
        boolean accepted = false;
        Enumeration e = coreElements.elements();
        while (e.hasMoreElements()) {
            CoreElement c = (CoreElement)e.nextElement();
            if (c.handle(token, out, session, pagePrefix, pageServletURI)) {
                accepted = true;
                break;
            }
        }
        if (!accepted) {
            //We do not expect that FwExtension will not accept a certain token.
            System.err.println("FwExtension: Parser doesn't have a handler for token.value = " + token.value);
        }
    }




    /**
     * Parses one extension element from the start of the string and returns the text from the
     * reader's position onward. The tokens produced are discarded, so this only measures how far
     * the element extends. `main` uses it to walk a file.
     */
    public static String parseExtFwElement(String str, String tmplName) throws Exception {
        FwReader reader = new FwReader();
        reader.loadTemplate(tmplName, str);

        Vector tokens = new Vector();
        parse(reader, tokens);
        return reader.getString(reader.mark());
    }
    
    
    /**
     * Reads the template named by the first argument, joining lines with "\r\n". It repeatedly
     * prints the text before each "<fw:" as a block, then continues with the text left after
     * parsing that element. The remainder after the last element is printed as a final block.
     */
    public static void main(String[] args) throws Exception {        
        File tmplFile = new File(args[0]);        
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(tmplFile));
        
        StringBuffer dataBuffer = new StringBuffer();
        String data;
        while ((data = in.readLine()) != null) {
            dataBuffer.append(data);
            dataBuffer.append("\r\n");            
        }
        in.close();
        String str = dataBuffer.toString();

        final String EXT_FW_HEAD = "<fw:";

        int extFwStart = -1;
        String extFwStr;
        
        while ((extFwStart = str.indexOf(EXT_FW_HEAD)) != -1) {
            if (extFwStart != 0) {            
                String blockStr = str.substring(0, extFwStart);            
                System.out.print("block:" + blockStr);
            }                
            extFwStr = str.substring(extFwStart);
            str = parseExtFwElement(extFwStr, args[0]);
        }
        
        //print out the last element
        System.out.print("block:" + str);        
    }

    /**
     * Replaces each `<fw:strip ...>body</fw:strip>` with its body minus "\n" characters, while
     * "\r" is kept. For example, "a<fw:strip>x\ny</fw:strip>\nb" becomes "axyb": the body "x\ny"
     * becomes "xy", and the "\n" after the close tag is dropped as well.
     */
    public static String strip(String s) {
        int idx = s.indexOf(OPEN_STRIP);
        if (idx == -1) return s; //quick return if no fw:strip start tag found.
        
        //hold all ready strip data
        StringBuffer sb = new StringBuffer();        
        String tmp;
        int len = CLOSE_STRIP.length();
        while (idx > -1) {            
            // idx1 is the ">" that ends the start tag, and idx2 is the first close tag in the
            // remaining text, so the body is the text between them.
            int idx1 = s.indexOf(OPEN_STRIP_END, idx + 1);
            int idx2 = s.indexOf(CLOSE_STRIP);
            tmp = s.substring(idx1 + 1, idx2);
            tmp = StringUtil.replaceString(tmp, "\n", "");
            sb.append(s.substring(0, idx)).append(tmp);            
            // One more character after the close tag is dropped (len + 1), usually the line break
            // after it, unless the close tag ends the string.
            s = s.substring(Math.min(idx2 + len + 1, s.length()));
            // Each pass shortens s to the text after the processed close tag, so the search for
            // the next start tag only covers unprocessed text.
            idx = s.indexOf(OPEN_STRIP);
        }
        // Text after the last close tag is appended unchanged.
        if (s.length() > 0) sb.append(s);
            
        return sb.toString();
    }

    /**
     * interface for the Locator classes.
     */
    public interface JSLoator {
        /**
         * Returns the module name that a js tag passes to QueryInfo. A blank value makes the tag
         * use the constructor without a module.
         */
        public String getModuel();
    }

}
