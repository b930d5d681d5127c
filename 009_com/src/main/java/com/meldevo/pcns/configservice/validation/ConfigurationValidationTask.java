/*
 * Checks the INI configuration held by the shared ConfigurationManager and reports problems to the
 * ApplicationErrorHandler under message keys such as "key.missing", "key.duplicate" and
 * "key.deleted". run() fetches both services, waits while NetworkManagementCard IP_1 reads as
 * empty, then calls the section checks in a fixed order. Most checks either pass lists of required
 * and optional keys to processSection, or use the section's key set as a worklist, removing
 * recognized keys and reporting the rest. Some checks also rewrite values, for example clamping
 * Nutanix durations. Reports that increment errorCount decide whether run() ends by copying the
 * INI file to a timestamped ".faulty" backup.
 */
package com.meldevo.pcns.configservice.validation;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.autoupdate.AutoUpdateComponent;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.VMPrioritizationUtils;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationUtils;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.events.flexevents.EventLists;
import com.meldevo.m11.ds.events.flexevents.RESTEvents;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.WebServerEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Battery;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.LoadCapability;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.events.flexevents.powersource.Temperature;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.configservice.FileUtils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to perform the checks on the configuration data managed by the {@link ConfigurationManager} instance.
 */
public class ConfigurationValidationTask implements Runnable {
    
    /** Reference to the logger for this class */
    private static final Logger logger = LogManager.getLogger(ConfigurationValidationTask.class);
    /** Reference to the {@link ConfigurationManager} to be verified */
    private ConfigurationManager config;
    /** Reference to the {@link ApplicationErrorHandler} used to log any configuration errors */
    private ApplicationErrorHandler errorHandler;
    /** List of the INI sections */
    public static List<String> sectionList = new ArrayList<String>();
    /** Default HTTPS port */
    public static final Integer DEFAULT_HTTPS_PORT = 443;
    /** Default HTTP port */
    public static final Integer DEFAULT_HTTP_PORT = 80;
    /** Key for limit checks */
    public static final String MAXIMUM = "maximum";
    /** Key for limit checks */
    public static final String MINIMUM = "minimum";    
    /** Keeps count of the number of configuration data errors we find */
    private int errorCount = 0;

    /**
     * Default constructor.
     */
    public ConfigurationValidationTask() {
        // Fields stay unset here; config and errorHandler are assigned only at the start of run(),
        // so every instance method that reads them relies on run() having been called first.
        logger.debug("create");
    }

    /**
     * Checks every section of the configuration data and reports missing, duplicate and unknown keys.
     * If many errors are found, a backup of the configuration file is made.
     */
    @Override
    public void run() {
    	logger.debug("run() - start");
        // errorCount is reset on each run, so the backup threshold at the end depends only on
        // reports made during this run.
        errorCount = 0;
        // The services are fetched on every run rather than in the constructor, so the checks use
        // whatever ConfigurationManager the ConfigurationService holds at this moment.
        config = ConfigurationService.getInstance().getConfigurationManager();
        errorHandler = ConfigurationService.getInstance().getApplicationErrorHandler();
        
    	// firstIP starts as the empty string, so a ConversionException on the first read leaves it
    	// empty and the loop keeps polling; a null result ends the loop just as a non-empty value
    	// does.
    	String firstIP = "";
    	Boolean waitforConfig = false;
    	do {
			try {
				firstIP = config.getString("NetworkManagementCard", "IP_1");
			} catch (ConversionException e) { }
			
			// Polls every 5000 ms while IP_1 is exactly the empty string; interruptions of the
			// sleep are swallowed, so only a change in the value ends the wait.
			if(firstIP != null && firstIP.equals("")) {
				logger.trace("waiting for config");
				waitforConfig = true;
				try { Thread.sleep(5000); } catch (InterruptedException e) { }
			}
    	} while(firstIP != null && firstIP.equals("")); // Wait for a brief moment if the INI is in the process of being updated.
    	
    	// When at least one empty read was seen, a further fixed 300000 ms pause follows before
    	// any check runs; a first read that is already non-empty skips both waits.
    	if(waitforConfig) {
    		logger.debug("New Configuration In Progress Detected");    		
    		//  Sleep for 300 seconds    		
    		try { Thread.sleep(300000); } catch (InterruptedException e) { }
    	}
        logger.debug("Running Configuration Validation task.");
        // Check that all the required sections are present, and that no extra sections are present
        checkSections();
        // Now examine each section and verify that the needed keys are present and no unknown keys present
        checkNMCSection();
        // The checks do not depend on each other's results, but several change the configuration
        // as they go: checkEventSection ends with checkCommandFileKeys, which may switch command
        // files off, and the virtualization checks may rewrite Nutanix usernames and durations.
        checkEventLogSection();
        checkShutdownSection();
        checkNetworkingSection();
        checkEventSection();
        checkSoftwareUpdateSection();
        checkSNMPSection();
        checkVirtualisation();
        checkAdvancedConfiguration();
        checkSSHActions();
        
        // Advanced mode with a managed ESXi host is not supported when PowerChute is installed on vMA
        if(AdvancedSetupHelper.isAdvancedShutdownMode() && VirtualizationUtils.isESXi() && VirtualizationUtils.isManagedHost() && VirtualizationUtils.isPCNSInstalledOnVMA()) {
    		// This combination is reported with a localized message from the web server bundle for
    		// the default locale; the report does not raise errorCount, so it never affects the
    		// backup decision below.
    		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(Locale.getDefault());
    		String msg = Utils.getResourceString(bundle, "TargetHostSelection.InvalidCfg");
        	errorHandler.put(msg);
        }
        // More than 5 errors? First copy the current version over, so that we might have a chance to see what the problem was
        if (errorCount > 5) {
        	// Only reports that increment errorCount count here, so 6 or more counted reports
        	// trigger the backup; the logged details describe the source file as this process sees
        	// it.
        	logger.error("Lots of config errors, making a backup of the config file");
        	// The relative name resolves against the process working directory, and the canonical
        	// path, existence and permissions logged below refer to that same file.
        	File source = new File("pcnsconfig.ini");
        	try {
        		logger.error(" full path:" + source.getCanonicalPath());
        	} catch (IOException e) {
        		// Nothing to do
        	}
        	logger.error(" Exists:" + source.exists());
        	logger.error(" Readable:" + source.canRead());
        	logger.error(" Writeable:" + source.canWrite());

        	Date timestamp = new Date();
        	// The suffix is the current time in milliseconds since the epoch, so backups from
        	// different runs get distinct names.
        	File dest = new File("pcnsconfig.ini." + timestamp.getTime() + ".faulty");
    		try {
    			// Files.copy without options throws an IOException if the source is missing or the
    			// target already exists; the failure is only logged and run() still finishes
    			// normally.
    			Files.copy(source.toPath(), dest.toPath());
    		} catch (IOException e) {
    			logger.error("unable to make a backup", e);
    		}
        }

        logger.debug("run() - end");
    }
    
