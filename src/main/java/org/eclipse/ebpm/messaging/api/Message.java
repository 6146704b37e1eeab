/*
 * Carries one message: a header map that can be replaced whole, an attachment map kept in
 * insertion order, and an untyped body that getBodyText renders with toString.
 */
package org.eclipse.ebpm.messaging.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A message of an exchange: headers, attachments by id, and a body. */
public class Message {

	private Map<String, Object> headers = new HashMap<String, Object>();

	/**
	 * Attachments come back in the order they were added; re-adding an id replaces its value but
	 * keeps its place.
	 */
	private final Map<String, Object> attachments = new LinkedHashMap<String, Object>();

	private Object body;

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Object> headers) {
		this.headers = headers;
	}

	public Map<String, Object> getAttachments() {
		return attachments;
	}

	public void addAttachment(String id, Object value) {
		attachments.put(id, value);
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	/** The body as text, or null when there is none. */
	public String getBodyText() {
		return body == null ? null : body.toString();
	}
}
