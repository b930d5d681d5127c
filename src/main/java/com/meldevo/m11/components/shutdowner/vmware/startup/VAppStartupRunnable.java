/*
 * Powers on the vApps recorded for one host through vCenter, in priority bands, after a configured
 * delay. run finds which host key (IP or FQDN) has a startup list and sets storeHostKey from it.
 * It then calls performVAppStartup twice: a first pass over that list, then a pass over the
 * reattempt list the first pass just saved. Each pass marks its vApps in ShutdownState and walks
 * the priority vector. For each priority it powers on the matching vApps in parallel, waits up to
 * that priority's duration, and prunes the successes. The first pass saves what is left for the
 * reattempt; the reattempt pass clears the saved list.
 */
package com.meldevo.m11.components.shutdowner.vmware.startup;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.model.VMPriorityVector;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.VirtualAppSummary;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs once per host on a caller-supplied thread. It keeps no result of its own; the outcome lives
 * in the status store and the logs.
 */
public class VAppStartupRunnable implements Runnable {

	private static final Logger logger = LogManager
			.getLogger(VAppStartupRunnable.class);

	/**
	 * Raw host identifier as given. run resolves it to an IP and an FQDN, and
	 * getBeforeVMStartupDelay uses it unchanged for the per-host UPS setup lookup.
	 */
	private String hostName;

	/**
	 * Written by run before the first performVAppStartup call and read by
	 * updateReattemptVAppsInProperties. The store is therefore keyed by whichever of IP or FQDN
	 * held the startup list.
	 */
	private String storeHostKey;

	private VMWareConnection vmwareConnection;

	/**
	 * Shared shutdown state, used to veto startup during a critical event and to mark vApps as
	 * starting while a pass runs.
	 */
	private ShutdownState theState;

	private ServiceManager services;

	private VirtualisationStatusStore virtualisationStatusStore;

	/**
	 * Lombok's NonNull makes the constructor reject a null ServiceManager with a
	 * NullPointerException. The connection and store are fetched once here and reused for the
	 * whole run.
	 */
	public VAppStartupRunnable(String hostName, ShutdownState theState,
			@NonNull ServiceManager sm) {
		this.services = sm;
		vmwareConnection = sm.getVmWareConnection();
		virtualisationStatusStore = sm.getVirtualisationStatusStore();

		this.hostName = hostName;
		this.theState = theState;
	}

	public void run() {
		try {
			logger.debug("run() - start, host: {}", hostName);
			String fqdn = services.getVirtualConfigurationManager()
					.getFQDNFromIP(hostName);
			String ip = services.getVirtualConfigurationManager()
					.getIPFromHostName(hostName);

			// get the startup vApp list for host. if empty, attempt with fqdn
			List<String> startUpList = virtualisationStatusStore
					.getStartupvAppList(ip);
			logger.debug("run() - startup list: {}", startUpList);
			String hostKey = ip;
			// The FQDN is tried only when the IP list is null or empty. If it is, the FQDN becomes
			// the key even when its list is empty too, and the reattempt lookup below uses the
			// same key.
			if (startUpList == null || startUpList.isEmpty()) {
				logger.debug("run() - startup list is empty, trying FQDN");
				startUpList = virtualisationStatusStore
						.getStartupvAppList(fqdn);
				hostKey = fqdn;
			}

			// Must be set before the first pass, because that pass writes its failures to the
			// store under this key.
			storeHostKey = hostKey;
			performVAppStartup(startUpList, hostKey, theState, false);

			// read the ones that were not started
			List<String> reattemptStartupList = virtualisationStatusStore
					.getReattemptvAppStartupList(hostKey);
			// The first pass has just saved its failures under hostKey, so vApps that failed a
			// moment ago are retried now, within the same run.
			performVAppStartup(reattemptStartupList, hostKey, theState, true);

		} catch (Exception e) {
			// Any exception aborts the rest of run, including the reattempt pass if the first pass
			// threw.
			logger.error("run() - Exception: {}", e);
		}
		logger.debug("run() - end");
	}

