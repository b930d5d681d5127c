package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.components.webserver.util.virtualization.hyperflex.HyperflexUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.hyperflex.ClusterState;
import com.meldevo.pcns.hyperflex.HyperflexConnection;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds HyperFlex cluster stop/start handling and Controller VM (CVM) shutdown/power-on to the ESX
 * managed-host shutdown and startup.
 */
public class HyperflexHost extends ESXManagedHost {

    private static final Logger logger = LogManager.getLogger(HyperflexHost.class);
    private HyperflexConnection hyperflexConnection = null;
    private HyperflexUtils hyperflexUtils = null;
    private String clusterUuid = null;

    /**
     * The HyperFlex connection is obtained once, from the details loaded at construction, and is
     * used for every cluster call.
     */
    public HyperflexHost(@NonNull ServiceManager sm) {

        super(sm);
        hyperflexUtils = sm.getHyperflexUtils();
        hyperflexConnection = sm.getHyperflexConnectionManager().getConnection(hyperflexUtils.loadHyperflexDetails());
    }

    @Override
    public void performClusterStopOps() {

        logger.debug("performClusterStopOps() - start");
        // With no hosts to shut down, no cluster or CVM work is done.
        if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {
            return;
        }

        // First check if we have HyperFlex support at all
        if (!services.getVirtualConfigurationManager().isHyperflex()) {
            logger.debug("performClusterStopOps() - no HyperFlex support, skipping cluster operations");
            return;
        }

        // Check if we've already stopped the cluster
        if (virtualisationStatusStore.isHyperflexClusterStopped()) {
            logger.debug("performClusterStopOps() - HyperFlex cluster is already stopped, checking CVMs and skipping cluster stop operation");
            // make sure the CVMs are not powered on
            if (anyCvmsOn()) {
                // CVMs are powered on, wait for them to startup first before shutting down
                logger.debug("performClusterStopOps() - HyperFlex cluster already stopped, but CVMs are on, waiting CVM startup duration before shutting them down");
                // CVMs that are still coming up are given their full startup duration before being
                // shut down again.
                int cvmStartupDuration = hyperflexUtils.getCvmStartupDuration(isAdvancedMode, ups_setup_idx);
                new CountdownTimer(cvmStartupDuration, TimeUnit.SECONDS).sleep();
                shutdownCVMs();
            }
            return;
        }

        // Check if cluster stop is already in progress
        if (theState.isHyperflexClusterStopInProgress()) {
            // Another stop is running. This call waits one full cluster shutdown duration, then
            // shuts down any CVMs left on, without stopping the cluster itself.
            logger.debug("performClusterStopOps() - HyperFlex cluster already stopping, waiting cluster stop duration");
            int clusterShutdownDuration = hyperflexUtils.getClusterShutdownDuration(isAdvancedMode, ups_setup_idx);
            new CountdownTimer(clusterShutdownDuration, TimeUnit.SECONDS).sleep();
            if (anyCvmsOn()) {
                logger.debug("performClusterStopOps() - HyperFlex cluster already stopping, shutting down any CVMs still powered on");
                shutdownCVMs();
            }
            return;
        }

        // set the state so that we won't attempt cluster stop more than once
        theState.setHyperflexClusterStop();
        // stop the cluster
        stopCluster();
        // flag that cluster has been stopped
        virtualisationStatusStore.setHyperflexClusterStopped();
        // shutdown CVMs in the hosts that have been shut down
        // this is needed if some of the hosts are still online, meaning that the CVMs have not been shutdown yet
        shutdownCVMs();
        // clear the state flag
        theState.clearHyperflexClusterStop();
        logger.debug("performClusterStopOps() - end");
    }

    @Override
    public void performStartup(PreConditionsSynchronizer synchronizer) {

        logger.debug("performStartup() - start");
        // perform main startup steps
        performStartupSteps();
        // check DRS settings
        checkDrsSettings();
        // check for any disabled HA cluster, and enable it and any vCLS VMs under them if needed
        // if cluster is in stopped state or locked, don't try to enable HA and vCLS
        if (virtualisationStatusStore.isHyperflexClusterStopped() || hyperflexUtils.isClusterLocked()) {
            logger.debug("performStartup() - clutser is stopped: {} or locked: {}, not handling vCLS or HA",
                    virtualisationStatusStore.isHyperflexClusterStopped(), hyperflexUtils.isClusterLocked());
            return;
        }
        handleVCLSAndHAStartup();
        logger.debug("performStartup() - end");
    }

