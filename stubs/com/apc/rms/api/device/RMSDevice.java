/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. The devices, their data items and events go to the server that
 * com.apc.rms.api.server names (RMSClient); commands from the server are not fetched. */
package com.apc.rms.api.device;

import com.apc.rms.api.RMSClient;
import com.apc.rms.ejb.exception.RMSFaultException;
import java.util.Vector;

public class RMSDevice {
	private static RMSDevice theDevice;
	private final Vector theListeners = new Vector();

	private RMSDevice() {}

	public static synchronized RMSDevice getRMSDevice() {
		if (theDevice == null) theDevice = new RMSDevice();
		return theDevice;
	}

	public void addDeviceCommandListener(DeviceCommandListener aListener) {
		if (aListener != null && !theListeners.contains(aListener)) theListeners.addElement(aListener);
	}

	public void addDevice(Device aDevice) throws DeviceException { addDevice(aDevice, null); }

	public void addDevice(Device aDevice, Device aParent) throws DeviceException {
		try {
			RMSClient.call("addDevice", "identifier", aDevice.getIdentifier(), "model", aDevice.getModel(),
				"parent", aParent == null ? "" : aParent.getIdentifier());
		} catch (RMSFaultException e) {
			throw new DeviceException(e.getFaultString());
		}
	}

	public void removeDevice(String anIdentifier) { RMSClient.call("removeDevice", "identifier", anIdentifier); }

	public void addDeviceDataItem(String anIdentifier, String anItem) {
		RMSClient.call("addDeviceDataItem", "identifier", anIdentifier, "item", anItem);
	}

	public void updateDeviceDataItem(String anIdentifier, String anItem, DataString aValue) { update(anIdentifier, anItem, aValue.toString()); }
	public void updateDeviceDataItem(String anIdentifier, String anItem, DataLong aValue) { update(anIdentifier, anItem, aValue.toString()); }
	public void updateDeviceDataItem(String anIdentifier, String anItem, DataDouble aValue) { update(anIdentifier, anItem, aValue.toString()); }
	public void updateDeviceDataItem(String anIdentifier, String anItem, DataDateTime aValue) { update(anIdentifier, anItem, aValue.toString()); }

	private void update(String anIdentifier, String anItem, String aValue) {
		RMSClient.call("updateDeviceDataItem", "identifier", anIdentifier, "item", anItem, "value", aValue);
	}

	public void setDeviceDataItemPostInterval(String anIdentifier, String anItem, int anInterval) {
		RMSClient.call("setDeviceDataItemPostInterval", "identifier", anIdentifier, "item", anItem, "interval", String.valueOf(anInterval));
	}

	public void addDeviceEvent(String anIdentifier, Event anEvent) {
		RMSClient.call("addDeviceEvent", "identifier", anIdentifier, "name", anEvent.getName(), "description", anEvent.getDescription(),
			"severity", String.valueOf(anEvent.getSeverity()));
	}

	public synchronized void shutdown() {
		theListeners.removeAllElements();
		if (theDevice == this) theDevice = null;
	}
}
