package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class that enables detection of position violations on contact 2.
  *
  * @see         ContactViolationEnable2
  */
public class ContactViolationEnable2
{
    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "14";

    /**
     * The OID of the ContactViolationEnable2 Control.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
