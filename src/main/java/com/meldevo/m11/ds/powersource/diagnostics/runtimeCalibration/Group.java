package com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration;

import com.meldevo.m11.arch.ObjectId;

////////////////////////////////////////////////////////////////
//   RUNTIME CALIBRATION GROUP
////////////////////////////////////////////////////////////////
/** 
 * RUNTIME CALIBRATION group identifier
 */
public class Group
{
	/** the oid of this group */
	public static final ObjectId kOid = new ObjectId ("3.1.11.2");
}
