package com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Siebel;

import com.meldevo.m11.arch.ObjectId;

/**
 * ObjectId for the Siebel Shutdown gateway server attribute.  
 * OID equals Group.kOid.GatewayServer.
 */
public class GatewayServer  
{
    
    /**
     * The unique ID (4) that will be appended to the Group OID to form the
     * OID for this class.
     */    	
    private static final String kUniqueOid = "4";

    /**
     * OID of the GatewayServer attribute in the SiebelShutdown object.
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
