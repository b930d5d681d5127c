/*
 * Classifies ESXi hosts as standard, vSAN or vSAN witness through a vCenter or ESXi
 * ServiceInstance, and adds or strips the "_vsan" and "_vsan_witness" suffix tags on hostnames
 * held in lists, sets and mapped-host maps. Tags are added by the checkVsanConfiguration methods
 * from a live lookup. They are stripped by the removeVsanTags methods. They are read back from
 * configuration by getWitnessHost, isHostConfiguredAsVsanHost and getProtectedVsanGroupMap.
 * Separate paths open direct connections to individual vSAN hosts to toggle
 * IgnoreClusterMemberListUpdates or to run the reboot helper prepare and recover commands. All
 * collaborators are instance fields that must be supplied through the full constructor or the
 * setters before any instance method is called.
 */
package com.meldevo.m11.components.shutdowner.vmware.vsan;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.webserver.model.Host;
import com.meldevo.m11.components.webserver.model.MappedHost;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.ClusterUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareESXiHostType;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.vsan.VsanHostConnection;
import com.meldevo.pcns.vsan.VsanHostConnectionManager;
import com.meldevo.pcns.vsan.VsanHostDetails;
import com.vmware.vim25.VsanHostHealthState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state of its own beyond the injected collaborators, so one instance can serve every
 * caller once they are set. The static helpers work on hostname strings alone and need no
 * injection.
 */
public class VsanUtils {
    private static Logger logger = LogManager.getLogger(VsanUtils.class);
    /**
     * Resolves hostnames to HostSystem objects and answers cluster-membership and health questions
     * for the classification and health checks below.
     */
    @Setter
    @NonNull
    private HostSystemUtils hostSystemUtils;
    /**
     * Supplies the ESXi mode flags, the vCenter credentials reused for direct vSAN host
     * connections, host-list parsing and the cluster duration settings.
     */
    @Setter
    @NonNull
    private VirtualConfigurationManager virtualConfigurationManager;
    /**
     * Used only by getVsanClusterHealth to locate the cluster.
     */
    @Setter
    @NonNull
    private ClusterUtils clusterUtils;
    /**
     * Decides between advanced (per UPS group) and basic configuration. It also reads the UPS
     * setups and the vSAN host list used in advanced mode.
     */
    @Setter
    @NonNull
    private AdvancedSetupHelper advancedSetupHelper;
    /**
     * Read directly for raw "hostlist" values, both per advanced group in getWitnessHost and from
     * "HostConfigSettings" in isHostConfiguredAsVsanHost.
     */
    @Setter
    @NonNull
    private ConfigurationManager config;
    /**
     * Source of the vCenter connection and, for unmanaged hosts, the direct ESXi connection. A
     * null connection makes most checks return their negative default.
     */
    @Setter
    @NonNull
    private VMWareConnection vmwareConnection;
    /**
     * Creates the per-host connections that run the IgnoreClusterMemberListUpdates and reboot
     * helper commands.
     */
    @Setter
    @NonNull
    private VsanHostConnectionManager vsanHostConnectionManager;
    /**
     * Target of the four vSAN cluster event-logging delegates near the end of the class.
     */
    @Setter
    @NonNull
    private VirtualizationLoggingUtils virtualizationLoggingUtils;

    public VsanUtils() {
    }

    /**
     * Lombok inserts null checks for the first six arguments only. The connection manager and
     * logging utilities are stored unchecked, yet the direct host commands and the fail-event
     * logging dereference them.
     */
    public VsanUtils(@NonNull HostSystemUtils hostUtils,
            @NonNull VirtualConfigurationManager virtualConfigManager,
            @NonNull ClusterUtils clusterUtils,
            @NonNull AdvancedSetupHelper advancedSetupHelper,
            @NonNull ConfigurationManager config,
            @NonNull VMWareConnection vmwareConnection,
            VsanHostConnectionManager vsanHostConnectionManager,
            VirtualizationLoggingUtils virtualizationLoggingUtils) {
        super();
        this.hostSystemUtils = hostUtils;
        this.virtualConfigurationManager = virtualConfigManager;
        this.clusterUtils = clusterUtils;
        this.advancedSetupHelper = advancedSetupHelper;
        this.config = config;
        this.vmwareConnection = vmwareConnection;
        this.vsanHostConnectionManager = vsanHostConnectionManager;
        this.virtualizationLoggingUtils = virtualizationLoggingUtils;
    }

    /**
     * Lenient twin of checkHostType(ServiceInstance, String): a null instance or a blank hostname
     * yields STANDARD instead of an exception. This lets isAnyHostPartOfVsanCluster and
     * checkVsanHosts pass a connection that may be null.
     */
    public VMWareESXiHostType isHostPartOfVsanCluster(ServiceInstance serviceInstance, String hostname) {
        if (serviceInstance == null) {
            logger.debug("isHostPartOfVsanCluster() - serviceInstance is null");
            return VMWareESXiHostType.STANDARD;
        }
        if (StringUtils.isBlank(hostname)) {
            logger.debug("isHostPartOfVsanCluster() - hostname is null or empty");
            return VMWareESXiHostType.STANDARD;
        }
        HostSystem host = hostSystemUtils.getHostUsingIPOrDNSName(serviceInstance, hostname);
        return checkHostType(host);
    }

    /**
     * Returns null when no cluster is found, and unknown when the remote status query fails.
     * Otherwise the health string reported by the host's vSAN system is mapped onto the enum by
     * constant name through valueOf.
     */
    public VsanHostHealthState getVsanClusterHealth() {
        ClusterComputeResource ccr;
        VsanHostHealthState clusterHealth = VsanHostHealthState.unknown;
        ccr = clusterUtils.findCluster();
        if (ccr == null) {
            return null;
        } else {
            // Only the first host of the cluster is asked, and its status stands for the whole
            // cluster.
            HostSystem clusterHost = ccr.getHosts()[0];
            try {
                clusterHealth = VsanHostHealthState.valueOf(clusterHost.getHostVsanSystem().queryHostStatus().getHealth());
            } catch (RemoteException e) {
                logger.error(e);
            }
            return clusterHealth;
        }
    }