    void performStartupSteps() {

        logger.debug("performStartupSteps() - start");
        getHostsOutOfMaintenanceMode(virtualHostsToShutdown);
        // With hosts to bring back, the cluster, VCSA and VMs/vApps are started in that order, and
        // each step must succeed before the next. With no hosts but a stopped cluster, only the
        // cluster is started.
        if (virtualHostsToShutdown != null && !virtualHostsToShutdown.isEmpty()) {
            logger.debug("performStartupSteps() - hosts: {}", virtualHostsToShutdown);
            // here cluster might need to be started
            try {
                // this method throws exception if it is unsafe to proceed with startup
                performClusterStartup();
            } catch (IllegalStateException e) {
                logger.warn("performStartupSteps() - cluster not in correct state for proceeding with startup: {}", e);
                return;
            }
            // handle VCSA requirement if needed
            if (!handleVcsaRequirement()) {
                logger.debug("performStartupSteps() - VCSA handling not successful");
                return;
            }

            // Check if there is anything to start
            LinkedHashSet<String> hostList = virtualisationStatusStore.getVMAndVAppHostList();
            if (hostList.isEmpty()) {
                logger.debug("performStartupSteps() - no VM/vApps found for startup");
                return;
            }
            // Make sure the startup is possible before VMs
            if (!canWePerformVMAndVAppStartup(hostList)) {
                logger.debug("performStartupSteps() - VM/vApp startup can't be performed yet");
                return;
            }
            // perform the actual VM/vApp startup
            doVMVAppStartupForAllHosts();

        } else if (virtualisationStatusStore.isHyperflexClusterStopped()) {
            // only cluster to start since the cluster was stopped but all hosts seem to be up
            logger.debug("performStartupSteps() - only HyperFlex cluster to start");
            try {
                // this method throws exception if it is unsafe to proceed with startup
                performClusterStartup();
            } catch (IllegalStateException e) {
                logger.warn("performStartupSteps() - cluster not in correct state for proceeding with startup: {}", e);
                return;
            }
            logger.debug("performStartupSteps() - only HyperFlex cluster started, performStartup() end");

        } else {
            logger.debug("performStartupSteps() - no hosts or cluster to start");
        }
        logger.debug("performStartupSteps() - end");
    }

    private void performClusterStartup() throws IllegalStateException {

        logger.debug("performClusterStartup() - start");
        if (theState.isHyperflexClusterStopInProgress()) {
            logger.error("performClusterStartup() - cluster stop is currently in progress, cannot proceed with startup");
            throw new IllegalStateException("Cluster stop in progress, not starting cluster");
        }

        // Get the cluster uuid from config
        clusterUuid = hyperflexUtils.getClusterUuidFromConfig();

        // check if we need to start the cluster
        if (!virtualisationStatusStore.isHyperflexClusterStopped()) {
            // cluster was not stopped previously, no need to start it
            logger.debug("performClusterStartup() - cluster was not stopped previously, no need to start it");
            return;
        }

        // The cluster was flagged stopped but is already up, so the flag is cleared and startup
        // continues without starting it.
        if (!isClusterStartNeeded()) {
            // cluster was stopped, but is already running. Clear the flag and continue startup.
            logger.debug("performClusterStartup() - cluster already running, no need to start it");
            virtualisationStatusStore.clearHyperflexClusterStopped();
            hyperflexUtils.logClusterAlreadyUpEvent();
            return;
        }
        // Make sure the cluster can be started
        canClusterBeStarted();
        Map<VirtualMachine, ServiceInstance> cvmsOff = getCVMsToPowerOn();
        if (!getCVMsToPowerOn().isEmpty() && hyperflexUtils.isCvmStartupEnabled(ups_setup_idx)) {
            // note: the method throws an exception if something goes wrong
            try {
                powerOnCVMs(cvmsOff);
            } catch (IllegalStateException e) {
                logger.error("performClusterStartup() - unable to start Controller VMs");
                throw e;
            }
        } else if (!hyperflexUtils.isCvmStartupEnabled(ups_setup_idx)) {
            logger.debug("performClusterStartup() - Controller VM startup not enabled");
        } else {
            logger.debug("performClusterStartup() - Controller VMs already up");
        }

        int cvmStartupDuration = hyperflexUtils.getCvmStartupDuration(isAdvancedMode, ups_setup_idx);
        try {
            hyperflexUtils.logCVMStartupWaitEvent();
            // The full CVM startup duration is waited even when no CVM was powered on here. An
            // interrupt only shortens the wait.
            TimeUnit.SECONDS.sleep(cvmStartupDuration);
        } catch (InterruptedException e) {
            logger.warn("performClusterStartup() - failed to wait for Controller VM start up: {}", e);
        }
        // refresh state and check again that the CVMs are powered on
        boolean cvmsRunning = getCVMsToPowerOn().isEmpty();

        // check one last time if it is possible to start the cluster
        // make sure all CVMs are up before starting the cluster
        if (canClusterBeStarted() && cvmsRunning) {
            startCluster();
            // Cluster is no longer stopped
            virtualisationStatusStore.clearHyperflexClusterStopped();
        } else {
            logger.error("performClusterStartup() - failed to start Controller VMs, cannot proceed with startup");
            throw new IllegalStateException("Failed to start CVM");
        }
        logger.debug("performClusterStartup() - end");
    }

