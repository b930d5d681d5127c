/*
 * Builds and checks MD5 hex digests that tie a piece of data and a timestamp to the held username,
 * password and secret, joined with "|". Once setSessionID has been called, the session id is added
 * after the timestamp. generateHash returns the digest, and verifyHash recomputes the same digest
 * and compares it with the one it is given. For example, data "x", timestamp 5, no session, user
 * "u", password "p" and secret "s" give the digest input "x|5|u|p|s".
 */
package com.meldevo.m11.ds.services.Security.tcp;

import com.meldevo.m11.util.MD5;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class APCSecurityManager {
	public static final String kSecurityDelimiter = "|";

	public APCSecurityManager(String aSecret, String aUsername, String aPassword)
	{
		theSecret = aSecret;
		theUsername = aUsername;
		thePassword = aPassword;
	}

	private String theSecret;
	private String theUsername;
	private String thePassword;
	public static final String kSecurityString = "YOUR_SECURITY_STRING";
	/**
	 * This stays false until setSessionID is called, and nothing here sets it back, so from then
	 * on every hash includes the session id.
	 */
	private boolean isSessionIDSet;
	private long theSessionID;

	// Hash input: data|timestamp|[sessionId|]username|password|secret
	public boolean verifyHash(Object aData, String aHash, long aTimeStamp)
	{
		boolean result = false;
		String tmpToHash;
		tmpToHash = aData + APCSecurityManager.kSecurityDelimiter + aTimeStamp + APCSecurityManager.kSecurityDelimiter;
		if(isSessionIDSet)
		{
			tmpToHash = tmpToHash + theSessionID + APCSecurityManager.kSecurityDelimiter;
		}
		
		tmpToHash = tmpToHash + theUsername + APCSecurityManager.kSecurityDelimiter + thePassword + APCSecurityManager.kSecurityDelimiter + theSecret;

		String theHash = null;
		MD5 m = new MD5();
		m.Init();
		m.Update(tmpToHash);
		theHash = m.asHex();
		
		// A null hash is rejected before getBytes is reached. MessageDigest.isEqual compares the
		// UTF-8 bytes exactly, so a hash that differs only in letter case fails.
		if (aHash != null && MessageDigest.isEqual(theHash.getBytes(StandardCharsets.UTF_8), aHash.getBytes(StandardCharsets.UTF_8)))
		{	
			result = true;
		}
		else
		{
			result = false;
		}
	
		return result;
	}
	
	public String generateHash(Object aData, long aTimeStamp)
	{
		// toString throws NullPointerException on null data, while verifyHash uses string
		// concatenation and so turns null into "null".
		String dataToHash = aData.toString() + APCSecurityManager.kSecurityDelimiter + aTimeStamp;
		String tmpToHash = dataToHash;
		if(isSessionIDSet)
		{
			// Here the delimiter goes before the session id, while verifyHash puts it after. Both
			// produce data|ts|sid|user|pass|secret, so the two digests match.
			tmpToHash = tmpToHash + APCSecurityManager.kSecurityDelimiter + theSessionID;
		}
		tmpToHash = tmpToHash + APCSecurityManager.kSecurityDelimiter + theUsername + APCSecurityManager.kSecurityDelimiter + thePassword + APCSecurityManager.kSecurityDelimiter + theSecret;
				
		String theHash = null;
		MD5 m = new MD5();
		m.Init();
		m.Update(tmpToHash);
		theHash = m.asHex();	
		
		String theDataToSend = dataToHash + APCSecurityManager.kSecurityDelimiter + theHash;
		
		return theHash;
	}
	
	public boolean isSessionIDSet()
	{
		return isSessionIDSet;
	}
	
	public long getSessionID()
	{
		return theSessionID;
	}
	
	public void setSessionID(long aSessionID)
	{
		theSessionID = aSessionID;
		isSessionIDSet = true;
	}
	
	public void setUsername(String aUsername)
	{
	 theUsername = aUsername;
	}
	
	public void setPassword(String aPassword)
	{
	 thePassword = aPassword;
	}
}
