/*
 * Tests the password-protected PropertyServlet, which lists, edits and updates properties at
 * runtime and forwards updates to cluster peers. startPeer runs a JDK HttpServer as a fake peer
 * and points the cluster list and port properties at it before any test runs. The peer's handler
 * appends each received query plus its Authorization header to notified. admin sends authenticated
 * GETs, and post sends form POSTs with an optional Origin. stopPeer sets JS_LOADER_MODE back to
 * SCRIPT so later tests see the default again.
 */
package tcc.webfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import tcc.utils.property.PropertyManager;

public class PropertyServletTest {
	/**
	 * Basic credentials encoded from user:password; admin asserts a 200, so the server must accept
	 * them.
	 */
	private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("operator:CHANGE_ME".getBytes());

	/** A cluster peer on this machine that records the notifications it gets. */
	private static HttpServer peer;
	/**
	 * Appended to from the peer's handler and never cleared, so assertions on it count every
	 * forward made during this class.
	 */
	private static List<String> notified = new ArrayList<String>();

	@BeforeClass
	public static void startPeer() throws Exception {
		// Port 0 lets the operating system pick a free port, which is read back through getAddress
		// for the clusterport property.
		peer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		peer.createContext("/PropertyServlet", exchange -> {
			notified.add(exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		peer.start();
		// this host is skipped, the entries are trimmed
		PropertyManager.updateProperty("fw.propertyservlet.clusterlist", InetAddress.getLocalHost().getHostAddress() + ", localhost");
		PropertyManager.updateProperty("fw.propertyservlet.clusterport", String.valueOf(peer.getAddress().getPort()));
	}

	@AfterClass
	public static void stopPeer() {
		peer.stop(0);
		PropertyManager.updateProperty("JS_LOADER_MODE", "SCRIPT");
	}

	private static String admin(String query) throws Exception {
		HttpResponse<String> response = TestServer.get(TestServer.client(), "/PropertyServlet" + query, "Authorization", AUTH);
		assertEquals(200, response.statusCode());
		return response.body();
	}

	/** A change, posted as the edit form does, with the Origin a browser would send. */
	private static HttpResponse<String> post(String form, String origin) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.url() + "/PropertyServlet"))
				.header("Authorization", AUTH).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form));
		// Without an Origin header the POST carries no browser origin, as the peer notification
		// below does.
		if (origin != null)
			request.header("Origin", origin);
		return TestServer.client().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void withoutTheRightCredentialsItAnswers401WithABasicChallenge() throws Exception {
		HttpResponse<String> none = TestServer.get(TestServer.client(), "/PropertyServlet");
		assertEquals(401, none.statusCode());
		assertEquals("BASIC realm=\"administrators\"", none.headers().firstValue("WWW-Authenticate").get());
		String wrong = "Basic " + Base64.getEncoder().encodeToString("operator:wrong".getBytes());
		assertEquals(401, TestServer.get(TestServer.client(), "/PropertyServlet", "Authorization", wrong).statusCode());
	}

	@Test
	public void listsEditsAndUpdatesAPropertyLiveAndForwardsTheUpdateToThePeers() throws Exception {
		String list = admin("");
		assertTrue(list, list.contains("<td>JS_LOADER_MODE</td><td>SCRIPT</td>"));
		assertTrue(list, list.contains("<a href=\"/PropertyServlet?cmd=edit&amp;key=JS_LOADER_MODE&amp;value=SCRIPT\">"));

		String edit = admin("?cmd=edit&key=JS_LOADER_MODE&value=SCRIPT");
		assertTrue(edit, edit.contains("<input type=\"hidden\" name=\"cmd\" value=\"update\">"));
		assertTrue(edit, edit.contains("<input type=\"hidden\" name=\"key\" value=\"JS_LOADER_MODE\">"));
		assertTrue(edit, edit.contains("<input type=\"text\" name=\"newValue\" value=\"SCRIPT\">"));

		// Posted with the server's own URL as Origin, the update changes the value live, the page
		// servlet shows it, and one notify carrying the same credentials reaches the peer.
		String updated = post("cmd=update&key=JS_LOADER_MODE&newValue=JSLOADER", TestServer.url()).body();
		assertTrue(updated, updated.contains("<td>JS_LOADER_MODE</td><td>JSLOADER</td>"));
		assertTrue(TestServer.body("/PageServlet?pg=JsloaderDebugSetting").contains("System JS loader mode: JSLOADER"));
		assertEquals("[cmd=notify&key=JS_LOADER_MODE&newValue=JSLOADER " + AUTH + "]", notified.toString());

		// A notify applies the value locally but is not forwarded again, so notified still holds
		// one entry.
		assertEquals(200, post("cmd=notify&key=JS_LOADER_MODE&newValue=SCRIPT", null).statusCode());
		assertTrue(TestServer.body("/PageServlet?pg=JsloaderDebugSetting").contains("System JS loader mode: SCRIPT"));
		assertEquals(1, notified.size());
	}

	@Test
	public void aChangeByGetOrFromAnotherSitesPageIsRefused() throws Exception {
		// An update sent by GET, and a POST whose Origin is another site, are both refused with
		// 403, and the value stays SCRIPT.
		assertEquals(403, TestServer.get(TestServer.client(), "/PropertyServlet?cmd=update&key=JS_LOADER_MODE&newValue=COMPLIE", "Authorization", AUTH).statusCode());
		assertEquals(403, post("cmd=notify&key=JS_LOADER_MODE&newValue=COMPLIE", "http://elsewhere.test").statusCode());
		assertTrue(admin("").contains("<td>JS_LOADER_MODE</td><td>SCRIPT</td>"));
	}
}
