package com.meldevo.m11.ds.powersource.faultTolerance;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   FAULT TOLERANCE GROUP
////////////////////////////////////////////////////////////////
/** 
 * FAULT TOLERANCE group identifier
 */
public class Group
{
	/** the oid of this group */
	public static final ObjectId kOid = new ObjectId ("3.1.7");
}
