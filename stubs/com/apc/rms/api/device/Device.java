/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. */
package com.apc.rms.api.device;

public class Device {
	private final String theIdentifier;
	private final String theModel;

	public Device(String anIdentifier, String aModel) { theIdentifier = anIdentifier; theModel = aModel; }

	public String getIdentifier() { return theIdentifier; }
	String getModel() { return theModel; }
}
