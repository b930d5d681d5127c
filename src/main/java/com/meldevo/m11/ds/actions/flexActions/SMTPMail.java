package com.meldevo.m11.ds.actions.flexActions;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class for accessing the SMTPMail Control; a unique oid attached to the group OID.
  *
  * @see         SMTPMail
  */
public class SMTPMail
{
    /**
     * A unique OID created by appending this identifier to the OID of the flexActions.Group Control.
     */
    private static final String kUniqueOid = "5";

    /**
     * The OID of the SMTPMail Control
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
