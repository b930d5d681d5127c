/*
 * Builds the USB implementations of the device translator, data object creator and device
 * detector. Each is built only when the device URL is a USB URL; for any other URL each method
 * returns null, so callers must check. The creator and detector take the translator, and the
 * detector also takes the creator, so they are built in that order.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.components.USBPowerSource.DataObjects.config.DeviceURL;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;

public class USBFactory
{
    private USBFactory()
    {
    }


    /**
     * Each call makes a new translator, whose constructor already resets and enumerates the
     * connected USB devices.
     */
    public static IDeviceTranslator createDeviceTranslator(String upsDeviceURL,
                                                           IConfiguration theConfiguration)
    {
        IDeviceTranslator theDeviceTranslator = null;

        if (DeviceURL.isUSB(upsDeviceURL))
        {
            theDeviceTranslator = new USBDeviceTranslator(theConfiguration);
        } // end of if

        return theDeviceTranslator;

    } // end of createDeviceTranslator()


    public static IDataObjectCreator createDataObjectCreator(String upsDeviceURL,
            IConfiguration theConfiguration, IDeviceTranslator deviceTranslator)
    {
        IDataObjectCreator theDataObjectCreator = null;

        if (DeviceURL.isUSB(upsDeviceURL))
        {
            theDataObjectCreator = new USBDataObjectCreator(theConfiguration,
                    deviceTranslator);
        } // end of if

        return theDataObjectCreator;
    }

    /**
     * Only wires the detector to the given translator and creator; detection begins when start()
     * is called.
     */
    public static IDeviceDetector createDeviceDetector(String upsDeviceURL,
            IDeviceTranslator theDeviceTranslator,
            IDataObjectCreator theDataObjectCreator)
    {
        IDeviceDetector theDeviceDetector = null;

        if (DeviceURL.isUSB(upsDeviceURL))
        {
            theDeviceDetector = new USBDeviceDetector(theDeviceTranslator,
                    theDataObjectCreator);
        }

        return theDeviceDetector;


    } // end of createDeviceDetector()

} // end of class USBFactory
