/*
 * Turns an HTML template string into a Page that holds ordered token lists for its header and
 * body. parseTemplate trims the text and splits it at the body tag. It adds a charset meta tag and
 * a lang attribute to the header, then sends header and body through parseExtendedFwTags and
 * parseBlock, which pull out "<fw:" elements and "<!--fw ... fw-->" directives. Plain HTML between
 * directives runs down a fixed chain (script, image, link, area, form, input, select, option), and
 * each stage handles its own tag and passes the text around it to the next stage. The chain ends
 * in parseQuote, which separates backquoted expressions from literal HTML, and all tokens are
 * appended in document order to one shared Vector. Directives may create or replace the Page, and
 * static settings such as the app name, trimming flag and https prefix apply to every parse.
 */
package tcc.webfw.page;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import tcc.utils.Host;
import tcc.utils.None;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;

/**
 * All members are static, so the app name, trimming flag and URL prefixes are shared by every
 * caller of the parser.
 */
public class PageParser {
	/**
	 * A directive head matches only as this exact lowercase text or its full uppercase form, so
	 * "<!--Fw " is not recognised; the space after "fw" is part of the head.
	 */
	protected final static String FW_HEAD = "<!--fw ";
	protected final static String FW_TAIL = "fw-->";
	protected final static int FW_HEAD_LEN = FW_HEAD.length();
	protected final static int FW_TAIL_LEN = FW_TAIL.length();
	/**
	 * Searched for in lowercase and uppercase by indexOf; its five characters are the span
	 * replaced when the lang attribute is inserted.
	 */
	protected final static String HTML_TAG = "<HTML";
	protected final static String HEAD = "<head";
	protected final static String BODY = "<body";
	protected final static String BODY_TAIL = "</body>";
	/**
	 * Tag prefixes that end in a space only match tags with an attribute after the name, so
	 * "<form>" or "<a" followed by a newline stay plain HTML.
	 */
	protected final static String FORM = "<form ";
	protected final static String LINK = "<a ";
	protected final static String SCRIPT = "<script ";
	protected final static String SCRIPT_TAIL = "</script>";
	protected final static String IMG = "<img ";
	protected final static String AREA = "<area ";
	protected final static String SELECT = "<select ";
	protected final static String OPTION = "<option ";
	protected final static String INPUT = "<input ";
	/**
	 * Backquotes delimit expressions in template text; parseQuote turns the text between a pair
	 * into a value token.
	 */
	protected final static String QUOTE = "`";
	/**
	 * Shared by all parses; setTrimTemplate changes it for every later call of parseTemplate.
	 */
	private static boolean isTrimTemplate = true;
	/**
	 * Links, areas, forms and command attributes are rewritten only when their tag text contains
	 * this string, so it must be set through setAppName before templates are parsed.
	 */
	private static String APP_NAME = "PageServlet";

	/**
	 * This placeholder is used to identify any links or forms that needs to use https as the base
	 * of the URL. Adding this placeholder to any links or forms that are supposed to use SSL will
	 * automatically change those links to use https if it is enabled
	 */

	protected final static String HTTPS_PLACEHOLDER = "%HTTPS%";

	/**
	 * parseHrefOnClick appends this to, or builds it into, onclick handlers of app links;
	 * SUBMIT_CMD is the form used inside a rewritten return expression.
	 */
	public static final String RETURN_SUBMIT_CMD = "return submitCommand(this);";
	public static final String SUBMIT_CMD = "submitCommand(this)";

	/**
	 * Holds a backquoted expression, so once it is inserted into the header, parseQuote emits it
	 * as a value token rather than literal text.
	 */
	private static final String ATTR_LANG = " lang='`gsPLang`'";
	private static final String HTML_TAG_W_LANG = "<HTML lang='`gsPLang`'>";

	public static String getAppName() {
		return APP_NAME;
	}

	public static void setAppName(final String name) {
		APP_NAME = name;
	}

	/**
	 * Inserted just after the head tag's '>' or inside a generated HEAD element, so every page
	 * that has a header declares UTF-8.
	 */
	private static String pageEncoding =
			"<META HTTP-EQUIV='Content-Type' CONTENT='text/html; charset=UTF-8'>";
	
	
	/**
	 * Empty, so the non-https URLs built by parseHref, parseAction and parseCommand are
	 * root-relative paths such as "/PageServlet".
	 */
	private static String _httpPrefix = "";
	// With fw.httpsEnabled, HTTPS_PLACEHOLDER links and forms go to the ssl host over https.
	private static String _httpsPrefix = "https://" + PropertyManager.getString("fw.sslHostName", Host.getHostName());
	
	

	/*
	 * parse a template and transform it into Page object
	 */
	public static Page parseTemplate(final String tmplName, final String tmplStr) {
		// A null template yields a null page rather than an empty one.
		if (tmplStr == null) {
			return null;
		}
		// When trimming is on, the splitting below sees lines that are trimmed, joined with '\n'
		// and free of blank lines and one-line comment lines.
		String str = isTrimTemplate ? trimTemplate(tmplName, tmplStr) : tmplStr;
		Page page = null;

		// Both stay empty when no body tag is found; the whole template is then parsed as body,
		// and no header tokens are set.
		String header = new String(), bodyTag = new String();

		int idx;
		// Example: "<html><head></head><body bgcolor=x>Hi</body></html>" gives header
		// "<html><head></head>", bodyTag "<body bgcolor=x>" and body "Hi".
		if ((idx = indexOf(str, BODY)) != -1) { // parse header and find <body> tag
			header = str.substring(0, idx); // header string
			str = str.substring(idx);
			idx = str.indexOf(">");
			if (idx != -1) {
				// The body tag runs to its first '>', and the body text starts right after it.
				bodyTag = str.substring(0, idx + 1); // bodyTag
				str = str.substring(idx + 1);
			}
		}

		// Anything after the closing body tag, such as "</html>", is discarded.
		if ((idx = indexOf(str, BODY_TAIL)) != -1) { // find </body> tag
			str = str.substring(0, idx); // body string
		}

		Vector headerTokens = null;

		if (header.length() > 0) {
			// The head tag is found by the same lowercase-or-uppercase rule, and the meta tag goes
			// right after its first '>'.
			if ((idx = indexOf(header, HEAD)) != -1) { // set correct charset
				final int idx2 = header.indexOf(">", idx);
				header = header.substring(0, idx2 + 1) + pageEncoding + header.substring(idx2 + 1);
			}
			else {
				// With no head tag, the generated HEAD element is appended after whatever header
				// text exists.
				header = header + "<HEAD>" + pageEncoding + "</HEAD>";
			}

			// insert lang attribute into <HTML> tag
			final int idxHTMLTag = indexOf(header, HTML_TAG.toLowerCase());
			if (idxHTMLTag != -1) {
				header =
						header.substring(0, idxHTMLTag) + HTML_TAG + ATTR_LANG
						+ header.substring(idxHTMLTag + 5);
			}
			else {
				// With no html tag, a complete opening tag is placed in front of the header.
				header = HTML_TAG_W_LANG + header;
			}

			headerTokens = new Vector();
			// The header is parsed first, so a Page created or changed by header directives is
			// handed on to the body parse.
			page = parseExtendedFwTags(headerTokens, header, tmplName, page);
		}
		
		Vector tokens = new Vector();
		page = parseExtendedFwTags(tokens, str, tmplName, page);
		
		// page is still null here when no directive created one, as in a template of plain HTML
		// only.
		if (page == null) {
			LogService.msg("No custom page found! Creating a generic page...");
			// create a generic Page, if no FW tag found
			page = Page.newPage();
		}

		// Header tokens are set only when some text came before the body tag.
		if (header.length() > 0) {
			page.setHeaderTokens(headerTokens);
		}

		page.setBodyTag(bodyTag);
		// The body tag and tokens are set on the page whether it came from a directive or was just
		// created.
		page.setTokens(tokens);
		page.setPageName(tmplName);

		return page;
	}

