/*
 * Subclass of the power source's DeviceOpenException, which USBDeviceTranslator.openDevice throws;
 * its constructors only pass on.
 */
package com.meldevo.components.MicrolinkSlave.protocols.usb;

public class DeviceOpenException extends com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DeviceOpenException {

    public DeviceOpenException()
    {}

    public DeviceOpenException(String pMsg)
    {
        super(pMsg);
    }
}
