package com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Siebel;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the Siebel Shutdown enterprise server attribute.  
 * OID equals Group.kOid.EnterpriseServer.
 */
public class EnterpriseServer  
{
    
    /**
     * The unique ID (3) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "3";

    /**
     * OID of the EnterpriseServer attribute in the SiebelShutdown object.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
