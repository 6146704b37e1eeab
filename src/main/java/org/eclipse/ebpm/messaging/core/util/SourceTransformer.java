/*
 * Turns a message's text body into a DOM document, building a new parser on each call.
 */
package org.eclipse.ebpm.messaging.core.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.ebpm.messaging.api.Message;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class SourceTransformer {

	/** The message's body text parsed into a DOM document. */
	public Document toDOMDocument(Message message) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps each element's namespace URI, which namespace-aware XPath
		// matching on prefixed names relies on.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(
				new InputSource(new StringReader(message.getBodyText())));
	}
}
