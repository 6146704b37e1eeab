/*
 * Reads DOM trees: selectNode finds a node by XPath and getText flattens its text.
 */
package org.eclipse.ebpm.xmlutil;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class EXMLUtils {

	/** The first node that the XPath expression selects from the given node, or null. */
	public Node selectNode(Node node, String xpath)
			throws XPathExpressionException {
		// A new XPath object is built per call; with NODE as the result type only the first match
		// in document order comes back, or null when nothing matches.
		return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath,
				node, XPathConstants.NODE);
	}

	/** The text of the node and all its descendants. */
	public String getText(Node node) {
		return node.getTextContent();
	}
}