    /**
     * Checks if the HyperFlex cluster can be started.
     * If cluster start is deemed to be not safe, for any reason, an IllegalStateException is thrown.
     * Startup should be aborted in such case.
     * @return true if safe to start cluster, otherwise an IllegalStateException is thrown.
     * @throws IllegalStateException if cluster start is deemed to be not safe.
     */
    private boolean canClusterBeStarted() throws IllegalStateException {

        // Each failed check throws. The method never returns false.
        if (hyperflexUtils.isClusterLocked()) {
            logger.debug("canStartCluster() - cluster is locked for shutdown");
            throw new IllegalStateException("Cluster locked for shutdown, cannot start cluster.");
        }
        if (hyperflexUtils.hasClusterActiveCriticalEvent(theState)) {
            logger.debug("canStartCluster() - cluster has active critical event");
            throw new IllegalStateException("Cluster has active critical event, cannot start cluster.");
        }
        if (hyperflexUtils.isClusterHostUnhealthy()) {
            logger.debug("canStartCluster() - cluster has unhealthy hosts with Controller VMs");
            throw new IllegalStateException("Cluster has unhealthy hosts with Controller VMs, cannot start cluster.");
        }
        return true;
    }

    private void shutdownCVMs() {

        logger.debug("shutdownCVMs() - start");
        int cvmShutdownDuration = hyperflexUtils.getCvmShutdownDuration(isAdvancedMode, ups_setup_idx);
        // The timer starts before the asynchronous work, so timer.sleep below waits only for what
        // remains of the total. For example, with a 120 s duration and a CVM shutdown taking 30 s,
        // it sleeps about 90 s more. The whole step then takes about the configured duration
        // either way.
        CountdownTimer timer = new CountdownTimer(cvmShutdownDuration, TimeUnit.SECONDS);
        // Proceed with shutdown asynchronously so that we can control the shutdown timeout
        CompletableFuture<Void> cvmFuture = CompletableFuture.runAsync(() -> shutdownOrPowerOffCvms());
        try {
            // A timeout only stops the wait. The runAsync task is not cancelled and keeps running
            // in the common pool.
            cvmFuture.get(cvmShutdownDuration, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            logger.error("shutdownCvms() - timed out while shutting down HyperFlex Controller VMs");
        } catch (InterruptedException | ExecutionException e) {
            logger.error("shutdownCvms() - failed to shut down HyperFlex Controller VMs: {}", e);
        }

        logger.debug("shutdownCvms() - waiting rest of Controller VM shutdown duration");
        timer.sleep();
        logger.debug("shutdownCvms() - end");
    }

    /**
     * Stops a HyperFlex cluster.
     */
    private void stopCluster() {

        logger.debug("stopCluster() - start, performing HyperFlex cluster stop");
        int clusterShutdownDuration = hyperflexUtils.getClusterShutdownDuration(isAdvancedMode, ups_setup_idx);
        CountdownTimer timer = new CountdownTimer(clusterShutdownDuration, TimeUnit.SECONDS);
        hyperflexUtils.logClusterShutdownEvent();

        // The UUID from configuration is preferred. The connection is asked only when that is
        // blank. If both are blank, the stop is not attempted, but the full duration is still
        // waited.
        clusterUuid = hyperflexUtils.getClusterUuidFromConfig();
        if (StringUtils.isBlank(clusterUuid)) {
            // retrieve cluster uuid from the cluster/service
            try {
                clusterUuid = hyperflexConnection.getClusterUuid();
            } catch (RemoteException e) {
                logger.error("stopCluster() - failed to retrieve cluster uuid, error: {}", e);
            }
        }
        if (StringUtils.isBlank(clusterUuid)) {
            // could not retrieve cluster uuid, cannot proceed with shutdown
            logger.error("stopCluster() - failed to retrieve cluster uuid, cannot stop cluster");
            hyperflexUtils.logClusterFailedShutdownEvent();
            logger.debug("stopCluster() - waiting rest of cluster stop duration after failed to retrieve cluster uuid");
            timer.sleep();
            return;
        }
        // Becomes true only when a stop call returns without throwing within the duration. It
        // decides both whether retries run and which event is logged.
        boolean completed = false;

        // Any failure is wrapped in a CompletionException. When read through Future.get, it
        // arrives as an ExecutionException with that wrapper as its cause. The same task object is
        // reused for every retry.
        Runnable stopTask = new Runnable() {
            @Override
            public void run() {
                try {
                    logger.debug("stopCluster() - triggering cluster stop for cluster uuid {}", clusterUuid);
                    hyperflexConnection.stopCluster(clusterUuid);
                } catch (Exception e) {
                    throw new CompletionException("Failed to stop HyperFlex cluster", e);
                }
            }
        };
        // Do the actual cluster stop asynchronously so that we can perform thread interruption in case
        // we time out
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> stopFuture = executor.submit(stopTask);
        try {
            // wait for the stop call to return, then exit
            stopFuture.get(clusterShutdownDuration, TimeUnit.SECONDS);
            completed = true;
        } catch (TimeoutException e) {
            logger.error("stopCluster() - timed out while shutting down Hyperflex cluster");
            hyperflexUtils.logClusterShutdownTimeoutEvent();
            stopFuture.cancel(true);
        } catch (InterruptedException e) {
            logger.error("stopCluster() - interrupted while waiting for cluster stop call to finish, error: ", e);
            stopFuture.cancel(true);
            Thread.currentThread().interrupt();
        } catch (CompletionException | ExecutionException e) {
            logger.error("stopCluster() - failed to stop Hyperflex cluster: ", e);
        }
        // shutdownNow interrupts the worker if the stop call is still running after a timeout.
        executor.shutdownNow();
        // Wait rest of the shutdown duration
        logger.debug("stopCluster() - waiting rest of cluster stop duration");
        timer.sleep();

        if (completed){
            // Cluster stop completed at this point
            logger.debug("stopCluster() - end, cluster stopped at first attempt");
            hyperflexUtils.logClusterShutdownSuccessEvent();
            return;
        }

        // Check if we can retry the cluster stop if it fails
        int maxRetries = hyperflexUtils.getClusterStopMaxRetries();
        int retryCount = 0;
        // create and use a separate executor for retries
        ExecutorService retryExecutor = Executors.newSingleThreadExecutor();
        while(!completed && retryCount < maxRetries) {
            services.getVirtualLoggingUtils().logClusterStopNotCompleteEvent();
            // restart the countdown for this retry
            timer.reset();
            retryCount++;
            Future<?> retryFuture = retryExecutor.submit(stopTask);
            logger.debug("stopCluster() - stop cluster, retry number {}", retryCount);
            try {
                // Retry the cluster stop
                retryFuture.get(clusterShutdownDuration, TimeUnit.SECONDS);
                completed = true;
            } catch (TimeoutException e) {
                logger.error("stopCluster() - timed out while shutting down Hyperflex cluster");
                retryFuture.cancel(true);
            } catch (InterruptedException e) {
                logger.error("stopCluster() - interrupted while waiting for cluster stop call to finish, error: ", e);
                Thread.currentThread().interrupt();
            } catch (CompletionException | ExecutionException e) {
                logger.error("stopCluster() - failed to stop Hyperflex cluster: {}", e);
            }
            // Wait rest of the shutdown duration
            logger.debug("stopCluster() - waiting rest of cluster stop duration");
            timer.sleep();
        }
        // The retry executor is shut down after the loop, whatever the outcome.
        retryExecutor.shutdownNow();

        if (!completed) {
            logger.error("stopCluster() - maximum number of retries ({}) reached, cluster stop failed", maxRetries);
            hyperflexUtils.logClusterFailedShutdownEvent();
        } else {
            // Cluster stop completed
            logger.error("stopCluster() - cluster successfully stopped. ({} retries needed)", retryCount);
            hyperflexUtils.logClusterShutdownSuccessEvent();
        }
        logger.debug("stopCluster() - end");

    }

    /**
     * Goes through hosts that are set to be shut down and graceful shutdowns/power offs the associated CVMs,
     * if they are found.
     * Note that this should and will be called asynchronously, so don't throw exceptions from this.
     */
    private void shutdownOrPowerOffCvms() {

        logger.debug("shutdownOrPowerOffCvms() - start");
        Map<String, String> cvmsFromConfig = hyperflexUtils.getCVMsFromConfig();
        // Handle CVM shutdown for every host that is supposed to be shut down
        virtualHostsToShutdown.forEach(host -> {
            VirtualMachine cvm = null;
            ServiceInstance hostInstance = null;
            String cvmName = null;
            // A host-to-CVM mapping in the INI configuration takes precedence over looking the CVM
            // up in the host inventory.
            if (cvmsFromConfig.containsKey(host)) {
                // CVM found in INI configuration, retrieve the VM entity for that VM
                cvmName = cvmsFromConfig.get(host);
                logger.debug("shutdownOrPowerOffCvms() - Controller VM for host {} found in INI, retrieving VM entity for it",
                        host);
                // Retrieve the VMWare service instance where the host VM is/should be located
                hostInstance = vmwareConnection.getServiceInstance(host);
                if (hostInstance == null) {
                    logger.error("shutdownOrPowerOffCvms() - failed to retrieve VMWare service instance for host {}, "
                            + "unable to handle Controller VM {}", host, cvmName);
                    hyperflexUtils.logCVMShutdownFailEvent(cvmName);
                    // Returning from the lambda skips only this host. The forEach continues with
                    // the remaining hosts.
                    return;
                }
                // try to find VM entity for the Controller VM
                try {
                    cvm = services
                            .getVirtualMachineUtils()
                            .getVirtualMachineFromVMName(
                                    hostInstance, cvmName);
                } catch (RemoteException e) {
                    logger.error("shutdownOrPowerOffCvms() - failed to retrieve VM entity for Controller VM {}, error: {}", cvmName, e);
                    hyperflexUtils.logCVMShutdownFailEvent(cvmName);
                }
            } else {
                // no CVM found in the config. Retrieve Controller VM from the host.
                logger.debug("shutdownOrPowerOffCvms() - no Controller VM for host {} found in INI, trying host inventory",
                        host);
                cvm = hyperflexUtils.getCvmOnHost(host);
            }

            if (cvm != null) {
                String name = cvm.getName();
                if (services.getVirtualMachineUtils().isPoweredOn(cvm)) {
                    hyperflexUtils.logCVMShutdownEvent(name);
                    try {
                        // CVMs with VMware Tools running get a guest shutdown. Others are powered
                        // off and wait for the task result. Only a successful action records the
                        // CVM name per host, and startup later reads it back through getCvmName.
                        if (cvm.getGuest().getToolsRunningStatus().equalsIgnoreCase(
                                VirtualMachineToolsRunningStatus.guestToolsRunning.toString())) {
                            // shutdown guest if status of VMware Tools is Running
                            cvm.shutdownGuest();
                            logger.info("shutdownOrPowerOffCvms() - CVM: {} successfully shut down", name);
                            // save the CVM name to property file to allow starting it back up later
                            virtualisationStatusStore.saveCvmToPropertyFile(host, name);
                        } else {
                            // power off CVM if status of VMware Tools is not Running
                            logger.debug("shutdownOrPowerOffCvms() - No guest tools found, using power off instead of shutdown "
                                        + "for CVM {}", name);
                            String taskResult = cvm.powerOffVM_Task().waitForTask();
                            if (taskResult.equals("success")) {
                                logger.info("shutdownOrPowerOffCvms() - CVM: {} successfully powered off", name);
                                // save the CVM name to property file to allow starting it back up later
                                virtualisationStatusStore.saveCvmToPropertyFile(host, name);
                            } else {
                                logger.error("shutdownOrPowerOffCvms() - CVM: {} failed to power off with taskResult: {}", name, taskResult);
                                hyperflexUtils.logCVMShutdownFailEvent(name);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("shutdownOrPowerOffCvms() - error shutting down CVM: {} - {}", name, e);
                        hyperflexUtils.logCVMShutdownFailEvent(name);
                    }
                } else {
                    logger.debug("shutdownOrPowerOffCvms() - Controller VM {} not powered on, skipping shutdown", name);
                }
            } else {
                logger.warn("shutdownOrPowerOffCvms() - did not find a Controller VM entity for host {}", host);
            }
        });
        logger.debug("shutdownOrPowerOffCvms() - end");
    }

    private void startCluster() {

        logger.debug("startCluster() - start, performing Hyperflex cluster start");
        int clusterStartupDuration = hyperflexUtils.getClusterStartupDuration(isAdvancedMode, ups_setup_idx);
        logger.debug("startCluster() - starting countdown for cluster startup with duration {}", clusterStartupDuration);
        CountdownTimer timer = new CountdownTimer(clusterStartupDuration, TimeUnit.SECONDS);
        hyperflexUtils.logClusterStartupEvent();

        // Do the actual cluster start asynchronously so that we can perform thread interruption in case
        // we time out
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<?> startFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // clusterUuid is normally loaded from configuration by performClusterStartup.
                    // The connection is queried only when that value is blank.
                    if (StringUtils.isBlank(clusterUuid)) {
                        logger.debug("startCluster() - cluster uuid not found in config, retrieving from service instead");
                        clusterUuid = hyperflexConnection.getClusterUuid();
                    }
                    // Check that the cluster is down
                    if (isClusterUp(clusterUuid)) {
                        logger.debug("startCluster() - cluster already up, no need to start it");
                        return;
                    }
                    hyperflexConnection.startCluster(clusterUuid);
                } catch (RemoteException | IllegalStateException e) {
                    logger.error("startCluster() - failed to start Hyperflex cluster: {}", e);
                }
            }
        });
        try {
            // wait for the call to return, then exit
            startFuture.get(clusterStartupDuration, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            logger.error("startCluster() - timed out while starting up HyperFlex Cluster");
            hyperflexUtils.logClusterStartupTimeoutEvent();
            startFuture.cancel(true);
        } catch (InterruptedException e) {
            logger.error("startCluster() - interrupted while waiting for cluster start call to finish, error: ", e);
            startFuture.cancel(true);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.error("startCluster() - failed to start Hyperflex cluster: {}", e);
        }
        executor.shutdownNow();
        // Wait rest of the start duration
        logger.debug("startCluster() - waiting rest of cluster start duration");
        timer.sleep();

        // The cluster state is checked only after the full start duration has been waited. A
        // cluster that is not ONLINE throws, and performStartupSteps catches that and stops the
        // startup before any VMs or vApps are handled.
        if (isClusterUp()) {
            // Cluster start completed
            logger.error("startCluster() - Hyperflex cluster successfully started");
            hyperflexUtils.logClusterAlreadyUpEvent();
        } else {
            logger.error("startCluster() - failed to start Hyperflex cluster");
            hyperflexUtils.logClusterFailedStartupEvent();
            // throw error message so that HyperFlex startup will be aborted
            throw new IllegalStateException("Failed to start cluster");
        }
        logger.debug("startCluster() - end");
    }


