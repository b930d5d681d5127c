/*
 * Holds the USB power devices reached through the native ApcUsb library. enumPowerDevices asks the
 * library for a device count. addPowerDevice wraps each path and serial number in a UsbUps, which
 * getPowerDevice finds by serial number. resetPowerDeviceList and finalize destroy each entry's
 * native object and start an empty list.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceDoesNotExistException;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the list of USB power devices found through the native ApcUsb library.
 */
public class ApcUsb implements IApcUsb {
	
	private static final Logger theLogger = LogManager.getLogger(ApcUsb.class);
	
	/**
	 * getAllDevices hands out this very Vector, so callers see later adds. After a reset they keep
	 * the old list, whose entries have been destroyed.
	 */
	private Vector<IUsbUps> theUpsDevices = new Vector<IUsbUps>();
    private static boolean theLibraryIsLoaded;
		
	native private int enumPowerDevicesNative();
	
	static{
		try{
			// The failure is caught so the class still loads; the flag then makes enumPowerDevices
			// return 0 without a native call.
			System.loadLibrary("ApcUsb");
			theLibraryIsLoaded = true;
		}
		catch(UnsatisfiedLinkError ex){				
			theLibraryIsLoaded = false;
			theLogger.error("Problem loading library " + ex);		
		}
	}
		
	/**
	 * @see IApcUsb#enumPowerDevices()
	 */
	@Override
	public int enumPowerDevices(){

		theLogger.debug("enumPowerDevices");
		int ret_numDevices = 0;				
		
		//Call native method only when the library is loaded
		if( theLibraryIsLoaded)
			ret_numDevices = enumPowerDevicesNative();
		
		return ret_numDevices;
	}
	
	/**
	 * @see IApcUsb#resetPowerDeviceList()
	 */
	@Override
	public void resetPowerDeviceList(){
		
		theLogger.debug("resetPowerDeviceList on list: " +theUpsDevices);
		
		if(theUpsDevices != null){
		// Each element is cast to UsbUps. An IUsbUps of another class throws ClassCastException
		// midway, and the later entries are then not destroyed.
		for (int i=0; i < theUpsDevices.size();i++){			
			((UsbUps) theUpsDevices.elementAt(i)).destroy();
			
		}
		}
		
		theUpsDevices = new Vector<IUsbUps>();
	}
	
	protected void finalize(){
		resetPowerDeviceList();
	}
	
	/**
	 * Adds a power device with the given device path and serial number to the list.
	 */
	public void addPowerDevice(String devicePath, String serialNumber){

		theLogger.debug("addPowerDevice for " + serialNumber);
		// The UsbUps constructor creates the native object at once when the library is loaded.
		UsbUps ups = new UsbUps(devicePath, serialNumber);
		theUpsDevices.add(ups);
	}
		
	/**
	 * @see IApcUsb#getPowerDevice(String)
	 */
	@Override
	public IUsbUps getPowerDevice(String serialNumber) throws DeviceDoesNotExistException{
		
		if(serialNumber == null)
		{
			throw new DeviceDoesNotExistException("NULL Serial Number");
		}
		
		IUsbUps ups;
		for (int i=0; i < theUpsDevices.size();i++){
			
			ups = theUpsDevices.elementAt(i);
			
			// The list is scanned in order and the first equal serial returns. With duplicates,
			// the earlier add wins.
			if(serialNumber.equals(ups.getSerialNumber())){
				return ups;
			}
		}	
		
		throw new DeviceDoesNotExistException("Device " + serialNumber +" cannot be found");
	}
	
	/**
	 * @see IApcUsb#getAllDevices()
	 */
	@Override
	public Vector<IUsbUps> getAllDevices(){
		theLogger.debug("getAllDevices");
		return theUpsDevices;
	}
		
}
