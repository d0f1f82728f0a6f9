/*
 * A small stand-in for the ksoap2 SOAP client, which no registry serves. It writes the SOAP 1.1
 * request for bodyOut and reads the reply: getResponse() gives the text of the first child element
 * of the response element (the <Method>Result of a .NET service).
 */
package org.ksoap2.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	/** When true (a .NET service), the properties are written in the method's namespace. */
	public boolean dotNet;

	/** The reply's response element (the first child element of Body), set by readResponse. */
	private Element bodyIn;

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	/** The text of the reply's result element, or null when the reply has none or it is nil. */
	public Object getResponse()
	{
		if (bodyIn == null)
			return null;
		Element result = firstChildElement(bodyIn);
		if (result == null || isNil(result))
			return null;
		return result.getTextContent();
	}

	/** Writes the whole request document for bodyOut, as UTF-8 bytes. */
	public byte[] createRequestData() throws UnsupportedEncodingException
	{
		SoapObject body = (SoapObject) bodyOut;
		String ns = body.getNamespace() == null ? "" : body.getNamespace();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI).append("\">");
		sb.append("<soap:Body>");
		if (dotNet)
			sb.append('<').append(body.getName()).append(" xmlns=\"").append(escape(ns)).append("\">");
		else
			sb.append("<n0:").append(body.getName()).append(" xmlns:n0=\"").append(escape(ns)).append("\">");
		List<String> names = body.getPropertyNames();
		List<Object> values = body.getPropertyValues();
		for (int i = 0; i < names.size(); i++)
		{
			Object value = values.get(i);
			if (value == null)
				sb.append('<').append(names.get(i)).append(" xsi:nil=\"true\" />");
			else
				sb.append('<').append(names.get(i)).append('>').append(escape(value.toString()))
						.append("</").append(names.get(i)).append('>');
		}
		sb.append(dotNet ? "</" : "</n0:").append(body.getName()).append('>');
		sb.append("</soap:Body></soap:Envelope>");
		return sb.toString().getBytes("utf-8");
	}

	/**
	 * Reads the reply document. A SOAP Fault, or a reply with no Body, throws an IOException whose
	 * message says why.
	 */
	public void readResponse(byte[] data) throws IOException
	{
		Document doc;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			doc = builder.parse(new ByteArrayInputStream(data));
		}
		catch (Exception e)
		{
			throw new IOException("The SOAP reply could not be read: " + e, e);
		}
		Element body = null;
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "Body".equals(localName(n)))
				body = (Element) n;
		if (body == null)
			throw new IOException("The SOAP reply has no Body");
		Element response = firstChildElement(body);
		if (response != null && "Fault".equals(localName(response)))
		{
			String text = null;
			for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && "faultstring".equals(localName(n)))
					text = n.getTextContent();
			throw new IOException("SOAP Fault: " + (text == null ? "(no faultstring)" : text));
		}
		bodyIn = response;
	}

	private static Element firstChildElement(Element parent)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static String localName(Node n)
	{
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static boolean isNil(Element e)
	{
		String nil = e.getAttributeNS(XSI, "nil");
		return "true".equals(nil) || "1".equals(nil);
	}

	private static String escape(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
