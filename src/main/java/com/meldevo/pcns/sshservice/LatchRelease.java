package com.meldevo.pcns.sshservice;

/**
 * Enum to identify the reason for a CountDownLatch
 * to have been dropped.
 */
public enum LatchRelease {
	/**
	 * SKIPPED marks an action not run because it already ran for its trigger; TIMEOUT marks one
	 * that exceeded its duration.
	 */
	COMPLETE,
	ERROR,
	SKIPPED,
	TIMEOUT
}
