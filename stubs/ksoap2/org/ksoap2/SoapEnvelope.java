/*
 * A small stand-in for the ksoap2 SOAP client, which no registry serves. It holds only what
 * util/HttpThread calls: the SOAP 1.1 version constant and the outgoing body.
 */
package org.ksoap2;

public class SoapEnvelope
{
	/** SOAP 1.1. */
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The SOAP version this envelope is written for. */
	public int version;

	/** The object sent as the content of Body (a SoapObject). */
	public Object bodyOut;

	public SoapEnvelope(int version)
	{
		this.version = version;
	}
}
