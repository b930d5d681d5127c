package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class for accessing the EnvironmentFirmwareRevision Status.
  *
  * @see         EnvironmentFirmwareRevision
  */
public class EnvironmentFirmwareRevision
{
    /**
     * A unique OID created by appending this identifier to the OID of the Environment.Status.Group Status.
     */
    private static final String kUniqueOid = "1";

    /**
     * The OID of the EnvironmentFirmwareRevision Status
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
