package com.meldevo.components.MicrolinkSlave.Exceptions;

/**
 * This exception should be thrown when an IDevice is attempted to be accessed but it
 * has been closed.
 *
 */
public class DeviceClosedException extends Exception {
    /**
     * The fixed serialVersionUID keeps serialized instances compatible while the class shape stays
     * the same.
     */
    private static final long serialVersionUID = 305327511515710989L;
    public DeviceClosedException() { super(); }
    /**
     * The message is only descriptive; this exception carries no reason code.
     */
    public DeviceClosedException(String message)
    {
        super(message);
    }
}
