package com.meldevo.pcns.configservice.validation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class Encryptor {
	private StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
	private static final Logger logger = LogManager.getLogger(Encryptor.class);
	
	/**
	 * Encryption and decryption both use this password, so text only decrypts with an Encryptor
	 * built from the same constant.
	 */
	public Encryptor(String Const) {
		//construct using the constant
		encryptor.setPassword(Const);
	}
	
	/**
	 *Function to get encrypted data
	 *Parameters: String Data
	 */
	public String getEncryptedValue(String Data){
		
		String encryptedValue = null;
		try{			
			encryptedValue = encryptor.encrypt(Data);
			}
			catch(Exception e)
			{
				logger.error(e);
			}

	return encryptedValue;
	}
	
	/**
	 *Function to get decrypted data
	 *Parameters: String Data
	 */
	public String getDecryptedValue(String Data){
		
		String decryptedValue = null;
		try{	
			decryptedValue = encryptor.decrypt(Data);
			}
			catch(Exception e)
			{
				// Failures such as a wrong password are logged and yield null, never an exception.
				logger.error(e);
			}

	return decryptedValue;
	}
	
}
