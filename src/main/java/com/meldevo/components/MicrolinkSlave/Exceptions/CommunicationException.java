package com.meldevo.components.MicrolinkSlave.Exceptions;

/**
 * Base exception thrown when there is a communication error.
 * <br>
 * To make using this class easier to users, an int REASON defines the cause of
 * the exception.  Optional free-text messages or exceptions provide more detail.
 *
 */
public class CommunicationException extends Exception
{
    // Constructors
    public CommunicationException() {}
    /**
     * Every constructor that takes no reason leaves theReason at kUnknownReason (0), so getReason
     * never reports a cause the thrower did not give.
     */
    public CommunicationException(Throwable cause) { super(cause); }
    public CommunicationException(String message) { super(message); }
    public CommunicationException(String message, Throwable cause) { super(message, cause); }
    /**
     * The reason is stored as a plain int and is not checked against the k constants, so callers
     * may pass any value.
     */
    public CommunicationException(String message, int reason) { super(message); theReason = reason; }
    public CommunicationException(String message, int reason, Throwable cause) { super(message, cause); theReason = reason; }
    public CommunicationException(int reason) { theReason = reason; }
    public CommunicationException(int reason, Throwable cause) { super(cause); theReason = reason; }

    // Public API
    public int getReason() { return theReason; }

    // Data memebers

    /** Reason is not in the predefined list */
    public static final int kUnknownReason = 0;
    /** Communications to the device has been lost */
    public static final int kCommunicationsLost = 1;
    /** Timeout was extended for operation */
    public static final int kTimeout = 2;
    /** Data from the device was bad */
    public static final int kCorruptedData = 3;

    /** Reason why this exception was thrown */
    protected int theReason = kUnknownReason;
}
