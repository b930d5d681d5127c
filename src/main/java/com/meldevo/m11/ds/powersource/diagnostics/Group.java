package com.meldevo.m11.ds.powersource.diagnostics;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   DIAGNOSTICS GROUP
////////////////////////////////////////////////////////////////
/** 
 * DIAGNOSTICS group identifier
 */
public class Group
{
	/** the oid of this group */
	public static final ObjectId kOid = new ObjectId ("3.1.11");
}
