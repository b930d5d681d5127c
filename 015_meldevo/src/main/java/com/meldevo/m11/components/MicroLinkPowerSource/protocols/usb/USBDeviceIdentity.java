package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceIdentity;

import java.util.List;

/**
 * Presence is judged only by a non-null serial number; an EM UPS is never reported.
 */
public class USBDeviceIdentity implements IDeviceIdentity
{
    // **** Device Information ****
    private ICommParameters theCommParameters;

    private String theUPSSerialNumber = null;

    private String theUPSModelName = null;

    private String theUPSOldFwRev = null;

    private String theUPSDecFWRev = null;

    private long theUPSIdentityUID = 0;

    private List theSupportedOids = null;

    /**
     * Creates a USBDeviceIdentity structure.
     *
     * @param commParams contains the communication parameters
     * @param aSerialNum is the UPS Serial Number
     * @param aModelName contains the Model Name of the UPS
     * @param aOldFWRev  contains the legacy firmware revision from the USB UPS
     * @param aDecFWRev contains the decimal firmware revision from the USB UPS
     */
    public USBDeviceIdentity(ICommParameters commParams, String aSerialNum, String aModelName, String aOldFWRev, String aDecFWRev)
    {
        theCommParameters = commParams;
        theUPSSerialNumber = aSerialNum;
        theUPSModelName = aModelName;
        theUPSOldFwRev = aOldFWRev;
        theUPSDecFWRev = aDecFWRev;
        // The UID is the creation time in milliseconds, set only when a serial number exists,
        // otherwise 0. Two identities made within the same millisecond get equal UIDs.
        if (isUPSPresent())
        {
            theUPSIdentityUID = System.currentTimeMillis();
        }
    }

    /**
     * @param supportedOids sets the list of supported oids
     */
    public void setSupportedOids(List supportedOids)
    {
        // The list is stored as passed, so later changes by the caller show through
        // isValueSupported.
        theSupportedOids = supportedOids;
    }

    public boolean isUPSPresent()
    {
        return theUPSSerialNumber != null;
    }

    public boolean isEMUPSPresent()
    {
        return false;
    }

    public boolean isDevicePresent(ObjectId aDeviceType)
    {
        boolean result = false;

        // Only the UPS device type can be reported present.
        if (kDeviceTypeUPS.equals(aDeviceType))
        {
            result = isUPSPresent();
        }

        return result;
    }

    public ICommParameters getCommParameters()
    {
        return theCommParameters;
    }

    public String getUPSSerialNumber()
    {
        return theUPSSerialNumber;
    }

    public String getUPSModelName()
    {
        return theUPSModelName;
    }

    public boolean isValueSupported(ObjectId anOID)
    {
        boolean result = false;

        // Before setSupportedOids is called, every oid is reported unsupported.
        if (theSupportedOids != null)
        {
            result = theSupportedOids.contains(anOID);
        }

        return result;
    }

    public long getUPSIdentityUID()
    {
        return theUPSIdentityUID;
    }

    public long getEMUPSIdentityUID()
    {
        return 0;
    }

    public String toString()
    {
        StringBuffer theBuf = new StringBuffer();

        if (isUPSPresent())
        {
            theBuf.append("UPS: ").append(getUPSIdentityUID()).append("/").append(
                getUPSSerialNumber()).append("/").append(getUPSModelName()).append(".");
        }
        else
        {
            theBuf.append("no UPS found.");
        }

        if ((theSupportedOids != null) && (theSupportedOids.size() > 0))
        {
            theBuf.append("\t").append("theSupportedOids=");

            // Each oid is preceded by ", ", so the output begins "theSupportedOids=, ".
            for (int i = 0; i < theSupportedOids.size(); i++)
            {
                theBuf.append(", ").append(theSupportedOids.get(i));
            }
        }
        else
        {
            theBuf.append("no Supported Oids");
        }

        return theBuf.toString();
    }

    /**
     * @return returns the USB Device's Legacy Firmware Revision
     */
    public String getUPSLegacyFWRev()
    {
        return theUPSOldFwRev;
    }

    /**
     * @return returns the USB Device's Decimal Firmware Revision
     */
    public String getUPSDecimalFWRev()
    {
        return theUPSDecFWRev;
    }
}
