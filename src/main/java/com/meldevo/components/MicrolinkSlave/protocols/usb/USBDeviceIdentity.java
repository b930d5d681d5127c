/*
 * Holds the serial number and model name found by DeviceDetector, together with the communication
 * parameters, and answers presence and supported-value queries about them. A UPS counts as present
 * exactly when the serial number is non-null. Only then does the constructor stamp the identity
 * UID with the current time in milliseconds, so two identities built for the same device at
 * different moments get different UIDs, while an absent UPS keeps 0. No EMUPS is ever reported.
 * The supported-object-id list is set after construction, and until then isValueSupported answers
 * false for every id.
 */
package com.meldevo.components.MicrolinkSlave.protocols.usb;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IDeviceIdentity;
import com.meldevo.m11.arch.ObjectId;

import java.util.List;

/**
 * FUNCTION: This class contains UPS/EMUPS identity information
 */

public class USBDeviceIdentity implements IDeviceIdentity {
   
    private ICommParameters theCommParameters;
    private String theUPSSerialNumber    = null;
    private String theUPSModelName       = null;
    private long theUPSIdentityUID       = 0;
    private List<ObjectId> theSupportedOids    = null;
    
    public USBDeviceIdentity(ICommParameters pCommParameters, String pUPSSerialNumber, String pUPSModelName){
        theCommParameters = pCommParameters;
        theUPSSerialNumber = pUPSSerialNumber;
        theUPSModelName = pUPSModelName;
        if(isUPSPresent())
            theUPSIdentityUID = System.currentTimeMillis();
    }
    
    /**
     * Stores the caller's list reference as given, so later changes to that list show in
     * isValueSupported and toString.
     */
    public void setSupportedOids(List<ObjectId> pSupportedOids)
    {
        theSupportedOids = pSupportedOids;
    }
    public boolean isUPSPresent() {
        return (theUPSSerialNumber != null);
    }
    public boolean isEMUPSPresent() {
        return false;
    }
    /**
     * Only the UPS device type can be present; any other type id gives false.
     */
    public boolean isDevicePresent(ObjectId pDeviceTypeOId) {
        boolean isPresent = false;
        if(kDeviceTypeUPS.equals(pDeviceTypeOId))
            isPresent = isUPSPresent();
        return isPresent;
    }
    
    public ICommParameters getCommParameters() {
        return theCommParameters;
    }
    
    public String getUPSSerialNumber() {
        return (theUPSSerialNumber);
    }
    
    public String getUPSModelName() {
        return (theUPSModelName);
    }
    
    public boolean isValueSupported(ObjectId pOid)
    {
        boolean isSupported = false;
        if(theSupportedOids != null)
            isSupported = theSupportedOids.contains(pOid);
        return isSupported;
    }
    
    public long getUPSIdentityUID() {
        return theUPSIdentityUID;
    }
    
    /**
     * Always 0, in line with isEMUPSPresent returning false.
     */
    public long getEMUPSIdentityUID() {
        return (Long.valueOf("0").longValue());
    }

    /**
     * Example: UID 42, serial S, model M and oids [a, b] give "UPS: 42/S/M.\ttheSupportedOids=, a,
     * b". The ", " separator comes before every oid, including the first.
     */
    public String toString() {
        StringBuffer theDeviceIdentityBuf = new StringBuffer();
        if(isUPSPresent()){
            theDeviceIdentityBuf.append("UPS: ")
                    .append(getUPSIdentityUID()).append("/").append(getUPSSerialNumber()).append("/").append(getUPSModelName())
                    .append(".");
        } else {
            theDeviceIdentityBuf.append("no UPS found.");
        }
        if((theSupportedOids != null) && (theSupportedOids.size() > 0))
        {
            theDeviceIdentityBuf.append("\t").append("theSupportedOids");
            theDeviceIdentityBuf.append("=");
            for(int i = 0; i< theSupportedOids.size(); i++)
                theDeviceIdentityBuf.append(", ").append(theSupportedOids.get(i));
        }
        else
            theDeviceIdentityBuf.append("no Supported Oids");

        return theDeviceIdentityBuf.toString();
    }
}
