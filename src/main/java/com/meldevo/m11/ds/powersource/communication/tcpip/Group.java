package com.meldevo.m11.ds.powersource.communication.tcpip;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   TCPIP GROUP
////////////////////////////////////////////////////////////////
/** 
 * TCPIP group identifier
 */
public class Group
{
	/** the oid of this group */
	public static final ObjectId kOid = new ObjectId ("3.1.2.4");
}
