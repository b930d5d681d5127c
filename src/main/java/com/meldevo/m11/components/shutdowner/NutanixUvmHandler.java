/*
 * Stops and restarts the user VMs of one Nutanix cluster through a NutanixConnection, leaving AFS
 * VMs out of every shutdown and every "all off" check. Shutdown first waits, for a bounded time,
 * for a running startup to finish. It then shuts the powered-on VMs down, either all at once or
 * one priority at a time, and escalates to power off and then force off if any stay on. Startup
 * reads the saved UUID list for the cluster from the VirtualisationStatusStore, powers on the VMs
 * that are off one priority at a time, and after two minutes gives one reattempt to those still
 * off. The ShutdownState start and stop flags and the store records keyed by cluster IP link the
 * two paths.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.model.VMPriorityVector;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.util.CountdownTimer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Nutanix UVM specific logic for shutting down and starting up User Virtual Machines
 */

public class NutanixUvmHandler {
    private static final Logger logger = LogManager.getLogger(NutanixUvmHandler.class);
    private ShutdownState theState;
    private NutanixConnection connection;
    /**
     * Read once in the constructor. It is the key for every status-store lookup and every log
     * event, and startUpUvms checks it against the host list.
     */
    String clusterIp;
    /**
     * Fixed at construction. getVmSettings instead asks the helper again on every call, so the two
     * can differ if the mode changes while this object lives.
     */
    private boolean isAdvancedMode;
    /**
     * Index of the UPS setup whose advanced-mode settings and durations this handler uses.
     */
    private int upsSetupIdx;
    private NutanixUtils nutanixUtils = null;
    private VirtualisationStatusStore virtualisationStatusStore;
    private ServiceManager services;

    public NutanixUvmHandler(ShutdownState theState, NutanixConnection connection, int upsSetupIdx,
                      @NonNull ServiceManager services) {
        this.services = services;
        this.virtualisationStatusStore = services.getVirtualisationStatusStore();
        this.theState = theState;
        this.connection = connection;
        this.nutanixUtils = services.getNutanixUtils();
        this.isAdvancedMode = services.getAdvancedSetupHelper().isAdvancedShutdownMode();
        this.upsSetupIdx = upsSetupIdx;
        this.clusterIp = nutanixUtils.getClusterIp();
    }

    /**
     * Shutdown all the non-AFS User VMs
     */
    public void stopAllUVMs() {
        logger.debug("stopAllUVMs() - start");
        // The wait runs on a common-pool thread and is capped at uvm_startup_duration seconds. A
        // timeout does not stop that thread's polling, but shutdown goes ahead anyway.
        if (theState.isNutanixUvmStartInProgress()) {
            try {
                CompletableFuture.runAsync(() -> waitIfVMStartupInProgress())
                        .get(nutanixUtils.getDuration(isAdvancedMode, upsSetupIdx, "uvm_startup_duration"),
                                TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException e) {
                logger.warn("stopAllUVMs() - failed to wait for VM startup to finish");
            } catch (TimeoutException e) {
                logger.debug("stopAllUVMs() - timed out waiting for VM startup to finish, continue with shutdown");
            }
        }
        Map<String, String> runningVMs = null;
        // Returns an empty map when the connection call fails, so an unreachable cluster returns
        // here before the stop flag is set.
        runningVMs = getPoweredOnVms();
        if (runningVMs.isEmpty()) {
            logger.debug("stopAllUVMs() - no VMs powered on, no shutdown needed");
            return;
        }

        theState.setNutanixUvmStop();
        services.getVirtualLoggingUtils().logNutanixAHVVMShutdownEvent();
        boolean enableVMS = this.services.getVMPrioritizationUtils().isVMPrioritizationEnabled();
        if (enableVMS) {
            VMPrioritizationDurations vmDurations = services.getVMPrioritizationUtils()
                    .readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN);
            // With prioritization, each priority gets its own shutdown duration from the SHUTDOWN
            // durations config.
            shutdownVMs(runningVMs, new VMPriorityVector(enableVMS).getPriorities(), vmDurations);
        } else {
            // Without prioritization, one shared duration is used. It is 0 when no VM settings can
            // be read, which skips the graceful shutdown and goes straight to the power-off
            // escalation below.
            shutdownVMs(runningVMs, getShutdownDuration());
        }
        // Escalation happens only when the graceful stage left VMs on. The second check decides
        // whether the failure event is logged or the stop flag is cleared.
        if (!isVMsOff()) {
            nutanixUtils.logUvmShutdownFailEvent();
            logger.error("stopAllUVMs() - user VMs did not shutdown in time, trying to power off");
            powerOffRemainingVms();
        }
        if (!isVMsOff()) {
            logger.error("stopAllUVMs() - user VMs did not shutdown in time");
            services.getVirtualLoggingUtils().logClusterVMShutdownFailedInsufficientTimeEvent(clusterIp);
        } else {
            theState.clearNutanixUvmStop();
            logger.debug("stopAllUVMs() - end");
        }

    }
    /**
     * Returns the powered-on VMs with AFS VMs filtered out, or an empty map if the connection call
     * fails. Startup compares its keys against lists of UUIDs.
     */
    private Map<String, String> getPoweredOnVms() {
        logger.debug("getPoweredOnVms() - start");
        Map<String, String> poweredOnVms = new HashMap<>();
        try {
            poweredOnVms = connection.getOnUvms();
        } catch (RemoteException e) {
            logger.error("getPoweredOnVms() - failed to retrieve list of powered on VMs, error: {}", e);
        }
        // An empty result is returned as is, without calling the AFS filter.
        if (poweredOnVms.isEmpty()) {
            logger.debug("getPoweredOnVms() - no UVMs powered on");
            return poweredOnVms;
        } else {
            return nutanixUtils.filterOutAfsVms(poweredOnVms);
        }
    }

