package com.meldevo.m11.ds.powersource.dependentDevices;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   DEPENDENT DEVICES  GROUP
////////////////////////////////////////////////////////////////
/** 
 * DEPENDENT DEVICES  group identifier
 */
public class Group
{
	/** the oid of this group */
	public static final ObjectId kOid = new ObjectId ("3.1.12");
}
