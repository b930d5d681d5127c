/*
 * Holds two named int constants for trip-register conditions and has no behavior.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

public class Trip1Register {
	public static final int kEuFanFailure = 1;
	public static final int kInBypassDueToMissingBatteries = 5;
}
