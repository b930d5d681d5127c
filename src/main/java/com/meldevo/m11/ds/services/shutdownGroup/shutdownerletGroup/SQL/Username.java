package com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.SQL;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the SQL Shutdown username attribute.  
 * OID equals Group.kOid.Username.
 */
public class Username  
{
    
    /**
     * The unique ID (2) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "2";

    /**
     * OID of the Username attribute in the SQLShutdown object.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
