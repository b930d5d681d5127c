package com.meldevo.m11.components.shutdowner.vmware.vmmigration;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.DrsSettings;
import com.meldevo.m11.components.shutdowner.vmware.VMHostState;
import com.meldevo.m11.components.shutdowner.vmware.VMResult;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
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

public class VMMigrationHost {

    private static final Logger logger = LogManager.getLogger(VMMigrationHost.class);

    private ShutdownState theShutdownState = null;

    private VMHostState hostState = null;

    private int totalVMSPoweredOn = 0;
    private int totalVMSMigrated = 0;
    private int totalVMSFailed = 0;
    private int totalMigrationTimeout = 0;

    private ServiceManager services;
    private VMWareConnection vmwareConnection;

    public VMMigrationHost(ShutdownState theShutdownState, VMHostState hostState, @NonNull ServiceManager services) {
        if (services == null) {
            throw new IllegalArgumentException("sm is marked non-null but is null");
        }
        this.services = services;
        this.vmwareConnection = services.getVmWareConnection();
        this.theShutdownState = theShutdownState;
        this.hostState = hostState;
    }

    public void startVMMigration(String connectionType) {
        logger.info("startVMMigration() - start, host: {} ", hostState.getHostSystemName());

        boolean isVCenterDrsEnabled = false;
        boolean isDrsFullyAutomated = false;

        try {
            if ("VirtualCenter".equalsIgnoreCase(connectionType)) {

                /*
                 * If we cannot get a vCenter connection then respect the migration durations
                 * and return
                 */
                if (hostState.getServiceInstance() == null) {
                    logger.info("startVMMigration() - no vCenter available, waiting migration duration");
                    sleepMigrationDuration();
                    return;
                }

                /*
                 * Get cluster entity - if host not part of cluster then skip and respect
                 * migration durations
                 */
                ClusterComputeResource cluster = services.getClusterUtils()
                        .getClusterEntity(hostState.getHostSystem());
                if (cluster == null) {
                    services.getVirtualLoggingUtils().logHostOutOfClusterLogEvent(hostState.getMappedHostName());
                    logger.info("startVMMigration() - host not part of cluster, waiting for migration duration");
                    sleepMigrationDuration();
                    return;
                }

                DrsSettings drsSettings = new DrsSettings(services);
                isVCenterDrsEnabled = drsSettings.isDrsEnabled(cluster);
                isDrsFullyAutomated = drsSettings.isDrsFullyAutomated(cluster);

                // This only writes a log line. Which path runs is decided further down.
                if (isVCenterDrsEnabled && isDrsFullyAutomated && hostState.isDelayMaintenanceModeEnabled()) {
                    logger.info("startVMMigration() - DRS Fully Automated & Delay Maintenance Mode enabled");
                }

                /*
                 * Add vCenter log entries when starting migration to inform that operation is
                 * in progress
                 */
                if (!theShutdownState.isVMMigrationLoggingInitiated(hostState.getGroupIdx())) {
                    // Next time this thread attempts to migrate VMs let it skip adding vCenter log
                    // entries
                    theShutdownState.setVMMigrationLoggingInitiated(hostState.getGroupIdx());

                    if (!hostState.isDelayMaintenanceModeEnabled() && isVCenterDrsEnabled && isDrsFullyAutomated) {
                        // Log "migrating using VMware DRS"
                        services.getVirtualLoggingUtils().logDRSEnabledVMMigrationLogEvent(cluster.getName());
                    } else {
                        logger.debug(
                                "startVMMigration() - VMs are getting manually migrated to other healthy hosts");
                        // Log "vCenter DRS disabled or Fully Automated Mode disabled,
                        // attempting manual migration of VMs to other healthy hosts"
                        services.getVirtualLoggingUtils()
                                .logDRSDisabledVMMigrationLogEvent(cluster.getName());
                    }
                }

                /*
                 * If (not delay maintenance mode) and cluster has DRS enabled and DRS is fully
                 * automated then respect migration duration for each VMPriority.
                 * 
                 * Else
                 * 
                 * we need to manually migrate with specified migration durations
                 */
                if (isVCenterDrsEnabled && isDrsFullyAutomated && !hostState.isDelayMaintenanceModeEnabled()) {
                    logger.debug("startVMMigration() - waiting migration duration for DRS to complete");
                    sleepMigrationDuration();
                } else {
                    startManualVMMigration(cluster);
                }

            } else if ("HostAgent".equalsIgnoreCase(connectionType)
                    || hostState.getServiceInstance() == null) {

                services.getVirtualLoggingUtils().logMigrationFailedVCenterOfflineLogEvent();

            }
        } catch (Exception e) {
            logger.error("startVMMigration() - Exception: " + e);
        }

        /*
         * Reset VMMigrationLoggingInitiated so that next time operation is run vCenter
         * log entries get added again
         */
        if (!hostState.isDelayMaintenanceModeEnabled() && isVCenterDrsEnabled && isDrsFullyAutomated) {
            logger.debug("startVMMigration() - clearing VM Migration logging initiated");
            theShutdownState.clearVMMigrationLoggingInitiated(hostState.getGroupIdx());
        }

        logger.info("startVMMigration() - end");
    }

