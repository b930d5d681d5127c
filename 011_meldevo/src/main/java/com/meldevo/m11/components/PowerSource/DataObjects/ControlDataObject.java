/*
 * Two static helpers send a command string to the device through an IDeviceTranslator while
 * holding its device lock. controlObjectSet waits for and returns the reply, and
 * controlObjectSetNoReply only writes and returns a success flag. Each wraps the I/O in lockDevice
 * and unlockDevice, and the failure branches that call unlockDevice release the lock again
 * themselves. Only a timeout in controlObjectSet is turned into CommunicationException;
 * closed-device, lock and interrupt failures give null or false.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OEMDebug.OEMDebug;

public class ControlDataObject
{


	/**
	* Does a control set
	* @param deviceTranslator IDeviceTranslator
	* @param command String
	* @return String
	* @throws CommunicationException
	*/
	public static String controlObjectSet(IDeviceTranslator deviceTranslator, String command) throws CommunicationException {

		// Stays null for the closed, lock and interrupt failures, so callers must handle a null
		// reply as well as the exception.
		String response = null;

		try {

			deviceTranslator.lockDevice();

			// Send command out to UPS.
			response = deviceTranslator.queryDevice(command);

			// Reached only on success; each failing branch below decides on its own whether to
			// unlock.
			deviceTranslator.unlockDevice();

		} catch (TimeoutException e) {

			if (M11Debug.Development) M11Debug.log("timeout");
			if (OEMDebug.OEM) OEMDebug.log("TimeoutException at queryDevice " + command);
			deviceTranslator.unlockDevice();
			// The lock is released before rethrowing, so a timeout does not leave the device
			// locked.
			throw new CommunicationException();

		} catch (DeviceClosedException e) {

			if (M11Debug.Development) M11Debug.log("dev closed");
			if (OEMDebug.OEM) OEMDebug.log("DeviceClosedException " + e.toString() + ":" + command);
			response = null;
			deviceTranslator.unlockDevice();

		} catch (DeviceLockException e) {

			if (M11Debug.Development) M11Debug.log("dev lock");
			if (OEMDebug.OEM) OEMDebug.log("DeviceLockException " + e.toString() + ":" + command);
			// This branch does not call unlockDevice.
			response = null;

		} catch (InterruptException e) {

			if (M11Debug.Development) M11Debug.log("Interrupted");
			if (OEMDebug.OEM) OEMDebug.log("InterruptException " + e.toString() + ":" + command);
			deviceTranslator.unlockDevice();
			response = null;

		}

		return(response);

    }



	/**
	* Does a control set
	* @param deviceTranslator IDeviceTranslator
	* @param value Object
	* @param command String
	* @return boolean
	*/
	public static boolean controlObjectSetNoReply(IDeviceTranslator deviceTranslator, Object value, String command) {

		// Stays true unless one of the three caught exceptions occurs.
		boolean result = true;

		try {

			deviceTranslator.lockDevice();

			// Send command out to UPS.
			deviceTranslator.writeToDevice(command);

			// Unlocks on the success path only; the failing branches below unlock separately.
			deviceTranslator.unlockDevice();

		} catch (DeviceClosedException e) {
			if (OEMDebug.OEM) OEMDebug.log(e);
			if (M11Debug.Development) M11Debug.log("dev closed");
			deviceTranslator.unlockDevice();
			result = false;

		} catch (DeviceLockException e) {
			if (OEMDebug.OEM) OEMDebug.log(e);
			if (M11Debug.Development) M11Debug.log("dev lock");
			result = false;

		} catch (InterruptException e) {
			if (OEMDebug.OEM) OEMDebug.log(e);
			if (M11Debug.Development) M11Debug.log("Interrupted");
			deviceTranslator.unlockDevice();
			result = false;

		}

		return(result);
	}



}
