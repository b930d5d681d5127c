package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.DasSettings;
import com.meldevo.m11.components.shutdowner.vmware.DrsSettings;
import com.meldevo.m11.components.shutdowner.vmware.HostMaintenanceMode;
import com.meldevo.m11.components.shutdowner.vmware.HostShutdownRunnable;
import com.meldevo.m11.components.shutdowner.vmware.VirtualizationShutdownHost;
import com.meldevo.m11.components.shutdowner.vmware.startup.VMVAppStartupRunnable;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanFaultToleranceThreshold;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanHost;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanWitnessVMStartupRunnable;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.ClusterUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.CreateVCenterAlarm;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.pcns.util.IPUtils;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachineGuestState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ESXManagedHost extends StandardHost {

    private static final Logger logger = LogManager.getLogger(ESXManagedHost.class);

    /**
     * Disabling vCLS is done by entering cluster retreat mode, so the disabling message maps to
     * the key for enabling retreat mode, and the enabling message maps to the key for disabling
     * it.
     */
    public static final String DISABLING_VCLS_LOG = "EventLog.EnablingRetreatMode";
    public static final String ENABLING_VCLS_LOG = "EventLog.DisablingRetreatMode";

    public static final String SKIPPING_VCLS_SHUTDOWN = "EventLog.SkippingVCLSShutdown";
    public static final String DISABLE_VCLS_CONNECTION_FAILED = "EventLog.VCLSDisableConnectionFailed";
    public static final String ENABLE_VCLS_CONNECTION_FAILED = "EventLog.VCLSEnableConnectionFailed";
    public static final String VCLS_VMS_NOT_SHUTDOWN = "EventLog.VCLSvMsNotShutDown";

    public static final String UNABLE_TO_DISABLE_VCLS = "EventLog.ErrorEnablingRetreatMode";
    public static final String UNABLE_TO_ENABLE_VCLS = "EventLog.ErrorDisablingRetreatMode";
    public static final String UNABLE_TO_ENABLE_HA = "EventLog.ErrorEnablingHA";
    public static final String UNABLE_TO_DISABLE_HA = "EventLog.ErrorDisablingHA";

    public static final String DISABLING_HA_LOG = "EventLog.DisablingHA";
    public static final String ENABLING_HA_LOG = "EventLog.EnablingHA";

    /**
     * The futures scheduled for the Hosts
     */
    private Collection<Future<?>> futures = Collections.synchronizedList(new ArrayList<>());

    /**
     * Map of host name to its virtualization shutdown handler
     */
    private Map<String, VirtualizationShutdownHost> utilMap = new HashMap<>();

    /**
     * Map of the critical vSAN hosts
     */
    private Map<String, VsanHost> criticalVsanHostMap = new HashMap<>();

    /**
     * flag to indicate whether vCenter Server Appliance is part of critical host set
     */
    private boolean isVCSA = false;

    /**
     * The vCSA virtual machine name
     */
    protected String vcsaVmName = null;

    /**
     * The vCSA host name
     */
    protected String vcsaHostName = null;

    /**
     * The vCSA host IP
     */
    protected String vcsaHostIP = null;

    /**
     * Matched PCNS host
     */
    private String matchedPCNSHostName = null;

    /**
     * The vCenter host system
     */
    private HostSystem vCenterHost = null;

    /**
     * The vCenter Host Service Instance
     */
    private ServiceInstance vCSAHostServiceInstance = null;

    /**
     * True if skip maintenance mode is enabled
     */
    private boolean isSkipMaintenanceModeEnabled = false;

    /**
     * True if advanced mode is in effect
     */
    protected boolean isAdvancedMode = false;

    /**
     * instance of FaultToleranceThreshold is not null if FTT is being managed
     */
    protected VsanFaultToleranceThreshold vSanFttFeatures;

    /**
     * True if advanced FTT is enabled
     */
    private boolean isAdvancedFTTEnabled = false;

    /**
     * True if advanced FTT is in Exceeded state
     */
    private boolean isAdvancedFTTExceeded = false;

    /**
     * True if advanced Shutdown All vSAN VMs is enabled
     */
    private boolean isAdvancedShutdownAllVsanVms = false;

    /**
     * True if vCSA VM is on a non-critical vSAN host
     */
    private boolean isShutdownVcsaVmOnNonCriticalHost = false;

    /**
     * True if vCSA VM is in VM Prioritization configuration by UPS groups
     */
    private boolean isVcsaVmInVmShutdownPriorityList = false;

    /**
     * The name of the vSAN Datastore
     */
    private String vSanDatastoreName = null;

    /**
     * The IP address of the vSAN Witness ESX host
     */
    private String vSanWitnessHostIp = null;

    /**
     * The name of the vSAN Witness Host VM
     */
    private String vSanWitnessHostVmName = null;

    /**
     * The name of the vSAN Management Host
     */
    private String vSanManagementHost = null;

    /**
     * The vSphere cluster
     */
    private ClusterComputeResource cluster = null;

    /**
     * VMWare connections
     */
    protected VMWareConnection vmwareConnection = null;

    /**
     * vSAN Utilities class
     */
    private VsanUtils vsanUtils;

    /**
     * Host System Utilities class
     */
    private HostSystemUtils hostSystemUtils;

    /**
     * The config manager
     */
    private VirtualConfigurationManager virtualConfigManager;

    /**
     * FLag set to true if PCNS is not part of a cluster
     * and is not located on a host managed by vCenter
     */
    private boolean pcnsHostOutsideCluster = false;

    /**
     * FLag set to true if vCSA host is not part of a cluster
     * and is not located on a host managed by vCenter
     */
    private boolean vcsaHostOutsideCluster = false;

    /**
     * Lower bound in seconds for the wait when taking hosts out of Maintenance Mode
     */
    private static final int MAX_MAINTENANCE_MODE_TIMEOUT = 300;

    /**
     * vCenter reconnection wait in seconds
     */
    private static final int WAIT_VCENTER_CONNECTION_SECONDS = 60;

    /**
     * Default duration in seconds to wait after vCenter has been powered on and connected before
     * attempting startup of VMs and vApps.
     */
    public static final int DELAY_AFTER_VCSA_POWERED_ON_AND_CONNECTED = 30;


    /**
     * Constructor
     *
     * @param serviceManager - ServiceManager
     */
    public ESXManagedHost(final ServiceManager serviceManager) {

        super(serviceManager);
        this.vsanUtils = services.getVsanUtils();
        this.vmwareConnection = serviceManager.getVmWareConnection();
        this.hostSystemUtils = services.getHostSystemUtils();
        this.virtualConfigManager = services.getVirtualConfigurationManager();

    }

    /**
     * Initialiser for this class
     *
     * @param objectToReturnEvent - the object to be notified of the completed event
     * @param dataSource          - the data source
     * @param event               - the trigger event
     * @param state               - the shared shutdown state
     * @param storage             - permanent storage used to support persistence
     */
    @Override
    public void initialize(final IEventConsumer objectToReturnEvent,
                           final IDataSource dataSource, final Event event, final ShutdownState state,
                           final IPermanentStorage storage) {

        // set the objectToReturnEvent and datasource.
        super.setBaseProperties(objectToReturnEvent, dataSource, event, state, storage);

        logger.debug("initialize() - start, ups_setup_idx: {}", ups_setup_idx);

        isAdvancedMode = services.getAdvancedSetupHelper().isAdvancedShutdownMode();

        if (isAdvancedMode) {

            isAdvancedFTTEnabled = virtualConfigManager.isVsanFTTEnabled();

        } // end if

        if (event != null) {

            // check the physical UPS group for this advanced setup.
            super.checkAdvancedPhysicalUpsGroup();

            // set the list of virtual hosts to shut down.
            super.setVirtualHostsToShutdownList();

            // Filter out the vSan_witness_VM_Tag from virtHostsToShutdownSet
            protectedHosts = services.getVsanUtils().removeVsanTagsFromSet(protectedHosts, true);

        }

        //updates virtualHostsToShutdownList to contain hosts which are in the Advanced State Critical Hosts List.
        super.updateCriticalShutdownTimerHosts();

        if (event != null) {

            // write the errorhandler message
            super.logApplicationErrorEvent();

            // send the SNMP trap
            super.addSnmpCriticalEventTrap();

        }

        this.theState.clearVAppsRunningPCNS();
        checkIsVCSA();

        // During startup the vSAN map, vCSA status and FTT checks are skipped, so
        // criticalVsanHostMap stays empty and every isVsanHost check returns false.
        if (!performingStartup) {

            // The critical vSAN host map must be built while vSAN tags are still in
            // virtualHostsToShutdown. The tag removal below depends on running after this step.
            criticalVsanHostMap = services.getVsanUtils().checkVsanHosts(virtualHostsToShutdown);
            checkVCSAStatus();
            checkFaultToleranceThreshold();

        } // end if

        // now remove vsan tags from the list after forming the critical host vsan Map
        // This way vsan tags would not affect the physical host' shutdown.
        this.virtualHostsToShutdown = services.getVsanUtils().removeVsanTagsFromSet(virtualHostsToShutdown);

        if (!performingStartup) {

            // This runs after tag removal and after the vSAN map is built, because the witness
            // lookup uses isVsanHost and isVsanWitnessHost on the cleaned host set.
            setVsanWitnessConfig();

        } // end if

        isSkipMaintenanceModeEnabled = virtualConfigManager.isSkipMaintenanceModeEnabled();

        logger.debug("initialize() - end");

    }

    /**
     * If vsan witness node is one of the virtual hosts, set the properties accordingly
     */
    private void setVsanWitnessConfig() {

        logger.debug("setVsanWitnessConfig() - start()");

        if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {

            logger.debug("setVsanWitnessConfig() - no hosts to shutdown");
            return;

        } // end if

        String witnessHost = null;

        for (final String host : virtualHostsToShutdown) {

            if ((host != null) && (isVsanWitnessHost(host))) {

                witnessHost = host;
                break;

            } // end if

        } // end for

        // Witness host not found, return
        if (witnessHost == null) {
            return;
        }

        final String witnessHostIp = hostSystemUtils.getWitnessHostIp(witnessHost);

        if (witnessHostIp != null) {

            vSanWitnessHostIp = witnessHostIp;

            // Find the Witness VM and set the vSanWitnessHostVmName
            for (final String host : virtualHostsToShutdown) {

                if ((host != null) && (!isVsanHost(host)) && (!isVsanWitnessHost(host))) {

                    final HostSystem hostSystemForHost = getHostSystemForHost(host);
                    final VirtualMachine vmPresentOnHost = hostSystemUtils.isVMPresentOnHost(hostSystemForHost,
                            witnessHostIp);

                    if (vmPresentOnHost != null) {

                        logger.info("setVsanWitnessConfig() - found vSAN Witness VM: {} on host: {}", vmPresentOnHost.getName(), host);
                        vSanWitnessHostVmName = vmPresentOnHost.getName();

                        vSanManagementHost = host;
                        break;

                    } // end if

                } // end if

            } // end for

        } // end if

        logger.debug("setVsanWitnessConfig() - Witness Host IP: {}", vSanWitnessHostIp);

    }

    /**
     * If Advanced Mode is enabled along with Advanced FTT,
     * wait for any shutdowns on non-critical hosts to complete
     */
    private void checkForVmShutdownOfNonCriticalHosts() {

        // Only Advanced Mode with FTT can have non-critical vSAN hosts whose VM shutdown must
        // finish before this group proceeds.
        if ((!isAdvancedMode) || (!isAdvancedFTTEnabled)) {

            logger.debug("checkForVmShutdownOfNonCriticalHosts() - only applies to Advanced configurations with FTT enabled");
            return;

        } // end if

        if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {

            logger.debug("checkForVmShutdownOfNonCriticalHosts() - virtualHostsToShutdown is null or empty: {}", virtualHostsToShutdown);
            return;

        } // end if

        // if virtual shutdown of no-critical hosts is currently active, wait for it to complete
        if (isNonCriticalVirtShutdownActive()) {

            logger.info("checkForVmShutdownOfNonCriticalHosts() - waiting for VM shutdown of non-critical host to complete");
            services.getVirtualLoggingUtils().logVirtShutdownOfNonCriticalHostInProgressEvent(theTriggerEvent);

            // Check once every second for a simple flagStatus before returning to the next state
            do {

                try {

                    // The loop polls every second until the state clears, with no time limit.
                    // Interrupts are ignored.
                    Thread.sleep(1000);

                } catch (final InterruptedException e) {

                    // do nothing

                } // end try

            } while (isNonCriticalVirtShutdownActive());

            logger.info("checkForVirtShutdownOfNonCriticalHosts() - completed waiting for virtualization shutdown of non-critical host to complete");

        } // end if

    }

    /**
     * Check if any of the virtual hosts is marked as being shutdown at this time
     *
     * @return - True if any host has an active non-critical event
     */
    private boolean isNonCriticalVirtShutdownActive() {

        boolean result = false;

        for (final String host : virtualHostsToShutdown) {

            if (theState.checkIfNonCriticalEventActive(host)) {

                result = true;
                break;

            } // end if

        } // end for

        return result;

    }

    /**
     * Check the vSAN Fault Tolerance Threshold and create the group locks
     *
     */
    private void checkFaultToleranceThreshold() {

        logger.debug("checkFaultToleranceThreshold() - start");

        if (!isAdvancedMode) {

            logger.debug("checkFaultToleranceThreshold() - only applicable for Advanced mode");
            return;

        } // end if

        if (!isAdvancedFTTEnabled) {

            logger.debug("checkFaultToleranceThreshold() - isAdvancedFTTEnabled not set");
            return;

        } // end if


        // This object holds the group locks. Later steps unlock or check it, and a null value
        // means FTT is not managed.
        vSanFttFeatures = vsanUtils.getVsanFaultToleranceThreshold(theState, services);

        if (theTriggerEvent == null) {

            logger.debug("checkFaultToleranceThreshold() - not checking FTT, triggerEvent is null");
            return;

        } else if (isVirtualHostsShutdownEnabled) {

            logger.debug("checkFaultToleranceThreshold() - critical event on Physical UPS Group, creating locks on all groups with vSAN hosts");
            vSanFttFeatures.createGroupLocksForAllGroups();
            return;

        } else {

            // Only this group is locked. The non-critical vSAN groups are mapped so the FTT check
            // can include their health.
            vSanFttFeatures.createGroupLock(ups_setup_idx);
            vSanFttFeatures.createMapOfNonCriticalVsanGroups(ups_setup_idx);

            if (!vSanFttFeatures.getNonCriticalVsanGroupMap().isEmpty()) {

                this.vSanFttFeatures.setUnhealthySingleUpsGroups(services.getVsanUtils()
                        .getUnhealthyVsanSingleUpsGroups(vSanFttFeatures.getNonCriticalVsanGroupMap()));

            } // end if

            isAdvancedFTTExceeded = vSanFttFeatures.isFTTExceeded();

            if (!isAdvancedFTTExceeded) {

                return;

            } // end if

            // Once FTT is exceeded, this setting decides whether non-critical vSAN hosts are shut
            // down too, by adding them to the critical timer.
            isAdvancedShutdownAllVsanVms = virtualConfigManager.isShutdownAllVsanVMsEnabled();

            if (isAdvancedShutdownAllVsanVms) {

                services.getVirtualLoggingUtils().logVirtShutdownOfNonCriticalHostsEvent(this.vSanFttFeatures.getNonCriticalVsanGroupMap(), theTriggerEvent);

                if (!vSanFttFeatures.getNonCriticalVsanGroupMap().isEmpty()) {

                    vSanFttFeatures.addNonCriticalVsanHostsToCriticalTimer(theTriggerEvent);
                    vSanDatastoreName = vSanFttFeatures.getVsanDatastoreName();

                } // end if

            } // end if

        } // end if

        logger.debug("checkFaultToleranceThreshold() - end");

    }

    /**
     * Check to see if we are using vCenter Server Appliance.
     */
    private void checkIsVCSA() {

        logger.debug("checkIsVCSA() - start");

        final VirtualMachine vCenterServerVM = hostSystemUtils.getVCenterServerVM();

        if (vCenterServerVM == null) {

            logger.debug("checkIsVCSA() - end, no vCSA VM found");
            return;

        } // end if

        vcsaVmName = vCenterServerVM.getName();

        if (services.getVMPrioritizationUtils().isVMPrioritizationEnabled()) {

            logger.debug("checkIsVCSA() - checking if vCSA VM is in VM Priority list");
            // A vCSA VM in the priority list is shut down by VM prioritization, so this class
            // leaves it alone.
            isVcsaVmInVmShutdownPriorityList = (services.getVMPrioritizationUtils().checkIfVMExistsInPrioritizedVMList(vcsaVmName) != null);

        }

        logger.debug("checkIsVCSA() - using vCSA, name: {}", vcsaVmName);
        isVCSA = true;

    }

    /**
     * Run specific Host tasks according to the host type
     */
    @Override
    public void vMTasks() {

        logger.debug("vMTasks() - start");

        final boolean isNonCritical = false;

        checkForVmShutdownOfNonCriticalHosts();

        logger.debug("vMTasks() - shutdownVirtualizationFeatures");
        shutdownVirtualizationFeatures(virtualHostsToShutdown, ups_setup_idx, isNonCritical);

        // The second batch runs only when FTT was exceeded and Shutdown All vSAN VMs added
        // non-critical groups.
        if (!isAdvancedShutdownAllVsanVms || vSanFttFeatures == null || vSanFttFeatures.getNonCriticalVsanGroupMap().isEmpty()) {
            // if not Shutdown All or no non-critical groups, wait for the first batch of hosts to
            // finish their shutdown tasks and return
            logger.debug("vMTasks() - waitForShutdownVirtualizationFeaturesToComplete");
            waitForShutdownVirtualizationFeaturesToComplete();
            logger.debug("vMTasks() - end");
            return;

        } // end if

        // if we reach this point, FTT is exceeded and Shutdown All vSAN VMs is enabled

        logger.debug("vMTasks() - shutdown All vSAN host VMs");

        final boolean isNonCriticalGroup = true;
        Set<String> allHosts = new HashSet<>();

        for (final Map.Entry<Integer, LinkedHashSet<VsanHost>> entry : vSanFttFeatures.getNonCriticalVsanGroupMap().entrySet()) {

            final LinkedHashSet<String> groupHosts = new LinkedHashSet<>();
            entry.getValue().forEach(host -> {
                groupHosts.add(host.getName());
                logger.debug("vMTasks() - non-critical group: {}, host: {}, witness: {}", entry.getKey(), host.getName(), host.isWitness());

            });

            // Each non-critical group runs under its own group index and is flagged non-critical,
            // so no vCenter alarm is raised for it.
            shutdownVirtualizationFeatures(groupHosts, entry.getKey(), isNonCriticalGroup);
            allHosts.addAll(groupHosts);

        } // end for

        logger.debug("vMTasks() - waitForShutdownVirtualizationFeaturesToComplete");
        waitForShutdownVirtualizationFeaturesToComplete();

        // Non-critical hosts are unlocked only after their VM shutdowns finish. The vCSA host may
        // stay locked until VCSAVMShutdown.
        Set<String> remainingHosts = checkShutdownOfVcsaVmOnNonCriticalHost(allHosts);
        // remove the locks from the remaining hosts that are not marked for shutdown
        vSanFttFeatures.unlockNonCriticalHosts(remainingHosts, theTriggerEvent);
        logger.debug("vMTasks() - end");

    }

    /**
     * When the group locks are released, check if we need to shutdown vCSA VM as we are going to bring
     * the vCSA vSAN Host down eventually
     *
     * @param hosts - The list of hosts in the group
     * @return - The hosts whose locks can be removed
     */
    private Set<String> checkShutdownOfVcsaVmOnNonCriticalHost(Set<String> hosts) {

        logger.debug("checkShutdownOfVcsaVMOnNonCriticalHost() - start");

        if (isVcsaHostCritical(hosts)) {

            // The vCSA VM is shut down here only if it sits on the vSAN datastore that is going
            // down and VM prioritization does not manage it.
            if (VsanUtils.isVmUsingDatastore(theState.getVCSAVM(), vSanDatastoreName)
                    && (!isVcsaVmInVmShutdownPriorityList)) {

                logger.debug("checkShutdownOfVcsaVMOnNonCriticalHost() - vCSA VM: {} is located on vSAN datastore: {} so will get shut down", vcsaVmName, vSanDatastoreName);
                isShutdownVcsaVmOnNonCriticalHost = true;
                // keep the vCSA host locked until the vCSA VM has been shut down
                hosts.remove(this.vcsaHostName);

            } // end if

            if (!isShutdownVcsaVmOnNonCriticalHost) {

                logger.debug("checkShutdownOfVcsaVMOnNonCriticalHost() - vCSA VM: {} is not located on vSAN datastore: {} so will not get shut down",
                        vcsaVmName, vSanDatastoreName);

                clearStateVcsaSettings();

            } // end if

        } // end if

        return hosts;

    }

    /**
     * Shutdown the vCSA Virtual Machine
     */
    @Override
    public void VCSAVMShutdown() {

        logger.debug("VCSAVMShutdown() - start");

        checkIsVCSA();

        boolean shutdownVcsa = false;

        if (isShutdownVcsaVmOnNonCriticalHost) {

            // vCSA VM is located on a non-critical host so we will want to do a shutdown of the vCSA VM
            shutdownVcsa = true;

        } else {

            // This call also loads the vCSA VM and host into the state that the shutdown below
            // uses.
            shutdownVcsa = isVcsaHostCritical(this.virtualHostsToShutdown);

            if (isVcsaVmInVmShutdownPriorityList) {

                logger.info("VCSAVMShutdown() - found VCSA VM: {} in prioritized VM list, not proceeding with VCSA VM shutdown", this.vcsaVmName);
                return;

            } // end if

        } // end if

        try {

            if (shutdownVcsa || isShutdownVcsaVmOnNonCriticalHost) {

                if (hostSystemUtils.checkIfHostIsPoweredOn(theState.getVCSAHost())) {

                    logger.debug("VCSAVMShutdown() - vCSA Host is powered on, proceeding with VCSA VM shutdown");
                    performVCSAVMShutdown();

                } else {

                    logger.debug("VCSAVMShutdown() - vCSA Host is not powered on");

                } // end if

                if (isShutdownVcsaVmOnNonCriticalHost) {

                    // The vCSA host, kept locked in vMTasks, is released only after its VM has
                    // been handled.
                    vSanFttFeatures.unlockNonCriticalHosts(new HashSet<>(Arrays.asList(vcsaHostName)), theTriggerEvent);
                    clearStateVcsaSettings();

                } // end if

            } // end if

        } catch (final Exception e) {

            logger.error("VCSAVMShutdown() - Exception: ", e);

        } // end try

        logger.debug("VCSAVMShutdown() - end");

    }

    /**
     * Handle vCLS. This includes disabling VCLS on the host server
     *
     */
    @Override
    public void handleVCLS() {

        logger.debug("handleVCLS() - start");

        if (!isClusterHandlingRequired()) {

            logger.debug("handleVCLS() - no vCLS or HA handling needed");
            return;

        } // end if

        // This flag blocks handleVCLSAndHAStartup from re-enabling HA or vCLS while the shutdown
        // is still in progress.
        theState.setClusterHandlingInProgress();

        // disable HA before disabling vCLS
        disableHA();

        if (vmwareConnection.isVCenterOffline() || !vmwareConnection.isvCenterServerConnectionSuccessful()) {

            logger.error("handleVCLS() - vCSA connection not successful");
            logToEventLog(DISABLE_VCLS_CONNECTION_FAILED);

            // If vCLS cannot be disabled for lack of vCenter, this flag is set in the state
            // instead.
            theState.setShutdownVclsVms();
            theState.clearClusterHandlingInProgress();

            return;

        } // end if

        theState.clearShutdownVclsVms();

        if (!this.isVCLSHandlingNeeded()) {

            logger.debug("handleVCLS() - no vCLS handling needed");
            logToEventLog(SKIPPING_VCLS_SHUTDOWN);

            theState.clearClusterHandlingInProgress();

            return;

        } // end if

        try {

            final int disableVClsDelay = virtualConfigManager.getDisableVClsDelay();
            logger.debug("handleVCLS() - Start Disabling vCLS timer with {} seconds", disableVClsDelay);

            final CountdownTimer timer = new CountdownTimer(disableVClsDelay);

            try {

                // This set throws when another thread has already started the disable, so exactly
                // one thread toggles retreat mode.
                theState.setDisablingVCLSInProgress(timer);

            } catch (IllegalStateException ise) {

                // disabling vCLS just started on different thread, does not need to be handled in this one
                logger.debug("handleVCLS() - vCLS handling already in progress");

                waitForVclsHandlingThread();

                theState.clearClusterHandlingInProgress();

                return;

            } // end try

            logToEventLog(DISABLING_VCLS_LOG);

            // Enter Vsphere cluster retreat mode to stop the VMWare vCLS virtual machines
            boolean toggleRetreatMode = toggleRetreatMode(true);

            // wait for the vCLS virtual machines to be stopped
            timer.sleep();

            if (!toggleRetreatMode) {

                logToEventLog(UNABLE_TO_DISABLE_VCLS);

                theState.clearDisablingVCLSInProgress();
                theState.clearClusterHandlingInProgress();

                logger.debug("handleVCLS() - failed to disable vCLS.");

                return;

            } // end if

            // The disabled state is persisted, so enableVCLS reverts it after a restart.
            virtualisationStatusStore.setVclsDisabled(true);

            theState.setHasVCLSBeenDisabled();
            theState.clearDisablingVCLSInProgress();

            final ClusterUtils clusterUtils = services.getClusterUtils();

            // check if vCLS VMs are still running
            if (clusterUtils.isVCLSvMCurrentlyRunning()) {

                logToEventLog(VCLS_VMS_NOT_SHUTDOWN, disableVClsDelay);

            } // end if

        } catch (final RemoteException remoteException) {

            logger.debug("handleVCLS() - RemoteException {}", remoteException);

            theState.clearDisablingVCLSInProgress();

        } // end try

        theState.clearClusterHandlingInProgress();

        logger.debug("handleVCLS() - end");

    }

    /**
     * Toggle Auto Start Retreat mode.
     *
     * @param disableVcls - True indicates vCLS needs to be disabled
     * @return boolean - true if retreat mode toggled, false on failure
     * @throws RemoteException
     */
    private boolean toggleRetreatMode(final boolean disableVcls) throws RemoteException {

        logger.debug("toggleRetreatMode() - start");

        // check the vCSA connection
        if (vmwareConnection.isVCenterOffline() || !vmwareConnection.isvCenterServerConnectionSuccessful()) {

            logger.error("toggleRetreatMode() - vCSA connection not successful");
            return false;

        } else {

            final ServiceInstance serviceInstance = vmwareConnection.getESXiHostInstance();

            if (serviceInstance == null) {

                logger.error("toggleRetreatMode() - ServiceInstance is null");
                return false;

            } // end if

            final OptionManager optionManager = serviceInstance.getOptionManager();

            if (optionManager == null) {

                logger.error("toggleRetreatMode() - OptionManager is null");
                return false;

            } // end if

            final OptionValue[] optionValuesForRetreatMode = getOptionValuesForRetreatMode(disableVcls);

            if (optionValuesForRetreatMode == null) {

                logger.error("toggleRetreatMode() - OptionValue update Array is null");
                return false;

            } // end if

            optionManager.updateOptions(optionValuesForRetreatMode);

        } // end if

        return true;

    }

    /**
     * Create and return the option value for retreat mode
     *
     * @param disableVcls - Set value true to disable vCLS, and false to enable
     * @return The OptionValue array containing the plan that changes the OptionValue
     */
    private OptionValue[] getOptionValuesForRetreatMode(final Boolean disableVcls) {

        logger.debug("getOptionValuesForRetreatMode() - start");

        // The option stores whether vCLS is enabled, so the caller's disable flag is negated here.
        final boolean enableVcls = !disableVcls;

        final ClusterUtils clusterUtils = this.services.getClusterUtils();

        final OptionValue retreatModeOptionValue = new OptionValue();

        final ClusterComputeResource cluster = getCluster();

        if (cluster == null) {

            logger.error("getOptionValuesForRetreatMode() - cluster is null");
            return null;

        } // end if

        // The key is built per cluster domain ID. The value is the inverse of disableVcls:
        // disabling vCLS writes "false" to config.vcls.clusters.<domainId>.enabled, and
        // re-enabling writes "true".
        retreatModeOptionValue.setKey(buildRetreatModeString(clusterUtils.getClusterDomainID(cluster)));
        retreatModeOptionValue.setValue(Boolean.toString(enableVcls));

        final OptionValue[] optionValues = {retreatModeOptionValue};

        logger.debug("getOptionValuesForRetreatMode() - end");

        return optionValues;

    }

    /**
     * Return the matching cluster for the critical event hosts or another
     * configured host if the lookup fails.
     *
     * @return cluster - the matching cluster for the critical event hosts or another
     * configured host if the lookup fails.
     */
    private ClusterComputeResource getCluster() {

        logger.trace("getCluster() - start");

        // Now to get Resource cluster.
        final Set<String> hostSet = getHostSet();

        // log the previously set cluster, the cluster is looked up again below
        if (cluster != null) {

            // this will throw an exception if the cluster is not ready
            try {

                logger.debug("getCluster() - cluster was already set, returning: {}", cluster.getName());

            } catch (Exception e) {

                logger.error("getCluster() - exception when getting name from cluster: {}", e.getMessage());

            } // end try

        } // end if

        if (!hostSet.isEmpty()) {

            for (final String hostName : hostSet) {

                logger.trace("getCluster() - retrieve the cluster from the critical host {}", hostName);

                // The cluster field is overwritten on every call, so a cluster cached earlier is
                // only logged and is never returned as-is.
                cluster = getClusterForHost(hostName);

                if (cluster != null) {

                    logger.debug("getCluster() - cluster found for host {}", hostName);
                    break;

                } // end if

            } // end for

        } // end if

        // if no cluster is found yet, and there are other configured hosts
        // that qualify for cluster lookup, try to get a cluster to return from there
        if (cluster == null) {

            logger.debug("getCluster() - cluster is null, trying configured hosts to find cluster");

            for (final String hostName : virtualConfigManager.getConfiguredHosts()) {

                // don't check critical hosts (because we already tried that above) or locked and unlocked hosts
                if (hostSet.contains(hostName) || virtualisationStatusStore.isHostLockedForShutdown(hostName)
                        || virtualisationStatusStore.isHostUnlockedForShutdown(hostName)) {

                    logger.debug("getCluster() - host not suitable for retrieving cluster: {}", hostName);
                    continue;

                } // end if

                cluster = getClusterForHost(hostName);

                if (cluster != null) {

                    logger.debug("getCluster() - cluster found for host {}", hostName);
                    break;

                } // end if

            } // end for

        } // end if

        return cluster;

    }

    /**
     * Return matching cluster for host name
     *
     * @param hostName - The host name
     * @return ClusterComputeResource
     */
    private ClusterComputeResource getClusterForHost(final String hostName) {

        logger.debug("getClusterForHost() - retrieving cluster for host {}", hostName);

        final HostSystem hostSystem = hostSystemUtils.getHostSystem(hostName);
        if (hostSystem == null) {

            logger.error("getClusterForHost() - HostSystem for host {} is null", hostName);
            return null;

        } // end if

        final ClusterUtils clusterUtils = services.getClusterUtils();

        return clusterUtils.getClusterForHost(hostSystem);

    }

    /**
     * Builds the vCenter advanced-option key that controls vCLS for one cluster, for example
     * config.vcls.clusters.domain-c8.enabled for domain ID domain-c8.
     */
    private String buildRetreatModeString(final String clusterDomainId) {

        return String.format("config.vcls.clusters.%s.enabled", clusterDomainId);

    }

    /**
     * Disable HA on the cluster
     */
    private void disableHA() {

        logger.debug("disableHA() - start");

        if (virtualConfigManager.getDisableHAOnShutdown()) {

            // In Advanced Mode, HA may already have been disabled by another UPS group's shutdown.
            if ((isAdvancedMode) && (theState.hasHABeenDisabled())) {

                logger.debug("disableHA() - HA has already been disabled, skipping step");
                return;

            } // end if

            if (theState.isDisablingHAInProgress()) {

                waitForHaHandlingThread();
                return;

            } // end if

            try {

                theState.setDisablingHAInProgress();

            } catch (IllegalStateException ise) {

                // disabling HA just started on different thread, does not need to be handled in this one
                waitForHaHandlingThread();
                return;

            } // end try

            // The auto-start policy is set while vCenter is still reachable, before HA goes down.
            handleAutoStart();

            final ClusterComputeResource cluster = getCluster();

            if (cluster == null) {

                logger.error("disableHA() - ClusterComputeResource is null");
                logToEventLog(UNABLE_TO_DISABLE_HA);

                theState.clearDisablingHAInProgress();
                return; // Nothing to do here
            }

            // check the vCSA connection
            if (vmwareConnection.isVCenterOffline() || !vmwareConnection.isvCenterServerConnectionSuccessful()) {

                logger.error("disableHA() - vCSA connection not successful");
                logToEventLog(UNABLE_TO_DISABLE_HA);

                theState.clearDisablingHAInProgress();
                return;
            }

            logger.debug("disableHA() - Disabling HA");

            final DasSettings dasSettings = new DasSettings(services);

            try {

                if (dasSettings.isHAEnabled(cluster)) {

                    logToEventLog(DISABLING_HA_LOG);

                    dasSettings.disableHA(cluster);

                    // Store properties for reboot support.
                    virtualisationStatusStore.setHaDisabled(true);
                    theState.setHasHABeenDisabled();

                } else {

                    logger.debug("disableHA() - HA is not enabled, skipping disabling HA");

                }

            } catch (final RuntimeFault runtimeFault) {
                logger.error("disableHA() - RuntimeFault {}", runtimeFault);
                logToEventLog(UNABLE_TO_DISABLE_HA);
            } catch (InterruptedException interruptedException) {
                logger.error("disableHA() - InterruptedException {}", interruptedException);
                logToEventLog(UNABLE_TO_DISABLE_HA);
            } catch (final Exception e) {
                logger.error("disableHA() - Exception {}", e);
                logToEventLog(UNABLE_TO_DISABLE_HA);
            }

            theState.clearDisablingHAInProgress();

        } else {

            logger.debug("disableHA() - HA configured not to be disabled");

        }

        logger.debug("disableHA() - end");

    }

    /**
     * Enable HA on the cluster
     */
    protected void enableHA() {

        logger.debug("enableHA() - start");

        if (theState.isEnablingHAInProgress()) {

            logger.debug("enableHA() - enbling HA is already in progress in another thread.");
            return;

        } // end if

        // HA is enabled only when this product recorded disabling it. An HA that was already off
        // stays off.
        if (virtualisationStatusStore.isHaDisabled()) {

            if (!vmwareConnection.isvCenterServerConnectionSuccessful()) {

                logger.debug("enableHA() - vCSA connection not successful");
                return;

            } // end if

            final ClusterComputeResource cluster = getCluster();

            if (cluster == null) {

                logger.error("enableHA() - ClusterComputeResource is null");
                logToEventLog(UNABLE_TO_ENABLE_HA);

                return; // Nothing to do here
            }

            logger.debug("enableHA() - Enabling HA");

            final DasSettings dasSettings = new DasSettings(services);

            try {

                theState.setEnablingHAInProgress();

            } catch (IllegalStateException ise) {

                // enbling HA just started on different thread, does not need to be handled in this one
                logger.debug("enableHA() - enbling HA just started on different thread, skipping it in this one");
                return;

            } // end try

            try {

                logToEventLog(ENABLING_HA_LOG);

                dasSettings.enableHA(cluster);
                virtualisationStatusStore.clearHA();
                theState.clearHasHABeenDisabled();

            } catch (RuntimeFault runtimeFault) {
                logger.error("enableHA() - RuntimeFault {}", runtimeFault);
                logToEventLog(UNABLE_TO_ENABLE_HA);
            } catch (InterruptedException interruptedException) {
                logger.error("enableHA() - InterruptedException {}", interruptedException);
                logToEventLog(UNABLE_TO_ENABLE_HA);
                Thread.currentThread().interrupt();
            } catch (final Exception e) {
                logger.error("enableHA() - Exception {}", e);
                logToEventLog(UNABLE_TO_ENABLE_HA);
            }

        } else {

            logger.debug("enableHA() - HA not disabled, not enabling it.");

        }

        theState.clearEnablingHAInProgress();

        logger.debug("enableHA() - end");

    }

    /**
     * Enable vCenter Cluster Services on the cluster
     */
    protected void enableVCLS() {

        logger.debug("enableVCLS() - start");

        if (theState.isEnablingVCLSInProgress()) {

            logger.debug("enableVCLS() - enbling vCLS is already in progress in another thread.");
            return;

        } // end if

        if (virtualisationStatusStore.isVclsDisabled()) {

            if (!vmwareConnection.isvCenterServerConnectionSuccessful()) {

                logger.debug("enableVCLS() - vCSA connection not successful");
                logToEventLog(ENABLE_VCLS_CONNECTION_FAILED);
                return;

            } // end if

            logger.debug("enableVCLS() - vCLS is disabled, trying to enable it now");

            try {

                theState.setEnablingVCLSInProgress();

            } catch (IllegalStateException ise) {

                // enbling vCLS just started on different thread, does not need to be handled in this one
                logger.debug("enableVCLS() - enbling vCLS just started on different thread, skipping it in this one");
                return;

            } // end try

            try {

                logToEventLog(ENABLING_VCLS_LOG);

                // A failed toggle leaves the disabled flag persisted, so the next startup tries
                // again.
                if (!toggleRetreatMode(false)) {

                    logger.debug("enableVCLS() - Unable to enable vCLS");
                    logToEventLog(UNABLE_TO_ENABLE_VCLS);

                    theState.clearEnablingVCLSInProgress();
                    return;

                } // end if

                virtualisationStatusStore.clearVclsDisabled();
                theState.clearHasVCLSBeenDisabled();
                theState.clearShutdownVclsVms();

                final int enableVClsDelay = virtualConfigManager.getEnableVClsDelay();

                logger.debug("enableVCLS() - Start vCLS  with {} seconds", enableVClsDelay);

                final CountdownTimer timer = new CountdownTimer(enableVClsDelay);

                // Wait for vCLS vapp to be restored by VMWare
                timer.sleep();

            } catch (final RemoteException remoteException) {

                logger.debug("enableVCLS() - RemoteException {}", remoteException);
                logToEventLog(UNABLE_TO_ENABLE_VCLS);

            } // end try

        } // end if

        theState.clearEnablingVCLSInProgress();

        logger.debug("enableVCLS() - end");

    }

    /**
     * Enter the Maintenance mode on vSAN hosts
     */
    @Override
    public void enterMaintenanceMode() {

        logger.debug("enterMaintenanceMode() - start");

        if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {

            logger.debug("enterMaintenanceMode() - virtualHostsToShutdown is null or empty");
            return;

        }

        if (isSkipMaintenanceModeEnabled) {

            logger.debug("enterMaintenanceMode() - skip Maintenance Mode is enabled");
            return;

        } // end if

        int shutdownCount = 0;

        // track the witness host and management host in separate properties so they can be forced to be handled last
        String witnessHost = null;
        String managementHost = null;

        final Semaphore semaphore = new Semaphore(0);

        boolean clearVcsaState = false;

        logger.info("enterMaintenanceMode() - checking if any critical hosts have Delay Maintenance Mode enabled");

        try {

            // The pool is sized to the host count, so every delayed host can run its shutdown at
            // the same time. The loop itself staggers their start by each host's delay.
            final ExecutorService executor = Executors.newFixedThreadPool(virtualHostsToShutdown.size());

            // Hosts are taken in the order vSAN, then witness, then non-vSAN, with the PCNS host
            // last. Each host's shutdown starts in that sequence, separated by its delay.
            for (final String hostName : this.reorderHostSet(virtualHostsToShutdown.stream().filter(host -> isHostSuitableForMaintenanceMode(host)).collect(Collectors.toSet()))) {

                if (hostName == null) {
                    continue;
                }

                logger.info("enterMaintenanceMode() - checking host: {}", hostName);

                if (!isHostSuitableForMaintenanceMode(hostName)) {

                    logger.info("enterMaintenanceMode() - skipping host: {} at this point", hostName);
                    continue;

                } // end if


                // The witness host and the vSAN management host are deferred until all data-node
                // shutdowns have released the semaphore. This keeps the witness and its host VM
                // running while the data nodes still need quorum.
                if (isVsanWitnessHost(hostName)) {

                    witnessHost = hostName;
                    logger.info("enterMaintenanceMode() - skipping vSAN Witness host: {} at this point", hostName);
                    continue;

                } // end if

                logger.debug("enterMaintenanceMode() - check vSanManagementHost: {}", vSanManagementHost);
                if ((vSanManagementHost != null) && (vSanManagementHost.equals(hostName))) {

                    managementHost = hostName;
                    logger.info("enterMaintenanceMode() - skipping vSAN Management host: {} at this point", hostName);
                    continue;

                } // end if

                // The PCNS host is never shut down here, because doing so would stop this process
                // before the other hosts are handled.
                if ((matchedPCNSHostName != null) && (matchedPCNSHostName.equals(hostName))) {

                    logger.info("enterMaintenanceMode() - skipping PCNS host: {} at this point", hostName);
                    continue;

                } // end if


                // Only hosts with Delay Maintenance Mode go through this path. Other hosts are
                // shut down later by hostShutdown, which skips the delayed ones.
                if (!isDelayMaintenanceModeEnabled(hostName)) {

                    logger.debug("enterMaintenanceMode() - delay Maintenance Mode not enabled for host: {}", hostName);
                    continue;

                } // end if

                logger.info("enterMaintenanceMode() - delay Maintenance Mode enabled for host: {}", hostName);
                final int delayMaintenanceModeTimeout = getDelayMaintenanceModeTimeout(hostName);

                final HostShutdownRunnable hostShutdownRunnable = new HostShutdownRunnable(hostName, theState, ups_setup_idx, services);

                hostShutdownRunnable.setVsanHost(isVsanHost(hostName));

                hostShutdownRunnable.setVirtualHostsShutdownEnabled(isVirtualHostsShutdownEnabled);
                hostShutdownRunnable.setDelayMaintenanceModeTimeout(delayMaintenanceModeTimeout);
                // Each runnable releases one permit when it finishes. acquire(shutdownCount) below
                // blocks until every started runnable has done so.
                hostShutdownRunnable.setSemaphore(semaphore);

                // The vCSA host is flagged only if it has not already been shut down, so its state
                // is cleared once, after all threads have been started.
                if ((!theState.isVcsaHostShutdown()) && (isVcsaHost(hostName))) {

                    hostShutdownRunnable.setVcsaHost(true);

                    // if vCSA host is handled in this block, ensure states are cleared
                    clearVcsaState = true;

                } // end if

                logger.info("enterMaintenanceMode() - delay Maintenance Mode shutting down host: {}", hostName);
                executor.execute(hostShutdownRunnable);

                shutdownCount++;

                logger.debug("enterMaintenanceMode() - delaying: {} seconds", delayMaintenanceModeTimeout);
                // The next host is not started until this host's delay has fully elapsed. With
                // three hosts delayed 60 s each, the last one starts about 120 s after the first.
                new CountdownTimer(delayMaintenanceModeTimeout).sleep();

            } // end for

            logger.debug("enterMaintenanceMode() - normal hosts shutdown started");

            if (shutdownCount > 0) {

                try {

                    logger.info("enterMaintenanceMode() - waiting for:{} Host Shutdown thread(s) to complete", shutdownCount);
                    // This waits for exactly the number of runnables started. If an interrupt
                    // arrives, it is logged and the method goes on to the witness host anyway.
                    semaphore.acquire(shutdownCount);

                } catch (final InterruptedException e) {

                    logger.error("enterMaintenanceMode() - semaphore.acquire InterruptedException: ", e);

                } // end try

                logger.info("enterMaintenanceMode() - Host Shutdown has completed");

            } else {

                logger.debug("enterMaintenanceMode() - no shutdowns in progress");

            } // end if

            // handle Witness Host
            if (witnessHost != null) {

                logger.debug("enterMaintenanceMode() - checking if Witness Host needs to be shut down");
                final int delayMaintenanceModeTimeout = getDelayMaintenanceModeTimeout(witnessHost);

                logger.debug("enterMaintenanceMode() - Start maintenance mode timer with {} seconds", delayMaintenanceModeTimeout);
                final CountdownTimer timer = new CountdownTimer(delayMaintenanceModeTimeout);

                // The timer was created before the shutdown call, so the delay counts from the
                // start of the witness shutdown, not from its end.
                if (putHostIntoMaintenanceModeAndShutdown(witnessHost, false)) {

                    // if host was shut down, set the properties for the witness host for later
                    setWitnessHostVmProperties();

                } // end if

                logger.debug("enterMaintenanceMode() - Awaiting maintenance mode timer...", delayMaintenanceModeTimeout);
                timer.sleep();
                logger.debug("enterMaintenanceMode() - Maintenance mode timer complete.", delayMaintenanceModeTimeout);

            } // end if

            if (managementHost != null) {

                logger.debug("enterMaintenanceMode() - Management Host needs to be shut down {}", managementHost);

                // This overwrites the earlier flag, so vCSA state is cleared only if the
                // management host is the vCSA host not yet shut down.
                clearVcsaState = ((!theState.isVcsaHostShutdown()) && (isVcsaHost(managementHost)));
                // shut down the management host without waiting for the timeout
                putHostIntoMaintenanceModeAndShutdown(managementHost, clearVcsaState);

            } // end if

            if (clearVcsaState) {

                clearStateVcsaSettings();

            } // end if

        } catch (final Exception e) {

            logger.error("enterMaintenanceMode() - Exception: ", e);

        } // end try

        logger.debug("enterMaintenanceMode() - end");

    }

    /**
     * Indicate if a host is suitable for going into Maintenance mode
     *
     * @param hostName - the host name
     * @return - True if suitable
     */
    public boolean isHostSuitableForMaintenanceMode(String hostName) {

        // The base answer is true for all hosts. Subclasses may narrow it.
        return true;

    }

    /**
     * Put host into Maintenance Mode and shut it down
     *
     * @param hostName - The host name
     * @param isVcsa   - True if an vCSA host
     * @return - True if shutdown was performed
     */
    private boolean putHostIntoMaintenanceModeAndShutdown(final String hostName, final boolean isVcsa) {

        logger.info("putHostIntoMaintenanceModeAndShutdown() - start, host: {}", hostName);

        final int delayMaintenanceModeTimeout = getDelayMaintenanceModeTimeout(hostName);
        boolean shutdownResult = false;

        try {

            // borrow the runnable from HostShutdownRunnable to shut down the host
            final HostShutdownRunnable hostShutdownRunnable = new HostShutdownRunnable(hostName, theState, ups_setup_idx, services);
            hostShutdownRunnable.setDelayMaintenanceModeTimeout(delayMaintenanceModeTimeout);
            hostShutdownRunnable.setVcsaHost(isVcsa);
            hostShutdownRunnable.run();

            shutdownResult = hostShutdownRunnable.isShutdownResult();

        } catch (final Exception e) {

            logger.error("putHostIntoMaintenanceModeAndShutdown() - Exception: ", e);

        } // end try

        return shutdownResult;

    }

    /**
     * Reorder the host set: vSAN hosts first, then vSAN Witness hosts, then non-vSAN hosts.
     * The PCNS host is moved to the last position.
     *
     * @param hosts - The set of hosts to be reordered.
     * @return - The reordered hosts
     */
    public List<String> reorderHostSet(final Set<String> hosts) {

        List<String> reorderedHosts = new ArrayList<>();

        // modify the order to have vSAN hosts that are not the witness host shut down first

        final List<String> vsanHosts = hosts.stream().filter(host -> isVsanHost(host)).collect(Collectors.toList());
        logger.debug("reorderHostSet() - vSan Hosts: {}", vsanHosts);
        // Each stage skips hosts already added, so a host matching two filters appears only once
        // in the result.
        reorderedHosts.addAll(vsanHosts.stream().filter(host -> !reorderedHosts.contains(host)).collect(Collectors.toList()));

        // then vSAN hosts that are the witness host

        final List<String> vsanWitnessHost = hosts.stream().filter(host -> isVsanWitnessHost(host)).collect(Collectors.toList());
        logger.debug("reorderHostSet() - vSan Witness Hosts: {}", vsanWitnessHost);
        reorderedHosts.addAll(vsanWitnessHost.stream().filter(host -> !reorderedHosts.contains(host)).collect(Collectors.toList()));

        // and lastly all other hosts that are not vsan hosts
        final List<String> nonVsanHosts = hosts.stream().filter(host -> !isVsanHost(host)).collect(Collectors.toList());
        logger.debug("reorderHostSet() - Non-vSan Hosts: {}", nonVsanHosts);
        reorderedHosts.addAll(nonVsanHosts.stream().filter(host -> !reorderedHosts.contains(host)).collect(Collectors.toList()));

        // before returning the Result, check for PCNS Host and move it behind all the other critical host
        ServiceInstance vCSAHostServiceInstance = null;

        // A vCenter connection is preferred. Without one, the ESXi connection of the PCNS host is
        // used to locate the PCNS host.
        if (vmwareConnection.validateServiceInstance()) {

            vCSAHostServiceInstance = vmwareConnection.getVCenterConnection();

        } else {

            logger.debug("reorderHostSet() - no vcenter service instance, trying ESXi host service instance");
            vCSAHostServiceInstance = vmwareConnection.getESXiHostInstance(theState.getHostWherePCNSInstalled());

        } // end if

        if (vCSAHostServiceInstance != null) {

            final HostSystem hostSystemOnWhichPCNSInstalled = hostSystemUtils.getHostSystemOnWhichPCNSInstalled(vCSAHostServiceInstance);

            if (hostSystemOnWhichPCNSInstalled != null) {

                String pcnsHostName = hostSystemOnWhichPCNSInstalled.getName();
                logger.debug("reorderHostSet() - PCNS found on host {}", pcnsHostName);

                for (final String host : hosts) {

                    if (hostSystemUtils.isPCNSHost(vCSAHostServiceInstance, host, hostSystemOnWhichPCNSInstalled)) {

                        // matchedPCNSHostName is a field. It stays set after this call, and
                        // enterMaintenanceMode reads it to skip the PCNS host.
                        matchedPCNSHostName = host;
                        logger.debug("reorderHostSet() - PCNS host {} matched critical host {}", pcnsHostName, host);
                        break;
                    }

                } // end for

                if (matchedPCNSHostName != null) {

                    logger.debug("reorderHostSet() - moving PCNS host {} to last position", matchedPCNSHostName);
                    // remove followed by add moves the PCNS host to the end without duplicating
                    // it.
                    reorderedHosts.remove(matchedPCNSHostName);
                    reorderedHosts.add(matchedPCNSHostName);

                } // end if

            } // end if

        } else {

            logger.error("reorderHostSet() - unable to retrieve any service instance to check PCNS host!");

        } // end if

        logger.debug("reorderHostSet() - Result host order: {}", reorderedHosts);
        return reorderedHosts;

    }

    /**
     * Check to see if this is a vSAN host
     *
     * @param hostName - the host name
     * @return - True if this is a vSAN host
     */
    protected boolean isVsanHost(final String hostName) {

        // Both checks return false while the map is empty, as it is throughout startup.
        if (criticalVsanHostMap.size() == 0) {

            return false;

        } // end if

        // A witness entry is in the same map but is reported only by isVsanWitnessHost, so the two
        // checks never both return true for one host.
        final boolean isVsan = (criticalVsanHostMap.containsKey(hostName) && (!criticalVsanHostMap.get(hostName).isWitness()));

        if (isVsan) {

            logger.debug("isVsanHost() - detected vSAN host: {}", hostName);

        } // end if

        return isVsan;

    }

    /**
     * Check to see if this is a vSAN Witness host
     *
     * @param hostName - the host name
     * @return - True if a vSAN Witness host
     */
    protected boolean isVsanWitnessHost(final String hostName) {

        if (criticalVsanHostMap.size() == 0) {

            return false;

        } // end if

        final boolean isWitness = (criticalVsanHostMap.containsKey(hostName) && (criticalVsanHostMap.get(hostName).isWitness()));

        if (isWitness) {

            logger.debug("isVsanWitnessHost() - detected vSAN Witness host: {}", hostName);

        } // end if

        return isWitness;

    }

    /**
     * Function to operate the ESXi host shutdown
     */
    @Override
    public void hostShutdown() {

        if (virtualHostsToShutdown == null || virtualHostsToShutdown.isEmpty()) {

            logger.debug("hostShutdown() - virtualHostsToShutdown is null or empty");
            return;

        }

        try {

            // Shutdown the virtual Esxi hosts.
            for (final String hostName : virtualHostsToShutdown) {

                if (hostName == null) {

                    continue;

                }

                logger.debug("hostShutdown() - checking host: {}", hostName);

                if (!isHostSuitableForShutdown(hostName)) {

                    logger.debug("hostShutdown() - skipping shutdown of host: {} for this host type", hostName);
                    continue;

                } // end if

                // Hosts with a delay are shut down by enterMaintenanceMode's runnables, so they
                // are skipped here unless Skip Maintenance Mode overrides the delay.
                if ((!isSkipMaintenanceModeEnabled) && (isDelayMaintenanceModeEnabled(hostName))) {

                    logger.debug("hostShutdown() - skipping shutdown of host: {} as Delay Maintenance Mode is enabled", hostName);
                    continue;

                } // end if

                if (!shutdownHost(getHostSystemForHost(hostName), hostName)) {

                    // host shutdown maybe has been caught when we logs the shutdown flags
                    // we check the file and delete the relevant file if caught
                    if (!services.getShutdownLogger().findAndRemoveLogsByHostname(hostName)) {

                        services.getVirtualLoggingUtils().logTargetHostShutdownFailEvent(hostName);

                    } // end if

                } // end if

            } // end for

        } catch (final Exception e) {

            logger.error("hostShutdown() - Exception: ", e);

        } //end try

    }

    /**
     * Get the host system for the host name. This method handle retrieving the connection again on its own.
     *
     * @param hostName - The host name
     * @return HostSystem - The host system
     */
    private HostSystem getHostSystemForHost(final String hostName) {

        final ServiceInstance vCSAHostServiceInstance = getVCenterServiceInstance();

        HostSystem hostSystem = null;

        // When vCenter runs on the target host, the host is looked up over a direct ESXi
        // connection, because the vCenter connection goes away during shutdown.
        if ((vCSAHostServiceInstance != null) && (!hostSystemUtils.isVCenterServerInstalledOnTargetHost())) {

            hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(vCSAHostServiceInstance, hostName);

        } else {

            // if instance is null or vCenterServerInstalled is true
            // use a direct connection to the host.
            hostSystem = getHostSystemFromConnectionToHost(vCSAHostServiceInstance, hostName);

        } // end if

        if (hostSystem == null) {

            logger.error("getHostSystemForHost() - unable to get HostSystem for host: {}", hostName);

        } // end if

        return hostSystem;

    }

    /**
     * Shutdown the host
     *
     * @param hostSystem - The host system
     * @param hostName   - The host name
     * @return ShutdownResult of the shutdown
     */
    private boolean shutdownHost(final HostSystem hostSystem, final String hostName) {

        boolean result = true;

        if (hostSystem == null) {

            return false;

        } // end if

        // The PCNS host is never shut down here. It is handled last by startPCNSShutdown. For it
        // the result stays true, so no fail event is logged.
        if (!isPCNSHost(hostSystem)) {

            if (hostSystemUtils.checkIfHostIsPoweredOn(hostSystem)) {

                // only check if we are not in skip Maintenance Mode or delay Maintenance Mode
                if ((isSkipMaintenanceModeEnabled) || (isDelayMaintenanceModeEnabled(hostName))) {

                    logger.debug("shutdownHost() - skip or delay Maintenance Mode is enabled");

                } else {

                    boolean placeInMaintenanceMode = false;

                    // look up the Maintenance Mode result of the virtualization shutdown for this host
                    logger.debug("shutdownHost() - looking up map for host: {}", hostName);

                    final VirtualizationShutdownHost vsutil = utilMap.get(hostName);

                    if (vsutil != null) {

                        // Maintenance mode is entered only if the virtualization shutdown for this
                        // host reported that it can be. A host missing from utilMap is shut down
                        // without it.
                        placeInMaintenanceMode = vsutil.checkMaintenanceModeResult();

                    } else {

                        logger.debug("shutdownHost() - host: {} not found in map", hostName);

                    } // end if

                    if (placeInMaintenanceMode) {

                        // okay the host can have successfully placed into maintenance mode
                        // we check the flag is true then put the host in Maintenance Mode here
                        verifyHostInMaintenanceMode(hostSystem, hostName);
                    }

                } // end if

                // If the vCSA VM lives on this host, the dedicated vCSA path shuts it down and
                // then clears the vCSA state, so the host is handled only once.
                if (checkIfVCSAHostShutdown(hostSystem)) {

                    logger.debug("shutdownHost() - VCSA installed on this host, performing VCSA host shutdown instead");
                    startVCSAHostShutdown();

                } else {

                    // log the event and shutdown the host.
                    services.getVirtualLoggingUtils().logTargetHostShutdownEvent(hostName);

                    if (!triggerShutdownHost(hostSystem, hostName)) {

                        logger.error("shutdownHost() - failed to shut down host: {}", hostName);
                        result = false;

                    } // end if

                } // end if

            } // end if

        } // end if

        return result;

    }

    /**
     * Indicate if a host is suitable for shutdown
     *
     * @param hostName - the host name
     * @return - True if suitable
     */
    public boolean isHostSuitableForShutdown(String hostName) {

        // The base answer is true for all hosts. Subclasses may narrow it.
        return true;

    }

    /**
     * Returns the vCenter connection
     *
     * @return - the service instance
     */
    protected ServiceInstance getVCenterServiceInstance() {

        ServiceInstance serviceInstance = null;

        if (vmwareConnection.isvCenterServerConnectionSuccessful()) {

            serviceInstance = vmwareConnection.getVCenterConnection();

        } // end if

        return serviceInstance;

    }

    /**
     * Get the HostSystem from a direct connection to the host
     *
     * @param serviceInstance - the remote Service Instance
     * @param hostName        - The host name
     * @return HostSystem - The host system
     */
    private HostSystem getHostSystemFromConnectionToHost(ServiceInstance serviceInstance, final String hostName) {

        logger.debug("getHostSystemFromConnectionToHost() - start");

        HostSystem hostSystem = null;
        String hostConnectionString = null;

        try {

            // get the host connection string.
            hostConnectionString = hostSystemUtils.getESXIConnStr(serviceInstance, hostName);

            // check if ip is kept for esxhost, then use ip
            if (theState.getIPForESXiHost(hostName) != null) {

                hostConnectionString = theState.getIPForESXiHost(hostName);

            } // end if

            // obtain a service instance connection to the host
            serviceInstance = vmwareConnection.getESXiHostInstance(hostConnectionString, true);

        } catch (final Exception e) {

            logger.error("getHostSystemFromConnectionToHost() - cannot obtain ESXiHostInstance with host connection str: " + hostConnectionString, e);

        } // end try

        // now get the host instance using ip or DNS name.
        if (serviceInstance != null) {

            hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(serviceInstance, hostConnectionString);

            if (hostSystem == null) {

                logger.error("getHostSystemFromConnectionToHost() - unable to get HostSystem for host: {}", hostConnectionString);

            } else {

                logger.debug("getHostSystemFromConnectionToHost() - got HostSystem for host: {}", hostConnectionString);

            }//  end if

        } else {

            logger.error("getHostSystemFromConnectionToHost() - unable to establish a connection to the host");

        }//  end if

        return hostSystem;

    }

    /**
     * Function to operate the PCNS host shutdown
     */
    @Override
    public void pcnsHostShutdown() {

        logger.debug("pcnsHostShutdown() - start");

        if (virtualConfigManager.isPCNSInstalledOnVMA()) {

            this.startPCNSShutdown();

        } // end if

        // Remembered ESXi IPs are cleared so they do not leak into the next shutdown.
        virtualHostsToShutdown.forEach(hostName -> theState.clearIPForESXiHost(hostName));

        logger.debug("pcnsHostShutdown() - end");

    }

    /**
     * Function to operate the PCNS OS shutdown
     */
    @Override
    public void pcnsOSShutdown() {

        logger.debug("pcnsOSShutdown() - start");

        if (!virtualConfigManager.isPCNSInstalledOnVMA()) {

            super.pcnsOSShutdown();

        } // end if

        for (final String hostName : virtualHostsToShutdown) {

            logger.debug("pcnsOSShutdown() - before waitForCriticalHostToPowerOffCompletely, host: {}", hostName);
            this.waitForCriticalHostToPowerOffCompletely(hostName);
            logger.debug("pcnsOSShutdown() - after waitForCriticalHostToPowerOffCompletely");
            // A host is unlocked only after it has powered off completely. Startup reads the
            // unlocked state to find hosts still to bring back.
            virtualisationStatusStore.unlockHostForShutdown(hostName);
            logger.debug("pcnsOSShutdown() - after unlockHostForShutdown");

        } // end for

        // This makes the next startup take the first-attempt path in handleVcsaRequirement.
        theState.setVCSAStartupReattempt(true);

        logger.debug("pcnsOSShutdown() - end");

    }

    /**
     * Return a false if vCSA is installed and its Tools are not running properly.
     * If vCSA is not installed return a true.
     *
     * @return boolean -- true if vCSA has tools running or if it is not installed
     */
    private boolean isVcenterToolsAvailable(final ServiceInstance vCSAHostServiceInstance) {

        boolean result = true;

        if ((vCSAHostServiceInstance != null) && (isVCSA)) {

            final VirtualMachine vCenterVirtualMachine = hostSystemUtils.getVirtualMachineUsingUUID(vCSAHostServiceInstance, theState.getVCenterVMUUID());

            if (vCenterVirtualMachine != null) {

                // Tools status is compared as a string against guestToolsRunning. Any other
                // status, including not running or an old version, counts as unavailable.
                if (!vCenterVirtualMachine.getGuest().getToolsRunningStatus().equalsIgnoreCase(VirtualMachineToolsRunningStatus.guestToolsRunning.toString())) {

                    result = false;

                } // end if

            } // end if

        } // end if

        logger.debug("isVcenterToolsAvailable() - result: {}", result);

        return result;

    }

    /**
     * Checks if the vCSA host is any of the Critical Host.
     *
     * @return boolean -- true if vCSA host is critical
     */
    protected boolean isVcsaHostCritical(final Set<String> virtualHostSet) {

        String criticalVcsaHostName = null;
        boolean result = false;
        HostSystem hostSystem;

        logger.debug("isVcsaHostCritical() - start");

        try {

            if (virtualHostSet == null) {

                logger.debug("isVcsaHostCritical() - hosts is null");
                return false;

            } // end if

            for (final String criticalHostSystemName : virtualHostSet) {

                if (criticalHostSystemName == null) {
                    continue;
                }

                logger.debug("isVcsaHostCritical() - host: {}", criticalHostSystemName);
                String vCSAHostIp = null;
                ServiceInstance vCSAHostServiceInstance = getVCenterServiceInstance();

                boolean isVcenterToolsAvailable = isVcenterToolsAvailable(vCSAHostServiceInstance);

                // An ESXi connection is used instead of vCenter when vCenter is unreachable, when
                // its tools are down, or when vCenter sits on the target host.
                if ((vCSAHostServiceInstance == null) || (!isVcenterToolsAvailable)
                        || hostSystemUtils.isVCenterServerInstalledOnTargetHost()) {

                    logger.debug("isVcsaHostCritical() - using ESXi for serviceInstance");

                    try {

                        // Hostname should be used only in case of DNS, else it creates issues
                        // check if any of the critical host IP Address is the vCenter host, if yes then used its IP
                        if ((vCSAHostServiceInstance != null)
                                && (!IPUtils.isValidIPAddress(criticalHostSystemName))
                                && (!virtualConfigManager.isHostnameResolvable(criticalHostSystemName))) {

                            logger.debug("isVcsaHostCritical() - critical host name: {} "
                                    + "cannot be resolved; trying getIPAddressFromHostname", criticalHostSystemName);

                            vCSAHostIp = hostSystemUtils.getIPAddressFromHostname(vCSAHostServiceInstance, criticalHostSystemName);

                            logger.debug("isVcsaHostCritical() - getIPAddressFromHostname returns: {} for critical host: {}", vCSAHostIp, criticalHostSystemName);

                            // If vCSAHostIp is returned get an ESXi service instance with it
                            if (vCSAHostIp != null) {

                                vCSAHostServiceInstance = vmwareConnection.getESXiHostInstance(vCSAHostIp);

                            } // end if

                        } // end if

                        if (vCSAHostIp == null) {

                            // ESXi service instance call with the critical host system name.
                            vCSAHostServiceInstance = vmwareConnection.getESXiHostInstance(criticalHostSystemName);

                        } // end if

                    } catch (final Exception e) {

                        logger.error("isVcsaHostCritical() - cannot obtain ESXi service instance", e);

                    } // end try

                } // end if

                hostSystem = null;

                // using the host name configured in the properties file if possible
                // Hostname should be used only in case of DNS, else it creates issues
                if (vCSAHostIp != null) {

                    // If possible, use the ESXi host IP instead of the hostname to get the hostSystem,
                    // as the hostname may not match the domain name used by vCenter
                    hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(vCSAHostServiceInstance, vCSAHostIp);

                } else {

                    hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(vCSAHostServiceInstance, criticalHostSystemName);

                }

                if (hostSystem == null) {

                    logger.error("isVcsaHostCritical() - cannot obtain HostSystem using findByIP or findByDnsName for critical host: {}", criticalHostSystemName);

                } else {

                    logger.debug("isVcsaHostCritical() - hostSystem != null");

                    final String vCenterVmUUID = theState.getVCenterVMUUID();
                    final HostSystem vCenterServerHost = hostSystemUtils.getHostSystemUsingVMUUID(vCSAHostServiceInstance, vCenterVmUUID);

                    // The host counts as the vCSA host when the host running the vCenter VM,
                    // looked up by UUID, has the same name, ignoring case.
                    if ((vCenterServerHost != null)
                            && (vCenterServerHost.getName().equalsIgnoreCase(hostSystem.getName()))) {

                        // Finding a match stores the vCSA VM, host, name and IP in the state and
                        // fields as a side effect. Callers depend on this before using
                        // theState.getVCSAHost().
                        criticalVcsaHostName = criticalHostSystemName;

                        // lookup the corresponding entities and set the values
                        final VirtualMachine vCenterServerVM = hostSystemUtils.getVirtualMachineUsingUUID(vCSAHostServiceInstance, vCenterVmUUID);
                        logger.debug("isVcsaHostCritical() - setting vCSA VM: {}", vCenterServerVM);
                        // we pass in the vCSA VM corresponding to the critical host
                        theState.setVCSAVM(vCenterServerVM);
                        logger.debug("isVcsaHostCritical() - setting vCenterHost: {}", vCenterServerHost);
                        theState.setVCSAHost(vCenterServerHost);
                        vcsaHostName = criticalVcsaHostName;

                        // sets vCSAHostIp for later use after the vCSA is powered off
                        if (vCSAHostIp != null) {

                            vcsaHostIP = vCSAHostIp;
                            logger.debug("isVcsaHostCritical() - setting vCSAHostIp: {}", vcsaHostIP);

                        } // end if

                        result = true;
                        break;

                    } // end if

                } // end if

            } // end for

        } catch (final Exception e) {

            logger.error("isVcsaHostCritical() - Exception: ", e);

        } // end try

        logger.debug("isVcsaHostCritical() - result: {}", result);

        return result;

    }

    /**
     * Check if PCNS is installed on the host system
     *
     * @param hostSystem - The host system
     * @return boolean - whether PCNS is installed on that host
     */
    private boolean isPCNSHost(@NonNull final HostSystem hostSystem) {

        boolean result = false;

        try {

            final String pcnsHost = theState.getHostWherePCNSInstalled();

            if ((pcnsHost != null)
                    && ((pcnsHost.equalsIgnoreCase(hostSystem.getName())
                    || (hostSystemUtils.isESXiHostIPAddress(pcnsHost, hostSystem))))) {

                logger.info("checkIfHostShutdownValid() - not valid for shutdown, PCNS is installed on this host");
                return true;

            } else {

                logger.debug("checkIfHostShutdownValid() - shutdown valid for Host: {}", hostSystem.getName());

            } // end if

        } catch (final Exception e) {

            logger.error("checkIfHostShutdownValid() - Exception: ", e);

        } // end try

        return result;

    }

    /**
     * Checks if the vCSA is on the host that will be shut down
     *
     * @param hostSystem the host system for a specific target host
     * @return result true of false;
     */
    private boolean checkIfVCSAHostShutdown(final HostSystem hostSystem) {

        logger.debug("checkIfVCSAHostShutdown() - start");

        try {

            if (hostSystem == null) {

                logger.info("checkIfVCSAHostShutdown() - hostSystem is null");
                return false;

            } // end if

            final String hostSystemName = hostSystem.getName();

            logger.debug("checkIfVCSAHostShutdown() - comparing vCSA host with host {}", hostSystemName);

            if ((!theState.isVcsaHostShutdown()) && (theState.getVCSAHost() != null)
                    && (theState.getVCSAHost().getName() != null)
                    && (theState.getVCSAHost().getName().equalsIgnoreCase(hostSystemName))) {

                logger.info("checkIfVCSAHostShutdown() - vCSA is installed on this host {} (vCSA host: {})", hostSystemName, theState.getVCSAHost().getName());
                return true;

            } // end if

        } catch (final Exception e) {

            logger.error("checkIfVCSAHostShutdown() - Exception: ", e);

        } // end try

        logger.debug("checkIfVCSAHostShutdown() - end, not the vCSA host");

        return false;

    }

    /**
     * Get ESXi server's service instance connect
     *
     * @param hostName - the name of the host
     * @return esxiHostSI ServiceInstance Instance of vCSA host
     */
    protected ServiceInstance getESXiServiceInstanceConnection(final String hostName) {

        ServiceInstance esxiHostSI = null;

        try {

            esxiHostSI = vmwareConnection.getESXiHostInstance(hostName);

        } catch (final Exception e) {

            logger.error("getESXiServiceInstanceConnection() - cannot obtain ESXi service instance", e);

        } // end try

        return esxiHostSI;

    }

    /**
     * Launch thread / runnable to shutdown VMs and VApps on critical hosts
     */
    private void shutdownVirtualizationFeatures(final Set<String> hostSystemSet, final int advancedGroup, final boolean isVsanGroup) {

        try {

            logger.debug("shutdownVirtualizationFeatures() - start hosts: {}", hostSystemSet);

            if (hostSystemSet == null) {
                return;
            }

            ServiceInstance serviceInstance = null;

            for (final String hostSystemName : hostSystemSet) {

                if (isVsanGroup) {

                    logger.debug("shutdownVirtualizationFeatures() - kick off VM features for non-critical host: {}", hostSystemName);

                } else {

                    logger.debug("shutdownVirtualizationFeatures() - kick off VM features for critical host: {}", hostSystemName);

                } // end if

                if (vmwareConnection.validateServiceInstance()) {

                    serviceInstance = vmwareConnection.getVCenterConnection();

                } else {

                    logger.debug("shutdownVirtualizationFeatures() - trying ESXi service instance for host: {}", hostSystemName);
                    serviceInstance = getESXiServiceInstanceConnection(hostSystemName);

                } // end if

                // using the host name configured in the properties file if possible
                // Hostname should be used only in case of DNS, else it creates issues
                HostSystem hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(serviceInstance, hostSystemName);

                if (hostSystem == null) {

                    logger.debug("shutdownVirtualizationFeatures() - hostSystem is null; trying ESXi service instance for host: {}", hostSystemName);
                    serviceInstance = getESXiServiceInstanceConnection(hostSystemName);
                    hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(serviceInstance, hostSystemName);

                } // end if

                if (hostSystem == null) {

                    logger.error("shutdownVirtualizationFeatures() - hostSystem is null");
                    continue;

                } // end if

                executeShutdownVirtFeatures(serviceInstance, hostSystem, hostSystemSet, advancedGroup, hostSystemName, isVsanGroup);

            } // end for

        } catch (final Exception e) {

            logger.error("shutdownVirtualizationFeatures() - Exception: ", e);

        } // end try

        logger.debug("shutdownVirtualizationFeatures() - end hosts: {}", hostSystemSet);

    }

    /**
     * This is the handling class for the vm shutdowns
     *
     * @param serviceInstance - The vCSA connection
     * @param hostSystem      - The host system
     * @param hostSystemSet   - The host set
     * @param advancedGroup   - The advanced group
     * @param hostSystemName  - The host name
     * @param isVsanGroup     - for vSAN
     */
    private void executeShutdownVirtFeatures(final ServiceInstance serviceInstance, final HostSystem hostSystem, final Set<String> hostSystemSet,
                                             final int advancedGroup, final String hostSystemName, final boolean isVsanGroup) {

        logger.debug("executeShutdownVirtFeatures() - start");

        // The vCenter alarm is raised only for critical groups and only over a vCenter connection,
        // not over a direct ESXi connection.
        if ((!isVsanGroup) && (serviceInstance.getAboutInfo().getApiType().equalsIgnoreCase("VirtualCenter"))) {

            CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostSystem.getName(), "warning");

        } // end if

        // There is one single-thread executor per host, so all hosts run in parallel. shutdown()
        // lets the submitted task finish while refusing new work.
        final ExecutorService executor = Executors.newFixedThreadPool(1);

        final VirtualizationShutdownHost host = new VirtualizationShutdownHost(theState, hostSystem, serviceInstance, advancedGroup,
                hostSystemSet, hostSystemName, this.services);

        host.setVsanNonCriticalHost(isVsanGroup);
        host.setVsanWitnessHostIp(vSanWitnessHostIp);
        host.setVsanDatastoreName(vSanDatastoreName);
        host.setHostType(this);

        // process VM shutdown
        Future<?> future = executor.submit(host);
        // Futures accumulate across calls. A later wait also covers hosts started in earlier
        // batches.
        futures.add(future);

        executor.shutdown();

        logger.debug("executeShutdownVirtFeatures() - storing reference for host: {}", hostSystemName);
        // shutdownHost reads this entry later to decide whether the host may enter maintenance
        // mode.
        utilMap.put(hostSystemName, host);

        logger.debug("executeShutdownVirtFeatures() - end");

    }

    /**
     * Wait for the futures to complete
     */
    protected void waitForShutdownVirtualizationFeaturesToComplete() {

        logger.debug("waitForShutdownVirtualizationFeaturesToComplete() - start");

        try {

            // wait for all threads to complete
            final Object objectArray[] = futures.toArray();

            for (int i = 0; i < objectArray.length; i++) {

                if (objectArray[i] instanceof Future<?>) {

                    try {

                        ((Future<?>) objectArray[i]).get();

                    } catch (ExecutionException e) {

                        logger.error("waitForShutdownVirtualizationFeaturesToComplete() - ExecutionException: ", e);

                    } catch (InterruptedException e) {

                        logger.error("waitForShutdownVirtualizationFeaturesToComplete() - InterruptedException: ", e);
                        Thread.currentThread().interrupt();

                    } // end try

                } // end if

            } // end for

        } catch (final Exception e) {

            logger.error("waitForShutdownVirtualizationFeaturesToComplete() - Exception: ", e);

        } // end try

        logger.debug("waitForShutdownVirtualizationFeaturesToComplete() - end");

    }

    /**
     * Function to start the PCNS Host shutdown
     */
    protected void startPCNSShutdown() {

        logger.debug("startPCNSShutdown() - start");

        try {

            ServiceInstance vCSAHostServiceInstance = getVCenterServiceInstance();

            if (vCSAHostServiceInstance == null) {

                vCSAHostServiceInstance = vmwareConnection.getESXiHostInstance(theState.getHostWherePCNSInstalled());

            } // end if

            theState.setHostSystemPCNSInstalled(hostSystemUtils.getHostSystemOnWhichPCNSInstalled(vCSAHostServiceInstance));

            final HostSystem pcnsHostSystem = theState.getHostSystemPCNSInstalled();

            if (pcnsHostSystem != null) {

                final String pcnsHostSystemName = pcnsHostSystem.getName();

                String pcnsHostShutdownName = null;

                if (virtualHostsToShutdown != null) {

                    final String pcnsHostIp = hostSystemUtils.getESXiHostIPAddress(pcnsHostSystem);
                    final Map<String, HostSystem> pcnsHostSystemMap = new HashMap<>();

                    for (final String virtHost : virtualHostsToShutdown) {

                        // The name or IP that matches in virtualHostsToShutdown is the one used to
                        // trigger shutdown. It can differ from the HostSystem name.
                        if ((StringUtils.equalsIgnoreCase(virtHost, pcnsHostSystemName))
                                || (StringUtils.equalsIgnoreCase(virtHost, pcnsHostIp))) {

                            pcnsHostShutdownName = virtHost;
                            break;

                        } // end if

                        final HostSystem hostSystem = hostSystemUtils.getHostSystem(virtHost);

                        if (hostSystem == null) {

                            continue;

                        } // end if

                        pcnsHostSystemMap.put(virtHost, hostSystem);

                    } // end for

                    // if the pcns machines didn't match anything in the set, then get the machine using the property of the PCNS installed host ip address
                    if (pcnsHostShutdownName == null) {

                        // need to get the map of hostSystems to get the proper host IP used for the vCSA if that is being used
                        logger.debug("startPCNSShutdown() - unable to find PCNS host, checking host systems");
                        pcnsHostShutdownName = hostSystemUtils.getPCNSHostFromHostSystems(pcnsHostSystemMap, pcnsHostIp);

                    } // end if

                } // end if

                //Now shutdown the PCNS host if it has not been shutdown
                if (pcnsHostShutdownName != null) {

                    if (hostSystemUtils.checkIfHostIsPoweredOn(pcnsHostSystem)) {

                        services.getVirtualLoggingUtils().logTargetHostShutdownEvent(pcnsHostSystemName);

                        if (!triggerShutdownHost(pcnsHostSystem, pcnsHostShutdownName)) {

                            logger.error("startPCNSShutdown() - failed to shut down host: {}", pcnsHostShutdownName);
                            services.getVirtualLoggingUtils().logTargetHostShutdownFailEvent(pcnsHostShutdownName);

                        } // end if

                    } // end if

                    // Both references are cleared even when the host was already off, so later
                    // steps do not treat any host as the PCNS host.
                    theState.setHostWherePCNSInstalled(null);
                    theState.setHostSystemPCNSInstalled(null);

                } else {

                    logger.debug("startPCNSShutdown() - PCNS host {} did not match any critical hosts", pcnsHostSystemName);

                } // end if

            } // end if

        } catch (final Exception e) {

            logger.error("startPCNSShutdown() - Exception: ", e);

        } // end try

        logger.debug("startPCNSShutdown() - end");

    }

    /**
     * Wait until the host has powered off after its shutdown was triggered
     *
     * @param hostName - The host name
     */
    protected void waitForCriticalHostToPowerOffCompletely(final String hostName) {

        try {

            boolean isVCenterPartOfCriticalHost = true;
            ServiceInstance serviceInstance = getVCenterServiceInstance();

            if (serviceInstance == null) {

                serviceInstance = vmwareConnection.getESXiHostInstance(hostName);
                isVCenterPartOfCriticalHost = false;

            } // end if

            if (serviceInstance != null) {

                final HostSystem hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(serviceInstance, hostName);

                if (hostSystem != null) {

                    // Without vCenter, or when vCenter runs on a critical host, the loop waits for
                    // the power-on state to clear. Otherwise it waits while vCenter still reports
                    // the host as poweredOff and connected.
                    if ((!isVCenterPartOfCriticalHost) || (isVCenterPartOfCriticalHosts(serviceInstance))) {

                        if (hostSystemUtils.isHostShutdownTriggered(serviceInstance, hostSystem)) {

                            logger.debug("waitForCriticalHostToPowerOffCompletely() - before host poweredOff state wait");

                            while (hostSystemUtils.checkIfHostIsPoweredOn(hostSystem)) {

                                logger.debug("waitForCriticalHostToPowerOffCompletely() - waiting for host poweredOff state");

                                // There is no upper limit. The loop polls once per second until
                                // the host state changes or a call throws.
                                Thread.sleep(1000);

                            } // end while

                            logger.debug("waitForCriticalHostToPowerOffCompletely() - after host poweredOff state wait");

                        } // end if

                    } else {

                        if (hostSystemUtils.isHostShutdownTriggered(serviceInstance, hostSystem)) {

                            logger.debug("waitForCriticalHostToPowerOffCompletely() - before host poweredOn/disconnected state wait");

                            // poweredOff/disconnected when there is nothing running again poweredOn
                            while ((hostSystem.getRuntime() != null)
                                    && ((hostSystem.getRuntime().getPowerState() == HostSystemPowerState.poweredOff)
                                    && (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.connected))) {

                                logger.debug("waitForCriticalHostToPowerOffCompletely() - waiting for host poweredOn/disconnected state");

                                Thread.sleep(1000);

                            } // end while

                            logger.debug("waitForCriticalHostToPowerOffCompletely() - after host poweredOn/disconnected state wait");

                        } // end if

                    } // end if

                } // end if hostSystem != null

            } // end if serviceInstance != null

        } catch (final Exception e) {

            logger.error("waitForCriticalHostToPowerOffCompletely() - Exception: ", e);

        } // end try

    }

    /**
     * Check whether vCenter Server is installed on one of the critical hosts
     *
     * @param serviceInstance - The vCSA connection
     * @return boolean - True if vCenter Server is on a critical host
     */
    protected boolean isVCenterPartOfCriticalHosts(final ServiceInstance serviceInstance) {

        boolean isVcenterPartOfCriticalHosts = false;

        // if advanced is not turned on, check the target host,
        // otherwise check the hosts in virtualHostsToShutdown
        if (!isAdvancedMode) {

            if (hostSystemUtils.isVCenterServerInstalledOnTargetHost()) {

                isVcenterPartOfCriticalHosts = true;

            } // end if

        } else {

            if (hostSystemUtils.isVCenterServerInstalledOnCriticalHost(virtualHostsToShutdown, serviceInstance)) {

                isVcenterPartOfCriticalHosts = true;

            } // end if

        } // end if

        logger.debug("isVCenterPartOfCriticalHosts() - returns:{}", isVcenterPartOfCriticalHosts);

        return isVcenterPartOfCriticalHosts;

    }

    /**
     * Perform vCSA host shut down operative.
     */
    private void startVCSAHostShutdown() {

        logger.debug("startVCSAHostShutdown() - start");

        try {

            /*
             * While shutting down host we need ESXi host service instance
             * when we reach to the vCSA in sequential call we need to get state
             * back to vCSA and its host
             */
            if (hostSystemUtils.checkIfHostIsPoweredOn(theState.getVCSAHost())) {

                performVCSAHostShutdown(theState.getVCSAHost());

            } // end if

        } catch (final Exception e) {

            logger.error("startVCSAHostShutdown() - Exception: ", e);

        } finally {

            clearStateVcsaSettings();

        } // end try

        logger.debug("startVCSAHostShutdown() - end");

    }

    /**
     * Clears the vCSA host and its VM from the current state
     */
    private void clearStateVcsaSettings() {

        logger.debug("clearStateVcsaSettings() - clearing vCSA settings from state");
        theState.clearVCenterVMUUID();
        theState.clearVCSAHost();
        theState.clearVCSAVM();

    }

    /**
     * Shutting down virtual machine of vCSA .
     */
    private void performVCSAVMShutdown() {

        String vCSAShutdownHostName = null;

        try {

            logger.debug("performVCSAVMShutdown() - start");
            VirtualMachine vCenterVM = theState.getVCSAVM();

            if (vCenterVM == null) {

                logger.debug("performVCSAVMShutdown() - vCSAVM is null");
                return;

            } // end if

            if ((vCenterVM.getRuntime() != null) && (vCenterVM.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn)) {

                if (!vCenterVM.getGuest().getGuestState().equalsIgnoreCase(VirtualMachineGuestState.shuttingDown.toString())) {

                    logger.debug("performVCSAVMShutdown() - ready to perform VCSA VM shutdown");
                    // vCenter is marked offline before its VM stops, so other threads stop relying
                    // on the vCenter connection.
                    vmwareConnection.setVCenterOffline(true);

                    // record vCSA VM shutdown duration
                    final long durationTime = virtualConfigManager.getActualVCSAVMShutdownDuration();
                    services.getVirtualLoggingUtils().logVCSAVMShutdownEvent(vCenterVM.getName());
                    // The timer starts before the guest shutdown, so the configured duration
                    // covers both the shutdown request and the wait.
                    CountdownTimer timer = new CountdownTimer(durationTime, TimeUnit.SECONDS);

                    String vCenterVMName = vCenterVM.getName();

                    // check tools status if running initiate vm shutdown guest
                    if (vCenterVM.getGuest().getToolsRunningStatus()
                            .equalsIgnoreCase(VirtualMachineToolsRunningStatus.guestToolsRunning.toString())) {

                        vCSAShutdownHostName = hostSystemUtils.getVCSAHost();
                        logger.debug("performVCSAVMShutdown() - Found current VCSA Host Name as: {}", vCSAShutdownHostName);

                        if (vCSAShutdownHostName != null) {

                            // if a name wasn't configured, we can set one now
                            if (StringUtils.isEmpty(vcsaHostName)) {

                                vcsaHostName = vCSAShutdownHostName;

                            } // end if

                            CreateVCenterAlarm.getInstance().createUPSCriticalEvent(vCSAShutdownHostName, "alert");

                        } // end if

                        shutdownGuestVCSAVm(vCenterVM);

                        // wait for vm shutdown completion depending upon the settings
                        // in the poperties file.
                        waitForVCSAVMShutdown(vCenterVMName, timer);

                        setVcsaDetailsToVirtualisationStatusStore(vCenterVMName);

                    } else {

                        if (StringUtils.isEmpty(vcsaHostName)) {

                            // the state should still have a reference to the host besides the name
                            vcsaHostName = theState.getVCSAHost().getName();

                        } // end if

                        // if tools are down, then turn off VM using VM_PowerOffVM_Task
                        powerOffVCSAVm(vCenterVM);

                        // wait for vm shutdown completion depending upon the settings
                        // in the poperties file.
                        waitForVCSAVMShutdown(vCenterVMName, timer);
                        setVcsaDetailsToVirtualisationStatusStore(vCenterVMName);

                    } // end if

                } // end if

            } // end if

        } catch (final Exception e) {

            logger.error("performVCSAVMShutdown() - Exception: ", e);

        } // end try

    }

    /**
     * Wait for vCenter VM to shutdown
     *
     * @param vCenterVMName      - name of the VM
     * @param remainingDuration- vCenter VM timeout duration
     */
    private void waitForVCSAVMShutdown(final String vCenterVMName, CountdownTimer remainingDuration) {

        logger.debug("waitForVCSAVMShutdown() - start");

        try {

            final long waitForVCSAVMDownDuration = virtualConfigManager.getDurationGlobal("VCSA_shutdown_duration");
            CountdownTimer sqlSettleTimer = new CountdownTimer(waitForVCSAVMDownDuration, TimeUnit.SECONDS);

            if (theState.getVCSAHost() != null) {

                String hostName = null;
                if (vcsaHostName != null) {

                    hostName = vcsaHostName;

                } else {

                    // fallback to retrieving the name from the host system
                    try {

                        // this might cause an exception if the connection fails
                        hostName = theState.getVCSAHost().getName();

                    } catch (final Exception e) {

                        logger.error("waitForVCSAVMShutdown() - failed to retrieve vCSA hostname, exception: ", e);

                    } // end try

                } // end if

                if ((!isDelayMaintenanceModeEnabled(hostName))
                        && (!isSkipMaintenanceModeEnabled)) {

                    services.getVirtualLoggingUtils().logMaintenanceModeCancelledEvent(hostName);

                } // end if

            } // end if

            // First wait the remaining shutdown duration for the individual host
            logger.debug("waitForVCSAVMShutdown() - waiting rest of VCSA VM shutdown duration before checking connection");
            // The ungraceful-shutdown check runs only after the remaining vCSA shutdown duration
            // has elapsed. A connection that still validates then means vCenter is still up.
            remainingDuration.sleep();

            final boolean vcsaStillPowered = vmwareConnection.validateServiceInstance();

            if (vcsaStillPowered) {

                services.getVirtualLoggingUtils().logVCSAVMUngracefulShutdownEvent(vCenterVMName);

            } // end if

            logger.debug("waitForVCSAVMShutdown() - waiting rest of VCSA VM shutdown duration after connection check");
            // This second, global duration is always waited in full after the check, on top of the
            // per-host duration.
            sqlSettleTimer.sleep();

        } catch (final Exception e) {

            logger.error("waitForVCSAVMShutdown() - Exception: ", e);

        } // end try

        logger.debug("waitForVCSAVMShutdown() - end");

    }

    /**
     * Sets the Vcsa VM, Host name and host Ip to virtualization status store.
     *
     * @param vCenterVMNameFromVM
     */
    protected void setVcsaDetailsToVirtualisationStatusStore(String vCenterVMNameFromVM) {

        logger.debug("setVcsaDetailsToVirtualisationStatusStore() - start, Vcsa VM: {}", vCenterVMNameFromVM);

        virtualisationStatusStore.setProperty("VCSA_VM", vCenterVMNameFromVM);

        logger.debug("setVcsaDetailsToVirtualisationStatusStore() - State VCSA Host: {}, Vcsa Host Name: {}, Vcsa Host IP: {}",
                theState.getVCSAHost(), vcsaHostName, vcsaHostIP);

        // Field values take precedence over values cached in the state. Blank values fall through
        // to the next choice.
        final String vcsaHostIpToStore = StringUtils.firstNonBlank(vcsaHostIP, theState.getVcsaHostIp());
        final String vcsaHostNameToStore = StringUtils.firstNonBlank(vcsaHostName, theState.getVcsaHostName());

        logger.debug("setVcsaDetailsToVirtualisationStatusStore() - Cached values of Vcsa Host: {}, Vcsa IP: {}", vcsaHostNameToStore, vcsaHostIpToStore);

        // The host is stored under its IP when one is known. Startup later reads it back in
        // isVCSAStartupRequired.
        if (StringUtils.isNotBlank(vcsaHostIpToStore)) {

            virtualisationStatusStore.setVcsaHost(vcsaHostIpToStore, vcsaHostNameToStore);

        } else if ((theState.getVCSAHost() != null) && (StringUtils.isNotEmpty(vcsaHostName))) {

            // if the mapping exists, then get the IP using the host name, else resolve by using the host IP
            if (StringUtils.isNotEmpty(vcsaHostIP)) {

                virtualisationStatusStore.setVcsaHost(vcsaHostIP, vcsaHostName);

            } else {

                // this can throw an exception if the VCSA host is in a bad state, e.g.: disconnected mid-powerOff
                final String hostIPAddress = hostSystemUtils.getESXiHostIPAddress(theState.getVCSAHost());
                virtualisationStatusStore.setVcsaHost(hostIPAddress, vcsaHostName);

            } // end if

        } // end if


        logger.debug("setVcsaDetailsToVirtualisationStatusStore() - end");
    }

    /**
     * shutdown guest vCSA VM
     *
     * @param virtualMachine
     */
    private void shutdownGuestVCSAVm(VirtualMachine virtualMachine) {

        String vcsaVmName = virtualMachine.getName();

        try {

            virtualMachine.shutdownGuest();

        } catch (TaskInProgress e) {

            logger.error("shutdownGuestVCSAVm() - TaskInProgress shutdownGuest VM: {}", vcsaVmName);

        } catch (InvalidState e) {

            logger.error("shutdownGuestVCSAVm() - InvalidState shutdownGuest VM: {}", vcsaVmName);

        } catch (ToolsUnavailable e) {

            logger.error("shutdownGuestVCSAVm() - ToolsUnavailable shutdownGuest VM: {}", vcsaVmName);

        } catch (RuntimeFault e) {

            logger.error("shutdownGuestVCSAVm() - RuntimeFault shutdownGuest VM: {}", vcsaVmName);

        } catch (RemoteException e) {

            logger.error("shutdownGuestVCSAVm() - RemoteException shutdownGuest VM: {}", vcsaVmName);

        } // end try

        logger.debug("shutdownGuestVCSAVm() - shutdown VM: {}", vcsaVmName);

    }

    /**
     * Power off vCSA virtual machine if VMware tool status is down or status is NULL.
     *
     * @param virtualMachine
     */
    private void powerOffVCSAVm(VirtualMachine virtualMachine) {

        String vCenterVMName = virtualMachine.getName();

        try {

            virtualMachine.powerOffVM_Task();

        } catch (TaskInProgress e) {

            logger.error("powerOffVCSAVm() - TaskInProgress powerOffVM_Task VM: {} ", vCenterVMName);

        } catch (InvalidState e) {

            logger.error("powerOffVCSAVm() - InvalidState powerOffVM_Task VM: {}", vCenterVMName);

        } catch (RuntimeFault e) {

            logger.error("powerOffVCSAVm() - RuntimeFault powerOffVM_Task VM: {}", vCenterVMName);

        } catch (RemoteException e) {

            logger.error("powerOffVCSAVm() - RemoteException powerOffVM_Task VM: {}", vCenterVMName);

        } // end try

        logger.debug("powerOffVCSAVm() - power off VM: {}", vCenterVMName);

    }

    /**
     * Perform the vCSA host shutdown operation
     *
     * @param vCenterHost - The target vCSA Host
     */
    private void performVCSAHostShutdown(HostSystem vCenterHost) {

        logger.debug("performVCSAHostShutdown() - start");

        try {

            if (theState.getVCSAVM() != null) {

                logger.debug("performVCSAHostShutdown() - VCSAVM != null");

            } // end if

            if (vCenterHost == null) {

                logger.debug("performVCSAHostShutdown() - vCSA host is null");
                return;

            } // end if

            String hostName = null;

            if (vcsaHostName != null) {

                hostName = vcsaHostName;

            } else {

                hostName = vCenterHost.getName();

            } // end if

            verifyHostInMaintenanceMode(vCenterHost, hostName);

            // Host cannot shutdown if PCNS is installed on the same host.
            if (!isPCNSAndVCSAVMOnSameHost(vCenterHost)) {

                if (hostSystemUtils.checkIfHostIsPoweredOn(vCenterHost)) {

                    // log the event and shutdown the host.
                    services.getVirtualLoggingUtils().logVCenterServerHostShutdownEvent(hostName);

                    if (!triggerShutdownHost(vCenterHost, hostName)) {

                        services.getVirtualLoggingUtils().logTargetHostShutdownFailEvent(hostName);

                    } else {

                        // set this to avoid vCSA host shutdown on restarts
                        theState.setVcsaHostShutdown(true);

                    } // end if

                } else {

                    logger.debug("performVCSAHostShutdown() - vCSA host already shutdown");

                }

            } // end if

        } catch (final Exception e) {

            logger.error("performVCSAHostShutdown() - Exception: ", e);

        } //end try

    }

    /**
     * put hosts into Maintenance Mode.
     *
     * @param hostSystem Host Name as retrieved from HostSystem in the caller.
     * @param hostName
     */
    private void verifyHostInMaintenanceMode(final HostSystem hostSystem, final String hostName) {

        try {

            logger.debug("verifyHostInMaintenanceMode() - start, host: {}", hostName);

            // check if skip maintenance mode is enabled.
            if (isSkipMaintenanceModeEnabled) {

                logger.info("verifyHostInMaintenanceMode() - skip Maintenance Mode is enabled");
                return;

            } // end if

            // Maintenance mode is attempted only once every VM on the host is off. Otherwise it is
            // skipped and the shutdown goes ahead without it.
            if (!hostSystemUtils.areAllVMsPoweredOff(hostSystem, true)) {

                logger.info("verifyHostInMaintenanceMode() - Host {} still has VMs powered on.  Skipping Maintenance Mode", hostName);
                return;

            } // end if

            logger.debug("verifyHostInMaintenanceMode() - Maintenance Mode may be required");

            if (hostSystemUtils.checkIfHostIsInMaintenanceMode(hostSystem)) {

                logger.debug("verifyHostInMaintenanceMode() - host already in Maintenance Mode");
                services.getVirtualLoggingUtils().logMaintenanceModeEnteredEvent(hostName);
                return;

            } // end if

            // only go for maintenance mode if the host is poweredOn.
            if (!hostSystemUtils.checkIfHostIsPoweredOn(hostSystem)) {

                return;

            } // end if

            // log the maintenance mode entering event.
            services.getVirtualLoggingUtils().logMaintenanceModeEnterEvent(hostName);

            // get the Maintenance Mode Timeout and enter the host into Maintenance Mode.
            final int maintenanceModeTimeoutSeconds = virtualConfigManager.getMaintenanceModeTimeoutDuration();
            final String maintenanceModeErrorMessage = hostSystemUtils.executeHostMaintenanceModeWithWait(hostSystem, maintenanceModeTimeoutSeconds);

            if (maintenanceModeErrorMessage == null) {

                services.getVirtualLoggingUtils().logMaintenanceModeEnteredEvent(hostName);

            } else {

                services.getVirtualLoggingUtils().logMaintenanceModeErrorEvent(hostName, maintenanceModeErrorMessage);

            } // end if

        } catch (InterruptedException interruptedException) {

            Thread.currentThread().interrupt();
            logger.error("verifyHostInMaintenanceMode() - Exception: ", interruptedException);

        } catch (final Exception e) {

            logger.error("verifyHostInMaintenanceMode() - Exception: ", e);

        } // end try

        logger.debug("verifyHostInMaintenanceMode() - end");

    }

    /**
     * @param vCenterHost - HostSystem object of vCenter Host
     * @return Boolean - vCenter and PCNS Host on same or not.
     */
    private boolean isPCNSAndVCSAVMOnSameHost(final HostSystem vCenterHost) {

        HostSystem hostSystemOnWhichPCNSInstalled = null;
        boolean isPCNSAndVCSAVMOnSameHost = false;

        try {

            // obtain a connection to the ESX host
            final ServiceInstance serviceInstance = vmwareConnection
                    .getESXiHostInstance(hostSystemUtils.getESXiHostIPAddress(vCenterHost));

            // we get HostSystem object of PCNS installed host
            if (serviceInstance != null) {

                hostSystemOnWhichPCNSInstalled = hostSystemUtils.getHostSystemOnWhichPCNSInstalled(serviceInstance);

            } // end if

            // compare the vCSA host with the PCNS host
            if ((vCenterHost != null) && (hostSystemOnWhichPCNSInstalled != null)
                    && (vCenterHost.getName().equalsIgnoreCase(hostSystemOnWhichPCNSInstalled.getName()))) {

                isPCNSAndVCSAVMOnSameHost = true;

            } // end if

        } catch (Exception e) {

            logger.error("isPCNSAndVCSAVMOnSameHost", e);

        } // end try

        return isPCNSAndVCSAVMOnSameHost;

    }

    /**
     * Trigger the shutdown of the host
     *
     * @param hostSystem - The host system
     * @param hostName   - The host name
     * @return - True if the shutdown was triggered
     */
    private boolean triggerShutdownHost(final HostSystem hostSystem, final String hostName) {

        if (!hostSystemUtils.executeHostShutdown(hostSystem, hostName, theState.getHostWherePCNSInstalled())) {

            return false;

        } // end if

        // For a witness host, the witness VM name and its management host are recorded right after
        // the trigger, so startup can power the witness VM back on.
        if (this.isVsanWitnessHost(hostName)) {

            setWitnessHostVmProperties();

        } // end if

        return true;

    }

    /**
     * Set the properties to the properties file that will be used to restart the witness host vm
     */
    private void setWitnessHostVmProperties() {

        // The names are written only in pairs. If either one is missing, nothing is stored.
        if ((vSanWitnessHostVmName != null) && (vSanManagementHost != null)) {

            virtualisationStatusStore.setProperty("Witness_VM", vSanWitnessHostVmName);
            virtualisationStatusStore.setProperty("Witness_VM_HOST", vSanManagementHost);

        } else {

            logger.debug("setWitnessHostVmProperties() - not setting Witness Host VM properties; Witness Host VM Name: {}, Management Host: {}", vSanWitnessHostVmName,
                    vSanManagementHost);

        } // end if

    }

    /***
     * In ADVANCED mode, some physcial PDUS may be locked for shut down.
     * This could mean that some hosts that can be powered on do not have their
     * critical event flag set and that the maintenance mode needs to be released
     * and the host powered on.
     *
     * Check if the battery has restored and the host can now be powered on.
     * If the host can be powered on and it does not have a critical event flag set
     * then power on the host and take the host out of maintenance mode.
     */
    @SuppressWarnings("resource")
    protected void getHostsOutOfMaintenanceMode(final Set<String> hostSet) {

        // 4 threads should be okay for these operations
        ExecutorService executorService = Executors.newFixedThreadPool(4);

        logger.debug("getHostsOutOfMaintenanceMode() - check Maintenance Mode for online hosts: {}", virtualHostsToShutdown);

        if ((hostSet != null) && (!hostSet.isEmpty())) {

            // local reference
            final HostSystemUtils hostSystemUtils = this.hostSystemUtils;

            for (final String hostName : hostSet) {

                // Only hosts unlocked after a shutdown, and with no active critical event, are
                // taken out of maintenance mode.
                if (virtualisationStatusStore.isHostUnlockedForShutdown(hostName)
                        && (!theState.checkIfCriticalEventActive(hostName))) {

                    logger.debug("getHostsOutOfMaintenanceMode() - attempting to take host: {} out of Maintenance Mode", hostName);

                    executorService.execute(() -> {

                        if (hostSystemUtils.getOnlineHostOutOfMaintenanceMode(hostName, false)) {

                            logger.debug("getHostsOutOfMaintenanceMode() - successfully taken host: {} out of Maintenance Mode", hostName);

                        } else {

                            logger.error("getHostsOutOfMaintenanceMode() - failed to take host: {} out of Maintenance Mode", hostName);

                        } // end if

                    });

                } // end if

            } // end for

            // shut down the thread pools
            executorService.shutdown();

            try {
                // Wait a while for existing tasks to terminate
                if (!executorService.awaitTermination(Math.max(MAX_MAINTENANCE_MODE_TIMEOUT, virtualConfigManager.getMaintenanceModeTimeoutDuration()), TimeUnit.SECONDS)) {

                    logger.debug("getHostsOutOfMaintenanceMode() - one or more tasks are stuck, trying to terminate them");
                    executorService.shutdownNow(); // Cancel currently executing tasks

                } // end if

                logger.debug("getHostsOutOfMaintenanceMode() - tasks completed");

            } catch (final InterruptedException ie) {

                logger.debug("getHostsOutOfMaintenanceMode() - InterruptedException: {}", ie.getMessage());

            } // end try

            logger.debug("getHostsOutOfMaintenanceMode() - end");

        } else {

            logger.debug("getHostsOutOfMaintenanceMode() - no hosts to take out of maintenance mode");

        } // end if

    }

    /**
     * checks to make sure that vCSA has met all its startup demands
     *
     * @return boolean -- true if preconditions met, false otherwise
     */
    protected Boolean meetPreconditions() {

        logger.debug("meetPreconditions() - start");
        boolean result = false;
        int esxRecoveryCount = 0;

        // check vSAN cluster state
        logger.debug("meetPreconditions() - checking vSAN cluster requirements");
        // The vSAN recovery runs first, but only handleVcsaRequirement decides the returned
        // result.
        performVsanClusterRecovery();

        // check vCSA state
        logger.debug("meetPreconditions() - checking VCSA requirements");
        result = handleVcsaRequirement();

        logger.debug("meetPreconditions() - end, preconditions met: {}", result);
        return result;

    }

    /**
     * This method is for handling the auto start policy of physical host where PCNS is installed.
     */
    public void handleAutoStart() {

        logger.debug("handleAutoStart() - start");

        // Handle Auto Start Policy of PCNS host.
        if (!hostSystemUtils.isHostPartOfCluster(this.theState.getHostSystemPCNSInstalled())) {

            // Set the flag that PCNS is installed on the host that is not part of cluster.
            pcnsHostOutsideCluster = true;
            logger.info("handleAutoStart() - PCNS is on a host outside the Cluster");

        } else {

            logger.info("handleAutoStart() - PCNS is on a host inside the Cluster");

        } // end if

        // Handle Auto Start Policy of physical host on which vCSA is installed.

        // check to determine, which hosts have Critical events flag set.
        isVcsaHostCritical(virtualHostsToShutdown);

        // checks whether vCSA is present in the cluster
        if (!hostSystemUtils.isHostPartOfCluster(this.theState.getVCSAHost())) {

            // Set the flag that vCSA is installed on the host that is not part of cluster.
            vcsaHostOutsideCluster = true;
            logger.info("handleAutoStart() - VCSA is on a host outside the Cluster");

        } else {

            logger.info("handleAutoStart() - VCSA is on a host inside the Cluster");

        } // end if

        ServiceInstance vCSAHostServiceInstance = this.getVCenterServiceInstance();

        if (vCSAHostServiceInstance == null) {

            logger.debug("handleAutoStart() - vCenter connection null, trying host connection");

            try {

                vCSAHostServiceInstance = vmwareConnection.getESXiHostInstance(this.virtualConfigManager.getPCNSHostIp());

            } catch (Exception e) {

                logger.error("handleAutoStart() - failed to retrieve host connection. Cannot handle AutoStart policy, error: {}", e);
                return;

            } // end try

        } // end if

        setAutoStartPolicy(vCSAHostServiceInstance, pcnsHostOutsideCluster, vcsaHostOutsideCluster);

        logger.debug("handleAutoStart() - end");

    }

    /**
     * set Auto Start Policy if we need
     *
     * @param serviceInstance
     * @param isPCNSHostNotInCluster
     * @param isVCSAHostNotInCluster
     */
    protected void setAutoStartPolicy(final ServiceInstance serviceInstance, final boolean isPCNSHostNotInCluster, final boolean isVCSAHostNotInCluster) {

        // the auto start policy can only be set with a service instance
        if ((serviceInstance != null) && ((isPCNSHostNotInCluster) || (isVCSAHostNotInCluster))) {

            logger.debug("setAutoStartPolicy() - Setting PCNS Autostart Policy.");

            hostSystemUtils.setAutoStartPolicy(serviceInstance);

        } else {

            logger.info(
                    "setAutoStartPolicy() - Conditions not met to set Auto Start Policy. " +
                            "vCSA connection: {}, PCNS outside cluster: {}, vCSA outside cluster: {}",
                    serviceInstance != null, isPCNSHostNotInCluster, isVCSAHostNotInCluster);

        } // end if

    }

    /**
     * Special handling for vCenter host on startup.
     *
     * @param preconditionsSynchronizer - The precondition synchronizer
     */
    @Override
    public void performStartup(PreConditionsSynchronizer preconditionsSynchronizer) {

        logger.debug("performStartup() - start");

        if (performESXStartup(preconditionsSynchronizer)) {

            // start the VMs and vApps on all hosts
            doVMVAppStartupForAllHosts();

            // HA and vCLS are restored only after every VM and vApp has started. Otherwise the
            // method returns before checkDrsSettings.
            if (allVmsAndVAppsStarted()) {

                handleVCLSAndHAStartup();

            } else {
                logger.debug("performStartup() - not all VMs and vApps started, not disabling retreat mode nor enabling HA");
                return;
            }

        } // end if

        // remove the FTT group locks and check the DRS settings
        checkDrsSettings();

        logger.debug("performStartup() - end");

    }

    /**
     * Perform the ESX Startup
     *
     * @param preconditionsSynchronizer - The preconditions synchronizer
     * @return boolean - true if VM/vApp startup can be performed
     */
    protected boolean performESXStartup(PreConditionsSynchronizer preconditionsSynchronizer) {

        logger.debug("performESXStartup() - start");

        if ((virtualHostsToShutdown == null) || (virtualHostsToShutdown.isEmpty())) {

            logger.debug("performESXStartup() - no hosts to start");
            return false;

        } // end if

        logger.debug("performESXStartup() - hosts: {}", virtualHostsToShutdown);

        // Hosts must be out of maintenance mode, and the witness VM must be running, before the
        // preconditions and vSAN recovery can succeed.
        getHostsOutOfMaintenanceMode(virtualHostsToShutdown);

        // In case of 2-Node vSAN Stretched cluster, first start the witness host VM before performing startup tasks
        checkWitnessHostVmStartup();

        // The preconditions run only once across all host groups sharing the synchronizer. null
        // means they have not run yet, and later callers reuse the stored result.
        synchronized (preconditionsSynchronizer) {

            logger.debug("performESXStartup() - check preconditions={}", preconditionsSynchronizer.arePreConditionsMet());

            if (preconditionsSynchronizer.arePreConditionsMet() == null) {
                logger.debug("performESXStartup() - run preconditions");
                preconditionsSynchronizer.setPreConditionsMet(this.meetPreconditions());
                logger.debug("performESXStartup() - run preconditions = {}", preconditionsSynchronizer.arePreConditionsMet());

            } // end if

        }

        logger.debug("performESXStartup() preconditions = {}", preconditionsSynchronizer.arePreConditionsMet());

        // This unboxes the stored Boolean, which is set above whenever it was null.
        if (!preconditionsSynchronizer.arePreConditionsMet()) {
            return false;
        } // end if


        if (virtualConfigManager.isVsanFTTEnabled()) {

            vSanFttFeatures = vsanUtils.getVsanFaultToleranceThreshold(this.theState, services);

            vSanFttFeatures.checkGroupLockRemoval();

            if (!vSanFttFeatures.isFTTResolved()) {

                return false;

            } // end if

        } // end if

        LinkedHashSet<String> vmAndVAppHostList = virtualisationStatusStore.getVMAndVAppHostList();
        if (vmAndVAppHostList.isEmpty()) {

            logger.debug("performESXStartup() - no VM/vApps found for startup");
            return false;

        } // end if

        if (!canWePerformVMAndVAppStartup(vmAndVAppHostList)) {

            logger.debug("performESXStartup() - VM/vApp startup can't be performed yet");
            return false;

        } // end if

        logger.debug("performESXStartup() - end");
        return true;

    }

    /**
     * Check if Witness Host VM needs to be started on 2-Node vSAN Stretched cluster
     */
    protected void checkWitnessHostVmStartup() {

        logger.debug("checkWitnessHostVmStartup() - start");

        final ExecutorService witnessHostExecutor = Executors.newSingleThreadExecutor();

        // The runnable starts the witness VM when one was recorded at shutdown. Waiting on the
        // executor bounds how long that may take.
        witnessHostExecutor.submit(new VsanWitnessVMStartupRunnable(theState, services));

        // Wait for Witness host VM to start up
        witnessHostExecutor.shutdown();

        // Need to wait before attempting to do startup (with 2-Node vSAN, watch for witness host VM on standby to start)
        try {

            final int waitDuration = virtualConfigManager.getWitnessVmStartupDuration();
            logger.debug("checkWitnessHostVm() - Witness VM startup duration: {}", waitDuration);

            // After the configured duration, a run still in progress is interrupted and startup
            // goes on regardless.
            if (!witnessHostExecutor.awaitTermination(waitDuration, TimeUnit.SECONDS)) {

                logger.warn("checkWitnessHostVm() - Witness VM startup had insufficient time to complete");
                // Cancel currently executing tasks, if any
                witnessHostExecutor.shutdownNow();

            } // end if

        } catch (final InterruptedException ie) {

            logger.debug("checkWitnessHostVm() - InterruptedException: " + ie);

        } // end try

        logger.debug("checkWitnessHostVmStartup() - end");

    }

    /**
     * Starts power on / auto start properties file VMs and vApps on all hosts
     */
    protected void doVMVAppStartupForAllHosts() {

        logger.debug("doVMVAppStartupForAllHosts() - start");

        // Each host gets its own thread. invokeAll blocks until every host's startup runnable has
        // finished.
        final ExecutorService executor = Executors.newFixedThreadPool(virtualHostsToShutdown.size());
        final List<Callable<Object>> todo = new ArrayList<>();

        for (final String virtualHostName : virtualHostsToShutdown) {

            todo.add(Executors.callable(new VMVAppStartupRunnable(virtualHostName, theState, services)));

        } // end for

        try {

            executor.invokeAll(todo);
            executor.shutdownNow();

        } catch (InterruptedException e) {

            logger.error("doVMVAppStartupForAllHosts() - InterruptedException: ", e);

        } // end try

        logger.debug("doVMVAppStartupForAllHosts() - end");

    }

    /**
     * Shutdown the critical hosts again after the critical event is cleared
     */
    @Override
    public void shutdownCriticalHosts() {

        logger.debug("shutdownCriticalHosts() - start");

        // Shutdown the physical Host again if the critical even flag is cleared.
        if ((virtualHostsToShutdown == null) || (virtualHostsToShutdown.isEmpty())) {

            logger.debug("shutdownCriticalHosts() - Host Set is null or empty.  No hosts to shut down.");
            return;

        } // end if

        for (final String hostName : virtualHostsToShutdown) {

            if (hostName == null) {

                logger.debug("shutdownCriticalHosts() - Skipping null host from host set.");
                continue;

            } // end if

            logger.debug("shutdownCriticalHosts() - host: {}", hostName);

            // Hostname should be used only in case of DNS, else it creates issues
            String hostConnectionString = null;
            // A null vCenter connection, or vCenter sitting on the target host, switches the
            // lookup to a direct ESXi connection.
            ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();

            // check if we a have a valid serviceInstance or
            // check if vCenter is running on target host.
            if ((serviceInstance == null) || (hostSystemUtils.isVCenterServerInstalledOnTargetHost())) {

                logger.debug("shutdownCriticalHosts() - serviceInstance is null || vCenter is on target host");

                try {

                    // get the serviceInstance of the EXSi Connection.
                    // get the host connection string.
                    hostConnectionString = hostSystemUtils.getESXIConnStr(serviceInstance, hostName);
                    serviceInstance = vmwareConnection.getESXiHostInstance(hostConnectionString);

                } catch (final Exception e) {

                    logger.error("shutdownCriticalHosts() - Exception: cannot obtain ESXi service instance", e);

                } // end try

            } // end if

            if (serviceInstance != null) {

                if (hostConnectionString == null) {

                    hostConnectionString = hostName;

                } // end if

                final HostSystem hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(serviceInstance, hostConnectionString);
                final String hostSystemName = (hostSystem != null) ? hostSystem.getName() : null;

                // Hosts already locked are being handled by another pass and are skipped. The lock
                // check uses the HostSystem name.
                if ((hostSystemName != null) && (!virtualisationStatusStore.isHostLockedForShutdown(hostSystemName))) {

                    logger.debug("shutdownCriticalHosts() - ensure host: {} is off and not started before critical event was cleared", hostName);
                    processShutdownOnCriticalHost(serviceInstance, hostSystem, hostName);

                } else {

                    logger.debug("shutdownCriticalHosts() - host: {} already locked for shutdown", hostName);

                } // end if

            } else {

                logger.debug("shutdownCriticalHosts() - serviceInstance is null, not able to shutdown host: {}", hostName);

            } // end if

        } // end for

        logger.debug("shutdownCriticalHosts() - All hosts processed.");

    }

    /**
     * Put a lock flag on the host and shutdown a host that is online before the critical event has been cleared.
     * It may be the case that some hosts are already locked for shutdown and others are not.
     *
     * @param serviceInstance - The vCSA connection
     * @param hostSystem      - The host system
     * @param hostName        - The host name
     */
    private void processShutdownOnCriticalHost(final ServiceInstance serviceInstance, final HostSystem hostSystem, final String hostName) {

        try {

            logger.debug("processShutdownOnCriticalHost() - host: {}", hostName);

            // The host stays locked for the whole re-shutdown and is unlocked at the end,
            // including when the host turned out to be off already.
            virtualisationStatusStore.lockHostForShutdown(hostName);

            // check if a host is turned on after its PDU powered back on before the base event has been cleared
            if (hostSystemUtils.checkIfHostIsPoweredOn(hostSystem)) {

                logger.debug("processShutdownOnCriticalHost() - host: {} came online and event is active", hostSystem.getName());

                if (!theState.checkIfCriticalEventActive(hostName)) {

                    logger.debug("processShutdownOnCriticalHost() - critical event no longer active on host: {}", hostName);

                } else {

                    // hosts locked for shutdown prior to clearing of event may be in maintenance mode,
                    // and it may take a few minutes to power the host off. If another host is now coming online in this loop
                    // and immediately being taken out of Maintenance mode, the already locked and in-power-off
                    // host may have it's VSAN witness node compromised.

                    // put the critical host into maintenance mode before shutting it down.
                    // check if skip maintenance mode not enabled and all VMs on host are in the
                    // powered off state.
                    if ((!isSkipMaintenanceModeEnabled) && (hostSystemUtils.areAllVMsPoweredOff(hostSystem, true))) {

                        // the host may already have been shut down and powered on again... check and put it into maintenance mode
                        final HostMaintenanceMode hostMaintenanceMode = hostSystemUtils.getHostMaintenanceModeInstance(hostName, isDelayMaintenanceModeEnabled(hostName),
                                theState, ups_setup_idx, services);

                        hostMaintenanceMode.setVirtualHostsShutdownEnabled(isAdvancedFTTEnabled);
                        hostMaintenanceMode.setVsanHost(isVsanHost(hostName));
                        hostMaintenanceMode.setDelayMaintenanceModeTimeout(getDelayMaintenanceModeTimeout(hostName));
                        hostMaintenanceMode.putHostIntoMaintenanceMode(hostSystem, false);

                    } // end if

                    // now shut down the host again
                    if (!theState.checkIfCriticalEventActive(hostName)) {

                        logger.debug("processShutdownOnCriticalHost() - critical event no longer active on host: {}", hostName);

                    } else {

                        // log the event and shutdown the host.
                        services.getVirtualLoggingUtils().logHostShutdownEvent(hostName);

                        if (!this.triggerShutdownHost(hostSystem, hostName)) {

                            // there is nothing that can be done to recover at this point so continue as the critical host
                            // will not have vms running on it as its main shutdown was prevented
                            logger.error("processShutdownOnCriticalHost() - failed to shut down host: {}", hostName);

                        } // end if

                        // here do another verification that the host has completely powered off
                        if (hostSystemUtils.isHostShutdownTriggered(serviceInstance, hostSystem)) {

                            // This loops while the host still reports powered off, polling every 3
                            // s, until it moves to notResponding or disconnected.
                            while (hostSystemUtils.checkIfHostIsPoweredOff(hostSystem)) {

                                logger.debug("processShutdownOnCriticalHost() - waiting for host to be in notResponding/disconnected state");
                                Thread.sleep(3000);

                            } // end while

                        } // end if

                    } // end if

                } // end if

            } else {

                // here make sure that if host is powerOff then we have to make sure that host
                // do not get started.
                logger.debug("processShutdownOnCriticalHost() - shutdown not required, host powered off");

            } // end if

            virtualisationStatusStore.unlockHostForShutdown(hostName);

        } catch (final Exception e) {

            logger.error("processShutdownOnCriticalHost() - Exception: ", e);

        } // end try

    }

    /**
     * Check to see if this is a vCSA host
     *
     * @param hostName - The host name
     * @return boolean - returns true if the host name is vCSA
     */
    private boolean isVcsaHost(final String hostName) {

        logger.debug("isVcsaHost() - start, host: {}", hostName);

        if (theState.getVCSAHost() == null) {

            return false;

        } // end if

        try {

            logger.debug("isVcsaHost() - vCSA host to match: {}", theState.getVCSAHost().getName());

            if (hostName.equalsIgnoreCase(theState.getVCSAHost().getName())) {

                logger.debug("isVcsaHost() - found vCSA host in VCSAHost.getName");
                return true;

            } // end if


            // Comparing IPs costs extra calls, so it is done only when the configuration enables
            // it.
            if ((virtualConfigManager.isCheckVcsaIpAddressEnabled()) && (hostSystemUtils.isESXiHostIPAddress(hostName, theState.getVCSAHost()))) {
                // Additional check to compare IP address in case the hostName is the IP address
                // this  check needs additional time to complete, which might be needed in certain environment only

                logger.debug("isVcsaHost() - found vCSA host in ESXi host IP address");
                return true;

            } // end if

            // compare for partial host names
            if (((hostName.length() > theState.getVCSAHost().getName().length())
                    && (hostName.toLowerCase().startsWith(theState.getVCSAHost().getName().toLowerCase(), 0)))
                    || ((hostName.length() < theState.getVCSAHost().getName().length())
                    && (theState.getVCSAHost().getName().toLowerCase().startsWith(hostName.toLowerCase(), 0)))) {

                logger.debug("isVCSAHost() - found vCSA host");
                return true;

            } // end if

        } catch (final Exception e) {

            logger.error("isVcsaHost() - Exception: " + e);

        } // end try

        logger.debug("isVcsaHost() - end, not vCSA host");

        return false;

    }

    /**
     * Check on the status of vCSA
     */
    private void checkVCSAStatus() {

        final Integer status = vmwareConnection.getVCSAStatus();
        final Integer loggedStatus = vmwareConnection.getLoggedVCSAStatus();
        boolean logEvent = false;

        logger.debug("checkVCSAStatus() - status: {}, loggedStatus: {}", status, loggedStatus);

        if (status != null) {

            // An event is logged only when the status changes. Recording it here stops repeated
            // logging on every initialize. A VM_NOT_FOUND status is logged every time.
            if (!status.equals(loggedStatus)) {
                logEvent = true;

                logger.debug("checkVCSAStatus() - logging the event");
                // set this here to avoid re-running this conditional over and over again
                vmwareConnection.setLoggedVCSAStatus(status);

            } // end if

        } // end if

        if (VMWareConnection.VM_NOT_FOUND.equals(status)
                || (VMWareConnection.VM_HOST_NOT_FOUND.equals(status) && logEvent)) {

            services.getVirtualLoggingUtils().logVCSANotFoundEvent();

        } else if (VMWareConnection.VM_POWERED_OFF.equals(status) && logEvent) {

            services.getVirtualLoggingUtils().logVCSAVMPoweredOffEvent(hostSystemUtils.getVCSAHost());

        } // end if

    }

    /***
     * Get if maintenance mode is delayed
     * <br><br>
     * In Advanced Mode the setting of the host's UPS group is used,
     * else the delay Maintenance Mode configuration.
     *
     * @param hostName - the name of the host
     * @return boolean - if true then maintenance mode is delayed
     */
    private boolean isDelayMaintenanceModeEnabled(final String hostName) {

        boolean delayMaintenanceModeEnabled = false;

        // In Advanced Mode the setting comes from the host's UPS group. A host with no group
        // counts as not delayed.
        if (isAdvancedMode) {

            UPSSetup upsSetup = services.getAdvancedSetupHelper().getHostUPSSetup(hostName);

            if (upsSetup != null) {

                delayMaintenanceModeEnabled = upsSetup.getVMSettings().isHostMaintenanceModeDelayed();

            } // end if

        } else {

            delayMaintenanceModeEnabled = virtualConfigManager.isDelayMaintenanceModeEnabled();

        } // end if

        return delayMaintenanceModeEnabled;

    }

    /***
     * Get the integer value for the delay of the host
     * <br>
     * 0 seconds if no UPS setup is found for the host in Advanced Mode
     *
     * @param hostName - the host
     * @return int - The delay maintenance mode timeout
     */
    private int getDelayMaintenanceModeTimeout(final String hostName) {

        // In Advanced Mode, a host without a UPS setup gets a 0 s delay, so the next host starts
        // right away.
        int delayMaintenanceModeTimeout = 0;

        if (isAdvancedMode) {

            // get the upsSetup corresponding to the group for hostName
            UPSSetup upsSetup = services.getAdvancedSetupHelper().getHostUPSSetup(hostName);

            if (upsSetup != null) {

                delayMaintenanceModeTimeout = upsSetup.getVMSettings().getHostMaintenanceModeTimeout();

            } // end if

        } else {

            delayMaintenanceModeTimeout = virtualConfigManager.getDelayMaintenanceModeTimeout();

        } // end if

        return delayMaintenanceModeTimeout;

    }

    /**
     * Perform a check to see if the VM and vApp for startup can be performed
     *
     * @param virtualOrVAppSet - Set of VMs and vApps
     * @return boolean - True if is is possible to do VM/vApp startup
     */
    public boolean canWePerformVMAndVAppStartup(final LinkedHashSet<String> virtualOrVAppSet) {

        logger.debug("canWePerformVMAndVAppStartup() - start");

        // Without wait-for-all-hosts, startup always proceeds, even with hosts still locked.
        if (!virtualConfigManager.isStartupWaitsForAllHostsOnlineEnabled()) {

            logger.debug("canWePerformVMAndVAppStartup() - not waiting for all hosts online, returning: true");
            return true;

        } // end if

        // If there are locked hosts, don't try to start up VMs and vApps.
        if (!allHostsStarted(virtualOrVAppSet)) {
            // all hosts not online
            logger.debug("canWePerformVMAndVAppStartup() - all hosts not online, returning: false");
            return false;

        } // end if

        logger.debug("canWePerformVMAndVAppStartup() - all hosts are online");
        boolean result = true;

        // check if the vCSA properties have been removed, then go ahead
        boolean isVCSAPropertySet = false;

        if ((virtualisationStatusStore.getVcsaHost() != null) && (virtualisationStatusStore.getVcsaVmName() != null)) {

            logger.debug("canWePerformVMAndVAppStartup() - found vCSA startup keys in properties file");
            isVCSAPropertySet = true;

        } // end if

        // a vCenter connection is needed if the vCSA or vApps were shut down by PCNS
        if ((services.getVMPrioritizationUtils().checkIfVCSAVMInVMPrioritizedList() == null)
                && (isVCSAPropertySet
                || isVirtualAppShutdownByPCNS())
                && (vmwareConnection.getVCenterConnection() == null)) {

            logger.debug("canWePerformVMAndVAppStartup() - unable to start vApps as serviceInstance is null");
            result = false;

        } // end if

        logger.debug("canWePerformVMAndVAppStartup() - end, result: {}", result);

        return result;

    }

    /***
     * Check the properties file to see if vApp's were shutdown by PCNS
     *
     * @return boolean - True indicating if a vApp was shutdown by PCNS
     */

    private static boolean isVirtualAppShutdownByPCNS() {

        boolean isVirtualAppShutdownByPCNS = false;

        // Any non-empty vApp list stored by a shutdown counts as a vApp that PCNS shut down.
        for (final List<String> vApps : ServiceManager.getInstance().getVirtualisationStatusStore().getVApps()) {

            if ((vApps != null) && (vApps.size() > 0)) {

                isVirtualAppShutdownByPCNS = true;
                break;

            } // end if

        } // end for

        logger.debug("isVirtualAppShutdownByPCNS() - end, returning: {}", isVirtualAppShutdownByPCNS);

        return isVirtualAppShutdownByPCNS;

    }

    /**
     * This function will check for the vcsaVmHost and vcsaVmName properties
     * to see if the vCSA needs to be restarted.
     *
     * @return - true if vCSA VM needs to be restarted
     */
    protected boolean isVCSAStartupRequired() {

        vcsaHostIP = virtualisationStatusStore.getVcsaHost();

        if (vcsaHostIP == null) {

            logger.debug("isVCSAStartupRequired() - vCenterHostIP is null, no startup needed");
            return false;

        } // end if

        vcsaHostName = virtualisationStatusStore.getVcsaHostName();

        // only continue if the vCSA host is not locked
        if ((virtualisationStatusStore.isHostLockedForShutdown(vcsaHostIP))
                || (virtualisationStatusStore.isHostLockedForShutdown(vcsaHostName))) {

            logger.debug("isVCSAStartupRequired() - vCSA host is locked, returning false");
            return false;

        } // end if

        vcsaVmName = hostSystemUtils.getVirtualCentreServerApplianceVirtualMachineName();

        if (vcsaVmName == null) {

            logger.debug("isVCSAStartupRequired() - vCSAVmName is null, returning false");
            return false;

        } // end if

        return true;

    }

    /**
     * Checks if critical events are active on the vCSA host,
     * returns false if not presently available.
     *
     * @return - True if the host is available;
     */
    protected boolean isVCSAHostAvailable() {

        logger.debug("isVCSAHostAvailable() - start");
        vCSAHostServiceInstance = null;

        try {

            vCSAHostServiceInstance = vmwareConnection.getESXiHostInstance(vcsaHostIP);

        } catch (final Exception e) {

            logger.error("isVCSAHostAvailable() - cannot obtain ESXi service instance", e);
            return false;

        } // end try

        if (vCSAHostServiceInstance == null) {

            logger.debug("isVCSAHostAvailable() - serviceInstance is null, returning false");
            return false;

        } // end if

        if (checkIfCriticalEventActive(theState, vCSAHostServiceInstance, vcsaHostIP)) {

            logger.debug("isVCSAHostAvailable() - critical event active on vCSA host, returning false");
            return false;

        } // end if

        logger.debug("isVCSAHostAvailable() - critical event not active on vCSA host: {}", vcsaHostIP);

        // The host must be taken out of maintenance mode before the vCSA VM can be powered on
        // there.
        if (!hostSystemUtils.getOnlineHostOutOfMaintenanceMode(vcsaHostIP, false)) {

            logger.debug("isVCSAHostAvailable() - getOnlineHostOutOfMaintenanceMode returned false, returning false");
            return false;

        } // end if

        logger.debug("isVCSAHostAvailable() - end, host available");

        return true;

    }

    /**
     * This function will return true when vCSA still needs to be started and a false if
     * vCSA is found and it has been started.
     *
     * @return - Boolean, indicating if startup of vCSA is still required
     * @throws RemoteException       - on remote failures
     * @throws InterruptedException  - if interrupted
     * @throws IllegalStateException - if the vCSA host service instance is not set
     */
    private boolean startupVCSAVM() throws RemoteException, InterruptedException, IllegalStateException {

        logger.debug("startupVCSAVM() - start");
        // flag set if vCSA needs to be repowered
        boolean VCSAStartupRequired = false;
        VirtualMachine virtualMachine = null;

        if (vCSAHostServiceInstance == null) {

            logger.debug("startupVCSAVM() - serviceInstance is null, should be set to ESX host service instance");
            throw new IllegalStateException("VCSA host service instance null");

        } // end if

        try {

            // if vSAN, and fault tolerance is exceeded, we should not try to restart the vCSA
            VsanFaultToleranceThreshold ftt = getVsanFtt();

            // While FTT is unresolved, the vCSA is not started, to avoid running VMs on a degraded
            // vSAN cluster.
            if ((ftt != null) && (!ftt.isFTTResolved())) {

                logger.info("startupVCSAVM() - not starting vCSA VM as FTT is not resolved, returning true to stop startup");
                return true;

            } // end if

            ManagedEntity managedEntity = new InventoryNavigator(vCSAHostServiceInstance.getRootFolder())
                    .searchManagedEntity("VirtualMachine", vcsaVmName);

            if (managedEntity == null) {

                // we may be trying to repower an old vCenter vm
                logger.info("startupVCSAVM() - failed to find vCSA VM: {} in Inventory, returning false to proceed with startup", vcsaVmName);
                return false;

            } // end if

            if (!(managedEntity instanceof VirtualMachine)) {

                logger.error("startupVCSAVM() - managedEntity is not an instance of a VM, returning true to stop startup");
                return true;

            } // end if

            virtualMachine = (VirtualMachine) managedEntity;

            // getting vCenter Host
            vCenterHost = hostSystemUtils.getHostOfVirtualMachine(virtualMachine, vCSAHostServiceInstance);

            if (!hostSystemUtils.checkIfHostIsPoweredOn(vCenterHost)) {

                logger.info("startupVCSAVM() - vCSA host not Powered On, returning true to stop startup");
                return true;

            } // end if

            // get the vCSA VMs status using the utilities library.
            if (!services.getVirtualMachineUtils().isConnected(virtualMachine)) {

                logger.error("startupVCSAVM() - vCSA VM is not connected, returning true to stop startup");
                return true;

            } // end if

            // setting the flag to reset when the vCSA is still there.
            theState.setVcsaHostShutdown(false);

            // check if the host if in maintenance mode
            if (vCenterHost.getRuntime().isInMaintenanceMode()) {

                logger.info("startupVCSAVM() - vCSA host in Maintenance Mode, returning true to stop startup");
                return true;

            } // end if

            // skip if vCSA VM name is found in VM Prioritization groups
            if ((services.getVMPrioritizationUtils().isVMPrioritizationEnabled())
                    && (services.getVMPrioritizationUtils().checkIfVMExistsInPrioritizedVMList(vcsaVmName) != null)) {

                logger.info("startupVCSAVM() - vCSA VM name found in VM Prioritization group, returning false to proceed with startup");
                return false;

            } // end if

        } catch (Exception e) {

            logger.error("startupVCSAVM() - Exception: ", e);
            return true;

        } // try verification

        // Now try to repower the vm before we can declare vCSA is back
        if (services.getVirtualMachineUtils().isPoweredOff(virtualMachine)) {

            // Try to power it until powered on
            services.getVirtualLoggingUtils().logVCSAVMStartupLogEvent(vcsaVmName);

            Task powerOnVM_Task = virtualMachine.powerOnVM_Task(vCenterHost);

            // waitForTask returns the task state as a string. Anything but "success" keeps startup
            // required.
            if (powerOnVM_Task.waitForTask().equals("success")) {

                logger.info("startupVCSAVM() - vCSA VM: {} power-on successful", virtualMachine.getName());

            } else {

                logger.warn("startupVCSAVM() - vCSA VM: {} power-on failed", virtualMachine.getName());
                VCSAStartupRequired = true;

            } // end if

        } // end if

        vmwareConnection.setVCenterOffline(false);

        if (!VCSAStartupRequired) {

            // set this just as infrastructure is checked for availability
            virtualisationStatusStore.removeVcsaKeys();

            // wait for connection to be available
            if (!vmwareConnection.isvCenterServerConnectionSuccessful()) {

                ServiceInstance instance = null;
                int attempts = 0;
                // This allows up to 15 attempts 60 s apart, about 15 minutes, before continuing
                // without a vCenter connection.
                int maxAttempts = 15;
                boolean waitForConnection = true;

                // verify that a connection can be established
                while (waitForConnection) {

                    logger.debug("startupVCSAVM() - waiting {} seconds before checking vCenter connection, attempt {}", WAIT_VCENTER_CONNECTION_SECONDS, attempts);

                    try {

                        TimeUnit.SECONDS.sleep(WAIT_VCENTER_CONNECTION_SECONDS);

                    } catch (InterruptedException e) {

                        logger.error("startupVCSAVM() - sleep InterruptedException: " + e.getMessage());

                    } // end try

                    instance = vmwareConnection.getVCenterConnection();
                    attempts++;

                    waitForConnection = ((instance == null) && (attempts < maxAttempts));

                } // end while

                if (attempts >= maxAttempts) {

                    logger.debug("startupVCSAVM() - vCenter connection unavailable after {} attempts", maxAttempts);

                } // end if

            } // end if

            int delayAfterVcsaPoweredOnAndConnected = DELAY_AFTER_VCSA_POWERED_ON_AND_CONNECTED;

            // sleep to allow vCenter initialization to complete after it is available

            try {

                // get the delay property from the poperties file
                delayAfterVcsaPoweredOnAndConnected = services.getConfigurationManager()
                        .getInt("HostConfigSettings", "delay_after_vcsa_powered_on_and_connected");

            } catch (NoSuchElementException ex) {

                logger.debug("startupVCSAVM() - Failed to get DELAY_AFTER_VCSA_POWERED_ON_AND_CONNECTED", ex);

            } // end try

            logger.debug("startupVCSAVM() - vCenter VM powered on; sleeping {} seconds to allow initialization to complete before attempting vApp / VM Startup", delayAfterVcsaPoweredOnAndConnected);

            try {

                TimeUnit.SECONDS.sleep(delayAfterVcsaPoweredOnAndConnected);

            } catch (InterruptedException e) {

                // ignored as we can continue
            } // end try

            theState.setVCSARequiredForVAppStartup(false);

            logger.info("startupVCSAVM() - ========================= NORMAL EVENT Clear critical Event ===================================");
            // This clears the vCenter alarm raised at shutdown by sending a normal-level event for
            // the vCSA host.
            CreateVCenterAlarm.getInstance().createUPSCriticalEvent(vcsaHostIP, "normal");

        } // end if

        logger.debug("startupVCSAVM() - VCSAStartupRequired: {}", VCSAStartupRequired);
        return VCSAStartupRequired;

    }

    /**
     * Return an already set vsanFftFeatures. If not set, but configured for advanced FTT, set vsanFftFeatures, and return.
     *
     * @return vsanFftFeatures
     */
    private VsanFaultToleranceThreshold getVsanFtt() {

        // The FTT object is built lazily, and only for managed ESXi in advanced mode with FTT
        // enabled. Otherwise null is returned.
        if (vSanFttFeatures == null) {

            if ((virtualConfigManager.isManagedESXi()) && (services.getAdvancedSetupHelper().isAdvancedShutdownMode())
                    && (virtualConfigManager.isVsanFTTEnabled())) {

                vSanFttFeatures = this.vsanUtils.getVsanFaultToleranceThreshold(theState, services);
            }

        } // end if

        return vSanFttFeatures;

    }

    /**
     * Check if the critical event is active
     *
     * @param theState           - The shared state
     * @param vCSAHostServiceInstance the vcenter service instance
     * @param vCSAHostName the vcenter host name
     * @return boolean - True indicating critical event is active
     */
    private boolean checkIfCriticalEventActive(final ShutdownState theState,
                                               final ServiceInstance vCSAHostServiceInstance, final String vCSAHostName) {

        boolean result = false;

        // check if a event is active here
        if (vCSAHostServiceInstance != null) {

            final HostSystem esxiHostSystem = hostSystemUtils.getHostUsingIPOrDNSName(vCSAHostServiceInstance, vCSAHostName);

            if (esxiHostSystem != null) {

                result = theState.checkIfCriticalEventActive(esxiHostSystem);

                if (result) {

                    logger.debug("checkIfCriticalEventActive() - critical event active, VCSA "
                            + "startup not required; serviceInstance not null");

                } // end if

            } // end if

        } else if (theState.checkIfCriticalEventActive(vCSAHostName)) { // if serviceInstance is null

            logger.debug("checkIfCriticalEventActive() - critical event active, VCSA startup not required; serviceInstance is null");
            result = true;

        } // end if

        return result;

    }

    /**
     * Remove the fault tolerance group locks and check the DRS settings
     * stored in the properties file.
     */
    protected void checkDrsSettings() {

        if (getVsanFtt() != null) {

            // remove the locks on all the groups
            getVsanFtt().checkGroupLockRemoval();

        } // end if

        DrsSettings drsSettings = new DrsSettings(services);
        drsSettings.checkDrsSettingInPropertiesFile();

        // The FTT object is dropped, so the next run builds a fresh one from the current state.
        vSanFttFeatures = null;

    }

    /**
     * Controls the vCSA VM checks and repowers vCSA VM if required.
     */
    protected boolean handleVcsaRequirement() {

        logger.debug("handleVcsaRequirement() - start");

        // repower vCSA if still needed
        if (!isVCSAStartupRequired()) {

            logger.debug("handleVcsaRequirement() - VCSA startup is not required");
            return true;

        } // end if

        boolean startupStillRequired = false;

        logger.debug("handleVcsaRequirement() - VCSA startup is required");
        // now handle vCSA
        // vCSA should only be handled when its host is available
        boolean powerOnVcsa = false;

        if (!isVCSAHostAvailable()) {

            logger.debug("handleVcsaRequirement() - VCSA not handled, VCSA host not available");
            startupStillRequired = true;

        } else {

            try {

                startupStillRequired = this.startupVCSAVM(); // Throw RemoteException

            } catch (RemoteException | InterruptedException remoteException) {

                logger.error("handleVcsaRequirement() - Exception: ", remoteException);

            } // end try

        } // end if

        // If startup is still required: wait when all hosts must be online; skip vCSA on the first
        // attempt; on a later attempt, start VMs through the hosts.
        if (startupStillRequired) {

            // check the config for wait for all hosts online in order to avoid restarting vCSA VM
            final boolean startupWaitsForAllHostsOnline = virtualConfigManager.isStartupWaitsForAllHostsOnlineEnabled();

            logger.debug("handleVcsaRequirement() - VCSA VM did not start, startup is still required");

            if (startupWaitsForAllHostsOnline) {

                logger.debug("handleVcsaRequirement() - wait for all hosts online");

            } else if (theState.getVCSAStartupReattempt()) {

                logger.debug("handleVcsaRequirement() - setting VCSAStartupReattempt to false");
                // The flag is set by pcnsOSShutdown, so the first startup after a shutdown does
                // not handle the vCSA, and only a later pass falls through to the else.
                theState.setVCSAStartupReattempt(false);
                // the first attempt does not handle vCSA, a later reattempt starts VMs via the hosts
                logger.debug("handleVcsaRequirement() - VCSA startup 1st attempt, VCSA not handled");

            } else {

                theState.setVCSARequiredForVAppStartup(true);

                logger.debug("handleVcsaRequirement() - setting VCSARequiredForVAppStartup to true");

                logger.debug("handleVcsaRequirement() - VCSA startup reattempt, VCSA not handled. Trying to start VMs via hosts");
                powerOnVcsa = true;

            } // end if

        } else {

            logger.debug("handleVcsaRequirement() - end, VCSA handled");
            powerOnVcsa = true;

        } // end if

        return powerOnVcsa;

    }

    /**
     * If the class vCSA VM host name field is null then set it from the state.
     */
    protected void refreshVcsaHostName() {

        logger.debug("refreshVcsaHostName() - start");

        // get the vCSA VM Host name
        try {

            if (theState.getVCSAHost() != null) {

                this.vcsaHostName = theState.getVCSAHost().getName();
                this.theState.setVcsaHostName(vcsaHostName);
                logger.debug("refreshVcsaHostName() - Set vcsaHostName: {}", vcsaHostName);


            } // end if

        } catch (Exception e) {

            logger.debug("refreshVcsaHostName() - Failed to get VCSA Host name. {}", e);

        } // end try

        logger.debug("refreshVcsaHostName() - end, Vcsa Host Name: {}", vcsaHostName);


    }

    /**
     * If the class vCSA VM host Ip field is null then set Ip from the vcsa Host name and state.
     */
    protected void refreshVcsaHostIp() {

        logger.debug("refreshVcsaHostIp() - start");

        String resolvedVcsaHostIp = null;
        String vcsaHostFQDN = this.theState.getVcsaHostName();

        // get the IpAddress
        try {

            if (StringUtils.isNotBlank(vcsaHostFQDN)) {

                // The IP is resolved through the vCenter connection. A failure only logs and
                // leaves the state IP unchanged.
                resolvedVcsaHostIp = hostSystemUtils.getIPAddressFromHostname(
                        this.services.getVmWareConnection().getVCenterConnection(), vcsaHostFQDN);

                logger.debug("refreshVcsaHostIp() - Setting Vcsa Host Ip to: {}", resolvedVcsaHostIp);
                this.theState.setVcsaHostIp(resolvedVcsaHostIp);

            } // end if

        } catch (Exception e) {
            logger.debug("refreshVcsaHostIp() - Failed to get VCSA Host IP. {}", e);
        } // end try

        logger.debug("refreshVcsaHostIp() - end");


    }

    /**
     * If the class vCSA VM Name is null then set it from the state vCSA VMName
     */
    protected void refreshVcsaVmName() {

        logger.debug("refreshVcsaVmName() - start");

        // get the vCSA VM name from state
        try {

            if (theState.getVCSAVM() != null) {

                this.vcsaVmName = theState.getVCSAVM().getName();
                logger.debug("refreshVcsaVmName() - Set vcsaVmName: {}", vcsaVmName);

            } // end if

        } catch (Exception e) {

            logger.debug("refreshVcsaVmName() - Failed to get VCSA VM name. {}", e);

        } // end try

        logger.debug("refreshVcsaVmName() - end, Vcsa VM Name: {}", vcsaVmName);

    }

    /**
     * The host must be set first, because the name and IP refreshes read it from the state, and
     * the IP refresh uses the name just stored.
     */
    protected void cacheVcsaDetails(HostSystem vmwareHostSystem, VirtualMachine vcsaVM) {

        logger.debug("isVcsaHostCritical() - Setting VCSA Host: {}", vmwareHostSystem);
        this.theState.setVCSAHost(vmwareHostSystem);
        // get the vCSA VM Host name
        this.refreshVcsaHostName();
        // get the IpAddress
        this.refreshVcsaHostIp();

        logger.debug("isVcsaHostCritical() - Setting VCSA VM: {}", vcsaVM);
        // we pass in the vCSA VM corresponding to the critical host
        this.theState.setVCSAVM(vcsaVM);
        // get the vCSA Vm Name
        this.refreshVcsaVmName();

    }

    /**
     * Do the required checks to determine if cluster handling is required, and perform
     * the cluster prepare shutdown actions required if applicable
     */
    @Override
    public void performClusterStopOps() {

        logger.debug("performClusterStopOps() - start");

        // Cluster preparation is done only when a critical host is a vSAN data node, and at most
        // once per shutdown across threads.
        if ((criticalVsanHostMap == null) || (criticalVsanHostMap.isEmpty()) || (!isVsanHostHandlingRequired())) {

            logger.debug("performClusterStopOps() - no cluster operations required");
            return;

        } // end if

        if ((theState.isVSanPreparationInProgress()) || (theState.hasVsanPreparationRun())) {

            logger.debug("performClusterStopOps() - cluster operations already in progress: {} or executed {}", theState.isVSanPreparationInProgress(),
                    theState.hasVsanPreparationRun());
            return;

        } // end if

        logger.debug("performClusterStopOps() - vSAN cluster, cluster operations required");

        final int duration = vsanUtils.getClusterPrepareDuration(isAdvancedMode, this.ups_setup_idx);

        final CountdownTimer timeout = new CountdownTimer(duration, TimeUnit.SECONDS);

        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> prepareVSanCluster());

        try {

            // The prepare step gets the whole duration. On timeout it may still be running in the
            // background.
            future.get(duration, TimeUnit.SECONDS);

        } catch (TimeoutException e) {

            logger.error("performClusterStopOps() - timed out while preparing vSAN cluster for shutdown");
            vsanUtils.logVsanClusterPrepareFailEvent();

        } catch (InterruptedException e) {

            logger.error("performClusterStopOps() - failed to execute commands to prepare vSAN cluster for shutdown: {}", e);
            vsanUtils.logVsanClusterPrepareFailEvent();
            Thread.currentThread().interrupt();

        } catch (ExecutionException e) {

            logger.error("performClusterStopOps() - failed to execute commands to prepare vSAN cluster for shutdown: {}", e);
            vsanUtils.logVsanClusterPrepareFailEvent();

        } // end try

        logger.debug("performClusterStopOps() - waiting rest of vSAN cluster preparation duration");
        // The rest of the duration is always waited, so every group takes the same time. For a 120
        // s duration that finished after 40 s, another 80 s passes here.
        timeout.sleep(); // wait non-vSAN duration to ensure non vSAN hosts don't shut down prematurely

    }

    /**
     * Prepare the vSAN cluster for the shutdown of one or more hosts
     */
    private void prepareVSanCluster() {

        logger.debug("prepareVSanCluster() - set to ignore member list updates");

        vsanUtils.logVsanClusterPrepareEvent();
        theState.setVSanPreparationInProgress();
        vsanUtils.activateIgnoreClusterMemberListUpdates(criticalVsanHostMap.keySet());

        logger.debug("prepareVSanCluster() - prepare cluster for shutdown");
        vsanUtils.prepareClusterShutdown(criticalVsanHostMap.keySet());
        theState.clearVSanPreparationInProgress();
        theState.setHasVsanPreparationRun();

        // set the VSAN recovery flag set to true, needed on the PCNS/vCenter host to recover
        // the cluster when shutdown due to vCenter being on a vSAN host.
        // this is why it is set here, so that if the PCNS recovers the vsan cluster on a different host
        // the flag is still set.
        virtualisationStatusStore.setVsanRecoveryNeeded(true);

    }

    /**
     * Perform the recovery of the vSAN cluster after shutdown for one or more hosts
     */
    private void recoverVSanCluster() {

        logger.trace("recoverVSanCluster() - start");

        if (!virtualisationStatusStore.isVsanRecoveryNeeded()) {

            logger.debug("recoverVSanCluster() - vSAN cluster recovery not needed.");
            return;

        } // end if

        if (theState.isVSanRecoveryInProgress()) {

            logger.debug("recoverVSanCluster() - vSAN cluster recovery already in progress.");
            return;

        } // end if

        // This set throws if another thread set it first. That is how concurrent recoveries are
        // kept to one.
        try {

            theState.setVSanRecoveryInProgress();

        } catch (IllegalStateException ise) {

            // vSAN recovery just started on different thread, does not need to be handled in this one
            logger.debug("recoverVSanCluster() - vSAN cluster recovery just started on different thread, skipping it in this one");

            return;

        } // end try

        vsanUtils.logVsanClusterRecoverEvent();

        logger.debug("recoverVSanCluster() - recover cluster");
        // Recovery must come before re-enabling member list updates, the reverse of the prepare
        // order.
        vsanUtils.recoverCluster(virtualHostsToShutdown);

        logger.debug("recoverVSanCluster() - reenable member list updates");
        vsanUtils.deactivateIgnoreClusterMemberListUpdates(virtualHostsToShutdown);

        theState.clearHasVsanPreparationRun();
        theState.clearVSanRecoveryInProgress();

        virtualisationStatusStore.clearVsanRecoveryNeeded();

        logger.trace("recoverVSanCluster() - end");

    }

    /**
     * check if all hosts are started for a given set of hosts
     *
     * @param hostChecks - The hosts
     * @return boolean - True if they have started
     */
    private boolean allHostsStarted(LinkedHashSet<String> hostChecks) {

        logger.trace("allHostsStarted() - start for given hosts set");

        // A host still locked or unlocked for shutdown has not completed its startup cycle, so it
        // blocks startup without any query to the host.
        final Optional<String> notStartedHost = hostChecks.stream().filter(host -> virtualisationStatusStore.isHostLockedForShutdown(host) || virtualisationStatusStore.isHostUnlockedForShutdown(host)).findAny();

        if (notStartedHost.isPresent()) {

            logger.debug("allHostsStarted() - not started host found: {}", notStartedHost.get());
            return false;

        } // end if

        if (hostSystemUtils.haveHostsStarted(virtualHostsToShutdown) != HostSystemUtils.HostsStarted.ALL) {

            logger.debug("allHostsStarted() - not started host found");
            return false;

        } // end if

        logger.trace("allHostsStarted() - end");

        return true;

    }

    /**
     * Check if all hosts are started for all virtual hosts
     *
     * @return - True if they have started
     */
    private boolean allHostsStarted() {

        logger.trace("allHostsStarted() - start, for all virtual hosts");
        return allHostsStarted(virtualHostsToShutdown);

    }

    /**
     * Check if cluster handling is required
     * <p>
     * - If not advanced mode, cluster handling is required
     * - If advanced mode, the virtual hosts shutdown, HCI, healthy host and vSAN checks decide
     *
     * @return boolean - True if any vCLS, HA, or vSAN cluster operations need to be run
     */
    private boolean isClusterHandlingRequired() {

        logger.debug("isClusterHandlingRequired() - start");

        if (!isAdvancedMode) {

            logger.debug("isClusterHandlingRequired() - not advanced setup, cluster handling is required");
            return true;

        } // end if

        if (isVirtualHostsShutdownEnabled) {

            logger.debug("isClusterHandlingRequired() - VirtualHosts shutdown is enabled, cluster handling is required");
            return true;

        } // end if

        // This calls getClusterForHost for every host until one matches, which may cost one remote
        // lookup per host.
        Optional<String> clusterHost = virtualHostsToShutdown.stream().filter(host -> getClusterForHost(host) != null).findAny();

        if ((virtualConfigManager.isHCISystem()) && (clusterHost.isPresent())) {

            logger.debug("isClusterHandlingRequired() - cluster host {} is critical, cluster handling is required", clusterHost.get());
            return true;

        } // end if

        if (!isAnyHealthyHostNotCritical()) {

            logger.debug("isClusterHandlingRequired() - no configured hosts healthy and not critical, cluster handling required");
            return true;

        } // end if

        if (isVsanClusterHandlingRequired()) {

            logger.debug("isClusterHandlingRequired() - vSAN cluster handling required");
            return true;

        } // end if

        logger.debug("isClusterHandlingRequired() - end, no cluster handling required");
        return false;

    }

    /**
     * Check if any of the critical hosts is a vSAN host that requires cluster services handling
     *
     * @return - True if it is a vSAN host
     */
    private boolean isVsanHostHandlingRequired() {

        logger.debug("isVsanHostHandlingRequired() - start");
        return (virtualHostsToShutdown.stream().anyMatch(host -> isVsanHost(host)));

    }

    /**
     * Check if vSAN cluster handling is required
     * <p>
     * - If FTT is exceeded, cluster handling is required
     * - If a group without a critical timer has a non-witness vSAN host, cluster handling is not required
     * - If all groups with vSAN hosts are critical, cluster handling is required
     *
     * @return - True if cluster handling required
     */
    private boolean isVsanClusterHandlingRequired() {

        logger.debug("isVsanClusterHandlingRequired() - start");

        final Map<Integer, LinkedHashSet<VsanHost>> groupMap = vsanUtils.getProtectedVsanGroupMap();

        logger.debug("isVsanClusterHandlingRequired() - {} groups with protected vSAN hosts found", groupMap.size());

        // if FTT is exceeded on any advanced vSAN group, cluster handling is required.
        if ((isAdvancedFTTEnabled) && ((vSanFttFeatures.isFTTExceeded()) || (isAdvancedFTTExceeded))) {

            logger.debug("isVsanClusterHandlingRequired() - FTT exceeded, vSAN cluster handling needed");
            return true;

        } // end if

        if (groupMap.size() > 0) {

            // check if any group that is not critical has a vSAN node
            Optional<Integer> upsGroup = groupMap.entrySet().stream()
                    .filter(entry -> {

                        // A group without a critical timer that still holds a vSAN data node keeps
                        // the cluster alive, so no handling is needed.
                        if (!theState.hasCriticalTimer(entry.getKey())) {

                            logger.trace("isVsanClusterHandlingRequired() - group {} is not critical", entry.getKey());

                            Optional<VsanHost> nonCritical =
                                    entry.getValue().stream()
                                            .filter(host -> !host.isWitness())
                                            .findAny();

                            if (nonCritical.isPresent()) {

                                logger.trace("isVsanClusterHandlingRequired() - non-critical group {} has a vSAN host {}", entry.getKey(), nonCritical.get().getName());
                                return true;

                            } // end if

                            logger.trace("isVsanClusterHandlingRequired() - group {} has no vSAN host", entry.getKey());

                        } // end if

                        logger.trace("isVsanClusterHandlingRequired() - group {} qualifies for cluster handling", entry.getKey());

                        return false;

                    })
                    .map(Map.Entry::getKey)
                    .findAny();

            // With no such group found, every vSAN group is critical or holds only witnesses, so
            // the whole cluster is going down.
            if (upsGroup.isEmpty()) {

                logger.debug("isVsanClusterHandlingRequired() - all groups with vSAN hosts are critical, cluster handling is required");
                return true;

            } // end if

            logger.debug("isVsanClusterHandlingRequired() - group {} with vSAN host(s) is not critical, cluster handling is not required", upsGroup.get());

        } // end if

        return false;

    }

    /**
     * Check if a host can be started, e.g. a host which is not in the set of critical hosts, and
     * a host which is healthy
     *
     * @return - Boolean indicating if there is a configured host which qualifies
     */
    protected boolean isAnyHealthyHostNotCritical() {

        logger.trace("isAnyHealthyHostNotCritical() - start");
        Optional<String> healthyHost = virtualConfigManager.getConfiguredHosts().stream()
                .filter(host -> StringUtils.isNotBlank(host))
                .filter(host -> !theState.checkIfCriticalEventActive(host))
                .filter(host -> hostSystemUtils.isHostHealthy(host))
                .findAny();

        if (healthyHost.isPresent()) {

            logger.debug("isAnyHealthyHostNotCritical() - not-critical and available host found: {}", healthyHost.get());
            return true;

        } // end if

        logger.debug("isAnyHealthyHostNotCritical() - no not-critical and available host found, returning false");
        return false;

    }

    /**
     * Check if one of the virtual hosts is marked as having vms or vapps to start.
     *
     * @return boolean = True indicating all VMs and vApps did start
     */
    private boolean allVmsAndVAppsStarted() {

        logger.trace("allVmsAndVAppsStarted() - start");

        Optional<String> notStartedHost = virtualHostsToShutdown.stream().filter(host -> virtualisationStatusStore.hasVmsToStart(host) || virtualisationStatusStore.hasVAppsToStart(host)).findAny();

        if (notStartedHost.isPresent()) {

            logger.debug("allVmsAndVAppsStarted() - host with VMs or vApps to start found: {}", notStartedHost);
            return false;

        } // end if

        logger.trace("allVmsAndVAppsStarted() - end");

        return true;

    }

    /**
     * Check if vCLS module handling is needed.
     *
     * @return boolean - True indicating if vCLS handling is needed
     */
    private boolean isVCLSHandlingNeeded() {

        logger.debug("isVCLSHandlingNeeded() - start");

        if (!services.getClusterUtils().isVCLSvMCurrentlyRunning()) {

            logger.debug("isVCLSHandlingNeeded() - no vCLS VMs currently running, vCenter Cluster Services handling is not required");
            return false;

        } // end if

        // In Advanced Mode, another UPS group may already have disabled vCLS in this shutdown, so
        // it is not done twice.
        if ((isAdvancedMode) && (theState.hasVCLSBeenDisabled())) {

            logger.debug("isVCLSHandlingNeeded() - vCenter Cluster Services has already been disabled, skipping step");
            return false;

        } // end if

        if (theState.isDisablingVCLSInProgress()) {

            waitForVclsHandlingThread();

            logger.debug("isVCLSHandlingNeeded() - vCenter Cluster Services has been disabled in another thread, skipping step");
            return false;

        } // end if

        logger.debug("isVCLSHandlingNeeded() - end, vCenter Cluster Services  handling is required");
        return true;

    }

    private void waitForVclsHandlingThread() {

        CountdownTimer disableVclsTimer = theState.getDisableVclsTimer();

        // The other thread's delay timer is reused, so this thread waits only for the time that
        // remains.
        if ((disableVclsTimer != null) && (!disableVclsTimer.hasElapsed())) {

            logger.debug("waitForVclsHandlingThread() - vCenter Cluster Services is being disabled in another thread, waiting for thread to finish");
            disableVclsTimer.sleep();

        } // end if

    }

    private void waitForHaHandlingThread() {

        logger.debug("waitForHaHandlingThread() - HA is being disabled in another thread, waiting for thread to finish");

        // The wait ends once the other thread either clears its in-progress flag or marks HA as
        // disabled. There is no time limit.
        while ((theState.isDisablingHAInProgress()) && (!theState.hasHABeenDisabled())) {

            try {

                TimeUnit.SECONDS.sleep(2);

            } catch (InterruptedException e) {

                logger.error("waitForHaHandlingThread() - interruped while waiting for HA disbale progress to finish");
                Thread.currentThread().interrupt();

            } // end try

        } // end while

    }

    /**
     * Enable HA / Disable retreat mode, if the state is valid
     */
    protected void handleVCLSAndHAStartup() {

        logger.debug("handleVCLSAndHAStartup() - start");

        // validate that FTT requirements are met before enabling HA, vCLS, or running normal all hosts up checks
        VsanFaultToleranceThreshold ftt = getVsanFtt();

        if ((ftt != null) && ((ftt.isFTTExceeded()) || (!ftt.isFTTResolved()))) {

            logger.debug("handleVCLSAndHAStartup() - HA / vCLS startup cannot be performed, FTT requirement not met.");
            return;

        } // end if

        Set<String> hostsToStart = getHostSet();

        if ((hostsToStart == null) || (hostsToStart.isEmpty())) {

            logger.debug("handleVCLSAndHAStartup() - HA / vCLS startup cannot be performed, host set is empty.");
            return;

        } // end if

        // A host set holding only the witness host cannot support HA or vCLS, so nothing is
        // restored.
        if ((hostsToStart.size() == 1) && (hostsToStart.contains(vsanUtils.getWitnessHost(isAdvancedMode)))) {

            logger.debug("handleVCLSAndHAStartup() - HA / vCLS startup cannot be performed, handling only the witness host");
            return;

        } // end if

        LinkedHashSet<String> vmAndVAppHostList = virtualisationStatusStore.getVMAndVAppHostList();

        if ((!vmAndVAppHostList.isEmpty()) && (!canWePerformVMAndVAppStartup(vmAndVAppHostList))) {

            logger.debug("handleVCLSAndHAStartup() - HA / vCLS startup can't be performed yet");
            return;

        } // end if

        boolean canPerformStartup = true;

        for (String host : hostsToStart) {

            // a host still locked for shutdown prevents HA and vCLS handling
            if (virtualisationStatusStore.isHostLockedForShutdown(host)) {

                canPerformStartup = false;
                break;

            } // end if

        } // end for

        // This is checked after the lock scan, so a shutdown already running is never undone by
        // enabling HA or vCLS.
        if (theState.isClusterHandlingInProgress()) {

            logger.debug("handleVCLSAndHAStartup() - HA / vCLS startup can't be performed, cluster is currently stopping.");
            return;

        } // end if

        if (canPerformStartup) {

            // mark vCenter as online and reconnect before enabling vCLS and HA

            logger.debug("handleVCLSAndHAStartup() - valid state for handling HA and VCLS");

            // vCLS has to be enabled before HA. Both need the vCenter connection restored, which
            // is why it is marked online and reconnected first.
            vmwareConnection.setVCenterOffline(false);
            vmwareConnection.getVCenterConnection();

            this.enableVCLS();
            this.enableHA();

            // The vCSA keys are kept while HA or vCLS is still recorded as disabled, so a later
            // startup retries them.
            if (!virtualisationStatusStore.isHAorVCLSDisabled()) {

                logger.debug("handleVCLSAndHAStartup() - removing VCSA keys");

                // now remove the vCSA values from the virtualization properties file
                virtualisationStatusStore.removeVcsaKeys();

            } // end if

        } else {

            logger.debug("handleVCLSAndHAStartup() - not in a valid state for handling HA and VCLS");

        } // end if

    }

    /**
     * Perform the vSAN cluster recovery if any hosts in the virtual hosts list are configured for vSAN
     *
     * @return boolean - Result flag, true if the preconditions checks passed to continue startup, otherwise false.
     */
    private boolean performVsanClusterRecovery() {

        boolean hasConfiguredVsanHosts = false;
        boolean clusterCheck = false;

        if ((virtualHostsToShutdown != null) && (!virtualHostsToShutdown.isEmpty())) {

            // This check uses the configuration, not the critical vSAN map, which is empty during
            // startup.
            hasConfiguredVsanHosts = (virtualHostsToShutdown.stream().anyMatch(host -> vsanUtils.isHostConfiguredAsVsanHost(host)));

        } // end if

        if (!hasConfiguredVsanHosts) {

            logger.debug("performVsanClusterRecovery() - no VSAN hosts to start, no VSAN cluster operations required");
            return true;

        } // end if

        // Recovery waits until the FTT group locks can be removed. Until then, startup stops here.
        if (virtualConfigManager.isVsanFTTEnabled()) {

            vSanFttFeatures = vsanUtils.getVsanFaultToleranceThreshold(theState, services);

            vSanFttFeatures.checkGroupLockRemoval();

            if (!vSanFttFeatures.isFTTResolved()) {

                logger.debug("performVsanClusterRecovery() - vSAN FTT not resolved, cannot recover vSAN cluster");
                return false;

            } // end if

        } // end if

        if (!allHostsStarted()) {

            logger.debug("performVsanClusterRecovery() - not all hosts started, cannot recover vSAN cluster");
            return false;

        } // end if

        logger.debug("performVsanClusterRecovery() - VSAN cluster operations required");

        final int recoveryDuration = vsanUtils.getClusterRecoveryDuration(isAdvancedMode, this.ups_setup_idx);

        final CountdownTimer timeout = new CountdownTimer(recoveryDuration, TimeUnit.SECONDS);

        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> recoverVSanCluster());

        try {
            // A completed recovery counts as success only when it finishes within the duration.
            // The rest of the timer is then waited out.
            future.get(recoveryDuration, TimeUnit.SECONDS);
            clusterCheck = true;
        } catch (TimeoutException e) {
            logger.error("performVsanClusterRecovery() - timed out while running tasks to recover vSAN cluster");
            vsanUtils.logVsanClusterRecoverFailEvent();
        } catch (InterruptedException e) {
            logger.error("performVsanClusterRecovery() - failed to execute commands to recover vSAN cluster: {}", e);
            vsanUtils.logVsanClusterRecoverFailEvent();
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.error("performVsanClusterRecovery() - failed to execute commands to recover vSAN cluster: {}", e);
            vsanUtils.logVsanClusterRecoverFailEvent();
        }

        if (clusterCheck) {

            logger.debug("performVsanClusterRecovery() - waiting rest of vSAN cluster recovery duration");
            timeout.sleep(); // wait non-vSAN duration to ensure non vSAN hosts don't start up prematurely

        } // end if

        logger.debug("performVsanClusterRecovery() - VSAN cluster recovered and preconditions met: {}", clusterCheck);
        return clusterCheck;

    }

}