	/**
	 * Returns early, without sleeping, locking or touching the store, when the list is empty or a
	 * critical event is active. In those cases any saved reattempt entries stay as they were.
	 */
	private void performVAppStartup(List<String> startUpList, String hostKey,
			ShutdownState theState, boolean reattempt) {
		logger.debug("performVAppStartup() - start, host: {}, vApps:{}",
				hostKey, startUpList);
		if (startUpList == null || startUpList.isEmpty()) {
			logger.debug("performVAppStartup() - startUpList is empty, no vApps to start");
			return;
		}

		// check if there is a critical event in progress
		if (theState.checkIfCriticalEventActive(hostKey)) {
			logger.debug(
					"performVAppStartup() - critical event active on host: {}",
					hostKey);
			return;
		}

		// The delay is applied on every pass that gets this far, so a run with a non-empty
		// reattempt list waits twice.
		int sleepDuration = getBeforeVMStartupDelay();
		logger.debug(
				"performVAppStartup() - Before VM Startup sleep duration: {} ",
				sleepDuration);
		CountdownTimer sleepTimer = new CountdownTimer(sleepDuration);
		sleepTimer.sleep();

		// Fixes the set of names that get locked, so the finally block clears exactly those names
		// even if startUpList is changed meanwhile.
		List<String> lockedList = new ArrayList<>(startUpList);

		try {
			// lock startup vApps
			for (String vAppToStartUp : lockedList) {
				// Locking happens inside the try so a failure partway through still reaches the
				// unlock loop.
				theState.setVMWareVAppStartup(vAppToStartUp);
			}

			// get list of priorities, sorted highest to lowest
			Vector<VMPriority> orderedPrioritySet = getVAppStartupPriorities(
					reattempt, hostKey);

			// get the VMPrioritizationDurations
			VMPrioritizationDurations vmPrioritizationDurations = services
					.getVMPrioritizationUtils()
					.readVMPrioritizationDurationsFromConfig(
							VMOperations.STARTUP);

			// Collects leftovers across all priorities; it is written to the store only if the
			// loop finishes without an exception.
			Vector<String> failedVAppsToStart = new Vector<String>();

			// loop through according to their priority (lowest to highest)
			for (ListIterator<VMPriority> iterator = orderedPrioritySet
					.listIterator(orderedPrioritySet.size()); iterator
					.hasPrevious();) {

				// The iterator starts at size() and walks backwards, so the vector's last element
				// is handled first.
				VMPriority priority = iterator.previous();
				logger.debug("performVAppStartup() - priority: {}", priority);
				// check the duration for the current priority
				int vAppPriorityStartupDuration = services
						.getVMPrioritizationUtils().getVMVAppStartupDuration(
								priority, vmPrioritizationDurations, hostKey);
				List<String> priorityVAppsToStartUp = services
						.getVMPrioritizationUtils().filterVAppsByPriority(
								startUpList, priority);

				// if duration is greater than 0, try startup
				if (vAppPriorityStartupDuration <= 0) {
					logPriorityDurationZero(priorityVAppsToStartUp, priority);
				} else {

					CountdownTimer timer = new CountdownTimer(
							vAppPriorityStartupDuration, TimeUnit.SECONDS);
					// if the list is empty and the startup duration is greater
					// than 0, then sleep for the duration
					if (priorityVAppsToStartUp.size() == 0) {
						// then sleep
						logger.debug(
								"performVAppStartUp() - vApp list is empty, still sleeping duration: {} for priority: {}",
								vAppPriorityStartupDuration, priority);
						// Sleeping even with nothing to start keeps each priority band at its
						// configured length.
						timer.sleep();
					} else {
						ServiceInstance vcenterServiceInstance = vmwareConnection
								.getVCenterConnection();
						// Without vCenter, every vApp of this priority counts as failed, and the
						// band is still waited out before the next priority.
						if (vcenterServiceInstance == null) {
							logger.debug("performVAppStartup() - vCenter serviceInstance is null, unable to start vApps");
							// add all vapps to failed list
							for (String vAppStartup : priorityVAppsToStartUp)
								failedVAppsToStart.add(vAppStartup);
							timer.sleep();
							continue;
						}

						// start any vapps for the priority and wait for the
						// duration
						ExecutorService executorService = Executors
								.newFixedThreadPool(priorityVAppsToStartUp
										.size());
						Map<String, Future<VAppStartupResult>> vAppStartupTasks = initializeAndExecuteVAppStartupTasks(
								vcenterServiceInstance, executorService,
								priorityVAppsToStartUp, reattempt);
						// Blocks up to the band's duration, then interrupts unfinished power-ons.
						waitForStartupTasksToComplete(executorService,
								vAppPriorityStartupDuration);
						// After this call the list holds only failures. These include vApps never
						// submitted (hosts not ready, unexpected state, RemoteException) and those
						// whose task ended FAILED or UNKNOWN.
						updateStartupTasksResults(vAppStartupTasks,
								priorityVAppsToStartUp);
						if (!priorityVAppsToStartUp.isEmpty()) {
							logger.debug(
									"performVAppStartup() - failed to start vApps: {}",
									priorityVAppsToStartUp);
							for (String vAppToStartup : priorityVAppsToStartUp)
								failedVAppsToStart.add(vAppToStartup);
						}

						// Runs after the tasks are awaited, so the band's wait is not skipped when
						// the vApps start quickly.
						timer.sleep();
					}
				}
			}
			// update the contents in the property file
			updateReattemptVAppsInProperties(reattempt, failedVAppsToStart);

		} finally {
			logger.debug(
					"performVAppStartup() - unlock lockedList:{} startUpList:{} ",
					lockedList, startUpList);
			// Unlocks from the copy, not from startUpList, so every vApp marked at the start is
			// released.
			for (String vAppToStartUp : lockedList) {
				theState.clearVMWareVAppStartup(vAppToStartUp);
			}
		}

		logger.debug("performvAppStartup() - end");

	}

