package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class that returns whether a violation on contact 2 has been detected.
  *
  * @see         ContactViolation2
  */
public class ContactViolation2
{
    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "10";

    /**
     * The OID of the ContactViolation2 Status.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
