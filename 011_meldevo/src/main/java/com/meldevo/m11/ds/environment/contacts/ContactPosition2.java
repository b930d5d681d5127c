package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class that returns the state of contact 2.
  *
  * @see         ContactPosition2
  */
public class ContactPosition2
{
    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "6";

    /**
     * The OID of the ContactPosition2 Status.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
