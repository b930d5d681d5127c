/*
 * Reads wizard choices from the HTTP session and adds or removes groups of keys in the service
 * configuration. The session getters look up an attribute named after a Setting constant and
 * return its text, or null when it is absent. The configuration methods take a
 * ConfigurationManager, or fetch the service's manager from ServiceManager in the no-argument
 * overloads. The add methods only write keys that containsKey reports missing, so existing values
 * survive. The two bulk methods turn autosave off, make all their changes, call save once and then
 * turn autosave back on if it had been on.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CfgWizardHelper {
	/**
	 * Used only to record a UpsConfig session value that cannot be parsed as a number.
	 */
	private static final Logger logger = LogManager.getLogger(CfgWizardHelper.class);

	/**
	 * Returns the session's UpsConfig value as an Integer, or null when it is unset or not
	 * numeric. For example, a stored "2" gives 2, while "x" is logged and gives null instead of
	 * throwing.
	 */
	public static Integer getUPSConfiguration(PageContext context) {
		Integer config = null;

		Object configValue = context.getSession().getAttribute(Setting.UpsConfig.toString());
		if (configValue != null) {
			try {
				config = Integer.valueOf(configValue.toString());
			}
			catch (NumberFormatException nfe) {
				logger.error(nfe);
			}
		}

		return config;
	}

	/**
	 * Unlike the other getters, this takes the HttpSession directly. It returns the attribute's
	 * toString, or null when no UpsNetworkConfig attribute is set.
	 */
	public static String getNetworkConfiguration(HttpSession session) {
		String result = null;

		Object config = session.getAttribute(Setting.UpsNetworkConfig.toString());
		if (config != null) {
			result = config.toString();
		}

		return result;
	}

	/**
	 * Uses the same lookup as the network getter, here for the IPv6NetworkConfiguration attribute,
	 * reached through the page context's session.
	 */
	public static String getIPv6Configuration(PageContext context) {
		String result = null;

		Object config = context.getSession().getAttribute(Setting.IPv6NetworkConfiguration.toString());
		if (config != null) {
			result = config.toString();
		}

		return result;
	}

	/**
	 * Removes the global VM settings from the host configuration section and saves the configuration.
	 */
	public static void removeGlobalVMSettingsFromConfig(ConfigurationManager config) {
		// The autosave state at entry is kept so it can be restored at the end. Autosave is turned
		// off so that the clears below are persisted together by the one save call.
		boolean startingAutoSave = config.isAutoSave();
		config.setAutoSave(false);

		// Every key below lives in this one section. ENABLE_PLUGIN, PLUGIN_EXTENSION_KEY and
		// PLUGIN_TYPE come from ConfigurationKeys; the rest are literal names.
		String hostConfigSection = "HostConfigSettings";

		config.clearProperty(hostConfigSection, "enable_guest_vm_migration");
		config.clearProperty(hostConfigSection, "guest_vm_migration_duration");
		config.clearProperty(hostConfigSection, "enable_guest_vm_vapp_shutdown");
		config.clearProperty(hostConfigSection, "guest_vm_vapp_shutdown_duration");
		config.clearProperty(hostConfigSection, "guest_vm_vapp_startup_duration");
		config.clearProperty(hostConfigSection, "enable_guest_vm_vapp_startup");
		config.clearProperty(hostConfigSection, "force_VApp_shutdown");
		config.clearProperty(hostConfigSection, "ShutdownVirtualHosts");
		config.clearProperty(hostConfigSection, "VCSA_shutdown_duration");
		config.clearProperty(hostConfigSection, "apply_vm_settings_to_all_nmcs");
		config.clearProperty(hostConfigSection, "startup_waits_for_all_hosts_online");
		config.clearProperty(hostConfigSection, ConfigurationKeys.ENABLE_PLUGIN);
		config.clearProperty(hostConfigSection, ConfigurationKeys.PLUGIN_EXTENSION_KEY);
		config.clearProperty(hostConfigSection, ConfigurationKeys.PLUGIN_TYPE);
		config.clearProperty(hostConfigSection, "hostlist");
		config.clearProperty(hostConfigSection, "single_ups_groups_only");
		config.clearProperty(hostConfigSection, "enable_host_maintenance");
		config.clearProperty(hostConfigSection, "host_maintenance_duration");
		config.clearProperty(hostConfigSection, "enable_host_shutdown");
		config.clearProperty(hostConfigSection, "host_shutdown_duration");
		config.clearProperty(hostConfigSection, "vm_startup_delay_duration");
		config.clearProperty(hostConfigSection, "delay_maintenance_mode");
		config.clearProperty(hostConfigSection, "delay_maintenance_mode_timeout");
		config.clearProperty(hostConfigSection, "vsan_sync_retry_limit");
		config.clearProperty(hostConfigSection, "vsan_sync_timeout");
		config.clearProperty(hostConfigSection, "vm_startup_rescan_hba_duration");
		config.clearProperty(hostConfigSection, "witness_vm_startup_duration");

		// Save runs unconditionally. Autosave is then turned back on only if it was on at entry,
		// so a manager that started with autosave off is left off.
		config.save();
		if (startingAutoSave) {
			config.setAutoSave(true);
		}
	}

	/**
	 * Adds the exit maintenance mode and VCSA connection delay keys with a default of 30 if they are missing.
	 */
	public static void addExitMaintenanceModeAndVCSAConnectionDelaystoConfig(ConfigurationManager config) {
		// Each key is written only when absent, so a delay the user has set is never reset to 30.
		// This method neither saves nor changes autosave, so whether the change persists depends
		// on the manager's own autosave state.
		if (!config.containsKey("HostConfigSettings", "delay_after_exit_maintenance_mode")) {
			config.setProperty("HostConfigSettings", "delay_after_exit_maintenance_mode", 30);
		}
		if (!config.containsKey("HostConfigSettings", "delay_after_vcsa_powered_on_and_connected")) {
			config.setProperty("HostConfigSettings", "delay_after_vcsa_powered_on_and_connected", 30);
		}
	}

	/**
	 * Removes the exit maintenance mode and VCSA connection delay keys from the configuration.
	 */
	public static void removeExitMaintenanceModeAndVCSAConnectionDelaysFromConfig() {
		// Always works on the service's configuration from ServiceManager rather than on a
		// passed-in manager. Like its add counterpart, it does not call save.
		ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
		config.clearProperty("HostConfigSettings", "delay_after_exit_maintenance_mode");
		config.clearProperty("HostConfigSettings", "delay_after_vcsa_powered_on_and_connected");
	}

	/**
	 * Adds any missing VM prioritization keys to the configuration file. Migration durations are skipped
	 * for Nutanix AHV.
	 */
	public static void addVMPrioritizationKeysToConfig(ConfigurationManager config, boolean onAvailableVMs) {
		// Uses the same autosave pattern as removeGlobalVMSettingsFromConfig: all missing keys are
		// added and then written by the single save at the end.
		boolean startingAutoSave = config.isAutoSave();
		config.setAutoSave(false);

        // Wrapping config lets isNutanixAHV be checked against the same settings being edited. It
        // is used only to decide the migration-duration branch.
        VirtualConfigurationManager virtualConfig = new VirtualConfigurationManager(config);

		if (!config.containsKey("HostConfigSettings", "vm_prioritization_enabled")) {
			// onAvailableVMs sets the initial enabled flag only when the key is missing; an
			// existing true or false is kept.
			config.setProperty("HostConfigSettings", "vm_prioritization_enabled", onAvailableVMs);
		}
		// VM lists default to empty strings and durations default to 0. The lists cover high,
		// medium, low, group_1 and group_2, while the duration keys also include a "none" tier.
		if (!config.containsKey("VMPrioritization", "vm_list_high")) {
			config.setProperty("VMPrioritization", "vm_list_high", "");
		}
		if (!config.containsKey("VMPrioritization", "vm_list_medium")) {
			config.setProperty("VMPrioritization", "vm_list_medium", "");
		}
		if (!config.containsKey("VMPrioritization", "vm_list_low")) {
			config.setProperty("VMPrioritization", "vm_list_low", "");
		}
		if (!config.containsKey("VMPrioritization", "vm_list_group_1")) {
			config.setProperty("VMPrioritization", "vm_list_group_1", "");
		}
		if (!config.containsKey("VMPrioritization", "vm_list_group_2")) {
			config.setProperty("VMPrioritization", "vm_list_group_2", "");
		}
		if (!config.containsKey("VMPrioritization", "vm_shutdown_duration_high")) {
			config.setProperty("VMPrioritization", "vm_shutdown_duration_high", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_shutdown_duration_medium")) {
			config.setProperty("VMPrioritization", "vm_shutdown_duration_medium", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_shutdown_duration_low")) {
			config.setProperty("VMPrioritization", "vm_shutdown_duration_low", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_shutdown_duration_group_1")) {
			config.setProperty("VMPrioritization", "vm_shutdown_duration_group_1", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_shutdown_duration_group_2")) {
			config.setProperty("VMPrioritization", "vm_shutdown_duration_group_2", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_shutdown_duration_none")) {
			config.setProperty("VMPrioritization", "vm_shutdown_duration_none", 0);
		}

		// On Nutanix AHV no migration-duration keys are added, but any already present are not
		// removed either.
		if (! virtualConfig.isNutanixAHV()) {
			if (!config.containsKey("VMPrioritization", "vm_migration_duration_high")) {
				config.setProperty("VMPrioritization", "vm_migration_duration_high", 0);
			}
			if (!config.containsKey("VMPrioritization", "vm_migration_duration_medium")) {
				config.setProperty("VMPrioritization", "vm_migration_duration_medium", 0);
			}
			if (!config.containsKey("VMPrioritization", "vm_migration_duration_low")) {
				config.setProperty("VMPrioritization", "vm_migration_duration_low", 0);
			}
			if (!config.containsKey("VMPrioritization", "vm_migration_duration_group_1")) {
				config.setProperty("VMPrioritization", "vm_migration_duration_group_1", 0);
			}
			if (!config.containsKey("VMPrioritization", "vm_migration_duration_group_2")) {
				config.setProperty("VMPrioritization", "vm_migration_duration_group_2", 0);
			}
			if (!config.containsKey("VMPrioritization", "vm_migration_duration_none")) {
				config.setProperty("VMPrioritization", "vm_migration_duration_none", 0);
			}
		}

		if (!config.containsKey("VMPrioritization", "vm_startup_duration_high")) {
			config.setProperty("VMPrioritization", "vm_startup_duration_high", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_startup_duration_medium")) {
			config.setProperty("VMPrioritization", "vm_startup_duration_medium", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_startup_duration_low")) {
			config.setProperty("VMPrioritization", "vm_startup_duration_low", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_startup_duration_group_1")) {
			config.setProperty("VMPrioritization", "vm_startup_duration_group_1", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_startup_duration_group_2")) {
			config.setProperty("VMPrioritization", "vm_startup_duration_group_2", 0);
		}
		if (!config.containsKey("VMPrioritization", "vm_startup_duration_none")) {
			config.setProperty("VMPrioritization", "vm_startup_duration_none", 0);
		}

		// As in the removal method, autosave is turned back on only if it was on at entry.
		config.save();
		if (startingAutoSave) {
			config.setAutoSave(true);
		}
	}

	/**
	 * Adds any missing VM prioritization keys to the service's configuration file.
	 */
	public static void addVMPrioritizationKeysToConfig(boolean onAvailableVms) {
		// Applies the same key additions to the service's own configuration manager.
		ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
		addVMPrioritizationKeysToConfig(config, onAvailableVms);
	}

	/**
	 * Removes the executeCommandFileAfterHostShutdown setting from the service's configuration file.
	 */
	public static void removeExecuteCommandFileAfterHostShutdownFromConfig() {
		ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
		removeExecuteCommandFileAfterHostShutdownFromConfig(config);
	}

	public static void removeExecuteCommandFileAfterHostShutdownFromConfig(ConfigurationManager config) {
		// The flag is cleared, but the delay key is written as 0 rather than removed. After this
		// call, shutdownCommandFileDelay is present with value 0.
		config.clearProperty("Shutdown", "executeCommandFileAfterHostShutdown");
		config.setProperty("Shutdown", "shutdownCommandFileDelay", 0);
	}

	/**
	 * Adds the executeCommandFileAfterHostShutdown setting to the service's configuration file if it is missing.
	 */
	public static void addExecuteCommandFileAfterHostShutdownToConfig() {
		ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
		addExecuteCommandFileAfterHostShutdownToConfig(config);
	}

	public static void addExecuteCommandFileAfterHostShutdownToConfig(ConfigurationManager config) {
		// Both keys are written only when the flag is missing. If the flag exists, the delay is
		// left untouched even when the delay key itself is absent.
		if (!config.containsKey("Shutdown", "executeCommandFileAfterHostShutdown")) {
			config.setProperty("Shutdown", "executeCommandFileAfterHostShutdown", false);
			config.setProperty("Shutdown", "shutdownCommandFileDelay", 0);
		}
	}
}
