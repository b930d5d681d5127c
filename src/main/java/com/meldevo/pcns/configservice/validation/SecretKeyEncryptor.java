/*
 * Encrypts and decrypts strings with AES under a fixed key built from keyValue, carrying cipher
 * bytes as MIME Base64 text. Each call builds a fresh key and Cipher, so instances hold only
 * constant fields and calls may come in any order. Any failure is logged and returned as null
 * instead of thrown.
 */
package com.meldevo.pcns.configservice.validation;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecretKeyEncryptor  {

	private static final Logger logger = LogManager.getLogger(SecretKeyEncryptor.class);
	// This is your symmetric key
	private final String ALGO = "AES";
	/**
	 * The length must be one AES accepts (16, 24 or 32 bytes), or init throws InvalidKeyException
	 * and both methods return null.
	 */
	private final byte[] keyValue = new byte[] { 'K', 'E', 'Y', '_', 'P', 'L',
			'A', 'C','E','H','O','L','D','E','R','!' };

	/**
	 *Function to get encrypted data
	 *Parameters: String Data
	 */
	public String getEncryptedValue(String data){

		String encryptedValue = null;
		try{	
			Key key = generateKey();
			// Plain "AES" leaves mode and padding to the provider's defaults. The usual default
			// pads to 16-byte blocks, so a 5-byte input gives one block, which is 24 Base64
			// characters.
			Cipher c = Cipher.getInstance(ALGO);
			c.init(Cipher.ENCRYPT_MODE, key);
			// This uses the platform default charset, as does new String when decrypting, so
			// non-ASCII text round-trips only when both sides share that default.
			byte[] encVal = c.doFinal(data.getBytes());
			encryptedValue =  Base64.getMimeEncoder().encodeToString(encVal);

		} catch (InvalidKeyException e) {
			encryptedValue = null;
			logger.error(e);
		} catch (NoSuchAlgorithmException e) {
			encryptedValue = null;
			logger.error(e);
		} catch (NoSuchPaddingException e) {
			encryptedValue = null;
			logger.error(e);
		} catch (IllegalBlockSizeException e) {
			encryptedValue = null;
			logger.error(e);
		} catch (BadPaddingException e) {
			encryptedValue = null;
			logger.error(e);
		} catch (Exception e) {
			encryptedValue = null;
			logger.error(e);
		}
		
		return encryptedValue;
	}

	/**
	 *Function to get decrypted data
	 *Parameters: String Data
	 */
	public String getDecryptedValue(String data) {

		String decryptedValue = null;
		try{	
			Key key = generateKey();
			Cipher c = Cipher.getInstance(ALGO);
			c.init(Cipher.DECRYPT_MODE, key);
			byte[] decodedValue = Base64.getMimeDecoder().decode(data);
			// A wrong key or altered ciphertext usually fails here with BadPaddingException, so
			// the method returns null.
			byte[] decValue = c.doFinal(decodedValue);
			decryptedValue = new String(decValue);

		} catch (InvalidKeyException e) {
			decryptedValue = null;
			logger.error(e);
		} catch (NoSuchAlgorithmException e) {
			decryptedValue = null;
			logger.error(e);
		} catch (NoSuchPaddingException e) {
			decryptedValue = null;
			logger.error(e);
		} catch (IllegalBlockSizeException e) {
			decryptedValue = null;
			logger.error(e);
		} catch (BadPaddingException e) {
			decryptedValue = null;
			logger.error(e);
		} catch (IOException e) {
			decryptedValue = null;
			logger.error(e);
		} catch (Exception e) {
			decryptedValue = null;
			logger.error(e);
		}
		
		
		return decryptedValue;
	}

	// Builds the AES key from the key bytes
	private Key generateKey() throws Exception {
		Key key = new SecretKeySpec(keyValue, ALGO);
		return key;
	}


}
