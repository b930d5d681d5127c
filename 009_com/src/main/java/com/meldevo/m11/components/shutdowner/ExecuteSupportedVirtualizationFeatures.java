/*
 * Runs the virtualization part of a shutdown for one critical ESXi host. run() checks that the
 * host can be used, then resolves names and settings and locks the host in
 * VirtualisationStatusStore. It then works out which vApps to stop, waits out any startup in
 * progress and requests maintenance mode. After that it migrates VMs, shuts down vApps and VMs,
 * and records where PCNS and the vCenter VM live. vApp shutdown and VM shutdown run side by side,
 * and each priority gets a worker thread that is waited on for its configured seconds and then
 * interrupted. The instance fields are state shared by these steps and threads, and ShutdownState
 * coordinates this run with other hosts' runs.
 */
package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.Shutdowner.Formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.Shutdowner.VMware.DrsSettings;
import com.meldevo.m11.components.Shutdowner.VMware.Vsan.VsanUtils;
import com.meldevo.m11.components.WebServer.model.UPSSetup;
import com.meldevo.m11.components.WebServer.model.VMOperations;
import com.meldevo.m11.components.WebServer.model.VMPrioritizationDurations;
import com.meldevo.m11.components.WebServer.model.VMPriority;
import com.meldevo.m11.components.WebServer.model.VMPriorityVector;
import com.meldevo.m11.components.WebServer.util.AdvancedSetupHelper;
import com.meldevo.m11.components.WebServer.util.Utils;
import com.meldevo.m11.components.WebServer.util.virtualization.VMPrioritizationUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.CreateVCenterAlarm;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareConnection;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualizationUtils;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.IPUtils;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.FaultTolerancePrimaryConfigInfo;
import com.vmware.vim25.FaultToleranceSecondaryConfigInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.Timedout;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VAppConfigFault;
import com.vmware.vim25.VirtualAppSummary;
import com.vmware.vim25.VirtualAppVAppState;
import com.vmware.vim25.VirtualMachineFaultToleranceState;
import com.vmware.vim25.VirtualMachineGuestState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Built for one critical host and run once. The per-priority runnables are handed this instance,
 * so its public and package-private members are the surface those workers can call back into while
 * run() waits on them.
 */
public class ExecuteSupportedVirtualizationFeatures implements Runnable {

    private static final Logger logger = LogManager.getLogger(ExecuteSupportedVirtualizationFeatures.class);

    /**
     * Host being shut down. It starts as the object passed in. It is replaced by an ESXi-side
     * lookup when vCenter is lost, and refreshed through VMWareUtils.getHostSystem when it is
     * found invalid.
     */
    private HostSystem hostSystemValue = null;
    /**
     * Shared configuration manager. startManualVMMigration reads the per-setup custom-target flag
     * from it, and putHostIntoMaintenanceMode reads the maintenance mode timeout from it.
     */
    private static ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

    /**
     * Current connection. getESXiAPITypeFromServiceInstance overwrites it from VMWareConnection on
     * every call and sets it to null when the vCenter connection is down. A null after that call
     * therefore means no vCenter is reachable.
     */
    private ServiceInstance serviceInstance;
    /**
     * Shutdown state shared with other hosts' runs. It holds the once-only flags keyed by
     * ups_setup_idx and the per-vApp and per-host progress sets.
     */
    private ShutdownState theState = null;
    /**
     * Task returned by enterMaintenanceMode. It stays null when maintenance mode is skipped,
     * delayed, not needed or could not be started. Readers check it for null, or are only called
     * after such a check.
     */
    private Task hostInMaintenanceModeTask;
    /**
     * Advanced-setup index used to key config sections and ShutdownState flags.
     * getVMSettingsOfHost replaces it with the group of the UPS setup found for this host.
     */
    private int ups_setup_idx = 0;
    /**
     * Name from VMWareUtils.getCriticalHost. It keys the status-store lock, the VM startup check,
     * the saved VM and vApp names and the IP stored in ShutdownState.
     */
    private String criticalHostName = null;
    private String connESXiHost = null;			// Critical host name or IP address to use to connect to ESXi when not connected to vCenter
    private String hostSystemName = null;		// Host system name
    /**
     * Passed in by the caller. Event messages use it, and it is the key for looking up the host's
     * UPS setup and for refreshing an invalid host object.
     */
    private String mappedHostName = null;		// Mapped host name
    /**
     * vApps chosen for shutdown on this host, kept in discovery order.
     * computeVirtualAppsToShutdown fills it, and shutdownVApps filters it by priority.
     */
    private Set<VirtualApp> vAppShutdownSet = new LinkedHashSet<>();
    /**
     * vApps that also have VMs on a host with no active critical event. They are not shut down,
     * only reported, and the set is emptied while they are reported.
     */
    private Set<VirtualApp> vAppShutdownSetOnHealthyHost = new LinkedHashSet<>();
    /**
     * Names or IP addresses of all hosts being shut down. Fault tolerance checks test a partner
     * VM's host against it. computeVirtualAppsToShutdown does nothing when it is null or empty.
     */
    private Set<String> virtualHostsToShutdown = null;
    /**
     * Set once the maintenance mode outcome has been reported, so logEnterMaintenanceModeResult
     * and checkMaintenanceModeResult do not report it twice.
     */
    private boolean bMaintenanceResultLogged = false;
    /**
     * Makes preShutdownVCSAVmTasks carry out its steps at most once per instance, even when the
     * vCenter VM comes up in several passes.
     */
    private boolean bPreShutdownVcsaVmTasksComplete = false;
    /**
     * Virtual Applications mapped to VMs in Critical Hosts to be Shutdown
     * key: child vApps in hosts to be shutdown and master vApp containing VMs in critical hosts and VMs in healthy hosts
     * value: lists of VMs from critical hosts
     */
    private Map<String, List<String>> vAppVMMap = new HashMap<>();
    /**
     * Master VApp Map
     * key: master vApp in hosts to be shutdown
     * value: lists of vApp children maybe containing VMs in critical hosts and VMs in healthy hosts
     */
    private Map<String, List<String>> masterVAppMap = new HashMap<>();
    /**
     * Name of the VM running PCNS, or null when none is found. That VM, and any vApp containing
     * it, is never shut down here.
     */
    private String sPCNSVMName = null;
    /**
     * UUID of the vCenter VM, set only when that VM sits on this critical host. isVCenterVM uses
     * it to recognise the VM by UUID, and initiateTargetHostShutdown records it when the VM can no
     * longer be found.
     */
    private String vCSAUuid = null;
    private String vCSAName = null;
    /**
     * Set when the vCenter VM is allowed to shut down. From then on the maintenance mode task is
     * not queried, and startVMShutdownThread ends by logging an ungraceful-shutdown event and
     * saving the vCenter details.
     */
    private boolean isVCSAVMShutdown = false;
    /**
     * Migration counters summed over priorities by recordMigrationResult and
     * recordMigrationTimeout. logMigrationResult turns them into one event and then resets them to
     * zero.
     */
    private int totalVMSPoweredOn = 0;
    private int totalVMSMigrated = 0;
    private int totalVMSFailed = 0;
    private int totalMigrationTimeout = 0;
    /**
     * Timeout flags raised from any priority pass. Each is checked and cleared once at the end of
     * its start method, so one event is logged however many passes timed out.
     */
    private boolean bVMShutdownTimeout = false;
    private boolean bVAppShutdownTimeout = false;
    /**
     * Once-per-instance guards for the vApp VM shutdown event and the vCenter-offline event,
     * because shutdownVApps runs once per priority.
     */
    private boolean bVAppVMShutdownEventLogged = false;
    private boolean bVAppVCenterOfflineEventLogged = false;
    /**
     * The constructor reads these flags, except the delay flag, which setDelayMaintenanceMode sets
     * in run() from the UPS setup or the global setting.
     */
    private boolean isVMPrioritizationEnabled = false;
    private boolean isDelayMaintenanceModeEnabled = false;
    private boolean isSkipMaintenanceModeEnabled = false;
    private boolean isAdvancedMode = false;
    /**
     * vSAN context given through the setters. On a non-critical host only vApps and VMs using
     * vsanDatastoreName are shut down, and the VM whose guest IP equals vsanWitnessHostIp is
     * skipped.
     */
    private boolean vsanNonCriticalHost = false;
    private String vsanDatastoreName = null;
    private String vsanWitnessHostIp = null;
    /**
     * Return codes of executeGuestVMShutdown. shutdownVAppsViaESXi compares the result against 1,
     * the timeout value.
     */
    public static final int VMSHUTDOWNOK = 0;
    public static final int VMSHUTDOWNTIMEOUT = 1;
    public static final int VAPPSHUTDOWNOK = 0;
    public static final int VAPPSHUTDOWNTIMEOUT = 1;
    /**
     * Order of the passes: walked forward for shutdown and backward for migration. A null entry
     * means the single, non-prioritized duration applies.
     */
    private List<VMPriority> priorities;

    public ExecuteSupportedVirtualizationFeatures(ShutdownState sState,
                                                  HostSystem hostSystemVal,
                                                  ServiceInstance vCenterServiceInstance,
                                                  int ups_setup,
                                                  Set<String> vHostsToShutdown,
                                                  String criticalHost) {
        // Stores the inputs and takes a snapshot of the advanced-mode, prioritization and
        // skip-maintenance-mode settings, so config changes after construction do not affect this
        // run. A null host is accepted here, and run() then stops at its first check.
        hostSystemValue = hostSystemVal;
        serviceInstance	= vCenterServiceInstance;
        theState = sState;
        ups_setup_idx = ups_setup;
        virtualHostsToShutdown = vHostsToShutdown;
        mappedHostName = criticalHost;
        isAdvancedMode = AdvancedSetupHelper.isAdvancedShutdownMode();
        isVMPrioritizationEnabled = VMPrioritizationUtils.isVMPrioritizationEnabled();
        isSkipMaintenanceModeEnabled = VirtualizationUtils.isSkipMaintenanceModeEnabled();
        priorities = new VMPriorityVector(isVMPrioritizationEnabled).getPriorities();
    }

    @Override
    public void run() {
        // The order matters. Names and the vCenter details must be set before the DRS, vApp and
        // startup steps that read them, and the host is locked before anything is changed. In
        // advanced mode a missing UPS setup ends the run before the lock.
        logger.debug("run() - start, host: {}", mappedHostName);
        if (!canVirtualizationShutdownProceed()) {
            return;
        }
        setGlobalProperties();

        UPSSetup upsSetup = null;
        if (isAdvancedMode) {
            upsSetup = getAdvancedUPSSetup();
            if (upsSetup == null) {
                return;
            }
        }
        // delay maintenance mode?
        setDelayMaintenanceMode(upsSetup);
        // lock for shutdown
        VirtualisationStatusStore.getInstance().lockHostForShutdown(criticalHostName);
        // check DRS settings and event
        checkDrsWithDelayMaintenanceMode();
        // is PCNS running on VM?
        checkIfPCNSRunningOnVM();
        // compute virtual apps to shutdown
        computeVirtualAppsToShutdown();
        // wait startup in progress
        waitIfVMStartupInProgress();
        waitIfVAppStartupInProgress();
        // try entering Maintenance Mode
        putHostIntoMaintenanceMode();
        // shutdown
        virtualizationShutdown(upsSetup);
        // check if target host is being shutdown
        initiateTargetHostShutdown();
        // Runs after shutdown, so a task that has finished reports entered or error. A task still
        // running or queued reports nothing here.
        logEnterMaintenanceModeResult();
        logger.debug("run() - end");
    }

    /**
     * Acts only when maintenance mode is delayed and the host's cluster runs DRS fully automated.
     * It lowers the cluster default to partially automated and records the cluster name in the
     * status store when the change succeeds. Every other case leaves DRS alone.
     */
    private void checkDrsWithDelayMaintenanceMode() {
        if (!isDelayMaintenanceModeEnabled) {
            return;
        }
        ClusterComputeResource cluster = getClusterEntity();
        if (cluster == null) {
            logger.debug("checkDRSWithDelayMaintenanceMode() - host: {} not part of cluster", hostSystemName);
            return;
        }
        DrsSettings drs = new DrsSettings();
        if (!drs.isDrsEnabled(cluster) || !drs.isDrsFullyAutomated(cluster)) {
            return;
        }
        if (drs.setDrsDefaultBehavior(cluster, DrsBehavior.partiallyAutomated)) {
            VirtualisationStatusStore.getInstance().addClusterDrsChangedKey(cluster.getName());
        }
    }

    private void setDelayMaintenanceMode(UPSSetup upsSetup) {
        // Advanced mode takes the flag from the host's UPS setup, otherwise from the global
        // setting. DRS handling, migration, vCenter pre-shutdown steps and maintenance mode entry
        // read it later.
        isDelayMaintenanceModeEnabled = upsSetup != null
                ? upsSetup.getVMSettings().isHostMaintenanceModeDelayed()
                : VirtualizationUtils.isDelayMaintenanceModeEnabled();
        logger.debug("setDelayMaintenanceMode() - isDelayMaintenanceModeEnabled: {}", isDelayMaintenanceModeEnabled);
    }

    private boolean canVirtualizationShutdownProceed() {
        // Refuses a null, invalid, unresponsive or powered-off host, a host that is neither
        // managed nor Nutanix AHV, and a missing UPS config mode. The null check comes first so
        // the later checks never receive a null host.
        if (hostSystemValue == null) {
            logger.error("canVirtualizationShutdownProceed() - HostSystem is null, cannot execute virtualization shutdown");
            return false;
        }
        logger.debug("canVirtualizationShutdownProceed() - check host state");
        if (VMWareUtils.checkIfHostIsInInvalidState(hostSystemValue)) {
            logger.error("canVirtualizationShutdownProceed() - host not in valid state, cannot execute virtualization shutdown");
            return false;
        }
        logger.debug("canVirtualizationShutdownProceed() - check host responding");
        if (!VMWareUtils.checkIfHostIsResponding(hostSystemValue)) {
            logger.error("canVirtualizationShutdownProceed() - host not responding, cannot execute virtualization shutdown");
            return false;
        }
        logger.debug("canVirtualizationShutdownProceed() - check host powered on");
        if (!VMWareUtils.checkIfHostIsPoweredOn(hostSystemValue)) {
            logger.error("canVirtualizationShutdownProceed() - host powered off, cannot execute virtualization shutdown");
            return false;
        }

        if (!VirtualizationUtils.isManagedHost() && !VirtualizationUtils.isNutanixAHV()) {
            logger.debug("canVirtualizationShutdownProceed() - host is not managed");
            return false;
        }
        if (VirtualizationUtils.getUPSConfigMode() == null) {
            logger.debug("canVirtualizationShutdownProceed() - ups config mode not found");
            return false;
        }
        return true;
    }

