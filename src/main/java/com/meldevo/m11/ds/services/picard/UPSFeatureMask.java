/*
 * Defines flag values for UPS model families, plus an ObjectId whose text is Group's id followed
 * by ".22".
 */
package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

public class UPSFeatureMask 
{
	private static final String kUniqueOid = "22";
	
	public static final ObjectId  
		kOid = new ObjectId(
			Group.kOid + 
			"." + 
			kUniqueOid);

    // UPS Feature Mask Definitions
	//
    public final static int kUnknown 		= 0x00; 
    public final static int kBackUPS 		= 0x01;
    public final static int kMatrix			= 0x02;
    public final static int kBackUPSPro		= 0x04;
    public final static int kPowerStack		= 0x08;
   
    // Smart-UPS Feature Mask Definitions
    //
    public final static int kSmartUPS3G		= 0x10;
    public final static int kSmartUPS35G 		= 0x20;
    public final static int kSmartUPS420620 		= 0x40;
    public final static int kSmartUPS3GXL 		= 0x80;
    public final static int kSmartUPS36G 		= 0x100;

    // Smart-UPS Online Feature Mask Definitions
    //
    public final static int kSmartUPSOL 		= 0x200;
}
