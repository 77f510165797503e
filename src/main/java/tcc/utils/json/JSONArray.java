package tcc.utils.json;

/**
 * A JSON array, handed on to org.json.
 */
public class JSONArray extends org.json.JSONArray {
	public JSONArray(String source) {
		// Malformed text throws org.json.JSONException from the parent constructor.
		super(source);
	}
}
