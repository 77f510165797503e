package tcc.webfw.util;

import tcc.utils.property.PropertyManager;

public class HTMLDocumentRoot {


    public static final String DOCUMENTROOT = "document.root";
		
	/**
	 * Returns the "document.root" property from the Property Manager.
	 * 
	 * @return String document root
	 */
	public static String getDocRoot() {
		// Falls back to an empty string when the property is not set, so callers get a non-null
		// value that may be empty.
		String documentroot = PropertyManager.getString(DOCUMENTROOT,"");
	    return documentroot;
	}
}
