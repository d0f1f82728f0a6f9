/*
 * A small stand-in for the ksoap2 SOAP client, which no registry serves. It POSTs an envelope's
 * SOAP 1.1 request to the URL with HttpURLConnection and hands the reply to the envelope.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE
{
	private static final int TIMEOUT = 20000;

	private final String url;

	/** Set by callers; this stand-in keeps no dumps. */
	public boolean debug;

	public HttpTransportSE(String url)
	{
		this.url = url;
	}

	/**
	 * Sends the request with the SOAPAction header and reads the reply into the envelope. An HTTP
	 * error or a SOAP Fault throws an IOException with a message.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException
	{
		byte[] request = envelope.createRequestData();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				byte[] error = readAll(connection.getErrorStream());
				// a SOAP Fault comes with status 500: throw its faultstring when there is one
				try
				{
					envelope.readResponse(error);
				}
				catch (IOException e)
				{
					if (e.getMessage().startsWith("SOAP Fault"))
						throw e;
				}
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + url);
			}
			envelope.readResponse(readAll(connection.getInputStream()));
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in == null)
			return bytes.toByteArray();
		try
		{
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}
		return bytes.toByteArray();
	}
}
