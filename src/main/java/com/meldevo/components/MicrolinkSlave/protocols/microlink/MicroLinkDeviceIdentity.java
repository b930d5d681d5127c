package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IDeviceIdentity;
import com.meldevo.m11.arch.ObjectId;

import java.util.List;

/**
 * MicroLink Device Identity is an implementation of IDeviceIdentity for the UPS.
 */
public class MicroLinkDeviceIdentity implements IDeviceIdentity{
	
	/*
	 * the comm Parameters used for establishing the connection to the UPS
	 */
	private ICommParameters theCommParameters = null;
	
	/*
	 * UPS Serial Number
	 */
	private String theUPSSerialNumber = null;
	
	/*
	 * UPS Model string
	 */
	private String theUPSModelName = null;
	
	/*
	 * UPS Identity UID.
	 */
	private long theUPSIdentityUID = 0;
	
	/*
	 * EMUPS Identity UID.
	 */
	private long theEMUPSIdentityUID = 0;
	
	/*
	 * List of the supported value ids
	 */
	private List theSupportedOids = null;

	/**
	 * Create an instance of this MicroLinkDeviceIdentity object with
	 * comms parameters and the serial number of the UPS
	 * @param pCommParameters comm parameters in order to communicate with the UPS
	 * @param pUPSSerialNumber the UPS serial number
	 * @param pUPSModelName the modelName of the UPS
	 */
	public MicroLinkDeviceIdentity(ICommParameters pCommParameters, String pUPSSerialNumber, String pUPSModelName){
		theCommParameters = pCommParameters;
		theUPSSerialNumber = pUPSSerialNumber;
		theUPSModelName = formatModelName(pUPSModelName);
		if(isUPSPresent())
		{
			theUPSIdentityUID = System.currentTimeMillis();
		}
	}
	
	/**
	 * The unit ID character presneted as part of theh UPS model string 
	 * does not have a representation. Use a blank instead.
	 * @param pModelName the original model name from the UPS
	 * @return String the formatted name
	 */
	private String formatModelName(String pModelName){
		return pModelName.replace('\u0001',' ');
	}
	
	/**
	 * Updates the list of supported values.
	 * @param pSupportedOids
	 */
	public void setSupportedOids(List pSupportedOids){
		theSupportedOids = pSupportedOids;
	}

	/**
	 * Is a UPS attached to the device
	 * @return true if a UPS is present 
	 */
	public boolean isUPSPresent(){
		return (theUPSSerialNumber != null);
	}
	
	/**
	 * Is an Environment Monitor attached to the device
	 * @return true if an environment monitor is present 
	 */
	public boolean isEMUPSPresent(){
		return false;
	}
	
	/**
	 * Is the device with the given id present
	 * @param pDeviceId the device id
	 * @return true is it is present 
	 */
    public boolean isDevicePresent(ObjectId pDeviceId){
    	boolean aReturnBool = false;
    	
    	if(IDeviceIdentity.kDeviceTypeUPS.equals(pDeviceId))
    	{
    		aReturnBool = isUPSPresent();
    	}
    
    	return aReturnBool;
    }
	
	/**
	 * @return The comm parameters associated with thie device
	 */
	public ICommParameters getCommParameters(){
		return theCommParameters;
	}
	
	/**
	 * Serial number of the UPS if attached or not available
	 * @return String - null if no UPS present 
	 */
    public String getUPSSerialNumber(){
    	return theUPSSerialNumber;
    }
	
    /**
	 * Model name of the UPS if attached or not available
	 * @return String the model name
	 */
    public String getUPSModelName(){
    	return theUPSModelName;
    }
    
    /**
     * Checks whether a particular value is supported. Generally
     * used to determine if a value is present on a particular device.
     * @param pOid the value to check for
     * @return true if the value is supported
     */
    public boolean isValueSupported(ObjectId pOid){
    	boolean aReturnValue = false;
    	
    	if(theSupportedOids != null)
    	{
    		aReturnValue = theSupportedOids.contains(pOid);
    	}
    	
    	return aReturnValue;
    }
 
	/**
	 * UPS Identity is a time stamp set on object construction if a UPS is present
	 * @return the theUPSIdentityUID
	 */
	public long getUPSIdentityUID()
	{
		return theUPSIdentityUID;
	}

	/**
	 * EMUPS identity is never set, so this is always 0.
	 * @return the theEMUPSIdentityUID
	 */
	public long getEMUPSIdentityUID()
	{
		return theEMUPSIdentityUID;
	}
	
    /**
	 * Create a string representation of the device identity.
	 */
	public String toString()
	{
		return new String("UPS SerialNumber: " + getUPSSerialNumber() + " UPS ModelName: " + getUPSModelName());
	}
}
