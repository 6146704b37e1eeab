/*
 * Declares what the HTTP connector needs from an adapter: createExchange turns one servlet request
 * into an exchange, then a send method writes the answer for that same request and response. The
 * connector passes the same configurator and binding object to every call. When a send method
 * throws, ExampleHost then calls sendError, so one request can reach two send methods.
 */
package org.eclipse.ebpm.connectors.http.adapters;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.ebpm.messaging.api.Exchange;
import org.eclipse.ebpm.messaging.api.Message;
import org.eclipse.ebpm.util.properties.PropertyConfigurator;

/**
 * What the HTTP connector calls: it turns each request into an exchange, then writes the bus's
 * answer back as the response.
 */
public interface IHTTPInputProtocolAdapter {

	public String getAdapterId();

	/**
	 * The pattern arrives as text; ExampleHost passes the first path segment, such as in-out or
	 * in-only.
	 */
	public Exchange createExchange(HttpServletRequest request, String mep,
			String sender, String target, PropertyConfigurator pc,
			Object binding) throws Exception;

	public void sendAccepted(Exchange exchange, HttpServletRequest request,
			HttpServletResponse response, PropertyConfigurator pc, Object binding);

	/**
	 * The exchange is null when the failure came before createExchange returned, as ExampleHost
	 * shows.
	 */
	public void sendError(Exchange exchange, Exception error,
			HttpServletRequest request, HttpServletResponse response,
			PropertyConfigurator pc, Object binding) throws Exception;

	public void sendFault(Exchange exchange, Message fault,
			HttpServletRequest request, HttpServletResponse response,
			PropertyConfigurator pc, Object binding) throws Exception;

	public void sendOut(Exchange exchange, Message out,
			HttpServletRequest request, HttpServletResponse response,
			PropertyConfigurator pc, Object binding) throws Exception;

	public void setProperty(Map<String, String> map);
}
