package com.meldevo.m11.components.webserver.util.virtualization;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for the maintenance of the hypervisor and virtual machine configuration and
 * status files.
 *
 */
public class VirtualisationStatusStore {

    private static final Logger logger = LogManager.getLogger(VirtualisationStatusStore.class);

    public static final String VIRTUALIZATION_FILE_STORE = "VirtualizationFileStore.properties";

    //Key Suffixes
    public static final String VAPP_KEY_SUFFIX = "VApps";
    public static final String VMS_KEY_SUFFIX = "VMs";
    public static final String REATTEMPT_STARTUP_SUFFIX = "Reattempt";
    public static final String RETRY = "Retry";
    public static final String LOCK_VALUE = "true";
    public static final String UNLOCK_VALUE = "false";
    public static final String LOCK_KEY = "LOCK";
    public static final String GROUP_LOCK_KEY = "GroupLock";
    public static final String KEY_SEPARATOR = "_";

    //Non-VCSA VMs
    public static final String CLUSTER_VM_LIST = "ClusterVMList";
    public static final String NONCLUSTER_VM_LIST = "NonClusterVMList";

    //VCSA & vSAN Witness VM
    public static final String VCSA_VM = "VCSA_VM";
    public static final String VCSA_HOST = "VCSA_HOST";
    public static final String VCSA_HOSTNAME = "VCSA_HOSTNAME";
    public static final String VSAN_WITNESS_VM = "Witness_VM";
    public static final String VSAN_WITNESS_VM_HOST = "Witness_VM_HOST";

    //CVM
    public static final String CVM_KEY_SUFFIX = KEY_SEPARATOR + "CVM";

    public static final String DRS_PARTIALLYAUTOMATED_KEY = "DRS_PARTIALLY_AUTOMATED";

    //Shutdown
    public static final String NTNX_CLUSTER_STOPPED = "NTNX_STOPPED";
    public static final String HYPERFLEX_CLUSTER_STOPPED = "HYPERFLEX_STOPPED";
    
    public static final String VCLS_DISABLED = "VCLS_DISABLED";
    public static final String HA_DISABLED = "HA_DISABLED";
    public static final String VSAN_RECOVERY_NEEDED = "VSAN_RECOVERY_NEEDED";

    private static final String SHUTDOWN_ENABLED_KEY = "ShutdownAlreadyEnabled";

    private VirtualConfigurationManager configUtils;

    private String vCSAHostName = null;

    private Properties unreadProperties = null;


    public VirtualisationStatusStore(VirtualConfigurationManager configUtils) {
        logger.debug("create VirtualisationStatusStore");
        this.configUtils = configUtils;
    }

    /**
     * Initialise the cluster and non-cluster VM list keys if the properties file does not have them yet.
     */
    public synchronized void initialiseHypervKeys() {
        logger.debug("initialiseHypervKeys() - start");
        Properties props = this.loadProperties();

        if (! props.containsKey(CLUSTER_VM_LIST)) {
            props.setProperty(CLUSTER_VM_LIST, "");
        }

        if (! props.containsKey(NONCLUSTER_VM_LIST)) {
            props.setProperty(NONCLUSTER_VM_LIST, "");
        }

        this.storeProperties(props);
    }

    /**
     * Get the path of the properties file used to store virtualization keys/values.
     *
     * @return The properties file path
     */
    public static synchronized String getVirtualStorePropertyFilePath() {
        // An empty application directory gives a bare relative file name, resolved against the
        // working directory. The file is created empty here if missing, so the loaders below
        // normally find a file to read.
        String dir = ServiceManager.getInstance().getApplicationSettings().getApplicationDirectory();
        if (!dir.isEmpty()) {
            dir += File.separator;
        }

        String path = dir + VIRTUALIZATION_FILE_STORE;

        File file = new File(path);

        // Create the file if it does not exist yet
        if (! file.exists()) {
            try {
                if (! file.createNewFile()) {
                    logger.debug("getVirtualStorePropertyFilePath() - Failed to create file: {}", file.getAbsolutePath());
                }
            }
            catch (IOException e) {
                logger.error(e);
            }
        }

        logger.trace("getVirtualStorePropertyFilePath() - end, result: {}", path);
        return path;
    }

    /**
     * Return the host names that currently are either locked or unlocked and the values exist.
     *
     * @param isLocked - Whether locked or unlocked
     * @return A collection of host names that are in either locked or unlocked state depending on the isLocked argument
     */
    public synchronized LinkedHashSet<String> getHostSetFromVirtualizationFileStore(boolean isLocked) {
        // Only keys of the form LOCK_<host> with a value of "true" or "false", in any case, are
        // collected. The host is everything after the first underscore, so "LOCK_esx_01" yields
        // "esx_01".
        logger.trace("getLockedHostSetFromVirtualizationFileStore() - start");

        Properties prop = this.loadProperties();
        Set<String> hosts = prop.stringPropertyNames();
        String lock = isLocked ? LOCK_VALUE : UNLOCK_VALUE;

        LinkedHashSet<String> lockedHosts = new LinkedHashSet<>();
        for (String host : hosts) {
            if (host.startsWith(LOCK_KEY)) {
                String value = prop.getProperty(host);
                if (value != null && value.equalsIgnoreCase(lock)) {
                    lockedHosts.add(StringUtils.substringAfter(host, KEY_SEPARATOR));
                }
            }
        }

        // Reverse the order of the collected hosts.
        List<String> listHosts = new ArrayList<String>(lockedHosts);
        Collections.reverse(listHosts);
        lockedHosts.clear();
        lockedHosts.addAll(listHosts);

        if (! lockedHosts.isEmpty()) {
            logger.debug("getHostSetFromVirtualizationFileStore() - locked: {} hosts: {}", isLocked, lockedHosts);
        }

        logger.trace("getHostSetFromVirtualizationFileStore() - end, locked: {} hosts: {}", isLocked, lockedHosts);
        return lockedHosts;
    }


    /**
     * Get a set of those clusters that currently have the DRS automation change.
     * @return A set of user clusters that currently have a change in the DRS automation level.
     */
    public synchronized Set<String> getClusterSetWithDrsChanged() {
        // Any DRS_PARTIALLY_AUTOMATED_<cluster> key counts whatever its value. The cluster name is
        // cut by length rather than at the first underscore, so "DRS_PARTIALLY_AUTOMATED_c_1"
        // yields "c_1".
        logger.debug("getClusterSetWithDrsChanged() - start");
        final Properties prop = this.loadProperties();
        Set<String> clusters = new HashSet<>();

        Set<String> propertyNames = prop.stringPropertyNames();

        for (String keyName: propertyNames) {
            if (keyName.startsWith(DRS_PARTIALLYAUTOMATED_KEY)) {
                if (prop.getProperty(keyName) != null) {
                    clusters.add(StringUtils.substring(keyName, DRS_PARTIALLYAUTOMATED_KEY.length() +
                            KEY_SEPARATOR.length()));
                }
            }
        }

        logger.debug("getClusterSetWithDrsChanged() - end, result: {}", clusters);
        return clusters;
    }

