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

@SuppressWarnings("LoggingSimilarMessage")
public class VAppShutdownCallable implements Callable<VMResult> {

	private static final Logger logger = LogManager.getLogger(VAppShutdownCallable.class);
	private ShutdownState theState = null;
	private VMHostState hostState = null;
	private ServiceManager services = null;

	@Setter
	private VMPriority priority = null;

	/**
	 * @param theState {@link ShutdownState}
	 * @param hostState {@link VMHostState}
	 * @param sm {@link ServiceManager}
	 */
	public VAppShutdownCallable(
			ShutdownState theState,
			VMHostState hostState,
			@NonNull ServiceManager sm) {
		super();
		this.theState = theState;
		this.hostState = hostState;
		this.services = sm;
	}
	
	@Override
	public VMResult call() {
		// Starts as OK and only turns into TIMEOUT on interruption or when the ESXi guest shutdown
		// reports failure; other failures still return OK.
		VMResult vmResult = VMResult.OK;

		logger.debug("call() - host: {}, priority: {}", hostState.getHostSystemName(), this.priority);
		// Set when vCenter is unreachable or the vCenter path throws, so the vApp VMs are then
		// shut down through the connected ESXi host instead.
		Boolean bTryShutdownVAppbyESXiHost = false;
		try {
			String apiName = services.getVAppShutdownUtils().getESXiAPITypeFromServiceInstance(hostState);
			// Only a vCenter connection can power off whole vApps; a HostAgent connection or a
			// missing service instance goes to the ESXi fallback, and any other API name does
			// nothing here.
			if (apiName != null && "VirtualCenter".equalsIgnoreCase(apiName)) {
				logger.debug("call() - serviceInstance is not ESXi");
				/*
				 * Only the first run for this group computes the vApps to
				 * shut down and logs the initial events
				 */
				if (!theState.isvAppShutdownThreadRunInitiated(hostState.getGroupIdx())) {
					// Marked before computing, so a later priority run for the same group skips
					// the compute and the one-time events; the runnable clears this mark after all
					// priorities.
					theState.setvAppShutdownThreadRunInitiated(hostState.getGroupIdx());

					services.getVAppShutdownUtils().computeVirtualAppsToShutdown(theState, hostState);
					checkAndlogVAppShutdownStartingEvent();
					checkAndlogNoVAppToShutdownEvent();
					checkAndlogVAppOnHealthyHostEvent();
				}
				if (!hostState.getVAppShutdownSet().isEmpty()) { 
					// Each priority run works on the same host-wide set, narrowed to the vApps of
					// this callable's priority.
					List<VirtualApp> appList = services.getVMPrioritizationUtils().filterVAppsByPriority(hostState.getVAppShutdownSet(), priority);
					if (!appList.isEmpty()) {
						ArrayList<Task> VAppShutdownTasks = new ArrayList<Task>(appList.size());
						for ( Iterator<VirtualApp> vAppIterator = appList.iterator(); vAppIterator.hasNext();) {
							// The owning executor interrupts this thread when the priority
							// duration runs out; the remaining vApps are logged as skipped and no
							// tasks are waited on.
							if (Thread.currentThread().isInterrupted()) {
								logger.error("call() - vApp shutdown has been interrupted");
								if (vAppIterator != null) { 
									while (vAppIterator.hasNext()) {
										VirtualApp vApp = vAppIterator.next();
										logger.error("call() - timeout, skipped vApp: {}", vApp.getName());
									}
								}
								return VMResult.TIMEOUT;
							}
							VirtualApp vApp = vAppIterator.next();
							if (vApp != null && vApp.getName() != null && vApp.getSummary() != null) { 
								String desc = StringEscapeUtils.escapeHtml4(vApp.getName());
								logger.debug("shutdownVApps() - vApp: " + desc);
								// A vApp holding the vCenter appliance or the PCNS VM is never
								// powered off, because that would stop the shutdown itself.
								if (!containsVCenterOrPowerChute(vApp, desc)) {
									// The shared state is keyed by the escaped name, so a vApp
									// already triggered by another run is not powered off twice.
									if (!theState.isvAppShutdownTriggered(desc)) {
										theState.setvAppShutdownSet(desc);
										VAppShutdownTasks = checkAndShutdownVApp(vApp, desc, VAppShutdownTasks);
									}
								} else {
									logger.debug("shutdownVApps() - VCSA or PCNS found on vApp: {}", desc);
								}
							} else { 
								logger.debug("call() - invalid vApp: {}", vApp);
							}
						}
						// All power-off tasks are submitted first and only then awaited, so the
						// vApps shut down in parallel.
						waitForVAppShutdownTasksToComplete(VAppShutdownTasks);
					}
				}
			} else if ("HostAgent".equalsIgnoreCase(apiName)
					|| hostState.getServiceInstance() == null) {
				// The vCenter-offline event is logged once per host, however many priority runs
				// fall back to ESXi.
				if (!hostState.isVAppVCenterOfflineEventLogged()) {
					services.getVirtualLoggingUtils().logVAppShutdownFailedVCenterServerOfflineEvent();
					hostState.setVAppVCenterOfflineEventLogged(true);
				}
				bTryShutdownVAppbyESXiHost = true;
			}
		} catch (InterruptedException e) { 
			vmResult = VMResult.TIMEOUT;
            // Restores the interrupt flag so the wait loop below ends at once instead of sleeping.
            Thread.currentThread().interrupt();
        } catch (Exception e) { 
			logger.error("call() - Exception: ", e);
			bTryShutdownVAppbyESXiHost = true;
		}
		
		if (bTryShutdownVAppbyESXiHost) { 
			vmResult = shutdownVAppsViaESXi(priority, vmResult);
		}
		
		// The thread stays alive until the runnable interrupts it, so awaitTermination always
		// takes the full duration and the runnable reads the result only after that.
		try { 
			/*
			 * Keep this thread alive until the owning executor interrupts it
			 */
			logger.debug("call() - wait for thread to be interrupted");
			boolean bInterrupted = false;
			do {
				bInterrupted = Thread.currentThread().isInterrupted();
				if (!bInterrupted) { 
					Thread.sleep(500); // Sleep a short time to avoid busy waiting
				}
			} while (!bInterrupted);
			logger.debug("call() - shutdown thread interrupted");
		} catch (InterruptedException e) {
			// Interrupted while sleeping: stop waiting
		}
		
		return vmResult;
	}
	
