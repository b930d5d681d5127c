package com.meldevo.pcns.configservice.validation;

import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Temporary solution to support old encrypted M11 storage values.
 *
 * @deprecated
 */
@Deprecated
public class ValidationUtil {

	private static final Logger logger = LogManager.getLogger(ValidationUtil.class);
	private static final String ALGO = "AES"; // Default uses ECB PKCS5Padding

	// 16-byte legacy key (placeholder)
	@Deprecated
	private final byte[] keyValue = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00 };

	// 32-byte legacy key (placeholder)
	@Deprecated
	private final byte[] keyValue2 = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };

	/**
	 * Prefix that marks values encrypted with the 32-byte key; values without it are decrypted
	 * with the 16-byte key.
	 */
	private String alpha = "dsa3";

	/**
	 * Encrypt a string.
	 * 
	 * @param Data String to encrypt.
	 * @return Encrypted string or null.
	 */
	public String encrypt(String Data) {
		String retVal = null;
		try {
			Key key = generateKey2();
			Cipher c = Cipher.getInstance(ALGO);
			c.init(Cipher.ENCRYPT_MODE, key);
			// getBytes uses the platform default charset, and decrypt builds the string the same
			// way, so both must run with the same charset.
			byte[] encVal = c.doFinal(Data.getBytes());
			// The MIME encoder breaks long output into lines; decrypt uses the MIME decoder, which
			// skips those line breaks.
			String encryptedValue = Base64.getMimeEncoder().encodeToString(encVal);
			retVal = alpha + encryptedValue;
		} catch (Exception e) {
			// Any failure is only logged, and null is returned, so callers must handle null.
			logger.error(e);
		}
		return retVal;
	}

	/**
	 * Decrypt an encrypted string. Will check incoming string prefix to determine
	 * which key to use.
	 * 
	 * @param encryptedData Encrypted string.
	 * @return Usable string or null.
	 */
	public String decrypt(String encryptedData) {
		String retVal = null;
		try {
			Key key = generateKey();

			// StringUtils.startsWith is null-safe, so a null input fails later in the decoder and
			// ends in the catch as null.
			if (StringUtils.startsWith(encryptedData, alpha)) {
				key = generateKey2();
				// Only the leading copy goes, since startsWith above puts the first match at the
				// start.
				encryptedData = encryptedData.replaceFirst(alpha, "");
			}
			Cipher c = Cipher.getInstance(ALGO);
			c.init(Cipher.DECRYPT_MODE, key);
			byte[] decodedValue = Base64.getMimeDecoder().decode(encryptedData);
			byte[] decValue = c.doFinal(decodedValue);
			retVal = new String(decValue);

		} catch (Exception e) {
			logger.error(e);
		}
		return retVal;
	}

	private Key generateKey() {
		return new SecretKeySpec(keyValue, ALGO);
	}

	private Key generateKey2() {

		return new SecretKeySpec(keyValue2, ALGO);
	}
}
