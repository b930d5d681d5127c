package com.meldevo.m11.ds.powersource.control;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   CONTROL GROUP
////////////////////////////////////////////////////////////////
/** 
 * CONTROL group identifier
 */
public class Group
{
	/** the oid of this group */
	public static final ObjectId kOid = new ObjectId ("3.1.10");
}
