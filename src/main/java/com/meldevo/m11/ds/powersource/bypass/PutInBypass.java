package com.meldevo.m11.ds.powersource.bypass;

import com.meldevo.m11.arch.ObjectId;

/**
 * Setting this variable tells the power source to get into bypass mode.
 * A UPS will refuse to put into bypass mode if either the input is invalid
 * or the synchronized mode is set to off
 */
public class PutInBypass {
    /**
     * Setting this OID asks for bypass, and ReturnFromBypass ("5") asks to leave it. They are
     * separate variables, not two values of one variable.
     */
    private static final String kUniqueOid = "4";
     
    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