    /**
     * Check host type using hostname
     *
     * @param serviceInstance to obtain handle to host and perform check
     * @param hostname of host
     * @return VMWareESXiHostType (STANDARD, VSAN, VSAN_WITNESS)
     */
    public VMWareESXiHostType checkHostType(ServiceInstance serviceInstance, String hostname) {
        // Strict variant: callers must pass a live connection and a non-blank hostname. The
        // checkVsanConfiguration methods only call it after confirming the connection is non-null.
        if (serviceInstance == null) {
            throw new IllegalArgumentException("ServiceInstance can't be null.");
        }

        if (StringUtils.isBlank(hostname)) {
            throw new IllegalArgumentException("Hostname can't be null or empty.");
        }

        // A failed lookup can leave host null. The HostSystem overload then reports STANDARD
        // through the null guard in isHostVsanEnabled.
        HostSystem host = hostSystemUtils.getHostUsingIPOrDNSName(serviceInstance, hostname);
        return checkHostType(host);
    }

    /**
     * Check host type using HostSystem
     *
     * @param host to perform check on
     * @return VMWareESXiHostType (STANDARD, VSAN, VSAN_WITNESS)
     */
    public VMWareESXiHostType checkHostType(HostSystem host) {
        // STANDARD is kept when vSAN is off, when the host is null, and when any exception occurs.
        // Errors are only logged, so callers cannot tell a failed lookup from a standard host.
        VMWareESXiHostType hostType = VMWareESXiHostType.STANDARD;

        try {
            // if host is part of vSAN cluster, determine if we have a vSAN host or a vSAN witness
            if (isHostVsanEnabled(host)) {
                // The split rests solely on cluster membership: vSAN enabled and in a cluster
                // gives VSAN, while vSAN enabled outside any cluster gives VSAN_WITNESS.
                if (!hostSystemUtils.isHostPartOfCluster(host)) {
                    hostType = VMWareESXiHostType.VSAN_WITNESS;
                } else {
                    hostType = VMWareESXiHostType.VSAN;
                }
                logger.debug("checkHostType() - vSan Host: {}", hostType);
            }

        } catch (RemoteException e) {
            logger.error("checkHostType() - RemoteException: ", e);
        } catch (Exception e) {
            logger.error("checkHostType() - Exception: ", e);
        }
        logger.trace("checkHostType() - result: {}", hostType);
        return hostType;
    }

    /**
     * Check if host is vSAN enabled
     *
     * @param host to check if vSAN is enabled
     * @return true if vSAN enabled, false if not
     * @throws RemoteException and exception is thrown, calling method must
     * handle it accordingly
     */
    private static boolean isHostVsanEnabled(HostSystem host) throws RemoteException {
        // Defaults to false so that a null host or an unreadable vSAN configuration counts as not
        // vSAN-enabled.
        boolean isVsan = false;

        if (host == null) {
            logger.info("isHostVsanEnabled() - hostSystem is null");
            return isVsan;
        }
        logger.trace("isHostVsanEnabled() - start, host: {}", host.getName());
        try {
            // Each link of the chain is checked before the next is read. Any NullPointerException
            // raised while reading these properties is still caught below and leaves the result
            // false.
            if (host.getHostVsanSystem() != null
                    && host.getHostVsanSystem().getConfig() != null
                    && host.getHostVsanSystem().getConfig().getEnabled()) {
                isVsan = true;
                logger.info("isHostVsanEnabled() - vSan is enabled on {}", host.getName());

            }
        } catch (NullPointerException npe) {
            logger.warn("isHostVsanEnabled() - unable to determine if host is vSAN enabled, probably a powered off Witness Host");
        }

        logger.trace("isHostVsanEnabled() - result: {}", isVsan);
        return isVsan;
    }

    /**
     * From the mapped hosts, remove vSan tags and update member hostIpAddress
     * Return new map with updated key (hostname). Hosts without vSan tags will
     * remain the same
     *
     * @param mappedHosts mapped host to remove tags from
     * @return mapped host without vSan tags
     */
    public Map<String, MappedHost> removeVsanTagsFromMappedHosts(Map<String, MappedHost> mappedHosts) {
        // Tags are only meaningful for ESXi configurations, so any other setup gets its input back
        // untouched, including a null map.
        if (!virtualConfigurationManager.isESXi()) {
            return mappedHosts;
        }

        if (mappedHosts == null) {
            return null;
        }
        // Renamed entries are parked here because keys cannot be changed while the key set is
        // being iterated. They are merged back after the loop.
        Map<String, MappedHost> modifiedMappedHosts = new HashMap<>();
        Set<String> mappedHostKeySet = mappedHosts.keySet();
        Iterator<String> it = mappedHostKeySet.iterator();
        while (it.hasNext()) {
            String hostname = it.next();
            if (isHostnameWithVsanTags(hostname)) {
                MappedHost mappedHost = mappedHosts.get(hostname);
                // Removing through the key-set iterator deletes the entry from the caller's map
                // itself. The input map is modified in place and returned, not copied.
                it.remove();
                hostname = removeVsanTagsFromHostname(hostname);
                // The stripped name also becomes the host's IP address field. For example, key
                // "esx01_vsan" becomes key "esx01" with hostIPAddress "esx01".
                mappedHost.setHostIPAddress(hostname);
                modifiedMappedHosts.put(hostname, mappedHost);

            }
        }

        // Merging after iteration avoids concurrent modification. If a stripped name equals an
        // existing untagged key, putAll replaces that entry with the formerly tagged host.
        if (!modifiedMappedHosts.isEmpty()) {
            mappedHosts.putAll(modifiedMappedHosts);
        }
        logger.debug("removeVsanTagsFromMappedHosts() - result: {}", mappedHosts);
        return mappedHosts;
    }

    /**
     * From the hostlist, remove vSan tags and return the result. Hostlist
     * without vSan tags will remain the same
     *
     * @param targetHosts hostlist to remove tags from
     * @return hostlist without vSan tags
     */
    public List<String> removeVsanTagsFromHostlist(List<String> targetHosts) {
        if (!virtualConfigurationManager.isESXi()) {
            return targetHosts;
        }

        // Null is only reached for ESXi setups; the non-ESXi branch above already returned the
        // argument as is.
        if (targetHosts == null) {
            return null;
        }
        // Entries are replaced in place with set(i), so the list must support set. For example,
        // ["a_vsan", "b_vsan_witness", "c"] becomes ["a", "b", "c"].
        for (int i = 0; i < targetHosts.size(); i++) {
            String hostname = targetHosts.get(i);
            if (isHostnameWithVsanTags(hostname)) {
                targetHosts.set(i, removeVsanTagsFromHostname(hostname));
            }
        }
        logger.trace("removeVsanTagsFromHostlist() - result: {}", targetHosts);
        return targetHosts;
    }

