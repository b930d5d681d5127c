/*
 * Holds one SNMPv3 user's settings: a name, an authentication and a privacy protocol choice with
 * their passphrases, and an access type taken from ApcSNMPv1User. A single name-matching lookup
 * turns each protocol choice into an SNMP4J security protocol OID. The trap sender reads those
 * OIDs and passphrases to build a USM user and to choose a security level.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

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

public class ApcSNMPv3User
{

	// Authentication Protocols
	public enum AuthProtocol { NONE, SHA1, MD5, SHA256, SHA512 }
	 
	// Privacy Protocols 
	public enum PrivProtocol { NONE, AES128, AES192, AES192EX, AES256, AES256EX, DES }
	
	private String theName;
	
	AuthProtocol auth; 
	String authPass;
	
	PrivProtocol priv;
	String privPass;
	
	private ApcSNMPv1User.AccessType theAccessType;

	public ApcSNMPv3User(String name,
	                     AuthProtocol authProt, String authPass,
	                     PrivProtocol privProt, String privPass,
	                     ApcSNMPv1User.AccessType accessType)
	{
		this.theName=name;
		
		this.auth=authProt;
		this.authPass=authPass;
		
		this.priv=privProt;
		this.privPass=privPass;
		
		this.theAccessType=accessType;
	}
	
	public String getName() {
		return theName;
	}
	
	public AuthProtocol getAuthProt() {
		return auth;
	}
	
	public OID getAuthOID() {
		// The lookup depends on the enum constant's name, so renaming a constant makes it return
		// null; a null auth field throws NullPointerException here.
		return getSecurityOID(auth.toString());
	}
	
	public String getAuthPass() {
		return authPass;
	}
	
	public PrivProtocol getPrivProt() {
		return priv;
	}
	
	public OID getPrivOID() {
		return getSecurityOID(priv.toString());
	}
	public String getPrivPass() {
		return privPass;
	}
	
	public ApcSNMPv1User.AccessType getAccessType() {
		return theAccessType;
	}
	
	/**
	 * Only passphrases that are set and non-empty are overwritten, so a null or empty one keeps
	 * its value and still shows that it was not configured; the change is permanent for this
	 * object.
	 */
	public void obfuscatePasswords(String replacementString)
	{
		// replace the authPass with the replacement string, also the priv pass.
		if (authPass != null && !authPass.isEmpty())
		{
			authPass = replacementString;
		}
		if (privPass != null && !privPass.isEmpty())
		{
			privPass = replacementString;
		}
	}
	
	/**
	 * Compares the upper-cased name with fixed strings in order and returns the matching SNMP4J
	 * protocol ID; for example, AES256EX gives PrivAES256With3DESKeyExtension.ID, and any other
	 * string, including NONE, gives null.
	 */
	private OID getSecurityOID(String snmpString)
	{
		if (snmpString.toUpperCase().equals("SHA1"))
		{
			return AuthSHA.ID;
		}
		if (snmpString.toUpperCase().equals("SHA256"))
		{
			return AuthHMAC192SHA256.ID;
		}
		if (snmpString.toUpperCase().equals("SHA512"))
		{
			return AuthHMAC384SHA512.ID;
		}
		if (snmpString.toUpperCase().equals("MD5"))
		{
			return AuthMD5.ID;
		}
		if (snmpString.toUpperCase().equals("AES128"))
		{
			return PrivAES128.ID;
		}
		if (snmpString.toUpperCase().equals("AES192"))
		{
			return PrivAES192.ID;
		}
		if (snmpString.toUpperCase().equals("AES256"))
		{
			return PrivAES256.ID;
		}
		if (snmpString.toUpperCase().equals("AES192EX"))
		{
			return PrivAES192With3DESKeyExtension.ID;
		}
		if (snmpString.toUpperCase().equals("AES256EX"))
		{
			return PrivAES256With3DESKeyExtension.ID;
		}
		if (snmpString.toUpperCase().equals("DES"))
		{
			return PrivDES.ID;
		}
		return null;
	}
	
}
