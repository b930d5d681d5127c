package com.meldevo.util;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * The agent's store of secrets. Written from its callers (the web server's login module, its
 * password check and its key store): a secret stands in the permanent storage, as an entry of the
 * section that the caller names, in its plainest form (a user's password as its hash).
 */
public class SecurityProvider
{
	private static final SecureRandom theRandom = new SecureRandom();

	/**
	 * @return the stored hash of the entry, or null if there is none
	 */
	public static String getSealedHashsetString(IPermanentStorage storage, String section, String entry)
	{
		try
		{
			Object value = storage.readData(new ComponentID(section), entry);
			return (value instanceof String) ? (String) value : null;
		}
		catch (StorageEntryException e)
		{
			return null;
		}
	}

	/**
	 * @return the SHA-256 hash of the text, in hex
	 */
	public static String getHashString(String text) throws NoSuchAlgorithmException, InvalidKeySpecException, DecoderException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return Hex.encodeHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @return a new random number, in hex
	 */
	public static String getRandomNumber()
	{
		byte[] bytes = new byte[16];
		theRandom.nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}
}
