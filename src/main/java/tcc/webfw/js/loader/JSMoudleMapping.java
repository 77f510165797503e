/*
 * Loads, once at class load, an XML file named by the jsld.module_js_mapping property that maps
 * modules and their packages to script paths, and answers lookups from that in-memory table. Each
 * moudle element becomes an entry keyed by its trimmed, upper-cased name, and each of its pkg
 * children maps its name to the path attributes of its jsfile children, in document order.
 */
package tcc.webfw.js.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tcc.utils.None;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;
import tcc.utils.xml.dom.DOMUtil;
import tcc.utils.xml.xpath.XmlOperator;

public class JSMoudleMapping {

	private static String mappingfilepath = PropertyManager.getString(
			"jsld.module_js_mapping", null);
	private static HashMap<String, HashMap<String, String[]>> moudles = new HashMap<String, HashMap<String, String[]>>();
	static {
		init();
	}

	/**
	 * Any failure, including an unset property, which makes the File constructor throw, is logged
	 * and leaves the table as far as it was filled, possibly empty.
	 */
	private static void init() {
		try {
			Document doc = DOMUtil.file2Doc(new File(mappingfilepath));
			NodeList moudleEls = XmlOperator.selectNodeList(doc, "//moudle");

			for (int i = 0; i < moudleEls.getLength(); i++) {
				Element moudleele = (Element) moudleEls.item(i);
				String m_name = moudleele.getAttribute("name");
				m_name = m_name.trim().toUpperCase();
				NodeList keysElement = XmlOperator.selectNodeList(moudleele,
						"pkg");
				// A module with no pkg children is not registered, so looking it up logs an
				// unknown-module error; repeated module or package names replace earlier entries.
				if (keysElement.getLength() > 0) {
					HashMap<String, String[]> keysMap = new HashMap<String, String[]>();
					moudles.put(m_name, keysMap);
					for (int f = 0; f < keysElement.getLength(); f++) {
						Element keyEl = (Element) keysElement.item(f);
						String k_name = keyEl.getAttribute("name");
						NodeList jsfileElements = XmlOperator.selectNodeList(
								keyEl, "jsfile");
						List<String> filepathsList = new ArrayList<String>();
						for(int g=0;g<jsfileElements.getLength();g++){
							Element fileEle = (Element)jsfileElements.item(g);
							String path = fileEle.getAttribute("path");
							filepathsList.add(path);
						}
						String[] filepaths = new String[filepathsList.size()];
						filepathsList.toArray(filepaths);
						keysMap.put(k_name, filepaths);
					}

				}
			}
		} catch (Exception e) {
			LogService.trace(e, "init issue");
		}
	}

	/**
	 * Example: a moudle named " core " with pkg "base" holding jsfile "a.js" makes
	 * getJsPaths("Core", "base") return ["a.js"]; the module argument is upper-cased but not
	 * trimmed, the package key is case-sensitive, and a blank module or unknown package gives
	 * null.
	 */
	public static String[] getJsPaths(String moudle, String key) {
		if (None.isBlank(moudle)) {
			LogService.err("unkown moudle name: null");
			return null;
		}
		//moudles name uppercase
		moudle  = moudle.toUpperCase();
		HashMap<String, String[]> moudleMap = moudles.get(moudle);
		if (moudleMap == null) {
			LogService.err("unkown moudle name:" + moudle);
			return null;
		}
		return moudleMap.get(key);
	}

}
