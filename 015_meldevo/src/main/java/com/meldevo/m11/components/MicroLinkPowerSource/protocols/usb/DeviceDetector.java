package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.ds;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects.poll.FirmwareRevisionDO;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects.poll.ModelNameDO;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DataObjects.poll.USBFirmwareRevisionDO;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * This class is designed to collect the UPS Device Information.  It also defines its list of
 * DataObjects via constants and Data Objects.  The USB Device Identifier can also be defined
 * as null, in which case the devices are examined in the order they were enumerated.
 * @see com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.USBDeviceIdentity
 */
public class DeviceDetector implements IDeviceDetector
{
    /**
     * Serial number wanted by the current detect call; null means take devices in enumeration
     * order.
     */
    private String theDeviceID;

    private IUSBDeviceTranslator theDeviceTranslator;

    // Data Objects used by this Class for Device ID Data
    private IReadableDataObject theUpsModelNameDO;

    private IReadableDataObject theFirmwareRevDO;

    private IReadableDataObject theUSBFirmwareRevDO;

    // Supported Device Constants
    private static final ObjectId kUpsFwId = ds.identification.FirmwareRevision.kOid;

    private static final ObjectId kUsbFwId = ds.identification.USBFirmwareRevision.kOid;

    private static final ObjectId kUpsModelId = ds.identification.ModelName.kOid;

    // Discovered Device attributes
    private String theDecimalFWRev;

    private String theUSBFWRev;

    private String theUpsSerialNumber;

    private String theUpsModelName;

    /**
     * @param aDeviceTranslator is a Device Translator instance.  This is needed by
     * the Detection process to operate.
     */
    public DeviceDetector(IUSBDeviceTranslator aDeviceTranslator)
    {
        super();
        theDeviceTranslator = aDeviceTranslator;

        // Set up the Data Objects required for the poll
        createSignalTypeDataObjects();
    }

    /**
     * Perform a full UPS Detection, and return a USBDeviceIdentity, if the enumerateDevices()
     * method yielded a device with a serial number.
     *
     * @param commParams    corresponds to the configuration params to be used in the detection
     * @param serialNum     the desired Serial Number for a UPS, if null, disregard
     * @return USBDeviceIdentity
     * @see com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IDeviceDetector#detect(ICommParameters, String)
     */
    public USBDeviceIdentity detect(ICommParameters commParams, String serialNum)
    {
        // The discovered attributes are shared fields, so they are cleared first to keep values
        // from an earlier call or device out of the new identity. Not safe for concurrent detect
        // calls on one instance.
        USBDeviceIdentity theIdentity = null;

        // Used by Init Objects
        theDecimalFWRev = null;
        theUSBFWRev = null;
        theUpsSerialNumber = null;
        theUpsModelName = null;

        theDeviceID = serialNum;

        Vector upsList = setupDeviceList();

        if (upsList == null) {
            return theIdentity;
        }

        // Stops at the first device giving a serial number; with a requested serial that device is
        // tried first, but another device can still be returned if it fails.
        for (int i = 0; i < upsList.size(); i++) {
            UsbUps tempUPS = (UsbUps) upsList.elementAt(i);

            if (tempUPS == null) {
                continue;
            }

            if (M11Debug.Development)
                M11Debug.log("Calling getDeviceData() - for device with DevicePath = " + tempUPS.getDevicePath());

            //
            // Retrieve the desired device data such as the Serial Number, ModelName, etc, and
            //  construct a new USBDeviceIdentity object if fully contructed
            //
            if (getDeviceData(tempUPS))
            {
                // Serial Number is a mandatory attribute.  If this is null, cannot take a detected
                // UPS for a valid device.
                // ModelName can be null, but it is initialized to empty string if the translator returns a null.
                if ((theUpsSerialNumber != null) && (theUpsModelName != null))
                {
                    if (M11Debug.Development) {
                        M11Debug.log("Creating new USBDeviceIdentity - Serial Number" + theUpsSerialNumber +
                            " ModelName = " + theUpsModelName);
                    }
                    theIdentity = new USBDeviceIdentity(commParams, theUpsSerialNumber, theUpsModelName, theUSBFWRev, theDecimalFWRev);
                    break;
                }
                M11Debug.log(M11Debug.kSeverityCritical,
                        "Detected device has null serialnumber/modelname, NOT creating device identity");
            }
        }
        return theIdentity;
    }

