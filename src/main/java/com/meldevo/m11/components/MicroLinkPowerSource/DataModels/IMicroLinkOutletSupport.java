package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;

/*
 * interface requirements for a MicroLink-based device's data model
 */

public interface IMicroLinkOutletSupport
{
	// read-only accessors
	IUsageData getTurnOnDelay();
	/**
	 * Read-only delay accessors that hand back raw usage data, with no conversion.
	 */
	IUsageData getTurnOffDelay();
	IUsageData getStayOffDelay();
}
