/*
 * Moves a host's running virtual machines to other hosts through a vCenter connection, or
 * otherwise waits out the configured migration time. startVMMigration is the entry point. It
 * checks cluster membership and DRS settings, then either sleeps the summed per-priority durations
 * so DRS can act, or runs startManualVMMigration. That method walks the priority groups from last
 * to first and hands each group to a VMMigrationPriorityGroup task, bounded by that group's
 * duration. Per-group counts are summed into instance totals, which logMigrationResult turns into
 * one outcome event. A per-group flag in the shared ShutdownState keeps the start event from being
 * logged more than once.
 */
package com.meldevo.m11.components.shutdowner.vmware.vmmigration;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.DrsSettings;
import com.meldevo.m11.components.shutdowner.vmware.VMHostState;
import com.meldevo.m11.components.shutdowner.vmware.VMResult;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMMigration {
	private static final Logger logger = LogManager.getLogger(VMMigration.class);
	/**
	 * Shared state that records, per group index, whether the migration start event was already
	 * logged. It is set in startVMMigration and cleared after DRS waits, after a failed VM read,
	 * and after each manual priority group.
	 */
	private ShutdownState theShutdownState = null;
	private VMHostState hostState = null;
	/**
	 * Running totals across all priority groups of a manual migration. They are filled by
	 * recordMigrationResult and recordMigrationTimeout and read by logMigrationResult. Nothing
	 * here resets them, so a reused instance keeps adding to them.
	 */
	private int totalVMSPoweredOn = 0;
	private int totalVMSMigrated = 0;
	private int totalVMSFailed = 0;
	private int totalMigrationTimeout = 0;
	private ServiceManager services;

	public VMMigration(final ShutdownState theShutdownState, final VMHostState hostState, @NonNull ServiceManager sm) {
		this.services = sm;
		this.theShutdownState = theShutdownState;
		this.hostState = hostState;
	}

	/**
	 * Only the VirtualCenter connection type migrates. HostAgent, or any other type when the host
	 * has no service instance, only logs that migration failed with vCenter offline. Any other
	 * type with a service instance does nothing. Exceptions thrown inside the try are logged
	 * rather than passed to the caller.
	 */
	public void startVMMigration(String connectionType) {
		logger.info("startVMMigration() - start, host: {} ", hostState.getHostSystemName());
		// Both flags start false and are set only once the cluster's DRS settings are read. A
		// failure before that point leaves the final clearing step skipped.
		boolean drsEnabled = false;
		boolean drsFullyAutomated = false;
		try {
			if ("VirtualCenter".equalsIgnoreCase(connectionType)) {
				// Without a vCenter session nothing can be moved, but the summed durations of all
				// priorities are still waited out before returning.
				if (hostState.getServiceInstance() == null) {
					logger.info("startVMMigration() - no vCenter available, waiting migration duration");
					sleepMigrationDuration();
					return;
				}
				final ClusterComputeResource clusterEntity = services.getClusterUtils()
						.getClusterEntity(hostState.getHostSystem());
				// Host might not be in cluster
				if (clusterEntity == null) {
					services.getVirtualLoggingUtils().logHostOutOfClusterLogEvent(hostState.getMappedHostName());
					logger.info("startVMMigration() - host not part of cluster, waiting for migration duration");
					sleepMigrationDuration();
					return;
				} else {
					// check if DRS is enabled and DRS Fully Automated
					final DrsSettings settings = new DrsSettings(services);
					drsEnabled = settings.isDrsEnabled(clusterEntity);
					drsFullyAutomated = settings.isDrsFullyAutomated(clusterEntity);
					if (drsEnabled && drsFullyAutomated && hostState.isDelayMaintenanceModeEnabled()) {
						logger.info(
								"startVMMigration() - DRS Fully Automated & Delay Maintenance Mode enabled");
					}
				}
				// only log event once
				if (!theShutdownState.isVMMigrationLoggingInitiated(hostState.getGroupIdx())) {
					theShutdownState.setVMMigrationLoggingInitiated(hostState.getGroupIdx());
					// Delay-maintenance mode counts as manual migration even when DRS is fully
					// automated, the same as in the branch choice below.
					if (hostState.isDelayMaintenanceModeEnabled() || !drsEnabled || !drsFullyAutomated) {
						logger.debug(
								"startVMMigration() - VMs are getting manually migrated to other healthy hosts");
						// clusterEntity cannot be null here, because the null case returned above.
						services.getVirtualLoggingUtils().logDRSDisabledVMMigrationLogEvent(clusterEntity.getName());
					} else { // DRS enabled and fully automated
						services.getVirtualLoggingUtils().logDRSEnabledVMMigrationLogEvent(clusterEntity.getName());
					}
				}

				// DRS fully automated without delayed maintenance mode: wait for DRS, otherwise migrate manually
				if (drsEnabled && drsFullyAutomated && !hostState.isDelayMaintenanceModeEnabled()) {
					logger.debug("startVMMigration() - waiting migration duration for DRS to complete");
					sleepMigrationDuration();
				} else {		// manual migration
					startManualVMMigration(clusterEntity);
				}
			} else if ("HostAgent".equalsIgnoreCase(connectionType) || hostState.getServiceInstance() == null) {
				services.getVirtualLoggingUtils().logMigrationFailedVCenterOfflineLogEvent();
			}
		} catch (Exception e) {
			logger.error("startVMMigration() - Exception: " + e);
		}

		// clear migration logging initiated after DRS-driven migration
		if (!hostState.isDelayMaintenanceModeEnabled() && drsEnabled && drsFullyAutomated) {
			logger.debug("startVMMigration() - clearing VM Migration logging initiated");
			theShutdownState.clearVMMigrationLoggingInitiated(hostState.getGroupIdx());
		}
		logger.info("startVMMigration() - end");
	}

	/**
	 * Needs a host system and a non-empty target set. An empty target set costs the full summed
	 * duration. A source host that is already in maintenance mode or powered off returns at once,
	 * without migrating or waiting.
	 */
	private void startManualVMMigration(ClusterComputeResource clusterEntity) {
		logger.info("startManualVMMigration() - start");
		if (hostState.getHostSystem() == null) {
			logger.error("startManualVMMigration() - no host specified");
			return;
		}
		final boolean isCustomTargetHostsEnabled = services.getVirtualConfigurationManager()
				.isCustomTargetHostsEnabled(hostState.getGroupIdx());
		// A null result means no candidate hosts were found and is handled the same as an empty
		// set.
		final Set<HostSystem> targetHostList = getTargetHostSet(clusterEntity, isCustomTargetHostsEnabled);
		if (targetHostList == null || targetHostList.isEmpty()) {
			services.getVirtualLoggingUtils().logMigrationFailedNoSuitableHostEvent(hostState.getMappedHostName());
			sleepMigrationDuration();
			return;
		}

		if (hostState.getHostSystem().getRuntime().isInMaintenanceMode()
				|| !services.getHostSystemUtils().checkIfHostIsPoweredOn(hostState.getHostSystem())) {
			logger.debug("startManualVMMigration() - cannot migrate VMs, host in Maintenance Mode or Powered Off");
			return;
		}
		logger.debug("startManualVMMigration() - starting manual migration from host");
		VMPriority priority;
		// get VM Prioritization Durations
		final VMPrioritizationDurations vmPrioritizationDurations = services.getVMPrioritizationUtils()
				.readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION);
		// iterate backwards
		final ListIterator<VMPriority> li = hostState.getPriorities().listIterator(hostState.getPriorities().size());
		VirtualMachine[] vmList = null;
		try {
			// If the VM list cannot be read, the full duration is slept here and the priority
			// loop is skipped.
			vmList = hostState.getHostSystem().getVms();
			logger.debug("startManualVMMigration() - {} VM(s) retrieved", vmList.length);
		} catch (RemoteException e) {
			logger.error(
					"startManualVMMigration() - unable to get VMs for VM Migration. Migration will be skipped, error: {}",
					e.getLocalizedMessage());
			sleepMigrationDuration();
			// Clearing the group's flag here lets it be set again by a later start.
			theShutdownState.clearVMMigrationLoggingInitiated(hostState.getGroupIdx());
			return;
		}
		// The VM array is read once above and reused for every priority, so VMs that appear or
		// leave during the run are not seen.
		while (li.hasPrevious()) {
			priority = li.previous();
			logger.debug("startManualVMMigration() - priority: {}", priority);
			final int migrationDurationSeconds = getVMMigrationDuration(vmPrioritizationDurations, priority);
			// A zero duration skips the group outright; it is not run without a limit.
			if (migrationDurationSeconds == 0) {
				logger.warn("startManualVMMigration() - VM Migration Duration is 0 for priority: {}", priority);
			} else {
				try {
					// validate vCenter connection, reconnect if necessary
					logger.debug("startManualVMMigration() - checking vCenter connection, reconnecting if needed");
					// When the session is no longer valid, a fresh vCenter connection replaces the
					// host's service instance. The task created below reads that instance through
					// hostState.getServiceInstance().
					if (!services.getHostSystemUtils().getVMWareConnection().validateServiceInstance()) {
						final ServiceInstance serviceInstance = services.getHostSystemUtils().getVMWareConnection()
								.getVCenterConnection();
						if (serviceInstance == null) {
							logger.error("startManualVMMigration() - no vCenter available");
							throw new IllegalStateException("No vCenter available");
						}
						if (hostState == null) {
							logger.error("startManualVMMigration() - no host specified");
							throw new IllegalStateException("No host specified");
						}
						hostState.setServiceInstance(null);
						hostState.setServiceInstance(serviceInstance);
						logger.debug("startManualVMMigration() - new service instance set");
					}
					if (hostState.getHostSystem() == null) {
						logger.error("startManualVMMigration() - no host system available");
						throw new IllegalStateException("No host system available");
					}
					logger.debug("startManualVMMigration() - vCenter connection available");
					// filter VMs
					List<VirtualMachine> vmsToMigrate = services.getVMPrioritizationUtils()
							.filterVMsByPriority(vmList, priority);
					// make sure vCSA and PCNS are added to list
					if (priority == VMPriority.HIGH) {
						vmsToMigrate = checkForVcsaOrPcnsInVms(vmsToMigrate, vmList);
					}
					logger.debug("startManualVMMigration() - number of VMs: {}", vmsToMigrate.size());
					// migrate VMs
					final ExecutorService executor = Executors.newSingleThreadExecutor();
					final VMMigrationPriorityGroup vmMigrationCallable = new VMMigrationPriorityGroup(priority, vmsToMigrate, targetHostList,
							hostState.getServiceInstance(), theShutdownState, services);
					vmMigrationCallable.setIsCustomTargetHostsEnabled(isCustomTargetHostsEnabled);
					final Future<VMMigrationResult> future = executor.submit(vmMigrationCallable);
					executor.shutdown();
					// wait for migration to complete within allotted time
					if (!executor.awaitTermination(migrationDurationSeconds, TimeUnit.SECONDS)) {
						executor.shutdownNow();
					}
					try {
						// get() blocks until the task ends, including after shutdownNow if the
						// task keeps running. A task that ends by throwing surfaces here as an
						// ExecutionException, which is logged without counting anything.
						final VMMigrationResult result = future.get();
						// record the result of the migration
						if (result != null) {
							// A timeout only increments the timeout total; the group's VM counts
							// are not added.
							if (result.getResult() == VMResult.TIMEOUT) {
								recordMigrationTimeout(priority);
							} else { 
								recordMigrationResult(result.getVmsPoweredOn(), result.getVmsMigrated(), result.getVmsFailed(), priority);
							}
						}
					} catch (final ExecutionException e) {
						logger.error("startManualVMMigration() - ExecutionException: {}", e.getLocalizedMessage());
					}
				} catch (Exception e) {
					// Any other failure still waits this group's full duration before the next
					// group starts. This includes the IllegalStateExceptions above and an
					// InterruptedException from awaitTermination or get.
					logger.error("startManualVMMigration() - exception migrating VMs for priority: {} {}", priority, e);
					// respect duration anyway
					sleepMigrationDuration(migrationDurationSeconds);
				}
			}
			// Cleared after every priority group, whether it ran, was skipped for a zero duration,
			// or failed.
			theShutdownState.clearVMMigrationLoggingInitiated(hostState.getGroupIdx());
			logger.debug("startManualVMMigration() - startVMMigration end, priority: {}", priority);
		}
		// log migration result
		logMigrationResult();
	}

	/**
	 * Adds the PCNS VM and the vCenter VM, if found among the host's VMs, to the beginning of
	 * the list. The vCenter VM is not added when it is already in a priority group.
	 *
	 * @param vmsToMigrate list of VMs in priority
	 * @param vmList       list of all VMs
	 * @return list of VMs to migrate
	 */
	private List<VirtualMachine> checkForVcsaOrPcnsInVms(List<VirtualMachine> vmsToMigrate, VirtualMachine[] vmList) {
		logger.debug("checkForVcsaOrPcnsInVms() - start");
		// if you find the PCNS add it to the top of the list
		String pcnsName = "";
		final VirtualMachine pcnsVM = services.getHostSystemUtils().getVirtualMachineOnWhichPCNSInstalled(hostState.getServiceInstance());
		if (pcnsVM != null) {
			pcnsName = pcnsVM.getName();
		} else {
			logger.debug("checkForVcsaOrPcnsInVms() - PCNS VM not set");
		}
		// if vCenter VM found add it to the top of the list of VMs to migrate
		String vCenterVMName = "";
		boolean vCenterVMFound = false;
		final VirtualMachine vCenterVM = services.getHostSystemUtils().getVCenterServerVM(hostState.getServiceInstance());
		if (vCenterVM != null) {
			vCenterVMName = vCenterVM.getName();
			vCenterVMFound = services.getVMPrioritizationUtils().isVMInPrioritizedVMList(vCenterVMName);
		} else {
			logger.debug("checkForVcsaOrPcnsInVms() - vCenter VM not set");
		}
		// vCenter server vm is already prioritized. no need to add this VM into the priority group.
		if (vCenterVMFound) {
			logger.debug("checkForVcsaOrPcnsInVms() - vCenter VM already set in priority group, not adding {}", vCenterVMName);
			vCenterVMName = null;
		}
		if (StringUtils.isEmpty(pcnsName) && StringUtils.isEmpty(vCenterVMName)) {
			return vmsToMigrate;
		}
		// vmsToMigrate must be modifiable, since matches are inserted at index 0.
		// ArrayUtils.remove returns a new array that is assigned to the local vmList, so the
		// caller's array is left as it was. The i-- then revisits the index that now holds the
		// next element. A VM matched later ends up in front: if the vCenter VM comes before the
		// PCNS VM in the array, the PCNS VM ends up first.
		for (int i = 0; i < vmList.length; i++) {
			final VirtualMachine vm = vmList[i];
			final String name = vm.getName();
			// The continue keeps a VM whose name matches both entries from being added twice.
			if (name.equals(pcnsName)) {
				logger.info("checkForVcsaOrPcnsInVms() - adding PCNS VM: {}", pcnsName);
				vmsToMigrate.add(0, vm);
				vmList = ArrayUtils.remove(vmList, i);
				i--;
				continue;
			}
			if (name.equals(vCenterVMName)) {
				logger.info("checkForVcsaOrPcnsInVms() - adding vCenter VM: {}", vCenterVMName);
				vmsToMigrate.add(0, vm);
				vmList = ArrayUtils.remove(vmList, i);
				i--;
			}
		}
		logger.debug("checkForVcsaOrPcnsInVms() - end");
		return vmsToMigrate;
	}

	/**
	 * Returns null, not an empty set, when no hosts are configured or found. The caller treats
	 * null and empty alike.
	 */
	private Set<HostSystem> getTargetHostSet(ClusterComputeResource clusterEntity, boolean isCustomTargetHostsEnabled) {
		Set<HostSystem> hostSystemList = null;
		if (isCustomTargetHostsEnabled) {
			logger.debug("getTargetHostSet() - custom target");
			// In advanced mode, custom targets are read from the group's advanced-setup key;
			// otherwise they come from the fixed HostConfigSettings key.
			final String key = (hostState.isAdvancedMode()) ? ConfigurationKeys
					.getAdvancedSetupKey(hostState.getGroupIdx()) : "HostConfigSettings";
			final List customTargetList = services.getWebServerUtils()
					.readMigrationTargetHostsFromConfig(key);
			if (customTargetList != null && !customTargetList.isEmpty()) {
				hostSystemList = services.getHostSystemUtils()
						.getCustomTargetHostSystemList(customTargetList, hostState.getServiceInstance());
			}
		} else {
			logger.debug("getTargetHostSet() - automatic target");
			hostSystemList = services.getClusterUtils()
					.getClusterHostSystemList(clusterEntity, services.getHostSystemUtils());
		}
		logger.debug("getTargetHostSet() - target hosts: {}", hostSystemList);
		Set<HostSystem> targetHostSet = null;
		if (hostSystemList != null && !hostSystemList.isEmpty()) {
			// The final set is the result of computeTargetHostList applied to the candidates, and
			// it is logged as the non-critical target hosts.
			targetHostSet = services.getHostSystemUtils().computeTargetHostList(hostSystemList);
			logger.debug("getTargetHostSet() - non-critical target host size: {}", targetHostSet.size());
			for(HostSystem hs : targetHostSet) {
				logger.debug("getTargetHostSet() - non-critical target host: {}", hs.getName());
			}
		} else {
			logger.debug("getTargetHostSet() - hostSystemList is empty");
		}

		return targetHostSet;
	}

	/**
	 * Waits the given number of seconds for one priority group. An interrupt ends the wait early
	 * and is only logged.
	 */
	private void sleepMigrationDuration(int migrationDurationSeconds) {
		try {
			logger.debug("sleepMigrationDuration() - respecting duration anyway");
			TimeUnit.SECONDS.sleep(migrationDurationSeconds);
		} catch (final InterruptedException e1) {
			logger.debug("sleepMigrationDuration() - migration timer interrupted");
		}

	}

	/**
	 * Waits each priority's duration in list order, one after another, so the total wait is their
	 * sum. For example, durations of 60 and 120 give 180 seconds. An interrupt cuts short only the
	 * current wait, and the loop goes on to the next priority.
	 */
	private void sleepMigrationDuration() {
		logger.info("sleepMigrationDuration() - start");
		int migrationDurationSeconds;
		// get VM Prioritization Durations
		final VMPrioritizationDurations vmPrioritizationDurations = services.getVMPrioritizationUtils()
				.readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION);
		for (final VMPriority priority : hostState.getPriorities()) {
			migrationDurationSeconds = getVMMigrationDuration(vmPrioritizationDurations, priority);
			try {
				logger.info("sleepMigrationDuration() - waiting: {} seconds for priority: {} ",
						migrationDurationSeconds, priority);
				TimeUnit.SECONDS.sleep(migrationDurationSeconds);
			} catch (final InterruptedException e) {
				logger.debug("sleepMigrationDuration() - wait was interrupted");
			}
		}
		logger.info("sleepMigrationDuration() - end");
	}

	/**
	 * A null priority stands for the non-tiered case. In advanced mode the duration then comes
	 * from the group's UPS setup, or 0 when none is stored. Otherwise it comes from the global
	 * guest_vm_migration_duration setting. Tiered priorities look up their own value.
	 */
	private int getVMMigrationDuration(VMPrioritizationDurations vmPrioritizationDurations, VMPriority priority) {
		int migrationDurationSeconds = 0;
		// single priority or global
		if (priority == null) {
			if (hostState.isAdvancedMode()) {
				final UPSSetup upsSetup = services.getAdvancedSetupHelper()
						.readUPSSetupFromConfig(hostState.getGroupIdx());
				if (upsSetup != null) {
					migrationDurationSeconds = upsSetup.getVMSettings().getGuestVMMigrationDuration();
				}
			} else {
				migrationDurationSeconds = services.getVirtualConfigurationManager().getDurationGlobal("guest_vm_migration_duration");
			}
		} else { // tiered priorities
			migrationDurationSeconds = vmPrioritizationDurations.getDuration(priority);
		}
		return migrationDurationSeconds;
	}

	/**
	 * Outcomes are checked in a fixed order: a timeout in any group outweighs all counts, and any
	 * failure outweighs successes. Example with 0 failed: 3 migrated of 5 powered on gives the
	 * migrate-all failure event, 5 of 5 gives success, and 0 of 0 gives the no-VM-to-migrate
	 * event.
	 */
	private void logMigrationResult() {
		logger.debug("logMigrationResult() - start");
		// no results on timeout
		if (totalMigrationTimeout > 0) {
			services.getVirtualLoggingUtils().logVMMigrationFailedWithTimeout(hostState.getMappedHostName());
		} else if(totalVMSFailed > 0) {
            if (totalVMSMigrated > 0) {
            	// log partial successful migration.
            	services.getVirtualLoggingUtils().logVMMigrationFailedMigrateAll(hostState.getMappedHostName());
            } else {
            	// no migration succeeded.
            	services.getVirtualLoggingUtils().logVMMigrationFailedMigrateAny(hostState.getMappedHostName());
            }
		} else if (totalVMSMigrated > 0) {
            if (totalVMSMigrated < totalVMSPoweredOn) {
                // fewer VMs migrated than powered on
            	services.getVirtualLoggingUtils().logVMMigrationFailedMigrateAll(hostState.getMappedHostName());
            } else {
            	// complete migration succeeded.
            	services.getVirtualLoggingUtils().logVMMigrationSucceeded(hostState.getMappedHostName());
            }
		} else if (totalVMSPoweredOn > 0) {
			// VMs on but not migrated
			services.getVirtualLoggingUtils().logVMMigrationFailedMigrateAny(hostState.getMappedHostName());
		}else {
			// no VMs to migrate
			services.getVirtualLoggingUtils().logVMMigrationNoVmToMigrate(hostState.getMappedHostName());
		}		
		logger.debug("logMigrationResult() - end");
	}

	/**
	 * Adds the counts of a priority group's migration to the totals.
	 * @param vmsPoweredOn Number of VMs powered on.
	 * @param vmsMigrated Number of VMs already migrated.
	 * @param vmsFailed Number of VMs that failed migration
	 * @param priority VM Prioritization group that migration is performed.
	 */
	void recordMigrationResult(int vmsPoweredOn, int vmsMigrated,
			int vmsFailed, VMPriority priority) {
		// Counts from each group add to the running totals. For example, groups reporting 2 and 3
		// migrated leave totalVMSMigrated at 5.
		totalVMSPoweredOn += vmsPoweredOn;
		totalVMSMigrated += vmsMigrated;
		totalVMSFailed += vmsFailed;
	}

	/**
	 * Records that the migration of a priority group timed out.
	 * @param priority VM Prioritization group that migration is performed.
	 */
	void recordMigrationTimeout(VMPriority priority) {
		logger.error("recordMigrationTimeout() - insufficient time to migrate all VMs using VM Migration Duration for priority: " + priority);
		// A single timeout is enough to make logMigrationResult report the timeout event,
		// regardless of the other totals.
		totalMigrationTimeout++;
	}
}
