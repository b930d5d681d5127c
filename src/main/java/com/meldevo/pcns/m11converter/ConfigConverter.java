package com.meldevo.pcns.m11converter;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.ds.events.flexevents.EventLists;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.util.Base64;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.Encryptor;
import com.meldevo.pcns.configservice.validation.SecretKeyEncryptor;
import com.meldevo.pcns.util.IPUtils;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts individual PowerChute properties to the PCNS configuration
 */
public class ConfigConverter {

	//Logger
	private static final Logger logger = LogManager.getLogger(ConfigConverter.class);

	public static final String EMPTY_STRING = "";

	private static final String DEFAULT_USERNAME = "apc";
	private static final String DEFAULT_PASSWD = "apc";
	private static final String DEFAULT_AUTH_PHRASE = "admin user phrase";
	
	/**
	 * Encodes a string using base 64 encoding
	 * @param text  The string to encode
	 * @return  An encoded string
	 */
	private static String encode(String text) {
		// Uses the platform default charset for the bytes, so non-ASCII text encodes differently
		// on different platforms.
		return new String(Base64.encode(text.getBytes()));
	}

	/**
	 * Decodes a base 64 string
	 * @param text  The text to decode
	 * @return  A decoded string
	 */
	private static String decode(String text) {
		// The decoded bytes are turned into a String with the platform default charset, which
		// mirrors encode.
		return new String(Base64.decode(text.toCharArray()));
	}

