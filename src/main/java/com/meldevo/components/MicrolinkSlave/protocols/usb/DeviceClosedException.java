/*
 * Subclass of the power source's USB DeviceClosedException; both constructors only pass on to the
 * superclass.
 */
package com.meldevo.components.MicrolinkSlave.protocols.usb;

public class DeviceClosedException extends com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.DeviceClosedException {
    public DeviceClosedException()
    {}

    public DeviceClosedException(String pMsg)
    {
        super(pMsg);
    }
}