	/**
	 * First pass: the host entry is cleared and the current failures are saved for the reattempt.
	 * Reattempt pass: the saved list is cleared and its failures are not saved again, so each vApp
	 * gets at most one retry. Both paths key the store by the hostKey that found the startup list.
	 */
	private void updateReattemptVAppsInProperties(boolean alreadyReattempted,
			List<String> vAppsToStartup) {
		/**
		 * This method tracks the vApps that cannot be started up. It ensures
		 * that if additional attempts are not necessary, then the entry in the
		 * property file is cleared. On the first attempt, the remaining failed
		 * vApps are written to the property file so that they can be picked up
		 * by the re-attempt.
		 */

		if (!alreadyReattempted) {
			virtualisationStatusStore.clearVApps(storeHostKey);
			if (!vAppsToStartup.isEmpty()) {
				logger.debug("updateReattemptVMsInProperties() - writing vApps to reattempt");
				virtualisationStatusStore.saveReAttemptVApps(vAppsToStartup,
						storeHostKey);
			}
		} else {
			virtualisationStatusStore.clearReattemptVApps(storeHostKey);
		}
	}

	private void logPriorityDurationZero(List<String> priorityVAppsToStartUp,
			VMPriority priority) {
		// Error level only when vApps are actually being skipped; an empty band at zero duration
		// is just debug noise.
		if (!priorityVAppsToStartUp.isEmpty()) {
			logger.error(
					"logPriorityDurationZero() - duration for priority: {} is 0, skipping startup of vApps: {}",
					priority, priorityVAppsToStartUp);
		} else {
			logger.debug(
					"logPriorityDurationZero() - duration for priority: {} is 0, skipping startup",
					priority);
		}

	}

