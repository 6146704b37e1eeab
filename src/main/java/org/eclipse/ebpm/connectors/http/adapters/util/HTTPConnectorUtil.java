/*
 * Shared HTTP connector constants (header names and values, config keys) plus static helpers that
 * wrap text in an XML element, read a stream into a string, and test whether a stream parses as
 * XML. The XML builders return null when dom4j throws, and both stream helpers consume the stream
 * they receive.
 */
package org.eclipse.ebpm.connectors.http.adapters.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class HTTPConnectorUtil {

	public static final String HTTP_CONTENT_TRANSFER_ENC  = "Content-Transfer-Encoding";
	public static final String HTTP_CONTENT_DISPOSITION   = "Content-Disposition";

	public static final String _HTTP_BODY = "HTTP-BODY";
	public static final String _HTTP_ERR  = "HTTP-ERROR";
	
	public static final String HTTP_ATTACH_CONTENT_TYPE_HEADER_SUFFIX = "-content_type";
	
	public static final String HTTP_HV_RELATED     = "related; type=\"text/xml\"; start=\"<body-part>\"";
	public static final String HTTP_HV_FORMDATA    = "form-data";
	public static final String HTTP_HV_APPL_URL_ENC=  "application/x-www-form-urlencoded";
	public static final String HTTP_HV_ENC_8BIT    = "8bit";
	public static final String HTTP_HV_ENC_BIN     = "binary";
	public static final String HTTP_HV_TEXT_XML    = "text/xml";
	public static final String HTTP_HV_TEXT_XML_UTF8    = "text/xml; charset=UTF-8";
	public static final String HTTP_HV_APPL_OCTET  = "application/octet-stream";

	public static final String HTTPPLAIN_CFG_CONTENT   = "contentType";
	public static final String HTTPPLAIN_CFG_METHOD    = "method";
	public static final String HTTPPLAIN_CFG_PARAMS    = "params";
	public static final String HTTPPLAIN_CFG_MULTIPART_POLICY = "multipartPolicy";
	public static final String HTTPPLAIN_CFG_ERROR_POLICY = "errorPolicy";

	public static final String _UTF8_	= "UTF-8";
	
	public static final String HTTP_CONTENT_TYPE = "Content-Type";	

	/**
	 * Serializes only the element, not the document, so no XML declaration is emitted; e.g. "a<b"
	 * gives <HTTP-BODY><![CDATA[a<b]]></HTTP-BODY>, and any exception yields null.
	 */
	public static String createXMLBody(String body) {

		String xmlBody = null;
		
		try {
			Document document = DocumentHelper.createDocument();
			document.setXMLEncoding(_UTF8_);
			Element message = document.addElement(_HTTP_BODY);
			message.addCDATA(body);
			xmlBody = message.asXML();			
		}
		catch(Exception ex) {}
		
		return xmlBody;		
	}

	/**
	 * Same as createXMLBody plus a code attribute; e.g. 404 and "x" give <HTTP-ERROR
	 * code="404"><![CDATA[x]]></HTTP-ERROR>.
	 */
	public static String createXMLError(int code, String body) {

		String xmlErr= null;
		
		try {
			Document document = DocumentHelper.createDocument();
			document.setXMLEncoding(_UTF8_);			
			Element message = document.addElement(_HTTP_ERR);
			message.addAttribute("code", ""+code);
			message.addCDATA(body);
			xmlErr = message.asXML();						
		}
		catch(Exception ex) {}
		
		return xmlErr;		
	}

	public static String convertStreamToString(InputStream is) {
			
		// No charset is given, so bytes are decoded with the platform default.
		BufferedReader reader	= new BufferedReader(new InputStreamReader(is));
		
		StringBuilder sb		= new StringBuilder();
		String line = null;
		try {
			int numLine = 0;
			while ((line = reader.readLine()) != null) {
				// The newline goes only between lines, so terminators are normalized and the last
				// one dropped: "a\r\nb\n" becomes "a\nb".
				if (numLine > 0) {
					sb.append("\n");
				}
				sb.append(line);
				++numLine;				
			}
		} catch (IOException ex) {
			// On a read failure the text gathered so far is still returned.
			ex.printStackTrace();
		} finally {
			try {
				// The caller's stream is closed whether or not reading succeeded.
				is.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public static boolean isXML(InputStream is) {
		boolean isxml = false;
		
		try {
	        SAXReader reader = new SAXReader();
	        // keep external entities and DTDs from being resolved while parsing
	        try {
	        	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        	reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        } catch (SAXException ex) {}
	        reader.read(is);
	        // Reached only if parsing finishes without an exception; any parse or I/O failure
	        // leaves false, and the stream is consumed either way.
	        isxml = true;
		}
		catch(Exception ex) {}
		
		return isxml;			
	}
	
}
