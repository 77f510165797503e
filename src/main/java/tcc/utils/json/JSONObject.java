package tcc.utils.json;

/**
 * A JSON object, handed on to org.json.
 */
public class JSONObject extends org.json.JSONObject {
	public JSONObject(String source) {
		// Malformed text throws org.json.JSONException from the parent constructor.
		super(source);
	}
}