    private void checkAdvancedConfiguration() {
    	// Runs only in advanced shutdown mode; one pair of key lists is built once and applied to
    	// every advanced_ups_setup_N section.
    	if(AdvancedSetupHelper.isAdvancedShutdownMode()) {
	    	ArrayList<String> requiredKeys = new ArrayList<>();
			ArrayList<String> optionalKeys = new ArrayList<>();
			
			requiredKeys.add("setup_name");
			requiredKeys.add("ip_addresses");
			requiredKeys.add("ups_required_for_load");
			requiredKeys.add("shutdownCommandFileEnabled");
			requiredKeys.add("shutdownCommandFileDuration");
			requiredKeys.add("shutdownOnLostRedundancy");
			requiredKeys.add("turnOffUps");
			requiredKeys.add("turnOffSOG");
			
			optionalKeys.add("delay_maintenance_mode");
			optionalKeys.add("delay_maintenance_mode_timeout");
			optionalKeys.add("shutdownCommandFile");
			optionalKeys.add("force_VApp_shutdown");
			optionalKeys.add("enable_guest_vm_migration");
			optionalKeys.add("guest_vm_migration_duration");
			optionalKeys.add("enable_custom_target_vm_migration");
			optionalKeys.add("custom_target_hosts");
			optionalKeys.add("executeCommandFileAfterHostShutdown");
			optionalKeys.add("shutdownCommandFileDelay");
			optionalKeys.add("enable_guest_vm_vapp_shutdown");
			optionalKeys.add("guest_vm_vapp_shutdown_duration");
			optionalKeys.add("enable_guest_vm_vapp_startup");
			optionalKeys.add("guest_vm_vapp_startup_duration");
			optionalKeys.add("hostlist");
			optionalKeys.add("shutdownPowerchuteServer");
			optionalKeys.add("ShutdownVirtualHosts");
			optionalKeys.add("VCSA_shutdown_duration");
			optionalKeys.add(ConfigurationKeys.ENABLE_PLUGIN);
			optionalKeys.add("enable_host_maintenance");
			optionalKeys.add("host_maintenance_duration");
			optionalKeys.add("enable_host_shutdown");
			optionalKeys.add("vm_startup_delay_duration");
			optionalKeys.add("vsan_sync_timeout");
			// The Nutanix settings go into the optional list here, so in advanced sections they
			// are allowed but never required, unlike the HostConfigSettings check for Nutanix
			// installs.
			addNutanixVMSettingsToList(optionalKeys);
			// Each configured SSHAction section name is added as a key that every advanced section
			// must contain, so a group without an entry for an SSH action gets a key.missing
			// report.
			requiredKeys.addAll(getSSHActionConfigured());
	    	
	    	// Groups are numbered from 0 to getGroupCount() - 1, matching the advanced_ups_setup_
	    	// names that getSectionList expects; with a count of 3, sections 0, 1 and 2 are
	    	// checked.
	    	for(int N = 0; N < AdvancedSetupHelper.getGroupCount(); ++N){
	    		processSection("advanced_ups_setup_" + N, requiredKeys, optionalKeys);
			
				// Nutanix value limits apply only to groups that have a hostlist entry; AHV gets
				// the extra uvm_poweroff_duration limit, ESXi only the shared cvm_connect_timeout
				// limit.
				if(config.containsKey("advanced_ups_setup_" + N, "hostlist")){
					if(VirtualizationUtils.isNutanixAHV()){
						validateNutanixAHVKeys("advanced_ups_setup_" + N);
					}else if(VirtualizationUtils.isNutanixESXi()){
						validateNutanixESXiKeys("advanced_ups_setup_" + N);
					}
				}
	    	}
    	}
	}

    private void checkVirtualisation() {
        logger.debug("checkVirtualisation");
        //Check if virtual server is defined
        String virtInstall = "";
        // A ConversionException leaves virtInstall empty, which skips every virtualization check
        // below.
        try {
        	virtInstall = config.getString("Networking", "VirtualInstall");
        } catch (ConversionException e) {
        	// Nothing to do here, the variable is optional
        }
        // A null or whitespace-only VirtualInstall means no virtualization checks run at all.
        if (virtInstall != null && (!virtInstall.trim().isEmpty())) {
        	// Without a ConfigurationMode entry the host counts as Unmanaged here;
        	// checkShutdownSection makes the opposite assumption.
        	String vManaged = "Unmanaged";
        	if(config.containsKey("HostDetails", "ConfigurationMode")) {
        		vManaged = config.getString("HostDetails", "ConfigurationMode", "Unmanaged");
        	}
    		// This first pair of lists describes HostDetails; both are replaced before the
    		// HostConfigSettings check further down.
    		List<String> requiredKeys = new ArrayList<>();
    		List<String> optionalKeys = new ArrayList<>();
        	
    		optionalKeys.add("ConfigurationMode");
    		optionalKeys.add("Server");
        	
        	// Only VMware installs require the server protocol and port, and only managed VMware
        	// requires is_VCSA; other install types accept just ConfigurationMode and Server.
        	if (virtInstall.equalsIgnoreCase("VMWare")) {
        		requiredKeys.add("Server_Protocol");
        		requiredKeys.add("Server_PORT");
        		if("Managed".equalsIgnoreCase(vManaged)) {
	        		requiredKeys.add("is_VCSA");
	        		optionalKeys.add("Skip_Maintenance_Mode");
	        		optionalKeys.add("nutanix_support");
        		}
        	}
        	
    		// HostDetails is checked only when present, because checkSections already reports it
    		// when missing; the protocol and port value checks run after the key check.
    		if (config.containsSection("HostDetails")) {
    			processSection("HostDetails", requiredKeys, optionalKeys);
    			checkServerProtocolValue();
    			checkServerPortValue();
    		}

            // Nutanix cluster details are checked for both AHV and ESXi Nutanix modes; afterwards
            // blank or unreadable usernames are replaced with the defaults passed to
            // checkUsername.
            if(VirtualizationUtils.isNutanixAHV() || VirtualizationUtils.isNutanixESXi()){
    			ArrayList<String> requiredNutanixKeys = new ArrayList<>();
    			ArrayList<String> optionalNutanixKeys = new ArrayList<>();

    			requiredNutanixKeys.add("Cluster_Ip");
    			requiredNutanixKeys.add("Nutanix_Cluster_Username");
    			requiredNutanixKeys.add("AHV_Username");

    			optionalNutanixKeys.add("SSH_Key_Path");
    			optionalNutanixKeys.add("AFS_VMs");
    			optionalNutanixKeys.add("CVM_IPs");
    			optionalNutanixKeys.add("CVM_Names");

    	        if(config.containsSection("NutanixClusterDetails")){
    	        	processSection("NutanixClusterDetails", requiredNutanixKeys, optionalNutanixKeys);
    	    		// checkUsername writes the default back into the configuration, so for example
    	    		// a blank AHV_Username becomes root.
    	    		checkUsername("AHV_Username", "root");
    	    		checkUsername("Nutanix_Cluster_Username", "nutanix");
    	        }
    		}        	
        
	        // New lists for HostConfigSettings; isPCNSonVM is accepted for every install type.
	        requiredKeys = new ArrayList<>();
	        optionalKeys = new ArrayList<>();
	
	        optionalKeys.add("isPCNSonVM");
	        
			// The comparisons below ignore case, so VMWare, vmware and VMware all select the same
			// branch.
			String vInstall = config.getString("Networking", "VirtualInstall", "none");
			
	        // In advanced mode these two keys are tolerated in HostConfigSettings, while hostlist
	        // and the custom target migration keys are left out of the managed branches below.
	        if (AdvancedSetupHelper.isAdvancedShutdownMode()) {
	        	optionalKeys.add("single_ups_groups_only");
	            optionalKeys.add("apply_vm_settings_to_all_nmcs");
	        } 
	        if(vInstall.equalsIgnoreCase("Hyper-V")) {
	        	// Managed Hyper-V needs only the host maintenance and shutdown switches; unmanaged
	        	// Hyper-V needs the cluster stop/start durations plus the guest VM migration and
	        	// vApp keys.
	        	if("Managed".equalsIgnoreCase(vManaged)) {
	        		// Managed HyperV section
	        		requiredKeys.add("enable_host_maintenance");
	        		requiredKeys.add("host_maintenance_duration");
	        		requiredKeys.add("enable_host_shutdown");
	        		if (!AdvancedSetupHelper.isAdvancedShutdownMode()) {
	        			optionalKeys.add("hostlist");
	        			}
	        	} else {
	        		// Unmanaged HyperV section
	        		requiredKeys.add("enable_hvstopcluster");
	        		requiredKeys.add("hvstopcluster_duration");
	        		requiredKeys.add("hvstartcluster_duration");
	        		requiredKeys.add("custom_target_hosts");
	        		requiredKeys.add("enable_custom_target_vm_migration");
	        		requiredKeys.add("enable_guest_vm_migration");
	        		requiredKeys.add("guest_vm_migration_duration");
	        		requiredKeys.add("enable_guest_vm_vapp_shutdown");
	        		requiredKeys.add("guest_vm_vapp_shutdown_duration");
	        		requiredKeys.add("enable_guest_vm_vapp_startup");
	        		requiredKeys.add("guest_vm_vapp_startup_duration");
	        		optionalKeys.add("vm_startup_delay_duration");
	        	}
	        } else if(vInstall.equalsIgnoreCase("VMWare")) {
	        	optionalKeys.add("VMware_connect_timeout");
	        	optionalKeys.add("VMware_read_timeout");
	        	optionalKeys.add("api_task_wait_timeout");
	        	if("Managed".equalsIgnoreCase(vManaged)) {
	                if (!AdvancedSetupHelper.isAdvancedShutdownMode()){
	                	optionalKeys.add("hostlist");
	            		requiredKeys.add("enable_custom_target_vm_migration");
	            		requiredKeys.add("custom_target_hosts");
	            	} 
	        		requiredKeys.add("enable_guest_vm_migration");
	        		requiredKeys.add("guest_vm_migration_duration");
	        		requiredKeys.add("enable_guest_vm_vapp_shutdown");
	        		requiredKeys.add("guest_vm_vapp_shutdown_duration");
	        		requiredKeys.add("enable_guest_vm_vapp_startup");
	        		requiredKeys.add("guest_vm_vapp_startup_duration");
	        		requiredKeys.add("force_VApp_shutdown");
	        		requiredKeys.add("delay_maintenance_mode");
	        		requiredKeys.add("delay_maintenance_mode_timeout");
	        		optionalKeys.add("vm_startup_delay_duration");
	        		optionalKeys.add("delay_after_exit_maintenance_mode");
	        		requiredKeys.add(ConfigurationKeys.ENABLE_PLUGIN);
	        		optionalKeys.add(ConfigurationKeys.PLUGIN_TYPE);
	        		optionalKeys.add(ConfigurationKeys.PLUGIN_EXTENSION_KEY);
	        		optionalKeys.add("VCSA_shutdown_duration");
	        		optionalKeys.add("apply_vm_settings_to_all_nmcs");
	        		optionalKeys.add("single_ups_groups_only");
	        		optionalKeys.add("startup_waits_for_all_hosts_online");
	        		optionalKeys.add("delay_after_vcsa_powered_on_and_connected");
	        		optionalKeys.add("enable_vsan_ftt");
	        		optionalKeys.add("vsan_sync_timeout");
	        		optionalKeys.add("vsan_sync_retry_limit");
	        		optionalKeys.add("vm_startup_rescan_hba_duration");
	        		optionalKeys.add("shutdown_all_vsan_vms");
	        		optionalKeys.add("vsan_ftt_level");
	        		optionalKeys.add("check_vcsa_ip_address");
	        		optionalKeys.add("witness_vm_startup_duration");
	        		requiredKeys.add("vm_prioritization_enabled");
	        		// On Nutanix with ESXi, the Nutanix VM settings become required in
	        		// HostConfigSettings, including the metro availability keys added by
	        		// addNutanixVMSettingsToList.
	        		if (VirtualizationUtils.isNutanixESXi()){
	            		addNutanixVMSettingsToList(requiredKeys);
	        		}
	        		checkVMPrioritizationSection(false);
	        	}
	        } else if(vInstall.equalsIgnoreCase("Nutanix")) {
	        	addNutanixVMSettingsToList(requiredKeys);
	        	requiredKeys.add("vm_prioritization_enabled");
	        	checkVMPrioritizationSection(true);
	        	if (!AdvancedSetupHelper.isAdvancedShutdownMode()) {
	        		requiredKeys.add("hostlist");
	        	}
	        }
	        // Runs for every virtualized install even when HostConfigSettings is absent, in which
	        // case each required key is reported as key.missing; an install type with no branch
	        // above allows only the optional keys.
	        processSection("HostConfigSettings", requiredKeys, optionalKeys);
	
	        // Value limits follow the key check; for VMware this calls validateNutanixESXiKeys,
	        // which acts only when cvm_connect_timeout is present.
	        if(vInstall.equalsIgnoreCase("Nutanix")) {
	        	validateNutanixAHVKeys("HostConfigSettings");
	        }else if(vInstall.equalsIgnoreCase("VMWare")) {
	        	validateNutanixESXiKeys("HostConfigSettings");
	        }
        } // virt machine defined
    }
    
