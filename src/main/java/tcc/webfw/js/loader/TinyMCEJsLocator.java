/*
 * Supplies EDITOR as the module name through FwExtension.JSLoator.
 */
package tcc.webfw.js.loader;

import tcc.webfw.page.FwExtension;

public class TinyMCEJsLocator implements FwExtension.JSLoator {

	@Override
	public String getModuel() {
		return "EDITOR";
	}
}
