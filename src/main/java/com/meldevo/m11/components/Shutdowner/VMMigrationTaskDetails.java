/*
 * Holds a vim25 Task together with a VirtualMachine and a destination HostSystem in public fields
 * set by the constructor, so one object carries all three.
 */
package com.meldevo.m11.components.Shutdowner;

import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

public class VMMigrationTaskDetails
{

	public Task theTask;
	public VirtualMachine theVM;
	public HostSystem theDestination;

	public VMMigrationTaskDetails(Task pTask, VirtualMachine pVM,
			HostSystem pDestination)
	{
		theTask = pTask;
		theVM = pVM;
		theDestination = pDestination;
	}

}
