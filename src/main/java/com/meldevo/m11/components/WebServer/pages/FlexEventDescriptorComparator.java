/*
 * Orders flex event descriptors by the text that each descriptor's own name formatter produces.
 * Passing anything other than two descriptors throws IllegalArgumentException.
 */
package com.meldevo.m11.components.WebServer.pages;

import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import java.util.Comparator;

	class FlexEventDescriptorComparator implements Comparator
	{
		public int compare(Object one, Object two)
		{
			int compare = 0;
			if(one instanceof IFlexEventDescriptor && two instanceof IFlexEventDescriptor)
			{
				IFlexEventDescriptor lone = (IFlexEventDescriptor)one;
				IFlexEventDescriptor ltwo = (IFlexEventDescriptor)two;

				String nameOne = null;
				String nameTwo = null;

				// If either formatting call throws, the exception is discarded and that name stays
				// null.
				try {
				nameOne = lone.getNameFormatter().format(lone);
				nameTwo = ltwo.getNameFormatter().format(ltwo);
				} catch (Exception e){}

				// A null name leaves compare at 0, so the pair counts as equal. String.compareTo
				// is case-sensitive, so "Zed" sorts before "alpha".
				if(nameOne != null && nameTwo != null)
					compare = nameOne.compareTo(nameTwo);
			}
			else
			{
				throw new IllegalArgumentException("arg must be of type ListItem");
			}
			return compare;
		}

		    /**
		     * This two-argument overload does not override Object.equals. It reports whether
		     * compare finds the two names equal.
		     */
		    public boolean equals(Object obj1, Object obj2)
    {
        return compare(obj1,obj2) == 0;    
    }
	}
