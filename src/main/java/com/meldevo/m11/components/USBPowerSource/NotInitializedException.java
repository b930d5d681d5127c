package com.meldevo.m11.components.USBPowerSource;

/**
 *Thrown when an IReadableDataObject is not properly initialized
 */
public class NotInitializedException extends Exception {

    /**
     * NotInitializedException Constructor. Takes no arguments.
     *
     */
    public NotInitializedException() {
    }

    /**
     * NotInitializedException Constructor. Takes a String describing
     * the exception
     *
     */
    public NotInitializedException(String s) {
        // Passes the description on to Exception so it is kept as the message.
        super(s);
    }
}
