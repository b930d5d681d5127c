package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class for accessing the ConfirmEnvironmentCommLost Status.
  *
  * @see         ConfirmEnvironmentCommLost
  */
public class ConfirmEnvironmentCommLost
{
    /**
     * A unique OID created by appending this identifier to the OID of the Environment.Status.Group Status.
     */
    private static final String kUniqueOid = "3";

    /**
     * The OID of the ConfirmEnvironmentCommLost Status
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