	/**
	 * Builds one future per vApp that is found, on ready hosts and stopped, keyed by vApp name. It
	 * edits startUpList in place: names missing from the inventory, or already started or
	 * starting, are removed so they count neither as started nor as failed. Names left in the list
	 * without a future are treated as failed by the caller.
	 */
	private Map<String, Future<VAppStartupResult>> initializeAndExecuteVAppStartupTasks(
			ServiceInstance serviceInstance,
			ExecutorService executorService, List<String> startUpList,
			boolean reattempt) {
		logger.debug("initializeAndExecuteVAppStartupTasks() - start");
		Map<String, Future<VAppStartupResult>> vAppStartupTasks = new HashMap<>(
				startUpList.size());
		Iterator<String> vAppStartupIter = startUpList.iterator();
		while (vAppStartupIter.hasNext()) {
			String vAppName = vAppStartupIter.next();
			try {
				// Searches the whole inventory from the root folder by name, so the first
				// VirtualApp with that name is used.
				VirtualApp virtualApp = (VirtualApp) new InventoryNavigator(
						serviceInstance.getRootFolder()).searchManagedEntity(
						"VirtualApp", vAppName);
				if (virtualApp == null) {
					logger.debug(
							"initializeAndExecuteVAppStartupTasks() - unable to find vApp: {} in inventory, removing from property file",
							vAppName);
					// Removal goes through the iterator, so the caller's list must support remove
					// and is changed directly.
					vAppStartupIter.remove();
				} else {
					logger.debug(
							"initializeAndExecuteVAppStartupTasks() - starting vApp: {}",
							virtualApp.getName());
					if (!areVAppHostsOn(virtualApp)) {
						logger.debug("initializeAndExecuteVAppStartupTasks() - startup cannot be performed");
					} else {
						logger.debug("initializeAndExecuteVAppStartupTasks() - ready to be started");
						// get Datacenter for later event logging
						ManagedEntity managedEntity = virtualApp;
						// Climbs parent links to the enclosing Datacenter, whose name is logged
						// with the startup event.
						while (!(managedEntity instanceof Datacenter))
							managedEntity = managedEntity.getParent();
						// add the vapp to executor
						if (!(virtualApp.getSummary() instanceof VirtualAppSummary)) {
							logger.debug("initializeAndExecuteVAppStartupTasks() - not instance of VirtualAppSummary");
						} else if (services.getVirtualApplianceUtils()
								.isVAppStopped(virtualApp)) {
							logger.debug("initializeAndExecuteVAppStartupTasks() - starting vApp");

							// log the startup event for the vApp
							Vector<String> names = new Vector<String>();
							names.add(virtualApp.getName());
							names.add(managedEntity.getName());
							if (!reattempt)
								services.getVirtualLoggingUtils()
										.logVAppStartupEvent(names);
							else
								services.getVirtualLoggingUtils()
										.logReattemptVAppStartupEvent(names);
							// start the vApp using an callable
							vAppStartupTasks.put(virtualApp.getName(),
									executorService.submit(new VAppStartupTask(
											virtualApp)));

						} else if (services.getVirtualApplianceUtils()
								.isVAppStarted(virtualApp)
								|| services.getVirtualApplianceUtils()
										.isVAppStarting(virtualApp)) {
							// remove from the list as it is already started or
							// starting
							logger.debug("initializeAndExecuteVAppStartupTasks() - vApp is started or starting");
							vAppStartupIter.remove();
						} else {
							logger.debug(
									"initializeAndExecuteVAppStartupTasks() - vApp in unexpected state: {}",
									services.getVirtualApplianceUtils()
											.getAppState(virtualApp));
						}
					}
				}
			} catch (RemoteException e) {
				// The vApp stays in the list with no future, so it ends up counted as failed for
				// this priority.
				logger.debug(
						"initializeAndExecuteVAppStartupTasks() - RemoteException: ",
						e);
			}
		}
		logger.debug("initializeAndExecuteVAppStartupTasks() - end");
		return vAppStartupTasks;
	}

