package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Wraps the native ApcUsb_ul library and keeps the list of UsbUps devices added through
 * addPowerDevice.
 */
public class ApcUsb
{
	private final static Logger logger = Logger.getLogger(ApcUsb.class);
	public static final String kApcUsbDllName = "ApcUsb_ul";

	private Vector theUpsDevices = new Vector();
	private IProtocolResourceLoader theResourceLoader;
	/**
	 * Static, so all instances share one load attempt. It stays false after a failed load, so each
	 * new constructor tries again. UsbUps keeps its own separate flag for the same library.
	 */
	private static boolean theLibraryIsLoaded = false;

	private static void loadLibrary(IProtocolResourceLoader theResourceLoader)
	{
		if (!theLibraryIsLoaded)
		{
			try
			{
				if (theResourceLoader != null)
				{
					theResourceLoader.loadProtocolLibrary(kApcUsbDllName);
				}
				else
				{
					System.loadLibrary(kApcUsbDllName);
				}
				// Reached only when the load call returned without throwing.
				theLibraryIsLoaded = true;
			}
			catch (UnsatisfiedLinkError e)
			{
				theLibraryIsLoaded = false;
				logger.error("ApcUsb:", e);
			}
			catch (SecurityException e)
			{
				theLibraryIsLoaded = false;
				logger.error("ApcUsb:", e);
			}
		}
	}

	/** Constructor. */
	public ApcUsb(IProtocolResourceLoader theResourceLoader)
	{
		this.theResourceLoader = theResourceLoader;
		loadLibrary(this.theResourceLoader);
	}

	/**
	 * Enumerate Power Devices
	 */
	public int enumPowerDevices()
	{
		int numDevicesEnumerated = 0;

		// Returns 0 without the native call when the library is missing, because calling it would
		// throw UnsatisfiedLinkError.
		if (theLibraryIsLoaded)
		{
			numDevicesEnumerated = enumPowerDevicesNative();
		}

		return (numDevicesEnumerated);
	}

	/**
	 * Install Power Devices
	 */
	public int install(String hwnd)
	{
		int i = 0;
		try
		{
			if (theLibraryIsLoaded)
			{
				i = installNative(hwnd);
			}
			logger.debug("installNative count=" + i);
		}
		catch (Error e)
		{
			logger.debug("installNative Error=" + e);
		}
		catch (Exception e)
		{
			logger.debug("installNative Exception=" + e);
		}
		return i;
	}

	/**
	 * Uninstall Power Devices
	 */
	public int uninstall(String ownerWindowName)
	{
		int i = 0;

		if (theLibraryIsLoaded)
		{
			i = uninstallNative(ownerWindowName);
		}
		return i;
	}

	/**
	 * enumPowerDevicesNative(): Native Method which enumerates the power devices.
	 */

	private native int enumPowerDevicesNative();

	/**
	 * installNative(): Native Method which installs the power devices.
	 */
	private native int installNative(String hwnd);

	/**
	 * uninstallNative(): Native Method which uninstalls the power devices.
	 */
	private native int uninstallNative(String hwnd);

	/**
	 * Add Power Device to the enumerated list.
	 */
	public void addPowerDevice(String path, String serialNumber)
	{
		theUpsDevices.add(new UsbUps(path, serialNumber, theResourceLoader));
	}

	/**
	 * Reset Power Device list, which causes all the devices to be deleted.
	 */
	public void resetPowerDeviceList()
	{
		if (theUpsDevices != null)
		{
			for (int i = 0; i < theUpsDevices.size(); i++)
			{
				UsbUps ups = (UsbUps) theUpsDevices.elementAt(i);
				// Frees each device's native object before the list is dropped.
				ups.destroy();
			}
		}
		// The list is replaced rather than cleared, so a Vector obtained earlier from
		// getAllDevices still holds the destroyed devices.
		theUpsDevices = new Vector();
	}

	/**
	 * Get the Power Device whose serial number matches the desired one.
	 */
	public UsbUps getPowerDevice(String theDesiredSerialNumber) throws DeviceDoesNotExistException
	{
		// A null serial number is reported as a missing device rather than causing a
		// NullPointerException.
		if (null == theDesiredSerialNumber)
		{
			throw new DeviceDoesNotExistException("NULL Serial Number");
		}
		for (int i = 0; i < theUpsDevices.size(); i++)
		{
			UsbUps theUpsDevice = (UsbUps) theUpsDevices.elementAt(i);
			if (theDesiredSerialNumber.equals(theUpsDevice.getSerialNumber()))
			{
				return (theUpsDevice);
			}
		}
		throw new DeviceDoesNotExistException("Device " + theDesiredSerialNumber + " cannot be found");
	}

	/**
	 * getAllDevices(): Get all Power Devices enumerated.
	 */
	public Vector getAllDevices()
	{
		// Returns the live internal Vector, not a copy.
		return theUpsDevices;
	}

	/**
	 * finalize: Finalize this object.
	 */
	protected void finalize()
	{
		this.resetPowerDeviceList();
	}

	/**
	 * main: For unit-testing only.
	 */
	public static void main(String args[])
	{
		System.out.println("start");
		ApcUsb usbInterface = new ApcUsb(null);
		usbInterface.resetPowerDeviceList();
		usbInterface.enumPowerDevicesNative();
		Vector devices = usbInterface.getAllDevices();
		System.out.println("Detected: " + devices.size() + " devices");
		UsbUps ups = (UsbUps) devices.get(0);

		System.out.println(ups.getSerialNumber());
		ups.writeSingleByteCommand((byte) 0xfd);

		// read
		System.out.println(ups.readMicrolinkRow());
	}
}