    /**
     * Add a key for a cluster that currently has a change in DRS.
     * @param clusterName The cluster to add
     */
    public synchronized void addClusterDrsChangedKey(String clusterName) {
        logger.debug("addClusterDrsChangedKey() - cluster: {}", clusterName);

        // The "ON" value is only a marker. Readers test for the key's presence, not its value.
        setProperty(DRS_PARTIALLYAUTOMATED_KEY + KEY_SEPARATOR + clusterName, "ON");
    }

    /**
     * Remove the cached DRS changed keys from the system properties file.
     * @param clusterName The cluster to remove from the cache
     * @return Whether a cache entry was removed
     */
    public synchronized boolean removeClusterDrsChangedKey(String clusterName) {
        logger.debug("removeClusterDrsChangedKey() - cluster: {}", clusterName);
        return removeProperty(DRS_PARTIALLYAUTOMATED_KEY + KEY_SEPARATOR + clusterName);
    }

    /**
     * Determine whether a group lock key exists for the supplied group.
     *
     * @param group - The group to check
     * @return Whether the group is currently locked
     */
    public synchronized boolean isGroupLocked(int group) {
        // Any value under GroupLock_<group> counts as locked, not only "true".
        logger.debug("isGroupLocked() - group: {}", group);

        Properties prop = this.loadProperties();
        String key = GROUP_LOCK_KEY + KEY_SEPARATOR + group;
        String value = prop.getProperty(key);

        logger.debug("isGroupLocked() - key: {}", key);

        return value != null;
    }

    /**
     * Get the groups that currently have a lock key.
     *
     * @return Set of groups with lock keys.
     */
    public synchronized Set<Integer> getGroupLocks() {
        // Keys starting with GroupLock whose text after the first underscore is not an integer are
        // logged and skipped. For example, "GroupLock_7" yields 7.
        logger.debug("getGroupLocks() - start");

        Properties prop = this.loadProperties();
        Set<Integer> groupNos = new HashSet<>();
        Set<String> propertyNames = prop.stringPropertyNames();

        for (String keyName: propertyNames) {
            if (keyName.startsWith(GROUP_LOCK_KEY)) {
                int groupNo = 0;
                try {
                    logger.debug("getGroupLocks() - propertyKey: {}", keyName);
                    groupNo = Integer.parseInt(StringUtils.substringAfter(keyName, KEY_SEPARATOR));
                    groupNos.add(groupNo);
                }
                catch (NumberFormatException nfe) {
                    logger.info("getGroupLocks() - NumberFormatException getting group from propertyKey: {} - ",
                            keyName, nfe);
                }
            }
        }

        logger.debug("getGroupLocks() - end, result: {}", groupNos);
        return groupNos;
    }

    /**
     * Create a group lock key for the supplied group
     *
     * @param group - The group to start locking for
     */
    public synchronized void createGroupLock(int group) {
        logger.debug("createGroupLock() - group: {}", group);

        // This overwrites an existing lock for the same group. The call does not fail if the group
        // is already locked.
        Properties prop = this.loadProperties();
        String key = GROUP_LOCK_KEY + KEY_SEPARATOR + group;

        logger.info("createGroupLock() - setting group lock, key: {}, value: {}", key, LOCK_VALUE);

        prop.setProperty(key, LOCK_VALUE);
        this.storeProperties(prop);
    }

    /**
     * Remove a group lock key for the supplied group
     *
     * @param group - The group to release from locking
     */
    public synchronized void removeGroupLock(int group) {
        logger.debug("removeGroupLock() - group: {}", group);
        String key = GROUP_LOCK_KEY + KEY_SEPARATOR + group;
        removeProperty(key);
    }

    /**
     * Lock the supplied host for shutdown
     *
     * @param hostName - The host name to lock
     */
    public synchronized void lockHostForShutdown(String hostName) {
        logger.info("lockHostForShutdown() - host: {}", hostName);
        Properties prop = this.loadProperties();
        prop.setProperty(LOCK_KEY + KEY_SEPARATOR + hostName, LOCK_VALUE);
        this.storeProperties(prop);
    }

    /**
     * Unlock the supplied host for shutdown.
     *
     * @param hostName - The host name to unlock
     */
    public synchronized void unlockHostForShutdown(String hostName) {
        // A host can be stored under its FQDN, its IP, or both. Both resolved forms are looked up
        // so a lock set under either name is released.
        String hostFQDN = configUtils.getFQDNFromIP(hostName);
        String hostIP = configUtils.getIPFromHostName(hostName);

        logger.info("unlockHostForShutdown() - host: {}", hostName);

        Properties prop = this.loadProperties();
        String hostFQDNLockValue = prop.getProperty(LOCK_KEY + KEY_SEPARATOR + hostFQDN);
        // Only existing, non-empty keys are flipped to "false". They are kept rather than removed,
        // so getHostSetFromVirtualizationFileStore(false) still reports the host. A host with no
        // key gets none.
        if (StringUtils.isNotEmpty(hostFQDNLockValue)) {
            logger.debug("unlockHostForShutdown() - found hostFQDN lock key: {}", hostFQDNLockValue);
            prop.setProperty(LOCK_KEY + KEY_SEPARATOR + hostFQDN, UNLOCK_VALUE);

            logger.info("unlockHostForShutdown() - setting key: {}, value: {}",
                    LOCK_KEY + KEY_SEPARATOR + hostFQDN, UNLOCK_VALUE);

            // Each form is written as soon as it changes, so the file may be written twice in one
            // call. The second write also carries the first change, because both use the same
            // loaded props.
            this.storeProperties(prop);
        }

        String hostIPLockValue = prop.getProperty(LOCK_KEY + KEY_SEPARATOR + hostIP);
        if (StringUtils.isNotEmpty(hostIPLockValue)) {
            logger.debug("unlockHostForShutdown() - found hostIP lock key: {}", hostIPLockValue);
            prop.setProperty(LOCK_KEY + KEY_SEPARATOR + hostIP, UNLOCK_VALUE);

            logger.info("unlockHostForShutdown() - setting key: {}, value: {}",
                    LOCK_KEY + KEY_SEPARATOR + hostIP, UNLOCK_VALUE);

            this.storeProperties(prop);
        }
    }

