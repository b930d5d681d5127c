/*
 * Static helpers for silent configuration: getting an index from an underscore-separated property
 * name, supplying a persisted random key, and reading host lists whose entries are separated by
 * "|" and pair a host with an outlet by "&". getRandomKeyValue decrypts the value stored in
 * m11Config under one key, or makes a new one with GetRandomNumber and stores it encrypted so
 * later calls decrypt that value instead. The two host-list methods parse the same way and stop at
 * the first entry without an outlet.
 */
package com.meldevo.pcns.silentconfig;

import com.meldevo.pcns.configservice.validation.SecretKeyEncryptor;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SilentConfigUtils extends VMwareSilentConfig {
	private static final Logger logger = LogManager.getLogger(SilentConfigUtils.class);

	/**
	 * Returns the part between the first and second underscore, e.g. "NMC_2_IP" gives "2"; a name
	 * with no underscore throws ArrayIndexOutOfBoundsException.
	 */
	public static String getPropertyIndex(String property) {
		Pattern underScorePattern = Pattern.compile("[_]");
		String NMCIPArray[] = underScorePattern.split(property);
		return NMCIPArray[1];

	}
		public static String getRandomKeyValue() {
		SecretKeyEncryptor secretKeyEncryptor= new SecretKeyEncryptor();
		Object value = m11Config.get("StdPowerSourceShared.JasyptRandomNumber");
		String keyValue ;
		if (value != null) {
			keyValue = secretKeyEncryptor.getDecryptedValue((String)value);
		} else {
			 keyValue = GetRandomNumber();
			 // Nothing is stored when no AES key could be made, so the next call tries again.
			 if(keyValue!=null) {
			 String requiredValue=secretKeyEncryptor.getEncryptedValue(keyValue);
			 m11Config.put("StdPowerSourceShared.JasyptRandomNumber", requiredValue);	 
			 }
		}
		return keyValue;
	}

	/**
	 * @return the Base64 encoded bytes of a newly generated AES key, or null if AES is unavailable
	 */
	public static String GetRandomNumber() {
		Key key = null;
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(new SecureRandom());
			key = generator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			logger.error(e);
		}
		// The AES key has the provider's default size, at least 16 bytes (24 Base64 characters).
		return key != null ? Base64.getEncoder().encodeToString(key.getEncoded()) : null;
	}

	/**
	 * For "h1&o1|h2&o1" the set is {o1}, as duplicates collapse; at the first entry without an "&"
	 * part, the outlets gathered so far are returned and later entries are skipped.
	 */
	public static Set<String> getMappedUPSOutletsFromHostList(String hostParams) {
		boolean isHostMappedtoMultipleUPSOutlet = false;
		Set<String> outletSet = new HashSet<String>();
		String host_Outlet_Array[] = null;
		String host_Array[] = null;
		Pattern commaPattern = Pattern.compile("[|]");

		if (hostParams != null) {
			host_Outlet_Array = commaPattern.split(hostParams);
		}

		if (host_Outlet_Array != null) {
			for (String hostAddress : host_Outlet_Array) {
				Pattern pipePattern = Pattern.compile("[&]");
				host_Array = pipePattern.split(hostAddress);
				if(host_Array.length==1) {
					return outletSet;
				}
				outletSet.add(host_Array[1]);
			}
		}
		
		return outletSet;
	}
	/**
	 * Null input gives true, while an empty string gives false, since splitting it yields one
	 * entry with no "&" part.
	 */
	public static boolean checkIfAllUPSsOutletAware(String hostParams) {
		String host_Outlet_Array[] = null;
		String host_Array[] = null;
		Pattern commaPattern = Pattern.compile("[|]");

		if (hostParams != null) {
			host_Outlet_Array = commaPattern.split(hostParams);
		}

		if (host_Outlet_Array != null) {
			for (String hostAddress : host_Outlet_Array) {
				Pattern pipePattern = Pattern.compile("[&]");
				host_Array = pipePattern.split(hostAddress);
				// host entry without an outlet
				if(host_Array.length==1) {
					return false;
				}
			}
		}
		return true;
	}

}
