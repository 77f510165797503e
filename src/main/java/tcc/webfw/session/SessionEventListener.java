/*
 * Deletes a destroyed session's persisted files, but only while session persistence is enabled and
 * the JMX runtime reports this server's state as RUNNING. The constructor resolves the runtime
 * MBean server through JNDI and reads the ServerRuntime object name once; sessionDestroyed then
 * queries its State attribute on each event.
 */
package tcc.webfw.session;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import tcc.utils.session.SessionObj;

/**
 * This is the BEA Session event listener
 */
public class SessionEventListener implements HttpSessionListener {

	private MBeanServer server;
	private ObjectName runtime;
	private ObjectName serverRuntime;
	private boolean enabled = true;

	public SessionEventListener() {
		try {
			InitialContext ctx = new InitialContext();
			server = (MBeanServer) ctx.lookup("java:comp/env/jmx/runtime");
			runtime = new ObjectName(
					"com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
			serverRuntime = (ObjectName) server.getAttribute(runtime,
					"ServerRuntime");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Read once here, so later changes to the persistence property do not reach this listener.
		enabled = SessionPersistenceManager.enabled();
	}

	public void sessionCreated(HttpSessionEvent se) {
	}

	/**
	 * Called when a session expires. NOTE we should delete all of the
	 * persistence files for the session
	 */
	public void sessionDestroyed(HttpSessionEvent se) {
		// If the MBean lookup failed or the query throws, the state stays empty and no files are
		// removed.
		String serverState = "";
		try {
			serverState = (String) server
					.getAttribute(serverRuntime, "State");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (enabled && serverState.equals("RUNNING")) {
			HttpSession httpSession = se.getSession();
			SessionObj sessionObj = (SessionObj) httpSession.getValue("fw");
			String hostname = (String) sessionObj
					.getGlobalSessionValue("__localhost__");
			SessionPersistenceManager.removeSessionValues(hostname, httpSession
					.getId());
		}
	}
}
