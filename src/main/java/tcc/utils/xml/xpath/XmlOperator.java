/*
 * Evaluates an XPath expression against a node and returns the matching nodes, building a new
 * XPath object per call.
 */
package tcc.utils.xml.xpath;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlOperator {
	public static NodeList selectNodeList(Node node, String xpath) throws Exception {
		// An expression whose result is not a node set throws.
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
	}
}
