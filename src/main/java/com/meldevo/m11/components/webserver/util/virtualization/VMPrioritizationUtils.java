/*
 * Reads, writes and applies the VM prioritization settings kept in a ConfigurationManager. These
 * are per-operation durations for each priority in the VMPrioritization section, and one
 * '|'-joined name string per priority, where vApp entries carry a '_vapp' suffix. The read methods
 * parse those strings into PrioritizedVM lists. The filter methods then use those lists to narrow
 * VirtualMachine arrays, name lists, name maps and vApps to the members of one priority, or, for
 * NONE, to the members of no priority. Every collaborator arrives through a setter after the
 * no-argument constructor, so each must be set before a method that uses it, and no parsed list is
 * cached: each call rereads the configuration.
 */
package com.meldevo.m11.components.webserver.util.virtualization;

import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.model.PrioritizedVMLists;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMOperations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPrioritizationOperations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.model.VMPriorityArray;
import com.meldevo.m11.components.webserver.model.VMPriorityVector;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMPrioritizationUtils {
    /**
     * Static so that the static helpers addCriticalVApps, addCriticalVAppVMs and
     * logPriorityDurationZero can log too.
     */
    private static Logger logger = LogManager.getLogger(VMPrioritizationUtils.class);

    /**
     * Separator between names in a stored priority list; because StringTokenizer treats it as a
     * delimiter set and skips empty tokens, a stored 'a||b' yields just 'a' and 'b'.
     */
    public final static String VM_DELIMITER = "|";
    /**
     * Appended to a vApp's name when saving and stripped when reading, e.g. 'web_vapp' is read
     * back as vApp 'web'; plain VM names carry no suffix.
     */
    private final static String VIRTUAL_APP_SUFFIX = "_vapp";

    /**
     * Supplies the isNutanixAHV() check that picks legacy duration tags, and getDurationGlobal for
     * non-advanced startup durations.
     */
    private VirtualConfigurationManager configUtils;
    /**
     * Tells whether advanced shutdown mode is on and, in that mode, supplies the UPSSetup for a
     * host.
     */
    private AdvancedSetupHelper advancedSetupHelper;
    /**
     * Non-null is enforced only by the check in setConfig; until it runs, every config-backed
     * method fails with a NullPointerException.
     */
    @NonNull private ConfigurationManager config;
    /**
     * Source of the VCSA_VM name used by checkIfVCSAVMInVMPrioritizedList; enforced non-null only
     * by its setter.
     */
    @NonNull private VirtualisationStatusStore virtualisationStatusStore;

    public VMPrioritizationUtils() {
    }

    public void setVirtualConfigurationManager(VirtualConfigurationManager vConfigUtils) {
        configUtils = vConfigUtils;
    }

    public void setAdvancedSetupHelper(AdvancedSetupHelper helper) {
        advancedSetupHelper = helper;
    }

    /**
     * A missing or unparsable flag counts as disabled instead of failing, so false is also the
     * default.
     */
    public boolean isVMPrioritizationEnabled() {
        boolean result = false;
        try {
            result = config.getBoolean("HostConfigSettings", "vm_prioritization_enabled");
        } catch (NoSuchElementException | ConversionException e) {
            //log special exception with debug and return default
            logger.debug(e);
        }
        logger.trace("isVMPrioritizationEnabled() - result: {}", result);
        return result;
    }

    public VMPrioritizationDurations readVMPrioritizationDurationsFromConfig(VMOperations operation) {
        VMPrioritizationDurations durations = null;
        String keyDurationHigh = null;
        String keyDurationMedium = null;
        String keyDurationLow = null;
        String keyDurationGroup1 = null;
        String keyDurationGroup2 = null;
        String keyDurationNone = null;
        String tag = null;

        durations = new VMPrioritizationDurations();
        // The switch picks the key family for the operation; any other operation leaves every key
        // null, so the method returns a fresh VMPrioritizationDurations with nothing read into it.
        switch (operation) {
            case MIGRATION:
                keyDurationHigh = "vm_migration_duration_high";
                keyDurationMedium = "vm_migration_duration_medium";
                keyDurationLow = "vm_migration_duration_low";
                keyDurationGroup1 = "vm_migration_duration_group_1";
                keyDurationGroup2 = "vm_migration_duration_group_2";
                keyDurationNone = "vm_migration_duration_none";
                tag = "guest_vm_migration_duration";
                break;
            case SHUTDOWN:
                keyDurationHigh = "vm_shutdown_duration_high";
                keyDurationMedium = "vm_shutdown_duration_medium";
                keyDurationLow = "vm_shutdown_duration_low";
                keyDurationGroup1 = "vm_shutdown_duration_group_1";
                keyDurationGroup2 = "vm_shutdown_duration_group_2";
                keyDurationNone = "vm_shutdown_duration_none";
                // The legacy tag name depends on isNutanixAHV();
                // saveVMPrioritizationDurationsToConfig and getVMVAppStartupDuration choose the
                // same way, so reads and writes use one tag.
                if (configUtils.isNutanixAHV()) {
                    tag = "uvm_shutdown_duration";
                } else {
                    tag = "guest_vm_vapp_shutdown_duration";
                }
                break;
            case STARTUP:
                keyDurationHigh = "vm_startup_duration_high";
                keyDurationMedium = "vm_startup_duration_medium";
                keyDurationLow = "vm_startup_duration_low";
                keyDurationGroup1 = "vm_startup_duration_group_1";
                keyDurationGroup2 = "vm_startup_duration_group_2";
                keyDurationNone = "vm_startup_duration_none";
                if (configUtils.isNutanixAHV()) {
                    tag = "uvm_startup_duration";
                } else {
                    tag = "guest_vm_vapp_startup_duration";
                }
                break;
            default:
                break;
        }

        // Each of the six keys is read on its own, so one missing or non-integer value leaves only
        // that field at the default VMPrioritizationDurations gives it, while the rest still load.
        if (keyDurationHigh != null) {
            // Read config
            try {
                int duration = config.getInt("VMPrioritization", keyDurationHigh);
                durations.setHighDuration(duration);
            } catch (NoSuchElementException | ConversionException e) {
                //log special exception with debug and return default
                logger.debug(e);
            }

            try {
                int duration = config.getInt("VMPrioritization", keyDurationMedium);
                durations.setMediumDuration(duration);
            } catch (NoSuchElementException | ConversionException e) {
                //log special exception with debug and return default
                logger.debug(e);
            }

            try {
                int duration = config.getInt("VMPrioritization", keyDurationLow);
                durations.setLowDuration(duration);
            } catch (NoSuchElementException | ConversionException e) {
                //log special exception with debug and return default
                logger.debug(e);
            }

            try {
                int duration = config.getInt("VMPrioritization", keyDurationGroup1);
                durations.setGroup1Duration(duration);
            } catch (NoSuchElementException | ConversionException e) {
                //log special exception with debug and return default
                logger.debug(e);
            }

            try {
                int duration = config.getInt("VMPrioritization", keyDurationGroup2);
                durations.setGroup2Duration(duration);
            } catch (NoSuchElementException | ConversionException e) {
                //log special exception with debug and return default
                logger.debug(e);
            }

            try {
                int duration = config.getInt("VMPrioritization", keyDurationNone);
                durations.setUnPrioritizedDuration(duration);
            } catch (NoSuchElementException | ConversionException e) {
                //log special exception with debug and return default
                logger.debug(e);
            }

            // Falls back to the older single-duration setting only when prioritization is off and
            // the new keys give a total of zero or less. The value lands in the unprioritized
            // slot, e.g. a shutdown tag of 120 with no new keys set yields an unprioritized
            // duration of 120.
            if (!isVMPrioritizationEnabled() && durations.getTotalDuration() <= 0) {
                // Previous duration tag
                try {
                    int duration = config.getInt("HostConfigSettings", tag);
                    durations.setUnPrioritizedDuration(duration);
                } catch (NoSuchElementException | ConversionException e) {
                    //log special exception with debug and return default
                    logger.debug(e);
                }
            }
        }
        return durations;
    }

    public void saveVMPrioritizationDurationsToConfig(VMOperations operation, VMPrioritizationDurations durations) {
        // Null operation or durations returns silently without touching the config.
        if ((operation == null) || (durations == null)) {
            return;
        }

        String keyDurationHigh = null;
        String keyDurationMedium = null;
        String keyDurationLow = null;
        String keyDurationGroup1 = null;
        String keyDurationGroup2 = null;
        String keyDurationNone = null;
        String tag = null;

        // Save durations to config
        boolean autoSaveConfigEntry = config.isAutoSave();
        // Auto-save is switched off so that the many setProperty calls below are written by the
        // single save() at the end; the earlier setting is restored only if it was on.
        config.setAutoSave(false);
        switch (operation) {
            case MIGRATION:
                keyDurationHigh = "vm_migration_duration_high";
                keyDurationMedium = "vm_migration_duration_medium";
                keyDurationLow = "vm_migration_duration_low";
                keyDurationGroup1 = "vm_migration_duration_group_1";
                keyDurationGroup2 = "vm_migration_duration_group_2";
                keyDurationNone = "vm_migration_duration_none";
                tag = "guest_vm_migration_duration";
                break;
            case SHUTDOWN:
                keyDurationHigh = "vm_shutdown_duration_high";
                keyDurationMedium = "vm_shutdown_duration_medium";
                keyDurationLow = "vm_shutdown_duration_low";
                keyDurationGroup1 = "vm_shutdown_duration_group_1";
                keyDurationGroup2 = "vm_shutdown_duration_group_2";
                keyDurationNone = "vm_shutdown_duration_none";
                if (configUtils.isNutanixAHV()) {
                    tag = "uvm_shutdown_duration";
                } else {
                    tag = "guest_vm_vapp_shutdown_duration";
                }
                break;
            case STARTUP:
                keyDurationHigh = "vm_startup_duration_high";
                keyDurationMedium = "vm_startup_duration_medium";
                keyDurationLow = "vm_startup_duration_low";
                keyDurationGroup1 = "vm_startup_duration_group_1";
                keyDurationGroup2 = "vm_startup_duration_group_2";
                keyDurationNone = "vm_startup_duration_none";
                if (configUtils.isNutanixAHV()) {
                    tag = "uvm_startup_duration";
                } else {
                    tag = "guest_vm_vapp_startup_duration";
                }
                break;
            default:
                break;
        }
        // All six per-priority values are written, so a field left at its default overwrites
        // whatever the file held for that key.
        config.setProperty("VMPrioritization", keyDurationHigh, durations.getHighDuration());
        config.setProperty("VMPrioritization", keyDurationMedium, durations.getMediumDuration());
        config.setProperty("VMPrioritization", keyDurationLow, durations.getLowDuration());
        config.setProperty("VMPrioritization", keyDurationGroup1, durations.getGroup1Duration());
        config.setProperty("VMPrioritization", keyDurationGroup2, durations.getGroup2Duration());
        config.setProperty("VMPrioritization", keyDurationNone, durations.getUnPrioritizedDuration());
        // Update old duration tag or duration key per setup (advanced shutdown)
        config.setProperty("HostConfigSettings", tag, durations.getTotalDuration());

        //Advanced shutdown setup
        if (advancedSetupHelper.isAdvancedShutdownMode()) {
            // Only sections whose names start with 'advanced_ups_setup_' are touched. A section
            // whose setup_name raises ConversionException is skipped. The others get the total
            // under the same tag only if they hold a hostlist or enable_guest_vm_vapp_shutdown
            // key.
            for (String setupID : config.getSections()) {
                if (setupID.startsWith("advanced_ups_setup_")) {
                    try {
                        config.getString(setupID, "setup_name");
                    } catch (ConversionException e) {
                        logger.debug(e);
                        continue;
                    }
                    if (config.containsKey(setupID, "hostlist") || config.containsKey(setupID, "enable_guest_vm_vapp_shutdown")) {
                        config.setProperty(setupID, tag, durations.getTotalDuration());
                    }
                }
            }
        }
        // One explicit write covers both the VMPrioritization and HostConfigSettings changes,
        // because auto-save was off.
        config.save();
        // restore previous auto save setting
        if (autoSaveConfigEntry) {
            config.setAutoSave(true);
        }
    }

    /**
     * Maps each stored priority to its key in the VMPrioritization section. Any other value, such
     * as NONE, yields null, which the readers turn into an empty list and the saver into a no-op.
     */
    private static String getConfigKeyPriority(VMPriority priority) {
        String key = null;
        switch (priority) {
            case HIGH:
                key = "vm_list_high";
                break;
            case MEDIUM:
                key = "vm_list_medium";
                break;
            case LOW:
                key = "vm_list_low";
                break;
            case GROUP_1:
                key = "vm_list_group_1";
                break;
            case GROUP_2:
                key = "vm_list_group_2";
                break;
            default:
        }
        return key;
    }

    /**
     * Builds one PrioritizedVM per non-blank token, tagged with the requested priority, in stored
     * order; e.g. 'db|web_vapp' gives db as a plain VM and web as a vApp.
     */
    public ArrayList<PrioritizedVM> readPrioritizedVMListFromConfig(VMPriority priority) {

        // Read vm list from configuration for given priority
        String configKey = getConfigKeyPriority(priority);
        ArrayList<PrioritizedVM> vmList = new ArrayList<>();
        if (configKey != null) {
            String vmListString = getPriorityListFromConfig(configKey);
            if (vmListString != null) {
                PrioritizedVM vm = null;
                StringTokenizer stringTokenizer = new StringTokenizer(vmListString, VM_DELIMITER);
                while (stringTokenizer.hasMoreTokens()) {
                    String vmName = stringTokenizer.nextToken();
                    // Whitespace-only tokens are dropped, but other names are kept untrimmed, so '
                    // db' stays ' db' and will not equal 'db' in later matching.
                    if (!vmName.trim().isEmpty()) {
                        vm = new PrioritizedVM();
                        // substringBeforeLast strips only the final suffix, so 'x_vapp_vapp'
                        // becomes vApp 'x_vapp'.
                        if (StringUtils.endsWith(vmName, VIRTUAL_APP_SUFFIX)) {
                            // Virtual app
                            vmName = StringUtils.substringBeforeLast(vmName, VIRTUAL_APP_SUFFIX);
                            vm.setVMName(vmName);
                            vm.setVirtualApp(true);
                        } else {
                            vm.setVMName(vmName);
                        }
                        vm.setPriority(priority);
                        vmList.add(vm);
                    }
                }
            }
        }
        return vmList;
    }

    /**
     * Only ConversionException is caught here and turned into null; callers treat null as an empty
     * list.
     */
    private String getPriorityListFromConfig(String configKey) {
        String vmListString = null;
        try {
            vmListString = config.getString("VMPrioritization", configKey);
        } catch (ConversionException e) {
            //log special exception with debug and return default
            logger.debug("getPriorityListFromConfig() - ConversionException: ", e);
        }
        return vmListString;
    }

    /**
     * Returns only the suffix-marked entries of one priority, as names with the suffix removed;
     * plain VM entries are ignored, e.g. 'db|web_vapp' yields ['web'].
     */
    public ArrayList<String> readPrioritizedVAppListFromConfig(VMPriority priority) {
        // Read vApp list from configuration for given priority
        String configKey = getConfigKeyPriority(priority);
        ArrayList<String> vAppList = new ArrayList<>();
        if (configKey != null) {
            String vAppListString = getPriorityListFromConfig(configKey);
            if (vAppListString != null) {
                StringTokenizer stringTokenizer = new StringTokenizer(vAppListString, VM_DELIMITER);
                while (stringTokenizer.hasMoreTokens()) {
                    String vAppName = stringTokenizer.nextToken();
                    if (!vAppName.trim().isEmpty() && (StringUtils.endsWith(vAppName, VIRTUAL_APP_SUFFIX))) {
                        vAppList.add(StringUtils.substringBeforeLast(vAppName, VIRTUAL_APP_SUFFIX));
                    }
                }
            }
        }
        return vAppList;
    }

    /**
     * Joins names with '|', appending '_vapp' for vApps, e.g. db plus vApp web gives
     * 'db|web_vapp'; a null list stores an empty string. Unlike the durations save, this calls no
     * save() itself.
     */
    public void savePrioritizedVMListToConfig(VMPriority priority, List<PrioritizedVM> vmList) {
        // Save vm list to configuration for given priority
        String configKey = getConfigKeyPriority(priority);
        if (configKey != null) {
            StringBuffer line = new StringBuffer();
            if (vmList != null) {
                for (PrioritizedVM vm : vmList) {
                    StringBuffer vmName = new StringBuffer(vm.getVMName());
                    if (vm.isVirtualApp()) {
                        vmName.append(VIRTUAL_APP_SUFFIX);
                    }
                    // The delimiter goes before every name but the first, so the string never
                    // starts or ends with '|'.
                    if (line.length() > 0) {
                        line.append(VM_DELIMITER);
                    }
                    line.append(vmName);
                }
            }
            config.setProperty("VMPrioritization", configKey, line.toString());
        }
    }

    /**
     * Get list of prioritized VMs from config and filter based on inventory list
     */
    public PrioritizedVMLists readPrioritizedVMListsFromConfig(List<PrioritizedVM> inventoryList) {
        PrioritizedVMLists priorityLists = readPrioritizedVMListsFromConfig();
        if (inventoryList != null && !inventoryList.isEmpty()) {
            logger.debug("readPrioritizedVMListsFromConfig() - Filtering priority lists by current inventory.");
            // Each list is replaced by a filtered copy; membership is by name alone, so a vApp
            // entry survives when an inventory item has the same name.
            priorityLists.setHighPriorityVMs(filterVMsByInventory(inventoryList, priorityLists.getHighPriorityVMs()));
            priorityLists.setMediumPriorityVMs(filterVMsByInventory(inventoryList, priorityLists.getMediumPriorityVMs()));
            priorityLists.setLowPriorityVMs(filterVMsByInventory(inventoryList, priorityLists.getLowPriorityVMs()));
            priorityLists.setGroup1PriorityVMs(filterVMsByInventory(inventoryList, priorityLists.getGroup1PriorityVMs()));
            priorityLists.setGroup2PriorityVMs(filterVMsByInventory(inventoryList, priorityLists.getGroup2PriorityVMs()));
        } else {
            logger.debug("readPrioritizedVMListsFromConfig() - Inventory list is null or empty, No filtering applied.");
        }
        return priorityLists;
    }

    /**
     * Get full, unfiltered lists of prioritised VMs from config
     */
    public PrioritizedVMLists readPrioritizedVMListsFromConfig() {
        PrioritizedVMLists priorityLists = new PrioritizedVMLists();

        // Each call rereads and reparses the config string; an empty list comes back, never null,
        // when getString gives null or a ConversionException.
        priorityLists.setHighPriorityVMs(readPrioritizedVMListFromConfig(VMPriority.HIGH));
        priorityLists.setMediumPriorityVMs(readPrioritizedVMListFromConfig(VMPriority.MEDIUM));
        priorityLists.setLowPriorityVMs(readPrioritizedVMListFromConfig(VMPriority.LOW));
        priorityLists.setGroup1PriorityVMs(readPrioritizedVMListFromConfig(VMPriority.GROUP_1));
        priorityLists.setGroup2PriorityVMs(readPrioritizedVMListFromConfig(VMPriority.GROUP_2));

        return priorityLists;
    }

    /**
     * Keeps only the prioritized VMs whose names appear in the inventory list
     */
    public ArrayList<PrioritizedVM> filterVMsByInventory(List<PrioritizedVM> inventoryList, List<PrioritizedVM> prioritizationList) {
        // An empty inventory gives nothing to filter against, so a copy of the list is returned
        // unchanged instead of an empty result; a null list stays null.
        if (inventoryList == null || inventoryList.isEmpty()) {
            //Skip filtering
            logger.debug("filterVMsByInventory() - Inventory list is null or empty, taking no action.");
            return (prioritizationList == null) ? null : new ArrayList<>(prioritizationList);
        }
        // Filter VMs based on accessible inventory
        List<String> inventoryNames = inventoryList.stream().map(o -> o.getVMName()).toList();
        return new ArrayList<>(prioritizationList.stream().filter(o -> inventoryNames.contains(o.getVMName())).toList());
    }

    /**
     * Reads VM Prioritization Durations and lists from the application config file and
     * returns it as VMPrioritizationOperations object (no inventory filtering)
     */
    public VMPrioritizationOperations readVMPrioritizationFromConfig() {
        // Passing null makes readPrioritizedVMListsFromConfig skip inventory filtering.
        return readVMPrioritizationFromConfig(null);
    }

    /**
     * Reads VM Prioritization Durations and lists from the application config file and
     * returns it as VMPrioritizationOperations object (currently accessible inventory
     * filters based on parameter)
     */
    public VMPrioritizationOperations readVMPrioritizationFromConfig(List<PrioritizedVM> inventoryList) {

        VMPrioritizationOperations prioritizationOperations = new VMPrioritizationOperations();
        // Migration durations are not read when isNutanixAHV() is true, which leaves that field as
        // VMPrioritizationOperations initialises it.
        if (!configUtils.isNutanixAHV()) {
            prioritizationOperations.setMigrationDurations(readVMPrioritizationDurationsFromConfig(VMOperations.MIGRATION));
        }
        prioritizationOperations.setShutdownDurations(readVMPrioritizationDurationsFromConfig(VMOperations.SHUTDOWN));
        prioritizationOperations.setStartupDurations(readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP));
        prioritizationOperations.setSequencedVMs(readPrioritizedVMListsFromConfig(inventoryList));

        return prioritizationOperations;
    }

    /**
     * Only sets the flag; no save() is issued here.
     */
    public void saveVMPrioritizationEnabledToConfig(boolean enabled) {
        config.setProperty("HostConfigSettings", "vm_prioritization_enabled", enabled);
    }

    /**
     * Legacy duration tags in HostConfigSettings are left in place, so the fallback in
     * readVMPrioritizationDurationsFromConfig can still pick them up afterwards.
     */
    public void removeVMPrioritizationKeysFromConfig() {
        config.clearSection("VMPrioritization");
        config.clearProperty("HostConfigSettings", "vm_prioritization_enabled");
    }

    /**
     * The filter overloads share three modes. A null priority returns everything, NONE returns
     * what no stored list names, and any other priority returns what that priority's list names.
     * Names match with equals, and vApp entries take part.
     */
    public List<VirtualMachine> filterVMsByPriority(VirtualMachine[] cfgs, VMPriority priority) {
        logger.debug("filterVMsByPriority() - start");

        // Filter VMs by priority
        if (cfgs == null) {
            // A null array gives an empty Vector, not null, so callers can iterate the result
            // directly.
            return new Vector<>();
        }

        if (priority == null) {
            logger.debug("filterVMsByPriority() - non-prioritized case");
            return new Vector<>(Arrays.asList(cfgs));
        }
        if (priority == VMPriority.NONE) {
            logger.debug("filterVMsByPriority() - NONE");
            // Starts from every VM and removes each one named in any list checked; VMPriorityArray
            // decides which priorities count, and the config is reread once per priority.
            Vector<VirtualMachine> list = new Vector<VirtualMachine>(Arrays.asList(cfgs));
            // Remove VMs contained in any priority list
            ArrayList<PrioritizedVM> priorityList = null;
            VMPriorityArray priorities = new VMPriorityArray();
            for (VMPriority prio : priorities.getPriorities()) {
                priorityList = readPrioritizedVMListFromConfig(prio);
                for (VirtualMachine vmc : cfgs) {
                    logger.debug("filterVMsByPriority() - consider: {}", vmc.getName());
                    for (PrioritizedVM pvm : priorityList) {
                        if (pvm.getVMName().equals(vmc.getName())) {
                            logger.debug("filterVMsByPriority() - remove");
                            list.remove(vmc);
                        }
                    }
                }
            }

            return list;
        }

        logger.debug("filterVMsByPriority: {}", priority);
        // Filter VMs based on given priority
        ArrayList<PrioritizedVM> priorityList = readPrioritizedVMListFromConfig(priority);
        Vector<VirtualMachine> list = new Vector<VirtualMachine>();

        for (PrioritizedVM pvm : priorityList) {
            logger.debug("filterVMsByPriority() - consider: {}", pvm.getVMName());
            for (VirtualMachine vmc : cfgs) {
                if (pvm.getVMName().equals(vmc.getName())) {
                    logger.debug("filterVMsByPriority() - in list");
                    list.add(vmc);
                }
            }
        }
        logger.debug("filterVMsByPriority done, found: {}", list.size());
        return list;
    }

    public List<String> filterVMsByPriority(List<String> vmNames, VMPriority priority) {
        logger.debug("filterVMsByPriority() - string version");

        // Filter VMs by priority
        if (priority == null) {
            logger.debug("filterVMsByPriority() - non-prioritized case");
            // Returns the caller's own list, not a copy, so changes to the result also change the
            // input.
            return vmNames;
        }
        if (priority == VMPriority.NONE) {
            // Remove VMs contained in any priority list
            logger.debug("filterVMsByPriority() - NONE prioritized case");
            // vmNames must be non-null on this path; the copy keeps input order and loses every
            // name found in any list.
            Vector<String> list = new Vector<String>(vmNames);
            ArrayList<PrioritizedVM> pvms = null;
            VMPriorityArray priorities = new VMPriorityArray();
            for (VMPriority prio : priorities.getPriorities()) {
                pvms = readPrioritizedVMListFromConfig(prio);
                for (String vmName : vmNames) {
                    logger.debug("filterVMsByPriority() - consider: {}", vmName);
                    for (PrioritizedVM pvm : pvms) {
                        if (pvm.getVMName().equals(vmName)) {
                            logger.debug("filterVMsByPriority() - remove");
                            list.remove(vmName);
                        }
                    }
                }
            }
            return list;
        }

        logger.debug("filterVMsByPriority: {}", priority);

        //Filter VMs based on actual priority
        ArrayList<PrioritizedVM> pvms = readPrioritizedVMListFromConfig(priority);
        Vector<String> list = new Vector<String>();

        // Unlike the VirtualMachine overload, output follows the input order: for names [a, b] and
        // a stored 'b|a' the result is [a, b].
        for (String vmName : vmNames) {
            logger.debug("filterVMsByPriority() - consider: {}", vmName);
            for (PrioritizedVM pvm : pvms) {
                if (pvm.getVMName().equals(vmName)) {
                    logger.debug("filterVMsByPriority() - in list");
                    list.add(vmName);
                }
            }
        }
        logger.debug("filterVMsByPriority done, found: {}", list.size());
        return list;
    }

    /**
     * Entries are matched on their values, which hold the VM names, and keys pass through
     * unchanged. A null priority returns the same map object.
     */
    public Map<String, String> filterVMsByPriority(Map<String, String> vmNames, VMPriority priority) {
        logger.debug("filterVMsByPriority Map<String, String> version");
        List<PrioritizedVM> vmList = null;
        Map<String, String> map = null;
        if (priority == null) {
            logger.debug("non-prioritised case");
            return vmNames;
        }
        if (priority == VMPriority.NONE) {
            // Remove VMs contained in any priority list
            logger.debug("NONE prioritised case");
            // This NONE branch checks a fixed set of five priorities instead of VMPriorityArray.
            VMPriority[] priorities = {VMPriority.HIGH, VMPriority.MEDIUM, VMPriority.LOW,
                    VMPriority.GROUP_1, VMPriority.GROUP_2};
            List<String> vmListCompare = new ArrayList<>();
            for (VMPriority prio : priorities) {
                List<PrioritizedVM> vmListByPriority = readPrioritizedVMListFromConfig(prio);
                vmListByPriority.stream().map(o -> o.getVMName()).forEach(vm->vmListCompare.add(vm));
            }
            // Collectors.toMap builds a new map with no ordering promise; keys come from a map and
            // are already unique, so no merge conflict arises.
            map = vmNames.entrySet().stream()
                            .filter(vm -> {
                                String name = vm.getValue();
                                logger.debug("consider: {}", name);
                                return !vmListCompare.contains(name);
                            })
                            .collect(Collectors.toMap(vmKey->vmKey.getKey(), vmValue->vmValue.getValue()));
        } else {
            logger.debug("filterVMsByPriority: {}", priority);
            vmList = readPrioritizedVMListFromConfig(priority);
            List<String> vmListCompare = vmList.stream().map(o -> o.getVMName()).collect(Collectors.toList());
            map = vmNames.entrySet().stream()
                    .filter(vm -> {
                        String name = vm.getValue();
                        logger.debug("consider: {}", name);
                        return vmListCompare.contains(name);
                    })
                    .collect(Collectors.toMap(vmKey->vmKey.getKey(), vmValue->vmValue.getValue()));
        }
        logger.debug("filterVMsByPriority done, found: {}", map.size());
        return map;
    }

    /**
     * Returns a new list in the set's iteration order; a null priority copies every vApp.
     */
    public List<VirtualApp> filterVAppsByPriority(Set<VirtualApp> vAppList, VMPriority priority) {
        logger.debug("filterVAppsByPriority() - start");
        // Filter VApps by priority
        List<VirtualApp> list = null;
        if (priority == null) {
            logger.debug("filterVAppsByPriority() - no priority");
            // Non-prioritized
            list = new Vector<VirtualApp>(vAppList);
        } else if (priority == VMPriority.NONE) {
            logger.debug("filterVAppsByPriority() - priority: none");
            // Exclude vApps contained in any priority list
            List<String> lists = new ArrayList<>();
            VMPriorityArray priorities = new VMPriorityArray();
            for (VMPriority prio : priorities.getPriorities()) {
                // Gathers vApp names from every priority; duplicates do no harm since the list is
                // only probed with contains.
                lists.addAll(readPrioritizedVAppListFromConfig(prio));
            }
            // With exclude set to true, only vApps absent from every stored list are kept.
            list = addCriticalVApps(vAppList, true, lists);
        } else {
            logger.debug("filterVAppsByPriority() - priority: " + priority);
            // Filter vApps based on given priority
            List<String> pvms = readPrioritizedVAppListFromConfig(priority);
            // With exclude set to false, only vApps named in this priority's list are kept.
            list = addCriticalVApps(vAppList, false, pvms);
        }
        logger.debug("filterVAppsByPriority() - done, found: " + list.size());
        return list;
    }

    public List<String> filterVAppsByPriority(List<String> vAppList, VMPriority priority) {
        logger.debug("filterVAppsByPriority() - start");

        // A null priority returns the caller's list object itself, not a copy.
        if (priority == null) {
            logger.debug("filterVAppsByPriority() - non-prioritized case");
            //Non-prioritized
            return vAppList;
        } else {
            List<String> list;
            if (priority == VMPriority.NONE) {
                logger.debug("filterVAppsByPriority() - priority: none");
                // Exclude vApps contained in any priority list
                List<String> lists = new ArrayList<>();
                VMPriorityArray priorities = new VMPriorityArray();
                for (VMPriority prio : priorities.getPriorities()) {
                    lists.addAll(readPrioritizedVAppListFromConfig(prio));
                }
                list = addCriticalVApps(vAppList, true, lists);
            } else {
                logger.debug("filterVAppsByPriority() - priority: " + priority);
                //Filter vApps based on actual priority
                List<String> pvms = readPrioritizedVAppListFromConfig(priority);
                list = addCriticalVApps(vAppList, false, pvms);
            }
            logger.debug("filterVAppsByPriority() - done, found: " + list.size());
            return list;
        }
    }

    /**
     * Keeps or drops each vApp by membership: exclude=true drops names in criticalVAppList,
     * exclude=false keeps only those names. E.g. vApps [a, b, c] with list [b] give [a, c] or [b].
     * A null list yields an empty result even in exclude mode.
     */
    private static List<String> addCriticalVApps(List<String> vAppList, boolean exclude, List<String> criticalVAppList) {
        List<String> list = new ArrayList<String>();
        if (criticalVAppList == null) {
            return list;
        }
        for (String vApp : vAppList) {
            logger.debug("addCriticalVApps() - vApp: " + vApp);
            if (exclude && criticalVAppList.contains(vApp)) {
                logger.debug("addCriticalVApps() - excluding: " + vApp);
                continue;
            } else if (!exclude && !criticalVAppList.contains(vApp)) {
                logger.debug("addCriticalVApps() - skipping: " + vApp);
                continue;
            }
            list.add(vApp);
        }
        return list;
    }

    /**
     * Same rule as the String overload, matched on VirtualApp.getName(); order follows the set's
     * iteration.
     */
    private static List<VirtualApp> addCriticalVApps(Set<VirtualApp> vAppList, boolean exclude, List<String> criticalVAppList) {
        List<VirtualApp> list = new ArrayList<VirtualApp>();
        if (criticalVAppList == null) {
            return list;
        }
        for (VirtualApp vApp : vAppList) {
            logger.debug("addCriticalVApps() - vApp: " + vApp.getName());
            if (exclude && criticalVAppList.contains(vApp.getName())) {
                logger.debug("addCriticalVApps() - excluding: " + vApp.getName());
                continue;
            } else if (!exclude && !criticalVAppList.contains(vApp.getName())) {
                logger.debug("addCriticalVApps() - skipping: " + vApp.getName());
                continue;
            }
            list.add(vApp);
        }
        return list;
    }

    /**
     * Returns the VMs from cfgs that belong to a vApp in vmNamesMap (vApp name to member VM names)
     * chosen by priority. A VM in no mapped vApp is never returned, even for a null priority.
     */
    public List<VirtualMachine> filterVAppVMsByPriority(VirtualMachine[] cfgs, Map<String, List<String>> vmNamesMap, VMPriority priority) {
        // Filter VMs by priority
        List<VirtualMachine> list = null;
        if (priority == null) {
            logger.debug("filterVAppVMsByPriority() - no priority");
            // Non-prioritized
            list = addCriticalVAppVMs(cfgs, vmNamesMap);
        } else if (priority == VMPriority.NONE) {
            logger.debug("filterVAppVMsByPriority() - priority: none");
            // Exclude VMs of vApps contained in any priority list
            List<String> lists = new ArrayList<>();
            VMPriorityArray priorities = new VMPriorityArray();
            for (VMPriority prio : priorities.getPriorities()) {
                lists.addAll(readPrioritizedVAppListFromConfig(prio));
            }
            list = addCriticalVAppVMs(cfgs, vmNamesMap, true, lists);
        } else {
            logger.debug("filterVAppVMsByPriority() - priority: " + priority);
            // Filter VMs based on given priority
            List<String> pvms = readPrioritizedVAppListFromConfig(priority);
            list = addCriticalVAppVMs(cfgs, vmNamesMap, false, pvms);
        }
        logger.debug("filterVAppVMsByPriority() - done, found: " + list.size());
        return list;
    }

    private static List<VirtualMachine> addCriticalVAppVMs(VirtualMachine[] criticalVMList, Map<String, List<String>> vmNamesMap) {
        return addCriticalVAppVMs(criticalVMList, vmNamesMap, false, null);
    }

    /**
     * For each VM, walks the vApps in map order and skips those the rule rejects or that have no
     * members; the first vApp listing the VM adds it. E.g. {app1:[vm1, vm2], app2:[vm3]} with list
     * [app1] gives vm1 and vm2 when including, vm3 when excluding. Output keeps cfgs order.
     */
    private static List<VirtualMachine> addCriticalVAppVMs(VirtualMachine[] criticalVMList, Map<String, List<String>> vmNamesMap, boolean exclude, List<String> criticalVAppList) {
        List<VirtualMachine> list = new ArrayList<VirtualMachine>();
        if (criticalVMList == null) {
            logger.debug("addCriticalVAppVMs() - criticalVMList is null!");
            return list;
        }
        for (VirtualMachine vm : criticalVMList) {
            boolean added = false;
            for (Map.Entry<String, List<String>> vApp : vmNamesMap.entrySet()) {
                String vAppName = vApp.getKey();
                List<String> vAppVMs = vApp.getValue();
                if (exclude && criticalVAppList != null && criticalVAppList.contains(vAppName)) {
                    logger.debug("addCriticalVAppVMs() - excluding: " + vAppName);
                    continue;
                } else if (!exclude && criticalVAppList != null && !criticalVAppList.contains(vAppName)) {
                    logger.debug("addCriticalVAppVMs() - skipping: " + vAppName);
                    continue;
                }
                if (vAppVMs == null || vAppVMs.isEmpty()) {
                    continue;
                }
                for (String vAppVM : vAppVMs) {
                    if (vAppVM.equals(vm.getName())) {
                        logger.debug("addCriticalVAppVMs() - added to list VM: " + vm.getName());
                        list.add(vm);
                        added = true;
                        break;
                    }
                }
                // Ends the vApp loop once the VM is added, so a VM listed in two qualifying vApps
                // appears only once.
                if (added) {
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Scans priorities in VMPriorityArray order and returns the first PrioritizedVM whose name
     * equals vmName, carrying that priority and vApp flag, or null when none matches; each
     * priority rereads the config.
     */
    public PrioritizedVM checkIfVMExistsInPrioritizedVMList(String vmName) {
        VMPriorityArray priorities = new VMPriorityArray();
        for (VMPriority priority : priorities.getPriorities()) {
            for (PrioritizedVM pvm : readPrioritizedVMListFromConfig(priority)) {
                if (pvm.getVMName().equals(vmName)) {
                    logger.debug("checkIfVMExistsInPrioritizedVMList() - found VM: {} in priority: {}", vmName, priority);
                    return pvm;
                }
            }
        }
        logger.debug("checkIfVMExistsInPrioritizedVMList() - VM: {} not found", vmName);
        return null;
    }

    public boolean isVMInPrioritizedVMList(String vmName) {
        // Null or empty names return before any config read.
        if (StringUtils.isEmpty(vmName)) {
            logger.debug("isVMInPrioritizedVMList() - no VM given, returning false");
            return false;
        }
        logger.debug("isVMInPrioritizedVMList() - checking VM: {} ", vmName);
        return checkIfVMExistsInPrioritizedVMList(vmName) != null;
    }

    /**
     * Null means prioritization is off, no VCSA_VM name is stored, or that name is in no list; the
     * result alone does not tell these apart.
     */
    public PrioritizedVM checkIfVCSAVMInVMPrioritizedList() {
        // Check if VM Prioritization is enabled first
        if (isVMPrioritizationEnabled() == false) {
            logger.debug("checkIfVCSAVMInVMPrioritizedList() - not required, VM prioritization not enabled");
            return null;
        }
        String vCSAVmName = virtualisationStatusStore.getProperty("VCSA_VM");
        if (vCSAVmName == null) {
            logger.debug("checkIfVCSAVMInVMPrioritizedList() - vCSAVmName is null");
            return null;
        }
        PrioritizedVM vCSAVmFound = checkIfVMExistsInPrioritizedVMList(vCSAVmName);
        if (vCSAVmFound != null) {
            logger.debug("checkIfVCSAVMInVMPrioritizedList() - vCSAVmName: {} found in VM Prioritization list", vCSAVmName);
        } else {
            logger.debug("checkIfVCSAVMInVMPrioritizedList() - vCSAVmName: {} not found in VM Prioritization list", vCSAVmName);
        }
        return vCSAVmFound;
    }

    /**
     * A null priority marks the non-prioritized path. Advanced mode takes the startup duration
     * from the UPS setup for ip and leaves 0 when none is found; otherwise the global tag is read.
     * Any other priority reads vmPrioritizationDurations, which must then be non-null, and ip is
     * unused.
     */
    public int getVMVAppStartupDuration(VMPriority currentPriority, VMPrioritizationDurations vmPrioritizationDurations, String ip) {
        int duration = 0;
        if (currentPriority == null) {
            UPSSetup upSetup;
            if (advancedSetupHelper.isAdvancedShutdownMode()) {
                upSetup = advancedSetupHelper.getHostUPSSetup(ip);
                if (upSetup != null) {
                    duration = upSetup.getVMSettings().getGuestVMVappStartupDuration();
                } else {
                    logger.debug("getVMVAppStartupDuration() - upSetup is null for host: {}", ip);
                }
            } else {
                String tag;
                if (configUtils.isNutanixAHV()) {
                    tag = "uvm_startup_duration";
                } else {
                    tag = "guest_vm_vapp_startup_duration";
                }
                duration = configUtils.getDurationGlobal(tag);
            }
        } else {
            duration = vmPrioritizationDurations.getDuration(currentPriority);
        }
        return duration;
    }

    /**
     * Logs at error level only when VMs will actually be skipped; an empty map means nothing was
     * due to start, so debug is enough.
     */
    public static void logPriorityDurationZero(Map<String, String> vmsInVCluster, VMPriority currentPriority) {
        if (!vmsInVCluster.isEmpty()) {
            logger.error("logPriorityDurationZero() - duration for priority: {} is 0, skipping startup of VMs: {}",
                    currentPriority, vmsInVCluster);
        } else {
            logger.debug("logPriorityDurationZero() - duration for priority: {} is 0, skipping startup",
                    currentPriority);
        }
    }

    /**
     * Get the startup priorities; prioritization is treated as disabled when the flag is set
     */
    public Vector<VMPriority> getVMStartupPriorities(boolean skipAdvancedShutdown) {
        // The enabled flag is read from config only on this branch; the other branch always builds
        // VMPriorityVector(false).
        if (!skipAdvancedShutdown) {
            boolean changeVMPrioritization = isVMPrioritizationEnabled();
            return new VMPriorityVector(changeVMPrioritization).getPriorities();
        } else {
            return new VMPriorityVector(false).getPriorities();
        }
    }

    /**
     * A fresh vector from the current enabled setting, wrapped so callers cannot modify it.
     */
    public List<VMPriority> getPriorities() {
        boolean isVMPrioritizationEnabled = isVMPrioritizationEnabled();
        List<VMPriority> vmPriorityVector = new VMPriorityVector(isVMPrioritizationEnabled).getPriorities();
        return Collections.unmodifiableList(vmPriorityVector);
    }

    /**
     * Rejects null up front with IllegalArgumentException instead of failing later at first use.
     */
    public void setConfig(@NonNull ConfigurationManager config) {
        if (config == null) {
            throw new IllegalArgumentException("config is marked non-null but is null");
        }
        this.config = config;
    }

    /**
     * Rejects null here so checkIfVCSAVMInVMPrioritizedList never meets a missing store.
     */
    public void setVirtualisationStatusStore(@NonNull VirtualisationStatusStore virtualisationStatusStore) {
        if (virtualisationStatusStore == null) {
            throw new IllegalArgumentException("virtualisationStatusStore is marked non-null but is null");
        }
        this.virtualisationStatusStore = virtualisationStatusStore;
    }
}
