package tcc.utils.json;

import org.json.XML;

/**
 * Converts XML text to JSON through org.json.
 */
public class XML2JSON {
	public static JSONObject ConvertXMLtoJSONObj(String xml) {
		// Converted by org.json, then reparsed from text into this package's JSONObject type.
		return new JSONObject(XML.toJSONObject(xml).toString());
	}

	public static String ConvertXMLtoJSON(String xml) {
		return XML.toJSONObject(xml).toString();
	}
}
