package com.meldevo.pcns.configservice.validation;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionInitializationException;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.iv.RandomIvGenerator;

/**
 * Sets up the encryptor used to encrypt and decrypt values.
 */
public class ValidationSettings {

	/** A reference to the StandardPBEStringEncryptor */
	private StandardPBEStringEncryptor encryptor;

	/**
	 * A reference to the Log4j appender.
	 */
	private static final Logger logger = LogManager.getLogger(ValidationSettings.class);

	public static final int KEY_ITERATIONS = 10000;

	/**
	 * Creates a new ValidationSettings instance.
	 *
	 * @param key the password to use.
	 */
	public ValidationSettings(@NonNull String key) {
		// Blank keys are rejected here. A null key is already rejected by the @NonNull check.
		if (StringUtils.isBlank(key)) {
			throw new IllegalArgumentException("Can't use a blank key.");
		}
		// Generate the encryptor
		this.encryptor = new StandardPBEStringEncryptor();
		// This algorithm needs an IV. Because the IV is random, the same text encrypts differently
		// each time, so stored ciphertexts can't be compared directly.
		this.encryptor.setAlgorithm("PBEWithHMACSHA512AndAES_256");
		this.encryptor.setIvGenerator(new RandomIvGenerator());
		// The iteration count is part of key derivation. Changing it makes values encrypted before
		// the change undecryptable.
		this.encryptor.setKeyObtentionIterations(KEY_ITERATIONS);

		// Set the password.
		this.encryptor.setPassword(key);
	}

	/**
	 * Encryptes the input.
	 *
	 * @param clearText the plain text data to encrypt.
	 * @return String the cipher text data.
	 */
	public String encrypt(String clearText) {
		logger.debug("encrypt() - start");
		String cipherText = null; // default result to null
		try {
			// Encryption failures are logged and null is returned instead of throwing, so callers
			// get null on failure.
			cipherText = this.encryptor.encrypt(clearText);
		} catch (EncryptionOperationNotPossibleException | EncryptionInitializationException e) {
			logger.error("encrypt() - Failure: ", e);
		}
		logger.debug("encrypt() - end");
		return cipherText;
	}

	/**
	 * Decrypts the input.
	 *
	 * @param cipherText the cipher text data to decrypt.
	 * @return String the plain text data.
	 */
	public String decrypt(String cipherText) {
		logger.debug("decrypt() - start");
		String clearText = null; // default result to null
		try {
			// A wrong password or corrupt input surfaces as null here, not as an exception.
			clearText = this.encryptor.decrypt(cipherText);
		} catch (EncryptionOperationNotPossibleException | EncryptionInitializationException e) {
			logger.error("decrypt() - Failure: ", e);
		}
		logger.debug("decrypt() - end");
		return clearText;
	}
}
