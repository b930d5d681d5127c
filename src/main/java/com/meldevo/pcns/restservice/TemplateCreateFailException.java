/*
 * Unchecked exception signalling that a RestTemplate could not be built; getTemplateUntrustedCerts
 * throws it with a message and the SSL setup cause. Each constructor only forwards to the matching
 * RuntimeException constructor.
 */
package com.meldevo.pcns.restservice;

public class TemplateCreateFailException extends RuntimeException {

    private static final long serialVersionUID = 3159299098575476042L;

    public TemplateCreateFailException() {
        super();
    }

    public TemplateCreateFailException(String message) {
        super(message);
    }

    public TemplateCreateFailException(Throwable cause) {
        super(cause);
    }

    public TemplateCreateFailException(String message, Throwable cause) {
        super(message, cause);
    }

    public TemplateCreateFailException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
