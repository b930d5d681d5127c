/*
 * Holds one SNMPv3 user's name, authentication and privacy protocols with their passwords, and
 * access type, all set once by the constructor. getAuthOID and getPrivOID pass the chosen enum
 * constant's name through getSecurityOID to get the matching SNMP4J security protocol OID.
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

/**
 * The dumb POJO for all the SNMP user parameters
 */
public class ApcSNMPv3User
{
    private String theName;
    
    /**
     * @return the theName
     */
    public String getName()
    {
        return theName;
    }

    /**
     * Constant names double as lookup keys in getSecurityOID, so renaming one changes which OID it
     * maps to; NONE has no entry there.
     */
    public enum AuthProtocol { NONE,SHA1,MD5,SHA256,SHA512 };
    AuthProtocol auth;
    String authPass;
    
    /**
     * @return the authProt
     */
    public AuthProtocol getAuthProt()
    {
        return auth;
    }
    /**
     * For example, SHA256 gives AuthHMAC192SHA256.ID, while NONE gives null.
     */
    public OID getAuthOID()
    {
        return getSecurityOID(auth.toString());
    }
    /**
     * @return the authPass
     */
    public String getAuthPass()
    {
        return authPass;
    }

    /**
     * The EX variants select SNMP4J's nonstandard AES with 3DES key extension instead of plain AES
     * of the same key size.
     */
    public enum PrivProtocol { NONE, AES128,AES192,AES192EX,AES256,AES256EX,DES };
    PrivProtocol priv;
    String privPass;
    
    /**
     * @return the privProt
     */
    public PrivProtocol getPrivProt()
    {
        return priv;
    }
    
    /**
     * Gives null for NONE, since getSecurityOID has no branch for it.
     */
    public OID getPrivOID()
    {
        return getSecurityOID(priv.toString());
    }

    /**
     * @return the privPass
     */
    public String getPrivPass()
    {
        return privPass;
    }

    /**
     * @return the accessType
     */
    public ApcSNMPv1User.AccessType getAccessType()
    {
        return theAccessType;
    }

    private ApcSNMPv1User.AccessType theAccessType;

    /**
     * Arguments are stored as given; no checks or mapping happen here, only later in the OID
     * getters.
     */
    public ApcSNMPv3User( final String name,  AuthProtocol authProt, String authPassword,  PrivProtocol privProt, String privPassword , final ApcSNMPv1User.AccessType accessType)
    {
        theName = name;
        auth = authProt;
        authPass = authPassword;
        priv = privProt; 
        privPass = privPassword;
        theAccessType = accessType;
    }
    
    /**
     * Upper-cases the name and checks authentication names before privacy names, so one method
     * serves both enums. For example, "aes128" gives PrivAES128.ID, and any name without a branch,
     * including NONE, gives null.
     */
    private OID getSecurityOID( final String aName)
    {
        // Map the protocol name to its security protocol OID
        if ( aName.toUpperCase().equals("SHA1"))
        {
            return AuthSHA.ID;
        }
        else if ( aName.toUpperCase().equals("SHA256"))
        {
            return AuthHMAC192SHA256.ID;
        }
        else if ( aName.toUpperCase().equals("SHA512"))
        {
            return AuthHMAC384SHA512.ID;
        }
        else if ( aName.toUpperCase().equals("MD5"))
        {
            return AuthMD5.ID;
        }
        else if ( aName.toUpperCase().equals("AES128"))
        {
            return PrivAES128.ID;
        }
        else if ( aName.toUpperCase().equals("AES192"))
        {
            return PrivAES192.ID;
        }
        else if ( aName.toUpperCase().equals("AES256"))
        {
            return PrivAES256.ID;
        }
        else if ( aName.toUpperCase().equals("AES192EX"))
        {
            return PrivAES192With3DESKeyExtension.ID;
        }
        else if ( aName.toUpperCase().equals("AES256EX"))
        {
            return PrivAES256With3DESKeyExtension.ID;
        }
        else if ( aName.toUpperCase().equals("DES"))
        {
            return PrivDES.ID;
        }
        

        
        return null;
    }

}
