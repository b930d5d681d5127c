/*
 * Gives each humidity probe reading, threshold and violation flag a fixed ObjectId. The
 * constructor builds each one from "3.2.2." plus the constant's suffix, and getObjectId returns
 * that stored instance.
 */
package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

public enum Humidity {

	HiHumidityThresholdProbe1("1"),
	HiHumidityThresholdProbe2("2"),
	HumidityProbe1("3"),
	HumidityProbe2("4"),
	EnvironmentHumidity("5"),
	HumidityViolationProbe1("6"),
	HumidityViolationProbe2("7"),
	LowHumidityThresholdProbe1("8"),
	LowHumidityThresholdProbe2("9"),
	HumidityViolationEnableProbe1("10"),
	HumidityViolationEnableProbe2("11"),
	HiHumidityViolationProbe1("12"),
	HiHumidityViolationProbe2("13"),
	LowHumidityViolationProbe1("14"),
	LowHumidityViolationProbe2("15");
	
	private final static String GROUP = "3.2.2.";
	private final ObjectId objectId;
	
	private Humidity(String id) {
		this.objectId = new ObjectId(GROUP + id);
	}
	
	public ObjectId getObjectId(){
		return objectId;
	}
	
}
