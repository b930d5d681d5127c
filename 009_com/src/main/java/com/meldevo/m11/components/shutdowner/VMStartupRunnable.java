/*
 * Powers VMware guest VMs back on for one host, first from the host's saved startup list and then
 * from its saved re-attempt list. Both passes go through performVMStartUp, which groups VM names
 * by priority, powers each group on through vCenter or the host's own ESXi connection, and waits a
 * per-priority duration before the next group. Names still left in a group after its wait count as
 * failed, and the shared status store keeps them for one later re-attempt. The vCSA flag lives on
 * the instance, so it carries over from the normal pass into the re-attempt pass.
 */
package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.components.WebServer.model.PrioritizedVM;
import com.meldevo.m11.components.WebServer.model.UPSSetup;
import com.meldevo.m11.components.WebServer.model.VMOperations;
import com.meldevo.m11.components.WebServer.model.VMPrioritizationDurations;
import com.meldevo.m11.components.WebServer.model.VMPriority;
import com.meldevo.m11.components.WebServer.model.VMPriorityVector;
import com.meldevo.m11.components.WebServer.util.AdvancedSetupHelper;
import com.meldevo.m11.components.WebServer.util.virtualization.VMPrioritizationUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.CreateVCenterAlarm;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareConnection;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualizationUtils;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.FaultToleranceSecondaryConfigInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMStartupRunnable implements Runnable {

	private static final Logger logger = LogManager.getLogger(VMStartupRunnable.class);
	private String hostName;
	private ShutdownState theState;
	/**
	 * Set only by powerOnVM after the vCSA VM powers on; it is never reset, so it also covers the
	 * re-attempt pass run by the same instance.
	 */
	boolean vCSAVMStarted = false;

	/**
	 * One instance serves one host name, and theState is the shared shutdown state that this
	 * runnable marks and clears.
	 */
	public VMStartupRunnable(String hostName, ShutdownState theState) {
		this.hostName = hostName;
		this.theState = theState;
	}

	/**
	 * Any exception from the steps below is logged here and not rethrown, so the thread running
	 * this ends normally.
	 */
	@Override
	public void run() {

		try {
			logger.debug("run() - start, host: {}", hostName);

			// The store may key a host by IP or by FQDN, so both forms are resolved up front.
			String hostFqdn = VirtualizationUtils.getFQDNFromIP(hostName);
			String hostIp = VirtualizationUtils.getIPFromHostName(hostName);

			int delayDuration = getVMStartupDelayDuration();

			// The matching clear call sits inside the same try, so it is reached only when every
			// step in between finishes without throwing.
			theState.setVMWareVMStartup(hostName);

			// validHost records which key, IP or FQDN, was tried last; the re-attempt list below
			// is read under that key.
			String validHost = hostIp;
			List<String> startUpList = VirtualisationStatusStore.getInstance().getStartupVMList(hostIp);

			boolean vmStartupAttempted = false;
			// Lots of hosts will actually be on FQDN not IP address
			if (startUpList != null && !startUpList.isEmpty()) {
				performVMStartUp(startUpList, hostIp, delayDuration, false);
				vmStartupAttempted = true;
			} else {
				logger.debug("run() - startup list is empty, trying FQDN");
				// The key moves to the FQDN even if the FQDN list also turns out empty, so in that
				// case re-attempts are read by FQDN as well.
				validHost = hostFqdn;
				startUpList = VirtualisationStatusStore.getInstance().getStartupVMList(hostFqdn);				
				if (startUpList != null && !startUpList.isEmpty()) {
					performVMStartUp(startUpList, hostFqdn, delayDuration, false);
					vmStartupAttempted = true;
				}			
			}

			//now check for re-attempts
			startUpList = VirtualisationStatusStore.getInstance().getReattemptVMStartupList(validHost);				
			if (startUpList != null && !startUpList.isEmpty()) {
				// The pause applies only when a normal startup pass ran just before; if there was
				// no normal list, re-attempts start at once.
				if (vmStartupAttempted) {
					// If we had a bunch of VMs we started, put a two minute pause between it
					// and retrying any failed ones from a previous attempt
					TimeUnit.MINUTES.sleep(2);
				}
				// Passing true selects the re-attempt priorities and makes
				// updateReattemptVMsInProperties clear the re-attempt list rather than save new
				// failures.
				performVMStartUp(startUpList, validHost, delayDuration, true);
			}

			theState.clearVMWareVMStartup(hostName);
		} catch (Exception e) {
			logger.error("run() - Exception: ", e);
		}		

		logger.debug("run() - end");
	}

	/**
	 * In advanced mode the delay comes from the host's own UPS setup and stays 0 if there is none;
	 * otherwise it comes from the global setting key.
	 */
	private int getVMStartupDelayDuration() {
		UPSSetup upsSetup = null;
		int delayDuration = 0;

		if (AdvancedSetupHelper.isAdvancedShutdownMode()) {
			upsSetup = AdvancedSetupHelper.getHostUPSSetup(hostName);
			if (upsSetup != null) {
				delayDuration = upsSetup.getVMSettings().getVmStartupDelayDuration();
			}
		} else {
			delayDuration = VirtualizationUtils.getDurationGlobal("vm_startup_delay_duration");
		}
		
		logger.debug("getVMStartupDelayDuration() - end, duration: {}", delayDuration);

		return delayDuration;
	}
	
	/**
	 * Logs at error level only when real VMs are being skipped, and at debug level for an empty
	 * group.
	 */
	private void logPriorityDurationZero(List<String> vmsToStart, VMPriority priority) {
		if (!vmsToStart.isEmpty()) {
			logger.error("logPriorityDurationZero() - duration for priority: {} is 0, skipping startup of VMs: {}",
					priority, vmsToStart);
				
		} else {
			logger.debug("logPriorityDurationZero() - duration for priority: {} is 0, skipping startup", priority);
		}
	}

	/**
	 * Returns false only for the connection states inaccessible, invalid and orphaned, compared as
	 * strings without regard to case; every other state counts as valid.
	 */
	private boolean isVMInValidState(VirtualMachine vM) {
		boolean validState = true;
		
		if (vM.getRuntime().getConnectionState().toString().equalsIgnoreCase(VirtualMachineConnectionState.inaccessible.toString())
				|| vM.getRuntime().getConnectionState().toString().equalsIgnoreCase(VirtualMachineConnectionState.invalid.toString())
				|| vM.getRuntime().getConnectionState().toString().equalsIgnoreCase(VirtualMachineConnectionState.orphaned.toString())) {
			logger.debug("isVMInValidState() - VM is inacessible, invalid or orphaned");
			validState = false;
		}
		
		return validState;
	}
	
	/**
	 * A fault-tolerance secondary cannot be powered on directly here, so it is swapped for a
	 * VirtualMachine built on the primary's reference over the same server connection; any other
	 * VM is returned unchanged.
	 */
	private VirtualMachine checkIfFaultTolerantVirtualMachine(VirtualMachine vM, ServiceInstance serviceInstance) {	
		FaultToleranceConfigInfo faultToleranceConfigInfo = vM.getSummary().getConfig().getFtInfo();
		if (faultToleranceConfigInfo instanceof FaultToleranceSecondaryConfigInfo) {
			ManagedObjectReference primaryVMMOR = ((FaultToleranceSecondaryConfigInfo) faultToleranceConfigInfo).getPrimaryVM();
			vM = new VirtualMachine(serviceInstance.getServerConnection(), primaryVMMOR);
		}
		return vM;
	}
	
	/**
	 * startUpList holds VM names for hostname. Names removed from each priority group are treated
	 * as handled; names left in a group after its wait are collected as failures.
	 */
	private void performVMStartUp(List<String> startUpList, String hostname, int delayDuration, boolean reattempt) {

		logger.debug("performVMStartUp() - start, host: {}",hostname);
		
		if (startUpList.isEmpty()) {
			logger.debug("performVMStartUp() - startupList is empty, no VMs to start");
			return;
		}
		String vCSAHostIp = null;

		try {
			// With no vCenter connection, the host's own ESXi instance is used instead.
			ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
			if (serviceInstance == null) { //not under vCenter
				serviceInstance =  VMWareConnection.getInstance().getESXiHostInstance(hostname);
			}

			// Now divide the VMs into groups based on priority
			Vector<VMPriority> priorities = getVMStartupPriorities(reattempt, hostname);

			VMPrioritizationDurations durations = VMPrioritizationUtils.readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP);

			Vector<String> vmsfailedToStart = new Vector<String>();

			//Check if the vCSA VM is in the prioritized VM list
			PrioritizedVM priorityVCSAVM = VMPrioritizationUtils.checkIfVCSAVMInVMPrioritizedList();
			if (priorityVCSAVM != null) {
				vCSAHostIp = VirtualisationStatusStore.getInstance().getVcsaHost();
			}

			// The iterator starts at the end, so priorities are handled from the last entry back
			// to the first.
			ListIterator<VMPriority> iter = priorities.listIterator(priorities.size());
			while (iter.hasPrevious()) {
				VMPriority priority = iter.previous();

				logger.debug("performVMStartUp() - priority: {}", priority);
				int pDuration = VMPrioritizationUtils.getVMVAppStartupDuration(priority, durations, hostname);

				List<String> vmsToStart = VMPrioritizationUtils.filterVMsByPriority(startUpList, priority);
				// A zero duration skips the whole group, and since nothing is added to the
				// failures, those VMs are not saved for a re-attempt.
				if (pDuration == 0) {
					logPriorityDurationZero(vmsToStart, priority);
				} else {
					
					Iterator<String> vmIterator = vmsToStart.iterator();
					while(vmIterator.hasNext()) {
						String vmToStart = vmIterator.next();
						
						// Skipped names stay in vmsToStart, so they end up in the failure list
						// once the group's wait is over.
						if (VirtualisationStatusStore.getInstance().isHostLockedForShutdown(hostname)) {
							logger.debug("performVMStartUp() - host shutting down, not starting VMs");
							continue;
						}
						else if (serviceInstance == null) {
							logger.debug("performVMStartUp() - serviceInstance is null");
							continue;
						}
						VirtualMachine vM = VMWareUtils.getVirtualMachineFromVMName(serviceInstance, vmToStart);						

						// A name that no longer resolves to a VM is removed, so it is neither
						// started nor saved as a failure.
						if (vM == null) {						
							// VM no longer exists, removing from VM list
							vmIterator.remove();
							continue;
						}
						logger.debug("performVMStartUp() - VM: {}", vmToStart);
						

						// The group size taken before the power-on attempt shows afterwards
						// whether this VM was removed. For example, 3 names before and 2 after
						// means it was started or already running.
						int sizeBeforeStart = vmsToStart.size();
						boolean isVCSAVM = false;
						if (priorityVCSAVM != null) {
							isVCSAVM = isVCSAVM(vM, priorityVCSAVM, priority);
						}
		
						if (VMWareUtils.checkIfVMIsPoweredOn(vM)) {
							if (isVCSAVM) {
								logger.debug("performVMStartUp() - vCSA VM is already powered on, removing vCSA keys and setting vCSA Off to false");
								VMWareConnection.getInstance().vCSAOff(false);
								VirtualisationStatusStore.getInstance().removeVcsaKeys();
							} else {
								logger.debug("performVMStartUp() - VM is already powered on");
							}	
							vmIterator.remove();
						} else if (VMWareUtils.checkIfVMIsConnected(vM)) {
							// vM may now point to the FT primary, and the state check below then
							// runs against that primary.
							vM = checkIfFaultTolerantVirtualMachine(vM, serviceInstance);
							if(vM != null) {
								powerOnVM(vM, serviceInstance,delayDuration, vmIterator, vmsToStart, isVCSAVM);
							} else {
								logger.debug("performVMStartUp() - vM is null");
							}
						}  else {
							logger.error("performVMStartUp() - VM is not connected, unable to start");
						}
						
						// If the VM was not removed and its connection state is invalid, it is
						// dropped here so it is not retried.
						if (vmsToStart.size() == sizeBeforeStart && !isVMInValidState(vM))
								vmIterator.remove();

					}

					logger.debug("performVMStartUp() - sleep duration: {} for priority: {}", pDuration, priority);
					// The group's duration, in seconds, is waited out once after every VM in the
					// group has been tried, before the remaining names are counted as failures.
					TimeUnit.SECONDS.sleep(pDuration);

					if (!vmsToStart.isEmpty()) {					
						//put VMs that failed to start into the Vector. 
						//updateReattemptVMsInProperties will save this list to the properties if this 
						//is not a re-attempted start

						for (String VMname : vmsToStart) {
							vmsfailedToStart.add(VMname);
						}						
					}
				}
			}

			// Post-startup tasks run only if the vCSA VM was powered on, either in this pass or
			// earlier by this instance.
			if (vCSAVMStarted) {				
				performVCSAVMPostStartupTasks(vCSAHostIp);
			}

			updateReattemptVMsInProperties(reattempt, vmsfailedToStart, hostname);	
			
		}  catch (InvalidProperty e) {
			logger.error("performVMStartUp() - InvalidProperty: ", e);
		} catch (RuntimeFault e) {
			logger.error("performVMStartUp() - RuntimeFault: ", e);
		} catch (RemoteException e) {
			logger.error("performVMStartUp() - RemoteException: ", e);
		} catch (Exception e) {
			logger.error("performVMStartUp() - Exception: ", e);
		}
		
		logger.debug("performVMStartUp() - end");
	}

	/**
	 * A match needs the vCSA name, and also its priority when one is given. Once the vCSA has
	 * started, later matches return false, so only one VM is treated as the vCSA.
	 */
	private boolean isVCSAVM(VirtualMachine vM, PrioritizedVM priorityVCSAVM, VMPriority priority) {
		
		boolean isVCSAVM = false;
		logger.debug("isVCSAVM() - start");
		//if no prioritization in place vCSA VM cam be in any Priority List
		if (priority == null) {
			if (vM.getName().equals(priorityVCSAVM.getVMName())) {
				isVCSAVM = true;
			}
		} else {
			//make sure we have the right VM and priority as we never want to be starting
			//more than one vCSA VM. Put it here to save doing it in a higher level loop
			if (priorityVCSAVM.getPriority() == priority && vM.getName().equals(priorityVCSAVM.getVMName())) {
				isVCSAVM = true;
			}				
		}
		
		if (isVCSAVM) {
			if (!vCSAVMStarted) {
				logger.debug("isVCSAVM() - VM: {} matches name of vCSA VM: {}", vM.getName(), priorityVCSAVM.getVMName());
				isVCSAVM = true;
			} else {
				logger.warn("isVCSAVM() - vCSA has *started* - VM: {} matches name of vCSA VM", vM.getName());
				isVCSAVM = false;						
			}
		}
		logger.debug("isVCSAVM() - end, result: {}", isVCSAVM);
		return isVCSAVM;
	}

	/**
	 * vmIterator must be the caller's iterator, positioned on this VM's name, so that remove()
	 * deletes exactly that name from vmsToStart.
	 */
	private void powerOnVM(VirtualMachine vM, ServiceInstance serviceInstance, int delayDuration, Iterator<String> vmIterator, List<String> vmsToStart, boolean isVCSAVM) {

		logger.debug("powerOnVM() - start");

		// With no host found, the method returns without removing the name, so the VM counts as
		// failed unless its state is invalid.
		HostSystem hostSystem = VMWareUtils.getHostOfVirtualMachine(vM, serviceInstance);
		
		if (hostSystem == null) {
			logger.debug("powerOnVM() - hostSystem is null");
			return;
		}
		
		performVCSAVMPreStartupTasks(isVCSAVM, vM);

		logger.debug("powerOnVM() - guest VM to be started on host: {}", hostSystem.getName());

		try {

			Task VMPowerOnTask = vM.powerOnVM_Task(hostSystem);

			// waitForTask blocks until the power-on task ends and returns its state as a string;
			// only "success" counts as started.
			String taskResult = VMPowerOnTask.waitForTask();

			if (taskResult.equals("success")) {
				vmIterator.remove();
				if (isVCSAVM) {
					vCSAVMStarted = true;
					logger.info("powerOnVM() - vCSA VM: {} successfully powered on", vM.getName());
				} else {
					logger.info("powerOnVM() - VM: {} successfully powered on", vM.getName());
				}
			} else {										
				logger.error("powerOnVM() - VM: {} failed to power on with taskResult: {}", vM.getName(), taskResult);
			}
			
			// The delay follows every attempt, whether or not it succeeded, but only while names
			// remain in the group. For example, if this VM was the only name and it started, the
			// size is 0 and no delay is taken.
			if (delayDuration > 0) {
				if (vmsToStart.size() >= 1) {
					TimeUnit.SECONDS.sleep(delayDuration);
				}
			}

			// The vCSA off flag is cleared even when the power-on fails, but the vCSA keys are
			// removed only after a successful start.
			if (isVCSAVM) {
				VMWareConnection.getInstance().vCSAOff(false);
				if (vCSAVMStarted) {
					VirtualisationStatusStore.getInstance().removeVcsaKeys();
				}
			}

		} catch (Exception e) {
			logger.error("powerOnVM() - error starting Guest VM: {} - {}", vM.getName(), e.getLocalizedMessage(), e);
		}
		
		logger.debug("powerOnVM() - end");

	}

	/**
	 * Does nothing for VMs other than the vCSA. The startup event is logged only if the VM is
	 * still powered off at that point.
	 */
	private void performVCSAVMPreStartupTasks(boolean isVCSAVM, VirtualMachine vM) {
		
		if (!isVCSAVM) {
			return;
		}
		logger.debug("performVCSAVMPreStartupTasks() - start");
		
		if (theState.isVcsaHostShutdown()) {
			theState.setVcsaHostShutdown(false);
		}
		
		if (VMWareUtils.checkIfVMIsPoweredOff(vM)) {			
			VirtualizationUtils.logVCSAVMStartupLogEvent(vM.getName());
		}
		
		logger.debug("performVCSAVMPreStartupTasks() - end");
	}

	/**
	 * Raises a normal event against the vCSA host to clear the critical one. vCSAHostIp is null
	 * when no vCSA entry was found in the priority list.
	 */
	private void performVCSAVMPostStartupTasks(String vCSAHostIp) {
		logger.debug("performVCSAVMPostStartupTasks() - start");
		
		if (vCSAHostIp != null) {
			logger.debug("performVCSAVMPostStartupTasks() - ========================= NORMAL EVENT Clear critical Event ===================================");
			CreateVCenterAlarm.getInstance().createUPSCriticalEvent(vCSAHostIp, "normal");
		} else {
			logger.warn("performVCSAVMPostStartupTasks() - VCSA_HOST not found in properties file!");
		}

		// Cleared whether or not the host address was known.
		theState.setVCSARequiredForVAppStartup(false);

		logger.debug("performVCSAVMPostStartupTasks() - end");
	}

	private void updateReattemptVMsInProperties(boolean reattempt, List<String> vmsfailedToStart, String hostname) {			
		logger.debug("updateReattemptVMsInProperties() - start");
		
		// While the host is locked for shutdown, neither list is changed, so the saved names stay
		// in place.
		if (!VirtualisationStatusStore.getInstance().isHostLockedForShutdown(hostname)) {
			// After a normal pass, the startup list is cleared and only that pass's failures are
			// saved for a re-attempt.
			if (!reattempt) {				
				VirtualisationStatusStore.getInstance().clearVMs(hostname);
				
				if (!vmsfailedToStart.isEmpty()) { 
					logger.debug("updateReattemptVMsInProperties() - saving list of re-attempt VMs");
					VirtualisationStatusStore.getInstance().saveReAttemptVMs(vmsfailedToStart, hostname);
				}
			}
			else {
				// After a re-attempt pass the re-attempt list is cleared and its failures are not
				// saved, so each saved name gets only one re-attempt.
				VirtualisationStatusStore.getInstance().clearReattemptVMs(hostname);
			}
		}
	}

	/**
	 * Also logs which kind of startup event began, normal or re-attempt, for the host.
	 */
	private Vector<VMPriority> getVMStartupPriorities(boolean reattempt, String hostName) {
		
		logger.debug("getVMStartupPriorities() - start");
		
		Vector<VMPriority> priorities;
		
		if (!reattempt)
		{
			priorities = new VMPriorityVector(VMPrioritizationUtils.isVMPrioritizationEnabled()).getPriorities();		
			VirtualizationUtils.logGuestVMStartupLogEvent(hostName);
		}
		else
		{
			// Re-attempts always build the vector with prioritization turned off, whatever the
			// configuration says.
			priorities = new VMPriorityVector(false).getPriorities();
			VirtualizationUtils.logReattemptVMStartupLogEvent(hostName);		
		}
		return priorities;
	}
}
