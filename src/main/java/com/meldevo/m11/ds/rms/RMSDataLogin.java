/*
 * Carries a username and password pair that is set once by the constructor; the class has no
 * setters, so callers cannot change either value afterwards.
 */
package com.meldevo.m11.ds.rms;

public class RMSDataLogin
{	
	private String theUsername;
	private String thePassword;

	public RMSDataLogin(String inUsername, String inPassword)
	{	
		theUsername = inUsername;
		thePassword = inPassword;
	}
	
	public String getUsername()
    {
    	return theUsername;
    }

	public String getPassword()
    {
    	return thePassword;
    }	
}
