package com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration;

import com.meldevo.m11.arch.ObjectId;

/**
 * Parent OID for the calibration events (the flex Calibration GROUP); each sibling appends its own suffix.
 */
public class Group
{
	/**
	 * Calibration parent, a sibling of self-test at 3.5.1.5.2.1.
	 */
	public static final ObjectId kOid = new ObjectId( "3.5.1.5.2.2" );
}
