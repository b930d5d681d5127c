package com.meldevo.m11.ds.powersource.diagnostics.selfTest;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   SELFTEST GROUP
////////////////////////////////////////////////////////////////
/** 
 * SELFTEST group identifier
 */
public class Group
{
	/** the oid of this group */
	public static final ObjectId kOid = new ObjectId ("3.1.11.1");
}