	/**
	 * Wait for the specified VApp shutdown {@link Task}'s to complete
	 * 
	 * @param VAppShutdownTasks
	 * @throws RuntimeFault
	 * @throws RemoteException
	 * @throws InterruptedException
	 */
	private void waitForVAppShutdownTasksToComplete(
			ArrayList<Task> VAppShutdownTasks) 
					throws RuntimeFault, RemoteException, InterruptedException {
		
		for (Iterator<Task> vAppShutdownTask = VAppShutdownTasks.iterator(); vAppShutdownTask.hasNext();) {
			Task task = vAppShutdownTask.next();
			// The name comes from the task's entity rather than the escaped description, so
			// removal from the shared set matches only when the name needs no HTML escaping.
			String vAppName = task.getAssociatedManagedEntity().getName();
			
			logger.debug("waitForVAppShutdownTasksToComplete() - waitForTask started for vApp: {}", vAppName);
			// waitForTask blocks until the task ends; the tasks are awaited one after another, so
			// the total wait is that of the slowest task plus the overhead.
			if (Task.SUCCESS == task.waitForTask()) {
				// Only vApps that powered off successfully are recorded in the status store under
				// the mapped host name.
				services.getVirtualisationStatusStore().savevAppToPropertyFile(hostState.getMappedHostName(), vAppName);
				
				logger.debug("waitForVAppShutdownTasksToComplete() - successfully powered off vApp: {}", vAppName);
			} else {
				logger.error("waitForVAppShutdownTasksToComplete() - failed to power off vApp: {}", vAppName);
			}

			/*
			 * Remove the vApp from the shutdown list whether it has
			 * succeeded or failed to power off
			 */
			theState.removevAppShutdownSet(vAppName);
		}
	}
	
