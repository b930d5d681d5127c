package com.meldevo.m11.ds.Consolidator.SmartEvents;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class for accessing the ConfirmExtendedOvervoltage Status.
  *
  * @see         ConfirmExtendedOvervoltage
  */
public class ConfirmExtendedOvervoltage
{
    /**
     * A unique OID created by appending this identifier to the OID of the SmartEvents.Status.Group Status.
     */
    private static final String kUniqueOid = "2";

    /**
     * The OID of the ConfirmExtendedOvervoltage Status
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