    private void startManualVMMigration(ClusterComputeResource cluster) {
        logger.info("startManualVMMigration() - start");
        /*
         * (Not Delay Maintenance) and "cluster not null"
         * cluster != null is checked above
         * DRS is disabled or DRS enabled with manual mode so manually migrate using
         * migration durations
         */
        HostSystem host = hostState.getHostSystem();

        if (host == null) {
            logger.error("startManualVMMigration() - no host specified");
            return;
        }
        boolean isCustomTargetHostsEnabled = services.getVirtualConfigurationManager()
                .isCustomTargetHostsEnabled(hostState.getGroupIdx());

        // Get list of target hosts for vm migration
        Set<HostSystem> targetHosts = getTargetHostSet(cluster, isCustomTargetHostsEnabled);

        // Ensure there's at least one host available to migrate to
        if (targetHosts == null || targetHosts.isEmpty()) {
            // Log error "migration failed, no suitable host" to vCenter Log
            services.getVirtualLoggingUtils()
                    .logMigrationFailedNoSuitableHostEvent(hostState.getMappedHostName());
            sleepMigrationDuration();
            return;
        }
        // Verify host in maintenance mode
        if (host.getRuntime().isInMaintenanceMode()
                || !services.getHostSystemUtils().checkIfHostIsPoweredOn(host)) {
            logger.debug("startManualVMMigration() - cannot migrate VMs, host in Maintenance Mode or Powered Off");
            return;
        }

        logger.debug("startManualVMMigration() - starting manual migration from host");

        // Read migration durations per priority
        VMPrioritizationDurations vmPriorityDurations = services.getVMPrioritizationUtils()
                .readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION);

        // Walk the configured VMPriorities from last to first
        ListIterator<VMPriority> migrationVMPrioritiesIterator = hostState
                .getPriorities().listIterator(hostState.getPriorities().size());

        // If fetching the VMs fails, the sleep below waits out every duration and the migration
        // is skipped.
        VirtualMachine[] totalVMList = null;
        try {
            totalVMList = services.getHostSystemUtils()
                    .getVirtualMachines(host);
            logger.debug("startManualVMMigration() - {} VM(s) retrieved",
                    totalVMList.length);
        } catch (RemoteException e) {
            logger.error(
                    "startManualVMMigration() - unable to get VMs for VM Migration. Migration will be skipped, error: {}",
                    e.getLocalizedMessage());
            sleepMigrationDuration();
            theShutdownState.clearVMMigrationLoggingInitiated(hostState.getGroupIdx());
            return;
        }

