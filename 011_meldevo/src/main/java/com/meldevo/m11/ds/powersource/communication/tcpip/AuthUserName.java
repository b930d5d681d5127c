package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

/**
 * This variable contains the authentication user name that is used for encrypted
 * communication. (TLS). This variable is valid only if the device interface type is set to TCPIP.
 */
public class AuthUserName {
    /**
     * Suffix under the tcpip Group OID. Per PasswordPhrase's comment, it is used together with
     * PasswordPhrase ("7").
     */
    private static final String kUniqueOid = "3";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
