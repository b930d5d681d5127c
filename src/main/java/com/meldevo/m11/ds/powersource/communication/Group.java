package com.meldevo.m11.ds.powersource.communication;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   PSC GROUP
////////////////////////////////////////////////////////////////
/** 
 * PSC group identifier
 */
public class Group
{
	/** the oid of this group */
	public static final ObjectId kOid = new ObjectId ("3.1.2");
}
