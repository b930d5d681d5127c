/*
 * Gives each temperature probe reading, threshold and violation flag a fixed ObjectId. The
 * constructor builds each one from "3.2.3." plus the constant's suffix.
 */
package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

public enum Temperature {

	HiTempThresholdProbe1("1"),
	HiTempThresholdProbe2("2"),
	LowTempThresholdProbe1("3"),
	LowTempThresholdProbe2("4"),
	TempProbe1("5"),
	TempProbe2("6"),
	EnvironmentTemperature("7"),
	TempViolationProbe1("8"),
	TempViolationProbe2("9"),
	TempViolationEnableProbe1("10"),
	TempViolationEnableProbe2("11"),
	HiTempViolationProbe1("12"),
	HiTempViolationProbe2("13"),
	LowTempViolationProbe1("14"),
	LowTempViolationProbe2("15");
	
	private final static String GROUP = "3.2.3.";
	private final ObjectId objectId;
	
	private Temperature(String id) {
		this.objectId = new ObjectId(GROUP + id);
	}
	
	public ObjectId getObjectId(){
		return objectId;
	}
	
}
