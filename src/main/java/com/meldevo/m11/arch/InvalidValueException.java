package com.meldevo.m11.arch;

/**
 * The exception thrown whenever a value is set that is not valid.
 */
public class InvalidValueException extends Exception {

    /**
     * Unknown reason.
     */
    public static final int kUnknownReason = 0;

    /**
     * The reason for this error.
     */
    protected int theReason;

    /**
     * Creates a new InvalidValueException.
     */
    public InvalidValueException() {
        super();
        // The reason defaults to kUnknownReason, the only code this class names.
        theReason = kUnknownReason;
    }

    /**
     * Creates a new InvalidValueException.
     *
     * @param the_reason The reason for this exception.
     */
    public InvalidValueException(final int the_reason) {
        super();
        // Any int is kept as the reason without validation.
        theReason = the_reason;
    }

    /**
     * Creates a new InvalidValueException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     */
    public InvalidValueException(final String detail) {
        super(detail);
        // The detail becomes the message and the reason stays kUnknownReason.
        theReason = kUnknownReason;
    }

    /**
     * Creates a new InvalidValueException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     * @param the_reason The reason for this exception.
     */
    public InvalidValueException(String detail, final int the_reason) {
        super(detail);
        // Message and reason are both stored unchanged.
        theReason = the_reason;
    }

    /**
     * Creates a new InvalidValueException for the given cause.
     *
     * @param cause The exception that caused this one.
     */
    public InvalidValueException(final Throwable cause) {
        super(cause);
        theReason = kUnknownReason;
    }

    /**
     * Creates a new InvalidValueException with a detail text and its cause.
     *
     * @param detail A useful text string to identify the cause of the exception.
     * @param cause The exception that caused this one.
     */
    public InvalidValueException(final String detail, final Throwable cause) {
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