	/**
	 * Determine if we should shutdown this {@link VirtualApp}. If we should,
	 * shut it down.
	 * 
	 * @param vApp
	 * @param desc
	 * @param vAppShutdownTask
	 * @return ArrayList<Task> vAppShutdownTask
	 * @throws TaskInProgress
	 * @throws InvalidState
	 * @throws VAppConfigFault
	 * @throws RuntimeFault
	 * @throws RemoteException
	 */
	private ArrayList<Task> checkAndShutdownVApp(
			VirtualApp vApp,
			String desc,
			ArrayList<Task> vAppShutdownTask) 
					throws TaskInProgress, InvalidState, VAppConfigFault, RuntimeFault, RemoteException {
		
		logger.debug("checkAndShutdownVApp() - start, vApp: {}", desc);
		final VirtualAppSummary vAppsummary = vApp.getSummary();
		ManagedEntity entity = vApp;
		// Walk up the inventory to the vApp's datacenter
		while (!(entity instanceof Datacenter)) { 
			entity = entity.getParent();
		}
		if (services.getVirtualApplianceUtils().isVAppStarted(vApp)) {
			String dcName = "";
			if (entity != null) {
				if (entity.getName() != null) {
					dcName =  StringEscapeUtils.escapeHtml4(entity.getName());
				}
			}
			services.getVirtualLoggingUtils().logVAppShutdownEnabledEvent(desc, dcName);
			logger.debug("checkAndShutdownVApp() - powerOffVApp_Task started for vApp: {}", vApp.getName());
			// The false argument asks vSphere for a hard power-off rather than a guest shutdown.
			Task task = vApp.powerOffVApp_Task(false);
			/*
			 * Tasks are collected and waited on after all vApps have been
			 * submitted
			 */
			vAppShutdownTask.add(task);
		} else if (services.getVirtualApplianceUtils().isVAppStopped(vApp)) {
			// The cast is safe because the loop above only ends on a Datacenter.
			skipPoweredOffVAppShutdown(vApp, (Datacenter)entity);
		}

		return vAppShutdownTask;
	}

	/**
	 * Log that the vApp is not powered on, unless it is currently in the
	 * vApp shutdown set.
	 * 
	 * @param vApp
	 * @param dc
	 */
	private void skipPoweredOffVAppShutdown(VirtualApp vApp, Datacenter dc) {
		try {
			boolean removeEntry = true;

			logger.debug("skipPoweredOffVAppShutdown() - vApp: {}", vApp.getName());
			// A stopped vApp still in the shutdown set was stopped by this shutdown, so the
			// not-powered-on event is logged only for vApps that were already off.
			for (String entryvAppName : theState.getvAppShutdownSet()) {
				/*
				 * If this vApp is in the current shutdown set, it is being
				 * shut down and no event is logged
				 */
				if (entryvAppName.equalsIgnoreCase(vApp.getName())) {
					removeEntry = false;
					break;
				}
			}

			if (removeEntry) {

				Vector<String> eventParams = new Vector<String>(2);
				eventParams.add(vApp.getName());
				eventParams.add(dc.getName());
				services.getVirtualLoggingUtils().logVAppNotPoweredOnEvent(eventParams);
			}

		} catch (Exception e) {
			logger.error("skipPoweredOffVAppShutdown() - Exception: ", e);
		}
	}
	
	/**
	 * Return true if {@link VirtualApp} contains the PCNS or VC VM
	 * 
	 * @param vApp
	 * @param desc
	 * @return boolean containsVCenterOrPowerChute
	 */
	private boolean containsVCenterOrPowerChute(VirtualApp vApp, String desc) {

		if (containsVCenter(vApp)) {
			services.getVirtualLoggingUtils().logVAppWithVCSAEvent(desc);
			return true;
		} else if (containsPowerChute(vApp)) {

			// The PCNS event is logged once per vApp, whereas the vCenter event above is logged on
			// every run.
			if (!theState.getVAppRunningPCNS(desc)) {
				// If we have not logged an event, add it to our vApp list
				theState.addVAppRunningPCNS(desc);
				services.getVirtualLoggingUtils().logVAppWithPCNSVMAEvent(desc);
			}

			return true;
		}

		return false;
	}

