/*
 * Extends ESX host power handling with Nutanix cluster steps for both startup and shutdown. On
 * startup, hosts leave maintenance mode, and then the vCenter appliance, vSAN fault tolerance,
 * Nutanix cluster start and VM/vApp startup are handled in turn, with each step returning early to
 * block the ones after it. On shutdown, the CVM names are saved to the property file before
 * connecting to the cluster. The cluster is then used to abort replications, disable Metro
 * Availability, stop the cluster and shut down the CVMs. AFS is stopped before the vCenter
 * appliance goes down, through the cluster or over SSH to an AFS VM. The cluster operations object
 * is shared between stopAfs and performClusterStopOps, and it is cleared only after a full cluster
 * stop.
 */
package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.components.shutdowner.NutanixClusterOps;
import com.meldevo.m11.components.shutdowner.NutanixEsxiStartupHandler;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.nutanixservice.NutanixService;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.net.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.AuthenticationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uses state inherited from ESXManagedHost, such as virtualHostsToShutdown, theState,
 * virtualisationStatusStore, vmwareConnection, services, isAdvancedMode and ups_setup_idx.
 */
public class NutanixESXHost extends ESXManagedHost {
    private static final Logger logger = LogManager.getLogger(NutanixESXHost.class);

    /**
     * Null until a cluster connection succeeds. If it is already set, stopAfs reuses it instead of
     * reconnecting. If connecting fails, the previous value is kept. It is reset to null only by
     * cleanUpNutanixConnection.
     */
    private NutanixClusterOps nutanixClusterOps = null;
    private NutanixUtils nutanixUtils = null;

    /**
     * Constructor
     *
     * @param sm service manager handle
     */
    public NutanixESXHost(ServiceManager sm) {
        super(sm);
        // Fetched once from the service manager and used for config lookups, cluster lock checks
        // and event logging.
        nutanixUtils = sm.getNutanixUtils();
    }

    /**
     * Method to perform ESX auto startup steps
     */
    @Override
    public void performStartup(PreConditionsSynchronizer preConditionsSignal) {
        logger.debug("performStartup() - start");
        // Startup steps and the DRS re-enable always run, even when performStartupSteps returns
        // early. Only the vCLS/HA step is conditional.
        performStartupSteps();
        checkDrsSettings();  // re-enable DRS setting
        // vCLS and HA are skipped while the status store still reports the cluster stopped, or
        // while the cluster is locked for the current mode. In that case the final "end" line is
        // never logged.
        if (virtualisationStatusStore.isNutanixClusterStopped() || nutanixUtils.isClusterLocked(isAdvancedMode)) {
            logger.debug("performStartup() - cluster is stopped: {} or locked: {}, not handling vCLS or HA",
                    virtualisationStatusStore.isNutanixClusterStopped(), nutanixUtils.isClusterLocked(isAdvancedMode));
            return;
        }

        handleVCLSAndHAStartup(); // handle vCLS VM startups and re-enable HA
        logger.debug("performStartup() - end");
    }

