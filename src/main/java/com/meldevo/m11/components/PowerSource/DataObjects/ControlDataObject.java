/*
 * Sends a command string to the device through an IDeviceTranslator while holding the device lock,
 * either waiting for a reply or writing with no reply. Both static methods lock, send, then
 * unlock. Their catch blocks unlock on their own, because an exception from the send skips the
 * unlock inside the try block. Failures are logged to the debug channels and become a null reply
 * or a false result, except a timeout on a query, which becomes a CommunicationException.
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

public class ControlDataObject {

  /**
   * Returns the device's reply to sendString, or null when the device is closed, the lock fails or
   * the call is interrupted, so callers must check for null as well as catch
   * CommunicationException.
   */
  public static String controlObjectSet(IDeviceTranslator theDeviceTranslator, 
    String sendString) throws CommunicationException {
    // Stays null on every caught path; only a completed query assigns it.
    String tempResponse = null;
	try {
      theDeviceTranslator.lockDevice();
        tempResponse = theDeviceTranslator.queryDevice(sendString);
	  	theDeviceTranslator.unlockDevice();
    } 
	catch(TimeoutException e) {
      if(M11Debug.Development) {
        M11Debug.log("timeout");
      }
      if(OEMDebug.OEM) {
        OEMDebug.log("TimeoutException at queryDevice " + sendString);
      }
	  // threw a timeout 
	  theDeviceTranslator.unlockDevice();
      // The timeout path is the only one that reaches the caller as an exception, and the lock has
      // already been released above.
      throw new CommunicationException(e);
    } 
	catch(DeviceClosedException e) {
      if(M11Debug.Development) {
        M11Debug.log("dev closed");
      }
      if(OEMDebug.OEM) {
        OEMDebug.log("DeviceClosedException " + e.toString() + ":" + sendString);
      }
      tempResponse = null;
	  theDeviceTranslator.unlockDevice();
    } 
	catch(DeviceLockException e) {
      if(M11Debug.Development) {
        M11Debug.log("dev lock");
      }
      if(OEMDebug.OEM) {
        OEMDebug.log("DeviceLockException " + e.toString() + ":" + sendString);
      }
      tempResponse = null;
	  // don't unlock here
    } 
	catch(InterruptException e) {
      if(M11Debug.Development) {
        M11Debug.log("Interrupted");
      }
      if(OEMDebug.OEM) {
        OEMDebug.log("InterruptException " + e.toString() + ":" + sendString);
      }
      tempResponse = null;
	  theDeviceTranslator.unlockDevice();
    }
    return tempResponse;
  }

  /**
   * Returns true only when lock, write and unlock all finish without a caught exception; no reply
   * is read, so true means the string was written, not that the device accepted it.
   */
  public static boolean controlObjectSetNoReply(
    IDeviceTranslator theDeviceTranslator, Object myObject, String sendString) {
    boolean returnValue = true;
    try {
      theDeviceTranslator.lockDevice();
      theDeviceTranslator.writeToDevice(sendString);
	  theDeviceTranslator.unlockDevice();
    } 
	catch(DeviceClosedException e) {
      if(OEMDebug.OEM) {
        OEMDebug.log(e);
      }
      if(M11Debug.Development) {
        M11Debug.log("dev closed");
      }
	  theDeviceTranslator.unlockDevice();
      returnValue = false;
    } 
	catch(DeviceLockException e) {
      if(OEMDebug.OEM) {
        OEMDebug.log(e);
      }
      if(M11Debug.Development) {
        M11Debug.log("dev lock");
      }
	  // don't unlock here
      returnValue = false;
    } 
	catch(InterruptException e) {
      if(OEMDebug.OEM) {
        OEMDebug.log(e);
      }
      if(M11Debug.Development) {
        M11Debug.log("Interrupted");
      }
	  theDeviceTranslator.unlockDevice();
      returnValue = false;
    }
    return returnValue;
  }
}