        // Priorities are walked from last to first, the reverse of sleepMigrationDuration(), which
        // walks them first to last. Each priority group is migrated in turn and gets at most its
        // own duration in seconds.
        while (migrationVMPrioritiesIterator.hasPrevious()) {
            VMPriority currentPriority = migrationVMPrioritiesIterator.previous();

            logger.debug("startManualVMMigration() - priority: {}", currentPriority);

            // will return the duration for the given priority, or any global duration
            int duration = getVMMigrationDuration(vmPriorityDurations, currentPriority);

            // If not set, we skip
            if (duration == 0) {
                logger.warn("startManualVMMigration() - VM Migration Duration is 0 for priority: {}", currentPriority);
            } else {
                try {
                    logger.debug("startManualVMMigration() - checking vCenter connection, reconnecting if needed");

                    // The vCenter session can lapse during the long waits between priorities, so
                    // it is checked again before each group. When a new instance is obtained, it
                    // replaces the one held in hostState before the group is built.
                    if (!vmwareConnection.validateServiceInstance()) {
                        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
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

                    // Filter VMs based on VMPriority
                    List<VirtualMachine> vmList = services.getVMPrioritizationUtils()
                            .filterVMsByPriority(totalVMList, currentPriority);

                    // If VCLS Detected on Cluster Filter out VCLS VMs
                    if (services.getVirtualConfigurationManager().hasVCLSBeenDetectedOnCluster()) {
                        logger.debug("startManualVMMigration() - Filter out VCLS VMs");
                        vmList = services.getVirtualMachineUtils().filterOutVCLSVms(vmList);
                    }

                    // Special case for VCSA - VCSA has to be the first one to be migrated.
                    if (currentPriority == VMPriority.HIGH) {
                        vmList = checkForVcsaOrPcnsInVms(vmList, totalVMList);
                    }

                    logger.debug("startManualVMMigration() - number of VMs: {}", vmList.size());
                    // A new single-thread executor is made for each priority, and shutdown() is
                    // called right after submit. That lets awaitTermination return as soon as this
                    // one group is done.
                    ExecutorService migrationExecutorService = Executors.newSingleThreadExecutor();

                    VMMigrationPriorityGroup migrationPriorityGroup = new VMMigrationPriorityGroup(currentPriority,
                            vmList, targetHosts, hostState.getServiceInstance(), theShutdownState, services);
                    migrationPriorityGroup.setIsCustomTargetHostsEnabled(isCustomTargetHostsEnabled);

                    Future<?> futureObject = migrationExecutorService.submit(migrationPriorityGroup);
                    migrationExecutorService.shutdown();

                    // The group task may still be running once this wait times out. After
                    // shutdownNow() only interrupts it, futureObject.get() blocks until the task
                    // ends. The result is read and added to the totals whether or not the wait
                    // timed out.
                    if (!migrationExecutorService.awaitTermination(duration, TimeUnit.SECONDS)) {
                        migrationExecutorService.shutdownNow();
                    }
                    try {

                        VMMigrationResult result = (VMMigrationResult) futureObject.get();

                        if (result != null) {

                            if (result.getResult() == VMResult.TIMEOUT) {
                                recordMigrationTimeout(currentPriority);
                            } else {
                                recordMigrationResult(result.getVmsPoweredOn(), result.getVmsMigrated(),
                                        result.getVmsFailed(), currentPriority);
                            }
                        }
                    } catch (ExecutionException exception) {
                        logger.error("startManualVMMigration() - ExecutionException: {}",
                                exception.getLocalizedMessage());
                    }
                } catch (Exception e) {
                    logger.error("startManualVMMigration() - exception migrating VMs for priority: {} {}", currentPriority,
                            e);
                    // Error occurred, still sleep for duration
                    sleepMigrationDuration(duration);
                }
            }

            // Reset log initiated so that operation will add additional vCenter log entries
            // the next time the thread executes
            theShutdownState.clearVMMigrationLoggingInitiated(hostState.getGroupIdx());
            logger.debug("startManualVMMigration() - startVMMigration end, priority: {}", currentPriority);

        } // end iterator

        logMigrationResult();
    }

