/*
 * Plain checked exception: one constructor has no message and the other passes one on.
 */
package com.meldevo.components.MicrolinkSlave.protocols.usb;

public class DeviceLockException extends Exception {
    public DeviceLockException()
    {}

    public DeviceLockException(String pMsg)
    {
        super(pMsg);
    }
}