    private void setGlobalProperties() {
        // Must run before any step that uses names. connESXiHost keeps the critical host name when
        // it is an IP address or resolves. Otherwise the IP is looked up through the connection
        // and stored in ShutdownState, so startVMShutdownThread can reuse it later.
        hostSystemName = hostSystemValue.getName();
        logger.debug("setGlobalProperties() - hostSystemName: " + hostSystemName);
        criticalHostName = VMWareUtils.getCriticalHost(serviceInstance, hostSystemValue);
        logger.debug("setGlobalProperties() - criticalHostName: " + criticalHostName);
        setVCSADetails();
        if (IPUtils.isValidIPAddress(criticalHostName) || VirtualizationUtils.isHostnameResolvable(criticalHostName)) {
            connESXiHost = criticalHostName;
        } else {
            connESXiHost = VMWareUtils.getIPAddressFromHostname(serviceInstance, criticalHostName);
            // Stored under the critical host name; startVMShutdownThread reads it back when it
            // saves the vCenter host.
            theState.setIPForESXiHost(criticalHostName, connESXiHost);
        }
        logger.debug("setGlobalProperties() - connESXiHost: " + connESXiHost);
    }

    private UPSSetup getAdvancedUPSSetup() {
        // Physical UPS setups and virtual-host shutdown setups are resolved by host, which may
        // change ups_setup_idx. Any other setup is read from config at the current index. A null
        // result makes run() return.
        UPSSetup upsSetup = null;
        if (AdvancedSetupHelper.isPhysicalUPS(ups_setup_idx)) {
            logger.debug("getAdvancedUPSSetup() - physical UPS setup, looking up upsSetup");
            upsSetup = getVMSettingsOfHost();
        } else if (AdvancedSetupHelper.isShutdownVirtualHostsEnabled(ups_setup_idx)) {
            upsSetup = getVMSettingsOfHost();
        } else {
            upsSetup = AdvancedSetupHelper.readUPSSetupFromConfig(ups_setup_idx);
        }
        if (upsSetup == null) {
            logger.debug("getAdvancedUPSSetup() - upsSetup is null");
        }
        return upsSetup;
    }

    private UPSSetup getVMSettingsOfHost() {
        // Finds the UPS setup assigned to mappedHostName and adopts its group as ups_setup_idx, so
        // later config reads and ShutdownState flags use that group.
        UPSSetup upsSetup = AdvancedSetupHelper.getHostUPSSetup(mappedHostName);
        if (upsSetup != null) {
            logger.debug("getVMSettingsOfHost() - using upsSetup " + upsSetup.getName() + " to execute virtualizaton shutdown");
            ups_setup_idx = upsSetup.getGroup();
        } else {
            logger.debug("getVMSettingsOfHost() - unable to find upsSetup");
        }
        return upsSetup;
    }

    /**
     * Virtualization Shutdown functions
     * Used to stop the VM's from the different Critical Hosts
     */
    private void virtualizationShutdown(UPSSetup upsSetup) {
        // Migration runs first and to completion. Then vApp shutdown and VM shutdown run at the
        // same time on a two-thread pool. invokeAll blocks until both finish, so this method
        // returns only after every priority pass of both.
        logger.debug("virtualizationShutdown() - start");
        boolean isVMMigrationEnabled;
        boolean isVMVAppShutdownEnabled;
        // Advanced setups read the two switches from their own VM settings, and the others read
        // the global keys.
        if (upsSetup != null) {
            isVMMigrationEnabled = upsSetup.getVMSettings().isGuestVMMigrationEnabled();
            isVMVAppShutdownEnabled = upsSetup.getVMSettings().isGuestVMVAppShutdownEnabled();
        } else {
            isVMMigrationEnabled = VirtualizationUtils.getBooleanGlobal("enable_guest_vm_migration");
            isVMVAppShutdownEnabled = VirtualizationUtils.getBooleanGlobal("enable_guest_vm_vapp_shutdown");
        }
        if (isVMMigrationEnabled) {
            startVMMigration();
        }
        if (isVMVAppShutdownEnabled) {
            // Each Thread object is used only as a Runnable. A pool thread calls its run method
            // directly, and the Thread itself is never started.
            ExecutorService service = Executors.newFixedThreadPool(2);
            List<Callable<Object>> callables = new ArrayList<>();
            /**
             * vApp shutdown
             */
            callables.add(Executors.callable(new Thread(this::startVAppShutdownThread)));
            /**
             * Virtual Machine Shutdown
             */
            callables.add(Executors.callable(new Thread(this::startVMShutdownThread)));
            try {
                service.invokeAll(callables);
                // Both tasks have finished by this point, so shutdownNow only releases the pool
                // threads.
                service.shutdownNow();
            } catch (InterruptedException ex) {
                logger.error("virtualizationShutdown() - InterruptedException: ", ex);
            }
        }
        logger.debug("virtualizationShutdown() - end");
    }
    
