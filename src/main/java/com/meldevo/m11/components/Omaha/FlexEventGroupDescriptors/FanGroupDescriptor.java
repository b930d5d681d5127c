/*
 * Describes the "Fan" event group: its id, plus a name formatter built from the same string.
 */
package com.meldevo.m11.components.Omaha.FlexEventGroupDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.components.omaha.formatters.EventGroupFormatter;
import com.meldevo.m11.ds.services.omaha.IFlexEventGroupDescriptor;

public class FanGroupDescriptor implements IFlexEventGroupDescriptor {

	public IFormatter getNameFormatter() {
		// Each call builds a new formatter instance.
		return new EventGroupFormatter("Fan");
	}

	public String getGroupId() {
		return "Fan";
	}

}
