/*
 * An unchecked exception for a failed connection that carries an HTTP status. Every constructor
 * hands its arguments to Spring's HttpStatusCodeException, so the status, text, headers and body
 * are read through the inherited getters.
 */
package com.meldevo.pcns.restservice;

import java.nio.charset.Charset;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.client.HttpStatusCodeException;

public class ConnectionFailException extends HttpStatusCodeException {

    private static final long serialVersionUID = -5432337064700925538L;

    public ConnectionFailException(HttpStatus statusCode) {
        super(statusCode);
    }

    /**
     * The cause is attached with initCause after super(statusCode), because that constructor takes
     * no cause; getCause() then returns it.
     */
    public ConnectionFailException(HttpStatus statusCode, Throwable cause) {
        super(statusCode);
        this.initCause(cause);
    }

    public ConnectionFailException(HttpStatus statusCode, String message) {
        super(statusCode, message);
    }

    public ConnectionFailException(HttpStatus statusCode, String statusText, @Nullable byte[] body, @Nullable Charset responseCharset) {
        super(statusCode, statusText, body, responseCharset);
    }

    public ConnectionFailException(HttpStatus statusCode, String statusText, @Nullable HttpHeaders responseHeaders, @Nullable byte[] body, @Nullable Charset responseCharset) {
        super(statusCode, statusText, responseHeaders, body, responseCharset);
    }
}
