package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * Setting this variable tells the power source to return from bypass mode
 */
public class ReturnFromBypass {
    /**
     * Counterpart of PutInBypass ("4"). This suffix is joined to the bypass Group OID.
     */
    private static final String kUniqueOid = "5";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
