/*
 * Exercises the jsServlet endpoint through the shared embedded server. Each test sends GET
 * requests with TestServer.get or TestServer.body, then checks the returned script or stylesheet
 * text and its headers. Together they cover bundling by files, by pkgs and by bare query names,
 * debug output, per-language label replacement, URL rewriting in CSS, refusal of paths outside the
 * document root, and the list and delete commands on the servlet's cache.
 */
package tcc.webfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class JsServletTest {
	@Test
	public void returnsTheFilesCompressedWithCacheHeadersAndUncompressedInDebug() throws Exception {
		HttpResponse<String> response = TestServer.get(TestServer.client(), "/jsServlet?lang=en_US&files=js/a.js,js/b.js");
		String js = response.body();
		assertTrue(js, js.contains("/*js/a.js*/\nfunction add(") && js.contains("/*js/b.js*/\nfunction greet("));
		// In the default mode the body holds no local "var total" declaration, while the debug=Y
		// request below still contains it.
		assertFalse(js, js.contains("var total"));
		assertEquals("application/x-javascript", response.headers().firstValue("Content-Type").get());
		assertEquals("public, max-age=315360000", response.headers().firstValue("Cache-Control").get());
		assertTrue(response.headers().firstValue("Expires").isPresent());
		assertTrue(response.headers().firstValue("Last-modifie").isPresent());
		String etag = response.headers().firstValue("Etag").get();
		// The expected prefix is computed from the exact query string sent above, followed by the
		// language, so the Etag is tied to that query text.
		assertTrue(etag, etag.startsWith("lang=en_US&files=js/a.js,js/b.js".hashCode() + "_en_US_"));

		String debug = TestServer.body("/jsServlet?lang=en_US&files=js/a.js&debug=Y");
		assertTrue(debug, debug.contains("var total = first + second;"));

		String pkgs = TestServer.body("/jsServlet?lang=en_US&pkgs=both");
		assertTrue(pkgs, pkgs.contains("function add(") && pkgs.contains("function greet("));
		// Bare query names with no key, joined by &, are also read as file paths.
		String listed = TestServer.body("/jsServlet?js/a.js&js/b.js");
		assertTrue(listed, listed.contains("function add(") && listed.contains("function greet("));
	}

	@Test
	public void labelsAreReplacedInTheRequestedLanguage() throws Exception {
		String js = TestServer.body("/jsServlet?lang=zh_CN&files=js/c.js");
		assertTrue(js, js.contains("function hello(){return\"你好\"}"));
	}

	@Test
	public void aStylesheetsRelativeImagesGetItsFolderOnce() throws Exception {
		String css = TestServer.body("/jsServlet?lang=en_US&files=css/a.css");
		assertTrue(css, css.contains(".a{background-image:url(/css/img/x.png)}.b{background-image:url(/css/img/x.png)}"));
	}

	@Test
	public void aFileOutsideTheDocumentRootIsNotServed() throws Exception {
		String body = TestServer.body("/jsServlet?lang=en_US&files=../../pom.xml");
		assertFalse(body, body.contains("<project"));
	}

	@Test
	public void listsAndDeletesTheCachedEntries() throws Exception {
		// The first request fills the cache, and the list page then shows one entry per language
		// and file, such as en_US_js/a.js.
		TestServer.body("/jsServlet?lang=en_US&files=js/a.js,js/b.js");
		String list = TestServer.body("/jsServlet?cmd=list");
		assertTrue(list, list.contains("<A HREF=\"/jsServlet?cmd=delete&files=en_US_js/a.js\">"));

		HttpResponse<String> delete = TestServer.get(TestServer.client(), "/jsServlet?cmd=delete&files=en_US_js/a.js");
		// Delete answers with a redirect and removes only the named entry, so b.js is still listed
		// afterwards.
		assertEquals(302, delete.statusCode());
		list = TestServer.body("/jsServlet?cmd=list");
		assertFalse(list, list.contains("en_US_js/a.js"));
		assertTrue(list, list.contains("en_US_js/b.js"));
	}
}
