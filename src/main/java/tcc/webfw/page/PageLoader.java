package tcc.webfw.page;

import java.sql.Timestamp;

public interface PageLoader
{
	/**
	 * initilize the page loader.
	 */
	public void init() throws Exception;

	/**
	 * Load a page.
	 * @param name The logical page name.
	 * @return The content of the page.
	 */
	public String loadPage( String name, PagePref pagePref ) throws Exception;

	/**
	 * Get the timestamp of a page.
	 * @param name the page name.
	 * @return the timestamp of the page.
	 */
	public Timestamp getTimestamp( String name, PagePref pagePref ) throws Exception;
}
