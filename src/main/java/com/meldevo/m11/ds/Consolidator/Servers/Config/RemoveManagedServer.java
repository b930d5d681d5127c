package com.meldevo.m11.ds.Consolidator.Servers.Config;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class for accessing the RemoveManagedServer Control.
  *
  * @see         RemoveManagedServer
  */
public class RemoveManagedServer
{
    /**
     * A unique OID created by appending this identifier to the OID of the Servers.Config.Group Control.
     */
    private static final String kUniqueOid = "2";

    /**
     * The OID of the RemoveManagedServer Control
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
