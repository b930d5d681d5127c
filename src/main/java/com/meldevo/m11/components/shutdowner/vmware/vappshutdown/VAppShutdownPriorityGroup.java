/*
 * Handles the vApps of one priority on one host and is run as a Callable by VAppShutdownHost. When
 * the service instance reports the VirtualCenter API, the first group run for the host group
 * computes the vApp set and logs summary events. The vApps of this priority are then claimed in
 * the shared ShutdownState set, powered off and awaited. A HostAgent API, a null service instance
 * or any other exception instead leads to guest shutdown of vApp VMs through the ESXi host. The
 * thread then sleeps until it is interrupted, so the caller's duration decides when the result is
 * returned.
 */
package com.meldevo.m11.components.shutdowner.vmware.vappshutdown;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.VMHostState;
import com.meldevo.m11.components.shutdowner.vmware.VMResult;
import com.meldevo.m11.components.shutdowner.vmware.vmshutdown.VMShutdownVMList;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.VAppConfigFault;
import com.vmware.vim25.VirtualAppSummary;
import com.vmware.vim25.VirtualAppVAppState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VAppShutdownPriorityGroup implements Callable<VMResult> {

	private final static Logger logger = LogManager.getLogger(VAppShutdownPriorityGroup.class);
	
	private ShutdownState theState = null;
	private VMHostState hostState = null;
	private ServiceManager services;
	/**
	 * Taken from the service manager at construction; it records each successfully powered-off
	 * vApp under the host's mapped name.
	 */
	private VirtualisationStatusStore virtualisationStatusStore;
	
	/**
	 * Set by VAppShutdownHost before submission; it selects which vApps and vApp VMs this group
	 * handles.
	 */
	@Setter
	private VMPriority priority;
	
	public VAppShutdownPriorityGroup(ShutdownState theState, VMHostState hostState, @NonNull ServiceManager sm) {
		this.theState = theState;
		this.hostState = hostState;
		this.services = sm;
		this.virtualisationStatusStore = sm.getVirtualisationStatusStore();
	}

	@Override
	public VMResult call() {
		VMResult result = VMResult.OK;
		logger.debug("call() - host: {}, priority: {}", hostState.getHostSystemName(), priority);
		// Marks the ESXi fallback, which runs after the try block so that both the HostAgent
		// branch and the generic exception path reach it.
		boolean bFailedVCenterHealthCheck = false;

		try {
			String esXiAPIType = services.getVAppShutdownUtils().getESXiAPITypeFromServiceInstance(hostState);
			// Only the VirtualCenter API type, compared case-insensitively, takes the vCenter
			// path. Another non-null type with a service instance present does nothing before the
			// sleep loop.
			if (esXiAPIType != null && "VirtualCenter".equalsIgnoreCase(esXiAPIType)) {
				logger.debug("call() - serviceInstance is not ESXi");
				// When this returns false, the shared vApp set computed by an earlier priority of
				// the same host group is reused, and the summary events are not logged again.
				if (theState.setvAppShutdownThreadRunInitiated(hostState.getGroupIdx())) {
					logger.debug("call() - Initialise Thread: {}", hostState.getGroupIdx());
					services.getVAppShutdownUtils().computeVirtualAppsToShutdown(theState, hostState);
					checkAndlogVAppShutdownStartingEvent();
					checkAndlogNoVAppToShutdownEvent();
					checkAndlogVAppOnHealthyHostEvent();
				} else {
					logger.debug("call() - Initialise Thread: {} already initialised", hostState.getGroupIdx());
				}

				if (!hostState.getVAppShutdownSet().isEmpty()) {
					// Keeps only the vApps whose priority matches this group's priority.
					List<VirtualApp> vApps = services.getVMPrioritizationUtils().filterVAppsByPriority(hostState.getVAppShutdownSet(), priority);

					if (!vApps.isEmpty()) {
						ArrayList<Task> vAppShutdownTasks = new ArrayList<>(vApps.size());
						Iterator<VirtualApp> vAppIter = vApps.iterator();
						Task vAppShutdownTask;
						while ( vAppIter.hasNext()) {
							// Checked before each vApp. On interrupt, each remaining vApp is
							// logged as skipped and TIMEOUT is returned at once, without waiting
							// for tasks already started and without the sleep loop.
							if (Thread.currentThread().isInterrupted()) {
								logger.error("call() - vApp shutdown has been interrupted");
								if (vAppIter != null) {
									VirtualApp vApp;
									while(vAppIter.hasNext()) {
										vApp = vAppIter.next();
										logger.error("call() - timeout, skipped vApp: {}", vApp.getName());
									}
								}
								return VMResult.TIMEOUT;
							}
							VirtualApp vApp = vAppIter.next();
							// A vApp with a null name or summary is logged as invalid and never
							// powered off.
							if (vApp != null && vApp.getName() != null && vApp.getSummary() != null) {
								// The HTML-escaped name is used for logging and as the key in the
								// shared ShutdownState sets.
								String escapedName = StringEscapeUtils.escapeHtml4(vApp.getName());
								logger.debug("shutdownVApps() - vApp: " + escapedName);

								// A vApp holding the vCenter appliance or the PCNS VM is never
								// powered off here.
								if (containsVCenterOrPowerChute(vApp, escapedName)) {
									logger.debug("shutdownVApps() - VCSA or PCNS found on vApp: {}", escapedName);
									continue;
								}

								// A false result means the name is already in the shared set, so
								// another thread has triggered this vApp and it is not powered off
								// twice.
								if(theState.setvAppShutdownSet(escapedName)) {
									vAppShutdownTask = checkAndShutdownVApp(vApp, escapedName);
									// May add null when the vApp was not started; the wait method
									// skips null entries.
									vAppShutdownTasks.add(vAppShutdownTask);
								} else {
									logger.debug("call() - vApp shutdown already triggered {}", escapedName);
								}
							} else {
								logger.debug("call() - invalid vApp: {}", vApp);
							}
						}
						// Every power-off task is started before any is awaited, so the vApps of
						// this priority shut down together. An interrupt while waiting surfaces as
						// InterruptedException and becomes TIMEOUT.
						waitForVAppShutdownTasksToComplete(vAppShutdownTasks);
					}
				}

			} else if ("HostAgent".equalsIgnoreCase(esXiAPIType) || hostState.getServiceInstance() == null) {
				// Failed the health check so shutdown via ESXi host rather than vCenter Server
				if(!hostState.isVAppVCenterOfflineEventLogged()) {
					// The host state flag keeps the vCenter-offline event to one per host state,
					// even though every priority reaches this branch.
					services.getVirtualLoggingUtils().logVAppShutdownFailedVCenterServerOfflineEvent();					
					hostState.setVAppVCenterOfflineEventLogged(true);
				}
				bFailedVCenterHealthCheck = true;
			}

		} catch (InterruptedException ie) {
			// The interrupt status is restored so that the sleep loop below exits at once and
			// TIMEOUT is returned.
			result = VMResult.TIMEOUT;
			//Can be interrupted due to DurationTimeout
			//Restore 'Interrupted Status to thread
		     Thread.currentThread().interrupt();
		} catch (Exception e) {
			// Any other failure, including a RemoteException from the vCenter calls, leads to the
			// ESXi fallback.
			logger.error("call() - Exception: ", e);
			bFailedVCenterHealthCheck = true;
		}

		// Shutdown VMs on currently shutting down host via host if not already shutdown or shutting down
		if (bFailedVCenterHealthCheck) {
			// The incoming result is kept unless the guest VM shutdown reports failure.
			result = shutdownVAppsViaESXi(priority, result);
		}

		//Sleep infinitely until thread is interrupted
		try {
			logger.debug("call() - wait for thread to be interrupted");
			// Skipped if the thread is already interrupted. Otherwise it polls every 500 ms until
			// VAppShutdownHost calls shutdownNow, and sleep throwing InterruptedException ends the
			// wait with the result unchanged.
			while(!Thread.currentThread().isInterrupted()) {
				Thread.sleep(500L);
			}
			logger.debug("call() - shutdown thread interrupted");
		} catch (InterruptedException e) {
			//Ignore exception, expect thread to be interrupted
		}
		return result;
	}

	/**
	 * Waits on the tasks in the order they were started, each waitForTask blocking until its task
	 * ends. Success saves the vApp through the status store. Every awaited vApp name is then
	 * removed from the shared set, whatever the outcome. Remote and interrupt exceptions go up to
	 * call().
	 */
	private void waitForVAppShutdownTasksToComplete(ArrayList<Task> vAppShutdownTasks) throws RuntimeFault, RemoteException, InterruptedException {
		String vAppName;
        for (Task vAppShutdownTask : vAppShutdownTasks) {
            if (vAppShutdownTask == null) {
                continue;
            }

            // The name comes from the task's associated entity, which is the raw vApp name rather
            // than the escaped one.
            vAppName = vAppShutdownTask.getAssociatedManagedEntity().getName();
            logger.debug("waitForVAppShutdownTasksToComplete() - waitForTask started for vApp: {}", vAppName);
            //Blocking call which will only complete when the task is complete
            if (vAppShutdownTask.waitForTask().equals(Task.SUCCESS)) {
                virtualisationStatusStore.savevAppToPropertyFile(hostState.getMappedHostName(), vAppName);
                logger.debug("waitForVAppShutdownTasksToComplete() - successfully powered off vApp: {}", vAppName);
            } else {
                logger.error("waitForVAppShutdownTasksToComplete() - failed to power off vApp: {}", vAppName);
            }
            theState.removevAppShutdownSet(vAppName);
        }
	}

	/**
	 * Returns a task only for a started vApp; powerOffVApp_Task(false) asks for a non-forced
	 * power-off. A stopped vApp gets a not-powered-on event and null, and any other state gives
	 * null with no event.
	 */
	private Task checkAndShutdownVApp(VirtualApp vApp, String escapedName)
			throws TaskInProgress, InvalidState, VAppConfigFault, RuntimeFault, RemoteException {
		logger.debug("checkAndShutdownVApp() - start, vApp: {}", escapedName);
		Task vAppShutdownTask = null;
		String dataCenterName = services.getVirtualApplianceUtils().getVappDataCenterName(vApp);
		if (services.getVirtualApplianceUtils().isVAppStarted(vApp)) {
			services.getVirtualLoggingUtils().logVAppShutdownEnabledEvent(escapedName, dataCenterName);
			logger.debug("checkAndShutdownVApp() - powerOffVApp_Task started for vApp: {}", vApp.getName());
			vAppShutdownTask = vApp.powerOffVApp_Task(false);
		} else if (services.getVirtualApplianceUtils().isVAppStopped(vApp)) {
			logSkipPoweredOffVAppShutdown(vApp, dataCenterName);
		}
		return vAppShutdownTask;
	}

	private void logSkipPoweredOffVAppShutdown(VirtualApp vApp, String dataCenterName) {
		try {
			logger.debug("skipPoweredOffVAppShutdown() - vApp: {}", vApp.getName());
			// The event is logged only when no entry in the shared shutdown set matches the vApp
			// name, ignoring case. Any exception is logged and swallowed.
			if(!theState.getvAppShutdownSet().stream().anyMatch(vApp.getName()::equalsIgnoreCase)){
				Vector<String> eventVector = new Vector<>();
				eventVector.add(vApp.getName());
				eventVector.add(dataCenterName);
				services.getVirtualLoggingUtils().logVAppNotPoweredOnEvent(eventVector);
			}
		} catch (Exception e) {
			logger.error("skipPoweredOffVAppShutdown() - Exception: ", e);
		}
	}

	/**
	 * The vCenter check comes first and logs its event every time. The PCNS event is logged once
	 * per vApp name, tracked in ShutdownState; both cases return true.
	 */
	private boolean containsVCenterOrPowerChute(VirtualApp vApp, String escapedName) {
		if (containsVCenter(vApp)) {
			services.getVirtualLoggingUtils().logVAppWithVCSAEvent(escapedName);
			return true;
		} else if (containsPowerChute(vApp)) {
			if(!theState.getVAppRunningPCNS(escapedName)) {
				theState.addVAppRunningPCNS(escapedName);
				services.getVirtualLoggingUtils().logVAppWithPCNSVMAEvent(escapedName);
			}
			return true;
		}
		return false;
	}


	private boolean containsPowerChute(VirtualApp vApp) {
		boolean found = false;
		try {
			// With no PCNS VM name configured this returns false without listing the VMs; names
			// are compared ignoring case.
			if (hostState.getPCNSVMName() != null) {
				VirtualMachine[] vmAppArray = vApp.getVMs();
				for (VirtualMachine vm : vmAppArray) {
					if (vm.getName().equalsIgnoreCase(hostState.getPCNSVMName())) {
						found = true;
						break;
					}
				}
			}
		} catch (RemoteException e) {
			logger.error("checkIfVAppHasPCNSVMRunning() - RemoteException: ", e);
		}
		return found;
	}

	private boolean containsVCenter(VirtualApp vApp) {
		boolean found = false;
		try {
			VirtualMachine[] vmAppArray = vApp.getVMs();
			for (VirtualMachine vm : vmAppArray) {
				// Stops at the first VM that has vCenter installed. A RemoteException is logged
				// and gives false, so the vApp is then treated as free of vCenter.
				found = services.getHostSystemUtils().isVCenterServerInstalledOnVM(vm, hostState.getServiceInstance());
				if (found) {
					break;
				}
			}
		} catch (RemoteException e) {
			logger.error("checkIfVAppHasVCenterServerApplianceRunning() - RemoteException: ", e);
		}
		return found;
	}

	/**
	 * For each vApp in the healthy-host set, it walks up the parent chain to the enclosing
	 * Datacenter. A started vApp with at least one powered-on VM gets a skip event. Every entry is
	 * removed after processing, so the set is drained and the events appear only once.
	 */
	private void checkAndlogVAppOnHealthyHostEvent() {
		logger.debug("checkAndlogVAppOnHealthyHostEvent() - start");
		if( (hostState.getVAppShutdownSetOnHealthyHost() != null) && !hostState.getVAppShutdownSetOnHealthyHost().isEmpty()) {
			Iterator<VirtualApp> vapp_iter = hostState.getVAppShutdownSetOnHealthyHost().iterator();
			VirtualApp vApp;
			Datacenter dataCenter;
			while(vapp_iter.hasNext()) {
				vApp = vapp_iter.next();
				ManagedEntity vAppManagedEntity = vApp;
				while (!(vAppManagedEntity instanceof Datacenter)) {
					vAppManagedEntity = vAppManagedEntity.getParent();
				}
				dataCenter = (Datacenter)vAppManagedEntity;
				// The instanceof test also rules out a null summary.
				if (vApp.getSummary() instanceof VirtualAppSummary) {
					if((vApp.getSummary().getVAppState().toString().equalsIgnoreCase(VirtualAppVAppState.started.toString())) &&
							(containsPoweredOnVMs(vApp))) {
						skipVAppShutdown_VMsOnHealthyHost(vApp, dataCenter);
					}
				}
				vapp_iter.remove();
			}
		}
	}

	private void skipVAppShutdown_VMsOnHealthyHost(VirtualApp vApp, Datacenter dataCenter) {
		logger.debug("skipVAppShutdown_VMsOnHealthyHost() - start");
		try {
			Vector<String> eventVector = new Vector<>();
			eventVector.add(vApp.getName());
			eventVector.add(dataCenter.getName());
			services.getVirtualLoggingUtils().logSkipVAppShutdownVMOnHealthyHostEvent(eventVector);
		} catch (Exception e) {
			logger.error("skipVAppShutdown_VMsOnHealthyHost() - Exception: ", e);
		}
	}

	private boolean containsPoweredOnVMs(VirtualApp vApp) {
		boolean found = false;
		try {
			VirtualMachine[] vmAppArray = vApp.getVMs();
			for (VirtualMachine vm : vmAppArray) {
				// The power state is compared by name, ignoring case, and the first powered-on VM
				// ends the scan. A RemoteException yields false.
				if(vm.getRuntime().getPowerState().toString().equalsIgnoreCase(VirtualMachinePowerState.poweredOn.toString())) {
					found = true;
					break;
				}
			}
		} catch (RemoteException e) {
			logger.error("isVMPoweredOnWithinVApp() - RemoteException: ",e);
		}
		return found;
	}
	
	private VMResult shutdownVAppsViaESXi(VMPriority priority, VMResult result) {
		logger.debug("shutdownVAppsViaESXi() - start, priority: {}", priority);
		// Asks for the VMs of the connected ESXi host with the first flag set to true, then keeps
		// only the vApp VMs that the host's vApp-VM map places in this priority.
		VirtualMachine[] vmList_forShutdownviaESXiHost =  services.getVmShutdownUtils().getVMsForShutdownViaESXiHost(true, hostState.getConnESXiHost());
		if ((vmList_forShutdownviaESXiHost != null) && (vmList_forShutdownviaESXiHost.length > 0)) {
			List <VirtualMachine> vmList = services.getVMPrioritizationUtils().filterVAppVMsByPriority(vmList_forShutdownviaESXiHost, hostState.getVAppVMMap(), priority);
			if (vmList != null  && vmList.size() > 0) {
				try {
					checkLogVAppVMShutdown();
					VMShutdownVMList vmListShutdown = new VMShutdownVMList(hostState, this.services);
						// A false return from guest shutdown turns the result into TIMEOUT; a
						// RemoteException leaves the result as it was.
						if (!vmListShutdown.executeGuestVMShutdown(vmList, true, priority)) {
							result = VMResult.TIMEOUT;
						}
					} catch (RemoteException e) {
						logger.error("shutdownVAppsViaESXi() - RemoteException: ",e);
					}
				logger.debug("shutdownVAppsViaESXi() - end");
				return result;
			} else {
				return result;
			}
		} else {
			logger.debug("shutdownVAppsViaESXi() - VM list is empty");
		}
		return result;
	}

	private void checkLogVAppVMShutdown() {
		// The host state flag keeps this event to one per host state across priorities.
		if(!hostState.isVAppVMShutdownEventLogged()) {
			services.getVirtualLoggingUtils().logVAppVMShutdownLogEvent(hostState.getMappedHostName());
			hostState.setVAppVMShutdownEventLogged(true);
		}
	}

	private void checkAndlogNoVAppToShutdownEvent() {
		logger.debug("checkAndlogNoVAppToShutdownEvent() - start");
		//If there were no vApps to shutdown
		if ((hostState.getVAppShutdownSet()== null || hostState.getVAppShutdownSet().isEmpty()) &&
				(hostState.getVAppShutdownSetOnHealthyHost() == null || hostState.getVAppShutdownSetOnHealthyHost().isEmpty()) ) {
			services.getVirtualLoggingUtils().logVAppShutdownNoneEvent(hostState.getMappedHostName());
		}
	}

	private void checkAndlogVAppShutdownStartingEvent() {
		logger.debug("checkAndlogVAppShutdownStartingEvent() - start");
		if ( (hostState.getVAppShutdownSet() != null && !hostState.getVAppShutdownSet().isEmpty()) ||
				(hostState.getVAppShutdownSetOnHealthyHost() != null && !hostState.getVAppShutdownSetOnHealthyHost().isEmpty())) {
			services.getVirtualLoggingUtils().logVAppShutdownStartingEvent(hostState.getMappedHostName());
		}
	}

}
