package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.meldevo.m11.components.webserver.model.Host;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.vmware.vim25.ClusterConfigInfoEx;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
@Setter
public class ClusterUtils {

    /**
     * A format string filled with a cluster identifier through String.format to build a
     * per-cluster configuration key.
     */
    public static final String VCLS_RETREAT_MODE_STRING = "config.vcls.clusters.%s.enabled";

    @NonNull
    private VirtualConfigurationManager virtualConfigurationManager;

    @NonNull
    private VMWareConnection vmwareConnection;

    @NonNull
    private HostSystemUtils hostSystemUtils;

    @NonNull
    private VirtualMachineUtils virtualMachineUtils;

    /**
     * This method is used for getting the cluster resource with a given name (clusterName) from
     * the vCenter Server.
     *
     * @param serviceInstance
     * @param clusterName
     * @return clusterResource
     */
    public ClusterComputeResource getCluster(ServiceInstance serviceInstance, String clusterName) {

        // Stays null when no cluster has that name or when the vCenter search fails, since the
        // RemoteException is only logged.
        ClusterComputeResource clusterResource = null;
        log.debug("getCluster() - start, searching for cluster {}", clusterName);

        try {

            Folder rootFolder = serviceInstance.getRootFolder();

            ManagedEntity[] dcManagedEntities =
                    new InventoryNavigator(rootFolder).searchManagedEntities("Datacenter");

            for (ManagedEntity dcEntity : dcManagedEntities) {
                if (dcEntity instanceof Datacenter) {

                    ManagedEntity[] cManagedEntities =
                            new InventoryNavigator(((Datacenter) dcEntity).getHostFolder())
                                    .searchManagedEntities("ClusterComputeResource");

                    for (ManagedEntity clusterEntity : cManagedEntities) {
                        if (clusterEntity instanceof ClusterComputeResource) {

                            log.debug("getCluster() - checking cluster: {}", clusterEntity.getName());

                            // The name match is exact and case sensitive, unlike findClusterName,
                            // which ignores case. The break only leaves the inner loop, so
                            // scanning goes on through later datacenters, and the last matching
                            // cluster wins.
                            if (clusterEntity.getName().equals(clusterName)) {
                                clusterResource = (ClusterComputeResource) clusterEntity;
                                log.info("getCluster() - found cluster: {}", clusterEntity.getName());
                                break;
                            }
                        }
                    }
                }
            }
        } catch (RemoteException re) {
            log.warn("getCluster() - RemoteException: {}", re.getLocalizedMessage());
        }
        log.debug("getCluster() - end");
        return clusterResource;
    }

    /**
     * This method is used for getting the cluster resource the HostSystem belongs to.
     *
     * @param host
     * @return result
     */
    public ClusterComputeResource getClusterEntity(HostSystem host) {

        ClusterComputeResource result = null;
        if (host != null) {
            ManagedEntity entity = null;
            try {
                entity = host.getParent();
            } catch (Exception e) {
                log.error("getClusterEntity() - unable to retrieve cluster entity, error: {}", e);
            }
            // A host in a standalone ComputeResource or in a folder has a non-cluster parent and
            // yields null here. Unlike getClusterForHost, no folders are walked past.
            if ((entity != null) && (entity instanceof ClusterComputeResource)) {
                result = (ClusterComputeResource) entity;
            }
        }
        return result;
    }

    /**
     * This method is used for getting the cluster resource the HostSystem belongs to.
     *
     * @param host
     * @return result
     */
    public ClusterComputeResource getClusterForHost(HostSystem host) {
        log.debug("getClusterForHost() - start");

        ClusterComputeResource result = null;

        if (host != null) {
            ManagedEntity parent = host.getParent();

            // Keep traversing up the tree's until find the cluster
            while (parent instanceof Folder ) {
                parent = parent.getParent();
            }

            if (parent instanceof ClusterComputeResource) {
                result = (ClusterComputeResource) parent;
                log.debug("getClusterForHost() - cluster found: {}", result.getName());
            }
        }

        log.debug("getClusterForHost() - end");
        return result;
    }

