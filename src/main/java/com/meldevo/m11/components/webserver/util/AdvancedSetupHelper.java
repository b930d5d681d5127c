package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.MappedHost;
import com.meldevo.m11.components.webserver.model.NMC;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.M11DataSourceAccessor;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * web server UPS setups helper class.
 * 
 */
@Setter
public class AdvancedSetupHelper {
	private final Logger logger = LogManager.getLogger(AdvancedSetupHelper.class);

	@NonNull
	private HostSystemUtils hostSystemUtils;

	@NonNull
	private VirtualConfigurationManager virtualConfigurationManager;

	@NonNull
	private ConfigurationManager configurationManager;

	private Utils utils;

	private VsanUtils vsanUtils;

	/**
	 * helper method: get the UPS setup count setting from configuration.
	 * 
	 * @return the UPS setup count read from configuration
	 */
	public int readUPSSetupCountFromConfig() {
		int upsCount = 0;
		for (upsCount = 0; upsCount < 100; upsCount++) {
			String section = ConfigurationKeys.getAdvancedSetupKey(upsCount);
			if (!configurationManager.containsSection(section)) {
				break;
			}
		}
		// Returns the index of the first missing advanced setup section, so sections 0,1,2 present
		// and 3 absent gives 3; the scan stops at 100, so 100 or more contiguous sections all
		// report 100.
		return upsCount;
	}

	/**
	 * helper method: to read all UPS setups from configuration.
	 * 
	 * @return the UPS configuration settings, empty if none configured
	 * 
	 * @see UPSSetup
	 */
	public List<UPSSetup> readUPSSetupsFromConfig() {
		List<UPSSetup> upsSetups = new ArrayList<UPSSetup>();
		logger.trace("readUPSSetupsFromConfig() - start");

		int index = 0;
		boolean stop = false;
		// Setups are read by consecutive index until the first missing one, so a gap in the
		// numbering hides every later setup.
		do {
			UPSSetup setup = readUPSSetupFromConfig(index);
			if (setup != null) {
				upsSetups.add(setup);
			} else {
				stop = true;
			}
			index++;
		} while (!stop);
		return upsSetups;
	}

	/**
	 * helper method: to read the network Management Cards list for a UPS setup
	 * from configuration.
	 * 
	 * @param advID
	 *            the advanced UPS setup index
	 * 
	 * @return the list of Network Management Cards for the UPS setup, null if
	 *         none assigned
	 * 
	 * @see AdvancedSetupHelper#readUPSSetupsFromConfig()
	 * @see AdvancedSetupHelper#readUPSSetupFromConfig(int)
	 * @see AdvancedSetupHelper#getNMCListsForUPSSetups()
	 */
	public List<String> getNMCListForUPSSetup(int advID) {
		// Addresses are stored as one "|" delimited string; empty tokens are skipped by
		// StringTokenizer, so "a||b" gives two entries.
		List<String> nmcList = new ArrayList<String>();
		try {
			String str = configurationManager
				.getString(ConfigurationKeys.getAdvancedSetupKey(advID), "ip_addresses");
			if (str != null) {
				StringTokenizer st = new StringTokenizer(str, "|");
				while (st.hasMoreTokens()) {
					nmcList.add(st.nextToken());
				}
			} else {
				// Null, not an empty list, marks an absent value so callers can tell the end of
				// the setups from a setup with an empty address string.
				nmcList = null;
			}
		} catch (ConversionException e) {
		}
		return nmcList;
	}

	/**
	 * helper method: to read the network Management Cards list for all UPS
	 * setups from configuration.
	 * 
	 * @return the list of Network Management Cards lists for the UPS setups
	 * 
	 * @see AdvancedSetupHelper#readUPSSetupsFromConfig()
	 * @see AdvancedSetupHelper#readUPSSetupFromConfig(int)
	 * @see AdvancedSetupHelper#getNMCListForUPSSetup(int)
	 */
	public List<List<String>> getNMCListsForUPSSetups() {
		List<List<String>> nmcLists = new ArrayList<List<String>>();
		int index = 0;
		boolean stop = false;
		// Stops at the first setup whose "ip_addresses" value is missing; a setup with no
		// addresses therefore ends the list even if later setups exist.
		do {
			List<String> nmcList = getNMCListForUPSSetup(index);
			if (nmcList != null) {
				nmcLists.add(nmcList);
			} else {
				stop = true;
			}
			index++;
		} while (!stop);
		return nmcLists;
	}

	/**
	 * helper method: clear the NMC values from advanced mode to be used in
	 * standard mode configuration settings.
	 */
	public void clearNMCAddress() {
		// clear all network Management Card section values
		int i = 0;
		boolean stop = false;
		do {
			String key = ConfigurationKeys.getNMCAddressKey(i);
			if (configurationManager.containsKey("NetworkManagementCard", key)) {
				configurationManager.clearProperty("NetworkManagementCard", key);
			} else {
				stop = true;
			}
			i++;
		} while (!stop);

		// clear all outlet groups section values
		i = 0;
		stop = false;
		do {
			String key = ConfigurationKeys.getOutletGroupKey(i);
			if (configurationManager.containsKey("NetworkManagementCard", key)) {
				configurationManager.clearProperty("NetworkManagementCard", key);
			} else {
				stop = true;
			}
			i++;
		} while (!stop);
	}

	/**
	 * 
	 * get the group count
	 * 
	 * @return group count
	 */
	public Integer getGroupCount() {
		int count = 0;
		boolean stop = false;
		// Counts contiguous "advanced_ups_setup_" sections from index 0, with no upper limit,
		// unlike readUPSSetupCountFromConfig.
		do {
			if (configurationManager.containsSection("advanced_ups_setup_" + count)) {
				count++;
			} else {
				stop = true;
			}
		} while (!stop);
		return count;
	}

