/*
 * End-to-end tests of fw: tags. Each test fetches a page through TestServer and checks the
 * rendered text. The pages cover templates, params, debug output, XSL, JSON paging, script tags
 * and error reporting.
 */
package tcc.webfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.nio.file.Files;

import org.junit.Test;

import tcc.utils.property.PropertyManager;

public class FwTagsTest {
	@Test
	public void templatesPrintInlineUnderTheCallersPrefixOrUnderTheirOwn() throws Exception {
		// Inlined or used, a template shows the caller's prefix "outer"; printed under its own,
		// the prefix is empty.
		String page = TestServer.body("/PageServlet?pg=tmpl");
		assertTrue(page, page.contains("inline=[<span>part:outer</span>\n]"));
		assertTrue(page, page.contains("own=[<span>part:</span>\n]"));
		assertTrue(page, page.contains("used=[<span>part:outer</span>\n]"));
	}

	@Test
	public void paramsSetValuesFromTheirValueBodyOrCopyInEachScope() throws Exception {
		// The same client makes both requests; the second page expects the global and user values
		// G and U set by the first, with an empty local value.
		HttpClient client = TestServer.client();
		assertEquals("[one|two|one|G|U|L||<]", TestServer.get(client, "/PageServlet?pg=param").body().trim());
		// Compared without trim, so the trailing newline must match.
		assertEquals("[G|U|]\n", TestServer.get(client, "/PageServlet?pg=global").body());
	}

	@Test
	public void debugPrintsTheSessionOnThePageOrInComments() throws Exception {
		String page = TestServer.body("/PageServlet?pg=debug");
		// Debug output comes in two forms, HTML lines on the page and HTML comments.
		assertTrue(page, page.contains("<BR><BR><B>(debug) <I>--- Global session ---</I></B>"));
		assertTrue(page, page.contains("<BR>(debug) g ("));
		assertTrue(page, page.contains("<B>(debug) <I>--- Local/Same Page session ---</I></B>"));
		assertTrue(page, page.contains("<!-- (debug) ---- Global session -->"));
		assertTrue(page, page.contains("<!-- (debug) g=G ("));
	}

	@Test
	public void xslTransformsADomOrAnXmlStringAndTurnsTheResultIntoJson() throws Exception {
		String page = TestServer.body("/PageServlet?pg=xsl");
		assertTrue(page, page.contains("dom=<list><entry>a</entry><entry>b</entry></list>"));
		assertTrue(page, page.contains("str=<list><entry>a</entry><entry>b</entry></list>"));
		// The é must come through from input whose prolog names ISO-8859-1.
		assertTrue(page, page.contains("latin=<list><entry>été</entry></list>"));
		// The transformed result as JSON; the repeated entry element becomes an array.
		assertTrue(page, page.contains("json={\"list\":{\"entry\":[\"a\",\"b\"]}}"));
		assertTrue(page, page.contains("stored={\"list\":{\"entry\":[\"a\",\"b\"]}}"));
	}

	@Test
	public void xjsonPrintsAnObjectAndPagesThroughItsArray() throws Exception {
		String page = TestServer.body("/PageServlet?pg=json");
		assertTrue(page, page.contains("all={\"rows\":[1,2,3]}"));
		assertTrue(page, page.contains("key={\"rows\":[1,2,3]}"));
		// Pages of two: [1,2], then [3], cut at the array's end; each is wrapped back under the
		// rows key.
		assertTrue(page, page.contains("[{\"rows\":[1,2]}]\n[{\"rows\":[3]}]\n"));
	}

	@Test
	public void jsWritesScriptTagsALoaderUrlOrACompiledBundle() throws Exception {
		// updateProperty changes global state that outlives the test, so the finally block
		// restores SCRIPT mode and the cache flag for later tests.
		try {
			// SCRIPT mode writes one plain script tag per file.
			assertEquals("<SCRIPT type=\"text/javascript\" src=\"js/a.js\"></SCRIPT><SCRIPT type=\"text/javascript\" src=\"js/b.js\"></SCRIPT>",
					TestServer.body("/PageServlet?pg=js").trim());

			PropertyManager.updateProperty("JS_LOADER_MODE", "JSLOADER");
			// JSLOADER mode writes one tag pointing at /jsServlet with the file list, lang=en and
			// an empty ver.
			assertEquals("<SCRIPT type=\"text/javascript\" src=\"/jsServlet?lang=en&ver=&files=js/a.js,js/b.js\"></SCRIPT>",
					TestServer.body("/PageServlet?pg=js").trim());

			// This mode merges the files into one bundle under /tmp_js.
			PropertyManager.updateProperty("JS_LOADER_MODE", "COMPLIE");
			String page = TestServer.body("/PageServlet?pg=js");
			// Takes the src value between its opening quote and the end of the tag.
			String src = page.substring(page.indexOf("src=\"") + 5, page.indexOf("\"></SCRIPT>"));
			assertTrue(src, src.startsWith("/tmp_js/en_false_TCC_") && src.endsWith(".js?ver="));
			File bundle = new File(TestServer.WEBAPP, src.substring(0, src.indexOf('?')));
			String js = Files.readString(bundle.toPath());
			// The bundle must hold both functions but not the text "var total".
			assertTrue(js, js.contains("function add(") && js.contains("function greet(") && !js.contains("var total"));
			// The bundle URL must serve the same text as the file on disk.
			assertEquals(js, TestServer.body(src));
		} finally {
			PropertyManager.updateProperty("JS_LOADER_MODE", "SCRIPT");
			PropertyManager.updateProperty("jsld.isCache", "true");
		}
	}

	@Test
	public void aMissingAttributeOrAnUnterminatedTagIsReportedAndTheRestOfThePageRenders() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		// Parse errors are expected on standard error, so it is swapped for a buffer and restored
		// in finally even if the request fails.
		System.setErr(new PrintStream(report, true));
		String page;
		try {
			page = TestServer.body("/PageServlet?pg=bad");
		} finally {
			System.setErr(err);
		}
		// The bad tags drop out, but the text before and after them still renders.
		assertTrue(page, page.startsWith("<p>before</p>") && page.endsWith("<p>after</p>\n"));
		// The param lacking its mandatory scope attribute produces no output.
		assertFalse(page, page.contains("name=\"x\""));
		// The message that FwUtil.checkAttributes throws for a missing mandatory attribute.
		assertTrue(report.toString(), report.toString().contains("<fw:param> requires the attribute 'scope'"));
		assertTrue(report.toString(), report.toString().contains("attribute is unterminated"));
	}
}
