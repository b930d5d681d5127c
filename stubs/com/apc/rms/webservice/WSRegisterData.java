/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls (a record as the server keeps it). */
package com.apc.rms.webservice;

public class WSRegisterData {
	private String theCompanyGuid;
	private String theLocationGuid;
	private String theContactGuid;
	private String theLoginGuid;

	public WSRegisterData(String aCompany, String aLocation, String aContact, String aLogin) {
		theCompanyGuid = aCompany; theLocationGuid = aLocation; theContactGuid = aContact; theLoginGuid = aLogin;
	}

	public String getCompanyGuid() { return theCompanyGuid; }
	public String getLocationGuid() { return theLocationGuid; }
	public String getContactGuid() { return theContactGuid; }
	public String getLoginGuid() { return theLoginGuid; }
}
