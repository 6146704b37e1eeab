/*
 * Turns servlet HTTP requests into messaging exchanges and writes the HTTP responses for them.
 * createExchange builds an in-out or in-only exchange and copies the request URI, content type,
 * method and HTTP headers into one header map. It then fills the body by request kind: JavaMail
 * parses multipart requests, GET query parameters and url-encoded POST parameters become headers,
 * and any other body goes through createBodyMessage, which wraps non-XML text with
 * HTTPConnectorUtil.createXMLBody. The send methods answer with 202, 500, 400 or 200. sendOut
 * switches to a multipart/related response through writeMultipartAttachments when the out message
 * has attachments.
 */
package org.eclipse.ebpm.connectors.http.adapters;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.eclipse.ebpm.connectors.http.adapters.util.HTTPConnectorUtil;
import org.eclipse.ebpm.core.ExchangeUtils;
import org.eclipse.ebpm.messaging.api.Exchange;
import org.eclipse.ebpm.messaging.api.Message;
import org.eclipse.ebpm.messaging.api.Pattern;
import org.eclipse.ebpm.messaging.core.util.SourceTransformer;
import org.eclipse.ebpm.util.properties.PropertyConfigurator;
import org.eclipse.ebpm.xmlutil.EXMLUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ExtendedPlainHTTPInputProtocolAdapter implements
		IHTTPInputProtocolAdapter {

	public static final String MULTIPART_CONTENT = "multipart/";

	/**
	 * Out-message headers whose key starts with this prefix become HTTP response headers with the
	 * prefix removed, so "HTTP-PRM-X-Trace" is sent as "X-Trace"; all other out headers are not
	 * sent.
	 */
	private static final String prmPrefix = "HTTP-PRM-";

	public String getAdapterId() {
		return "ExtendedPlainHTTP";
	}

	/**
	 * The mep argument is matched case-insensitively against "in-out" and "in-only" to pick the
	 * exchange pattern; the resulting message carries headers in paramToHeader and an XML string
	 * body.
	 */
	public Exchange createExchange(HttpServletRequest request, String mep,
			String sender, String target, final PropertyConfigurator pc,
			Object binding) throws Exception {

		Logger logger = LoggerFactory.getLogger(ExtendedPlainHTTPInputProtocolAdapter.class);

		Exchange exchange = null;
		String bodyMessage = null;

		if (mep.equalsIgnoreCase("in-out"))
			exchange = ExchangeUtils.createExchange(sender, target,
					Pattern.InOut);
		else if (mep.equalsIgnoreCase("in-only"))
			exchange = ExchangeUtils.createExchange(sender, target,
					Pattern.InOnly);
		Message in = exchange.getIn();

		String reqMethod = request.getMethod();

		// Read content type of the message from the request
		String reqContentType = request.getContentType();
		// A missing or empty content type is treated as octet-stream, so the multipart and form
		// checks below always work on a non-null string.
		if (reqContentType == null || reqContentType.equals(""))
			reqContentType = "application/octet-stream";

		String reqUri = request.getRequestURL().toString();

		// Later puts overwrite earlier ones, so an HTTP header, query parameter or form field
		// named like REQUEST_URI or CONTENT_TYPE replaces the value set here.
		Map<String, Object> paramToHeader = new HashMap<String, Object>();
		paramToHeader.put("REQUEST_URI", reqUri);
		paramToHeader.put("CONTENT_TYPE",
				reqContentType == null ? "" : reqContentType);
		paramToHeader.put("REQUEST_METHOD", reqMethod);

		// Only the value returned by getHeader is kept for each header name, and names keep the
		// case the container reports.
		for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames
				.hasMoreElements();) {
			String name = headerNames.nextElement();
			String value = request.getHeader(name);
			paramToHeader.put(name, value);
		}

		// We consider two main inputStream case: multipart, non
		// multipart
		if (reqContentType != null
				&& reqContentType.toLowerCase().startsWith(MULTIPART_CONTENT)) {

			InputStream is = request.getInputStream();

			is = new SequenceInputStream(new ByteArrayInputStream(new byte[] {
					'\r', '\n' }), is);
			Session session = Session.getDefaultInstance(new Properties());
			MimeMessage mime = new MimeMessage(session, is);
			mime.setHeader("Content-Type", reqContentType);

			// multipart not related case, related is handled in the else branch
			if (reqContentType.toLowerCase().indexOf("related") == -1) {
				bodyMessage = read(in, mime, paramToHeader);
			} else {
				bodyMessage = read(in, mime);
			}
		} else if (reqMethod.equalsIgnoreCase("GET")) {
			String queryString = request.getQueryString();

			if (queryString != null) {
				// Values are not URL-decoded: "a=1&b=&c" yields a="1", b="" and c="", and "a=1=2"
				// keeps only "1".
				String[] params = queryString.split("&");

				for (String param : params) {
					String name = param.split("=")[0];
					String[] pair = param.split("=");
					String value = pair.length > 1 ? pair[1] : "";
					paramToHeader.put(name, value);
				}
			}
			bodyMessage = createBodyMessage(request);
		} else if (reqMethod.equalsIgnoreCase("POST")) {
			// For url-encoded forms the container decodes the parameters, each field becomes a
			// header, and the body is an empty XML wrapper.
			if (reqContentType.toLowerCase().indexOf(
					"application/x-www-form-urlencoded") != -1) {
				Enumeration<String> paramNames = request
						.getParameterNames();
				String name = "";
				String value = "";
				while (paramNames.hasMoreElements()) {
					name = paramNames.nextElement();
					value = request.getParameter(name);
					paramToHeader.put(name, value);
					
				}
				bodyMessage = HTTPConnectorUtil.createXMLBody("");
			} else {
				bodyMessage = createBodyMessage(request);
			}
		}

		// For methods other than GET and POST with a non-multipart type, bodyMessage is still null
		// when it is set as the body here.
		in.setHeaders(paramToHeader);
		in.setBody(bodyMessage);

		// DEBUG Log Message: Header + Attachments
		
		Map<String, Object> headers = in.getHeaders();
		// The header, attachment and body dumps go only to debug logging and do not change the
		// message.
		for (Map.Entry<String, Object> entry : headers.entrySet()) {
			logger.debug("Header " + entry.getKey() + " ==> " + entry.getValue());
		}

		Map<String, Object> attachs = in.getAttachments();
		for (Map.Entry<String, Object> entry : attachs.entrySet()) {
			logger.debug("Attach " + entry.getKey() + " ==> " + entry.getValue());
		}
		logger.debug("Body " + in.getBody());
		 
		
		exchange.setIn(in);

		return exchange;
	}

	public void sendAccepted(Exchange exchange, HttpServletRequest request,
			HttpServletResponse response, PropertyConfigurator pc, Object binding) {
		response.setStatus(HttpServletResponse.SC_ACCEPTED);
	}

	public void sendError(Exchange exchange, final Exception error,
			HttpServletRequest request, HttpServletResponse response,
			final PropertyConfigurator pc, Object binding)
			throws Exception {
		
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		// The reply is an XML document with a root error element whose text is the exception
		// message, or empty text when the message is null.
		XMLWriter responseWriter = new XMLWriter(response.getWriter());
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("error");

		Logger logger = LoggerFactory.getLogger(ExtendedPlainHTTPInputProtocolAdapter.class);
		logger.error("Error while processing HTTP request", error);

		String errorMessage = error.getMessage();
		root.addText(errorMessage == null ? "" : errorMessage);

		responseWriter.write(doc);
		responseWriter.flush();
		responseWriter.close();

	}
	
	@Override
	public void sendFault(Exchange exchange, Message fault,
			HttpServletRequest request, HttpServletResponse response,
			PropertyConfigurator pc, Object binding) throws Exception {

		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		XMLWriter responseWriter = new XMLWriter(response.getWriter());
		// The fault body text has to parse as XML; if it does not, DocumentException propagates
		// after the 400 status has already been set.
		Document doc = DocumentHelper.parseText(fault.getBodyText());
		responseWriter.write(doc);
		responseWriter.flush();
		responseWriter.close();
	    
	  }

	public void sendOut(Exchange exchange, Message out,
			HttpServletRequest request, HttpServletResponse response,
			final PropertyConfigurator pc, Object binding) throws Exception {

		// With an empty buffer, a null out body produces an empty 200 response, or an empty root
		// part when there are attachments.
		byte[] byteBuffer = new byte[0];
		response.setStatus(HttpServletResponse.SC_OK);		
		
		Map<String, Object> headers = out.getHeaders();
		for (Map.Entry<String, Object> e : headers.entrySet()) {
			String aKey = e.getKey();
			if (aKey != null && aKey.startsWith(prmPrefix)) {
				String headerName = aKey.substring(prmPrefix.length());
				response.addHeader(headerName, (String) e.getValue());
			}
		}
		
		if (out.getBody() != null) {
			String outbodyText = out.getBodyText();
			// When the body text contains "HTTP-BODY" anywhere, only the text of the node found by
			// //HTTP-BODY is sent; for example <r><HTTP-BODY>hi</HTTP-BODY></r> sends "hi".
			if (outbodyText.indexOf("HTTP-BODY") == -1) {
				byteBuffer = outbodyText.getBytes("UTF-8");
			} else {
				EXMLUtils eXMLUtils = new EXMLUtils();
				org.w3c.dom.Document bodyAsDOM = new SourceTransformer().toDOMDocument(out);
				Node httpBodyNode = eXMLUtils.selectNode(
						bodyAsDOM,
						"//HTTP-BODY");
				String httpBodyText = eXMLUtils.getText(httpBodyNode);
				byteBuffer = httpBodyText.getBytes("UTF-8"); 
			}
		}
		OutputStream outputStream = response.getOutputStream();

		// The finally block flushes and closes the response stream even when writing the multipart
		// content fails.
		try {
			if (out.getAttachments() != null && out.getAttachments().size() > 0) {
				writeMultipartAttachments(out, outputStream, byteBuffer, response);
			} else {
				outputStream.write(byteBuffer);
			}
		} finally {
			outputStream.flush();
			outputStream.close();
		}
	}

	/**
	 * Builds a multipart/related entity whose start parameter points to the root part holding data
	 * as text/xml. Each attachment follows as an octet-stream part with Content-ID "<key>", so
	 * keys must be Strings and values DataHandlers or the casts fail. The response content type is
	 * set to the multipart type, including its generated boundary, before any body bytes are
	 * written.
	 */
	public static void writeMultipartAttachments(Message message,
			OutputStream out, byte[] data, HttpServletResponse response)
			throws MessagingException, IOException {
		MimeMultipart parts = new MimeMultipart(
				"related; type=\"text/xml\"; start"
						+ "=\"<body-part>\"");

		Session session = Session
				.getDefaultInstance(new Properties(), null);
		MimeMessage mime = new MimeMessage(session);

		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setContentID("<body-part>");
		bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(
				data, "text/xml")));
		bodyPart.setHeader("Content-Transfer-Encoding", "binary");
		bodyPart.setHeader("Content-Type", "text/xml; charset=UTF-8");

		parts.addBodyPart(bodyPart);

		Iterator itr = message.getAttachments().entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			String id = (String) entry.getKey();
			DataHandler dh = (DataHandler) entry.getValue();

			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(dh);
			part.setContentID("<" + id + ">");
			part.setHeader("Content-Transfer-Encoding", "binary");
			part.setHeader("Content-Type", "application/octet-stream");
			parts.addBodyPart(part);
		}

		mime.setContent(parts);
		mime.setHeader("Content-Type", parts.getContentType());
		response.setContentType(parts.getContentType());
		// saveChanges makes JavaMail fill in its own headers, so the list built next covers every
		// header the message will have.
		mime.saveChanges();

		// Watch for the first 2 chars, line feed and carriage return
		Enumeration<Header> headersEnum = mime.getAllHeaders();
		List<String> headersList = new ArrayList<String>();
		while (headersEnum.hasMoreElements()) {
			headersList.add(headersEnum.nextElement().getName());
		}

		String[] headers = headersList.toArray(new String[0]);
		// FilterOutputStream sends array writes through write(int) one byte at a time, so the
		// counter sees every byte and drops exactly the first two.
		OutputStream os = new FilterOutputStream(out) {
			private int nb = 0;

			public void write(int b) throws IOException {
				if (++nb > 2)
					super.write(b);
			}
		};
		mime.writeTo(os, headers);
	}

	/**
	 * Parses a non-related multipart body, such as form-data, by part name taken from
	 * Content-Disposition. Parts with a file name become attachments under that name, named parts
	 * without a file become headers, and unnamed parts become the body, kept as is when it is XML
	 * and wrapped otherwise.
	 */
	private String read(Message message, MimeMessage mime,
			Map<String, Object> paramToHeader) throws MessagingException,
			IOException {
		String bodyMessage = "";
		Object content = mime.getInputStream();
		if (content instanceof InputStream) {
			InputStream inputStream = (InputStream) content;

			ByteArrayDataSource inboundDataSource = new ByteArrayDataSource(
					inputStream, mime.getContentType());

			MimeMultipart multipart = new MimeMultipart(inboundDataSource);
			for (int i = 0; i < multipart.getCount(); i++) {
				MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);

				Header header = null;
				String name = "";
				String value = "";
				Enumeration<Header> partHeaders = part.getAllHeaders();

				String partName = "";
				while (partHeaders.hasMoreElements()) {
					header = partHeaders.nextElement();
					name = header.getName();
					value = header.getValue();

					// For example, a value of form-data; name="field1"; filename="a.txt" gives
					// partName field1: the text from "name=" up to the first ";" is trimmed and
					// then one surrounding quote is removed from each end.
					if (name.toLowerCase().equals("content-disposition")) {
						int idx1 = value.indexOf("name=");
						if (idx1 != -1) {
							String subStr = value.substring(idx1);
							int idx2 = subStr.indexOf(";");
							if (idx2 == -1) {
								partName = subStr.substring(5).trim();
							} else {
								partName = subStr.substring(5, idx2).trim();
							}
							if (partName.startsWith("\"")) {
								partName = partName.substring(1);
							}
							if (partName.endsWith("\"")) {
								partName = partName.substring(0, partName
										.length() - 1);
							}
						}
					}
				}
				if (part.getFileName() != null){
					message.addAttachment(partName, part.getDataHandler());
				}else{
					InputStream isPart = part.getInputStream();
					String valuePart = HTTPConnectorUtil
							.convertStreamToString(isPart);
					// When several unnamed parts exist, each replaces the body, so the last one
					// wins.
					if (partName.equals("")) {
						InputStream js = new ByteArrayInputStream(valuePart
								.getBytes());
						if (HTTPConnectorUtil.isXML(js)) {
							bodyMessage = valuePart;
						} else {
							bodyMessage = HTTPConnectorUtil
									.createXMLBody(valuePart);
						}
						js.close();
					} else {
						paramToHeader.put(partName, valuePart);
					}

				}
			}
			// With no unnamed part, the body falls back to an empty XML wrapper.
			if (bodyMessage.equals("")) {
				bodyMessage = HTTPConnectorUtil.createXMLBody("");
			}
		} else {
			throw new UnsupportedOperationException(
					"Expected a InputStream object but found a "
							+ content.getClass());
		}
		return bodyMessage;
	}

	/**
	 * Handles multipart/related: the start parameter of the content type names the root part by
	 * Content-ID, and the root's text is the body, wrapped when it is not XML. Every other part is
	 * added as an attachment.
	 */
	public String read(Message message, MimeMessage mime)
			throws MessagingException, IOException {
		Object content = mime.getContent();
		String bodyMessage = "";
		if (content instanceof MimeMultipart) {
			MimeMultipart multipart = (MimeMultipart) content;
			ContentType type = new ContentType(mime.getContentType());
			String contentId = type.getParameter("start");

		MimeBodyPart contentPart = null;
		// Without a start parameter, the root is the first part whose content type contains "xml".
		// With no such part, the body is an empty XML wrapper and every part is an attachment.
		if (contentId == null) {
			for (int i = 0; i < multipart.getCount(); i++) {
				MimeBodyPart candidate = (MimeBodyPart) multipart.getBodyPart(i);
				String contentType = candidate.getContentType();
					if (contentType.indexOf("xml") >= 0) {
					contentPart = candidate;
					break;
				}
			}
		} else {
				// If no part matches the start Content-ID, contentPart is null and the body is
				// built from an empty string.
				contentPart = (MimeBodyPart) multipart.getBodyPart(contentId);
		}

		InputStream is = contentPart == null ? null : contentPart.getInputStream();
				
		bodyMessage = is == null ? "" : HTTPConnectorUtil
				.convertStreamToString(is);

		// Only a body that HTTPConnectorUtil.isXML rejects is wrapped; XML text passes through
		// unchanged.
		InputStream js = new ByteArrayInputStream(bodyMessage.getBytes());
		if (!HTTPConnectorUtil.isXML(js)) {
			bodyMessage = HTTPConnectorUtil.createXMLBody(bodyMessage);
		}
			js.close();

			for (int i = 0; i < multipart.getCount(); i++) {
				MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
				if (part != contentPart) {
					String id = part.getContentID();
					if (id == null) {
						// A part without a Content-ID is keyed by its position, so the third part
						// becomes "Part2"; "<img1>" loses its angle brackets and becomes "img1".
						id = "Part" + i;
					} else if (id.startsWith("<")) {
						id = id.substring(1, id.length() - 1);
					}
					message.addAttachment(id, part.getDataHandler());
				}
			}
		} else {
			throw new UnsupportedOperationException(
					"Expected a javax.mail.internet.MimeMultipart object but found a "
							+ content.getClass());
		}
		return bodyMessage;
	}

	/**
	 * Returns the request body re-serialized by dom4j when it parses as XML, otherwise the raw
	 * text wrapped by createXMLBody.
	 */
	private String createBodyMessage(HttpServletRequest request)
			throws IOException {
		String res = "";
		InputStream is = request.getInputStream();
		// The body is held, so the catch below can read it again after the parser closed the stream.
		byte[] body = is.readAllBytes();
		is = new BufferedInputStream(new ByteArrayInputStream(body));
		SAXReader reader = new SAXReader();
		// do not resolve external entities or DTDs from request content
		try {
			// A parser that rejects these features throws SAXException, which is ignored, so
			// parsing goes on with that parser's defaults.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features
		}
		try {
			Document doc = reader.read(is);
			res = doc.asXML();
		} catch (DocumentException e) {
			// is not xml
			String bodyString = HTTPConnectorUtil.convertStreamToString(new ByteArrayInputStream(body));
			res = HTTPConnectorUtil.createXMLBody(bodyString);
		}
		return res;
	}

	/**
	 * Adapter properties are accepted but ignored.
	 */
	public void setProperty(Map<String, String> map) {
	}
}
