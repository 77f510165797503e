package tcc.utils.property;

/**
 * Told when a property it registered for is changed at run time.
 */
public interface PropertyListener {
	/**
	 * Runs on the thread calling updateProperty, after the new value is set.
	 */
	public void propertyChanged(String key, String value);
}
