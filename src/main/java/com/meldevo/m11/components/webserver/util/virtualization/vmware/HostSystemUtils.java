/*
 * Answers questions about vSphere ESXi hosts and VMs, and acts on them, for the shutdown and
 * startup logic. It finds a HostSystem or VirtualMachine by name, IP, DNS name or UUID, reads
 * power, connection, HA and maintenance-mode state, and runs host tasks: maintenance mode,
 * shutdown, reconnect, HBA rescan, autostart and startup-task setup. Lookups ask vmwareConnection
 * for a vCenter ServiceInstance and fall back to a direct ESXi connection when vCenter is missing
 * or flagged offline, then mostly go through getHostUsingIPOrDNSName. Most methods log failures
 * and return null, false or an empty collection. The only mutable state shared between calls is a
 * per-host lock map for leaving maintenance mode.
 */
package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.ApiTaskCallable;
import com.meldevo.m11.components.shutdowner.vmware.HostMaintenanceMode;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.Host;
import com.meldevo.m11.components.webserver.model.MappedHost;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.VMPrioritizationUtils;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vxrail.VxRailUtils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.nutanixservice.NutanixService;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.pcns.util.IPUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.vmware.vim25.AfterStartupTaskScheduler;
import com.vmware.vim25.AutoStartDefaults;
import com.vmware.vim25.AutoStartPowerInfo;
import com.vmware.vim25.AutoStartWaitHeartbeatSetting;
import com.vmware.vim25.ClusterDasFdmAvailabilityState;
import com.vmware.vim25.ClusterDasFdmHostState;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostAutoStartManagerConfig;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostConnectSpec;
import com.vmware.vim25.HostIpConfigIpV6Address;
import com.vmware.vim25.HostNetworkConfig;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVirtualNicConfig;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.MethodAction;
import com.vmware.vim25.MethodActionArgument;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScheduledTaskSpec;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.Timedout;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostAutoStartManager;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ScheduledTask;
import com.vmware.vim25.mo.ScheduledTaskManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps no results between calls except the PCNS VM name and PCNS host name, which it writes back
 * to virtualConfigurationManager, so each call queries the server again.
 */
public class HostSystemUtils {
    
    /**
     * Name of the API method the scheduled startup task calls; createAfterStartupTaskSpec puts it
     * in the MethodAction with the host reference as its only argument.
     */
    private static final String POWER_ON_VM_TASK_METHOD_NAME = "PowerOnVM_Task";
	/**
	 * Resource-bundle key whose text is a MessageFormat pattern; addStartupTaskForPcns fills
	 * argument {0} with the PCNS VM name, and taskNameExists matches on the formatted result.
	 */
	private static final String PCNS_STARTUP_TASK_NAME = "VxRail.StartupTaskName";
	/**
	 * Resource-bundle key for the startup task's description, used as read.
	 */
	private static final String PCNS_STARTUP_TASK_DESCRIPTION = "VxRail.StartupTaskDescription";
	/**
	 * Number of attempts per datacenter in getHostsWithinDatacenterWithRetry when clusterUtils
	 * returns null; the attempts run back to back with no pause.
	 */
	private static final int RETRIES = 3;
   
    private static final Logger logger = LogManager.getLogger(HostSystemUtils.class);
    
    /**
     * Default delay in seconds after a host exits maintenance mode
     */
    public static final int DELAY_AFTER_EXIT_MAINTENANCE_MODE = 30;
    
    /**
     * Compared case-sensitively with DatastoreSummary.getType in getVsanDatastoreName.
     */
    public static final String VSAN_DATASTORE_TYPE = "vsan";

    @NonNull
    private ClusterUtils clusterUtils;

    @NonNull
    private VirtualizationLoggingUtils virtualLoggingUtils;

    @NonNull
    private VirtualConfigurationManager virtualConfigurationManager;

    @NonNull
    private ConfigurationManager configurationManager;

    @NonNull
    private VsanUtils vsanUtils;

    @NonNull
    private VMPrioritizationUtils vmPrioritizationUtils;

    @NonNull
    private VirtualMachineUtils virtualMachineUtils;

    /**
     * Holds which hosts are locked for shutdown and the cached VCSA_VM property; callers read
     * shutdown locks before acting on a host and clear them once the host is back online.
     */
    @NonNull
    private VirtualisationStatusStore virtualisationStatusStore;

    /**
     * Source of every ServiceInstance used here, both the vCenter connection and per-host ESXi
     * connections, and of the vCenter offline flag that sends lookups to ESXi.
     */
    @NonNull
    private VMWareConnection vmwareConnection;

    @NonNull
    private VxRailUtils vxRailUtils;

    @NonNull
    private Utils utils;

    /**
     * Read by isVCenterManagedAdvancedMode, getWitnessHostIp and
     * isVCenterServerInstalledOnTargetHost; the fluent setter can replace it after construction
     * and accepts null.
     */
    @SuppressWarnings("PMD.ImmutableField")
    private AdvancedSetupHelper advancedSetupHelper;

    /**
     * One ReentrantLock per host string, created on first use by getHostMaintenanceModeLock and
     * never removed; the HashMap itself is only touched while synchronized on it.
     */
    private Map<String,Lock> hostsComingOutOfMaintenanceMode = new HashMap<String, Lock>();

    /**
     * Leaves every collaborator null, so all of them must be supplied through the setters before
     * any method that reads them is called.
     */
    public HostSystemUtils(){

    }
    /**
     * Sets six of the twelve collaborators; vmwareConnection, virtualisationStatusStore,
     * virtualMachineUtils, vmPrioritizationUtils, vxRailUtils and utils must still come from their
     * setters.
     */
    public HostSystemUtils(@NonNull ClusterUtils clusterUtils,
                           @NonNull VirtualizationLoggingUtils loggingUtils,
                           @NonNull VirtualConfigurationManager virtualConfig,
                           @NonNull VsanUtils vsanUtils,
                           @NonNull AdvancedSetupHelper advancedSetupHelper,
                           @NonNull ConfigurationManager configurationManager) {
        this.clusterUtils = clusterUtils;
        this.virtualLoggingUtils = loggingUtils;
        this.virtualConfigurationManager = virtualConfig;
        this.vsanUtils = vsanUtils;
        this.advancedSetupHelper = advancedSetupHelper;
        this.configurationManager = configurationManager;
    }

    public HostSystemUtils setAdvancedSetupHelper(AdvancedSetupHelper advancedSetupHelper) {
        this.advancedSetupHelper = advancedSetupHelper;
        return this;
    }

    /**
     * Check validity of HostSystem
     * @param hostSystem
     * @param host
     * @return true if valid, false if invalid
     */
    public boolean isHostSystemValid(HostSystem hostSystem, String host) {
        boolean valid = true;
        try {
            // Reading the name needs a round trip on the object's server connection, so a stale
            // managed-object reference or a lost session throws and is reported as invalid; host
            // is used only in the log.
            hostSystem.getName();
            logger.debug("isHostSystemValid() - hostSystem for host: {} is valid", host);
        } catch (Exception e) {
            logger.info("isHostSystemValid() - hostSystem for host: {} is invalid", host);
            valid = false;
        }
        return valid;
    }

    
    /**
     * Check if host is powered off while still connected
     * @param hostSystem
     * @return
     */
    public boolean checkIfHostIsPoweredOff(HostSystem hostSystem) {
        boolean result = false;
        
        try {
            // Returns true only for the mixed case of power state poweredOff while the connection
            // state is still connected. A null host or runtime, any other combination, or an
            // exception gives false. Each getRuntime() call reads the runtime property again, so
            // the two checks may see different snapshots.
            if (hostSystem != null && hostSystem.getRuntime() != null) {
                logger.debug("checkIfHostIsPoweredOff() - host: {}", hostSystem.getName());
                
                if (hostSystem.getRuntime().getPowerState() == HostSystemPowerState.poweredOff) {
                    if (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.connected) {
                        result = true;
                        logger.info("checkIfHostIsPoweredOff() - powered off {}", hostSystem.getName());
                    } else {
                        logger.debug("checkIfHostIsPoweredOff() - not connected");
                    }
                } else {
                    logger.debug("checkIfHostIsPoweredOff() - not powered off");
                }
                
            }   
        } catch (RuntimeException re){
            logger.error("checkIfHostIsPoweredOff() - RuntimeException: " + re);
        } catch (Exception ex) {
            logger.error("checkIfHostIsPoweredOff() - Exception: " + ex);
        }
        
        logger.debug("checkIfHostIsPoweredOff() - end, result: {}", result);
        return result;
    }
    
    /**
     * Check if host is powered on and connected
     * @param hostSystem
     * @return true if powered on and connected
     */
    public boolean checkIfHostIsPoweredOn(HostSystem hostSystem) {
		boolean result = false;
		
		try {
			// True only when the power state is poweredOn and the connection state is connected; a
			// powered-on host that is disconnected or notResponding gives false with a warning.
			// Null input and exceptions also give false, so callers can pass an unresolved lookup
			// result straight in.
			if (hostSystem != null && hostSystem.getRuntime() != null) {
				logger.debug("checkIfHostIsPoweredOn() - host: {}", hostSystem.getName());
				
				if (hostSystem.getRuntime().getPowerState() == HostSystemPowerState.poweredOn) {
					if (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.connected){
						logger.debug("checkIfHostIsPoweredOn() - host is powered on");
						result = true;
					} else {
						logger.warn("checkIfHostIsPoweredOn() - not connected, ConnectionState: {}", hostSystem.getRuntime().getConnectionState());
					}
				} else {
					logger.warn("checkIfHostIsPoweredOn() - not powered on, PowerState: {}", hostSystem.getRuntime().getPowerState());
				}
				
			} else {
				logger.debug("checkIfHostIsPoweredOn() - hostSystem or hostSystem.getRuntime() is null");
			}   
		} catch (RuntimeException re){
			logger.error("checkIfHostIsPoweredOn() - RuntimeException: " + re);
		} catch (Exception ex) {
			logger.error("checkIfHostIsPoweredOn() - Exception: " + ex);
		}
		
		logger.debug("checkIfHostIsPoweredOn() - end, result: {}", result);
		return result;
	}
    
    /**
     * Check if host is responding
     * @param hostSystem
     * @return true if responding, false if not responding
     */
    public boolean checkIfHostIsResponding(HostSystem hostSystem) {
        // Starts at true: the host counts as not responding only when the power state is unknown
        // and the connection state is notResponding together. A null host, a null runtime or an
        // exception leaves true, so this check alone never rejects a host it could not read.
        boolean result = true;
        
        try {
            if (hostSystem != null && hostSystem.getRuntime() != null) {
                logger.debug("checkIfHostIsResponding() - host: {}", hostSystem.getName());
                if (hostSystem.getRuntime().getPowerState() == HostSystemPowerState.unknown) {
                    // Example: power state unknown with connection state disconnected still
                    // returns true.
                    if (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.notResponding) {
                        result = false;
                        logger.info("checkIfHostIsResponding() - host is not responding");
                    } else {
                        logger.info("checkIfHostIsResponding() - host power state is not unknown");
                    }
                } else {
                    logger.debug("checkIfHostIsResponding() - host is responding");
                }
                
            }   
        } catch (RuntimeException re){
            logger.error("checkIfHostIsResponding() - RuntimeException: " + re);
        } catch (Exception ex) {
            logger.error("checkIfHostIsResponding() - Exception: " + ex);
        }
        
        logger.debug("checkIfHostIsResponding() - result: {}", result);
        return result;
    }

