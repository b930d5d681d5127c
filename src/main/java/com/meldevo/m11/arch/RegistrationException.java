package com.meldevo.m11.arch;

/**
 * The Exception thrown whenever an error occurs during registration.
 */
public class RegistrationException extends Exception {

    /**
     * The reason for this exception - unknown reason.
     */
    public static final int kUnknownReason = 0;

    /**
     * The reason for this exception - object id already registered.
     */
    public static final int kObjectIdAlreadyRegistered = 1;

    /**
     * The reason for this exception - object not registered.
     */
    public static final int kObjectIdNotRegistered = 2;

    /**
     * The reason for this exception.
     */
    protected int theReason;

    /**
     * Creates a new RegistrationException.
     */
    public RegistrationException() {
        super();
        // Without a reason the code defaults to kUnknownReason.
        theReason = kUnknownReason;
    }

    /**
     * Creates a new RegistrationException.
     *
     * @param the_reason The reason for this exception.
     */
    public RegistrationException(final int the_reason) {
        super();
        // The reason is stored as given; ObjectIdTree uses kObjectIdNotRegistered when a delete
        // finds no node.
        theReason = the_reason;
    }

    /**
     * Creates a new RegistrationException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     */
    public RegistrationException(final String detail) {
        super(detail);
        // The detail becomes the message and the reason stays kUnknownReason.
        theReason = kUnknownReason;
    }

    /**
     * Creates a new RegistrationException.
     *
     * @param detail A useful text string to identify the cause of the exception.
     * @param the_reason The reason for this exception.
     */
    public RegistrationException(String detail, final int the_reason) {
        super(detail);
        // Message and reason are both stored unchanged, with no range check.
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
