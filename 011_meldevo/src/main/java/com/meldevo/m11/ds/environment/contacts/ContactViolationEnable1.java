package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class that enables detection of position violations on contact 1.
  *
  * @see         ContactViolationEnable1
  */
public class ContactViolationEnable1
{
    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "13";

    /**
     * The OID of the ContactViolationEnable1 Control.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
