package com.meldevo.m11.components.USBPowerSource.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.USBPowerSource.DeviceClosedException;
import com.meldevo.m11.components.USBPowerSource.DeviceLockException;
import com.meldevo.m11.components.USBPowerSource.DeviceOpenException;
import com.meldevo.m11.components.USBPowerSource.InterruptException;

import java.util.Vector;

/**
 * Interface for translation of commands sent to the device (device specific)
 */
public interface IDeviceTranslator {
  /**
   * Set the device's address
   * 
   * @param theAddr The device's address
   */
  public void setDeviceAddress(String theAddr);

  /**
   * reset the usb device translator
   */
  public void reset();

  /**
   * Inititate device enumeration. Find available USB devices and select an appropriate device to talk to.
   */
  public Vector enumerateDevices();

  /**
   * Explicitly open the device making it ready for communication. If the device is in the closed state.
   * Throws an exception if the device is found to be present but could not be opened.
   */
  public void openDevice() throws DeviceOpenException;

  /**
   * Force Close a connection with an open device. Posts an error event for device not present and device open.
   */
  public void forceDeviceClosed();

  /**
   * Determine is a connection is opened to the assigned device or not,
   */
  public boolean isDeviceOpen();

  /**
   * Ping a Device to determine is it responds to commands, etc
   */
  public boolean pingDevice();

  /**
   * Lock access to USB Device (with timeout). Prevents communication with other tasks. Intended for time critical queries when another task maybe in the middle of its communication
   */
  public void lockDevice() throws DeviceClosedException, InterruptException;

  /**
   * unlock access to USB Device. Used with lockDevice()
   */
  public void unlockDevice();

  /**
   * Returns the values allowed for an object Id.
   */
  public Vector getAllowedValues(String theObjectId) throws InvalidObjectIdException;

  /**
   * Queries the device for the value of an object Id.
   */
  public Object queryDevice(String theObjectId) throws DeviceClosedException, DeviceLockException, InvalidValueException, InvalidObjectIdException, CommunicationException;

  /**
   * Writes the data to the device.
   */
  public void writeToDevice(String theObjId, Object theData) throws DeviceLockException, DeviceClosedException, InvalidValueException, InvalidObjectIdException, CommunicationException;

  /**
   * Returns an array ranges. The first position is the min, the second position is the max. If there is only one position, it is the max.
   */
  public Object queryRange(String theObjId) throws DeviceClosedException, DeviceLockException, InvalidObjectIdException;
}