	/**
	 * helper method: to read a UPS setup assignment from configuration.
	 * 
	 * @param advID
	 *            the advanced UPS setup index
	 * 
	 * @return the UPS configuration settings or null if not configured
	 * 
	 * @see UPSSetup
	 */
	public UPSSetup readUPSSetupFromConfig(int advID) {
		// Returns null only when the section is absent; every individual setting that is missing
		// or unconvertible is logged and skipped, leaving the UPSSetup default for that field.
		UPSSetup upsSetup = null;
		logger.trace("readUPSSetupFromConfig() - start, idx: {}", advID);

		String section = ConfigurationKeys.getAdvancedSetupKey(advID);
		if (configurationManager.containsSection(section)) {
			upsSetup = new UPSSetup();

			upsSetup.setGroup(advID);

			try {
				String str = configurationManager.getString(section, "setup_name");
				upsSetup.setName(str);

			} catch (ConversionException e) {
				logger.debug(e);
			}

			try {
				String str = configurationManager.getString(section, "ip_addresses");
				if (str != null) {
					StringTokenizer tokenizer = new StringTokenizer(str, "|");
					while (tokenizer.hasMoreTokens()) {
						upsSetup.addNMC(tokenizer.nextToken());
					}
				}
			} catch (ConversionException e) {
				logger.info(e);
			}

			try {
				upsSetup.setUpsRequiredForLoad(configurationManager.getInt(section, "ups_required_for_load"));

			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.info(e);
			}

			try {
				upsSetup.setCmdFileEnabled(configurationManager.getBoolean(section, "shutdownCommandFileEnabled"));
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				String str = configurationManager.getString(section, "shutdownCommandFile");
				upsSetup.setCmdFilePath(str);
			} catch (ConversionException e) {
				logger.info(e);
			}

			try {
				upsSetup.setCmdFileDuration(configurationManager.getInt(section, "shutdownCommandFileDuration"));
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
			
			try {
				upsSetup.setCmdFileDelay(configurationManager.getInt(section, "shutdownCommandFileDelay"));
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
			
			try {
				boolean executeCmdAfterShutdown = configurationManager.getBoolean(section, "executeCommandFileAfterHostShutdown");
				upsSetup.setExecuteCommandFileAfterHostShutdown(executeCmdAfterShutdown);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				upsSetup.setLocalMachineShutdownEnabled(
					configurationManager.getBoolean(section, "shutdownPowerchuteServer"));

			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				upsSetup.setVirtualHostsShutdownEnabled(
					configurationManager.getBoolean(section, "ShutdownVirtualHosts"));

			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				upsSetup.setRedundancyLostShutdownEnabled(
					configurationManager.getBoolean(section, "shutdownOnLostRedundancy"));

			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				upsSetup.setTurnOffUps(configurationManager.getBoolean(section, "turnOffUps"));

			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				upsSetup.setTurnOffSOG(configurationManager.getBoolean(section, "turnOffSOG"));

			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
			
			try {
				Boolean value = configurationManager.getBoolean(section, "force_VApp_shutdown");
				upsSetup.getVMSettings().setForcevAppShutdownEnabled(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Boolean value = configurationManager.getBoolean(section, "enable_guest_vm_migration");
				upsSetup.getVMSettings().setGuestVMMigrationEnabled(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Integer value = configurationManager.getInt(section, "guest_vm_migration_duration");
				upsSetup.getVMSettings().setGuestVMMigrationDuration(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Boolean value = configurationManager.getBoolean(section, "enable_custom_target_vm_migration");
				upsSetup.getVMSettings().setGuestVMMigrationTargetEnabled(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			upsSetup.getVMSettings().setMigrationTargetHosts(utils.readMigrationTargetHostsFromConfig(section));

			try {
				Boolean value = configurationManager.getBoolean(section, "enable_guest_vm_vapp_shutdown");
				upsSetup.getVMSettings().setGuestVMVAppShutdownEnabled(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Integer value = configurationManager.getInt(section, "guest_vm_vapp_shutdown_duration");
				upsSetup.getVMSettings().setGuestVMVappShutdownDuration(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Boolean value = configurationManager.getBoolean(section, "enable_guest_vm_vapp_startup");
				upsSetup.getVMSettings().setGuestVMVappStartupEnabled(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Integer value = configurationManager.getInt(section, "guest_vm_vapp_startup_duration");
				upsSetup.getVMSettings().setGuestVMVappStartupDuration(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Boolean value = configurationManager.getBoolean(section, "enable_host_maintenance");
				upsSetup.getVMSettings().setHostMaintenanceEnabled(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Integer value = configurationManager.getInt(section, "host_maintenance_duration");
				upsSetup.getVMSettings().setHostMaintenanceDuration(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Boolean value = configurationManager.getBoolean(section, "enable_host_shutdown");
				upsSetup.getVMSettings().setHostShutdownEnabled(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Integer value = configurationManager.getInt(section, "host_shutdown_duration");
				upsSetup.getVMSettings().setHostShutdownDuration(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			try {
				Integer value = configurationManager.getInt(section, "vm_startup_delay_duration");
				upsSetup.getVMSettings().setBetweenVmStartupDelay(value);
			} catch (ConversionException e) {
				logger.info(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}

			// The vSAN, Nutanix and SSH readers run after the generic VM settings, so Nutanix AHV
			// values for guest VM shutdown and startup durations overwrite the ones read just
			// above.
			readVSanUPSSetupFromConfig(configurationManager, upsSetup, section);

			readNutanixUPSSetupFromConfig(configurationManager, upsSetup, section);

			readAdvancedSSHActionsFromConfig(configurationManager, upsSetup, section);

			// read hosts mapped to UPS
			try {
				// Each host entry is "name" or "name&outletGroup" joined by "|", e.g.
				// "hostA&2|hostB" maps hostA to outlet group 2 and hostB to null.
				String str = configurationManager.getString(section, "hostlist");
				if (str != null) {
					StringTokenizer tokenizer = new StringTokenizer(str, "|");
					while (tokenizer.hasMoreTokens()) {
						String host = tokenizer.nextToken();
						StringTokenizer nestedTokenizer = new StringTokenizer(host, "&");
						String outletGroupNumber = null;
						Integer number = null;
						String hostname = nestedTokenizer.nextToken();
						// A missing or non numeric outlet group leaves the number null rather than
						// dropping the host.
						try {
							outletGroupNumber = nestedTokenizer.nextToken();
							number = Integer.valueOf(outletGroupNumber);
						} catch (NoSuchElementException | NumberFormatException e) {
							logger.trace(e);
						}
						upsSetup.addHost(hostname, number);
					}
				}
			} catch (ConversionException e) {
				logger.info(e);
			}

		}
		logger.trace("readUPSSetupFromConfig() - end");
		return upsSetup;
	}

	private void readAdvancedSSHActionsFromConfig(ConfigurationManager configurationManager2, UPSSetup upsSetup, String section) {
		// Every section whose name starts with "SSHAction" becomes a per setup flag; a setup
		// without that key gets false.
		configurationManager2.getSections().stream()
			.filter(s -> s.startsWith("SSHAction"))
			.collect(Collectors.toList())
			.stream().forEach(sshactionSection -> setSSHSettingToUPSSetup(sshactionSection, section, upsSetup, configurationManager2));
	}

	private void saveAdvancedSSHActionsToConfig(String setup, Map<String, Boolean> sshSettings,
		ConfigurationManager configManager) {
		// A null map leaves the stored SSH flags untouched.
		if (sshSettings != null) {
			// Keys for SSH action sections absent from the given map are removed from the setup
			// section before the map's values are written, so the stored flags match the map.
			configManager.getSections().stream()
				.filter(i -> StringUtils.startsWith(i, "SSHAction"))
				.collect(Collectors.toList())
				.stream().filter(i -> !sshSettings.containsKey(i)).forEach(k -> configManager.clearProperty(setup, k));
			sshSettings.entrySet().stream().forEach(i -> configManager.setProperty(setup, i.getKey(), i.getValue()));
		}
	}

	private void setSSHSettingToUPSSetup(String sshactionSection, String upsGroupSection, UPSSetup upsSetup,
		ConfigurationManager configurationManager2) {
			boolean value = configurationManager2.getBoolean(upsGroupSection, sshactionSection, false);
			upsSetup.setSSHSetting(sshactionSection, value);
	}

	/**
	 * helper method: to get the UPS setup name configured by the user.
	 * 
	 * @param setupIndex
	 *            the UPS setup index to be checked
	 * 
	 * @return the group name, null if not configured
	 */
	public String readGroupNameFromConfig(int setupIndex) {
		String groupName = null;

		String section = ConfigurationKeys.getAdvancedSetupKey(setupIndex);
		if (configurationManager.containsKey(section, "setup_name")) {
			try {
				groupName = configurationManager.getString(section, "setup_name");
			} catch (ConversionException e) {
				logger.info(e);
			}
		}
		return groupName;
	}

	/**
	 * helper method: to save the UPS configuration settings.
	 * 
	 * @param upsSetups
	 *            the list of configured UPS setups
	 * 
	 * @see UPSSetup
	 */
	public void saveUPSSetupsToConfig(List<UPSSetup> upsSetups) {
		// An empty or null list returns early and clears nothing, so it cannot be used to remove
		// all setups; removeAllAdvancedUPSSetups does that.
		if ((upsSetups == null) || (upsSetups.size() <= 0)) {
			return;
		}
		logger.debug("saveUPSSetupsToConfig() - start");

		// Read before any setup is written, because the loop below can add sections and the count
		// must reflect the configuration as it was.
		int setupCount = readUPSSetupCountFromConfig();

		// set the auto save flag on configuration manager temporarily off
		boolean autoSettingCache = configurationManager.isAutoSave();
		configurationManager.setAutoSave(false);

		// save UPS setups
		for (int i = 0; i < upsSetups.size(); i++) {
			saveUPSSetupToConfig(upsSetups.get(i), i);
		}
		// remove all remaining advanced ups setups from configuration
		for (int i = upsSetups.size(); i < setupCount; i++) {
			configurationManager.clearSection(ConfigurationKeys.getAdvancedSetupKey(i));
		}
		// restore the auto save caching
		if (autoSettingCache) {
			configurationManager.setAutoSave(true);
			configurationManager.save();
		}
	}

	/**
	 * helper method: to save a UPS setup assignment to configuration.
	 * 
	 * @param upsSetup
	 *            the UPS setup configuration to be saved
	 * @param advID
	 *            the UPS setup index in the configuration list
	 * 
	 * @see UPSSetup
	 */

	public void saveUPSSetupToConfig(UPSSetup upsSetup, int advID) {
		logger.debug("saveUPSSetupToConfig() - start, ups_setup_idx: {}", advID);

		// check the virtualization platform setting
		boolean esx = virtualConfigurationManager.isESXi();
		boolean hyperv = virtualConfigurationManager.isHyperV();
		boolean ahv = virtualConfigurationManager.isNutanixAHV();
		boolean nutanixESX = virtualConfigurationManager.isNutanixESXi();

		// set the auto save flag on configuration manager temporarily off
		boolean autoSettingCache = configurationManager.isAutoSave();
		configurationManager.setAutoSave(false);

		// set UPS setup values

		String section = ConfigurationKeys.getAdvancedSetupKey(advID);
		if (upsSetup.getName() != null) {
			configurationManager.setProperty(section, "setup_name", upsSetup.getName());
		}

		// save IP addresses ("|" delimited)
		if ((upsSetup.getNMCList() != null) && (upsSetup.getNMCList().size() > 0)) {
			StringBuilder ipAddresses = new StringBuilder();
			for (String address : upsSetup.getNMCList()) {
				ipAddresses.append(address);
				ipAddresses.append("|");
			}
			String ips = ipAddresses.toString();
			if (ips.endsWith("|")) {
				ips = ips.substring(0, ips.length() - 1);
			}
			configurationManager.setProperty(section, "ip_addresses", ips);
		}

		// Negative values are not written, so the previous stored value stays.
		if (upsSetup.getUpsRequiredForLoad() >= 0) {
			configurationManager.setProperty(section, "ups_required_for_load", upsSetup.getUpsRequiredForLoad());
		}

		configurationManager.setProperty(section, "shutdownCommandFileEnabled", upsSetup.getCmdFileEnabled());

		if (upsSetup.getCmdFilePath() != null) {
			configurationManager.setProperty(section, "shutdownCommandFile", upsSetup.getCmdFilePath());
		}

		if (upsSetup.getCmdFileDuration() >= 0) {
			configurationManager.setProperty(section, "shutdownCommandFileDuration",
				upsSetup.getCmdFileDuration());
		}

		// The local machine shutdown flag is only written here on a plain physical install; on
		// ESXi, Hyper-V and AHV it is written inside the host mapping branches below.
		if (!esx && !hyperv && !ahv) {
			configurationManager.setProperty(section, "shutdownPowerchuteServer",
				upsSetup.getLocalMachineShutdownEnabled());
		}
		configurationManager.setProperty(section, "shutdownOnLostRedundancy",
			upsSetup.getRedundancyLostShutdownEnabled());

		configurationManager.setProperty(section, "turnOffUps", upsSetup.getTurnOffUps());
		configurationManager.setProperty(section, "turnOffSOG", upsSetup.getTurnOffSOG());

		// reset properties in the global shutdown section that are not used by
		// Advanced mode
		configurationManager.setProperty("Shutdown",
			"shutdownCommandFileEnabled", false);
		configurationManager.setProperty("Shutdown",
			"shutdownCommandFileDelay", 0);
		configurationManager.setProperty("Shutdown", "shutdownCommandFile", "");
		configurationManager.setProperty("Shutdown",
			"shutdownCommandFileDuration", 30);

		if (virtualConfigurationManager.isManagedHostOrNutanixAHV()) {
			boolean execAfterShutdown = false;
			int cmdExecDelay = 0;
			// The command file delay and after host shutdown flag are only kept when PowerChute is
			// not on a vMA of an ESXi host and the command file is enabled; otherwise both are
			// stored as false and 0.
			if (!esx || !virtualConfigurationManager.isPCNSInstalledOnVMA()) {
				if (upsSetup.getCmdFileEnabled()) {
					execAfterShutdown = upsSetup.isExecuteCommandFileAfterHostShutdown();
					if (execAfterShutdown) {
						cmdExecDelay = upsSetup.getCmdFileDelay();
					}
				}
			}
			configurationManager.setProperty(section, "executeCommandFileAfterHostShutdown", execAfterShutdown);
			configurationManager.setProperty(section, "shutdownCommandFileDelay", cmdExecDelay);

			// Platform specific settings are only written when hosts are mapped; with no hosts the
			// else branch sets defaults and clears all platform settings.
			if ((upsSetup.getHostsMap() != null) && (upsSetup.getHostsMap().size() > 0)) {
				StringBuilder hosts = new StringBuilder();
				for (Map.Entry<String, Integer> entry : upsSetup.getHostsMap().entrySet()) {
					hosts.append(entry.getKey());
					if (entry.getValue() != null) {
						hosts.append("&");
						hosts.append(entry.getValue());
					}
					hosts.append("|");
				}
				String newHostList = hosts.toString();
				if (newHostList.endsWith("|")) {
					newHostList = newHostList.substring(0, newHostList.length() - 1);
				}
				configurationManager.setProperty(section, "hostlist", newHostList);

				if (hyperv) {
					configurationManager.setProperty(section, "enable_host_maintenance",
						upsSetup.getVMSettings().getHostMaintenanceEnabled());
					configurationManager.setProperty(section, "host_maintenance_duration",
						upsSetup.getVMSettings().getHostMaintenanceDuration());
					configurationManager.setProperty(section, "enable_host_shutdown",
						upsSetup.getVMSettings().getHostShutdownEnabled());
					configurationManager.setProperty(section, "host_shutdown_duration",
						upsSetup.getVMSettings().getHostShutdownDuration());
					configurationManager.setProperty(section, "ShutdownVirtualHosts",
						upsSetup.isVirtualHostsShutdownEnabled());
					configurationManager.setProperty(section, "shutdownPowerchuteServer",
						upsSetup.getLocalMachineShutdownEnabled());

				} else 	if (ahv) {
					// save Nutanix settings to configuration for standalone AHV
					saveNutanixUPSSetupToConfig(configurationManager, upsSetup, section);
					
					configurationManager.setProperty(section, "ShutdownVirtualHosts",
							upsSetup.isVirtualHostsShutdownEnabled());
						configurationManager.setProperty(section, "shutdownPowerchuteServer",
							upsSetup.getLocalMachineShutdownEnabled());
					
					clearESXiSettings(section);
					
					clearNutanixESXiSettings(section, configurationManager);
					
				} else {
					configurationManager.setProperty(section, "force_VApp_shutdown",
						upsSetup.getVMSettings().isForcevAppShutdownEnabled());

					configurationManager.setProperty(section, "enable_guest_vm_migration",
						upsSetup.getVMSettings().isGuestVMMigrationEnabled());
					configurationManager.setProperty(section, "guest_vm_migration_duration",
						upsSetup.getVMSettings().getGuestVMMigrationDuration());

					configurationManager.setProperty(section, "enable_custom_target_vm_migration",
						upsSetup.getVMSettings().isGuestVMMigrationTargetEnabled());
					utils.saveTargetHostSelectionToConfig(upsSetup.getVMSettings().getMigrationTargetHosts(), section,
						"custom_target_hosts");

					configurationManager.setProperty(section, "enable_guest_vm_vapp_shutdown",
						upsSetup.getVMSettings().isGuestVMVAppShutdownEnabled());
					configurationManager.setProperty(section, "guest_vm_vapp_shutdown_duration",
						upsSetup.getVMSettings().getGuestVMVappShutdownDuration());

					configurationManager.setProperty(section, "enable_guest_vm_vapp_startup",
						upsSetup.getVMSettings().isGuestVMVappStartupEnabled());
					configurationManager.setProperty(section, "guest_vm_vapp_startup_duration",
							upsSetup.getVMSettings().getGuestVMVappStartupDuration());
					
					configurationManager.setProperty(section, "vm_startup_delay_duration",
							upsSetup.getVMSettings().getBetweenVmStartupDelay());
					
					configurationManager.setProperty(section, "ShutdownVirtualHosts",
							upsSetup.isVirtualHostsShutdownEnabled());
						configurationManager.setProperty(section, "shutdownPowerchuteServer",
							upsSetup.getLocalMachineShutdownEnabled());
					
					if (vsanUtils.isVsanCluster()) {
						// save vSan settings to configuration for vsan cluster
						utils.savevSanSettingsToConfig(upsSetup.getVMSettings(), section);
						// vSAN advanced settings are saved, then removed again unless advanced
						// shutdown mode is on.
						if (!isAdvancedShutdownMode()) {
							utils.removeAdvancedvSanSettingsFromConfig(section);
						}
					} else {
						// clear vSan settings from configuration for non vsan
						// cluster
						utils.removeAllvSanSettingsFromConfig(section);
					}
					
					// Nutanix on ESXi keeps the common Nutanix and metro settings but never the
					// AHV only ones.
					if (nutanixESX) {
						saveNutanixUPSSetupToConfig(configurationManager, upsSetup, section);
						clearNutanixAHVSettings(section, configurationManager);
						
					}else {
						clearNutanixAHVSettings(section, configurationManager);
						clearNutanixESXiSettings(section, configurationManager);
						clearNutanixAHVSettings(section, configurationManager);
					}
				}

			} else {
				// guest VM and host shutdown is enabled by default unless
				// PowerChute is installed on a vMA of an ESXi host
				if (!configurationManager.containsKey(section, "ShutdownVirtualHosts")) {
					boolean esxShutdownDefault = true;
					if (esx) {
						esxShutdownDefault = !virtualConfigurationManager.isPCNSInstalledOnVMA();
					}

					configurationManager.setProperty(section, "ShutdownVirtualHosts", esxShutdownDefault);
					configurationManager.setProperty(section, "shutdownPowerchuteServer",
						esxShutdownDefault);
				} else {
					configurationManager.setProperty(section, "ShutdownVirtualHosts",
						upsSetup.isVirtualHostsShutdownEnabled());
					configurationManager.setProperty(section, "shutdownPowerchuteServer",
						upsSetup.getLocalMachineShutdownEnabled());
				}

				// clear guest VM and host shutdown of ESX settings
				clearESXiSettings(section);

				// clear guest VM and host shutdown of hyper-V settings
				clearHyperVSettings(section);
				
				// clear Nutanix AHV settings
				clearNutanixAHVSettings(section, configurationManager);
				// clear Nutanix ESXi settings
				clearNutanixESXiSettings(section, configurationManager);
				// clear common Nutanix settings
				clearCommonNutanixSettings(section, configurationManager);
			}
		}
		
		// Runs for every platform, including physical installs.
		saveAdvancedSSHActionsToConfig(section, upsSetup.getSSHSettings(), configurationManager);

		// restore the auto save cache and save the list of configured ups
		// setups
		if (autoSettingCache) {
			configurationManager.setAutoSave(true);
			configurationManager.save();
		}
	}

	/**
	 * clear guest VM and host shutdown of ESX settings.
	 * 
	 * @param section the advanced shutdown section in the configuration
	 */
	public void clearESXiSettings(String section) {
		configurationManager.clearProperty(section, "force_VApp_shutdown");
		configurationManager.clearProperty(section, "enable_guest_vm_migration");
		configurationManager.clearProperty(section, "guest_vm_migration_duration");
		configurationManager.clearProperty(section, "enable_custom_target_vm_migration");
		configurationManager.clearProperty(section, "custom_target_hosts");
		configurationManager.clearProperty(section, "enable_guest_vm_vapp_shutdown");
		configurationManager.clearProperty(section, "guest_vm_vapp_shutdown_duration");
		configurationManager.clearProperty(section, "enable_guest_vm_vapp_startup");
		configurationManager.clearProperty(section, "guest_vm_vapp_startup_duration");
		configurationManager.clearProperty(section, "vm_startup_delay_duration");
	}
	
	/**
	 * clear Nutanix AHV settings.
	 * 
	 * @param section the advanced shutdown section in the configuration
	 * @param configurationManager the configuration manager to clear the settings in
	 */
	public void clearNutanixAHVSettings(String section, ConfigurationManager configurationManager) {
		configurationManager.clearProperty(section, "uvm_shutdown_duration");
		configurationManager.clearProperty(section, "uvm_startup_enable");
		configurationManager.clearProperty(section, "uvm_startup_duration");
		configurationManager.clearProperty(section, "uvm_poweroff_duration");
		configurationManager.clearProperty(section, "uvm_forceoff_duration");
	}
	
	/**
	 * clear extra Nutanix ESXi settings.
	 * 
	 * @param section the advanced shutdown section in the configuration
	 * @param configurationManager the configuration manager to clear the settings in
	 */
	public void clearNutanixESXiSettings(String section, ConfigurationManager configurationManager) {
		configurationManager.clearProperty(section, "metro_availability_disable");
	}
	
	
	/**
	 * clear common Nutanix settings.
	 * 
	 * @param section the advanced shutdown section in the configuration
	 * @param configurationManager the configuration manager to clear the settings in
	 */
	public void clearCommonNutanixSettings(String section, ConfigurationManager configurationManager) {
		configurationManager.clearProperty(section, "cvm_shutdown_duration");
		configurationManager.clearProperty(section, "cvm_startup_enable");
		configurationManager.clearProperty(section, "cvm_startup_duration");
		configurationManager.clearProperty(section, "cvm_connect_timeout");
		
		configurationManager.clearProperty(section, "afs_shutdown_enable");
		configurationManager.clearProperty(section, "afs_shutdown_duration");
		configurationManager.clearProperty(section, "afs_startup_enable");
		configurationManager.clearProperty(section, "afs_startup_duration");
		
		configurationManager.clearProperty(section, "ongoing_replication_abort_delay_enable");
		configurationManager.clearProperty(section, "ongoing_replication_abort_delay_duration");
		configurationManager.clearProperty(section, "ongoing_replication_abort_command_duration");
		
		configurationManager.clearProperty(section, "cluster_shutdown_duration");
		configurationManager.clearProperty(section, "cluster_startup_duration");
	}

	/**
	 * clear guest VM and host shutdown of hyper-V settings.
	 * 
	 * @param section
	 *            the advanced shutdown section in the configuration
	 */
	public void clearHyperVSettings(String section) {
		configurationManager.clearProperty(section, "enable_host_maintenance");
		configurationManager.clearProperty(section, "host_maintenance_duration");
		configurationManager.clearProperty(section, "enable_host_shutdown");
		configurationManager.clearProperty(section, "host_shutdown_duration");
	}

	/**
	 * helper method: to remove all advanced UPS setups from configuration.
	 */
	public void removeAllAdvancedUPSSetups() {
		// set the auto save flag on configuration manager temporarily off
		boolean autoSave = configurationManager.isAutoSave();
		configurationManager.setAutoSave(false);

		for (String s : configurationManager.getSections()) {
			if (s.startsWith("advanced_ups_setup_")) {
				configurationManager.clearSection(s);
			}
		}
		// restore the auto save caching
		if (autoSave) {
			configurationManager.setAutoSave(true);
			configurationManager.save();
		}
	}

	/**
	 * helper method: to store the shutdown settings of the request in the UPS
	 * setups.
	 * 
	 * @param upsSetup
	 *            the list of configured UPS setups
	 * @param context
	 *            page context to get all POST request values from.
	 */
	public void storeUPSSetupRequestValues(List<UPSSetup> upsSetup, PageContext context) {
		HTTPServletParameterMap map = new HTTPServletParameterMap();
		map.putAll(context.getPostQueryValues());
		storeUPSSetupRequestValues(upsSetup, map);
	}

	/**
	 * helper method: to store the shutdown settings of the request in the UPS
	 * setups.
	 * 
	 * @param upsSetups
	 *            the list of configured UPS setups
	 * @param parameterMap
	 *            method parameters and their values
	 */
	public void storeUPSSetupRequestValues(List<UPSSetup> upsSetups, HTTPServletParameterMap parameterMap) {
		String[] upsRequiredValues = null;

		int i = 0;
		upsRequiredValues = parameterMap.get("upsRequired");
		// save the settings for each of the UPS setup
		for (UPSSetup upsSetup : upsSetups) {
			// UPS(s) required for non redundant load
			if ((upsRequiredValues != null) && (upsRequiredValues.length > i)) {
				upsSetup.setUpsRequiredForLoad(Integer.valueOf(upsRequiredValues[i]));
			}

			// shutdown command enabled
			if (parameterMap.getString("cmdFileEnabled_" + i) != null) {
				upsSetup.setCmdFileEnabled(true);

				String str = parameterMap.getString("cmdFilePath_" + i);
				upsSetup.setCmdFilePath((str != null) ? str.trim() : "");

				str = parameterMap.getString("cmdFileDuration_" + i);
				try {
					upsSetup.setCmdFileDuration(Integer.valueOf(str));
				} catch (NumberFormatException nfe) {
					logger.error("Command File Duration is not a valid number: " + str);
					upsSetup.setCmdFileDuration(0);
				}
				
				upsSetup.setExecuteCommandFileAfterHostShutdown(parameterMap.getString("executeCommandFileAfterHostShutdown_" + i) != null);
				if (upsSetup.isExecuteCommandFileAfterHostShutdown()) {
					str = parameterMap.getString("cmdFileDelay_" + i);
					try {
						upsSetup.setCmdFileDelay(Integer.valueOf(str));
					} catch (NumberFormatException nfe) {
						logger.error("Command File Delay is not a valid number: " + str);
						upsSetup.setCmdFileDelay(0);
					}
				} else {
					upsSetup.setCmdFileDelay(0);
				}
				
			} else {
				upsSetup.setCmdFileEnabled(false);
			}

			if (virtualConfigurationManager.isManagedHostOrNutanixAHV() || (!virtualConfigurationManager.isESXi() && !virtualConfigurationManager.isHyperV())) {

				// shutdown of power chute server is enabled
				upsSetup.setLocalMachineShutdownEnabled(
					parameterMap.getString("shutdownLocalMachine_" + i) != null);

				// shutdown virtual machine hosts
				upsSetup.setVirtualHostsShutdownEnabled(
					parameterMap.getString("shutdownVirtualHosts_" + i) != null);
			}

			// shutdown UPS on redundancy lost
			if (upsSetup.getNumberOfRedundantUPS() > 0) {
				upsSetup.setRedundancyLostShutdownEnabled(
					parameterMap.getString("shutdownRedundancyLost_" + i) != null);
			} else {
				upsSetup.setRedundancyLostShutdownEnabled(false);
			}

			String str = parameterMap.getString("TurnOff_" + i);
			if (str != null) {
				if (str.equals("TurnOffNone")) {
					upsSetup.setTurnOffSOG(false);
					upsSetup.setTurnOffUps(false);
				} else if (str.equals("TurnOffUPS")) {
					upsSetup.setTurnOffSOG(false);
					upsSetup.setTurnOffUps(true);
				} else if (str.equals("TurnOffSOG")) {
					upsSetup.setTurnOffSOG(true);
					upsSetup.setTurnOffUps(false);
				}
			}

			i++;
		}
	}

	private boolean isSingleUPSSetup() {
		boolean isSingleUPSSetup = true;
		for (UPSSetup upsSetup : readUPSSetupsFromConfig()) {
			if (upsSetup.getTotalNumberOfUPS() > 1) {
				// A single setup with more than one UPS makes the whole configuration multi UPS;
				// with no setups the result is true.
				isSingleUPSSetup = false;
				break;
			}
		}
		return isSingleUPSSetup;
	}

	/**
	 * helper method: to initialize & save to configuration the single UPS setup
	 * setting.
	 * 
	 * @param context
	 *            web server page context
	 */
	public void initializeSingleUPSSetupSetting(PageContext context) {
		boolean singleUPSGroupsOnly = false;
		// Computed before the stored flag is read so a change in the setups can be compared with
		// the saved value.
		boolean isSingleUPSGroupsOnly = isSingleUPSSetup();
		if (virtualConfigurationManager.isManagedHostOrNutanixAHV() && isAdvancedShutdownMode()) {
			if (configurationManager.containsKey("HostConfigSettings",
				"single_ups_groups_only")) {
				try {
					singleUPSGroupsOnly = configurationManager.getBoolean("HostConfigSettings",
						"single_ups_groups_only");
				} catch (NoSuchElementException | ConversionException e) {
					logger.debug(e);
				}
				// A change between single and multi UPS grouping invalidates the host mapping
				// format, so all host lists are blanked.
				if (singleUPSGroupsOnly != isSingleUPSGroupsOnly) {
					// the single UPS groups setting changed: clear the mapped
					// hosts
					cleanUPSSetupsMappedHosts(context);
				}
			}

			configurationManager.setProperty("HostConfigSettings",
				"single_ups_groups_only", isSingleUPSSetup());
		} else {
			configurationManager.clearProperty("HostConfigSettings",
				"single_ups_groups_only");
		}
	}

	private void cleanUPSSetupsMappedHosts(PageContext context) {
		for (String section : configurationManager.getSections()) {
			if (section.startsWith("advanced_ups_setup_")) {
				// Set to an empty string rather than removed, which isPhysicalUPS treats as a
				// physical setup.
				configurationManager.setProperty(section, "hostlist", "");
			}
		}
		context.getSession().removeAttribute("mappedHosts");
	}

	/**
	 * helper method: to get the single UPS setup setting from configuration:
	 * <i>true</i> - every UPS setup has a single UPS assigned, <i>false</i> - a
	 * UPS setup can have multiple UPSs assigned. If not configured yet, the
	 * setting is determined from the UPS setups and saved.
	 * 
	 * @return the single UPS setup setting
	 */
	public boolean getSingleUPSSetupSetting() {
		boolean singleUPSGroupsOnly = false;
		// Outside managed host or AHV advanced mode this always returns false without touching the
		// configuration.
		if (virtualConfigurationManager.isManagedHostOrNutanixAHV() && isAdvancedShutdownMode()) {
			boolean isConfigured = false;
			if (configurationManager.containsKey("HostConfigSettings",
				"single_ups_groups_only")) {
				try {
					singleUPSGroupsOnly = configurationManager.getBoolean("HostConfigSettings",
						"single_ups_groups_only");
					isConfigured = true;
				} catch (NoSuchElementException | ConversionException e) {
					logger.trace(e);
				}
			}
			// When the key is missing or unreadable the value is derived from the setups and
			// stored, so later calls read it back.
			if (!isConfigured) {
				singleUPSGroupsOnly = isSingleUPSSetup();
				// set the configured value initially if not configured
				configurationManager.setProperty("HostConfigSettings",
					"single_ups_groups_only", singleUPSGroupsOnly);
			}
		}
		return singleUPSGroupsOnly;
	}

	/**
	 * helper method: to check if the UPS setup supports UPS outlet group(s)
	 * turn off based on non mixed UPS environment for host management support:
	 * <i>true</i> - the UPS setup supports UPS outlet group(s) turn off
	 * <i>false</i> - the UPS setup environment is mixed (UPS units connected to
	 * a NMC without outlet groups)
	 * 
	 * @param nmcList
	 *            the UPS NMCs supported in the current configuration
	 * @param upsSetup
	 *            the UPS setup to check the supported turn off outlet group(s)
	 *            action
	 * 
	 * @return is UPS setup UPS outlet group(s) turn off support enabled
	 */
	public boolean isUPSSetupOutletGroupTurnOffSupported(List<NMC> nmcList, UPSSetup upsSetup) {
		// Both checks must pass: every NMC of the setup has outlet groups, and its hosts are not
		// spread over different outlet groups.
		boolean result = !isUPSSetupWithMixedUPSEnvironment(nmcList, upsSetup);

		if (result) {
			result = !isUPSSetupWithHostsMappedToMultipleOutletGroups(upsSetup);
		}
		return result;
	}

	/**
	 * helper method: to check if a UPS setup environment is mixed: a UPS unit
	 * attached to a NMC without outlet groups
	 * 
	 * @param nmcList
	 *            the UPS NMCs supported in the current configuration
	 * @param upsSetup
	 *            the UPS setup to check the UPSs environment
	 * 
	 * @return is UPS setup environment mixed
	 */
	public boolean isUPSSetupWithMixedUPSEnvironment(List<NMC> nmcList, UPSSetup upsSetup) {
		boolean isMixedEnvironment = false;
		String nmcIPAddress = null;

		// get group NMCs and cycle through them
		for (String address : upsSetup.getNMCList()) {
			// NMCs are matched by address ignoring case; an address not found in nmcList does not
			// count as mixed.
			for (NMC nmc : nmcList) {
				nmcIPAddress = nmc.getIPAddress();
				if (address.equalsIgnoreCase(nmcIPAddress)) {
					if (!nmc.hasOutletGroups()) {
						isMixedEnvironment = true;
					}
					break;
				}
			}
			if (isMixedEnvironment) {
				return isMixedEnvironment;
			}
		}
		return isMixedEnvironment;
	}

	/**
	 * helper method: to check if the UPS setup has hosts mapped to multiple
	 * outlet groups
	 * 
	 * @param upsSetup
	 *            the UPS setup to check the host mapping
	 * 
	 * @return does UPS setup has hosts mapped to multiple outlet groups
	 */
	public boolean isUPSSetupWithHostsMappedToMultipleOutletGroups(UPSSetup upsSetup) {
		boolean result = false;

		// Only checked for single UPS groups; in multi UPS mode this always returns false.
		if (getSingleUPSSetupSetting()) {
			Integer outletGroup = null;
			Integer newOutletGroup = null;
			for (String host : upsSetup.getHosts()) {
				newOutletGroup = upsSetup.getHostsMap().get(host);
				if (outletGroup == null) {
					outletGroup = newOutletGroup;
				} else if (newOutletGroup != null && !outletGroup.equals(newOutletGroup)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * helper method: to check if exists one or more UPS setups that have hosts
	 * mapped to multiple outlet groups
	 * 
	 * @return has UPS setup has hosts mapped to multiple outlet groups
	 */
	public boolean hasUPSSetupWithHostsMappedToMultipleOutletGroups() {
		boolean result = false;

		for (UPSSetup upsSetup : readUPSSetupsFromConfig()) {
			result = isUPSSetupWithHostsMappedToMultipleOutletGroups(upsSetup);
			if (result) {
				break;
			}
		}
		return result;
	}

	/**
	 * helper method: to check if the UPS setup supports UPS outlet group(s)
	 * turn off action and update either the configuration accordingly
	 * 
	 * @param context
	 *            web context
	 */
	public void updateUPSSetupsTurnOffOutletGroups(PageContext context) {
		int index = 0;
		// Setup positions in the configuration are tracked by the loop index, which matches the
		// group index because readUPSSetupsFromConfig reads from 0 upward.
		List<NMC> nmcList = Utils.getNMCList(context, false, true);
		for (UPSSetup upsSetup : readUPSSetupsFromConfig()) {
			if (!isUPSSetupOutletGroupTurnOffSupported(nmcList, upsSetup)) {
				if (upsSetup.getTurnOffSOG()) {
					// update the turn off outlet groups value
					upsSetup.setTurnOffSOG(false);
					saveUPSSetupTurnOffValues(upsSetup, index);
				}
			}
			index++;
		}
	}

	/**
	 * get the mapped outlet groups from single group UPS setups.
	 * 
	 * @param context
	 *            web context
	 * 
	 * @return the mapped outlet groups from single group UPS setups
	 */
	public List<OutletGroup> getMappedOutletGroups(PageContext context) {
		return getMappedOutletGroups(context.getDataSourceAccessor());
	}

	/**
	 * get the mapped outlet groups from one-to-one (NMC to UPS setup) UPS
	 * setups.
	 * 
	 * @param dataSourceAccessor
	 *            the NMC data source accessor
	 * 
	 * @return the mapped outlet groups from one-to-one (NMC to UPS setup) UPS
	 *         setups
	 */
	public List<OutletGroup> getMappedOutletGroups(M11DataSourceAccessor dataSourceAccessor) {
		List<OutletGroup> result = null;

		// Returns null rather than an empty list when single UPS grouping is off.
		if (getSingleUPSSetupSetting()) {
			result = new ArrayList<OutletGroup>();
			List<NMC> nmcList = Utils.getNMCList(dataSourceAccessor, false, true);
			String nmcIPAddress = null;
			for (UPSSetup upsSetup : readUPSSetupsFromConfig()) {
				// Setups without an NMC are skipped since the first NMC address is needed below.
				if (upsSetup.getNMCList().size() == 0) {
					logger.debug("Empty UPS list for group " + upsSetup.getName());
					continue;
				}
				if (isUPSSetupOutletGroupTurnOffSupported(nmcList, upsSetup)) {
					Integer groupNumber = null;

					// cycle through group's mapped hosts to get outlet group
					for (String host : upsSetup.getHosts()) {
						groupNumber = upsSetup.getHostsMap().get(host);
						if (groupNumber != null) {
							break;
						}
					}
					// Uses the first host with an outlet group; if none has one, or the group
					// number is not on the NMC, the NMC's default outlet group is used.
					if (groupNumber == null) {
						logger.debug("registering with first outlet group; no hosts mapped for group " + upsSetup.getName());
					}
					for (NMC nmc : nmcList) {
						nmcIPAddress = nmc.getIPAddress();
						if (nmcIPAddress.equalsIgnoreCase(upsSetup.getNMCList().get(0))) {
							if (nmc.hasOutletGroups()) {
								boolean foundGroup = false;
								if (groupNumber != null) {
									for (OutletGroup og : nmc.getOutletGroups()) {
										if (og.getGroupNumber().equals(groupNumber)) {
											result.add(og);
											foundGroup = true;
											break;
										}
									}
								}
								if (!foundGroup) {
									result.add(nmc.getDefaultOutletGroup());
								}
							}
							break;
						}
					}
				} else {
					// Setups without outlet group turn off support still register the default
					// outlet group of their NMC, when it has outlet groups.
					for (NMC nmc : nmcList) {
						nmcIPAddress = nmc.getIPAddress();
						if (nmcIPAddress.equalsIgnoreCase(upsSetup.getNMCList().get(0))) {
							if (nmc.hasOutletGroups()) {
								result.add(nmc.getDefaultOutletGroup());
							}
							break;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * helper method: to find if advanced UPS shutdown mode is selected.
	 * 
	 * @return is advanced hosts UPS machine shutdown selected
	 */
	public boolean isAdvancedShutdownMode() {
		boolean result = false;
		String mode = null;
		try {
			mode = configurationManager.getString("NetworkManagementCard", "mode");
		} catch (ConversionException e) {
			logger.info(e);
		}
		// A missing or unreadable mode counts as not advanced; the comparison ignores case.
		result = "advanced".equalsIgnoreCase(mode);

		logger.trace("isAdvancedShutdownMode() - result: {}", result);
		return result;
	}

	/**
	 * helper method: verify if shutdown on redundancy lost is configured for
	 * the UPS setup.
	 * 
	 * @param setupIndex
	 *            the advanced UPS setup index
	 * 
	 * @return is shutdown of redundancy lost enabled
	 */
	public boolean isShutdownOnRedundancyLostEnabled(int setupIndex) {
		boolean result = false;

		String section = ConfigurationKeys.getAdvancedSetupKey(setupIndex);
		try {
			if (configurationManager.getBoolean(section, "shutdownOnLostRedundancy")) {
				result = true;
			}
		} catch (NoSuchElementException | ConversionException e) {
		}
		return result;
	}

	/**
	 * helper method: to save the UPS setup turn off UPS or UPS outlet group(s)
	 * to configuration.
	 * 
	 * @param upsSetup
	 *            the UPS setup to be updated in the configuration
	 * @param setupIndex
	 *            the UPS setup group index
	 */
	public void saveUPSSetupTurnOffValues(UPSSetup upsSetup, int setupIndex) {
		// set the auto save flag on configuration manager temporarily off
		boolean autoSettingCache = configurationManager.isAutoSave();
		configurationManager.setAutoSave(false);

		String section = ConfigurationKeys.getAdvancedSetupKey(setupIndex);
		configurationManager.setProperty(section, "turnOffUps", upsSetup.getTurnOffUps());
		configurationManager.setProperty(section, "turnOffSOG", upsSetup.getTurnOffSOG());

		// restore the auto save cache and save the list of configured ups
		// setups
		if (autoSettingCache) {
			configurationManager.setAutoSave(true);
			configurationManager.save();
		}
	}

	/**
	 * helper method: to get the setup name for specified Network Management
	 * Card IP address.
	 * 
	 * @param nmcAddress
	 *            the Network Management Card network address
	 * @param upsSetups
	 *            the list of configured UPS setups
	 * 
	 * @return the UPS setup name
	 */
	public String getNMCGroup(String nmcAddress, List<UPSSetup> upsSetups) {
		// Returns an empty string, not null, when no setup contains the address; matching is case
		// sensitive.
		String groupName = "";
		if (upsSetups != null) {
			for (UPSSetup setup : upsSetups) {
				if (setup.getNMCList().contains(nmcAddress)) {
					groupName = setup.getName();
					break;
				}
			}
		}
		return groupName;
	}

	/**
	 * helper method: check if the UPS group has a single UPS assigned.
	 * 
	 * @param groupId
	 *            the UPS group ID
	 * 
	 * @return is the UPS group has a single UPS assigned
	 */
	public boolean isSingleUPSGroup(int groupId) {
		boolean result = false;
		List<String> nmcList = getNMCListForUPSSetup(groupId);
		if ((nmcList != null) && (nmcList.size() == 1)) {
			result = true;
		}
		return result;
	}

	/**
	 * helper method: to get the UPS setup name from configuration.
	 * 
	 * @param advID
	 *            the advanced UPS setup index
	 * 
	 * @return the setup name or empty string if not assigned
	 * 
	 * @see AdvancedSetupHelper#readUPSSetupsFromConfig()
	 * @see AdvancedSetupHelper#readUPSSetupFromConfig(int)
	 */
	public String getUPSSetupGroupNameFromConfig(int advID) {
		String name = "";
		String section = ConfigurationKeys.getAdvancedSetupKey(advID);
		if (configurationManager.containsSection(section)) {
			try {
				name = configurationManager.getString(section, "setup_name");
			} catch (ConversionException e) {
				logger.error(e);
			}
		}
		return name;
	}

	/**
	 * helper method: to find the UPS setup a host is mapped to, matching the
	 * host by name, FQDN or IP address.
	 * 
	 * @param host
	 *            the host to look for
	 * 
	 * @return the UPS setup of the host or null if not found
	 */
	public UPSSetup getHostUPSSetup(String host) {
		List<UPSSetup> upsSetups = readUPSSetupsFromConfig();
		if (upsSetups != null) {
			for (UPSSetup upsSetup : upsSetups) {
				// Stored host names may carry vSAN tags, so they are stripped before comparing;
				// each stored host is matched by name, FQDN or IP, ignoring case.
				for (String configHost : vsanUtils.removeVsanTagsFromSet(upsSetup.getHosts(),
					virtualConfigurationManager.isESXi())) {
					String fqdn = virtualConfigurationManager.getFQDNFromIP(configHost);
					String ipAddress = virtualConfigurationManager.getIPFromHostName(configHost);
					logger.debug("getHostUPSSetup() - checking host: {}, config: {}, IP: {}, FQDN: {}", host,
						configHost, ipAddress, fqdn);
					if (configHost != null && (configHost.equalsIgnoreCase(host) || host.equalsIgnoreCase(fqdn)
						|| host.equalsIgnoreCase(ipAddress))) {
						logger.debug("getHostUPSSetup() - host found in setup: {}", upsSetup.getGroup());
						return upsSetup;
					}
				}
			}
			logger.warn("getHostUPSSetup() - host: {} not found in setup", host);
		}
		return null;
	}

	/**
	 * helper method: Save the mapped hosts from request.
	 * 
	 * @param context
	 *            web context
	 */
	public void saveMappedHostsToConfig(PageContext context) {
		LinkedHashMap<String, MappedHost> mappedHosts = utils.readMappedHostsFromRequest(context.getPostQueryValues());
		if (mappedHosts != null) {
			// vSAN checks run only on a parsed map; a null map falls through and the overload
			// returns without saving.
			mappedHosts = vsanUtils.checkVsanConfigurationOfMappedHosts(mappedHosts);
			List<String> hostList = new ArrayList<String>();
			hostList.addAll(mappedHosts.keySet());
			hostSystemUtils.saveDefaultVCSAShutdownDuration(hostList);
		}
		saveMappedHostsToConfig(mappedHosts);
	}

	/**
	 * helper method: to save the user selected mapped hosts to corresponding
	 * UPS setups.
	 * 
	 * @param mappedHosts
	 *            user selected mapped hosts
	 */
	public void saveMappedHostsToConfig(LinkedHashMap<String, MappedHost> mappedHosts) {
		if (mappedHosts == null) {
			return;
		}
		logger.debug("saveMappedHostsToConfig() - start");

		boolean singleUPSSetups = getSingleUPSSetupSetting();

		List<UPSSetup> upsSetups = readUPSSetupsFromConfig();

		VMSettings migrationSettings = utils.readVMSettingsFromConfigAndCluster();

		String section = null;
		int index = 0;
		// set the auto save flag on configuration manager temporarily off
		boolean autoSettingCache = configurationManager.isAutoSave();
		configurationManager.setAutoSave(false);

		// save the mapped hosts to configuration, per NMC for single groups or
		// per group name for multiple groups
		for (UPSSetup upsSetup : upsSetups) {
			StringBuffer hosts = new StringBuffer();
			String name = null;

			if (singleUPSSetups) {
				if (upsSetup.getNMCList().size() > 0) {
					name = upsSetup.getNMCList().get(0);
				}
			} else {
				name = upsSetup.getName();
			}

			if (name != null) {
				for (MappedHost mappedHost : mappedHosts.values()) {
					if ((singleUPSSetups && name.equalsIgnoreCase(mappedHost.getNMCIPAddress()))
						|| (!singleUPSSetups && name.equalsIgnoreCase(mappedHost.getSetupName()))) {
						if (hosts.length() > 0) {
							hosts.append("|");
						}
						hosts.append(checkVsanConfiguration(mappedHost));

						if (singleUPSSetups && mappedHost.getOutletGroupNumber() != null) {
							hosts.append("&");
							hosts.append(mappedHost.getOutletGroupNumber());
						}
					}
				}
			}

			section = ConfigurationKeys.getAdvancedSetupKey(index);

			if (hosts.length() > 0) {
				String str = null;
				try {
					str = configurationManager.getString(section, "hostlist");
				} catch (ConversionException e) {
					logger.debug(e);
				}
				// On the first hosts mapped to a setup, VM settings are seeded and both shutdown
				// flags start as false.
				if ((str == null) || str.trim().isEmpty()) {
					// no hosts mapped yet: save the VM settings for the group
					utils.saveVMSettingsToConfig(migrationSettings, upsSetup.getName());
					configurationManager.setProperty(section, "ShutdownVirtualHosts", false);
					configurationManager.setProperty(section, "shutdownPowerchuteServer", false);
				}
				configurationManager.setProperty(section, "hostlist", hosts.toString());
			} else {
				configurationManager.clearProperty(section, "hostlist");
				configurationManager.clearProperty(section, "enable_guest_vm_migration");
				configurationManager.clearProperty(section, "guest_vm_migration_duration");
				configurationManager.clearProperty(section, "enable_custom_target_vm_migration");
				configurationManager.clearProperty(section, "custom_target_hosts");
				configurationManager.clearProperty(section, "enable_guest_vm_vapp_shutdown");
				configurationManager.clearProperty(section, "guest_vm_vapp_shutdown_duration");
				configurationManager.clearProperty(section, "guest_vm_vapp_startup_duration");
				configurationManager.clearProperty(section, "enable_guest_vm_vapp_startup");
				

				configurationManager.clearProperty(section, "force_VApp_shutdown");
				configurationManager.clearProperty(section, "enable_host_maintenance");
				configurationManager.clearProperty(section, "host_maintenance_duration");
				configurationManager.clearProperty(section, "enable_host_shutdown");
				configurationManager.clearProperty(section, "host_shutdown_duration");
				
				// guest VM and host shutdown is enabled by default unless
				// PowerChute is installed on a vMA
				if (!configurationManager.containsKey(section, "ShutdownVirtualHosts")) {
					boolean esxShutdownDefault = !virtualConfigurationManager.isPCNSInstalledOnVMA();
					configurationManager.setProperty(section, "ShutdownVirtualHosts", esxShutdownDefault);
					configurationManager.setProperty(section, "shutdownPowerchuteServer",
						esxShutdownDefault);
				}
			}
			index++;
		}

		// force saving the changed mapped hosts
		if (autoSettingCache) {
			configurationManager.setAutoSave(true);
			configurationManager.save();
		}
		
		if (virtualConfigurationManager.isESXi()) {
			utils.hasVCLSBeenDetectedOnTheCluster();
		}
	}

	/**
	 * check if the mapped host uses vSan resources.
	 * 
	 * @param mappedHost
	 *            the UPS mapped host
	 * 
	 * @return tagged host if vSan resources are used
	 */
	private String checkVsanConfiguration(MappedHost mappedHost) {
		String hostName = null;
		if (mappedHost.isVsanHost()) {
			hostName = VsanUtils.addVsanTagToHostname(mappedHost.getHostIPAddress());
		} else if (mappedHost.isVsanWitnessHost()) {
			hostName = VsanUtils.addVsanWitnessTagToHostname(mappedHost.getHostIPAddress());
		} else {
			hostName = mappedHost.getHostIPAddress();
		}
		return hostName;
	}

	/**
	 * read the hosts mapped to a UPS setup from configuration settings.
	 * 
	 * @return mapped hosts
	 */
	public Map<String, MappedHost> readMappedHostsFromConfig() {
		String section;
		Map<String, MappedHost> mappedHosts = new HashMap<String, MappedHost>();

		for (String s : configurationManager.getSections()) {
			// look for advanced mode UPS setup sections
			if (s.startsWith("advanced_ups_setup_")) {
				section = s;
				String ipAddresses = null;
				try {
					ipAddresses = configurationManager.getString(section, "ip_addresses");
				} catch (ConversionException e) {
					logger.debug(e);
					continue;
				}
				// keep the NMC address only for setups with a single NMC
				if (ipAddresses != null && ipAddresses.contains("|")) {
					ipAddresses = null;
				}
				String upsSetup = null;
				try {
					upsSetup = configurationManager.getString(section, "setup_name");
				} catch (ConversionException e) {
					logger.debug(e);
					// A setup whose name cannot be read is skipped entirely.
					continue;
				}

				String str = null;
				try {
					str = configurationManager.getString(section, "hostlist");
				} catch (ConversionException e) {
					logger.debug(e);
				}
				if (str != null) {
					str = str.trim();
					if (!str.isEmpty()) {
						String[] hosts = str.split("\\|");

						for (String host : hosts) {
							String[] hostDetails = host.split("&");

							MappedHost mappedHost = new MappedHost(hostDetails[0], upsSetup, ipAddresses);
							
							if (hostDetails.length > 1) {
								try {
									mappedHost.setOutletGroupNumber(Integer.valueOf(hostDetails[1]));
								} catch (NumberFormatException nfe) {
									logger.debug(nfe);
								}
							}

							// Keys are host names with any vSAN tag; a host in two setups keeps
							// only the last one read, and section iteration order decides which.
							mappedHosts.put(hostDetails[0], mappedHost);
						}
					}
				}
			}
		}
		return vsanUtils.removeVsanTagsFromMappedHosts(mappedHosts);
	}

	private void readVSanUPSSetupFromConfig(ConfigurationManager configurationManager, UPSSetup upsSetup, String section) {
		Boolean b;
		try {
			b = configurationManager.getBoolean(section, "enable_vsan_ftt");
			upsSetup.getVMSettings().setFttEnabled(b);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			Integer i = configurationManager.getInt(section, "vsan_ftt_level");
			upsSetup.getVMSettings().setFttLevel(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			b = configurationManager.getBoolean(section, "shutdown_all_vsan_vms");
			upsSetup.getVMSettings().setShutdownAllClusterVMsEnabled(b);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			Integer timeout = configurationManager.getInt(section, "vsan_sync_timeout");
			upsSetup.getVMSettings().setVsanSyncTimeout(timeout);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			b = configurationManager.getBoolean(section, "delay_maintenance_mode");
			upsSetup.getVMSettings().setHostMaintenanceModeDelayed(b);
		} catch (ConversionException e) {
			logger.debug("readVSanUPSSetupFromConfig() - ConversionException with: {}", "delay_maintenance_mode");
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			Integer timeout = configurationManager.getInt(section, "delay_maintenance_mode_timeout");
			upsSetup.getVMSettings().setHostMaintenanceModeTimeout(timeout);
		} catch (ConversionException e) {
			logger.debug("readVSanUPSSetupFromConfig() - ConversionException with: {}",
					"delay_maintenance_mode_timeout");
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			Integer prepareTime = configurationManager.getInt(section, "vsan_prepare");
			upsSetup.getVMSettings().setVsanPrepareDuration(prepareTime);
		} catch (ConversionException e) {
			logger.debug("readVSanUPSSetupFromConfig() - ConversionException with: {}", "vsan_prepare");
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
	}

	private void readNutanixUPSSetupFromConfig(ConfigurationManager configurationManager, UPSSetup upsSetup,
			String section) {
		Boolean b;
		Integer i;
		
		if (virtualConfigurationManager.isNutanixAHV()) {
			try {
				i = configurationManager.getInt(section, "uvm_shutdown_duration");
				upsSetup.getVMSettings().setGuestVMVappShutdownDuration(i);
			} catch (ConversionException e) {
				logger.debug(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
			try {
				b = configurationManager.getBoolean(section, "uvm_startup_enable");
				upsSetup.getVMSettings().setGuestVMVappStartupEnabled(b);
			} catch (ConversionException e) {
				logger.debug(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
			try {
				i = configurationManager.getInt(section, "uvm_startup_duration");
				upsSetup.getVMSettings().setGuestVMVappStartupDuration(i);
			} catch (ConversionException e) {
				logger.debug(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
			try {
				i = configurationManager.getInt(section, "uvm_poweroff_duration");
				upsSetup.getVMSettings().setUvmPoweroffDuration(i);
			} catch (ConversionException e) {
				logger.debug(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
			try {
				i = configurationManager.getInt(section, "uvm_forceoff_duration");
				upsSetup.getVMSettings().setUvmForceoffDuration(i);
			} catch (ConversionException e) {
				logger.debug(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
		}
		try {
			i = configurationManager.getInt(section, "cvm_shutdown_duration");
			upsSetup.getVMSettings().setCvmShutdownDuration(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			b = configurationManager.getBoolean(section, "cvm_startup_enable");
			upsSetup.getVMSettings().setCvmStartupEnable(b);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			i = configurationManager.getInt(section, "cvm_startup_duration");
			upsSetup.getVMSettings().setCvmStartupDuration(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			i = configurationManager.getInt(section, "cvm_connect_timeout");
			upsSetup.getVMSettings().setCvmConnectTimeout(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		
		try {
			b = configurationManager.getBoolean(section, "afs_shutdown_enable");
			upsSetup.getVMSettings().setAfsShutdownEnable(b);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			i = configurationManager.getInt(section, "afs_shutdown_duration");
			upsSetup.getVMSettings().setAfsShutdownDuration(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			b = configurationManager.getBoolean(section, "afs_startup_enable");
			upsSetup.getVMSettings().setAfsStartupEnable(b);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			i = configurationManager.getInt(section, "afs_startup_duration");
			upsSetup.getVMSettings().setAfsStartupDuration(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		
		try {
			b = configurationManager.getBoolean(section, "ongoing_replication_abort_delay_enable");
			upsSetup.getVMSettings().setOngoingReplicationAbortDelayEnable(b);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			i = configurationManager.getInt(section, "ongoing_replication_abort_delay_duration");
			upsSetup.getVMSettings().setOngoingReplicationAbortDelayDuration(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			i = configurationManager.getInt(section, "ongoing_replication_abort_command_duration");
			upsSetup.getVMSettings().setOngoingReplicationAbortCommandDuration(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		
		if (virtualConfigurationManager.isNutanixESXi()) {
			try {
				b = configurationManager.getBoolean(section, "metro_availability_disable");
				upsSetup.getVMSettings().setMetroAvailDisabled(b);
			} catch (ConversionException e) {
				logger.debug(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
			try {
				b = configurationManager.getBoolean(section, "metro_availability_re-enable");
				upsSetup.getVMSettings().setMetroAvailReEnabled(b);
			} catch (ConversionException e) {
				logger.debug(e);
			} catch (NoSuchElementException e) {
				logger.trace(e);
			}
		}
		try {
			i = configurationManager.getInt(section, "cluster_shutdown_duration");
			upsSetup.getVMSettings().setClusterShutdownDuration(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
		try {
			i = configurationManager.getInt(section, "cluster_startup_duration");
			upsSetup.getVMSettings().setClusterStartupDuration(i);
		} catch (ConversionException e) {
			logger.debug(e);
		} catch (NoSuchElementException e) {
			logger.trace(e);
		}
	}

	private void saveNutanixUPSSetupToConfig(ConfigurationManager configurationManager2, UPSSetup upsSetup, String section) {
		if (virtualConfigurationManager.isNutanixAHV()) {
			configurationManager2.setProperty(section, "uvm_shutdown_duration",
				upsSetup.getVMSettings().getGuestVMVappShutdownDuration());
			configurationManager2.setProperty(section, "uvm_startup_enable",
				upsSetup.getVMSettings().isGuestVMVappStartupEnabled());
			configurationManager2.setProperty(section, "uvm_startup_duration",
				upsSetup.getVMSettings().getGuestVMVappStartupDuration());

			// Power off and force off durations are only written the first time, so an existing
			// stored value is never overwritten from the setup.
			if (!configurationManager2.containsKey(section, "uvm_poweroff_duration")) {
				configurationManager2.setProperty(section, "uvm_poweroff_duration",
					upsSetup.getVMSettings().getUvmPoweroffDuration());
			}
			if (!configurationManager2.containsKey(section, "uvm_forceoff_duration")) {
				configurationManager2.setProperty(section, "uvm_forceoff_duration",
					upsSetup.getVMSettings().getUvmForceoffDuration());
			}

		}
		configurationManager2.setProperty(section, "cvm_shutdown_duration",
			upsSetup.getVMSettings().getCvmShutdownDuration());
		configurationManager2.setProperty(section, "cvm_startup_enable",
			upsSetup.getVMSettings().isCvmStartupEnable());
		configurationManager2.setProperty(section, "cvm_startup_duration",
			upsSetup.getVMSettings().getCvmStartupDuration());
		// The CVM connect timeout is likewise only written when absent.
		if (!configurationManager2.containsKey(section, "cvm_connect_timeout")) {
			configurationManager2.setProperty(section, "cvm_connect_timeout",
				upsSetup.getVMSettings().getCvmConnectTimeout());
		}
		
		configurationManager2.setProperty(section, "afs_shutdown_enable",
			upsSetup.getVMSettings().isAfsShutdownEnable());
		configurationManager2.setProperty(section, "afs_shutdown_duration",
			upsSetup.getVMSettings().getAfsShutdownDuration());
		configurationManager2.setProperty(section, "afs_startup_enable",
			upsSetup.getVMSettings().isAfsStartupEnable());
		configurationManager2.setProperty(section, "afs_startup_duration",
			upsSetup.getVMSettings().getAfsStartupDuration());
		
		configurationManager2.setProperty(section, "ongoing_replication_abort_delay_enable",
			upsSetup.getVMSettings().isOngoingReplicationAbortDelayEnable());
		configurationManager2.setProperty(section, "ongoing_replication_abort_delay_duration",
			upsSetup.getVMSettings().getOngoingReplicationAbortDelayDuration());
		configurationManager2.setProperty(section, "ongoing_replication_abort_command_duration",
			upsSetup.getVMSettings().getOngoingReplicationAbortCommandDuration());
		
		if (virtualConfigurationManager.isNutanixESXi()) {
			configurationManager2.setProperty(section, "metro_availability_disable",
				upsSetup.getVMSettings().isMetroAvailDisabled());
			configurationManager2.setProperty(section, "metro_availability_re-enable",
				upsSetup.getVMSettings().isMetroAvailReEnabled());
			if (!configurationManager2.containsKey(section, "metro_availability_re-enable")) {
				configurationManager2.setProperty(section, "metro_availability_re-enable",
					upsSetup.getVMSettings().isMetroAvailReEnabled());
			}
		}
		
		configurationManager2.setProperty(section, "cluster_shutdown_duration",
			upsSetup.getVMSettings().getClusterShutdownDuration());
		configurationManager2.setProperty(section, "cluster_startup_duration",
			upsSetup.getVMSettings().getClusterStartupDuration());
	}

	/**
	 * helper method: determine if the configuration section is set to shutdown
	 * virtual hosts.
	 * 
	 * @param upsSetupIndex
	 *            the UPS setup index
	 * 
	 * @return is ESX host UPS machine shutdown enabled
	 */
	public boolean isShutdownVirtualHostsEnabled(int upsSetupIndex) {
		boolean result = false;

		String section = "advanced_ups_setup_" + upsSetupIndex;
		try {
			if (configurationManager.containsKey(section, "ShutdownVirtualHosts")) {
				// A missing or unreadable value gives false.
				result = configurationManager.getBoolean(section, "ShutdownVirtualHosts", result);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		logger.debug("isShutdownVirtualHostsEnabled() - ShutdownVirtualHosts: {}, ups_setup_idx: {}",
			result, upsSetupIndex);

		return result;
	}

	/**
	 * helper method: to determine if the UPS setup is configured in advanced
	 * shutdown mode and is a non physical setup.
	 * 
	 * @param groupID
	 *            the advanced UPS setup ID
	 * 
	 * @return is advanced shutdown mode for non physical
	 */
	public boolean isAdvancedNonPhysical(int groupID) {
		boolean result = false;
		if (isAdvancedShutdownMode()) {
			result = !isPhysicalUPS(groupID);
		}
		return result;
	}

	/**
	 * helper method: to determine if the UPS setup is a physical setup, i.e.
	 * its host list is configured but blank.
	 * 
	 * @param upsSetupIndex
	 *            the advanced UPS setup index
	 * 
	 * @return is physical
	 */
	public boolean isPhysicalUPS(int upsSetupIndex) {
		boolean isPhysical = false;

		String section = "advanced_ups_setup_" + upsSetupIndex;
		// Only a present but blank host list means physical; a missing key means not physical.
		if (configurationManager.containsKey(section, "hostlist")) {
			String hosts = configurationManager.getString(section, "hostlist");
			if (StringUtils.isBlank(hosts)) {
				isPhysical = true;
			}
		}
		logger.debug("isPhysicalUPS() - isPhysicalUPS: {}, ups_setup_idx: {}", isPhysical, upsSetupIndex);

		return isPhysical;
	}

	/**
	 * helper method: to remove the hosts from the advanced mode configuration.
	 * 
	 * @param hosts
	 *            the removed ESXi hosts
	 */
	public void removeHostsFromAdvancedConfig(List<String> hosts) {
		logger.debug("removeHostsFromAdvancedConfig() - start, hosts: {}", hosts);
		List<UPSSetup> upsSetups = readUPSSetupsFromConfig();

		for (String host : hosts) {
			for (UPSSetup upsSetup : upsSetups) {
				boolean found = false;
				String hostname = null;
				// Stored names may carry vSAN tags; they are stripped for comparison but the
				// tagged key is removed. Only the first match per setup is removed.
				Iterator<String> it = upsSetup.getHostsMap().keySet().iterator();
				while (it.hasNext()) {
					hostname = it.next();

					String preparedHostname = hostname;
					if (VsanUtils.isHostnameWithVsanTags(hostname)) {
						preparedHostname = VsanUtils.removeVsanTagsFromHostname(hostname);
					}

					if (preparedHostname.equals(host)) {
						found = true;
						break;
					}
				}
				if (found && hostname != null) {
					upsSetup.getHostsMap().remove(hostname);
				}
			}
		}
		// save UPS setups
		saveUPSSetupsToConfig(upsSetups);
	}

	/**
	 * helper method: find the UPS setup groups whose hosts are no longer
	 * unlocked / in maintenance mode.
	 * 
	 * @param unlockedHosts
	 *            hosts in maintenance mode
	 * @param recoveredHosts
	 *            hosts with status manually reverted by end user
	 * 
	 * @return the UPS setup groups to be taken out of maintenance mode
	 */

	public Set<Integer> getGroupsOutOfMaintenanceMode(LinkedHashSet<String> unlockedHosts,
		List<String> recoveredHosts) {
		Set<Integer> groups = new HashSet<Integer>();
		logger.debug("getGroupsOutOfMaintenanceMode() - start, unlockedHosts: {}, recoveredHosts: {}", unlockedHosts,
			recoveredHosts);

		if (!unlockedHosts.isEmpty()) {
			logger.debug("getGroupsOutOfMaintenanceMode() - hosts: {} still unlocked / in maintenance mode",
				unlockedHosts);
		}
		for (String host : recoveredHosts) {
			UPSSetup upsSetup = getHostUPSSetup(host);
			if ((upsSetup == null) || (upsSetup.getHosts() == null)) {
				continue;
			}
			LinkedHashSet<String> hosts = vsanUtils.removeVsanTagsFromSet(upsSetup.getHosts());

			logger.debug("getGroupsOutOfMaintenanceMode() - checking setup hosts: {}", hosts);

			// A group is returned only when none of its hosts, with vSAN tags removed, is still
			// unlocked; hosts that match no setup are skipped.
			if (!CollectionUtils.containsAny(unlockedHosts, hosts)) {
				logger.debug("getGroupsOutOfMaintenanceMode() - adding group: {}", upsSetup.getGroup());
				groups.add(upsSetup.getGroup());
			} else {
				logger.debug("getGroupsOutOfMaintenanceMode() - not adding group: {}, host(s) still unlocked / in maintenance mode", upsSetup.getGroup());
			}
		}
		logger.debug("getGroupsOutOfMaintenanceMode() - end, result: {}", groups);
		return groups;
	}

	/**
	 * read the hosts of all UPS setups from the advanced mode configuration.
	 * 
	 * @return the configured host names
	 */
	public List<String> readVsanHostsFromConfig() {
		logger.debug("readVsanHostsFromConfig() - start");
		List<String> vsanHosts = new ArrayList<String>();

		// cycle through all UPS setups with a host list
		int groupIndex = 0;

		// Stops at the first setup without a "hostlist" key, so later setups are not read.
		while (configurationManager.containsKey("advanced_ups_setup_" + groupIndex, "hostlist")) {

			// keep only the host name, drop the outlet group number
			String value = configurationManager.getString("advanced_ups_setup_" + groupIndex,
				"hostlist");
			if (StringUtils.isNotBlank(value)) {
				String[] hosts = value.split("\\|");
				for (String host : hosts) {
					String[] hostdetails = host.split("&");
					vsanHosts.add(hostdetails[0]);
				}
			}
			groupIndex++;
		}
		return vsanHosts;
	}
}
