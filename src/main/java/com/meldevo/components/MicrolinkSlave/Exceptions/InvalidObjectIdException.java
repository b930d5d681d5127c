package com.meldevo.components.MicrolinkSlave.Exceptions;

/**
 * Thrown when an operation is attempted on an objectId that is not supported.
 * <br>
 * To make using this class easier to users, an int REASON defines the cause of
 * the exception.  Optional free-text messages or exceptions provide more detail.
 * 
 */
public class InvalidObjectIdException extends Exception
{
    /**
     * The fixed serialVersionUID keeps serialized forms stable across builds.
     */
    private static final long serialVersionUID = -6152574532273086480L;
    // Constructors
    public InvalidObjectIdException() {}
    public InvalidObjectIdException(Throwable cause) { super(cause); }
    public InvalidObjectIdException(String message) { super(message); }
    public InvalidObjectIdException(String message, Throwable cause) { super(message, cause); }
    /**
     * Reason values 1 to 3 separate an undefined objectId, one the device lacks, and a read-only
     * value; any other int is stored as it is.
     */
    public InvalidObjectIdException(String message, int reason) { super(message); theReason = reason; }
    public InvalidObjectIdException(String message, int reason, Throwable cause) { super(message, cause); theReason = reason; }
    /**
     * A reason-only constructor leaves the message null, so getMessage returns null unless a cause
     * supplies one.
     */
    public InvalidObjectIdException(int reason) { theReason = reason; }
    public InvalidObjectIdException(int reason, Throwable cause) { super(cause); theReason = reason; }

    // Public API
    public int getReason() { return theReason; }

    // Data members
    /** Reason is not in the predefined list */
    public static final int kUnknownReason = 0;
    /** The ObjectId used is not one defined in the MicroLink specification */
    public static final int kBadObjectIdSpecified = 1;
    /** The device does not support this objectId */
    public static final int kObjectIdNotSupported = 2;
    /** The value associated with this objectId is read-only */
    public static final int kObjectIdReadOnly = 3;


    /** Reason why this exception was thrown */
    protected int theReason = kUnknownReason;
}