    /**
     * Reads the serial number, points the translator at it, then reads the model name and decimal
     * firmware revision through it. Returns false only when the serial number is null.
     */
    private boolean getDeviceData(UsbUps ups)
    {
        boolean isSuccess = true;

        // Get the SerialNumber.
        theUpsSerialNumber = ups.getSerialNumber();

        if (M11Debug.Development)
            M11Debug.log("SerialNumber = " + theUpsSerialNumber);

        // Set the Device address in the USBDeviceTranslator.  If the serial number is null,
        // the remaining data of this device is not read
        theDeviceTranslator.setDeviceAddress(theUpsSerialNumber);
        if (theUpsSerialNumber == null)
        {
            isSuccess = false;
        }

        // Get the ModelName
        if (isSuccess)
        {
            theUpsModelName = getDeviceDataPoint(theUpsModelNameDO, kUpsModelId);
            if (M11Debug.Development)
                M11Debug.log("UPS Modelname = " + theUpsModelName);
            if (theUpsModelName == null)
            {
                // An unreadable model name becomes "" so that the identity check in detect accepts
                // the device.
                theUpsModelName = "";
            }
        }

        // Get Decimal Firmware Version
        if (isSuccess)
        {
            theDecimalFWRev = getDeviceDataPoint(theFirmwareRevDO, kUpsFwId);
            if (M11Debug.Development)
                M11Debug.log("Decimal FW Revision = " + theDecimalFWRev);
        }

        return isSuccess;
    }

    /**
     * Returns null on an error result or any exception, including a ClassCastException when the
     * value is not a String.
     */
    private String getDeviceDataPoint(IReadableDataObject theDO, ObjectId theOid)
    {
        GetResult getResult;
        String retValue = null;
        try
        {
            getResult = theDO.getNonCachedData(theOid);

            if (getResult.hasError())
            {
                if (M11Debug.Development)
                    M11Debug.log("DO: " + theDO.getDataObjectName() + " Error");
            }
            else
            {
                retValue = (String) getResult.getValue();
            }
        }
        catch (Exception eE)
        {
            if (M11Debug.Development)
                M11Debug.log("DO: " + theDO.getDataObjectName() + " Exception: " + eE);
        }

        return retValue;
    }

    private Vector setupDeviceList()
    {
        // Reset precedes enumeration so the list reflects the devices present now.
        theDeviceTranslator.reset();

        Vector theDeviceList = theDeviceTranslator.enumerateDevices();

        // If a serial number was specified, move the device with that
        // serial number to the front of the list so that it will get looked at first

        if ((theDeviceID != null) && (theDeviceList != null))
        {
            Object deviceAtFront = null;
            UsbUps tempUSBUPS;
            // Only the first device with a matching serial number is moved; the relative order of
            // the rest is unchanged.
            for (int i = 0; i < theDeviceList.size(); i++)
            {

                tempUSBUPS = (UsbUps) theDeviceList.elementAt(i);
                if (theDeviceID.equals(tempUSBUPS.getSerialNumber()))
                {
                    theDeviceList.removeElementAt(i);
                    theDeviceList.insertElementAt(tempUSBUPS, 0);
                    break;
                }
            }
        }

        return theDeviceList;
    }

    /**
     * Creates the Data Objects used to read the device identification data.
     */
    public void createSignalTypeDataObjects()
    {
        // theUSBFirmwareRevDO is created but never read here, so theUSBFWRev stays null in every
        // identity this detector builds.
        theUpsModelNameDO = new ModelNameDO(theDeviceTranslator);

        // Firmware Revision
        theFirmwareRevDO = new FirmwareRevisionDO(theDeviceTranslator);

        // USB Firmware Revision
        theUSBFirmwareRevDO = new USBFirmwareRevisionDO(theDeviceTranslator);
    }

}
