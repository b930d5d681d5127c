/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls (a record as the server keeps it). */
package com.apc.rms.webservice;

public class LoginData {
	private String theGuid;
	private String theEmailAddress;
	private String thePassword;
	private String theHint;

	public LoginData(String anEmail, String aPassword, String aHint) { theEmailAddress = anEmail; thePassword = aPassword; theHint = aHint; }

	public String getGuid() { return theGuid; }
	public void setGuid(String aGuid) { theGuid = aGuid; }
	public String getEmailAddress() { return theEmailAddress; }
	public void setEmailAddress(String aEmailAddress) { theEmailAddress = aEmailAddress; }
	public String getPassword() { return thePassword; }
	public void setPassword(String aPassword) { thePassword = aPassword; }
	public String getHint() { return theHint; }
	public void setHint(String aHint) { theHint = aHint; }
}
