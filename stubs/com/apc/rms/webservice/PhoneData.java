/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls (a record as the server keeps it). */
package com.apc.rms.webservice;

public class PhoneData {
	private String theGuid;
	private String thePhoneNumber;
	private String thePhoneType;

	public PhoneData(String aNumber, String aType) { thePhoneNumber = aNumber; thePhoneType = aType; }

	public String getGuid() { return theGuid; }
	public void setGuid(String aGuid) { theGuid = aGuid; }
	public String getPhoneNumber() { return thePhoneNumber; }
	public void setPhoneNumber(String aPhoneNumber) { thePhoneNumber = aPhoneNumber; }
	public String getPhoneType() { return thePhoneType; }
	public void setPhoneType(String aPhoneType) { thePhoneType = aPhoneType; }
}