    /**
     * Method to check the software update section; the section is cleared for Japanese installs.
     */
    private void checkSoftwareUpdateSection() {
    	// Japanese installs clear the whole section instead of validating it.
    	if (AutoUpdateComponent.isJapanese()) {
    		config.clearSection("SoftwareUpdate");
    	} else {
	        // Unlike the other section checks, nothing in this method increments errorCount, so
	        // its reports never count toward the backup threshold in run().
	        Set<String> softwareSection = config.getSectionKeys("SoftwareUpdate");
	        List<String> requiredKeys = new ArrayList<String>();
	        
	        requiredKeys.add("enableUpdateCheck");
	        requiredKeys.add("updateServerURL");
	        requiredKeys.add("updateCheckInterval");
	        
	        for (String key : requiredKeys) {
	            if (!config.containsKey("SoftwareUpdate", key)) {
	                errorHandler.put("key.missing", new Object[] { "SoftwareUpdate", key });
	            } else if (config.keyCount("SoftwareUpdate", key) > 1) {
	                errorHandler.put("key.duplicate", new Object[] { "SoftwareUpdate", key });
	            }
	            softwareSection.remove(key);
	        }
	        
	        // These keys are tolerated when present and never required.
	        softwareSection.remove("devBuild");
	        softwareSection.remove("fakeProductVersion");
	        softwareSection.remove("skuSearchKeyword");
	        softwareSection.remove("username");
	        softwareSection.remove("password");
	        softwareSection.remove("updateProxy");
	        softwareSection.remove("updateProxyPort");
	        processUnwantedKeys(softwareSection, "SoftwareUpdate");
    	}
    }

    /**
     * Method to check all of the expected INI sections have been defined, and that there
     * are no extra sections defined.
     */
    private void checkSections() {
    	// Works in two passes: every expected section must exist, then every existing section must
    	// be expected.
    	Set<String> sections = config.getSections();

    	// The local list shadows the static field of the same name, and its contents already
    	// include that field's entries.
    	List<String> sectionList = getSectionList();
    	for (String section : sectionList) {
    		if (!sections.contains(section)) {
    			errorCount++;
    			errorHandler.put("section.missing", new Object[] { section });
    		}
    	}

    	for (String section : sections) {
    		// A null section name stands for entries that come before any section header; it is
    		// reported once as global.entries.
    		if (section == null) {
    			// Must be global section
    			errorCount++;
    			errorHandler.put("global.entries", new Object[] { });
    		} else if (!sectionList.contains(section) 
    				&& !section.equalsIgnoreCase("HostDetails")
    				&& !section.equalsIgnoreCase("HostConfigSettings") 
    				&& !section.equalsIgnoreCase("SNMP")
    			) {
    			// HostDetails, HostConfigSettings and SNMP are never reported as extra even when
    			// the current mode does not expect them, for example a HostDetails section left
    			// over on an install with no VirtualInstall.
    			errorCount++;
    			errorHandler.put("section.extra", new Object[] { section });
    		} 
    	}
    }

    /**
     * Returns a new list built from a copy of the shared static sectionList. Callers see every
     * entry added through setSectionList as well.
     */
    private List<String> getSectionList() {
    	// Copying the static list keeps the mode-dependent names below out of the shared list; any
    	// name given to setSectionList is expected on every run.
    	List<String> sectionList = new ArrayList<String>(ConfigurationValidationTask.sectionList);
    	sectionList.add("NetworkManagementCard");
    	sectionList.add("EventLog");
    	sectionList.add("Shutdown");
    	sectionList.add("Networking");
    	sectionList.add("Events");
    	sectionList.add("AdvancedConfig");
    	
    	logger.debug("getSectionList");
        // The virtualization section names depend only on these flags; for example, Nutanix AHV
        // with both managed flags true adds NutanixClusterDetails, HostConfigSettings and
        // VMPrioritization.
        String virtInstall = VirtualizationUtils.getVirtualInstallValue();
        boolean isNutanixAHV = VirtualizationUtils.isNutanixAHV();
        boolean isNutanixESXi = VirtualizationUtils.isNutanixESXi(); 
        boolean isManagedESXiOrNutanixAHV = VirtualizationUtils.isManagedESXiOrNutanixAHV();
        boolean isManagedOrNutanixAHV = VirtualizationUtils.isManagedHostOrNutanixAHV();
    	
        // A blank VirtualInstall value adds no virtualization sections at all.
        if(!StringUtils.isBlank(virtInstall)){
            if(isNutanixAHV){
            	sectionList.add("NutanixClusterDetails");
            }else if(isNutanixESXi) {
            	sectionList.add("NutanixClusterDetails");
            	sectionList.add("HostDetails");
            }else {
            	sectionList.add("HostDetails");
            }
            // VMPrioritization is added only when both this flag and isManagedESXiOrNutanixAHV are
            // true.
            if (isManagedOrNutanixAHV) {
            	sectionList.add("HostConfigSettings");
            	if(isManagedESXiOrNutanixAHV) {
            		sectionList.add("VMPrioritization");
            	}
            }
    	}
        
    	// Advanced mode expects one section per group, numbered from 0, matching the loop in
    	// checkAdvancedConfiguration.
    	if (AdvancedSetupHelper.isAdvancedShutdownMode()) {
    		int setupsCount = AdvancedSetupHelper.getGroupCount(); 
    		for(int i=0;i<setupsCount; i++) {
    			sectionList.add("advanced_ups_setup_" + i);
    		}
    	}
    	
    	// Mirrors checkSoftwareUpdateSection, which clears the section on Japanese installs
    	// instead of checking it.
    	if (!AutoUpdateComponent.isJapanese()) {
    		sectionList.add("SoftwareUpdate");
    	}

    	// SSHAction names come from the configuration's own sections, so those sections are always
    	// present and are never reported as missing or extra.
    	sectionList.addAll(getSSHActionConfigured());
    	
        return sectionList;
    }

