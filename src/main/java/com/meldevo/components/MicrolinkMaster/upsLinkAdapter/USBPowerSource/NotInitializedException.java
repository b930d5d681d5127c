package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

/**
  * This exception indicates that a data conversion item is attempting a conversion operation
  * on an item that it cannot perform because a required element from the microLinkData object
  * is required, but has not yet been parsed.
  */
public class NotInitializedException extends Exception {

    /**
     * Creates a new instance of <code>NotInitializedException</code> without detail message.
     */
    public NotInitializedException() {
    }


    /**
     * Constructs an instance of <code>NotInitializedException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public NotInitializedException(String msg) {
        // The message is kept as the standard exception detail message.
        super(msg);
    }
}
