package com.meldevo.m11.components.shutdowner.vmware.vappshutdown;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.VMHostState;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Works out, per host, which vApps to shut down and which to hold back because they have VMs on a
 * healthy host, and records the results in the VMHostState passed in.
 */
public class VAppShutdownUtils {
    
    private static final Logger logger = LogManager.getLogger(VAppShutdownUtils.class);

    @NonNull
    private VirtualizationLoggingUtils virtualLoggingUtils;
    
    @NonNull
    private VirtualConfigurationManager virtualConfigUtils;
    
    @NonNull
    private HostSystemUtils hostSystemUtils;

    /**
     * The constructor does not set this field, so setVmwareConnection must be called before
     * getESXiAPITypeFromServiceInstance or computeVirtualAppsToShutdown is used.
     */
    @NonNull
    private VMWareConnection vmwareConnection;
    
    /**
     * Default Constructor
     */
    public VAppShutdownUtils() {
        
    }
    
    /**
     * Creates a VAppShutdownUtils object based on parameters
     * 
     * @param loggingUtils - logs events and alarms
     * @param virtualConfig - manages configurations
     * @param hostSystemUtils - manages VMs and host systems
     */
    public VAppShutdownUtils(@NonNull VirtualizationLoggingUtils loggingUtils,
                        @NonNull VirtualConfigurationManager virtualConfig,
                        @NonNull HostSystemUtils hostSystemUtils) {
        // Lombok's @NonNull on the parameters makes this constructor throw NullPointerException
        // when any argument is null, before these assignments run.
        this.virtualLoggingUtils = loggingUtils;
        this.virtualConfigUtils = virtualConfig;
        this.hostSystemUtils = hostSystemUtils;
    }
    
    /**
     * Waits if VApp Startup is currently in progress. 
     * 
     * @param shutdownState
     *      - the current state of the shutdown process 
     * 
     * @param hostState 
     *      - the current state of the host
     */
    public void waitIfVAppStartupInProgress(ShutdownState shutdownState, VMHostState hostState) {
        
        logger.debug("waitIfVAppStartupInProgress() - start");

        // blocking loop until VApp start up complete
        if (checkIfVAppStartUpInProgress(shutdownState, hostState.getVAppShutdownSet())) {
            // log the startup in progress event once
            virtualLoggingUtils.logVirtualizationStartupInProgressEvent(hostState.getMappedHostName()); 
            // Polls once a second and returns only when no vApp in the shutdown set is still
            // starting. An interrupt is swallowed, so the wait goes on regardless.
            do {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // no action required
                }
            } while (checkIfVAppStartUpInProgress(shutdownState, hostState.getVAppShutdownSet()));
        }
        
