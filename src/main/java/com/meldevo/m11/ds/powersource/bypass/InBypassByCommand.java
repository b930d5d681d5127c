package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/** 
 * The UPS transfers to bypass. In the case of vertical products, 
 * this command is only for factory testing. 
 */
public class InBypassByCommand {   
    /**
     * Two-digit suffix. The full OID is the bypass Group OID, a dot, then "11", built as a string.
     */
    private static final String kUniqueOid = "11";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