	/**
	 * Returns true only if at least one VM had a resolved host and no resolved host is off or in
	 * maintenance. Example: hosts on, null and on give true; if the third host were in
	 * maintenance, the loop would break with false. A vApp with no VMs gives false, and an
	 * exception returns whatever value was reached so far.
	 */
	private boolean areVAppHostsOn(VirtualApp virtualApp) {

		boolean ready = false;
		logger.debug("areVAppHostsOn() - start");
		try {
			ServiceInstance vCenter = vmwareConnection.getVCenterConnection();

			if (vCenter == null || virtualApp == null) {
				logger.debug("areVAppHostsOn() - serviceInstance or vApp is null");
				return ready;
			}

			// get the vApps virtual machines
			Set<VirtualMachine> vAppVMs = getAllVAppVMs(vCenter, virtualApp);

			// for each VM of the vApp
			for (VirtualMachine virtualMachine : vAppVMs) {
				// for each VM of startup vApp, get the host
				HostSystem targetHost = services.getHostSystemUtils()
						.getHostOfVirtualMachine(virtualMachine, vCenter);
				if (targetHost != null) {
					/**
					 * Host machines participating in VAPP can be Vcenter
					 * managed or ESXI hosts . Hence we need to have the below
					 * call
					 **/
					if (services.getHostSystemUtils()
							.isVCenterServerInstalledOnTargetHost()) {
						logger.debug("Vcenter Installed on Target Host");
						String esxiConnStr = services.getHostSystemUtils()
								.getESXIConnStr(vCenter, targetHost.getName());
						ServiceInstance esxiServiceInstance = vmwareConnection
								.getESXiHostInstance(esxiConnStr);
						if (esxiServiceInstance != null) {
							HostSystem selectedHost = services
									.getHostSystemUtils()
									.getHostUsingIPOrDNSName(
											esxiServiceInstance, esxiConnStr);
							targetHost = selectedHost;
						}
					}
					// if host is not powered on or in maintenance mode
					if (!services.getHostSystemUtils()
							.checkIfHostIsPoweredOn(targetHost)
							|| targetHost.getRuntime()
									.isInMaintenanceMode()) {
						logger.debug("areVAppHostsOn() - vApp requires a host which is powered on and not in Maintenance Mode");
						ready = false;
						break;
					}
					ready = true;
				}
			}

		} catch (Exception e) {
			logger.error("areVAppHostsOn() - Exception: ", e);
		}
		logger.debug("areVAppHostsOn() - end, result: {}", ready);
		return ready;
	}

	/**
	 * Unions the VMs of direct child vApps with the vApp's own VMs; the set removes duplicates. A
	 * RemoteException returns whatever was collected before it.
	 */
	private Set<VirtualMachine> getAllVAppVMs(ServiceInstance serviceInstance,
			VirtualApp virtualApp) {
		Set<VirtualMachine> vAppVMSet = new HashSet<>();
		logger.debug("getAllVAppVMs() - start vApp: {}", virtualApp.getName());
		try {
			ResourceConfigSpec[] rArray = virtualApp.getChildConfiguration();
			if (rArray != null && rArray.length > 0) {
				// we have at least one child entity, collect the VMs of
				// child vApps
				vAppVMSet = getMasterVAppVMs(serviceInstance, rArray, virtualApp);
			}
			if (virtualApp.getVMs().length > 0) {
				logger.debug("getAllVAppVMs() - adding vApp VMs");
				vAppVMSet.addAll(Arrays.asList(virtualApp.getVMs()));
			}

		} catch (RemoteException e) {
			logger.error("getAllVAppVMs() - RemoteException: " + e);
		}
		logger.debug("getAllVAppVMs() - end");
		return vAppVMSet;
	}