	/**
	 * Converts PowerChute Application Name to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertApplicationName(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		// The value is copied as is, and a cast failure is raised if the stored value is not a
		// String.
		newProps.put("Application.Application_Name", (String) oldProps.get("Application.Application_Name"));
	}

	/**
	 * Converts the PowerChute Copyright to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertCopyright(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		String tempString = (String) oldProps.get("Application.Copyright");
		if(tempString != null)
			newProps.put("Application.Copyright", tempString.replace("(c) 2009,", "(c) 1999-2014,"));
	}

	/**
	 * Converts the PowerChute username to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertUsername(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		String tempString;
		// The stored form is carried over as is, with no decryption. The Shared key takes
		// precedence over the unshared key, which takes precedence over PowerSourceUsername. The
		// base 64 encoded default is used only when all three are missing.
		tempString = (String) oldProps.get("StdPowerSourceShared.UPSTurnOffPoint");
		if (tempString == null) {
			tempString = (String) oldProps.get("StdPowerSource.UPSTurnOffPoint");
			if (tempString == null) {
				tempString = (String) oldProps.get("StdPowerSource.PowerSourceUsername");
			}
			if (tempString == null) {
				tempString = encode(DEFAULT_USERNAME);
			}
		}
		newProps.put("StdPowerSource.UPSTurnOffPoint", tempString);
	}

	/**
	 * Converts the PowerChute Network Management Card credentials to the PCNS,
	 * decrypting them with the stored key when present, otherwise base 64 decoding them
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS configuration
	 */
	public static void convertCredentials(Hashtable<String, Object> oldProps, ConfigurationManager newProps){
		String encryptedUsername;
		String encryptedPassword;
		String encryptedAuthPhrase;
		Encryptor encryptEngine=null;
		// The stored random number is itself encrypted, and SecretKeyEncryptor yields the key that
		// builds the Encryptor. When the property is absent, no engine exists and every credential
		// is handled as plain base 64.
		String randNum=(String)oldProps.get("StdPowerSourceShared.JasyptRandomNumber");
		if(randNum!=null){
			SecretKeyEncryptor sEnc = new SecretKeyEncryptor();
			String key = sEnc.getDecryptedValue(randNum);
			encryptEngine = new Encryptor(key);
		}

		// The value is looked up in a fixed order: the Shared key first, then the unshared key,
		// then the PowerSourceUsername key. The first non-null value wins.
		encryptedUsername = (String) oldProps.get("StdPowerSourceShared.UPSTurnOffPoint");
		if (encryptedUsername == null) {
			encryptedUsername = (String) oldProps.get("StdPowerSource.UPSTurnOffPoint");
			if (encryptedUsername == null) {
				encryptedUsername = (String) oldProps.get("StdPowerSource.PowerSourceUsername");
			}
			// The default username is produced in the same form as stored values: encrypted when
			// an engine exists, otherwise base 64 encoded. This lets the decrypt-or-decode step
			// below treat it like any stored value.
			if (encryptedUsername == null) {
				if(encryptEngine!=null){
					encryptedUsername = encryptEngine.getEncryptedValue(DEFAULT_USERNAME);
				}
				else{
					encryptedUsername = encode(DEFAULT_USERNAME);				
				}
			}
		}
		// The password follows the same fallback order as the username: the Shared key, then the
		// unshared key, then PowerSourcePassword, then the encoded default.
		encryptedPassword = (String) oldProps.get("StdPowerSourceShared.PowerSourceUPSSerialNumber");
		if (encryptedPassword == null) {
			encryptedPassword = (String) oldProps.get("StdPowerSource.PowerSourceUPSSerialNumber");
			if (encryptedPassword == null) {
				encryptedPassword = (String) oldProps.get("StdPowerSource.PowerSourcePassword");
			}
			if (encryptedPassword == null) {
				if(encryptEngine!=null){
					encryptedPassword = encryptEngine.getEncryptedValue(DEFAULT_PASSWD);
				}
				else{
					encryptedPassword = encode(DEFAULT_PASSWD);						
				}
			}
		}

		// The authentication phrase follows the same fallback order as the username: the Shared
		// key, then the unshared key, then PowerSourcePasswordPhrase, then the encoded default.
		encryptedAuthPhrase = (String) oldProps.get("StdPowerSourceShared.PowerSourceUPSId");
		if (encryptedAuthPhrase == null) {
			encryptedAuthPhrase = (String) oldProps.get("StdPowerSource.PowerSourceUPSId");
			if (encryptedAuthPhrase == null) {
				encryptedAuthPhrase = (String) oldProps.get("StdPowerSource.PowerSourcePasswordPhrase");
			}
			if (encryptedAuthPhrase == null) {
				if(encryptEngine!=null){
					encryptedAuthPhrase = encryptEngine.getEncryptedValue(DEFAULT_AUTH_PHRASE);
				}
				else{
					encryptedAuthPhrase = encode(DEFAULT_AUTH_PHRASE);							
				}
			}
		}
		// A null from getDecryptedValue (or no engine at all) falls back to plain base 64
		// decoding, so both encrypted and merely encoded stored values produce the plain text
		// written below.
		String username=null;
		if(encryptEngine!=null){
			username=encryptEngine.getDecryptedValue(encryptedUsername);
		}
		if(username==null){
			username=decode(encryptedUsername);
		}
		
		String password=null;
		if(encryptEngine!=null){
			password=encryptEngine.getDecryptedValue(encryptedPassword);
		}
		if(password==null){
			password=decode(encryptedPassword);
		}
		String authenticationPhrase=null;
		if(encryptEngine!=null){
			authenticationPhrase=encryptEngine.getDecryptedValue(encryptedAuthPhrase);
		}
		if(authenticationPhrase==null){
			authenticationPhrase=decode(encryptedAuthPhrase);
		}
		// The NetworkManagementCard section receives the decoded plain text of all three
		// credentials, not their stored form.
		newProps.setProperty("NetworkManagementCard","username",username);
		newProps.setProperty("NetworkManagementCard","password",password);
		newProps.setProperty("NetworkManagementCard","authenticationPhrase",authenticationPhrase);
		
	}
	
