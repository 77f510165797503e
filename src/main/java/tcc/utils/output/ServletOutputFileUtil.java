package tcc.utils.output;

import javax.servlet.http.HttpServletResponse;

public class ServletOutputFileUtil {
	/**
	 * 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
	 */
	private static final long TWO_WEEKS = 14L * 24 * 60 * 60 * 1000;

	/**
	 * Sets the Expires header two weeks ahead.
	 */
	public static void setTwoWeekExpired(HttpServletResponse response) {
		response.setDateHeader("Expires", System.currentTimeMillis() + TWO_WEEKS);
	}
}
