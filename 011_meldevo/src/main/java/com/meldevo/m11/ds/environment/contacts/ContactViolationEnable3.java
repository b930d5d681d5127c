package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class that enables detection of position violations on contact 3.
  *
  * @see         ContactViolationEnable3
  */
public class ContactViolationEnable3
{
    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "15";

    /**
     * The OID of the ContactViolationEnable3 Control.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