    /**
     * Adds the PCNS VM and, unless it is already prioritized, the vCenter VM to the
     * front of the list of VMs to migrate.
     *
     * @param vms            List<VirtualMachine> that is currently being migrated.
     * @param allVMsOnServer VirtualMachine[] that holds the entire list of VMs on a
     *                       server.
     */
    private List<VirtualMachine> checkForVcsaOrPcnsInVms(List<VirtualMachine> vms,
                                                         VirtualMachine[] allVMsOnServer) {

        logger.debug("checkForVcsaOrPcnsInVms() - start");

        String pcnsVmName = "";
        boolean isVCenterVmPrioritized = false;
        String vcsaVmName = "";

        VirtualMachine pcnsVm = services.getHostSystemUtils()
                .getVirtualMachineOnWhichPCNSInstalled(hostState.getServiceInstance());
        if (pcnsVm != null) {
            pcnsVmName = pcnsVm.getName();
        } else {
            logger.debug("checkForVcsaOrPcnsInVms() - PCNS VM not set");
        }

        VirtualMachine vCenterVM = services.getHostSystemUtils().getVCenterServerVM(hostState.getServiceInstance());
        if (vCenterVM != null) {
            vcsaVmName = vCenterVM.getName();
            isVCenterVmPrioritized = services.getVMPrioritizationUtils().isVMInPrioritizedVMList(vcsaVmName);
        } else {
            logger.debug("checkForVcsaOrPcnsInVms() - vCenter VM not set");
        }

        if (isVCenterVmPrioritized) {
            logger.debug("checkForVcsaOrPcnsInVms() - vCenter VM already set in priority group, not adding {}",
                    vcsaVmName);
            // A null name never equals a VM name in the loop below. So a vCenter VM that already
            // has its own priority is not added a second time.
            vcsaVmName = null;
        }

        // When neither special VM was found, the list is returned as it came in, and the full VM
        // array is never scanned.
        if (StringUtils.isEmpty(pcnsVmName) && StringUtils.isEmpty(vcsaVmName)) {
            return vms;
        }

        // Iterate through list of VMs
        for (int i = 0; i < allVMsOnServer.length; i++) {

            VirtualMachine currentVm = allVMsOnServer[i];

            // Check to see if VM matches PCNS VM
            if (currentVm.getName().equals(pcnsVmName)) {
                logger.info("checkForVcsaOrPcnsInVms() - adding PCNS VM: {}", pcnsVmName);
                // Each match goes to index 0, so the last match ends up first. The PCNS and
                // vCenter VMs come before every VM that filterVMsByPriority returned, but their
                // order between themselves follows where they sit in allVMsOnServer.
                vms.add(0, currentVm);
                // ArrayUtils.remove returns a new, shorter array. Stepping i back one makes the
                // next pass read the element that slid into slot i. Without this, the VM right
                // after a match would be skipped.
                allVMsOnServer = ArrayUtils.remove(allVMsOnServer, i);
                i--;
            } else if (currentVm.getName().equals(vcsaVmName)) {
                logger.info("checkForVcsaOrPcnsInVms() - adding vCenter VM: {}", vcsaVmName);
                vms.add(0, currentVm);
                allVMsOnServer = ArrayUtils.remove(allVMsOnServer, i);
                i--;
            }
        }

        logger.debug("checkForVcsaOrPcnsInVms() - end");

        return vms;
    }

    /**
     * Get list of all Target Hosts (Hosts a VM could migrate to)
     *
     * @param cluster
     * @return target hosts
     */
    private Set<HostSystem> getTargetHostSet(ClusterComputeResource cluster, boolean isCustomTargetHosts) {
        Set<HostSystem> hostListSet = null;
        if (isCustomTargetHosts) {
            logger.debug("getTargetHostSet() - custom target");
            String group = "HostConfigSettings";
            // In advanced mode, the target hosts are read from the setup group for this host's
            // group index instead of the shared HostConfigSettings group.
            if (hostState.isAdvancedMode()) {
                group = ConfigurationKeys.getAdvancedSetupKey(hostState.getGroupIdx());
            }
            List<String> customTargetList = services.getWebServerUtils().readMigrationTargetHostsFromConfig(group);
            if (customTargetList != null && !customTargetList.isEmpty()) {
                // Resolve the configured target hosts to host systems
                hostListSet = services.getHostSystemUtils().getCustomTargetHostSystemList(customTargetList,
                        hostState.getServiceInstance());
            }

        } else {
            logger.debug("getTargetHostSet() - automatic target");
            // Get default target host list from cluster
            hostListSet = services.getClusterUtils().getClusterHostSystemList(cluster, services.getHostSystemUtils());
        }
        logger.debug("getTargetHostSet() - target hosts: {}", hostListSet);

        // Do final host filtering
        Set<HostSystem> targetHostSet = null;
        // The result is null when no candidate hosts were found. Callers must treat null the same
        // as an empty set.
        if (hostListSet != null && !hostListSet.isEmpty()) {
            targetHostSet = services.getHostSystemUtils().computeTargetHostList(hostListSet);

            logger.debug("getTargetHostSet() - non-critical target host size: {}", targetHostSet.size());

            for (HostSystem hostSystem : targetHostSet) {
                logger.debug("getTargetHostSet() - non-critical target host: {}", hostSystem.getName());
            }

        } else {
            logger.debug("getTargetHostSet() - hostSystemList is empty");
        }

        return targetHostSet;
    }

    /**
     * Wait inside the method until the supplied duration has been met
     *
     * @param duration The duration to wait
     */
    private void sleepMigrationDuration(int duration) {
        try {
            logger.debug("sleepMigrationDuration() - respecting duration anyway");
            TimeUnit.SECONDS.sleep(duration);
        } catch (InterruptedException e) {
            logger.debug("sleepMigrationDuration() - migration timer interrupted");
        }
    }