    public static String removeVsanTagsFromHostname(String hostname) {
        // Null-safe, unlike the tag predicates it calls.
        if (hostname == null) {
            return null;
        }
        // The two suffixes are mutually exclusive, since a name ending in "_vsan_witness" never
        // ends in "_vsan", so the order of these checks does not matter.
        if (isHostnameWithVsanTag(hostname)) {
            hostname = removeVsanTagFromHostname(hostname);
            logger.debug("removeVsanTagsFromHostname() - removed {} from hostname: {}", "_vsan", hostname);
        } else if (isHostnameWithVsanWitnessTag(hostname)) {
            hostname = removeVsanWitnessTagFromHostname(hostname);
            logger.debug("removeVsanTagsFromHostname() - removed {} from hostname: {}", "_vsan", hostname);
        }
        return hostname;
    }

    /**
     * Requires a non-null hostname. The suffix match is case-sensitive, so "esx01_VSAN" is not
     * recognised as tagged.
     */
    public static boolean isHostnameWithVsanTags(String hostname) {
        return hostname.endsWith("_vsan") || hostname.endsWith("_vsan_witness");
    }

    /**
     * True only for the plain vSAN tag; witness-tagged names end in "_witness" and fail this test.
     */
    public static boolean isHostnameWithVsanTag(String hostname) {
        return hostname.endsWith("_vsan");
    }

    public static boolean isHostnameWithVsanWitnessTag(String hostname) {
        return hostname.endsWith("_vsan_witness");
    }

    /**
     * Appends unconditionally, so calling it on an already tagged name stacks a second tag.
     */
    public static String addVsanTagToHostname(String hostname) {
        return hostname + "_vsan";
    }

    public static String addVsanWitnessTagToHostname(String hostname) {
        return hostname + "_vsan_witness";
    }

    /**
     * Precondition: the name already ends in "_vsan". The last five characters are cut blindly, so
     * "esx01_vsan" (10 chars) becomes "esx01".
     */
    public static String removeVsanTagFromHostname(String hostname) {
        return hostname.substring(0, hostname.length() - "_vsan".length());
    }

    /**
     * Precondition: the name ends in "_vsan_witness". Thirteen characters are cut, so
     * "wit_vsan_witness" (16 chars) becomes "wit".
     */
    public static String removeVsanWitnessTagFromHostname(String hostname) {
        return hostname.substring(0, hostname.length() - "_vsan_witness".length());
    }

    /**
     * Treats the set as an ESX result, so tags are always stripped.
     */
    public LinkedHashSet<String> removeVsanTagsFromSet(LinkedHashSet<String> hosts) {
        // Defaults to an ESX result
        return removeVsanTagsFromSet(hosts, true);
    }

    /**
     * For ESX results a new LinkedHashSet is built in the original order. Names that collide after
     * stripping collapse into one, so {"a_vsan", "a"} becomes {"a"}. Non-ESX input is returned as
     * the same instance.
     */
    public LinkedHashSet<String> removeVsanTagsFromSet(LinkedHashSet<String> hosts, boolean esxResult) {
        if (hosts == null) {
            return null;
        }

        logger.debug("removeVsanTagsFromSet() - start, hosts: {}", hosts);
        if (!esxResult) {
            logger.debug("removeVsanTagsFromSet(): Non ESX result set {}", hosts);
            return hosts;
        }

        LinkedHashSet<String> modifiedHostsSet = hosts.stream()
                .map(hostName -> {
                    if (isHostnameWithVsanTags(hostName)) {
                        hostName = removeVsanTagsFromHostname(hostName);
                    }
                    return hostName;
                })
                .collect(Collectors.toCollection(LinkedHashSet::new));

        logger.debug("removeVsanTagsFromSet(): ESX result set {}", modifiedHostsSet);
        return modifiedHostsSet;
    }

    /**
     * Tags the caller's list in place according to the live host type; witness tag for witnesses,
     * vSAN tag for cluster members, nothing for standard hosts. Without a vCenter connection the
     * list comes back unchanged. The list must be non-null, and each entry non-blank, or
     * checkHostType throws.
     */
    public List<String> checkVsanConfigurationOfTargetHosts(List<String> targetHosts) {
        logger.info("checkVsanConfigurationOfTargetHosts() - start");
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        if (serviceInstance != null) {
            for (int i = 0; i < targetHosts.size(); i++) {
                String hostname = targetHosts.get(i);
                VMWareESXiHostType hostType = checkHostType(serviceInstance, hostname);
                if (hostType != VMWareESXiHostType.STANDARD) {
                    if (hostType == VMWareESXiHostType.VSAN) {
                        targetHosts.set(i, addVsanTagToHostname(hostname));
                        logger.info("checkVsanConfigurationOfTargetHosts() - added vSAN tag to host: {}", hostname);

                    } else if (hostType == VMWareESXiHostType.VSAN_WITNESS) {
                        targetHosts.set(i, addVsanWitnessTagToHostname(hostname));
                        logger.info("checkVsanConfigurationOfTargetHosts() - added vSAN Witness tag to host: {}", hostname);
                    }
                }
            }
        }
        logger.info("checkVsanConfigurationOfTargetHosts() - end, result: {}", targetHosts);
        return targetHosts;
    }

    /**
     * Unlike the list variant, keys stay untagged and the host type is recorded on each MappedHost
     * instead. The map is modified and returned as the same instance.
     */
    public LinkedHashMap<String, MappedHost> checkVsanConfigurationOfMappedHosts(LinkedHashMap<String, MappedHost> mappedHosts) {
        logger.info("checkVsanConfigurationOfMappedHosts() - start");
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        if (serviceInstance != null) {
            Set<String> hostnames = mappedHosts.keySet();
            for (String hostname : hostnames) {
                VMWareESXiHostType hostType = checkHostType(serviceInstance, hostname);
                if (hostType == VMWareESXiHostType.STANDARD) {
                    continue;
                }
                MappedHost mappedHost = mappedHosts.get(hostname);
                if (hostType == VMWareESXiHostType.VSAN) {
                    mappedHost.setVsanHost();
                    logger.info("checkVsanConfigurationOfMappedHosts() - setting host: {} to vSAN", hostname);

                } else if (hostType == VMWareESXiHostType.VSAN_WITNESS) {
                    mappedHost.setVsanWitnessHost();
                    logger.info("checkVsanConfigurationOfMappedHosts() - setting host: {} to vSAN Witness", hostname);
                }
                // The key already exists, so this put only replaces a value and does not disturb
                // the key-set iteration.
                mappedHosts.put(hostname, mappedHost);
            }

        }
        logger.info("checkVsanConfigurationOfMappedHosts() - end, result: {}", mappedHosts);
        return mappedHosts;
    }

