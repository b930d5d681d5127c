package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class that sets or returns what position a violation on contact 2 should be detected.
  *
  * @see         ContactViolationPosition2
  */
public class ContactViolationPosition2
{
    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "18";

    /**
     * The OID of the ContactViolationPosition2 Control.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
