package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class for accessing the ContactPositions Status
  * This Status describes the states of the 4 contacts.
  *
  * @see         ContactPositions
  */
public class ContactPositions
{
    /**
     * The contact's map IO is unknown.
     */
    public static final int kUnknown = 0;

    /**
     * The contact is in the alarm position.
     */
    public static final int kAlarm = 1;

    /**
     * The contact is in the normal position.
     */
    public static final int kNormal = 2;

    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "25";
  
    /**
     * The OID of the ContactPositions Status
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);

}
