package com.meldevo.m11.arch;

/**
 * The Exception thrown whenever a communication problem occurs.
 */
public class CommunicationException extends Exception {

    /**
     * The reason for this exception - unknown reason.
     */
    public static final int kUnknownReason = 0;

    /**
     * The reason for this exception - communications lost.
     */
    public static final int kCommunicationsLost = 1;

    /**
     * The reason for this exception - timeout.
     */
    public static final int kTimeout = 2;

    /**
     * The reason for this exception - corrupted data.
     */
    public static final int kCorruptedData = 3;

    /**
     * The reason for this exception.
     */
    protected int theReason;

    /**
     * Creates a new CommunicationException.
     */
    public CommunicationException() {
        // No reason is given here, so the reason code defaults to kUnknownReason and getReason
        // returns zero.
        super();
        theReason = kUnknownReason;
    }

    /**
     * Creates a new CommunicationException.
     *
     * @param the_reason The reason for this exception.
     */
    public CommunicationException(final int the_reason) {
        super();
        // The reason code is stored as given, with no check against the constants above, so
        // callers may pass any int.
        theReason = the_reason;
    }

    /**
     * Creates a new CommunicationException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     */
    public CommunicationException(final String detail) {
        // The detail text becomes the exception message while the reason falls back to
        // kUnknownReason.
        super(detail);
        theReason = kUnknownReason;
    }

    /**
     * Creates a new CommunicationException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     * @param the_reason The reason for this exception.
     */
    public CommunicationException(String detail, final int the_reason) {
        // Both the message and the reason are kept; the reason is not range checked.
        super(detail);
        theReason = the_reason;
    }

    /**
     * Creates a new CommunicationException for the given cause.
     *
     * @param cause The exception that caused this one.
     */
    public CommunicationException(final int the_reason, final Throwable cause) {
        super(cause);
        theReason = the_reason;
    }

    public CommunicationException(final Throwable cause) {
        super(cause);
        theReason = kUnknownReason;
    }

    /**
     * Creates a new CommunicationException with a detail text and its cause.
     *
     * @param detail A useful text string to identify the cause of the exception.
     * @param cause The exception that caused this one.
     */
    public CommunicationException(final String detail, final Throwable cause) {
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
