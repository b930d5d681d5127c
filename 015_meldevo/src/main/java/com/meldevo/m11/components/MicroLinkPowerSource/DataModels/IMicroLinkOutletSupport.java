package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects.IUsageData;

/**
 * IMicroLinkOutletSupport.java Provides Outlet support to a MicroLink device.
 */
public interface IMicroLinkOutletSupport {
	
	/**
	 * Get the {@link IUsageData} to stay turned off duration
	 * 
	 * @return {@link IUsageData} stay off Delay
	 */
	public IUsageData getStayOffDelay();

	/**
	 * Get the {@link IUsageData} to turn off duration
	 * 
	 * @return {@link IUsageData} turn off Delay
	 */
	public IUsageData getTurnOffDelay();
	
	/**
	 * Get the {@link IUsageData} to turn on duration
	 * 
	 * @return {@link IUsageData} turn on Delay
	 */
	public IUsageData getTurnOnDelay();
}
