package tcc.webfw.js.loader;

import java.io.OutputStream;

/**
 * One implementation per module; JsProcessor picks it from the module request parameter.
 */
public interface JsLoaderInterface extends JsLoaderConstants {

	/**
	 * 
	 * @param out HttpServletResponse Stream To Client
	 * @param language format  zh_CN | en_US ...
	 * @param files The javascript file names 
	 * @param isDebug True to get NOT compressed result ,for debug reason
	 * @throws Exception
	 */
	public void load(OutputStream out, String language, String[] files, boolean isDebug) throws Exception;

}
