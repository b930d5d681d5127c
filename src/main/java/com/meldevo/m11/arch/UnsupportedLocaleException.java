package com.meldevo.m11.arch;

/**
 * An exception that occurs if a locale is not supported.
 */
public class UnsupportedLocaleException extends Exception {

    /**
     * Unknown reason.
     */
    public static final int kUnknownReason = 0;

    /**
     * The reason for this exception.
     */
    protected int theReason;

    /**
     * Creates a new UnsupportedLocaleException.
     */
    public UnsupportedLocaleException() {
        super();
        // The reason defaults to kUnknownReason, the only code this class names.
        theReason = kUnknownReason;
    }

    /**
     * Creates a new UnsupportedLocaleException.
     *
     * @param the_reason The reason for this exception.
     */
    public UnsupportedLocaleException(final int the_reason) {
        super();
        // Any int is kept as the reason without validation.
        theReason = the_reason;
    }

    /**
     * Creates a new UnsupportedLocaleException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     */
    public UnsupportedLocaleException(final String detail) {
        super(detail);
        // The detail becomes the message and the reason defaults to kUnknownReason.
        theReason = kUnknownReason;
    }

    /**
     * Creates a new UnsupportedLocaleException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     * @param the_reason The reason for this exception.
     */
    public UnsupportedLocaleException(String detail, final int the_reason) {
        super(detail);
        // Message and reason are both stored unchanged.
        theReason = the_reason;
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
