/*
 * Serves an HTML admin page over the cache. With no cmd, or cmd "list", it renders every entry
 * sorted by key, with its size and links. With "delete" it removes one entry, or all entries when
 * files is blank, then redirects back to the list. Any other cmd gets a 400 error.
 */
package tcc.webfw.js.loader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.utils.Host;
import tcc.utils.None;

public class JsLoaderManager {

	private static final long serialVersionUID = 1L;

	/**
	 * The host name is resolved once, when the class loads, and shown in the page title.
	 */
	private static String SERVERNAME = Host.getHostName();
	
	/**
	 * <p>
	 * Administrator method to operate the cache,
	 * when ${cmd} is null,will display the info of the cache
	 * if ${cmd} is the value of "delete" means that delete the entry of cache.
	 * </p>
	 * @param request
	 * @param response
	 * @throws IOException 
	 */
	public static void processCommand(HttpServletRequest request, HttpServletResponse response) throws IOException{
		
		String command = request.getParameter(JsLoaderConstants.JSLD_REQUEST_PARAM_CMD);
		List<JsLoaderCacheEntry> entries = null;
		if(None.isBlank(command) || "list".equals(command)){
			
			entries = JsLoaderCache.getInstance().list();
		} else if("delete".equals(command)) {
			
			String jsFile = request.getParameter(JsLoaderConstants.JSLD_REQUEST_PARAM_FILES);
			JsLoaderCache.getInstance().remove(jsFile);
			
			// Redirecting means a browser refresh reloads the list rather than sending the delete
			// again.
			response.sendRedirect("/jsServlet?cmd=list");
			return;
		} else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown cmd: " + command);
			return;
		}
		
		PrintWriter out = response.getWriter();				
		
		response.setContentType("text/html");
		out.println("<FORM> <H1> <FONT SIZE=5> <B> <P ALIGN='center'> " +
				"JSLD Manager - " + SERVERNAME + "</B> </H1> </FONT>"); 
		out.println("<P ALIGN='center'> <B> Free Memory:" + Runtime.getRuntime().freeMemory());
		out.println("<HR><P ALIGN='center'><TABLE BORDER=1>");
		out.println("<TR>");
		out.println("<TH>PATH</TH>");
		out.println("<TH>SIZE</TH>");
		out.println("<TH>DELETE</TH>");
		out.println("</TR>");
		for (JsLoaderCacheEntry cacheEntry : entries) {
			
			String key = cacheEntry.getKey();
			// Assumes a five-character language code: "en_US_js/app.js" splits into "en_US" and
			// "js/app.js". A key shorter than six characters throws
			// StringIndexOutOfBoundsException.
			String language = key.substring(0, 5);
			String filePath = key.substring(6);
			
			// The list link requests the resource again through the servlet in that language; the
			// delete link passes the full key, which remove() matches exactly.
			String listLink = "/jsServlet?lang=" + language + "&files=" + filePath;
			String delLink = "/jsServlet?cmd=delete&files=" + cacheEntry.getKey();
			
			out.println("<TR>");
			out.println("<TD><A HREF=\"" + listLink + "\">" + cacheEntry.getKey() + "</A> </TD>");
			// The character count of the cached text, or 0 if that text was blank.
			out.println("<TD>" + cacheEntry.getLength() + "</TD>");
			out.println("<TD><A HREF=\"" + delLink + "\">Delete from cache</A></TD>");
			out.println("</TR>");
		}
		
		out.println("</TABLE></P></FORM>");

		out.flush();
		out.close();
		
	}
}
