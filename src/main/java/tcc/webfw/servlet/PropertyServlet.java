/*
 * Administrative servlet for viewing and changing configuration properties behind HTTP Basic
 * authentication. The cmd parameter picks list (the default), edit, update or notify. Each command
 * renders an HTML template from the document path through PageParser, with its data placed in a
 * fresh SessionObj. update changes a property locally, then sends the same change as a notify POST
 * to each other server in the cluster list; notify applies a change without forwarding it again.
 * init reads the settings into static fields that all instances share.
 */
package tcc.webfw.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

import tcc.utils.property.PropertyManager;
import tcc.utils.session.SessionObj;
import tcc.utils.transport.HTTPConnection;
import tcc.utils.url.URLUtil;
import tcc.utils.xml.dom.DOMUtil;
import tcc.webfw.page.Page;
import tcc.webfw.page.PageParser;

/**
 * SingleThreadModel makes the container run at most one request at a time per instance.
 */
public class PropertyServlet extends HttpServlet implements
		SingleThreadModel {

	private static final String LOGIN_PROPERTY = "fw.propertyservlet.login";
	private static final String PASSWORD_PROPERTY = "fw.propertyservlet.password";
	private static final String CLUSTERLIST_PROPERTY = "fw.propertyservlet.clusterlist";
	private static final String CLUSTERPORT_PROPERTY = "fw.propertyservlet.clusterport";
	private static final String DOCPATH_PROPERTY = "fw.propertyservlet.docpath";

	private static String _documentPath;

	private static String _login;
	private static String _password;
	private static String _thisIpAddr;
	private static int _clusterPort;

	/**
	 * Stays empty until init reads a cluster list, so with none configured notifyServers contacts
	 * nobody.
	 */
	private static String[] _serverList = new String[0];

	public void init(ServletConfig config) throws ServletException {
		try {
			// The local address lets notifyServers skip this server when it forwards changes.
			_thisIpAddr = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new ServletException("Unable to resolve hostname");
		}

		// With no password configured no credentials are accepted.
		_login = PropertyManager.getString(LOGIN_PROPERTY, "operator");
		_password = PropertyManager.getString(PASSWORD_PROPERTY, null);
		_documentPath = PropertyManager.getString(DOCPATH_PROPERTY, "/");
		// One port is used for every peer, because entries in the cluster list carry no port.
		_clusterPort = PropertyManager.getInt(CLUSTERPORT_PROPERTY, 7001);

		String clusterList = PropertyManager.getString(CLUSTERLIST_PROPERTY,
				null);
		if (clusterList != null) {
			_serverList = parseServerList(clusterList);
		}
	}

	protected String getDocumentPath() {
		return _documentPath;
	}

	public void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		// Every command needs valid credentials; a failure answers 401 with a challenge so that
		// browsers prompt for a login.
		if (!checkAuthentication(req)) {
			res.setHeader("WWW-Authenticate", "BASIC realm=\"administrators\"");
			res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		SessionObj sessionObj = new SessionObj();

		String pageContent;
		String cmd = req.getParameter("cmd");

		try {
			if (cmd == null || cmd.equalsIgnoreCase("list")) {
				String propertyList = getPropertyList();
				Document doc = DOMUtil.reader2Doc(new StringReader(propertyList));

				sessionObj.setPageSessionValue("PropertyList.propertyList", doc);
				pageContent = getPageContent("PropertyList", sessionObj);

				res.setContentType("text/html");
				res.setHeader("pragma", "no-cache");
				// Closing the writer flushes the page into the response.
				PrintWriter out = new PrintWriter(res.getOutputStream());
				out.print(pageContent);
				out.close();

				return;
			}

			if (cmd.equalsIgnoreCase("edit")) {
				String key = req.getParameter("key");
				String value = req.getParameter("value");

				// A missing key or value gives a NullPointerException, which is caught below and
				// yields an error response.
				sessionObj.setPageSessionValue("EditProperty.key", key.trim());
				sessionObj.setPageSessionValue("EditProperty.value", value
						.trim());
				pageContent = getPageContent("EditProperty", sessionObj);

				res.setContentType("text/html");
				res.setHeader("pragma", "no-cache");
				PrintWriter out = new PrintWriter(res.getOutputStream());
				out.print(pageContent);
				out.close();

				return;
			}

			// Changes come only by POST, and a browser's POST from another site's page is refused.
			if ((cmd.equalsIgnoreCase("update") || cmd.equalsIgnoreCase("notify"))
					&& !isPostFromThisSite(req)) {
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			if (cmd.equalsIgnoreCase("update")) {
				String key = req.getParameter("key");
				String newValue = req.getParameter("newValue");

				// A missing key or newValue throws NullPointerException and yields a 500 before
				// any peer is contacted. Peers get the untrimmed values, and each trims them again
				// on arrival.
				PropertyManager.updateProperty(key.trim(), newValue.trim());

				notifyServers(key, newValue);

				String propertyList = getPropertyList();
				Document doc = DOMUtil.reader2Doc(new StringReader(propertyList));

				sessionObj
						.setPageSessionValue("UpdateProperty.propertyList", doc);
				pageContent = getPageContent("UpdateProperty", sessionObj);

				res.setContentType("text/html");
				res.setHeader("pragma", "no-cache");
				PrintWriter out = new PrintWriter(res.getOutputStream());
				out.print(pageContent);
				out.close();

				return;
			}

			// notify differs from update only in not forwarding, which keeps a change from
			// bouncing between peers.
			if (cmd.equalsIgnoreCase("notify")) {
				String key = req.getParameter("key");
				String newValue = req.getParameter("newValue");

				PropertyManager.updateProperty(key.trim(), newValue.trim());

				String propertyList = getPropertyList();
				Document doc = DOMUtil.reader2Doc(new StringReader(propertyList));

				sessionObj
						.setPageSessionValue("UpdateProperty.propertyList", doc);
				pageContent = getPageContent("UpdateProperty", sessionObj);

				res.setContentType("text/html");
				res.setHeader("pragma", "no-cache");
				PrintWriter out = new PrintWriter(res.getOutputStream());
				out.print(pageContent);
				out.close();

				return;
			}
		} catch (Exception e) {
			// Any exception, including a template file that cannot be read, ends in a 500. An
			// unknown cmd never reaches here and returns an empty response.
			e.printStackTrace();
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
	}

	/**
	 * A POST that carries no Origin (a peer, a command-line client) or this server's own.
	 */
	private static boolean isPostFromThisSite(HttpServletRequest req) {
		String origin = req.getHeader("Origin");
		return "POST".equals(req.getMethod())
				&& (origin == null || origin.equals(req.getScheme() + "://" + req.getHeader("Host")));
	}

	public static void notifyServers(String key, String newValue) {
		for (int i = 0; i < _serverList.length; i++) {
			// Only an entry textually equal to this server's IP address is skipped.
			if (_serverList[i].equals(_thisIpAddr))
				continue;

			StringBuffer request = new StringBuffer();
			request.append("http://");
			request.append(_serverList[i]);
			request.append(":");
			request.append(_clusterPort);
			request.append("/PropertyServlet?cmd=notify");
			request.append("&key=");
			// Key and value travel URL-encoded in the query string, so the POST body is empty.
			request.append(URLUtil.encode(key));
			request.append("&newValue=");
			request.append(URLUtil.encode(newValue));

			System.out.println("FORWARDING REQUEST " + request.toString());
			try {
				HTTPConnection connection = new HTTPConnection(request
						.toString());
				// Peers are called with this server's own login and password, so every server
				// needs the same pair.
				connection.setCredentials(_login, _password);
				connection.doPost(new StringBuffer());
			} catch (Exception e) {
				// A peer that cannot be reached is logged and skipped; the loop goes on with the
				// rest, and the local change stands.
				System.out.println("FAILED TO FORWARD REQUEST: "
						+ request.toString());
				System.out.println(e.getMessage());
			}
		}
	}

	private static final String getPropertyList() {
		PropertyManager.KeyValuePair[] kvPairs = PropertyManager.getKVPairs();

		StringBuffer buf = new StringBuffer();

		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<propertyList>\n");

		// Each property yields one element with its key and value both raw and URL-encoded, all
		// XML-escaped. For example, key a&b gives the key attribute a&amp;b.
		for (int i = 0; i < kvPairs.length; i++) {
			String key = kvPairs[i].getKey();
			String value = kvPairs[i].getValue();

			buf.append("<property ");
			buf.append(" key=\"");
			buf.append(escapeXml(key));
			buf.append("\"");
			buf.append(" value=\"");
			buf.append(escapeXml(value));
			buf.append("\"");
			buf.append(" encodedKey=\"");
			buf.append(escapeXml(URLUtil.encode(key)));
			buf.append("\"");
			buf.append(" encodedValue=\"");
			buf.append(escapeXml(URLUtil.encode(value)));
			buf.append("\"");
			buf.append("/>\n");
		}
		buf.append("\n</propertyList>\n");

		return buf.toString();
	}

	// escapes text for use inside a double-quoted XML attribute
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			// Apostrophes are left as they are, because every attribute written here is
			// double-quoted.
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Accepts the scheme name in any case, so basic and Basic both work, then compares the decoded
	 * user and password with the configured pair.
	 */
	private boolean checkAuthentication(HttpServletRequest req)
			throws IOException {
		// get the Authorization header
		String auth = req.getHeader("Authorization");

		// user didn't provide authentication information
		if (auth == null || !auth.toUpperCase().startsWith("BASIC")) {
			return false;
		}

		// get encoded user and password, comes after "BASIC"
		String userpassEncoded = auth.substring("BASIC".length()).trim();

		// decode it
		Base64.Decoder dec = Base64.getMimeDecoder();

		String userpassDecoded;

		// The MIME decoder skips characters outside the Base64 alphabet, but bad padding throws
		// IllegalArgumentException, which escapes service. Bytes become text in the platform
		// charset.
		userpassDecoded = new String(dec.decode(userpassEncoded));

		// Only the first colon splits, so a password may contain colons: a:b:c gives user a and
		// password b:c.
		int idx = userpassDecoded.indexOf(":");
		if (idx < 0) {
			return false;
		}

		String user = userpassDecoded.substring(0, idx);
		String pass = userpassDecoded.substring(idx + 1);

		if (user.equals(_login) && pass.equals(_password)) {
			return true;
		} else {
			return false;
		}
	}

	protected String getPageContent(String templateName, SessionObj sessionObj)
			throws IOException {
		String templatePath = getDocumentPath();
		// The document path is joined by plain concatenation, so it needs a trailing separator;
		// with the default /, the list page is read from /PropertyList.html.
		File tmplFile = new File(templatePath + templateName + ".html");
		BufferedReader in = new BufferedReader(new FileReader(tmplFile));

		String data;
		StringBuffer dataBuffer = new StringBuffer();

		try {
			// Lines are joined without separators, so template text that was split across lines
			// runs together.
			while ((data = in.readLine()) != null)
				dataBuffer.append(data);
		} finally {
			in.close();
		}

		StringWriter container = new StringWriter();
		PrintWriter out = new PrintWriter(container);

		// The template is parsed on every call and printed with the session that holds the values
		// service stored, such as PropertyList.propertyList.
		Page page = PageParser.parseTemplate(templateName, dataBuffer
				.toString());
		page.print(out, sessionObj, templateName, null, null);

		return container.toString();
	}

	/**
	 * Entries are trimmed, so "a, b" yields "b".
	 */
	private static String[] parseServerList(String s) {
		// Empty entries vanish because consecutive commas form no token: a,,b gives two servers.
		StringTokenizer st = new StringTokenizer(s, ",");
		String[] list = new String[st.countTokens()];

		for (int i = 0; i < list.length; i++) {
			list[i] = st.nextToken().trim();
		}

		return list;
	}

}
