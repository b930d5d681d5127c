/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls (a record as the server keeps it). */
package com.apc.rms.webservice;

public class ContactData {
	private String theGuid;
	private String theFirstName;
	private String theLastName;
	private String theEmailAddress;
	private String theTitle;
	private String theActive;
	private String theOwner;

	public ContactData(String aFirst, String aLast, String anEmail) { theFirstName = aFirst; theLastName = aLast; theEmailAddress = anEmail; }

	public String getGuid() { return theGuid; }
	public void setGuid(String aGuid) { theGuid = aGuid; }
	public String getFirstName() { return theFirstName; }
	public void setFirstName(String aFirstName) { theFirstName = aFirstName; }
	public String getLastName() { return theLastName; }
	public void setLastName(String aLastName) { theLastName = aLastName; }
	public String getEmailAddress() { return theEmailAddress; }
	public void setEmailAddress(String aEmailAddress) { theEmailAddress = aEmailAddress; }
	public String getTitle() { return theTitle; }
	public void setTitle(String aTitle) { theTitle = aTitle; }
	public void setActive(boolean anActive) { theActive = String.valueOf(anActive); }
	public void setOwner(boolean anOwner) { theOwner = String.valueOf(anOwner); }
}
