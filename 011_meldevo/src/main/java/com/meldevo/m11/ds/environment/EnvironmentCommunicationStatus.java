package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

/**
  * The class for accessing the EnvironmentCommunicationStatus Status.
  *
  * @see         EnvironmentCommunicationStatus
  */
public class EnvironmentCommunicationStatus
{
    /**
     * The comm status is unknown.
     */
    public static final int kUnknown = 0;

    /**
     * There has been no communication since the last reboot.
     */
    public static final int kNoCommSinceLastReboot = 1;

    /**
     * Indicates that the environment probe is communicating.
     */
    public static final int kCommEstablished = 2;

    /**
     * Indicates that the environment probe has lost communications.
     */
    public static final int kCommLost = 3;

    /**
     * A unique OID created by appending this identifier to the OID of the Environment.Status.Group Status.
     */
    private static final String kUniqueOid = "2";

    /**
     * The OID of the EnvironmentCommunicationStatus Status
     * object.
     */
    public static final ObjectId kOid =
        new ObjectId(Group.kOid + "." + kUniqueOid);
}
