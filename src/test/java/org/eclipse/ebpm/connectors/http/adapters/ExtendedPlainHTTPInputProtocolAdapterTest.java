/*
 * Starts ExampleHost in embedded Tomcat once for the class and sends real HTTP requests to
 * /<mep>/<target> paths, checking status codes, headers and bodies. The echo target returns the in
 * message as the out message, so its answer shows how a request was parsed, while the fault target
 * shows how the in body is written as XML. One test drives the adapter directly against a
 * recording response, and one calls HTTPConnectorUtil alone.
 */
package org.eclipse.ebpm.connectors.http.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.startup.Tomcat;
import org.eclipse.ebpm.connectors.http.adapters.util.HTTPConnectorUtil;
import org.eclipse.ebpm.connectors.http.example.ExampleHost;
import org.eclipse.ebpm.messaging.api.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job through ExampleHost and real HTTP, then the rules they rest on. */
public class ExtendedPlainHTTPInputProtocolAdapterTest {

	/**
	 * The XML declaration the adapter puts before XML answers; expected bodies prepend it.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/**
	 * Forcing HTTP/1.1 keeps the client from asking Tomcat for an HTTP/2 upgrade on plain http.
	 */
	private static final HttpClient client = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1).build();

	private static Tomcat tomcat;

	@BeforeClass
	public static void startHost() throws Exception {
		// Port 0 lets the system pick a free port, so request reads the bound port from the
		// connector.
		tomcat = ExampleHost.start(0);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Builds against whatever port Tomcat bound, so it is valid only between startHost and
	 * stopHost.
	 */
	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://localhost:"
				+ tomcat.getConnector().getLocalPort() + path));
	}

	private static HttpResponse<String> post(String path, String contentType,
			String body) throws Exception {
		return client.send(request(path).header("Content-Type", contentType)
				.POST(BodyPublishers.ofString(body)).build(), BodyHandlers.ofString());
	}

	/**
	 * Joins raw parts with the boundary b, which the callers' Content-Type must name; for example
	 * multipart("x") gives "--b\r\nx\r\n--b--\r\n". Each part supplies its own headers, a blank
	 * line and its content.
	 */
	private static String multipart(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append("--b\r\n").append(part).append("\r\n");
		}
		return sb.append("--b--\r\n").toString();
	}

	/**
	 * Passes when a part's Content-ID is its last header, followed by a blank line, the exact
	 * content and the next delimiter; the whole body is the failure message.
	 */
	private static void assertPart(String body, String contentId, String content) {
		assertTrue(body, body.contains("Content-ID: <" + contentId + ">\r\n\r\n"
				+ content + "\r\n--"));
	}

	@Test
	public void getTakesQueryParametersAsHeaders() throws Exception {
		// A query parameter with the HTTP-PRM- prefix becomes message header X-Trace, which echo
		// returns as a response header without the prefix.
		HttpResponse<String> echo = client.send(request("/in-out/echo?HTTP-PRM-X-Trace=abc")
				.build(), BodyHandlers.ofString());
		assertEquals(200, echo.statusCode());
		assertEquals("abc", echo.headers().firstValue("X-Trace").get());
		assertEquals("", echo.body());
		// A GET has no body, so fault wraps empty text in HTTP-BODY with an empty CDATA section.
		HttpResponse<String> fault = client.send(request("/in-out/fault").build(),
				BodyHandlers.ofString());
		assertEquals(XML + "<HTTP-BODY><![CDATA[]]></HTTP-BODY>", fault.body());
	}

	@Test
	public void postedXmlIsEchoed() throws Exception {
		// An XML request body comes back unchanged, only with the declaration added.
		HttpResponse<String> echo = post("/in-out/echo", "text/xml", "<a><b>1</b></a>");
		assertEquals(200, echo.statusCode());
		assertEquals(XML + "<a><b>1</b></a>", echo.body());
	}

	@Test
	public void postedTextIsWrappedInHttpBody() throws Exception {
		// Echo returns plain text as it came, while fault writes the same text wrapped in
		// HTTP-BODY CDATA.
		assertEquals("hello world", post("/in-out/echo", "text/plain", "hello world").body());
		assertEquals(XML + "<HTTP-BODY><![CDATA[hello world]]></HTTP-BODY>",
				post("/in-out/fault", "text/plain", "hello world").body());
	}

	@Test
	public void formFieldsBecomeHeaders() throws Exception {
		// A url-encoded field is read like a query parameter, and the message has no body.
		HttpResponse<String> echo = post("/in-out/echo",
				"application/x-www-form-urlencoded", "HTTP-PRM-X-User=bob");
		assertEquals("bob", echo.headers().firstValue("X-User").get());
		assertEquals("", echo.body());
	}

	@Test
	public void formDataGivesHeadersAttachmentsAndBody() throws Exception {
		// Three parts: a prefixed field that becomes a header, a file part named doc that becomes
		// an attachment, and an unnamed XML part that becomes the body.
		HttpResponse<String> echo = post("/in-out/echo", "multipart/form-data; boundary=b",
				multipart("Content-Disposition: form-data; name=\"HTTP-PRM-X-User\"\r\n\r\nbob",
						"Content-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n"
								+ "Content-Type: text/plain\r\n\r\nfile text",
						"Content-Type: text/xml\r\n\r\n<a>1</a>"));
		assertEquals(200, echo.statusCode());
		assertEquals("bob", echo.headers().firstValue("X-User").get());
		// Once there are attachments, the answer is multipart/related instead of a single body.
		assertTrue(echo.headers().firstValue("Content-Type").get().startsWith("multipart/related"));
		// The body goes back as its own part with Content-ID body-part, next to each attachment
		// under its id.
		assertPart(echo.body(), "body-part", "<a>1</a>");
		assertPart(echo.body(), "doc", "file text");
	}

	@Test
	public void relatedGivesRootBodyAndAttachmentsByContentId() throws Exception {
		// The start parameter picks the part with Content-ID root as the body even though it is
		// second; the other parts become attachments.
		HttpResponse<String> echo = post("/in-out/echo",
				"multipart/related; boundary=b; start=\"<root>\"",
				multipart("Content-Type: text/xml\r\nContent-ID: <att1>\r\n\r\n<att/>",
						"Content-Type: text/xml\r\nContent-ID: <root>\r\n\r\n<r>x</r>",
						"Content-Type: application/octet-stream\r\n\r\nraw"));
		assertPart(echo.body(), "body-part", "<r>x</r>");
		assertPart(echo.body(), "att1", "<att/>");
		// The third part has no Content-ID and is expected under the name Part2.
		assertPart(echo.body(), "Part2", "raw");
	}

	@Test
	public void outWithoutBodyIsAnEmptyAnswer() throws Exception {
		// Records every byte the adapter writes, with no servlet container involved.
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		ServletOutputStream stream = new ServletOutputStream() {
			public void write(int b) {
				written.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		// Every other method on this proxy returns null, so any response method with a primitive
		// result would throw; sendOut must use only getOutputStream and void calls here.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getOutputStream") ? stream : null);
		// Exchange, request, configurator and binding are all null, so sendOut must not touch them
		// for a message without a body.
		new ExtendedPlainHTTPInputProtocolAdapter().sendOut(null, new Message(), null,
				response, null, null);
		assertEquals(0, written.size());
	}

	@Test
	public void faultAnswers400WithItsXml() throws Exception {
		// A fault answers 400 and writes its XML body after the declaration.
		HttpResponse<String> fault = post("/in-out/fault", "text/xml", "<oops/>");
		assertEquals(400, fault.statusCode());
		assertEquals(XML + "<oops/>", fault.body());
	}

	@Test
	public void unknownTargetAnswers500() throws Exception {
		// ExampleHost throws for an unknown target, and sendError answers 500 with the exception
		// text inside an error element.
		HttpResponse<String> error = post("/in-out/nowhere", "text/xml", "<a/>");
		assertEquals(500, error.statusCode());
		assertEquals(XML + "<error>No service named nowhere</error>", error.body());
	}

	@Test
	public void inOnlyIsAccepted() throws Exception {
		// The in-only pattern is answered 202 before the target is looked at.
		assertEquals(202, post("/in-only/echo", "text/xml", "<a/>").statusCode());
	}

	@Test
	public void xmlErrorCarriesItsCode() {
		// The code goes into an attribute, the text into CDATA, and no declaration is added.
		assertEquals("<HTTP-ERROR code=\"404\"><![CDATA[x]]></HTTP-ERROR>",
				HTTPConnectorUtil.createXMLError(404, "x"));
	}

	@Test
	public void formDataPartNamesComeFromContentDispositionAndUnnamedTextIsWrapped()
			throws Exception {
		// The first part's name is unquoted and followed by another parameter, so the name must
		// end at the semicolon; the second part has no name and no Content-Type.
		String body = multipart("Content-Disposition: form-data; name=HTTP-PRM-X-A; x=1\r\n\r\none",
				"Content-Disposition: form-data\r\n\r\nplain text");
		HttpResponse<String> echo = post("/in-out/echo", "multipart/form-data; boundary=b", body);
		assertEquals("one", echo.headers().firstValue("X-A").get());
		// The unnamed part becomes the body as text, so fault wraps it in HTTP-BODY.
		assertEquals(XML + "<HTTP-BODY><![CDATA[plain text]]></HTTP-BODY>",
				post("/in-out/fault", "multipart/form-data; boundary=b", body).body());
	}

	@Test
	public void relatedWithoutStartTakesTheFirstXmlPart() throws Exception {
		// Without a start parameter the text/plain first part is skipped and the first XML part,
		// even as application/xml, becomes the body.
		HttpResponse<String> fault = post("/in-out/fault", "multipart/related; boundary=b",
				multipart("Content-Type: text/plain\r\n\r\nnot root",
						"Content-Type: application/xml\r\n\r\n<r>y</r>"));
		assertEquals(XML + "<r>y</r>", fault.body());
	}
}