	private static int indexOf(final String str, final String element) {
		return indexOf(str, element, 0);
	}

	/**
	 * Returns the earliest position at or after fromIndex of element as given or in full
	 * uppercase, or -1 if neither occurs; mixed case such as "<Body" is never found. Example: in
	 * "<BODY><body", searching "<body" gives 0.
	 */
	private static int indexOf(final String str, final String element, final int fromIndex) {
		int ret = -1;
		final int lowerCaseIndex = str.indexOf(element, fromIndex);
		final int upperCaseIndex = str.indexOf(element.toUpperCase(), fromIndex);
		// When only one form is present, the other index is -1, so the comparisons pick the
		// non-negative one.
		if (lowerCaseIndex == -1) {
			ret = upperCaseIndex;
		}
		else {
			if (lowerCaseIndex <= upperCaseIndex) {
				ret = lowerCaseIndex;
			}
			else if (upperCaseIndex == -1) {
				ret = lowerCaseIndex;
			}
			else {
				ret = upperCaseIndex;
			}
		}
		return ret;
	}

	/**
	 * Splits the text at each "<fw:", matched case-sensitively. Text before an element goes to
	 * parseBlock, the element onward goes to parseExtFwElement, and the remainder that call
	 * returns is scanned next.
	 */
	private static Page parseExtendedFwTags(final Vector tokens, String str,
			final String tmplName, Page page) {
		final String EXT_FW_HEAD = "<fw:";
		int extFwStart = -1;
		// capture String for each <fw:...> element and process as new reader
		while ((extFwStart = str.indexOf(EXT_FW_HEAD)) != -1) {
			String extFwStr;
			if (extFwStart != 0) {
				// grab non-extended fw part and process using old method
				final String blockStr = str.substring(0, extFwStart);
				page = parseBlock(tokens, blockStr, tmplName, page);
			}

			extFwStr = str.substring(extFwStart);
			str = parseExtFwElement(tokens, extFwStr, tmplName);
		}
		// Text after the last extended element, or the whole string when there is none, still goes
		// through directive and HTML parsing.
		page = parseBlock(tokens, str, tmplName, page);
		return page;
	}

	/**
	 * FwExtension.parse reads the element from a reader loaded with the rest of the string and
	 * appends its tokens; the reader's text from its mark onward is returned as the unparsed
	 * remainder.
	 */
	private static String parseExtFwElement(final Vector tokens, final String str,
			final String tmplName) {
		final FwReader reader = new FwReader();
		reader.loadTemplate(tmplName, str);
		try {
			FwExtension.parse(reader, tokens);
		}
		catch (final ParseException pe) {
			pe.printStackTrace();
		}
		return reader.getString(reader.mark());
	}

	/**
	 * Handles "<!--fw ... fw-->" directives. HTML before each one goes down the tag chain starting
	 * at parseJavaScript, and the text between head and tail goes to parseFWTag, whose returned
	 * page becomes the current page.
	 */
	public static Page parseBlock(final Vector tokens, String str,
			final String tmplName, Page page) {
		// find <!--fw KEYWORD fw--> tag
		// parse tag contents

		int tagStart;
		while ((tagStart = indexOf(str, FW_HEAD)) != -1) {
			// string up to tag start
			String htmlStr;
			if (tagStart != 0) {
				htmlStr = str.substring(0, tagStart);
				// parse string up to tag start
				parseJavaScript(tmplName, htmlStr, tokens);
			}

			int tagEnd;
			// The tail is searched for only after the head, so "fw-->" text earlier in the string
			// cannot close this directive.
			if ((tagEnd = indexOf(str, FW_TAIL, tagStart + FW_HEAD_LEN)) != -1) {
				final String tagStr = str.substring(tagStart + FW_HEAD_LEN, tagEnd);
				// parse tag
				page = parseFWTag(page, tagStr, tokens);
				// reset string after tag
				str = str.substring(tagEnd + FW_TAIL_LEN);
				// Dropping one newline keeps a directive written on its own line from leaving an
				// empty line in the output.
				if (str.indexOf("\n") == 0) {
					// strip off first "\n", if after the <!--fw ... fw-->
					str = str.substring(1);
				}
			}
			else {
				// no tail! corrupted tag, reset string after the tag
				tagEnd = tagStart + FW_HEAD_LEN;
				// Only the head is skipped, so the text that would have been the directive's
				// content is parsed as HTML on the next pass.
				LogService.err("PageParser: tag not closed - "
						+ str.substring(tagStart, Math.min(str.length(), tagEnd + 10)));
				str = str.substring(tagEnd);
			}
		}

		// parse last segment
		parseJavaScript(tmplName, str, tokens);

		return page;
	}

	public static void setTrimTemplate(final boolean flag) {
		isTrimTemplate = flag;
	}