    /**
     * Remove a locked/unlocked hosts key. The host may not exist on the hypervisor anymore.
     *
     * @param hostName - The host name to remove
     */
    public synchronized void clearHostForShutdown(String hostName) {
        // Unlike unlock, this deletes both the IP and FQDN keys outright in a single write. A host
        // removed from the hypervisor therefore leaves no LOCK entry behind.
        logger.debug("clearHostForShutdown() - host: {}", hostName);

        String hostFQDN = configUtils.getFQDNFromIP(hostName);
        String hostIP = configUtils.getIPFromHostName(hostName);
        Properties prop = this.loadProperties();

        String keyIP = LOCK_KEY + KEY_SEPARATOR + hostIP;
        logger.info("clearHostForShutdown() - removing hostIP key: {}", keyIP);
        prop.remove(keyIP);

        String keyFQDN = LOCK_KEY + KEY_SEPARATOR + hostFQDN;
        logger.info("clearHostForShutdown() - removing hostFQDN key: {}", keyFQDN);
        prop.remove(keyFQDN);

        this.storeProperties(prop);
    }

    /**
     * Unlock all of the locked hosts that are not in the supplied critical set.
     *
     * @param criticalHostSet - A Set of the critical hosts to not unlock
     */
    public synchronized void unlockNonCriticalHosts(Set<String> criticalHostSet) {
        // The critical set is compared against the host text exactly as stored in the LOCK_ keys.
        // A critical host given by IP while locked under its FQDN is not matched here.
        logger.info("unlockNonCriticalHosts() - all except: {}", criticalHostSet);
        Set<String> lockedHostSet = getHostSetFromVirtualizationFileStore(true);

        for (String host : lockedHostSet) {
            if (! criticalHostSet.contains(host)) {
                // This is checked again per host because the stored key may be the IP or FQDN form
                // of the name.
                if (isHostLockedForShutdown(host)) {
                    this.unlockHostForShutdown(host);
                }
            }
        }
    }

    /**
     * Determine whether either the host name or its IP address is locked.
     *
     * @param hostName The host name to check
     * @return True if either lock value exists as locked
     */
    public synchronized boolean isHostLockedForShutdown(String hostName) {
        logger.debug("isHostLockedForShutdown() - host: {}", hostName);

        // A null host returns false before any name lookup is tried.
        if (hostName == null ) {
            logger.debug("isHostLockedForShutdown() - hostName is null, returning false");
            return false;
        }

        String hostFQDN = configUtils.getFQDNFromIP(hostName);
        String hostIP = configUtils.getIPFromHostName(hostName);

        Properties prop = this.loadProperties();

        String keyFQDN = LOCK_KEY + KEY_SEPARATOR + hostFQDN;
        String valueFQDN = prop.getProperty(keyFQDN);
        logger.debug("isHostLockedForShutdown() - FQDN key: {}, value: {}", keyFQDN, valueFQDN);

        String keyIP = LOCK_KEY + KEY_SEPARATOR + hostIP;
        String valueIP = prop.getProperty(keyIP);
        logger.debug("isHostLockedForShutdown() - IP key: {}, value: {}", keyIP, valueIP);

        // FQDN is checked first, but either form being "true", in any case, is enough.
        if (valueFQDN != null && LOCK_VALUE.equalsIgnoreCase(valueFQDN)) {
            logger.debug("isHostLockedForShutdown() - FQDN host: {} locked for shutdown", hostFQDN);
            return true;
        }

        if (valueIP != null && LOCK_VALUE.equalsIgnoreCase(valueIP)) {
            logger.debug("isHostLockedForShutdown() - IP host: {} locked for shutdown", hostIP);
            return true;
        }

        logger.debug("isHostLockedForShutdown() - not locked");
        return false;
    }

    /**
     * Determine whether either the host name or its IP address has an unlocked value.
     *
     * @param hostName The host name to check
     * @return True if either the host name or the IP address is unlocked for shutdown, else false
     */
    public synchronized boolean isHostUnlockedForShutdown(String hostName) {

        // Being unlocked means a "false" value exists. A host with no LOCK key at all is neither
        // locked nor unlocked.
        logger.debug("isHostUnlockedForShutdown() - host: {}", hostName);

        String hostFQDN = this.configUtils.getFQDNFromIP(hostName);
        String hostIP = this.configUtils.getIPFromHostName(hostName);

        Properties prop = this.loadProperties();

        String keyFQDN = LOCK_KEY + KEY_SEPARATOR + hostFQDN;
        String valueFQDN = prop.getProperty(keyFQDN);
        logger.debug("isHostUnlockedForShutdown() - FQDN key: {}, value: {}", keyFQDN, valueFQDN);

        String keyIP = LOCK_KEY + KEY_SEPARATOR + hostIP;
        String valueIP = prop.getProperty(keyIP);
        logger.debug("isHostUnlockedForShutdown() - IP key: {}, value: {}", keyIP, valueIP);

        if (valueFQDN != null && UNLOCK_VALUE.equalsIgnoreCase(valueFQDN)) {
            logger.debug("isHostUnlockedForShutdown() - FQDN host: {} not locked for shutdown value exists", hostFQDN);
            return true;
        }

        if (valueIP != null && UNLOCK_VALUE.equalsIgnoreCase(valueIP)) {
            logger.debug("isHostUnlockedForShutdown() - IP host: {} not locked for shutdown value exists", hostIP);
            return true;
        }

        logger.debug("isHostUnlockedForShutdown() - not unlocked");
        return false;
    }

    /**
     * Load the VirtualizationFileStore.properties file used to store locking, VM and vApp information.
     *
     * @return A Properties instance of the VirtualizationFileStore.properties file
     */
    protected synchronized Properties loadProperties() {
        // A missing or unreadable file is logged and yields an empty Properties, never null. Every
        // call rereads the file, so nothing is cached between calls.
        logger.trace("loadProperties() - start");

        Properties props = new Properties();
        boolean loaded = false;

        File propFile = new File(getVirtualStorePropertyFilePath());

        // The file is read as UTF-8 through a Reader, so non-ASCII names round-trip with
        // storeProperties, which also writes UTF-8.
        try (FileInputStream inputStream = new FileInputStream(propFile);
             final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
            props.load(reader);
            loaded = true;
        } catch (FileNotFoundException fnfe) {
            logger.error("loadProperties() - FileNotFoundException: ", fnfe);
        } catch (NullPointerException npe) {
            logger.error("loadProperties() - NullPointerException: ", npe);
        } catch (IOException ioe) {
            logger.error("loadProperties() - IOException: ", ioe);
        }

        Properties result = normalizeProperties(props);
        unreadProperties = loaded ? null : result;
        return result;
    }

