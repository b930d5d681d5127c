/*
 * Holds one started migration task with its VM and destination host, so the waiting loop can name
 * both when it logs success or failure.
 */
package com.meldevo.m11.components.shutdowner.vmware.vmmigration;

import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

public class VMMigrationTaskDetails {

    public Task theTask;
    public VirtualMachine theVM;
    public HostSystem theDestination;

    public VMMigrationTaskDetails(Task theTask, VirtualMachine theVM, HostSystem theDestination){
        this.theTask = theTask;
        this.theVM = theVM;
        this.theDestination = theDestination;
    }
}
