package com.meldevo.datamodel;

import java.util.ArrayList;

//
// Interface to the user interface (display, audible alarm) of an UPS.
// Its callers are the web pages and the SNMP translators.
//
public interface IUserInterfaceSystem {

	public abstract String getSelectedAudibleAlarmSettingValueName() throws DataModelException;
	public abstract Integer getSelectedAudibleAlarmSetting() throws DataModelException;
	public abstract Integer getUserInterfaceStatus() throws DataModelException;
	/**
	 * Raw ArrayList of the names that setAudibleAlarmSettingByValueName takes.
	 */
	public abstract ArrayList getAudibleAlarmSettingValueNames() throws DataModelException;
	public abstract void setAudibleAlarmSettingByValueName(String aValueName) throws DataModelException;
	public abstract boolean getMenuReadOnlyPermanentSetting() throws DataModelException;
	public abstract void toggleMenuReadOnlyPermanentSetting() throws DataModelException;
	public abstract void setAlarmAcknowledged() throws DataModelException;
	/**
	 * The only member besides no other declares no DataModelException; it reports through its
	 * boolean result.
	 */
	public abstract boolean startShortAlarmTest();
	public abstract void toggleAudibleAlarmSetting() throws DataModelException;
}