    public boolean isAnyMappedHostPartOfVsanCluster(Map<String, MappedHost> mappedHosts) {
        // Empty and null maps count as having no vSAN host.
        if (mappedHosts == null || mappedHosts.size() <= 0) {
            return false;
        }
        boolean isVsan = false;
        Set<String> mappedHostKeySet = mappedHosts.keySet();
        for (String hostname : mappedHostKeySet) {
            MappedHost mappedHost = mappedHosts.get(hostname);
            // Relies on the flag set earlier, for example by checkVsanConfigurationOfMappedHosts.
            // No remote lookup happens here.
            if (mappedHost.isVsanHost()) {
                logger.info("isAnyMappedHostPartOfVsanCluster() - found vSAN enabled host: {}", hostname);
                isVsan = true;
                break;
            }
        }
        logger.info("isAnyMappedHostPartOfVsanCluster() - end, result: {}", isVsan);

        return isVsan;
    }

    /**
     * Purely textual and accepts either tag, so a list holding only a witness-tagged name returns
     * true. isAnyHostPartOfVsanCluster, by contrast, counts only live VSAN hosts.
     */
    public boolean isAnyTargetHostPartOfVsanCluster(List<String> targetHosts) {
        if (targetHosts == null || targetHosts.isEmpty()) {
            return false;
        }
        boolean hasVsanTag = false;

        for (String hostname : targetHosts) {
            if (isHostnameWithVsanTags(hostname)) {
                logger.info("isAnyTargetHostPartOfVsanCluster() - found vSAN enabled host: {}", hostname);
                hasVsanTag = true;
                break;
            }
        }

        logger.info("isAnyTargetHostPartOfVsanCluster() - end, result: {}", hasVsanTag);

        return hasVsanTag;
    }

    /**
     * Check if a host is part of vSAN cluster
     *
     * @return true if host is part of vSAN cluster, false if not
     */
    public boolean isVsanCluster() {
        boolean isVsanCluster = false;
        logger.trace("isVsanCluster() - start");
        // Only managed ESXi setups can report a vSAN cluster; every other mode returns false
        // without further checks.
        if (virtualConfigurationManager.isManagedESXi()) {
            // When Host objects are configured, their IP addresses are checked live against
            // vCenter. Otherwise the answer comes from the tags in the configured host lists.
            List<Host> configuredHosts = hostSystemUtils.getConfiguredHosts();
            if (configuredHosts != null) {
                List<String> configuredIPAddresses = new ArrayList<>();
                for (Host host : configuredHosts) {
                    configuredIPAddresses.add(host.getIPAddress());
                }
                isVsanCluster = isAnyHostPartOfVsanCluster(configuredIPAddresses);

            } else {
                if (!advancedSetupHelper.isAdvancedShutdownMode()) {
                    // Basic mode: true if any entry of the "HostConfigSettings" host list carries
                    // either tag.
                    List<String> targetHostsWithDuplicates = virtualConfigurationManager.parseHostListParameter("HostConfigSettings");
                    isVsanCluster = targetHostsWithDuplicates
                            .stream()
                            .anyMatch(hostname -> isHostnameWithVsanTags(hostname));
                } else {
                    // Advanced mode: true if any host of any UPS setup carries either tag. The
                    // intermediate list only regroups the per-setup host lists before the match.
                    isVsanCluster = advancedSetupHelper.readUPSSetupsFromConfig()
                            .stream()
                            .map(setup -> setup.getHosts())
                            .collect(Collectors.toList())
                            .stream()
                            .anyMatch(hostnames -> hostnames.stream().anyMatch(hostname -> isHostnameWithVsanTags(hostname)));

                }
            }
        }
        logger.trace("isVsanCluster() - end, result: {}", isVsanCluster);
        return isVsanCluster;

    }

    /**
     * Check if any host from list of hosts is part of vSAN cluster
     *
     * @param hosts to check if vSAN host exists
     * @return true if any of the hosts is part of vSAN cluster, false if not
     */
    public boolean isAnyHostPartOfVsanCluster(Collection<String> hosts) {
        boolean isVsanCluster = false;
        // A null connection skips the loop and yields false without any host being examined.
        ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
        if (serviceInstance != null) {
            for (String hostname : hosts) {
                // Only VSAN counts; a witness alone does not make a cluster here. The loop stops
                // at the first match.
                if (isHostPartOfVsanCluster(serviceInstance, hostname) == VMWareESXiHostType.VSAN) {
                    isVsanCluster = true;
                    logger.info("isAnyHostPartOfVsanCluster() - Cluster Host Found:{}", hostname);
                    break;
                }
            }
        }
        logger.trace("isAnyHostPartOfVsanCluster() - end, result: {}", isVsanCluster);
        return isVsanCluster;
    }

