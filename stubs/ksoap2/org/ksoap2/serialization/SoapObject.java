/*
 * A small stand-in for the ksoap2 SOAP client, which no registry serves. A SOAP call's method
 * element: its namespace, its name and its properties (child elements), kept in the order added.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
	private final String namespace;
	private final String name;
	private final List<String> propertyNames = new ArrayList<String>();
	private final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name)
	{
		this.namespace = namespace;
		this.name = name;
	}

	/** Adds a property; a null value is sent as a nil element, any other value as its toString(). */
	public SoapObject addProperty(String name, Object value)
	{
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	String getNamespace()
	{
		return namespace;
	}

	String getName()
	{
		return name;
	}

	List<String> getPropertyNames()
	{
		return propertyNames;
	}

	List<Object> getPropertyValues()
	{
		return propertyValues;
	}
}
