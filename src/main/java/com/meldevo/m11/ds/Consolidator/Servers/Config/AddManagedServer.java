package com.meldevo.m11.ds.Consolidator.Servers.Config;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class for accessing the AddManagedServer Control.
  *
  * @see         AddManagedServer
  */
public class AddManagedServer
{
    /**
     * A unique OID created by appending this identifier to the OID of the Servers.Config.Group Control.
     */
    private static final String kUniqueOid = "1";

    /**
     * The OID of the AddManagedServer Control
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
