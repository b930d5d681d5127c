package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

/**
 <b>Interface for a client of the USB slave</b>
 */
public interface IUSBSlaveClient {

    /**
     * Interface accessed by the slave object via the slaves list of
     * clients. The slave upcalls all changes affecting the device
     * protocol: state changes, data changes, etc.
     */
    public void usbUpdate(IUSBUpdate usbEvent);

}
