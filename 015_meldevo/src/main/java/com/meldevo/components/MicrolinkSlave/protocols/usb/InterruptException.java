package com.meldevo.components.MicrolinkSlave.protocols.usb;

/**
 * Checked exception thrown from lockDevice's signature for an interrupted lock.
 */
public class InterruptException extends Exception {
    public InterruptException()
    {}

    public InterruptException(String pMsg)
    {
        super(pMsg);
    }
}
