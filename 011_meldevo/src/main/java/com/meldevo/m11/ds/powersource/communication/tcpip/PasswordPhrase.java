package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable contains the authentication password that is used for encrypted communication
 * (TLS). You have to set UserName and PasswordPhrase to enable the encrypted communication.
 * This variable is valid only if the device interface type is set to TCPIP.
 */
public class PasswordPhrase {
    /**
     * Suffix under the tcpip Group OID. Per the class comment, it works together with AuthUserName
     * ("3").
     */
    private static final String kUniqueOid = "7";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
