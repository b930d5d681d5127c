package com.meldevo.pcns.licensing.provider;

/**
 * Locally-thrown exception to signify that a call to the licensing/activation
 * server could not complete, either because we could not contact the server, or
 * the response data was invalid.
 */
public class LicensingServerException extends RuntimeException {
	/**
	 * Unchecked, so it can pass through provider methods that declare no exceptions; callers catch
	 * it by type.
	 */
	private static final long serialVersionUID = -5942556450534436965L;

	public LicensingServerException() {
		super();
	}

	public LicensingServerException(final String message) {
		super(message);
	}

	public LicensingServerException(final Throwable cause) {
		super(cause);
	}

	public LicensingServerException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passes the suppression and stack trace flags straight to RuntimeException.
	 */
	public LicensingServerException(final String message, final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
