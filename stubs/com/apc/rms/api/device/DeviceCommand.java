/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. */
package com.apc.rms.api.device;

public class DeviceCommand {
	private final String theName;

	DeviceCommand(String aName) { theName = aName; }

	public String getName() { return theName; }
}