    private boolean isClusterStartNeeded() {

        logger.debug("isClusterStartNeeded() - start");
        // An unreachable cluster IP/host always counts as needing a start, without querying the
        // cluster state.
        if (!hyperflexUtils.isClusterHostUp()) {
            // cluster ip/host is not available, need to start cluster in any case
            logger.debug("isClusterStartNeeded() - cluster IP/host is not available yet, need to start cluster");
            return true;
        }
        // Check if the cluster is up already
        return !isClusterUp();
    }

    private boolean isClusterUp() {

        try {
            if (StringUtils.isBlank(clusterUuid)) {
                clusterUuid = hyperflexConnection.getClusterUuid();
            }

            return isClusterUp(clusterUuid);
        } catch (RemoteException | IllegalStateException e) {
            logger.error("isClusterUp() - failed to check Hyperflex cluster state: {}", e);
            logger.debug("isClusterUp() - could not determine cluster state, returning false");
            return false;
        }
    }

    private boolean isClusterUp(String clusterUuid) {

        logger.debug("isClusterUp() - start");
        // The state query runs asynchronously so the wait is bounded by getJobQueryWait seconds.
        // Only ONLINE counts as up. UNKNOWN, other states, a timeout or a failure all return
        // false, so isClusterStartNeeded then reports that a start is needed.
        CompletableFuture<ClusterState> clusterFuture = CompletableFuture.supplyAsync(() -> {
            ClusterState clusterState = ClusterState.UNKNOWN;
            try {
                clusterState = hyperflexConnection.getClusterState(clusterUuid);
            } catch (RemoteException | IllegalStateException e) {
                logger.error("isClusterUp() - failed to check Hyperflex cluster state: {}", e);
            }
            return clusterState;
        });
        int operationTimeout = hyperflexUtils.getJobQueryWait();
        ClusterState state = ClusterState.UNKNOWN;
        try {
            state = clusterFuture.get(operationTimeout, TimeUnit.SECONDS);
            logger.debug("isClusterUp() - cluster in state {}", state.toString());
            return (state == ClusterState.ONLINE) ? true : false;
        } catch (TimeoutException e) {
            logger.error("isClusterUp() - timed out while retrieving HyperFlex Cluster state");
        } catch (InterruptedException | ExecutionException e) {
            logger.error("isClusterUp() - failed to retrieve HyperFlex Cluster state: {}", e);
        }
        logger.debug("isClusterUp() - could not determine cluster state, returning false");
        return false;
    }

