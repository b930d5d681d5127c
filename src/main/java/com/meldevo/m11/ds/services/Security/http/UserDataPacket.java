package com.meldevo.m11.ds.services.Security.http;

import java.io.Serializable;
import java.util.Vector;

/**
 * The data of one user (name, password and the resources the user may reach), set as the value
 * of UserData and sent to the agents.
 */
public class UserDataPacket implements IUserDataPacket, Serializable
{
	/**
	 * Both strings stay null until their setters run, and serialization carries nulls as they are.
	 */
	private String theUsername = null;
	private String thePassword = null;
	/**
	 * Keeps insertion order and duplicates; the raw Vector would take any object, but addResource
	 * adds only Strings.
	 */
	private Vector theResources = new Vector();

	public void setUsername(String aUsername)
	{
		theUsername = aUsername;
	}

	public void setPassword(String aPassword)
	{
		thePassword = aPassword;
	}

	public String getUsername()
	{
		return theUsername;
	}

	public String getPassword()
	{
		return thePassword;
	}

	public void addResource(String aResource)
	{
		theResources.addElement(aResource);
	}
}