    /**
     * Builds a map keyed by untagged hostname, with each VsanHost created under group 0. Tagged
     * names are trusted as written without a remote query. Untagged names are classified live, and
     * standard hosts are left out. For example, {"a_vsan", "w_vsan_witness", "b"} yields a (not
     * witness) and w (witness), plus b only if vCenter reports it as vSAN.
     */
    public Map<String, VsanHost> checkVsanHosts(Set<String> hostnames) {
        Map<String, VsanHost> vsanHosts = new HashMap<>();
        logger.debug("checkVsanHosts() - start");
        VsanHost vsanHost;
        for (String hostname : hostnames) {
            if (isHostnameWithVsanTag(hostname)) {
                String untaggedHostname = removeVsanTagFromHostname(hostname);
                logger.debug("checkVsanHosts() - added vSAN host: {}", hostname);
                vsanHost = new VsanHost(untaggedHostname, false, 0);
                vsanHosts.put(untaggedHostname, vsanHost);
            } else if (isHostnameWithVsanWitnessTag(hostname)) {
                String untaggedHostname = removeVsanWitnessTagFromHostname(hostname);
                logger.debug("checkVsanHosts() - added vSAN Witness host: {}", hostname);
                vsanHost = new VsanHost(untaggedHostname, true, 0);
                vsanHosts.put(untaggedHostname, vsanHost);
            } else {
                // A fresh vCenter connection is requested for each untagged name. A null
                // connection makes the lookup return STANDARD, which drops the host.
                VMWareESXiHostType vmWareESXiHostType = isHostPartOfVsanCluster(vmwareConnection.getVCenterConnection(), hostname);
                if (vmWareESXiHostType == VMWareESXiHostType.VSAN) {
                    logger.warn("checkVsanHosts() - vSAN host: {} found without a vSAN tag", hostname);
                    vsanHost = new VsanHost(hostname, false, 0);
                    vsanHosts.put(hostname, vsanHost);
                } else if (vmWareESXiHostType == VMWareESXiHostType.VSAN_WITNESS) {
                    logger.warn("checkVsanHosts() - vSAN host: {} found without a vSAN Witness tag", hostname);
                    vsanHost = new VsanHost(hostname, true, 0);
                    vsanHosts.put(hostname, vsanHost);
                }
            }
        }
        logger.debug("checkVsanHosts() - end");
        return vsanHosts;
    }

    public static boolean isVmUsingDatastore(VirtualMachine vm, String datastoreName) {
        boolean isUsingDatastore = false;
        // A null VM or a blank datastore name is answered false before any remote call.
        if (vm == null || StringUtils.isBlank(datastoreName)) {
            return isUsingDatastore;
        }
        logger.info("isVmUsingDatastore() - start");
        Datastore[] vmDatastores;
        try {
            vmDatastores = vm.getDatastores();
            // Matches by exact, case-sensitive datastore name and stops at the first hit. Remote
            // failures are logged and leave the result false.
            for (Datastore datastore : vmDatastores) {
                if (datastore != null) {
                    if (datastore.getName().equals(datastoreName)) {
                        isUsingDatastore = true;
                        break;
                    }
                }
            }
        } catch (RemoteException e) {
            logger.error("isVmUsingDatastore() - RemoteException: ", e);
        } catch (Exception e) {
            logger.error("isVmUsingDatastore() - Exception: ", e);
        }
        logger.info("isVmUsingDatastore() - VM: {} using Datastore: {} result: {}", vm.getName(), datastoreName, isUsingDatastore);
        return isUsingDatastore;
    }

    public static boolean isAnyVMInArrayUsingDatastore(VirtualMachine[] vms, String datastoreName) {
        boolean isUsingDatastore = false;
        logger.info("isAnyVMInArrayUsingDatastore() - start");
        // A null or empty array is answered false immediately.
        if (vms == null || vms.length <= 0 || StringUtils.isBlank(datastoreName)) {
            return isUsingDatastore;
        }
        for (VirtualMachine vm : vms) {
            // Stops at the first VM using the datastore, so later VMs are not queried.
            if (isVmUsingDatastore(vm, datastoreName)) {
                isUsingDatastore = true;
                break;
            }
        }
        logger.info("isAnyVMInArrayUsingDatastore() - end, result: {}", isUsingDatastore);
        return isUsingDatastore;
    }

    /**
     * Search through list of hostnames for a certain vSAN host to determine if
     * it is listed with vSAN tags
     *
     * @param list of hostnames to search through
     * @param vsanHost to look for
     * @return true if found, false if not
     */
    public static boolean isVsanHostFoundInList(List<String> list, String vsanHost) {
        boolean found = false;
        // The list must be non-null. Only tagged entries can match, and only with the exact tag
        // form: ["esx01_vsan"] finds "esx01", while ["esx01"] does not.
        for (String host : list) {
            if (isHostnameWithVsanTag(host)) {
                if (host.equals(addVsanTagToHostname(vsanHost))) {
                    found = true;
                }
            } else if (isHostnameWithVsanWitnessTag(host)) {
                if (host.equals(addVsanWitnessTagToHostname(vsanHost))) {
                    found = true;
                }
            }
            if (found) {
                logger.info("isVsanHostFoundInList() - found vSAN tag in host: {}", host);
                break;
            }
        }
        logger.info("isVsanHostFoundInList() - end, result: {}", found);
        return found;
    }

    public boolean isPCNSInstalledOnVsanHost() {
        boolean isOnVsanHost = false;
        logger.trace("isPCNSInstalledOnVsanHost() - start");

        // The connection chosen depends on whether the host is managed through vCenter or reached
        // directly.
        ServiceInstance serviceInstance = getServiceInstance();
        if (serviceInstance != null) {
            HostSystem hostSystemOnWhichPCNSInstalled = hostSystemUtils.getHostSystemOnWhichPCNSInstalled(serviceInstance);
            // isVsanHost tolerates a null host, so a failed lookup simply gives false. A witness
            // host also gives false.
            if (isVsanHost(hostSystemOnWhichPCNSInstalled)) {
                isOnVsanHost = true;
                logger.info("isPCNSInstalledOnVsanHost() - PCNS is installed on vSAN host: {}", hostSystemOnWhichPCNSInstalled.getName());
                logger.trace("isPCNSInstalledOnVsanHost() - true");
            }
        } else {
            logger.warn("isPCNSInstalledOnVsanHost() - serviceInstance is null");
        }
        logger.trace("isPCNSInstalledOnVsanHost() - end, result: {}", isOnVsanHost);
        return isOnVsanHost;
    }

    public boolean isVcsaOnAVsanHost() {
        boolean isOnVsanHost = false;
        logger.trace("isVcsaInstalledOnVsanHost() - start");
        // The connection here only gates the check. The lookup of the VCSA host does not receive
        // it.
        ServiceInstance serviceInstance = getServiceInstance();
        if (serviceInstance != null) {
            HostSystem hostSystemWithVCSAInstalled = hostSystemUtils.getHostSystemWithVCSAInstalled();
            if (isVsanHost(hostSystemWithVCSAInstalled)) {
                isOnVsanHost = true;
                logger.info("isVcsaInstalledOnVsanHost() - VCSA is installed on vSAN host: {}", hostSystemWithVCSAInstalled.getName());
            }
        } else {
            logger.warn("isVcsaInstalledOnVsanHost() - serviceInstance is null");
        }
        logger.trace("isVcsaInstalledOnVsanHost() - end, result: {}", isOnVsanHost);
        return isOnVsanHost;
    }

