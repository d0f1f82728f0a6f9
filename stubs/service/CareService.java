/*
 * A plain stand-in for the care home's SOAP web service (/gpsservice/service1.asmx), which can't be
 * had here. It answers the app's SOAP 1.1 calls <Method>IncludeProject on 127.0.0.1 from text files
 * in a data folder, and logs each call to <data folder>/calls.log.
 *
 * Start: java -cp target/classes stubs/service/CareService.java <port> <data folder>
 * Tests: CareService s = CareService.start(0, dir); ... s.port() ... s.stop();
 *
 * For each call it decrypts the parameter values that util.ASE encrypted (others stay as sent),
 * appends "Method name=value ..." to calls.log, and answers ;;;ASE.encrypt(text);;; in the
 * method's result element, where text is:
 * - for GetLicenceID: "0", a refusal, always (it stands in for a licence server);
 * - otherwise the content of <data folder>/<Method>_<param>_<value>....txt (the app's own offline
 *   cache name, with plain values and without nProject), else of <Method>.txt, else "OK".
 */
package uk.co.garrilin.nfccarelogger.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import uk.co.garrilin.nfccarelogger.util.ASE;

public class CareService
{
	public static final String PATH = "/gpsservice/service1.asmx";
	private static final String SUFFIX = "IncludeProject";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	private final HttpServer server;
	private final File dataDir;

	private CareService(HttpServer server, File dataDir)
	{
		this.server = server;
		this.dataDir = dataDir;
	}

	/** Starts the stand-in on 127.0.0.1:port (0 = a free port) with its data in dataDir. */
	public static CareService start(int port, File dataDir) throws IOException
	{
		dataDir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final CareService service = new CareService(server, dataDir);
		server.createContext(PATH, new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				service.handle(exchange);
			}
		});
		server.start();
		return service;
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2)
		{
			System.err.println("usage: java -cp target/classes stubs/service/CareService.java <port> <data folder>");
			System.exit(2);
		}
		CareService service = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("CareService: http://127.0.0.1:" + service.port() + PATH
				+ ", data in " + service.dataDir.getAbsolutePath());
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			if (!"POST".equals(exchange.getRequestMethod()))
			{
				send(exchange, 405, "text/plain; charset=utf-8", "POST a SOAP 1.1 request here");
				return;
			}
			String reply;
			int status = 200;
			try
			{
				reply = answer(readAll(exchange.getRequestBody()));
			}
			catch (Exception e)
			{
				status = 500;
				reply = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
						+ escape(String.valueOf(e)) + "</faultstring></soap:Fault>");
			}
			send(exchange, status, "text/xml; charset=utf-8", reply);
		}
		finally
		{
			exchange.close();
		}
	}

	/** Reads one SOAP request, logs it and returns the whole reply document. */
	private String answer(byte[] request) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		Document doc = builder.parse(new ByteArrayInputStream(request));
		Element body = null;
		for (Element e : children(doc.getDocumentElement()))
			if ("Body".equals(e.getLocalName()))
				body = e;
		if (body == null || children(body).isEmpty())
			throw new IllegalArgumentException("the request has no Body or no method element");
		Element call = children(body).get(0);
		String element = call.getLocalName();
		String namespace = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
		String method = element.endsWith(SUFFIX) ? element.substring(0, element.length() - SUFFIX.length()) : element;

		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (Element p : children(call))
		{
			String nil = p.getAttributeNS(XSI, "nil");
			names.add(p.getLocalName());
			values.add("true".equals(nil) || "1".equals(nil) ? null : plain(p.getTextContent()));
		}

		StringBuilder line = new StringBuilder(method);
		StringBuilder fileName = new StringBuilder(method);
		for (int i = 0; i < names.size(); i++)
		{
			line.append(' ').append(names.get(i)).append('=').append(values.get(i));
			if (!"nProject".equals(names.get(i)))
				fileName.append('_').append(names.get(i)).append('_').append(values.get(i));
		}
		log(line.toString().replace("\r", "\\r").replace("\n", "\\n"));

		String text;
		if ("GetLicenceID".equals(method))
			text = "0";
		else
		{
			text = readData(fileName.toString());
			if (text == null)
				text = readData(method);
			if (text == null)
				text = "OK";
		}
		return envelope("<" + element + "Response xmlns=\"" + escape(namespace) + "\"><" + element + "Result>;;;"
				+ ASE.encrypt(text) + ";;;</" + element + "Result></" + element + "Response>");
	}

	/** The value decrypted when it is hex that ASE decrypts, else the value as sent. */
	private static String plain(String value)
	{
		if (value.length() == 0 || value.length() % 32 != 0 || !value.matches("[0-9A-Fa-f]+"))
			return value;
		try
		{
			return ASE.decrypt(value);
		}
		catch (Exception e)
		{
			return value;
		}
	}

	/** The content of <data folder>/<name>.txt less its trailing newlines, or null if there is none. */
	private String readData(String name) throws IOException
	{
		if (name.indexOf('/') != -1 || name.indexOf('\\') != -1 || name.indexOf('\0') != -1)
			return null;
		File file = new File(dataDir, name + ".txt");
		if (!file.isFile())
			return null;
		String text = new String(Files.readAllBytes(file.toPath()), "utf-8");
		while (text.endsWith("\n") || text.endsWith("\r"))
			text = text.substring(0, text.length() - 1);
		return text;
	}

	private synchronized void log(String line) throws IOException
	{
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(dataDir, "calls.log"), true), "utf-8");
		try
		{
			out.write(line + "\n");
		}
		finally
		{
			out.close();
		}
	}

	private static String envelope(String content)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\" xmlns:xsi=\"" + XSI
				+ "\"><soap:Body>" + content + "</soap:Body></soap:Envelope>";
	}

	private static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r", "&#13;").replace("\n", "&#10;");
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException
	{
		byte[] bytes = text.getBytes("utf-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
