package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.components.WebServer.model.VMPriority;
import com.meldevo.m11.components.WebServer.util.virtualization.Nutanix.NutanixUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VMPrioritizationUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualizationUtils;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shuts down the VMs of one priority on one host, then waits until interrupted.
 */
public class vmShutdownRunnable implements Runnable {
	
	private static final Logger logger = LogManager.getLogger(vmShutdownRunnable.class);
	
	private ExecuteSupportedVirtualizationFeatures parent;
	private VMPriority thisPriority;
	private HostSystem hostSystemValue;
	
	vmShutdownRunnable(HostSystem hostSystemValue,
						ExecuteSupportedVirtualizationFeatures parent,
						VMPriority priority) {
		
		logger.debug("vmShutdownRunnable() - priority: {}", priority);
		
		this.parent = parent;
		this.thisPriority = priority;
		this.hostSystemValue = hostSystemValue;
	}

	@Override
	public void run() {
		
		logger.debug("run() - priority: {}", thisPriority);
        
		try {
	        // if host in Maintenance Mode, don't try shutdown the VMs
			if (hostSystemValue.getRuntime().isInMaintenanceMode()) {
				// A host in maintenance mode or powered off skips shutdown, but the thread still
				// waits, so the priority's duration is used up.
				logger.debug("run() - no shutdown required, host: {} in Maintenance Mode; waiting duration anyway" , hostSystemValue.getName());
			} else if (VMWareUtils.checkIfHostIsPoweredOn(hostSystemValue)) {
	
				try {
				
					// first try shutdown guest vm's using vCenter
		            VirtualMachine[] criticalVMList = hostSystemValue.getVms();
		            
		            // filter the list, remove non-priority VMs
		            List<VirtualMachine> priorityVMList = 
		            			VMPrioritizationUtils.filterVMsByPriority(criticalVMList, thisPriority);
		        	
		        	// if Nutanix, then also remove special VMs
		        	if(VirtualizationUtils.isNutanixESXi()) {
		        		// On a Nutanix ESXi setup special VMs are removed so they are not shut
		        		// down here.
		        		priorityVMList = NutanixUtils.filterOutNutanixSpecialVms(priorityVMList);
		    		}
		        			
					// shutdown the guest vm's on this Host that were assigned to this thread
		        	if (parent.executeGuestVMShutdown(priorityVMList, false, thisPriority) == 1) {
		        		
		        		// A return value of 1 is reported to the parent as a timeout during VM
		        		// shutdown for this priority.
		        		parent.setTimeoutDuringVMShutdown(thisPriority);
		        	}
					
		        } catch (Exception e) {
		        	
		        	// Any failure going through vCenter falls back to the ESXi host's own VM list,
		        	// unless the thread was interrupted.
		        	logger.debug("run() - Exception: " + e);
		        	
		        	// try shutdown via ESXi host if wasn't interrupted
		        	if (!Thread.currentThread().isInterrupted()) {
			        	logger.debug("run() - try shutdown via ESXi host instead");
			        	
			        	// get vm list from ESXi host
			        	VirtualMachine[] criticalVMList = parent.getVMsForShutdownViaESXiHost(false);
			        	
			        	List<VirtualMachine> virtualMachines = VMPrioritizationUtils.filterVMsByPriority(
			        											criticalVMList, thisPriority);
	        			try {
							if (parent.executeGuestVMShutdown(virtualMachines, false, thisPriority) == 1) {
								
								parent.setTimeoutDuringVMShutdown(thisPriority);
							}
						} catch (RemoteException e1) {
							logger.error("run() - RemoteException shutting down via ESXi host", e1);
						}
		        	}
		        }
		            
			} else {
				// the host is powered off
				logger.warn("run() - no shutdown required, host: {} powered off; waiting duration anyway", hostSystemValue.getName());
			}
		} catch (Exception ex) {
			logger.error("run() - Exception: ", ex);
		}
		
		// Keeps the thread alive until interrupted; polled every 500 ms.
		try {
			// we don't want this thread to end till it is interrupted
			
			logger.debug("run() - wait for thread to be interrupted");
			// wait till interrupted
			while(!Thread.currentThread().isInterrupted()) {
				Thread.sleep(500);
			}
			logger.debug("run() - shutdown thread interrupted");
			
		} catch (InterruptedException e) {}
	}
}
