package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class that sets or returns what position a violation on contact 3 should be detected.
  *
  * @see         ContactViolationPosition3
  */
public class ContactViolationPosition3
{
    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "19";

    /**
     * The OID of the ContactViolationPosition3 Control.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