	private static List<String> getSSHActionConfigured() {
		// Reads the manager directly from the service because this static method cannot use the
		// config field.
		ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
    	// StringUtils.startsWith returns false for a null input and is case-sensitive, so the null
    	// global section and a name like sshaction1 are not matched.
    	return config.getSections().stream().filter(section -> StringUtils.startsWith(section, "SSHAction")).collect(Collectors.toList());
	}

    public static void setSectionList(String sectionName) {
    	// Names added here stay in the static list and are expected by every later checkSections
    	// call; none of the code here removes them.
    	ConfigurationValidationTask.sectionList.add(sectionName);
    }
    /**
     * Method to check the validity of the NetworkManagementCard entries in the configuration data.
     */
    private void checkNMCSection() {
        // The key set acts as a worklist: required and IP keys are removed as they are checked,
        // and whatever remains goes to processUnwantedKeys.
        Set<String> nmcSection = config.getSectionKeys("NetworkManagementCard");
        List<String> requiredKeys = new ArrayList<String>();

        requiredKeys.add("mode");
        requiredKeys.add("port");
        requiredKeys.add("protocol");
        requiredKeys.add("enrolWithNMC");

        // Each missing or repeated required key adds one to errorCount and one report.
        for (String key : requiredKeys) {
            if (!config.containsKey("NetworkManagementCard", key)) {
                errorCount++;
                errorHandler.put("key.missing", new Object[] { "NetworkManagementCard", key });
            } else if (config.keyCount("NetworkManagementCard", key) > 1) {
                errorCount++;
                errorHandler.put("key.duplicate", new Object[] { "NetworkManagementCard", key });
            }
            nmcSection.remove(key);
        }

        // Count the IP address keys rather than checking IP_1 only, so that gaps in the numbering are tolerated.
        requiredKeys.clear();
        // IP_ keys are counted rather than requiring IP_1, so a section with only IP_2 passes;
        // keys ending in _Outlet or _Outlets are not counted, so IP_1, IP_2 and IP_1_Outlet give
        // an ipCount of 2.
        Set<String> sectionKeys = config.getSectionKeys("NetworkManagementCard");
        int ipCount = 0;
        for (String sectionKey : sectionKeys) {
            if (sectionKey.startsWith("IP_")) {
                if (!(sectionKey.endsWith("_Outlet") || (sectionKey.endsWith("_Outlets")))) {
                    // ignore the _Outlet(s) entries
                    ipCount++;
                }
            }
            // Every key in this second read, not only the IP keys, is checked for repeats and
            // removed from the worklist.
            if (config.keyCount("NetworkManagementCard", sectionKey) > 1) {
                errorCount++;
                errorHandler.put("key.duplicate", new Object[] { "NetworkManagementCard", sectionKey });
            }
            nmcSection.remove(sectionKey);
        }
        
        // With no IP_ address key at all, one ip.missing report is raised.
        if (ipCount == 0) {
            errorCount++;
            errorHandler.put("ip.missing", new Object[] { "NetworkManagementCard" });
        }
        requiredKeys.clear();

        // Repeats the duplicate check and the removal over the same key set as the loop above.
        for (String sectionKey : sectionKeys) {
            if (config.keyCount("NetworkManagementCard", sectionKey) > 1) {
                errorCount++;
                errorHandler.put("key.duplicate", new Object[] { "NetworkManagementCard", sectionKey });
            }
            nmcSection.remove(sectionKey);
        }

        // acceptCerts is tolerated without being required.
        nmcSection.remove("acceptCerts");
        processUnwantedKeys(nmcSection, "NetworkManagementCard");
    }

    /**
     * Method to check the validity of the entries in the SNMP section of the
     * configuration data.
     */
    private void checkSNMPSection() {
        // SNMP is optional, and checkSections never reports it as an extra section either.
        if (!config.containsSection("SNMP")) {
            // Section is optional
            logger.debug("Optional section SNMP not specified in the ini file");
            return;
        }
        // Keys are iterated from one read and removed from the other, which serves as the worklist
        // of unrecognized keys.
        Set<String> nmcSection = config.getSectionKeys("SNMP");
        Set<String> sectionKeys = config.getSectionKeys("SNMP");
        for (String sectionKey : sectionKeys) {
            if (config.keyCount("SNMP", sectionKey) > 1) {
                errorCount++;
                errorHandler.put("key.duplicate", new Object[] { "SNMP", sectionKey });
            }
            // Only the key names are checked here, not their contents
            if (sectionKey.startsWith("SNMPv1_Name_Profile_")) {
                // Profile keys are accepted by prefix alone, for example SNMPv1_Name_Profile_2;
                // TrapReceiver keys must match both the prefix and one of five suffixes such as
                // _Port.
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("SNMPv1_AccessType_Profile_")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("SNMPv1_NMS_Profile_")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("SNMPv3_Name_Profile_")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("SNMPv3_AUTH_PROTOCOL_Profile_")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("SNMPv3_AUTH_PASSPHRASE_Profile_")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("SNMPv3_PRIV_PROTOCOL_Profile_")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("SNMPv3_PRIV_PASSPHRASE_Profile_")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("SNMPv3_ACCESS_TYPE_Profile_")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("TrapReceiver_") && sectionKey.endsWith("_Enabled")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("TrapReceiver_") && sectionKey.endsWith("_NMS")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("TrapReceiver_") && sectionKey.endsWith("_Port")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("TrapReceiver_") && sectionKey.endsWith("_Type")) {
                nmcSection.remove(sectionKey);
            } else if (sectionKey.startsWith("TrapReceiver_") && sectionKey.endsWith("_ProfileName")) {
                nmcSection.remove(sectionKey);
            }
            // Each of the two trap groups accepts exactly six suffixed names, for example
            // LostCommsEvents_Delay; any other name with these prefixes stays in the worklist.
            for (String trap : new String[] { "UPSCriticalEvents", "LostCommsEvents" }) {
                if (sectionKey.equals(trap + "_Enabled")) {
                    nmcSection.remove(sectionKey);
                } else if (sectionKey.equals(trap + "_SendClearingTrap")) {
                    nmcSection.remove(sectionKey);
                } else if (sectionKey.equals(trap + "_Delay")) {
                    nmcSection.remove(sectionKey);
                } else if (sectionKey.equals(trap + "_RepeatInterval")) {
                    nmcSection.remove(sectionKey);
                } else if (sectionKey.equals(trap + "_RepeatUntilCleared")) {
                    nmcSection.remove(sectionKey);
                } else if (sectionKey.equals(trap + "_RepeatTimes")) {
                    nmcSection.remove(sectionKey);

                }
            }
        }
        // Single fixed keys that are accepted without being required.
        nmcSection.remove("SNMP_DiscoveryPort");
        nmcSection.remove("SNMPv1_Enabled");
        nmcSection.remove("SNMPv3_Enabled");
        nmcSection.remove("UpdateAvailable_Enabled");
        nmcSection.remove("Logging_Level_Override");

        processUnwantedKeys(nmcSection, "SNMP");
    }

    private void checkEventLogSection() {
    	// Only logfile and logsize are allowed; any other key is reported.
    	Set<String> eventLogSection = config.getSectionKeys("EventLog");
    	List<String> requiredKeys = new ArrayList<String>();

    	requiredKeys.add("logfile");
    	requiredKeys.add("logsize");

    	for (String key : requiredKeys) {
    		if (!config.containsKey("EventLog", key)) {
    			errorCount++;
    			errorHandler.put("key.missing", new Object[] { "EventLog", key });
    		} else if (config.keyCount("EventLog", key) > 1) {
    			errorCount++;
    			errorHandler.put("key.duplicate", new Object[] { "EventLog", key });
    		}
    		eventLogSection.remove(key);
    	}

    	processUnwantedKeys(eventLogSection, "EventLog");
    }

