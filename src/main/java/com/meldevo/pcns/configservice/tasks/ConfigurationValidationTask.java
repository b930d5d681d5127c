/*
 * Checks the loaded INI configuration once the setup wizard reports completion, reporting missing,
 * duplicate and unexpected sections and keys through the error handler and correcting some values
 * in place. start hands the task to the thread pool with a one-minute delay, and run then polls
 * the virtual configuration manager every five seconds until the wizard is complete before calling
 * the section checks in a fixed order. Most checks build a required list and an allowed list of
 * key names and pass them to processSection, which compares them with the keys actually present in
 * that section. Many reports also increment the shared errorCount, which run resets at the start;
 * a run that counts more than five errors copies the configuration file to a timestamped backup.
 * The public static event helpers let other code derive the same Events key sets that
 * checkEventSection enforces.
 */
package com.meldevo.pcns.configservice.tasks;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.autoupdate.AutoUpdateComponent;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.virtualization.VMPrioritizationUtils;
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
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.licensing.ILicensingUtils;
import com.meldevo.pcns.serviceaware.InitializationAdapter;
import com.meldevo.pcns.threadpool.ThreadService;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationValidationTask extends InitializationAdapter implements Runnable {

	/**
	 * Upper bound for the indexed cluster-node keys: indices 0 to 19 are accepted, giving 20
	 * name/IP/host triples in checkSimplivity and 20 name/host pairs in checkHyperflex.
	 */
	private static final int                  MAX_SIMPLIVITY_OVCS  = 20;

	private static final Logger               logger               = LogManager.getLogger(ConfigurationValidationTask.class);

	/**
	 * Filled by getSectionList, which appends the required section names to this list and returns
	 * the same list object rather than a new one.
	 */
	private List<String>                      sectionList          = new ArrayList<>();

	/**
	 * Fallback port reported for HostDetails/Server_PORT when the protocol is not http or cannot
	 * be read.
	 */
	public static final Integer               DEFAULT_HTTPS_PORT   = 443;

	/**
	 * Fallback port reported for HostDetails/Server_PORT when HostDetails/Server_Protocol is http,
	 * compared case-insensitively.
	 */
	public static final Integer               DEFAULT_HTTP_PORT    = 80;

	/**
	 * Passed as the last argument of an out.of.bounds report so the message can tell whether the
	 * value was clamped to the upper or the lower limit.
	 */
	public static final String                MAXIMUM              = "maximum";
	public static final String                MINIMUM              = "minimum";

	/**
	 * Counts the problems reported during one run; run sets it to zero before the checks and
	 * compares it with 5 at the end to decide on the backup copy.
	 */
	private int                               errorCount           = 0;

	/**
	 * Answers the platform queries (which hypervisor, managed or not, wizard complete) that decide
	 * which sections and keys are required; run creates a local instance if none was set.
	 */
	@Setter
	@NonNull
	private VirtualConfigurationManager       virtualConfigurationManager;

	/**
	 * Decides whether advanced shutdown mode is active and how many advanced_ups_setup_N group
	 * sections must exist.
	 */
	@Setter
	@NonNull
	private AdvancedSetupHelper               advancedSetupHelper;

	/**
	 * Its isVMPrioritizationEnabled result decides whether the VMPrioritization keys are required
	 * or only allowed.
	 */
	@Setter
	@NonNull
	private VMPrioritizationUtils             vmPrioritizationUtils;

	/**
	 * Checks user-supplied file paths for command files and SSH key files; both constructors
	 * create one, and the setter can replace it.
	 */
	@Setter
	@NonNull
	private UserFilePathValidator             userFilePathValidator;

	/**
	 * Used only by start to schedule this task.
	 */
	@Setter
	@NonNull
	private ThreadService                     threadPool;

	/**
	 * The INI being validated; besides reads, the checks write back through setProperty,
	 * clearProperty and clearSection, so validation changes the live configuration.
	 */
	@Setter
	@NonNull
	private ConfigurationManager              config;

	/**
	 * Receives each report as a message key plus an argument array such as {section, key}.
	 */
	@Setter
	@NonNull
	private ApplicationErrorHandler           errorHandler;

	/**
	 * Supplies the activation id validator used by validateLicensingValues; neither constructor
	 * assigns it.
	 */
	@Setter
	@NonNull
	private ILicensingUtils                   licensingUtils;

	/**
	 * Leaves every collaborator except the path validator unset, so the setters must be called
	 * before start or run.
	 */
	public ConfigurationValidationTask()
	{
		this.userFilePathValidator = new UserFilePathValidator();
	}

	public ConfigurationValidationTask(@NonNull VirtualConfigurationManager virtualConfig, @NonNull AdvancedSetupHelper advancedSetupHelper, @NonNull VMPrioritizationUtils vmPrioritizationUtils, @NonNull ThreadService threadPool,
			@NonNull ConfigurationManager config, @NonNull ApplicationErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
		this.config = config;
		this.virtualConfigurationManager = virtualConfig;
		this.advancedSetupHelper = advancedSetupHelper;
		this.vmPrioritizationUtils = vmPrioritizationUtils;
		this.userFilePathValidator = new UserFilePathValidator();
		this.threadPool = threadPool;
	}

	@Override
	public void start()
	{
		// The task body runs in run on a pool thread one minute after start returns, not on the
		// caller's thread.
		this.threadPool.schedule(this, 1, TimeUnit.MINUTES);
	}

	@Override
	public void run()
	{
		// Guards against a missing injection so the wizard polling below has something to query.
		if (null == virtualConfigurationManager)
		{
			logger.error("Configuration Utils has not been set, creating a local copy");
			virtualConfigurationManager = new VirtualConfigurationManager();
		}
		logger.debug("run() - start");
		/*
		 * wait until the config wizard is complete
		 */
		errorCount = 0;
		// The loop has no timeout: if the wizard never completes, this pool thread keeps waiting
		// and no check runs.
		boolean isReady = virtualConfigurationManager.isConfigWizardComplete();
		while (!isReady)
		{
			logger.debug("waiting for cfg complete");
			// A new timer is created for each wait, giving a pause of about five seconds between
			// polls.
			CountdownTimer timer = new CountdownTimer(5, TimeUnit.SECONDS);
			timer.await(this);
			isReady = virtualConfigurationManager.isConfigWizardComplete();
		}
		// checkSections runs first; the later checks read individual sections and assume nothing
		// about what it reported.
		logger.debug("Running Configuration Validation task.");
		// Verify all ini sections present
		// Are there are necessary or extra sections?
		checkSections();

		// From here each check looks at one section or one feature; a check whose section is
		// absent either returns early or reports the missing keys.
		checkNMCSection();

		checkEventLogSection();

		checkShutdownSection();

		checkNetworkingSection();

		checkEventSection();

		checkSoftwareUpdateSection();

		checkSNMPSection();

		// Reads Networking/VirtualInstall itself, so it depends on checkNetworkingSection only for
		// the report, not for any value.
		checkVirtualisation();

		// Does nothing unless advanced shutdown mode is on.
		checkAdvancedConfiguration();

		// Public so other code can validate every section whose name starts with SSHAction.
		checkSSHActions();
		
		checkSimplivity();
		
		checkHyperflex();
		
		checkVxRail();
		
		// The Deadlock, CustomerExperienceImprovement and Licensing sections are optional and are
		// only checked when present.
		checkDeadlockDetector();
		
		checkCEIP();
		
		checkLicensing();

		/*
		 * back up the config file when there are many errors
		 */
		if (this.errorCount > 5)
		{
			// Only counted reports reach errorCount, so for example six key.missing reports from
			// checkNMCSection trigger the backup, while out.of.bounds clamps from
			// checkDurationLimits do not add to it.
			logger.error("Lots of config errors, making a backup of the config file");
			// The path is relative, so it resolves against the process working directory; logging
			// the canonical path, existence and permissions shows which file the copy below reads.
			File src = new File("pcnsconfig.ini");
			try
			{
				logger.error(" full path:" + src.getCanonicalPath());
			}
			catch (IOException exception)
			{

			}
			logger.error(" Exists:" + src.exists());
			logger.error(" Readable:" + src.canRead());
			logger.error(" Writeable:" + src.canWrite());
			// The millisecond timestamp makes the backup name unique per run, for example
			// pcnsconfig.ini.<millis>.faulty next to the original.
			Date d = new Date();
			File copy = new File("pcnsconfig.ini." + d.getTime() + ".faulty");
			try
			{
				// Files.copy without options fails if the target already exists or the source is
				// missing; either failure is only logged and run still finishes normally.
				Files.copy(src.toPath(), copy.toPath());
			}
			catch (IOException e)
			{
				logger.error("unable to make a backup", e);
			}
		}
		logger.debug("run() - end");
	}

	/**
	 * Applies one shared required/allowed key list to every advanced group section, then runs the
	 * value checks for each group.
	 */
	private void checkAdvancedConfiguration()
	{
		if (advancedSetupHelper.isAdvancedShutdownMode())
		{
			// required holds keys each group section must contain exactly once; allowed holds keys
			// a group may contain without being reported.
			ArrayList<String> required = new ArrayList<>();
			ArrayList<String> allowed  = new ArrayList<>();
			/*
			 * Advanced mode
			 */
			required.add("setup_name");
			required.add("ip_addresses");
			required.add("ups_required_for_load");
			required.add("shutdownCommandFileEnabled");
			required.add("shutdownCommandFileDuration");
			required.add("shutdownOnLostRedundancy");
			required.add("turnOffUps");
			required.add("turnOffSOG");
			// Allowed
			allowed.add("delay_maintenance_mode");
			allowed.add("delay_maintenance_mode_timeout");
			allowed.add("shutdownCommandFile");
			allowed.add("force_VApp_shutdown");
			allowed.add("enable_guest_vm_migration");
			allowed.add("guest_vm_migration_duration");
			allowed.add("enable_custom_target_vm_migration");
			allowed.add("custom_target_hosts");
			allowed.add("executeCommandFileAfterHostShutdown");
			allowed.add("shutdownCommandFileDelay");
			allowed.add("enable_guest_vm_vapp_shutdown");
			allowed.add("guest_vm_vapp_shutdown_duration");
			allowed.add("enable_guest_vm_vapp_startup");
			allowed.add("guest_vm_vapp_startup_duration");
			allowed.add("hostlist");
			allowed.add("shutdownPowerchuteServer");
			allowed.add("ShutdownVirtualHosts");
			allowed.add("VCSA_shutdown_duration");
			allowed.add(ConfigurationKeys.ENABLE_PLUGIN);
			/*
			 * ( Hyperv )
			 */
			allowed.add("enable_host_maintenance");
			allowed.add("host_maintenance_duration");
			allowed.add("enable_host_shutdown");
			allowed.add("host_shutdown_duration");
			/*
			 * ( Vmware )
			 */
			allowed.add("delay_before_vmstartup");
			allowed.add("vm_startup_delay_duration");
			allowed.add("vsan_sync_timeout");
			allowed.add("enable_vCLS_duration");
			allowed.add("disable_vCLS_duration");
			allowed.add("disable_ha_on_shutdown");
			allowed.add("disable_ha_delay");
			allowed.add("enable_ha_delay");
			allowed.add("autostart_delay");
			allowed.add("vsan_prepare");
			allowed.add("vsan_recovery");

			// Both helpers add to the allowed list, so in advanced mode the platform keys may
			// appear in a group section but are not demanded; addSimplivitySettings adds nothing
			// unless the platform query is true.
			addNutanixVMSettingsToList(allowed);
			addSimplivitySettings(allowed);
			required.addAll(getSSHActionConfigured());
			// getGroupCount is re-read and unboxed on every iteration; with a count of 3 the
			// sections advanced_ups_setup_0, _1 and _2 are checked.
			for (int i = 0; i < advancedSetupHelper.getGroupCount(); i++)
			{
				final String sectionName = "advanced_ups_setup_" + i;
				processSection(sectionName, required, allowed);
				// The cluster duration clamps only run for groups that list hosts.
				if (config.containsKey("advanced_ups_setup_" + i, "hostlist"))
				{
					if(virtualConfigurationManager.isNutanixAHV())
					{
						validateNutanixAHVKeys("advanced_ups_setup_" + i);
					}
					else if(virtualConfigurationManager.isNutanixESXi())
					{
						validateNutanixESXiKeys("advanced_ups_setup_" + i);
					}
				}
				
				// Validates the group's own shutdownCommandFile value with the path validator in
				// its list mode.
				validateShutdownCommandPath(sectionName);
				
				validateVCLSDuration();
				
				validateHADelays();
				
				// Range-checks vsan_prepare and vsan_recovery inside advanced_ups_setup_i, using
				// the index from the loop.
				validateVsanClusterDurations(i);
			}
		}
	}

	/**
	 * check the virtualisation settings
	 */
	private void checkVirtualisation()
	{
		// Does nothing unless Networking/VirtualInstall holds a non-blank value.
		logger.debug("checkVirtualisation");

		String virtualInstall = "";

		try
		{
			// A value that cannot be read as a string leaves virtualInstall empty, which skips all
			// virtualisation checks.
			virtualInstall = config.getString("Networking", "VirtualInstall");
		}
		catch (ConversionException ce)
		{

		}

		// if this is a VM then check the VM keys
		if (StringUtils.isNotBlank(virtualInstall))
		{
			// A missing ConfigurationMode is treated as Unmanaged, so the managed-only keys below
			// are neither required nor allowed.
			String configMode = "Unmanaged";
			if (config.containsKey("HostDetails", "ConfigurationMode"))
			{
				configMode = config.getString("HostDetails", "ConfigurationMode", "Unmanaged");
			}

			/*
			 * start with server details ( HostDetails )
			 */
			List<String> required = new ArrayList<String>();
			// These lists apply to HostDetails; the keys added unconditionally here may be present
			// but are never reported as missing.
			List<String> allowed  = new ArrayList<String>();
			allowed.add("ConfigurationMode");
			allowed.add("Server");
			allowed.add("vcenter_username");
			allowed.add("vcenter_password");
			allowed.add("pcns_host");
			allowed.add("pcns_vm");
			/*
			 * Skip_Cert_Check is required for platforms like VMWare.
			 * For Hyper-V & AHV, this is an optional field so added to allowed array.
			 */
			if(virtualConfigurationManager.isHyperV() || virtualConfigurationManager.isNutanixAHV())
			{
				allowed.add("Skip_Cert_Check");
			}
			else
			{
				required.add("Skip_Cert_Check");
			}
			// Compared case-insensitively, so any letter case of the value selects the same
			// branch; the managed mode adds is_VCSA as required.
			if (virtualInstall.equalsIgnoreCase("VMWare"))
			{
				required.add("Server_Protocol");
				required.add("Server_PORT");
				if ("Managed".equalsIgnoreCase(configMode))
				{
					required.add("is_VCSA");
					allowed.add("Skip_Maintenance_Mode");
					allowed.add("hyperconverged_support");
				}
			}

			// check for the HostDetails section
			if (config.containsSection("HostDetails"))
			{
				// Protocol and port values are only validated when the section exists, since both
				// checks read HostDetails.
				processSection("HostDetails", required, allowed);
				checkServerProtocolValue();
				checkServerPortValue();
			}

			// check the Nutanix section
			if (virtualConfigurationManager.isNutanixAHV() || virtualConfigurationManager.isNutanixESXi())
			{
				// Keys for NutanixClusterDetails; the two username keys are also given defaults by
				// checkUsername when they are blank or absent.
				ArrayList<String> n_required = new ArrayList<String>();
				ArrayList<String> n_allowed  = new ArrayList<String>();
				n_required.add("Cluster_Ip");
				n_required.add("Nutanix_Cluster_Username");
				n_required.add("AHV_Username");
				n_allowed.add("SSH_Key_Path");
				n_allowed.add("AFS_VMs");
				n_allowed.add("CVM_IPs");
				n_allowed.add("CVM_Names");

				// check for the NutanixClusterDetails section
				if (config.containsSection("NutanixClusterDetails"))
				{
					processSection("NutanixClusterDetails", n_required, n_allowed);
					// checkUsername may write the default value back into the configuration, so
					// these calls change the INI, not just report.
					checkUsername("AHV_Username", "root");
					checkUsername("Nutanix_Cluster_Username", "nutanix");
					validateNutanixSSHKeyPaths("NutanixClusterDetails");
				}
			}

			// req and opt are the required and optional key lists for HostConfigSettings, built
			// per platform and mode below.
			List<String> req = new ArrayList<String>();
			List<String> opt = new ArrayList<String>();
			opt.add("isPCNSonVM");
			// Defaults to "none", which matches no branch below, leaving only isPCNSonVM and the
			// advanced-mode keys allowed and nothing required.
			String virtualInstallType = config.getString("Networking", "VirtualInstall", "none");
			if (advancedSetupHelper.isAdvancedShutdownMode())
			{
				opt.add("single_ups_groups_only");
				opt.add("apply_vm_settings_to_all_nmcs");
			}
			if (virtualInstallType.equalsIgnoreCase("Hyper-V"))
			{
				if ("Managed".equalsIgnoreCase(configMode))
				{
					req.add("enable_host_maintenance");
					req.add("host_maintenance_duration");
					req.add("enable_host_shutdown");
					req.add("host_shutdown_duration");
					// In advanced mode hostlist belongs to the advanced_ups_setup sections, so
					// HostConfigSettings only allows it in the simple mode.
					if (!advancedSetupHelper.isAdvancedShutdownMode())
					{
						opt.add("hostlist");
					}
				}
				else
				{ // unmanaged hyper-v
					req.add("enable_hvstopcluster");
					req.add("hvstopcluster_duration");
					req.add("hvstartcluster_duration");
					req.add("custom_target_hosts");
					req.add("enable_custom_target_vm_migration");
					req.add("enable_guest_vm_migration");
					req.add("guest_vm_migration_duration");
					req.add("enable_guest_vm_vapp_shutdown");
					req.add("guest_vm_vapp_shutdown_duration");
					req.add("enable_guest_vm_vapp_startup");
					req.add("guest_vm_vapp_startup_duration");
					req.add("vm_prioritization_enabled");
					opt.add("vm_startup_delay_duration");
					// Passing false keeps the migration duration keys in the VMPrioritization
					// lists.
					checkVMPrioritizationSection(false);
				}
			}
			else if (virtualInstallType.equalsIgnoreCase("VMWare"))
			{
				opt.add("VMware_connect_timeout");
				opt.add("VMware_read_timeout");
				opt.add("api_task_wait_timeout");
				if ("Managed".equalsIgnoreCase(configMode))
				{
					// In advanced mode the custom target keys live in the group sections, so they
					// are only required here in the simple mode.
					if (!advancedSetupHelper.isAdvancedShutdownMode())
					{
						opt.add("hostlist");
						req.add("enable_custom_target_vm_migration");
						req.add("custom_target_hosts");
					}
					req.add("enable_guest_vm_migration");
					req.add("guest_vm_migration_duration");
					req.add("enable_guest_vm_vapp_shutdown");
					req.add("guest_vm_vapp_shutdown_duration");
					req.add("enable_guest_vm_vapp_startup");
					req.add("guest_vm_vapp_startup_duration");
					req.add("force_VApp_shutdown");
					req.add("delay_maintenance_mode");
					req.add("delay_maintenance_mode_timeout");
					opt.add("vcls_detected_on_cluster");
					opt.add("enable_vCLS_duration");
					opt.add("disable_vCLS_duration");
					opt.add("disable_ha_on_shutdown");
					opt.add("disable_ha_delay");
					opt.add("enable_ha_delay");
					opt.add("autostart_delay");
					opt.add("vm_startup_delay_duration");
					opt.add("delay_after_exit_maintenance_mode");
					opt.add("delay_before_vmstartup");
					req.add(ConfigurationKeys.ENABLE_PLUGIN);
					opt.add(ConfigurationKeys.PLUGIN_TYPE);
					opt.add(ConfigurationKeys.PLUGIN_EXTENSION_KEY);
					opt.add("VCSA_shutdown_duration");
					opt.add("apply_vm_settings_to_all_nmcs");
					opt.add("single_ups_groups_only");
					opt.add("startup_waits_for_all_hosts_online");
					opt.add("delay_after_vcsa_powered_on_and_connected");
					opt.add("enable_vsan_ftt");
					opt.add("vsan_sync_timeout");
					opt.add("vsan_sync_retry_limit");
					opt.add("vm_startup_rescan_hba_duration");
					opt.add("shutdown_all_vsan_vms");
					opt.add("vsan_ftt_level");
					opt.add("check_vcsa_ip_address");
					opt.add("witness_vm_startup_duration");
					opt.add("vsan_prepare");
					opt.add("vsan_recovery");
					opt.add("Skip_Maintenance_Mode");
					req.add("vm_prioritization_enabled");

					// Unlike the advanced path, here the platform keys are added to the required
					// list, so each must be present once.
					if (virtualConfigurationManager.isNutanixESXi())
					{
						addNutanixVMSettingsToList(req);
					}

					if (virtualConfigurationManager.isSimplivity())
					{
						addSimplivitySettings(req);
					}
					
					if (virtualConfigurationManager.isHyperflex())
					{
						req.add("cvm_shutdown_duration");
						req.add("cvm_startup_duration");
						req.add("cvm_startup_enable");
						req.add("cvm_connect_timeout");
						req.add("cluster_shutdown_duration");
						req.add("cluster_startup_duration");
					}

					// The value checks below read HostConfigSettings directly and only act on keys
					// that exist.
					checkVMPrioritizationSection(false);
					validateVCLSDuration();
					validateHADelays();
					validateVsanClusterDurations();
				}
			}
			else if (virtualInstallType.equalsIgnoreCase("Nutanix"))
			{
				// This branch takes its key lists from addNutanixVMSettingsToList and drops the
				// migration keys from VMPrioritization by passing true.
				addNutanixVMSettingsToList(req);
				req.add("vm_prioritization_enabled");
				checkVMPrioritizationSection(true);
				if (!advancedSetupHelper.isAdvancedShutdownMode())
				{
					req.add("hostlist");
				}
			}
			else if (virtualInstallType.equalsIgnoreCase("simplivity"))
			{
				req.add("ovc_shutdown_duration");
				req.add("ovc_startup_duration");
				req.add("ovc_startup_enable");
				req.add("ovc_connect_timeout");
			}

			// Runs for every virtual install, so in the "none" case any HostConfigSettings key
			// other than the few optional ones is reported as unwanted.
			processSection("HostConfigSettings", req, opt);
			
			// Clamps the cluster timing keys in HostConfigSettings to their limits after the
			// presence checks.
			if(virtualInstallType.equalsIgnoreCase("Nutanix"))
			{
				validateNutanixAHVKeys("HostConfigSettings");
			}
			else if(virtualInstallType.equalsIgnoreCase("VMWare"))
			{
				validateNutanixESXiKeys("HostConfigSettings");
			}
		}
	}

	/**
	 * Each value is read with a validator covering 0 to the VMSettings maximum; the returned value
	 * is not used, so any effect comes from how getInt applies the validator.
	 */
	private void validateHADelays()
	{
		if(config.containsKey("HostConfigSettings", "enable_ha_delay"))
		{
			IntRangeSetValidator validator = new IntRangeSetValidator(Integer.valueOf(20));
			validator.add(0, VMSettings.MAX_ENABLE_HA_DELAY); // add the valid range of values
			config.getInt("HostConfigSettings", "enable_ha_delay", validator);
		}
		
		if(config.containsKey("HostConfigSettings", "disable_ha_delay"))
		{
			IntRangeSetValidator validator = new IntRangeSetValidator(Integer.valueOf(20));
			validator.add(0, VMSettings.MAX_DISABLE_HA_DELAY); // add the valid range of values
			config.getInt("HostConfigSettings", "disable_ha_delay", validator);
		}
	}

	/**
	 * Same pattern as validateHADelays, for the two vCLS duration keys in HostConfigSettings, each
	 * checked only when present.
	 */
	private void validateVCLSDuration()
	{
		if(config.containsKey("HostConfigSettings", "enable_vCLS_duration"))
		{
			IntRangeSetValidator validator = new IntRangeSetValidator(Integer.valueOf(180));
			validator.add(0, VMSettings.MAX_ENABLE_VCLS_DURATION); // add the valid range of values
			config.getInt("HostConfigSettings", "enable_vCLS_duration", validator);
		}
		
		if(config.containsKey("HostConfigSettings", "disable_vCLS_duration"))
		{
			IntRangeSetValidator validator = new IntRangeSetValidator(Integer.valueOf(180));
			validator.add(0, VMSettings.MAX_DISABLE_VCLS_DURATION); // add the valid range of values
			config.getInt("HostConfigSettings", "disable_vCLS_duration", validator);
		}
	}
	
	/**
	 * Checks the two vsan durations inside advanced_ups_setup_index; each key is only read when
	 * present, so absent keys are left alone.
	 */
	private void validateVsanClusterDurations(int index)
	{
		IntRangeSetValidator prepareValidator = new IntRangeSetValidator(Integer.valueOf(120));
		prepareValidator.add(0, VMSettings.MAX_VSAN_CLUSTER_DURATION); // add the valid range of values
		
		IntRangeSetValidator recoveryValidator = new IntRangeSetValidator(Integer.valueOf(120));
		recoveryValidator.add(0, VMSettings.MAX_VSAN_CLUSTER_DURATION); // add the valid range of values
		
		if(config.containsKey("advanced_ups_setup_" + index, "vsan_prepare"))
		{
			config.getInt("advanced_ups_setup_" + index, "vsan_prepare", prepareValidator);
		}
		
		if(config.containsKey("advanced_ups_setup_" + index, "vsan_recovery"))
		{
			config.getInt("advanced_ups_setup_" + index, "vsan_recovery", recoveryValidator);
		}
	}

	/**
	 * HostConfigSettings counterpart of the indexed overload, used by the managed branch of
	 * checkVirtualisation.
	 */
	private void validateVsanClusterDurations()
	{
		IntRangeSetValidator prepareValidator = new IntRangeSetValidator(Integer.valueOf(120));
		prepareValidator.add(0, VMSettings.MAX_VSAN_CLUSTER_DURATION); // add the valid range of values
		
		IntRangeSetValidator recoveryValidator = new IntRangeSetValidator(Integer.valueOf(120));
		recoveryValidator.add(0, VMSettings.MAX_VSAN_CLUSTER_DURATION); // add the valid range of values
		
		if(config.containsKey("HostConfigSettings", "vsan_prepare"))
		{
			config.getInt("HostConfigSettings", "vsan_prepare", prepareValidator);
		}
		
		if(config.containsKey("HostConfigSettings", "vsan_recovery"))
		{
			config.getInt("HostConfigSettings", "vsan_recovery", recoveryValidator);
		}
	}
	/**
	 * check the SoftwareUpdate section
	 */
	private void checkSoftwareUpdateSection()
	{
		// always process the lang check first
		if(AutoUpdateComponent.isJapanese())
		{
			// The whole section is removed from the configuration in this case, and the method
			// returns without validating any of its keys.
			config.clearSection("SoftwareUpdate");
			return;
		}
		
		// Keys are removed from this set as they are accounted for; what remains at the end is
		// reported as unwanted.
		Set<String> entries = config.getSectionKeys("SoftwareUpdate");
		List<String> requiredKeys = new ArrayList<>();
		requiredKeys.add("enableUpdateCheck");
		requiredKeys.add("updateServerURL");
		requiredKeys.add("updateCheckInterval");
		for (String key : requiredKeys)
		{
			if (!config.containsKey("SoftwareUpdate", key))
			{
				// These reports go to the error handler only; errorCount is not changed by this
				// method.
				errorHandler.put("key.missing", new Object[]
				{
						"SoftwareUpdate", key
				});
			}
			else if (config.keyCount("SoftwareUpdate", key) > 1)
			{
				errorHandler.put("key.duplicate", new Object[]
				{
						"SoftwareUpdate", key
				});
			}
			// Removed whether present or not, so a missing required key is reported once as
			// missing and never again as unwanted.
			entries.remove(key);
		}
		// These are classified as optional, but may be present. so remove them from the entries
		entries.remove("devBuild");
		// Optional keys are removed without any presence or duplicate check.
		entries.remove("fakeProductVersion");
		entries.remove("skuSearchKeyword");
		entries.remove("username");
		entries.remove("password");
		entries.remove("updateProxy");
		entries.remove("updateProxyPort");
		processUnwantedKeys(entries, "SoftwareUpdate");
	}

	/**
	 * Check the list of sections and report missing or extra sections.
	 * 
	 */
	private void checkSections()
	{
		// Compares the sections present with the required list in both directions: required but
		// absent, then present but neither required nor in the optional set.
		Set<String> sectionNames = config.getSections();
		// Built from the current platform and mode, so a section is only required when the
		// configuration says that feature is in use.
		List<String> requiredSections = getSectionList();
		for (String requiredSection : requiredSections)
		{
			if (!sectionNames.contains(requiredSection))
			{
				this.errorCount = this.errorCount + 1;
				errorHandler.put("section.missing", new Object[]
				{
						requiredSection
				});
			}
		}

		for (String iniSectionName : sectionNames)
		{
			// A null section name is reported as global.entries rather than as an extra section.
			if (null == iniSectionName)
			{
				this.errorCount = this.errorCount + 1;
				errorHandler.put("global.entries", new Object[0]);
			}
			else
			{
				// The optional section names are compared case-insensitively, while the required
				// list is matched exactly.
				if (!requiredSections.contains(iniSectionName))
				{
					// A few others section are allowed but not required
					if (!iniSectionName.equalsIgnoreCase("HostDetails") && !iniSectionName.equalsIgnoreCase("HostConfigSettings") && !iniSectionName.equalsIgnoreCase("SNMP") && !iniSectionName.equalsIgnoreCase("CustomerExperienceImprovement") && !iniSectionName.equalsIgnoreCase("Deadlock"))
					{
						this.errorCount = this.errorCount + 1;
						errorHandler.put("section.extra", new Object[]
						{
								iniSectionName
						});
					}
				}
			}
		}
	}

	/**
	 * Six base sections are always added; the platform, mode, language and SSHAction sections
	 * follow.
	 */
	private List<String> getSectionList()
	{
		this.sectionList.add("NetworkManagementCard");
		this.sectionList.add("EventLog");
		this.sectionList.add("Shutdown");
		this.sectionList.add("Networking");
		this.sectionList.add("Events");
		this.sectionList.add("AdvancedConfig"); // this is in the pcnsconfig file so is
														// always required
		logger.debug("getSectionList");
		final String virtualInstallValue = this.virtualConfigurationManager.getVirtualInstallValue();
		boolean nutanixAHV = this.virtualConfigurationManager.isNutanixAHV();
		boolean nutanixESXi = this.virtualConfigurationManager.isNutanixESXi();
		boolean managedESXiOrNutanixAHV = this.virtualConfigurationManager.isManagedESXiOrNutanixAHV();
		boolean managedHostOrNutanixAHV = this.virtualConfigurationManager.isManagedHostOrNutanixAHV();
		boolean simplivity = virtualConfigurationManager.isSimplivity();
		boolean hyperflex = virtualConfigurationManager.isHyperflex();
		boolean vxrail = virtualConfigurationManager.isVxRail();
		boolean unmanagedHyperV = virtualConfigurationManager.isUnmanagedHyperV();
		// Only the first matching platform flag adds its sections, and the final else adds
		// HostDetails for any other non-blank value.
		if (!StringUtils.isBlank(virtualInstallValue))
		{
			if (nutanixAHV)
			{
				this.sectionList.add("NutanixClusterDetails");
			}
			else if (nutanixESXi)
			{
				this.sectionList.add("NutanixClusterDetails");
				this.sectionList.add("HostDetails");
			}
			else if (simplivity)
			{
				this.sectionList.add("SimplivityClusterDetails");
			}
			else if (hyperflex)
			{
				this.sectionList.add("HyperflexClusterDetails");
			}
			else if (vxrail)
			{
				this.sectionList.add("VxRailClusterDetails");
			}
			else if (unmanagedHyperV)
			{
				this.sectionList.add("HostDetails");
				this.sectionList.add("VMPrioritization");
			}
			else
			{
				this.sectionList.add("HostDetails");
			}
			// HostConfigSettings is required for a managed host or AHV, and VMPrioritization is
			// added on top for managed ESXi or AHV.
			if (managedHostOrNutanixAHV)
			{
				this.sectionList.add("HostConfigSettings");
				if (managedESXiOrNutanixAHV)
				{
					this.sectionList.add("VMPrioritization");
				}
			}
		}
		// Adds one section per group, so a group count of 2 requires advanced_ups_setup_0 and
		// advanced_ups_setup_1.
		if (this.advancedSetupHelper.isAdvancedShutdownMode())
		{
			int intValue = this.advancedSetupHelper.getGroupCount().intValue();
			for (int i = 0; i < intValue; i++)
			{
				this.sectionList.add("advanced_ups_setup_" + i);
			}
		}
		
		// The same language test that makes checkSoftwareUpdateSection clear its section also
		// drops SoftwareUpdate and Licensing from the required list.
		if(!AutoUpdateComponent.isJapanese())
		{
			this.sectionList.add("SoftwareUpdate");
			this.sectionList.add("Licensing");
		}
		
		// Every section already named SSHAction… is added, so such sections are never reported as
		// extra.
		this.sectionList.addAll(getSSHActionConfigured());
		
		return this.sectionList;
	}

	private List<String> getSSHActionConfigured()
	{
		// The prefix match is case-sensitive, and StringUtils.startsWith returns false for a null
		// section name instead of throwing.
		return this.config.getSections().stream().filter(s -> StringUtils.startsWith(s, "SSHAction")).collect(Collectors.toList());
	}

	private void checkNMCSection()
	{
		// sectionKeys collects the keys still unaccounted for; the entries set read below is
		// iterated while sectionKeys is changed.
		Set<String> sectionKeys = this.config.getSectionKeys("NetworkManagementCard");
		List<String> required = new ArrayList<>();
		required.add("mode");
		required.add("port");
		required.add("protocol");
		required.add("enrolWithNMC");
		// Each of the four required keys must appear exactly once.
		for (String key : required)
		{
			if (!this.config.containsKey("NetworkManagementCard", key))
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.missing", new Object[]
				{
						"NetworkManagementCard", key
				});
			}
			else if (this.config.keyCount("NetworkManagementCard", key) > 1)
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.duplicate", new Object[]
				{
						"NetworkManagementCard", key
				});
			}
			sectionKeys.remove(key);
		}
		required.clear();

		Set<String> entries = this.config.getSectionKeys("NetworkManagementCard");
		// Counts the IP keys that name a card address; keys ending _Outlet or _Outlets are
		// settings for such an address and are not counted, so IP_1 and IP_1_Outlets give ipCount
		// 1.
		int ipCount = 0;
		for (String key : entries)
		{
			if (key.startsWith("IP_"))
			{
				if ((!key.endsWith("_Outlet")) && (!key.endsWith("_Outlets")))
					ipCount++;
			}
			if (this.config.keyCount("NetworkManagementCard", key) > 1)
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.duplicate", new Object[]
				{
						"NetworkManagementCard", key
				});
			}
			sectionKeys.remove(key);
		}

		// At least one IP_ address key is required, otherwise ip.missing is reported for the
		// section.
		if (ipCount == 0)
		{
			this.errorCount = this.errorCount + 1;
			this.errorHandler.put("ip.missing", new Object[]
			{
					"NetworkManagementCard"
			});
		}

		required.clear();
		for (String key : entries)
		{
			if (this.config.keyCount("NetworkManagementCard", key) > 1)
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.duplicate", new Object[]
				{
						"NetworkManagementCard", key
				});
			}
			sectionKeys.remove(key);
		}
		// Every key read from the section was removed above, so this only reports keys that remain
		// in sectionKeys.
		processUnwantedKeys(sectionKeys, "NetworkManagementCard");
	}

	private void checkSNMPSection()
	{
		// SNMP is optional, so an absent section is only logged at debug level.
		if (!this.config.containsSection("SNMP"))
		{
			logger.debug("Optional section SNMP not specified in the ini file");
			return;
		}
		// The loop iterates a separately read key set, so removing from sectionKeys inside the
		// loop does not disturb the iteration.
		Set<String> sectionKeys = this.config.getSectionKeys("SNMP");
		for (String key : this.config.getSectionKeys("SNMP"))
		{
			if (this.config.keyCount("SNMP", key) > 1)
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.duplicate", new Object[]
				{
						"SNMP", key
				});
			}
			// Keys with any of the SNMPv1 or SNMPv3 profile prefixes are accepted whatever follows
			// the prefix.
			if ((!key.startsWith("SNMPv1_Name_Profile_")) && (!key.startsWith("SNMPv1_AccessType_Profile_")) && (!key.startsWith("SNMPv1_NMS_Profile_")))
			{
				if ((!key.startsWith("SNMPv3_Name_Profile_")) && (!key.startsWith("SNMPv3_AUTH_PROTOCOL_Profile_")) && (!key.startsWith("SNMPv3_AUTH_PASSPHRASE_Profile_")) && (!key.startsWith("SNMPv3_PRIV_PROTOCOL_Profile_")) && (!key.startsWith("SNMPv3_PRIV_PASSPHRASE_Profile_")) && (!key.startsWith("SNMPv3_ACCESS_TYPE_Profile_")))
				{
					// A TrapReceiver_ key is accepted only with one of the five suffixes, for
					// example TrapReceiver_2_Port; TrapReceiver_2_Foo stays and is reported.
					if (((key.startsWith("TrapReceiver_")) && (key.endsWith("_Enabled"))) || ((key.startsWith("TrapReceiver_")) && (key.endsWith("_NMS"))) || ((key.startsWith("TrapReceiver_")) && (key.endsWith("_Port"))) || ((key.startsWith("TrapReceiver_")) && (key.endsWith("_Type"))) || ((key.startsWith("TrapReceiver_")) && (key.endsWith("_ProfileName"))))
					{
						sectionKeys.remove(key);
					}
					else
					{
						 // The two event families accept six exact suffixes each, so
						 // LostCommsEvents_Delay is removed while LostCommsEvents_Foo remains.
						 for(String str: new String[]{"UPSCriticalEvents", "LostCommsEvents"})
					     {
					       if ((key.equals(str + "_Enabled")) || 
					         (key.equals(str + "_SendClearingTrap")) || (key.equals(str + "_Delay")) || (key
					         .equals(str + "_RepeatInterval")) || (key.equals(str + "_RepeatUntilCleared")) || 
					         (key.equals(str + "_RepeatTimes")))
					         	sectionKeys.remove(key);
					     }
					} 
				}
				else
				{
					sectionKeys.remove(key);
				}
			}
			else
			{
				sectionKeys.remove(key);
			}
		}
		// These five fixed keys are accepted without a presence check.
		sectionKeys.remove("SNMP_DiscoveryPort");
		sectionKeys.remove("SNMPv1_Enabled");
		sectionKeys.remove("SNMPv3_Enabled");
		sectionKeys.remove("UpdateAvailable_Enabled");
		sectionKeys.remove("Logging_Level_Override");
		/*
		 * Were there more entries left over - the section is allowed a list of var
		 * binds for traps
		 */
		processUnwantedKeys(sectionKeys, "SNMP");
	}

	private void checkEventLogSection()
	{
		// Two required keys; any other key in EventLog is reported as unwanted.
		Set<String> entries = this.config.getSectionKeys("EventLog");
		List<String> required = new ArrayList<>();
		required.add("logfile");
		required.add("logsize");

		for (String key : required)
		{
			if (!this.config.containsKey("EventLog", key))
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.missing", new Object[]
				{
						"EventLog", key
				});
			}
			else if (this.config.keyCount("EventLog", key) > 1)
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.duplicate", new Object[]
				{
						"EventLog", key
				});
			}
			entries.remove(key);
		}
		processUnwantedKeys(entries, "EventLog");
	}

	/**
	 * Each leftover key counts one error and is reported under key.deleted; the key itself is not
	 * removed from the configuration here.
	 */
	private void processUnwantedKeys(Set<String> sectionKeys, String sectionName)
	{
		for (String key : sectionKeys)
		{
			this.errorCount = this.errorCount + 1;
			this.errorHandler.put("key.deleted", new Object[]
			{
					sectionName, key
			});
		}
	}

	/**
	 * Public so other code can reuse it; a key is missing when absent, duplicate when keyCount is
	 * above 1, and unwanted when it is in neither list.
	 */
	public void processSection(String sectionName, List<String> required, List<String> optional)
	{
		Set<String> entries = this.config.getSectionKeys(sectionName);
		for (String key : required)
		{
			if (!this.config.containsKey(sectionName, key))
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.missing", new Object[]
				{
						sectionName, key
				});
			}
			else if (this.config.keyCount(sectionName, key) > 1)
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.duplicate", new Object[]
				{
						sectionName, key
				});
			}
			// Removed whether or not it was found, so a missing required key is reported only
			// once.
			entries.remove(key);
		}

		// These should be optional entries
		entries.removeAll(optional);

		// Example: required [a], optional [b], section holds a, b and c: nothing is missing and
		// only c is reported, adding 1 to errorCount.
		for (String key : entries)
		{
			this.errorCount = this.errorCount + 1;
			this.errorHandler.put("key.deleted", new Object[]
			{
					sectionName, key
			});
		}
	}

	/**
	 * Nine base keys are always required, plus the ShutdownStarting event keys and, for a
	 * simple-mode managed host, executeCommandFileAfterHostShutdown.
	 */
	private void checkShutdownSection()
	{
		Set<String> sectionKeys = this.config.getSectionKeys("Shutdown");
		List<String> required = new ArrayList<>();
		required.add("shutdownCommand");
		required.add("shutdownCommandDuration");
		required.add("shutdownCommandFile");
		required.add("shutdownCommandFileDuration");
		required.add("runtimeRemainingThreshold");
		required.add("runtimeRemainingCmdFileThreshold");
		required.add("shutdownDelay");
		required.add("turnOffUps");
		required.add("turnOffSOG");
		/*
		 * if this is not in advanced mode
		 */
		if (!this.advancedSetupHelper.isAdvancedShutdownMode())
		{
			try
			{
				String virtualInstall = this.config.getString("Networking", "VirtualInstall");
				if ((null != virtualInstall) && (!virtualInstall.trim().isEmpty()))
				{
					// see if this is a managed VMware setup
					String configMode = "Managed";
					if (this.config.containsKey("HostDetails", "ConfigurationMode"))
					{
						configMode = this.config.getString("HostDetails", "ConfigurationMode");
					}
					// Only in the simple mode with a non-blank VirtualInstall does a managed host
					// or AHV require the after-host-shutdown command key.
					if (virtualConfigurationManager.isManagedHostOrNutanixAHV())
					{
						required.add("executeCommandFileAfterHostShutdown");
					}
				}
			}
			catch (ConversionException exception)
			{
				
				// ignore these - they are optional.
			}
		}

		// if the shutdonw family handles this event
		ConfigurationKeys shutdownStartingKeys = new ConfigurationKeys(ShutdownEvents.ShutdownStarting.name());

		// These event keys are checked in Shutdown; getRequiredEventSectionKeys only includes
		// events whose ConfigurationKeys section is Events.
		required.add(shutdownStartingKeys.getEnableLoggingKey());
		required.add(shutdownStartingKeys.getEnableCommandFileKey());
		required.add(shutdownStartingKeys.getCommandFilePathKey());
		required.add(shutdownStartingKeys.getCommandFileDelayKey());
		required.add(shutdownStartingKeys.getCommandFileDurationKey());

		for (String key : required)
		{
			if (!this.config.containsKey("Shutdown", key))
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.missing", new Object[]
				{
						"Shutdown", key
				});
			}
			else if (this.config.keyCount("Shutdown", key) > 1)
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.duplicate", new Object[]
				{
						"Shutdown", key
				});
			}
			sectionKeys.remove(key);
		}
		// Anything left after the required keys are removed is reported, so this section has no
		// optional keys.
		processUnwantedKeys(sectionKeys, "Shutdown");
		
		//allowed only in base case	
		validateShutdownCommandPath("Shutdown");
	}

	private void checkNetworkingSection()
	{
		Set<String> entries = this.config.getSectionKeys("Networking");

		List<String> required = new ArrayList<>();
		// Eleven keys are required; VirtualInstall and the other keys removed below may be present
		// but are not demanded.
		required.add("localHostAddress");
		required.add("protocol");
		required.add("httpPort");
		required.add("httpsPort");
		required.add("NetworkConfig");
		required.add("IPv6NetworkConfig");
		required.add("UnicastAddress");
		required.add("MulticastAddress");
		required.add("ConfigComplete");
		required.add("LockoutFailCount");
		required.add("LockoutDuration");

		for (String key : required)
		{
			if (!this.config.containsKey("Networking", key))
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.missing", new Object[]
				{
						"Networking", key
				});
			}
			else if (this.config.keyCount("Networking", key) > 1)
			{
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("key.duplicate", new Object[]
				{
						"Networking", key
				});
			}
			entries.remove(key);
		}
		// These could be in here.
		entries.remove("VirtualInstall");
		entries.remove("SCVMMVersion");
		entries.remove("isPCNSonVM");
		entries.remove("javaModules");
		entries.remove("tls1_support_os");
		processUnwantedKeys(entries, "Networking");
		
		// Runs after the presence checks and only reports a bad protocol value; nothing is
		// rewritten.
		checkProtocolValue();
	}

	private void checkServerPortValue()
	{
		// The fallback defaults to the HTTPS port and switches to the HTTP port only when
		// Server_Protocol reads as http.
		Integer defaultPort = DEFAULT_HTTPS_PORT;
		if (this.config.containsKey("HostDetails", "Server_PORT"))
		{
			try
			{
				String hostDetailsPortValue = this.config.getString("HostDetails", "Server_PORT");
				if ("http".equalsIgnoreCase(this.config.getString("HostDetails", "Server_Protocol")))
				{
					defaultPort = DEFAULT_HTTP_PORT;
				}
				else
				{
					defaultPort = DEFAULT_HTTPS_PORT;
				}
				// Integer.valueOf throws NumberFormatException, a subclass of
				// IllegalArgumentException, so a value such as "abc" reaches the first catch.
				Integer port = Integer.valueOf(hostDetailsPortValue);
				// only allow valid port values
				if ((!port.equals(DEFAULT_HTTP_PORT)) && (!port.equals(DEFAULT_HTTPS_PORT)) && (port < 0 || port > 65535))
				{
					// The fallback is only reported in the message; the configuration value itself
					// is not changed by this method.
					port = defaultPort;
					this.errorCount = this.errorCount + 1;
					this.errorHandler.put("invalid.usingother", new Object[]
					{
							"HostDetails", "Server_PORT", port
					});
				}
			}
			catch (IllegalArgumentException iae)
			{
				// The protocol-based fallback is already set before parsing, so with
				// Server_Protocol=http and Server_PORT=abc the report names 80.
				logger.error(iae);
				Integer port = defaultPort;
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("invalid.usingother", new Object[]
				{
						"HostDetails", "Server_PORT", port
				});
			}
			catch (ConversionException ce)
			{
				// If reading Server_Protocol itself fails, defaultPort is still 443 and that is
				// the port reported.
				logger.error(ce);
				Integer port = defaultPort;
				this.errorCount = this.errorCount + 1;
				this.errorHandler.put("invalid.usingother", new Object[]
				{
						"HostDetails", "Server_PORT", port
				});
			}
		}
	}

	/**
	 * Each outcome other than a readable non-blank value reports the problem and writes
	 * defaultValue into NutanixClusterDetails.
	 */
	private void checkUsername(String key, String defaultValue)
	{
		if (this.config.containsKey("NutanixClusterDetails", key))
		{
			String username = null;
			try
			{
				username = this.config.getString("NutanixClusterDetails", key);
			}
			catch (ConversionException exception)
			{
				// On a conversion failure username stays null, so the blank check below also runs
				// for this key.
				errorHandler.put("invalid.usingother", new Object[] {"NutanixClusterDetails", key, defaultValue});
				this.config.setProperty("NutanixClusterDetails", key, defaultValue);
			}
			
			if (StringUtils.isBlank(username))
			{
				this.errorHandler.put("key.missing", new Object[]
				{
						"NutanixClusterDetails", key, defaultValue
				});
				this.config.setProperty("NutanixClusterDetails", key, defaultValue);
			}
		}
		else
		{
			// An absent key is reported under section.missing with the key as the second argument.
			this.errorHandler.put("section.missing", new Object[]
			{
					"NutanixClusterDetails", key
			});
			this.config.setProperty("NutanixClusterDetails", key, defaultValue);
		}
	}

	private void checkServerProtocolValue()
	{
		// Accepts http or https in any letter case; anything else is reported with https as the
		// value in use, but the stored value is not changed.
		if (this.config.containsKey("HostDetails", "Server_Protocol"))
		{
			try
			{
				String portProtocolValue = this.config.getString("HostDetails", "Server_Protocol");
				// Does not meet standard port value and no port to match with, default to https
				if (!"http".equalsIgnoreCase(portProtocolValue) && !"https".equalsIgnoreCase(portProtocolValue))
				{
					this.errorCount = this.errorCount + 1;
					this.errorHandler.put("invalid.usingother", new Object[]
					{
							"HostDetails", "Server_Protocol", "https"
					});
				}
			}
			catch (ConversionException ce)
			{
				logger.error(ce);
			}
		}
	}
	
	private void checkProtocolValue()
	{
		// Same rule as checkServerProtocolValue, applied to Networking/protocol.
		if (this.config.containsKey("Networking", "protocol"))
		{
			try
			{
				String portProtocolValue = this.config.getString("Networking", "protocol");
				// Does not meet standard port value and no port to match with, default to https
				if (!"http".equalsIgnoreCase(portProtocolValue) && !"https".equalsIgnoreCase(portProtocolValue))
				{
					this.errorCount = this.errorCount + 1;
					this.errorHandler.put("invalid.usingother", new Object[]
					{
							"Networking", "protocol", "https"
					});
				}
			}
			catch (ConversionException ce)
			{
				logger.error(ce);
			}
		}
	}

	/**
	 * Maps each required key name to its section; only events whose ConfigurationKeys section is
	 * Events contribute, each giving five command-file keys.
	 */
	public static Map<String, String> getRequiredEventSectionKeys()
	{
		Map<String, String> requiredEntries = new HashMap<>();

		Set<ObjectId> iniEvents = getINIEvents();

		Set<ObjectId> nonShutdownEvents = EventLists.getNonShutdownEvents();
		for (ObjectId eventID : iniEvents)
		{
			String eventName = EventLists.getEventNameForObjectId(eventID);
			ConfigurationKeys keys = new ConfigurationKeys(eventName);
			if ("Events".equalsIgnoreCase(keys.getSection()))
			{
				requiredEntries.put(keys.getEnableLoggingKey(), keys.getSection());
				requiredEntries.put(keys.getEnableCommandFileKey(), keys.getSection());
				requiredEntries.put(keys.getCommandFilePathKey(), keys.getSection());
				requiredEntries.put(keys.getCommandFileDelayKey(), keys.getSection());
				requiredEntries.put(keys.getCommandFileDurationKey(), keys.getSection());
				
				// Events in the non-shutdown list get no shutdown keys, so they contribute five
				// keys while the others contribute seven.
				if(!nonShutdownEvents.contains(eventID))
				{
					requiredEntries.put(keys.getEnableShutdownKey(), "Events");
					requiredEntries.put(keys.getShutdownDelayKey(), "Events");
				}
			}
		}
		// A new map on each call; a key produced by two events is stored once, and iteration order
		// is not defined.
		return requiredEntries;
	}

	/**
	 * The complement of the shutdown part above: the shutdown keys of non-shutdown events, which
	 * must not appear in Events.
	 */
	public static Set<String> getUnwantedEventSectionKeys()
	{
		Set<String> unwantedEntries = new HashSet<>();

		Set<ObjectId> iniEvents = getINIEvents();

		Set<ObjectId> nonShutdownEvents = EventLists.getNonShutdownEvents();
		for (ObjectId eventID : iniEvents)
		{
			String eventName = EventLists.getEventNameForObjectId(eventID);
			ConfigurationKeys keys = new ConfigurationKeys(eventName);
			if ("Events".equalsIgnoreCase(keys.getSection()))
			{
				if(nonShutdownEvents.contains(eventID))
				{
					unwantedEntries.add(keys.getEnableShutdownKey());
					unwantedEntries.add(keys.getShutdownDelayKey());
				}
			}
		}
		return unwantedEntries;
	}

	// This section does not qualify for list processing - It is too complex.
	// It also checks the event commandfile path, duration and delay
	private void checkEventSection()
	{
		// validate the events section
		// the shutdown keys of events in the non shutdown events list are reported as unwanted
		Set<String> entries = this.config.getSectionKeys("Events");

		// Both sets are rebuilt from getINIEvents on each call, so adding an event there changes
		// what this check demands.
		Map<String, String> required = getRequiredEventSectionKeys();
		Set<String> unwanted = getUnwantedEventSectionKeys();

		// throw errors if a key is missing or there is a duplicate
		for (Map.Entry<String, String> entry : required.entrySet())
		{
			// The map value is the section name, which by construction is always Events here.
			if (!this.config.containsKey(entry.getValue(), entry.getKey()))
			{
				this.errorCount += 1;
				this.errorHandler.put("key.missing", new Object[]
				{
						entry.getValue(), entry.getKey()
				});
			}
			else if (this.config.keyCount(entry.getValue(), entry.getKey()) > 1)
			{
				this.errorCount += 1;
				this.errorHandler.put("key.duplicate", new Object[]
				{
						entry.getValue(), entry.getKey()
				});
			}
			entries.remove(entry.getKey());
		}

		// An unwanted key that is present counts one error and is removed from entries so the
		// final pass does not report it again.
		for (String key : unwanted)
		{
			if (this.config.containsKey("Events", key))
			{
				this.errorCount += 1;
				this.errorHandler.put("key.deleted", new Object[]
				{
						"Events", key
				});
			}
			entries.remove(key);
		}

		// Was there an event entries left over from the ini
		processUnwantedKeys(entries, "Events");
		// Value checks run after the presence checks, on every event from getINIEvents, including
		// ones whose keys live in Shutdown.
		checkCommandFileKeys();
	}

	private void checkCommandFileKeys()
	{
		// Are the command file paths, durations and delay valid
		Set<ObjectId> iniEvents = getINIEvents();
		// For each event whose command file is enabled, the path, delay and duration are
		// validated; any failure disables that event's command file.
		for (ObjectId eventID : iniEvents)
		{
			String eventName = EventLists.getEventNameForObjectId(eventID);

			ConfigurationKeys keys = new ConfigurationKeys(eventName);

			boolean enabledCmdFile = false;
			boolean fixPath = false;
			boolean fixDelay = false;
			boolean fixDuration = false;

			try
			{
				// is the command file enabled for this event
				enabledCmdFile = this.config.getBoolean(keys.getSection(), keys.getEnableCommandFileKey());
			}
			// if the key does not exist or it is a bad value then this is false
			catch (NoSuchElementException |ConversionException exception)
			{
			}

			if (enabledCmdFile)
			{
				// check the path
				try
				{
					String path = this.config.getString(keys.getSection(), keys.getCommandFilePathKey());
					// A path that cannot be read leaves fixPath false, so only a readable but
					// invalid path counts as bad.
					fixPath = !this.userFilePathValidator.isValid(path, true);
				}
				catch (ConversionException exception)
				{
				}

				// check the delay
				try
				{
					Integer delay = this.config.getInt(keys.getSection(), keys.getCommandFileDelayKey());
					if (delay == null)
					{
						fixDelay = true;
					}
					else
					{
						// Valid delays are 0 to 172800 inclusive; 172801, -1, a missing key or a
						// non-numeric value all mark the delay as bad.
						if ((delay < 0) || (delay > 172800))
						{
							fixDelay = true;
						}
					}
				}
				catch (NoSuchElementException ne)
				{
					fixDelay = true;
				}
				catch (ConversionException exception)
				{
					fixDelay = true;
				}

				// check the duration
				try
				{
					Integer duration = this.config.getInt(keys.getSection(), keys.getCommandFileDurationKey());
					if (duration == null)
					{
						fixDuration = true;
					}
					else
					{
						// Valid durations are 0 to 7200 inclusive, with the same handling of
						// missing and unreadable values as the delay.
						if ((duration < 0 || duration > 7200))
						{
							fixDuration = true;
						}
					}
				}
				catch (NoSuchElementException ne)
				{
					fixDuration = true;
				}
				catch (ConversionException exception)
				{
					fixDuration = true;
				}


				// Each bad value is reported separately and then one reset report follows, so a
				// bad delay and a bad duration add 3 to errorCount.
				if (fixPath)
				{
					this.errorCount += 1;
					this.errorHandler.put("bad.command.params", new Object[]
					{
							eventName, keys.getCommandFilePathKey()
					});
				}
				if (fixDelay)
				{
					this.errorCount += 1;
					this.errorHandler.put("bad.command.params", new Object[]
					{
							eventName, keys.getCommandFileDelayKey()
					});
				}
				if (fixDuration)
				{
					this.errorCount += 1;
					this.errorHandler.put("bad.command.params", new Object[]
					{
							eventName, keys.getCommandFileDurationKey()
					});
				}
				if (fixDelay || fixDuration || fixPath)
				{
					this.errorCount += 1;
					this.errorHandler.put("bad.command.reset", new Object[]
					{
							eventName
					});
					// disable command file support
					this.config.setProperty(keys.getSection(), keys.getEnableCommandFileKey(), false);
				}
			}
		}
	}

	private void validateNutanixAHVKeys(String sectionName)
	{
		// Clamps uvm_poweroff_duration to 5 to 600 when the key is present.
		checkDurationLimits(sectionName, "uvm_poweroff_duration", 5, 600, 15);
		checkDurationLimits(sectionName, "uvm_poweroff_duration", 5, 600, 15);
		// The check shared with ESXi is applied as well.
		validateCommonNutanixKeys(sectionName);
	}
	
	private void validateNutanixESXiKeys(String sectionName)
	{
		validateCommonNutanixKeys(sectionName);
	}
	
	private void validateCommonNutanixKeys(String sectionName)
	{
		// cvm_connect_timeout is clamped to 5 to 600 when present.
		checkDurationLimits(sectionName, "cvm_connect_timeout", 5, 600, 10);
	}
	
	/**
	 * Only acts when the key exists; a value below minimum or above maximum is reported and
	 * replaced with that limit, e.g. 700 becomes 600 with MAXIMUM.
	 */
	private void checkDurationLimits(String sectionName, String keyName, Integer minimum, Integer maximum, Integer defaultValue)
	{
		if(this.config.containsKey(sectionName, keyName))
		{
			try
			{
				Integer value = this.config.getInt(sectionName, keyName);
				if (value < minimum)
				{
					this.errorHandler.put("out.of.bounds", new Object[]
					{
							sectionName, keyName, minimum, MINIMUM
					});
					this.config.setProperty(sectionName, keyName, minimum);
				}
				else if (value > maximum)
				{
					this.errorHandler.put("out.of.bounds", new Object[]
					{
							sectionName, keyName, maximum, MAXIMUM
					});
					this.config.setProperty(sectionName, keyName, maximum);
				}
			}
			catch (ConversionException exception)
			{
				// Only a conversion failure counts toward errorCount; clamped values are reported
				// but not counted.
				this.errorHandler.put("conversion.failure", new Object[]
				{
						sectionName, keyName
				});
				this.errorCount = this.errorCount + 1;
			}
		}
	}

	private void addSimplivitySettings(List<String> requiredKeys)
	{
		// The platform guard lives here, so callers may call this unconditionally without adding
		// keys on other platforms.
		if (virtualConfigurationManager.isSimplivity())
		{
			requiredKeys.add("ovc_connect_timeout");
			requiredKeys.add("ovc_startup_duration");
			requiredKeys.add("ovc_startup_enable");
			requiredKeys.add("ovc_shutdown_duration");
		}
	}

	/**
	 * The uvm keys are added only for AHV, the metro keys only for ESXi, and the CVM, AFS,
	 * replication and cluster keys always.
	 */
	private void addNutanixVMSettingsToList(List<String> list)
	{
		if (virtualConfigurationManager.isNutanixAHV())
		{
			list.add("uvm_shutdown_duration");
			list.add("uvm_startup_enable");
			list.add("uvm_startup_duration");
			list.add("uvm_poweroff_duration");
			list.add("uvm_forceoff_duration");
		}
		list.add("cvm_shutdown_duration");
		list.add("cvm_startup_duration");
		list.add("cvm_startup_enable");
		list.add("cvm_connect_timeout");
		list.add("afs_shutdown_enable");
		list.add("afs_shutdown_duration");
		list.add("afs_startup_enable");
		list.add("afs_startup_duration");
		list.add("ongoing_replication_abort_delay_enable");
		list.add("ongoing_replication_abort_delay_duration");
		list.add("ongoing_replication_abort_command_duration");
		list.add("cluster_shutdown_duration");
        list.add("cluster_startup_duration");
		if (virtualConfigurationManager.isNutanixESXi())
		{
			list.add("metro_availability_disable");
			list.add("metro_availability_re-enable");
		}
	}

	private void checkVMPrioritizationSection(boolean isNutanixAHVSetup)
	{
		List<String> requiredKeys = new ArrayList<>();
		List<String> allowedKeys = new ArrayList<>();
		
		// The same key set is either required or only allowed: with prioritization enabled, 23
		// keys must each appear once, or 17 when migration keys are dropped.
		if(vmPrioritizationUtils.isVMPrioritizationEnabled())
		{	
			requiredKeys.add("vm_list_high");
			requiredKeys.add("vm_list_medium");
			requiredKeys.add("vm_list_low");
			
			requiredKeys.add("vm_list_group_1");
			requiredKeys.add("vm_list_group_2");
			
			requiredKeys.add("vm_shutdown_duration_high");
			requiredKeys.add("vm_shutdown_duration_medium");
			requiredKeys.add("vm_shutdown_duration_low");
			
			requiredKeys.add("vm_shutdown_duration_group_1");
			requiredKeys.add("vm_shutdown_duration_group_2");
			requiredKeys.add("vm_shutdown_duration_none");
			
			// Passing true leaves out the six migration duration keys.
			if(!isNutanixAHVSetup)
			{
				requiredKeys.add("vm_migration_duration_high");
				requiredKeys.add("vm_migration_duration_medium");
				requiredKeys.add("vm_migration_duration_low");
				requiredKeys.add("vm_migration_duration_group_1");
				requiredKeys.add("vm_migration_duration_group_2");
				requiredKeys.add("vm_migration_duration_none");
			}
			
			requiredKeys.add("vm_startup_duration_high");
			requiredKeys.add("vm_startup_duration_medium");
			requiredKeys.add("vm_startup_duration_low");
			requiredKeys.add("vm_startup_duration_group_1");
			requiredKeys.add("vm_startup_duration_group_2");
			requiredKeys.add("vm_startup_duration_none");
		}
		else
		{
			allowedKeys.add("vm_list_high");
			allowedKeys.add("vm_list_medium");
			allowedKeys.add("vm_list_low");
			
			allowedKeys.add("vm_list_group_1");
			allowedKeys.add("vm_list_group_2");
			
			allowedKeys.add("vm_shutdown_duration_high");
			allowedKeys.add("vm_shutdown_duration_medium");
			allowedKeys.add("vm_shutdown_duration_low");
			
			allowedKeys.add("vm_shutdown_duration_group_1");
			allowedKeys.add("vm_shutdown_duration_group_2");
			allowedKeys.add("vm_shutdown_duration_none");
			
			if(!isNutanixAHVSetup)
			{
				allowedKeys.add("vm_migration_duration_high");
				allowedKeys.add("vm_migration_duration_medium");
				allowedKeys.add("vm_migration_duration_low");
				allowedKeys.add("vm_migration_duration_group_1");
				allowedKeys.add("vm_migration_duration_group_2");
				allowedKeys.add("vm_migration_duration_none");
			}
			
			allowedKeys.add("vm_startup_duration_high");
			allowedKeys.add("vm_startup_duration_medium");
			allowedKeys.add("vm_startup_duration_low");
			allowedKeys.add("vm_startup_duration_group_1");
			allowedKeys.add("vm_startup_duration_group_2");
			allowedKeys.add("vm_startup_duration_none");
		}
		
		// With prioritization disabled nothing is required, so only keys outside the allowed list
		// are reported.
		processSection("VMPrioritization", requiredKeys, allowedKeys);
	}
	

	private void checkSimplivity()
	{
		List<String> requiredKeys = new ArrayList<>();
		List<String> allowedKeys = new ArrayList<>();

		if (virtualConfigurationManager.isSimplivity())
		{
			requiredKeys.add("ovc_username");
			requiredKeys.add("ovc_force_shutdown_delay");

			// Generates 60 allowed keys, name, IP and host for each index 0 to 19; a key for index
			// 20 would be reported as unwanted.
			for (int i = 0; i < MAX_SIMPLIVITY_OVCS; i++)
			{
				allowedKeys.add(ConfigurationKeys.getOvcNameKey(i));
				allowedKeys.add(ConfigurationKeys.getOvcIPKey(i));
				allowedKeys.add(ConfigurationKeys.getOvcHostKey(i));
			}

			processSection("SimplivityClusterDetails", requiredKeys, allowedKeys);
		}
	}
	
	private void checkDeadlockDetector()
	{
		// Optional section; when present it must hold exactly detector_enabled and period, since
		// nothing else is allowed.
		if (this.config.containsSection("Deadlock"))
		{
			List<String> required = new ArrayList<>();
			ArrayList<String> allowed = new ArrayList<>();
			
			required.add("detector_enabled");
			required.add("period");

			processSection("Deadlock", required, allowed);
		}
	}

	private void checkHyperflex()
	{
		List<String> requiredKeys = new ArrayList<>();
		List<String> allowedKeys = new ArrayList<>();

		if (virtualConfigurationManager.isHyperflex())
		{
			requiredKeys.add("username");
			requiredKeys.add("Cluster_Ip");
			
			allowedKeys.add("client_id");
			allowedKeys.add("client_secret");
			allowedKeys.add("redirect_uri");
			allowedKeys.add("job_query_wait");
			allowedKeys.add("cluster_stop_retries");
			allowedKeys.add("cluster_uuid");

			// Uses the same limit of 20, giving CVM name and host keys for indices 0 to 19.
			for (int i = 0; i < MAX_SIMPLIVITY_OVCS; i++)
			{
				allowedKeys.add(ConfigurationKeys.getCvmNameKey(i));
				allowedKeys.add(ConfigurationKeys.getCvmHostKey(i));
			}

			processSection("HyperflexClusterDetails", requiredKeys, allowedKeys);
		}
	}

	private void checkVxRail()
	{
		List<String> requiredKeys = new ArrayList<>();
		List<String> allowedKeys = new ArrayList<>();

		// Requires only Cluster_Ip; the seven tuning keys are optional.
		if (virtualConfigurationManager.isVxRail())
		{
			requiredKeys.add("Cluster_Ip");

			allowedKeys.add("cluster_shutdown_delay");
			allowedKeys.add("cluster_shutdown_duration");
			allowedKeys.add("retry_limit");
			allowedKeys.add("network_timeout");
			allowedKeys.add("retry_interval");
			allowedKeys.add("dry_run");
			allowedKeys.add("scheduled_start_delay");

			processSection("VxRailClusterDetails", requiredKeys, allowedKeys);
		}
	}

	/**
	 * Builds a new set on every call; an event added here gets its command-file keys, and possibly
	 * shutdown keys, enforced by checkEventSection and checkCommandFileKeys.
	 */
	public static Set<ObjectId> getINIEvents()
	{
		Set<ObjectId> iniEvents = new HashSet<>();
		iniEvents.add(UtilityLineStatus.PowerFailed.getObjectId());
		iniEvents.add(UtilityLineStatus.PowerRestored.getObjectId());
		iniEvents.add(UtilityLineStatus.Overload.getObjectId());
		iniEvents.add(UtilityLineStatus.OverloadSolved.getObjectId());
		iniEvents.add(UtilityLineStatus.PowerOff.getObjectId());
		iniEvents.add(UtilityLineStatus.OutletOff.getObjectId());
		iniEvents.add(UtilityLineStatus.OutletOn.getObjectId());

		iniEvents.add(RuntimeVerifierEvents.RunTimeExceeded.getObjectId());
		iniEvents.add(RuntimeVerifierEvents.RunTimeWithinRange.getObjectId());
		iniEvents.add(RuntimeVerifierEvents.RunTimeRemaining.getObjectId());
		iniEvents.add(RuntimeVerifierEvents.RunTimeRemainingCleared.getObjectId());
		iniEvents.add(RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId());
		iniEvents.add(RuntimeVerifierEvents.RunTimeRemainingCmdFileCleared.getObjectId());

		iniEvents.add(Battery.BatteryDischarged.getObjectId());
		iniEvents.add(Battery.BatteryChargeInRange.getObjectId());
		iniEvents.add(Battery.LowBattery.getObjectId());
		iniEvents.add(Battery.ReturnFromLowBattery.getObjectId());
		iniEvents.add(Bypass.FaultBypassEnabled.getObjectId());
		iniEvents.add(Bypass.BypassEnabled.getObjectId());
		iniEvents.add(Bypass.BypassManualEnabled.getObjectId());
		iniEvents.add(Bypass.BypassDisabled.getObjectId());
		iniEvents.add(Bypass.BypassContactorFailed.getObjectId());
		iniEvents.add(Bypass.BypassContactorOk.getObjectId());

		iniEvents.add(Communication.CommunicationLostOnBattery.getObjectId());
		iniEvents.add(Communication.CommunicationLost.getObjectId());
		iniEvents.add(Communication.NetCommunicationLost.getObjectId());
		iniEvents.add(Communication.CommunicationEstablished.getObjectId());
		iniEvents.add(Communication.CannotCommunicateResolved.getObjectId());
		iniEvents.add(Communication.CannotCommunicate.getObjectId());
		iniEvents.add(Communication.MonitoringStarted.getObjectId());
		iniEvents.add(Redundancy.MinRedundancyLost.getObjectId());
		iniEvents.add(Redundancy.MinRedundancyRegained.getObjectId());
		iniEvents.add(Redundancy.ParallelRedundancyLost.getObjectId());
		iniEvents.add(Redundancy.ParallelRedundancyRegained.getObjectId());
		iniEvents.add(Temperature.MaxInternalTempExceeded.getObjectId());
		iniEvents.add(Temperature.MaxInternalTempInRange.getObjectId());
		iniEvents.add(LoadCapability.MinLoadCapabilityLost.getObjectId());
		iniEvents.add(LoadCapability.MinLoadCapabilityRegained.getObjectId());
		iniEvents.add(ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId());
		iniEvents.add(ShutdownEvents.PowerSourceTurnOffCancelled.getObjectId());
		iniEvents.add(ShutdownEvents.ShutdownStarting.getObjectId());
		iniEvents.add(ShutdownEvents.TurnOffUpsStarting.getObjectId());
		iniEvents.add(ShutdownEvents.ShutdownOnBattery.getObjectId());
		iniEvents.add(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId());
		iniEvents.add(ShutdownEvents.UPSMainOutletTurnOffInitiated.getObjectId());
		iniEvents.add(ShutdownEvents.UPSOutletTurnOffInitiatedCancelled.getObjectId());
		iniEvents.add(WebServerEvents.AccountLockOut.getObjectId());
		iniEvents.add(MultipleEvent.CriticalEvent.getObjectId());
		iniEvents.add(MultipleEvent.CriticalEventResolved.getObjectId());
		iniEvents.add(MultipleEvent.SinglePowerFailed.getObjectId());
		iniEvents.add(MultipleEvent.SinglePowerRestored.getObjectId());
		iniEvents.add(MultipleEvent.SingleOutletOff.getObjectId());
		iniEvents.add(MultipleEvent.SingleOutletRestored.getObjectId());
		iniEvents.add(MultipleEvent.MultipleCriticalEvent.getObjectId());
		iniEvents.add(MultipleEvent.MultipleCriticalEventResolved.getObjectId());

		iniEvents.add(EnvironmentalEvents.ContactFault1.getObjectId());
		iniEvents.add(EnvironmentalEvents.ContactFault2.getObjectId());
		iniEvents.add(EnvironmentalEvents.ContactFault3.getObjectId());
		iniEvents.add(EnvironmentalEvents.ContactFault4.getObjectId());

		iniEvents.add(EnvironmentalEvents.ContactNormal1.getObjectId());
		iniEvents.add(EnvironmentalEvents.ContactNormal2.getObjectId());
		iniEvents.add(EnvironmentalEvents.ContactNormal3.getObjectId());
		iniEvents.add(EnvironmentalEvents.ContactNormal4.getObjectId());

		iniEvents.add(EnvironmentalEvents.HumidityInRangeProbe1.getObjectId());
		iniEvents.add(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId());
		iniEvents.add(EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId());
		iniEvents.add(EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId());

		iniEvents.add(EnvironmentalEvents.TempInRangeProbe1.getObjectId());
		iniEvents.add(EnvironmentalEvents.TempInRangeProbe2.getObjectId());
		iniEvents.add(EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId());
		iniEvents.add(EnvironmentalEvents.TempOutOfRangeProbe2.getObjectId());

		iniEvents.add(EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId());
		iniEvents.add(EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId());
		iniEvents.add(EnvironmentalEvents.EnvironmentNoCommunicationSinceLastReboot.getObjectId());
		iniEvents.add(EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId());
		iniEvents.add(Communication.ParallelSilconNotSupported.getObjectId());
		iniEvents.add(Communication.ParallelSilconSupported.getObjectId());
		
		// Restful service support
		iniEvents.add(RESTEvents.RemoteShutdownEvent.getObjectId());
		iniEvents.add(RESTEvents.RemoteShutdownEventResolved.getObjectId());

		return iniEvents;
	}

	/**
	 * Every SSHAction section is checked against the same eight required and two allowed keys,
	 * then its command and key file paths are validated.
	 */
	public void checkSSHActions()
	{
		ArrayList<String> required = new ArrayList<>();
		ArrayList<String> allowed  = new ArrayList<>();

		required.add("ssh_action_name");
		required.add("ssh_target");
		required.add("ssh_command_path");
		required.add("ssh_action_enabled");
		required.add("action_duration");
		required.add("action_delay");
		required.add("ssh_port");
		required.add("ssh_action_sequence");

		allowed.add("ssh_keyfile_path");
		allowed.add("ssh_prompt_regex");

		getSSHActionConfigured().stream().forEach(s -> processSection(s, required, allowed));
		
		getSSHActionConfigured().stream().forEach(s -> validateSSHActionPaths(s));
	}
	
	private void checkCEIP()
	{
		
		// Optional section; with an empty required list, only keys outside the six allowed names
		// are reported.
		if(this.config.containsSection("CustomerExperienceImprovement"))
		{
			ArrayList<String> required = new ArrayList<>();
			List<String> allowed  = new ArrayList<>();
			
			allowed.add("CEIPKey");
			allowed.add("CEIPURL");
			allowed.add("CEIPStartDelay");
			allowed.add("CEIPRepeatInterval");
			allowed.add("CEIPRandomID");
			allowed.add("CEIPEnabled");

			
			processSection("CustomerExperienceImprovement", required, allowed);
		}
	}
	
	private void checkLicensing()
	{
		
		if(this.config.containsSection("Licensing"))
		{
			List<String> required = new ArrayList<>();
			List<String> allowed  = new ArrayList<>();
			
			// required
			required.add("cloudLicensingServerAddress");
			required.add("licensingPortalAddress");
			
			// allowed
			allowed.add("licensingProxyAddress");
			allowed.add("licensingProxyPort");
			
			allowed.add("licensingActivationMethod");
			allowed.add("licensingActivationId");
			allowed.add("licensedNodeCount");
			
			// Runs before processSection, so an activation id removed here is not then seen among
			// the section's keys.
			validateLicensingValues();
			
			processSection("Licensing", required, allowed);
		}
	}
	
	private void validateLicensingValues()
	{
		ServiceManager.getInstance().getLicensingUtils().getQuantityFromIni();
		// The activation id is only checked when present.
		if(this.config.containsKey("Licensing", "licensingActivationId"))
		{
			logger.debug("validateLicensingValues() - activation id found in INI.");
			//lets validate
			String activationId = this.config.getString("Licensing", "licensingActivationId");
			// An invalid id is removed from the configuration and logged, without an error handler
			// report or an errorCount change.
			if(!licensingUtils.getActivationIdValidator().isValid(activationId))
			{
				logger.error("validateLicensingValues() - removing invalid activation id from INI");
				this.config.clearProperty("Licensing", "licensingActivationId");
			}
		}
	}
	
	private void validateNutanixSSHKeyPaths(@NonNull String section)
	{
		// Lombok's @NonNull already throws on null, so this guard only stops empty or blank
		// section names.
		if(StringUtils.isBlank(section) )
		{
			return;
		}
		String keyPath = this.config.getString(section,"SSH_Key_Path");
		// A blank path counts as not configured and is accepted; a non-blank one must pass the
		// path validator or invalid.value is reported.
		if(StringUtils.isNotBlank(keyPath) && !this.userFilePathValidator.isValid(keyPath))
		{
			this.errorHandler.put("invalid.value", new Object[]
					{
							section, "SSH_Key_Path"
					});
		}
	}
	
	private void validateSSHActionPaths(@NonNull String section)
	{
		if(StringUtils.isBlank(section) )
		{
			return;
		}
		String commandPath = this.config.getString(section, "ssh_command_path");
		// The command path and the key file path are checked independently, so both can be
		// reported for one section.
		if(StringUtils.isNotBlank(commandPath) && !this.userFilePathValidator.isValid(commandPath))
		{
			this.errorHandler.put("invalid.value", new Object[]
					{
							section, "ssh_command_path"
					});
		}
		String keyfilePath = this.config.getString(section, "ssh_keyfile_path");
		if(StringUtils.isNotBlank(keyfilePath) && !this.userFilePathValidator.isValid(keyfilePath))
		{
			this.errorHandler.put("invalid.value", new Object[]
					{
							section, "ssh_keyfile_path"
					});
		}
	}
		
	private void validateShutdownCommandPath(@NonNull String section)
	{
		if(StringUtils.isBlank(section) )
		{
			return;
		}
		/*
		 *  The shutdownCommandFile key can hold a
		 *  comma separated list of file paths
		 */
		String commandFile = this.config.getString(section, "shutdownCommandFile");
		// The two-argument isValid with true is used here, as in checkCommandFileKeys; a failing
		// value is reported but left in the configuration.
		if(StringUtils.isNotBlank(commandFile) && !this.userFilePathValidator.isValid(commandFile, true))
		{
			this.errorHandler.put("invalid.value", new Object[]
					{
							section, "shutdownCommandFile"
					});
		}
	}
}