    public boolean isVsanHost(HostSystem host) {
        boolean isVsanHost = false;
        // Only VSAN qualifies: witness and standard hosts, and a null host, all yield false.
        if (host != null && (checkHostType(host) == VMWareESXiHostType.VSAN)) {
            isVsanHost = true;
        }
        return isVsanHost;
    }

    private ServiceInstance getServiceInstance() {
        ServiceInstance serviceInstance = null;
        // Neither managed nor unmanaged leaves the result null, which the callers log as a warning
        // before returning false.
        if (virtualConfigurationManager.isManagedHost()) {
            serviceInstance = vmwareConnection.getVCenterConnection();
        } else if (virtualConfigurationManager.isUnmanagedHost()) {
            serviceInstance = vmwareConnection.getESXiHostInstance();
        }
        return serviceInstance;
    }

    /**
     * Returns the keys of groups that hold exactly one vSAN host whose health check fails. Groups
     * with several hosts are never examined, and every check is made with the witness flag set to
     * true.
     */
    public Set<Integer> getUnhealthyVsanSingleUpsGroups(Map<Integer, LinkedHashSet<VsanHost>> vsanSingleUpsGroups) {
        logger.debug("getUnhealthyVsanSingleUpsGroups() - start");
        Set<Integer> unlessShutdownActiveGroups = new HashSet<>();
        boolean isWitness = true;

        for (Map.Entry<Integer, LinkedHashSet<VsanHost>> vsanGroupEntry : vsanSingleUpsGroups.entrySet()) {
            if (vsanGroupEntry.getValue().size() == 1) {
                HostSystem host;
                VsanHost vsanHost = vsanGroupEntry.getValue().iterator().next();
                host = hostSystemUtils.getHostSystem(vsanHost.getName());
                if (!hostSystemUtils.isHostHealthy(host, vsanHost.getName(), isWitness)) {
                    unlessShutdownActiveGroups.add(vsanGroupEntry.getKey());
                }
            }
        }
        logger.info("getUnhealthyVsanSingleUpsGroups() - end, result: {}", unlessShutdownActiveGroups);

        return unlessShutdownActiveGroups;
    }

    public String getWitnessHost(boolean isAdvancedShutdownMode) {
        logger.info("getWitnessHost() - start");
        String witnessHost = null;
        // Advanced mode scans groups 0, 1, 2 and so on. The scan stops after the first group
        // containing a witness, or at the first group without a hostlist.
        if (isAdvancedShutdownMode) {
            boolean search = true;
            String hostlist;
            int i = 0;
            while (search) {
                String groupKey = ConfigurationKeys.getAdvancedSetupKey(i);
                try {
                    hostlist = config.getString(groupKey, "hostlist");
                    if (hostlist != null) {
                        logger.debug("getWitnessHost() - checking in group: {}, hostlist: {}", groupKey, hostlist);
                        // we found hostlist in the group, need to find the witness
                        StringTokenizer tokenizer = new StringTokenizer(hostlist, "|");
                        // The inner loop still finishes the current group after a match, so if a
                        // group lists several witnesses the last one wins.
                        while (tokenizer.hasMoreTokens()) {
                            String host = tokenizer.nextToken();
                            StringTokenizer tokenizer2 = new StringTokenizer(host, "&");
                            String hostnameWithPossibleVsanTags = tokenizer2.nextToken();
                            if (isHostnameWithVsanWitnessTag(hostnameWithPossibleVsanTags)) {
                                witnessHost = removeVsanWitnessTagFromHostname(hostnameWithPossibleVsanTags);
                                logger.info("getWitnessHost() - found Witness Host: {}", witnessHost);
                                search = false;
                            }
                        }
                    } else {
                        // no more groups in config
                        search = false;
                    }
                } catch (ConversionException ce) {
                    // A group whose hostlist cannot be converted is logged and skipped, and the
                    // scan moves on to the next group index.
                    logger.warn("getWitnessHost() - ConversionException: {}", ce.getMessage());
                }
                i++;
            }
        } else {
            // Basic mode reads the single host list with its tags kept intact.
            witnessHost = getWitnessHostFromList(virtualConfigurationManager.parseHostListParameterWithVsanTags("HostConfigSettings"));
        }
        logger.debug("getWitnessHost() - result: {}", witnessHost);
        return witnessHost;
    }

    /**
     * The first witness found wins, and any later ones are only logged as warnings. Without a
     * witness the result is null.
     */
    private String getWitnessHostFromList(Collection<String> hosts) {
        String witnessHost = null;
        for (String host : hosts) {
            if (isHostnameWithVsanWitnessTag(host)) {
                host = removeVsanWitnessTagFromHostname(host);
                if (witnessHost == null) {
                    witnessHost = host;
                    logger.info("getWitnessHostFromList() - witness host: {}", host);
                } else {
                    logger.warn("getWitnessHostFromList() - found another witness host: {}", host);
                }
            }
        }
        return witnessHost;
    }

    /**
     * Creates a VsanFaultToleranceThreshold for the given shutdown state
     *
     * @param shutdownState current shutdown state
     * @param services service manager
     * @return new VsanFaultToleranceThreshold
     */
    public VsanFaultToleranceThreshold getVsanFaultToleranceThreshold(ShutdownState shutdownState, @NonNull ServiceManager services) {
        // A new threshold object is built on every call; nothing is cached here.
        return new VsanFaultToleranceThreshold(shutdownState, services);
    }

