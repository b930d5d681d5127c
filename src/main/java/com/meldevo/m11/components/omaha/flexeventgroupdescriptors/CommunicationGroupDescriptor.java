package com.meldevo.m11.components.omaha.flexeventgroupdescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.components.omaha.formatters.EventGroupFormatter;
import com.meldevo.m11.ds.services.omaha.IFlexEventGroupDescriptor;

/**
 * The event group descriptor for Communication.
 */
public class CommunicationGroupDescriptor
	implements IFlexEventGroupDescriptor
{
	/**
	 * Return an IFormatter which provides the user centric name of the flex event group.
	 * 
	 * @return the formatter
	 * @see IFlexEventGroupDescriptor#getNameFormatter()
	 * 
	 */
	public IFormatter getNameFormatter()
	{
		IFormatter formatter;

		// The key is plural "Communications" although the class name is singular; it must match
		// FlexEventGroups.kCommunications.
		formatter = new EventGroupFormatter("Communications");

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
		// This id must stay equal to the formatter key above, or the group name lookup fails.
		return "Communications";
	}
}