    private void processUnwantedKeys(Set<String> sectionSet, String sectionName) {
        // Shared final step of the hand-written section checks: each leftover key adds one to
        // errorCount and one key.deleted report naming the section and key; an empty set reports
        // nothing.
        for (String entry : sectionSet) {
            // Report every key left over as unknown
            errorCount++;
            errorHandler.put("key.deleted", new Object[] { sectionName, entry });
        }
    }

    /**
     * Method to check the keys associated with the specified section.
     *
     * @param section the section to check.
     * @param requiredKeys a list of keys which should be present.
     * @param optionalKeys a list of optional keys that may or may not be present.
     */
    private void processSection(String section, List<String> requiredKeys, List<String> optionalKeys) {
        // The section's key set is the worklist; a required key is removed whether or not it was
        // found, so it is never reported as both missing and unknown.
        Set<String> sectionKeys = config.getSectionKeys(section);

        // Example: required [a, b], optional [c] and section keys a, a, c, d give key.duplicate
        // for a, key.missing for b and key.deleted for d, and errorCount rises by 3.
        for (String key : requiredKeys) {
            if (!config.containsKey(section, key)) {
                errorCount++;
                errorHandler.put("key.missing", new Object[] { section, key });
            } else if (config.keyCount(section, key) > 1) {
                errorCount++;
                errorHandler.put("key.duplicate", new Object[] { section, key });
            }
            sectionKeys.remove(key);
        }

        // Optional keys are removed without any presence or repeat check, so a missing or repeated
        // optional key is never reported.
        sectionKeys.removeAll(optionalKeys);

        for (String entry : sectionKeys) {
            // Report every key left over as unknown
            errorCount++;
            errorHandler.put("key.deleted", new Object[] { section, entry });
        }
    }
    
    private void checkShutdownSection(){
    	// Nine fixed keys plus five ShutdownStarting event keys are always required; one more key
    	// depends on the mode.
    	Set<String> shutdownSection = config.getSectionKeys("Shutdown");
    	List<String> requiredKeys = new ArrayList<String>();

        requiredKeys.add("shutdownCommand");
        requiredKeys.add("shutdownCommandDuration");
        requiredKeys.add("shutdownCommandFile");
        requiredKeys.add("shutdownCommandFileDuration");
        requiredKeys.add("runtimeRemainingThreshold");
        requiredKeys.add("runtimeRemainingCmdFileThreshold");
        requiredKeys.add("shutdownDelay");
        requiredKeys.add("turnOffUps");
        requiredKeys.add("turnOffSOG");
        
		// executeCommandFileAfterHostShutdown is required only outside advanced mode, on a
		// virtualized install whose mode is Managed.
		if(!AdvancedSetupHelper.isAdvancedShutdownMode()){
			try{
				String virtInstall = config.getString("Networking", "VirtualInstall");
		        if (virtInstall != null && (!virtInstall.trim().isEmpty())) {
		        	// Here an absent ConfigurationMode counts as Managed, the opposite of the
		        	// default used in checkVirtualisation.
		        	String vManaged = "Managed";
		        	if(config.containsKey("HostDetails", "ConfigurationMode")) {
		        		vManaged = config.getString("HostDetails", "ConfigurationMode");    		
		        	}
		        	// When the mode is not Managed, or a read throws ConversionException, the key
		        	// is not added, so if it is present it ends up in no list and is reported as
		        	// unknown.
		        	if("Managed".equalsIgnoreCase(vManaged.trim())) {
		        		requiredKeys.add("executeCommandFileAfterHostShutdown");
		        	}
		        }
			}catch(ConversionException e){
				//not a required exception
			}
		}
		
        // The key names come from the same ConfigurationKeys derivation that checkEventSection
        // uses for its events.
        ConfigurationKeys shutdownKeys = new ConfigurationKeys(ShutdownEvents.ShutdownStarting.name()); 
        
        requiredKeys.add(shutdownKeys.getEnableLoggingKey());
        requiredKeys.add(shutdownKeys.getEnableCommandFileKey());
        requiredKeys.add(shutdownKeys.getCommandFilePathKey());
        requiredKeys.add(shutdownKeys.getCommandFileDelayKey());
        requiredKeys.add(shutdownKeys.getCommandFileDurationKey());

        for (String key : requiredKeys) {
        	if (!config.containsKey("Shutdown", key)) {
        		errorCount++;
        		errorHandler.put("key.missing", new Object[] { "Shutdown", key });
        	}
        	else if (config.keyCount("Shutdown", key) > 1) {
        		errorCount++;
        		errorHandler.put("key.duplicate", new Object[] { "Shutdown", key });
        	}
        	shutdownSection.remove(key);
        }
        processUnwantedKeys(shutdownSection, "Shutdown");
    }

    private void checkNetworkingSection(){
    	// Eight network keys are required; a few extra keys are tolerated below, and the protocol
    	// value is checked after the key check.
    	Set<String> networkSection = config.getSectionKeys("Networking");
    	List<String> requiredKeys = new ArrayList<String>();

        requiredKeys.add("localHostAddress");
        requiredKeys.add("protocol");
        requiredKeys.add("httpPort");
        requiredKeys.add("httpsPort");
        requiredKeys.add("NetworkConfig");
        requiredKeys.add("IPv6NetworkConfig");
        requiredKeys.add("UnicastAddress");
        requiredKeys.add("MulticastAddress");

        for (String key : requiredKeys) {
        	if (!config.containsKey("Networking", key)) {
        		errorCount++;
        		errorHandler.put("key.missing", new Object[] { "Networking", key });
        	}
        	else if (config.keyCount("Networking", key) > 1) {
        		errorCount++;
        		errorHandler.put("key.duplicate", new Object[] { "Networking", key });
        	}
        	networkSection.remove(key);
        }
        // Just in case anyone actually specified this...
        networkSection.remove("VirtualInstall");
        // Just in case anyone actually specified this...
        networkSection.remove("SCVMMVersion");
        // Just in case anyone actually specified this...
        networkSection.remove("isPCNSonVM");
        // Just in case anyone actually specified this...
        networkSection.remove("javaModules");
		// Just in case anyone actually specified this...
		networkSection.remove("tls1_support_os");
        
        processUnwantedKeys(networkSection, "Networking");
        // Runs after the key check and reads the protocol only if the key exists, so a missing
        // protocol is reported only once, as key.missing.
        checkProtocolValue();
    }

    private void checkServerPortValue() {
        // Checks only the range of Server_PORT; the substitute port named in the report depends on
        // Server_Protocol, with http giving 80 and anything else 443.
        Integer defaultPort = DEFAULT_HTTPS_PORT;
        
        if (this.config.containsKey("HostDetails", "Server_PORT")) {
            Integer port = null;
            try {
                String thePort = this.config.getString("HostDetails", "Server_PORT");
                String protocol = this.config.getString("HostDetails", "Server_Protocol");
                defaultPort = "http".equalsIgnoreCase(protocol)?DEFAULT_HTTP_PORT:DEFAULT_HTTPS_PORT;
                // For text such as abc, Integer.valueOf throws NumberFormatException, a subclass
                // of IllegalArgumentException, which the first catch turns into an
                // invalid.usingother report.
                port = Integer.valueOf(thePort);
                if (port != DEFAULT_HTTP_PORT && port != DEFAULT_HTTPS_PORT) {
                	// The accepted range is 0 to 65535 inclusive; for example, 70000 with protocol
                	// http is reported with 80 as the substitute.
                	if ((port < 0) || (port > 65535)) {
                        port = defaultPort;
                        errorCount++;
                        errorHandler.put("invalid.usingother", new Object[] {"HostDetails", "Server_PORT", port });
                	}
                }
            } catch (IllegalArgumentException e) {
                // Nothing in this method writes to the configuration; the substitute port appears
                // only in the report.
                logger.error(e);
                port = defaultPort;
                errorCount++;
                errorHandler.put("invalid.usingother", new Object[] {"HostDetails", "Server_PORT", port });
            } catch (ConversionException e) {
                logger.error(e);
                port = defaultPort;
                errorCount++;
                errorHandler.put("invalid.usingother", new Object[] {"HostDetails", "Server_PORT", port });
            }
        }
    }
    