    /**
     * Helper method to actually perform startup steps. broken out for unit testing purposes
     */
    void performStartupSteps() {
        logger.debug("performStartupSteps() - start");
        // Runs before the empty-host check, so it is called with whatever host collection is held.
        getHostsOutOfMaintenanceMode(virtualHostsToShutdown);
        // No hosts to start up: only the Nutanix cluster may need starting.
        if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {
            // With no hosts, the cluster is started only when the status store records that it was
            // stopped. A cluster in the wrong state shows up as an IllegalStateException, which is
            // logged, and startup ends either way.
            if (virtualisationStatusStore.isNutanixClusterStopped()) {
                logger.debug("performStartup() - only Nutanix cluster to start");
                final NutanixEsxiStartupHandler nutanixStartupHandler = new NutanixEsxiStartupHandler(virtualHostsToShutdown, theState, isAdvancedMode, ups_setup_idx, services);
                try {
                    nutanixStartupHandler.performNutanixStartup();
                } catch (IllegalStateException e) {
                    logger.warn("performStartup() - cluster not in correct state for proceeding with startup: {}", e);
                }
                logger.debug("performStartup() - only Nutanix cluster started, performStartup() end");
                logger.debug("performStartup() - end");
                return;
            }
            logger.debug("performStartup() - no hosts or cluster to start");
            logger.debug("performStartup() - end");
            return;
        }
        logger.debug("performStartup() - hosts: {}", virtualHostsToShutdown);

        // Witness host VM startup comes before the vCenter appliance step.
        checkWitnessHostVmStartup(); // handle witness host VM startup

        // A false result ends startup here, so vSAN, Nutanix and VM/vApp steps are not attempted.
        if (!handleVcsaRequirement()) {
            // VCSA couldn't be handled, can't proceed to next steps
            logger.debug("performStartup() - VCSA handling not successful");
            return;
        }

        // When vSAN FTT is enabled, an unresolved threshold returns before the Nutanix cluster or
        // any VM is started.
        if (services.getVirtualConfigurationManager().isVsanFTTEnabled()) {
            if (!services.getVsanUtils().getVsanFaultToleranceThreshold(theState, services).isFTTResolved()) {
                return;
            }
        }

        // handle Nutanix special startup steps
        final NutanixEsxiStartupHandler nutanixStartupHandler = new NutanixEsxiStartupHandler(virtualHostsToShutdown, theState, isAdvancedMode, ups_setup_idx, services);
        // The handler is built from the current hosts, state and setup index. An
        // IllegalStateException means the cluster cannot proceed, so VM/vApp startup is not
        // reached.
        try {
            nutanixStartupHandler.performNutanixStartup();
        } catch (IllegalStateException e) {
            logger.warn("performStartup() - cluster not in correct state for proceeding with startup: {}", e);
            return;
        }

        // Now check if there are VMs or vApps to startup.
        LinkedHashSet<String> vmsAndvAppsToShutdown = virtualisationStatusStore.getVMAndVAppHostList();
        // The VM/vApp list comes from the status store. If it is empty, there is nothing left to
        // start.
        if (vmsAndvAppsToShutdown.isEmpty()) {
            logger.debug("performStartup() - no VM/vApps found for startup");
            return;
        }

        // The inherited check can hold VM/vApp startup back even after the cluster has started.
        final boolean canProceed = canWePerformVMAndVAppStartup(vmsAndvAppsToShutdown);
        if (!canProceed) {
            logger.debug("performStartup() - VM/vApp startup can't be performed yet");
            return;
        }

        doVMVAppStartupForAllHosts();
        logger.debug("performStartup() - end");
    }

    @Override
    public void VCSAVMShutdown() {
        // AFS is stopped first, while the vCenter connection that stopAfs uses to choose its path
        // is still in its pre-shutdown state.
        stopAfs();
        super.VCSAVMShutdown();
    }

    /**
     * Method that checks for critical hosts and if found, connects to the Nutanix cluster
     * using the NutanixConnection and checks if cluster is up. If it is, aborts Async DR
     * replications, and initiates cluster stop.
     */
    @Override
    public void performClusterStopOps() {
        logger.debug("performClusterStopOps() - start");
        // Without critical hosts, no cluster operations run and no CVM names are saved.
        if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {
            return;
        }

        // Cluster operations apply only when the configuration is Nutanix on ESXi.
        if (!services.getVirtualConfigurationManager().isNutanixESXi()) {
            logger.debug("performClusterStopOps() - no Nutanix support, skipping Cluster operations");
            return;
        }

        // save the CVM names to the property file
        try {
            // Any failure saving CVM names is logged and does not stop the cluster operations that
            // follow.
            saveCvmsToPropertyFile();
        } catch (Exception e) {
            logger.error("performClusterStopOps() - failed to write CVMs to property file, error {}", e);
        }

        // The cluster IP is read before connecting so that it can be attached to any failure event
        // logged below.
        final String clusterIp = nutanixUtils.getClusterIp();
        try {
            nutanixClusterOps = getNutanixClusterOps(getNutanixClusterConnection());
        } catch (RemoteException e) {
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause instanceof AuthenticationException) {
                logger.error("performClusterStopOps() - authentication error when connecting to the Nutanix cluster, error: {}", e);
                nutanixUtils.logClusterAuthFailEvent(clusterIp);
            } else if (rootCause instanceof IOException) {
                logger.error("performClusterStopOps() - connection error when connecting to the Nutanix cluster, error: {}", e);
                nutanixUtils.logClusterConnectionFailEvent(clusterIp);
            } else {
                logger.error("performClusterStopOps() - unable to connect to the Nutanix cluster, error: {}", e);
                nutanixUtils.logClusterStopOpsFailEvent(clusterIp);
            }
            return;
        } catch (IllegalArgumentException | IOException e) {
            logger.error("performClusterStopOps() - unable to connect to the Nutanix cluster, error: {}", e);
            nutanixUtils.logClusterStopOpsFailEvent(clusterIp);
            return;
        }

