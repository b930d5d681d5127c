/*
 * Holds one SNMPv3 user record: a name, an access level, and the authentication and privacy
 * protocols with their passphrases. getAuthOID and getPrivOID turn the chosen enum constants into
 * SNMP4J security protocol OIDs through one shared name lookup in getSecurityOID.
 */
package com.meldevo.pcns.snmp.utils;

import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.OID;

/**
 * Represents an SNMPv3 user profile/record for SNMP agent.
 * 
 *
 */
public class ApcSNMPv3User {
	
	private String theName;
	private ApcSNMPv1User.AccessType theAccessType;
	/**
	 * These four fields are package-private, so classes in the same package can read them without
	 * the getters.
	 */
	AuthProtocol auth;
	String authPass;
	PrivProtocol priv;
	String privPass;
	
		
	/**
	 * getSecurityOID matches these constant names as strings through toString, so renaming a
	 * constant changes which OID it maps to.
	 */
	public enum AuthProtocol {
		NONE,
		SHA1,
		MD5,
		SHA256,
		SHA512;
	}

	
	public enum PrivProtocol {
		NONE,
		AES128,
		AES192,
		AES192EX,
		AES256, 
		AES256EX,
		DES;
	}
	
	/**
	 * @param name of user
	 * @param authProt protocol
	 * @param authPass for authentication
	 * @param privProt protocol
	 * @param privPass for privacy
	 * @param type access levels
	 */
	public ApcSNMPv3User(String name, AuthProtocol authProt, String authPass, PrivProtocol privProt, String privPass, ApcSNMPv1User.AccessType type) {
		this.theName = name;
		this.auth = authProt;
		this.authPass = authPass;
		this.priv = privProt;
		this.privPass = privPass;
		this.theAccessType = type;
	}
	
	public String getName() {
		return theName;
	}
	
	public AuthProtocol getAuthProt(){
		return this.auth;
	}

	/**
	 * NONE matches no branch in getSecurityOID, so this returns null for NONE; a null auth field
	 * throws NullPointerException here.
	 */
	public OID getAuthOID(){
		return getSecurityOID(this.auth.toString());
	}

	public String getAuthPass() {
		return authPass;
	}

	public PrivProtocol getPrivProt(){
		return this.priv;
	}

	public OID getPrivOID(){
		return getSecurityOID(this.priv.toString());
	}

	public String getPrivPass() {
		return privPass;
	}

	public ApcSNMPv1User.AccessType getAccessType() {
		return theAccessType;
	}

	/**
	 * Compares the upper-cased name against each known name in turn and returns the first match;
	 * for example "AES192" gives PrivAES192.ID, while "NONE" or any unknown name gives null.
	 */
	private OID getSecurityOID(String protocolName) {
		if (protocolName.toUpperCase().equals("SHA1"))
			return AuthSHA.ID;
		
		if (protocolName.toUpperCase().equals("SHA256"))
			return AuthHMAC192SHA256.ID;

		if (protocolName.toUpperCase().equals("SHA512"))
			return AuthHMAC384SHA512.ID;
				
		if (protocolName.toUpperCase().equals("MD5"))
			return AuthMD5.ID;

		if (protocolName.toUpperCase().equals("AES128"))
			return PrivAES128.ID;

		if (protocolName.toUpperCase().equals("AES192"))
			return PrivAES192.ID;

		if (protocolName.toUpperCase().equals("AES256"))
			return PrivAES256.ID;
				
		// The EX constants map to SNMP4J's nonstandard 3DES key-extension classes, not to plain
		// AES192 or AES256.
		if (protocolName.toUpperCase().equals("AES192EX"))
			return PrivAES192With3DESKeyExtension.ID;
		
		if (protocolName.toUpperCase().equals("AES256EX"))
			return PrivAES256With3DESKeyExtension.ID;
		
		if (protocolName.toUpperCase().equals("DES"))
			return PrivDES.ID;
		
		return null;
	}
	
}
