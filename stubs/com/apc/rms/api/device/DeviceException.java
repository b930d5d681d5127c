/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. */
package com.apc.rms.api.device;

public class DeviceException extends Exception {
	public DeviceException(String aMessage) { super(aMessage); }
}
