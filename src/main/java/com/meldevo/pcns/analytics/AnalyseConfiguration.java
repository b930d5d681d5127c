package com.meldevo.pcns.analytics;

import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.VM;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.EventLists;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.hyperflex.HyperflexConnection;
import com.meldevo.pcns.hyperflex.HyperflexDetails;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.nutanixservice.NutanixService;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.pcns.util.OSVersionInfo;
import com.meldevo.pcns.vxrail.VxRailConnection;
import com.meldevo.pcns.vxrail.VxRailDetails;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AnalyseConfiguration creates Custom tags and properties from the config file
 * for each installation.
 * <p>
 * This includes the current language, JDK version, OS information, network
 * configuration, UPS and UPS group counts, virtualisation and hyperconverged
 * versions, protected VM counts, host settings, SNMP settings, SSH actions,
 * shutdown events and command file events.
 */
public class AnalyseConfiguration {
    private static final Logger logger = LogManager.getLogger(AnalyseConfiguration.class);

    @NonNull
    private ConfigurationManager config;

    protected ServiceManager services;

    protected OSVersionInfo os;
    // number of seconds to wait before retrying external systems after failure
    private int retryDelay = 10;

    public AnalyseConfiguration(@NonNull ConfigurationManager config) {
        os = OSVersionInfo.getOSVersionInfo();
        this.config = config;
    }

