package uk.co.garrilin.nfccarelogger.model;

import java.io.Serializable;

/**
 * One row of a web-service reply, handed between screens as an Intent extra.
 */
public class UserDataArray implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String[] data;

	public UserDataArray(String[] data)
	{
		this.data = data;
	}

	public String[] getData()
	{
		return data;
	}
}