    /**
     * Normalize (standardize) all property values using NFKC - characters are decomposed by compatibility
     * and then recomposed into their canonical composed forms.
     *
     * @param unnormalized A Properties instance containing a property name and value pair
     *                     that may have unicode characters and decomposed forms.
     * @return A Properties instance with the normalized values
     */
    private Properties normalizeProperties(@NonNull Properties unnormalized) {
        // Only values are NFKC-normalised; keys are copied unchanged. Blank values, including "",
        // are copied as they are.
        Properties normalised = new Properties();

        for (Object key : unnormalized.keySet()) {
            String value = unnormalized.getProperty(key.toString());

            if (StringUtils.isNotBlank(value)) {
                String normalizedValue = Normalizer.normalize(value, Normalizer.Form.NFKC);
                normalised.setProperty(key.toString(), normalizedValue);

                if (! StringUtils.equals(value, normalizedValue)) {
                    logger.debug("normalizeProperties() - Normalised '{}' to '{}'", value, normalizedValue);
                }
            }
            else {
                normalised.setProperty(key.toString(), value);
            }
        }

        return normalised;
    }

    /**
     * Store the virtualization properties to the VirtualizationFileStore.properties file.
     *
     * @param virtualProp A Properties instance containing all the custom properties.
     */
    protected synchronized void storeProperties(Properties virtualProp) {
        // The whole file is replaced by the supplied Properties. Callers must pass the complete
        // set they loaded, or other keys are lost. Read-modify-write callers are synchronized on
        // this instance so their load and store are not interleaved with other writers here.
        logger.debug("storeProperties() - start");

        if (virtualProp != null && virtualProp == unreadProperties) {
            logger.error("storeProperties() - properties were not read from the file, not storing");
            return;
        }

        // An IO failure is only logged, so the caller cannot tell that its change was not saved.
        try (FileOutputStream outputStream = new FileOutputStream(getVirtualStorePropertyFilePath());
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8")) {
            virtualProp.store(writer, null);
        } catch (IOException ioe) {
            logger.error("storeProperties() - IOException: ", ioe);
        } catch (NullPointerException npe) {
            logger.error("storeProperties() - NullPointerException: ", npe);
        }
    }

    /**
     * Return the list of vApps that are on the hypervisor provided.
     *
     * @param hostName The hypervisor to get vApps from
     * @return A list of vApp names
     */
    public List<String> getStartupvAppList(String hostName) {
        // This returns null, not an empty list, when the host has no <host>_VApps key or it is
        // empty.
        List<String> vAppsList = null;
        try {
            Properties prop = loadProperties();
            // Normal startup keys put the host first, for example "esx1_VApps". Reattempt keys put
            // it last.
            String vAppStr = prop.getProperty(hostName + KEY_SEPARATOR + VAPP_KEY_SUFFIX);

            if (vAppStr != null && !vAppStr.isEmpty()) {
                vAppsList = new ArrayList<String>(Arrays.asList(vAppStr.split(",")));

                // Reverse the stored order.
                Collections.reverse(vAppsList);
            }
        } catch (NullPointerException npe) {
            logger.error("getStartupvAppList() - NullPointerException: ", npe);
        }

        logger.debug("getStartupvAppList() - end, result: {}", vAppsList);
        return vAppsList;
    }


    /**
     * Get the vm list from the property file for vm startup.
     *
     * @param hostName The host the VM is on
     * @return A list of VM names
     */
    public List<String> getStartupVMList(String hostName) {

        logger.debug("getStartupVMList() - start: {}", hostName);
        // Unlike the vApp version, this returns an immutable empty list rather than null when
        // nothing is stored.
        List<String> vmList = Collections.emptyList();
        try {
            Properties prop = this.loadProperties();
            String vmProp = prop.getProperty(hostName + KEY_SEPARATOR + VMS_KEY_SUFFIX);

            // Add if this property exists
            if (vmProp != null && !vmProp.isEmpty()) {
                vmList = new ArrayList<String>(Arrays.asList(vmProp.split(",")));

                // Reverse the stored order.
                Collections.reverse(vmList);
            }
        } catch (NullPointerException npe) {
            logger.error("getStartupVMList() - NullPointerException: {}", npe);
        }

        logger.debug("getStartupVMList() - end, result: {}", vmList);
        return vmList;
    }


    /**
     * Discover if there are any VMs to start back up on the supplied host.
     *
     * @param hostName The host to check VM state on.
     * @return True if there are VMs to start on the host, else false.
     */
    public boolean hasVmsToStart(String hostName) {
        logger.debug("hasVmsToStart() - start: {}", hostName);

        // CollectionUtils.isEmpty treats both null and empty as empty, which covers the different
        // empty returns of the two list getters.
        if (! CollectionUtils.isEmpty(getStartupVMList(hostName))) {
            logger.debug("hasVmsToStart() - VMs to start found for: {}", hostName);
            return true;
        }

        if (! CollectionUtils.isEmpty(getReattemptVMStartupList(hostName))) {
            logger.debug("hasVmsToStart() - VMs to reattempt start found for: {}", hostName);
            return true;
        }

        logger.debug("hasVmsToStart() - no VMs to start found for: {}", hostName);
        return false;
    }


    /**
     * Discover if there are any vApps to start up.
     *
     * @param hostName The host to discover state on.
     * @return True if there are vApps to start on the supplied host, else false.
     */
    public boolean hasVAppsToStart(String hostName) {
        logger.debug("hasVAppsToStart() - start: {}", hostName);

        if (! CollectionUtils.isEmpty(getStartupvAppList(hostName))) {
            logger.debug("hasVAppsToStart() - vApps to start found for: {}", hostName);
            return true;
        }

        if (! CollectionUtils.isEmpty(getReattemptvAppStartupList(hostName))) {
            logger.debug("hasVAppsToStart() - vApps to reattempt start found for: {}", hostName);
            return true;
        }

        logger.debug("hasVAppsToStart() - no vApps to start found for: {}", hostName);

        return false;
    }

    /**
     * Save the supplied VMs in the Reattempt_VMs_<hostName> keyed property for a later startup attempt.
     *
     * @param values The vm values to add
     * @param hostName The host name used in creating the VM keyed property
     */
    public synchronized void saveReAttemptVMs(List<String> values, String hostName) {
        Properties prop = loadProperties();
        // The key is Reattempt_VMs_<host>. New names are appended in list order, and names already
        // present are skipped.
        String reattemptValue = prop.getProperty(REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VMS_KEY_SUFFIX +
                KEY_SEPARATOR + hostName);

        for (String value : values) {
            // Starting from a null existing value, the first name becomes the whole value.
            reattemptValue = mergedCSValues(reattemptValue, value);
        }

        logger.info("saveReAttemptVMs() - host: {}, value: {}", hostName, reattemptValue);

        // An empty values list writes back the existing value. If there was none, setProperty
        // would receive null.
        prop.setProperty(REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VMS_KEY_SUFFIX +
                KEY_SEPARATOR + hostName, reattemptValue);
        storeProperties(prop);
    }