    /**
     * Sets IgnoreClusterMemberListUpdates flag to the desired state on all
     * available vSAN hosts.
     *
     * @param hosts List of all hosts that should be configured
     * @param state state to set, true = active, false = inactive
     */
    private void setIgnoreClusterMemberListUpdates(Set<String> hosts, boolean state) {
        logger.debug("setIgnoreClusterMemberListUpdates() - start, set IgnoreClusterMemberUpdates to {}", state ? "active" : "inactive");
        // Null or empty input leaves every host untouched.
        if ((hosts == null || hosts.isEmpty())) {
            logger.debug("setIgnoreClusterMemberListUpdates() - no hosts given, unable to execute command");
            return;
        }
        // The vCenter credentials are reused for the direct connection to each host.
        String username = virtualConfigurationManager.getVCenterUsername();
        String password = virtualConfigurationManager.getVCenterPassword();
        hosts
                .stream()
                .forEach(host -> {
                    // Only hosts listed with the "_vsan" tag in the current configuration are
                    // touched.
                    if (!isHostConfiguredAsVsanHost(host)) {
                        logger.debug("setIgnoreClusterMemberListUpdates() - skipping host {}, not configured as vSAN host", host);
                        return;
                    }
                    // The witness is recomputed from configuration for every host, so in advanced
                    // mode the group scan repeats once per host.
                    if (StringUtils.equalsIgnoreCase(getWitnessHost(advancedSetupHelper.isAdvancedShutdownMode()), host)) {
                        logger.debug("setIgnoreClusterMemberListUpdates() - skipping witness host {}", host);
                        return;
                    }
                    logger.debug("setIgnoreClusterMemberListUpdates() - setting IgnoreClusterMemberListUpdates on host {}", host);
                    VsanHostDetails vsanHostDetails = new VsanHostDetails(host, username, password);
                    VsanHostConnection connection = null;
                    boolean result = false;
                    // Each host is tried independently. A connection failure is logged, and the
                    // remaining hosts are still processed. The outcome is only logged, and the
                    // caller receives no status.
                    try {
                        connection = vsanHostConnectionManager.createConnection(vsanHostDetails);
                        connection.connect();
                        result = connection.setIgnoreClusterMemberListUpdates(state);
                    } catch (IOException ex) {
                        logger.error("setIgnoreClusterMemberListUpdates() - failed to connect to vSAN host {}, error: {}", host, ex);
                        // result is already false
                    }
                    logger.debug("setIgnoreClusterMemberListUpdates() - vSAN host {} IgnoreClusterMemberListUpdates set: {}", host, result);
                });
    }

    /**
     * Turns the flag on for every tagged, non-witness host in the set.
     */
    public void activateIgnoreClusterMemberListUpdates(Set<String> hosts) {
        setIgnoreClusterMemberListUpdates(hosts, true);
    }

    /**
     * Turns the flag off for the same hosts as the activate call.
     */
    public void deactivateIgnoreClusterMemberListUpdates(Set<String> hosts) {
        setIgnoreClusterMemberListUpdates(hosts, false);
    }

    /**
     * Tries to connect to available vSAN host and sets CmmdsIgnoreMasterTimeOut
     * flag.
     *
     * @param hosts for which command will be executed
     * @param setup true = prepare the cluster for shutdown (CmmdsIgnoreMasterTimeOut
     * will be active), false = recover the cluster after power on
     * (CmmdsIgnoreMasterTimeOut will be inactive)
     */
    private void executeRebootHelper(Set<String> hosts, boolean setup) {
        logger.debug("executeRebootHelper() - start, execute reboot helper command to {} VSAN cluster", setup ? "prepare" : "recover");
        if ((hosts == null || hosts.isEmpty())) {
            logger.debug("executeRebootHelper() - no hosts given, unable to execute command");
            return;
        }
        // Credentials and witness are read once, before any host is tried.
        String username = virtualConfigurationManager.getVCenterUsername();
        String password = virtualConfigurationManager.getVCenterPassword();
        String witnessHost = getWitnessHost(advancedSetupHelper.isAdvancedShutdownMode());
        // The stream is lazy, so hosts are tried one at a time in set order. Because of findFirst,
        // the first host whose command returns true ends the search and later hosts are never
        // contacted. One successful host is enough for the whole cluster.
        String chosenHost = hosts
                .stream()
                .filter(host -> {
                    if (StringUtils.equalsIgnoreCase(witnessHost, host)) {
                        logger.debug("executeRebootHelper() - skipping witness host {}", host);
                        return false;
                    }
                    if (!isHostConfiguredAsVsanHost(host)) {
                        logger.debug("executeRebootHelper() - skipping host {}, not configured as vSAN host", host);
                        return false;
                    }
                    logger.debug("executeRebootHelper() - execute reboot helper command on host {}", host);
                    VsanHostDetails vsanHostDetails = new VsanHostDetails(host, username, password);
                    VsanHostConnection connection = null;
                    boolean result = false;
                    try {
                        connection = vsanHostConnectionManager.createConnection(vsanHostDetails);
                        connection.connect();
                        if (setup) {
                            logger.debug("executeRebootHelper() - vSAN host found: {}, trying to execute command to prepare VSAN cluster for shutdown", host);
                            result = connection.setRebootHelperPrepare();
                            // A failed command on a host that did connect logs a fail event, so
                            // several fail events can appear before one host succeeds. Connection
                            // errors log no event.
                            if (!result) {
                                logVsanClusterPrepareFailEvent();
                            }
                        } else {
                            logger.debug("executeRebootHelper() - vSAN host found: {}, trying to execute command to recover VSAN cluster", host);
                            result = connection.setRebootHelperRecover();
                            if (!result) {
                                logVsanClusterRecoverFailEvent();
                            }
                        }
                    } catch (IOException ex) {
                        logger.error("executeRebootHelper() - failed to connect to vSAN host {}, error: {}", host, ex);
                        // result is already false
                    }
                    logger.debug("executeRebootHelper() - vSAN host {} command executed: {}", host, result);
                    return result;
                })
                .findFirst()
                .orElse(null);
        // Null means every host was skipped or failed.
        if (chosenHost == null) {
            logger.error("executeRebootHelper() - failed to execute reboot helper command on any of the hosts");
        } else {
            logger.debug("executeRebootHelper() - vSAN host {} command successfully executed", chosenHost);
        }
    }

    /**
     * Will prepare vSAN cluster for shutdown by setting CmmdsIgnoreMasterTimeOut
     * flag.
     *
     * @param vsanClusterHosts vSAN cluster hosts
     */
    public void prepareClusterShutdown(Set<String> vsanClusterHosts) {
        // Sets the flag through the first eligible host that accepts the command.
        executeRebootHelper(vsanClusterHosts, true);
    }

