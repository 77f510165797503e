/*
 * An org.json exception under this package, carrying only a message.
 */
package tcc.utils.json;

public class JSONException extends org.json.JSONException {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
