package com.meldevo.m11.ds.powersource.operatingStatus;

import com.meldevo.m11.arch.ObjectId;

/**
* A boolean variable indicating when Power source applied shutdown command is
* in "pending" state. When in the pending state, the power source will shutdown
* as soon as the last time and shutdown delays (refers
* powerSourceShutdownDelay) expire.
*/

public class PowerSourceTurnOffPending {

	/**
	 * Suffix "4". When this flag is set, shutdown follows once the delay at suffix "6" expires.
	 */
	private static final String kUniqueOid = "4";

	/** OID complete dotted format */
	public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
