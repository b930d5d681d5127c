/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. */
package com.apc.rms.api.device;

public class DeviceCommandEvent {
	private final Device theDevice;
	private final DeviceCommand theCommand;

	DeviceCommandEvent(Device aDevice, DeviceCommand aCommand) { theDevice = aDevice; theCommand = aCommand; }

	public Device getDevice() { return theDevice; }
	public DeviceCommand getCommand() { return theCommand; }
}
