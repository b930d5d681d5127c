package com.meldevo.lib.microlink;

/**
 * This is thrown by MicroLinkSetMessage when set parameters are out of range.
 */
public class MicroLinkMessageException extends Exception {
    /**
     * Creates a new instance of <code>MicroLinkMessageException</code> without detail message.
     */
    public MicroLinkMessageException() {
    }


    /**
     * Constructs an instance of <code>MicroLinkMessageException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public MicroLinkMessageException(String msg) {
        // The detail message can be null, as with the no-argument constructor.
        super(msg);
    }
}
