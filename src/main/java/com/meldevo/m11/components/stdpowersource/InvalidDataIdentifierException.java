/*
 * Checked exception with an optional message and a fixed serialVersionUID for serialization.
 */
package com.meldevo.m11.components.stdpowersource;

public class InvalidDataIdentifierException extends Exception {

	private static final long serialVersionUID = -690701808289562256L;

	public InvalidDataIdentifierException() {
		super();
	}

	public InvalidDataIdentifierException(String message) {
		super(message);
	}

}
