/*
 * Unchecked exception a command throws to ask RetryCommand for another attempt. RetryCommand
 * reruns the supplier and rethrows the exception once attempts run out.
 */
package com.meldevo.pcns.util;

/**
 * Exception type used to indicate that retry behavior is desired.
 * 
 */
public class RetryException extends RuntimeException {

	private static final long serialVersionUID = 7809790661285137173L;

	public RetryException() {
		super();
	}

	public RetryException(String message) {
		super(message);
	}

	public RetryException(Throwable cause) {
		super(cause);
	}

	public RetryException(String message, Throwable cause) {
		super(message, cause);
	}

	public RetryException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
