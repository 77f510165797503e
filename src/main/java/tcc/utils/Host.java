package tcc.utils;

import java.net.InetAddress;

public class Host {
	/**
	 * This machine's host name, or "localhost" when it cannot be resolved.
	 */
	public static String getHostName() {
		// Any failure to resolve, not only an unknown host, falls back to "localhost".
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}
}
