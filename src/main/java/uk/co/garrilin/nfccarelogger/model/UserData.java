package uk.co.garrilin.nfccarelogger.model;

import java.io.Serializable;

/**
 * Rows of a web-service reply, handed between screens as an Intent extra.
 */
public class UserData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String[][] data;

	public UserData(String[][] data)
	{
		this.data = data;
	}

	public String[][] getData()
	{
		return data;
	}
}
