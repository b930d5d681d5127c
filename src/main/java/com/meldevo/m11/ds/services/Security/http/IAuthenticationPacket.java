package com.meldevo.m11.ds.services.Security.http;

/**
 * The credentials of one request, handed to VerifyAuthentication: the authorization field
 * (its first space-separated token is the session ID) and the requested resource.
 */
public interface IAuthenticationPacket
{
	public void setAuthField(String anAuthorizationField);

	public void setResourceID(String aResourceID);

	public String getAuthField();

	/**
	 * There is no setter for this; it comes from the authorization field given to setAuthField.
	 */
	public String getSessionID();

	public String getResourceID();
}
