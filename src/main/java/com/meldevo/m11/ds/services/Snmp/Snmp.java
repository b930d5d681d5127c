/*
 * Gives each of four settings its own object identifier, built once from a shared prefix.
 */
package com.meldevo.m11.ds.services.Snmp;

import com.meldevo.m11.arch.ObjectId;

public enum Snmp {

    Enabled("1"),
    TrapsEnabled("2"),
    MinimumReportsSeverity("3"),
    ConfigChange("4");

    private static final String GROUP = "3.4.233.";

    private final ObjectId objectId;

    private Snmp(String id) {
        // For example, ConfigChange gets "3.4.233." plus "4", which is 3.4.233.4.
        objectId = new ObjectId(GROUP + id);
    }

    public ObjectId getObjectId() {
        return objectId;
    }
}
