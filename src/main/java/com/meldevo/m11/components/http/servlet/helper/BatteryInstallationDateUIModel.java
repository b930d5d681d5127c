/*
 * Holds a battery cartridge's installation-date label-value pair and its list of hidden inputs,
 * which are filled through the setters and read back through the getters.
 */
package com.meldevo.m11.components.http.servlet.helper;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatteryInstallationDateUIModel {

    private static Logger logger = LogManager.getLogger( BatteryInstallationDateUIModel.class );

	/**
	 * Stays null until the setter is called, so callers of the getter must handle null.
	 */
	private LabelValuePair batteryCartridgeInstallationDateLVP;
	/**
	 * Starts as an empty list, so the getter returns no null before any setter call.
	 */
	private ArrayList<InputValue> hiddenInputs = new ArrayList<InputValue>();
    
    public BatteryInstallationDateUIModel() {
    }
    
	/**
	 * @return the batteryCartridgeInstallationDateLVP
	 */
	public LabelValuePair getBatteryCartridgeInstallationDateLVP() {
		return batteryCartridgeInstallationDateLVP;
	}

	/**
	 * @return the hiddenInputs
	 */
	public ArrayList<InputValue> getHiddenInputs() {
		// Returns the stored list itself rather than a copy, so a caller's changes affect this
		// model.
		return hiddenInputs;
	}

	/**
	 * @param batteryCartridgeInstallationDateLVP the batteryCartridgeInstallationDateLVP to set
	 */
	public void setBatteryCartridgeInstallationDateLVP(
			LabelValuePair batteryCartridgeInstallationDateLVP) {
		this.batteryCartridgeInstallationDateLVP = batteryCartridgeInstallationDateLVP;
	}

	/**
	 * @param hiddenInputs the hiddenInputs to set
	 */
	public void setHiddenInputs(ArrayList<InputValue> hiddenInputs) {
		this.hiddenInputs = hiddenInputs;
	}
    
}