	/**
	 * Converts the PowerChute password to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertPassword(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		String tempString;
		// The stored form is carried over unchanged, with the same three-level fallback as
		// convertUsername, ending in the base 64 encoded default password.
		tempString = (String) oldProps.get("StdPowerSourceShared.PowerSourceUPSSerialNumber");
		if (tempString == null) {
			tempString = (String) oldProps.get("StdPowerSource.PowerSourceUPSSerialNumber");
			if (tempString == null) {
				tempString = (String) oldProps.get("StdPowerSource.PowerSourcePassword");
			}
			if (tempString == null) {
				tempString = encode(DEFAULT_PASSWD);
			}
		}
		newProps.put("StdPowerSource.PowerSourceUPSSerialNumber", tempString);
	}

	/**
	 * Re-encrypts the ESXi host username with the stored key
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertESXiHostUsername(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		Object Entity;
		String encryptedUsername;
		String userName;
		String encKey;
		String key;
		Encryptor encryptEngine;
		
		encryptedUsername = (String) oldProps.get("StdPowerSourceShared.ESXiHostTurnOffPoint");
		Entity=null;
		userName=null;
		if (encryptedUsername != null) {
			SecretKeyEncryptor sEnc = new SecretKeyEncryptor();
			encKey = (String) oldProps.get("StdPowerSourceShared.JasyptRandomNumber");
			// The key comes from the JasyptRandomNumber property, and convertSecretKeyEncryptor
			// copies that property across, so the value written below stays readable with the
			// copied key.
			key = sEnc.getDecryptedValue(encKey);
			encryptEngine = new Encryptor(key);
			// The value is decrypted and then encrypted again with an engine built from the same
			// stored key. Only the output of getEncryptedValue is written, under the same property
			// name.
			encryptedUsername = encryptEngine.getEncryptedValue(encryptEngine.getDecryptedValue(encryptedUsername));
			newProps.put("StdPowerSourceShared.ESXiHostTurnOffPoint", encryptedUsername);
		}
	}
	
	/**
	 * Copies the stored encryption key property unchanged so that values re-encrypted with it can
	 * still be decrypted. When the property is absent, nothing is written.
	 */
	public static void convertSecretKeyEncryptor(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		String encryptKey;
		
		encryptKey = (String) oldProps.get("StdPowerSourceShared.JasyptRandomNumber");
		
		// Hashtable rejects null values, so the copy happens only when the key exists.
		if (encryptKey != null) {
			newProps.put("StdPowerSourceShared.JasyptRandomNumber", encryptKey);
		}
	}
	
