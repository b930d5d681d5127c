/*
 * Finds the first enumerated USB UPS that reports both a serial number and a model name and wraps
 * them, with the caller's communication parameters, in a USBDeviceIdentity. detect resets the
 * shared translator and takes its device list, moving the device whose serial number equals the
 * given device ID to the front so that it is tried first. For each device, getDeviceData reads the
 * serial number into a field, hands it to the translator as the device address, and only then
 * reads the model name; detect reads those fields back afterwards. detect clears the fields on
 * entry, so they hold meaning only within one call.
 */
package com.meldevo.components.MicrolinkSlave.protocols.usb;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.UsbUps;

import java.util.Vector;

import org.apache.log4j.Logger;

public class DeviceDetector implements IDeviceDetector {
    private static final Logger theLogger = Logger.getLogger(DeviceDetector.class);

    /**
     * Serial number of a device identified earlier, or null; setupDeviceList uses it only to
     * reorder the list.
     */
    private String theDeviceID;
    private IUSBDeviceTranslator theDeviceTranslator;
    /**
     * Usage path given to UsbUps.get to read the product string, which is cast to String and used
     * as the model name.
     */
    private static final String kUsbUsage_Product = "0x84:0x04:0x84:0xFE";

    /**
     * Written by getDeviceData and read back by detect, which resets both to null first.
     */
    private String theUpsSerialNumber;
    private String theUpsModelName;

    public DeviceDetector(IUSBDeviceTranslator pTranslator)
    {
        theDeviceTranslator = pTranslator;
    }

    /**
     * Returns null when the list is null or empty or no device has a serial number. Example:
     * devices [A with no serial, B with serial S and no product] gives an identity for B with
     * serial S and model name "", because getDeviceData turns a missing product into "". The
     * translator keeps the last address set, so afterwards it points at the device returned, or at
     * the last one tried.
     */
    public USBDeviceIdentity  detect(ICommParameters pCommParameters, String pDeviceID)
    {
        USBDeviceIdentity usbDeviceIdentity = null;

        theUpsSerialNumber  = null;
        theUpsModelName     = null;
        theDeviceID         = pDeviceID;

        // setup a list of UPSs, starting with the
        // device already identified if it exists...

        Vector upsDevices = setupDeviceList();

        if ( upsDevices != null) {
            for (int idx = 0; idx < upsDevices.size(); idx++) {

                // Null entries in the list are skipped without touching the translator's address.
                UsbUps theDevice = (UsbUps) upsDevices.elementAt(idx);
                if (theDevice != null) {
                    if(theLogger.isDebugEnabled()) theLogger.debug("Calling getDeviceData() - for device with DevicePath = "+theDevice.getDevicePath());
                    boolean gotData = getDeviceData(theDevice);
                    if(gotData)
                    {
                        if(theUpsSerialNumber != null && theUpsModelName != null )
                        {
                            if(theLogger.isDebugEnabled()) theLogger.debug("Creating new USBDeviceIdentity - Serial Number"+theUpsSerialNumber+" ModelName = "+theUpsModelName);
                            return (new USBDeviceIdentity(pCommParameters, theUpsSerialNumber, theUpsModelName));
                        }
                        else
                        {
                            theLogger.debug("Detected device has null serialnumber/modelname, NOT creating device identity");
                        }
                    }
                }
            }
        }
        return usbDeviceIdentity;
    }

    /**
     * Returns false only for a null serial number. The address is set before that check, so a
     * device without a serial number still leaves null as the translator's address.
     */
    private boolean getDeviceData(UsbUps theDevice)
    {
        boolean status = true;

        theUpsSerialNumber = theDevice.getSerialNumber();
        if(theLogger.isDebugEnabled()) theLogger.debug("SerialNumber = " + theUpsSerialNumber);
        theDeviceTranslator.setDeviceAddress(theUpsSerialNumber);
        if (theUpsSerialNumber==null)    status = false;

        // the model name is only read when a serial number was found
        if(status) {
            theUpsModelName = (String) theDevice.get(kUsbUsage_Product, 0);
            if(theLogger.isDebugEnabled()) theLogger.debug("UPS Modelname = " + theUpsModelName);
            // The empty string lets a device with a serial number but no product string still
            // qualify in detect.
            if(theUpsModelName == null)
                theUpsModelName = "";
        }
        return status;
    }

    /**
     * Example: the list [A, B, C] with B's serial number as the device ID becomes [B, A, C]. With
     * no match, or with no device ID, the list keeps its enumeration order.
     */
    private Vector<UsbUps> setupDeviceList()
    {
        Vector upsDevices;

        // reset drops the cached ApcUsb; without it, enumerateDevices would return the devices of
        // the earlier session without calling enumPowerDevices again.
        theDeviceTranslator.reset();

        upsDevices = theDeviceTranslator.enumerateDevices();

        // move the device already identified to the front
        if (theDeviceID != null) {
            UsbUps theIdentifiedDevice = null;
            int theIdentifiedDeviceIdx;

            // When no serial number matches, the loop ends with the index equal to the size, which
            // the check below detects.
            for (theIdentifiedDeviceIdx=0; theIdentifiedDeviceIdx<upsDevices.size(); theIdentifiedDeviceIdx++) {
                theIdentifiedDevice = (UsbUps) upsDevices.elementAt(theIdentifiedDeviceIdx);
                String serialNumber = theIdentifiedDevice.getSerialNumber();
                if (theDeviceID.equals(serialNumber)) {
                    break;
                }
            }

            if (theIdentifiedDeviceIdx>=upsDevices.size())
                return upsDevices;

            // Removing and then inserting at 0 keeps the other devices in their relative order.
            upsDevices.removeElementAt(theIdentifiedDeviceIdx);
            upsDevices.insertElementAt(theIdentifiedDevice, 0);
        }

        return upsDevices;
    }
}
