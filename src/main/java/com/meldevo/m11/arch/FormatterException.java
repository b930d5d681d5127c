package com.meldevo.m11.arch;

/**
 * An exception that occurs during the processing of an operation within a formatter.
 */
public class FormatterException extends Exception {

    /**
     * Unknown reason.
     */
    public static final int kUnknownReason = 0;

    /**
     * The reason for this exception - formatting error.
     */
    public static final int kFormattingError = 1;

    /**
     * The reason for this exception.
     */
    protected int theReason;

    /**
     * Creates a new FormatterException.
     */
    public FormatterException() {
        // With no reason supplied the code defaults to kUnknownReason.
        super();
        theReason = kUnknownReason;
    }

    /**
     * Creates a new FormatterException.
     *
     * @param the_reason The reason for this exception.
     */
    public FormatterException(final int the_reason) {
        super();
        // Any int is accepted as the reason; only kUnknownReason and kFormattingError are named
        // here.
        theReason = the_reason;
    }

    /**
     * Creates a new FormatterException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     */
    public FormatterException(final String detail) {
        // The detail text is the message and the reason stays kUnknownReason.
        super(detail);
        theReason = kUnknownReason;
    }

    /**
     * Creates a new FormatterException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     * @param the_reason The reason for this exception.
     */
    public FormatterException(String detail, final int the_reason) {
        // Message and reason are both stored unchanged.
        super(detail);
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