    /**
     * Will recover vSAN cluster after power on by setting CmmdsIgnoreMasterTimeOut
     * flag to inactive.
     *
     * @param vsanClusterHosts vSAN cluster hosts
     */
    public void recoverCluster(Set<String> vsanClusterHosts) {
        // Clears the flag through the first eligible host that accepts the command.
        executeRebootHelper(vsanClusterHosts, false);
    }

    /**
     * Checks if given hostname is configured as vSAN host. Checks based on the
     * current configuration - if host was recently changed, it might return
     * unwanted result !
     *
     * @param hostname to check
     * @return true if hostname is found in config with vSAN tag, false
     * otherwise
     */
    public boolean isHostConfiguredAsVsanHost(String hostname) {
        logger.debug("isHostConfiguredAsVsanHost() - start, checking host {}", hostname);
        // A blank name can never be configured, so the configuration is not read.
        if (StringUtils.isBlank(hostname)) {
            logger.debug("isHostConfiguredAsVsanHost() - no hostname to check, returning false");
            return false;
        }
        List<String> vsanHosts = new ArrayList<>();
        // Advanced mode takes the helper's vSAN host list, while basic mode splits the raw
        // "hostlist" value on "|".
        if (advancedSetupHelper.isAdvancedShutdownMode()) {
            vsanHosts = advancedSetupHelper.readVsanHostsFromConfig();
        } else {
            String configString = config.getString("HostConfigSettings", "hostlist");
            if (StringUtils.isNotBlank(configString)) {
                // The pipe is escaped because split takes a regular expression.
                vsanHosts.addAll(Arrays.asList(configString.split("\\|")));
            }
        }
        // Exact, case-sensitive match against the name plus "_vsan". With
        // "esx01_vsan|wit_vsan_witness" configured, "esx01" gives true and "wit" gives false.
        return vsanHosts.contains(addVsanTagToHostname(hostname));
    }

    /**
     * Log VSAN cluster prepare for shutdown event
     */
    public void logVsanClusterPrepareEvent() {
        // Thin delegate, like the three below. The two fail variants are also called from
        // executeRebootHelper when a host rejects the command.
        virtualizationLoggingUtils.logVsanClusterPrepareEvent();
    }

    /**
     * Log VSAN cluster prepare for shutdown fail event
     */
    public void logVsanClusterPrepareFailEvent() {
        virtualizationLoggingUtils.logVsanClusterPrepareFailEvent();
    }

    /**
     * Log VSAN cluster recover after power on event
     */
    public void logVsanClusterRecoverEvent() {
        virtualizationLoggingUtils.logVsanClusterRecoverEvent();
    }

    /**
     * Log VSAN cluster recover after power on fail event
     */
    public void logVsanClusterRecoverFailEvent() {
        virtualizationLoggingUtils.logVsanClusterRecoverFailEvent();
    }

    /**
     * Gets Duration for vSAN Cluster Preparation From Configuration File
     *
     * @param advancedMode if in advanced mode, checks in group specific
     * settings else in the general setting
     * @param defaultDuration if clusterPreparationDuration not configured, this
     * duration has to be used
     * @return cluster preparation duration
     */
    public int getClusterPrepareDuration(boolean advancedMode, int defaultDuration) {
        // Delegates unchanged; defaultDuration is returned when no preparation duration is
        // configured.
        return virtualConfigurationManager.getClusterPrepareDuration(advancedMode, defaultDuration);
    }

    /**
     * Gets Duration for vSAN Cluster Recovery From Configuration File
     *
     * @param advancedMode if in advanced mode, checks in group specific
     * settings else in the general setting
     * @param defaultDuration if clusterRecoveryDuration not configured, this
     * duration has to be used
     * @return cluster recovery duration
     */
    public int getClusterRecoveryDuration(boolean advancedMode, int defaultDuration) {
        // Delegates unchanged; defaultDuration is returned when no recovery duration is
        // configured.
        return virtualConfigurationManager.getClusterRecoveryDuration(advancedMode, defaultDuration);
    }

    /**
     * Prepares a map of the vSAN hosts of each UPS setup group
     *
     * @return map of group number to the vSAN hosts of that group
     */
    public Map<Integer, LinkedHashSet<VsanHost>> getProtectedVsanGroupMap() {
        // Group order is not preserved by the HashMap, while host order within a group is
        // preserved by LinkedHashSet.
        Map<Integer, LinkedHashSet<VsanHost>> protectedVsanGroupMap = new HashMap<>();
        logger.debug("getProtectedVsanGroupMap() - start");
        List<UPSSetup> setups = advancedSetupHelper.readUPSSetupsFromConfig();
        for (UPSSetup upsSetup : setups) {
            LinkedHashSet<VsanHost> vsanHosts;
            // Only tagged hosts enter the map, so a group without any tagged host has no key. For
            // example, group 1 with ["a_vsan", "b", "w_vsan_witness"] gives {1: [a, w]}, with w
            // marked as witness.
            for (String host : upsSetup.getHosts()) {
                String hostname = null;
                boolean isWitnessHost = false;
                if (VsanUtils.isHostnameWithVsanTag(host)) {
                    hostname = VsanUtils.removeVsanTagFromHostname(host);
                } else if (VsanUtils.isHostnameWithVsanWitnessTag(host)) {
                    hostname = VsanUtils.removeVsanWitnessTagFromHostname(host);
                    isWitnessHost = true;
                }
                if (hostname != null) {
                    // Gets or creates the group's set. Putting it back every time is harmless
                    // because it is the same set.
                    if (protectedVsanGroupMap.containsKey(upsSetup.getGroup())) {
                        vsanHosts = protectedVsanGroupMap.get(upsSetup.getGroup());
                    } else {
                        vsanHosts = new LinkedHashSet<>();
                    }
                    // Unlike checkVsanHosts, each host records its real UPS group number.
                    vsanHosts.add(new VsanHost(hostname, isWitnessHost, upsSetup.getGroup()));
                    protectedVsanGroupMap.put(upsSetup.getGroup(), vsanHosts);
                    logger.debug("getProtectedVsanGroupMap() - adding vSAN host: {}, setup: {}, witness: {}", hostname, upsSetup.getGroup(), isWitnessHost);
                }
            }
        }
        logger.debug("getProtectedVsanGroupMap() - end, found {} groups with protected vSAN hosts", protectedVsanGroupMap.size());
        return protectedVsanGroupMap;
    }

}
