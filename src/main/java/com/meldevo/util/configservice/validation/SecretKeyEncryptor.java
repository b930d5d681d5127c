/*
 * Encrypts and decrypts strings with AES in GCM mode under a fixed 16-byte key. getEncryptedValue
 * draws a fresh 12-byte IV and returns Base64 of that IV followed by the ciphertext and its
 * 128-bit tag, and getDecryptedValue splits that layout back apart. Both get the key from
 * generateKey, and both log any failure and return null.
 */
package com.meldevo.util.configservice.validation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecretKeyEncryptor
{
	private static final Logger logger = LogManager.getLogger( SecretKeyEncryptor.class);

	// AES/GCM with a random 12-byte IV, which is kept in front of the ciphertext
	private final String ALGO = "AES/GCM/NoPadding";
	
	/**
	 * Sixteen bytes makes this an AES-128 key; a length other than 16, 24 or 32 would make
	 * cipher.init throw, so both methods would return null.
	 */
	private final byte[] keyValue =	new byte[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '!' };
	
	public String getEncryptedValue( String value)
	{
		Key key;
		Cipher cipher = null;
		String returnedValue = null;
		
		try
		{
			key = generateKey();
			cipher = Cipher.getInstance( ALGO);
			byte[] anIv = new byte[ 12];
			// GCM must not reuse an IV under the same key, so each call draws a new one; this also
			// makes two encryptions of the same text differ.
			new SecureRandom().nextBytes( anIv);
			cipher.init( Cipher.ENCRYPT_MODE, key, new GCMParameterSpec( 128, anIv));
			
		    // getBytes uses the platform default charset, as does new String in getDecryptedValue,
		    // so both sides must run with the same one.
		    byte[] encVal = cipher.doFinal( value.getBytes());
		    // For a 5-byte input this packs 12 IV bytes, 5 ciphertext bytes and 16 tag bytes, 33
		    // bytes in all, which Base64 turns into 44 characters.
		    returnedValue = Base64.getEncoder().encodeToString( ByteBuffer.allocate( anIv.length + encVal.length).put( anIv).put( encVal).array());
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
	
	public String getDecryptedValue( String encryptedValue)
	{
		Key key;
		Cipher cipher = null;
		String returnedValue = null;
		
		try
		{
			key = generateKey();
			cipher = Cipher.getInstance( ALGO);
			byte[] decodedValue = Base64.getDecoder().decode( encryptedValue);
			cipher.init( Cipher.DECRYPT_MODE, key, new GCMParameterSpec( 128, decodedValue, 0, 12));
			
			// doFinal checks the tag over everything after the IV; a changed value or a different
			// key fails with AEADBadTagException, so null comes back.
			byte[] decValue = cipher.doFinal( decodedValue, 12, decodedValue.length - 12);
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
	
	private Key generateKey() throws Exception
	{
		Key key = new SecretKeySpec( keyValue, "AES");
		return key;
	}
	
}
