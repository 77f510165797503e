/*
 * Drives PageServlet end to end by requesting templates of the test webapp with pg. The tests
 * check the rendered HTML, command dispatch between the trigger page tg and the destination pg,
 * redirects for login and failed access checks, and a settings page whose commands change session
 * state. Each TestServer.body call uses a fresh client and so a fresh session. Tests that need
 * state across requests keep one HttpClient and pass it to TestServer.get.
 */
package tcc.webfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.Test;

public class PageServletTest {
	/** A new session's redirect carries its id after the path: /path;jsessionid=…?query. */
	private static void assertRedirect(HttpResponse<String> response, String path, String query) {
		assertEquals(302, response.statusCode());
		String location = response.headers().firstValue("Location").get();
		// Only the two ends are compared because the session id sits between them; with an empty
		// query, endsWith always holds, so only the path is checked.
		assertTrue(location, location.startsWith("http://localhost" + path) && location.endsWith(query));
	}

	@Test
	public void rendersATemplateWithValuesAnIncludedPageAndRewrittenLinksAndForms() throws Exception {
		String page = TestServer.body("/PageServlet?pg=home");
		assertTrue(page, page.startsWith("<!DOCTYPE html>"));
		assertTrue(page, page.contains("<HTML lang=''>"));
		assertTrue(page, page.contains("<head><META HTTP-EQUIV='Content-Type' CONTENT='text/html; charset=UTF-8'>"));
		assertTrue(page, page.contains("<p>hello</p>"));
		assertTrue(page, page.contains("<span>part:</span>"));
		// Links and form actions are rewritten to carry pg, pfx and tg set to the current page,
		// with & escaped as &amp;, and anchors gain an onclick that calls submitCommand.
		assertTrue(page, page.contains("<a href=\"/PageServlet?pg=home&amp;pfx=home&amp;tg=home&amp;cmd=next\" onclick=\"return submitCommand(this);\""));
		assertTrue(page, page.contains("action=\"/PageServlet?pg=home&amp;pfx=home&amp;tg=home\""));
		assertTrue(page, page.contains("<INPUT type='hidden' name='PAGE_PREFIX' value='home'>"));
		assertTrue(page, page.contains("<input type=\"text\" name=\"q\" value=\"hello\">"));
		assertTrue(page, page.contains("<img src=\"/img/logo.png?\">"));

		// An unknown page renders as an empty body and its failure is only logged to System.err.
		// Stderr is therefore captured in memory, and the finally block restores it even if the
		// request throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertEquals("", TestServer.body("/PageServlet?pg=nothing"));
		} finally {
			System.setErr(err);
		}
		// The captured log must hold the requested name, the language values and the query of the
		// failed lookup.
		assertTrue(log.toString(), log.toString().contains("name/lang/from:nothing/en_US, en_US/pg=nothing"));
	}

	@Test
	public void linksFormsAndInputsAreReadWhateverTheirQuotesAndOrder() throws Exception {
		String page = TestServer.body("/PageServlet?pg=home");
		// A single-quoted onclick keeps its own code ahead of the added submitCommand call, and a
		// space before > is preserved.
		assertTrue(page, page.contains("<a href=\"/PageServlet?pg=home&amp;pfx=home&amp;tg=home&amp;cmd=back\" onclick='check();return submitCommand(this);'>back</a>"));
		assertTrue(page, page.contains("<a href=\"/PageServlet?pg=home&amp;pfx=home&amp;tg=home&amp;cmd=up\" onclick=\"return submitCommand(this);\" >up</a>"));
		// An absolute link to another host keeps its scheme and host; only its query is rewritten.
		assertTrue(page, page.contains("<a href=\"https://secure.test/PageServlet?pg=home&amp;pfx=home&amp;tg=home&amp;cmd=pay\""));
		assertTrue(page, page.contains("<form onsubmit=\"collectInputs(this);return confirm('Sure?')\"\nmethod=\"post\" action=\"/PageServlet?pg=home&amp;pfx=home&amp;tg=home&amp;cmd=save\">"));
		assertTrue(page, page.contains("<input type=checkbox name=\"agree\" checked>"));
	}

	@Test
	public void aChangedTemplateIsReloaded() throws Exception {
		File template = new File(TestServer.WEBAPP, "WEB-INF/templates/en_US/test/changing.html");
		Files.writeString(template.toPath(), "<p>first</p>\n");
		assertEquals("<p>first</p>\n", TestServer.body("/PageServlet?pg=changing"));
		Files.writeString(template.toPath(), "<p>second</p>\n");
		// The file time is pushed ten seconds ahead so the reload check sees a newer template,
		// even when both writes fall within the file system's timestamp resolution.
		template.setLastModified(System.currentTimeMillis() + 10000);
		assertEquals("<p>second</p>\n", TestServer.body("/PageServlet?pg=changing"));
	}

	@Test
	public void aCommandRunsOnTheTriggerPageThenOnTheDestination() throws Exception {
		// With a different tg the command runs on cmdB first and then on cmdA, giving
		// ran=cmdB,cmdA; when tg equals pg it runs once.
		assertEquals("<p>A ran=cmdB,cmdA</p>\n", TestServer.body("/PageServlet?pg=cmdA&tg=cmdB&cmd=show"));
		assertEquals("<p>A ran=cmdA</p>\n", TestServer.body("/PageServlet?pg=cmdA&tg=cmdA&cmd=show"));

		// The go command redirects to the page named by tg, quiet answers 204, and fail surfaces
		// as a 500.
		HttpResponse<String> redirect = TestServer.get(TestServer.client(), "/PageServlet?pg=cmdA&tg=cmdB&cmd=go");
		assertRedirect(redirect, "/PageServlet", "?pg=cmdB");

		assertEquals(204, TestServer.get(TestServer.client(), "/PageServlet?pg=cmdA&tg=cmdB&cmd=quiet").statusCode());
		assertEquals(500, TestServer.get(TestServer.client(), "/PageServlet?pg=cmdA&tg=cmdB&cmd=fail").statusCode());
	}

	@Test
	public void aPageForLoggedInUsersSendsOthersToLoginAndAFailedCheckToAccessDenied() throws Exception {
		HttpClient client = TestServer.client();
		// Both requests share one client and so one session.
		HttpResponse<String> login = TestServer.get(client, "/PageServlet?pg=secure");
		assertRedirect(login, "/PageServlet", "?pg=login");

		HttpResponse<String> denied = TestServer.get(client, "/PageServlet?pg=cmdA&access=fail");
		// The access-denied target is a static page with no query, so only its path is checked.
		assertRedirect(denied, "/access_denied.html", "");
		assertTrue(TestServer.body("/access_denied.html").contains("Access denied"));
	}

	@Test
	public void aCommandOnTheJsLoaderSettingsPageChangesWhatItShowsNextTime() throws Exception {
		// One client keeps the session across requests, since the user's loader mode and debug
		// flag are stored in it and read back on the next view.
		HttpClient client = TestServer.client();
		String page = TestServer.get(client, "/PageServlet?pg=JsloaderDebugSetting").body();
		assertTrue(page, page.contains("<p>System JS loader mode: SCRIPT</p>"));
		assertTrue(page, page.contains("<p>Your JS loader mode: </p>"));
		assertTrue(page, page.contains("cmd=setJsLoaderMode&value=SCRIPT"));

		// The command URLs repeat the page name as pg, pfx and tg, matching the links the page
		// itself produces.
		TestServer.get(client, "/PageServlet?pg=JsloaderDebugSetting&pfx=JsloaderDebugSetting&tg=JsloaderDebugSetting&cmd=setJsLoaderMode&value=SCRIPT");
		TestServer.get(client, "/PageServlet?pg=JsloaderDebugSetting&pfx=JsloaderDebugSetting&tg=JsloaderDebugSetting&cmd=setDebugJsLoader&value=Y");
		page = TestServer.get(client, "/PageServlet?pg=JsloaderDebugSetting").body();
		assertTrue(page, page.contains("<p>Your JS loader mode: SCRIPT</p>"));
		assertTrue(page, page.contains("<p>Debug JS loader: Y</p>"));
	}
}