    private void checkUsername(String key, String defaultValue) {
    	// There are three outcomes, unreadable value, blank value or absent key; none of them
    	// increments errorCount, and each writes defaultValue into NutanixClusterDetails.
    	if(config.containsKey("NutanixClusterDetails", key)) {
    		String currentAhvUsername = null;
    		try {
    			currentAhvUsername = this.config.getString("NutanixClusterDetails", key);
    		} catch (ConversionException e) {
        		// After a ConversionException the value stays null, so the blank check below also
        		// fires, giving a second report and the same write.
        		errorHandler.put("invalid.usingother", new Object[] {"NutanixClusterDetails", key, defaultValue});
        		this.config.setProperty("NutanixClusterDetails", key, defaultValue);
    		}
    		// StringUtils.isBlank treats null, empty and whitespace-only values alike, so a value
    		// of three spaces is also replaced with the default.
    		if(StringUtils.isBlank(currentAhvUsername)) {
        		errorHandler.put("key.missing", new Object[] {"NutanixClusterDetails", key, defaultValue});
        		this.config.setProperty("NutanixClusterDetails", key, defaultValue);
    		}
    	}else {
    		// An absent key is reported under section.missing, with the section and key as
    		// arguments.
    		errorHandler.put("section.missing", new Object[] {"NutanixClusterDetails", key});
    		this.config.setProperty("NutanixClusterDetails", key, defaultValue);
    	}
	}

