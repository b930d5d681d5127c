package com.meldevo.m11.ds.services.http;

import com.meldevo.m11.arch.ObjectId;

/*
// Notes:
// This class associates an ObjectId with a group of ObjectId’s.
*/
public class PortNumber
{
    private static final String kUniqueOid = "1";
    /**
     * Builds this OID as a child of Group's OID, suffixed with "1".
     */
    public  static final ObjectId kOid = new ObjectId(Group.kOid+"."+kUniqueOid);
}
