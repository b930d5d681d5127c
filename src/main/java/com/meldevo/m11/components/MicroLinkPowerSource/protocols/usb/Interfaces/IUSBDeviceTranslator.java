package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DeviceClosedException;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DeviceLockException;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DeviceOpenException;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.InterruptException;

import java.util.Vector;

/**
 * Interface for common methods in the USB layer.
 */
public interface IUSBDeviceTranslator {

	/**
	 * Product type codes for a plain HID device and a Microlink device, declared as shorts like
	 * getProductID.
	 */
	public final static short kHIDProduct = 0x02;

	/**
	 * Kept as a separate code so callers can tell the two product kinds apart.
	 */
	public final static short kMicrolinkProduct = 0x03;

	/**
	 * Sets the address of the device this translator targets; the same string form is passed to
	 * detect and setCommParameters.
	 */
	public void setDeviceAddress(final String devSAddress);

	/**
	 * Indicates to the translator object that a new transaction is about
	 * to begin. Translators should clear any leftover traces of previous
	 * transactions in this method.
	 */
	public void reset();

	/**
	 * This method will find all attached devices.
	 *
	 * @returns
	 *  A vector of strings containing device identification.
	 */
	public Vector enumerateDevices();

	/**
	 * This method will open the translator-specific collections of devices.
	 */
	public void openDevice() throws DeviceOpenException;

	/**
	 * This method will close the translator-specific collections of devices.
	 */
	public void closeDevice();

	/**
	 * Returns <code>true</code> if the device is open.
	 */
	public boolean isDeviceOpen();

	/**
	 * Verify communication with the device. Returns <code>true</code>
	 * if all expected elements in the lower driver layers function properly.
	 */
	public boolean pingDevice();

	/**
	 * This method will lock the device. Many elements comprising a driver must
	 * lock the device to ensure uninterrupted access. This method can be
	 * used to notify a translator object that a locking event has occurred.
	 */
	public void lockDevice() throws DeviceClosedException, InterruptException;

	/**
	 * This method will unlock the device. This method implement any
	 * unlocking and clearing code that must run.
	 */
	public void unlockDevice();

	/**
	 * Fetch a <code>Vector</code> of allowed values for the given property/parameter.
	 * The <code>oid</code> must be used as a key.
	 */
	public Vector getAllowedValues(final String oid) throws InvalidObjectIdException;

	/**
	 * Query statistics from the device. This method is used to synchronously
	 * execute get requests.
	 *
	 * @param oid
	 *  The identifier of the HID usage object to query from the device
	 * @return
	 *  The value from the HID device
	 */
	public Object queryDevice(final String oid) throws DeviceClosedException, DeviceLockException, InvalidValueException,
													   InvalidObjectIdException, CommunicationException;

	/**
	 * Write data to the device. This method is used to synchronously
	 * execute stat requests.
	 *
	 * @param oid
	 *  The identifier of the HID usage object to write to the device
	 * @param value
	 *  The value to write to the HID device
	 */
	public void writeToDevice(final String oid, final Object value) throws DeviceLockException , DeviceClosedException,
																		   InvalidValueException, InvalidObjectIdException,
																		   CommunicationException;

	/**
	 * Query the range of allowed values for the given property/parameter.
	 * The <code>oid</code> must be used as a key.
	 */
	public Object queryRange(final String oid) throws DeviceClosedException, DeviceLockException, InvalidObjectIdException;

	/**
	 * Validate the value with respect to the usage type defined within the HID spec.
	 */
	public boolean validateValue(final String oid, final Object value);

	/**
	 * USB vendor id, as a short; values above 0x7FFF come back negative unless masked with 0xFFFF.
	 */
	public short getVendorID();

	/**
	 * USB product id, with the same signed short range as getVendorID.
	 */
	public short getProductID();
}
