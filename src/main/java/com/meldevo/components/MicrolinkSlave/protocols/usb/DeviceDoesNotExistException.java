/*
 * Plain checked exception with a no-argument constructor and one that passes a message on.
 */
package com.meldevo.components.MicrolinkSlave.protocols.usb;

public class DeviceDoesNotExistException extends Exception {
    public DeviceDoesNotExistException()
    {}

    public DeviceDoesNotExistException(String pMsg)
    {
        super(pMsg);
    }
}