    /**
     * Remove the re-attempt VMs key from the system properties file.
     * @param hostName The host name used as part of creating the key
     */
    public void clearReattemptVMs(String hostName) {
        logger.debug("clearReattemptVMs() - host: {}", hostName);
        removeProperty(REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VMS_KEY_SUFFIX + KEY_SEPARATOR + hostName);
    }


    /**
     * Save the supplied vApps in the Reattempt_VApps_<hostName> keyed property for a later startup attempt.
     *
     * @param values The vApp values to add
     * @param hostName The host name used in creating the vApp keyed property
     */
    public synchronized void saveReAttemptVApps(List<String> values, String hostName) {
        Properties prop = loadProperties();
        // The key is Reattempt_VApps_<host>, merged the same way as the VM reattempt key.
        String reattemptValue = prop.getProperty(REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VAPP_KEY_SUFFIX +
                KEY_SEPARATOR + hostName);

        for (String value : values) {
            reattemptValue = mergedCSValues(reattemptValue, value);
        }

        logger.info("saveReAttemptVApps() - host: {}, value: {}", hostName, reattemptValue);

        prop.setProperty(REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VAPP_KEY_SUFFIX +
                KEY_SEPARATOR + hostName, reattemptValue);
        storeProperties(prop);
    }


    /**
     * Remove the re-attempt vApps key from the system properties file.
     * @param hostName The host name used as part of creating the key
     */
    public void clearReattemptVApps(String hostName) {
        logger.debug("clearReattemptVApps() - host: {}", hostName);
        removeProperty(REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VAPP_KEY_SUFFIX + KEY_SEPARATOR + hostName);
    }

    /**
     * Retrieve the list of virtual machines associated with the supplied host whose startup
     * should be reattempted.
     *
     * @param hostName Only the virtual machines associated with the host are returned in the list
     * @return A list of virtual machine names associated with the supplied hypervisor host to startup, or null
     */
    public List<String> getReattemptVMStartupList(String hostName) {
        // Reattempt lists keep the stored order, unlike the normal startup lists, and return null
        // when nothing is stored.
        List<String> vmList = null;
        Properties prop = this.loadProperties();
        String reattemptValue = prop.getProperty(REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VMS_KEY_SUFFIX +
                KEY_SEPARATOR + hostName);

        if (reattemptValue != null && !reattemptValue.isEmpty()) {
            vmList = new ArrayList<String>(Arrays.asList(reattemptValue.split(",")));
        }

        logger.debug("getReattemptVMStartupList() - end, result: {}", vmList);
        return vmList;
    }


    /**
     * Retrieve the list of vApps associated with the supplied host whose startup
     * should be reattempted.
     *
     * @param hostName Only the vApps associated with the host are returned in the list
     * @return A list of vApp names associated with the supplied hypervisor host to startup, or null
     */
    public List<String> getReattemptvAppStartupList(String hostName) {
        List<String> vAppList = null;
        Properties prop = this.loadProperties();
        String reattemptValue = prop.getProperty(REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VAPP_KEY_SUFFIX +
                KEY_SEPARATOR + hostName);

        if (reattemptValue != null && !reattemptValue.isEmpty()) {
            vAppList = new ArrayList<String>(Arrays.asList(reattemptValue.split(",")));
        }

        logger.debug("getReattemptvAppStartupList() - end, result: {}", vAppList);
        return vAppList;
    }

    /**
     * Get a list of hosts that have either a VM or vApp to start up that are also not locked for shutdown.
     *
     * @return A LinkedHashSet of hosts that have either a VM or vApp to start up and are not locked.
     */
    public LinkedHashSet<String> getVMAndVAppUnlockedHostList() {
        LinkedHashSet<String> hostList = getVMAndVAppHostList();

        // The iterator's remove is used because removing from the set during a for-each loop would
        // throw ConcurrentModificationException.
        Iterator<String> itr = hostList.iterator();
        while (itr.hasNext()) {
            String hostName = itr.next();

            // Each check rereads the file and resolves the host's FQDN and IP again.
            if (isHostLockedForShutdown(hostName)) {
                itr.remove();
            }
        }

        logger.debug("getVMAndVAppUnlockedHostList() - end, result: {}", hostList);
        return hostList;
    }


    /**
     * The LinkedHashSet created ensures that each normal or Reattempt type VM or vApp host object is unique.
     *
     * @return LinkedHashSet of host names that have VMs or vApps to start up
     */
    public LinkedHashSet<String> getVMAndVAppHostList() {

        Properties prop = this.loadProperties();
        Set<String> keys = prop.stringPropertyNames();
        LinkedHashSet<String> hostSet = new LinkedHashSet<String>();

        for (String key : keys) {
            // Both "<host>_VMs" and "<host>_VApps" end with a suffix matched here, and every
            // Reattempt_ key is matched. "ClusterVMList" and "NonClusterVMList" end with neither
            // suffix.
            if (key.endsWith(VMS_KEY_SUFFIX) || key.endsWith(VAPP_KEY_SUFFIX) ||
                    key.startsWith(REATTEMPT_STARTUP_SUFFIX)) {
                String hostName = parseHostName(key);

                // The set already ignores duplicates. A host with both VM and vApp keys, normal or
                // reattempt, appears once.
                if (! hostSet.contains(hostName)) {
                    hostSet.add(hostName);
                }
            }
        }

        if (! hostSet.isEmpty()) {
            logger.debug("getVMAndVAppHostList() - end, result: {}", hostSet);
        }

        logger.trace("getVMAndVAppHostList() - end, result: {}", hostSet);

        return hostSet;
    }


    /**
     * Parse the host name from a key value that has
     * <hostname>_<key type> or
     * for a locked entry: LOCK_<hostname> - i.e. the 2nd element
     * or
     * Reattempt_<key type>_<hostname> - i.e. the 3rd element
     *
     * @param key The key containing the host to parse
     * @return The parsed host name, or null for a ShutdownAlreadyEnabled key
     */
    private String parseHostName(String key) {
        // Splitting on every underscore means host names are assumed to contain none. For example,
        // "Reattempt_VMs_esx1" yields "esx1" and "esx1_VMs" yields "esx1", but "my_host_VMs"
        // yields "my".
        String term = null;
        String [] tokens = key.split("_");

        // ShutdownAlreadyEnabled keys fall through both inner branches and yield null.
        if (key.startsWith(LOCK_KEY) || key.startsWith(SHUTDOWN_ENABLED_KEY) || key.startsWith(REATTEMPT_STARTUP_SUFFIX)) {
            if (key.startsWith(LOCK_KEY)) {
                term = tokens[1];
            }
            else if (key.startsWith(REATTEMPT_STARTUP_SUFFIX)) {
                term = tokens[2];
            }
        }
        else {
            term = tokens[0];
        }

        logger.debug("parseHostName() - end, result: {}", term);
        return term;
    }

