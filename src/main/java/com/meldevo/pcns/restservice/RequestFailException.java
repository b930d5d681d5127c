/*
 * An unchecked exception that RequestModel.getResult declares for a response it cannot turn into a
 * result; each constructor passes straight to the matching RuntimeException constructor.
 */
package com.meldevo.pcns.restservice;

public class RequestFailException extends RuntimeException {

    private static final long serialVersionUID = -4520573054699556637L;

    public RequestFailException() {
        super();
    }
    public RequestFailException(String message) {
        super(message);
    }

    public RequestFailException(Throwable cause) {
        super(cause);
    }

    public RequestFailException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Passing false for the two flags skips recording suppressed exceptions and capturing the
     * stack trace.
     */
    public RequestFailException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