    /**
     * Graceful shutdown time for the non-prioritized path, taken from VM settings. It is 0 when no
     * settings are found.
     */
    private int getShutdownDuration() {
        Optional<VMSettings> vmSettings = getVmSettings();
        if (vmSettings.isPresent()) {
            return vmSettings.get().getGuestVMVappShutdownDuration();
        } else {
            return 0;
        }
    }

    /**
     * Get VM shutdown duration for given priority
     * @return shutdown dur
     */
    private int getShutdownDuration(VMPriority priority ,VMPrioritizationDurations vmPriorityDurations) {
        // Takes the duration straight from the configured durations object, with no default added
        // here.
        return vmPriorityDurations.getDuration(priority);
    }

    /**
     * Get the power off duration
     */
    private int getPowerOffDuration() {
        // 0 when no settings are found, which makes the power-off timer in powerOffRemainingVms
        // wait no time.
        Optional<VMSettings> vmSettings = getVmSettings();
        if (vmSettings.isPresent()) {
            return vmSettings.get().getUvmPoweroffDuration();
        } else {
            return 0;
        }
    }

    /**
     * Get the force off duration
     */
    private int getForceOffDuration() {
        // 0 when no settings are found, like the power-off duration.
        Optional<VMSettings> vmSettings = getVmSettings();
        if (vmSettings.isPresent()) {
            return vmSettings.get().getUvmForceoffDuration();
        } else {
            return 0;
        }
    }

