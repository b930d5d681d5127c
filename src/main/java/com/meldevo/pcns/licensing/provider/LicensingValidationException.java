package com.meldevo.pcns.licensing.provider;

/**
 * Locally-thrown exception to signify that the licensing/activation server
 * could not establish a license, and returned an error code. This code can be
 * used to lookup the error in the licensing properties file and present an
 * error to the user.
 *
 */
public class LicensingValidationException extends RuntimeException {
	/**
	 * Unchecked like LicensingServerException; providers catch both types together and rethrow
	 * them.
	 */
	private static final long serialVersionUID = -3630052390633845398L;
	/**
	 * Error codes returned by the server, used as lookup keys in the licensing properties file;
	 * the numbers must match the codes the server sends.
	 */
	public static final long INVALID_ACTIVATION_ID = 1;
	public static final long EXPIRED_LICENSE_CODE = 5;
	public static final long LLS_QUANTITY_NOT_AVAILABLE = 7;
	public static final long LICENSE_QUANTITY_EXCEEDED = 14;
	public static final long LLS_NO_LICENSES = 15;

	public LicensingValidationException() {
		super();
	}

	public LicensingValidationException(final String message) {
		super(message);
	}

	public LicensingValidationException(final Throwable cause) {
		super(cause);
	}

	public LicensingValidationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public LicensingValidationException(final String message, final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
