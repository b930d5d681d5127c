/*
 * Checks a login attempt against a stored password hash by hashing the submitted string with
 * SecurityProvider.getHashString and comparing the result with the stored value through
 * stringEquals. A submission equal to the stored hash itself is rejected first. Non-string
 * credentials or a hashing error also give false.
 */
package com.meldevo.m11.components.http.security;

import com.meldevo.util.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.apache.commons.codec.DecoderException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.security.Password;

public class APCPassword extends Password {
	private static final long serialVersionUID = 4244384566565525621L;
	private static final Logger logger = LogManager.getLogger(APCPassword.class);
	/**
	 * Holds the same stored hash given to the superclass, which is why super.check matches only a
	 * raw hash.
	 */
	private String password;

	public APCPassword(String password) {
		super(password);
		this.password=password;
	}

	@Override
	public boolean check(Object credentials) {
		// the stored hash itself is never accepted as credentials
		if ( super.check(credentials) ) 
			return false;
		if ( credentials instanceof String ) {
			String input = null;
			try {
				input = SecurityProvider.getHashString((String) credentials);
				return stringEquals( password, input);
			} catch (NoSuchAlgorithmException | InvalidKeySpecException | DecoderException e) {
				logger.error("Error generating password hash",e );
			}
		}
		return false;
	}
}