    /**
     * This method gets the host system list in the selected cluster
     *
     * @param clusterResource - cluster
     * @param hostSystemUtils - hostSysUtil
     * @return result
     */
    public Set<HostSystem> getClusterHostSystemList(ClusterComputeResource clusterResource,
                                                    HostSystemUtils hostSystemUtils) {

        Set<HostSystem> result = new HashSet<>();
        log.info("getClusterHostSystemList() - start");
        try {
            ManagedEntity[] hostEntities =
                    new InventoryNavigator(clusterResource).
                            searchManagedEntities("HostSystem");

            // Besides this null check, any failure, including a null clusterResource, is caught
            // below and leaves a partial or empty set instead of throwing.
            if (hostEntities != null) {

                for (ManagedEntity hostEntity : hostEntities) {
                    if (hostEntity instanceof HostSystem) {

                        HostSystem hostSystem = (HostSystem) hostEntity;
                        log.info("getClusterHostSystemList() - checking host: {}", hostSystem.getName());
                        // Hosts in maintenance mode are left out first. Hosts that are not powered
                        // on are then dropped without a log line, so only running hosts that are
                        // in service are returned.
                        if (!hostSystem.getRuntime().isInMaintenanceMode()) {
                            if (hostSystemUtils.checkIfHostIsPoweredOn(hostSystem)) {
                                result.add((HostSystem) hostEntity);
                            }
                        } else {
                            log.warn("getClusterHostSystemList() - not adding host: {}, in Maintenance Mode",
                                    hostSystem.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("getClusterHostSystemList() - Exception: ", e);
        }
        log.info("getClusterHostSystemList() - end");
        return result;
    }

    /**
     * This method is used for getting the failover level of an admission control enabled cluster
     *
     * @return result
     */
    public Integer getAdmissionControlFailoverLevel() {

        Integer result = null;
        log.debug("getAdmissionControlFailoverLevel() - start");
        ClusterComputeResource clusterComputeResource = findCluster();
        if (clusterComputeResource != null) {
            ClusterConfigInfoEx configInfoEx =
                    (ClusterConfigInfoEx) clusterComputeResource.getConfigurationEx();
            ClusterDasConfigInfo configInfo = configInfoEx.getDasConfig();
            // The failover level is only reported when admission control is on; otherwise the
            // method returns null, just as it does when no cluster is found.
            if (configInfo.getAdmissionControlEnabled()) {
                result = configInfo.getFailoverLevel();
                log.debug("getAdmissionControlFailoverLevel() - cluster: {}, failover level: {}",
                        clusterComputeResource.getName(), result);
            }
        }
        log.info("getAdmissionControlFailoverLevel() - end, result: {}", result);
        return result;
    }

    /**
     * This method is used for finding the ClusterName containing any of the PCNS protected hosts
     *
     * @return result
     */
    public ClusterComputeResource findCluster() {

        ClusterComputeResource result = null;
        log.debug("findCluster() - start");
        // get the service instance
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        if (serviceInstance == null) {
            log.warn("findCluster() - no vCenter server connection");
            return null;
        }
        // get the list of PCNS protected hosts
        List<String> pcnsProtectedHostsList =
                virtualConfigurationManager.getMappedHostsList();
        // Returning early when nothing is mapped avoids listing the whole inventory when no
        // cluster could match.
        if (pcnsProtectedHostsList == null
                || pcnsProtectedHostsList.isEmpty()) {
            log.warn("findCluster() - no PCNS protected hosts found");
            return null;
        }
        try {
            // get the rootFolder
            Folder rootFolder = serviceInstance.getRootFolder();

            // get the data centers present within the root folder
            ManagedEntity[] dcManagedEntities =
                    new InventoryNavigator(rootFolder).searchManagedEntities("Datacenter");

            for (ManagedEntity dcEntity : dcManagedEntities) {
                if (dcEntity instanceof Datacenter) {

                    // get the clusters within the data center
                    ManagedEntity[] cManagedEntities =
                            new InventoryNavigator(((Datacenter) dcEntity).getHostFolder())
                                    .searchManagedEntities("ClusterComputeResource");

                    for (ManagedEntity clusterEntity : cManagedEntities) {
                        if (clusterEntity instanceof ClusterComputeResource) {

                            // retrieve each cluster entity
                            ClusterComputeResource clusterComputeResource =
                                    (ClusterComputeResource) clusterEntity;

                            // get the host system of each cluster
                            HostSystem[] hostsInCluster = clusterComputeResource.getHosts();

                            // check if cluster has any of the PCNS protected hosts
                            for (HostSystem hostSys : hostsInCluster) {
                                // Host names must match the mapped names exactly, including case.
                                // The break only stops scanning this cluster's hosts, so a later
                                // cluster that also holds a protected host replaces the earlier
                                // result.
                                if (pcnsProtectedHostsList.contains(hostSys.getName())) {
                                    result = clusterComputeResource;
                                    log.info("findCluster() - found PCNS protected host in cluster");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (RemoteException re) {
            log.debug(re);
        }
        log.debug("findCluster() - end");
        return result;
    }

    /**
     * This method retrieves the hosts within a datacenter
     *
     * @param datacenter
     * @return result
     */
    public List<Host> getHostsWithinDatacenter(Datacenter datacenter) {

        List<Host> result = new ArrayList<>();
        log.debug("getHostsWithinDatacenter() - start");
        try {
            // Clusters are listed once per datacenter and reused for each host, so each lookup
            // scans the cluster list in memory instead of searching the inventory again.
            ManagedEntity[] clusterManagedEntities =
                    new InventoryNavigator((ManagedEntity) datacenter.getHostFolder())
                            .searchManagedEntities("ClusterComputeResource");

            ManagedEntity[] hostManagedEntities =
                    new InventoryNavigator(datacenter).searchManagedEntities("HostSystem");

            for (ManagedEntity hostEntity : hostManagedEntities) {
                if (hostEntity instanceof HostSystem) {
                    result.add(new Host(hostEntity.getName(), datacenter.getName(),
                            findClusterName(clusterManagedEntities, hostEntity.getName()), false));
                }
            }
        } catch (RemoteException e) {
            // On any failure the caller gets null rather than a partial list, unlike
            // getHostWithinDatacenter, which returns what was gathered so far.
            result = null;
            log.error("getHostsWithinDatacenter() - RemoteException: " + e);
        } catch (Exception e) {
            result = null;
            log.error("getHostsWithinDatacenter() - Exception: " + e);
        }
        log.debug("getHostsWithinDatacenter() - end");
        return result;
    }

    /**
     * This method is used for finding the ClusterName containing the host, given the host name
     *
     * @param clusterManagedEntities
     * @param hostName
     * @return clusterName
     */
    private String findClusterName(ManagedEntity[] clusterManagedEntities, String hostName) {

        log.debug("findClusterName() - start");
        for (ManagedEntity clusterEntity : clusterManagedEntities) {
            if (clusterEntity instanceof ClusterComputeResource) {
                ClusterComputeResource clusterComputeResource =
                        (ClusterComputeResource) clusterEntity;
                HostSystem[] hostsInCluster = clusterComputeResource.getHosts();
                for (HostSystem hostSys : hostsInCluster) {
                    // The match ignores case. A host not in any cluster yields a null cluster name
                    // on its Host entry.
                    if (hostSys.getName().equalsIgnoreCase(hostName)) {
                        log.debug("findClusterName() - found cluster: {}",clusterComputeResource.getName());
                        return clusterComputeResource.getName();
                    }
                }
            }
        }
        log.debug("findClusterName() - end");
        return null;
    }

    /**
     * This method retrieves the host for a given data center
     *
     * @param serviceInstance
     * @param datacenter
     * @return result
     */
    public List<String> getHostWithinDatacenter(ServiceInstance serviceInstance, Datacenter datacenter) {

        List<String> result = new ArrayList<>();
        log.debug("getHostWithinDatacenter() - start");
        try {
            ManagedEntity[] hostManagedEntities =
                    new InventoryNavigator((ManagedEntity) datacenter).searchManagedEntities("HostSystem");

            for (ManagedEntity hostEntity : hostManagedEntities) {
                if (hostEntity instanceof HostSystem) {
                    result.add(hostEntity.getName());
                }
            }
        } catch (RemoteException e) {
            log.error("getHostWithinDatacenter() - RemoteException: ", e);
        } catch (Exception e) {
            log.error("getHostWithinDatacenter() - Exception: ", e);
        }
        log.debug("getHostWithinDatacenter() - end");
        return result;
    }

    /**
     * This method is used for retrieving the cluster domain ID
     *
     * @param clusterResource
     * @return clusterID
     */
    public String getClusterDomainID(ClusterComputeResource clusterResource) {
        // Returns the managed object reference value, which is the identifier vCenter uses for
        // this cluster. A null cluster throws NullPointerException here.
        return clusterResource.getMOR().val;
    }

    /**
     * This method returns true if VCLS has already been detected on the cluster or a VCLS vm is
     * currently running in it
     *
     * @return result
     */
    public boolean hasVCLSBeenDetectedOnTheCluster() {
        boolean result = false;
        log.debug("hasVCLSBeenDetectedOnTheCluster() - start");
            // Once detection has been stored it sticks, so later calls skip the vCenter lookup
            // entirely.
            if (virtualConfigurationManager.hasVCLSBeenDetectedOnCluster()) {
                result = true;
            } else if ( isVCLSvMCurrentlyRunning()) {
                    result = true;
                    virtualConfigurationManager.setVCLSDetectedInCluster();
                }
        log.debug("hasVCLSBeenDetectedOnTheCluster() - end, result: {}", result);
        return result;
    }


    /**
     * Method to check if any VCLS vm is currently present in the cluster.
     *
     * @return VCLS vm presence status
     */
    public boolean isVCLSvMCurrentlyRunning() {
        log.debug("isVCLSvMCurrentlyRunning() - start");
        List<Host> hosts =  hostSystemUtils.getConfiguredHosts();
        if(hosts != null && !hosts.isEmpty()) {
            // Only one cluster is checked, namely the first configured host with a non-blank
            // cluster name. Hosts configured in other clusters are not examined.
            String cluster = getClusterFromHostsList(hosts);
            if (StringUtils.isBlank(cluster)) {
                log.debug("isVCLSvMCurrentlyRunning() - no host found having a cluster set");
                return false;
            }
            ServiceInstance serviceInstance =  vmwareConnection.getVCenterConnection();
            if( serviceInstance == null ) {
                log.debug("isVCLSvMCurrentlyRunning() - ServiceInstance is null");
                return false;
            }
            ClusterComputeResource clusterResource = getCluster(serviceInstance, cluster);
            if( clusterResource == null) {
                log.debug("isVCLSvMCurrentlyRunning() - cluster is null");
                return false;
            }
            HostSystem[] hostsInCluster = clusterResource.getHosts();
            for (HostSystem hostSys : hostsInCluster) {
                // Failures are handled per host, so one unreachable host does not stop the search
                // through the rest of the cluster.
                try {
                    VirtualMachine[] vmArr = hostSys.getVms();
                    for(VirtualMachine vm : vmArr) {
                        if(virtualMachineUtils.isVClsVm(vm)) {
                            log.debug("isVCLSvMCurrentlyRunning() - VCLS VM Found");
                            // Detection is stored only once, which avoids writing it again on each
                            // call. The flag is never cleared here.
                            if(!virtualConfigurationManager.hasVCLSBeenDetectedOnCluster()) {
                                log.debug("isVCLSvMCurrentlyRunning() - setting VCLS detected");
                                virtualConfigurationManager.setVCLSDetectedInCluster();
                            }
                            return true;
                        }
                    }
                } catch (InvalidProperty invEx) {
                    log.debug("isVCLSvMCurrentlyRunning() - InvalidProperty Exception", invEx);
                } catch (RuntimeFault rtEx) {
                    log.debug("isVCLSvMCurrentlyRunning() - RuntimeFault Exception", rtEx);
                } catch (RemoteException reEx) {
                    log.debug("isVCLSvMCurrentlyRunning() - RemoteException Exception", reEx);
                }
            }
        } else {
            log.debug("isVCLSvMCurrentlyRunning() - Host List is null or empty: {}", hosts);
            return false;
        }
        log.debug("isVCLSvMCurrentlyRunning() - end no VCLS VM Found");
        return false;
    }

    /**
     * Method to read through host list and get first non-null/non-empty cluster name
     *
     * @param hostsList hosts list fetched from PCNS storage
     * @return cluster name
     */
    private String getClusterFromHostsList(@NonNull final List<Host> hostsList) {
        log.debug("getClusterFromHostsList() - start");
        // findAny on a sequential stream usually gives the first match, but it is not guaranteed
        // to, so with several clusters in the list the chosen one is not fixed by contract.
        final Host host = hostsList.stream()
                                   .filter( host2 -> StringUtils.isNotBlank( host2.getCluster() ) )
                                   .findAny()
                                   .orElse( null );
        if( host == null ) {
            log.debug("getClusterFromHostsList() - no host found having a cluster set");
            return null;
        }
        log.debug("getClusterFromHostsList() - end, returning {}", host.getCluster() );
        return host.getCluster();
    }

    /**
     * Gets the {@link Datacenter} that is the specified {@link ManagedEntity} or a parent of it
     *
     * @param entity
     * @return
     */
    public Optional<Datacenter> getDatacenter(@NonNull final ManagedEntity entity) {

        log.debug("getDatacenter() - Entity: {}", entity.getName());

        ManagedEntity parent = entity;

        // The entity itself is checked first, so a Datacenter passed in is returned as its own
        // result. If no Datacenter is above it, parent ends as null and the Optional is empty.
        while (parent != null && !(parent instanceof Datacenter)) {
            log.trace("getDatacenter() - Processing entity: {}", parent);
            parent = parent.getParent();
        }

        final Optional<Datacenter> result = Optional.ofNullable((Datacenter) parent);

        log.debug(
                "getDatacenter() - Found DataCenter for entity: {}: {}", entity, result.isPresent());

        return result;
    }

    /**
     * Attempt to find cluster for VirtualApp.
     * In VMware this involves traversing the parent heirarchy of the VirtualApp till the cluster
     * parent is found or undefined is reached. If the cluster parent is found then it will be
     * returned.
     *
     * @param vapp
     * @return
     */
    public Optional<ClusterComputeResource> getClusterForVirtualApp(@NonNull final VirtualApp vapp) {

        log.debug("getClusterForVirtualApp() - Seeking cluster for VApp: {}", vapp.getName());

        Optional<ClusterComputeResource> result = Optional.ofNullable(null);

        // An exception may be thrown here
        try {
            // The walk starts from the owner rather than the parent, so a vApp nested inside
            // another vApp still reaches the cluster that owns it. Only RemoteException is caught,
            // and in that case the result stays empty.
            ManagedEntity parent = vapp.getOwner();
            // Keep traversing up the tree's until find the cluster
            while (parent != null && !(parent instanceof ClusterComputeResource)) {
                log.trace("getClusterForVirtualApp() - Processing entity: {}", parent);
                parent = parent.getParent();
            }

            result = Optional.ofNullable((ClusterComputeResource) parent);
            log.debug(
                    "getClusterForVirtualApp() - Found cluster for vapp: {}, {}",
                    vapp,
                    result.isPresent());
        } catch (RemoteException e) {
            log.debug("getClusterForVirtualApp() - Failed to find cluster for vapp: {}", vapp, e);
        }

        return result;
    }

    /**
     * Attempt to find the {@link ComputeResource} (or nearest parent) for the specified {@link
     * ManagedEntity}.
     *
     * @param entity
     * @return
     */
    public Optional<ComputeResource> getComputeResource(@NonNull final ManagedEntity entity) {

        log.debug(
                "getComputeResource() - Seeking ComputeResource for ManagedEntity: {}", entity);

        ManagedEntity parent = entity;

        // A ComputeResource includes clusters, since ClusterComputeResource extends it, so the
        // nearest one is returned, whether it is a cluster or a standalone host's resource.
        while (parent != null && !(parent instanceof ComputeResource)) {
            log.trace("getComputeResource() - Processing entity: {}", parent);
            parent = parent.getParent();
        }

        final Optional<ComputeResource> result = Optional.ofNullable((ComputeResource) parent);

        log.debug(
                "getComputeResource() - Found ComputeResource for entity: {}: {}",
                entity,
                result.isPresent());

        return result;
    }

    /**
     * Determines if the given <code>child</code> or one of its parents is in the specified set.
     * Traverses each parent until one in the set is found or the root of the tree is reached.
     *
     * @param child   {@link ManagedEntity}
     * @param parents {@link Set}
     * @return boolean
     */
    public boolean hasParent(@NonNull ManagedEntity child, @NonNull final Set<? extends ManagedEntity> parents) {

        log.debug(
                "hasParent() - Checking if child: {}, has a parent in the set: {}", child, parents);

        ManagedEntity current = child;
        while (current != null) {
            log.trace("hasParent() - Processing entity: {}", current);
            for (ManagedEntity parent : parents) {
                // Entities are matched by managed object reference, not by object identity,
                // because the same inventory item can be wrapped by different Java objects. The
                // child itself is also tested before its parents, so an entity that is itself in
                // the set counts as having a parent there.
                if (parent.getMOR().equals(current.getMOR())) {
                    log.debug("hasParent() - Found parent for child: {}", child);
                    return true;
                }
            }
            // The walk ends once getParent() returns null at the top of the inventory. An empty
            // set therefore walks the whole chain and returns false.
            current = current.getParent();
        }

        log.debug("hasParent() - A parent for child: {} was not found.", child);
        return false;
    }
}
