/*
 * A stand-in for the message bus's HTTP connector, the host that loads the adapter. It is no part
 * of the library: it serves /<mep>/<target> in embedded Tomcat, hands each request to the real
 * adapter, and plays the bus with three answers: in-only is accepted, "echo" answers the in
 * message, "fault" answers it as a fault, and any other target is an error.
 */
package org.eclipse.ebpm.connectors.http.example;

import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.ebpm.connectors.http.adapters.ExtendedPlainHTTPInputProtocolAdapter;
import org.eclipse.ebpm.connectors.http.adapters.IHTTPInputProtocolAdapter;
import org.eclipse.ebpm.messaging.api.Exchange;
import org.eclipse.ebpm.messaging.api.Pattern;
import org.eclipse.ebpm.util.properties.PropertyConfigurator;

/**
 * Receives each request on any path and routes it through the adapter by pattern and target.
 */
public class ExampleHost extends HttpServlet {

	/**
	 * One servlet instance serves all requests, so this adapter is shared across concurrent
	 * requests.
	 */
	private final IHTTPInputProtocolAdapter adapter = new ExtendedPlainHTTPInputProtocolAdapter();

	private final PropertyConfigurator pc = new PropertyConfigurator();

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Starts null so the catch block can pass it on when createExchange never returned.
		Exchange exchange = null;
		try {
			// "/in-out/echo" splits into "", "in-out" and "echo"; a path such as "/" or "/in-out"
			// has too few segments, and the index error goes to sendError with a null exchange.
			String[] path = request.getPathInfo().split("/");
			exchange = adapter.createExchange(request, path[1], "example-host",
					path[2], pc, null);
			// The pattern is checked first, so an in-only request is accepted for any target,
			// known or not.
			if (exchange.getPattern() == Pattern.InOnly) {
				adapter.sendAccepted(exchange, request, response, pc, null);
			} else if (exchange.getTarget().equals("echo")) {
				adapter.sendOut(exchange, exchange.getIn(), request, response, pc, null);
			} else if (exchange.getTarget().equals("fault")) {
				adapter.sendFault(exchange, exchange.getIn(), request, response, pc, null);
			} else {
				// Thrown into the catch below, which turns it into the adapter's error answer.
				throw new Exception("No service named " + exchange.getTarget());
			}
		} catch (Exception e) {
			try {
				adapter.sendError(exchange, e, request, response, pc, null);
			} catch (Exception e2) {
				// If writing the error fails as well, the container reports the wrapped exception.
				throw new ServletException(e2);
			}
		}
	}

	/** Starts the host on the port, 0 for a free one. */
	public static Tomcat start(int port) throws Exception {
		Tomcat tomcat = new Tomcat();
		// A fresh temporary base directory keeps each start apart from other runs.
		tomcat.setBaseDir(Files.createTempDirectory("example-host").toString());
		tomcat.setPort(port);
		// An empty path makes this the root context; the null document base means no static files
		// are served.
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "host", new ExampleHost());
		// Mapping every path to one servlet leaves the whole /<mep>/<target> path in getPathInfo.
		context.addServletMappingDecoded("/*", "host");
		// Tomcat creates its default connector only when getConnector is first called, so this
		// call must come before start.
		tomcat.getConnector();
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		// Listens on the first argument's port, else 8080.
		Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("ExampleHost on port " + tomcat.getConnector().getLocalPort());
		// Blocks until the server receives its shutdown command.
		tomcat.getServer().await();
	}
}