	private void checkServerProtocolValue() {
        // A value other than http or https in any letter case, such as ftp, is reported with https
        // named as the substitute, but the stored value is not changed; a read failure is only
        // logged.
        if (this.config.containsKey("HostDetails", "Server_Protocol")) {
            String protocol;
            try {
                protocol = this.config.getString("HostDetails", "Server_Protocol");
                if (!("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))) {
                	errorCount++;
                	errorHandler.put("invalid.usingother", new Object[] {"HostDetails", "Server_Protocol", "https"});
                }
            } catch (ConversionException e) {
                logger.error(e);
            }
        }
    }
    
    private void checkProtocolValue() {
        // Same rule as checkServerProtocolValue, applied to the Networking section.
        if (this.config.containsKey("Networking", "protocol")) {
            String protocol;
            try {
                protocol = this.config.getString("Networking", "protocol");
                if (!("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))) {
                	errorCount++;
                	errorHandler.put("invalid.usingother", new Object[] {"Networking", "protocol", "https"});
                }
            } catch (ConversionException e) {
                logger.error(e);
            }
        }
    }

    public static Map<String,String> getRequiredEventSectionKeys() {
    	// Maps each required key name to the section it must appear in; because this is a HashMap,
    	// a name produced by two events is kept only once.
    	Map<String,String> requiredKeys = new HashMap<String,String>();

    	Set<ObjectId> events = getINIEvents();
    	Set<ObjectId> nonShutdownEvents = EventLists.getNonShutdownEvents();

    	// Only events whose ConfigurationKeys section is Events, in any letter case, contribute
    	// keys.
    	for (ObjectId oid : events) {
    		String eventName = EventLists.getEventNameForObjectId(oid);
    		ConfigurationKeys keys = new ConfigurationKeys(eventName);
    		if ("Events".equalsIgnoreCase(keys.getSection())) {
        		// Every such event needs its logging key and its command file enable, path, delay
        		// and duration keys.
        		requiredKeys.put(keys.getEnableLoggingKey(), keys.getSection());
        		requiredKeys.put(keys.getEnableCommandFileKey(), keys.getSection());
        		requiredKeys.put(keys.getCommandFilePathKey(), keys.getSection());
        		requiredKeys.put(keys.getCommandFileDelayKey(), keys.getSection());
        		requiredKeys.put(keys.getCommandFileDurationKey(), keys.getSection());

        		// Shutdown enable and delay keys are required only for events outside
        		// EventLists.getNonShutdownEvents(); getUnwantedEventSectionKeys collects the same
        		// keys for the events inside it.
        		if (!nonShutdownEvents.contains(oid)) {
            		requiredKeys.put(keys.getEnableShutdownKey(), "Events");
                	requiredKeys.put(keys.getShutdownDelayKey(), "Events");
        		}
    		}
    	}

    	return requiredKeys;
    }

    public static Set<String> getUnwantedEventSectionKeys() {
    	// Complement of the shutdown part of getRequiredEventSectionKeys: it collects the shutdown
    	// enable and delay keys of Events-section events that are in
    	// EventLists.getNonShutdownEvents().
    	Set<String> unwantedKeys = new HashSet<String>();

    	Set<ObjectId> events = getINIEvents();
    	Set<ObjectId> nonShutdownEvents = EventLists.getNonShutdownEvents();

    	for (ObjectId oid : events) {
    		String eventName = EventLists.getEventNameForObjectId(oid);
    		ConfigurationKeys keys = new ConfigurationKeys(eventName);
    		if ("Events".equalsIgnoreCase(keys.getSection())) {
        		if (nonShutdownEvents.contains(oid)) {
            		unwantedKeys.add(keys.getEnableShutdownKey());
                	unwantedKeys.add(keys.getShutdownDelayKey());
        		}
    		}
    	}

    	return unwantedKeys;
    }

    private void checkEventSection(){
    	// Required keys are looked up in the section recorded for them but removed only from the
    	// Events worklist; unwanted keys are reported only when present.
    	Set<String> eventSection = config.getSectionKeys("Events");

    	Map<String,String> requiredKeys = getRequiredEventSectionKeys();
    	Set<String> unwantedKeys = getUnwantedEventSectionKeys();

    	// HashMap iteration order is unspecified, so the order of these reports can vary.
    	for (Map.Entry<String, String> entry : requiredKeys.entrySet()) {
    		if (!config.containsKey(entry.getValue(), entry.getKey())) {
    			errorCount++;
        		errorHandler.put("key.missing", new Object[] { entry.getValue(), entry.getKey() });
        	}
        	else if (config.keyCount(entry.getValue(), entry.getKey()) > 1) {
        		errorCount++;
        		errorHandler.put("key.duplicate", new Object[] { entry.getValue(), entry.getKey() });
        	}
        	eventSection.remove(entry.getKey());
    	}

    	// An unwanted key that is present gets one key.deleted report here and is then removed, so
    	// processUnwantedKeys does not report it a second time.
    	for (String key : unwantedKeys) {
			if (config.containsKey("Events", key)) {
    			errorCount++;
        		errorHandler.put("key.deleted", new Object[] { "Events", key });
			}

			eventSection.remove(key);
    	}

    	processUnwantedKeys(eventSection, "Events");

    	// Command file values are checked after the key checks, so a key already reported as
    	// missing is then also treated as a bad value below if its command file is enabled.
    	checkCommandFileKeys();
    }

    private void checkCommandFileKeys() {
        // Validates the command file settings of every INI event, reading each event's own section
        // rather than only Events.
        Set<ObjectId> events = getINIEvents();

    	for (ObjectId oid : events) {
    		String eventName = EventLists.getEventNameForObjectId(oid);
    		ConfigurationKeys key = new ConfigurationKeys(eventName);
        	boolean commandEnabled = false;
        	boolean badPath = false;
        	boolean badDelay = false;
        	boolean badDuration = false;
        	try {
        		// A missing or unreadable enable flag counts as false, so nothing else is checked
        		// for that event.
        		commandEnabled = config.getBoolean(key.getSection(), key.getEnableCommandFileKey());        		
        	}
        	catch (NoSuchElementException | ConversionException e) {
        		// Well, if it's absent or corrupted, we can assume that people want it turned off
			}

        	// We'll only bother checking the path, delay, and duration if the "enable" key is set to "true"
        	if (commandEnabled) {
        		try {
        			String path = config.getString(key.getSection(), key.getCommandFilePathKey());
        			// A path is bad when it is null, empty or not executable according to
        			// FileUtils.isExecutable; a ConversionException leaves it counted as good.
        			if ((path == null) || path.isEmpty() || (!FileUtils.isExecutable(path))) {
        				badPath = true;
        			}
        		} catch (ConversionException e) {
    			}
        		
        		try {
        			Integer delay = config.getInt(key.getSection(), key.getCommandFileDelayKey());
        			if (delay == null) {
        				badDelay = true;
        			} else {
            			// The delay must lie between 0 and 172800 inclusive; an absent or
            			// unreadable value also counts as bad.
            			if ((delay < 0) || (delay > 172800)) {
            				badDelay = true;        				
            			}
        			}
        		} catch (NoSuchElementException e) {
            		badDelay = true;
        		} catch (ConversionException e) {
            		badDelay = true;
    			}

        		try {
        			Integer delay = config.getInt(key.getSection(), key.getCommandFileDurationKey());
        			if (delay == null) {
        				badDuration = true;
        			} else {
            			// The duration must lie between 0 and 7200 inclusive, with the same
            			// handling for absent or unreadable values.
            			if ((delay < 0) || (delay > 7200)) {
            				badDuration = true;
            			}        				
        			}
        		} catch (NoSuchElementException e) {
            		badDuration = true;
        		} catch (ConversionException e) {
            		badDuration = true;
    			}

        		// Each bad parameter adds one to errorCount and one bad.command.params report
        		// naming the event and key.
        		if (badPath) {
                	errorCount++;
            		errorHandler.put("bad.command.params", new Object[] { eventName, key.getCommandFilePathKey() });
        		}
        		if (badDelay) {
                	errorCount++;
            		errorHandler.put("bad.command.params", new Object[] { eventName, key.getCommandFileDelayKey() });
        		}
        		if (badDuration) {
                	errorCount++;
            		errorHandler.put("bad.command.params", new Object[] { eventName, key.getCommandFileDurationKey() });
        		}
        		// Any bad parameter also adds a bad.command.reset report and turns the enable flag
        		// off; for example, delay 200000 with a valid path and duration 60 adds 2 to
        		// errorCount and disables the command file.
        		if (badDelay || badDuration || badPath) {
                	errorCount++;
                	errorHandler.put("bad.command.reset", new Object[] { eventName});
                	// And set it to false
                    config.setProperty(key.getSection(), key.getEnableCommandFileKey(), false);
        		}
        	}
    	}
    }
    
    private void validateNutanixAHVKeys(String theSection) {
		// For Nutanix AHV, uvm_poweroff_duration is limited to 5 to 600 before the shared
		// cvm_connect_timeout limit applies.
		checkDurationLimits(theSection, "uvm_poweroff_duration", 5, 600, 15);
		checkDurationLimits(theSection, "uvm_poweroff_duration", 5, 600, 15);
    	validateCommonNutanixKeys(theSection);
    }    
    
    private void validateNutanixESXiKeys(String theSection) {
    	// Nutanix on ESXi gets only the shared limit.
    	validateCommonNutanixKeys(theSection);
    }    
    
    private void validateCommonNutanixKeys(String theSection) {
		// Limits cvm_connect_timeout to 5 to 600.
		checkDurationLimits(theSection, "cvm_connect_timeout", 5, 600, 10);
    }
    
    private void checkDurationLimits(String theSection, String theKey, Integer minDuration, Integer maxDuration, Integer defaultDuration) {
		// Absent keys are left alone.
		if(config.containsKey(theSection, theKey)) {
    			try {
    				Integer theDuration = config.getInt(theSection, theKey);
    				// Out-of-range values are clamped to the nearest limit and reported with
    				// MINIMUM or MAXIMUM, so 700 with a maximum of 600 is rewritten as 600;
    				// clamping does not raise errorCount, only an unreadable value does.
    				if (theDuration < minDuration) {
    					errorHandler.put("out.of.bounds", new Object[] {theSection, theKey, minDuration, MINIMUM});
    					config.setProperty(theSection, theKey, minDuration);
    				} else if (theDuration > maxDuration) {
    					errorHandler.put("out.of.bounds", new Object[] {theSection, theKey, maxDuration, MAXIMUM});
    					config.setProperty(theSection, theKey, maxDuration);
    				}
    			} catch (ConversionException e) {
    				errorHandler.put("conversion.failure", new Object[] {theSection, theKey});
    				errorCount++;
    		
    			}    	
		}
    }
    
    private void addNutanixVMSettingsToList(List<String> requiredKeys){    	
        // The list argument decides whether these keys are required or optional:
        // checkAdvancedConfiguration passes its optional list, and the HostConfigSettings checks
        // pass the required one.
        if(VirtualizationUtils.isNutanixAHV()){
        	requiredKeys.add("uvm_shutdown_duration");
        	requiredKeys.add("uvm_startup_enable");
        	requiredKeys.add("uvm_startup_duration");
        	requiredKeys.add("uvm_poweroff_duration");
        	requiredKeys.add("uvm_forceoff_duration");    		
        }
        // The CVM, AFS, replication and cluster keys are added in every case; the uvm keys are
        // added only for AHV and the metro availability keys only for ESXi.
        requiredKeys.add("cvm_shutdown_duration");
    	requiredKeys.add("cvm_startup_duration");
    	requiredKeys.add("cvm_startup_enable");
    	requiredKeys.add("cvm_connect_timeout");
    	requiredKeys.add("afs_shutdown_enable");
    	requiredKeys.add("afs_shutdown_duration");
    	requiredKeys.add("afs_startup_enable");
    	requiredKeys.add("afs_startup_duration");
    	requiredKeys.add("ongoing_replication_abort_delay_enable");
    	requiredKeys.add("ongoing_replication_abort_delay_duration");
    	requiredKeys.add("ongoing_replication_abort_command_duration");
    	requiredKeys.add("cluster_shutdown_duration");
    	requiredKeys.add("cluster_startup_duration");
        if (VirtualizationUtils.isNutanixESXi()) {
        	requiredKeys.add("metro_availability_disable");
        	requiredKeys.add("metro_availability_re-enable");
        }
    }      

    private void checkVMPrioritizationSection(boolean isNutanixAHV){
    	// One key set serves both cases: required when VM prioritization is enabled, optional
    	// otherwise, in which case an empty VMPrioritization section passes.
    	List<String> requiredVMGroupKeys = new ArrayList<>();
    	List<String> optionalVMGroupKeys = new ArrayList<>();
    	if(VMPrioritizationUtils.isVMPrioritizationEnabled()){
    		requiredVMGroupKeys.add("vm_list_high");
    		requiredVMGroupKeys.add("vm_list_medium");
    		requiredVMGroupKeys.add("vm_list_low");
    		requiredVMGroupKeys.add("vm_list_group_1");
    		requiredVMGroupKeys.add("vm_list_group_2");
    		requiredVMGroupKeys.add("vm_shutdown_duration_high");
    		requiredVMGroupKeys.add("vm_shutdown_duration_medium");
    		requiredVMGroupKeys.add("vm_shutdown_duration_low");
    		requiredVMGroupKeys.add("vm_shutdown_duration_group_1");
    		requiredVMGroupKeys.add("vm_shutdown_duration_group_2");
    		requiredVMGroupKeys.add("vm_shutdown_duration_none");
    		// Migration keys are left out for Nutanix AHV, so enabled prioritization requires 17
    		// keys there and 23 elsewhere; on AHV any migration key that is present is reported as
    		// unknown.
    		if(!isNutanixAHV){
    			requiredVMGroupKeys.add("vm_migration_duration_high");
    			requiredVMGroupKeys.add("vm_migration_duration_medium");
    			requiredVMGroupKeys.add("vm_migration_duration_low");
    			requiredVMGroupKeys.add("vm_migration_duration_group_1");
    			requiredVMGroupKeys.add("vm_migration_duration_group_2");
    			requiredVMGroupKeys.add("vm_migration_duration_none");
    		}
    		requiredVMGroupKeys.add("vm_startup_duration_high");
    		requiredVMGroupKeys.add("vm_startup_duration_medium");
    		requiredVMGroupKeys.add("vm_startup_duration_low");
    		requiredVMGroupKeys.add("vm_startup_duration_group_1");
    		requiredVMGroupKeys.add("vm_startup_duration_group_2");
    		requiredVMGroupKeys.add("vm_startup_duration_none");
    	}else{
    		optionalVMGroupKeys.add("vm_list_high");
    		optionalVMGroupKeys.add("vm_list_medium");
    		optionalVMGroupKeys.add("vm_list_low");
    		optionalVMGroupKeys.add("vm_list_group_1");
    		optionalVMGroupKeys.add("vm_list_group_2");
    		optionalVMGroupKeys.add("vm_shutdown_duration_high");
    		optionalVMGroupKeys.add("vm_shutdown_duration_medium");
    		optionalVMGroupKeys.add("vm_shutdown_duration_low");
    		optionalVMGroupKeys.add("vm_shutdown_duration_group_1");
    		optionalVMGroupKeys.add("vm_shutdown_duration_group_2");
    		optionalVMGroupKeys.add("vm_shutdown_duration_none");
    		if(!isNutanixAHV){
    			optionalVMGroupKeys.add("vm_migration_duration_high");
    			optionalVMGroupKeys.add("vm_migration_duration_medium");
    			optionalVMGroupKeys.add("vm_migration_duration_low");
    			optionalVMGroupKeys.add("vm_migration_duration_group_1");
    			optionalVMGroupKeys.add("vm_migration_duration_group_2");
    			optionalVMGroupKeys.add("vm_migration_duration_none");
    		}
    		optionalVMGroupKeys.add("vm_startup_duration_high");
    		optionalVMGroupKeys.add("vm_startup_duration_medium");
    		optionalVMGroupKeys.add("vm_startup_duration_low");
    		optionalVMGroupKeys.add("vm_startup_duration_group_1");
    		optionalVMGroupKeys.add("vm_startup_duration_group_2");
    		optionalVMGroupKeys.add("vm_startup_duration_none");
    	}
    	processSection("VMPrioritization", requiredVMGroupKeys, optionalVMGroupKeys);
    }

    /**
     * Returns the set of INI event Ids for event level mappings.
     * 
     * @return the set of INI event Ids for event level mappings.
     */
    public static Set<ObjectId> getINIEvents() {
    	// Builds a HashSet of event ids, whose iteration order is unspecified, so reports built
    	// from it come in no fixed order. Adding an event here makes checkEventSection and
    	// checkCommandFileKeys cover it.
    	Set<ObjectId> events = new HashSet<ObjectId>();
    	
    	// UPS Events
        events.add(UtilityLineStatus.PowerFailed.getObjectId());
        events.add(UtilityLineStatus.PowerRestored.getObjectId());
        events.add(UtilityLineStatus.Overload.getObjectId());
        events.add(UtilityLineStatus.OverloadSolved.getObjectId());
        events.add(UtilityLineStatus.PowerOff.getObjectId());
        events.add(UtilityLineStatus.OutletOff.getObjectId());
        events.add(UtilityLineStatus.OutletOn.getObjectId());

    	// Runtime Events
        events.add(RuntimeVerifierEvents.RunTimeExceeded.getObjectId());
        events.add(RuntimeVerifierEvents.RunTimeWithinRange.getObjectId());
        events.add(RuntimeVerifierEvents.RunTimeRemaining.getObjectId());
        events.add(RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId());
        events.add(RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId());
        events.add(RuntimeVerifierEvents.RunTimeRemainingCmdFileCleared.getObjectId());

        // Battery Events
        events.add(Battery.BatteryDischarged.getObjectId());
        events.add(Battery.BatteryChargeInRange.getObjectId());
        events.add(Battery.LowBattery.getObjectId());
        events.add(Battery.ReturnFromLowBattery.getObjectId());
        
        // Bypass Events
        events.add(Bypass.FaultBypassEnabled.getObjectId());
        events.add(Bypass.BypassEnabled.getObjectId());
        events.add(Bypass.BypassManualEnabled.getObjectId());
        events.add(Bypass.BypassDisabled.getObjectId());
        events.add(Bypass.BypassContactorFailed.getObjectId());
        events.add(Bypass.BypassContactorOk.getObjectId());
        
        // Communications Events
        events.add(Communication.CommunicationLostOnBattery.getObjectId());
        events.add(Communication.CommunicationLost.getObjectId());
        events.add(Communication.NetCommunicationLost.getObjectId());
        events.add(Communication.CommunicationEstablished.getObjectId());
        events.add(Communication.CannotCommunicateResolved.getObjectId());
        events.add(Communication.CannotCommunicate.getObjectId());
        events.add(Communication.MonitoringStarted.getObjectId());
        
        // Redundancy Events
        events.add(Redundancy.MinRedundancyLost.getObjectId());
        events.add(Redundancy.MinRedundancyRegained.getObjectId());
        events.add(Redundancy.ParallelRedundancyLost.getObjectId());
        events.add(Redundancy.ParallelRedundancyRegained.getObjectId());
        
        // Temperature Events
        events.add(Temperature.MaxInternalTempExceeded.getObjectId());
        events.add(Temperature.MaxInternalTempInRange.getObjectId());
        
        // LoadCapability Events
        events.add(LoadCapability.MinLoadCapabilityLost.getObjectId());
        events.add(LoadCapability.MinLoadCapabilityRegained.getObjectId());
        
        // Shutdown Events
        events.add(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId());
        events.add(ShutdownEvents.PowerSourceTurnOffCancelled.getObjectId());
        events.add(ShutdownEvents.ShutdownStarting.getObjectId());
        events.add(ShutdownEvents.TurnOffUpsStarting.getObjectId());
        events.add(ShutdownEvents.ShutdownOnBattery.getObjectId());
        events.add(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId());
        events.add(ShutdownEvents.UPSMainOutletTurnOffInitiated.getObjectId());
        events.add(ShutdownEvents.UPSOutletTurnOffInitiatedCancelled.getObjectId());
        
        // Account lockout events
        events.add(WebServerEvents.AccountLockOut.getObjectId());

        // Multiple events
        events.add(MultipleEvent.CriticalEvent.getObjectId());
        events.add(MultipleEvent.CriticalEventResolved.getObjectId());
        events.add(MultipleEvent.SinglePowerFailed.getObjectId());
        events.add(MultipleEvent.SinglePowerRestored.getObjectId());
        events.add(MultipleEvent.SingleOutletOff.getObjectId());
        events.add(MultipleEvent.SingleOutletRestored.getObjectId());
        events.add(MultipleEvent.MultipleCriticalEvent.getObjectId());
        events.add(MultipleEvent.MultipleCriticalEventResolved.getObjectId());

    	// Environmental Events
        events.add(EnvironmentalEvents.ContactFault1.getObjectId());
        events.add(EnvironmentalEvents.ContactFault2.getObjectId());
        events.add(EnvironmentalEvents.ContactFault3.getObjectId());
        events.add(EnvironmentalEvents.ContactFault4.getObjectId());
        
        events.add(EnvironmentalEvents.ContactNormal1.getObjectId());
        events.add(EnvironmentalEvents.ContactNormal2.getObjectId());
        events.add(EnvironmentalEvents.ContactNormal3.getObjectId());
        events.add(EnvironmentalEvents.ContactNormal4.getObjectId());
        
        events.add(EnvironmentalEvents.HumidityInRangeProbe1.getObjectId());
        events.add(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId());
        events.add(EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId());
        events.add(EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId());
        
        events.add(EnvironmentalEvents.TempInRangeProbe1.getObjectId());
        events.add(EnvironmentalEvents.TempInRangeProbe2.getObjectId());
        events.add(EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId());
        events.add(EnvironmentalEvents.TempOutOfRangeProbe2.getObjectId());
        
        events.add(EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId());
        events.add(EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId());
        events.add(EnvironmentalEvents.EnvironmentNoCommunicationSinceLastReboot.getObjectId());
        events.add(EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId());

    	// Parallel support mode events
        events.add(Communication.ParallelSilconNotSupported.getObjectId());
        events.add(Communication.ParallelSilconSupported.getObjectId());

    	// REST events
        events.add(RESTEvents.RemoteShutdownEvent.getObjectId());
        events.add(RESTEvents.RemoteShutdownEventResolved.getObjectId());

		return events;
    }
    public void checkSSHActions() {
			// Checks each SSHAction section against the same eight required keys and one optional
			// key; although public, it reads the config field that run() sets.
			ArrayList<String> sshActionRequiredKeys = new ArrayList<>();
			ArrayList<String> sshActionOptionalKeys = new ArrayList<>();
	    	
	    	sshActionRequiredKeys.add("ssh_action_name");
	    	sshActionRequiredKeys.add("ssh_target");
	    	sshActionRequiredKeys.add("ssh_command_path");
	    	sshActionRequiredKeys.add("ssh_action_enabled");
	    	sshActionRequiredKeys.add("action_duration");
	    	sshActionRequiredKeys.add("action_delay");
	    	sshActionRequiredKeys.add("ssh_port");
	    	sshActionRequiredKeys.add("ssh_action_sequence");
	    	sshActionOptionalKeys.add("ssh_keyfile_path");
	    	
	    	// When no SSHAction sections exist, nothing is checked.
	    	getSSHActionConfigured().stream().forEach(section -> processSection(section, sshActionRequiredKeys, sshActionOptionalKeys));
	}
}
