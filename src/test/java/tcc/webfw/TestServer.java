/*
 * Provides one lazily started Jetty server shared by all web tests. url starts it on first use,
 * after wiping and rebuilding target/test-webapp and target/test-sessions, and returns the base
 * URL built from the port the connector chose. get and body go through url, so any request starts
 * the server. restart replaces both server and context without touching the folders, and context
 * exposes the current WebAppContext for direct session-handler calls.
 */
package tcc.webfw;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp, with the test templates and files of src/test/webapp
 * laid over it in target/test-webapp, in an embedded Jetty on a free localhost port.
 */
public class TestServer {
	public static final File WEBAPP = new File("target/test-webapp");

	private static Server server;
	private static WebAppContext context;

	public static synchronized String url() throws Exception {
		if (server == null) {
			// Deleting first removes leftovers of a previous run; copying the test webapp after
			// the main one lets test files with the same path replace the main ones.
			delete(WEBAPP.toPath());
			delete(new File("target/test-sessions").toPath());
			copy(new File("src/main/webapp").toPath(), WEBAPP.toPath());
			copy(new File("src/test/webapp").toPath(), WEBAPP.toPath());
			start();
		}
		// The server binds port 0, so the real port is read from the first connector on each call.
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Stops the server and starts a new one on the same folders, with no session in memory. */
	public static synchronized void restart() throws Exception {
		// url ensures a server exists before it is stopped; the folders are not wiped, so
		// persisted sessions survive the restart.
		url();
		server.stop();
		start();
	}

	public static WebAppContext context() {
		return context;
	}

	private static void start() throws Exception {
		server = new Server(new InetSocketAddress("localhost", 0));
		context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase(WEBAPP.getPath());
		// Parent-first loading makes the webapp use the test classpath's classes, so static state
		// such as PropertyManager set by a test is what the servlets see.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	/** A client with its own cookies, so its own session. */
	public static HttpClient client() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public static HttpResponse<String> get(HttpClient client, String pathAndQuery, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url() + pathAndQuery));
		// headers holds name, value pairs, and Builder.headers is called only when there is at
		// least one pair.
		if (headers.length > 0)
			request.headers(headers);
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static String body(String pathAndQuery) throws Exception {
		return get(client(), pathAndQuery).body();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk visits a directory before its contents, so each target directory exists
			// before files are copied into it.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void delete(Path path) throws IOException {
		if (!Files.exists(path))
			return;
		try (Stream<Path> paths = Files.walk(path)) {
			// Reverse order puts children before their parents, so each directory is empty when
			// its turn comes; File.delete returns false on failure, and the result is not checked.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