	/**
	 * Only child entries of type VirtualApp are opened, and only one level deep; their own child
	 * vApps are not traversed. Each child is bound to the same server connection via its managed
	 * object reference.
	 */
	private Set<VirtualMachine> getMasterVAppVMs(ServiceInstance instance,
			ResourceConfigSpec[] resourceSpecs, VirtualApp virtualApp) {
		Set<VirtualMachine> vAppVMSet = new HashSet<>();

		logger.debug("getMasterVAppVMs() - start");
		for (ResourceConfigSpec vAppResourceConfigSpec : resourceSpecs) {
			ManagedObjectReference manObjRef = vAppResourceConfigSpec
					.getEntity();
			String type = manObjRef.getType();
			// check if has any child vApps within the virtualApp, based upon
			// managed object references for vApp
			if (type.equals("VirtualApp")) {
				VirtualApp childVapp = new VirtualApp(
						instance.getServerConnection(), manObjRef);
				logger.debug("getMasterVAppVMs() - child vApp: {}",
						childVapp.getName());
				try {
					if (childVapp.getVMs().length > 0) {
						logger.debug(
								"getAllVAppVMs() - adding child vApp: {} VMs",
								childVapp.getName());
						vAppVMSet.addAll(Arrays.asList(childVapp.getVMs()));
					}
				} catch (RemoteException e) {
					logger.error("getMasterVAppVMs() - RemoteException: " + e);
				}
			}
		}

		logger.debug("getMasterVAppVMs() - end");
		return vAppVMSet;
	}

	/**
	 * shutdown stops new submissions but lets running power-ons continue until the duration ends.
	 * shutdownNow then interrupts them, which VAppStartupTask reports as INTERRUPTED; one extra
	 * minute is given for them to stop.
	 */
	private void waitForStartupTasksToComplete(ExecutorService executorService,
			int duration) {
		logger.debug("waitForStartupTasksToComplete() - start");
		executorService.shutdown();
		try {
			if (!executorService.awaitTermination(duration, TimeUnit.SECONDS)) {
				logger.debug("waitForStartupTasksToComplete() - one or more vApp Startup tasks had insufficient time to complete");
				executorService.shutdownNow();
				if (executorService.awaitTermination(1, TimeUnit.MINUTES))
					logger.debug("waitForStartupTasksToComplete() - all timed out vApp Startup tasks were successfully interrupted");
				else
					logger.error("waitForStartupTasksToComplete() - failed to interrupt one or more timed out vApp Startup tasks");
			}
			logger.debug("waitForStartupTasksToComplete() - vApp startup tasks completed");
		} catch (InterruptedException e) {
			// Returning here can leave tasks unfinished; updateStartupTasksResults then logs them
			// as not done and they stay in the failure list.
			logger.debug("waitForStartupTasksToComplete() - vApp startup tasks interrupted!");
		}
		logger.debug("waitForStartupTasksToComplete() - end");
	}

	/**
	 * Removes a name from startupList only when its task is done and returned SUCCESS or
	 * INTERRUPTED. Example: A SUCCESS, B FAILED, C INTERRUPTED leaves [B], plus any names that
	 * never got a task.
	 */
	private void updateStartupTasksResults(
			Map<String, Future<VAppStartupResult>> startupTasks, List<String> startupList) {
		logger.debug("updateStartupTasksResults() - start");
		for (Map.Entry<String, Future<VAppStartupResult>> startupTaskEntry : startupTasks
				.entrySet()) {

			Future<VAppStartupResult> startupTask = startupTaskEntry.getValue();
			if (!startupTask.isDone()) {
				logger.error(
						"updateStartupTasksResults() - vApp: {} startup task is not done!",
						startupTaskEntry.getKey());
			} else {
				// Stays UNKNOWN if get throws, which keeps the vApp in the failure list.
				VAppStartupResult startupResult = VAppStartupResult.UNKNOWN;
				try {
					startupResult = startupTask.get();
				} catch (InterruptedException e) {
					logger.debug(
							"updateStartupTasksResults() - InterruptedException: ",
							e);
				} catch (ExecutionException e) {
					logger.error(
							"updateStartupTasksResults() - ExecutionException: ",
							e);
				}
				logger.debug(
						"updateStartupTasksResults() - vApp: {} startup result: {}",
						startupTaskEntry.getKey(), startupResult);
				// An interrupted power-on, cut off by the band timeout, is not counted as failed,
				// so it is not saved for a retry.
				if (VAppStartupResult.SUCCESS.equals(startupResult) || VAppStartupResult.INTERRUPTED.equals(startupResult)) {
					logger.debug(
							"updateStartupTasksResults() - vApp: {} removed from startup list",
							startupTaskEntry.getKey());
					startupList.remove(startupTaskEntry.getKey());
				}
			}
		}
		logger.debug("updateStartupTasksResults() - end");
	}

