package com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.SQL;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the SQL Shutdown password attribute.  
 * OID equals Group.kOid.Password.
 */
public class Password  
{
    
    /**
     * The unique ID (1) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "1";

    /**
     * OID of the Password attribute in the SQLShutdown object.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
