/*
 * Orders event descriptors by their formatted names, and treats a pair as equal when a name cannot
 * be produced.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.io.Serializable;
import java.util.Comparator;

public class FlexEventDescriptorComparator implements Comparator<IFlexEventDescriptor>, Serializable
{
	private static final long serialVersionUID = 7868128120209353420L;

	public int compare(IFlexEventDescriptor o1, IFlexEventDescriptor o2)
	{
		IFlexEventDescriptor first = o1;
		IFlexEventDescriptor second = o2;
		
		String firstName = null;
		String secondName = null;
		
		try {
			firstName = first.getNameFormatter().format(first);
			secondName = second.getNameFormatter().format(second);
		} catch (Exception e) {
			// Just move on...
		}
		
		// If formatting threw, or either name is null, the pair compares as 0.
		if ((firstName != null) && (secondName != null))
		{
			return firstName.compareTo(secondName);
		}
		
		return 0;
	}
	
	/**
	 * This two-argument overload does not override Object.equals; it is true exactly when compare
	 * returns 0.
	 */
	public boolean equals(IFlexEventDescriptor o1, IFlexEventDescriptor o2)
	{
		return (compare(o1,o2) == 0);
	}
}
