/*
 * Supplies YUI as the module name through FwExtension.JSLoator.
 */
package tcc.webfw.js.loader;

import tcc.webfw.page.FwExtension;

public class YUIJsLocator implements FwExtension.JSLoator {

	@Override
	public String getModuel() {
		return "YUI";
	}
}
