/*
 * Two commands store the request's "value" parameter as global session flags, one for debug
 * loading and one for script mode. On every command, the system mode and the user's mode are then
 * published as page-scoped session values under the request's page prefix before Page handles the
 * command.
 */
package tcc.webfw.js.loader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tcc.utils.session.SessionObj;
import tcc.webfw.page.FwExtension;
import tcc.webfw.page.Page;
import tcc.webfw.page.PagePrefixString;

public class JsloaderDebugSettingPage extends Page{

	private static final long serialVersionUID = -2103083220972403734L;

	@Override
	public String processCommand(String command, SessionObj session, HttpServletRequest request, HttpServletResponse response){
		if ("setDebugJsLoader".equals(command)){
			// Stored as given, which is null when the parameter is absent.
			session.setGlobalSessionValue("isDebugJSloader",request.getParameter("value"));
		}else if ("setJsLoaderMode".equals(command)){
			session.setGlobalSessionValue("isJSloaderScriptMode",request.getParameter("value"));
		}
		
		String pagePrefix = PagePrefixString.getPagePrefix(request);
		// The system mode comes from FwExtension.JS and is set whatever the command.
		session.setPageSessionValue(pagePrefix + ".systemjsloadermode", FwExtension.JS.jsloader_mode);
		session.setPageSessionValue(pagePrefix + ".userjsloadermode", session.getGlobalSessionValue("isJSloaderScriptMode"));
		return super.processCommand(command, session, request, response); 
	}
	
}
