package com.meldevo.m11.ds.services.Security.tcp;

import com.meldevo.m11.util.MD5;

/**
 * Each instance holds one set of credentials and an optional session ID. generateHash and
 * verifyHash both read these same fields, so both peers must hold equal values for hashes to
 * agree.
 */
public class APCSecurityManager
{

	/** This class provides the methods that use an MD5 Hash to sign and
	    authenticate messages sent over the NetworkManagementCard. When the 
	    NMC makes a request, the security manager will create a hash using the unique
	    session id. When the client responds, the NMC should have a security hash
	    that should match. Additionally, the NMC security manager will have a 
	    username and password associated with the unique session. This will also
	    have to match what was sent by the Client. If this check passes, the NMC
	    can trust that the user who sent the response was recent and has permission
	    to make the request.
	*/
	private String theUsername;
	private String thePassword;
	private String theSecret;
	/**
	 * This flag is kept separately because zero is a valid session ID. No method here clears it,
	 * so once setSessionID runs, every later hash includes the ID.
	 */
	private boolean isSessionIDSet;
	private long theSessionID;

	//used to separate the fields in the plain text security String (MD5 only)
	public static final String kSecurityDelimiter = "|";

	public static final String kSecurityString = "SECURITY_STRING_PLACEHOLDER";


	/** This constructs an APCSecurityManager with a username and password that is
	allowed to modify the system.  Message authentication codes are built from
	the hash of the message together with the secret key, username, and password. 
	 
	@param theSecret The shared secret securityHash seed used in the MD5 key generation algorithm.
	@param theUsername The username to use in authenticating the request/response. 
	@param thePassword The password to use in authenticating the request/response. 
	*/
	public APCSecurityManager(String theSecret, String theUsername, String thePassword)
	{
		this.theSecret = theSecret;
		this.theUsername = theUsername;
		this.thePassword = thePassword;
	}
	
	/** This function verifies the MD5 hash in a message to make sure that it's not
	    being sent by someone who shouldn't be able to
	    @param theMesageData Used in the hash string construction- the Object can be any Serializable Object
	    @param theHashToCheck The hash check.
	    @param theTimestamp The timestamp of the message.
	    @return true if theHashToCheck matches the hash computed with theMesageData, theTimestamp, and theSessionID */
	public boolean verifyHash(Object theMesageData, String theHashToCheck, long theTimestamp)
	{
		boolean theReturnValue = false;
		// The signed text is data|timestamp|[sessionID|]username|password|secret. It must match
		// the text built in generateHash character for character, or no hash verifies. A null
		// message becomes "null" here.
		String theString = theMesageData + kSecurityDelimiter + theTimestamp + kSecurityDelimiter;
		if (isSessionIDSet)
			theString += theSessionID + kSecurityDelimiter;
		theString += theUsername + kSecurityDelimiter + thePassword + kSecurityDelimiter + theSecret;
		
		MD5 theMD5 = new MD5();
		
		theMD5.Init();
		theMD5.Update(theString);
		if (hashesMatch(theMD5.asHex(), theHashToCheck))
		{
			theReturnValue = true;
		}
		
		return theReturnValue;
	}
	
	/** Compares two hash strings, taking the same time for every position. */
	private static boolean hashesMatch(String theExpected, String theActual)
	{
		// Strings of unequal length return early. Equal-length strings are compared over every
		// character without stopping at the first difference.
		if (theExpected == null || theActual == null || theExpected.length() != theActual.length())
			return false;
		int theDiff = 0;
		for (int i = 0; i < theExpected.length(); i++)
			theDiff |= theExpected.charAt(i) ^ theActual.charAt(i);
		return theDiff == 0;
	}

	/** This returns an MD5 hash that can be used to compare to an incoming Hash.*/
	public String generateHash (Object theData, long theTimestamp)
	{
		//construct string data
		String theString = theData.toString() + kSecurityDelimiter + theTimestamp;
		// This builds the same text as verifyHash with the delimiters on the other side. For
		// example, data "x", timestamp 5 and session 7 give "x|5|7|" followed by username,
		// password and secret. A null theData throws NullPointerException at toString.
		String toSign=theString;
		if (isSessionIDSet)
			toSign += kSecurityDelimiter + theSessionID; 	 
		toSign += kSecurityDelimiter + theUsername + kSecurityDelimiter + thePassword + kSecurityDelimiter + theSecret; 
		
		//sign the string values using MD5 code and return the Signed value
		MD5 theMD5 = new MD5();
		theMD5.Init();
		theMD5.Update(toSign);
		theString += kSecurityDelimiter + theMD5.asHex();

		// The bare hex digest is returned, not the signed text.
		return theMD5.asHex();
	}

	/** This returns true if the SessionID has been set. */
	public boolean isSessionIDSet()
	{
		return isSessionIDSet; 
	}
	
	/** This returns the sessionID. */
	public long getSessionID()
	{
		return theSessionID;
	}

	/** This sets the username. */
	public void setUsername(String theUsername)
	{
		this.theUsername = theUsername; 
	}
	
	/** This sets the password. */
	public void setPassword(String thePassword)
	{
		this.thePassword = thePassword; 
	}
	
	/** This sets the sessionID. */
	public void setSessionID(long theID)
	{
		this.theSessionID = theID;
		// Setting the ID changes every hash from now on, so both peers must set the same ID or
		// neither.
		isSessionIDSet = true; 
	}
}