    private Map<VirtualMachine, ServiceInstance> getCVMsToPowerOn() {

        logger.debug("getCVMsToPowerOn() - start");
        Map<VirtualMachine, ServiceInstance> cvms = new HashMap<>();
        // Only hosts with a CVM name saved at shutdown are considered. Hosts without a saved name
        // are skipped.
        hyperflexUtils.getMappedHostsList().forEach(host -> {
            String cvmId = virtualisationStatusStore.getCvmName(host);
            if (cvmId == null) {
                logger.debug("getCVMsToPowerOn() - no Controller VM entry found for host: {}", host);
                return;
            }
            // now we tentatively (first) connect to VC if ESXi is associated with VC
            ServiceInstance si = vmwareConnection.getVCenterConnection();
            // then there could be case that vCenter service has issue
            if (si == null) {
                si = vmwareConnection.getESXiHostInstance(host);
            }
            if (si == null) {
                throw new IllegalStateException("Unable to connect to VCenter");
            }

            logger.debug("getCVMsToPowerOn() - retrieved Controller VM name: {} for host: {}", cvmId, host);
            VirtualMachine powerOnVm = null;
            try {
                powerOnVm = services.getVirtualMachineUtils()
                        .getVirtualMachineFromVMName(si, cvmId);

            } catch (InvalidProperty e) {
                logger.error("getCVMsToPowerOn() - InvalidProperty: ", e);
            } catch (RuntimeFault e) {
                logger.error("getCVMsToPowerOn() - RuntimeFault: ", e);
            } catch (RemoteException e) {
                logger.error("getCVMsToPowerOn() - RemoteException: ", e);
            } catch (Exception e) {
                logger.error("getCVMsToPowerOn() - Exception: ", e);
            }
            if (powerOnVm == null) {
                logger.debug("getCVMsToPowerOn() - no virtual machine found for CVM: {}", cvmId);
                return;
            }
            // isCVMOff also clears the saved name for a CVM that is already on. Such a CVM is then
            // not looked up again at the next startup.
            if (isCVMOff(powerOnVm, host)) {
                logger.debug("getCVMsToPowerOn() - Controller VM: {} needs to be powered on", powerOnVm.getName());
                cvms.put(powerOnVm, si);
            }
        });
        return cvms;
    }