    /**
     * Save the vCSA host & host name in the VCSA_HOST and VCSA_HOSTNAME keys.
     *
     * @param hostName  The host name to save to the property file
     * @param vCSAHostName The vCSA host name to save
     */
    public synchronized void setVcsaHost(String hostName, String vCSAHostName) {

        // These are two separate file writes. A failure between them can leave VCSA_HOST updated
        // without VCSA_HOSTNAME.
        logger.debug("setVcsaHost() - host: {}, VCSA_HOST: {}", vCSAHostName, hostName);

        setProperty(VCSA_HOST,  hostName);
        setProperty(VCSA_HOSTNAME,  vCSAHostName);

        // The host name is also kept in memory, and getVcsaHostName reads only this field. After a
        // new instance is created, that getter returns null until setVcsaHost runs, even though
        // VCSA_HOSTNAME is in the file.
        this.vCSAHostName = vCSAHostName;
    }

    /**
     * Return the vCSA hypervisor host from the system properties file.
     * @return The vCSA host if it exists, else null
     */
    public synchronized String getVcsaHost() {
        String ipAddress = this.getProperty(VCSA_HOST);

        logger.trace("getVcsaHost() - end, result: {}", ipAddress);
        return ipAddress;
    }


    /**
     * Return the vCSA VM name from the system properties file.
     * @return The vCSA VM name if it exists, else null
     */
    public synchronized String getVcsaVmName() {
        String vmName = this.getProperty(VCSA_VM);

        logger.trace("getVcsaVmName() - end, result: {}", vmName);
        return vmName;
    }

    /**
     * Return the vCSA VM hypervisor host name
     * @return The vCSA VM hypervisor host name, or null if not known
     */
    public synchronized String getVcsaHostName() {
        logger.trace("getVcsaHostName() - end, result: {}", this.vCSAHostName);

        return this.vCSAHostName;
    }


    /**
     * Remove all vCSA keys from the system properties file.
     */
    public synchronized void removeVcsaKeys() {

        logger.info("removeVcsaKeys() - removing VCSA_VM, VCSA_HOST & VCSA_HOSTNAME keys from properties file");
        Properties prop = loadProperties();
        // All three keys are removed in one load and store.
        prop.remove(VCSA_VM);
        prop.remove(VCSA_HOST);
        prop.remove(VCSA_HOSTNAME);
        storeProperties(prop);
    }


    /**
     * Remove the vCSA VM key but not the VCSA host or VCSA host name keys.
     */
    public synchronized void removeVcsaVMKey() {
        logger.info("removeVcsaVMKey() - removing VCSA_VM key from properties file");
        Properties prop = loadProperties();
        prop.remove(VCSA_VM);
        storeProperties(prop);
    }

    /**
     * Remove the property of the supplied key if it exists.
     *
     * @param keyProperty Key of the property to be removed.
     * @return Whether the property existed and was removed successfully
     */
    public synchronized boolean removeProperty(String keyProperty) {
        // The properties object is never null, because loadProperties returns an empty one on
        // failure. The file is written only when the key was present.
        boolean removed = false;
        Properties props = loadProperties();

        if (props != null) {
            if (props.containsKey(keyProperty)) {
                props.remove(keyProperty);
                storeProperties(props);
                removed = true;
            }
        }

        logger.info("removeProperty() - end, key: {}, result: {}", keyProperty, removed);
        return removed;
    }

    /**
     * Get the property value for the supplied key.
     *
     * @param key The key to use in retrieving the value from the property file
     * @return The value associated with the key, which could be null
     */
    public String getProperty(String key) {
        // This method is not synchronized. It does a single read and does no write.
        Properties props = loadProperties();
        String value = props.getProperty(key);

        logger.trace("getProperty() - {} = {}", key, value);
        return value;
    }

    /**
     * Store the supplied propertyValue value in the property file using the supplied name as the key.
     *
     * @param name The key to store the value against in the properties file
     * @param propertyValue The property value to store
     */
    public synchronized void setProperty(String name, String propertyValue) {
        logger.info("setProperty() - {} = {}", name, propertyValue);
        // An existing value is replaced, not merged. A null propertyValue makes
        // Properties.setProperty throw NullPointerException.
        Properties props = loadProperties();
        props.setProperty(name, propertyValue);
        storeProperties(props);
    }

    /**
     * Create the comma separated value (CSV) string for the supplied values. The value is added to the existing value
     * string if this does not already contain that value.
     * @param values Comma separated values to use.
     * @param value The non-duplicated value to add to the supplied values
     * @return The CSV string with the additional value added
     */
    public String mergedCSValues(String values, String value) {
        // For example, ("a,b", "c") gives "a,b,c"; ("a,b", "b") gives "a,b"; and (null or "", "c")
        // gives "c".
        StringBuffer sb = new StringBuffer();
        if (values != null && !values.equals("")) {
            // A trailing comma is always appended and then deleted below, so the result never ends
            // with a comma.
            sb.append(values + ",");
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(values.split(",")));
            // The duplicate test is an exact, case-sensitive match against the split names.
            if (!list.contains(value)) {
                sb.append(value + ",");
            }
            sb.deleteCharAt(sb.length() - 1);
        } else
            sb.append(value);

