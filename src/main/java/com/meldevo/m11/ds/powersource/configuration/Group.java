package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   CONFIGURATION GROUP
////////////////////////////////////////////////////////////////
/** 
 * CONFIGURATION group identifier
 */
public class Group
{
	/** the oid of this group */
	public static final ObjectId kOid = new ObjectId ("3.1.9");
}