    private void logEnterMaintenanceModeResult() {
        // Reports the maintenance mode task outcome once, as success or error, and sets the flag.
        // It does not query the task after the vCenter VM has gone down. A NullPointerException
        // while vCenter is marked off is taken as the lost connection and logged at debug level.
        logger.debug("logEnterMaintenanceModeResult() - start");
        if (hostInMaintenanceModeTask == null) {
            logger.debug("logEnterMaintenanceModeResult() - task is null");
            return;
        }
        if (bMaintenanceResultLogged == true) {
            logger.debug("logEnterMaintenanceModeResult() - bMaintenanceResultLogged is true");
            return;
        }
        if (isVCSAVMShutdown) {
            logger.debug("logEnterMaintenanceModeResult() - not checking Maintenance Mode task result as vCSA VM has been shut down");
            return;
        }
        try {
            if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.success) {
                VirtualizationUtils.logMaintenanceModeEnteredEvent(hostSystemName);
                bMaintenanceResultLogged = true;
            } else if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.error) {
                String error_description = hostInMaintenanceModeTask.getTaskInfo().getError() != null ?
                        hostInMaintenanceModeTask.getTaskInfo().getError().getLocalizedMessage() : null;
                VirtualizationUtils.logMaintenanceModeErrorEvent(hostSystemName, error_description);
                bMaintenanceResultLogged = true;
            }
        } catch (NullPointerException ex) {
            if (VMWareConnection.getInstance().isVCSAOff()) {
                logger.debug("logEnterMaintenanceModeResult() - unable to get Maintenance Mode task result as vCenter connection is not available");
            } else
                logger.error("logEnterMaintenanceModeResult() - NullPointerException: " + ex);
        } catch (Exception ex) {
            logger.error("logEnterMaintenanceModeResult() - Exception: ", ex);
        }
        logger.debug("logEnterMaintenanceModeResult() - end");
    }

    private void setVCSADetails() {
        // The vCenter VM name is recorded whenever the VM is found. Its UUID is recorded only when
        // the VM runs on this critical host, matched by critical host name, by system name, or by
        // IP address when that check is enabled.
        logger.debug("setVCSADetails() - start");
        VirtualMachine vCSAVM = VMWareUtils.getVCenterServerVM(serviceInstance);
        if (vCSAVM == null) {
            logger.debug("setVCSADetails() - vCSAVM is null");
            return;
        }
        vCSAName = vCSAVM.getName();
        HostSystem vCSAHostSystem = VMWareUtils.getHostOfVirtualMachine(vCSAVM, serviceInstance);
        if (vCSAHostSystem == null) {
            logger.debug("setVCSADetails() - vCSAHostSystem is null");
            return;
        }
        if (vCSAHostSystem.getName().equalsIgnoreCase(criticalHostName)
                || vCSAHostSystem.getName().equalsIgnoreCase(hostSystemName)
                || (VirtualizationUtils.isCheckVcsaIpAddressEnabled()
                && VMWareUtils.isESXiHostIPAddress(criticalHostName, vCSAHostSystem))) {
            vCSAUuid = vCSAVM.getConfig().getUuid();
        }
    }

    /**
     * Virtual Machine vapp Shutdown functions
     * Used to stop the VM's from the different applications that are hosted by Critical Hosts
     */
    public void startVAppShutdownThread() {
        // Runs one VAppShutdownRunnable per priority and gives it at most its configured seconds.
        // The wait ends early when the worker finishes, because a terminating thread notifies
        // waiters on itself. Example: a duration of 90 waits up to 90000 ms and then interrupts.
        logger.debug("startVAppShutdownThread() - start, host: {}", hostSystemName);
        waitIfVAppStartupInProgress();
        VMPrioritizationDurations durations = VMPrioritizationUtils.readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN);
        for (VMPriority priority : priorities) {
            logger.debug("startVAppShutdownThread() - priority: {}", priority);
            int duration = getVMShutdownDuration(durations, priority);
            // A zero duration must be skipped, because wait(0) would block until the worker ends
            // with no time limit.
            if (duration == 0) {
                logger.warn("startVAppShutdownThread() - duration is 0, no VApp shutdown for priority: {}", priority);
                /**
                 * Do not attempt to shutdown VApps if not enabled
                 */
                continue;
            }
            VAppShutdownRunnable r = new VAppShutdownRunnable(this, priority);
            Thread vAppShutdownThread = new Thread(r);
            vAppShutdownThread.start();
            synchronized (vAppShutdownThread) {
                try {
                    logger.debug("startVAppShutdownThread() - wait for shutdown duration: {}", duration);
                    vAppShutdownThread.wait(duration * 1000);
                } catch (InterruptedException e) {
                    logger.debug("startVAppShutdownThread() - something else interrupted our thread");
                }
                logger.debug("startVAppShutdownThread() - duration complete, interrupt thread");
                // Interrupting a worker that has already ended has no effect. A running worker
                // sees the flag at its next interrupt check.
                vAppShutdownThread.interrupt();
            }
        }
        // One timeout event covers all passes. The ShutdownState flag and set are then cleared, so
        // the next shutdownVApps call for this setup computes the vApps again.
        checkAndlogVAppShutdownTimeout();
        /**
         * Cleanup
         */
        theState.clearvAppShutdownThreadRunInitiated(ups_setup_idx);
        theState.clearvAppShutdownSet();
        logger.debug("startVAppShutdownThread() - end");
    }
    
    private void startVMMigration() {
        // Branches on the connection type. With vCenter, a missing connection or a host outside a
        // cluster only waits out the migration durations. Fully automated DRS without delayed
        // maintenance mode is left to move the VMs during those waits, and every other case
        // migrates manually. A direct ESXi connection or no connection only logs a
        // migration-failed event.
        logger.info("startVMMigration() - start, host: {} ",hostSystemName );
        boolean isDRSEnabled = false;
        boolean isDRSFullyAutomated = false;
        try {
            String ESXiAPIType = getESXiAPITypeFromServiceInstance();
            if ((ESXiAPIType != null) && ("VirtualCenter".equalsIgnoreCase(ESXiAPIType))) {
                if (serviceInstance == null) {
                    logger.info("startVMMigration() - no vCenter available, waiting migration duration");
                    sleepMigrationDuration();
                    return;
                }
                ClusterComputeResource cluster = getClusterEntity();
                if (cluster == null) {
                    VirtualizationUtils.logHostOutOfClusterLogEvent(mappedHostName);
                    logger.info("startVMMigration() - host not part of cluster, waiting for migration duration");
                    sleepMigrationDuration();
                    return;
                }
                DrsSettings drs = new DrsSettings();
                isDRSEnabled = drs.isDrsEnabled(cluster);
                isDRSFullyAutomated = drs.isDrsFullyAutomated(cluster);
                if (isDRSEnabled && isDRSFullyAutomated && isDelayMaintenanceModeEnabled) {
                    logger.info("startVMMigration() - DRS Fully Automated & Delay Maintenance Mode enabled");
                }
                // The flag is per setup index, so the DRS enabled or disabled event appears once
                // even when several hosts of the same setup migrate.
                if (!theState.isVMMigrationLoggingInitiated(ups_setup_idx)) {
                    theState.setVMMigrationLoggingInitiated(ups_setup_idx);
                    if (!isDelayMaintenanceModeEnabled && isDRSEnabled && isDRSFullyAutomated) {
                        VirtualizationUtils.logDRSEnabledVMMigrationLogEvent(cluster.getName());
                    } else {
                        logger.debug("startVMMigration() - VMs are getting manually migrated to other healthy hosts");
                        VirtualizationUtils.logDRSDisabledVMMigrationLogEvent(cluster.getName());
                    }
                }
                if (isDRSEnabled && isDRSFullyAutomated && !isDelayMaintenanceModeEnabled) {
                    logger.debug("startVMMigration() - waiting migration duration for DRS to complete");
                    sleepMigrationDuration();
                } else {
                    startManualVMMigration(cluster, serviceInstance);
                }
            } else if ((ESXiAPIType != null) && ("HostAgent".equalsIgnoreCase(ESXiAPIType))) {
                /**
                 * vCenter offline
                 */
                VirtualizationUtils.logMigrationFailedVCenterOfflineLogEvent();
            } else if (serviceInstance == null) {
                VirtualizationUtils.logMigrationFailedVCenterOfflineLogEvent();
            }
        } catch (Exception e) {
            logger.error("startVMMigration() - Exception: " + e);
        }
        // Only the DRS path clears the flag here; startManualVMMigration clears it itself after
        // each priority.
        if (!isDelayMaintenanceModeEnabled && isDRSEnabled && isDRSFullyAutomated) {
            // reset VM Migration logging initiated
            logger.debug("startVMMigration() - clearing VM Migration logging initiated");
            theState.clearVMMigrationLoggingInitiated(ups_setup_idx);
        }
    }

    public void shutdownVApps(VMPriority priority) {
        // Called once per priority. With vCenter, the first call for this setup index computes the
        // vApps again and logs the summary events. Each call then powers off the started vApps of
        // its priority that were not already triggered, and waits for them. Without vCenter, or
        // after any other exception, it falls back to shutting down this host's vApp VMs over
        // ESXi.
        Boolean shutdownViaESX = false;
        logger.debug("shutdownVApps() - start, host: " + hostSystemName);
        try {
            String ESXiAPIType = getESXiAPITypeFromServiceInstance();
            if ((ESXiAPIType != null) && ("VirtualCenter".equalsIgnoreCase(ESXiAPIType))) {
                logger.debug("shutdownVApps() - serviceInstance is not ESXi");
                /**
                 * check is shutdown thread already started.
                 */
                if (!theState.isvAppShutdownThreadRunInitiated(ups_setup_idx)) {
                    // The flag is set before computing, so only one caller per setup index
                    // computes again and logs. Later calls use vAppShutdownSet as it stands.
                    theState.setvAppShutdownThreadRunInitiated(ups_setup_idx);
                    computeVirtualAppsToShutdown();
                    // The order matters: the none event checks both sets before
                    // checkAndlogVAppOnHealthyHostEvent empties the healthy-host set.
                    checkAndlogVAppShutdownStartingEvent();
                    checkAndlogNoVAppToShutdownEvent();
                    checkAndlogVAppOnHealthyHostEvent();
                }
                if (vAppShutdownSet.isEmpty()) {
                    return;
                }
                List<VirtualApp> filteredVAppList = VMPrioritizationUtils.filterVAppsByPriority(vAppShutdownSet, priority);
                if (filteredVAppList.isEmpty()) {
                    return;
                }
                ArrayList<Task> vAppShutdownTasks = new ArrayList<>(filteredVAppList.size());
                Iterator<VirtualApp> iter = filteredVAppList.iterator();
                while (iter.hasNext()) {
                    // Checked before each vApp. On interrupt the remaining vApps are listed as
                    // skipped, the timeout is flagged, and tasks already started are not waited
                    // for.
                    if (Thread.currentThread().isInterrupted()) {
                        logger.error("shutdownVApps() - shutdown has been interrupted");
                        if (iter != null) {
                            while (iter.hasNext()) {
                                VirtualApp vApp = iter.next();
                                logger.error("shutdownVApps() - timeout, skipped VApp: " + vApp.getName());
                            }
                        }
                        setTimeoutDuringVAppShutdown(priority);
                        return;
                    }
                    VirtualApp vApp = iter.next();
                    if (vApp == null || vApp.getName() == null || vApp.getSummary() == null) {
                        logger.debug("shutdownVApps() - invalid vApp: " + vApp);
                        continue;
                    }
                    // The HTML-escaped name is the key in ShutdownState and the text in events.
                    String vAppName = StringEscapeUtils.escapeHtml(vApp.getName());
                    logger.debug("shutdownVApps() - vApp: " + vAppName);
                    if (isVCSAOrPCNSOnVApp(vApp, vAppName)) {
                        logger.debug("shutdownVApps() - VCSA or PCNS found on vApp: " + vAppName);
                        continue;
                    }
                    // The name is marked before the power-off is issued, so another run that
                    // shares this ShutdownState and reaches the same vApp skips it.
                    if (!theState.isvAppShutdownTriggered(vAppName)) {
                        theState.setvAppShutdownSet(vAppName);
                        /**
                         * vApp not already shutdown
                         */
                        vAppShutdownTasks = checkAndShutdownVApp(vApp, vAppName, vAppShutdownTasks);
                    }
                }
                // Runs after every task has been issued, so the power-offs proceed together while
                // the waiting happens one task at a time.
                waitForVAppShutdownTasksToComplete(vAppShutdownTasks);
            } else if ((ESXiAPIType != null) && ("HostAgent".equalsIgnoreCase(ESXiAPIType))) {
                checkLogVCenterOfflineForVAppShutdown();
                // shutdownVApps via ESXi vSphere client
                shutdownViaESX = true;
            } else if (serviceInstance == null) {
                checkLogVCenterOfflineForVAppShutdown();
                // shutdownVApps via ESXi vSphere client
                shutdownViaESX = true;
            }
        } catch (InterruptedException interruptedEx) {
            // An interrupt during the wait counts as a timeout, and the interrupt flag is set
            // again for the caller.
            setTimeoutDuringVAppShutdown(priority);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error("shutdownVApps() - Exception: ", e);
            // Any other failure on the vCenter path switches this priority to the ESXi fallback
            // below.
            shutdownViaESX = true;
        }

        if (shutdownViaESX) {
            shutdownVAppsViaESXi(priority);
        }
        logger.debug("shutdownVApps() - end");
    }

    private void checkLogVCenterOfflineForVAppShutdown() {
        // Logs the vCenter-offline event for vApp shutdown at most once per instance, since every
        // priority pass can reach this point.
        if (!bVAppVCenterOfflineEventLogged) {
            VirtualizationUtils.logVAppShutdownFailedVCenterServerOfflineEvent();
            bVAppVCenterOfflineEventLogged = true;
        }
    }

    private void checkLogVAppVMShutdown() {
        // Logs the vApp VM shutdown event at most once per instance across the ESXi fallback
        // passes.
        if (!bVAppVMShutdownEventLogged) {
            VirtualizationUtils.logVAppVMShutdownLogEvent(mappedHostName);
            bVAppVMShutdownEventLogged = true;
        }
    }

    private ArrayList<Task>
    checkAndShutdownVApp(VirtualApp vAppToBeShutdown,
                         String vAppName,
                         ArrayList<Task> vAppShutdownTasks)
            throws TaskInProgress, InvalidState, VAppConfigFault, RuntimeFault, RemoteException {
        // Climbs the parents to the vApp's Datacenter for the event text. A started vApp gets a
        // power-off task added to the list; a stopped vApp only gets a not-powered-on event. Any
        // other state adds nothing.
        VirtualAppSummary vAppSummary = vAppToBeShutdown.getSummary();
        ManagedEntity currentEntity = vAppToBeShutdown;
        // search for Datacenter with current object
        while (!(currentEntity instanceof Datacenter)) {
            currentEntity = currentEntity.getParent();
        }
        if (VMWareUtils.isVAppStarted(vAppSummary)) {
            String dataCenterName = "";
            if ((currentEntity != null) && (currentEntity.getName() != null)) {
                // escape single or double quotes in the data center name
                dataCenterName = StringEscapeUtils.escapeHtml(currentEntity.getName());
            }
            VirtualizationUtils.logVAppShutdownEnabledEvent(vAppName, dataCenterName);
            logger.debug("checkAndShutdownVApp() - powerOffVApp_Task started for vApp: " + vAppToBeShutdown.getName());
            // false requests a non-forced power-off. The task is collected here and waited on
            // later by waitForVAppShutdownTasksToComplete.
            vAppShutdownTasks.add(vAppToBeShutdown.powerOffVApp_Task(false));
        } else if (VMWareUtils.isVAppStopped(vAppSummary)) {
            skipPoweredOffVAppShutdown(vAppToBeShutdown, (Datacenter) currentEntity);
        }
        return vAppShutdownTasks;
    }

    private void shutdownVAppsViaESXi(VMPriority priority) {
        // ESXi fallback. It lists this host's VMs over a fresh ESXi connection and keeps those
        // that vAppVMMap ties to vApps of this priority. It shuts them down with shutdownVAppVM
        // set, so the vApp exclusion in executeGuestVMShutdown does not skip them. A result of 1
        // (VMSHUTDOWNTIMEOUT) flags the vApp timeout.
        logger.debug("shutdownVAppsViaESXi() - trying to shut down vApp VMs with ESXi for priority: {}", priority);
        VirtualMachine[] criticalVMList = getVMsForShutdownViaESXiHost(true);
        if (criticalVMList == null || criticalVMList.length <= 0) {
            logger.debug("shutdownVAppsViaESXi() - VM list is empty");
            return;
        }
        List<VirtualMachine> shutdownVMList = VMPrioritizationUtils.filterVAppVMsByPriority(criticalVMList, vAppVMMap, priority);
        if (shutdownVMList == null || shutdownVMList.size() <= 0) {
            return;
        }
        try {
            checkLogVAppVMShutdown();
            if ((executeGuestVMShutdown(shutdownVMList, true, priority) == 1)) {
                setTimeoutDuringVAppShutdown(priority);
            }
        } catch (RemoteException ex) {
            logger.error("shutdownVAppsViaESXi() - RemoteException: ", ex);
        }
    }

    private boolean isVCSAOrPCNSOnVApp(VirtualApp vAppToShutdown, String vAppName) {
        // A vApp holding the vCenter VM is skipped, with an event each time. A vApp holding the
        // PCNS VM is also skipped, but its event is logged only the first time it is recorded in
        // ShutdownState.
        if (checkIfVAppHasVCenterServerApplianceRunning(vAppToShutdown)) {
            VirtualizationUtils.logVAppWithVCSAEvent(vAppName);
            return true;
        }
        if (checkIfVAppHasPCNSVMRunning(vAppToShutdown)) {
            if (!theState.getVAppRunningPCNS(vAppName)) {
                theState.addVAppRunningPCNS(vAppName);
                VirtualizationUtils.logVAppWithPCNSVMAEvent(vAppName);
            }
            return true;
        }
        return false;
    }

    private void waitForVAppShutdownTasksToComplete(ArrayList<Task> vAppShutdownTasks)
            throws RuntimeFault, RemoteException, InterruptedException {
        // Blocks on each task in turn. A successful power-off is saved to the status store under
        // the critical host. The vApp name leaves the in-progress set whether the power-off
        // succeeded or not.
        for (Task vAppShutdownTask : vAppShutdownTasks) {
            String vAppName = vAppShutdownTask.getAssociatedManagedEntity().getName();
            logger.debug("waitForVAppShutdownTasksToComplete() - waitForTask started for vApp: " + vAppName);
            if (vAppShutdownTask.waitForTask() == "success") {
            	//save the vApp to property file after successfull powering off
                VirtualisationStatusStore.getInstance().savevAppToPropertyFile(criticalHostName, vAppName);
                logger.debug("waitForVAppShutdownTasksToComplete() - successfully powered off vApp: " + vAppName);
            } else {
                logger.error("waitForVAppShutdownTasksToComplete() - failed to power off vApp: " + vAppName);
            }
            theState.removevAppShutdownSet(vAppName);
        }
    }

    private String getESXiAPITypeFromServiceInstance() {
    	// refresh serviceInstance from the vCenter connection
        String ESXiAPIType = null;
        if (VMWareConnection.getInstance().isvCenterServerConnectionSuccessful()) {
        	serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
        	ESXiAPIType = serviceInstance.getAboutInfo().getApiType();
        } else {
        	serviceInstance = null;
        }
        return ESXiAPIType;
    }
    
    private void checkAndlogNoVAppToShutdownEvent() {
        // Logs the none event only when both sets are null or empty.
        logger.debug("checkAndlogNoVAppToShutdownEvent() - start");
        if ((vAppShutdownSet == null || vAppShutdownSet.isEmpty())
                && (vAppShutdownSetOnHealthyHost == null || vAppShutdownSetOnHealthyHost.isEmpty())) {
            VirtualizationUtils.logVAppShutdownNoneEvent(mappedHostName);
        }
    }

    private void checkAndlogVAppShutdownStartingEvent() {
        // Logs the starting event when either set has entries, including vApps that will only be
        // reported as skipped because of healthy hosts.
        logger.debug("checkAndlogVAppShutdownStartingEvent() - start");
        if ((vAppShutdownSet != null && !vAppShutdownSet.isEmpty())
                || (vAppShutdownSetOnHealthyHost != null && !vAppShutdownSetOnHealthyHost.isEmpty())) {
            VirtualizationUtils.logVAppShutdownStartingEvent(mappedHostName);
        }
    }

    private void checkIfPCNSRunningOnVM() {
        // Caches the PCNS VM name for the skip checks. It stays null when no such VM is found.
        logger.debug("checkIfPCNSRunningOnVM() - start");
        VirtualMachine PCNSVirtualMachine = VMWareUtils.getVirtualMachineOnWhichPCNSInstalled(serviceInstance);
        if (PCNSVirtualMachine != null) {
            sPCNSVMName = PCNSVirtualMachine.getName();
            logger.debug("checkIfPCNSRunningOnVM() - PCNS on VM: " + sPCNSVMName);
        } else {
            logger.debug("checkIfPCNSRunningOnVM() - PCNS not found on VM");
        }
    }

    private boolean checkIfVAppHasPCNSVMRunning(VirtualApp vApp) {
        // Case-insensitive name match against the cached PCNS VM. Returns false when no name is
        // cached or on a remote error.
        boolean bRunningOnVApp = false;
        try {
            if (sPCNSVMName != null) {
                VirtualMachine[] virtualMachines = vApp.getVMs();
                for (VirtualMachine virtualMachine : virtualMachines) {
                    if (virtualMachine.getName().equalsIgnoreCase(sPCNSVMName)) {
                        bRunningOnVApp = true;
                        return bRunningOnVApp;
                    }
                }
            }
        } catch (RemoteException e) {
            logger.error("checkIfVAppHasPCNSVMRunning() - RemoteException: ", e);
        }
        return bRunningOnVApp;
    }

    private boolean checkIfVAppHasVCenterServerApplianceRunning(VirtualApp vApp) {
        // True at the first VM of the vApp found to be the vCenter server. A remote error counts
        // as false.
        boolean bRunningOnVApp = false;
        try {
            VirtualMachine[] virtualMachines = vApp.getVMs();
            for (VirtualMachine virtualMachine : virtualMachines) {
                if (VMWareUtils.isVCenterServerInstalledOnVM(virtualMachine, serviceInstance)) {
                    bRunningOnVApp = true;
                    return bRunningOnVApp;
                }
            }
        } catch (RemoteException e) {
            logger.error("checkIfVAppHasVCenterServerApplianceRunning() - RemoteException: ", e);
        }
        return bRunningOnVApp;
    }

    private void waitIfVAppStartupInProgress() {
        // Polls once a second, with no upper limit, until no vApp in vAppShutdownSet has startup
        // in progress, and logs one event before waiting. An empty set returns at once, so the
        // check only has effect after computeVirtualAppsToShutdown has filled the set.
        logger.debug("waitIfVAppStartupInProgress() - start");
        if (checkIfVAppStartUpInProgress()) {
            /**
             * Log event into vCenter Server
             */
            VirtualizationUtils.logVirtualizationStartupInProgressEvent(mappedHostName);

            /**
             * Wait if host is in startup mode
             */
            do {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
            } while (checkIfVAppStartUpInProgress());

        }
        logger.debug("waitIfVAppStartupInProgress() - end");
    }

    private boolean checkIfVAppStartUpInProgress() {
        // An exception for one vApp is logged and the scan moves on to the next vApp.
        boolean bStartupInProgress = false;
        if (vAppShutdownSet != null && !vAppShutdownSet.isEmpty()) {
            Iterator<VirtualApp> vAppIter = vAppShutdownSet.iterator();
            while (vAppIter.hasNext()) {
                VirtualApp vApp = vAppIter.next();
                try {
                    if ((vApp != null) && (vApp.getName() != null) && (theState.isVMWareVAppStartupInProgress(vApp.getName()))) {
                        bStartupInProgress = true;
                        return bStartupInProgress;
                    }
                } catch (Exception ex) {
                    logger.debug("checkIfVAppStartUpInProgress() - Exception: " + ex.getMessage());
                }
            }
        }
        return bStartupInProgress;
    }

    private void waitIfVMStartupInProgress() {
        // Same once-a-second poll, keyed on the critical host name in ShutdownState rather than on
        // vApps.
        logger.debug("waitIfVMStartupInProgress() - start");
        if (theState.isVMWareVMStartupInProgress(criticalHostName)) {
            /**
             * Log event into vCenter Server
             */
            VirtualizationUtils.logVirtualizationStartupInProgressEvent(mappedHostName);

            /**
             * Wait if host is in startup mode
             */
            do {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
            } while (theState.isVMWareVMStartupInProgress(criticalHostName));

        }
        logger.debug("waitIfVMStartupInProgress() - end");
    }


    private void checkAndlogVAppOnHealthyHostEvent() {
        // For each vApp kept running because a linked host is healthy, logs a skip event if the
        // vApp is started and has a powered-on VM, then removes it from the set. After the scan
        // the set is empty.
        logger.debug("checkAndlogVAppOnHealthyHostEvent() - start");
        if ((vAppShutdownSetOnHealthyHost != null) && (!vAppShutdownSetOnHealthyHost.isEmpty())) {
            Iterator<VirtualApp> vAppsShutdownSetWithHealthyHostIterator = vAppShutdownSetOnHealthyHost.iterator();
            while (vAppsShutdownSetWithHealthyHostIterator.hasNext()) {
                VirtualApp virtualApp = vAppsShutdownSetWithHealthyHostIterator.next();
                ManagedEntity currentEntity = virtualApp;
                // search for Datacenter with current object
                while (!(currentEntity instanceof Datacenter)) {
                    currentEntity = currentEntity.getParent();
                }
                // The Datacenter found above supplies the datacenter name for the skip event.
                if (virtualApp.getSummary() instanceof VirtualAppSummary) {
                    VirtualAppSummary vAppsummary = virtualApp.getSummary();
                    //check vApp is started. we will not log if the vApp is stopped
                    if (vAppsummary.getVAppState().toString().equalsIgnoreCase(VirtualAppVAppState.started.toString())
                            && isVMPoweredOnWithinVApp(virtualApp)) {
                        skipVAppShutdown_VMsOnHealthyHost(virtualApp, (Datacenter) currentEntity);
                    }
                }
                vAppsShutdownSetWithHealthyHostIterator.remove();
            }
        }
    }

    private boolean isVMPoweredOnWithinVApp(VirtualApp virtualApp) {
        // True at the first powered-on VM. False for an empty vApp, when no VM is powered on, or
        // on a remote error.
        boolean VMPoweredOnWithinvApp = false;
        try {
            VirtualMachine[] virtualMachines = virtualApp.getVMs();
            for (VirtualMachine virtualMachine : virtualMachines) {
                // Check if the power state is poweredOn
                if (virtualMachine.getRuntime().getPowerState().toString().equalsIgnoreCase(VirtualMachinePowerState.poweredOn.toString())) {
                    VMPoweredOnWithinvApp = true;
                    return VMPoweredOnWithinvApp;
                }
            }
        } catch (RemoteException e) {
            logger.error("isVMPoweredOnWithinVApp() - RemoteException: ", e);
        }
        return VMPoweredOnWithinvApp;
    }

    private void skipPoweredOffVAppShutdown(VirtualApp vApp, Datacenter datacenter) {
        // Logs the not-powered-on event unless the vApp's name is already in ShutdownState's
        // shutdown set, which marks it as stopped during this shutdown. Exceptions are only
        // logged.
        try {
            boolean logvAppPoweredOff = true;
            logger.debug("skipPoweredOffVAppShutdown() - vApp: {}", vApp.getName());
            Set<String> vAppAlreadyShutdownByPCNS = theState.getvAppShutdownSet();
            for (String vAppAlreadyShutdown : vAppAlreadyShutdownByPCNS) {
                if (vAppAlreadyShutdown.equalsIgnoreCase(vApp.getName())) {
                    logvAppPoweredOff = false;
                    break;
                }
            }
            /**
             * Log event
             */
            if (logvAppPoweredOff) {
                Vector<String> params = new Vector<>();
                params.add(vApp.getName());
                params.add(datacenter.getName());
                VirtualizationUtils.logVAppNotPoweredOnEvent(params);
            }
        } catch (Exception e) {
            logger.error("skipPoweredOffVAppShutdown() - Exception: ", e);
        }
    }

    private void skipVAppShutdown_VMsOnHealthyHost(VirtualApp virtualApp, Datacenter datacenter) {
        // Logs the skip event with the vApp and datacenter names; failures are only logged.
        logger.debug("skipVAppShutdown_VMsOnHealthyHost() - start");
        try {
            Vector<String> params = new Vector<>();
            params.add(virtualApp.getName());
            params.add(datacenter.getName());
            VirtualizationUtils.logSkipVAppShutdownVMOnHealthyHostEvent(params);
        } catch (Exception e) {
            logger.error("skipVAppShutdown_VMsOnHealthyHost() - Exception: ", e);
        }
    }

    private void computeVirtualAppsToShutdown() {
        // Builds both vApp sets again from the full vCenter inventory. A vApp is considered when
        // it, or one of its child vApps, has VMs on this host, and it is then sorted into the
        // shutdown set or the healthy-host set. Only a vCenter connection is searched. An error
        // ends the scan with whatever was collected so far.
        try {
            logger.debug("computeVirtualAppsToShutdown() - host: {}", hostSystemName);
            vAppShutdownSet.clear();
            vAppShutdownSetOnHealthyHost.clear();
            if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {
                //nothing to shut down
                return;
            }
            String ESXiAPIType = getESXiAPITypeFromServiceInstance();
            // Read once before the loop so the per-setup force flag applies to every vApp below.
            boolean bForceVAppShutdown = VirtualizationUtils.isForceVAppShutdownEnabled(ups_setup_idx);
            if (ESXiAPIType != null && "VirtualCenter".equalsIgnoreCase(ESXiAPIType)) {
                ManagedEntity[] vAppEntity = new InventoryNavigator(serviceInstance.getRootFolder()).searchManagedEntities(VirtualizationUtils.VirtualAppEntity);
                if (vAppEntity == null) {
                    return;
                }
                logger.debug("computeVirtualAppsToShutdown() - vApp Entity is not null");
                for (ManagedEntity vAppObject : vAppEntity) {
                    if (vAppObject instanceof VirtualApp) {
                        VirtualApp vApp = (VirtualApp) vAppObject;
                        logger.debug("computeVirtualAppsToShutdown() - vApp: {} ", vApp.getName());
                        Set<String> vAppHosts = new HashSet<>();
                        //Check if master vApp
                        ResourceConfigSpec[] rcs = vApp.getChildConfiguration();
                        if (rcs != null && rcs.length > 0) {
                            // Hosts of child vApps are collected first, and the vApp's own VMs are
                            // added next, so a master vApp counts hosts from both levels.
                            vAppHosts = checkMasterVApp(rcs, vApp);
                        }
                        if (vApp.getVMs().length > 0) {
                            logger.debug("computeVirtualAppsToShutdown() - vApp contains VMs");
                            /**
                             * if this is a vSAN non-critical host, only add VMs which are using
                             * vSAN datastore.
                             */
                            if (!vsanNonCriticalHost || (vsanNonCriticalHost && VsanUtils.isAnyVMInArrayUsingDatastore(vApp.getVMs(), vsanDatastoreName))) {
                                vAppHosts.addAll(getVAppVMHosts(vApp.getVMs(), vApp.getName()));
                            }
                        }
                        // Only vApps with at least one VM on this host, matched by system name, go
                        // further.
                        if (vAppHosts == null || vAppHosts.isEmpty() || !vAppHosts.contains(hostSystemName)) {
                            logger.debug("computeVirtualAppsToShutdown() - skipping vApp: {} as hosts is null, empty or critical host not in use", vApp.getName());
                            continue;
                        }
                        /**
                         * if force vapp shutdown is enabled
                         *      always shutdown the vApps
                         * else
                         *      if this is a vSAN non-critical host
                         *          always shutdown the vApps
                         *      else
                         *          if all linked hosts are critical
                         *              shutdown vApp
                         *          else
                         *              do not shutdown vApp
                         */
                        checkShutdownVApp(vAppHosts, bForceVAppShutdown, vApp);
                    }
                }
                // Runs after the scan because each master entry needs every child's VM list
                // already in vAppVMMap.
                addMasterVAppsToAppVmMap();
            }
        } catch (InvalidProperty e) {
            logger.error("computeVirtualAppsToShutdown() - InvalidProperty: " + e);
        } catch (NotAuthenticated e) {
            logger.error("computeVirtualAppsToShutdown() - NotAuthenticated: " + e);
        } catch (RuntimeFault e) {
            logger.error("computeVirtualAppsToShutdown() - RuntimeFault: " + e);
        } catch (RemoteException e) {
            logger.error("computeVirtualAppsToShutdown() - RemoteException: " + e);
        } catch (Exception e) {
            logger.error("computeVirtualAppsToShutdown() - Exception: ", e);
        }
    }

    private void addMasterVAppsToAppVmMap() {
        // Add the VMs of the child vApps to their master vApp
        if (masterVAppMap.isEmpty()) {
            logger.debug("addMasterVAppsToAppVmMap() - no master vApps found");
            return;
        }
        for (Map.Entry<String, List<String>> entry : masterVAppMap.entrySet()) {
            String masterVAppName = entry.getKey();
            List<String> childVApps = entry.getValue();
            logger.debug("addMasterVAppsToAppVmMap() - master vApp: {}", masterVAppName);
            List<String> vAppVMs = new ArrayList<>();
            for (String vAppName : childVApps) {
                // Add all vApp children VMs for the master vApp
                if (vAppVMMap.containsKey(vAppName)) {
                    logger.debug("addMasterVAppsToAppVmMap() - adding all child vApp: {} VMs to list", vAppName);
                    vAppVMs.addAll(vAppVMMap.get(vAppName));
                }
            }
            if (vAppVMs.size() > 0) {
                logger.debug("addMasterVAppsToAppVmMap() - adding master vApp: {} to map", masterVAppName);
                if (vAppVMMap.containsKey(masterVAppName)) {
                    vAppVMs.addAll(vAppVMMap.get(masterVAppName));
                }
                vAppVMMap.put(masterVAppName, vAppVMs);
            }
        }
    }
    
    private Set<String> checkMasterVApp(ResourceConfigSpec[] resourceConfigArray, VirtualApp vApp) {
        // Walks the vApp's child resource entries and skips any child that is not a vApp. For each
        // child vApp with VMs it collects host names, records that child's local VMs in vAppVMMap
        // and links it to the master in masterVAppMap. A child whose VM list cannot be read is
        // skipped.
        Set<String> vAppHosts = new HashSet<>();
        boolean isChildVAppUsingDatastore = false;
        for (ResourceConfigSpec resourceConfig : resourceConfigArray) {
            ManagedObjectReference mor = resourceConfig.getEntity();
            if (mor.getType().equals(VirtualizationUtils.VirtualAppEntity)) {
                VirtualApp childApp = new VirtualApp(serviceInstance.getServerConnection(), mor);
                logger.debug("checkMasterVApp() - child vApp: {}", childApp.getName());
                VirtualMachine[] vmArray;
                try {
                    vmArray = childApp.getVMs();
                } catch (RemoteException e) {
                    logger.error("checkMasterVApp() - RemoteException: ", e);
                    continue;
                }
                if (vmArray.length > 0) {
                    logger.debug("checkMasterVApp() - child vApp contains VMs");
                    // Set once any child uses the vSAN datastore. The flag decides below whether
                    // this master counts at all on a non-critical host.
                    if (vsanNonCriticalHost && !isChildVAppUsingDatastore && VsanUtils.isAnyVMInArrayUsingDatastore(vmArray, vsanDatastoreName)) {
                        isChildVAppUsingDatastore = true;
                        logger.debug("checkMasterVApp() - child vApp is using vSAN Datastore on a non-critical host");
                    }
                    vAppHosts.addAll(getVAppVMHosts(vmArray, childApp.getName()));
                    addChildVAppToMasterVAppMap(vApp.getName(), childApp.getName());
                } else {
                    // no VM's, no host to add
                    logger.debug("checkMasterVApp() - child vApp contains no VMs");
                }
            }
        }
        /**
         * vSAN non-critical host:
         * if none of the child vApp VMs use the vSAN datastore, the master vApp
         * is not shut down.
         */
        if (vsanNonCriticalHost && !isChildVAppUsingDatastore && vAppHosts.size() > 0) {
            // An empty host set makes computeVirtualAppsToShutdown skip this master, and removing
            // its map entry keeps addMasterVAppsToAppVmMap from merging its children.
            logger.debug("checkMasterVApp() - non-critical host vApp children not using vSAN Datastore, clearing vAppHosts");
            vAppHosts.clear();
            masterVAppMap.remove((vApp.getName()));
        }
        return vAppHosts;
    }

    private void addChildVAppToMasterVAppMap(String masterVApp, String childVApp) {
        // Appends the child to the master's list and creates the list on first use. Calling it
        // twice with the same pair adds the child twice.
        List<String> appList = masterVAppMap.get(masterVApp);
        if (appList == null) {
            appList = new ArrayList<String>();
        }
        appList.add(childVApp);
        masterVAppMap.put(masterVApp, appList);
    }
    
    private Set<String> getVAppVMHosts(VirtualMachine[] vmList, String vAppName) {
        // Returns the host names of all the given VMs. As a side effect it stores, under vAppName,
        // the names of those VMs on this host other than the vCenter VM; the stored list replaces
        // any earlier one, and nothing is stored when it is empty. The local hostSystemValue hides
        // the field, which stays unchanged.
        Set<String> vAppHosts = new HashSet<>();
        List<String> vAppVMList = new ArrayList<>();
        for (VirtualMachine vM : vmList) {
            logger.debug("getVAppVMHosts() - vApp VM: {}", vM.getName());
            HostSystem hostSystemValue = VMWareUtils.getHostOfVirtualMachine(vM, serviceInstance);
            if (hostSystemValue != null) {
                logger.debug("getVAppVMHosts() - vApp VM Host: {}", hostSystemValue.getName());
                vAppHosts.add(hostSystemValue.getName());
                if (hostSystemName.equalsIgnoreCase(hostSystemValue.getName())) {
                    // remove vCSA VM's from addition to logging
                    if (!VMWareUtils.isVCenterServerInstalledOnVM(vM, serviceInstance)) {
                        logger.debug("getVAppVMHosts() - adding VM");
                        vAppVMList.add(vM.getName());
                    }
                }
            }
        }
        if (vAppVMList.size() > 0) {
            logger.debug("getVAppVMHosts() - add vmList to map");
            vAppVMMap.put(vAppName, vAppVMList);
        } else {
            logger.debug("getVAppVMHosts() - vmList is empty");
        }
        return vAppHosts;
    }

    private void checkShutdownVApp(Set<String> vAppHosts, boolean bForceVAppShutdown, VirtualApp vApp) {
        // Example: hosts esx1 and esx2 with a critical event active only on esx1 put the vApp in
        // the healthy-host set; with the event active on both it is shut down. Force mode or a
        // non-critical vSAN host skips this check.
        if (bForceVAppShutdown || vsanNonCriticalHost) {
            // force vApp shutdown or vSAN non-critical host
            if (vsanNonCriticalHost) {
                logger.debug("checkShutdownVApp() - shutting down vApp as its using the vSAN Datastore");
            }
            setVirtualAppsToBeShutdown(vApp);
        } else {
            // set to be shutdown only when all linked critical hosts are in weak/critical state
            boolean allVAppHostsCritical = true;
            // The loop does not stop at the first healthy host, but the result is the same.
            for (String vAppHost : vAppHosts) {
                if (!theState.checkIfCriticalEventActive(vAppHost)) {
                    allVAppHostsCritical = false;
                }
            }
            if (allVAppHostsCritical) {
                setVirtualAppsToBeShutdown(vApp);
            } else {
                setvAppsWithVMsOnHealthyHost(vApp);
            }
        }
    }

    private void setVirtualAppsToBeShutdown(VirtualApp vApp) {
        if (!vAppShutdownSet.contains(vApp)) {
            if (vApp != null) {
                logger.debug("setVirtualAppsToBeShutdown() - vApp: {}", vApp.getName());
            }
            vAppShutdownSet.add(vApp);
        }
    }

    private void setvAppsWithVMsOnHealthyHost(VirtualApp vApp) {
        if (!vAppShutdownSetOnHealthyHost.contains(vApp)) {
            if (vApp != null) {
                logger.debug("setvAppsWithVMsOnHealthyHost() - vApp: {}", vApp.getName());
            }
            vAppShutdownSetOnHealthyHost.add(vApp);
        }
    }

    /**
     * Virtual Machine Shutdown functions
     * Used to stop the VM's from the different Critical Hosts
     */
    public void startVMShutdownThread() {
        // For each priority it checks the connection again and runs a vmShutdownRunnable for at
        // most that priority's duration, then interrupts it. After the last pass it logs one
        // timeout event if any pass flagged one. If the vCenter VM was stopped, it saves the VM's
        // name and its host's IP to the status store.
        logger.debug("startVMShutdownThread() - start");
        waitIfVMStartupInProgress();
        // VM Shutdown Initiate event
        VirtualizationUtils.logVMShutdownEvent(mappedHostName);
        // get durations for each priority
        VMPrioritizationDurations durations = VMPrioritizationUtils.readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN);
        // for each priority
        for (VMPriority vmPriority : priorities) {
            logger.debug("startVMShutdownThread() - priority: {}", vmPriority);
            // checkVMShutdownServerConnection;
            checkVMShutdownServerConnection();
            if (hostSystemValue != null) {
                // get duration for this priority
                int duration = getVMShutdownDuration(durations, vmPriority);
                // if duration == 0 log warning and continue
                if (duration == 0) {
                    logger.warn("startVMShutdownThread() - duration is 0, no VM shutdown for priority: {}", vmPriority);
                    continue;
                }
                // start thread
                vmShutdownRunnable r = new vmShutdownRunnable(hostSystemValue, this, vmPriority);
                Thread VMShutdownThread = new Thread(r);
                VMShutdownThread.start();
                synchronized (VMShutdownThread) {
                    // wait for duration
                    try {
                        logger.debug("startVMShutdownThread() - wait for shutdown duration: {}", duration);
                        // The wait ends when the worker ends or after duration * 1000 ms; for
                        // example, 60 waits up to 60000 ms.
                        VMShutdownThread.wait(duration * 1000);
                    } catch (InterruptedException e) {
                        // nothing to do here
                        logger.debug("startVMShutdownThread() - something else interrupted our thread");
                    }
                    logger.debug("startVMShutdownThread() - duration complete, interrupt thread");
                    VMShutdownThread.interrupt();
                }

            } else {
                logger.error("startVMShutdownThread() - host is null, no VM shutdown for priority: {}", vmPriority);
            }
        }
        checkAndlogVMShutdownTimeout();
    	//	 if vCSA VM has been shutdown uncleanly, log event and save the vCSA details
        if (isVCSAVMShutdown) {
            // The event needs a working connection; the property and the host are saved either
            // way.
            if (VMWareConnection.getInstance().validateServiceInstance()) {
                VirtualizationUtils.logVCSAVMUngracefulShutdownEvent(vCSAName);
            }        	
            VirtualisationStatusStore.getInstance().setProperty("VCSA_VM", vCSAName);
            
            // Prefers the IP that setGlobalProperties stored when the critical host name did not
            // resolve, and otherwise asks the host object for its IP.
            if (theState.getIPForESXiHost(criticalHostName) != null) {
            	VirtualisationStatusStore.getInstance().setVcsaHost(theState.getIPForESXiHost(criticalHostName), criticalHostName);
            } else if ( hostSystemValue != null) {
            	VirtualisationStatusStore.getInstance().setVcsaHost(VMWareUtils.getESXiHostIPAddress(hostSystemValue), criticalHostName);
            } else {
            	 logger.warn("saveVcsaHostToPropertiesFile() - unable to save property, vCSA Host is null");
            }
        }
        logger.debug("startVMShutdownThread() - end");
    }

    /**
     * Check the connection state of hostSystem
     *
     */
    private void checkVMShutdownServerConnection() {
        // If the vCenter instance is no longer valid, switches to a direct ESXi connection on
        // connESXiHost and finds the host again there. Otherwise a host object that has gone stale
        // is looked up again by mappedHostName.
        if (!VMWareConnection.getInstance().validateServiceInstance()) {
            /**
             * Switching to ESXi on criticalHost if not already switched
             */
            logger.debug("checkVMShutdownServerConnection() - using ESXi Host connection");
        	serviceInstance = null;
            serviceInstance = VMWareConnection.getInstance().getESXiHostInstance(connESXiHost);
            hostSystemValue = VMWareUtils.getHostUsingIPOrDNSName(serviceInstance, connESXiHost);
        } else if (VMWareUtils.isHostSystemValid(hostSystemValue, mappedHostName) == false) {
            // get a new hostSystem
            logger.debug("checkVMShutdownServerConnection() - hostSystem is invalid, attempting to create a new one");
            hostSystemValue = VMWareUtils.getHostSystem(mappedHostName);
        }        
    }

    private int getVMShutdownDuration(VMPrioritizationDurations durations, VMPriority vmPriority) {
        // A non-null priority uses its prioritized duration. Null uses the single vApp and VM
        // shutdown duration from the advanced setup at ups_setup_idx or from the global key, and
        // gives 0 when the advanced setup is missing. Values are seconds, since callers multiply
        // them by 1000.
        int duration = 0;
        if (vmPriority != null) {
            duration = durations.getDuration(vmPriority);
        } else {
            if (isAdvancedMode) {
                UPSSetup upsSetup = AdvancedSetupHelper.readUPSSetupFromConfig(ups_setup_idx);
                if (upsSetup != null) {
                    duration = upsSetup.getVMSettings().getGuestVMVappShutdownDuration();
                }
            } else {
                duration = VirtualizationUtils.getDurationGlobal("guest_vm_vapp_shutdown_duration");
            }
        }
        return duration;
    }
    
    synchronized VirtualMachine[] getVMsForShutdownViaESXiHost(boolean shutdownVAppVM) {
        // Acts only when fetching vApp VMs or when vCenter is invalid. It then opens an ESXi
        // connection to connESXiHost, replaces serviceInstance and hostSystemValue, and returns
        // the host's VMs. It returns null otherwise, and also for a host in maintenance mode, a
        // powered-off host or any exception. Synchronized on this instance, like
        // executeGuestVMShutdown.
        VirtualMachine[] criticalVMList = null;
        try {
            logger.debug("getVMsForShutdownViaESXiHost() - host: " + connESXiHost);
            if ((shutdownVAppVM) || !VMWareConnection.getInstance().validateServiceInstance()) {
                // if shutting down vApp VMs
                // service instance is always ESXi
            	serviceInstance = null;
                logger.debug("getVMsForShutdownViaESXiHost() - using AD credentials to get list of VMs");
                serviceInstance = VMWareConnection.getInstance().getESXiHostInstance(connESXiHost);
                if (serviceInstance != null) {
                	hostSystemValue = VMWareUtils.getHostUsingIPOrDNSName(serviceInstance, connESXiHost);
                    if (hostSystemValue != null && !hostSystemValue.getRuntime().isInMaintenanceMode() && VMWareUtils.checkIfHostIsPoweredOn(hostSystemValue)) {
                        criticalVMList = hostSystemValue.getVms();
                    }
                } else {
                    logger.debug("getVMsForShutdownViaESXiHost() - serviceInstance is null, unable to get list of VMs");
                }
            }
        } catch (Exception ex) {
            logger.error("getVMsForShutdownViaESXiHost() - Exception: ", ex);
        }
        return criticalVMList;
    }

    synchronized int executeGuestVMShutdown(List<VirtualMachine> criticalVMList,
    		boolean shutdownVAppVM, VMPriority priority) 
    				throws TaskInProgress, InvalidState, RuntimeFault, RemoteException{
        // Shut Down Each VM in the host
        if (criticalVMList == null) {
            logger.debug("executeGuestVMShutdown() - no critical VMs found");
            return VMSHUTDOWNOK;
        }
        logger.info("executeGuestVMShutdown() - {} VMs to shut down for priority: {}", criticalVMList.size(), priority);
        Iterator<VirtualMachine> iter = criticalVMList.iterator();
        while (iter.hasNext()) {
            VirtualMachine vM = iter.next();
            String vmName = vM.getName();
            logger.info("executeGuestVMShutdown() - VM: {}", vmName);
                // check for interrupt
            if (Thread.currentThread().isInterrupted()) {
                logger.error("executeGuestVMShutdown() - shutdown has been interrupted");
                if (iter != null) {
                    while (iter.hasNext()) {
                        VirtualMachine vm = iter.next();
                        logger.error("executeGuestVMShutdown() - timeout skipped shutdown of VM: {}", vm.getName());
                    }
                }
                return VMSHUTDOWNTIMEOUT;
            }
            if (isVMPoweredOffOrShuttingDown(vM, vmName)) {
                logger.info("executeGuestVMShutdown() - not shutting down, VM already off or shutting down");
                continue;
            }
            if (isVsanWitnessHostVM(vM, vmName)) {
                logger.info("executeGuestVMShutdown() - not shutting down, VM is vSAN witness host");
                continue;
            }
            if (vsanNonCriticalHost && !VsanUtils.isVmUsingDatastore(vM, vsanDatastoreName)) {
                logger.info("executeGuestVMShutdown() - not shutting down, non-critical host VM not using vSAN datastore");
                continue;
            }
            // Example: without prioritization the vCenter VM is always kept. With prioritization,
            // in any priority other than NONE, it is shut down and isVCSAVMShutdown is set.
            boolean isVCSAVM = isVCenterVM(vM, shutdownVAppVM, vmName);
            if (isVCSAVM && !isShutdownOfVCSAVMOk(vM, vmName, priority)) {
                logger.info("executeGuestVMShutdown() - not shutting down; vCSA VM");
                continue;
            }
            if(isPCNSInstalledOnVM(vmName)) {
                logger.info("executeGuestVMShutdown() - not shutting down; PCNS installed on VM");
                continue;
            }
            /**
             * Skip VMs that are part of a vApp unless vApp VMs are being shut down
             */
            if (!checkIfShutdownOfVAppVMIsOk(vM, shutdownVAppVM, vmName)) {
                logger.info("executeGuestVMShutdown() - not shutting down; VM is part of a vApp");
                continue;
            }
            /**
             * Shutdown fault tolerant VMs
             */
            vM = checkFaultTolerantVMShutdown(vM);
            if (vM == null) {
                logger.info("executeGuestVMShutdown() - not shutting down; FT VM is null");
                continue;
            }
            /**
             * Skip the shutdown of the VM in critical hosts if its getting migrated
             */
            if (isVMGettingMigrated(vmName)) {
                logger.info("executeGuestVMShutdown() - not shutting down; VM getting migrated");
                continue;
            }
            /**
             * vCSA VM pre-shutdown tasks
             */
            if (isVCSAVM) {
                // Runs just before the vCenter VM's shutdown request, while the vCenter connection
                // can still log the event and raise the alarm.
                preShutdownVCSAVmTasks(vM, vmName);
            }
            /**
             * Shutdown and Power off VM
             */
            shutdownAndPowerOffVM(vM, vmName);
            logger.info("executeGuestVMShutdown() - after shutdown");
        }
        logger.debug("executeGuestVMShutdown() - end");
        return VMSHUTDOWNOK;
    }

	private boolean isVsanWitnessHostVM(VirtualMachine vM, String vmName) {
		// Matches only on the guest's reported IP address. A VM with no guest info or no IP is
		// never treated as the witness.
		boolean isVsanWitnessHost = false;
		if (vsanWitnessHostIp == null) {
			logger.debug("isVsanWitnessHostVM() - vSanWitnessHostIp is null");
			return isVsanWitnessHost;
		}
		if (vM.getGuest() != null && vM.getGuest().getIpAddress() != null && vM.getGuest().getIpAddress().equals(vsanWitnessHostIp)) {
			isVsanWitnessHost = true;
		}
		return isVsanWitnessHost;
	}

    private void preShutdownVCSAVmTasks(VirtualMachine vM, String vmName) {
    	// Carries out its steps at most once, and only while the VM is powered on and not already
    	// shutting down. It marks vCSA as off in VMWareConnection, which the maintenance mode
    	// result checks later use to explain a failed task query. It then logs the event and
    	// raises the alarm when guest tools are running.
    	logger.debug("preShutdownVCSAVmTasks() - start");
        if (!bPreShutdownVcsaVmTasksComplete
                && (vM.getRuntime() != null)
                && (vM.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn)
                && !vM.getGuest().getGuestState().equalsIgnoreCase(VirtualMachineGuestState.shuttingDown.toString())) {
            logger.debug("preShutdownVCSAVmTasks() - carrying out tasks");
            /**
             * Set vCSA shutdown in ServiceInstance
             */
            VMWareConnection.getInstance().vCSAOff(true);
            /**
             * Log vCSA VM shutdown event
             */
            VirtualizationUtils.logVCSAVMShutdownEvent(vmName);
            /**
             * Create vCenter alarm
             */
            if (vM.getGuest().getToolsRunningStatus().equalsIgnoreCase(VirtualMachineToolsRunningStatus.guestToolsRunning.toString())) {
                CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostSystemValue.getName(), "alert");
            }
            /**
             * Logs Event if Maintenance Mode needs to be cancelled for the host connected to vCenter Server
             */
            if (hostSystemName != null && !isDelayMaintenanceModeEnabled && !isSkipMaintenanceModeEnabled) {
            	VirtualizationUtils.logMaintenanceModeCancelledEvent(hostSystemName);
            }
            bPreShutdownVcsaVmTasksComplete = true;
        } else {
        	logger.debug("preShutdownVCSAVmTasks() - not carrying out tasks");
        }
		logger.debug("preShutdownVCSAVmTasks() - end");
	}

	private boolean isVMPoweredOffOrShuttingDown(VirtualMachine vM, String vmName) {
    	// Anything other than powered on with a guest that is not shutting down counts as off or
    	// shutting down; a suspended VM counts as off.
    	if ((vM.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn)
                && !vM.getGuest().getGuestState().equalsIgnoreCase(VirtualMachineGuestState.shuttingDown.toString())) {
			return false;
		}
		return true;
	}

	private boolean isVCenterVM(VirtualMachine vM, boolean shutdownVAppVM, String vmName) {
    	// The install check is skipped during vApp VM passes, but the UUID saved by setVCSADetails
    	// can still match there.
    	if (!shutdownVAppVM && VMWareUtils.isVCenterServerInstalledOnVM(vM, serviceInstance)) {
    		logger.debug("isVCenterVM() - found vCSA VM: {}", vmName);
    		return true;
    	} else if (vCSAUuid != null && vM.getConfig().getUuid().equalsIgnoreCase(vCSAUuid)) {
    		logger.debug("isVCenterVM() - found vCSA VM: {} using UUID", vmName);
    		return true;
    	}
		return false;
	}

	private boolean isShutdownOfVCSAVMOk(VirtualMachine vM, String vmName, VMPriority priority) {
        // Approving also sets isVCSAVMShutdown as a side effect.
        if (!isVMPrioritizationEnabled || (priority == VMPriority.NONE)) {
        	logger.debug("isShutdownOfVCSAVMOk() - found vCSA VM: {} in priority group: {}, not shutting it down", vmName, priority);
        	return false;
        }
        logger.debug("isShutdownOfVCSAVMOk() - found vCSA VM: {} in priority group: {}, OK to shut down", vmName, priority);
        isVCSAVMShutdown = true;
		return true;
	}

	private boolean isPCNSInstalledOnVM(String vmName) {
		// True only for a case-insensitive match with the cached PCNS VM name.
		if (sPCNSVMName != null) {
            if (sPCNSVMName == null || vmName.equalsIgnoreCase(sPCNSVMName)) {
            	return true;
            }
        }
		return false;
	}

	private boolean checkIfShutdownOfVAppVMIsOk(VirtualMachine vM, boolean shutdownVAppVM, String vmName) {
    	// Outcome: a vApp pass allows every VM. A normal pass refuses VMs that have a parent vApp
    	// and VMs listed in vAppVMMap, and allows the rest.
    	if (shutdownVAppVM || (!shutdownVAppVM && (vM.getParentVApp().getMOR() == null))) {
    		boolean bVAppVM = false;
    		if (!vAppVMMap.isEmpty()) {
    			for (List<String> vmList : vAppVMMap.values()) {
    				if (vmList.contains(vmName)) {
    					bVAppVM = true;
    					break;
    				}
    			}
    		}
    		if (shutdownVAppVM || !bVAppVM) {
    			return true;
    		} else {
    			logger.debug("checkIfShutdownOfVAppVMIsOk() - skipping vApp VM: {}", vmName);
    			return false;
    		}
    	} else {
    		logger.debug("checkIfShutdownOfVAppVMIsOk() - skipped shutdown of VM: {} as its part of a vApp", vmName);
    		return false;
    	}
	}

	private VirtualMachine checkFaultTolerantVMShutdown(VirtualMachine vmToShutdown) {
        // Applies only to VMs whose fault tolerance is running. A primary is shut down only when
        // the host of each secondary is being shut down; the loop stops at the first that is not,
        // and a primary with no secondaries is shut down. A secondary whose primary's host is
        // being shut down is replaced by the primary; otherwise it is skipped.
        if (VirtualMachineFaultToleranceState.running.toString().equalsIgnoreCase(vmToShutdown.getSummary().getRuntime().getFaultToleranceState().toString())) {
            boolean bShutdownVM = true;
            logger.debug("checkFaultTolerantVMShutdown() - checking Fault Tolerance configuration");
            FaultToleranceConfigInfo faultToleranceConfigInfo = vmToShutdown.getSummary().getConfig().getFtInfo();
            if (faultToleranceConfigInfo instanceof FaultTolerancePrimaryConfigInfo) {
                logger.debug("checkFaultTolerantVMShutdown() - configured as primary VM");
                // if critical host has only primary VM's, shut down the host.  If it has a secondary VM on it, don't shut down the host.
                ManagedObjectReference[] secondaryVMsMOR = ((FaultTolerancePrimaryConfigInfo) faultToleranceConfigInfo).getSecondaries();
                for (ManagedObjectReference managedObjectReference : secondaryVMsMOR) {
                    bShutdownVM = checkIfFaultTolerantVMNeedsShutdown(managedObjectReference);
                    if (!bShutdownVM) {
                        break;
                    }
                }
            } else if (faultToleranceConfigInfo instanceof FaultToleranceSecondaryConfigInfo) {
                logger.debug("checkFaultTolerantVMShutdown() - configured as secondary VM");
                // get the primary host and see if it is about to be shut down
                ManagedObjectReference primaryMOR = ((FaultToleranceSecondaryConfigInfo) faultToleranceConfigInfo).getPrimaryVM();
                bShutdownVM = checkIfFaultTolerantVMNeedsShutdown(primaryMOR);
                if (bShutdownVM) {
                    // get all the details so that the primary Virtual Machine can be shut down
                    if (serviceInstance != null) {
                    	// The primary is built on the current connection. Without a connection the
                    	// secondary itself stays the target.
                    	vmToShutdown = new VirtualMachine(serviceInstance.getServerConnection(), primaryMOR);
                    } else {
                        logger.error("checkFaultTolerantVMShutdown() - serviceInstance not set");
                    }
                }
            }
            if (!bShutdownVM) {
                logger.debug("checkFaultTolerantVMShutdown() - VM does not need to be shut down");
                return null;
            }
        }
        return vmToShutdown;
	}

	private boolean isVMGettingMigrated(String vmName) 
			throws TaskInProgress, InvalidState, RuntimeFault, RemoteException {
    	// Searches vCenter's recent tasks for a MigrateVM_Task on a VM of this name that is queued
    	// or running. Without a vCenter connection it returns false. A runtime error stops the
    	// scan with the result found so far.
    	boolean bMigrationInProgress = false;
    	logger.debug("isVMGettingMigrated() - start, VM: {}", vmName);
    	if (serviceInstance != null) {
    		String ESXiAPIType = serviceInstance.getAboutInfo().getApiType();
    		if ((ESXiAPIType != null) && ("VirtualCenter".equalsIgnoreCase(ESXiAPIType))) {
    			TaskManager taskManager = serviceInstance.getTaskManager();
    			Task[] tasks = taskManager.getRecentTasks();
    			try {
    				for(Task task : tasks) {
    					if((task.getAssociatedManagedEntity() != null
    							&& task.getAssociatedManagedEntity() instanceof VirtualMachine)
    							&& (task.getAssociatedManagedEntity().getName() != null 
    							&& task.getAssociatedManagedEntity().getName().equalsIgnoreCase(vmName))){
    						TaskInfo taskInfo = task.getTaskInfo();
    						if(taskInfo != null
    								&& taskInfo.getName() != null 
    								&& taskInfo.getName().equalsIgnoreCase("MigrateVM_Task")
    								&& (taskInfo.getState() != null
    								&& taskInfo.getState().toString().equalsIgnoreCase(TaskInfoState.queued.toString())
    								|| (taskInfo.getState().toString().equalsIgnoreCase(TaskInfoState.running.toString())))){
    							bMigrationInProgress = true;
    							break;
    						}
    					}
    				}
    			} catch (RuntimeException e) {
    				logger.error("isVMGettingMigrated() - RuntimeException for VM: " + vmName +  " : " + e);
    			}
    		}
    	}
    	/**
    	 * Skip the shutdown of the VM in critical hosts if its getting migrated 
    	 */
    	if(bMigrationInProgress) {
    		logger.error("isVMGettingMigrated() - skipped shutdown of VM: " + vmName +  " because its getting migrated");
    	}
    	logger.debug("isVMGettingMigrated() - end");
    	return bMigrationInProgress;
    }

	private void shutdownAndPowerOffVM(VirtualMachine vM, String vmName) {
        // With guest tools running it asks the guest OS to shut down; otherwise it powers the VM
        // off. The name is saved to the status store only when the request was accepted, not when
        // the VM has actually stopped.
        String VMShutdownName = null;
        logger.debug("shutdownAndPowerOffVM() - start, VM: {}", vmName);
        if (vM.getGuest().getToolsRunningStatus().equalsIgnoreCase( VirtualMachineToolsRunningStatus.guestToolsRunning.toString())) {
        	VMShutdownName = shutdownGuestVM(vM, vmName);
        } else {
        	VMShutdownName = powerOffVM(vM, vmName);
        }
        if (VMShutdownName != null) {
        	VirtualisationStatusStore.getInstance().saveVMToPropertyFile(criticalHostName, VMShutdownName);
        }
        logger.debug("shutdownAndPowerOffVM() - end");
	}

	private String shutdownGuestVM(VirtualMachine vM, String vmName) {
		// Requests a guest shutdown and returns the VM name, or returns null and logs the reason
		// when the request fails.
		String vmShutdownName = null;
		logger.debug("shutdownGuestVM() - start, VM: {}", vmName);
        try {
        	//power off guest
            vM.shutdownGuest();
            logger.debug("shutdownGuestVM() - after VM: {} shutdown", vmName);
            vmShutdownName = vmName;
        } catch (com.vmware.vim25.TaskInProgress ex) {
            logger.error("shutdownGuestVM() - TaskInProgress VM: {}, reason: {}", vmName, ex.getLocalizedMessage());
        } catch (InvalidState ex) {
            logger.error("shutdownGuestVM() - InvalidState VM: {}, reason: {}", vmName, ex.getLocalizedMessage());
        } catch (ToolsUnavailable ex) {
            logger.error("shutdownGuestVM() - ToolsUnavailable VM: {}, reason: {}", vmName, ex.getLocalizedMessage());
        } catch (RuntimeFault ex) {
            logger.error("shutdownGuestVM() - RuntimeFault VM: {}, reason: {}", vmName, ex.getLocalizedMessage());
        } catch (RemoteException ex) {
            logger.error("shutdownGuestVM() - RemoteException VM: {}, reason: {}", vmName, ex.getLocalizedMessage());
        } catch (Exception ex) {
            logger.error("shutdownGuestVM() - Exception VM: {}, reason: {}", vmName, ex.getLocalizedMessage());
        }
		return vmShutdownName;
	}

	private String powerOffVM(VirtualMachine vM, String vmName) {
		// Starts a power-off task without waiting for it. Returns the VM name, or null when
		// starting the task fails.
		String vmShutdownName = null;
		logger.debug("powerOffVM() - start, VM: {}", vmName);
        try {
        	//power off
            vM.powerOffVM_Task();
            logger.debug("powerOffVM() - after VM: {} power off", vmName);
            vmShutdownName = vmName;
        } catch (com.vmware.vim25.TaskInProgress ex) {
            logger.error("powerOffVM() - TaskInProgress VM: {}", vmName);
        } catch (InvalidState ex) {
            logger.error("powerOffVM() - InvalidState VM: {}", vmName);
        } catch (RuntimeFault ex) {
            logger.error("powerOffVM() - RuntimeFault VM: {}", vmName);
        } catch (RemoteException ex) {
            logger.error("powerOffVM() - RemoteException VM: {}", vmName);
        } catch (Exception ex) {
            logger.error("powerOffVM() - Exception VM: {}", vmName);
        }
		return vmShutdownName;
	}

	private boolean checkIfFaultTolerantVMNeedsShutdown(ManagedObjectReference managedObjectReference) {
		// Looks up the host of the fault tolerance partner VM over the current connection and
		// checks whether that host's name or IP is in virtualHostsToShutdown. Returns false when
		// there is no connection.
		boolean VMNeedsShutdown = false;
		if (serviceInstance == null) {
			logger.error("checkIfFaultTolerantVMNeedsShutdown() - service instance not set");
			return VMNeedsShutdown;
		}
		VirtualMachine virtualMachine = new VirtualMachine(serviceInstance.getServerConnection(), managedObjectReference);
		HostSystem hostWithFTVM = new HostSystem(serviceInstance.getServerConnection(), virtualMachine.getRuntime().getHost());
		if (virtualHostsToShutdown.contains(hostWithFTVM.getName()) || virtualHostsToShutdown.contains(VMWareUtils.getESXiHostIPAddress(hostWithFTVM)) ) {
			VMNeedsShutdown = true;
		}
		logger.error("checkIfFaultTolerantVMNeedsShutdown() - result: {}", VMNeedsShutdown);
		return VMNeedsShutdown;
	}

    /**
     * Virtual Machine Manual Migration functions
     * Used to move the VM's in the host that are on critical hosts to target hosts
     */
    public void startManualVMMigration(ClusterComputeResource cluster, ServiceInstance serviceInstance) {
        // Migrates this host's VMs one priority at a time in reverse order, each pass limited by
        // its migration duration. Targets come from the configured custom list, or else from the
        // cluster's hosts, narrowed by VMWareUtils.computeTargetHostList. With no targets it logs
        // a no-suitable-host event and waits out the durations. The serviceInstance parameter
        // hides the field.
        logger.info("startManualVMMigration() - start");
        if (hostSystemValue == null) {
            logger.error("startManualVMMigration() - no host specified");
            return;
        }
        
        logger.info("startManualVMMigration() - host:" + hostSystemValue.getName());
        logger.debug("startManualVMMigration() - critical hosts: " + virtualHostsToShutdown);
        boolean isCustomTargetHostsEnabled = false;
        String theSection;
        // Advanced mode reads the custom-target flag and the target host list from the setup's own
        // section. Otherwise both come from the global settings and the HostConfigSettings
        // section.
        if (isAdvancedMode) {
            theSection = ConfigurationKeys.getAdvancedSetupKey(ups_setup_idx);
            if (config.containsKey(theSection, "enable_custom_target_vm_migration")) {
                try {
                    // A missing or unparsable value leaves custom targets off.
                    isCustomTargetHostsEnabled = config.getBoolean(theSection, "enable_custom_target_vm_migration");
                } catch (NoSuchElementException | ConversionException e) {
                    logger.error("startManualVMMigration() - unable to get valid value for: enable_custom_target_vm_migration");
                }
            }
            theSection = ConfigurationKeys.getAdvancedSetupKey(ups_setup_idx);
        } else {
            isCustomTargetHostsEnabled = VirtualizationUtils.getBooleanGlobal("enable_custom_target_vm_migration");
            theSection = "HostConfigSettings";
        }
        Set<HostSystem> hostSystemList = null;
        if (isCustomTargetHostsEnabled) {
            logger.debug("startManualVMMigration() - custom target");
            // Read the IP addresses of the destination hosts from the config file
            List<String> customTargetHostList = Utils.readMigrationTargetHostsFromConfig(theSection);
            // An empty or missing custom list leaves hostSystemList null, which leads to the
            // no-suitable-host branch below.
            if (customTargetHostList != null && !customTargetHostList.isEmpty()) {
            	hostSystemList = VMWareUtils.getCustomTargetHostSystemList(customTargetHostList, serviceInstance);         	
            }
        } else {
            logger.debug("startManualVMMigration() - automatic target");
            /**
             * Fetch Target Host States
             */
            hostSystemList = VMWareUtils.getClusterHostSystemList(cluster);
        }

        logger.debug("startManualVMMigration() - target hosts: " + hostSystemList);
        if (hostSystemList != null) {
            for ( HostSystem x :hostSystemList) {
                logger.debug("startManualVMMigration() - hostsystem name: " + x.getName());
            }
        }
        
        Set<HostSystem> targetHostList = null;
        if (hostSystemList != null && !hostSystemList.isEmpty()) {
            targetHostList = VMWareUtils.computeTargetHostList(hostSystemList);
            logger.debug("startManualVMMigration() - non-critical target host size: " + targetHostList.size());
            for ( HostSystem x :targetHostList) {
                logger.debug("startManualVMMigration() - non-critical target host: " + x.getName());
            }
        } else {
            logger.debug("startManualVMMigration() - hostSystemList is empty: "  + hostSystemList);
        }
        if ((targetHostList != null) && (!targetHostList.isEmpty())) {
            /**
             * Don't migrate Virtual Machine if it is in maintenance mode or if it is not powered on
             */
            if (!hostSystemValue.getRuntime().isInMaintenanceMode() && VMWareUtils.checkIfHostIsPoweredOn(hostSystemValue)) {
                logger.warn("startManualVMMigration() - starting manual migration from: " + hostSystemValue.getName());

                // VM Prioritization duration
                VMPrioritizationDurations durations = VMPrioritizationUtils.readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION);
                // migrate in reverse order
                ListIterator<VMPriority> i = priorities.listIterator(priorities.size());
                while (i.hasPrevious()) {
                    VMPriority p = i.previous();
                    logger.debug("startManualVMMigration() - priority: " + p);
                    // get migration duration
                    int d = 0;
                    // A null priority uses the single migration duration, in seconds like the
                    // shutdown durations.
                    if (p == null) {
                        if (isAdvancedMode) {
                            UPSSetup upsSetup = AdvancedSetupHelper.readUPSSetupFromConfig(ups_setup_idx);
                            if (upsSetup != null) {
                                d = upsSetup.getVMSettings().getGuestVMMigrationDuration();
                            }
                        } else {
                            d = VirtualizationUtils.getDurationGlobal("guest_vm_migration_duration");
                        }
                    } else {
                        d = durations.getDuration(p);
                    }
                    // Zero skips the pass, because a wait of zero would have no time limit.
                    if (d == 0) {
                        logger.error("startManualVMMigration() - VM Migration Duration is zero for priority: " + p);
                    } else {
                        // migrate VMs in this priority
                        try {
                            VirtualMachine[] allVirtualMachines = hostSystemValue.getVms();
                            List<VirtualMachine> virtualMachines = VMPrioritizationUtils.filterVMsByPriority(allVirtualMachines, p);
                            // Only the HIGH pass puts the PCNS and vCenter VMs at the front of its
                            // list. Each match is inserted at index 0, so whichever is found later
                            // in the host's VM array ends up first.
                            if (p == VMPriority.HIGH) {
                                logger.debug("startManualVMMigration() - check for vcsa and PCNS vms");
                                String PCNSVMName = "";
                                VirtualMachine PCNSVM = VMWareUtils.getVirtualMachineOnWhichPCNSInstalled(serviceInstance);
                                if (PCNSVM != null) {
                                    PCNSVMName = PCNSVM.getName();
                                } else {
                                    logger.debug("startManualVMMigration() - PCNSVM not set");
                                }
                                String vCenterVMName = "";
                                VirtualMachine vCenterVM = VMWareUtils.getVCenterServerVM(serviceInstance);
                                if (vCenterVM != null) {
                                    vCenterVMName = vCenterVM.getName();
                                } else {
                                    logger.debug("startManualVMMigration() - vCenter VM not set");
                                }
                                for (int j = 0; j < allVirtualMachines.length; j++) {
                                    VirtualMachine v = allVirtualMachines[j];
                                    if (v.getName().equals(PCNSVMName)) {
                                        logger.debug("startManualVMMigration() - adding PCNS VM: " + PCNSVMName);
                                        // PCNS vm comes first
                                        virtualMachines.add(0, v);
                                        allVirtualMachines = (VirtualMachine[]) ArrayUtils.remove(allVirtualMachines, j);
                                    } else if (v.getName().equals(vCenterVMName)) {
                                        logger.debug("startManualVMMigration() - adding vCenter VM: " + vCenterVMName);
                                        // vCenter vm is added to the beginning of the list, above the PCNS vm (if exists)
                                        virtualMachines.add(0, v);
                                        allVirtualMachines = (VirtualMachine[]) ArrayUtils.remove(allVirtualMachines, j);
                                    }
                                }
                            }
                            logger.debug("startManualVMMigration() - number of VMs: " + virtualMachines.size());
                            vmMigrationRunnable r = new vmMigrationRunnable(virtualMachines, targetHostList,
                                    isCustomTargetHostsEnabled, serviceInstance, theState, this, p);
                            Thread VMMigrationThread = new Thread(r);
                            VMMigrationThread.start();
                            // Same limited wait as the shutdown passes: it ends when the worker
                            // ends or after d seconds, and the worker is then interrupted.
                            synchronized (VMMigrationThread) {
                                // wait for duration
                                try {
                                    logger.debug("startManualVMMigration() - wait for migration duration: " + d);
                                    VMMigrationThread.wait(d * 1000);
                                } catch (InterruptedException e) {
                                    // nothing to do here
                                    logger.debug("startManualVMMigration() - something else interrupted our thread");
                                }
                                logger.debug("startManualVMMigration() - VM Migration duration complete.  interrupt thread");
                                VMMigrationThread.interrupt();
                            }
                        } catch (RemoteException e) {
                            // Either failure still uses up the pass's full duration before the
                            // next priority starts.
                            logger.error("startManualVMMigration() - unable to get vms for migration. priority: " + p + " " + e.getLocalizedMessage());
                            // respect the duration anyway
                            try {
                                logger.debug("startManualVMMigration() - respecting duration anyway");
                                Thread.sleep(d * 1000);
                            } catch (InterruptedException e1) {
                                logger.debug("startManualVMMigration() - migration timer interrupted");
                            }
                        } catch (Exception e) {
                            logger.error("startManualVMMigration() - exception migrating vms. priority: " + p + " " + e.getLocalizedMessage());
                            // respect the duration anyway
                            try {
                                logger.debug("startManualVMMigration() - respecting duration anyway");
                                Thread.sleep(d * 1000);
                            } catch (InterruptedException e1) {
                                logger.debug("startManualVMMigration() - migration timer interrupted");
                            }
                        }
                    }
                    // Cleared after every pass, including skipped ones.
                    theState.clearVMMigrationLoggingInitiated(ups_setup_idx);
                    logger.debug("startManualVMMigration() - startVMMigration end: " + p);
                }
                // log results
                logMigrationResult();
            } else {
                logger.debug("startManualVMMigration() - source host is not in a suitable state to migrate.  Maintenance or Powered Off: " +
                        hostSystemValue.getName());
            }
        } else {
            String theEventText;
            try {
                // The event text comes from the formatter selected by 53. If formatting fails, a
                // fixed key string is logged instead.
                theEventText = new VirtualizationFeaturesFormatter(53, mappedHostName).format(null);
            } catch (FormatterException | UnsupportedLocaleException e) {
                theEventText = "VMMigration_FailedNoSuitableHost";
            }
            ConfigurationService.getInstance().getApplicationErrorHandler().put(theEventText);
            /**
             * No suitable free hosts are available, sleep for the migration duration
             */
            sleepMigrationDuration();
        }
    }

    /**
     * Record the result of VM Migration after each priority loop is completed
     */
    synchronized void recordMigrationResult(int VMSPoweredOn, int VMSMigrated, int VMSFailed) {
        // Synchronized so counts added from any thread are not lost. Totals build up across
        // priorities until logMigrationResult resets them.
        totalVMSPoweredOn += VMSPoweredOn;
        totalVMSMigrated += VMSMigrated;
        totalVMSFailed += VMSFailed;
    }

    /**
     * Record when the migration method times out for a particular priority
     */
    synchronized void recordMigrationTimeout(VMPriority priority) {
        logger.error("recordMigrationTimeout() - insufficient time to migrate all VMs using VM Migration Duration for priority: " + priority);
        // Counts timed-out passes; any non-zero total selects the timeout event in
        // logMigrationResult.
        totalMigrationTimeout++;
    }

    /**
     * Record if the VM shutdown times out for a particular priority
     */
    synchronized void setTimeoutDuringVMShutdown(VMPriority priority) {
        logger.error("setTimeoutDuringVMShutdown() - insufficient time to shutdown all VMs using VM Shutdown Duration for priority: " + priority);
        // Only sets a flag; checkAndlogVMShutdownTimeout logs one event for all passes.
        bVMShutdownTimeout = true;
    }

    /**
     * Record if the vApp shutdown method times out for a particular priority when vApps are shutdown
     */
    synchronized void setTimeoutDuringVAppShutdown(VMPriority priority) {
        logger.error("setTimeoutDuringVAppShutdown() - insufficient time to shutdown all VApps using shutdown Duration for priority: " + priority);
        // Only sets a flag; checkAndlogVAppShutdownTimeout logs one event after all vApp passes.
        bVAppShutdownTimeout = true;
    }

    /**
     * Log results of the overall VM migration
     */
    private synchronized void logMigrationResult() {
        // Picks one event. Any timeout selects 54. Otherwise failures select 55 if some VMs moved
        // and 56 if none did. With no failures: all powered-on VMs moved selects 52, some moved
        // selects 55, none moved but some running selects 56, and nothing running selects 59.
        // Example: 0 timeouts, 0 failures and 3 of 5 migrated gives 55.
        try {
            String theEventText;
            if (totalMigrationTimeout > 0) {
                theEventText = new VirtualizationFeaturesFormatter(54, mappedHostName).format(null);
            } else if (totalVMSFailed > 0) {
                if (totalVMSMigrated > 0) {
                    theEventText = new VirtualizationFeaturesFormatter(55, mappedHostName).format(null);
                } else {
                    theEventText = new VirtualizationFeaturesFormatter(56, mappedHostName).format(null);
                }
            } else {
                if (totalVMSMigrated > 0) {
                    if (totalVMSMigrated < totalVMSPoweredOn) {
                        theEventText = new VirtualizationFeaturesFormatter(55, mappedHostName).format(null);
                    } else {
                        theEventText = new VirtualizationFeaturesFormatter(52, mappedHostName).format(null);
                    }
                } else if (totalVMSPoweredOn > 0) {
                    theEventText = new VirtualizationFeaturesFormatter(56, mappedHostName).format(null);
                } else {
                    // skipped all migrations, no VMs running
                    theEventText = new VirtualizationFeaturesFormatter(59, mappedHostName).format(null);
                }
            }
            ConfigurationService.getInstance().getApplicationErrorHandler().put(theEventText);
        } catch (FormatterException | UnsupportedLocaleException e) {
            logger.error("logMigrationResult() - : ", e);
        }
        // Reset even when formatting fails, so the next migration starts from zero.
        totalVMSPoweredOn = 0;
        totalVMSMigrated = 0;
        totalVMSFailed = 0;
        totalMigrationTimeout = 0;
    }

    private synchronized void checkAndlogVMShutdownTimeout() {
        // Clears the flag after logging, so a later shutdown pass by this instance starts clean.
        if (bVMShutdownTimeout) {
            VirtualizationUtils.logHostVMShutdownFailedInsufficientTimeEvent(mappedHostName);
            bVMShutdownTimeout = false;
        }
    }

    private synchronized void checkAndlogVAppShutdownTimeout() {
        // Clears the flag after logging, so a later shutdown pass by this instance starts clean.
        if (bVAppShutdownTimeout) {
            VirtualizationUtils.logVAppShutdownFailedTimeoutEvent();
            bVAppShutdownTimeout = false;
        }
    }

    /**
     * Sleep for the VM migration duration of each priority.  Used instead of manual migration
     * when it is not carried out.
     */
    private void sleepMigrationDuration() {
        // Sleeps each priority's migration duration in turn, so the total wait is the sum; for
        // example, 30 and 60 seconds sleep 90 seconds. An interrupt ends only the current sleep.
        logger.info("sleepMigrationDuration() - start");
        VMPrioritizationDurations durations = VMPrioritizationUtils.readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION);
        for (VMPriority p : priorities) {
            int d = 0;
            if (p == null) {
                if (isAdvancedMode) {
                    UPSSetup upsSetup = AdvancedSetupHelper.readUPSSetupFromConfig(ups_setup_idx);
                    if (upsSetup != null) {
                        d = upsSetup.getVMSettings().getGuestVMMigrationDuration();
                    }
                } else {
                    d = VirtualizationUtils.getDurationGlobal("guest_vm_migration_duration");
                }
            } else {
                d = durations.getDuration(p);
            }
            try {
                logger.info("Sleep " + d + " for " + p);
                Thread.sleep(d * 1000);
            } catch (InterruptedException e) {
                logger.debug("sleep was interrupted");
            }
        }
        logger.info("sleepMigrationDuration() - end");
    }

    /**
     * Put host out of Maintenance Mode
     */
    private void getCriticalHostOutofMaintenanceMode() {
        // Nothing is cancelled once the host is already in maintenance mode. Otherwise a running
        // or queued enter task is cancelled, logged as exited and marked as reported. The only
        // caller checks that the task is non-null first.
        if (hostSystemValue.getRuntime().isInMaintenanceMode()) {
        	logger.debug("getCriticalHostOutofMaintenanceMode() - host in maintenance mode");
        	return;
        }
        try {
            if ((hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.running)
                    || (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.queued)) {
                /**
                 * Cancels the task for host entering maintenance mode, if it is in Running or Queued state and exits host from maintenance mode
                 */
                VirtualizationUtils.logMaintenanceModeExitedEvent(mappedHostName);
                hostInMaintenanceModeTask.cancelTask();
                logger.debug("getCriticalHostOutofMaintenanceMode() - cancelled Maintenance Mode on host: " + hostSystemName);
                bMaintenanceResultLogged = true;
            }
        } catch (Timedout e) {
            logger.error("getCriticalHostOutofMaintenanceMode() - Timedout: " + e);
        } catch (InvalidState e) {
            logger.error("getCriticalHostOutofMaintenanceMode() - InvalidState: " + e);
        } catch (NotAuthenticated e) {
            logger.error("getCriticalHostOutofMaintenanceMode() - NotAuthenticated: " + e);
        } catch (com.vmware.vim25.RuntimeFault e) {
            logger.error("getCriticalHostOutofMaintenanceMode() - RuntimeFault: " + e);
        } catch (RemoteException e) {
            logger.error("getCriticalHostOutofMaintenanceMode() - RemoteException: " + e);
        } catch (Exception e) {
            logger.error("getCriticalHostOutofMaintenanceMode() - Exception: " + e);
        }
    }
    
    private void initiateTargetHostShutdown() {
    	try {
    		// If vCenter is gone it reconnects to ESXi. It may cancel maintenance mode, and it
    		// records in ShutdownState the vCenter VM's UUID and the host running PCNS, as far as
    		// each can be matched to this critical host. Any exception is only logged.
    		logger.debug("initiateTargetHostShutdown() - start");
            if (!VMWareConnection.getInstance().validateServiceInstance()) {
            	serviceInstance = null;
                serviceInstance = VMWareConnection.getInstance().getESXiHostInstance(connESXiHost);
                hostSystemValue = VMWareUtils.getHostUsingIPOrDNSName(serviceInstance, connESXiHost);
            }
            String ESXiAPIType = null;
            HostSystem hostSystemWithPCNS = null;
            if (serviceInstance != null) {
            	ESXiAPIType = serviceInstance.getAboutInfo().getApiType();
            	hostSystemWithPCNS = VMWareUtils.getHostSystemOnWhichPCNSInstalled(serviceInstance);
            	// Maintenance mode is cancelled only when a task exists, VMWareUtils reports that
            	// this host does not need it, and a PCNS host was found.
            	if ((hostInMaintenanceModeTask != null) && (!VMWareUtils.isMaintenanceModeRequired(hostSystemValue)) && (hostSystemWithPCNS != null)) {
                    getCriticalHostOutofMaintenanceMode();
            	}
            }
            VirtualMachine vCenterVM = VMWareUtils.getVCenterServerVM(serviceInstance);
            if (vCenterVM != null) {
            	HostSystem hostSystemWithvCenterServer = VMWareUtils.getHostOfVirtualMachine(vCenterVM, serviceInstance);
            	if (hostSystemWithvCenterServer != null) {
	            	String vCenterServerName = hostSystemWithvCenterServer.getName();
	            	logger.debug("initiateTargetHostShutdown() - vCenterServerName: {}", vCenterServerName);
	                // Same host match as setVCSADetails. This branch always returns, so the
	                // general PCNS check below runs only when the vCenter VM is elsewhere or
	                // cannot be found.
	                if (vCenterServerName.equalsIgnoreCase(criticalHostName)
	                        || vCenterServerName.equalsIgnoreCase(hostSystemName)
	                        || (VirtualizationUtils.isCheckVcsaIpAddressEnabled()
	                        && VMWareUtils.isESXiHostIPAddress(criticalHostName, hostSystemWithvCenterServer))) {
	                	
	                	/**
	                     * Set the Virtual Machine UUID
	                     */
	                	String virtualMachineUUID = vCenterVM.getConfig().getUuid();
	                	if (virtualMachineUUID != null) {
	                		theState.setVCenterVMUUID(virtualMachineUUID);
	                	}
	                	

		                if (hostSystemWithPCNS != null) {
		                	String PCNSName = hostSystemWithPCNS.getName();
		                	logger.debug("initiateTargetHostShutdown() - PCNS host: {}", PCNSName);
		                	// The PCNS host qualifies when it is the vCenter VM's host, or this
		                	// critical host matched by name, system name or IP.
		                	if (hostSystemWithvCenterServer.getName().equalsIgnoreCase(PCNSName)
		                            || PCNSName.equalsIgnoreCase(criticalHostName)
		                            || PCNSName.equalsIgnoreCase(hostSystemName)
		                            || (criticalHostName.equalsIgnoreCase(VMWareUtils.getESXiHostIPAddress(hostSystemWithPCNS)))) {
		                        logger.debug("initiateTargetHostShutdown() - setting hostSystem with PCNS");
		
		                        /**
		                         * Set host where PCNS is installed in ShutdownState
		                         */
		                        theState.setHostSystemPCNSInstalled(hostSystemWithPCNS);
		                        // Under vCenter the PCNS host is stored by name when the name
		                        // resolves, and by IP otherwise. Under a direct ESXi connection it
		                        // is stored by IP. With no connection only the host object is
		                        // stored.
		                        if ((ESXiAPIType != null) && ("VirtualCenter".equalsIgnoreCase(ESXiAPIType))) {
		                            if (!VirtualizationUtils.isHostnameResolvable(PCNSName)) {
		                                /**
		                                 * IP address set for host where PCNS is installed
		                                 */
		                                theState.setHostWherePCNSInstalled(VMWareUtils.getESXiHostIPAddress(hostSystemWithPCNS));
		                            } else {
		                                /**
		                                 * DNS name set for host where PCNS is installed
		                                 */
		                                theState.setHostWherePCNSInstalled(PCNSName);
		                            }
		                        } else if ((ESXiAPIType != null) && ("HostAgent".equalsIgnoreCase(ESXiAPIType))) {
		                            /**
		                             * IP address is set if vCenter Server service is not running
		                             */
		                            theState.setHostWherePCNSInstalled(VMWareUtils.getESXiHostIPAddress(hostSystemWithPCNS));
		                        }
		                        return;
		                    }
		                    
		                } else {
		                	logger.warn("initiateTargetHostShutdown() - hostSystemWithPCNS is null");
		                }
		                return;
	                }
            	} else {
            		logger.warn("initiateTargetHostShutdown() - hostSystemWithvCenterServer is null");
            	}
            } else {
            	logger.debug("initiateTargetHostShutdown() - vCenterVM is null");
                // vCenterVM will be null if there is a host disconnect and it will not be possible to find the vCenter VM
           	 	if (vCSAUuid != null) {
           	 		logger.debug("initiateTargetHostShutdown() - Unable to getVCenterServerVM using vCSAUuid");
           	 		theState.setVCenterVMUUID(vCSAUuid);
           	 	}
            }
            if (hostSystemWithPCNS != null) {
            	String PCNSName = hostSystemWithPCNS.getName();
            	// Here the PCNS host must be this critical host itself, since no vCenter host
            	// match is available on this path.
            	if (PCNSName.equalsIgnoreCase(criticalHostName)
                        || PCNSName.equalsIgnoreCase(hostSystemName)
                        || (criticalHostName.equalsIgnoreCase(VMWareUtils.getESXiHostIPAddress(hostSystemWithPCNS)))) {
            		
            		theState.setHostSystemPCNSInstalled(hostSystemWithPCNS);
                    if ((ESXiAPIType != null) && ("VirtualCenter".equalsIgnoreCase(ESXiAPIType))) {
                        if (!VirtualizationUtils.isHostnameResolvable(PCNSName)) {
                            /**
                             * IP address set for host where PCNS is installed
                             */
                            theState.setHostWherePCNSInstalled(VMWareUtils.getESXiHostIPAddress(hostSystemWithPCNS));
                        } else {
                            /**
                             * DNS name set for host where PCNS is installed
                             */
                            theState.setHostWherePCNSInstalled(PCNSName);
                        }
                    } else if ((ESXiAPIType != null) && ("HostAgent".equalsIgnoreCase(ESXiAPIType))) {
                        /**
                         * IP address is set if vCenter Server service is not running
                         */
                        theState.setHostWherePCNSInstalled(VMWareUtils.getESXiHostIPAddress(hostSystemWithPCNS));
                    }
                }
            } else {
            	logger.warn("initiateTargetHostShutdown() - hostSystemWithPCNS is null");
            }
    	} catch (Exception e) {
    		logger.error("initiateTargetHostShutdown() - Exception: ",e);
    	}
    	logger.debug("initiateTargetHostShutdown() - end");
    }

    /**
     * Put host into Maintenance Mode
     */
    private Task putHostIntoMaintenanceMode() {
        // Requests maintenance mode unless it is skipped or delayed, or the host is already in
        // maintenance mode or not powered on. The task is stored in hostInMaintenanceModeTask, not
        // waited on, and also returned. The timeout comes from configuration, and false is passed
        // for evacuating powered-off VMs. Errors are only logged and leave the field unchanged.
        logger.debug("putHostIntoMaintenanceMode() - start");
        if (isSkipMaintenanceModeEnabled) {
        	/**
        	 * Maintenance mode is skipped
        	 */
            logger.debug("putHostIntoMaintenanceMode() - skip Maintenance Mode is enabled, not putting host into Maintenance Mode");
        } else if (isDelayMaintenanceModeEnabled) {
        	/**
        	 * Maintenance mode is delayed
        	 */
            logger.debug("putHostIntoMaintenanceMode() - delay Maintenance Mode is enabled, not putting host into Maintenance Mode");
        } else {
            try {
                if (hostSystemValue.getRuntime().isInMaintenanceMode()) {
                	logger.debug("putHostIntoMaintenanceMode() - host already in maintenance mode");
                } else if (hostSystemValue.getRuntime().getPowerState() != HostSystemPowerState.poweredOn) {
                    logger.debug("putHostIntoMaintenanceMode() - host is not powered on");
                } else {
                    /**
                     * Logs Event that Maintenance Mode has been initiated for the host connected to vCenter Server
                     */
                    VirtualizationUtils.logMaintenanceModeEnterEvent(mappedHostName);
                    int maintenanceModeTimeoutDuration = VirtualizationUtils.getMaintenanceModeTimeoutDuration(config);
                    hostInMaintenanceModeTask = hostSystemValue.enterMaintenanceMode(maintenanceModeTimeoutDuration,
                            false);
                    logger.debug("putHostIntoMaintenanceMode() - after enter maintenance mode");
                }
            } catch (Timedout ex) {
                logger.error("putHostIntoMaintenanceMode() - Timeout: " + ex);
            } catch (InvalidState ex) {
                logger.error("putHostIntoMaintenanceMode() - InvalidState: " + ex);
            } catch (com.vmware.vim25.RuntimeFault ex) {
                logger.error("putHostIntoMaintenanceMode() - RuntimeFault: " + ex);
            } catch (RemoteException ex) {
                logger.error("putHostIntoMaintenanceMode() - RemoteException: " + ex);
            }
        }
        logger.debug("putHostIntoMaintenanceMode() - end");
        return hostInMaintenanceModeTask;
    }

    /**
     * Get the parent cluster entity
     */
    private ClusterComputeResource getClusterEntity() {
        // Only a direct parent of type ClusterComputeResource counts; a standalone host or a null
        // host gives null.
        if (hostSystemValue != null) {
            ManagedEntity clusterEntity = hostSystemValue.getParent();
            if (clusterEntity != null && clusterEntity instanceof ClusterComputeResource) {
                return (ClusterComputeResource) clusterEntity;
            }
        }
        return null;
    }

    /**
     * Check Maintenance Mode result
     */
    public boolean checkMaintenanceModeResult() {
        // Returns true for failure. That covers no task, a vCenter VM that has been shut down, a
        // running task (which is cancelled and logged as failed), an error, a queued task and any
        // failure to look the task up. Only success returns false. Success and error events are
        // logged here unless logEnterMaintenanceModeResult already logged them.
        boolean bMaintenanceModeFailed = true;
        logger.debug("checkMaintenanceModeResult() - start, host: {}", hostSystemName);
        if (hostInMaintenanceModeTask == null) {
            logger.debug("checkMaintenanceModeResult() - task is null");
            return bMaintenanceModeFailed;
        } else if (isVCSAVMShutdown) {	// the task result is not checked once the vCSA VM has been shut down
            logger.debug("checkMaintenanceModeResult() - not checking Maintenance Mode task result as vCSA VM has been shut down, returning: {}", bMaintenanceModeFailed);
            return bMaintenanceModeFailed;
        } else {
        	try {
        		if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.running) {
        			//Cancel Host Maintenance Mode
            		VirtualizationUtils.logMaintenanceModeFailedEvent(hostSystemName);
                    hostInMaintenanceModeTask.cancelTask();
                } else if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.error) {
                	// log maintenance mode error, event may have been logged earlier
                	if (!bMaintenanceResultLogged) {
	                    String error_description = hostInMaintenanceModeTask.getTaskInfo().getError() != null ?
	                        hostInMaintenanceModeTask.getTaskInfo().getError().getLocalizedMessage() : null;
	                    VirtualizationUtils.logMaintenanceModeErrorEvent(hostSystemName, error_description);
                	}
                } else if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.success) {
                	// log entered maintenance mode, event may have been logged earlier
                	if (!bMaintenanceResultLogged) {
	                	VirtualizationUtils.logMaintenanceModeEnteredEvent(hostSystemName);
                	}
                    bMaintenanceModeFailed = false;
                }
        	} catch (com.vmware.vim25.RuntimeFault ex) {
        		logger.error("checkMaintenanceModeResult() - RuntimeFault: " + ex);
        	} catch (RemoteException ex) {
        		logger.error("checkMaintenanceModeResult() - RemoteException: " + ex);
            } catch (NullPointerException ex) {
                if (VMWareConnection.getInstance().isVCSAOff()) {
                    logger.debug("checkMaintenanceModeResult() - unable to get Maintenance Mode task result as vCenter connection is not available");
                } else {
                    logger.error("checkMaintenanceModeResult() - NullPointerException: " + ex);
                }
        	} catch (Exception ex) {
        		logger.error("checkMaintenanceModeResult() - Exception: ", ex);
        	}
        }
        logger.debug("checkMaintenanceModeResult() - end, result: {}", bMaintenanceModeFailed);
        return bMaintenanceModeFailed;
    }

	public void setVsanNonCriticalHost(boolean vsanNonCriticalHost) {
		// The vSAN values are read by the vApp computation and the shutdown passes during run(),
		// so they take effect only if set before run() starts.
		this.vsanNonCriticalHost = vsanNonCriticalHost;
	}

	public void setVsanDatastoreName(String vsanDatastoreName) {
		this.vsanDatastoreName = vsanDatastoreName;
	}

	public void setVsanWitnessHostIp(String vsanWitnessHostIp) {
		this.vsanWitnessHostIp = vsanWitnessHostIp;
	}
}
