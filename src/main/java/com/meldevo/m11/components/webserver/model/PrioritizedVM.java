/*
 * Adds a priority, defaulting to NONE, to a VM and orders VMs by name alone.
 */
package com.meldevo.m11.components.webserver.model;

public class PrioritizedVM extends VM implements Comparable<PrioritizedVM>
{
	private VMPriority priority = VMPriority.NONE;

	public PrioritizedVM()
	{
		super();
	}

	public VMPriority getPriority()
	{
		return priority;
	}

	public void setPriority(VMPriority priority)
	{
		this.priority = priority;
	}

	@Override
	public int compareTo(PrioritizedVM o)
	{
		int result = String.CASE_INSENSITIVE_ORDER.compare(getVMName(), 
				o.getVMName());
		
		// Case-insensitive order comes first, with case-sensitive order breaking ties so "vm" and
		// "VM" don't compare equal; priority never affects ordering.
		if (result == 0)
		{
			result = (this.getVMName()).compareTo(o.getVMName());
		}
		
		return result;
	}
}
