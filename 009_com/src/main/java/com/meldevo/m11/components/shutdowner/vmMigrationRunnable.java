/*
 * Migrates each powered-on VM in the list to the first target host that no critical shutdown timer
 * lists and that passes a provisioning check, then waits for those migrations and reports counts
 * to the parent. All migration tasks are started before any is awaited. An interrupt either before
 * a VM is handled or during a task wait records a timeout for this priority instead of a result.
 * Afterwards the thread idles until it is interrupted, so its owner decides when it ends.
 */
package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.components.WebServer.model.VMPriority;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareUtils;
import com.vmware.vim25.ArrayOfCheckResult;
import com.vmware.vim25.CheckResult;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VirtualMachineMovePriority;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class vmMigrationRunnable implements Runnable {
	
	private static final Logger logger = LogManager.getLogger(vmMigrationRunnable.class);
	
	/**
	 * May be null, in which case nothing is migrated, no result or timeout is recorded, and the
	 * thread goes straight to idling.
	 */
	List<VirtualMachine> virtualMachines;
	/**
	 * Iteration order of this set decides which healthy host a VM tries first.
	 */
	Set<HostSystem> targetHostList;
	Boolean isCustomTargetHostsEnabled;
	ServiceInstance serviceInstance;
	ExecuteSupportedVirtualizationFeatures parent;
	/**
	 * Shared shutdown state; its critical timer map is locked while it is scanned for hosts going
	 * down.
	 */
	private ShutdownState theState;
	/**
	 * Used only to tag the timeout record and log lines.
	 */
	private VMPriority thisPriority;
	
	vmMigrationRunnable(
			List<VirtualMachine> virtualMachines, 
			Set<HostSystem> targetHostList, 
			Boolean isCustomTargetHostsEnabled, 
			ServiceInstance serviceInstance,
			ShutdownState theState, 
			ExecuteSupportedVirtualizationFeatures parent,
			VMPriority priority) {
		
		this.virtualMachines = virtualMachines;
		this.targetHostList = targetHostList;
		this.isCustomTargetHostsEnabled = isCustomTargetHostsEnabled;
		this.serviceInstance = serviceInstance;
		this.theState = theState; 				
		this.parent = parent;
		this.thisPriority = priority;
	}
	
	@Override
	public void run() {
		logger.debug("run() - start, priority: {}", thisPriority);
		
	    Iterator<VirtualMachine> iter = null;
	    // Powered-on counts every VM that was attempted, even one that found no usable host. So 3
	    // powered on, 1 migrated and 1 failed means one VM never had a task started.
	    int totalVMSMigrated = 0, totalVMSFailed = 0, totalVMSPoweredOn = 0;
	    
		try {
			if (virtualMachines == null) {
				logger.debug("run() - no VMs to migrate");
			} else {
			
			Vector<VMMigrationTaskDetails> MigrationTaskList = new Vector<>();
			HostSystem healthyHost = null;
	            
	        // find some critical VMs
			iter = virtualMachines.iterator();
			while (iter.hasNext()) {
				
				ManagedEntity managedEntity = iter.next();
				
				// Checked once per VM before any work on it. On interrupt the remaining VMs are
				// logged as skipped, and the method returns without recording a result or idling.
				if (Thread.currentThread().isInterrupted()) {
					
					parent.recordMigrationTimeout(this.thisPriority);
					
					logger.error("run() - VM migration timeout");
					
					if (iter != null) {
						while (iter.hasNext()) {
							VirtualMachine vm = iter.next();
							
			            	logger.error("run() - timeout, skipped migration of VM: {}", vm.getName());
						}
						
					}

					return;
				}
				
				if (managedEntity instanceof VirtualMachine) {
					
					VirtualMachine criticalVirtualMachine = (VirtualMachine) managedEntity;
					 
					if (VMWareUtils.checkIfVMIsPoweredOn(criticalVirtualMachine)) {
						
						totalVMSPoweredOn++;
						logger.debug("run() - attempting to migrate powered on VM: {}", criticalVirtualMachine.getName());
						
						// check that target Host(s) not going down
						for (HostSystem targetHost : targetHostList) {
							// Set to the candidate and cleared if any timer lists the host's name,
							// so one matching timer is enough to reject it.
							healthyHost = targetHost;
		                    
		                    // Locking the map returned by the state keeps the scan consistent with
		                    // other threads that lock the same object.
		                    synchronized (theState.getCriticalShutdownTimers()) {
		                    	for (ShutdownTimer t : theState.getCriticalShutdownTimers().values()) {
		                    		
		                    			// A target host is taken as healthy only if no timer
		                    			// lists it.
		                    			if (t.getHostsToShutdown().containsKey(targetHost.getName())) {
		                    				// this critical target Host is going down
		                    				healthyHost = null;
		                    			}
				    					
		                    		}
		                    	}
		                        
							// healthyHost is reset for each target host, so only the host just
							// checked is used here.
							if (healthyHost != null) {
								
								logger.debug("run() - checking VM migration to target Host: {}", healthyHost.getName());
								
								// Target resource pool for the virtual machine
						        ResourcePool resourcePool = null;
						        
						        // if custom (non-critical) target Hosts, migrate to specific host root resource pool
						        if (isCustomTargetHostsEnabled) {
						        	// For custom targets the VM goes into the root pool of the
						        	// host's parent compute resource rather than keeping its own
						        	// pool.
						        	ComputeResource cr = (ComputeResource)healthyHost.getParent();
						        	resourcePool = cr.getResourcePool();
					        	} else {  // otherwise to VM's resource pool on the host
					        		resourcePool = criticalVirtualMachine.getResourcePool();
					        	}
								
								// An empty list of test types is passed to the feasibility check.
								String[] checks = new String[0];
								
								if (serviceInstance != null) {
									logger.debug("run() - check if VM migration is feasible on target Host");
									
									// waitForTask blocks until the check finishes; an
									// InterruptedException here goes to the timeout handler below.
									Task migrateTask = serviceInstance.getVirtualMachineProvisioningChecker()
											.checkMigrate_Task(criticalVirtualMachine, healthyHost, resourcePool, 
													VirtualMachinePowerState.poweredOn, checks); 
									
									Object arrayOfCheckResult = null; 
									// A null, failed or resultless check leaves the result null.
									// The host is then skipped silently and the next target is
									// tried.
									if (migrateTask != null && migrateTask.waitForTask()== Task.SUCCESS) {
										if (migrateTask.getTaskInfo() != null) {
											arrayOfCheckResult = migrateTask.getTaskInfo().getResult() ;
										}
									}
									 
							        if (arrayOfCheckResult instanceof ArrayOfCheckResult) {
							        	
							            // Only the first check result is examined. A null warning
							            // array means a clean pass, and any error sends the loop
							            // on to the next target.
							            CheckResult checkResult = ((ArrayOfCheckResult)arrayOfCheckResult).getCheckResult(0);
							 
							            if (checkResult != null && checkResult.getError() == null) {
							                                
							                if (checkResult.getWarning() != null) {
							                	
							                    logger.warn("run() - VM migration Warning Message: {}", checkResult.getWarning()[0].getLocalizedMessage());
							                }

							                // migrate critical VM to target Host
						                	logger.debug("run() - critical VM: {} to be migrated", criticalVirtualMachine.getName());
						                	// migrate(VM to be migrated, Host destination, migrationPriority, state)
											Task VMMigrationTask = criticalVirtualMachine.migrateVM_Task(
													resourcePool, 
													healthyHost, 
													VirtualMachineMovePriority.highPriority, 
													VirtualMachinePowerState.poweredOn);
											
											// add VMMigrationTask to list
											MigrationTaskList.add( new VMMigrationTaskDetails(
																			VMMigrationTask,
																			criticalVirtualMachine,
																			healthyHost));
											// go to next critical VM
											break;
												
							            } else if (checkResult != null && checkResult.getError() != null) {
							            	// After a check error the loop goes on to the next
							            	// target host. If no host works, the VM stays where it
							            	// is and gets no task.
							            	logger.error("run() - VM migration Error Message: {}", checkResult.getError()[0].getLocalizedMessage());
							            }      
									}
									
								} // try serviceInstance.getVirtualMachineProvisioningChecker() to check the VM
							} else { // try a healthy Host as target for VM migration
								// This host appears in some critical timer's shutdown list, so it
								// is not used as a target.
								logger.debug("run() - critical event(s) on target host: {}", targetHost.getName());
							}
							
						} // try all target Hosts for VM migration
						// done trying migrating this critical VM
			            
	        		} else { // VM not powered on
	        			// check next VM
	            		logger.debug("run() - VM: {} not powered on", criticalVirtualMachine.getName());
					 } // check if VM powered on
				
				} // VirtualMachine found 

	        } // next vm

			// we have started all migration tasks for critical VMs onto target Hosts
			
			// now wait for the migration tasks to complete
			logger.debug("run() - all Host migration tasks started, waiting for them to complete");
			
			// Tasks are awaited in start order. Each wait blocks, so an interrupt during any wait
			// ends this phase through the timeout handler.
			Iterator<VMMigrationTaskDetails> i = MigrationTaskList.iterator();
			
			while(i.hasNext()) {
				
				VMMigrationTaskDetails task = i.next();
			    
			    if (task.theTask != null) {
			    	
					// A success is counted only when the task's VM is non-null. Any non-success
					// result counts as a failure and logs the task's fault.
					if (task.theTask.waitForTask() == Task.SUCCESS) {
						
						if (task.theVM != null) {
							
				            logger.debug("run() - VM: {} successfully migrated to Host: {}", task.theVM.getName(), task.theDestination.getName());
				            totalVMSMigrated++;
				        }

					} else {
						
						totalVMSFailed++;
						
						TaskInfo taskInfo;
						taskInfo = (TaskInfo) task.theTask.getTaskInfo();
						logger.error("run() - VM: {} failed to migrate to Host: {}, because: {}", task.theVM.getName(), task.theDestination.getName(), taskInfo.getError().getFault());
					}
			    }
						
			}
	            
			// Reported here when the list was not null; a non-timeout exception reports from its catch block.
			parent.recordMigrationResult(
					totalVMSPoweredOn, 
					totalVMSMigrated, 
					totalVMSFailed
					);
			}
					
		} catch(InterruptedException e) {   
			
        	// Reached from a task wait. If the interrupt came during the wait phase, the VM
        	// iterator is already exhausted and no VMs are listed as skipped.
        	logger.error("run() - VM migration timeout");
        	
        	if (iter != null) {
				while (iter.hasNext()) {
					VirtualMachine vm = iter.next();
					
	            	logger.error("run() - timeout skipped migration of VM: {}", vm.getName());
				}
			}
        	
        	// A timeout replaces the result report, so the parent receives one or the other for
        	// this runnable.
        	parent.recordMigrationTimeout(this.thisPriority);
			
        	// Catching the exception cleared the interrupt flag. Setting it again makes the idle
        	// loop below exit at once.
        	Thread.currentThread().interrupt();
			
		} catch(Exception e) {
			// Reports whatever was counted so far. During the first phase migrated and failed are
			// still 0, and tasks already started are not awaited.
			logger.error("run() - VM migration Exception: " + e);
			parent.recordMigrationResult(totalVMSPoweredOn, totalVMSMigrated, totalVMSFailed);
			if (iter != null) {
				while (iter.hasNext()) {
					VirtualMachine vm = iter.next();
					
	            	logger.error("run() - error skipped migration of VM: {}", vm.getName());
				}
			}
			
		}
		
		try {
			
			logger.debug("run() - waiting to be interrupted");
			
			// Polls every 500 ms and ends on the interrupt flag or on an InterruptedException
			// thrown from sleep.
			while(!Thread.currentThread().isInterrupted()) {
				Thread.sleep(500);
			}
			
			// interrupted, end this thread
			
		} catch (InterruptedException e) {}
		
		// Logged on every path except the in-loop interrupt check, which returns earlier.
		logger.debug("run() - end");
	}
}
