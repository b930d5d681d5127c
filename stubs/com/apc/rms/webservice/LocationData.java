/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls (a record as the server keeps it). */
package com.apc.rms.webservice;

public class LocationData {
	private String theGuid;
	private String theLocationName;
	private String theAddress1;
	private String theAddress2;
	private String theMunicipality;
	private String theRegion;
	private String thePostalCode;
	private String theCountryCode;
	private String theTimezone;

	public LocationData(String aName, String anAddress1, String anAddress2, String aCity, String aState, String aZip,
			String aCountry, java.util.TimeZone aZone) {
		theLocationName = aName; theAddress1 = anAddress1; theAddress2 = anAddress2; theMunicipality = aCity;
		theRegion = aState; thePostalCode = aZip; theCountryCode = aCountry; theTimezone = aZone == null ? null : aZone.getID();
	}

	public String getGuid() { return theGuid; }
	public void setGuid(String aGuid) { theGuid = aGuid; }
	public String getLocationName() { return theLocationName; }
	public void setLocationName(String aLocationName) { theLocationName = aLocationName; }
	public String getAddress1() { return theAddress1; }
	public void setAddress1(String aAddress1) { theAddress1 = aAddress1; }
	public String getAddress2() { return theAddress2; }
	public void setAddress2(String aAddress2) { theAddress2 = aAddress2; }
	public String getMunicipality() { return theMunicipality; }
	public void setMunicipality(String aMunicipality) { theMunicipality = aMunicipality; }
	public String getRegion() { return theRegion; }
	public void setRegion(String aRegion) { theRegion = aRegion; }
	public String getPostalCode() { return thePostalCode; }
	public void setPostalCode(String aPostalCode) { thePostalCode = aPostalCode; }
	public String getCountryCode() { return theCountryCode; }
	public void setCountryCode(String aCountryCode) { theCountryCode = aCountryCode; }
	public String getTimezone() { return theTimezone; }
	public void setTimezone(String aTimezone) { theTimezone = aTimezone; }
}