	/**
	 * Re-encrypts the ESXi host password with the stored key
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertESXiHostPassword(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		Object Entity;
		String encryptedPassword;
		String password;
		String encKey;
		String key;
		Encryptor encryptEngine;
		
        encryptedPassword = (String) oldProps.get("StdPowerSourceShared.ESXiHostSerialNumber");
		Entity=null;
		password=null;
		if (encryptedPassword != null) {
			SecretKeyEncryptor sEnc = new SecretKeyEncryptor();
			encKey = (String) oldProps.get("StdPowerSourceShared.JasyptRandomNumber");
			key = sEnc.getDecryptedValue(encKey);
			encryptEngine = new Encryptor(key);
			// The value is decrypted and re-encrypted with an engine built from the
			// JasyptRandomNumber key, then written back under the same name.
			encryptedPassword = encryptEngine.getEncryptedValue(encryptEngine.getDecryptedValue(encryptedPassword));
			newProps.put("StdPowerSourceShared.ESXiHostSerialNumber", encryptedPassword);
		}
	}
	
	/**
	 * Re-encrypts the vCenter username with the stored key
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertVCenterUsername(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		Object Entity;
		String encryptedUsername;
		String userName;
		String encKey;
		String key;
		Encryptor encryptEngine;
		
		encryptedUsername = (String) oldProps.get("StdPowerSourceShared.vCenterTurnOffPoint");
		Entity=null;
		userName=null;
		if (encryptedUsername != null) {
			SecretKeyEncryptor sEnc = new SecretKeyEncryptor();
			encKey = (String) oldProps.get("StdPowerSourceShared.JasyptRandomNumber");
			key = sEnc.getDecryptedValue(encKey);
			encryptEngine = new Encryptor(key);
			// The vCenter username is re-encrypted the same way as the ESXi values: decrypted,
			// encrypted again with the same key, and stored under the unchanged name.
			encryptedUsername = encryptEngine.getEncryptedValue(encryptEngine.getDecryptedValue(encryptedUsername));
			newProps.put("StdPowerSourceShared.vCenterTurnOffPoint", encryptedUsername);
		}
	}

	/**
	 * Re-encrypts the vCenter password with the stored key
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertVCenterPassword(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		Object Entity;
		String encryptedPassword;
		String password;
		String encKey;
		String key;
		Encryptor encryptEngine;
		encryptedPassword = (String) oldProps.get("StdPowerSourceShared.vCenterSerialNumber");
		Entity=null;
		password=null;
		if (encryptedPassword != null) {
			SecretKeyEncryptor sEnc = new SecretKeyEncryptor();
			encKey = (String) oldProps.get("StdPowerSourceShared.JasyptRandomNumber");
			key = sEnc.getDecryptedValue(encKey);
			encryptEngine = new Encryptor(key);
			// The vCenter password is re-encrypted the same way as the ESXi values: decrypted,
			// encrypted again with the same key, and stored under the unchanged name.
			encryptedPassword = encryptEngine.getEncryptedValue(encryptEngine.getDecryptedValue(encryptedPassword));
			newProps.put("StdPowerSourceShared.vCenterSerialNumber", encryptedPassword);
		}
	}
	
	
	
	/**
	 * Converts the PowerChute Auth Phrase to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertAuthPhrase(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		String tempString;
		// The stored form is carried over unchanged, with the same three-level fallback as
		// convertUsername, ending in the base 64 encoded default phrase.
		tempString = (String) oldProps.get("StdPowerSourceShared.PowerSourceUPSId");
		if (tempString == null) {
			tempString = (String) oldProps.get("StdPowerSource.PowerSourceUPSId");
			if (tempString == null) {
				tempString = (String) oldProps.get("StdPowerSource.PowerSourcePasswordPhrase");
			}
			if (tempString == null) {
				tempString = encode(DEFAULT_AUTH_PHRASE);
			}
		}
		newProps.put("StdPowerSource.PowerSourceUPSId", tempString);
	}
	
	/**
	 * Converts the PowerChute Network Management Card Port value to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertNMCPort(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Integer port;
		// Stored values must be Integers for these casts to succeed. A missing port defaults to
		// 80.
		port = (Integer) oldProps.get("StdPowerSource.PowerSourcePortNumber");
		if (port == null) {
			port = 80;
		}
		newProps.setProperty("NetworkManagementCard", 
				"port", 
				port);
	}
	
	/**
	 * Converts the PowerChute HTTPS port value to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertHTTPSPort(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Integer port;
		port = (Integer) oldProps.get("WebServer.HTTPSPortNumber");
		if (port == null) {
			// A missing HTTPS port defaults to 6547.
			port = 6547;
		}
		newProps.setProperty("Networking", "httpsPort", port);
	}
	
	/**
	 * Converts the PowerChute HTTP Port to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertHTTPPort(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Integer port;
		port = (Integer) oldProps.get("WebServer.HTTPPortNumber");
		if (port == null) {
			// The WebServer port takes precedence over the httpcomp port. The default of 3052 is
			// used only when both are missing.
			port = (Integer) oldProps.get("httpcomp.PortNumber");
			if (port == null) {
				port = 3052;
			}
		}
		newProps.setProperty("Networking", "httpPort", port);
	}
	
	/**
	 * Converts the PowerChute web server protocol to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertWebserverProtocol(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Boolean protocol;
		protocol = (Boolean) oldProps.get("WebServer.WebProtocol");
		if (protocol == null) {
			protocol = true;
		}

		// A missing protocol flag counts as true, so the protocol defaults to https. False selects
		// http.
		if (protocol) {
			newProps.setProperty("Networking", "protocol", "https");
		} else {
			newProps.setProperty("Networking", "protocol", "http");
		}
	}
	
	/**
	 * Converts the PowerChute Event log size to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertEventLogSize(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Integer logSize;
		logSize = (Integer) oldProps.get("EventLogger.SizeOfEventLog");
		if (logSize == null) {
			// A missing log size defaults to 1000.
			logSize = 1000;
		}
		newProps.setProperty("EventLog", "logsize", logSize);
	}

	/**
	 * Converts the PowerChute Run Time Verifier Frequency to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertRuntimeVerifierFrequency(Hashtable<String, Object> oldProps,
			Hashtable<String, Object> newProps) {
		Integer logSize;
		logSize = (Integer) oldProps.get("runtimeverifier.Verification Frequency");
		if (logSize == null) {
			logSize = 300;
		}
		// The key name contains a space and is kept the same in both tables. A missing value
		// defaults to 300.
		newProps.put("runtimeverifier.Verification Frequency", logSize);
	}

	/**
	 * Converts the PowerChute Environmental values set flag to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertDefaultEnvironmentalValuesSetFlag(Hashtable<String, Object> oldProps,
			Hashtable<String, Object> newProps) {
		Object flag;
		// Starts as false so that an unrecognised or missing stored value ends up false.
		Boolean defaultsFlag = false;
		flag = oldProps.get("Omaha.DefaultEnvironmentValuesSetFlag");
		// The flag may be stored as either a String or a Boolean. Boolean.valueOf gives true only
		// for "true", ignoring case. Any other type or a missing value leaves the flag false.
		if (flag instanceof String) {
			defaultsFlag = Boolean.valueOf((String) flag);
		} else if(flag instanceof Boolean) {
			defaultsFlag = (Boolean) flag;
		}
		if(defaultsFlag == null) {
			defaultsFlag = false;
		}
		newProps.put("Omaha.DefaultEnvironmentValuesSetFlag", defaultsFlag);
	}
	
	/**
	 * Converts the PowerChute Default Values set flag to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertDefaultValuesSetFlat(Hashtable<String, Object> oldProps,
			Hashtable<String, Object> newProps) {
		Object flag;
		Boolean defaultsFlag = false;
		flag = oldProps.get("Omaha.DefaultValuesSetFlag");
		// The flag accepts a String or a Boolean. Anything else, or a missing value, is written as
		// false.
		if (flag instanceof String) {
			defaultsFlag = Boolean.valueOf((String) flag);
		} else if(flag instanceof Boolean) {
			defaultsFlag = (Boolean) flag;
		}
		if(defaultsFlag == null) {
			defaultsFlag = false;
		}
		newProps.put("Omaha.DefaultValuesSetFlag", defaultsFlag);
	}
	
	/**
	 * Converts the PowerChute Turn Off UPS Flag to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertTurnOffUPSFlag(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		
		// A missing flag is treated as false before the install-type check below.
		Boolean turnOffUpsFlag = null;
		
		logger.debug("convertTurnOffUPSFlag()");
		
		turnOffUpsFlag = (Boolean) oldProps.get("StdPowerSource.TurnOffUpsFlag");
		logger.debug("convertTurnOffUPSFlag() old TurnOffUpsFlag:" + turnOffUpsFlag);
		
		if (turnOffUpsFlag == null) {
			turnOffUpsFlag = false;
		}
		
		/*
		 * If the install type is Multi Silcon or Multi Symmetra, then don't propagate the 
		 * turnOffUPS flag. 
		 */
		String installType = null;
		installType = (String) oldProps.get("Omaha.InstallType");
		logger.debug("convertTurnOffUPSFlag() old installType:" + installType);
		
