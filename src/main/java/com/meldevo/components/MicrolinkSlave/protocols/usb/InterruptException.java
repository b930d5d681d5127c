/*
 * Subclass of the power source's InterruptException, declared by lockDevice; its constructors only
 * pass on the message.
 */
package com.meldevo.components.MicrolinkSlave.protocols.usb;

public class InterruptException extends com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.InterruptException {
    public InterruptException()
    {}

    public InterruptException(String pMsg)
    {
        super(pMsg);
    }
}
