package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class that sets or returns what position a violation on contact 1 should be detected.
  *
  * @see         ContactViolationPosition1
  */
public class ContactViolationPosition1
{
    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "17";

    /**
     * The OID of the ContactViolationPosition1 Control.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
