package com.meldevo.m11.components.Security;

import com.meldevo.m11.ds.services.Security.http.IAuthenticationPacket;

import java.util.StringTokenizer;

/**
 * Authentication packet holding the authorization field and the requested
 * resource ID. The authorization field is a string carrying the credentials;
 * its first space-separated token is the session ID.
 */

public class AuthenticationPacket implements IAuthenticationPacket
{
	
	// These are private member data
	private String theAuthField = null;
	private String theResourceID = null;	

	public void setAuthField(String anAuthorizationField)
	{
		theAuthField = anAuthorizationField;
	};

	public void setResourceID(String aResourceID)
	{
		theResourceID = aResourceID;
	}

	public String getAuthField()
	{
		return(theAuthField);
	};

	public String getSessionID()
    {
	    // Copying the field changes nothing observable; a null auth field throws
	    // NullPointerException here rather than returning empty.
	    String requestString = new String(theAuthField);
        StringTokenizer tokenizer = new StringTokenizer(requestString, " ");
        // An empty or all-space auth field has no tokens, so an empty string is returned instead
        // of letting nextToken throw.
        if (tokenizer.countTokens() < 1)
        {
            return (new String());
        }
        return (tokenizer.nextToken());
    };

	public String getResourceID()
	{
		return(theResourceID);
	};

};	// AuthenticationPacket
