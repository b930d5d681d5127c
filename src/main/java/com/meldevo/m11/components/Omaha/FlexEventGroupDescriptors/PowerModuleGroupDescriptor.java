/*
 * Describes the "PowerModule" event group: its id, plus a name formatter built from the same
 * string.
 */
package com.meldevo.m11.components.Omaha.FlexEventGroupDescriptors;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.components.omaha.formatters.EventGroupFormatter;
import com.meldevo.m11.ds.services.omaha.IFlexEventGroupDescriptor;

public class PowerModuleGroupDescriptor implements IFlexEventGroupDescriptor {

	public IFormatter getNameFormatter() {
		return new EventGroupFormatter("PowerModule");
	}

	public String getGroupId() {
		// Same literal that getNameFormatter passes to its formatter.
		return "PowerModule";
	}

}