        logger.debug("waitIfVAppStartupInProgress() - end");
    }

    /**
     * Checks if vApp startup is in progress. 
     * 
     * @param shutdownState 
     *      - the current state of the shutdown process
     * 
     * @param vAppShutdownSet 
     *      - a set of vApps to be shutdown
     * 
     * @return return true if vApp startup is in progress
     */
    private boolean checkIfVAppStartUpInProgress(ShutdownState shutdownState, Set<VirtualApp> vAppShutdownSet) {

        boolean startupInProgress = false;

        if (vAppShutdownSet == null || vAppShutdownSet.isEmpty()) {
            // It is possible that vAppList contains no items
            return startupInProgress;
        }

        // iterate through list of set of VApps to be shutdown and stop on
        // first vApp that is in startup state
        for (VirtualApp virtualApp : vAppShutdownSet) {
            // Any failure for one vApp, such as a remote error from getName, is logged and that
            // vApp counts as not starting, so the scan moves on to the next one.
            try {
                if (virtualApp != null && virtualApp.getName() != null
                        && shutdownState.isVMWareVAppStartupInProgress(virtualApp.getName())) {
                    startupInProgress = true;
                    break;
                }
            } catch (Exception e) {
                logger.debug("checkIfVAppStartUpInProgress() - Exception: " + e.getMessage());
            }
        }
         
        return startupInProgress;
    }
    
    /**
     * Computes which virtual applications should be shutdown.
     * 
     * @param shutdownState
     *      - the current state of the shutdown process
     * 
     * @param hostState
     *      - the current state of the host
     */
    @SuppressWarnings("unchecked")
    public void computeVirtualAppsToShutdown(ShutdownState shutdownState, VMHostState hostState) {
        
        try {
            
            logger.debug("computeVirtualAppsToShutdown() - start, host: {}", hostState.getHostSystemName());
            // Both result sets are cleared before any early return. A host that ends up with
            // nothing to shut down is left with empty sets, not with the previous run's results.
            hostState.getVAppShutdownSet().clear();
            hostState.getVAppShutdownSetOnHealthyHost().clear();
            hostState.getVAppVMMap().clear();
            hostState.getMasterVAppMap().clear();
            Set<String> vAppVMHosts;
            
            if (hostState.getVirtualHostsToShutdown() == null
                    || hostState.getVirtualHostsToShutdown().isEmpty()) {
                
                // skip vApp processing if not shutting down any virtual host
                return;
            }
  
            // Besides returning the API type, this stores the vCenter service instance on
            // hostState, or null when there is no vCenter connection. It must run before the
            // navigator below reads getServiceInstance.
            String apiType = getESXiAPITypeFromServiceInstance(hostState);

            boolean isForceVAppShutdownEnabled = 
                    this.virtualConfigUtils.isForceVAppShutdownEnabled(hostState.getGroupIdx());

            // Any other API type, or null when vCenter is unreachable, skips vApp processing, and
            // the sets stay empty.
            if (apiType != null && "VirtualCenter".equalsIgnoreCase(apiType)) {

                // vApps are only processed when connected to a VirtualCenter
                InventoryNavigator rootNav = new InventoryNavigator(
                        hostState.getServiceInstance().getRootFolder());
                
                ManagedEntity[] childEntities = rootNav.searchManagedEntities("VirtualApp");

                if (childEntities == null) {
                    // skip vApp processing
                    return;
                }

                logger.debug("computeVirtualAppsToShutdown() - vApp Entity is not null");

                for (ManagedEntity managedEntity : childEntities) {

                    // to find vApp which is running on the host
                    if (managedEntity instanceof VirtualApp) {

                        VirtualApp virtualApp = (VirtualApp) managedEntity;

                        logger.debug("computeVirtualAppsToShutdown() - vApp: {} ", virtualApp.getName());
                        // A fresh set for each vApp, so hosts from one vApp never decide another
                        // vApp's fate.
                        vAppVMHosts = new HashSet<>();

                        // check for a master vApp and attempt to shutdown all children
                        ResourceConfigSpec[] childConfigs = virtualApp.getChildConfiguration();
                        if (childConfigs != null && childConfigs.length > 0) {
                            // For a master vApp this set holds the hosts of its children's VMs.
                            // The hosts of the master's own root-level VMs are added to it below.
                            vAppVMHosts = checkMasterVApp(hostState, childConfigs, virtualApp);
                        }

                        // if vApp contains VMs, get the VMs hosts and add VMs to map
                        if (virtualApp.getVMs().length > 0) {

                            logger.debug("computeVirtualAppsToShutdown() - vApp contains VMs");

                            // In effect, VM hosts are added when the host is not a vSAN
                            // non-critical host, or when at least one of the vApp's VMs uses the
                            // vSAN datastore.
                            if (!hostState.isVsanNonCriticalHost()
                                    || (hostState.isVsanNonCriticalHost()
                                    && VsanUtils.isAnyVMInArrayUsingDatastore(virtualApp.getVMs(),
                                    hostState.getVsanDatastoreName()))) {
                                
                                // on a non-critical host, only add vApp VM hosts if a VM 
                                // is using the vSAN Datastore
                                vAppVMHosts.addAll(getVAppVMHosts(hostState,
                                        virtualApp.getVMs(),
                                        virtualApp.getName()));
                            }
                        }

                        // A vApp is acted on only if one of its VMs, or a child vApp's VM, runs on
                        // the current host.
                        if (vAppVMHosts != null
                                && !vAppVMHosts.isEmpty()
                                && vAppVMHosts.contains(hostState.getHostSystemName())) {
                         
                            // if vApp hosts or master vApp hosts contain the current hosts, 
                            // add to appropriate vApp set for shutdown
                            checkShutdownVApp(shutdownState,
                                    hostState,
                                    vAppVMHosts,
                                    isForceVAppShutdownEnabled,
                                    virtualApp);
                            
                        } else {
                            logger.debug("computeVirtualAppsToShutdown() - skipping vApp: {} as "
                                    + "hosts is null, empty or critical host not in use",
                                    virtualApp.getName());
                        }
                    }
                }
                
                // This must run after the loop, because it merges the VM lists that getVAppVMHosts
                // stored for every child vApp.
                addMasterVAppsToAppVmMap(hostState);
            }

        } catch (InvalidProperty e) {
            logger.error("computeVirtualAppsToShutdown() - InvalidProperty: ", e);
        } catch (NotAuthenticated e) {
            logger.error("computeVirtualAppsToShutdown() - NotAuthenticated: ", e);
        } catch (RuntimeFault e) {
            logger.error("computeVirtualAppsToShutdown() - RuntimeFault: ", e);
        } catch (RemoteException e) {
            logger.error("computeVirtualAppsToShutdown() - RemoteException: ", e);
        } catch (Exception e) {
            logger.error("computeVirtualAppsToShutdown() - Exception: ", e);
        }

        logger.debug("computeVirtualAppsToShutdown() - end");
    }
    
    /**
     * Adds master vApps to appropriate vApp-VM map.
     * vApps added will consist of a list of VMs from all child vApps
     * 
     * @param hostState
     *      - state of current host being processed
     */
    private void addMasterVAppsToAppVmMap(VMHostState hostState) {
        
        if (hostState.getMasterVAppMap().isEmpty()) {
            logger.debug("addMasterVAppsToAppVmMap() - no master vApps found");
            return;
        }
        
        // iterate the Map containing master vApp to child vApps map
        for (Map.Entry<String, List<String>> mapEntry : hostState.getMasterVAppMap().entrySet()) {
            
            String masterVAppName = mapEntry.getKey();
            List<String> childVAppList = mapEntry.getValue();
            
            logger.debug("addMasterVAppsToAppVmMap() - master vApp: {}", masterVAppName);
            
            List<String> allVmList = new ArrayList<>();
            
            // iterate the child vApp list
            for (String childVAppName : childVAppList) {
                
                // A child has an entry only if it had at least one VM, other than the vCenter
                // Server VM, on the current host.
                if (hostState.getVAppVMMap().containsKey(childVAppName)) {
                    // add all VMs from each child vApp to another list
                    logger.debug("addMasterVAppsToAppVmMap() - adding all child vApp: {} VMs to list", 
                            childVAppName);
                    allVmList.addAll(hostState.getVAppVMMap().get(childVAppName));
                }
            }
            
            // The master gets an entry only when its children contribute VMs. Its own root-level
            // VMs are then appended. For example, child A [vm1], child B [vm2] and master root
            // [vm3] give master -> [vm1, vm2, vm3].
            if (allVmList.size() > 0) {
                // add the child VM list to the master vApp key
                logger.debug("addMasterVAppsToAppVmMap() - adding master vApp: {} to map", 
                        masterVAppName);
                
                if (hostState.getVAppVMMap().containsKey(masterVAppName)) {
                    // if vApp contains VMs at root level, add to existing list
                    allVmList.addAll(hostState.getVAppVMMap().get(masterVAppName));
                }
                
                // Replaces any list stored earlier under the master's name, which is why the
                // root-level VMs are merged in first.
                hostState.getVAppVMMap().put(masterVAppName, allVmList);
            }
        }
    }
    
    /**
     * Checks whether a vApp is master or child
     * 
     * @param hostState
     *      - current host being processed
     * 
     * @param childConfigs
     *      - vApp children configuration
     * 
     * @param masterVApp
     *      - vApp to be verified as master or child
     * 
     * @return vAppHosts - new hosts set containing possible vApps to be shutdown
     */
    private Set<String> checkMasterVApp(VMHostState hostState, ResourceConfigSpec[] childConfigs, 
            VirtualApp masterVApp) {
        
        boolean isVsanUsedOnNonCriticalHost = false;

        Set<String> vAppHosts = new HashSet<>();
        
        for (ResourceConfigSpec childConfigSpec : childConfigs) {

            ManagedObjectReference childEntityMor = childConfigSpec.getEntity();

            // only child vApps are processed
            if (childEntityMor.getType().equals("VirtualApp")) {

                VirtualApp childVApp = new VirtualApp(hostState.getServiceInstance().getServerConnection(), 
                        childEntityMor);

                logger.debug("checkMasterVApp() - child vApp: {}", childVApp.getName());

                VirtualMachine[] vMachines;
                
                try {
                    vMachines = childVApp.getVMs();
                } catch (RemoteException e) {
                    // log, but continue to look for more VMs contained in vApps
                    logger.error("checkMasterVApp() - RemoteException: ", e);
                    // A child whose VMs cannot be read adds no hosts and is not linked to the
                    // master.
                    continue;
                }
                
                if (vMachines.length > 0) {

                    logger.debug("checkMasterVApp() - child vApp contains VMs");
                    
                    // Once one child is found using the vSAN datastore, the flag short-circuits
                    // this test, so later children are not scanned again.
                    if (hostState.isVsanNonCriticalHost()
                            && !isVsanUsedOnNonCriticalHost
                            && VsanUtils.isAnyVMInArrayUsingDatastore(vMachines,
                            hostState.getVsanDatastoreName())) {
                        
                        isVsanUsedOnNonCriticalHost = true;
                        
                        logger.debug("checkMasterVApp() - child vApp is using vSAN Datastore "
                                + "on a non-critical host");
                    }

                    // iterate and store the vApp-VM host info of each child vApp
                    vAppHosts.addAll(getVAppVMHosts(hostState, vMachines, childVApp.getName()));

                    // add the child into the master-child Map
                    addChildVAppToMasterVAppMap(hostState, masterVApp.getName(), childVApp.getName());

                } else {
                    logger.debug("checkMasterVApp() - child vApp contains no VMs");
                }
            }
        }
        
        // needed to clear if child vApps are not using vSAN on a non-critical host
        if (hostState.isVsanNonCriticalHost()
                && !isVsanUsedOnNonCriticalHost
                && vAppHosts.size() > 0) {
            
            logger.debug("checkMasterVApp() - non-critical host vApp children not using "
                    + "vSAN Datastore, clearing vAppHosts");
            
            vAppHosts.clear();
            
            // the master vApp may have been added to the map by addChildVAppToMasterVAppMap(), so remove it
            hostState.getMasterVAppMap().remove(masterVApp.getName());
        }
        
        return vAppHosts;
    }
    
    /**
     * Checks whether a virtual app should be shutdown
     * 
     * @param shutdownState
     *      - current state of the shutdown process
     * 
     * @param hostState
     *      - current host being processed
     * 
     * @param vAppHosts
     *      - hosts set of VMs contained in the specified vApp
     * 
     * @param isForceVAppShutdownEnabled
     *      - true if force vApp shutdown is enabled
     * 
     * @param virtualApp 
     *      - current vApp being processed
     */
    private void checkShutdownVApp(ShutdownState shutdownState, 
                                    VMHostState hostState,
                                    Set<String> vAppHosts,
                                    boolean isForceVAppShutdownEnabled,
                                    VirtualApp virtualApp) {
        
        // Starts true and becomes false as soon as one host without an active critical event is
        // seen. The caller only passes sets that contain the current host.
        boolean isAllVAppHostsUnhealthy = true;
        
        // vApp needs to be shutdown triggered on force Virtual app shutdown OR vSAN on non-critical host
        // OR if all hosts containing VMs are unhealthy
        if (isForceVAppShutdownEnabled
                || hostState.isVsanNonCriticalHost()) {
            
            if (hostState.isVsanNonCriticalHost()) {
                logger.debug("checkShutdownVApp() - shutting down vApp as its using "
                        + "the vSAN Datastore");
            }

            // update vAppShutdownSet for Force VApp Shutdown
            setVirtualAppsToBeShutdown(hostState, virtualApp);
            
        } else {
            
            for (String vAppHost : vAppHosts) {

                // A single healthy host among the vApp's VM hosts moves the vApp to the
                // healthy-host set instead of the shutdown set.
                if (!shutdownState.checkIfCriticalEventActive(vAppHost)) {
                    // if any host is healthy, set isAllVAppHostsUnhealthy to false
                    // all VM hosts must be unhealthy to shutdown vApp
                    isAllVAppHostsUnhealthy = false;
                }
            }
            
            if (isAllVAppHostsUnhealthy) {
                // update vAppShutdownSet as all VM host are unhealthy 
                setVirtualAppsToBeShutdown(hostState, virtualApp);
                
            } else {
                // update vAppShutdownSetOnHealthyHost as vApp contains VMs on a healthy host
                setvAppsWithVMsOnHealthyHost(hostState, virtualApp);

            }
        }
    }
    
    /**
     * Updates the vAppShutdownSet to include the given vApp
     * 
     * @param hostState
     *      - current host being processed
     * 
     * @param virtualApp
     *      - current vApp being processed
     */
    private void setVirtualAppsToBeShutdown(VMHostState hostState, VirtualApp virtualApp) {
        
        // The null check below guards only the log call, so a null vApp would still be added to
        // the set.
        if (!hostState.getVAppShutdownSet().contains(virtualApp)) {
            
            if (virtualApp != null) {
                logger.debug("setVirtualAppsToBeShutdown() - vApp: {}",
                        virtualApp.getName());
            }
            
            // add existing vApp to the set
            hostState.getVAppShutdownSet().add(virtualApp);
        }
    }
    
    /**
     * Updates the vAppShutdownSetOnHealthyHost to include the given vApp
     * 
     * @param hostState
     *      - current host being processed
     * 
     * @param virtualApp
     *      - current vApp being processed
     */
    private void setvAppsWithVMsOnHealthyHost(VMHostState hostState, VirtualApp virtualApp) {
        
        if (!hostState.getVAppShutdownSetOnHealthyHost().contains(virtualApp)) {
            
            if (virtualApp != null) {
                logger.debug("setvAppsWithVMsOnHealthyHost() - vApp: {}",
                        virtualApp.getName());
            }
            
            // add the vApp to avoid adding duplicate vApps
            hostState.getVAppShutdownSetOnHealthyHost().add(virtualApp);
        }
    }
    
    /**
     * Loops through VMs contained in the vApp.
     * Checks if vCenter is contained on the VM and gets each VM host
     * 
     * @param hostState
     *      - current host being processed
     * 
     * @param vmsArray
     *      - array of VMs to be processed
     * 
     * @param vAppName 
     *      - name of vApp being processed
     * 
     * @return hostsSet - a set of hosts containing the VMs of the vApp
     */
    private Set<String> getVAppVMHosts(VMHostState hostState, VirtualMachine[] vmsArray, String vAppName) {
        
        Set<String> hostsSet = new HashSet<>();
        
        // VMs of the vApp that run on the current host, excluding the vCenter Server VM
        List<String> vmList = new ArrayList<>();
        
        // iterate every VM in the vApp
        for (VirtualMachine virtualMachine : vmsArray) {
            
            logger.debug("getVAppVMHosts() - vApp VM: {}", virtualMachine.getName());

            // get the host of the VM
            HostSystem vmHostSystem = hostSystemUtils.getHostOfVirtualMachine(
                    virtualMachine, hostState.getServiceInstance());

            // A VM whose host cannot be found adds no host name and is not listed.
            if (vmHostSystem == null) {
                // skip VMs whose host is unknown
                continue;
            }
            
            logger.debug("getVAppVMHosts() - vApp VM Host: {}", vmHostSystem.getName());
            
            // Hosts of every VM are recorded, including other hosts, so that the health check can
            // see them. Only VMs on the current host go into vmList.
            hostsSet.add(vmHostSystem.getName());
            
            // The host name match ignores case. The vCenter Server VM is kept out of the list even
            // when it runs on this host.
            if (hostState.getHostSystemName().equalsIgnoreCase(vmHostSystem.getName())
                    && !this.hostSystemUtils.isVCenterServerInstalledOnVM(virtualMachine,
                            hostState.getServiceInstance())) {
                
                logger.debug("getVAppVMHosts() - adding VM");
                vmList.add(virtualMachine.getName());
            }
        }

        if (vmList.size() > 0) {
            logger.debug("getVAppVMHosts() - add vmList to map");
            // Keyed by vApp name. A later vApp with the same name replaces this list, and when
            // vmList is empty any existing entry is kept.
            hostState.getVAppVMMap().put(vAppName, vmList);
        } else {
            logger.debug("getVAppVMHosts() - vmList is empty");
        }
        
        return hostsSet;
    }
    
    /**
     * Associate the child vApp to the specified master vApp
     * 
     * @param hostState
     *      - current host being processed
     * 
     * @param masterVApp
     *      - name of master vApp
     * 
     * @param childVApp
     *      - name of child vApp
     */
    private void addChildVAppToMasterVAppMap(VMHostState hostState, String masterVApp, String childVApp) {
        
        // Appends to an existing list, so the same child linked twice appears twice.
        List<String> childVApps = hostState.getMasterVAppMap().get(masterVApp);
        
        if (childVApps == null) {
            childVApps = new ArrayList<>();
        }
        
        childVApps.add(childVApp);
        
        hostState.getMasterVAppMap().put(masterVApp, childVApps);
    }     
    
    /**
     * Connects to VCenter server instance to retrieves
     * about info APIType
     * 
     * @param hostState
     *      - current host being processed
     * 
     * @return apiType - the API type indicator of the system
     */
    public String getESXiAPITypeFromServiceInstance(VMHostState hostState) {
        
        String apiType = null;

        // With no vCenter connection the service instance is reset to null and null is returned,
        // so callers must check the result before using hostState.getServiceInstance.
        if (this.vmwareConnection.isvCenterServerConnectionSuccessful()) {
            // Use the service instance from VCENTER info
            hostState.setServiceInstance(this.vmwareConnection.getVCenterConnection());
            apiType = hostState.getServiceInstance().getAboutInfo().getApiType();
        } else {
            hostState.setServiceInstance(null);
        }

        return apiType;
    }
    
    // Setters
    
    /**
     * @param virtualLoggingUtils 
     *      - the virtualLoggingUtils to set
     */
    public void setVirtualLoggingUtils(@NonNull VirtualizationLoggingUtils virtualLoggingUtils) {
        // The setters share the Lombok null check and throw NullPointerException on a null
        // argument.
        this.virtualLoggingUtils = virtualLoggingUtils;
    }
    
    /**
     * @param virtualConfigUtils 
     *      - the virtualConfigUtils to set
     */
    public void setVirtualConfigUtils(@NonNull VirtualConfigurationManager virtualConfigUtils) {
        this.virtualConfigUtils = virtualConfigUtils;
    }
    
    /**
     * @param hostSystemUtils
     *      - the hostSystemUtils to set
     */
    public void setHostSystemUtils(@NonNull HostSystemUtils hostSystemUtils) {
        this.hostSystemUtils = hostSystemUtils;
    }

    /**
     * @param vmwareConnection
     *      - the vmwareConnection to set
     */
    public void setVmwareConnection(@NonNull VMWareConnection vmwareConnection) {
        this.vmwareConnection = vmwareConnection;
    }
}
