package tcc.utils.session;

/**
 * The id of the request that the current thread serves.
 */
public class PageSessionPrefix {
	/**
	 * Per thread: a reused thread keeps its last id until it is set again.
	 */
	private static ThreadLocal _requestId = new ThreadLocal();

	public static void setRequestId(String requestId) {
		_requestId.set(requestId);
	}

	public static String getRequestId() {
		return (String) _requestId.get();
	}
}
