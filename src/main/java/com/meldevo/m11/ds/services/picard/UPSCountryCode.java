/*
 * Holds integer codes for UPS input voltage settings, with kUnknown as zero, and an ObjectId whose
 * text is Group's id followed by ".23".
 */
package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

public class UPSCountryCode 
{
	private static final String kUniqueOid = "23";
	
	public static final ObjectId  
		kOid = new ObjectId(
			Group.kOid + 
			"." + 
			kUniqueOid);

    // Country Codes
	//
    public final static int kUnknown 			= 0; 
    public final static int k100VAC 			= 1;
    public final static int k120VAC 			= 2;
    public final static int k220230240VAC		= 3; 
    public final static int k208VAC 			= 4; 
    public final static int k200VAC 			= 5; 
}