        // If the cluster is not up, a not-up event is logged and no stop operation is attempted.
        if (!nutanixClusterOps.isClusterUp()) {
            logger.debug("performClusterStopOps() - Nutanix cluster is not up, cannot perform any cluster operations");
            nutanixUtils.logClusterNotUpFailEvent(clusterIp);
            return;
        }

        // Marks in theState that a cluster stop is in progress. The mark is cleared only after all
        // four operations and the disconnect succeed. On an exception it stays set.
        theState.setNutanixClusterStop();
        logger.debug("performClusterStopOps() - performing Nutanix cluster operations");
        // The operations run in a fixed order: replications, Metro Availability, cluster stop,
        // CVMs. An exception at any step skips the remaining steps, the disconnect, and the store
        // update.
        try {
            // abort DR replications
            nutanixClusterOps.abortActiveReplications();
            // disable Metro Availability
            nutanixClusterOps.disableMetroAvailability();
            // shutdown Nutanix cluster
            nutanixClusterOps.stopCluster();
            // shut down the CVMs
            nutanixClusterOps.shutdownCvms();
            cleanUpNutanixConnection();
            // Records in the status store that the cluster was stopped. performStartup reads this
            // to start the cluster and to skip vCLS/HA.
            virtualisationStatusStore.setNutanixClusterStopped();
            theState.clearNutanixClusterStop();
        } catch (Exception e) {
            logger.error("performClusterStopOps() - failed to execute cluster stop operations, error: {}", e);
        }
        logger.debug("performClusterStopOps() - end");
    }

    /**
     * Stops AFS for the critical hosts, through the AFS VMs when there is no vCenter connection,
     * otherwise through the Nutanix cluster.
     */
    void stopAfs() {
        // With no critical hosts, AFS is left running.
        if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {
            logger.debug("stopAFS() - no critical hosts to handle, skipping AFS shutdown step");
            return;
        }

        // Without a vCenter connection, AFS is reached over SSH to an AFS VM. Otherwise it is
        // stopped through the cluster connection.
        if (vmwareConnection.getVCenterConnection() == null) {
            // no vCenter connection, attempt to stop AFS through the AFS VMs
            stopAfsWithoutVCSA();
        } else {
            final String clusterIp = nutanixUtils.getClusterIp();
            try {
                // Reuses an existing cluster connection, if any. A RemoteException is also an
                // IOException, so it lands in this catch too, and a generic stop-ops failure event
                // is logged.
                if (nutanixClusterOps == null) {
                    // not connected to the cluster yet
                    nutanixClusterOps = getNutanixClusterOps(getNutanixClusterConnection());
                }
            } catch (IllegalArgumentException | IOException e) {
                logger.error("performClstopAfsusterStopOps() - unable to connect to the Nutanix cluster, error: {}", e);
                nutanixUtils.logClusterStopOpsFailEvent(clusterIp);
                return;
            }
            // stop AFS cluster
            nutanixClusterOps.stopAfs();
        }
    }

    /* method to actually retrieve the Nutanix cluster operations class - broken out for unit test purposes */
    NutanixClusterOps getNutanixClusterOps(final NutanixConnection clusterConnection) throws IllegalStateException, IllegalArgumentException, IOException, RemoteException {
        logger.debug("getNutanixClusterOps() - start");
        // Connects before building the operations object. A connect failure propagates to the
        // caller, and no object is returned.
        clusterConnection.connect(); // set up the cluster connection
        // return the nutanixclusterops object where cluster stop operations are performed
        return new NutanixClusterOps(clusterConnection, isAdvancedMode, ups_setup_idx, services);
    }

    /* method to actually get the Nutanix cluster connection - broken out for unit test purposes */
    NutanixConnection getNutanixClusterConnection() throws IllegalArgumentException, IOException {
        logger.debug("getNutanixClusterConnection() - start");
        // Takes the cluster connection from the singleton NutanixService.
        return NutanixService.getInstance().getClusterConnection();
    }

    /**
     * Disconnects from the cluster and drops the cluster operations reference
     */
    private void cleanUpNutanixConnection() {
        logger.debug("cleanUpNutanixConnection() - all Nutanix steps performed, disconnecting from cluster");
        // Disconnects, then drops the reference so that the next caller opens a new connection.
        nutanixClusterOps.disconnect();
        nutanixClusterOps = null;
    }

    /**
     * Helper method to stop AFS without VCSA by connecting to the AFS VMs via SSH.
     */
    void stopAfsWithoutVCSA() {
        // The AFS stop is enabled per mode and setup index by the afs_shutdown_enable setting.
        if (!nutanixUtils.getBoolean(isAdvancedMode, ups_setup_idx, "afs_shutdown_enable")) {
            logger.debug("stopAfsWithoutVCSA() - skipping stop AFS");
            return;
        }

        // Read in seconds. It is used for the countdown timer, the wait on the async task, and the
        // AFS stop command.
        int timeout = services.getVirtualConfigurationManager().getDurationGlobal(
                "afs_shutdown_duration");

        logger.info("stopAfsWithoutVCSA() - performing Nutanix AFS stop");
        // The timer starts before the async work, so the final sleep fills the remaining time. For
        // example, with a 120 s duration and work that finishes after 30 s, the method waits about
        // 90 s more.
        CountdownTimer countdownTimer = new CountdownTimer(timeout, TimeUnit.SECONDS);
        services.getVirtualLoggingUtils().logNutanixAfsStopEvent();
        // runAsync without an executor uses the common ForkJoinPool. Failures are thrown as
        // CompletionException, so get() reports them as an ExecutionException whose root cause
        // selects the event.
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            Map<String, VirtualMachine> afsVms = getAfsVmsFromVmName(); // may be empty if no AFS cluster
            NutanixConnection connection = null;
            boolean isAuthFailure = false;
            // AFS VMs are tried in HashMap order, which is not fixed, until one SSH connection
            // succeeds. VMs with a blank guest IP are skipped.
            for (String afsVmName : afsVms.keySet()) {
                String afsIp = afsVms.get(afsVmName).getGuest().getIpAddress();
                if (StringUtils.isBlank(afsIp)) {
                    logger.debug("stopAfsWithoutVCSA() - retrieved NULL as IP address for AFS VM name {}, skipping to next AFS VM", afsVmName);
                    continue;
                }
                logger.debug("stopAfsWithoutVCSA() - retrieved IP {} for AFS VM name {} - AFS IP: {}", afsIp, afsVmName);
                try {
                    // The connection variable carries over between iterations. Only a connected
                    // one ends the loop.
                    connection = getNutanixService().getCvmNutanixConnection(afsIp);
                    connection.connect();
                } catch (RemoteException exception) {
                    // Only authentication root causes are flagged. Any other RemoteException just
                    // moves on to the next AFS VM.
                    if (ExceptionUtils.getRootCause(exception) instanceof AuthenticationException) {
                        logger.error("stopAfsWithoutVCSA() - authentication error when connecting to AFS VM {}, error: {}", afsIp, exception);
                        isAuthFailure = true;
                    }
                } catch (IllegalArgumentException | IOException x) {
                    logger.error("stopAfsWithoutVCSA() - failed to connect to AFS VM {} via SSH", afsIp);
                }
                if (connection != null && connection.isConnected()) {
                    logger.debug("stopAfsWithoutVCSA() - successfully connected to AFS VM {} via SSH", afsIp);
                    break;
                }
            }
            // If no VM connected, the task fails with AuthenticationException when any attempt hit
            // an auth error, and with ConnectException otherwise. For example, one auth failure
            // and two I/O failures give AuthenticationException.
            if (connection == null || !connection.isConnected()) {
                logger.error("stopAfsWithoutVCSA() - unable to connect to any AFS VM via SSH, cannot stop AFS cluster");
                if (isAuthFailure) {
                    logger.error("stopAfsWithoutVCSA() - authentication error when connecting to AFS VMs via SSH");
                    throw new CompletionException(new AuthenticationException("Authentication error when connecting to AFS VMs"));
                } else {
                    throw new CompletionException(new ConnectException("Unable to connect to any AFS VMs via SSH") );
                }
            }
            try {
                 // The cluster stop command receives the same duration used for the outer wait.
                 connection.stopAfsCluster(timeout);
            } catch (RemoteException e) {
                logger.error("stopAfsWithoutVCSA() - failed to stop Nutanix AFS: {}", e);
                throw new CompletionException(e);
            }
            // Runs only after the stop command returns without a RemoteException.
            powerOffAfsVMs(afsVms); // power off the AFS VMs if they're still on after the stop command
        });

        try {
            // Waits at most the configured duration. On timeout the future is not cancelled here,
            // and an event is logged.
            future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException exception) {
            logger.error("stopAfsWithoutVCSA() - timed out while trying to stop Nutanix AFS: {}", exception);
            nutanixUtils.logAFSStopTimeoutEvent();
        } catch (ExecutionException exception) {
            // No single cluster address applies to the AFS VMs, so a null IP is passed to the auth
            // and connection events.
            Throwable rootCause = ExceptionUtils.getRootCause(exception);
            if (rootCause instanceof AuthenticationException) {
                logger.error("stopAfsWithoutVCSA() - authentication error when connecting to AFS VMs via SSH: {}", exception);
                nutanixUtils.logClusterAuthFailEvent(null);
            } else if (rootCause instanceof ConnectException) {
                logger.error("stopAfsWithoutVCSA() - connection error when connecting to AFS VMs via SSH: {}", exception);
                nutanixUtils.logClusterConnectionFailEvent(null);
            } else {
                logger.error("stopAfsWithoutVCSA() - failed to stop Nutanix AFS: {}", exception);
                nutanixUtils.logAFSForceStopFailedEvent();
            }
        } catch (InterruptedException ie) {
            logger.error("stopAfsWithoutVCSA() - failed to stop Nutanix AFS: {}", ie);
            nutanixUtils.logAFSForceStopFailedEvent();
        }
        logger.debug("stopAfsWithoutVCSA() - waiting rest of AFS stop duration");
        // Runs after success, timeout or failure alike, so the method always takes at least the
        // full configured duration.
        countdownTimer.sleep(); // wait out the rest of the AFS stop duration
        logger.debug("stopAfsWithoutVCSA() - end");
    }

    /**
     * Helper method that finds all AFS VM objects on the host systems identified using the management IPs from the
     * advanced config.
     */
    protected Map<String, VirtualMachine> getAfsVmsFromVmName() {
        // The ESXi host addresses depend on the mode. AFS VM names come from the configuration.
        final List<String> esxHostList = nutanixUtils.getNutanixHostIpsFromConfig(isAdvancedMode);
        final List<String> afsNameList = nutanixUtils.getAfsVmsFromConfig();
        logger.debug("getAfsVmsFromVmName() - retrieved AFS VM names: {}", (afsNameList));
        Map<String, VirtualMachine> afsVmMap = new HashMap<>();
        // Each host is queried through its own ESXi service instance. Hosts that cannot be reached
        // are logged and skipped.
        esxHostList.forEach((esxHostName) -> {
            final ServiceInstance serviceInstance = vmwareConnection.getESXiHostInstance(esxHostName);
            if (serviceInstance == null) {
                logger.error("getAfsVmsFromVmName() - unable to connect to ESXi host {}", esxHostName);
                return;
            }
            // The found list is per host. It only skips names repeated within one host's pass. A
            // name found on a later host replaces the earlier map entry.
            List<String> foundAfsVms = new ArrayList<>();
            afsNameList.forEach((afsVmName) -> {
                if (foundAfsVms.contains(afsVmName)) {
                    return;
                }
                logger.debug("getAfsVmsFromVmName() - looking for AFS VM {} on host {}", afsVmName, esxHostName);
                VirtualMachine afsVm = null;
                try {
                    // InvalidProperty is expected when the VM is not on this host. Other failures
                    // are logged. In all these cases the VM stays null and is skipped.
                    afsVm = services.getVirtualMachineUtils().getVirtualMachineFromVMName(serviceInstance, afsVmName);
                } catch (InvalidProperty ip) {
                    // no-op, this is expected for hosts that don't have the VM
                } catch (RuntimeFault rf) {
                    logger.error("getAfsVmsFromVmName() - RuntimeFault: ", rf);
                } catch (RemoteException re) {
                    logger.error("getAfsVmsFromVmName() - RemoteException: ", re);
                } catch (Exception x) {
                    logger.error("getAfsVmsFromVmName() - Exception: ", x);
                }
                if (afsVm == null) {
                    return;
                }
                logger.debug("getAfsVmsFromVmName() - successfully retrieved Virtual Machine from host inventory for AFS VM {}", afsVmName);
                afsVmMap.put(afsVmName, afsVm);
                foundAfsVms.add(afsVmName);
            });
        });
        logger.debug("getAfsVmsFromVmName() - end");
        return afsVmMap;
    }


    /**
     * Method to force power off the AFS VMs if they're still on
     * @param afsVms list of AFS VM objects to power off if they're still on, if any
     */
    private void powerOffAfsVMs(final Map<String, VirtualMachine> afsVms) {
        logger.debug("powerOffAfsVMs() - start");

        // A power-off is issued for every VM in the map without checking its current state. A
        // failure for one VM is logged, and the rest still run.
        afsVms.forEach((afsVmName,virtualMachine) -> {
            if (virtualMachine == null) {
                logger.error("powerOffAfsVMs() - VirtualMachine is null for AFS VM {}", afsVmName);
                return;
            }
            try {
                // waitForTask blocks until the task ends. Only a "success" result leads to
                // re-reading the power state to confirm it is off.
                String taskResult = virtualMachine.powerOffVM_Task().waitForTask();

                if (taskResult.equals("success")) {
                    if (virtualMachine.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff) {
                        logger.error("powerOffAfsVMs() - AFS VM: {} failed to power off still in powered on state", virtualMachine.getName());
                    } else {
                        logger.info("powerOffAfsVMs() - AFS VM: {} successfully powered off", virtualMachine.getName());
                    }
                } else {
                    logger.error("powerOffAfsVMs() - AFS VM: {} failed to power off with taskResult: {}", virtualMachine.getName(), taskResult);
                }
            } catch (Exception ex) {
                logger.error("powerOffAfsVMs() - error powering off AFS VM: {} - {}", virtualMachine.getName(), ex);
            }
        });
        logger.debug("powerOffAfsVMs() - end");
    }

    /**
     * Helper method to perform the work to save the CVM names to the property file
     */
    private void saveCvmsToPropertyFile() {
        logger.debug("saveCvmsToPropertyFile() - start");
        // CVMs are matched by exact VM name against this configured list.
        List<String> cvmNames = nutanixUtils.getCvmNamesFromConfig();

        virtualHostsToShutdown.forEach((String host) -> {
            logger.debug("saveCvmsToPropertyFile() - host: {}", host);
            ServiceInstance serviceInstance = null;
            // vCenter is used when its service instance validates. Otherwise a per-host ESXi
            // connection is used.
            if (vmwareConnection.validateServiceInstance()) {
                serviceInstance = vmwareConnection.getVCenterConnection();
            } else {
                logger.debug("saveCvmsToPropertyFile() - trying ESXi service instance");
                serviceInstance = this.getESXiServiceInstanceConnection(host);
            }
            HostSystem hostSystem = services.getHostSystemUtils().getHostUsingIPOrDNSName(serviceInstance, host);
            // A host not found through vCenter is looked up again through its own ESXi connection
            // before being skipped.
            if (hostSystem == null) {
                logger.debug("saveCvmsToPropertyFile() - hostSystem is null; trying ESXi service instance");
                serviceInstance = this.getESXiServiceInstanceConnection(host);
                hostSystem = services.getHostSystemUtils().getHostUsingIPOrDNSName(serviceInstance, host);
            }
            if (hostSystem == null) {
                logger.error("saveCvmsToPropertyFile() - hostSystem is null");
                return;
            }
            try {
                // Every VM on the host whose name is in the CVM list is saved together with that
                // host. Inventory errors are logged, and the next host is still processed.
                VirtualMachine[] vmList = hostSystem.getVms();
                for (VirtualMachine vm : vmList) {
                    String vmName = vm.getName();
                    logger.debug("saveCvmsToPropertyFile() - checking CVM list for VM: {}", vmName);
                    if (cvmNames.contains(vmName)) {
                        virtualisationStatusStore.saveCvmToPropertyFile(host, vmName);
                    }
                }
            } catch (InvalidProperty ip) {
                logger.error("saveCvmsToPropertyFile() - InvalidProperty: ", ip);
            } catch (RuntimeFault rf) {
                logger.error("saveCvmsToPropertyFile() - RuntimeFault: ", rf);
            } catch (RemoteException re) {
                logger.error("saveCvmsToPropertyFile() - RemoteException: ", re);
            }
        });
        logger.debug("saveCvmsToPropertyFile() - end");
    }

    /**
     * Overridable accessor that stopAfsWithoutVCSA uses, so a subclass can supply a different
     * service.
     */
    protected NutanixService getNutanixService() {
        return NutanixService.getInstance();
    }

}
