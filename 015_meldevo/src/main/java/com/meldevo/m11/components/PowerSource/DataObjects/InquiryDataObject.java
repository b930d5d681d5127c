package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.PowerSource.CableLostException;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 *	Utility class that centralizes the Inquiry method. This removes redundant
 *	code in most data objects, which are based on the Inquiry command.
 *
 *
 */

public class InquiryDataObject {

	/**
	 * The number of times a communication timeout from the device will be retried
	 * before a CommunicationException is thrown.
	 */
	private static final int kCommErrRetryCount = 7;

	/**
	 * Sends one inquiry under the device lock and returns the reply. A closed device, an interrupt
	 * or a lock error ends the loop with whatever result holds, which is "" on the first try, and
	 * throws nothing.
	 */
	public static String inquiryGetNonCached(IDeviceTranslator theDeviceTranslator,
			String inquiryString) throws CommunicationException {

			String result = "";
			int commErrCount = 0;
			boolean done = false;
			// Timeouts are retried; the 7th consecutive timeout, or a lost cable after more than 2
			// timeouts, throws CommunicationException.
			while (!done) {
				try {
					theDeviceTranslator.lockDevice();
					result = theDeviceTranslator.queryDevice(inquiryString);
					theDeviceTranslator.unlockDevice();
					// The reply is logged only when it arrives after at least one timeout.
					if (commErrCount > 0) {
						commErrCount = 0;
						if ((result != null) && (OEMDebug.OEM)) {
							OEMDebug.log("Received :" + inquiryString + ":"
								+ result.length() + ":" + result);
						}
					}
					done = true;
				} catch (TimeoutException exception) {
					// The lock is released before the retry so the next pass can take it again.
					theDeviceTranslator.unlockDevice();
					if (OEMDebug.OEM) OEMDebug.log("Communication timeout :" + inquiryString +
							exception.getMessage());
					commErrCount++;
					//throw the communication exception if we have no retries left
					if (commErrCount >= kCommErrRetryCount) {
						if (OEMDebug.OEM) OEMDebug.log("Communication will be lost. retry over");
						throw new CommunicationException(exception);
					}
					// throw a comm exception if the link is lost
					if ((commErrCount > 2) &&
						(exception.getCause() instanceof CableLostException)) {
						if (OEMDebug.OEM) OEMDebug.log("Communication will be lost. no response.");
						throw new CommunicationException(exception);
					}
				} catch (DeviceClosedException exception) {
					if (OEMDebug.OEM) OEMDebug.log("Inquiry: A read was attempted while the device " +
							"was closed :" + inquiryString);
					theDeviceTranslator.unlockDevice();
					done = true;
				} catch (DeviceLockException exception) {
					// Should not get here, but just in case...
					if (OEMDebug.OEM) OEMDebug.log("Inquiry: An attempt to read from the device was made " +
							"when the lock was not owned. :" + inquiryString);
					done = true;
				} catch (InterruptException exception) {
					if (OEMDebug.OEM) OEMDebug.log("Inquiry: A read was attempted while the device " +
							"was closed :" + inquiryString);
					theDeviceTranslator.unlockDevice();
					done = true;
				} catch (Exception e) {
					if (OEMDebug.OEM) OEMDebug.log("Inquiry:" + inquiryString + ":Exception :" + e.toString());
					theDeviceTranslator.unlockDevice();
					throw new CommunicationException(e.getMessage(), e);
				}
			}
			return result;
	}
}
