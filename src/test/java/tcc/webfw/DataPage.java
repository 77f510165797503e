/*
 * Test page whose processCommand fills the current request's page scope under keys prefixed by the
 * page name. It stores a parsed DOM, the same XML as text, a string whose prolog names ISO-8859-1,
 * and a JSON object holding a three-element array.
 */
package tcc.webfw;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.utils.json.JSONObject;
import tcc.utils.session.SessionObj;
import tcc.utils.xml.dom.DOMUtil;
import tcc.webfw.page.Page;
import tcc.webfw.page.PagePrefixString;

/**
 * A test page that puts an XML string, its DOM and a JSON object in the page scope.
 */
public class DataPage extends Page {
	private static final long serialVersionUID = 1L;

	static final String XML = "<items><item>a</item><item>b</item></items>";

	public String processCommand(String command, SessionObj session, HttpServletRequest request, HttpServletResponse response) {
		String page = PagePrefixString.getPage(request);
		try {
			// Parsed on each call; the checked parse exception is rethrown unchecked, since
			// processCommand declares none.
			session.setPageSessionValue(page + ".doc", DOMUtil.reader2Doc(new StringReader(XML)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		session.setPageSessionValue(page + ".xml", XML);
		// Unlike the plain XML, this holds the non-ASCII é and names an encoding in its prolog.
		session.setPageSessionValue(page + ".latin", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><items><item>été</item></items>");
		session.setPageSessionValue(page + ".json", new JSONObject("{\"rows\":[1,2,3]}"));
		// Null means no redirect.
		return null;
	}
}