        logger.debug("mergedCSValues() - {}", sb);
        return sb.toString();
    }

    /**
     * Store the host and VM associated with the host.
     *
     * @param hostName the host to store against
     * @param vmName   A virtual machine running on the host to add for later shutdown
     */
    public synchronized void saveVMToPropertyFile(String hostName, String vmName) {
        logger.debug("saveVMToPropertyFile() - host: {}, VM: {}", hostName, vmName);

        Properties prop = loadProperties();
        // The key is <host>_VMs, and a name already in the list is not added twice.
        String vmValues = mergedCSValues(prop.getProperty(hostName + KEY_SEPARATOR + VMS_KEY_SUFFIX), vmName);
        prop.setProperty(hostName + KEY_SEPARATOR + VMS_KEY_SUFFIX, vmValues);

        logger.info("saveVMToPropertyFile() - new VM list: {}", vmValues);

        this.storeProperties(prop);
    }

    /**
     * Remove a VM from the VM list stored for the host.
     *
     * @param hostName the host the VM is stored against
     * @param vmName   Name of the virtual machine to remove from the vms to shutdown list
     */
    public synchronized void removeVM(@NonNull String hostName, @NonNull String vmName) {
        logger.debug("removeVM() - host: {}, VM: {}", hostName, vmName);

        final Properties props = loadProperties();
        final String existingVMStr = props.getProperty(hostName + KEY_SEPARATOR + VMS_KEY_SUFFIX);
        if (existingVMStr == null) {
            logger.debug("removeVM() - no VM list stored for host: {}", hostName);
            return;
        }

        // Only the first occurrence of vmName is removed.
        final List<String> existingVMList = new ArrayList<String>(Arrays.asList(StringUtils.split(existingVMStr, ',')));
        existingVMList.remove(vmName);

        final String updatedVMList = StringUtils.join(existingVMList, ',');

        // The key is kept even when the last VM is removed; it then holds "". The startup getters
        // treat "" as no VMs.
        props.setProperty(hostName + KEY_SEPARATOR + VMS_KEY_SUFFIX, updatedVMList);

        logger.info("removeVM() - new VM list: {}", updatedVMList);

        storeProperties(props);
    }

    /**
     * Store the host and VMs map associated with the host.
     *
     * @param hostName the host to store for
     * @param vmMap    keySet indicate the virtual machines running on the host
     */
    public synchronized void saveVMToPropertyFile(String hostName, Map<String, String> vmMap) {
        // Only the map's keys are used, and the values are ignored. Each VM causes its own load
        // and store, so a failure partway leaves the earlier VMs saved.
        vmMap.keySet().forEach(
                vmName -> {
                    logger.debug("saveVMToPropertyFile() - host: {}, VM: {}", hostName, vmName);

                    Properties prop = loadProperties();
                    String vmValues = mergedCSValues(prop.getProperty(hostName + KEY_SEPARATOR + VMS_KEY_SUFFIX), vmName);
                    prop.setProperty(hostName + KEY_SEPARATOR + VMS_KEY_SUFFIX, vmValues);

                    logger.info("saveVMToPropertyFile() - new VM list: {}", vmValues);

                    this.storeProperties(prop);
                }
        );
    }

    /**
     * Clear the stored VM names of the host.
     *
     * @param hostName host whose old VMs need to be removed
     */
    public void clearVMs(String hostName) {
        // removeProperty is synchronized, so this method needs no lock of its own.
        logger.debug("clearVMs() - host: {}", hostName);
        removeProperty(hostName + KEY_SEPARATOR + VMS_KEY_SUFFIX);
    }

    /**
     * Store the host and vApp associated with the host.
     *
     * @param hostName the host to store against
     * @param vAppName A vApp running on the host to add for later shutdown
     */
    public synchronized void savevAppToPropertyFile(String hostName, String vAppName) {
        Properties prop = loadProperties();
        logger.debug("savevAppToPropertyFile() - host: {}, vApp: {}", hostName, vAppName);

        // The key is <host>_VApps, merged without duplicates like the VM list.
        String vAppValues = mergedCSValues(prop.getProperty(hostName + KEY_SEPARATOR + VAPP_KEY_SUFFIX), vAppName);
        prop.setProperty(hostName + KEY_SEPARATOR + VAPP_KEY_SUFFIX, vAppValues);

        logger.info("savevAppToPropertyFile() - new Vapp list: {}", vAppValues);
        storeProperties(prop);
    }


    /**
     * Delete the Vapps from the property file of host entry.
     * @param hostName host whose old vApps need to be removed
     */
    public void clearVApps(String hostName) {
        logger.debug("clearVApps() - host: {}", hostName);
        removeProperty(hostName + KEY_SEPARATOR + VAPP_KEY_SUFFIX);
    }

    /**
     * Return the vApps for hosts stored in the property file.
     *
     * @return The list of vApps for all hosts from the VirtualizationFileStore.properties file
     */
    public List<List<String>> getVApps() {
        List<List<String>> vApps = new ArrayList<>();
        Properties prop = this.loadProperties();
        Set<String> keys = prop.stringPropertyNames();

        for (String key : keys) {
            // Reattempt vApp keys start with "Reattempt_VApps_" and do not end with the suffix, so
            // only normal <host>_VApps lists are returned, one inner list per host.
            if (key.endsWith(VAPP_KEY_SUFFIX)) {
                String vAppArray = prop.getProperty(key);
                if (vAppArray != null && !vAppArray.isEmpty()) {
                    vApps.add(new ArrayList<>(Arrays.asList(vAppArray.split(","))));
                }
            }
        }

        logger.debug("getVApps() - end, result: {}", vApps);
        return vApps;
    }


    /**
     * Retrieve the CVM for the supplied host.
     *
     * @param hostName - The host name to lookup a CVM.
     * @return The found CVM name if it exists, an empty string if no host is supplied, else null.
     */
    public String getCvmName(String hostName) {
        // An empty or null host returns "", while a host without a stored CVM returns null from
        // getProperty. Callers must handle both.
        String cvmName = "";
        logger.debug("getCvmName() - start, host: {}", hostName);

        if (StringUtils.isEmpty(hostName)) {
            logger.debug("getCvmName() - no host, no CVM");
            return cvmName;
        }

        try {
            Properties prop = loadProperties();
            // The key is <host>_CVM, because CVM_KEY_SUFFIX already includes the separator.
            cvmName = prop.getProperty(hostName.concat(CVM_KEY_SUFFIX));
        } catch (NullPointerException npe) {
            logger.error("getCvmName() - NullPointerException: ", npe);
        }

        logger.debug("getCvmName() - end, result: {}", cvmName);
        return cvmName;
    }


    /**
     * Store the host and CVM associated with the host.
     *
     * @param hostName the host to store against
     * @param cvmName   The hosts CVM to save for later shutdown
     */
    public synchronized void saveCvmToPropertyFile(String hostName, String cvmName) {
        logger.info("saveCvmToPropertyFile() - start, host: {}, CVM: {}", hostName, cvmName);
        Properties prop = loadProperties();
        // A null hostName throws NullPointerException here, unlike clearCvm, which ignores null.
        prop.setProperty(hostName.concat(CVM_KEY_SUFFIX), cvmName);
        this.storeProperties(prop);
    }

    /**
     * Remove the Cvm from the property file.
     *
     * @param hostName the host whose CVM key is removed
     */
    public synchronized void clearCvm(String hostName) {
        logger.debug("clearCvm() - start, host: {}", hostName);

        // A null host is ignored rather than building the key "null_CVM".
        if (hostName != null) {
            removeProperty(hostName.concat(CVM_KEY_SUFFIX));
        }
    }


    public synchronized void clearHostVAppsFromPropertyFile(String hostName) {

        // Both the normal and the reattempt vApp keys for the host are removed, each in its own
        // write.
        String hostVApps = hostName + KEY_SEPARATOR + VAPP_KEY_SUFFIX;
        String reattemptHostVApps = REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VAPP_KEY_SUFFIX + KEY_SEPARATOR + hostName;

        logger.debug("clearHostVAppsFromPropertyFile() - start, host: {}", hostName);

        if (removeProperty(hostVApps)) {
            logger.debug("clearHostVAppsFromPropertyFile() - removed invalid key: {}", hostVApps);
        }

        if (removeProperty(reattemptHostVApps)) {
            logger.debug("clearHostVAppsFromPropertyFile() - removed invalid key: {}", reattemptHostVApps);
        }
    }


    public synchronized void clearHostVMsFromPropertyFile(String hostName) {

        // Both the normal and the reattempt VM keys for the host are removed, each in its own
        // write.
        String hostVMs = hostName + KEY_SEPARATOR + VMS_KEY_SUFFIX;
        String reattemptHostVMs = REATTEMPT_STARTUP_SUFFIX + KEY_SEPARATOR + VMS_KEY_SUFFIX + KEY_SEPARATOR + hostName;

        logger.debug("clearHostVMsFromPropertyFile() - start, host: {}", hostName);

        if (removeProperty(hostVMs)) {
            logger.debug("clearHostVMsFromPropertyFile() - removed invalid key: {}", hostVMs);
        }

        if (removeProperty(reattemptHostVMs)) {
            logger.debug("clearHostVMsFromPropertyFile() - removed invalid key: {}", reattemptHostVMs);
        }
    }
    
    

    /**
     * Set that the Nutanix Cluster was stopped when the hypervisor systems were shutdown.
     */
    public synchronized void setNutanixClusterStopped() {
        logger.info("setNutanixClusterStopped() - set to true");
        Properties prop = loadProperties();

        // The value is the literal "true", and the reader below compares it without regard to
        // case.
        prop.setProperty(NTNX_CLUSTER_STOPPED, "true");
        this.storeProperties(prop);
    }


    /**
     * Remove the Nutanix cluster stopped key.
     */
    public synchronized void clearNutanixClusterStopped() {
        logger.debug("clearNutanixClusterStopped() - clearing");
        removeProperty(NTNX_CLUSTER_STOPPED);
    }


    /**
     * Determine whether the Nutanix hypervisor systems are currently stopped.
     * @return Whether the Nutanix cluster is stopped
     */
    public synchronized boolean isNutanixClusterStopped() {
        Properties prop = loadProperties();

        String value = prop.getProperty(NTNX_CLUSTER_STOPPED);
        logger.trace("isNutanixClusterStopped() - value: {}", value);

        // A missing key or any value other than "true" means not stopped.
        if (value != null && "true".equalsIgnoreCase(value)) {
            logger.debug("isNutanixClusterStopped() - Nutanix Cluster is stopped");
            return true;
        }

        return false;
    }
    
    

    /**
     * Set that the Hyperflex Cluster was stopped when the hypervisor systems were shutdown.
     */
    public synchronized void setHyperflexClusterStopped() {
        logger.info("setHyperflexClusterStopped() - set to true");
        Properties prop = loadProperties();

        // The value is the literal "true", and the reader below compares it without regard to
        // case.
        prop.setProperty(HYPERFLEX_CLUSTER_STOPPED, "true");
        this.storeProperties(prop);
    }


    /**
     * Remove the Hyperflex cluster stopped key.
     */
    public synchronized void clearHyperflexClusterStopped() {
        logger.debug("clearHyperflexClusterStopped() - clearing");
        removeProperty(HYPERFLEX_CLUSTER_STOPPED);
    }


    /**
     * Determine whether the Hyperflex hypervisor systems are currently stopped.
     * @return Whether the Hyperflex cluster is stopped
     */
    public synchronized boolean isHyperflexClusterStopped() {
        Properties prop = loadProperties();

        String value = prop.getProperty(HYPERFLEX_CLUSTER_STOPPED);
        logger.trace("isHyperflexClusterStopped() - value: {}", value);

        if (value != null && "true".equalsIgnoreCase(value)) {
            logger.debug("isHyperflexClusterStopped() - Hyperflex Cluster is stopped");
            return true;
        }

        return false;
    }
    
    public boolean isHCIClusterStopped() {

    	// Each check loads the file separately.
    	return (isNutanixClusterStopped() || isHyperflexClusterStopped());
    }
    
    
    /**
     * Save into property file whether the vCLS had been disabled as a deactivate action or not.
     *
     * @param isDisabled If vCLS had been disabled
     */
    public void setVclsDisabled(boolean isDisabled) {
        logger.trace("setVclsDisabled() - setting");
        // false is stored explicitly rather than removing the key. Readers treat a false value and
        // a missing key the same.
        setProperty(VCLS_DISABLED, Boolean.toString(isDisabled));
    }


    /**
     * Query whether the vCLS had been already disabled as a deactivate action or not based on the stored
     * property value.
     * @return If the vCLS had been disabled
     */
    public boolean isVclsDisabled() {
        // Boolean.parseBoolean returns false for a missing key, because null parses as false.
        return Boolean.parseBoolean(getProperty(VCLS_DISABLED));
    }
    
    
    /**
     * Remove the VCLS cluster disabled key.
     */
    public void clearVclsDisabled() {
    	logger.trace("clearVclsDisabled() - clearing");
        removeProperty(VCLS_DISABLED);
    }
    
    public void setHaDisabled(boolean isDisabled) {
        // As with vCLS, false is stored as a value. A missing key reads as false too.
        setProperty(HA_DISABLED, Boolean.toString(isDisabled));
    }


    public boolean isHaDisabled() {
        return Boolean.parseBoolean(getProperty(HA_DISABLED));
    }

    
    
    /**
     * Remove the HA cluster disabled key.
     */
    public void clearHA() {
        logger.debug("clearHA() - clearing");
        removeProperty(HA_DISABLED);
    }
    
    
    public boolean isHAorVCLSDisabled() {
    	
    	return (isHaDisabled() || isVclsDisabled());
    }
    
    
    public void setVsanRecoveryNeeded(boolean isDisabled) {
        // The parameter is stored as the recovery-needed flag itself. true means recovery is
        // needed.
        setProperty(VSAN_RECOVERY_NEEDED, Boolean.toString(isDisabled));
    }

    
    public boolean isVsanRecoveryNeeded() {
        // A missing key reads as false.
        return Boolean.parseBoolean(getProperty(VSAN_RECOVERY_NEEDED));
    }
    
    
    public void clearVsanRecoveryNeeded() {
        logger.debug("clearVsanRecoveryNeeded() - clearing");
        removeProperty(VSAN_RECOVERY_NEEDED);
    }
}