	/*
	 * trim the template string. NOTE: remove any comment or blank line; trim each line
	 */
	protected static String trimTemplate(final String tmplName, final String tmplStr) {
		// Each line is trimmed; blank lines and lines that are a whole comment starting "<!-- "
		// and ending " -->" are dropped. Directive heads "<!--fw " lack the space after the
		// dashes, so they survive. Every kept line gets a '\n', and the result goes through
		// FwExtension.strip.
		final StringBuffer strBuf = new StringBuffer();
		final BufferedReader reader = new BufferedReader(new StringReader(tmplStr));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Each line is checked alone, so a comment spread over several lines is kept.
				if (line.startsWith("<!-- ") && line.endsWith(" -->")) {
					continue;
				}
				if (line.length() > 0) {
					strBuf.append(line).append('\n');
				}
			}
		}
		catch (final Exception e) {
			// A read failure keeps the lines gathered so far and logs the template name.
			e.printStackTrace();
			LogService.err("PageParser: Failed triming template " + tmplName);
		}
		return FwExtension.strip(strBuf.toString());
	}

	/**
	 * Link stage of the chain. Text before each "<a " tag and the final remainder go to parseArea,
	 * and the tag itself, up to its first '>', is rewritten by parseHref when it mentions the app
	 * name.
	 */
	protected static void parseLink(final String tmplName, String str, final Vector tokens) {
		int linkStart;
		while ((linkStart = indexOf(str, LINK)) != -1) {
			String htmlStr;
			if (linkStart != 0) {
				// parse up to link tag
				htmlStr = str.substring(0, linkStart);
				parseArea(tmplName, htmlStr, tokens);
			}
			// The tag ends at the first '>', so a '>' inside a quoted attribute cuts it short.
			final int linkEnd = str.indexOf('>', linkStart + 1);
			// An unclosed tag stops the scan for links in this segment after logging up to eleven
			// characters of it.
			if (linkEnd == -1) {
				// bad link tag
				LogService.err("PageParser: link not closed - "
						+ str.substring(linkStart, Math.min(str.length(), linkStart + 11)));
				// ignore link tag
				break;
			}
			// parse link tag.
			final String linkStr = str.substring(linkStart, linkEnd + 1);
			// The app-name test looks at the whole tag text, so the name in any attribute, not
			// only href, selects the rewrite.
			if (linkStr.indexOf(APP_NAME) != -1) {
				parseHref(tmplName, linkStr, tokens);
			}
			else {
				// if link is not for APP, ignore href tag
				parseQuote(linkStr, tokens);
			}
			// reset string
			str = str.substring(linkEnd + 1);
		}
		// parse last segment
		parseArea(tmplName, str, tokens);
	}

	/**
	 * First stage of the HTML chain. "<script " tags are handled here and the text around them
	 * goes to parseImage; scripts without a src are passed on whole, so their bodies never reach
	 * the later stages.
	 */
	protected static void parseJavaScript(final String tmplName, String str, final Vector tokens) {
		int linkStart;
		while ((linkStart = indexOf(str, SCRIPT)) != -1) {
			String htmlStr;
			if (linkStart != 0) {
				// parse up to link tag
				htmlStr = str.substring(0, linkStart);
				parseImage(tmplName, htmlStr, tokens);
			}
			int linkEnd = str.indexOf('>', linkStart + 1);
			if (linkEnd == -1) {
				// bad link tag
				LogService.err("PageParser: script not closed - "
						+ str.substring(linkStart, Math.min(str.length(), linkStart + 11)));
				// ignore link tag
				break;
			}
			// parse link tag.
			String linkStr = str.substring(linkStart, linkEnd + 1);
			// Any tag containing " src", in any case, is treated as an external script.
			if (linkStr.toLowerCase().indexOf(" src") != -1) {
				// process SRC="XXXX.js"
				String scriptType = parseParamValue("type", linkStr);
				String scriptSRC = parseParamValue("src", linkStr);
				if (scriptSRC == null) {
					scriptSRC = "";
				}
				// Single quotes are removed so that src='a.js' and src=a.js give the same value;
				// parseParamValue has already stripped double quotes.
				scriptSRC = scriptSRC.replace("'", "").trim();
				if (None.isBlank(scriptType)) {
					scriptType = "text/javascript";
				}
				// Only relative sources get a SRC token; absolute ones, tested case-insensitively
				// against "http", are passed through unchanged.
				if (None.isNonBlank(scriptSRC) && !scriptSRC.toLowerCase().startsWith("http")) {
					// Example: "js/a.js?v=`ver`" gives srcHasQuote Y, startWithRoot N and
					// srcHasParam Y, with srcTokens HTML "js/a.js?v=", value "ver" and HTML "".
					final PageToken token = new PageTokenWithParams(PageToken.SRC, linkStr);
					final boolean srcHasQuote = scriptSRC.indexOf(QUOTE) != -1;
					final boolean startWithRoot = scriptSRC.startsWith("/");
					final boolean srcHasParam = (scriptSRC.indexOf('?') != -1 ||
							scriptSRC.indexOf('&') != -1);
					token.put("srcHasQuote", (srcHasQuote ? "Y" : "N"));
					token.put("startWithRoot", (startWithRoot ? "Y" : "N"));
					token.put("srcHasParam", (srcHasParam ? "Y" : "N"));
					final Vector srcTokens = new Vector();
					parseQuote(scriptSRC, srcTokens);
					token.put("srcTokens", srcTokens);
					token.put("srcHTML", scriptSRC);
					// The opening tag is rebuilt from type and src alone, so the original tag's
					// other attributes are not emitted.
					parseQuote("<SCRIPT TYPE=\"" + scriptType + "\" SRC=\"", tokens);
					tokens.addElement(token);
					parseQuote("\">", tokens);
				}
				else {
					parseQuote(linkStr, tokens);
				}
			}
			else {
				// A script without src is taken whole through its closing tag, so backquotes
				// inside it are still expanded but its markup is not scanned for images, links or
				// forms.
				final int scriptTailStart = indexOf(str, SCRIPT_TAIL, linkEnd + 1);
				// The closing tag is searched for after linkEnd, so any match is positive; if it
				// is missing, the script runs to the end of the segment.
				if (scriptTailStart > 0) {
					// parse script as a whole
					linkEnd = scriptTailStart + SCRIPT_TAIL.length() - 1;
					linkStr = str.substring(linkStart, linkEnd + 1);
				}
				else {
					// cannot find </script>, take the rest of the string
					linkEnd = str.length() - 1;
					linkStr = str.substring(linkStart);
				}
				parseQuote(linkStr, tokens);
			}
			// reset string
			str = str.substring(linkEnd + 1);
		}
		// parse last segment
		parseImage(tmplName, str, tokens);
	}

	/**
	 * Image stage: text around "<img " tags goes to parseLink, and a relative src value is
	 * replaced by a SRC token while the rest of the tag is kept as text.
	 */
	protected static void parseImage(final String tmplName, String str, final Vector tokens) {
		int linkStart;
		while ((linkStart = indexOf(str, IMG)) != -1) {
			String htmlStr;
			if (linkStart != 0) {
				// parse up to link tag
				htmlStr = str.substring(0, linkStart);
				parseLink(tmplName, htmlStr, tokens);
			}
			final int linkEnd = str.indexOf('>', linkStart + 1);
			if (linkEnd == -1) {
				// bad link tag
				LogService.err("PageParser: image not closed - "
						+ str.substring(linkStart, Math.min(str.length(), linkStart + 11)));
				// ignore link tag
				break;
			}
			// parse link tag.
			final String linkStr = str.substring(linkStart, linkEnd + 1);
			// srcIndex is the first "src" anywhere in the lowercase tag and serves as the starting
			// point for finding the value.
			final int srcIndex = linkStr.toLowerCase().indexOf("src");
			if (srcIndex != -1) {
				// process SRC="XXXX.gif"
				String imageSRC = parseParamValue("src", linkStr);
				if (imageSRC == null) {
					imageSRC = "";
				}
				imageSRC = imageSRC.replace("'", "").trim();
				final int imageSRCLength = imageSRC.length();
				// Unlike the script check, this "http" test is case-sensitive.
				if (None.isNonBlank(imageSRC) && !imageSRC.startsWith("http")) {
					// remember the position of the image string
					final int srcStart = linkStr.indexOf(imageSRC, srcIndex);
					final String beforeSRCString = linkStr.substring(0, srcStart);
					final String afterSRCString = linkStr.substring(srcStart + imageSRCLength);
					final PageToken token = new PageTokenWithParams(PageToken.SRC, linkStr);
					final boolean srcHasQuote = imageSRC.indexOf(QUOTE) != -1;
					final boolean startWithRoot = imageSRC.startsWith("/");
					final boolean srcHasParam = (imageSRC.indexOf('?') != -1 ||
							imageSRC.indexOf('&') != -1);
					token.put("srcHasQuote", (srcHasQuote ? "Y" : "N"));
					token.put("startWithRoot", (startWithRoot ? "Y" : "N"));
					token.put("srcHasParam", (srcHasParam ? "Y" : "N"));
					final Vector srcTokens = new Vector();
					parseQuote(imageSRC, srcTokens);
					token.put("srcTokens", srcTokens);
					token.put("srcHTML", imageSRC);
					parseQuote(beforeSRCString, tokens); // (SRC=\")
					tokens.addElement(token);
					parseQuote(afterSRCString, tokens);
				}
				else {
					parseQuote(linkStr, tokens);
				}
			}
			else {
				// no src attribute, parse as normal
				parseQuote(linkStr, tokens);
			}
			// reset string
			str = str.substring(linkEnd + 1);
		}
		// parse last segment
		parseLink(tmplName, str, tokens);
	}

	/**
	 * Area stage, built like parseLink: area tags naming the app go to parseHref, and the text
	 * around them goes on to parseForm.
	 */
	protected static void parseArea(final String tmplName, String str, final Vector tokens) {
		int areaStart;
		while ((areaStart = indexOf(str, AREA)) != -1) {
			String htmlStr;
			if (areaStart != 0) {
				// parse up to area tag
				htmlStr = str.substring(0, areaStart);
				parseForm(tmplName, htmlStr, tokens);
			}
			final int areaEnd = str.indexOf('>', areaStart + 1);
			if (areaEnd == -1) {
				// bad area tag
				LogService.err("PageParser: area not closed - "
						+ str.substring(areaStart, Math.min(str.length(), areaStart + 11)));
				// ignore area tag
				break;
			}
			// parse area tag.
			final String areaStr = str.substring(areaStart, areaEnd + 1);
			if (areaStr.indexOf(APP_NAME) != -1) {
				parseHref(tmplName, areaStr, tokens);
			}
			else {
				// if area is not for APP, ignore href tag
				parseQuote(areaStr, tokens);
			}
			// reset string
			str = str.substring(areaEnd + 1);
		}
		// parse last segment
		parseForm(tmplName, str, tokens);
	}

	/**
	 * Replaces the href value of an app link with an HREF token, or a REDIRECT token when the tag
	 * mentions "pg=" or "page=" anywhere. It also makes the link's onclick handler call
	 * submitCommand, adding the handler if the tag has none.
	 */
	protected static void parseHref(final String tmplName, String str, final Vector tokens) {
		final String lowerStr = str.toLowerCase();
		boolean isRedirect = false;
		if (lowerStr.indexOf("pg=") != -1 || lowerStr.indexOf("page=") != -1) {
			isRedirect = true;
		}
		final boolean isCollectInputs = true;

		boolean modified = false;
		int hrefStart = -1;
		// The attribute must be preceded by a space. The prefix kept before it includes that
		// space, and an onclick found there is rewritten without a new one being added.
		if ((hrefStart = lowerStr.indexOf(" href=")) != -1) {
			if (hrefStart != 0) {
				// parse up to href tag
				++hrefStart;
				final String htmlStr = str.substring(0, hrefStart);
				modified = parseHrefOnClick(htmlStr, tokens, false, isCollectInputs);
			}
			// The href is taken up to the first whitespace or '>', so a quoted URL containing spaces
			// is cut short.
			StringTokenizer st = new StringTokenizer(str.substring(hrefStart), ">\t\n\r ");
			String hrefStr = st.nextToken();
			// reset string
			str = str.substring(hrefStart + hrefStr.length());
			// extract href info
			int idx = hrefStr.indexOf('=');
			// Only the text after the first '=' is kept, and then one pair of matching quotes is
			// stripped; a missing closing quote keeps everything after the opening one.
			hrefStr = hrefStr.substring(idx + 1);
			int hrefEnd = -1;
			hrefStart = -1;
			final char hrefQuote = hrefStr.startsWith("'") ? '\'' : '\"';
			if ((hrefStart = hrefStr.indexOf(hrefQuote)) != -1) {
				if ((hrefEnd = hrefStr.indexOf(hrefQuote, hrefStart + 1)) != -1) {
					hrefStr = hrefStr.substring(hrefStart + 1, hrefEnd);
				}
				else {
					hrefStr = hrefStr.substring(hrefStart + 1);
				}
			}
			// set up request url
			String url = null;
			String params = null;
			String appName = null;
			// determine if it needs https or not.
			if ((idx = hrefStr.indexOf(HTTPS_PLACEHOLDER)) != -1) {
				final int appStart = idx + HTTPS_PLACEHOLDER.length();
				if ((idx = hrefStr.indexOf('?')) != -1) {
					appName = hrefStr.substring(appStart, idx);
					params = hrefStr.substring(idx + 1);
				}
				else {
					appName = hrefStr.substring(appStart);
				}
				if (!appName.startsWith("/")) {
					appName = "/" + appName;
				}

				if (_httpsEnabled) {
					url = _httpsPrefix + appName;
				}
				else {
					url = _httpPrefix + appName;
				}
			}
			else { // process as normal
				if ((idx = hrefStr.indexOf('?')) != -1) {
					appName = hrefStr.substring(0, idx);
					params = hrefStr.substring(idx + 1);
				}
				else {
					appName = hrefStr;
					params = null;
				}
				// A leading slash is added so the empty http prefix still yields a root-relative
				// path.
				if (!appName.startsWith("/")) {
					appName = "/" + appName;
				}
				url = _httpPrefix + appName;
			}

			// create HREF token
			PageToken token;
			// The href text itself is not emitted; this token takes its place between the prefix
			// and the rest of the tag.
			if (isRedirect) {
				token = new PageTokenWithParams(PageToken.REDIRECT, url);
				token.put("type", "href");
			}
			else {
				token = new PageTokenWithParams(PageToken.HREF, url);
				token.put("tg", tmplName);
			}
			token.put("params", params);
			tokens.addElement(token);
		}

		// When an onclick before href was already rewritten, the rest is copied as is; otherwise
		// parseHrefOnClick may rewrite or add one there.
		if (modified) {
			parseQuote(str, tokens);
		}
		else {
			// scan str for onClick
			parseHrefOnClick(str, tokens, true, isCollectInputs);
		}
	}

	/**
	 * Finds the first "onclick=" in the text and makes its handler also call submitCommand. With
	 * create set and no handler present, a new onclick is inserted before the first '>'. Returns
	 * whether an onclick was found.
	 */
	protected static boolean parseHrefOnClick(final String str,
			final Vector tokens, final boolean create, final boolean isCollectInputs) {
		final String u_str = str.toLowerCase();
		int idx = 0;
		boolean foundClick = false;

		final String insertStr = RETURN_SUBMIT_CMD;
		final String summitStr = SUBMIT_CMD;

		int clickStart = -1;
		if ((clickStart = u_str.indexOf("onclick=")) != -1) {
			foundClick = true;
			parseQuote(str.substring(0, clickStart), tokens);
			// The handler runs to the next '>' or line break, not to the next space, so later
			// attributes on the same line fall into clickStr and pass through unchanged after the
			// closing quote.
			final StringTokenizer st = new StringTokenizer(str.substring(clickStart), ">\t\r\n");
			String clickStr = st.nextToken();
			final int clickEnd = clickStart + clickStr.length();
			// The handler is quoted with the character after "onclick=", ' or ".
			final String quote = clickStr.startsWith("'", 8) ? "'" : "\"";
			if ((idx = clickStr.indexOf(quote)) != -1) {
				String firstToken = clickStr.substring(0, idx + 1);
				String restToken = clickStr.substring(idx + 1);
				if ((idx = restToken.indexOf(quote)) != -1) {
					String secondToken = restToken.substring(0, idx);
					final String lastToken = restToken.substring(idx);
					// Example: "return check();" becomes "return (check() &&
					// submitCommand(this));", and a handler without return, such as "doIt()",
					// becomes "doIt();return submitCommand(this);". The seven characters cut after
					// the match are "return" and the one character after it, normally a space.
					if ((idx = secondToken.toLowerCase().indexOf("return")) != -1) {
						restToken = secondToken.substring(idx + 7);
						// Only the text up to the first ';' after return goes inside the
						// parentheses; statements after it are not carried over.
						final int endIdx = restToken.indexOf(";");
						if (endIdx != -1) {
							secondToken =
									secondToken.substring(0, idx + 7)
									+ "("
									+ restToken.substring(0, endIdx)
									+ " && " + summitStr + ");";
						}
						else {
							secondToken =
									secondToken.substring(0, idx + 7)
									+ "("
									+ secondToken.substring(idx + 7)
									+ " && " + summitStr + ");";
						}
					}
					else {
						secondToken = secondToken + ";" + insertStr;
					}
					parseQuote(firstToken, tokens);
					parseQuote(secondToken, tokens);
					parseQuote(lastToken, tokens);

				}
				else {
					// With no closing quote, the opening part is emitted, followed by the submit
					// call and a closing quote.
					parseQuote(firstToken + insertStr + quote, tokens);
				}
			}
			else {
				// an unquoted handler is kept as it is
				parseQuote(clickStr, tokens);
			}
			// clickEnd points at the '>' or line break that ended the token, so that character and
			// everything after it are kept.
			parseQuote(str.substring(clickEnd), tokens);

		}
		else if (create) {
			// The inserted handler ends with the '>' itself, so only text before the first '>' is
			// kept; in a complete tag, that is everything except the '>'.
			final String insertStrCreate = " onclick=\"" + insertStr + "\" ";
			if ((idx = str.indexOf(">")) != -1) {
				parseQuote(str.substring(0, idx), tokens);
				tokens.addElement(new PageToken(PageToken.HTML, insertStrCreate + ">"));
			}
			else {
				parseQuote(str, tokens);
				tokens.addElement(new PageToken(PageToken.HTML, insertStrCreate + ">"));
			}
		}
		else { // no action
			parseQuote(str, tokens);
		}

		return foundClick;
	}

	/**
	 * Form stage. A form naming the app has its action turned into a token and is followed by two
	 * hidden inputs, PAGE_PREFIX filled from a PAGE_PREFIX token and an empty FW_PARAMS. Other
	 * forms pass through as text, and the surrounding text goes to parseInput.
	 */
	protected static void parseForm(final String tmplName, String str, final Vector tokens) {
		int formStart;
		while ((formStart = indexOf(str, FORM)) != -1) {
			String htmlStr;
			if (formStart != 0) {
				// parse up to form tag
				htmlStr = str.substring(0, formStart);
				parseInput(tmplName, htmlStr, tokens);
			}
			final int formEnd = str.indexOf('>', formStart + 1);
			if (formEnd == -1) {
				// bad form tag
				LogService.err("PageParser: form not closed - "
						+ str.substring(formStart, Math.min(str.length(), formStart + 11)));
				// ignore form tag
				break;
			}
			// parse form tag.
			final String formStr = str.substring(formStart, formEnd + 1);
			// As with links, the app name may appear anywhere in the tag.
			if (formStr.indexOf(APP_NAME) != -1) {
				parseAction(tmplName, formStr, tokens);
				tokens.addElement(new PageToken(PageToken.HTML,
						"\n<INPUT type='hidden' name='PAGE_PREFIX' value='"));
				tokens.addElement(new PageToken(PageToken.PAGE_PREFIX, null));
				tokens.addElement(new PageToken(PageToken.HTML, "'>\n"));
				tokens.addElement(new PageToken(PageToken.HTML,
						"<INPUT type='hidden' name='FW_PARAMS' value=''>\n"));
			}
			else {
				// if form is not for APP, ignore form tag
				parseQuote(formStr, tokens);
			}
			// reset string
			str = str.substring(formEnd + 1);
		}
		// parse last segment
		parseInput(tmplName, str, tokens);
	}

	/**
	 * Works like parseHref for a form tag: the action value becomes an ACTION token, or a REDIRECT
	 * token when "pg=" or "page=" appears in the tag. The form also gets collectInputs added to
	 * its onsubmit unless the template is fw_submitform.
	 */
	protected static void parseAction(final String tmplName, String str, final Vector tokens) {
		int actionStart = -1;
		boolean submitModified = false;

		final String lowerStr = str.toLowerCase();
		boolean isRedirect = false;
		if (lowerStr.indexOf("pg=") != -1 || lowerStr.indexOf("page=") != -1) {
			isRedirect = true;
		}
		// The attribute is found by plain text search, lowercase first and then uppercase, with no
		// space or '=' required, so the first "action" anywhere in the tag is used.
		if ((actionStart = str.indexOf("action")) != -1 ||
				(actionStart = str.indexOf("ACTION")) != -1) {
			if (actionStart != 0) {
				// parse up to action tag
				final String htmlStr = str.substring(0, actionStart);
				// An onsubmit before the action is rewritten here without one being created, and
				// finding it stops parseOnSubmit from adding a second.
				submitModified = parseOnSubmit(htmlStr, tokens, false);
			}
			final StringTokenizer st = new StringTokenizer(str.substring(actionStart), ">\t\n\r ");
			String actionStr = st.nextToken();
			// reset string
			str = str.substring(actionStart + actionStr.length());
			// extract action info
			int idx = actionStr.indexOf('=');
			actionStr = actionStr.substring(idx + 1);
			int actionEnd = -1;
			actionStart = -1;
			// The quote style is taken from the value's first character, and the same stripping
			// rules as in parseHref then apply.
			final char actionQuote = actionStr.startsWith("'") ? '\'' : '\"';
			if ((actionStart = actionStr.indexOf(actionQuote)) != -1) {
				if ((actionEnd = actionStr.indexOf(actionQuote, actionStart + 1)) != -1) {
					actionStr = actionStr.substring(actionStart + 1, actionEnd);
				}
				else {
					actionStr = actionStr.substring(actionStart + 1);
				}
			}
			// set up request url
			String url = null;
			String params = null;
			String appName = null;
			// determine if it needs https or not.
			if ((idx = actionStr.indexOf(HTTPS_PLACEHOLDER)) != -1) {

				System.out.println(actionStr);

				final int appStart = idx + HTTPS_PLACEHOLDER.length();
				if ((idx = actionStr.indexOf('?')) != -1) {
					appName = actionStr.substring(appStart, idx);
					params = actionStr.substring(idx + 1);
				}
				else {
					appName = actionStr.substring(appStart);
				}
				if (!appName.startsWith("/")) {
					appName = "/" + appName;
				}

				if (_httpsEnabled) {
					url = _httpsPrefix + appName;
				}
				else {
					url = _httpPrefix + appName;
				}
			}
			else { // process as normal
				if ((idx = actionStr.indexOf('?')) != -1) {
					appName = actionStr.substring(0, idx);
					params = actionStr.substring(idx + 1);
				}
				else {
					appName = actionStr;
					params = null;
				}
				if (!appName.startsWith("/")) {
					appName = "/" + appName;
				}
				url = _httpPrefix + appName;
			}

			// create ACTION token
			PageToken token;
			if (isRedirect) {
				token = new PageTokenWithParams(PageToken.REDIRECT, url);
				token.put("type", "action");
			}
			else {
				token = new PageTokenWithParams(PageToken.ACTION, url);
				token.put("tg", tmplName);
			}
			token.put("params", params);
			tokens.addElement(token);
		}
		if (submitModified || tmplName.equals("fw_submitform")) {
			parseQuote(str, tokens);
		}
		else {
			// scan str for onSubmit
			parseOnSubmit(str, tokens, true);
		}
	}

	/**
	 * Puts collectInputs(this); at the front of the first onsubmit value. With create set and no
	 * onsubmit present, it adds a single-quoted onsubmit before the first '>'. Returns whether an
	 * onsubmit was found.
	 */
	protected static boolean parseOnSubmit(final String str, final Vector tokens,
			final boolean create) {
		final String u_str = str.toLowerCase();
		int idx = 0;
		boolean foundSubmit = false;
		int submitStart;
		if ((submitStart = u_str.indexOf("onsubmit=")) != -1) {
			final String insertStr = "collectInputs(this);";
			parseQuote(str.substring(0, submitStart), tokens);
			// Positions found in the lowercase copy are used to cut the original string, so the
			// emitted text keeps its case.
			final StringTokenizer st = new StringTokenizer(u_str.substring(submitStart), ">\t\n\r");
			final String submitStr = st.nextToken();
			// With no '>' after the handler, as when it comes before the action, it ends the string.
			final int submitEnd = Math.min(submitStart + submitStr.length() + 1, str.length());
			// The value's own quote is the first one, so quotes inside it are left alone.
			idx = submitStr.indexOf('\"');
			final int singleQuote = submitStr.indexOf('\'');
			if (singleQuote != -1 && (idx == -1 || singleQuote < idx)) {
				idx = singleQuote;
			}
			// Example: onsubmit="return v();"> yields onsubmit=", then collectInputs(this);, then
			// return v();">, so input collection runs before the existing handler.
			if (idx != -1) {
				// submitStart target
				tokens.addElement(new PageToken(PageToken.HTML, str
						.substring(submitStart, submitStart + idx + 1)));
				tokens.addElement(new PageToken(PageToken.HTML, insertStr));
				parseQuote(str.substring(submitStart + idx + 1, submitEnd), tokens);
			}

			if (submitEnd < str.length()) {
				parseQuote(str.substring(submitEnd), tokens);
			}
			foundSubmit = true;
		}
		else if (create) {
			// Without a '>', the attribute is appended with no closing bracket, unlike in the
			// onclick case.
			final String insertStr = " onsubmit='collectInputs(this);' ";
			if ((idx = str.indexOf(">")) != -1) {
				parseQuote(str.substring(0, idx), tokens);
				tokens.addElement(new PageToken(PageToken.HTML, insertStr + ">"));
			}
			else {
				parseQuote(str, tokens);
				tokens.addElement(new PageToken(PageToken.HTML, insertStr));
			}
		}
		else { // no action;
			parseQuote(str, tokens);
		}
		return foundSubmit;
	}

	/**
	 * Input tags are classified by type. Checkbox and radio become tokens carrying their name (and
	 * value for radio); buttons are handled like commands on onclick; text inputs have their
	 * expressions parsed as VALUE_TEXT tokens.
	 */
	protected static void parseInput(final String tmplName, String str, final Vector tokens) {
		int inputStart;
		while ((inputStart = indexOf(str, INPUT)) != -1) {
			String htmlStr;
			if (inputStart != 0) {
				// parse up to input tag
				htmlStr = str.substring(0, inputStart);
				parseSelect(tmplName, htmlStr, tokens);
			}
			// The tag text kept in inputStr stops before the '>'. Branches that emit it as text
			// add the '>' back, while checkbox and radio tokens hold the tag without it.
			final int inputEnd = str.indexOf('>', inputStart + 1);
			if (inputEnd == -1) {
				// bad input tag
				LogService.err("PageParser: input not closed - "
						+ str.substring(inputStart, Math.min(str.length(), inputStart + 11)));
				// ignore input tag
				break;
			}
			// parse input tag.
			final String inputStr = str.substring(inputStart, inputEnd); // input
																			// tag
																			// has
																			// no
																			// close
			final String inputType = parseParamValue("type", inputStr);
			final String inputName = parseParamValue("name", inputStr);
			final String inputValue = parseParamValue("value", inputStr);
			if ("advisorIndicator".equalsIgnoreCase(inputName) ||
					"programNames".equalsIgnoreCase(inputName)) {
				System.out.println(inputValue);
			}
			// An input with no type attribute is emitted as text and is not treated as a text
			// field.
			if (inputType == null) {
				// if no type
				parseQuote(inputStr + ">", tokens);
			}
			else if (inputType.equalsIgnoreCase("checkbox")) {
				final PageToken token = new PageTokenWithParams(PageToken.CHECKBOX, inputStr);
				token.put("name", inputName);
				tokens.addElement(token);
			}
			else if (inputType.equalsIgnoreCase("radio")) {
				final PageToken token = new PageTokenWithParams(PageToken.RADIO, inputStr);
				token.put("name", inputName);
				token.put("value", inputValue);
				tokens.addElement(token);
			}
			else if (inputType.equalsIgnoreCase("button")) {
				// A button goes through parseCommand, which changes it only if the tag mentions
				// the app name and has an onclick.
				parseCommand("onclick", tmplName, inputStr + ">", tokens);
			}
			else if (inputType.equalsIgnoreCase("text")) {
				// Backquoted expressions in a text input become VALUE_TEXT tokens instead of VALUE
				// tokens.
				parseQuote(inputStr + ">", tokens, PageToken.VALUE_TEXT);
			}
			else {
				// other input, ignore it
				parseQuote(inputStr + ">", tokens);
			}
			// reset string
			str = str.substring(inputEnd + 1);
		}
		// parse last segment
		parseSelect(tmplName, str, tokens);
	}

	/**
	 * Select stage: each select tag's onchange is handled by parseCommand. Its name is remembered
	 * so that options in the following text, up to the next select, are tagged with it; options
	 * before the first select get a null name.
	 */
	protected static void parseSelect(final String tmplName, String str, final Vector tokens) {
		String selectName = null;
		int selectStart;
		while ((selectStart = indexOf(str, SELECT)) != -1) {
			String htmlStr;
			if (selectStart != 0) {
				// parse up to select tag
				htmlStr = str.substring(0, selectStart);
				parseOption(selectName, htmlStr, tokens);
			}
			final int selectEnd = str.indexOf('>', selectStart + 1);
			if (selectEnd == -1) {
				// bad select tag
				LogService.err("PageParser: select not closed - "
						+ str.substring(selectStart, Math.min(str.length(), selectStart + 11)));
				// ignore select tag
				break;
			}
			// parse select tag.
			final String selectStr = str.substring(selectStart, selectEnd + 1);
			// get select name
			selectName = parseParamValue("name", selectStr);
			// parse select onchange action
			parseCommand("onchange", tmplName, selectStr, tokens);
			// reset string
			str = str.substring(selectEnd + 1);
		}
		// parse last segment
		parseOption(selectName, str, tokens);
	}

	/**
	 * For tags that mention the app name, turns the value of the given event attribute into a
	 * COMMAND token, or a REDIRECT token when "pg=" or "page=" appears. The condition name is
	 * stored on the token.
	 */
	protected static void parseCommand(final String condition, final String tmplName,
			String str, final Vector tokens) {
		// only commands for APP are processed
		if (str.indexOf(APP_NAME) == -1) {
			parseQuote(str, tokens);
			return;
		}
		int cmdStart = -1;
		final String condition_lower = condition.toLowerCase();
		final String str_lower = str.toLowerCase();
		boolean isRedirect = false;
		if (str_lower.indexOf("pg=") != -1 || str_lower.indexOf("page=") != -1) {
			isRedirect = true;
		}
		// Without the attribute, str is never cut, so the whole tag falls through to the final
		// parseQuote unchanged.
		if ((cmdStart = str_lower.indexOf(condition_lower + "=")) != -1) {
			if (cmdStart != 0) {
				// parse up to command tag
				final String htmlStr = str.substring(0, cmdStart);
				parseQuote(htmlStr, tokens);
			}
			final StringTokenizer st = new StringTokenizer(str.substring(cmdStart), ">\t\n\r ");
			String cmdStr = st.nextToken();
			// reset string
			str = str.substring(cmdStart + cmdStr.length());
			// extract command info
			int idx = cmdStr.indexOf('=');
			cmdStr = cmdStr.substring(idx + 1);
			int cmdEnd = -1;
			cmdStart = -1;
			// Only double quotes are recognised as value delimiters here.
			if ((cmdStart = cmdStr.indexOf('\"')) != -1) {
				if ((cmdEnd = cmdStr.indexOf('\"', cmdStart + 1)) != -1) {
					cmdStr = cmdStr.substring(cmdStart + 1, cmdEnd);
				}
				else {
					cmdStr = cmdStr.substring(cmdStart + 1);
				}
			}
			// set up request url
			String url = null;
			String params = null;
			String appName = null;
			// determine if it needs https or not.
			if ((idx = cmdStr.indexOf(HTTPS_PLACEHOLDER)) != -1) {
				final int appStart = idx + HTTPS_PLACEHOLDER.length();
				if ((idx = cmdStr.indexOf('?')) != -1) {
					appName = cmdStr.substring(appStart, idx);
					params = cmdStr.substring(idx + 1);
				}
				else {
					appName = cmdStr.substring(appStart);
				}
				if (!appName.startsWith("/")) {
					appName = "/" + appName;
				}

				if (_httpsEnabled) {
					url = _httpsPrefix + appName;
				}
				else {
					url = _httpPrefix + appName;
				}
			}
			else { // process as normal
				if ((idx = cmdStr.indexOf('?')) != -1) {
					appName = cmdStr.substring(0, idx);
					params = cmdStr.substring(idx + 1);
				}
				else {
					appName = cmdStr;
					params = null;
				}
				if (!appName.startsWith("/")) {
					appName = "/" + appName;
				}
				url = _httpPrefix + appName;
			}

			// create COMMAND token
			PageToken token;
			if (isRedirect) {
				token = new PageTokenWithParams(PageToken.REDIRECT, url);
				token.put("type", "command");
			}
			else {
				token = new PageTokenWithParams(PageToken.COMMAND, url);
				token.put("tg", tmplName);
			}
			token.put("condition", condition);
			token.put("params", params);
			tokens.addElement(token);
		}
		// parse last segment
		parseQuote(str, tokens);
	}

	/**
	 * Option stage, the last before parseQuote: each option tag is replaced entirely by an OPTION
	 * token. The token holds the option's value attribute, or null when it has none, and the
	 * enclosing select's name.
	 */
	protected static void parseOption(final String selectName, String str, final Vector tokens) {
		String optionValue = null;
		int optionStart;
		while ((optionStart = indexOf(str, OPTION)) != -1) {
			if (optionStart != 0) {
				// parse up to option tag
				final String htmlStr = str.substring(0, optionStart);
				parseQuote(htmlStr, tokens);
			}
			final int optionEnd = str.indexOf('>', optionStart + 1);
			if (optionEnd == -1) {
				// bad option tag
				LogService.err("PageParser: option not closed - "
						+ str.substring(optionStart, Math.min(str.length(), optionStart + 11)));
				// ignore option tag
				break;
			}
			// parse option tag.
			final String optionStr = str.substring(optionStart, optionEnd + 1);
			// get option value
			optionValue = parseParamValue("value", optionStr);
			// create select OPTION token
			final PageToken token = new PageTokenWithParams(PageToken.OPTION, optionValue);
			token.put("selectName", selectName);
			tokens.addElement(token);
			// reset string
			str = str.substring(optionEnd + 1);
		}
		// parse last segment
		parseQuote(str, tokens);
	}

	/**
	 * Returns the value of an attribute preceded by a space and matched case-insensitively, or
	 * null when it is absent. Example: for "src" in <img src="a.gif" alt=x>, the text after "
	 * src=" starts with a quote, so a.gif is returned.
	 */
	protected static String parseParamValue(final String param, String str) {
		String paramStr = null;
		final String lowerParam = param.toLowerCase();
		final String lowerStr = str.toLowerCase();

		int paramStart;
		if ((paramStart = lowerStr.indexOf(" " + lowerParam + "=")) != -1) {
			// get value of param
			str = str.substring(paramStart + param.length() + 2);

			int paramEnd;
			// Only a value that starts with a double quote is taken whole.
			if (((paramStart = str.indexOf('\"')) == 0) &&
					((paramEnd = str.indexOf('\"', paramStart + 1)) != -1)) {
				paramStr = str.substring(paramStart + 1, paramEnd);
			}
			// Otherwise the value runs to the next whitespace or '>', and double quotes in it are
			// stripped. Single quotes are kept, so value='x' gives 'x'.
			if (paramStr == null) {
				// take the chars up to ' ' as param value
				final StringTokenizer st = new StringTokenizer(str, "\t\n\r> ");
				paramStr = st.nextToken();
				int paramEnd1 = -1;
				paramStart = -1;
				if ((paramStart = paramStr.indexOf('\"')) != -1) {
					if ((paramEnd1 = paramStr.indexOf('\"', paramStart + 1)) != -1) {
						paramStr = paramStr.substring(paramStart + 1, paramEnd1);
					}
					else {
						paramStr = paramStr.substring(paramStart + 1);
					}
				}
			}
		}
		return paramStr;
	}

	protected static void parseQuote(final String str, final Vector tokens) {
		parseQuote(str, tokens, PageToken.VALUE);
	}

	/**
	 * Splits text at backquote pairs: text outside becomes HTML tokens and text inside becomes
	 * tokens of the given type. Example: a`x`b gives HTML a, value x, HTML b. A trailing HTML
	 * token is always added, even when empty, as for `x`.
	 */
	protected static void parseQuote(String str, final Vector tokens, final int tokenType) {
		int quoteStart;
		while ((quoteStart = str.indexOf('`')) != -1) {
			// No empty HTML token is added before an expression that starts the remaining text.
			if (quoteStart != 0) {
				// create plain text token
				final String htmlStr = str.substring(0, quoteStart);
				final PageToken token = new PageToken(PageToken.HTML, htmlStr);
				tokens.addElement(token);
			}
			// An unclosed backquote is logged together with the whole string and ends expression
			// parsing for this text.
			final int quoteEnd = str.indexOf(QUOTE, quoteStart + 1);
			if (quoteEnd == -1) {
				// bad quote
				LogService.err("PageParser: quote not closed - " + str);
				LogService.err("PageParser: quote not closed at : "
						+ str.substring(quoteStart, Math.min(str.length(), quoteStart + 11)));
				// ignore quote
				break;
			}
			// parse quote.
			final String quoteStr = str.substring(quoteStart + 1, quoteEnd);
			// create token
			final PageToken token = new PageToken(tokenType, quoteStr);
			tokens.addElement(token);
			// reset string
			str = str.substring(quoteEnd + 1);
		}
		// parse last segment
		final PageToken token = new PageToken(PageToken.HTML, str);
		tokens.addElement(token);
	}

	/**
	 * Reads a directive's content as name=value pairs and acts on its type. Most types append a
	 * token, while class, access and nav create or update the page that is returned.
	 */
	protected static Page parseFWTag(Page customPage, final String str, final Vector tokens) {
		final Properties params = new Properties();
		// Pairs are split on whitespace, so values cannot contain spaces and keep any quotes they
		// were written with; a repeated name keeps its last value.
		final StringTokenizer st = new StringTokenizer(str);
		while (st.hasMoreTokens()) {
			final String param = st.nextToken();
			final int idx = param.indexOf("=");
			if (idx == -1) {
				LogService.err("PageParser: bad tag string - " + param);
				continue;
			}
			final String name = param.substring(0, idx);
			final String value = param.substring(idx + 1);
			params.put(name, value);
		}

		// parse tag contents
		final String type = params.getProperty("type");
		if (type == null) {
			return null;
		}
		// The page class is built by reflection with its no-argument constructor; if loading
		// fails, the earlier page, possibly null, is kept.
		if (type.equalsIgnoreCase("class")) {
			// class name
			final String className = params.getProperty("name");
			final Page existingPage = customPage;
			try {
				final Class pageClass = Class.forName(className);
				customPage = (Page) pageClass.newInstance();
			}
			catch (final Exception e) {
				e.printStackTrace();
				LogService.err("PageParser: failed to construct page " + className);
			}
			// Access and navigation set by earlier access or nav directives are carried over to
			// the new page; later directives apply to it directly.
			if (existingPage != null && customPage != null) {
				// save access and navigation settings
				customPage.setAccess(existingPage.getAccess());
				customPage.setNavigation(existingPage.isNavigationOn());
			}
			// class init args
			final String args = params.getProperty("initargs");
			if (args != null) {
				tokens.addElement(new PageToken(PageToken.PAGE_INIT, args));
			}
		}
		else if (type.equalsIgnoreCase("page")) {
			// page template and name
			final String templateName = params.getProperty("template");
			final String templateSuffix = params.getProperty("suffix");
			final String pageName = params.getProperty("name");
			final String triggerName = params.getProperty("tg");
			final String isStylePage = params.getProperty("isStylePage");
			final String isTemplate = params.getProperty("isTemplate");
			// domain filter applied at load time
			String domain = params.getProperty("loadByDomain");

			// A page directive with neither template nor suffix adds no token.
			if (templateName != null || templateSuffix != null) {
				final PageTokenWithParams token =
						new PageTokenWithParams(PageToken.PAGE, pageName);
				if (templateSuffix != null) {
					token.put("suffix", templateSuffix);
				}
				if (triggerName != null) {
					token.put("tg", triggerName);
				}
				if (isTemplate != null && isTemplate.equalsIgnoreCase("true")) {
					token.put("isTemplate", "true");
				}
				if (isStylePage != null && isStylePage.equalsIgnoreCase("true")) {
					token.put("isStylePage", "true");
				}
				if (domain != null) {
					int defaultIdx = -1;
					String dProperty = null;
					String tProps[];

					final Vector vDomainProps = new Vector();
					StringTokenizer st1 = null;

					// Example: loadByDomain=a,b:c gives loadByDomain [a, b] and defaultDomain [c];
					// backquotes in entries become spaces, which are then trimmed away.
					if ((defaultIdx = domain.indexOf(":")) > -1) {
						final String defaultDomain = domain.substring(defaultIdx + 1);
						domain = domain.substring(0, defaultIdx);
						st1 = new StringTokenizer(defaultDomain.trim(), ",");

						while (st1.hasMoreTokens()) {
							dProperty = st1.nextToken();
							dProperty = dProperty.replace(QUOTE.charAt(0), ' ');
							vDomainProps.addElement(dProperty.trim());

						}
						final int vSize = vDomainProps.size();

						if (vSize > 0) {
							tProps = new String[vSize];
							for (int i = 0; i < vSize; i++) {
								tProps[i] = (String) vDomainProps.elementAt(i);
							}
							token.put("defaultDomain", tProps);
						}
					}// defaultDomains

					// The vector is reused for the main list, so it is cleared once the default
					// list has been copied out.
					vDomainProps.removeAllElements();

					st1 = new StringTokenizer(domain.trim(), ",");

					while (st1.hasMoreTokens()) {
						dProperty = st1.nextToken();
						dProperty = dProperty.replace(QUOTE.charAt(0), ' ');
						vDomainProps.addElement(dProperty.trim());
					}

					final int vSize = vDomainProps.size();

					if (vSize > 0) {
						tProps = new String[vSize];
						for (int i = 0; i < vSize; i++) {
							tProps[i] = (String) vDomainProps.elementAt(i);
						}
						token.put("loadByDomain", tProps);
					}
				}

				if (templateName != null) {
					token.put("template", templateName);
				}
				tokens.addElement(token);
			}

		}
		else if (type.equalsIgnoreCase("param")) {
			// param token
			final String paramName = params.getProperty("name");
			final String paramValue = params.getProperty("value");
			String paramScope = params.getProperty("scope");
			if (paramScope == null) {
				paramScope = "page";
			}
			final PageTokenWithParams token =
					new PageTokenWithParams(PageToken.PARAM, paramName);
			token.put("value", paramValue);
			token.put("scope", paramScope);
			tokens.addElement(token);
		}
		else if (type.equalsIgnoreCase("call")) {
			// call token
			final String className = params.getProperty("class");
			final String methodName = params.getProperty("method");
			final String args = params.getProperty("args");
			final String isInstance = params.getProperty("isInstance");
			final String needSession = params.getProperty("needSession");
			final String needPrefix = params.getProperty("needPrefix");
			// A call directive missing class or method adds nothing; needPrefix is kept only when
			// needSession is "true".
			if ((className != null) && (methodName != null)) {
				final PageTokenWithParams token =
						new PageTokenWithParams(PageToken.CALL, className);
				token.put("method", methodName);
				if (args != null) {
					token.put("args", args);
				}
				if (needSession != null) {
					token.put("needSession", needSession);
					if (needSession.equalsIgnoreCase("true") && needPrefix != null) {
						token.put("needPrefix", needPrefix);
					}
				}
				if (isInstance != null) {
					token.put("isInstance", isInstance);
				}
				tokens.addElement(token);
			}
		}
		else if (type.equalsIgnoreCase("skip")) {
			// skip token
			tokens.addElement(new PageToken(PageToken.SKIP, null));
		}
		else if (type.equalsIgnoreCase("resume")) {
			// resume token
			tokens.addElement(new PageToken(PageToken.RESUME, null));
		}
		else if (type.equalsIgnoreCase("tag")) {
			// content pass though token
			tokens.addElement(new PageToken(PageToken.TAG, params
					.getProperty("value")));
		}
		else if (type.equalsIgnoreCase("insert")) {
			// insert token
			tokens.addElement(new PageToken(PageToken.INSERT, params
					.getProperty("source")));
		}
		else if (type.equalsIgnoreCase("jump")) {
			// jump to jump token
			final String jump = params.getProperty("name");
			final String cond = params.getProperty("condition");
			final String defaultVal = params.getProperty("defaultValue");
			final PageTokenWithParams token = new PageTokenWithParams(PageToken.JUMP, jump);
			// "!=" is checked before "=" because a plain '=' search would also match inside it.
			// Example: condition=mode!=edit gives not true, condition mode and value edit, while
			// condition=flag gives value true.
			if (cond != null) {
				int idx = cond.indexOf("!=");
				int len = 1;
				if (idx != -1) {
					token.put("not", new Boolean(true));
					len = 2;
				}
				else {
					idx = cond.indexOf('=');
					len = 1;
				}
				if (idx != -1) {
					token.put("condition", cond.substring(0, idx));
					token.put("value", cond.substring(idx + len));
				}
				else {
					token.put("condition", cond);
					// default is check if cond is a boolean attribute
					token.put("value", "true");
				}
				// defaultValue is stored only when a condition is given.
				if (defaultVal != null) {
					token.put("defaultValue", defaultVal);
				}
			}
			tokens.addElement(token);
		}
		else if (type.equalsIgnoreCase("if")) {
			// <!--fw
			// type=if
			// name=""
			// condition="" - supports equality operators
			// defaultValue="" fw-->
			final String ifName = params.getProperty("name");
			final String cond = params.getProperty("condition");
			final String defaultVal = params.getProperty("defaultValue");
			final PageTokenWithParams token = new PageTokenWithParams(PageToken.IF, ifName);
			if (cond != null) {
				int opIndex = -1;
				int opLength = 0;
				// Operators are tried in list order, not by position, with the two-character ones
				// first, so x>=3 yields >= with LVal x and RVal 3 instead of a split at "=".
				final String[] op = {"==", "!=", "<=", ">=", "=", "<", ">"};
				for (int i = 0; i < op.length; i++) {
					opIndex = cond.indexOf(op[i]);
					if (opIndex != -1) {
						opLength = op[i].length();
						token.put("operator", op[i]);
						break;
					}
				}

				if (opIndex != -1) {
					token.put("LVal", cond.substring(0, opIndex));
					token.put("RVal", cond.substring(opIndex + opLength));
				}
				else {
					token.put("LVal", cond);
					// default is check if cond is a boolean attribute
					token.put("RVal", "true");
				}
				// Stored under the key defaultVal, not under the defaultValue key used by jump
				// tokens.
				if (defaultVal != null) {
					token.put("defaultVal", defaultVal);
				}
				else {
					LogService.msg("No default value defined in <!--fw type=if name=" + ifName + " ...fw--> tag");
				}
			}
			tokens.addElement(token);
		}
		else if (type.equalsIgnoreCase("access")) {
			// access type token
			final String accessStr = params.getProperty("value");
			// A missing value also fails to parse and is treated like an illegal one.
			int accessType = Page.EVERYONE;
			try {
				accessType = Integer.parseInt(accessStr);
			}
			catch (final Exception e) {
				LogService.err("PageParser: illegal access type " + accessStr);
				// Unparsable access values are stored as NO_ACCESS rather than failing the parse.
				accessType = Page.NO_ACCESS;
			}
			// Access and nav directives create a generic page when none exists yet, so a template
			// with only these directives still gets its settings.
			if (customPage == null) {
				customPage = Page.newPage();
			}
			customPage.setAccess(accessType);
		}
		else if (type.equalsIgnoreCase("nav")) {
			// navigation on/off
			final String navStr = params.getProperty("value");
			if (customPage == null) {
				customPage = Page.newPage();
			}
			// Only "off", in any case, turns navigation off; a missing or different value turns it
			// on.
			if (navStr != null && navStr.equalsIgnoreCase("off")) {
				customPage.setNavigation(false);
			}
			else {
				customPage.setNavigation(true);
			}
		}
		return customPage;
	}

	/**
	 * Read once when the class loads; only the methods above read it.
	 */
	private static boolean _httpsEnabled = PropertyManager.getBoolean("fw.httpsEnabled",false);
}