	/**
	 * checker for PCNS server on VApp
	 * 
	 * @param vApp
	 * @return boolean containsPowerChute
	 */
	private boolean containsPowerChute(VirtualApp vApp) {
		boolean containsPowerChute = false;
		// Only checked when the PCNS VM name is known
		try {
			// With no PCNS VM name known, no vApp counts as holding PCNS.
			if (hostState.getPCNSVMName() != null) {
				VirtualMachine[] vMs = vApp.getVMs();
				for (VirtualMachine vm : vMs) {
					// The names are compared case-insensitively; a VM with a null name would throw
					// and stop the scan.
					if (vm.getName().equalsIgnoreCase(hostState.getPCNSVMName())) {
						containsPowerChute = true;
						break;
					}
				}
			}

		} catch (RemoteException e) {
			logger.error("checkIfVAppHasPCNSVMRunning() - RemoteException: ", e);
		}

		return containsPowerChute;
	}

	/**
	 * checker for VC Virtual Appliance server on VApp
	 * 
	 * @param vApp
	 * @return boolean containsVCenter
	 */
	private boolean containsVCenter(VirtualApp vApp) {
		boolean containsVCenter = false;

		try {

			VirtualMachine[] vms = vApp.getVMs();

			for (VirtualMachine vm : vms) {
				// A RemoteException on any VM makes the whole check return false, so that vApp may
				// be powered off.
				if (services.getHostSystemUtils().isVCenterServerInstalledOnVM(vm, hostState.getServiceInstance())) {
					containsVCenter = true;
					break;
				}
			}

		} catch (RemoteException e) {
			logger.error("checkIfVAppHasVCenterServerApplianceRunning() - RemoteException: ", e);
		}

		return containsVCenter;
	}

	/**
	 * Log an event for each started vApp on a healthy host that has powered
	 * on VMs, then empty that set
	 */
	private void checkAndlogVAppOnHealthyHostEvent() {
		logger.debug("checkAndlogVAppOnHealthyHostEvent() - start");
		// Events are logged only for started vApps that still have a powered-on VM; every entry is
		// then removed, so a second call logs nothing.
		if (hostState.getVAppShutdownSetOnHealthyHost() != null && !hostState.getVAppShutdownSetOnHealthyHost().isEmpty()) {
			for (Iterator<VirtualApp> vApp = hostState.getVAppShutdownSetOnHealthyHost().iterator(); vApp.hasNext();) {
				VirtualApp va = vApp.next();
				ManagedEntity entity = va;
				while (!(entity instanceof Datacenter)) {
					entity = entity.getParent();
				}

				if (va.getSummary() instanceof VirtualAppSummary) {
					if (va.getSummary().getVAppState().toString().equalsIgnoreCase(VirtualAppVAppState.started.toString())) {

						if (containsPoweredOnVMs(va)) {
							skipVAppShutdown_VMsOnHealthyHost(va, (Datacenter) entity);
						}
					}

				}

				vApp.remove(); // Remove it from the set to stop
							   // repeat processing
			}
		}
	}

	/**
	 * Log that the shutdown of a vApp with VMs on a healthy host is skipped
	 * 
	 * @param vApp
	 * @param dc
	 */
	private void skipVAppShutdown_VMsOnHealthyHost(VirtualApp vApp, Datacenter dc) {
		logger.debug("skipVAppShutdown_VMsOnHealthyHost() - start");
		try {
			Vector<String> msgParam = new Vector<String>(2);
			msgParam.add(vApp.getName());
			msgParam.add(dc.getName());
			services.getVirtualLoggingUtils().logSkipVAppShutdownVMOnHealthyHostEvent(msgParam);

		} catch (Exception e) {
			logger.error("skipVAppShutdown_VMsOnHealthyHost() - Exception: ", e);
		}
	}

