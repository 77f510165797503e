/*
 * Checks session creation and persistence against the embedded server. The tests cover browser
 * flags derived from User-Agent and the CC_CM2 cookie, a persisted session coming back after
 * TestServer.restart, the fw.session.persistence switch, and removal of session files when a
 * session is invalidated. Session files are located under SESSIONS by host folder and by the
 * JSESSIONID value read from each client's own cookie store.
 */
package tcc.webfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.http.HttpClient;

import org.junit.Test;

import tcc.utils.Host;
import tcc.utils.property.PropertyManager;

public class SessionTest {
	private static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1";
	private static final String FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:120.0) Gecko/20100101 Firefox/120.0";

	/** Sessions are persisted under the host of the CC_HOST cookie: "null" without one. */
	private static final String SESSIONS = "target/test-sessions/";

	private static String flags(String... headers) throws Exception {
		// Each call uses a fresh client and so starts a new session; the body is trimmed before
		// comparing.
		return TestServer.get(TestServer.client(), "/PageServlet?pg=flags", headers).body().trim();
	}

	/** The session id without Jetty's ".node0" worker suffix. */
	private static String sessionId(HttpClient client) {
		for (HttpCookie cookie : ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies()) {
			if (cookie.getName().equals("JSESSIONID"))
				return cookie.getValue().substring(0, cookie.getValue().indexOf('.'));
		}
		return null;
	}

	@Test
	public void aNewSessionGetsTheBrowserFlagsOfItsUserAgentAndOfTheCm2Cookie() throws Exception {
		// Six fields separated by |, empty when unset. The iPhone sets the first three and Firefox
		// the fourth and fifth. With the CC_CM2 cookie the fourth becomes empty while the second,
		// third and sixth are set.
		assertEquals("[1|true|true|||]", flags("User-Agent", IPHONE));
		assertEquals("[|||1|0|]", flags("User-Agent", FIREFOX));
		assertEquals("[|true|true||0|true]", flags("User-Agent", FIREFOX, "Cookie", "CC_CM2=true"));
		assertEquals("[|||1||]", flags("User-Agent", "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)"));
		assertEquals("[|true|true|||]", flags("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows Phone OS 7.0; Trident/3.1; IEMobile/7.0)"));
	}

	@Test
	public void aPersistedSessionComesBackAfterARestartUnderItsNewId() throws Exception {
		HttpClient client = TestServer.client();
		TestServer.get(client, "/PageServlet?pg=JsloaderDebugSetting&pfx=JsloaderDebugSetting&tg=JsloaderDebugSetting&cmd=setDebugJsLoader&value=Y");
		String oldId = sessionId(client);
		File oldFiles = new File(SESSIONS + "null/" + oldId);
		assertTrue(new File(oldFiles, "sessionObj.ser").exists());

		// After the restart no session is in memory, yet the same client's cookie brings back the
		// stored debug flag under a new id. The old folder is removed, and the new files sit under
		// the folder named by Host.getHostName() instead of null.
		TestServer.restart();
		String page = TestServer.get(client, "/PageServlet?pg=JsloaderDebugSetting").body();
		assertTrue(page, page.contains("<p>Debug JS loader: Y</p>"));
		String newId = sessionId(client);
		assertNotEquals(oldId, newId);
		assertFalse(oldFiles.exists());
		assertTrue(new File(SESSIONS + Host.getHostName() + "/" + newId + "/sessionObj.ser").exists());
	}

	@Test
	public void withPersistenceOffNothingIsWritten() throws Exception {
		// The finally block switches persistence back on so other tests still write session files.
		PropertyManager.updateProperty("fw.session.persistence", "false");
		try {
			HttpClient client = TestServer.client();
			TestServer.get(client, "/PageServlet?pg=flags");
			assertFalse(new File(SESSIONS + "null/" + sessionId(client)).exists());
		} finally {
			PropertyManager.updateProperty("fw.session.persistence", "true");
		}
	}

	@Test
	public void endingASessionRemovesItsFiles() throws Exception {
		HttpClient client = TestServer.client();
		TestServer.get(client, "/PageServlet?pg=flags");
		File files = new File(SESSIONS + "null/" + sessionId(client));
		assertTrue(files.exists());
		// Invalidating by the id without its suffix, through Jetty's session handler, deletes the
		// session's folder.
		TestServer.context().getSessionHandler().invalidate(sessionId(client));
		assertFalse(files.exists());
	}
}
