package com.meldevo.m11.arch;

/**
 * The exception thrown if an attempt is made to reference an invalid object id.
 */
public class InvalidObjectIdException extends Exception {

    /**
     * The reason for this exception - unknown reason.
     */
    public static final int kUnknownReason = 0;

    /**
     * Bad object id may have been supplied.
     */
    public static final int kBadObjectIdSpecified = 1;

    /**
     * The object id specified is not supported.
     */
    public static final int kObjectIdNotSupported = 2;

    /**
     * The object id specified is read only.
     */
    public static final int kObjectIdReadOnly = 3;

    /**
     * The reason for this exception.
     */
    protected int theReason;

    /**
     * Creates a new InvalidObjectIdException.
     */
    public InvalidObjectIdException() {
        super();
        // Without a reason the code defaults to kUnknownReason, which is zero.
        theReason = kUnknownReason;
    }

    /**
     * Creates a new InvalidObjectIdException.
     *
     * @param the_reason The reason for this exception.
     */
    public InvalidObjectIdException(final int the_reason) {
        super();
        // The reason is stored as given; values outside the named constants are not rejected.
        theReason = the_reason;
    }

    /**
     * Creates a new InvalidObjectIdException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     */
    public InvalidObjectIdException(final String detail) {
        super(detail);
        // The detail becomes the message; the reason defaults to kUnknownReason.
        theReason = kUnknownReason;
    }

    /**
     * Creates a new InvalidObjectIdException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     * @param the_reason The reason for this exception.
     */
    public InvalidObjectIdException(String detail, final int the_reason) {
        super(detail);
        // Message and reason are both kept, so callers can tell a read only id from an unsupported
        // one.
        theReason = the_reason;
    }

    /**
     * Creates a new InvalidObjectIdException for the given cause.
     *
     * @param cause The exception that caused this one.
     */
    public InvalidObjectIdException(final Throwable cause) {
        super(cause);
        theReason = kUnknownReason;
    }

    /**
     * Creates a new InvalidObjectIdException with a detail text and its cause.
     *
     * @param detail A useful text string to identify the cause of the exception.
     * @param cause The exception that caused this one.
     */
    public InvalidObjectIdException(final String detail, final Throwable cause) {
        super(detail, cause);
        theReason = kUnknownReason;
    }

    /**
     * Gets the reason for this exception.
     *
     * @return The reason for this exception.
     */
    public int getReason() {
        return theReason;
    }
}
