package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * Controls the output of the unit outletVoltage(3.1.2.3.2.3) information during normal operation. 
 * The output is always reported if the unit of power source is on battery or bypass. 
 * This variable applies to the UPS related to this powersource and is applicable for all 
 * configured DHCP profiles. 
 */
public class OutputVoltageReporting {
    /**
     * Suffix under the configuration group. Per the class comment, it controls reporting only
     * during normal operation.
     */
    private static final String kUniqueOid = "13";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