    /**
     * In advanced mode the settings of the configured UPS setup are used. If that setup can't be
     * read, it falls back to the general VM settings. If the setup is read but has no VM settings,
     * the result is empty and there is no fallback.
     */
    private Optional<VMSettings> getVmSettings() {
        if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
            UPSSetup upsSetup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(upsSetupIdx);
            if (upsSetup != null) {
                return Optional.ofNullable(upsSetup.getVMSettings());
            } else {
                logger.error("getVmSettings() - failed to read advanced shutdown configuration");
            }

        }
        // Also used in basic mode. An empty Optional makes each duration getter return 0.
        return Optional.ofNullable(services.getWebServerUtils().readVMSettingsFromConfigAndCluster());
    }

    /**
     * Check if all VMs (excluding AFS VMs) are off
     */
    private boolean isVMsOff() {

        Map<String, String> poweredOnVms = null;
        try {
            poweredOnVms = connection.getOnUvms();
        } catch (RemoteException e) {
            logger.error("isVMsOff() - failed to retrieve list of powered on VMs, error: {}", e);
            return true;
        }
        Map<String, String> poweredOnUserVms = nutanixUtils.filterOutAfsVms(poweredOnVms);
        return poweredOnUserVms.isEmpty();
    }

    private void shutdownVMs(Map<String, String> vms, List<VMPriority> vmPriorities,
                             VMPrioritizationDurations vmPrioritizationDurations) {
        // Priorities are handled in list order, and each one blocks for its full duration before
        // the next starts.
        for (VMPriority vmPriority : vmPriorities) {
            logger.info("shutdownVMs() - stopping User VMs, priority: {}", vmPriority);
            int priorityDuration = getShutdownDuration(vmPriority, vmPrioritizationDurations);
            // A priority with duration 0 gets no graceful shutdown. Its VMs stay on and are left
            // to the power-off escalation in stopAllUVMs.
            if (priorityDuration == 0) {
                logger.error("shutdownVMs() - duration is 0, no VM shutdown for priority: {}", vmPriority);
            } else {
                // Only the VMs of this priority, taken from the map of all powered-on VMs, get
                // this priority's time slot.
                Map<String, String> priorityVms = services.getVMPrioritizationUtils().filterVMsByPriority(
                        vms, vmPriority);
                shutdownVMs(priorityVms, priorityDuration);
                logger.debug("shutdownVMs() - issued shutdown for all VMs for priority {}", vmPriority);
            }
        }
    }

    /**
     * Shutdown user VMs by shutting down each one and waiting duration seconds for them to shut down
     */
    private void shutdownVMs(Map<String, String> vms, int duration) {
        // A duration of 0 returns at once, without recording the VMs in the store or sending any
        // command.
        if (duration == 0) {
            logger.error("shutdownVMs() - VM Shutdown Duration is 0, not shutting down");
        } else {
            logger.debug("shutdownVMs() - start, shutting down UVMs, duration: {}", duration);
            CountdownTimer totalTimer = new CountdownTimer(duration, TimeUnit.SECONDS);
            // The VMs are recorded under this cluster before the shutdown command is sent, so the
            // record is there even if the command fails.
            virtualisationStatusStore.saveVMToPropertyFile(clusterIp, vms);
            // The RPC and its own wait run on a pool thread, so a connection call that hangs can
            // hold this thread for at most duration seconds, through the bounded get below.
            CompletableFuture<Void> shutdownFuture = CompletableFuture.runAsync(() -> {
                logger.debug("shutdownVMs() - run shutdown command for all Nutanix User VMs");
                CountdownTimer timer = new CountdownTimer(duration, TimeUnit.SECONDS);
                try {
                    connection.shutdownUvms(vms);
                } catch (RemoteException e) {
                    logger.error("shutdownVMs() - failed to shut down Nutanix UVMs: {}", e);
                }
                logger.debug("shutdownVMs() - waiting: {} seconds for UVMs to shut down", duration);
                timer.sleep();
                logger.debug("shutdownVMs() - UVM shutdown command completed");
            });
            try {
                shutdownFuture.get(duration, TimeUnit.SECONDS);
            } catch (TimeoutException ignored) {
                // ignoring time out to wait rest of duration
            } catch (InterruptedException | ExecutionException e) {
                // An interrupt or a failure in the task is only logged. The remaining wait below
                // still runs.
                logger.error("shutdownVMs() - failed to shut down Nutanix UVMs: {}", e);
            }
            logger.debug("shutdownVMs() - waiting rest of UVM shutdown duration");
            totalTimer.sleep();
            logger.debug("shutdownVMs() - end, UVM shutdown completed");
        }
    }

    /**
     * Take the powered up VMs and power them off
     */
    private void powerOffRemainingVms() {
        logger.debug("powerOffRemainingVms() - start");
        if (isVMsOff()) {
            logger.debug("powerOffRemainingVms() - all VMs already off, no need for power off");
            return;
        }
        int powerOffDuration = getPowerOffDuration();

        Map<String, String> poweredOnVms = null;
        // Reads the list again because VMs may have gone off since the last check. An empty map,
        // which includes a failed connection call, ends the step here.
        poweredOnVms = getPoweredOnVms();
        if (poweredOnVms.isEmpty()) {
            logger.debug("powerOffRemainingVms() - no VMs powered on, no need for power off");
            return;
        }

        logger.debug("powerOffRemainingVms() - power off remaining Nutanix User VMs");
        // The timer is created before the command, so the wait includes the time the RPC itself
        // takes.
        CountdownTimer timer = new CountdownTimer(powerOffDuration, TimeUnit.SECONDS);
        try {
            connection.powerOffUvms(poweredOnVms);
        } catch (RemoteException e) {
            logger.error("powerOffRemainingVms() - failed to power off Nutanix UVMs: {}", e);
        }
        logger.debug("powerOffRemainingVms() - waiting: {} seconds for UVMs to power down", powerOffDuration);
        timer.sleep();
        if (isVMsOff()) {
            logger.debug("powerOffRemainingVms() - all VMs succesfully powered off");
            return;
        }
        // Force off is used only for VMs still on after the power-off wait. The read is done again
        // so that VMs that went down late are not forced.
        int forceOffDuration = getForceOffDuration();
        Map<String, String> runningVMs = getPoweredOnVms();
        if (runningVMs.isEmpty()) {
            logger.debug("powerOffRemainingVms() - all VMs already off, no need for force power off");
            return;
        }
        logger.error("powerOffRemainingVms() - force off remaining Nutanix User VMs");
        CountdownTimer forceOffTimer = new CountdownTimer(forceOffDuration, TimeUnit.SECONDS);
        try {
            connection.forceOffUvms(runningVMs);
        } catch (RemoteException e) {
            logger.error("stopVMs() - failed to force power off Nutanix UVMs: {}", e);
        }
        // Waits the force-off duration whether or not the force-off call succeeded. No check is
        // made after this wait.
        forceOffTimer.sleep();
        logger.debug("powerOffRemainingVms() - end, power off remaining VMs step completed");
    }

    /**
     * Polls the start flag once a second until startUpUvms clears it. An interrupt is swallowed
     * and the loop goes on, so only the caller's timeout in stopAllUVMs ends the wait early.
     */
    private void waitIfVMStartupInProgress() {
        logger.debug("waitIfVMStartupInProgress() - start");
        if (theState.isNutanixUvmStartInProgress()) {
            services.getVirtualLoggingUtils().logVirtualizationStartupInProgressEvent(clusterIp);
        } else {
            logger.debug("waitIfVMStartupInProgress() - end");
            return;
        }
        do {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
            }
        } while (theState.isNutanixUvmStartInProgress());
        logger.debug("waitIfVMStartupInProgress() - end");
    }

    /**
     * Runs only when this cluster's IP is in the given set and the store does not lock the cluster
     * for shutdown. The first pass uses the saved startup list, and a second pass uses the
     * reattempt list that the first pass wrote.
     */
    public void startUpUvms(Set<String> hostsToStartUp) {
        logger.info("startUpUvms() - handling UVM start up for host: {}", this.clusterIp);
        if (!hostsToStartUp.contains(this.clusterIp)) {
            logger.debug("startUpUvms() - cluster not in host start up list, skipping VM start up");
        } else if (!virtualisationStatusStore.isHostLockedForShutdown(clusterIp) ) {
            boolean isReAttempt = false;


            if (!virtualisationStatusStore.isHostLockedForShutdown(clusterIp)) {
                // Returns before the start flag is set, so a critical event never leaves the flag
                // set.
                if (theState.checkIfCriticalEventActive(clusterIp)) {
                    logger.debug("startUpUvms() - critical event active on host: {}", this.clusterIp);
                    return;
                }
                List<String> startupList = getStartUpList(this.clusterIp, isReAttempt);
                if (startupList.isEmpty()) {
                    logger.debug("startUpUvms() - no UVMs found to start up for host: {}", this.clusterIp);
                    return;
                }
                logger.debug("startUpUvms() - UVM start up list: {}", startupList);
                // Set only after a non-empty list is found. stopAllUVMs sees this flag and waits,
                // up to its timeout, before shutting down.
                theState.setNutanixUvmStart();

                performUvmStartUp(startupList, this.clusterIp, isReAttempt);

                startupList.clear();
                isReAttempt = true;
                // This reads the list that updateReattemptUuidsInProperties saved during the first
                // pass. If every VM came up, nothing was saved and no retry happens.
                startupList = getStartUpList(this.clusterIp, isReAttempt);
                if (!startupList.isEmpty()) {
                    try {
                        // Gives the VMs that are still off two minutes before the single retry.
                        TimeUnit.MINUTES.sleep(2);
                    } catch (InterruptedException e) {
                        logger.error("startUpUvms() - interrupted while waiting for UVM start up reattempt: {}", e);
                    }
                    logger.info("startUpUvms() - reattempting UVM start up for host: {}", this.clusterIp);
                    services.getVirtualLoggingUtils().logReattemptVMStartupLogEvent(clusterIp);
                    // With isReAttempt true, the retry clears the reattempt list afterwards
                    // instead of saving a new one, so there is never a third pass.
                    performUvmStartUp(startupList, this.clusterIp, isReAttempt);
                }
                theState.clearNutanixUvmStart();
                logger.debug("startUpUvms() - end");
            } else {
                logger.debug("startUpUvms() - not starting UVMs, host: {} is shutting down", clusterIp);
            }
        } else {
            logger.debug("startUpUvms() - not starting UVMs, cluster: {} is shutting down", clusterIp);
        }
    }

    /**
     * Given a list of uuids, check with host which of them are in powered off state
     */
    private Map<String, String> reduceToOffUvms(List<String> startupList) {
        Map<String, String> vms = new HashMap<>();
        logger.debug("reduceToOffUvms() - start, retrieving powered off UVMs");
        try {
            Map<String, String> powerOffUvms = connection.getOffUvms();
            logger.debug("reduceToOffUvms() - powered off VMs: {}", powerOffUvms);
            vms = nutanixUtils.matchUvmsWithUuids(powerOffUvms, startupList);
        } catch (RemoteException e) {
            logger.debug("reduceToOffUvms() - unable to read UVMs currently powered off: {}", e);
        }
        logger.debug("reduceToOffUvms() - end, start up VM list: {}", vms);
        return vms;
    }

    /**
     * A null list from the store becomes a new, mutable, empty list. performUvmStartUp may remove
     * entries from the list it gets.
     */
    private List<String> getStartUpList(String clusterIp, boolean isReAttempt) {
        Optional<List<String>> startupList;
        if (isReAttempt) {
            logger.debug("getStartUpList() - retrieving UVM reattempt start up list for host: {}", clusterIp);
            startupList = Optional.ofNullable(virtualisationStatusStore.getReattemptVMStartupList(clusterIp));
        } else {
            logger.debug("getStartUpList() - retrieving UVM start up list for host: {}", clusterIp);
            startupList = Optional.ofNullable(virtualisationStatusStore.getStartupVMList(clusterIp));
        }
        // Example: if the store has no reattempt entry for the IP, the result is an empty list,
        // and startUpUvms then skips the retry.
        return startupList.orElse(new ArrayList<>());
    }

    /**
     * Powers on, one priority at a time, the listed VMs that are currently off. It then records
     * which of them are still off for the retry, or clears the retry list after a retry.
     */
    private void performUvmStartUp(List<String> startupList, String clusterIp, boolean isReAttempt) {
        logger.debug("performUvmStartUp() - start, filtering startup list to list of UVMs currently powered off");
        Map<String, String> vms = reduceToOffUvms(startupList);
        if (vms.isEmpty()) {
            // Clears the saved VMs only when every listed UUID is already on. The isEmpty guard is
            // needed because containsAll of an empty list is always true.
            if (!startupList.isEmpty() && getPoweredOnVms().keySet().containsAll(startupList)) {
                logger.debug("performUvmStartUp() - All UVMs from start up list are in power state on, " +
                        "clearing VMs for host {}", clusterIp);
                virtualisationStatusStore.clearVMs(clusterIp);
            } else {
                logger.error("performUvmStartUp() - No UVMs from start up list are in power state off, " +
                        "skipping power on.");
            }
        } else {
            Vector<VMPriority> startupVMPriorities = services.getVMPrioritizationUtils()
                    .getVMStartupPriorities(isReAttempt);
            VMPrioritizationDurations durations = services.getVMPrioritizationUtils()
                    .readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP);
            Map<String, String> reAttemptVMs = new HashMap<String, String>();
            services.getVirtualLoggingUtils().logNutanixAHVVMStartupLogEvent(clusterIp);
            // Goes through the priority vector from its last element to its first. For a vector
            // [A, B, C], the VMs of C start first, then B, then A.
            ListIterator li = startupVMPriorities.listIterator(startupVMPriorities.size());
            while (li.hasPrevious()) {
                VMPriority vmPriority = (VMPriority)li.previous();
                logger.debug("performUvmStartUp() - performing UVM start up for priority: {}", vmPriority);
                int startupSecondsByPriority = 0;
                if (isAdvancedMode) {
                    // In advanced mode the duration is looked up with the first configured primary
                    // host IP instead of clusterIp, so that list must have at least one entry.
                    List<String> primaryHostIps = nutanixUtils.getNutanixHostIpsFromConfig(isAdvancedMode);
                    startupSecondsByPriority = services.getVMPrioritizationUtils()
                            .getVMVAppStartupDuration(vmPriority, durations, primaryHostIps.get(0));
                } else {
                    startupSecondsByPriority = services.getVMPrioritizationUtils()
                            .getVMVAppStartupDuration(vmPriority, durations, clusterIp);
                }
                Map<String, String> priorityVMs = services.getVMPrioritizationUtils()
                        .filterVMsByPriority(vms, vmPriority);
                if (startupSecondsByPriority == 0) {
                    services.getVMPrioritizationUtils().logPriorityDurationZero(priorityVMs, vmPriority);
                    logger.debug("performUvmStartUp() - dont attempt to restart skipped  UVMs {}", priorityVMs.values());
                    logger.trace("performUvmStartUp() - startupList {}", startupList);
                    startupList.removeAll(priorityVMs.keySet());
                    logger.trace("performUvmStartUp() - startupList (after) {}", startupList);
                } else {
                    logger.debug("performUvmStartUp() - starting UVMs: {} for priority: {}", priorityVMs, vmPriority);
                    powerOnUvms(priorityVMs);
                    logger.debug("performUvmStartUp() - performed UVM start up for priority: {}, waiting for: {} seconds",
                            vmPriority, startupSecondsByPriority);
                    try {
                        // Waits the full priority duration whether or not the power-on call
                        // succeeded. VMs that are still off are found afterwards by
                        // reduceToOffUvms.
                        TimeUnit.SECONDS.sleep(startupSecondsByPriority);
                    } catch (InterruptedException e) {
                        logger.error("performUvmStartUp() - interrupted while waiting for UVMs for priority: {} to " +
                                "power on: {}", vmPriority, e);
                    }
                }
            }
            logger.debug("performUvmStartUp() - startupList at the end {}", startupList);
            // Checks again which of the remaining listed VMs are still off. These become the retry
            // candidates. reAttemptVMs starts empty, so putIfAbsent simply copies them in.
            Map<String, String> notFullyStartedVMs = reduceToOffUvms(startupList);
            notFullyStartedVMs.forEach((key, value) -> reAttemptVMs.putIfAbsent(key, value));
            updateReattemptUuidsInProperties(isReAttempt, reAttemptVMs, clusterIp);
            logger.debug("performUvmStartUp() - end");
        }
    }

    /**
     * Does nothing when the cluster has become locked for shutdown, so a shutdown that started
     * meanwhile keeps its saved VM records.
     */
    private void updateReattemptUuidsInProperties(boolean isReAttempt, Map<String, String> reAttemptVMs, String clusterIp) {
       logger.debug("updateReattemptUuidsInProperties() - start");
       if (!virtualisationStatusStore.isHostLockedForShutdown(clusterIp)) {
           // On the first pass, the saved VM records are cleared and replaced by the UUIDs still
           // off, saved as the reattempt list. If the map is empty, no reattempt list is written.
           if (!isReAttempt) {
               logger.debug("Clearing VMs for host {}", clusterIp);
               virtualisationStatusStore.clearVMs(clusterIp);
               if (!reAttemptVMs.isEmpty()) {
                   logger.debug("Saving list of reattempt VMs {}", reAttemptVMs);
                   List<String> reattemptUuids = reAttemptVMs.keySet().stream().collect(Collectors.toList());
                   this.virtualisationStatusStore.saveReAttemptVMs(reattemptUuids, clusterIp);
               }
           } else {
               logger.debug("Clearing VMs from reattempt list for host {}", clusterIp);
               // After a retry, the reattempt list is dropped whatever the outcome, so VMs that
               // are still off get no further tries.
               this.virtualisationStatusStore.clearReattemptVMs(clusterIp);
           }
       }

    }

    private void powerOnUvms(Map<String, String> vms) {
        logger.debug("powerOnUvms() - start, UVMs: {}", vms);
        try {
            connection.turnOnUvms(vms);
        } catch (RemoteException e) {
            logger.debug("powerOnUvms() - failed to power on UVMs from startup list: {}", e);
        }
    }

}
