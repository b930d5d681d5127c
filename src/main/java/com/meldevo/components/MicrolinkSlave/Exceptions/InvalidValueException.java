package com.meldevo.components.MicrolinkSlave.Exceptions;

/**
 * Thrown when an operation is attempted on a value that has an invalid format 
 * or is outside the range set for the value.  Examples:
 * <ul>
 * <li>String value is too long</li>
 * <li>Numeric value is outside the set min/max range</li>
 * <li>Numeric value is not an available increment</li>
 * </ul>
 * <br>
 * To make using this class easier to users, an int REASON defines the cause of
 * the exception.  Optional free-text messages or exceptions provide more detail.
 * 
 */
public class InvalidValueException extends Exception
{
    // Constructors
    public InvalidValueException() {}
    /**
     * A constructor without a reason keeps theReason at kUnknownReason (0).
     */
    public InvalidValueException(Throwable cause) { super(cause); }
    public InvalidValueException(String message) { super(message); }
    public InvalidValueException(String message, Throwable cause) { super(message, cause); }
    /**
     * kUnknownReason is the only constant declared here, so any other reason int is defined by the
     * caller.
     */
    public InvalidValueException(String message, int reason) { super(message); theReason = reason; }
    public InvalidValueException(String message, int reason, Throwable cause) { super(message, cause); theReason = reason; }
    public InvalidValueException(int reason) { theReason = reason; }
    public InvalidValueException(int reason, Throwable cause) { super(cause); theReason = reason; }

    // Public API
    public int getReason() { return theReason; }

    // Data memebers
    /** Reason is not in the predefined list */
    public static final int kUnknownReason = 0;

    /** Reason why this exception was thrown */
    protected int theReason = kUnknownReason;
}
