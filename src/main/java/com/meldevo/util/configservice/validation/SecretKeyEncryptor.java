package com.meldevo.util.configservice.validation;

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

public class SecretKeyEncryptor
{
	private static final Logger logger = LogManager.getLogger( SecretKeyEncryptor.class);

	private final String ALGO = "AES";
	
	private final byte[] keyValue =	new byte[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '!' };
	
	/**
	 * Returns the Base64 text, or null on any failure, including a null value; the failure is only
	 * logged.
	 */
	public String getEncryptedValue( String value)
	{
		Key key;
		Cipher cipher = null;
		String returnedValue = null;
		
		try
		{
			key = generateKey();
			cipher = Cipher.getInstance( ALGO);
			cipher.init( Cipher.ENCRYPT_MODE, key);
			
		    // Uses the platform default charset, so decryption must run with the same default to
		    // get the original text back.
		    byte[] encVal = cipher.doFinal( value.getBytes());
		    returnedValue = Base64.getEncoder().encodeToString( encVal);
		}
		catch ( InvalidKeyException e)
		{
			logger.error(e);
		}
		catch ( NoSuchAlgorithmException e)
		{
			logger.error(e);
		}
		catch ( NoSuchPaddingException e)
		{
			logger.error(e);
		}
		catch ( IllegalBlockSizeException e)
		{
			logger.error(e);
		}
		catch ( BadPaddingException e)
		{
			logger.error(e);
		}
		catch( Exception e)
		{
			logger.error(e);
		}
		return returnedValue;
		
	}
	
	/**
	 * Returns null when the input is null, is not valid Base64, or does not decrypt with this key;
	 * the cause is only logged.
	 */
	public String getDecryptedValue( String encryptedValue)
	{
		Key key;
		Cipher cipher = null;
		String returnedValue = null;
		
		try
		{
			key = generateKey();
			cipher = Cipher.getInstance( ALGO);
			cipher.init( Cipher.DECRYPT_MODE, key);
			
			byte[] decodedValue = Base64.getDecoder().decode( encryptedValue);
			byte[] decValue = cipher.doFinal( decodedValue);
			// Decoded with the platform default charset, matching the encoding used in
			// getEncryptedValue.
			returnedValue = new String(decValue);
		}
		catch ( InvalidKeyException e)
		{
			logger.error(e);
		}
		catch ( NoSuchAlgorithmException e)
		{
			logger.error(e);
		}
		catch ( NoSuchPaddingException e)
		{
			logger.error(e);
		}
		catch ( IllegalBlockSizeException e)
		{
			logger.error(e);
		}
		catch ( BadPaddingException e)
		{
			logger.error(e);
		}
		catch ( IOException e)
		{
			logger.error(e);
		}
		catch( Exception e)
		{
			logger.error(e);
		}
		return returnedValue;
		
	}	
	
	/**
	 * Every call builds the key from the same bytes, so text encrypted by any instance decrypts
	 * with any other.
	 */
	private Key generateKey() throws Exception
	{
		Key key = new SecretKeySpec( keyValue, "AES");
		return key;
	}
	
}