		if (installType != null) {
			// Multi install types always force turnOffUps to false, overriding whatever the old
			// flag held. The comparison ignores case.
			if (installType.equalsIgnoreCase("MultiSilcon") ||
				installType.equalsIgnoreCase("MultiSymmetra")) {
				turnOffUpsFlag = false;
			}
		}
		newProps.setProperty("Shutdown", "turnOffUps", turnOffUpsFlag);
	}
	
	/**
	 * Converts the PowerChute Polling Interval to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertPollInterval(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		Integer interval;
		interval = (Integer) oldProps.get("StdPowerSource.PollInterval");
		if (interval == null) {
			// A missing poll interval defaults to 240.
			interval = 240;
		}
		newProps.put("StdPowerSource.PollInterval", interval);
	}

	/**
	 * Converts the PowerChute Local Address to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertLocalhostAddress(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		InetAddress inetAddress = null;
		inetAddress = (InetAddress) oldProps.get("StdPowerSource.PowerSourceLocalAddress");
		
		// If a valid ip address is specified then use it as the host address.
		if (inetAddress != null && IPUtils.isValidAddress(inetAddress.getHostAddress())) {
			newProps.setProperty("Networking", "localHostAddress", inetAddress.getHostAddress());
		}
		else {
			
			// use the local host address instead.
			inetAddress = IPUtils.getLocalhostAddress();
			
			if (inetAddress != null) {
				newProps.setProperty("Networking", "localHostAddress", inetAddress.getHostAddress());
			}
		}
	}

	/**
	 * Converts the Shutdown Command File Execution Duration to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertOSShutdownDelay(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Integer delay = null;
		delay = (Integer) oldProps.get("OSshutdownerlet.ExecutionDelay");
		// With no stored delay, nothing is written, so whatever the configuration already holds
		// stays in place.
		if (delay != null) {
			newProps.setProperty("Shutdown", "shutdownCommandFileDuration", delay);
		}
	}
	
	/**
	 * Converts the OS Shutdown Execution Time
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertOSExecutionTime(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Integer executionTime = null;
		executionTime = (Integer) oldProps.get("OSshutdownerlet.TotalExecutionTime");
		if (executionTime == null) {
			// A missing execution time defaults to 30.
			executionTime = 30;
		}
		newProps.setProperty("Shutdown", "shutdownCommandDuration", executionTime);
	}
	
	/**
	 * Converts the PowerChute Comm Established Flag to the PCNS
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertCommEstablishedFlag(Hashtable<String, Object> oldProps,
			Hashtable<String, Object> newProps) {
		Boolean commEstablished = null;
		commEstablished = (Boolean) oldProps.get("Omaha.CommEstablishedSetFlag");
		// A missing flag is written as false.
		if (commEstablished == null) {
			commEstablished = false;
		}
		newProps.put("Omaha.CommEstablishedSetFlag", commEstablished);
	}
	
	/**
	 * Converts enabled command file triggers
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertCommandFileTriggers(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Hashtable<ObjectId, Vector<CommandFile>> commandFileTriggers = null;
		commandFileTriggers = (Hashtable<ObjectId, Vector<CommandFile>>) oldProps.get("CommandFileRunner.Triggers");
		
		// A missing table is replaced by an empty one, so the loop simply does nothing.
		if (commandFileTriggers == null) {
			commandFileTriggers = new Hashtable<ObjectId, Vector<CommandFile>>();
		}
		
		Enumeration<Vector<CommandFile>> triggers = commandFileTriggers.elements();
		while (triggers.hasMoreElements()) {
			Vector<CommandFile> commandFiles = triggers.nextElement();
			for (CommandFile commandFile : commandFiles) {
				ObjectId commandFileTrigger = commandFile.getEventToExecuteOn();
				// Only triggers that EventLists marks as command-file enabled are converted. Each
				// enabled file sets four keys in the event's section, and a later file for the
				// same event overwrites an earlier one.
				if (EventLists.isCommandFileEnabled(commandFileTrigger)) {
					String eventName = EventLists.getEventNameForObjectId(commandFileTrigger);
					ConfigurationKeys trigger = new ConfigurationKeys(eventName);
					
					// Enable the command file
					newProps.setProperty(trigger.getSection(), trigger.getEnableCommandFileKey(), true);
					
					// Set the command file path
					newProps.setProperty(trigger.getSection(), trigger.getCommandFilePathKey(), commandFile.getPath());
					
					// Set the delay time
					newProps.setProperty(trigger.getSection(), trigger.getCommandFileDelayKey(), commandFile.getInitialDelay());
					
					// Set the duration
					newProps.setProperty(trigger.getSection(), trigger.getCommandFileDurationKey(), commandFile.getPeriodicInterval());
				}
			}
		}
	}
	
	/**
	 * Converts enabled event logging triggers
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertEventLogTriggers(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Vector<VariableBinding> eventLoggerTriggers = null;
		eventLoggerTriggers = (Vector<VariableBinding>) oldProps.get("EventLogger.Triggers");
		
		// A missing list is replaced by an empty one, so no logging keys are written.
		if (eventLoggerTriggers == null) {
			eventLoggerTriggers = new Vector<VariableBinding>();
		}
		
		for (VariableBinding vb : eventLoggerTriggers) {
			
			ObjectId id = vb.getObjectId();
			// Only logging-enabled events are written, always with the value true. Events without
			// logging are not set to false.
			if (EventLists.isLoggingEnabled(id)) {
				String eventName = EventLists.getEventNameForObjectId(id);
				ConfigurationKeys trigger = new ConfigurationKeys(eventName);
				
				// Enable logging
				newProps.setProperty(trigger.getSection(), trigger.getEnableLoggingKey(), true);
			}
		}
	}
	
	/**
	 * Converts all notifier triggers
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertNotifierTriggers(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		
		Hashtable<String, Object> triggers = null;
		
		logger.debug("convertNotifierTriggers()");
		
		// Any exception during the lookup or cast is logged, and the empty-table fallback below is
		// used instead.
		try {
			triggers = (Hashtable<String, Object>) oldProps.get("Notifier.Triggers");
		} catch (Exception e) {
			logger.error(e);
		}
		
		if (triggers == null) {
			logger.debug("convertNotifierTriggers():  Triggers not found, using empty hashtable");
			triggers = new Hashtable<String, Object>();
		}

		newProps.put("Notifier.Triggers", triggers);
		
	}

	/**
	 * Converts all notifier rules
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertNotifierRules(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps)
	{ 
		
		Hashtable<String, Object> rules = null;
		
		try {
			rules = (Hashtable<String, Object>) oldProps.get("Notifier.NotifierRules");
		} catch (Exception e) {
			logger.error(e);
		}
		
		if (rules == null) {
			logger.debug("convertNotifierRules():  Notifier.NotifierRules not found, using empty hashtable");
			rules = new Hashtable<String, Object>();
		}

		newProps.put("Notifier.NotifierRules", rules);
		
	}
	
	
	/**
	 * Converts notifier executable
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertNotifierExe(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps)
	{ 
		
		Object executable = null;
		
		try {
			executable = oldProps.get("Notifier.NotifierExe");
			if (executable != null) {
				logger.debug("convertNotifierExe():  Notifier.NotifierExe type:" + executable.getClass());
			}
		} catch (Exception e) {
			logger.error(e);
		}
		
		// A missing executable is written as an empty string, so the key is always present in the
		// new properties.
		if (executable == null) {
			logger.debug("convertNotifierExe():  Notifier.NotifierExe not found, using empty string");
			executable = "";
		}

		newProps.put("Notifier.NotifierExe", executable);
		
	}
	
	
	/**
	 * Converts shutdown triggers
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertShutdownTriggers(Hashtable<String, Object> oldProps, ConfigurationManager newProps) {
		Vector<VariableBinding> shutdownTriggers = null;
		shutdownTriggers = (Vector<VariableBinding>) oldProps.get("shutdowner.Triggers");
		
		// A missing list is replaced by an empty one, so no shutdown keys are written.
		if (shutdownTriggers == null) {
			shutdownTriggers = new Vector<VariableBinding>();
		}
		
		for (VariableBinding vb : shutdownTriggers) {
			ObjectId id = vb.getObjectId();
			// Only events that EventLists reports as shutdown-enabled are written. Disabled
			// triggers leave the new configuration untouched.
			if (EventLists.isShutdownEnabled(id)) {
				String eventName = EventLists.getEventNameForObjectId(id);
				ConfigurationKeys trigger = new ConfigurationKeys(eventName);
				
				// Enable shutdown
				newProps.setProperty(trigger.getSection(), trigger.getEnableShutdownKey(), true);
				
				// Set the delay between 0 and 172800
				Integer shutdownDelay = (Integer) vb.getValue();
				// Delays outside 0 to 172800 inclusive are replaced by the per-event default from
				// EventLists. For example, -5 or 200000 becomes the default, while 0 and 172800
				// are kept.
				if (shutdownDelay < 0 || 
					shutdownDelay > 172800) {
					
					logger.warn("Shutdown delay for " + eventName + " is not within range.  Using default instead.");
					shutdownDelay = EventLists.getDefaultShutdownDelay(eventName);
				}
				newProps.setProperty(trigger.getSection(), trigger.getShutdownDelayKey(), shutdownDelay);
			}
		}
	}
	
	/**
	 * Converts the install type
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertInstallType(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps) {
		String installType = null;
		
		installType = (String) oldProps.get("Omaha.InstallType");
		// A missing install type leaves the new properties without the key, rather than storing
		// null, which Hashtable would reject.
		if (installType != null) {
			newProps.put("Omaha.InstallType", installType);
		}
	}
	
	/**
	 * Converts the properties for redundant mode
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertRedundantMode(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps, ConfigurationManager pcns,int index) {

		InetAddress inetAddress = null;
		
		// set the mode to redundant
		pcns.setProperty("NetworkManagementCard", "mode", "redundant");
		
		// PowerSourceAggregator.NumberOfPowerSourceInstances
		Integer countInteger = (Integer) oldProps.get("PowerSourceAggregator.NumberOfPowerSourceInstances");
		// A missing instance count becomes 0, which writes the count and skips the per-instance
		// loop entirely.
		int count = (countInteger != null) ? countInteger.intValue() : 0;
		
		newProps.put("PowerSourceAggregator.NumberOfPowerSourceInstances", count);
		
		// PowerSourceAggregator.AggregateEventPort
		Integer port= ConverterConstants.getGroupUdpPort(index);
		newProps.put("PowerSourceAggregator.AggregateEventPort", port);
	
		// PowerSource instances
		for (int n = 1; n <= count; n++) {
			
			// StdPowerSource.#.EventReceiverPort
			Integer receiverPort = (Integer) oldProps.get("StdPowerSource." + n + ".EventReceiverPort");
			if (receiverPort == null) {
				// A missing receiver port is written as -1 instead of being left out, so every
				// instance from 1 to count has an entry.
				receiverPort = -1;
			}
			newProps.put("StdPowerSource." + n + ".EventReceiverPort", receiverPort);
			
			// StdPowerSource.#.PowerSourceHostAddress
			inetAddress = (InetAddress)oldProps.get("StdPowerSource." + n + ".PowerSourceHostAddress");
			if (inetAddress != null) {
				// Instance numbers in the old properties start at 1, while NMC address keys are
				// indexed from 0, so instance 1 maps to getNMCAddressKey(0).
				pcns.setProperty("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(n - 1), inetAddress.getHostAddress());
			}
			
			// StdPowerSource.#.TurnOffUpsFlag
			Boolean turnOffUpsFlag = null;
			turnOffUpsFlag = (Boolean) oldProps.get("StdPowerSource." + n + ".TurnOffUpsFlag");
			if (turnOffUpsFlag != null) {
				// Every instance writes the same single turnOffUps key, so the last instance that
				// has a flag decides the final value.
				pcns.setProperty("Shutdown", "turnOffUps", turnOffUpsFlag);
			}
		}
	}

	/**
	 * Converts the properties for parallel mode
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertParallelMode(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps,ConfigurationManager pcns,int index) {
		InetAddress inetAddress = null;
		
		// set the mode to parallel
		pcns.setProperty("NetworkManagementCard", "mode", "parallel");
		
		// PSAggregator.NumberOfPowerSourceInstances
		Integer countInteger = (Integer) oldProps.get("PSAggregator.NumberOfPowerSourceInstances");
		// A missing count becomes 0, which skips the loop.
		int count = (countInteger != null) ? countInteger.intValue() : 0;
		
		newProps.put("PSAggregator.NumberOfPowerSourceInstances", count);
		
		// PowerSource instances
		for (int n = 1; n <= count; n++) {
			
			// StdPowerSource.#.EventReceiverPort
			Integer receiverPort = (Integer) oldProps.get("StdPowerSource." + n + ".EventReceiverPort");

			if (receiverPort == null) {
				// A missing receiver port is written as -1, so every instance from 1 to count has
				// an entry.
				receiverPort = -1;
			}
			newProps.put("StdPowerSource." + n + ".EventReceiverPort", receiverPort);
			
			// StdPowerSource.#.PowerSourceHostAddress
			inetAddress = (InetAddress)oldProps.get("StdPowerSource." + n + ".PowerSourceHostAddress");
			if (inetAddress != null) {
				pcns.setProperty("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(n - 1), inetAddress.getHostAddress());
			}
			
			// StdPowerSource.#.TurnOffUpsFlag
			Boolean turnOffUpsFlag = null;
			turnOffUpsFlag = (Boolean) oldProps.get("StdPowerSource." + n + ".TurnOffUpsFlag");
			if (turnOffUpsFlag != null) {
				// Every instance writes the same single turnOffUps key, so the last instance with
				// a non-null flag decides the final value.
				pcns.setProperty("Shutdown", "turnOffUps", turnOffUpsFlag);
			}
		}
		// PSAggregator.AggregateEventPort: an existing port is replaced by the group UDP port
		Integer port = (Integer) oldProps.get("PSAggregator.AggregateEventPort");
		// The aggregate port is written only when the old configuration already had one, and its
		// old value is never kept.
		if(port != null){					
			port= ConverterConstants.getGroupUdpPort(index);
			newProps.put("PSAggregator.AggregateEventPort", port);
		}
	

		
	}
	
	/**
	 * Converts the properties for single mode
	 * @param oldProps  The old PowerChute variables
	 * @param newProps  The new PCNS properties
	 */
	public static void convertSingleMode(Hashtable<String, Object> oldProps, Hashtable<String, Object> newProps,ConfigurationManager pcns,int index) {
		InetAddress inetAddress = null;
		
		// set the mode to single
		pcns.setProperty("NetworkManagementCard", "mode", "single");
		
		// StdPowerSource.EventReceiverPort
		newProps.put("StdPowerSource.EventReceiverPort", ConverterConstants.getGroupUdpPort(index));
				
		// StdPowerSource.PowerSourceHostAddress
		inetAddress = (InetAddress)oldProps.get("StdPowerSource.PowerSourceHostAddress");
		if (inetAddress != null) {
			// Single mode always uses the first NMC address slot, index 0.
			pcns.setProperty("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(0), inetAddress.getHostAddress());
		}
	}
	
}
