/*
 * Checked exception with an optional message and no added fields or behaviour.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

public class DeviceClosedException extends Exception {
    public DeviceClosedException() {
        super();
    }

    public DeviceClosedException(String aDescription) {
        super(aDescription);
    }
}