	/**
	 * Does the specified {@link VirtualApp} have any powered on VM?
	 * 
	 * @param vApp
	 * @return boolean
	 */
	private boolean containsPoweredOnVMs(VirtualApp vApp) {
		boolean isVMPoweredOn = false;

		try {
			VirtualMachine[] vms = vApp.getVMs();

			for (VirtualMachine vm : vms) {
				if (vm.getRuntime().getPowerState().toString().equalsIgnoreCase(VirtualMachinePowerState.poweredOn.toString())) {
					isVMPoweredOn = true;
					break;
				}
			}

		} catch (RemoteException e) {
			logger.error("isVMPoweredOnWithinVApp() - RemoteException: ", e);
		}

		return isVMPoweredOn;
	}

	/**
	 * Shut down the vApp VMs of the given priority via the connected ESXi
	 * host
	 * 
	 * @param priority
	 * @param vmResult
	 * @return {@link VMResult}
	 */
	private VMResult shutdownVAppsViaESXi(VMPriority priority, VMResult vmResult) {
		logger.debug("shutdownVAppsViaESXi() - start, priority: {}", priority);

		// The true flag limits the result to vApp member VMs, which are then filtered by
		// hostState's vApp-to-VM map.
		VirtualMachine[] vms = services.getVmShutdownUtils().getVMsForShutdownViaESXiHost(true, hostState.getConnESXiHost());
		if (vms != null && vms.length > 0) { 
			List<VirtualMachine> vmsToShutdown = services.getVMPrioritizationUtils()
					.filterVAppVMsByPriority(
							vms,
							hostState.getVAppVMMap(),
							priority);

			if (vmsToShutdown != null && vmsToShutdown.size() > 0) { 
				try {
					checkLogVAppVMShutdown();

					final boolean shutdownResult =
							new VMShutdownVMList(hostState, services)
							.executeGuestVMShutdown(
									vmsToShutdown,
									true,
									priority );
					if (!shutdownResult) { 
						// A false result counts as running out of time, which the runnable turns
						// into the vApp timeout event.
						vmResult = VMResult.TIMEOUT;
					}
				} catch (RemoteException e) {
					logger.error("shutdownVAppsViaESXi() - RemoteException: ", e);
				}

				logger.debug("shutdownVAppsViaESXi() - end");
			}
		} else { 
			logger.debug("shutdownVAppsViaESXi() - VM list is empty");
		}

		return vmResult;
	}

	/**
	 * Check and log VApp VM shutdown event
	 */
	private void checkLogVAppVMShutdown() {

		if (!hostState.isVAppVMShutdownEventLogged()) {
			services.getVirtualLoggingUtils().logVAppVMShutdownLogEvent(hostState.getMappedHostName());
			hostState.setVAppVMShutdownEventLogged(true);
		}
	}

	/**
	 * Check and log that there is no VApp to be shutdown
	 */
	private void checkAndlogNoVAppToShutdownEvent() {
		logger.debug("checkAndlogNoVAppToShutdownEvent() - start");
		// The none event and the starting event below are exclusive: starting is logged when
		// either set has entries, none when both are null or empty.
		if ((hostState.getVAppShutdownSet() == null || hostState.getVAppShutdownSet().isEmpty())
				&& (hostState.getVAppShutdownSetOnHealthyHost() == null
						|| hostState.getVAppShutdownSetOnHealthyHost().isEmpty())) {

			services.getVirtualLoggingUtils().logVAppShutdownNoneEvent(hostState.getMappedHostName());
		}
	}

	/**
	 * Check and log VApp shutdown starting event
	 */
	private void checkAndlogVAppShutdownStartingEvent() {
		logger.debug("checkAndlogVAppShutdownStartingEvent() - start");
		if ((hostState.getVAppShutdownSet() != null && !hostState.getVAppShutdownSet().isEmpty())
				|| (hostState.getVAppShutdownSetOnHealthyHost() != null
				&& !hostState.getVAppShutdownSetOnHealthyHost().isEmpty())) {

			services.getVirtualLoggingUtils().logVAppShutdownStartingEvent(hostState.getMappedHostName());
		}
	}
}