	private Vector<VMPriority> getVAppStartupPriorities(boolean reattempt,
			String hostKey) {
		logger.debug("getVAppStartupPriorities() - start");
		Vector<VMPriority> vAppStartupPriorities;
		// The first pass follows the prioritization-enabled setting; the reattempt pass always
		// builds the vector with prioritization off.
		if (!reattempt) {
			// start VMs in priority order (high to low)
			vAppStartupPriorities = (new VMPriorityVector(services
					.getVMPrioritizationUtils().isVMPrioritizationEnabled()))
					.getPriorities();
		} else {
			// not interested in a high priority, ensure that we have a
			// vector that is in priority free ordering
			vAppStartupPriorities = (new VMPriorityVector(false))
					.getPriorities();
		}
		return vAppStartupPriorities;
	}

	private int getBeforeVMStartupDelay() {
		/**
		 * This method retrieves the sleep duration before the vApp startup
		 * begins. The method is called in performVAppStartup.
		 */
		UPSSetup hostUPSSetup = null;
		int sleepDuration = 0;
		// Advanced mode reads the per-host UPS setup; a missing setup leaves the delay at 0.
		// Otherwise the global delay_before_vmstartup value is used.
		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
			hostUPSSetup = services.getAdvancedSetupHelper().getHostUPSSetup(hostName);
			if (hostUPSSetup != null) {
				sleepDuration = hostUPSSetup.getVMSettings().getBeforeVmStartupDelay();
			}
		} else {
			sleepDuration = services.getVirtualConfigurationManager().getDurationGlobal("delay_before_vmstartup");
		}

		logger.debug(
				"getBeforeVMStartupDelay() - end, duration: {}",
				sleepDuration);
		return sleepDuration;

	}

	/**
	 * Outcome of one power-on; only SUCCESS and INTERRUPTED take a vApp off the failure list.
	 */
	private enum VAppStartupResult {
		SUCCESS, FAILED, INTERRUPTED, UNKNOWN
	}

	/**
	 * Callable run on the per-priority pool, one instance per vApp. Because it is an inner class,
	 * it reaches the enclosing services for event logging.
	 */
	private class VAppStartupTask implements Callable<VAppStartupResult> {

		private VirtualApp virtualApp;

		public VAppStartupTask(VirtualApp virtualApp) {
			this.virtualApp = virtualApp;
		}

		@Override
		public VAppStartupResult call() {
			VAppStartupResult startupResult = VAppStartupResult.UNKNOWN;
			logger.info("call() - vApp Power on: {}", virtualApp.getName());
			try {
				Task powerOnTask = virtualApp.powerOnVApp_Task();
				try {
					// waitForTask blocks until vCenter finishes the task and returns its state;
					// any state other than success is FAILED.
					if (powerOnTask.waitForTask().equals("success")) {
						logger.debug(
								"call() - vApp: {} powered on successfully",
								virtualApp.getName());
						startupResult = VAppStartupResult.SUCCESS;
					} else {
						logger.error(
								"call() - vApp: {} failed to power on",
								virtualApp.getName());
						startupResult = VAppStartupResult.FAILED;
					}
				} catch (InterruptedException e) {
					logger.debug(
							"call() - interrupted while waiting for vApp: {} to power on",
							this.virtualApp.getName());
					services.getVirtualLoggingUtils()
							.logVAppStartupTimeoutLogEvent(
									this.virtualApp.getName());
					startupResult = VAppStartupResult.INTERRUPTED;
				}
			} catch (RemoteException e) {
				logger.debug("call() - power on vApp: {}, RemoteException: ",
						virtualApp.getName(), e);
				startupResult = VAppStartupResult.FAILED;
			} catch (Exception e) {
				logger.error("call() - power on vApp: {}, Exception: ",
						virtualApp.getName(), e);
				startupResult = VAppStartupResult.FAILED;
			}
			return startupResult;
		}

	}

}