    private void powerOnCVMs(Map<VirtualMachine, ServiceInstance> cvmsOff) throws IllegalStateException {

        logger.debug("powerOnCVMs() - start");
        cvmsOff.forEach((cvm, si) -> {
            // get associated hostSystem
            HostSystem hostSystem = services.getHostSystemUtils().getHostOfVirtualMachine(cvm, si);
            String name = cvm.getName();
            if (hostSystem == null) {
                logger.error("powerOnCVMs() - hostSystem is null for Controller VM: {}", name);
                throw new IllegalStateException("Host system is null");
            }
            // Don't start the CVM if the host is in the list of hosts to be shut down
            // Additional safety check for locked hosts, before actually powering on the CVM we check again if the
            // hosts are going down
            Predicate<String> isHostLocked = host -> virtualisationStatusStore.isHostLockedForShutdown(host);
            // If any host in the shutdown list is locked for shutdown, every power-on is aborted,
            // not just the CVM on that host.
            if (virtualHostsToShutdown.stream().anyMatch(isHostLocked)) {
                logger.debug("powerOnCVMs() - hosts shutting down, not starting Controller VM: {}", name);
                throw new IllegalStateException("Hosts are shutting down");
            }

            String host = hostSystem.getName();
            // Double check that the CVM is not powered on at this point
            if (!isCVMOff(cvm, host)) {
                logger.debug("powerOnCVMs() - Controller VM {} already powered on, skipping", name);
                return;
            }
            // check if CVM can be powered on, and throw an exception if something is wrong
            if (canCVMPowerOn(cvm)) {
                logger.debug("powerOnCVMs() - Controller VM to be started on host: {}", host);
                try {
                    hyperflexUtils.logCVMStartupEvent(name);
                    String taskResult = cvm.powerOnVM_Task(hostSystem).waitForTask();
                    if (taskResult.equals("success")) {
                        logger.info("powerOnCVMs() - Controller VM: {} successfully powered on", name);
                        // The saved name is cleared only after a successful power-on, so a failed
                        // CVM is still found by a later startup.
                        virtualisationStatusStore.clearCvm(host);
                    } else {
                        logger.error("powerOnCVMs() - Controller VM: {} failed to power on with taskResult: {}", name, taskResult);
                        throw new IllegalStateException("Failed to power on Controller VM");
                    }
                } catch (Exception e) {
                    logger.error("powerOnCVMs() - error starting Controller VM: {} - {}", name, e);
                    // Any failure, including the IllegalStateException above, is rethrown as
                    // IllegalStateException. The first failing CVM therefore stops the loop, and
                    // the remaining CVMs are not started.
                    throw new IllegalStateException("Failed to power on Controller VM", e);
                }
            }
        });
        logger.debug("powerOnCVMs() - end");
    }