    /**
     * Scans the config and returns a map of custom tag keys and settings
     *
     * @return the custom properties, including the enabled feature tags
     */
    public Map<String, Object> getCustomProperties() {
        logger.debug("getCustomProperties()");
        Map<String, Object> properties = new HashMap<>();
        // Add some general properties
        properties.put("PCNSLanguage", Locale.getDefault().getLanguage());
        // From OSVersionInfo
        if (os != null) {
            properties.put("PCNSOSName", os.getName());
            properties.put("PCNSOSEdition", os.getEdition());
            properties.put("PCNSOSVersion", os.getVersion());
        }

        /*
         * Java Version.
         */
        properties.put("JDK_Version",
                System.getProperty("java.vm.name", "") + " (" + System.getProperty("java.vm.version", "") + ")");

        /*
         * Tags represent boolean settings that are enabled.
         */
        HashSet<String> tags = new HashSet<>();

        try {
            // Network Configuration type (static, dhcp)
            addPropertyFromIniValue(properties, "NetworkManagementCard", "mode");
            addPropertyFromIniValue(properties, "Networking", "NetworkConfig");

            // Number of additional of UPS devices
            Integer upsIndex;
            for (upsIndex = 0; config.containsKey("NetworkManagementCard",
                    "IP_" + (upsIndex + 1)); upsIndex++) {
            }
            properties.put("UPS_Count", upsIndex);

            // Number of UPS groups
            Integer upsGroupIndex;
            for (upsGroupIndex = 0; config.containsSection(
                    "advanced_ups_setup_" + upsGroupIndex); upsGroupIndex++) {
            }
            if (upsGroupIndex > 0) {
                // Only report if there was some groups discovered
                properties.put("UPS_Group_Count", upsGroupIndex);
            }

            // Virtual install properties
            addPropertiesHCI(properties, tags);

            // specific tags
            addTagFromIniIfEnabled(tags, "HostDetails", "is_VCSA");
            addTagFromIniIfEnabled(tags, "HostConfigSettings", "Skip_Maintenance_Mode");
            addTagFromIniIfEnabled(tags, "HostConfigSettings", "vm_prioritization_enabled");
            addTagFromIniIfEnabled(tags, "HostConfigSettings", "enable_hvstopcluster");
            addPropertyFromIniMaxAdvanced(properties, upsGroupIndex,
                    "HostConfigSettings", "vsan_ftt_level", "enable_vsan_ftt", "vsan_ftt_level");
            addPropertyFromIniMaxAdvanced(properties, upsGroupIndex,
                    "HostConfigSettings", "cluster_shutdown_duration", null, "cluster_shutdown_duration");
            addPropertyFromIniMaxAdvanced(properties, upsGroupIndex, "HostConfigSettings",
                    "cluster_startup_duration", null, "cluster_startup_duration");

            addPropertyFromIniValue(properties, "VxRailClusterDetails",
                    "cluster_shutdown_delay");
            addPropertyFromIniValue(properties, "VxRailClusterDetails",
                    "cluster_shutdown_duration");
            addPropertyFromIniValue(properties, "HostConfigSettings", "autostart_delay");

            // Creation and execution of SSH actions: Stores the number of SSHActions.
            addTagSSHActions(tags, properties);

            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "Shutdown",
                    "turnOffUps");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "Shutdown",
                    "turnOffSOG");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "Shutdown",
                    "shutdownCommandFileEnabled");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "enable_host_maintenance");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "enable_host_shutdown");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "delay_maintenance_mode");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "enable_guest_vm_migration");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "enable_guest_vm_vapp_shutdown");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "enable_guest_vm_vapp_startup");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "uvm_startup_enable", "enable_guest_vm_vapp_startup");
            addPropertyFromIniMaxAdvanced(properties, upsGroupIndex, "HostConfigSettings",
                    "cvm_shutdown_duration", null, "cvm_shutdown_duration");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "cvm_startup_enable");
            addPropertyFromIniMaxAdvanced(properties, upsGroupIndex, "HostConfigSettings",
                    "cvm_startup_duration", "cvm_startup_enable", "cvm_startup_duration");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "afs_shutdown_enable");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "afs_startup_enable");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "ongoing_replication_abort_delay_enable");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "enable_vsan_ftt");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "enable_custom_target_vm_migration");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "metro_availability_disable");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "metro_availability_re-enable");
            addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, "HostConfigSettings",
                    "ovc_startup_enable");
            addTagFromIniIfEnabled(tags, "HostConfigSettings", ConfigurationKeys.ENABLE_PLUGIN);
            addTagFromIniIfEnabled(tags, "HostConfigSettings", "startup_waits_for_all_hosts_online");

            // PCNS on a VM. Note: this is under Networking in ini.
            addTagFromIniIfEnabled(tags, "Networking",
                    "isPCNSonVM");

            // Number of SNMP traps services and summaries enabled: SNMPv1, SNMPv3, none, Critical Events
            // ('on' or 'off' and total receiver
            addTagFromIniIfEnabled(tags, "SNMP",
                    "SNMPv1_Enabled");
            addTagFromIniIfEnabled(tags, "SNMP",
                    "SNMPv3_Enabled");
            addTagFromIniIfEnabled(tags, "SNMP",
                    "LostCommsEvents_Enabled", "LostComms_Trap");
            addTagFromIniIfEnabled(tags, "SNMP",
                    "UPSCriticalEvents_Enabled", "CriticalEvent_Trap");
            addSNMPTrapReceiverProperty(properties);

            Map<String, Integer> shutdownEvents = getShutdownEvents();
            properties.put("Shutdown_events", shutdownEvents.keySet().toArray());
            properties.put("Shutdown_event_delay", shutdownEvents.entrySet().stream()
                    .filter(a -> !Objects.isNull(a.getValue())).map(a -> String.format("%s:%06d", a.getKey(), a.getValue())).collect(Collectors.toList()).toArray());
            properties.put("Cmd_events", getCmdFileEvents().toArray());

        } catch (Exception e) {
            logger.warn("Error creating custom tags.  Will continue as best it can, but some tags will be missing.",
                    e);
        }
        // Set Boolean Features
        logger.debug("feature tags:{}", tags);
        properties.put("features", tags.toArray());

        logger.debug("Custom Properties: {}", properties);
        return properties;
    }

    /**
     * Helper method to get the required property from ini and add it to the map
     *
     * @param properties
     * @param section
     * @param key
     * @return returns the property if one was found, or null if not present
     */
    private String addPropertyFromIniValue(Map<String, Object> properties, String section, String key) {
        String property = config.getString(section, key);
        if (!StringUtils.isBlank(property)) {
            properties.put(key, property);
        }
        return property;
    }

    /**
     * Helper method to get the required property from ini and put it in the set of
     * tags.
     *
     * @param tags
     * @param section
     * @param key
     * @return returns the property if one was found, or null if not present
     */
    private String addTagFromIniValue(Set<String> tags, String section, String key) {
        String property = config.getString(section, key);
        if (!StringUtils.isBlank(property)) {
            tags.add(property);
        }
        return property;
    }

    /**
     * Checks if boolean tag key (same as tag value) is present and true and if so
     * adds it to the tags set.
     *
     * @param tags
     * @param section
     * @param key
     */
    private void addTagFromIniIfEnabled(Set<String> tags, String section, String key) {
        addTagFromIniIfEnabled(tags, section, key, key);
    }

    /**
     * Checks if boolean section+key is present and true and adds the tag to the
     * tags set.
     *
     * @param tags
     * @param section
     * @param key
     * @param tag
     */
    private void addTagFromIniIfEnabled(Set<String> tags, String section, String key, String tag) {
        try {
            if (config.getBoolean(section, key)) {
                tags.add(tag);
            }
        } catch (NoSuchElementException e) {
        }
    }

    /**
     * Checks if boolean section+key is present and true and adds the tag to the
     * tags set. Checks basic UPS section first, then all advanced groups.
     *
     * @param tags
     * @param upsGroupIndex
     * @param section
     * @param key
     */
    private void addTagFromIniIfEnabledAdvanced(Set<String> tags, Integer upsGroupIndex, String section,
                                                String key) {
        addTagFromIniIfEnabledAdvanced(tags, upsGroupIndex, section, key, key);
    }

    /**
     * Checks if boolean section+key is present and true and adds the tag to the
     * tags set. Checks basic UPS section first, then all advanced groups.
     *
     * @param tags
     * @param upsGroupIndex
     * @param section
     * @param key
     * @param tag
     */
    private void addTagFromIniIfEnabledAdvanced(Set<String> tags, Integer upsGroupIndex, String section,
                                                String key, String tag) {
        try {
            // Check base
            if (config.getBoolean(section, key)) {
                tags.add(tag);
            }
        } catch (NoSuchElementException e) {
        }
        for (int i = 0; i <= upsGroupIndex; i++) {
            try {
                if (config.getBoolean("advanced_ups_setup_" + i, key)) {
                    tags.add(tag);
                }
            } catch (NoSuchElementException e) {
            }
        }
    }

    /**
     * Checks to see if base or advanced section has the specified section+key, and
     * if so adds the largest value found to the properties using propertyName as
     * the name. If checkSettingKey is given, only sections where it is enabled are
     * used. If no value is used but the key exists, "disabled" is stored.
     *
     * @param properties
     * @param upsGroupIndex
     * @param section
     * @param key
     * @param checkSettingKey
     * @param propertyName
     */
    private void addPropertyFromIniMaxAdvanced(Map<String, Object> properties, Integer upsGroupIndex, String section,
                                               String key, String checkSettingKey, String propertyName) {
        Integer result = null;

        // find the largest value set if it exists
        try {
            // check for setting if it is required
            if (checkSettingKey == null || config.getBoolean(section, checkSettingKey)) {
                result = config.getInt(section, key);
            }

        } catch (NoSuchElementException e) {
        }

        for (int i = 0; i <= upsGroupIndex; i++) {
            try {
                String advancedSection = "advanced_ups_setup_" + i;
                if (checkSettingKey == null || config.getBoolean(advancedSection, checkSettingKey)) {
                    Integer number = config.getInt(advancedSection, key);
                    if (result == null || number > result) {
                        result = number;
                    }
                }
            } catch (NoSuchElementException e) {
            }
        }
        if (result != null) {
            properties.put(propertyName, result);
        } else if (config.containsKey(section, key)){ // the property exists but it is disabled
            properties.put(propertyName, "disabled");
        }
    }

    /**
     * Counts the SSH actions in the ini file, the total SSH actions is added as a
     * property and the trigger is added as a tag
     *
     * @param tags
     * @param properties
     */
    private void addTagSSHActions(Set<String> tags, Map<String, Object> properties) {

        // Only Store the total enabled Sections count, but add a tag for each type of trigger.
        Set<String> sshSections = config.getSections().stream().filter(a -> a.startsWith("SSHAction"))
                .filter(a -> config.getBoolean(a,
                        "ssh_action_enabled")).collect(Collectors.toSet());
        int sectionsCount = sshSections.size();
        // Add unique trigger values as individual tags
        sshSections.stream().forEach(a -> {
            String sequence = config.getString(a,
                    "ssh_action_sequence");
            if (StringUtils.equals(sequence, SSHActionTrigger.ON_STARTUP.getIniSetting())) {
                tags.add("sshAction_" + SSHActionTrigger.ON_STARTUP.getIniSetting());
            } else if (StringUtils.equals(sequence, SSHActionTrigger.AFTER_HOST_SHUTDOWN.getIniSetting())) {
                tags.add("sshAction_" + SSHActionTrigger.AFTER_HOST_SHUTDOWN.getIniSetting());
            } else if (StringUtils.equals(sequence, SSHActionTrigger.BEFORE_HOST_SHUTDOWN.getIniSetting())) {
                tags.add("sshAction_" + SSHActionTrigger.BEFORE_HOST_SHUTDOWN.getIniSetting());
            } else if (StringUtils.equals(sequence, SSHActionTrigger.BEFORE_VM_SHUTDOWN.getIniSetting())) {
                tags.add("sshAction_" + SSHActionTrigger.BEFORE_VM_SHUTDOWN.getIniSetting());
            }
        });
        // add a tag if any are enabled, and store the number of tags
        if (sectionsCount > 0){
            tags.add("ssh_action_enabled");
        }
        properties.put("ssh_action_enabled", sectionsCount);
    }

    /**
     * Stores the number of enabled SNMP trap receivers
     *
     * @param properties
     */
    private void addSNMPTrapReceiverProperty(Map<String, Object> properties) {
        String section = "SNMP";
        int trapReceiverCount = 0;
        for (int i = 1; config.containsKey("SNMP",
                "TrapReceiver_" + i + "_Enabled"); i++) {
            if (config.getBoolean("SNMP",
                    "TrapReceiver_" + i + "_Enabled")) {
                trapReceiverCount++;
            }
        }
        properties.put("SNMPTrapReceivers", trapReceiverCount);
    }

    /**
     * Adds the virtualisation and hyperconverged properties, their versions and
     * the protected VM counts.
     *
     * @param properties
     * @param tags
     */
    private void addPropertiesHCI(Map<String, Object> properties, HashSet<String> tags) {
        logger.debug("addPropertiesHCI() - start");
        String virtualInstall = addPropertyFromIniValue(properties, "Networking",
                "VirtualInstall");
        if (StringUtils.isBlank(virtualInstall)) {
            logger.debug("addPropertiesHCI() - no virtualisation enabled");
            return;
        }
        // add the node type as a tag
        String configurationMode = addTagFromIniValue(tags, "HostDetails",
                "ConfigurationMode");

        // load HCI tool versions
        String vmWareVersion = null;
        String vmWareBuild = null;
        String virtualManagerVersion = null;
        String virtualManagerBuild = null;
        if ("VMWare".equals(virtualInstall)) { // Get host System Version information
            List<String> version = getWithRetry(this::getVMWareVersion);
            vmWareVersion = safeGet(version, 0);
            vmWareBuild = safeGet(version, 1);

            if ("Managed".equals(configurationMode)) { // add vc version
                version = getWithRetry(this::getVCenterVersion);
                virtualManagerVersion = safeGet(version, 0);
                virtualManagerBuild = safeGet(version, 1);
            }
        }

        if ("Hyper-V".equals(virtualInstall) && "Managed".equals(configurationMode)) { // add scvmm version
            List<String> version = getSCVMMVersion();
            virtualManagerVersion = safeGet(version, 0);
            virtualManagerBuild = safeGet(version, 1);
        }

        if ("Nutanix".equals(virtualInstall)) {
            // for Nutanix only Managed Mode is used.
            // (Ignores configration mode value in the ini)
            configurationMode = "Managed";
            tags.add(configurationMode);
        }

        // add the versions to the properties
        safePut(properties, "VirtualInstall_version", vmWareVersion);
        safePut(properties, "VirtualInstall_build", vmWareBuild);
        safePut(properties, "VirtualManager_version", virtualManagerVersion);
        safePut(properties, "VirtualManager_build", virtualManagerBuild);

        // the actual hyperconverged support. Uses the ini value if set
        String hyperconvergedSupport = config.getString("HostDetails",
                "hyperconverged_support");
        if (StringUtils.isNotBlank(hyperconvergedSupport) && !"none".equals(hyperconvergedSupport)){
            properties.put("hyperconverged_support", hyperconvergedSupport);
        } else if ("Nutanix".equalsIgnoreCase(virtualInstall)){
            hyperconvergedSupport = "nutanixAHV";
            properties.put("hyperconverged_support", hyperconvergedSupport);
        } else if (services != null && services.getVsanUtils().isVsanCluster()){
            hyperconvergedSupport = "vSAN";
            properties.put("hyperconverged_support", hyperconvergedSupport);

        }

        // Add the version of the selected hyperconverged support
        String hyperconverged_version = null;
        switch (StringUtils.defaultString(hyperconvergedSupport)) {
            case "hyperflex":
                logger.debug("addPropertiesHCI() - Hyperflex version");
                // Returns null if can't get version after retry
                hyperconverged_version = safeGet(getWithRetry(this::getHyperflexVersion), 0);
                break;
            case "simplivity":
                logger.debug("addPropertiesHCI() - Simplivity version");
                hyperconverged_version = safeGet(getWithRetry(this::getSimplivityVersion), 0);
                break;
            case "nutanix":
            case "nutanixAHV":
                logger.debug("addPropertiesHCI() - Nutanix version");
                // Returns null if can't get version after retry
                hyperconverged_version = safeGet(getWithRetry(this::getNutanixVersion), 0);
                break;
            case "vxrail":
                logger.debug("addPropertiesHCI() - vxRail version");
                hyperconverged_version = safeGet(getWithRetry(this::getVxRailVersion), 0);
                break;
            default:
                logger.debug("addPropertiesHCI() - no HCI version for {}", hyperconvergedSupport);
                break;
        }
        // Store the converged support version
        safePut(properties, "hci_version", hyperconverged_version);

        // number of hosts is only required in 'managed' mode
        if ("Managed".equals(configurationMode)) {
            properties.put("HyperVisor_nodes", getHostList().size());
        }

        // Add counts for protected VMs
        addProtectedVMCounts(properties, virtualInstall, configurationMode);
        logger.debug("addPropertiesHCI() - end");
    }

    /**
     * Returns the list of all hosts in the ini for UPS and Advanced UPS. Strips out
     * any vSAN tags
     *
     * @return the host names
     */
    private List<String> getHostList() {
        logger.debug("getHostList() - start");
        List<String> hosts = new ArrayList<>();

        String hostlist = config.getString("HostConfigSettings", "hostlist");
        if (StringUtils.isNotBlank(hostlist)) {
            hosts.addAll(Arrays.asList(hostlist.split("\\|")));
        }
        // handle advanced groups
        int upsIndex = 0;
        while (config.containsKey("advanced_ups_setup_" + upsIndex, "hostlist")) {
            hostlist = config.getString("advanced_ups_setup_" + upsIndex, "hostlist");
            if (StringUtils.isNotBlank(hostlist)) {
                String[] split = hostlist.split("\\|");
                for (String tmp : split) {
                    // keep only the host part before any '&'
                    hosts.add(tmp.split("&")[0]);
                }
            }
            upsIndex++;
        }
        logger.debug("getHostList() - found {}", hosts);
        // strip vSAN tags from the host names
        hosts = hosts.stream().map(VsanUtils::removeVsanTagsFromHostname).collect(Collectors.toList());
        logger.debug("getHostList() - returns {}", hosts);
        return hosts;

    }

    /**
     * Adds count of protected VM's and also vapps to the properties. Excludes
     * special HCI VMs and vSAN witness VMs.
     *
     * @param properties
     * @param virtualInstall
     * @param configurationMode
     */
    private void addProtectedVMCounts(Map<String, Object> properties, String virtualInstall,
                                      String configurationMode) {
        logger.debug("addProtectedVMCounts() - start");
        List<PrioritizedVM> vmList = null;
        if (StringUtils.equals("VMWare", virtualInstall) && "Managed".equals(configurationMode)) {
            vmList = services.getHostSystemUtils().getPrioritizationVMs();
            vmList = services.getVMPriorityTreeHelper().filterOutSpecialHCIVMs(vmList);

            if (vmList != null) {
                // exclude vSAN witness VMs
                vmList = vmList.stream().filter(a -> !a.isvSanWitness()).collect(Collectors.toList());
            }
        }
        if (StringUtils.equals("Nutanix", virtualInstall)) {
            String clusterName = Utils.getWebServerResourceBundle(Locale.getDefault()).getResourceBundle()
                    .getString("VMPrioritization.DefaultClusterName");
            vmList = services.getNutanixUtils().getPrioritizationVMs(clusterName);

        }
        if (vmList != null){
            logger.debug("addProtectedVMCounts() - vm list {}", vmList.stream().map(VM::getVMName).collect(Collectors.toList()));
            Integer vappCount = (int)vmList.stream().filter(VM::isVirtualApp).count();
            logger.debug("addProtectedVMCounts() - user vapp count:{}", vappCount);
            Integer vmCount = (int)vmList.stream().filter(a -> !a.isVirtualApp()).count();
            logger.debug("addProtectedVMCounts() - user vm count:{}", vmCount);

            properties.put("VM_count", vmCount);
            if (!StringUtils.equals("Nutanix", virtualInstall)) {
                // vapps are not counted for Nutanix
                properties.put("VApp_count", vappCount);
            }
        }
    }

    /**
     * runs the supplied method up to three times if it fails. returns null if still
     * unable to read after 3 attempts.
     *
     * @param method
     * @return the result, or null
     */
    private List<String> getWithRetry(Supplier<List<String>> method) {
        List<String> version = null;
        int attempts = 0;
        // run up to 3 times on failure
        while (version == null && attempts < 3) {
            attempts++;
            try {
                version = method.get();
            } catch (Exception e) {
                logger.debug("getWithRetry() - error calling {}, will try again");
            }
            if (version == null || version.isEmpty() || version.stream().allMatch(Objects::isNull)) {
                // failed
                version = null;
                new CountdownTimer(retryDelay, TimeUnit.SECONDS).sleep();
            }
        }

        logger.debug("getWithRetry() - end. returning {} after {} attempts", version, attempts);
        return version;
    }

    /**
     * Returns value at position if list is not null and has the requested position
     *
     * @param source
     * @param position
     * @return the value, or null
     */
    private String safeGet(List<String> source, int position) {
        if (source != null && position < source.size()) {
            return source.get(position);
        } else {
            return null;
        }
    }

    /**
     * adds value using key if value is not blank
     *
     * @param properties
     * @param key
     * @param value
     */
    private void safePut(Map<String, Object> properties, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            properties.put(key, value);
        }
    }

    protected List<String> getVCenterVersion() {
        ServiceInstance serviceInstance = services.getVmWareConnection().getVCenterConnection();
        List<String> version = null;
        if (serviceInstance != null) {
            AboutInfo aboutInfo = serviceInstance.getServiceContent().getAbout();
            version = new ArrayList<>();
            version.add(aboutInfo.getVersion());
            version.add(aboutInfo.getBuild());
            logger.info("getVCenterVersion() - got version from {} {}", aboutInfo.getFullName(), version);
        } else {
            logger.info("getVCenterVersion() - serviceInstance is unavailable, can't get vCenter version.  Proceeding without it.");
        }
        logger.debug("getVCenterVersion() - returning {}", version);
        return version;
    }


    protected List<String> getSCVMMVersion() {
        List<String> version = null;
        String buildString = services.getHyperVUtils().getSCVMMVersion();
        logger.debug("getSCVMMVersion() - build string {}", buildString);
        if (buildString != null) {
            // try to strip off the extra on the Version information to make it readable
            version = new ArrayList<>();
            String[] buildList = buildString.split("\\.");
            // Only keep the first 2
            version.add(String.join(".", Arrays.copyOf(buildList, 2)));
            version.add(buildString);
        }
        logger.debug("getSCVMMVersion() - returning {}", version);
        return version;
    }

    protected List<String> getVMWareVersion() {
        // Loop through all the hosts found in the ini, and retrieve the information by querying the host system.
        List<String> hostSystemVersion = null;
        List<String> hostList = getHostList();
        if (hostList.isEmpty()){
            // no hosts in the config. Use the HostDetails if it exists
            String server = config.getString("HostDetails",
                    "Server");
            if (StringUtils.isNotBlank(server)){
                logger.debug("getVMWareVersion() - Using HostDetails.Server host");
                hostList.add(server);
            }
        }
        for (String host : hostList) {
            try {
                HostSystem hostSystem = services.getHostSystemUtils().getHostSystemDirectConnection(host);
                if (hostSystem == null) {
                    logger.debug("getVMWareVersion() - host system connection failed, returned: {}, skipping to next host",
                            hostSystem);
                    continue;
                }
                // get version from the host
                AboutInfo aboutInfo = hostSystem.getServerConnection().getServiceInstance().getAboutInfo();
                hostSystemVersion = new ArrayList<>();
                hostSystemVersion.add(aboutInfo.getVersion());
                hostSystemVersion.add(aboutInfo.getBuild());
                if (!hostSystemVersion.stream().allMatch(Objects::nonNull)) {
                    // hostSystem and serviceInstance are good, but couldn't retrieve the version.
                    continue;
                }
                logger.info("getVMWareVersion() - got version from host:{}", host);
                // got version
                break;
            } catch (NullPointerException e) { // getServerConnection() can fail
                // keep trying other hosts until all hosts fail
                logger.info("getVMWareVersion() - unable to get version from host:{}.  Will try the other hosts.", host, e);
            }
        }
        logger.debug("getVMWareVersion() - returning {}", hostSystemVersion);
        return hostSystemVersion;
    }

    protected List<String> getHyperflexVersion() {
        String version = null;
        HyperflexDetails hyperflexDetails = services.getHyperflexUtils().loadHyperflexDetails();
        HyperflexConnection conn = services.getHyperflexConnectionManager().getConnection(hyperflexDetails);
        if (StringUtils.isNotBlank(services.getHyperflexUtils().getClusterUuidFromConfig())) {
            try {
                version = conn.getClusterProductVersion(conn.getClusterUuid());
            } catch (RemoteException e) {
                logger.info("getHyperflexVersion() - unable to get version at the moment", e);
            }
        }
        logger.debug("getHyperflexVersion() - returning:{}", version);
        return Arrays.asList(version);
    }


    protected List<String> getSimplivityVersion() {
        Object details = null;
        String version = services.getSimplivityUtils().getVersion();
        logger.debug("getSimplivityVersion() - returning:{}", version);
        return Arrays.asList(version);
    }


    protected List<String> getNutanixVersion() {
        logger.debug("getNutanixVersion() - start()");
        NutanixConnection nutanixConnection = null;
        String version = null;
        try {
            nutanixConnection = NutanixService.getInstance().getClusterConnection();
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            // no recovery attempts here
            logger.info("getNutanixVersion() - Exception getting Nutanix connection,   Can't get Nutanix Version, proceeding without it.", e);
        }
        try {
            if (nutanixConnection != null) {
                // the version can raise here too..
                nutanixConnection.connect();
                version = nutanixConnection.getVersion();
                nutanixConnection.disconnect();
            } else {
                logger.info("getNutanixVersion() - Nutanix connection is unavailable.  Can't get Nutanix Version, proceeding without it.");
            }
        } catch (RemoteException e) {
            logger.info("getNutanixVersion() - Exception getting Nutanix Version.    Can't get Nutanix Version, proceeding without it.", e);
        }

        logger.debug("getNutanixVersion() - returning:{}", version);
        return Arrays.asList(version);
    }

    protected List<String> getVxRailVersion() {
        logger.trace("getVxRailVersion() - start");
        String version = null;
        VxRailDetails vxRailDetails = services.getVxRailUtils().loadVxRailDetails();
        VxRailConnection conn = services.getVxRailConnectionManager().getConnection(vxRailDetails);
        try {
            version = conn.getClusterProductVersion();
        } catch (RemoteException e) {
            logger.info("getVxRailVersion() - unable to get version at the moment", e);
        }
        logger.debug("getVxRailVersion() - returning:{}", version);
        return Arrays.asList(version);
    }

    /**
     * Returns a map of enabled shutdown events names (not keys) and their
     * configured delays
     * <p>
     * the delay is null for an enabled event whose delay couldn't be read
     *
     * @return the enabled shutdown events
     */
    protected Map<String, Integer> getShutdownEvents() {
        Map<String, Integer> shutdownEvents = new HashMap<>();
        for (String eventName : EventLists.getConfigurableShutdownEvents().values()) {
            ConfigurationKeys keys = new ConfigurationKeys(eventName);
            boolean shutdown = false;
            Integer delay = null;
            try {
                shutdown = config.getBoolean(keys.getSection(), keys.getEnableShutdownKey());
                delay = config.getInt(keys.getSection(), keys.getShutdownDelayKey());
            } catch (Exception e) {
                // if there are any exceptions (boolean parsing or missing ini settings), treat it is a disabled event
                logger.debug("getShutdownEvents() - {} - Not enabled because it is not in the ini file,or invalid value.  {}-{}", eventName, keys.getSection(), keys.getEnableShutdownKey());
            }
            if (shutdown) {
                shutdownEvents.put(eventName, delay);
            } else {
                logger.debug("getShutdownEvents() - {} - Not enabled  {}-{}", eventName, keys.getSection(), keys.getEnableShutdownKey());
            }
        }
        return shutdownEvents;
    }

    protected Set<String> getCmdFileEvents() {
        Set<String> cmdFileEvents = new HashSet<>();
        for (String eventName : EventLists.getAllEventsMap().values()) {
            ConfigurationKeys keys = new ConfigurationKeys(eventName);
            boolean hasEvent = false;
            try {
                hasEvent = config.getBoolean(keys.getSection(), keys.getEnableCommandFileKey());
            } catch (Exception e) {
                // if there are any exceptions (boolean parsing or missing ini settings), treat it is a disabled event
                logger.debug("getCmdFileEvents() - {} - Not enabled because it is not in the ini file,or invalid value.  {}-{}", eventName, keys.getSection(), keys.getEnableCommandFileKey());
            }
            if (hasEvent) {
                cmdFileEvents.add(eventName);
            } else {
                logger.debug("getCmdFileEvents() - {} - Not enabled  {}-{}", eventName, keys.getSection(), keys.getEnableCommandFileKey());
            }
        }
        return cmdFileEvents;
    }

    @Generated
    public void setServices(ServiceManager services) {
        this.services = services;
    }

    @Generated
    public void setOs(OSVersionInfo os) {
        this.os = os;
    }

    @Generated
    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }
}
