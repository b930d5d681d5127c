package com.meldevo.m11.ds.environment.contacts;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class for accessing the ContactFaults Status
  * This Status describes the states of the 4 contacts.
  *
  * @see         ContactFaults
  */
public class ContactFaults
{
    /**
     * The contact's map state is unknown.
     */
    public static final int kUnknown = 0;

    /**
     * The contact's map state is normal.
     */
    public static final int kNormal = 1;

    /**
     * The contact's map state is alarm.
     */
    public static final int kAlarm = 2;

    /**
     * The contact's map state is disabled.
     */
    public static final int kDisabled = 3;

    /**
     * A unique OID created by appending this identifier to the OID of the Contacts.Status.Group Status.
     */
    private static final String kUniqueOid = "26";
  
    /**
     * The OID of the ContactFaults Status
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