    /**
     * Checks if a Controller VM can be powered on.
     * If power on is deemed to be not safe, for any reason ie. CVM not connected, an IllegalStateException is thrown.
     * Startup should be aborted in such case.
     * @return true if CVM power on is safe to proceed, otherwise an IllegalStateException is thrown.
     * @throws IllegalStateException if CVM power on is deemed to be not safe.
     */
    private boolean canCVMPowerOn(VirtualMachine cvm) {

        // Throws instead of returning false, so a disconnected CVM aborts the whole power-on loop.
        if (!services.getVirtualMachineUtils().isConnected(cvm)) {
            logger.error("canCVMPowerOn() - Controller VM: {} is not connected, unable to start", cvm.getName());
            throw new IllegalStateException("Controller VM is not connected");
        }
        return true;
    }

    private boolean isCVMOff(VirtualMachine vm, String host) {

        if (services.getVirtualMachineUtils().isPoweredOn(vm)) {
            logger.debug("isCVMOff() - Controller VM: {} is already powered on", vm.getName());
            virtualisationStatusStore.clearCvm(host);
            return false;
        }
        return true;
    }

    private boolean anyCvmsOn() {

        Map<String, String> cvmsFromConfig = hyperflexUtils.getCVMsFromConfig();
        // Returns on the first powered-on CVM found. Hosts whose service instance or VM cannot be
        // retrieved are skipped, so they count as not on.
        for (Map.Entry cvm : cvmsFromConfig.entrySet()) {
            String host = (String) cvm.getKey();
            String cvmName = (String) cvm.getValue();
            logger.debug("anyCvmsOn() - Checking Controller VM {} on hst {}", cvmName, host);
            VirtualMachine cvmFromConfig = null;
            ServiceInstance hostInstance = vmwareConnection.getServiceInstance(host);
            if (hostInstance == null) {
                logger.error("anyCvmsOn() - failed to retrieve VMWare service instance for host {}, "
                        + "unable to check Controller VM {}", host, cvmName);
                continue;
            }
            // try to find VM entity for the Controller VM
            try {
                cvmFromConfig = services
                        .getVirtualMachineUtils()
                        .getVirtualMachineFromVMName(
                                hostInstance, cvmName);
                if (services.getVirtualMachineUtils().isPoweredOn(cvmFromConfig)) {
                    // CVM powered on
                    logger.debug("anyCvmsOn() - Controller VM {} is powered on", cvmName);
                    return true;
                }
                // CVM not powered on, continue checking other CVMs
            } catch (RemoteException e) {
                logger.error("anyCvmsOn() - failed to retrieve VM entity for Controller VM {}, error: {}", cvmName, e);
                // proceed to the next CVM
            }
        }
        return false;
    }
}
