/*
 * Holds the result of UPSDateUIModel.getInstallationDate: the label/value row for one cartridge's
 * installation date and the hidden inputs that go with it.
 */
package com.meldevo.m11.components.http.servlet.helper;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class BatteryInstallationDateUIModel {
	private static Logger logger = Logger.getLogger(BatteryInstallationDateUIModel.class);

	private LabelValuePair batteryCartridgeInstallationDateLVP;
	/**
	 * Starts as an empty list so callers can add to getHiddenInputs() directly without calling the
	 * setter.
	 */
	private ArrayList<InputValue> hiddenInputs = new ArrayList<InputValue>();
	
	public LabelValuePair getBatteryCartridgeInstallationDateLVP() {
		return batteryCartridgeInstallationDateLVP;
	}
	public ArrayList<InputValue> getHiddenInputs() {
		return hiddenInputs;
	}
	
	public void setBatteryCartridgeInstallationDateLVP(LabelValuePair batteryCartridgeInstallationDateLVP) {
		this.batteryCartridgeInstallationDateLVP = batteryCartridgeInstallationDateLVP;
	}
	public void setHiddenInputs(ArrayList<InputValue> hiddenInputs) {
		this.hiddenInputs = hiddenInputs;
	}
}
