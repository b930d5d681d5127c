package com.meldevo.m11.components.USBPowerSource;

/**
 *Thrown when an InterruptException is caught - this causes the thread to terminate
 * and indicates that the thread is likely waiting on an Interruptable object
 */
public class InterruptException extends Exception {

    /**
     * InterruptException Constructor. Takes no arguments.
     *
     */
    public InterruptException() {
    }

    /**
     * InterruptException Constructor. Takes a String describing the exception
     *
     */
    public InterruptException(String s) {
        // Passes the description on to Exception so it is kept as the message.
        super(s);
    }
}
