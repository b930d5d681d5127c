package com.meldevo.m11.components.omaha.flexeventgroupdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.components.omaha.formatters.EventGroupFormatter;
import com.meldevo.m11.ds.services.omaha.IFlexEventGroupDescriptor;

/**
 * The event group descriptor for Battery.
 */
public class BatteryGroupDescriptor
	implements IFlexEventGroupDescriptor
{
	/**
	 * Return an IFormatter which provides the user centric name of the flex event group.
	 * 
	 * @return the formatter
	 * @see IFlexEventGroupDescriptor#getNameFormatter()
	 */
	public IFormatter getNameFormatter()
	{
		IFormatter formatter;

		// The same string is both the formatter's resource key and the group id, so changing one
		// without the other breaks the name lookup.
		formatter = new EventGroupFormatter("Battery");

		return formatter;
	}

	/**
	 * Return the group id
	 * 
	 * @return the group id
	 * @see IFlexEventGroupDescriptor#getGroupId()
	 */
	public String getGroupId()
	{
		// This id must stay equal to FlexEventGroups.kBattery and to the key passed to the
		// formatter above.
		return "Battery";
	}
}
