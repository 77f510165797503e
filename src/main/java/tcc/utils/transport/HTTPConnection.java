/*
 * Sends a body by form-encoded POST to a fixed URL and judges the reply only by its status code;
 * the response body is never read. setCredentials must come before doPost for the header to be
 * sent.
 */
package tcc.utils.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An HTTP POST to one URL, with optional Basic credentials. A failure or an error status throws.
 */
public class HTTPConnection {
	private String _url;
	private String _authorization = null;

	public HTTPConnection(String url) {
		_url = url;
	}

	public void setCredentials(String user, String password) {
		// Built once and replaced by a later call: user "a" and password "b" give "Basic YTpi".
		_authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public void doPost(StringBuffer body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The body is sent as given, so the caller must URL-encode it beforehand.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (_authorization != null)
				conn.setRequestProperty("Authorization", _authorization);
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			// Reading the status completes the exchange; 400 and above throw, lower statuses
			// return normally.
			int status = conn.getResponseCode();
			if (status >= 400)
				throw new IOException("HTTP " + status + " from " + _url);
		} finally {
			// Runs after success or failure, releasing the connection.
			conn.disconnect();
		}
	}
}
