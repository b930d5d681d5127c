/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls (a record as the server keeps it). */
package com.apc.rms.webservice;

public class AssetData {
	private String theGuid;

	public AssetData(String aGuid) { theGuid = aGuid; }

	public String getGuid() { return theGuid; }
}