    /**
     * Sleeps this thread for the each priority's migration duration
     */
    private void sleepMigrationDuration() {
        logger.info("sleepMigrationDuration() - start");
        // Read migration durations per priority
        VMPrioritizationDurations vmPriorityDurations = services.getVMPrioritizationUtils()
                .readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION);

        for (VMPriority currentPriority : hostState.getPriorities()) {
            // will return the duration for priority, or any global duration
            int duration = getVMMigrationDuration(vmPriorityDurations, currentPriority);
            try {
                logger.info("sleepMigrationDuration() - waiting: {} seconds for priority: {} ", duration,
                        currentPriority);
                // Sleep for timeout for priority
                TimeUnit.SECONDS.sleep(duration);
            } catch (InterruptedException e) {
                logger.debug("sleepMigrationDuration() - wait was interrupted");
            }
        }
        logger.info("sleepMigrationDuration() - end");
    }

    /**
     *
     * @param priorityDurations the durations set for priorities
     * @param priority          the priority migration duration sought
     * @return the duration associated to the given priority
     */
    private int getVMMigrationDuration(VMPrioritizationDurations priorityDurations, VMPriority priority) {

        int duration = 0;

        // We will return a global duration if priority is not set
        if (priority == null) {
            if (hostState.isAdvancedMode()) {
                UPSSetup ups = services.getAdvancedSetupHelper().readUPSSetupFromConfig(hostState.getGroupIdx());
                if (ups != null) {
                    duration = ups.getVMSettings().getGuestVMMigrationDuration();
                }
            } else {
                duration = services.getVirtualConfigurationManager().getDurationGlobal("guest_vm_migration_duration");
            }
        } else {
            duration = priorityDurations.getDuration(priority);
        }

        return duration;
    }

    /**
     * Log the VM migration operation result in vCenter Logs.
     *
     */
    private void logMigrationResult() {
        logger.debug("logMigrationResult() - start");

        // The checks run in order: any timeout wins first, then any failure, then a count of
        // migrated VMs lower than powered-on VMs. For example, 5 powered on and 3 migrated with no
        // failures is still logged as failing to migrate all.
        if (totalMigrationTimeout > 0) {
            services.getVirtualLoggingUtils().logVMMigrationFailedWithTimeout(hostState.getMappedHostName());
        } else if (totalVMSFailed > 0) {
            if (totalVMSMigrated > 0) {
                services.getVirtualLoggingUtils().logVMMigrationFailedMigrateAll(hostState.getMappedHostName());
            } else {
                services.getVirtualLoggingUtils().logVMMigrationFailedMigrateAny(hostState.getMappedHostName());
            }
        } else if (totalVMSMigrated > 0) {

            if (totalVMSMigrated < totalVMSPoweredOn) {
                services.getVirtualLoggingUtils().logVMMigrationFailedMigrateAll(hostState.getMappedHostName());
            } else {
                services.getVirtualLoggingUtils().logVMMigrationSucceeded(hostState.getMappedHostName());
            }
        } else {
            if (totalVMSPoweredOn > 0) {
                services.getVirtualLoggingUtils().logVMMigrationFailedMigrateAny(hostState.getMappedHostName());
            } else {
                services.getVirtualLoggingUtils().logVMMigrationNoVmToMigrate(hostState.getMappedHostName());
            }
        }
        logger.debug("logMigrationResult() - end");
    }

    /**
     * Add the VM migration result to the totals.
     *
     * @param vmsPoweredOn The number of VMs that were powered on on the server.
     * @param vmsMigrated  The number of VMs that migrated successfully.
     * @param vmsFailed    The number of VMs that failed to migrate.
     */
    void recordMigrationResult(int vmsPoweredOn, int vmsMigrated, int vmsFailed, VMPriority priority) {
        // The totals build up over every priority in this instance and are never reset. The
        // priority argument is not used here.
        totalVMSPoweredOn += vmsPoweredOn;
        totalVMSMigrated += vmsMigrated;
        totalVMSFailed += vmsFailed;
    }

    /**
     * Count a migration timeout
     *
     * @param priority the VMPriority whose migration timed out
     */
    void recordMigrationTimeout(VMPriority priority) {
        logger.error(
                "recordMigrationTimeout() - insufficient time to migrate all VMs using VM Migration Duration for priority: "
                        + priority);
        totalMigrationTimeout++;
    }
}
