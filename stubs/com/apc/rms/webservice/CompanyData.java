/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls (a record as the server keeps it). */
package com.apc.rms.webservice;

public class CompanyData {
	private String theGuid;
	private String theCompanyName;
	private String theCompanyPhone;

	public CompanyData(String aName, String aPhone) { theCompanyName = aName; theCompanyPhone = aPhone; }

	public String getGuid() { return theGuid; }
	public void setGuid(String aGuid) { theGuid = aGuid; }
	public String getCompanyName() { return theCompanyName; }
	public void setCompanyName(String aCompanyName) { theCompanyName = aCompanyName; }
	public String getCompanyPhone() { return theCompanyPhone; }
	public void setCompanyPhone(String aCompanyPhone) { theCompanyPhone = aCompanyPhone; }
}