    /**
     * Check if host is in an invalid state
     * @param hostSystem
     * @return true if invalid, false if valid
     */
    public boolean checkIfHostIsInInvalidState(HostSystem hostSystem ) {
        boolean result = false;
        try {
            logger.debug("checkIfHostIsInInvalidState() - start");
            // A host reported as connected yet poweredOff is treated as stale and repaired by a
            // disconnect followed by a reconnect, so this method changes the host's connection and
            // does not only read it.
            if (hostSystem != null && hostSystem.getRuntime() != null) {
                // States are compared by their string names, ignoring case.
                if ((hostSystem.getRuntime().getConnectionState().toString().equalsIgnoreCase(HostSystemConnectionState.connected.toString()))
                        && hostSystem.getRuntime().getPowerState().toString().equalsIgnoreCase(HostSystemPowerState.poweredOff.toString())) {
                    // Set before the tasks run, so an exception from either task leaves true; only
                    // a successful reconnect resets it to false.
                    result = true;
                    logger.info("checkIfHostIsInInvalidState() - possibly invalid state, reconnecting host: {}", hostSystem.getName());
                    Task task = hostSystem.disconnectHost();
                    if (task.waitForTask().equals(Task.SUCCESS)){
                        logger.debug("checkIfHostIsInInvalidState() - successfully disconnected host");
                        // The reconnect is tried only after the disconnect task reports success; a
                        // failed disconnect returns true without reconnecting.
                        task = hostSystem.reconnectHost_Task(new HostConnectSpec());
                        if(task.waitForTask().equals(Task.SUCCESS)) {
                            result = false;
                            logger.info("checkIfHostIsInInvalidState() - successfully reconnected host");
                        } else {
                            logger.info("checkIfHostIsInInvalidState() - failed to reconnect host");
                        }
                    }
                    else {
                        logger.info("checkIfHostIsInInvalidState() - failed to disconnect host");
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("checkIfHostIsInInvalidState() - Exception: ", ex);
        }
        return result;
    }
    
    /**
     * Given a set of hosts, filter the check for a possible target host for shutdown
     * @param hostSystems
     * @return
     */
    public HashSet<HostSystem> computeTargetHostList(Set<HostSystem> hostSystems) {
        // The result is a new HashSet with no defined order; a null input set throws
        // NullPointerException at the loop.
        HashSet<HostSystem> targetHostList = new HashSet<HostSystem>();
            
        logger.debug("computeTargetHostList() - start");
        for (HostSystem hostSystem : hostSystems) {
            // The shutdown lock is looked up by the HostSystem name, so it must have been stored
            // under that same string; locked hosts are dropped.
            if (!virtualisationStatusStore.isHostLockedForShutdown(hostSystem.getName())) {
                targetHostList.add(hostSystem);
                logger.debug("computeTargetHostList() - possible target host: {}", hostSystem.getName());
            } else {
                logger.info("computeTargetHostList() - unsuitable critical target host: {}", hostSystem.getName());
            }
        }
        
        logger.debug("computeTargetHostList() - end");
        
        return targetHostList;
    }
    /**
     * Check if host is Maintenance Mode
     * @param host
     * @return true if in Maintenance Mode, false if not
     */
    /**
     * True when the host has no VMs or every VM is powered off. One VM in any other state gives
     * false. A null host or an error gives false.
     */
    public boolean isMaintenanceModeRequired(HostSystem hostSystem) {
        boolean isMaintenanceModeRequired = false;
        if (hostSystem != null) {
            try {
                VirtualMachine[] vms = hostSystem.getVms();
                // Becomes true only after getVms returns, so a failure to read the VM list ends in
                // the catch with false.
                isMaintenanceModeRequired = true;
                for (VirtualMachine vm : (vms == null) ? new VirtualMachine[0] : vms) {
                    // Compared against the enum, so a suspended VM also counts as not powered off;
                    // the first such VM ends the scan.
                    if (!VirtualMachinePowerState.poweredOff.equals(vm.getRuntime().getPowerState())) {
                        logger.debug("isMaintenanceModeRequired() - not required as VM: {} is still powered on", vm.getName());
                        isMaintenanceModeRequired = false;
                        break;
                    }
                }
            } catch (Exception e) {
                logger.error("isMaintenanceModeRequired() - Exception: {}", e.toString());
                isMaintenanceModeRequired = false;
            }
        }
        logger.debug("isMaintenanceModeRequired() - end, result: {}", isMaintenanceModeRequired);
        return isMaintenanceModeRequired;
    }

    public boolean checkIfHostIsInMaintenanceMode(HostSystem host) {
    	// No null guard: a null host or runtime throws NullPointerException to the caller, unlike
    	// the checkIfHost methods above.
    	return host.getRuntime().isInMaintenanceMode();
    }
  
    
    public HostMaintenanceMode getHostMaintenanceModeInstance(String host, boolean debugMode, ShutdownState shutdownState, int maintenanceModeTimeoutDuration, @NonNull ServiceManager sm) {
        // Builds a new HostMaintenanceMode on every call with the arguments passed on unchanged;
        // Lombok rejects a null sm first.
        return new HostMaintenanceMode(host, debugMode, shutdownState, maintenanceModeTimeoutDuration, sm);
    }
    
    public String executeHostMaintenanceModeWithWait(HostSystem hostSystem, int maintenanceModeTimeoutDuration) throws Timedout, InvalidState, RuntimeFault, RemoteException, InterruptedException {
        // null means the task succeeded; any other value is an error text for the caller.
        String result = null;
        // The second argument false leaves powered-off VMs on the host instead of evacuating them;
        // the timeout is passed on in seconds.
        Task task = hostSystem.enterMaintenanceMode(maintenanceModeTimeoutDuration, false);
        //Wait for Task
        logger.debug("verifyHostInMaintenanceMode() - wait for Maintenance Mode task");
        // waitForTask blocks this thread until the task ends in success or error.
        if (!task.waitForTask().equals(Task.SUCCESS)){
            // Defaults to Unknown when the task info is missing or the failure carries no fault;
            // only an error state with a fault replaces it with that fault's localized message.
            result = "Unknown";
            if (task.getTaskInfo() != null) {
                logger.debug("verifyHostInMaintenanceMode() - Maintenance Mode task state: {}", task.getTaskInfo().getState());
                if (task.getTaskInfo().getState() == TaskInfoState.error && task.getTaskInfo().getError() != null) {
                    result = task.getTaskInfo().getError().getLocalizedMessage();
                }
            }
            
        }
        return result;
    }
    
    public Task executeHostMaintenanceMode(HostSystem hostSystem, int maintenanceModeTimeoutDuration) throws Timedout, InvalidState, RuntimeFault, RemoteException {
        Task result = null;
        // Returns null in two cases the caller cannot tell apart: the host is already in
        // maintenance mode, or it is not powered on.
        if (hostSystem.getRuntime().isInMaintenanceMode() == true) {
            logger.debug("putHostIntoMaintenanceMode() - host already in maintenance mode");
            
        } else if (hostSystem.getRuntime().getPowerState() != HostSystemPowerState.poweredOn) {
            logger.debug("putHostIntoMaintenanceMode() - host is not powered on");
        } else {
            // Unlike executeHostMaintenanceModeWithWait, the task is returned without waiting, so
            // the caller must wait on it or poll it.
            result = hostSystem.enterMaintenanceMode(maintenanceModeTimeoutDuration, false);
        }
        
        return result;
    }

    public boolean executeHostShutdown(HostSystem hostSystem, String hostIPToShutdown, String pcnsHostName) {
        // True only when the forced shutdown task is confirmed within the API task timeout; every
        // failure path returns false.
        boolean shutdownSuccess = false;
        Task task = null;

        logger.info("executeHostShutdown() - start, host: {}", hostIPToShutdown);

        // The alert event is raised first, so it is recorded even when the shutdown call later
        // fails.
        CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostSystem.getName(), "alert");

        // The pause happens only when pcnsHostName is given and the host being shut down is the
        // one running PCNS, and, as the log text says, it waits for logging before that host goes
        // down.
        if (StringUtils.isNotBlank(pcnsHostName)) {
            logger.debug("executeHostShutdown() - checking if host is PCNS host");
            // No HostSystem is passed, so the PCNS address step inside isPCNSHost is skipped and
            // matching depends on names and on the lookup of the target host.
            if (isPCNSHost(hostSystem.getServerConnection().getServiceInstance(),pcnsHostName, hostIPToShutdown, null)) {
                logger.info("executeHostShutdown() - PCNS Host Shutdown {} - Wait for logging", hostIPToShutdown);
                try {
                    // Seconds to wait, read from Shutdown/shutdownCommandDuration, defaulting to
                    // 30 when the key is absent.
                    int shutdownCommandDuration = this.configurationManager.getInt("Shutdown", "shutdownCommandDuration", Integer.valueOf(30));
                    logger.info("executeHostShutdown() - PCNS Host Shutdown - shutdownCommandDuration: {}", shutdownCommandDuration);
                    TimeUnit.SECONDS.sleep(shutdownCommandDuration);
                } catch (InterruptedException e) {
                    logger.info("executeHostShutdown() - Wait was interrupted", e);
                    // Restores the interrupt flag and goes straight on to the shutdown call.
                    Thread.currentThread().interrupt();
                }
                logger.info("executeHostShutdown() - PCNS Host Shutdown  - Wait for logging done");
            } else {
                logger.info("executeHostShutdown() - PCNS Host Shutdown - Not PCNS Host {}", hostIPToShutdown);
            }
        }

        try {

            // true is the force flag, so the host shuts down even when it is not in maintenance
            // mode.
            task = hostSystem.shutdownHost_Task(true);

            shutdownSuccess = waitForApiTask(task);

        } catch (java.rmi.RemoteException re) {
            logger.error("executeHostShutdown() - InterruptedException: {}, host: {}", re.getLocalizedMessage(), hostIPToShutdown);
            //Log shutdown reason to the shutdown log file, if required
            String exceptionMsg = StringUtils.defaultString(re.getMessage());
            if ((exceptionMsg.contains("NoPermission")) || (exceptionMsg.contains("Permission denied"))) {
                ServiceManager.getInstance().getShutdownLogger().logShutdownReason(hostIPToShutdown, 226);
            }
            if (exceptionMsg.contains("InvalidLogin")) {
                ServiceManager.getInstance().getShutdownLogger().logShutdownReason(hostIPToShutdown, 224);
            }
        } catch (Exception ex) {
            logger.error("executeHostShutdown() - Exception: {}, host: {}", ex.getLocalizedMessage(), hostIPToShutdown);
        }
        logger.info("executeHostShutdown() - end, result: {}", shutdownSuccess);
        return shutdownSuccess;
    }
    
    private boolean waitForApiTask(Task task) {
        // Runs ApiTaskCallable on its own single-thread executor so the wait is bounded by the
        // configured API task timeout in seconds. Calling shutdown() right after submit lets
        // awaitTermination return as soon as the callable ends. Example: with a 120-second timeout
        // and a task that ends after 40 seconds, awaitTermination returns true at about 40
        // seconds, and the callable's Boolean decides the result.
        boolean apiTaskCompleted = false;
        logger.debug("waitForApiTask() - start");
        try {
            //Thread to monitor task completion
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<Boolean> future = executor.submit(new ApiTaskCallable(task));
            executor.shutdown();
            if (!executor.awaitTermination(virtualConfigurationManager.getApiTaskWaitTimeout(), TimeUnit.SECONDS)) 
            {
                logger.error("waitForApiTask() - task timed out");
                // On timeout the callable's thread is interrupted and the method returns false.
                executor.shutdownNow();
            } else {
                logger.debug("waitForApiTask() - task completed");
                try {
                    Boolean result = future.get();
                    // A null or false result from the callable counts as failure.
                    if ((result != null) && result) {
                        apiTaskCompleted = true;
                    }

                } catch (ExecutionException ee) {
                    logger.error("waitForApiTask() - ExecutionException: {}", ee.getLocalizedMessage());
                } 
            }
        } catch (InterruptedException ie) {
            logger.error("waitForApiTask() - InterruptedException: {}", ie.getLocalizedMessage());
        } catch (Exception ex) {
            logger.error("waitForApiTask() - Exception: {}", ex.getLocalizedMessage());
        }

        return apiTaskCompleted;
    }

    /**
     * Retrieve HostSysem where the given VM exists
     * @param VM
     * @param si
     * @return
     */
    public HostSystem getHostOfVirtualMachine(VirtualMachine VM, ServiceInstance si) {
        HostSystem result = null;
        
        logger.debug("getHostOfVirtualMachine() - start");
        
        if (si != null) {
            // The HostSystem is built from the host reference in the VM's runtime on si's
            // connection, with no check that the host can be reached; a null si, VM or runtime
            // gives null.
            if (VM != null && VM.getRuntime() != null) {
                result = new HostSystem(si.getServerConnection(), VM.getRuntime().getHost());
            }
        }
        
        logger.debug("getHostOfVirtualMachine() - end, result: {}", result);
        
        return result;
    }
    
    /**
     * Check if VCSA is shutting down
     * @param serviceInstance
     * @return true if shutting down, false if not
     */
    public boolean isVCSAShuttingDown(ServiceInstance serviceInstance) {
        boolean result = false;
        
        logger.debug("isVCSAShuttingDown() - start");
        // A null instance is reported as shutting down, so every caller that stops on true also
        // stops when it has no connection.
        if (serviceInstance == null) {
            logger.info("isVCSAShuttingDown() - serviceInstance is null");
            return true;
        
        } else if (vmwareConnection.isVCenterOffline()) {
        	try {
        		if ("VirtualCenter".equalsIgnoreCase(serviceInstance.getAboutInfo().getApiType())) {
        			logger.info("isVCSAShuttingDown() - VCSA is shutting down");
                	result = true;
        		}
        	} catch (Exception e) {
        		logger.error("isVCSAShuttingDown() - Exception: {}" + e.getLocalizedMessage());
        	}        
        } 
        logger.debug("isVCSAShuttingDown() - end, result: {}", result);
        
        return result;
    }
    
    /**
     * Retrieve a VM using its UUID
     * @param serviceInstance
     * @param vmUUID
     * @return
     */
    public VirtualMachine getVirtualMachineUsingUUID(ServiceInstance serviceInstance, String vmUUID) {
        VirtualMachine result = null;
        logger.debug("getVirtualMachineUsingUUID() - start");
        try {
            // Also covers a null instance, because isVCSAShuttingDown returns true for it.
            if (isVCSAShuttingDown(serviceInstance)) {
                return null;
            }
            if(vmUUID != null) {
    			// A null datacenter searches the whole inventory, and true limits the search to
    			// virtual machines; anything else found is dropped by the instanceof check.
    			ManagedEntity managedEntity = serviceInstance.getSearchIndex().findByUuid(null, vmUUID, true);
                if (managedEntity != null && managedEntity instanceof VirtualMachine) {
                    result =  (VirtualMachine) managedEntity;
                }
            }
        } catch (Exception ex) {
            logger.error("getVirtualMachineUsingUUID() - Exception: ", ex);
        }
        
        logger.debug("getVirtualMachineUsingUUID() - end");
        return result;
    }
    
    /**
     * Retrieve a HostSysem using VM UUID
     * @param serviceInstance
     * @param vmUUID
     * @return
     */
    public HostSystem getHostSystemUsingVMUUID (ServiceInstance serviceInstance, String vmUUID) {
        HostSystem result = null;
        logger.debug("getHostSystemUsingVMUUID() - start");
        try {
            if (vmUUID != null) {
                // Two steps, first finding the VM by UUID and then building its host from the VM's
                // runtime host reference; a failure at either step gives null.
                VirtualMachine vM = getVirtualMachineUsingUUID (serviceInstance, vmUUID);
                if (vM != null) {
                    result = getHostOfVirtualMachine(vM, serviceInstance);
                }
            }
        } catch (Exception ex) {
            logger.error("getHostSystemUsingVMUUID() - Exception: ", ex);
        }
        logger.debug("getHostSystemUsingVMUUID() - end");
        return result;
    }
    
    /**
     * Returns the VM array as the server reports it, passing remote faults to the caller.
     */
    public VirtualMachine[] getVirtualMachines(HostSystem hostSystem) throws InvalidProperty, RuntimeFault, RemoteException {    	
    	return hostSystem.getVms();
    }
    
    /**
     * Retrieve vCSA VM using current PCNS server Instance
     * @return
     */
    public VirtualMachine getVCenterServerVM() {
    	logger.debug("getVCSAVM() - start");
        ServiceInstance serviceInstance = null;
        // The stored vCenter connection is used only after a successful connection; otherwise null
        // is passed on and the overload returns null.
        if (vmwareConnection.isvCenterServerConnectionSuccessful()) {
            serviceInstance = vmwareConnection.getVCenterConnection();
        }
        return getVCenterServerVM(serviceInstance);
    }

    


    /**
     * Retrieve vCSA VM
     * @param serviceInstance
     * @return
     */
    public VirtualMachine getVCenterServerVM(ServiceInstance serviceInstance) {
        logger.debug("getVCenterServerVM() - start");
        // Nothing is looked up for a null instance or while vCenter is shutting down; both return
        // null.
        VirtualMachine result = null;
        ManagedEntity managedEntity = null;
        
        //If we have a service instance
        if (serviceInstance != null) {
            //If we are not shutting down
            if (!isVCSAShuttingDown(serviceInstance)) {
                try{
                    //If we have a vCenter Server IP
                    String vCenterServerIP = virtualConfigurationManager.getServerIP();
                    // The vCSA VM is searched for only when a server address is configured and
                    // this agent runs in managed-host mode; otherwise the result stays null.
                    if ((vCenterServerIP != null) && virtualConfigurationManager.isManagedHost()) {
                        logger.debug("getVCenterServerVM() - vCenterServerIP ({}) != null and isManagedHost", vCenterServerIP);
                        // Lookup order: findByIp with the configured value as written,
                        // findByDnsName with it, then findByIp with the address it resolves to on
                        // this machine. A configured host name usually misses the first search and
                        // hits the second or third; an IP resolves to itself, so the third search
                        // repeats the first.
                        managedEntity = serviceInstance.getSearchIndex().findByIp(null, vCenterServerIP, true);
                        
                        if(managedEntity == null) {
                            logger.debug("getVCenterServerVM() - checking for vCSA using findByDnsName");
                            managedEntity = serviceInstance.getSearchIndex().findByDnsName(null, vCenterServerIP, true);
                        }

                        //If we've failed to find by IP and DNS name
                        if (managedEntity == null) {
                            // A name that cannot be resolved throws UnknownHostException, caught
                            // below, so the method returns null.
                            logger.debug("getVCenterServerVM() - convert vCSA host name to IP");
                            //Attempt to find by resolved host address
                            InetAddress inetAddress = InetAddress.getByName(vCenterServerIP);
                            managedEntity = serviceInstance.getSearchIndex().findByIp(null, inetAddress.getHostAddress(), true);
                        } 
                        //If we have a managed entity and it's a VM
                        if (managedEntity != null && managedEntity instanceof VirtualMachine) {
                            result =  (VirtualMachine) managedEntity;
                            logger.debug("getVCenterServerVM() - found vCSA: {}", result.getName());
                        }
                    }
                }catch(Exception e) {
                    logger.warn("getVCenterServerVM() - Exception: ", e);
                }
                logger.debug("getVCenterServerVM() - end");
                return result;
            }
        }

        return null;
    }
    
    /**
     * Get HostSystem with vCSA installed
     * @return
     */
    public HostSystem getHostSystemWithVCSAInstalled()
    {
    	HostSystem vCSAHostSystem = null;
    	
    	logger.debug("getHostSystemWithVCSAInstalled() - start");
    	
    	// Uses the stored vCenter connection without the connection-successful check of
    	// getVCenterServerVM(); a null connection still ends in null through the overload.
    	ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
    	VirtualMachine vCenterServerVM = getVCenterServerVM (serviceInstance);
    	
        if (vCenterServerVM != null)
        {
            vCSAHostSystem = getHostOfVirtualMachine(vCenterServerVM, serviceInstance);
        }
        
        logger.debug("getHostSystemWithVCSAInstalled() - end, result: {}", vCSAHostSystem);

        return vCSAHostSystem;
    }

    
    public boolean isVCenterServerInstalledOnTargetHost() {
        
        //If the host is not managed, stop
        if (!virtualConfigurationManager.isManagedHost()) {
            return false;
        }
        logger.trace("isVCenterServerInstalledOnTargetHost() - start");
        
        boolean result = false;
        
        //If vCSA is already shutting down, we can assume it has been installed on the target host
        if (vmwareConnection.isVCenterOffline())
        {
            logger.info("isVCenterServerInstalledOnTargetHost() - VCSA is shutting down, returning true");
            return true;
        }
        
        ServiceInstance serviceInstance = null;
        if (vmwareConnection.isvCenterServerConnectionSuccessful()) {
            serviceInstance = vmwareConnection.getVCenterConnection();
        }
            
        // Get VCSA Host
        VirtualMachine vCSAVM = getVCenterServerVM(serviceInstance);
        String vCenterServerVMName = getVirtualCentreServerApplianceVirtualMachineName();

        // Second way to find the vCSA VM: a name search across the inventory using the VCSA_VM
        // value cached in virtualisationStatusStore, tried only when the address-based lookup
        // returned nothing.
        if(vCSAVM == null) {
            logger.debug("isVCenterServerInstalledOnTargetHost() - get VCSA via VCSA Name from property file");
            ManagedEntity managedEntity;
            if (vCenterServerVMName != null) {
                logger.info("isVCenterServerInstalledOnTargetHost() - VCSA Name: {}", vCenterServerVMName);
                try {
                    if (serviceInstance != null) {
                        // Searches the whole inventory from the root folder for a VirtualMachine
                        // with that name.
                        InventoryNavigator inventoryNavigator = new InventoryNavigator(serviceInstance.getRootFolder());
                        managedEntity = inventoryNavigator.searchManagedEntity(VirtualMachine.class.getSimpleName(), vCenterServerVMName);
                        if (managedEntity != null && managedEntity instanceof VirtualMachine) {
                            vCSAVM = (VirtualMachine) managedEntity;
                            logger.info("isVCenterServerInstalledOnTargetHost() - VCSA VM Name: {}", vCSAVM.getName());
                        }
                    }
                } catch (RemoteException re) {
                    logger.error("isVCenterServerInstalledOnTargetHost() - RemoteException: " + re);
                }
              } else {
                  logger.debug("isVCenterServerInstalledOnTargetHost() - VCSA Name not found in properties file");
            }
        }
        
        if (vCSAVM != null)
        {
            HostSystem vCSAHostSystem = getHostOfVirtualMachine(vCSAVM, serviceInstance);
            
            if (vCSAHostSystem != null) {
                // Check if host running VCSA is in the list of target hosts
                List<String> targetHostConfigured;

                // In advanced mode the targets are the mapped-host keys; otherwise they come from
                // the HostConfigSettings host list. An empty or missing mapped-host map leaves the
                // list null and the result false.
                if (isVCenterManagedAdvancedMode()) {
                    Map<String, MappedHost> mappedHosts = advancedSetupHelper.readMappedHostsFromConfig();
                    if (mappedHosts == null || mappedHosts.size() <= 0) {
                        targetHostConfigured = null;
                    } else {
                        targetHostConfigured = new ArrayList<>(mappedHosts.keySet());
                    }
                } else {
                    targetHostConfigured = virtualConfigurationManager.parseHostListParameter("HostConfigSettings");
                }
                
                logger.info("isVCenterServerInstalledOnTargetHost() - targetHosts: {}", targetHostConfigured);
                if (targetHostConfigured != null && !targetHostConfigured.isEmpty()) {
                    for (String host : targetHostConfigured) {
                        // Only the HostSystem name is compared, ignoring case, so a target
                        // configured by IP while vCenter lists the host by name does not match
                        // here.
                        if (host.equalsIgnoreCase(vCSAHostSystem.getName())) {
                            result = true;
                            logger.info("isVCenterServerInstalledOnTargetHost() - VCenterServer is installed on targetHost: {}", host);
                            break;
                        }
                    }
                }
            } else {
                logger.debug("isVCenterServerInstalledOnTargetHost() - vCSAHostSystem is null");
            }
        } else {
            logger.debug("isVCenterServerInstalledOnTargetHost() - VCSA not found");
        }
        
        logger.debug("isVCenterServerInstalledOnTargetHost() - end, result: {}", result);
        
        return result;
    }
    
    public String getVirtualCentreServerApplianceVirtualMachineName() {
        // Reads the vCSA VM name cached under VCSA_VM; null when nothing is cached.
        String vcsaVmName = virtualisationStatusStore.getProperty("VCSA_VM");

        logger.debug("getVirtualCentreServerApplianceVirtualMachineName() - VCSA VM Name: {0}", vcsaVmName);

        return vcsaVmName;
    }
    
    /**
     * Check for vCSA coexistence on target hosts
     * @return true if vCenter Server is installed
     */
    public boolean isVCenterServerInstalledOnTargetHost(LinkedHashSet<String> targetHostList) {
        boolean result = false;
        
        logger.debug("isVCenterServerInstalledOnTargetHost() - start");
        
        // A null list falls back to the configured target hosts. An explicit list is checked only
        // in vCenter-managed advanced mode and otherwise gives false, and an empty list also gives
        // false.
        if (targetHostList == null) {
            result = isVCenterServerInstalledOnTargetHost();
        } else {
            if (isVCenterManagedAdvancedMode()) {
                String vCenterHostName = null;

                ServiceInstance serviceInstance = null;
                if (vmwareConnection.isvCenterServerConnectionSuccessful()) {
                    serviceInstance = vmwareConnection.getVCenterConnection();
                }
                VirtualMachine vCSAVM = getVCenterServerVM(serviceInstance);

                if(vCSAVM  != null) {
                    HostSystem vCSAHostSystem = getHostOfVirtualMachine(vCSAVM, serviceInstance);

                    if (vCSAHostSystem != null) {
                        // Resolved once before the loop; this may open ESXi connections to find an
                        // address that answers.
                        vCenterHostName = getESXiHostIPAddress(vCSAHostSystem);

                        for (String host : targetHostList) {

                            // The HostSystem name is compared case-sensitively and the resolved IP
                            // ignoring case.
                            if (host.equals(vCSAHostSystem.getName()) || host.equalsIgnoreCase(vCenterHostName)) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        logger.info("isVCenterServerInstalledOnTargetHost() - end, result: {}", result);
        
        return result;
    }

    /**
     * All three must hold, ESXi mode, managed host and advanced shutdown mode, before callers use
     * the mapped-host map instead of the plain host list.
     */
    public boolean isVCenterManagedAdvancedMode() {
        //If the agent is not vCenter-managed
        if (!virtualConfigurationManager.isESXi() || !virtualConfigurationManager.isManagedHost() || !advancedSetupHelper.isAdvancedShutdownMode()) {
            //Return false
            return false;
        }
        return true;
    }
    
  
    /**
     * vCSA check on critical hosts
     * @param criticalHosts
     * @param serviceInstance
     * @return true if vCenter Server is installed on this set of critical hosts, false if not
     */
    public boolean isVCenterServerInstalledOnCriticalHost(Set<String> criticalHosts, ServiceInstance serviceInstance) {
        logger.debug("isVCenterServerInstalledOnCriticalHost() - start");
        boolean result = false;
        
        VirtualMachine vCSAVM = getVCenterServerVM(serviceInstance);
        
        // A null instance or a vCenter that is shutting down gives no vCSA VM and so false.
        if (vCSAVM != null) {
            HostSystem vCSAHostSystem = getHostOfVirtualMachine(vCSAVM, serviceInstance);
            
            if (vCSAHostSystem != null) {
                for (String criticalESXHost : criticalHosts) {
                    // Names are compared first, ignoring case. Only when they differ and IP
                    // checking is enabled does isESXiHostIPAddress probe the host's address, and
                    // that probe only runs for entries that are valid IP addresses.
                    if (criticalESXHost.equalsIgnoreCase(vCSAHostSystem.getName()) ||
						(virtualConfigurationManager.isCheckVcsaIpAddressEnabled() && isESXiHostIPAddress(criticalESXHost, vCSAHostSystem))) {
                        result = true;
                        logger.info("isVCenterServerInstalledOnCriticalHost() - Installed on Critical Host");
                        break;
                    }
                }
            }
        }
        
        logger.debug("isVCenterServerInstalledOnCriticalHost() - end, result: {}", result);
        return result;
    }
    
    
    /**
     * Retrieve Host where vCSA is installed
     * @return
     */
    public String getVCSAHost() {
        String result = null;
        
        logger.debug("getVCSAHost() - start");
        
        // Returns the HostSystem name as vCenter lists it, which can be a host name or an IP.
        HostSystem vCSAHostSystem = getHostSystemWithVCSAInstalled();
        
        if (vCSAHostSystem != null) {
            result = vCSAHostSystem.getName();
        }
        
        logger.debug("getVCSAHost() - end: result: {}", result);
        return result;
    }
	
	 /** 
     * Check if vCenter Server is installed on the given VM
     * @param vmToShutdown
     * @param serviceInstance
     * @return true if vCenter Server is installed on the given VM, false if not
     */
    public boolean isVCenterServerInstalledOnVM(VirtualMachine vmToShutdown, ServiceInstance serviceInstance) {
        boolean result = false;
        
        VirtualMachine vCSAVM;
        String vmIP = null;
        String hostIP = null;
        String VM_IP = null;
        String vmHostName = null;
        
        logger.debug("isVCenterServerInstalledOnVM() - start");
        try {
            // Get VCSA
            vCSAVM = getVCenterServerVM(serviceInstance);
            
            if (vCSAVM != null)
            {
                vmIP = vCSAVM.getGuest().getIpAddress();
                hostIP = vCSAVM.getGuest().getHostName();
            } else {
            	// When the vCSA VM cannot be found, its IP falls back to the configured server
            	// address, and hostIP stays null so no host-name comparison can match.
            	vmIP = virtualConfigurationManager.getServerIP();
            }
            // A guest IP match wins; otherwise the guest host names are compared, both ignoring
            // case. Missing guest data on either side skips that comparison, and an exception such
            // as a null guest gives false.
            VM_IP =  vmToShutdown.getGuest().getIpAddress();
            vmHostName =  vmToShutdown.getGuest().getHostName();
            //Compare vCSA VM and VM to shutdown
            if (vmIP != null && VM_IP != null && vmIP.equalsIgnoreCase(VM_IP)) {
                result = true;
            } else if (hostIP != null && vmHostName != null && hostIP.equalsIgnoreCase(vmHostName)) {
                result = true;
            }
            
        } catch (Exception e) {
            logger.error("isVCenterServerInstalledOnVM() - Exception: " + e);
        } 

        logger.debug("isVCenterServerInstalledOnVM() - end, result: {}", result);
        
        return result;
    }
    
    public Set<VirtualMachine> getVirtualMachinesForHost (@NonNull String hostname) {
    	logger.debug("getVirtualMachinesForHost() - {}", hostname);

    	// Blank names are rejected with IllegalArgumentException, while an unknown host or a
    	// failed VM read returns an empty set.
    	if (StringUtils.isBlank(hostname)) {
    		throw new IllegalArgumentException("getVirtualMachinesForHost() - Can't find VMs for a blank host");
    	}
    	Set<VirtualMachine> vms = new HashSet<VirtualMachine>();

    	try {
    		// getHostSystem chooses between vCenter and a direct ESXi connection depending on
    		// whether vCenter is available.
    		HostSystem host = this.getHostSystem(hostname);

    		if (host != null) {
    		    VirtualMachine[] hostVMs = host.getVms();
    		        
    			for (VirtualMachine vm: hostVMs) {
                    vms.add(vm);
                }
            } else {
                logger.warn("getVirtualMachinesForHost() - Host requested was not found among cluster hosts: {}", hostname);
            }
        } catch (RemoteException e) {
            logger.warn("getVirtualMachinesForHost() - Failed to pull list of VMs from host: {}", hostname);
        }

        logger.debug("getVirtualMachinesForHost() - Result: {}", vms);
        return vms;
    }

    /**
     * Return list of VMs representing both VMs and vAPPs for prioritization
     */
    public List<PrioritizedVM> getPrioritizationVMs() {
        logger.debug("getPrioritizationVMs() - start");

        // Uses the retrying vCenter connection; without one, null is returned, which callers must
        // tell apart from the empty list returned when no hosts are mapped.
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnectionWithRetries();
        if (serviceInstance == null) {
            logger.info("no vCenter Server connection");
            return null;
        }
        
        List<PrioritizedVM> vmList = new ArrayList<>();

        // Get list of host entries
        List<String> mappedHosts = virtualConfigurationManager.getMappedHostsList();
        if (mappedHosts == null || mappedHosts.isEmpty()) {
            return vmList;
        }

        // Empty-string defaults keep the later equalsIgnoreCase checks false when the PCNS or vCSA
        // VM is unknown, unless a VM name is itself empty.
        String pcnsVMName = "";
        VirtualMachine pcnsVM = getVirtualMachineOnWhichPCNSInstalled(serviceInstance);
        if (pcnsVM != null) {
            pcnsVMName = pcnsVM.getName();
        }
        String vCenterVMName = "";
        VirtualMachine vCenterVM = getVCenterServerVM(serviceInstance);
        if (vCenterVM != null) {
            vCenterVMName = vCenterVM.getName();
        }
        // Resolved once here so every VM is compared against the same witness address.
        String witnessHostIp = getWitnessHostIp();

        try {
            // Get all compute resources(clusters) which have hosts within the host list for Vm names and datacenter names
            Set<ComputeResource> clusterList = new HashSet<>();
            for (String host : mappedHosts) {

                HostSystem hostSystem = getHostSystem(host);
                Optional<ComputeResource> clusterContainer = clusterUtils.getComputeResource(hostSystem);
                if (clusterContainer.isPresent()) {
                    // Clusters are deduplicated by name, ignoring case, so several mapped hosts in
                    // one cluster add it only once.
                    boolean add = true;
                    for (ComputeResource cluster : clusterList) {
                        if (StringUtils.equalsIgnoreCase(cluster.getName(), clusterContainer.get().getName())) {
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        clusterList.add(clusterContainer.get());
                    }
                }
            }

            for (ComputeResource cluster : clusterList) {
                String clusterName = cluster.getName();
                Optional<Datacenter> dc = clusterUtils.getDatacenter(cluster);
                String dataCenterName = dc.isPresent() ? dc.get().getName() : "";

                // VMs come from each cluster's root resource pool; each must pass
                // isValidPriorityVM, and the VM running PCNS is left out of the list.
                for (VirtualMachine vm : cluster.getResourcePool().getVMs()) {
                    String vmName = vm.getName();
                    if (isValidPriorityVM(vm) && !StringUtils.equalsIgnoreCase(pcnsVMName, vmName)) {
                        // Build PrioritizedVM instance(VM)
                        PrioritizedVM prioritizedVM  = new PrioritizedVM();
                        prioritizedVM.setCluster(clusterName);
                        prioritizedVM.setDataCenter(dataCenterName);
                        prioritizedVM.setVMName(vmName);
                        prioritizedVM.setVirtualMachine(vm);
                        // check for vCenter VM
                        prioritizedVM.setVCSA(StringUtils.equalsIgnoreCase(vCenterVMName, vmName));
                        // check for VSAN witness
                        if (StringUtils.isNotBlank(witnessHostIp) && isVMIpAddressMatch(vm, witnessHostIp)) {
                            // A VM is marked as the vSAN witness when its guest IP or guest host
                            // name equals the witness address exactly.
                            prioritizedVM.setvSanWitness(true);
                        }                        

                        logger.info("getPrioritizationVMs() - added VM: {}", vmName);
                        vmList.add(prioritizedVM);
                    }
                }
            }

            // Add vApp entries
            List<VirtualApp> vapps = new ArrayList<>();
            // vApps are found across the whole inventory and kept only when clusterUtils.hasParent
            // places them under one of the collected clusters; their entries carry no
            // VirtualMachine and are marked as vApps.
            ManagedEntity[] vAppArray = new InventoryNavigator(serviceInstance.getRootFolder()).searchManagedEntities("VirtualApp");
            for (ManagedEntity vApp : vAppArray) {
                if (vApp instanceof VirtualApp) {
                    vapps.add((VirtualApp)vApp);
                }
            }

            vmList.addAll(vapps.stream()
                    .filter(vApp -> clusterUtils.hasParent(vApp, clusterList))
                    .map(vApp -> {
                        String vAppName = vApp.getName();
                        PrioritizedVM prioritizedVM = new PrioritizedVM();
                        Optional<ClusterComputeResource> clusterContainer = clusterUtils.getClusterForVirtualApp(vApp);
                        Optional<Datacenter> dc = clusterUtils.getDatacenter(vApp);
                        prioritizedVM.setCluster(clusterContainer.isPresent() ? clusterContainer.get().getName() : "");
                        prioritizedVM.setDataCenter(dc.isPresent() ? dc.get().getName() : "");
                        prioritizedVM.setVMName(vAppName);
                        prioritizedVM.setVirtualApp(true);
                        logger.info("getPrioritizationVMs() - added vApp: {}", vAppName);
                        return prioritizedVM;       
                    }).collect(Collectors.toList()));
            

        } catch (RemoteException re) {
            logger.error("getPrioritizationVMs() - RemoteException: ", re);
            // A remote failure drops any partial results and returns null; any other exception is
            // logged and rethrown.
            vmList = null;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }

        if (vmList != null && !vmList.isEmpty()) {
            // sort(null) uses natural ordering, so PrioritizedVM must implement Comparable, and
            // its compareTo fixes the order.
            vmList.sort(null);
        }

        logger.debug("getPrioritizationVMs() - end");
        return vmList;
    }

   /**
     * Retrieve VM which PCNS is installed on, using the vCenter connection
     * @return
     */
    public VirtualMachine getVirtualMachineOnWhichPCNSInstalled() {
    	// The stored vCenter connection may be null, in which case the overload returns null at
    	// its first check.
    	return getVirtualMachineOnWhichPCNSInstalled( vmwareConnection.getVCenterConnection());
    }


    public VirtualMachine getVirtualMachineOnWhichPCNSInstalled(ServiceInstance serviceInstance) {
        VirtualMachine result = null;
        String vMAAddress = null;

        logger.debug("getVirtualMachineOnWhichPCNSInstalled() - start");

        // Covers a null instance as well as a vCenter that is shutting down.
        if (isVCSAShuttingDown(serviceInstance)) {
            return null;
        }

        Boolean isIPv6 = false;
        try {
        	// The configured local address is tried first; read failures are only logged and leave
        	// the address null, so the current host address is used below.
        	vMAAddress = configurationManager.getString("Networking", "localHostAddress");

        	String ipVersion = configurationManager.getString("Networking", "NetworkConfig");
        	// In IPv6 mode any zone suffix after % is cut off and the address is compressed before
        	// searching; for example, a configured value ending in %eth0 loses that suffix first.
        	if(ipVersion.equalsIgnoreCase("IPV6")) {
                logger.debug("getVirtualMachineOnWhichPCNSInstalled() - IPV6 is true, vMA IP: {}", vMAAddress);
                isIPv6 = true;
               
                if (StringUtils.contains(vMAAddress, "%")) {
                    vMAAddress = StringUtils.substringBefore(vMAAddress, "%");
                }
                vMAAddress = virtualConfigurationManager.getCompressedAddress(vMAAddress);
              }
        } catch (ConversionException pe) {
            logger.error("getVirtualMachineOnWhichPCNSInstalled() - ConversionException: ", pe);
        } catch (Exception ex) {
           logger.error("getVirtualMachineOnWhichPCNSInstalled() - Exception: ", ex);
        }
       
        try {
        	// isIPv6 chooses which address family to take from the current host; it stays false
        	// when the configuration could not be read.
        	if (StringUtils.isBlank(vMAAddress)) {
        		vMAAddress = IPUtils.getCurrentAddress(isIPv6);
        	}
        	// Lookup order: guest IP, guest DNS name, then the IP the address resolves to; each
        	// step returns null on a miss.
        	VirtualMachine vmByIP = getVirtualMachineByIp(serviceInstance, vMAAddress);
        	if (vmByIP == null) {
        		vmByIP = getVirtualMachineByDnsName(serviceInstance, vMAAddress);
        	}
        	if (vmByIP == null) {
        		vmByIP = getVirtualMachineByHostname(serviceInstance, vMAAddress);
        	}
        
        	// Falls back to the VM name cached by an earlier successful lookup, so the PCNS VM can
        	// still be found when no address search matches it.
        	if (vmByIP == null) {
        		// Find VM by name if we can't find it by IP
        		String pcnsVMName = virtualConfigurationManager.getPCNSVmName(); // check for cached PCNS VM
        		if (StringUtils.isNotBlank(pcnsVMName)) {
        			result = virtualMachineUtils.getVirtualMachineFromVMName(serviceInstance, pcnsVMName);
        		}
        	} else {
        		result = vmByIP;

        		// Save PCNS VM for later reference
        		virtualConfigurationManager.setPCNSVmName(result.getName());
        	}
        }catch(Exception e) {
            logger.error("getVirtualMachineOnWhichPCNSInstalled() - Exception: " + e);
        }
      
        logger.debug("getVirtualMachineOnWhichPCNSInstalled() - end");
        return result;
    }

    /**
     * Retrieve the VM by hostname
     * @param serviceInstance
     * @param ip
     * @return
     */
    public VirtualMachine getVirtualMachineByHostname(@NonNull ServiceInstance serviceInstance, @NonNull String ip) {
    	// Lombok rejects null arguments; a blank name returns null.
    	if (StringUtils.isBlank(ip)) {
    		logger.warn("getVirtualMachineByHostname() - Can't look up a blank hostname...");
    		return null;
    	}

    	VirtualMachine vm = null;

    	InetAddress inetAddress;
    	try {
    		// Resolves the name on this machine and searches VMs by the resulting address, so it
    		// finds a VM whose guest IP matches what the local resolver returns.
    		inetAddress = InetAddress.getByName(ip);
    		logger.debug("getVirtualMachineByHostname() - Find VM by hostname: {}", inetAddress);
    		vm = (VirtualMachine) serviceInstance.getSearchIndex().findByIp(null, inetAddress.getHostAddress(), true);
    		logger.debug("getVirtualMachineByHostname() - Found VM by hostname: {}", vm != null);
    	} catch (UnknownHostException | RemoteException e) {
    		logger.error("getVirtualMachineByHostname() - Exception: {}", e);
    	}

    	return vm;
    }
    
    public VirtualMachine getVirtualMachineByDnsName(@NonNull ServiceInstance serviceInstance, @NonNull String dnsName) {
        if (StringUtils.isBlank(dnsName)) {
            logger.warn("getVirtualMachineByDnsName() - Can't look up a blank DNS name...");
            return null;
        }

        VirtualMachine vm = null;

        try {
            logger.debug("getVirtualMachineByDnsName() - Find VM by DNS Name: {}", dnsName);
            // Searches virtual machines only (true) in all datacenters (null) by guest DNS name.
            vm = (VirtualMachine) serviceInstance.getSearchIndex().findByDnsName(null, dnsName, true);
            logger.debug("getVirtualMachineByDnsName() - Found VM by DNS Name: {}", vm != null);
        } catch (RemoteException e) {
            logger.error("getVirtualMachineByDnsName() - Exception: {}", e);
        }

        return vm;
    }

    /**
     * Uses the stored vCenter connection; if that is null, Lombok's check on the overload's
     * serviceInstance parameter throws NullPointerException.
     */
    public VirtualMachine getVirtualMachineByDnsName(@NonNull  String dnsName) {
        return getVirtualMachineByDnsName(this.vmwareConnection.getVCenterConnection(), dnsName);
    }

    /**
     * Retrieve the VM by IP
     * @param serviceInstance
     * @param ip
     * @return
     */
    public VirtualMachine getVirtualMachineByIp(@NonNull ServiceInstance serviceInstance, @NonNull String ip) {
    	if (StringUtils.isBlank(ip)) {
    		logger.warn("getVirtualMachineByIp() - Can't look up a blank IP...");
    		return null;
    	}

    	VirtualMachine vm = null;

    	try {
    		logger.debug("getVirtualMachineByIp() - Find VM for IP: {}", ip);
    		// The cast holds because the search is limited to virtual machines.
    		vm = (VirtualMachine) serviceInstance.getSearchIndex().findByIp(null, ip, true);
    		logger.debug("getVirtualMachineByIp() - Found VM by IP: {}", vm != null);
    	} catch (RemoteException e) {
    		logger.error("getVirtualMachineByIp() - Exception: {}", e);
    	}

    	return vm;
    }

    /**
     * Uses the stored vCenter connection; a null connection is rejected by Lombok's check in the
     * overload.
     */
    public VirtualMachine getVirtualMachineByIp(@NonNull String ip) {
        return getVirtualMachineByIp(this.vmwareConnection.getVCenterConnection(), ip);
    }
    
    /**
     * Retrieve IP of vSAN Witness Host
     * @return String
     */
    private String getWitnessHostIp() {
    	logger.debug("getWitnessHostIp() - start");

    	// vsanUtils picks the witness entry for the current mode, advanced or not, and the
    	// overload turns a name into an address that answers.
    	String witnessHostIp = vsanUtils.getWitnessHost(advancedSetupHelper.isAdvancedShutdownMode());
    	return getWitnessHostIp(witnessHostIp);
    }
    
    /**
     * Retrieve IP of vSAN Witness Host
	 *
	 * @param witnessHostIpOrName
     * @return String
     */
	public String getWitnessHostIp(String witnessHostIpOrName) {
		logger.debug("getWitnessHostIp() - start, vSAN Witness host: {}", witnessHostIpOrName);

		// Values that already are IP addresses, and null, are returned unchanged; only a name
		// triggers a host lookup.
		if (null != witnessHostIpOrName
				&& !IPUtils.isValidIPAddress(witnessHostIpOrName)) {

			logger.debug(
					"getWitnessHostIp() - start, vSAN Witness host: {}",
					witnessHostIpOrName);

			// Try to get the information about witness host through vCenter and
			// ESXi connection
			HostSystem witnessHostSystem = getHostSystem(witnessHostIpOrName);
			// When the host cannot be found or no answering address is learned, the original name
			// is returned, so callers may get either an IP or a name.
			if (witnessHostSystem != null) {
				String witnessHostIp = getESXiHostIPAddress(witnessHostSystem);
				if (StringUtils.isNotEmpty(witnessHostIp)) {
					logger.info("getWitnessHostIp() - vSAN Witness host IP: {}",
							witnessHostIp);
					witnessHostIpOrName = witnessHostIp;

				}
			}
		} // end of if

		logger.debug("getWitnessHostIp() - end, result: {}",
				witnessHostIpOrName);
		return witnessHostIpOrName;


    }

	/**
	 * Validate VM
	 * 
	 * @param vm
	 * @return
	 */
	private boolean isValidPriorityVM(VirtualMachine vm) {
		logger.debug("isValidPriorityVM() - start");

		boolean result = false;
		if (vm == null){
			logger.info("isValidPriorityVM() - invalid VM");
			return result;
		}
		
		// Exclude vApps from VMs
		final VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
		ManagedEntity parent = vm.getParentVApp();

		// A VM passes only when it is not a template and the object returned for its parent vApp
		// carries no managed-object reference; a missing config or parent object rejects it.
		if (vmConfigInfo != null && parent != null) {
			result = (!vmConfigInfo.isTemplate()) && (parent.getMOR() == null);
		} else {
			logger.info("isValidPriorityVM() - invalid Config or parent");
			return result;
		}


		logger.info("isValidPriorityVM({}) - end, result: {}", vm, result);

		return result;
	}   

    private boolean isVMIpAddressMatch(VirtualMachine iVM, String iVMIPAddress) {

        // Matches when the guest's primary IP or guest host name equals the given string exactly,
        // case-sensitive; a null guest, VM or string gives false.
        if (iVMIPAddress != null && iVM != null) {
            boolean isMatch = false;
            GuestInfo guestInfo = iVM.getGuest();
            if (guestInfo != null) {
                String tempVMIP = guestInfo.getIpAddress();
                String tempHostName = guestInfo.getHostName();
                logger.debug("isVMIpAddressMatch() - VM guest retrieved, IP: {}, hostname: {}, comparing with given IP address {}", tempVMIP, tempHostName, iVMIPAddress);
                if ((tempVMIP != null && tempVMIP.equals(iVMIPAddress)) || (tempHostName != null && tempHostName.equals(iVMIPAddress))) {
                	logger.debug("isVMIpAddressMatch() - found VM: {}", iVMIPAddress);
					isMatch = true;
                }
            }
            return isMatch;
        } else {
            logger.debug("isVMIpAddressMatch() - at least one parameter is null, VM: {}, VM IP: {}", iVM, iVMIPAddress);
            return false;
        }
    }
    
    /**
     * Retrieve vCSA VM
     * @return
     */
    public VirtualMachine getVCSAVM() {
    	logger.debug("getVCSAVM() - start");
        ServiceInstance serviceInstance = null;
        // Behaves like the no-argument getVCenterServerVM: the vCenter connection is used only
        // after a successful connection.
        if (vmwareConnection.isvCenterServerConnectionSuccessful()) {
            serviceInstance = vmwareConnection.getVCenterConnection();
        }
        return getVCenterServerVM(serviceInstance);
    }
    
    /**
     * Set the default VCSA shutdown duration (240 seconds) if the mapped hosts contain the vCSA host
     * (directly or as a vSAN host) and no duration is configured yet. If the mapped hosts are null,
     * the vCSA host is unknown or not part of the mapped hosts, the VCSA shutdown duration is cleared.
     * @param mappedHosts
     */
    public void saveDefaultVCSAShutdownDuration(List<String> mappedHosts) {

        logger.debug("saveDefaultVCSAShutdownDuration() - start");
        
        // An existing VCSA shutdown duration is kept as it is
        ConfigurationManager configurationManager = ServiceManager.getInstance().getConfigurationManager();
        // The local configurationManager comes from ServiceManager and shadows the injected field,
        // so the property is written to that instance.
        if (mappedHosts == null) {
            configurationManager.clearProperty("HostConfigSettings", "VCSA_shutdown_duration");
            logger.info("saveDefaultVCSAShutdownDuration() - mappedHosts is null, clearing VCSA_SHUTDOWN_DURATION");
        } else {
            // getVCSAHost finds the vCSA VM through vCenter, so without a vCenter connection the
            // duration is cleared.
            String vcsaHost = getVCSAHost();

            if (vcsaHost == null) {
                configurationManager.clearProperty("HostConfigSettings", "VCSA_shutdown_duration");
                logger.info("saveDefaultVCSAShutdownDuration() - VCSAHost is null, clearing VCSA_SHUTDOWN_DURATION");
                
            } else {
                // Exact list match first, then VsanUtils.isVsanHostFoundInList for the same host.
                boolean manageVCSAHost = mappedHosts.contains(vcsaHost);
                if (!manageVCSAHost) {
                    manageVCSAHost = VsanUtils.isVsanHostFoundInList(mappedHosts, vcsaHost);
                }

                if (manageVCSAHost) {
                    logger.info("saveDefaultVCSAShutdownDuration() - found vCSA host");
                    if (!configurationManager.containsKey("HostConfigSettings", "VCSA_shutdown_duration")) {   
                        configurationManager.setProperty("HostConfigSettings", "VCSA_shutdown_duration", 240); 
                    }                    
                } else {
                    configurationManager.clearProperty("HostConfigSettings", "VCSA_shutdown_duration"); 
                }
            }
        }
        
        logger.debug("saveDefaultVCSAShutdownDuration() - end");        
    }
    
    public boolean isVCSAVMInPrioritizationGroup() {
    	logger.trace("isVCSAVMInPrioritizationGroup() - start");
        // With prioritization disabled the method returns before any vCenter lookup.
        if (!vmPrioritizationUtils.isVMPrioritizationEnabled()) {
        	return false;
        }
        VirtualMachine vcsaVM = getVCenterServerVM();
        // Membership is by VM name; any non-null entry from the prioritized list counts.
        if (vcsaVM != null && vmPrioritizationUtils.checkIfVMExistsInPrioritizedVMList(vcsaVM.getName()) != null) {
        	return true;
        }
        
        logger.trace("isVCSAVMInPrioritizationGroup() - end, result: false");
        return false;
    }

    /**
     * Retrieve host where PCNS is installed
     * @param serviceInstance
     * @return
     */
    @SuppressWarnings("deprecation")
	public HostSystem getHostSystemOnWhichPCNSInstalled(ServiceInstance serviceInstance) {
        logger.debug("getHostSystemOnWhichPCNSInstalled() - start");
        HostSystem result = null;
        if (serviceInstance != null) {
        	// Try to get the pcns host via PCNS VM
        	VirtualMachine vm = getVirtualMachineOnWhichPCNSInstalled(serviceInstance);
        	// The preferred path finds the PCNS VM, takes its host from the VM's runtime and
        	// caches that host's name. The fallback looks up the cached name through
        	// getHostSystem, which may use a direct ESXi connection.
        	if (vm == null) {
				// If we lose the PCNS VM, still try to use the cached PCNS host details
				logger.debug("getHostSystemOnWhichPCNSInstalled() - Unable to find PCNS on host/cluster...");
				String hostDetails = virtualConfigurationManager.getPCNSHostIp();
				if (StringUtils.isNotBlank(hostDetails)) {
					logger.debug("getHostSystemOnWhichPCNSInstalled() - Using cached PCNS host details from INI: {}", hostDetails);
					result = getHostSystem(hostDetails);
				} else {
					logger.debug("getHostSystemOnWhichPCNSInstalled() - Cached PCNS Host details not available.");
				}
            } else {
                HostSystem actualHostSystem = getHostOfVirtualMachine(vm, serviceInstance);
                if(actualHostSystem != null) {
                    String hostSystemName = actualHostSystem.getName();
                    logger.debug("getHostSystemOnWhichPCNSInstalled() - Setting cached value for PCNS Host: {}", hostSystemName);
                    virtualConfigurationManager.setPCNSHostIp(hostSystemName);
                }
				// Built from the VM's runtime host reference on this instance's connection,
				// whether or not the host name was cached.
				result = new HostSystem(serviceInstance.getServerConnection(), vm.getRuntime().getHost());
			}
		}

		logger.debug("getHostSystemOnWhichPCNSInstalled() - end, PCNS host system found: {}", result != null);
		return result;
    }
    
    /**
     * Retrieve Host where PCNS is Installed
     * @return
     */
    public String getPCNSHost() {
        String result = null;
        
        logger.debug("getPCNSHost() - start");
        // Returns the name of the host running PCNS, or null when there is no vCenter connection
        // or neither the VM nor a cached host is found.
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        
        if (serviceInstance != null) {
        	HostSystem pcnsHostSystem = this.getHostSystemOnWhichPCNSInstalled(serviceInstance);
        	if (pcnsHostSystem != null) {
        		result = pcnsHostSystem.getName();
        	}
        }

        logger.info("getPCNSHost() - end, result: {}", result);
        
        return result;
    }
    
    /**
     * Get the hosts of the cluster PCNS is installed in, with the PCNS host last
     * @return
     */
    public List<String> getPCNSClusterHosts() {
        logger.debug("getPCNSClusterHosts() - start");
        // Always returns a list, which is empty when there is no vCenter connection, the PCNS host
        // is unknown, or that host is not in a cluster.
        List<String> hostList = new ArrayList<String>();
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        
        if (serviceInstance == null) {
            logger.debug("getPCNSClusterHosts() - end");
            return hostList;
        }
        
        HostSystem pcnsHostSystem = getHostSystemOnWhichPCNSInstalled(serviceInstance);
        if (pcnsHostSystem != null) {
            ManagedEntity managedEntity = pcnsHostSystem.getParent();
            
            // Skips any folders between the host and its compute resource.
            while (managedEntity instanceof Folder) {
                managedEntity = managedEntity.getParent();
            }
            
            if (managedEntity instanceof ClusterComputeResource) {
                ClusterComputeResource clusterComputeResource = (ClusterComputeResource) managedEntity;
                
                try{
                    // Every HostSystem under the cluster except the PCNS host is added in
                    // navigator order, then the PCNS host is added last. If the search or a name
                    // read fails, the list is returned as built so far, without the PCNS host.
                    ManagedEntity[] hostEntities = new InventoryNavigator(clusterComputeResource).searchManagedEntities(HostSystem.class.getSimpleName());
                    
                    for (ManagedEntity hos : hostEntities) {
                        if (hos instanceof HostSystem) {
                            if (!hos.getName().equals(pcnsHostSystem.getName())) {
                                hostList.add(hos.getName());
                            }
                        }
                    }
                    
                    hostList.add(pcnsHostSystem.getName());
                } catch (java.rmi.RemoteException re) {
                    logger.error("getPCNSClusterHosts() - RemoteException: " + re);
                } catch (Exception ex) {
                    logger.error("getPCNSClusterHosts() - Exception: " + ex);
                }
            }
        }
            
        logger.debug("getPCNSClusterHosts() - end");
        return hostList;
    }

    /**
     * Retrieve host IP using hostName
     * 
     * @param si
     * @param host
     * @return
     */
    public String getIPAddressFromHostname(ServiceInstance si, String host) {
        String result = null;
        logger.debug("getIPAddressFromHostname() - start, host: {}", host);

        try {
            // Returns null for a null instance or a vCenter that is shutting down.
            if (isVCSAShuttingDown(si)) {
                return null;
            }
            if(si != null) {
                // false limits the DNS-name search to hosts; the address then comes from
                // getESXiHostIPAddress, which probes the host, so the result is an address this
                // machine could reach.
                ManagedEntity hostManagedEntity = si.getSearchIndex().findByDnsName(null, host, false);
                if (hostManagedEntity != null && hostManagedEntity instanceof HostSystem) {
                    HostSystem hostSystem = (HostSystem) hostManagedEntity;
                    result = getESXiHostIPAddress(hostSystem);
                    
                }
            }
            
        } catch (java.rmi.RemoteException re) {
            logger.error("getIPAddressFromHostname() - RemoteException: {}",  re);
        }
        logger.debug("getIPAddressFromHostname() - end: Host: {}, IP: {}", host, result);

        return result;
    }

    /**
     * Retrieve IP using HostSystem Name, query done directly against the ESXi host
     * @param hostSystem
     * @return
     */
    public String getESXiHostIPAddress(HostSystem hostSystem) {
        String esxHostIP = null;
        logger.debug("getESXiHostIPAddress() - start");
        
        if (hostSystem != null) {            
            String hostName = hostSystem.getName();
            logger.debug("getESXiHostIPAddress() - for host {}", hostName);           
            
            // First candidate is the address virtualConfigurationManager maps the host name to.
            String hostNameIP = virtualConfigurationManager.getIPFromHostName(hostName);
            
            // Check connection through  target host with ip mapping
            ServiceInstance esxConnection = null;
            boolean loginFailed = false;
            try {
                // A successful connection and a login failure both show that an ESXi host answers
                // at that address, so either one accepts it.
                esxConnection = vmwareConnection.getESXiHostInstance(hostNameIP, false, true);
            } catch (HostLoginException hle) {
                loginFailed= true;
            }
            if (esxConnection != null) {
                logger.debug("getESXiHostIPAddress() - connected to IP Address: {}, associated with HostSystem.name: {}", hostNameIP, hostName);
                esxHostIP = hostNameIP;
            } else if (loginFailed) {
                logger.debug("getESXiHostIPAddress() - Host Connection returned a login failed.  This means {} it is the correct IP Address, associated with HostSystem.name: {}", hostNameIP, hostName);
                esxHostIP = hostNameIP;
            } 
            else {
                logger.info("getESXiHostIPAddress() - unable to connect to IP Address: {}, associated with HostSystem.name: {}, checking all NICs associated with host in parallel", hostNameIP, hostName);
                //If a connection cannot be established by checking hosts entry then check for IPv4 and IPv6 ip using  HostVirtualNicConfig obect
                List<String> esxHostIPAddresses = getESXiHostIPAddresses(hostSystem);
                // Otherwise every host virtual NIC address is collected and probed in parallel;
                // null comes back when none answers.
                esxHostIP = findAccessibleESXIp(esxHostIPAddresses);
                logger.debug("getESXiHostIPAddress() - found accessable ESX at {}", esxHostIP);
            }
        } else {
            logger.debug("getESXiHostIPAddress() - hostSystem is null");
        }
        logger.debug("getESXiHostIPAddress() - end, result: {}", esxHostIP);
        return esxHostIP;
    }

    private String findAccessibleESXIp(List<String> esxHostIPAddresses) {
        String esxIp = null;

        // A separate pool of 10 threads: a parallel stream started from a task inside a
        // ForkJoinPool runs in that pool, so up to 10 connection attempts overlap without using
        // the common pool.
        ForkJoinPool forkJoinPool = new ForkJoinPool(10);
        try {
            // findAny returns whichever answering address the stream settles on, not necessarily
            // the first in the list; an empty list gives null.
            Optional<String> accessibleIp = forkJoinPool.submit(() ->   esxHostIPAddresses.stream().parallel().filter(ip -> {
                logger.debug("findAccessableESXIp() - attempting to connect to: {}", ip);
                boolean reachable = false;
                try {
                    reachable = vmwareConnection.getESXiHostInstance(ip, false, true) != null;
                }
                catch (HostLoginException loginException) {
                    logger.debug("findAccessableESXIp() - Host Connection returned a login failed. IP {} is accessable", ip);
                    reachable = true;
                }
                return reachable;
            }).findAny()).get();

            if (accessibleIp.isPresent()) {
                logger.debug("findAccessableESXIp() - found IP: {}", accessibleIp);
                esxIp = accessibleIp.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            logger.debug("findAccessableESXIp () Exception", e);
            Thread.currentThread().interrupt();
        } finally {
            forkJoinPool.shutdown(); //always remember to shutdown the pool
        }

        return esxIp;
    }

    /**
     * Will retrieve all Ip address for a host by querying vnic NetworkConfig
     * @param hostSystem
     * @return
     */
    public List<String> getESXiHostIPAddresses(HostSystem hostSystem) {
        List<String> esxHostIPAddresses = new ArrayList<>();
        logger.debug("getESXiHostIPAddressess() - start");
        try {
            // For each virtual NIC with an IP spec, its IPv4 address is added, followed by its
            // IPv6 addresses when an IPv6 config exists, so the list keeps NIC order.
            if ((hostSystem != null) && (hostSystem.getHostNetworkSystem() != null)) {
                HostNetworkConfig networkConfig = hostSystem.getHostNetworkSystem().getNetworkConfig();  
                HostVirtualNicConfig [] hvcs = null;
                if (networkConfig != null) {
                    hvcs = networkConfig.getVnic(); 
                }
                if (hvcs != null) {
                    logger.debug("getESXiHostIPAddressess() - hvcs not null");
                    for (HostVirtualNicConfig hvc : hvcs) {
                        if (hvc != null && hvc.getSpec() != null && hvc.getSpec().getIp() != null) {
                            esxHostIPAddresses.add(hvc.getSpec().getIp().getIpAddress());
                            logger.info("getESXiHostIPAddressess() - added IP address: {}", hvc.getSpec().getIp().getIpAddress());

                            //Now if the host is IPv6 enabled add ipv6 addresses also to  the esxHostIPAddresses list.
                            if (hvc.getSpec().getIp().getIpV6Config() != null) {
                                HostIpConfigIpV6Address[] iPV6Addresses = hvc.getSpec().getIp().getIpV6Config().getIpV6Address();      
                                if(iPV6Addresses != null && iPV6Addresses.length > 0) {
                                    for(HostIpConfigIpV6Address address : iPV6Addresses) {
                                        esxHostIPAddresses.add(address.getIpAddress());
                                        logger.info("getESXiHostIPAddressess() - added IPV6 address: {}",address.getIpAddress());
                                    }
                                }
                            }
                        }
                    }
                    if (hvcs.length > 1) {
                        logger.info("getESXiHostIPAddressess() - multiple NICs: {} detected in host: {}", esxHostIPAddresses, hostSystem.getName());
                    }
                }
            }                                   
        } catch (Exception e) {
            // Any failure returns the addresses gathered so far.
            logger.error("getESXiHostIPAddressess() - Exception: {}", e.getLocalizedMessage());
        }
        logger.debug("getESXiHostIPAddressess() - end, result: {}", esxHostIPAddresses);
        return esxHostIPAddresses;   
    }



	/**
     * Determine if given IP address corresponds to a HostSystem IP address
     * @param ipAddress
     * @param hostSystem
     * @return
     */
	public boolean isESXiHostIPAddress(String ipAddress, HostSystem hostSystem) {
		logger.debug("isESXiHostIPAddress() - start, IP: {}", ipAddress);

		// Only a valid IP address can match, so a host name returns false without contacting the
		// host. Otherwise the host's answering address is compared ignoring case, so IPv6 hex
		// digits may differ in case.
		if (IPUtils.isValidIPAddress(ipAddress)) {
			String esxHostIPAddress = getESXiHostIPAddress(hostSystem);
			if (ipAddress.equalsIgnoreCase(esxHostIPAddress)) {
				//The host system ip address matches, return true
				return true;
			}
		} 
		
		return false;		
	}
    
    public String getESXIConnStr(ServiceInstance serviceInstance, String host) {
        String connStr = null;
        logger.debug("getESXIConnStr() - start");
        // vCenter is asked for the host's address only when a connection exists and the value is a
        // name this machine cannot resolve. In every other case, or when vCenter has no answer,
        // the input is returned. Example: a name known to vCenter but not to local DNS becomes the
        // address vCenter lists for it.
        if ((serviceInstance != null) && (!IPUtils.isValidIPAddress(host)) && (!virtualConfigurationManager.isHostnameResolvable(host))) {
            connStr = getIPAddressFromHostname(serviceInstance, host);
        } 
        
        if (StringUtils.isBlank(connStr)) {
            connStr = host;
        }
        logger.debug("getESXIConnStr() - end, result: {}", connStr);
        return connStr;
    }
    
    /**
     * Retrieve HostSysem using hostName
     * @param serviceInstance
     * @param hostName
     * @return
     */
    public HostSystem getHostUsingIPOrDNSName(ServiceInstance serviceInstance, String hostName) {
        ManagedEntity managedEntity = null;
        HostSystem result = null;
        logger.debug("getHostUsingIPOrDNSName() - start");
        
        try {
            // Also returns null for a null instance, because isVCSAShuttingDown treats that as
            // shutting down.
            if (isVCSAShuttingDown(serviceInstance)) {
                return null;
            }
            
            if (serviceInstance == null) {
                logger.info("getHostUsingIPOrDNSName() - serviceInstance is null");
                return null;
            } else {
                logger.debug("getHostUsingIPOrDNSName() - host IP: {}", hostName);
                // Search order: by IP; then, for an IPv6 literal (more than one colon) on a
                // connection reporting HostAgent, the connection's own inventory; then by DNS
                // name; then the inventory search again on any HostAgent connection. Both index
                // searches pass false, so only hosts match.
                managedEntity = serviceInstance.getSearchIndex().findByIp(null, hostName, false);

                if (managedEntity != null) {
                    logger.debug("getHostUsingIPOrDNSName() - managedEntity with IP: {}",  managedEntity.getName());
                }
                // For an IPv6 host connected directly, try the HostSystem of the ESXi connection
                if (managedEntity == null && StringUtils.countMatches(hostName, ":") > 1 && 
                          "HostAgent".equalsIgnoreCase(serviceInstance.getAboutInfo().getApiType())) {

                    //Get the HostSystem from ESXi host connection for IPV6 host system
                    managedEntity = getHostSystemFromESXiConnection(serviceInstance, hostName);

                    if (managedEntity != null) {
                        logger.debug("getHostUsingIPOrDNSName() - managedEntity with ESXi connection (for IPv6 host): {}",  managedEntity.getName());                    
                    }
                }

                if (managedEntity == null) {
                    managedEntity = serviceInstance.getSearchIndex().findByDnsName(null, hostName, false);
                
                    if (managedEntity != null) {
                        logger.debug("getHostUsingIPOrDNSName() - managedEntity with DNS Name: {}",  managedEntity.getName());
                    }
                }
                
                // Last attempt, made only on connections whose apiType is HostAgent.
                if (managedEntity == null && "HostAgent".equalsIgnoreCase(serviceInstance.getAboutInfo().getApiType())) {
                    
                    //Get the HostSystem from ESXi host connection
                    managedEntity = getHostSystemFromESXiConnection(serviceInstance, hostName);
                    
                    if (managedEntity != null) {
                        logger.debug("getHostUsingIPOrDNSName() - managedEntity with ESXi connection: {}",  managedEntity.getName());                    
                    }
                }
                
                // Guards the cast; an entity of another type leaves null.
                if (managedEntity != null && managedEntity instanceof HostSystem) {
                    result = (HostSystem) managedEntity;
                }
                if (null != result) {
                    logger.debug("getHostUsingIPOrDNSName() - hostSystem received: {}", result.getName());
                }
            }
            
        } catch (Exception ex) {
            logger.error("getHostUsingIPOrDNSName() - Exception: " + ex);
        }
        logger.debug("getHostUsingIPOrDNSName() - end");
        
        return result;
    }
    

    private ManagedEntity getHostSystemFromESXiConnection(@NonNull ServiceInstance serviceInstance, 
            @NonNull String hostName) {
        Optional<ManagedEntity> optionalHostManagedEntity = Optional.ofNullable(null);
        ManagedEntity[] hostEntities = null;
        
        logger.debug("getHostSystemFromESXiConnection() - start");
        try {
            InventoryNavigator inventoryNavigator = getInventoryNavigator(serviceInstance);
            // Lists every HostSystem reachable from the connection's root folder and returns one
            // whose name equals hostName ignoring case; when
            // virtualConfigurationManager.isHyperflex() is true, any HostSystem is accepted.
            hostEntities = inventoryNavigator.searchManagedEntities(HostSystem.class.getSimpleName());
            if (ArrayUtils.isEmpty(hostEntities)) {
                logger.debug("getHostSystemFromESXiConnection() - failed to find any host system entries for host: {}", hostName);
            } else { 
                //Check the returned host exists with same as target host
                optionalHostManagedEntity = Stream.of(hostEntities)
                        .filter(ps -> ps instanceof HostSystem)
                            .filter(ps -> virtualConfigurationManager.isHyperflex() || StringUtils.equalsIgnoreCase(ps.getName(), hostName))
                                    .findAny();
                /*
                 * If target host is Hyperflex-Stretched, then the HostSystem 
                 * name will be IP address and not equal to targetHost name.
                 */
            }
            
        } catch (java.rmi.RemoteException re) {
            logger.error("getHostSystemFromESXiConnection() - RemoteException: ", re);
        }
        logger.debug("getHostSystemFromESXiConnection() - end, hostsystem found: {}", optionalHostManagedEntity != null);
        return optionalHostManagedEntity.orElse(null);
    }

	/**
	 * Creates a new navigator rooted at the instance's root folder on each call; a null instance
	 * throws NullPointerException.
	 */
	public InventoryNavigator getInventoryNavigator(ServiceInstance serviceInstance) {
		return new InventoryNavigator(serviceInstance.getRootFolder());
	}
    
    public boolean checkHostHAStateAvailable(String host) {
        logger.debug("checkHostHAStateAvailable() - start, host: {}", host);
        boolean result = false;
        HostSystem hostSystem = null;
        
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        // Uses vCenter when a connection exists; otherwise getHostSystem, which then tries a
        // direct ESXi connection.
        if (serviceInstance != null) {
            hostSystem = getHostUsingIPOrDNSName(serviceInstance, host);
            
        } else {
            hostSystem = getHostSystem(host);
            logger.debug("checkHostHAStateAvailable() - retrieving hostSystem from ESXi host instance");
        }
        
        try {
            if (hostSystem != null && hostSystem.getRuntime() != null) {
                HostRuntimeInfo hostRuntimeInfo = hostSystem.getRuntime();
                logger.debug("checkHostHAStateAvailable() - hostSystem & runtime not null");
                // Only a powered-on, connected host can pass; every other state returns false.
                if (hostRuntimeInfo.getPowerState() == HostSystemPowerState.poweredOn) {
                    if (hostRuntimeInfo.getConnectionState() == HostSystemConnectionState.connected) {

                        ClusterDasFdmHostState hostState = hostRuntimeInfo.getDasHostState();

                        // A standalone host has no cluster HA state to read, so it passes even
                        // without a DAS state.
                        if (!isHostPartOfCluster(hostSystem)) {
                            logger.info("checkHostHAStateAvailable() - standalone host detected (ESXi Host connection): {}", hostSystem.getName());

                            if (hostState == null) {
                                logger.info("checkHostHAStateAvailable() - hostSystem.getRuntime().geDasHostState() returns null; cannot determine HA State");
                            }
                            result = true;
                        } else {                            
                            // A clustered host with no DAS state is also let through.
                            if (hostState != null) {
                                 logger.debug("checkHostHAStateAvailable() - ClusterDasFdmHostState.getState(): {} for host: {}", hostState.getState(), hostSystem.getName());

                                 // An unknown state string makes valueOf throw
                                 // IllegalArgumentException, caught below as a RuntimeException,
                                 // so the result is false.
                                 ClusterDasFdmAvailabilityState stateEnumValue = ClusterDasFdmAvailabilityState.valueOf(hostState.getState());

                                switch (stateEnumValue) {
                                    // Only master and connectedToMaster count as available; other
                                    // states, such as election or networkIsolated, fall to default
                                    // and give false.
                                    case master:
                                    case connectedToMaster:
                                        result = true;
                                        break;
                                    // These agent states start reconfigureHostForDAS on a separate
                                    // single-thread executor and return false at once; the task's
                                    // outcome is only logged, so a later call may find the host
                                    // available.
                                    case fdmUnreachable:
                                    case uninitialized:
                                    case initializationError:
                                    case uninitializationError:
                                        ExecutorService executor = Executors.newFixedThreadPool(1);
                                        final HostSystem hs = hostSystem;
                                        logger.debug("checkHostHAStateAvailable() - reConfigureHostForDAS task starting in separate thread");
                                        executor.execute(new Runnable() {
                                            public void run() {
                                                String taskResult = null;

                                                try {
                                                    logger.debug("checkHostHAStateAvailable() - reConfigureHostForDAS task starting with waitForTask");
                                                    taskResult = hs.reconfigureHostForDAS().waitForTask();
                                                } catch (RemoteException re) {
                                                    logger.error("checkHostHAStateAvailable() - reConfigureHostForDAS RemoteException: " + re);
                                                } catch (InterruptedException ie) {
                                                    logger.debug("checkHostHAStateAvailable() - reConfigureHostForDAS task interrupted");
                                                }

                                                if (Task.SUCCESS.equals(taskResult)) {
                                                    logger.debug("checkHostHAStateAvailable() - reConfigureHostForDAS task succeeded");
                                                } else {
                                                    logger.info("checkHostHAStateAvailable() - reConfigureHostForDAS task failed; taskResult: {}", taskResult);
                                                }
                                            }
                                         });
                                        // shutdown lets the submitted job finish and then releases
                                        // the thread; falling through to default only breaks.
                                        executor.shutdown();
                                    default:
                                        break;
                                }

                            } else {
                                logger.info("checkHostHAStateAvailable() - hostSystem.getRuntime().geDasHostState() returns null; cannot determine HA State");
                                result = true;
                            }
                        }
                    } else {
                        logger.info("checkHostHAStateAvailable() - host not connected");
                    }
                
                } else {
                    logger.info("checkHostHAStateAvailable() - host not powered on");
                }
            } else {
                logger.info("checkHostHAStateAvailable() - hostSystem or runTime is null");
            }
        } catch (RuntimeException re) {
            logger.error("checkHostHAStateAvailable() - RuntimeException: " + re);
        } catch (Exception ex) {
            logger.error("checkHostHAStateAvailable() - Exception: " + ex);
        }
        
        logger.debug("checkHostHAStateAvailable() - end, return: {}", result);
        return result;
    }
    
    public boolean isHostPartOfCluster(ServiceInstance serviceInstance, String host) {
        logger.debug("isHostPartOfCluster() - start, host: {}", host);
        boolean result = false;
        
        // A null instance or an unknown host gives false.
        if (serviceInstance != null) {
            HostSystem hostSystem = getHostUsingIPOrDNSName( serviceInstance, host);
            
            result = isHostPartOfCluster(hostSystem);
        }
        
        logger.debug("isHostPartOfCluster() - end, result: {}", result);
        return result;
    }
    
    public boolean isHostPartOfCluster(HostSystem hostSystem) {
        logger.debug("isHostPartOfCluster() - start: {}", hostSystem);
        boolean result = false;
        ManagedEntity parent  = null;
        
        if (hostSystem != null){
            try{
                parent = hostSystem.getParent(); 
                // Folders between the host and its compute resource are skipped; a
                // ClusterComputeResource parent means clustered, and any other parent means not.
                while (parent instanceof Folder) {
                    parent = parent.getParent();
                }
                
                if (parent instanceof ClusterComputeResource) {
                    result = true;
                } 
                
                logger.debug("isHostPartOfCluster() - HostSystem parent type is: {}", parent.getClass().getCanonicalName());
            } catch (Exception e) {
                logger.debug("isHostPartOfCluster() - Can't determine if HostSystem is part of cluster. Assuming false.  Exception: {}", e);
            } 
        }
        
        logger.debug("isHostPartOfCluster() - end, result: {}", result);
        return result;
    }
    
    public boolean isVAppDetectedInCluster(ServiceInstance serviceInstance, String host) {
        boolean result = false;
        
        logger.debug("isVAppDetectedInCluster() - start, host: {}", host);

        try {
            HostSystem hostSystem = getHostUsingIPOrDNSName( serviceInstance, host);
            if (hostSystem != null) {  
                // Only the host's direct parent is examined, with no folder skipping as in
                // isHostPartOfCluster; the result is true as soon as any VirtualApp exists under
                // that cluster.
                ManagedEntity parent  = hostSystem.getParent();
                if (parent instanceof ClusterComputeResource) {
                    ClusterComputeResource clusterComputeResource = (ClusterComputeResource)parent;
                    InventoryNavigator inventoryNavigator = new InventoryNavigator(clusterComputeResource);
                    ManagedEntity[] vappEntities = inventoryNavigator.searchManagedEntities(VirtualApp.class.getSimpleName());
                    for (ManagedEntity vappEntity : vappEntities) {
                        if (vappEntity instanceof VirtualApp) {
                            result = true;
                            break;
                        }
                    }
                }            
            }
            
        } catch (InvalidProperty | RuntimeFault e) {
            logger.error("isVAppDetectedInCluster() - InvalidProperty | RuntimeFault: " + e);
        } catch (java.rmi.RemoteException re) {
            logger.error("isVAppDetectedInCluster() - RemoteException: " + re);
        }
        
        logger.debug("isAnyVAppDetectedInCluster() - end, result: {}", result);
        return result;
    }
    
    /**
     * Trigger a normal vCenter alarm event for the given target hosts
     * @param targetHostList
     */
    public void triggerNormalVCenterAlarmEvent(LinkedHashSet<String> targetHostList) {
        logger.info("triggerNormalVCenterAlarmEvent() - start");
        if (targetHostList != null && !targetHostList.isEmpty()) {
            ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
            
            // Hosts that cannot be found are skipped, and with no vCenter connection that is every
            // host; the event is raised under the HostSystem name, not the configured string.
            for (String host : targetHostList) {
                HostSystem hostSystem = getHostUsingIPOrDNSName( serviceInstance, host);
                if (hostSystem != null) {
                    CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostSystem.getName(), "normal");
                }
            }
        }
        
        logger.info("triggerNormalVCenterAlarmEvent() - end");
    }
    
    /**
     * Compute the set of suitable critical hosts given the possible targets and applicable options
     * @param hosts
     * @param serviceInstance
     * @return
     */
    public Set<HostSystem> getCustomTargetHostSystemList(List<String> hosts, ServiceInstance serviceInstance) {

        logger.debug("getCustomTargetHostSystemList() - start");
        Set<HostSystem> hostList  = new HashSet<HostSystem>();
                
        if (hosts != null && hosts.size() > 0 ) {
            for (String host : hosts) { 
                HostSystem  hostSystem = null;
                // When the shared vCenter connection is not valid, each host gets its own direct
                // ESXi connection; the check is on vmwareConnection, not on the passed instance,
                // and runs again for every host.
                if (!vmwareConnection.validateServiceInstance()) {
                    serviceInstance = vmwareConnection.getESXiHostInstance(host);
                }
          
                if (serviceInstance != null) {
                    hostSystem = getHostUsingIPOrDNSName( serviceInstance, host);

                    if (hostSystem != null) {
                        // Only hosts that are out of maintenance mode and both powered on and
                        // connected are kept.
                        if (!hostSystem.getRuntime().isInMaintenanceMode() && checkIfHostIsPoweredOn(hostSystem)) {
                            hostList.add(hostSystem);
                        }
                    } else {
                        logger.debug("getCustomTargetHostSystemList() - hostSystem is null for host: {}", host);
                    }
                } else {
                    logger.debug("getCustomTargetHostSystemList() - unable to establish connection to host: {}", host);
                }
            }
        } else {
            // A null or empty input returns null, not an empty set.
            hostList = null;
        }
        logger.info("getCustomTargetHostSystemList() - end {}", hostList);
        
        return hostList;
    }
    
    /**
     * Check if DRS is fully automated
     * @param setupNumber
     * @return true if DRS is fully automated, false if not
     */
    public Boolean isDRSFullyAuto(Integer setupNumber) {
        logger.debug("isDRSFullyAuto() - start, setup: {}", setupNumber);
        
        HostSystem hostSystem = null;
        Set<String> hostList; 
        
        // Checks each host configured for the given setup number and returns true at the first one
        // whose cluster has DRS enabled with fullyAutomated default behaviour; never returns null.
        hostList = virtualConfigurationManager.getConfiguredHosts(setupNumber);
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        for (String host: hostList) {
            logger.debug("isDRSFullyAuto() - host: {}", host);
            hostSystem = getHostUsingIPOrDNSName(serviceInstance, host);
            
            if (hostSystem != null){
                
                ManagedEntity parent = hostSystem.getParent();
                // The first loop skips folders; the second keeps climbing through any other parent
                // until it reaches a cluster or the root.
                while (parent instanceof Folder) {
                  parent = parent.getParent();
                }
                
                while(parent != null && !(parent instanceof ClusterComputeResource))
                {
                    logger.debug("isDRSFullyAuto() - parent is a: {}", parent.getClass().getCanonicalName());
                    parent = parent.getParent();
                }
                
                if (parent instanceof ClusterComputeResource) {
                    ClusterComputeResource clusterComputeResource = (ClusterComputeResource)parent;
                   
                    if (clusterComputeResource.getConfiguration().getDrsConfig().getEnabled()) {
                        String behavior = clusterComputeResource.getConfiguration().getDrsConfig().getDefaultVmBehavior().toString();
                        // The default VM behaviour is compared by enum name ignoring case;
                        // partiallyAutomated and manual move on to the next host.
                        if (DrsBehavior.fullyAutomated.toString().equalsIgnoreCase(behavior)) {
                            logger.info("isDRSFullyAuto() - DRS is fullyAutomated for:{}", setupNumber);
                            return true;
                        } else {
                            logger.debug("isDRSFullyAuto() - DRS is not fullyAutomated, its: {}", behavior);
                        }
                    } else {
                        logger.debug("isDRSFullyAuto() - DRS is not enabled");
                    }
                } else if (parent == null){
                    logger.info("isDRSFullyAuto() - parent is null");
                } else {
                    logger.info("isDRSFullyAuto() - parent is a: {}", parent.getClass().getCanonicalName());
                }
            } else {
                logger.info("isDRSFullyAuto() - no hostSystem found");
            }
        }
        
        logger.debug("isDRSFullyAuto() - end, result: false");
        return false; 
    }
    
    /**
     * Check if any of the given hosts is part of a cluster
     * @param hosts
     * @return
     */
    public boolean isAnyHostPartOfCluster(Collection<String> hosts) {
        logger.debug("isAnyHostPartOfCluster() - start");
        boolean result = false;
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        if (serviceInstance != null) {
            // Stops at the first clustered host; a null connection gives false without looking at
            // any host.
            for (String host : hosts) {
                if (isHostPartOfCluster(serviceInstance, host)) {
                    result = true;
                    break;
                }
            }
        }
        
        logger.info("isAnyHostPartOfCluster() - end, result: {}", result);
        
        return result;
    }

    /**
     * Returns a set of VM hosts which are part of a Cluster
     * @param hosts
     * @return
     */
    public Set<String> getHostsPartOfCluster(Collection<String> hosts) {
        logger.debug("getHostsPartOfCluster() - start");
        // LinkedHashSet keeps the input order and drops duplicate host strings; without a vCenter
        // connection the empty set is returned.
        Set<String> hostsPartOfCluster = new LinkedHashSet<>();
        if (hosts == null || hosts.isEmpty()) {
            logger.debug("getHostsPartOfCluster() - hosts to filter null or empty");
            return hostsPartOfCluster;
        }

        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        if (serviceInstance != null) {
            hostsPartOfCluster = hosts.stream()
                    .filter(host -> isHostPartOfCluster(serviceInstance, host))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        logger.info("getHostsPartOfCluster() - end, result: {}", hostsPartOfCluster);
        return hostsPartOfCluster;
    }

    /**
     * Check if a vApp is detected in the cluster of any of the given hosts
     * @param hosts
     * @return
     */
    public boolean isAnyVAppDetectedInCluster(Collection<String> hosts) {
        boolean result = false;
        logger.debug("isAnyVAppDetectedInCluster() - start");
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        if (serviceInstance != null) {
            // Stops at the first host whose cluster holds a vApp; a null connection gives false.
            for (String host : hosts) {
                if (isVAppDetectedInCluster(serviceInstance, host)) {
                    result = true;
                    break;
                }
            }
        }

        logger.info("isAnyVAppDetectedInCluster() - end, result: {}", result);

        return result;
    }
    
    /**
     * Check for a VM in the given host
     * @param hostSystem
     * @param VM_IP
     * @return
     */
    public VirtualMachine isVMPresentOnHost(HostSystem hostSystem, String VM_IP) {
        logger.debug("isVMPresentOnHost() - start, VM: {}", VM_IP);
        
        VirtualMachine vmToShutdownOnHost = null;
        
        // Returns the first VM on the host whose guest IP or guest host name equals VM_IP exactly,
        // or null; a null host or blank value returns null at once.
        if (hostSystem == null) {
            logger.info("isVMPresentOnHost() - hostSystem is null");
            return null;
        } else if (!(StringUtils.isNotBlank(VM_IP))) {
            logger.info("isVMPresentOnHost() - VM IP: {} is invalid",VM_IP);
            return null;
        } else {
            try {
                VirtualMachine[] vms = hostSystem.getVms();
                for (VirtualMachine vm : vms) {
                    if (isVMIpAddressMatch(vm, VM_IP)) {
                        vmToShutdownOnHost = vm;
                        logger.info("isVMPresentOnHost() - found VM: {} on host", VM_IP);
                        break;
                    }
                }
            } catch (RemoteException re){
                logger.error("isVMPresentOnHost() - RemoteException: ", re);
            }
        }       
        
        logger.debug("isVMPresentOnHost() - end");
        
        return vmToShutdownOnHost;
    }

    /**
     * Retrieve all Hosts associated with this vCenter Server Instance
     * @return List<Host>
     */
    public List<Host> getHosts() {
        logger.debug("getHosts() - start");
        ManagedEntity[] dataCenters = null;
        List<Host> hostList = null;
        // A null datacenter list returns null; getDataCenters uses the retrying vCenter
        // connection.
        dataCenters = getDataCenters();
        
        if(dataCenters == null) {
            logger.info("getHosts() - cannot retrieve hosts with no datacenters retrieved");
            return null;
        }

        hostList = new ArrayList<Host>();
        
        for (ManagedEntity dataCenterManagedEntity: dataCenters) {
            // Entities that are not a Datacenter are skipped.
            if (dataCenterManagedEntity instanceof Datacenter) {
                Datacenter datacenter = (Datacenter)dataCenterManagedEntity;
                
                List<Host> clusterHosts = getHostsWithinDatacenterWithRetry(datacenter, RETRIES);
                
                // All or nothing: if any datacenter still gives null after RETRIES attempts, the
                // whole result is null, so callers never get a partial host list.
                if(clusterHosts == null) {
                    // Some details were not collected
                    hostList = null;
                    break;
                }
                hostList.addAll(clusterHosts);
            }
        }      
        
        logger.debug("getHosts() - end {}", hostList);
        return hostList;        
    }

    /**
    * Retrieve the vCenter Server hosts which are configured
    * @return List<Host>
    */
   public List<Host> getConfiguredHosts() {
       logger.debug("getConfiguredHosts() - start");
       ManagedEntity[] dataCenters = null;
       List<Host> configuredHosts = null;
       List<Host> vCenterHosts = null;
       
       // Configured hosts come from the ServiceManager's VirtualConfigurationManager, not the
       // injected one; with none configured the method returns null.
       LinkedHashSet<String> currentConfiguredHosts = ServiceManager.getInstance().getVirtualConfigurationManager().getConfiguredHosts();
       
       if(currentConfiguredHosts == null || currentConfiguredHosts.isEmpty()) {
           logger.debug("getConfiguredHosts() - no configured hosts found, returning null");
           return null;
       }
       
       dataCenters = getDataCenters();
       
       if(dataCenters == null) {
           logger.info("getHosts() - cannot retrieve hosts with no datacenters retrieved");
           return null;
       }

       vCenterHosts = new ArrayList<Host>();
       configuredHosts = new ArrayList<Host>();
       
       for (ManagedEntity dataCenterManagedEntity: dataCenters) {
           if (dataCenterManagedEntity instanceof Datacenter) {
               Datacenter datacenter = (Datacenter)dataCenterManagedEntity;

               List<Host> clusterHosts = getHostsWithinDatacenterWithRetry(datacenter, RETRIES);
               if (clusterHosts == null) {
                   logger.info("getConfiguredHosts() - host details not collected for a datacenter, returning null");
                   return null;
               }
               vCenterHosts.addAll(clusterHosts);
           }
       }
       
       // Keeps vCenter hosts whose IP address is not blank and appears in the configured set, an
       // exact case-sensitive match.
       configuredHosts = vCenterHosts
               .stream()
               .filter(x -> StringUtils.isNotBlank(x.getIPAddress()) && currentConfiguredHosts.contains(x.getIPAddress()))
               .collect(Collectors.toList());
       
       logger.debug("getConfiguredHosts() - end {}", configuredHosts);
       return configuredHosts;        
   }
    
    /**
     * Retrieve all datacenters of the vCenter Server
     * @return
     */
    private ManagedEntity[] getDataCenters() {
        logger.debug("getDataCenters() - start");
        // Start: Aquire ServiceInstance
        ManagedEntity[] dataCenters = null;
        
        try {
            // Uses the retrying vCenter connection; null comes back when there is none or the
            // search fails.
            ServiceInstance serviceInstance = vmwareConnection.getVCenterConnectionWithRetries();
            
            if (serviceInstance == null){
                logger.info("getDataCenters() - serviceInstance is null, unable to retrieve datacenters");
                return null;
            }
            
            Folder rootFolder = serviceInstance.getRootFolder();               
            dataCenters = new InventoryNavigator(rootFolder).searchManagedEntities(Datacenter.class.getSimpleName());              
        } catch(RemoteException re){
            logger.error("getDataCenters() - RemoteException: {}", re);
        } catch(Exception e) {
            logger.error("getDataCenters() - Exception: {}", e);
        }
        
        if(dataCenters != null) {
            logger.debug("getDataCenters() - end, nnumber of managedEntities found:{}", dataCenters.length );
        }else{
            logger.error("getDataCenters() - retrieved NULL");
        }
        return dataCenters;
    }

    /**
     * Retry hosts within specified datacenter
     * @param datacenter
     * @param retries
     * @return List<Host>
     */
    private List<Host> getHostsWithinDatacenterWithRetry(Datacenter datacenter, int retries) {
        if (clusterUtils == null) {
            logger.error("getHostsWithinDatacenterWithRetry() - clusterUtils not available, aborting");
            return null;
        }
        if (datacenter == null) {
            logger.error("getHostsWithinDatacenterWithRetry() - datacenter is null, unable to retrieve hosts");
            return null;
        }
        // ensure it runs at least once
        int count = Math.max(1,retries);
        List<Host> clusterHosts = null;
        // Attempts run back to back and stop at the first non-null list. Example: retries 3 allows
        // up to three calls, and retries 0 or less still makes one.
        for(int i = 0 ; i < count ; i++) {
            clusterHosts = clusterUtils.getHostsWithinDatacenter(datacenter);
            if (clusterHosts != null) { // success
                break;
            }
        }
        return clusterHosts;
    }

    /**
     * Retrieve list of Nutanix cluster hosts
     * @return List<Host>
     */
    public List<Host> getAhvHosts() {
        logger.debug("getAhvHosts() - start");
        ConfigurationManager configurationManager = ServiceManager.getInstance().getConfigurationManager();
        List<String> ahvIps = null;
        List<Host> ahvHosts = new ArrayList<Host>();
        String clusterName = null;
        try {
            // Opens the cluster connection from NutanixService, reads the host IPs and cluster
            // name, then disconnects before building results.
            NutanixConnection con = NutanixService.getInstance().getClusterConnection();
            con.connect(); 
            ahvIps = con.getAhvIps();
            clusterName = con.getClusterName();
            con.disconnect();
            String clusterIp = null;
            if (configurationManager.containsKey("NutanixClusterDetails", "Cluster_Ip")) {
                clusterIp = configurationManager.getString("NutanixClusterDetails", "Cluster_Ip");
            }  
             
            // Falls back to the configured Cluster_Ip as the cluster name when the connection
            // returns none.
            if (clusterName == null) {
                clusterName = clusterIp;
            }
            
            if (ahvIps != null) {
                for (String ip: ahvIps) {
                    Host ahviHost = new Host(ip, null, clusterName, false);
                    ahvHosts.add(ahviHost);
                }
            }
        } catch (RemoteException re) {
            logger.error("getAhvHosts() - failed to retrieve AHV ip list: {}", re.getMessage());
        } catch (ConversionException pe) {
            logger.error("getAhvHosts() - failed to retrieve cluster ip from ini: {}", pe.getMessage());
        } catch (IllegalArgumentException | IOException e) {
            logger.debug("getAhvHosts() - failed to get the cluster connection: {}", e.getMessage());
        } 
        logger.debug("getAhvHosts() - end, result: {}", ahvHosts);
        return ahvHosts;
    }
    
    /**
     * Bring a powered on host out of Maintenance Mode
     * @param host
     * @param useDirectConnOrVc 
     * @return true if the host is online and out of Maintenance Mode
     */
    public boolean getOnlineHostOutOfMaintenanceMode(String host, boolean useDirectConnOrVc) {
        boolean result = false;
        HostSystem hostSystem = null;
        
        try {
            // Succeeds only for a powered-on host that ends up out of maintenance mode, clearing
            // its shutdown lock; hosts still locked for shutdown are left alone and give false.
            logger.info("getOnlineHostOutOfMaintenanceMode() - host: {}", host);
            
            // Validate host
            if(virtualisationStatusStore.isHostLockedForShutdown(host)) {
                logger.info("getOnlineHostOutOfMaintenanceMode() - host locked");
                return result;
            }

            // true selects getHostSystem (vCenter first, ESXi when vCenter is unavailable); false
            // selects getHostSystemDirectConnOrVCenter (ESXi first, then vCenter).
            if (useDirectConnOrVc) {
                hostSystem = getHostSystem(host);
            } else {
                hostSystem = getHostSystemDirectConnOrVCenter(host);
            }
            if(hostSystem == null) {
            	logger.info("getOnlineHostOutOfMaintenanceMode() - host not found, checking if it exists in current setup");
            	
            	LinkedHashSet<String> configuredHosts = virtualConfigurationManager.getConfiguredHosts();
            	
            	// A host that cannot be found and is no longer in the current setup has its
            	// shutdown lock cleared; the result is still false.
            	if(!virtualConfigurationManager.isHostInCurrentSetup(configuredHosts, host))
            	{
            		virtualisationStatusStore.clearHostForShutdown(host);
            	}
            	
                return result;
            }
            
            //Reconnect the host if it is in an invalid state
            checkIfHostIsInInvalidState(hostSystem);

            //Check host is powered on
            if (checkIfHostIsPoweredOn(hostSystem)) {
            	// The per-host lock makes concurrent exits for the same host string run one after
            	// another; a caller that waited finds the host already out of maintenance mode and
            	// takes the success branch without a second exit task.
            	Lock hostLock = getHostMaintenanceModeLock(host);
            	try {
            		hostLock.lock();
            		if (hostSystem.getRuntime().isInMaintenanceMode()){
            			//Host is powered on but in Maintenance Mode
            			logger.info("getOnlineHostOutOfMaintenanceMode() - powered on and in Maintenance Mode");
            			CreateVCenterAlarm.getInstance().createUPSCriticalEvent(host, "normal");
            	
            			virtualLoggingUtils.logMaintenanceModeExitedEvent(host);
            			
            			// The exit task uses the configured maintenance-mode timeout and is
            			// awaited on this thread.
            			Task task = hostSystem.exitMaintenanceMode(virtualConfigurationManager.getMaintenanceModeTimeoutDuration());
            			
            			//Wait for Task
            			String taskResult = task.waitForTask();
            			logger.trace("getOnlineHostOutOfMaintenanceMode() - task result: {}", taskResult);
            			
            			if (Task.SUCCESS.equalsIgnoreCase(taskResult)){
            				
            				// default (safe) value
            				int exitMaintenanceModeTimeout = 30;
            				
            				try {     
            					// Delay in seconds from
            					// HostConfigSettings/delay_after_exit_maintenance_mode; a missing
            					// or unconvertible value keeps 30.
            					exitMaintenanceModeTimeout = ServiceManager.getInstance().getConfigurationManager().getInt("HostConfigSettings", "delay_after_exit_maintenance_mode");
            					
            				} catch (ConversionException | NoSuchElementException e) {
            					logger.debug(e);
            				}

            				logger.info("getOnlineHostOutOfMaintenanceMode() - sleeping: {} seconds waiting for HA initialization to complete", exitMaintenanceModeTimeout);
            				// Waits so HA can finish initialising, as the log says, before the
            				// state is read again; the host lock stays held for the whole wait.
            				new CountdownTimer(exitMaintenanceModeTimeout, TimeUnit.SECONDS).sleep();
            				
            				//Verify host no longer in Maintenance Mode
            				if (hostSystem.getRuntime().isInMaintenanceMode() == false){
            					// Success needs both a successful task and a fresh reading showing
            					// the host out of maintenance mode; only then is the shutdown lock
            					// cleared.
            					result = true;
            					logger.info("getOnlineHostOutOfMaintenanceMode() - successfully exited Maintenance Mode");
            					virtualisationStatusStore.clearHostForShutdown(host);
            				} else {
            					logger.error("getOnlineHostOutOfMaintenanceMode() - failed to exit Maintenance Mode, task result: {}, host is still in Maintenance Mode", taskResult);
            				}
            			} else {
            				logger.info("getOnlineHostOutOfMaintenanceMode() - failed to exit Maintenance Mode");
            			} 
            		} else {
            			logger.info("getOnlineHostOutOfMaintenanceMode() - host powered on but not in Maintenance Mode");
            			// A host already out of maintenance mode counts as success: the normal
            			// event is raised and the shutdown lock is cleared.
            			result = true;
            			CreateVCenterAlarm.getInstance().createUPSCriticalEvent(host, "normal");
            			virtualisationStatusStore.clearHostForShutdown(host);
            		}
            	}
            	finally {
            		// Released in finally, so an exception during the exit does not leave the
            		// host's lock held.
            		hostLock.unlock();
            	}          
            } else {
                logger.info("getOnlineHostOutOfMaintenanceMode() - host not powered on");
            }
                
        } catch(java.rmi.RemoteException re ) {
            logger.error("getOnlineHostOutOfMaintenanceMode() - RemoteException: " + re);
        } catch (InterruptedException iex ) {
            logger.error("getOnlineHostOutOfMaintenanceMode() - InterruptedException: " + iex);
        } catch(Exception ex) {
            logger.error("getOnlineHostOutOfMaintenanceMode() - Exception: " + ex);
        }
        
        return result;
    }

    private Lock getHostMaintenanceModeLock(@NonNull String host) {
    	Lock result = null;
    	// HashMap is not thread-safe, so computeIfAbsent runs under the map's monitor, and every
    	// caller for the same host string gets the same lock. Keys are case-sensitive, so
    	// differently cased names get separate locks.
    	synchronized(this.hostsComingOutOfMaintenanceMode) {
    		result = this.hostsComingOutOfMaintenanceMode.computeIfAbsent(host, (x) -> new ReentrantLock());
    	}
    	return result;
    }

    /**
     * Result of haveHostsStarted: none, some or all of the given hosts counted as started.
     */
    public static enum HostsStarted {
    	NONE,
    	SOME,
    	ALL
    }
    
    public HostsStarted haveHostsStarted(Set<String> hosts) {
    	logger.debug("haveHostsStarted() - start");
    	HostsStarted result = HostsStarted.NONE;

    	int started = 0;

    	// A host counts as started when it is powered on, connected and out of maintenance mode.
    	// Null entries and hosts locked for shutdown are skipped but still counted in
    	// hosts.size(). Example: three hosts, one locked and two started, give 2 < 3, so SOME.
    	for (String host : hosts) {
    		/*
    		 * Skip null entries
    		 */
    		if (host == null) {
    			continue;
    		}
    		logger.info("haveHostsStarted() - checking host: {}", host);

    		if (virtualisationStatusStore.isHostLockedForShutdown(host)) {
    			logger.info("haveHostsStarted() - skipping locked host: {}", host);
    			continue;
    		}

    		// An unresolved host is null, and both checks below accept null, the power check
    		// returning false.
    		HostSystem hostSystem = getHostSystemDirectConnOrVCenter(host);

    		// May disconnect and reconnect a host reported as connected but poweredOff before it
    		// is judged.
    		checkIfHostIsInInvalidState(hostSystem);

    		if (checkIfHostIsPoweredOn(hostSystem)) {
    			if (hostSystem.getRuntime().isInMaintenanceMode()) {
    				logger.info("haveHostsStarted() - host: {} in Maintenance Mode, skipping", host);
    			} else {
    				logger.info("haveHostsStarted() - host: {} powered on", host);
    				started += 1;
    			}
    		} else {
    			logger.info("haveHostsStarted() - host: {} not powered on", host);
    		}
    	}

    	if (started > 0) {
			result = started < hosts.size() ? HostsStarted.SOME : HostsStarted.ALL;
    	}
    	
    	logger.debug("haveHostsStarted() - end, result: {}", result);
    	
    	return result;
    }
    
    /**
     * Check if a given HostSystem shutdown has been triggered from PCNS
     * @param serviceInstance
     * @param hostSystem
     * @return
     */
    public boolean isHostShutdownTriggered (ServiceInstance serviceInstance, HostSystem hostSystem) {
        logger.info("isHostShutdownTriggered() - start");
        boolean result = false;
        
        // Only tasks the server still lists as recent are examined, so an older shutdown task is
        // not found.
        Task[] recentTasks = serviceInstance.getTaskManager().getRecentTasks();

        try {
            for (Task task: recentTasks) {
               // Matches a shutdownHost_Task in success state on a HostSystem whose name equals
               // the given host's, ignoring case.
               if ((task.getAssociatedManagedEntity() != null) && (task.getAssociatedManagedEntity() instanceof HostSystem)) {
                  if ((task.getAssociatedManagedEntity().getName() != null) && (task.getAssociatedManagedEntity().getName().equalsIgnoreCase(hostSystem.getName())))
                  {
                      TaskInfo taskInfo = task.getTaskInfo();

                      if ((taskInfo != null) && (taskInfo.getName() != null) && (taskInfo.getName().equalsIgnoreCase("shutdownHost_Task")) &&
                              (taskInfo.getState() != null) && (taskInfo.getState().toString().equalsIgnoreCase(TaskInfoState.success.toString()))) {
                          result = true;
                          break;
                      }
                  }
               }
            }
        } catch (Exception ex) {
            logger.error("isHostShutdownTriggered() - Exception: " + ex);
        }
        logger.info("isHostShutdownTriggered() - end, result: {}", result);
        return result;
    }
    
    /**
     * Check if all of the VM on a given host are powered off
     * @param hostSystem
     * @return
     * 
     */
	public boolean areAllVMsPoweredOff(HostSystem hostSystem, boolean removevCLSVMs) {
		logger.info("areAllVMsPoweredOff() - start");
		boolean result = false;

		if (hostSystem != null) {
			try {
				List<VirtualMachine> vmList = Arrays.asList(hostSystem.getVms());
				// vCLS VMs are dropped only on request, and VxRail special VMs whenever isVxRail()
				// is true, so those VMs cannot keep the result false.
				if (removevCLSVMs) {
					logger.debug("areAllVMsPoweredOff() - filtering out vCLS VMs");
					vmList = virtualMachineUtils.filterOutVCLSVms(vmList);
				}
				if (virtualConfigurationManager.isVxRail()) {
					logger.debug("areAllVMsPoweredOff() - filtering out VxRail Special VMs");
					vmList = vxRailUtils.filterOutVxRailSpecialVms(vmList);
				}
				// No VMs left to check
				if (vmList.isEmpty()) {
					logger.debug("areAllVMsPoweredOff() - no VMs retrieved, returning true");
					return true;
				}
				
				// Compares power-state names ignoring case; any VM not poweredOff, a suspended one
				// included, makes the result false.
				Optional<VirtualMachine> stillPoweredOnVM = vmList.stream()
						.filter(vm -> !(StringUtils.equalsIgnoreCase(vm.getRuntime().getPowerState().toString(), VirtualMachinePowerState.poweredOff.toString()))).findAny();

				if (!stillPoweredOnVM.isPresent()) {
					logger.info("areAllVMsPoweredOff() -  all VMs are powered off");
					result = true;
				} else {
					try {
						String vmName = stillPoweredOnVM.get().getName();
						logger.info("areAllVMsPoweredOff() -  VM: {} is still powered on, returning false", vmName);
						return false;
					} catch (Exception e) {
						logger.debug("areAllVMsPoweredOff() -  getting VM name failed with error: {}", e);
					}
				}
			} catch (java.rmi.RemoteException re) {
				logger.error("areAllVMsPoweredOff() - RemoteException: {}", re);
			} catch (Exception ex) {
				logger.error("areAllVMsPoweredOff() - Exception:{} ", ex);
			}
		} else {
			logger.info("areAllVMsPoweredOff() -  HostSystem is null, unable to determine if VMs are powered off");
		}

		logger.info("areAllVMsPoweredOff() - end, result: {}", result);

		return result;
	}

	/**
	 * Rescan All HBA of hostSystem
	 * 
	 * @param hostSystem
	 * @param ipAddress
	 */

	public void rescanAllHba(HostSystem hostSystem, String ipAddress) {
		logger.info("rescanAllHba() - start, host: {}", ipAddress);
		if (hostSystem == null) {
			logger.warn("rescanAllHba() - hostSystem is null");
			return;
		}
		try {
			HostStorageSystem hostStorageSystem = hostSystem.getHostStorageSystem();
			if (hostStorageSystem == null) {
				logger.warn("rescanAllHba() - HostStorageSystem is null");
				return;
			}
			logger.info("rescanAllHba() - calling rescanAllHba to update host inventory");
			// Starts a rescan of all host bus adapters, then sleeps the configured number of
			// seconds before returning so the host's storage view can update.
			hostStorageSystem.rescanAllHba();
			int sleepDuration = virtualConfigurationManager.getHostRescanAllHbaDuration();
			try {
				logger.debug("rescanAllHba() - delaying: {} seconds", sleepDuration);
				TimeUnit.SECONDS.sleep(sleepDuration);
			} catch (InterruptedException e) {
				logger.error("rescanAllHba() - InterruptedException");
			}
		} catch (HostConfigFault hcf) {
			logger.error("rescanAllHba() - HostConfigFault: " + hcf);
		} catch (RuntimeFault rf) {
			logger.error("rescanAllHba() - RuntimeFault: " + rf);
		} catch (RuntimeException re) {
			logger.error("rescanAllHba() - RuntimeException: " + re);
		} catch (Exception ex) {
			logger.error("rescanAllHba() - Exception: " + ex);
		}
		logger.debug("rescanAllHba() - end");
	}
	
	/**
	 * Retrieves hostSystem instance using the vCenter connection, or a direct ESXi connection if vCenter is not available
	 * @param hostName
	 * @return hostSystem
	 */
	public HostSystem getHostSystem(String hostName) {
		logger.debug("getHostSystem() - start, host: {}" ,hostName);
		HostSystem managedEntityHostSystem = null;
		try {
			ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();

			// A direct ESXi connection is used when there is no vCenter connection or vCenter is
			// flagged offline; otherwise the host is found through vCenter.
			boolean directConnectionEnabled = serviceInstance == null || vmwareConnection.isVCenterOffline();
			if (directConnectionEnabled) {
				logger.debug("getHostSystem() - using direct ESX connection");

				// With no vCenter connection the name passes unchanged; with vCenter offline it
				// may be replaced by the address vCenter holds, and that string is used both to
				// connect and to find the host.
				String esxIpOrHostName = getESXIConnStr(serviceInstance,hostName);
				ServiceInstance esxServiceInstance = vmwareConnection.getESXiHostInstance(esxIpOrHostName);
				if (esxServiceInstance != null) {
					managedEntityHostSystem = getHostUsingIPOrDNSName(esxServiceInstance, esxIpOrHostName);
				} else {
					logger.info("getHostSystem() - ESXiServiceInstance is null for connStr: {}", esxIpOrHostName);
				}

			} else {
				managedEntityHostSystem = getHostUsingIPOrDNSName(serviceInstance, hostName);
			}
		} catch (Exception ex) {
			logger.error("getHostSystem() - Exception: ", ex);
		}
		logger.debug("getHostSystem() - end");
		return managedEntityHostSystem;
	}
	
	/**
	 * Retrieves hostSystem instance using direct ESXi connection only
	 * 
	 * @param hostName
	 * @return hostSystem
	 */
	public HostSystem getHostSystemDirectConnection(String hostName) {
		HostSystem hostSystem = null;
		logger.debug("getHostSystemDirectConnection() - start, host: {}" ,hostName);
		try {
			logger.debug("getHostSystemDirectConnection() - using direct ESX connection");
			// Never falls back to vCenter; null when the ESXi connection or the host lookup fails.
			ServiceInstance esxServiceInstance = vmwareConnection.getESXiHostInstance(hostName);
			if (esxServiceInstance != null) {
				hostSystem = getHostUsingIPOrDNSName(esxServiceInstance, hostName);
			} else {
				logger.info("getHostSystemDirectConnection() - ESXiServiceInstance is null for connStr: {}", hostName);
			}
		} catch (Exception ex) {
			logger.error("getHostSystemDirectConnection() - Exception: ", ex);
		}
		logger.debug("getHostSystemDirectConnection() - end");
		return hostSystem;
	}
	
	/**
	 * Retrieves hostSystem instance using direct ESXi or vcenter connection whichever available
	 * @param hostName
	 * @return hostSystem
	 */
	public HostSystem getHostSystemDirectConnOrVCenter(String hostName) {
		HostSystem hostSystem = null;
		logger.debug("getHostSystemDirectConnOrVCenter() - start, host: {}", hostName);
		try {
			logger.debug("getHostSystemDirectConnOrVCenter() - using direct ESX connection");
			// Prefers the direct ESXi connection and uses vCenter only when that connection is
			// null; a lookup miss on a working ESXi connection does not fall back.
			ServiceInstance esxServiceInstance = vmwareConnection.getESXiHostInstance(hostName);
			if (esxServiceInstance != null) {
				hostSystem = getHostUsingIPOrDNSName(esxServiceInstance, hostName);
			} else {
				logger.info("getHostSystemDirectConnOrVCenter() - ESXiServiceInstance is null, trying vCenter connection");
				ServiceInstance vcServiceInstance = vmwareConnection.getVCenterConnection();
				if (vcServiceInstance != null) {
					hostSystem = getHostUsingIPOrDNSName(vcServiceInstance, hostName);
				} else {
					logger.info("getHostSystemDirectConnOrVCenter() - vCenter service instance is null");
				}
			}
		} catch (Exception ex) {
			logger.error("getHostSystemDirectConnOrVCenter() - Exception: ", ex);
		}
		logger.debug("getHostSystemDirectConnOrVCenter() - end");
		return hostSystem;
	}
	
	/**
     * Get vSAN datastore name for a host
     * @param hostSystem
     * @return datastore name, null if not found
     */
    public String getVsanDatastoreName(HostSystem hostSystem)
    {
    	if (hostSystem == null) {
			logger.info("getVsanDatastoreName() - hostSystem is null");
			return null;
		}
		
		logger.debug("getVsanDatastoreName() - start");
		String vsanDatastoreName = null;
		
		try
    	{
		    Datastore[] dataStores = hostSystem.getDatastores(); 
    	    
    		for(Datastore dataStore : dataStores) 
    		{
    			DatastoreSummary dataStoreSummary = dataStore.getSummary(); 
    			
	    		// The first datastore of type vsan wins; later ones are only logged.
	    		if ((dataStoreSummary != null) && (dataStoreSummary.getType().equals(VSAN_DATASTORE_TYPE)))
	    		{
	    			if (vsanDatastoreName == null)
	    	    	{
	    				vsanDatastoreName = dataStoreSummary.getName();
	    				logger.info("getVsanDatastoreName() - set to: {}", vsanDatastoreName);
	    	    	} else {
	    	    		logger.info("getVsanDatastoreName() - already set, found: {}", dataStoreSummary.getName());
	    	    	}
	    		}
    		}
    	}
		catch(RemoteException re) {
	     	logger.error("getVsanDatastoreName() - RemoteException: ", re);
		} 
		catch(Exception e) {
			// Failures return whatever name was found before them, or null.
			logger.error("getVsanDatastoreName() - Exception: ", e);
		}
    		
    	logger.debug("getVsanDatastoreName() - end, result: {}", vsanDatastoreName);
    	        
    	return vsanDatastoreName;
    }
    
    /**
     * Check if all hosts are online
     * @param hosts
     * @return boolean
     */
    public boolean areAllHostsOnline(@NonNull  Set<String> hosts) {
    	if (hosts == null) {
    		throw new IllegalArgumentException("hosts is marked non-null but is null");
    	}
    	// An empty set is rejected. Blank entries are skipped, so a set holding only blanks
    	// returns true. allMatch stops at the first unhealthy host, judged by isHostHealthy with
    	// maintenance mode counted as unhealthy.
    	if (hosts.isEmpty()) {
    		throw new IllegalArgumentException("Can't process an empty host set.");
    	}
    	return hosts.stream()
    			.filter(host -> StringUtils.isNotBlank(host))
    			.map(host -> this.isHostHealthy(host))
    			.allMatch(healthy -> Boolean.TRUE.equals(healthy));
    }
    
    /**
     * Determine if a given host is operating properly (or close)
     * @param host
     * @return boolean
     */
    public boolean isHostHealthy(@NonNull String host) {
    	if (host == null) {
    		throw new IllegalArgumentException("host is marked non-null but is null");
    	}
    	logger.debug("isHostHealthy() - Checking host: {}", host);
    	
    	boolean result = false;
    	
    	if(StringUtils.isBlank(host)) {
    		throw new IllegalArgumentException("Can't check a blank host.");
    	}
    	
    	// A failed lookup gives false; a found host is judged with maintenance mode counted as
    	// unhealthy.
    	HostSystem hostSystem = getHostSystem(host);
    	if (hostSystem != null) {
    		result = isHostHealthy(hostSystem, true);
    	}
    	
    	logger.info("isHostHealthy() - Status of Host {} is {}", host, result);
    	
    	return result;
    }
    
    /**
     * Determine if a given host is operating properly (or close)
     * @param hostSystem
     * @return boolean
     */
    public boolean isHostHealthy(@NonNull HostSystem hostSystem, boolean isHostInMaintenanceModeUnhealthy) {
    	if (hostSystem == null) {
    		throw new IllegalArgumentException("hostSystem is marked non-null but is null");
    	}
    	// The host's own name is used for logging.
    	return this.isHostHealthy(hostSystem, hostSystem.getName(), isHostInMaintenanceModeUnhealthy);
    }
    
    /**
     * Determine if a given host is operating properly (or close)
     * @param hostSystem
     * @param host
     * @return boolean
     */
    public boolean isHostHealthy(HostSystem hostSystem, String host, boolean isHostInMaintenanceModeUnhealthy) {
    	logger.debug("isHostHealthy() - start, host: {}, isHostInMaintenanceModeUnhealthy: {}", host, isHostInMaintenanceModeUnhealthy);
    	boolean result = true;
    	
    	if (hostSystem == null) {
    		logger.warn("isHostHealthy() - host: {} hostSystem is null", host);
    		result = false;
    	} else {
    		// Checks run in order and stop at the first failure: responding, then powered on and
    		// connected, then maintenance mode. Example: a responding, powered-on host in
    		// maintenance mode is healthy when isHostInMaintenanceModeUnhealthy is false and
    		// unhealthy when it is true.
    		if(!checkIfHostIsResponding(hostSystem)) {
    			logger.info("isHostHealthy() - host: {} not responding", host);
    			result = false;
    		}
    		if (result) {
    			if(!checkIfHostIsPoweredOn(hostSystem)) {
    				logger.info("isHostHealthy() - host: {} powered off", host);
    				result = false;
    			}
    		}
    		if (result) {
    			if(hostSystem.getRuntime().isInMaintenanceMode()) {
    				logger.info("isHostHealthy() - host: {} in Maintenance Mode", host);
    				if (isHostInMaintenanceModeUnhealthy) {
    					result = false;
    				}    				
    			}    			
    		}
    	}
    	
    	logger.info("isHostHealthy() - end, healthy: {}", result);
    	return result;
    }
    
    /**
     * Check if hostsystem is null or invalid, try to reconnect
     * @param hostSystem
     * @param host
     * @return
     */
    public HostSystem getValidHostSystem(HostSystem hostSystem, String host) {

        // Keeps the given object when it still answers; otherwise a new one is fetched by name,
        // which may itself be null.
        if ((hostSystem == null) || !isHostSystemValid(hostSystem, host)) {
            logger.info("getValidHostSystem() - hostSystem is null or invalid");
            hostSystem = getHostSystem(host);
        }

        return hostSystem;
    }

	/**
	 * Iterates through map of hosts and finds the one which hosts PCNS host IP.
	 * 
	 * @param hostSystems
	 *            - map of HostSystem instances
	 * @param pcnsHostIp
	 *            - IP of PCNS host
	 * @return map key of the host which matches PCNS host IP address
	 */
	public String getPCNSHostFromHostSystems(Map<String, HostSystem> hostSystems, String pcnsHostIp) {
		logger.debug("getPCNSHostFromHostSystems() - start, checking host systems for PCNS host IP {}", pcnsHostIp);

		if (StringUtils.isBlank(pcnsHostIp)) {
			logger.info("getPCNSHostFromHostSystems() - PCNS host IP is null, cannot be matched with any host, returning null");
			return null;
		}

		String match = null;

		for (Map.Entry<String, HostSystem> entry : hostSystems.entrySet()) {
			String key = entry.getKey();
			HostSystem hostSystem = entry.getValue();

			// Looks up each entry's answering IP, possibly by connecting to the host, before
			// comparing; returns the first entry, in the map's iteration order, whose IP or key
			// equals pcnsHostIp ignoring case.
			String hostName = getESXiHostIPAddress(hostSystem);

			logger.info("getPCNSHostFromHostSystems() - checking host name {} and IP {}", key, hostName);

			if (StringUtils.equalsIgnoreCase(hostName, pcnsHostIp) || StringUtils.equalsIgnoreCase(key, pcnsHostIp)) {
				logger.debug("getPCNSHostFromHostSystems() - host IP {} or name {} and PCNS host IP {} match",
						hostName, key, pcnsHostIp);
				match = key;
				break;
			}
		}

		logger.info("getPCNSHostFromHostSystems() - end, returning host {}", match);

		return match;
	}
	
	public boolean isPCNSHost(ServiceInstance serviceInstance, String criticalHostName, @NonNull HostSystem pcnsHostSystem) {
		// Passes the PCNS host's own name as pcnsHostName; the argument order differs from the
		// four-argument overload.
		return isPCNSHost(serviceInstance, pcnsHostSystem.getName(), criticalHostName, pcnsHostSystem);
	}
	
	/**
	 * Check if host name match for PCNS host and critical host
	 *  
	 * @param serviceInstance
	 * @param pcnsHostName
	 * @param criticalHostName
	 * @param pcnsHostSystem
	 */
	public boolean isPCNSHost(ServiceInstance serviceInstance, String pcnsHostName, String criticalHostName, HostSystem pcnsHostSystem) {

		logger.debug("isPCNSHost() - start, checking host {}", criticalHostName);

		if (serviceInstance == null) {
			logger.error("isPCNSHost() - service instance is null, unable to check PCNS host");
			return false;
		}
		
		// Blank names never match.
		if(StringUtils.isAnyBlank(pcnsHostName, criticalHostName)) {
			return false;
		}
		
		// Cheapest checks first: equal names, then the configured address for the PCNS host's name
		// compared with the critical host.
		if (StringUtils.equalsIgnoreCase(pcnsHostName, criticalHostName)) {
			logger.info("isPCNSHost() - PCNS host {} and critical host {} match by hostname", pcnsHostName, criticalHostName);
			return true;
		}
		
		String pcnsIPAddress = null;
		// Without a HostSystem the PCNS address stays null and matches nothing below.
		if(pcnsHostSystem != null) {
			pcnsIPAddress = virtualConfigurationManager.getIPFromHostName(pcnsHostSystem.getName());
		}

		if(StringUtils.equalsIgnoreCase(pcnsIPAddress, criticalHostName)) {
			logger.info("isPCNSHost() - PCNS host IP {} and critical host {} match by hostname", pcnsIPAddress, criticalHostName);
			return true;
		}

		ServiceInstance criticalHostServiceInstance = null;
		// The critical host is resolved through vCenter when the shared connection is valid,
		// otherwise through a direct ESXi connection to it.
		if (vmwareConnection.validateServiceInstance()) {
			logger.debug("isPCNSHost() - using vCenter service instance");
			criticalHostServiceInstance = vmwareConnection.getVCenterConnection();
		} else {
			logger.debug("isPCNSHost() - trying ESXi host service instance for host {}", criticalHostName);
			criticalHostServiceInstance = vmwareConnection.getESXiHostInstance(criticalHostName);
		}
		
		if (criticalHostServiceInstance == null) {
			logger.info("isPCNSHost() - failed to retrieve service instance for host {}", criticalHostName);
			return false;
		}

		HostSystem criticalHostSystem = getHostUsingIPOrDNSName(criticalHostServiceInstance, criticalHostName);
		
		if (criticalHostSystem == null) {
			logger.info("isPCNSHost() - failed to retrieve host system for host {}", criticalHostName);
			return false;
		}

		//check dns/host name first, match if they are the same, otherwise check ip addresses match
		String criticalHostib = criticalHostSystem.getName();

		// Compares the name the server holds for the critical host, which can differ from the
		// string given.
		if (StringUtils.equalsIgnoreCase(pcnsHostName, criticalHostib)) {
			logger.info("isPCNSHost() - PCNS host {} and critical host {} match by current hostname", pcnsHostName, criticalHostib);
			return true;
		}

		String criticalHostIp = virtualConfigurationManager.getIPFromHostName(criticalHostSystem.getName());
		logger.debug("isPCNSHost() - host to match has following IP {}", criticalHostIp);
	    // Finally the configured address for that name is compared with both the PCNS name and the
	    // PCNS address. Example: a critical host given by IP whose HostSystem carries the PCNS
	    // host's name matches at the name step above.
	    if (StringUtils.isNotBlank(criticalHostIp) && StringUtils.equalsAnyIgnoreCase(criticalHostIp, pcnsHostName, pcnsIPAddress)) {
	        logger.info("isPCNSHost() - PCNS host {} and critical host match by current IP {}", pcnsHostName, criticalHostIp);
	        return true;
        }

        logger.info("isPCNSHost() - PCNS host {} and critical host {} do not match ", pcnsHostName, criticalHostName);
        return false;
    }
	
	/**
	 * Set autostart policy for Host Auto Start Manager on given service instance.
	 * 
	 * @param si
	 * @return
	 */
	public boolean setAutoStartPolicy(@NonNull ServiceInstance si) {
		logger.debug("setAutoStartPolicy() - start");
		// Only VxRail or ESXi mode is handled; anything else returns false.
		if (!virtualConfigurationManager.isVxRail() && !virtualConfigurationManager.isESXi()) {
			logger.info("setAutoStartPolicy() - Setting auto-start policy is not supported.");
			return false;
		}

		HostSystem host = getHostSystemOnWhichPCNSInstalled(si);
		if (host == null) {
			logger.warn("setAutoStartPolicy() - Could not find PCNS host to set autostart policy.");
			return false;
		}

		VirtualMachine pcnsVM = getVirtualMachineOnWhichPCNSInstalled(si);
		if (pcnsVM == null) {
			logger.info("setAutoStartPolicy() - Could not find PCNS VM to set autostart policy.");
			return false;
		}

		try {
			HostAutoStartManager hostASM = host.getHostAutoStartManager();
			HostAutoStartManagerConfig hostASMConfig = hostASM.getConfig();
			// The config object is edited in place and sent back whole with reconfigureAutostart.
			AutoStartPowerInfo[] powerInfo = hostASMConfig.getPowerInfo();

			// enable auto-start
			AutoStartDefaults asDefaults = hostASMConfig.getDefaults();
			asDefaults.setEnabled(true);
			hostASMConfig.setDefaults(asDefaults);

			// A host with no policies gets an empty array so the search and insert below work.
			if (powerInfo == null) {
				powerInfo = new AutoStartPowerInfo[] {};
			}
			AutoStartPowerInfo pcnsASPolicy = findPcnsAutostartPolicy(powerInfo, pcnsVM);
			// didn't find the policy for PCNS, setting the default policy
			if (pcnsASPolicy == null) {
				pcnsASPolicy = new AutoStartPowerInfo();
				pcnsASPolicy.setKey(pcnsVM.getMOR());

				// ArrayUtils.insert returns a new array, so it must be set back on the config; the
				// new PCNS entry goes first.
				powerInfo = ArrayUtils.insert(0, powerInfo, pcnsASPolicy);
				hostASMConfig.setPowerInfo(powerInfo);
			}
			// The same object sits in the config's array, so these settings are sent with
			// reconfigureAutostart whether the entry was found or created.
			pcnsASPolicy.setStartAction(AutoStartPolicyAction.POWER_ON.getAction());
			// Start delay from the global autostart_delay duration; the stop delay below comes
			// from the shutdown duration.
			pcnsASPolicy.setStartDelay(virtualConfigurationManager.getDurationGlobal("autostart_delay"));
			// The order is computed after the PCNS entry is in the array; only the VxRail Manager
			// and vCSA entries affect it.
			pcnsASPolicy.setStartOrder(getPcnsAutostartOrder(si, host, powerInfo));
			pcnsASPolicy.setStopAction(AutoStartPolicyAction.SYSTEM_DEFAULT.getAction());
			pcnsASPolicy.setStopDelay(virtualConfigurationManager.getShutdownDuration());
			pcnsASPolicy.setWaitForHeartbeat(AutoStartWaitHeartbeatSetting.systemDefault);

			logger.debug("setAutoStartPolicy() - Reconfigure Autostart policy...");
			hostASM.reconfigureAutostart(hostASMConfig);
		} catch (RemoteException re) {
			logger.info("setAutoStartPolicy() - Could not reach Host Auto Start Manager to set autostart policy.");
			logger.debug(re);
			// Remote faults from any call in the block return false.
			return false;
		}
		return true;
	}

	/**
	 * Retrieve the autostart policy for PCNS for the current host autostart
	 * configuration. Return null if none is found.
	 * 
	 * @param policies
	 * @return
	 */
	private AutoStartPowerInfo findPcnsAutostartPolicy(@NonNull AutoStartPowerInfo[] policies,
			@NonNull VirtualMachine pcnsVM) {

		logger.trace("findPcnsAutoStartPolicy() - start");

		AutoStartPowerInfo result = null;

		for (AutoStartPowerInfo policy : policies) {
			// Entries are matched by the VM's managed-object reference; the first match is
			// returned.
			if (policy.getKey().equals(pcnsVM.getMOR())) {
				result = policy;
				break;
			}
		}

		logger.debug("findPcnsAutoStartPolicy() - found PCNS policy: {}", result != null);
		logger.trace("findPcnsAutoStartPolicy() - end");

		return result;
	}

	/**
	 * Find vCSA VM among the VMs on the specified host.
	 * 
	 * @param vms
	 * @param si
	 * @return null if not found.
	 */
	private VirtualMachine findVcsaVM(@NonNull VirtualMachine[] vms, @NonNull ServiceInstance si) {
		VirtualMachine vCSA = null;
		for (VirtualMachine vm : vms) {
			// Each check repeats the full vCSA lookup, so the cost grows with the number of VMs on
			// the host.
			if (isVCenterServerInstalledOnVM(vm, si)) {
				vCSA = vm;
				break;
			}
		}
		return vCSA;
	}

	/**
	 * Retrieve the VM's start order, 0 if nothing is found.
	 * 
	 * @param vm
	 * @param policies
	 * @return
	 */
	private int getVMStartOrder(VirtualMachine vm, @NonNull AutoStartPowerInfo[] policies) {
		
		if (vm == null) return 0;

		int startOrder = 0;
		// 0 when the VM is null or has no entry.
		for (AutoStartPowerInfo asPolicy : policies) {
			if (asPolicy.getKey().equals(vm.getMOR())) {
				startOrder = asPolicy.getStartOrder();
				break;
			}
		}
		return startOrder;
	}

	/**
	 * Compute and return PCNS auto-start order. PCNS auto-start order needs to be
	 * higher than the auto-start order of any VxRail Manager VM or vCSA VM
	 * installed on the same host.
	 * 
	 * @param host
	 * @param policies
	 * @param si
	 * @return
	 * @throws RemoteException
	 */
	private int getPcnsAutostartOrder(@NonNull ServiceInstance si, @NonNull HostSystem host,
			@NonNull AutoStartPowerInfo[] policies) throws RemoteException {

		VirtualMachine[] vms = host.getVms();

		// Either VM may be missing and then contributes 0.
		VirtualMachine vxminiVM = vxRailUtils.findVxRailManagerVM(vms);
		VirtualMachine vCSA = findVcsaVM(vms, si);

		int vxrmStartOrder = getVMStartOrder(vxminiVM, policies);
		logger.debug("getPcnsAutoStartOrder() - Found VxRailManager start order: {}", vxrmStartOrder);
		int vCSAStartOrder = getVMStartOrder(vCSA, policies);
		logger.debug("getPcnsAutoStartOrder() - Found VCSA start order: {}", vCSAStartOrder);

		// PCNS start order has to be at least 1 higher than the start order of
		// other vms
		int startOrder = NumberUtils.max(0, vxrmStartOrder, vCSAStartOrder) + 1;

		// Example: VxRail Manager at 1 and vCSA at 2 give 3; neither present gives 1; negative
		// orders are raised to 0 by the 0 in max.
		logger.debug("getPcnsAutoStartOrder() - PCNS Start order: {}", startOrder);
		
		return startOrder;
	}

	/**
	 * Set a startup task for the given VM and host. Returns false if something goes
	 * wrong during task creation.
	 * 
	 * @param serviceInstance
	 * @return
	 */
	public boolean addStartupTaskForPcns(@NonNull ServiceInstance serviceInstance) {

		if (!virtualConfigurationManager.isVxRail()) {
			logger.info("addStartupTaskForPcns() - Setting auto-start task is not supported for non-VxRail clusters.");
			return false;
		}

		HostSystem host = getHostSystemOnWhichPCNSInstalled(serviceInstance);
		if (host == null) {
			logger.warn("addStartupTaskForPcns() - Could not find PCNS host to set auto-start task.");
			return false;
		}

		VirtualMachine pcnsVM = getVirtualMachineOnWhichPCNSInstalled(serviceInstance);
		if (pcnsVM == null) {
			logger.info("addStartupTaskForPcns() - Could not find PCNS VM to set auto-start task.");
			return false;
		}

		ScheduledTaskManager stm = serviceInstance.getScheduledTaskManager();

		if (stm == null) {
			logger.debug("addStartupTaskForPcns() - Could not get handle on Scheduled Task Manager.");
			return false;
		}

		// Name and description come from the web server bundle for the default locale; the name
		// includes the PCNS VM name.
		ResourceBundleWrapper webServerResourceBundle = Utils.getWebServerResourceBundle(Locale.getDefault());
		String name = MessageFormat.format(
				Utils.getResourceString(webServerResourceBundle, PCNS_STARTUP_TASK_NAME), pcnsVM.getName());
		String description = Utils.getResourceString(webServerResourceBundle, PCNS_STARTUP_TASK_DESCRIPTION);

		// An existing task with this name on the PCNS VM makes the call return false, the same
		// value as a failure.
		if (taskNameExists(stm, name, pcnsVM)) {
			logger.debug("addStartupTaskForPcns() - Startup task already in place for PCNS");
			return false;
		}

		try {
			// The task is attached to the PCNS VM, powers it on the host where PCNS was found, and
			// uses vxRailUtils.getScheduledTaskDelay as the delay.
			stm.createScheduledTask(pcnsVM,
					createAfterStartupTaskSpec(host, name, description, vxRailUtils.getScheduledTaskDelay()));
		} catch (RemoteException e) {
			logger.error("addStartupTaskForPcns() - Failed to set startup task due to: ", e);
			return false;
		}

		return true;
	}

	/**
	 * Create a startup task specification
	 * 
	 * @param host
	 * @param taskName
	 * @param description
	 * @param delay
	 * @return
	 */
	private ScheduledTaskSpec createAfterStartupTaskSpec(@NonNull HostSystem host, @NonNull String taskName,
			@NonNull String description, int delay) {

		// Clamps the delay to zero or more; the upper bound is already the int maximum. Example:
		// -5 becomes 0, and 10 stays 10.
		int safeDelay = Math.min(Math.max(delay, 0), Integer.MAX_VALUE);

		if (StringUtils.isBlank(taskName)) {
			throw new IllegalArgumentException("Can't set a blank task name!");
		}

		MethodAction action = new MethodAction();
		action.setName(POWER_ON_VM_TASK_METHOD_NAME);
		MethodActionArgument powerOnArgument = new MethodActionArgument();
		// The host reference is the only argument given to PowerOnVM_Task.
		powerOnArgument.setValue(host.getMOR());
		action.setArgument(new MethodActionArgument[] { powerOnArgument });

		AfterStartupTaskScheduler startupScheduler = new AfterStartupTaskScheduler();
		// The startup scheduler's minute field carries the delay.
		startupScheduler.setMinute(safeDelay);

		ScheduledTaskSpec spec = new ScheduledTaskSpec();
		spec.setName(taskName);
		spec.setDescription(description);
		spec.setEnabled(true);
		spec.setAction(action);
		spec.setScheduler(startupScheduler);

		return spec;
	}

	/**
	 * Returns true if a task named _taskName_ associated with the target VM is
	 * found.
	 * 
	 * @param stm
	 * @param taskName
	 * @param targetVM
	 * @return
	 */
	private boolean taskNameExists(@NonNull ScheduledTaskManager stm, @NonNull String taskName, @NonNull VirtualMachine targetVM) {

		if (StringUtils.isBlank(taskName)) {
			throw new IllegalArgumentException("Can't abide blank task names.");
		}

		logger.debug("taskNameExists() - Checking for task associated to {}", targetVM);

		boolean result = false;
		try {
			ScheduledTask[] tasks = stm.getScheduledTasks();
			if (tasks != null) {
				// Needs both the exact task name and the task's entity to be this VM's reference.
				result = Arrays.stream(tasks).anyMatch(x -> (x.getInfo() != null && StringUtils.equals(taskName, x.getInfo().getName()))
						&& x.getInfo().getEntity().equals(targetVM.getMOR()));
			}
		} catch (NullPointerException e) {
			// A NullPointerException during the scan, such as a matching name with no entity, is
			// caught and leaves false.
			logger.warn("taskNameExists() - Error in finding PCNS startup task for {}", targetVM, e);
		}

		logger.debug("taskNameExists() - Found task associated to {}: {}", targetVM, result);

		return result;
	}

	public void setClusterUtils(@NonNull ClusterUtils clusterUtils) {
		this.clusterUtils = clusterUtils;
	}

	public void setVirtualLoggingUtils(@NonNull VirtualizationLoggingUtils virtualLoggingUtils) {
		this.virtualLoggingUtils = virtualLoggingUtils;
	}

	public void setVirtualConfigurationManager(@NonNull VirtualConfigurationManager virtualConfigurationManager) {
		this.virtualConfigurationManager = virtualConfigurationManager;
	}

	public void setConfigurationManager(@NonNull ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}

	public void setVsanUtils(@NonNull VsanUtils vsanUtils) {
		this.vsanUtils = vsanUtils;
	}

	public void setVmPrioritizationUtils(@NonNull VMPrioritizationUtils vmPrioritizationUtils) {
		this.vmPrioritizationUtils = vmPrioritizationUtils;
	}

	public void setVirtualMachineUtils(@NonNull VirtualMachineUtils virtualMachineUtils) {
		this.virtualMachineUtils = virtualMachineUtils;
	}

	public void setVirtualisationStatusStore(@NonNull VirtualisationStatusStore virtualisationStatusStore) {
		this.virtualisationStatusStore = virtualisationStatusStore;
	}

	public void setVmwareConnection(@NonNull VMWareConnection vmwareConnection) {
		this.vmwareConnection = vmwareConnection;
	}

	/**
	 * Exposes the shared connection so callers use the same ServiceInstances as this class.
	 */
	public VMWareConnection getVMWareConnection() {
		return vmwareConnection;
	}

	public void setVxRailUtils(@NonNull VxRailUtils vxRailUtils) {
		this.vxRailUtils = vxRailUtils;
	}

	public void setUtils(@NonNull Utils utils) {
		this.utils = utils;
	}
}
