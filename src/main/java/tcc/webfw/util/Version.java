package tcc.webfw.util;

import tcc.utils.property.PropertyListener;
import tcc.utils.property.PropertyManager;

/**
 * Singleton class dedicated at reading the versionNumber from the Property Manager  
 */
public class Version implements PropertyListener {

	public static final String PRODUCT_VERSION = "timecruiser.product.version";
	private static Version instance = new Version();
	private String versionNum;
	
	/**
	 * Private constructor of Singleton class. Is 
	 * responsible for reading the current 
	 * version number from the Property Manager.
	 */
	private Version() {
		// Empty string when the property is unset; later changes arrive through propertyChanged.
		this.versionNum = PropertyManager.getString(PRODUCT_VERSION, "");
		// Registering a property change listener
		PropertyManager.addPropertyListener(this, PRODUCT_VERSION);
	}
	
	/* (non-Javadoc)
	 * @see tcc.utils.property.PropertyListener#propertyChanged(java.lang.String, java.lang.String)
	 */ 
	public void propertyChanged(String property, String value) {
		// Guards against notifications for other keys, although only PRODUCT_VERSION is
		// registered. The value is replaced as given, so it may become null if the listener passes
		// null.
		if (property.equals(PRODUCT_VERSION)) {
			// Save the new version number
			this.versionNum = value;
		}
	}
	
	/**
	 * Returns the instance of the version object.
	 */
	public static Version getInstance() {
		return instance;
	}
	
	/**
	 * Returns version number
	 * @return Version number
	 */
	public String getVersionNum() {
		return this.versionNum;
	}

}
