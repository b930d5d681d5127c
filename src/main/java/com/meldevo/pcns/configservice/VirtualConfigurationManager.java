package com.meldevo.pcns.configservice;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.omaha.LogUtils;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupOutletEvent;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.ShutdownTimer;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanFaultToleranceThreshold;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.Host;
import com.meldevo.m11.components.webserver.model.MappedHost;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.StringSetValidator;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.nutanixservice.NutanixService;
import com.meldevo.pcns.userinterface.HyperconvergedSupport;
import com.meldevo.pcns.util.HostNameLookUpTable;
import com.meldevo.pcns.util.IPUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VirtualConfigurationManager {
	
	private static final int DEFAULT_SHUTDOWN_DELAY = 10;
	private static final int MIN_SHUTDOWN_DELAY = 0;
	private static final int MAX_SHUTDOWN_DELAY = 7200;
	private static final int DEFAULT_SCRIPT_DELAY = 10;
	private static final Logger logger = LogManager.getLogger(VirtualConfigurationManager.class);
	public static final int DEFAULT_PCNS_SHUTDOWN_COMMAND_DELAY = 30;
	public static final String DEFAULT_PROTOCOL = "https";
	public static final int DEFAULT_PCNS_HTTP_PORT = 3052;
	public static final int DEFAULT_PCNS_HTTPS_PORT = 6547;
	public static final int DELAY_AFTER_VCSA_POWERED_ON_AND_CONNECTED = 30;
	private static final String MIN_VCENTER_VERSION_WEB_PLUGIN = "5.5";
	private static final String MIN_VCENTER_BUILD_WEB_PLUGIN = "1623099";
	/**
	 * A character class is used so '|' and '&' are split literally instead of acting as regex
	 * operators.
	 */
	private static Pattern hostPattern = Pattern.compile("[|]");
	private static Pattern outletPattern = Pattern.compile("[&]");

	public static final String DataCenterEntity = "Datacenter";
	public static final String ClusterEntity = "ClusterComputeResource";
	public static final String VirtualMachineEntity = "VirtualMachine";
	public static final String HostsystemEntity = "HostSystem";
	public static final String VirtualAppEntity = "VirtualApp";
	public static int DEFAULT_HTTPS_PORT = 443;
	public static int DEFAULT_HTTP_PORT = 80;
	public static final int MIN_PORT = 0;
	public static final int MAX_PORT = 65535;
	public static final String SCVMM_2008 = "2008";
	public static final int VM_REATTEMPT_STARTUP_DELAY_MINS = 2;
	public static final String VMWARE_DETAILS = "vmware_details";
	
	private ConfigurationManager config;
	@Setter @NonNull private HostSystemUtils hostSystemUtils;
	@Setter @NonNull private VsanUtils vsanUtils;
	@Setter @NonNull private AuthHelper authHelper;
	@Setter @NonNull private VirtualisationStatusStore virtualisationStatusStore;
	@Setter @NonNull private VMWareConnection vmwareConnection;
	private AdvancedSetupHelper advancedSetupHelper;

	public VirtualConfigurationManager() {
		this(ServiceManager.getInstance().getConfigurationManager());
	}

	public VirtualConfigurationManager(@NonNull ConfigurationManager config) {
		this.config = config;
	}

	public VirtualConfigurationManager setAdvancedSetupHelper(AdvancedSetupHelper advancedSetupHelperNew) {
		this.advancedSetupHelper = advancedSetupHelperNew;
		return this;
	}

	public void setServerIP(String serverIP) {
		logger.debug("setServerIP() - Setting value to: {}", serverIP);
		config.setProperty("HostDetails", "Server", serverIP);
	}

	/**
	 * Returns the vCenter/ESXi port from HostDetails.Server_PORT, or 80 for "http" (any case) and
	 * 443 for anything else. A missing key, an unparsable value or an out-of-range value all yield
	 * that default rather than an exception.
	 */
	public int getServerPort(String protocol) {
		
		Integer defaultPort = protocol.equalsIgnoreCase("http") ? DEFAULT_HTTP_PORT: DEFAULT_HTTPS_PORT;
		Integer port = defaultPort;
		
		if (!config.containsKey("HostDetails", "Server_PORT")) {
			return port;
		}
		
		Integer intSpecifiedPort = null;
		try {
			intSpecifiedPort = config.getInt("HostDetails", "Server_PORT", defaultPort);	
			// The range check is skipped for the two standard ports. Any other value outside
			// 0..65535 falls back to the protocol default, so protocol "http" with
			// Server_PORT=70000 gives 80.
			if(intSpecifiedPort != DEFAULT_HTTP_PORT && intSpecifiedPort != DEFAULT_HTTPS_PORT){
				if(intSpecifiedPort < MIN_PORT || intSpecifiedPort > MAX_PORT){
					intSpecifiedPort = defaultPort;
					logger.debug("Port out of bounds. Setting port to: " + intSpecifiedPort);
				}
			}
			port = intSpecifiedPort;
		} catch (IllegalArgumentException e) {
			port = defaultPort;
			logger.error("Illegal argumnent returned when trying to retrieve the port from the ini. Using: " + port, e);
		} catch (Exception e) {
			port = defaultPort;
			logger.error("Exception occured when trying to retrieve the port from the ini. Using: " + port, e);
		}
		return port;
	}

	/**
	 * Gets the configuration mode of this ESXi host.
	 * The assumption is this is only called if isESXi == true
	 *
	 * @return Configuration mode for this ESXi host;
	 * 1 == unmanaged,
	 * 2 == managed
	 */
	public Integer getESXiConfigMode() {
		logger.debug("getESXiConfigMode() - start");
		// Defaults to 2 (managed) when the key is missing, unrecognised or unreadable.
		Integer mode = 2;
		try {
			String configurationMode = null;
			if (config.containsKey("HostDetails", "ConfigurationMode")) {
				configurationMode = config.getString("HostDetails", "ConfigurationMode");
				if (configurationMode.equalsIgnoreCase("Managed")) {
					mode = 2;
				} else if (configurationMode.equalsIgnoreCase("Unmanaged")) {
					mode = 1;
				}
			}
		} catch (ConversionException ex) {
			logger.error("getESXiConfigMode() - ConversionException: " + ex);
		} catch (Exception ex) {
			logger.error("getESXiConfigMode() - Exception: " + ex);
		}
		logger.debug("getESXiConfigMode() - end, result: {}", mode);
		return mode;
	}

	/**
	 * Maps 1 to "Unmanaged" and 2 to "Managed". Any other number gives "".
	 */
	public String getESXiConfigMode(Integer configurationMode) {
		logger.debug("getESXiConfigMode() - start");
		String result = "";
		if (configurationMode.equals(1)) {
			result = "Unmanaged";
		} else if (configurationMode.equals(2)) {
			result = "Managed";
		}
		logger.debug("getESXiConfigMode() - end, result: {}", result);
		return result;
	}
	
	/**
	 * Is the vCenter version supported by the Enhanced Web Plugin?
	 * @return true if the vCenter version is supported
	 **/
	public boolean isWebClientPluginSupported() {		
		return isWebClientPluginSupported(vmwareConnection.getVCenterConnection());
	}

	/**
	 * Is the vCenter version supported by the Enhanced Web Plugin?
	 * @param instance the vSphere service instance to use for the connection
	 * @return true if the vCenter version is supported
	 **/
	public boolean isWebClientPluginSupported(ServiceInstance instance) {
		logger.debug("isWebClientPluginSupported() - start");
		boolean result = false;
		
		if (instance != null) {
			AboutInfo aboutInfo = instance.getAboutInfo();
			if (aboutInfo != null) {
				logger.debug("isWebClientPluginSupported() - AboutInfo apiVersion: {}, build: {}, version: {}", aboutInfo.apiVersion, aboutInfo.build, aboutInfo.version);
				// A newer API version is enough. On an equal API version the build number decides,
				// so 5.5 needs build 1623099 or later.
				int compareResult = Utils.compareVersionNumbers(aboutInfo.apiVersion, MIN_VCENTER_VERSION_WEB_PLUGIN);
				if (compareResult == 0) {
					compareResult = Utils.compareVersionNumbers(aboutInfo.build, MIN_VCENTER_BUILD_WEB_PLUGIN);
					result = (compareResult >= 0);						
				} else {
					result = (compareResult > 0);						
				}
			}
		}
		logger.debug("isWebClientPluginSupported() - end, result: {}", result);
		return result;
	}
	
	/**
	 * Is the vCenter version supported by the Legacy Plugin?
	 * @return true if the vCenter version is supported
	 **/
	public boolean isLegacyPluginSupported() {		
		return isLegacyPluginSupported(vmwareConnection.getVCenterConnection());
	}
	
	/**
	 * Is the vCenter version supported by the Legacy Plugin?
	 * @param instance the vSphere service instance to use for the connection
	 * @return true if the vCenter version is supported
	 **/
	public boolean isLegacyPluginSupported(ServiceInstance instance) {
		logger.debug("isWebClientPluginSupported() - start");
		boolean result = false;

		if (instance != null) {
			AboutInfo aboutInfo = instance.getAboutInfo();
			if (aboutInfo != null) {
				logger.debug("isWebClientPluginSupported() - AboutInfo apiVersion: {}, build: {}, version: {}", aboutInfo.apiVersion, aboutInfo.build, aboutInfo.version);
				result = true;
			}
		}
		logger.debug("isWebClientPluginSupported() - end, result: {}", result);
		return result;
	}

	public VMWareDetails loadServerDetails() {
		VMWareDetails vmwareDetails = new VMWareDetails();
		logger.debug("loadServerDetails() - start");

		// For non-ESXi installs the details stay empty. Callers still receive a non-null object.
		if (isESXi()) {

			String protocol = "";
			String port = "";
			String host_ip = "";

			try {
				if (config.containsKey("HostDetails", "Server_Protocol")) {
					protocol = config.getString("HostDetails", "Server_Protocol");
					vmwareDetails.setProtocol(protocol);
				} else {
					vmwareDetails.setProtocol("https");
				}

				if (config.containsKey("HostDetails", "Server_PORT")) {
					port = config.getString("HostDetails", "Server_PORT");
					vmwareDetails.setPort(port);

				} else {
					// With no port configured, the port follows the protocol: 443 for https and 80
					// otherwise.
					if ("https".equalsIgnoreCase(vmwareDetails.getProtocol())) {
						vmwareDetails.setPort("443");
					} else {
						vmwareDetails.setPort("80");
					}
				}

				if (config.containsKey("HostDetails", "Server")) {
					host_ip  = config.getString("HostDetails", "Server");
					vmwareDetails.setServerIp(host_ip);
				}

				boolean skip = false;
				skip = config.getBoolean("HostDetails", "Skip_Cert_Check", skip);
				vmwareDetails.setSkipCertCheck(skip);

				if (config.containsKey("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE)) {
					String pluginType = config.getString("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE);
					// An unrecognised plugin type leaves both plugin flags at their defaults.
					if (pluginType != null && pluginType.equalsIgnoreCase(ConfigurationKeys.WEB_CLIENT_PLUGIN)) {
						vmwareDetails.setVCenterWebPlugin(true);
						vmwareDetails.setVCenterPlugin(false);
					} else if (pluginType != null && pluginType.equalsIgnoreCase(ConfigurationKeys.LEGACY_PLUGIN)) {
						vmwareDetails.setVCenterWebPlugin(false);
						vmwareDetails.setVCenterPlugin(true);
					}
				}
				
				if (config.containsKey("HostDetails", "is_VCSA")) {
					boolean isVCSA = config.getBoolean("HostDetails", "is_VCSA");
					vmwareDetails.setVCenterInstalledOnaVM(isVCSA);
				}

				if (config.containsKey("HostDetails", "hyperconverged_support")) {
					vmwareDetails.setHyperconvergedSupport(
							HyperconvergedSupport.fromINISetting(config.getString("HostDetails", "hyperconverged_support")));
				}
			} catch (ConversionException ex) {
				logger.error("loadServerDetails() - ConversionException", ex);
			}
        }
		logger.debug("loadServerDetails() - end");
		return vmwareDetails;
	}

	/**
	 * Load the vCenter Server details from the INI file.
	 * 
	 * @return the server details
	 */
	public VMWareDetails loadVCenterServerDetails() {
		logger.debug("loadVCenterServerDetails() - start");
		VMWareDetails vmwareDetails = loadServerDetails();
		if (vmwareDetails != null) {
			vmwareDetails.setUsername(authHelper.getVCenterUser());
			vmwareDetails.setPassword(authHelper.getVCenterPassword());
		}
		logger.debug("loadVCenterServerDetails() - end");
		return vmwareDetails;
	}

	/**
	 * Load the ESXi details from the INI file.
	 * 
	 * @return the server details
	 */
	public VMWareDetails loadESXiHostServerDetails() {
		logger.debug("loadESXiHostServerDetails() - start");
		VMWareDetails vmwareDetails = loadServerDetails();
		if (vmwareDetails != null) {
			vmwareDetails.setUsername(authHelper.getEsxHostUser());
			vmwareDetails.setPassword(authHelper.getEsxHostPassword());
		}
		logger.debug("loadESXiHostServerDetails() - end");
		return vmwareDetails;
	}

	/**
	 * Save host specific details.
	 * 
	 * @param vmwareDetails 
	 * 	contains server details to save
	 * @param vCenterServer 
	 * 	true for vCenter server, false for ESXi host details
	 */
	public void saveVMWareDetails(VMWareDetails vmwareDetails, boolean vCenterServer) {
		final String section = "HostDetails";
		logger.debug("saveVMWareDetails() - start");

		if (vmwareDetails != null) {
			String iniServerIP = this.getServerIP();
			// A different server invalidates the vCLS detection recorded for the previous cluster,
			// so that flag is cleared before the new IP is stored.
			if (iniServerIP != null && !vmwareDetails.getServerIp().equals(iniServerIP)) {
				logger.debug("saveVMWareDetails() - changing vCenter Server IP");
				this.clearVCLSDetectedInCluster();
			}

			config.setProperty(section, "Server", vmwareDetails.getServerIp());
			config.setProperty(section, "Skip_Cert_Check", vmwareDetails.isSkipCertCheck());
			config.setProperty(section, "Server_Protocol", vmwareDetails.getProtocol());
			config.setProperty(section, "Server_PORT", vmwareDetails.getPort());
			if (vCenterServer) {
				this.setServerIP(vmwareDetails.getServerIp());				
				authHelper.setVCenterPassword(vmwareDetails.getPassword());
				authHelper.setVCenterUser(vmwareDetails.getUsername());
				config.setProperty(section, "is_VCSA", vmwareDetails.isVCenterInstalledOnaVM());
				config.setProperty(section, "hyperconverged_support", vmwareDetails.getHyperconvergedSupport().getIniSetting());
			} else {
				// ESXi credentials go to the store, and is_VCSA is removed because it applies only
				// to a vCenter setup.
				authHelper.setEsxCredentials(vmwareDetails.getUsername(), vmwareDetails.getPassword());
				config.clearProperty(section, "is_VCSA");
			}
		}
		logger.debug("saveVMWareDetails() - end");
	}
	
	/**
	 * Is the VMWare installed on a host or VM?
	 * 
	 * @return true if the VMWare components are installed on a VM, false otherwise
	 */
	public boolean isVCSA() {
		boolean isVCSA = false;
		logger.debug("isVCSA() - start");
		
		// Only managed ESXi can be VCSA. Any other mode returns false even if is_VCSA is set.
		if (isESXi() && isManagedHost()) {
			try {
				if (config.containsKey("HostDetails", "is_VCSA")) {
					isVCSA = config.getBoolean("HostDetails", "is_VCSA");
				}
			} catch (ConversionException ex) {
				logger.error("isVCSA() - ConversionException - " + ex);
			}
			logger.trace("isVCSA() - end, result: {}", isVCSA);
		} else {
			logger.trace("isVCSA() - not ESXi & Managed, returning false");
		}
		
		return isVCSA;
	}
	
	/**
	 * Removes the info if the vCenter is installed on VM.
	 */
	public void removeISVCSAKey() {
		logger.debug("removeISVCSAKey() - start");
		if (config.containsKey("HostDetails", "is_VCSA")) {
			config.clearProperty("HostDetails", "is_VCSA");
		}
		logger.debug("removeISVCSAKey() - end");
	}
	
	/**
	 * Check whether the vCenter plugin is enabled.
	 * 
	 * @return boolean - whether the plugin is enabled
	 */
	public boolean isPluginEnabled() {
		boolean enabled = false;
		logger.debug("isPluginEnabled() - start");
		if (config.containsKey("HostConfigSettings",
				ConfigurationKeys.ENABLE_PLUGIN)) {
			try {
				enabled = config.getBoolean("HostConfigSettings",
						ConfigurationKeys.ENABLE_PLUGIN);
			} catch (ConversionException ex) {
				logger.debug(ex);
			}
		}
		logger.debug("isPluginEnabled() - end, result: {}", enabled);
		return enabled;
	}

	/**
	 * 
	 * @return boolean - whether the web client plugin is used
	 */
	public boolean isWebClientPluginEnabled() {
		boolean enabled = false;
		logger.debug("isWebClientPluginEnabled() - start");
		// Requires the plugin to be enabled as well as the type to be the web client.
		if (isPluginEnabled()) {
			if (config.containsKey("HostConfigSettings",
					ConfigurationKeys.PLUGIN_TYPE)) {
				try {
					String pscVal = config.getString("HostConfigSettings",
							ConfigurationKeys.PLUGIN_TYPE);
					enabled = ConfigurationKeys.WEB_CLIENT_PLUGIN
							.equalsIgnoreCase(pscVal);
				} catch (ConversionException ex) {
					logger.debug(ex);
				}
			}
		}
		logger.debug("isWebClientPluginEnabled() - end, result: {}", enabled);
		return enabled;
	}

	/**
	 * Returns server IP.
	 * 
	 * @return server IP
	 */
	public String getServerIP() {
		String serverIP = null;
		if (config.containsKey("HostDetails", "Server")) {
			serverIP = config.getString("HostDetails", "Server", serverIP); 
		}
		return serverIP;
	}

	/**
	 * Is skip cert check enable or disabled?
	 * 
	 * @return boolean whether skip cert check is enabled or disabled
	 */
	public boolean isSkipCertCheck() {
		boolean skip = false;
		if (config.containsKey("HostDetails", "Skip_Cert_Check")) {
			skip = config.getBoolean("HostDetails", "Skip_Cert_Check", skip);
		}
		return skip;
	}

	/**
	 * Get whether we are managing a host (or vCenter).
	 * 
	 * @return true if we are managing a host (or vCenter)
	 */	
	public boolean isManagedHost() {
		boolean managedHost = false;
		if (config.containsKey("HostDetails", "ConfigurationMode")) {
			if (config.getString("HostDetails", "ConfigurationMode", "").equalsIgnoreCase(
					"Managed")) {
				managedHost = true;
			}
		}
		return managedHost;
	}

	public boolean isManagedESXi() {
		return (isESXi() && isManagedHost());
	}

	public boolean isManagedESXiOrNutanixAHV() {
		return (isManagedESXi() || isNutanixAHV());
	}

	public boolean isHCISystem() {
		return (isNutanixESXi() || isNutanixAHV() || isHyperflex());
	}

	public boolean isManagedHostOrNutanixAHV() {
		return (isManagedHost() || isNutanixAHV());
	}

	public boolean isManagedHyperV() {
		return (isHyperV() && isManagedHost());
	}

	public boolean isUnmanagedHyperV() {
		return (isHyperV() && isUnmanagedHost());
	}

	public boolean isExecuteCommandFileAfterHostShutdownSupported() {
		boolean executeCommandFileAfterHostShutdownSupported = false;
		if (isManagedHostOrNutanixAHV()) {
			executeCommandFileAfterHostShutdownSupported = true;
			// Disabled for ESXi when this instance runs on a VM in the environment, and for
			// Hyper-V with SCVMM 2008.
			if (isESXi()) {
				if (isPCNSInstalledOnVMA()) {
					executeCommandFileAfterHostShutdownSupported = false;
				}
			} else if (isHyperV()) {				
				if (SCVMM_2008.equalsIgnoreCase(getSCVMMVersion())) {
					executeCommandFileAfterHostShutdownSupported = false;
				}
			}
		}
		return executeCommandFileAfterHostShutdownSupported;
	}
	
	public boolean isESXi() {
		boolean esxi = false;
		String sVirtualInstall = getVirtualInstallValue();
		// Matches the VirtualInstall value after trimming, ignoring case. ESXi, Hyper-V and
		// Nutanix are mutually exclusive.
		if (sVirtualInstall != null && sVirtualInstall.trim().equalsIgnoreCase("VMWare")) {
			esxi = true;
		}
		logger.trace("isESXI() - end, result: {}", esxi);
		return esxi;
	}

	public String getVirtualInstallValue() {
		String sVirtualInstall = "";
		if (config.containsKey("Networking", "VirtualInstall")) {
			try {
				sVirtualInstall = config.getString("Networking", "VirtualInstall");
			} catch (ConversionException ce) {
				// Value is not a string
			}
		}
		return sVirtualInstall;
	}

	/**
	 * Get the configured SCVMM version.
	 * @return the SCVMM version, or an empty string if not configured
	 */
	public String getSCVMMVersion() {
		String sSCVMMVersion = "";
		if (config.containsKey("Networking", "SCVMMVersion")) {
			try {
				sSCVMMVersion = config.getString("Networking", "SCVMMVersion");
			} catch (ConversionException ce) {
				// Value is not a string
			}
		}
		return sSCVMMVersion;
	}

	public boolean isHyperV() {
		boolean hyperV = false;
		String sVirtualInstall = getVirtualInstallValue();
		if (sVirtualInstall != null && sVirtualInstall.trim().equalsIgnoreCase("Hyper-V")) {
			hyperV = true;
		}
		return hyperV;
	}

	/**
	 * @return true if PCNS is installed on a VM
	 */
	public boolean isPCNSInstalledOnVMA() {
		boolean isPCNSonVM = false;
		// Check if the key is present, if not then fetch info from ESXi
		if (config.containsKey("Networking", "isPCNSonVM")) {
			logger.debug("isPCNSInstalledOnVMA() - key found in ini file");
			String isPCNSonVMStr = config.getString("Networking", "isPCNSonVM", "");
			if (!isPCNSonVMStr.isEmpty()) {
				isPCNSonVM = Boolean.valueOf(isPCNSonVMStr);
			}
		} else if (isESXi()) {
			logger.debug("isPCNSInstalledOnVMA() - key not found, checking via ESXi serviceInstance");
			ServiceInstance serviceInstance = null;
			if (isManagedHost()) {
				serviceInstance = vmwareConnection.getVCenterConnection();
			} else if (isUnmanagedHost()) {
				serviceInstance = vmwareConnection.getESXiHostInstance();
			}
			// The result is cached only when a connection was available. Without one nothing is
			// written, so the next call tries again.
			if (serviceInstance != null) {
				HostSystem host = hostSystemUtils.getHostSystemOnWhichPCNSInstalled(serviceInstance);
				if (host != null) {
					isPCNSonVM = true;
				}
				// Stored as a string and read back through Boolean.valueOf, so any text other than
				// "true" (any case) reads as false.
				config.setProperty("Networking", "isPCNSonVM", String.valueOf(isPCNSonVM));
				logger.debug("isPCNSInstalledOnVMA() - setting key: {} to: {}", "isPCNSonVM", isPCNSonVM);
			} else {
				logger.debug("isPCNSInstalledOnVMA() - no serviceInstance");
			}
		} else if (isNutanixAHV()) {
			isPCNSonVM = isPCNSInstalledOnAVMOrHost();
		}
		logger.debug("isPCNSInstalledOnVMA() - end, result: {}", isPCNSonVM);
		return isPCNSonVM;
	}

	/**
	 * Checks if PCNS is installed either on a guest VM or an AHV host
	 *
	 * @return true if PCNS is installed on a guest VM or a host
	 */
	public boolean isPCNSInstalledOnAVMOrHost() {
		logger.debug("isPCNSInstalledOnAVMOrHost() - start");
		String localIp = getLocalHostIP();
		if (StringUtils.isNotEmpty(localIp)) {
			// True when the local address is a VM on the Nutanix cluster or one of the AHV hosts.
			// The host lookup runs only if the VM check fails.
			return isPCNSInstalledOnAVM(localIp) || isPCNSInstalledOnHost(localIp);
		}
		logger.error("isPCNSInstalledOnAVMOrHost() - unable to get the local IP address");
		return false;
	}

	/**
	 * Checks if PCNS is installed on a guest VM
	 *
	 * @return true if PCNS is installed on a guest VM
	 */
	public boolean isPCNSInstalledOnAVM() {
		return isPCNSInstalledOnAVM(getLocalHostIP());
	}

	/**
	 * Checks if PCNS is installed on a guest VM
	 *
	 * @param localIp the IP address of PCNS
	 * @return true if PCNS is installed on a guest VM
	 */
	private boolean isPCNSInstalledOnAVM(String localIp) {
		logger.debug("isPCNSInstalledOnAVM() - start, localIp: {}", localIp);
		boolean installedOnAVM = false;
		if (StringUtils.isNotEmpty(localIp)) {
			try {
				NutanixConnection clusterConnection = NutanixService.getInstance().getClusterConnection();
				// Opens and closes its own connection on each call. If the check throws,
				// disconnect is skipped and the method returns false.
				clusterConnection.connect();
				installedOnAVM = clusterConnection.isIpVmIp(localIp);
				clusterConnection.disconnect();
			} catch (IllegalArgumentException | IOException e) {
				logger.debug("isPCNSInstalledOnAVM() - failed to determine if PCNS is installed on a vm: {}",
						e.getMessage());
			}
		}
		logger.debug("isPCNSInstalledOnAVM() - end, result: {}", installedOnAVM);
		return installedOnAVM;
	}

	/**
	 * Checks if PCNS is installed on an AHV host within the provided list of AHV hosts
	 *
	 * @param hosts the list of hosts to check
	 * @return true if PCNS is installed on an AHV host within the list
	 */
	public boolean isPCNSInstalledOnHostInList(List<Host> hosts) {
		return isPCNSInstalledOnHostInList(getLocalHostIP(), hosts);
	}

	/**
	 * Checks if PCNS is installed on an AHV host within the provided list of AHV hosts
	 *
	 * @param localIp the IP address of PCNS
	 * @param hosts   the list of hosts to check
	 * @return true if PCNS is installed on an AHV host within the list
	 */
	private boolean isPCNSInstalledOnHostInList(String localIp, List<Host> hosts) {
		if (hosts == null || hosts.isEmpty() || StringUtils.isBlank(localIp)) {
			return false;
		}

		return hosts.stream().anyMatch(h -> localIp.equals(h.getIPAddress()));
	}

	private boolean isPCNSInstalledOnHost(String localIp) {
		logger.debug("isPCNSInstalledOnHost() - start, localIp: {}", localIp);
		if(StringUtils.isNotEmpty(localIp)) {
			List<Host> hosts = hostSystemUtils.getAhvHosts();
			if (hosts != null && !hosts.isEmpty()) {
				for (Host h : hosts) {
					if (localIp.equals(h.getIPAddress())) {
						logger.debug("isPCNSInstalledOnHost() - PCNS installed on host");
						return true;
					}
				}
			}
		}
		logger.debug("isPCNSInstalledOnHost() - end, not installed on host");
		return false;
	}

	/**
	 * Checks if PCNS is configured for a Simplivity environment
	 *
	 * @return true if PCNS is configured for Simplivity
	 */
	public boolean isSimplivity() {
		boolean isSimplivity = false;
		if (config.containsKey("HostDetails", "hyperconverged_support")) {
			isSimplivity = StringUtils.equalsIgnoreCase(
					config.getString("HostDetails", "hyperconverged_support"), "simplivity");
		}
		logger.trace("isSimplivity() - end, result: {}", isSimplivity);
		return isSimplivity;
	}

	/**
	 * Checks if PCNS is configured for a Nutanix AHV environment
	 *
	 * @return true if PCNS is configured for Nutanix AHV
	 */
	public boolean isNutanixAHV() {
		boolean isNutanix = false;
		String sVirtualInstall = getVirtualInstallValue();
		if (sVirtualInstall != null && sVirtualInstall.trim().equalsIgnoreCase("Nutanix")) {
			isNutanix = true;
		}
		logger.trace("isNutanixAHV() - end, result: {}", isNutanix);
		return isNutanix;
	}

	/**
	 * Checks if PCNS is configured for Nutanix supported hypervisor
	 *
	 * @return true if PCNS is configured for Nutanix supported hypervisor
	 */
	public boolean isNutanixESXi() {
		boolean isNutanix = false;
		boolean isNutanixSupported = isNutanixSupported();
		String sVirtualInstall = getVirtualInstallValue();
		// Nutanix on ESXi needs both VMWare as the install and "nutanix" within
		// hyperconverged_support. That match is case-sensitive, unlike the equality checks for
		// Simplivity, Hyperflex and VxRail.
		if (sVirtualInstall != null && sVirtualInstall.trim().equalsIgnoreCase("VMWare") && isNutanixSupported) {
			isNutanix = true;
		}
		logger.trace("isNutanixESXi() - end, result: {}", isNutanix);
		return isNutanix;
	}

	/**
	 * Checks if PCNS is configured for Nutanix support
	 *
	 * @return true if PCNS is configured for Nutanix support
	 */
	public boolean isNutanixSupported() {
		boolean isNutanixSupported = false;
		if (config.containsKey("HostDetails", "hyperconverged_support")) {
			isNutanixSupported = StringUtils.contains(
					config.getString("HostDetails", "hyperconverged_support"), "nutanix");
		}
		logger.trace("isNutanixSupported() - end, result: {}", isNutanixSupported);
		return isNutanixSupported;
	}

	/**
	 * Checks if PCNS is configured for a Hyperflex environment
	 *
	 * @return true if PCNS is configured for Hyperflex
	 */
	public boolean isHyperflex() {
		boolean isHyperflex = false;
		if (config.containsKey("HostDetails", "hyperconverged_support")) {
			isHyperflex = StringUtils.equalsIgnoreCase(
					config.getString("HostDetails", "hyperconverged_support"), "hyperflex");
		}
		logger.trace("isHyperflex() - end, result: {}", isHyperflex);
		return isHyperflex;
	}

	/**
	 * Checks if PCNS is configured for a VxRail environment
	 *
	 * @return true if PCNS is configured for VxRail
	 */
	public boolean isVxRail() {
		boolean isVxRail = false;
		if (config.containsKey("HostDetails", "hyperconverged_support")) {
			isVxRail = StringUtils.equalsIgnoreCase(
					config.getString("HostDetails", "hyperconverged_support"), "vxrail");
		}
		logger.trace("isVxRail() - end, result: {}", isVxRail);
		return isVxRail;
	}

	public boolean isUnmanagedHost() {
		boolean unmanagedHost = false;
		if (config.containsKey("HostDetails", "ConfigurationMode")) {
			if (config.getString("HostDetails", "ConfigurationMode", "").
					equalsIgnoreCase("Unmanaged")) {
				unmanagedHost = true;
			}
		}
		return unmanagedHost;
	}

	/**
	 * Returns parsed hostslist from the ini. This will strip out the outlet
	 * information if present.
	 * 
	 * @param iniSection
	 *            - the section to read the hostlist from
	 * @return the parsed hostlist
	 */
	private List<String> parseHostList(String iniSection) {
		List<String> tableHostnamesList = new ArrayList<>();
		if (isESXi() || isHyperV() || isNutanixAHV()) {
			String hostlist = "";
			if (config.containsKey(iniSection, "hostlist")) {
				hostlist = config.getString(iniSection, "hostlist");
			}
			// If any entry has an '&', every entry is split and only the text before the first '&'
			// is kept. For example, "hostA&1&2|hostB" gives [hostA, hostB].
			boolean outletGroupExists = hostlist.contains("&");
			String[] hosts = null;
			String[] outlets = null;
			if (StringUtils.isNotBlank(hostlist)) {
				hosts = hostPattern.split(hostlist);
				if (hosts != null) {
					for (String h : hosts) {
						if (outletGroupExists) {
							outlets = outletPattern.split(h);
							tableHostnamesList.add(outlets[0]);
						} else {
							tableHostnamesList.add(h);
						}
					}
				}
			}
		}
		return tableHostnamesList;
	}

	/**************************
	 **************************
	 * 
	 * Follow up methods for loading host lists from the configuration file.
	 * 
	 *************************
	 ************************/

	/**
	 * Returns a list of configured hosts taken from the INI. This
	 * strips out any VSAN tags on the configured hosts before returning the list.
	 * 
	 * @param iniSection
	 *            - the section from which to retrieve the host list
	 * @return the list of hosts parsed from the INI, VSAN tags stripped if they
	 *         exist
	 */
	public List<String> parseHostListParameter(String iniSection) {
		return vsanUtils.removeVsanTagsFromHostlist(parseHostList(iniSection));
	}

	/**
	 * Returns a list of configured hosts taken from the INI. This
	 * method does NOT strip any VSAN tags from the hostlist
	 * 
	 * @param iniSection
	 *            - the section from which to retrieve the host list
	 * @return the list of hosts parsed from the INI, NO VSAN tags are stripped if
	 *         they exist
	 */
	public List<String> parseHostListParameterWithVsanTags(String iniSection) {
		return parseHostList(iniSection);
	}

	/**
	 * Get the hosts that are affected by or were the reason for the event. 
	 * 
	 * @param event the event to search under
	 * @return a set of hosts with VSAN Tags passed in with event
	 */
	public LinkedHashSet<String> getProtectedHosts(Event event) {
		logger.debug("getProtectedHosts() - event: {}", event != null ? event.getObjectId() : event);
		LinkedHashSet<String> hosts = new LinkedHashSet<String>();
		// Unmanaged, non-Nutanix setups protect only the configured server IP. The result is empty
		// when no server is set.
		if (!isManagedHost() && !isNutanixAHV()) {
			logger.debug("getProtectedHosts() - non-managed event");
			// Non-managed: the configured server is the only protected host
			String serverIP = getServerIP();
			if (serverIP != null) {
				hosts.add(serverIP);
			}
		} else {
			hosts.addAll(getManagedProtectedHosts(event));
		}
		logger.debug("getProtectedHosts() - hosts: {}", hosts);
		return hosts;
	}

	/**
	 * The outlet event is checked first, so outlet events resolve to the hosts of that outlet
	 * only. Other advanced-group events take the whole group, and all other events take the basic
	 * hostlist.
	 */
	private LinkedHashSet<String> getManagedProtectedHosts(Event event) {
		LinkedHashSet<String> hosts = new LinkedHashSet<String>();
		if (event instanceof AdvancedGroupOutletEvent) {
			hosts.addAll(getOutletGroupProtectedHosts(event));
		} else if (event instanceof AdvancedGroupEvent) {
			hosts.addAll(getAdvancedGroupProtectedHosts(event));
		} else {
			logger.debug("getManagedProtectedHosts() - managed non-advanced event");
			hosts.addAll(parseHostListParameterWithVsanTags("HostConfigSettings"));
		}
		return hosts;
	}

	private LinkedHashSet<String> getAdvancedGroupProtectedHosts(Event event) {
		LinkedHashSet<String> hosts = new LinkedHashSet<String>();
		logger.debug("getAdvancedGroupProtectedHosts() - managed AdvancedGroupEvent");
		UPSSetup upsSetup = advancedSetupHelper.readUPSSetupFromConfig(
				((AdvancedGroupEvent) event).getGroup());
		if (upsSetup != null) {
			hosts.addAll(upsSetup.getHosts());
			// With virtual-host shutdown enabled, the event also covers the hosts of every other
			// UPS group.
			if (upsSetup.isVirtualHostsShutdownEnabled()) {
				for (UPSSetup otherUpsSetup : advancedSetupHelper.readUPSSetupsFromConfig()) {
					if (otherUpsSetup.getGroup() != upsSetup.getGroup()) {
						hosts.addAll(otherUpsSetup.getHosts()); 	
					}
				}
			}
		}
		return hosts;
	}

	private LinkedHashSet<String> getOutletGroupProtectedHosts(Event event) {
		LinkedHashSet<String> hosts = new LinkedHashSet<String>();
		AdvancedGroupOutletEvent outletEvent = (AdvancedGroupOutletEvent) event;
		logger.debug("getManagedProtectedHosts() - managed AdvancedGroupOutletEvent");
		UPSSetup upsSetup = advancedSetupHelper.readUPSSetupFromConfig(outletEvent.getGroup());
		if (upsSetup != null) {
			hosts.addAll(upsSetup.getHosts(outletEvent.getOutletNumber()));
		}
		return hosts;
	}

	/**
	 * Get the hosts that are affected by or were the reason for the event.
	 * 
	 * @param event the event to search under
	 * @return a set of hosts. VSAN tags will be passed in these hosts.
	 */
	public LinkedHashSet<String> getProtectedVirtualHostsWithVsanTags(Event event) {
		return getProtectedHosts(event);
	}

	/**
	 * Get the hosts that are affected by or were the reason for the event.
	 * 
	 * @param event the event to search under
	 * @return a set of hosts. VSAN tags are stripped off if they are present.
	 */
	public Set<String> getProtectedVirtualHosts(Event event) {
		return vsanUtils.removeVsanTagsFromSet(getProtectedHosts(event), isESXi());
	}
	
	/**
	 * Checks whether a host is marked critical for an ongoing shutdown.
	 * 
	 * @param shutdownState the current shutdown state
	 * @param host to check
	 * @return whether the host is marked critical
	 */
	public boolean isCriticalHost(ShutdownState shutdownState, String host) {
		logger.debug("isCriticalHost() - start");
		// Reads the count without the lock so the common no-timer case avoids contention. The list
		// itself is walked only while holding the lock.
		if(shutdownState.getCriticalShutdownTimersCount() != 0 ){
			logger.debug("check for critical timers on the host");
			logger.debug("isCriticalHost() - seek Lock");
			// Holding the lock stops the timer list from changing while it is walked.
			synchronized (shutdownState.getCriticalShutdownTimersLock()) {
				logger.debug("isCriticalHost() - got Lock");
				for(ShutdownTimer timer : shutdownState.getCriticalShutdownTimersList()) {
					// A host counts as critical if any critical timer's trigger event protects it,
					// with VSAN tags stripped before the comparison.
					Set<String> protectedHostsSet = getProtectedVirtualHosts(timer.getTriggerEvent());
					if(protectedHostsSet != null && protectedHostsSet.contains(host)){
						logger.debug("isCriticalHost() - host critical because of:" + timer.getTriggerEvent());
						return true;
					}
				}
			}
			logger.debug("isCriticalHost() - free Lock");	
		}
		logger.debug("isCriticalHost() - host not critical ");
		return false;
	}
	
	/**
	 * Run through the hosts list and check that they are allowed to start up. If a host is critical,
	 * then we do not clear it. 
	 * Where a host is (or hosts are) cleared for startup, a Normal alarm is raised.
	 * 
	 * @param shutdownState the state that the shutdown is in
	 * @param hostsToBeCleared the hosts to be cleared for startup
	 */
	public void clearCriticalHosts(ShutdownState shutdownState, Set<String> hostsToBeCleared) {
		logger.debug("clearCriticalHosts() - start, hosts: {}", hostsToBeCleared);
		if (isManagedHost() || isNutanixAHV()) {
			// Critical hosts stay locked. The vCenter alarm below is still raised for the whole
			// cleared set.
			LinkedHashSet<String> normalEventHostList = shutdownState.getClearedHostSet(hostsToBeCleared);
					
			for (String host : normalEventHostList) {
				if (!isCriticalHost(shutdownState, host)) {
					this.virtualisationStatusStore.unlockHostForShutdown(host);
				} else {
					logger.debug("clearCriticalHosts() - not clearing critical host: {}", host);
				}
			}
			
			if (isESXi()) {
				hostSystemUtils.triggerNormalVCenterAlarmEvent(normalEventHostList);
				
				// if Fault Tolerance is enabled, check whether the group lock can be removed
				if (isManagedHost() && this.advancedSetupHelper.isAdvancedShutdownMode()) {
					if (this.isVsanFTTEnabled()) {
						new VsanFaultToleranceThreshold(shutdownState, ServiceManager.getInstance()).checkGroupLockRemoval();
					}				
				}
			}
		}
		logger.debug("clearCriticalHosts() - end");
	}
	
	/**
	 * Get whether vSAN fault tolerance is enabled.
	 * 
	 * @return true, if Fault tolerance is enabled
	 */
	public boolean isVsanFTTEnabled() {
		boolean vsanFTTEnabled = false;
		try {
			if (config.containsKey("HostConfigSettings", "enable_vsan_ftt")) {
				logger.debug("isVsanFTTEnabled() - found key: {}", "enable_vsan_ftt");
				// Any unreadable value other than a missing element propagates to the caller.
				vsanFTTEnabled = config.getBoolean("HostConfigSettings", "enable_vsan_ftt", vsanFTTEnabled);
			}
		} catch (NoSuchElementException ne) {
			logger.error("isVsanFTTEnabled() - NoSuchElementException: ", ne);
		}
		logger.debug("isVsanFTTEnabled() - end, result: {}", vsanFTTEnabled);
		return vsanFTTEnabled;
	}
	
	/**
	 * Get the Fault Tolerance Threshold Level for vSAN
	 * @return the Threshold, default 0
	 */
	public int getVsanFTTLevel() {
		int faultToleranceLevel = 0;
		try {
			if (config.containsKey("HostConfigSettings", "vsan_ftt_level")) {
				logger.debug("getVsanFTTLevel() - found key: {}", "vsan_ftt_level");
				faultToleranceLevel = config.getInt("HostConfigSettings", "vsan_ftt_level", faultToleranceLevel);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getVsanFTTLevel() - NoSuchElementException: ", ne);
		}
		logger.debug("getVsanFTTLevel() - end, result: {}", faultToleranceLevel);
		return faultToleranceLevel;
	}

	/**
	 * get the configured hosts whether in basic or advanced mode and return in a vSAN removed state ready to be checked
	 * @return : return a list of configured hosts do not contain vsan tags
	 */
	public LinkedHashSet<String> getConfiguredHosts() {
		return getConfiguredHosts(null);
	}

	/**
	 * get the configured hosts whether in basic or advanced mode and return in a vSAN removed state ready to be checked
	 *
	 * @param upsIndex: if the user asks for the hostlist for a specific group, indicate it through upsIndex
	 * @return : return a list of configured hosts do not contain vsan tags
	 */
	public LinkedHashSet<String> getConfiguredHosts(Integer upsIndex) {
		logger.debug("getConfiguredHosts() - start: {}", upsIndex);
		LinkedHashSet<String> hostList = new LinkedHashSet<String>();
		// In advanced mode hosts are gathered from each UPS group. The set removes duplicates
		// shared by groups and keeps first-seen order.
		if (advancedSetupHelper.isAdvancedShutdownMode()) {
			List<UPSSetup> upsSetups = null;
			if (upsIndex == null) {
				upsSetups = advancedSetupHelper.readUPSSetupsFromConfig();
			} else {
				// A single requested group is wrapped in a list so both paths share the loop
				// below.
				upsSetups = new ArrayList<>();
				upsSetups.add(advancedSetupHelper.readUPSSetupFromConfig(upsIndex));
			}
			for (UPSSetup upsSetup : upsSetups) {
				hostList.addAll(vsanUtils.removeVsanTagsFromSet(upsSetup.getHosts(), isESXi()));
			}
		} else {
			hostList.addAll(parseHostListParameter("HostConfigSettings"));
		}
		logger.debug("getConfiguredHosts() - end: {}", hostList);
		return hostList;
	}

	/**
	 * Gets the list of hosts from HostConfigSettings.hostlist if in BASIC mode. 
	 * 
	 * The list of mapped hosts is returned if in Advanced mode.
	 * 
	 * @return the configured hosts from the INI.
	 */
	public List<String> getMappedHostsList() {
		List<String> hostList = new ArrayList<String>();
		// In advanced mode only the mapped host names, the map keys, are returned. A null map
		// gives an empty list.
		if (advancedSetupHelper.isAdvancedShutdownMode()) {
			Map<String, MappedHost>	mappedHosts = advancedSetupHelper.readMappedHostsFromConfig();
			if (mappedHosts != null) {
				for (String host : mappedHosts.keySet()) {
					hostList.add(host);
				}		
			}
		} else {
			hostList = parseHostListParameter("HostConfigSettings");
		}
		return hostList;
	}

	/**
	 * Is there a critical event active on one of the hosts configured.
	 * 
	 * @return true if there is a critical event active
	 */
	public boolean hasClusterActiveCriticalEvent(ShutdownState shutdownState) {
		logger.debug("hasClusterActiveCriticalEvent() - start");
		// True as soon as any mapped or basic-list host has an active critical event.
		Optional<String> hasCriticalHost = getMappedHostsList()
				.stream()
				.filter(host -> shutdownState.checkIfCriticalEventActive(host))
				.findFirst();

		if (hasCriticalHost.isPresent()) {
			logger.debug("hasClusterActiveCriticalEvent() - critical event active for host: {}", hasCriticalHost.get());
			return true;
		}
		return false;
	}
	
	/**
	 * Is the cluster locked for shutdown.
	 * 
	 * @return true if one of the cluster hosts are locked
	 */
	public boolean isClusterLocked() {
		logger.debug("isClusterLocked() - start");
		// A single locked host marks the whole cluster as locked.
		Optional<String> clusterLocked = getMappedHostsList()
				.stream()
				.filter(host -> virtualisationStatusStore.isHostLockedForShutdown(host))
				.findFirst();
		if (clusterLocked.isPresent()) {
			logger.debug("isClusterLocked() - host: {} locked for shutdown", clusterLocked.get());
			return true;
		}
		return false;
	}
	
	/**
	 * Is the hyperconverged CVM host unhealthy for starting.
	 * 
	 * @return true if the one of hosts CVM host are in an unhealthy state
	 * 			and therefore shouldn't start up
	 */
	public boolean isCvmHostUnhealthy(List<String> hosts) {
		logger.debug("isCvmHostUnhealthy() - start");
		Optional<String> unhealthy = hosts
				.stream()
				.filter(host -> {
					String cvmName = virtualisationStatusStore.getCvmName(host);
					// Hosts without a controller VM are ignored, so a list without CVMs reports
					// healthy.
					if (cvmName == null) {
						logger.debug("isCvmHostUnhealthy() - host {} has no Controller VM to power on, skipping", host);
						return false;
					}
					HostSystem hostSystem = hostSystemUtils.getHostSystem(host);
					if (!hostSystemUtils.isHostHealthy(hostSystem, host, true)) {
						logger.debug("isCvmHostUnhealthy() - host {} is not healthy, cannot start Controller VM", host);
						return true;
					}
					return false;
				})
				.findAny();

		if (unhealthy.isPresent()) {
			logger.debug("isCvmHostUnhealthy() - host: {} not healthy", unhealthy.get());
			return true;
		}

		logger.debug("isCvmHostUnhealthy() - end, all hosts either healthy or not relevant for Controller VM startup");
		return false;
	}

	public boolean isCvmStartupEnabled(int upsIndex) {
		return (advancedSetupHelper.isAdvancedShutdownMode() ?
				getBooleanAdvanced(upsIndex, "cvm_startup_enable") :
				getBooleanGlobal("cvm_startup_enable"));
	}

	/**
	 * Get whether start up is to be delayed until all hosts are online.
	 * 
	 * @return true if start up waits for all hosts to be online
	 */
	public boolean isStartupWaitsForAllHostsOnlineEnabled() {
		boolean startupWaitsForAllHosts = false;
		try {
			if (config.containsKey("HostConfigSettings", "startup_waits_for_all_hosts_online")) {
				logger.debug("isStartupWaitsForAllHostsOnlineEnabled() - found key: {}", "startup_waits_for_all_hosts_online");
				startupWaitsForAllHosts = config.getBoolean("HostConfigSettings", "startup_waits_for_all_hosts_online", 
						startupWaitsForAllHosts);
			}
		} catch (NoSuchElementException ne) {
			logger.error("isStartupWaitsForAllHostsOnlineEnabled() - NoSuchElementException: ", ne);
		}
		logger.debug("isStartupWaitsForAllHostsOnlineEnabled() - end, result: {}", startupWaitsForAllHosts);
		return startupWaitsForAllHosts;
	}

	/**
	 * Resolves the address and returns its textual form with IPv6 zero runs compressed. Throws
	 * UnknownHostException if the name cannot be resolved.
	 */
	public String getCompressedAddress(String address) throws UnknownHostException {
		InetAddress addr = InetAddress.getByName(address);
		String hostAddress = addr.getHostAddress();
		// Convert the string into a compressed string using a regex
		return hostAddress.replaceFirst("(^|:)(0+(:|$)){2,8}", "::");
	}

	public String getServerProtocol() {

		String protocol = DEFAULT_PROTOCOL;

		// Only "http" and "https" are accepted, with "https" as the fallback.
		StringSetValidator validator = new StringSetValidator(DEFAULT_PROTOCOL);
		validator.add("http");
		validator.add(DEFAULT_PROTOCOL);

		if (config.containsKey("HostDetails", "Server_Protocol")) {
			try {
				protocol = config.getString("HostDetails", "Server_Protocol", validator);
			} catch (IllegalArgumentException e) {
				logger.error(e);
				protocol = DEFAULT_PROTOCOL;
			} catch (ConversionException ex) {
				logger.error(ex);
				protocol = DEFAULT_PROTOCOL;
			}
		}
		return protocol;
	}

	public String getUPSConfigMode() {
		String mode = null;
		if (config.containsKey("NetworkManagementCard", "mode")) {
			mode = config.getString("NetworkManagementCard", "mode", mode);
		}
		return mode;
	}

	/**
	 * Get whether the user wants to apply the global ESXi credentials to all protected ESXi servers.
	 * @return true if the global ESXi credentials will be used for all protected ESXi servers
	 */
	public boolean getApplyGlobal() {
		// Defaults to true, so global ESXi credentials apply unless explicitly turned off.
		boolean applyGlobal = true;
		try {
			if (config.containsKey("HostConfigSettings", "apply_vm_settings_to_all_nmcs")) {
				logger.debug("getApplyGlobal() - found key");
				applyGlobal = config.getBoolean("HostConfigSettings", "apply_vm_settings_to_all_nmcs", applyGlobal);

			}
		} catch (NoSuchElementException ne) {
			logger.error(ne);
		}
		logger.debug("getApplyGlobal() - end, result: {}", applyGlobal);
		return applyGlobal;
	}

	public boolean getBooleanGlobal(String key) {
		boolean booleanValue = false;
		try {
			if (config.containsKey("HostConfigSettings", key)) {
				logger.debug("getBooleanGlobal() - found key: {}", key);
				booleanValue = config.getBoolean("HostConfigSettings", key, booleanValue);
			}
		} catch (NoSuchElementException ne) {
			logger.error(ne);
		}
		logger.debug("getBooleanGlobal() - end, key: {}, result: {}", key, booleanValue);
		return booleanValue;
	}

	public boolean getBooleanAdvanced(int upsIndex, String key) {
		boolean booleanValue = false;
		try {
			// The per-group section advanced_ups_setup_<n> overrides HostConfigSettings. When
			// neither has the key the result is false.
			if (config.containsKey("advanced_ups_setup_" + upsIndex, key)) {
				logger.debug("getBooleanAdvanced() - found advanced: {} key: {}", upsIndex, key);
				booleanValue = config.getBoolean("advanced_ups_setup_" + upsIndex, key, booleanValue);
			} else if (config.containsKey("HostConfigSettings", key)) {
				logger.debug("getBooleanAdvanced() - found key: {}", key);
				booleanValue = config.getBoolean("HostConfigSettings", key, booleanValue);
			}
		} catch (NoSuchElementException ne) {
			logger.error(ne);
		}
		logger.debug("getBooleanAdvanced() - end, key: {}, result: {}", key, booleanValue);
		return booleanValue;
	}

	public int getDurationGlobal(String key) {
		int duration = 0;
		try {
			if (config.containsKey("HostConfigSettings", key)) {
				logger.debug("getDurationGlobal() - found key: {}", key);
				duration = config.getInt("HostConfigSettings", key, duration);
			}
		} catch (NoSuchElementException ne) {
			logger.error(ne);
		}
		logger.debug("getDurationGlobal() - end, key: {}, result: {}", key, duration);
		return duration;
	}

	public int getDurationAdvanced(int upsIndex, String key) {
		int duration = 0;
		try {
			// Same lookup order as getBooleanAdvanced: the group value, then the global value,
			// then 0.
			if (config.containsKey("advanced_ups_setup_" + upsIndex, key)) {
				logger.debug("getDurationAdvanced() - found advanced: {} key: {}", upsIndex, key);
				duration = config.getInt("advanced_ups_setup_" + upsIndex, key, duration);
			} else if (config.containsKey("HostConfigSettings", key)) {
				logger.debug("getDurationAdvanced() - found key: {}", key);
				duration = config.getInt("HostConfigSettings", key, duration);
			}
		} catch (NoSuchElementException ne) {
			logger.error(ne);
		}
		logger.debug("getDurationAdvanced() - end, key: {}, result: {}", key, duration);
		return duration;
	}

	/**
	 * Gets the hyperconverged support value that was saved in the session when the host mode was selected on the web interface.
	 * @param httpSession the session containing the value
	 * @return the hyperconverged support value
	 */
	public HyperconvergedSupport getHyperconvergedSupportValueFromSession(HttpSession httpSession) {
		VMWareDetails vmwareDetails = (VMWareDetails) httpSession.getAttribute(VMWARE_DETAILS);
		HyperconvergedSupport hyperconvergedSupport = HyperconvergedSupport.NONE;
		if (vmwareDetails != null) {
			logger.debug("getHyperconvergedSupportValueFromSession() - details != null");
			hyperconvergedSupport = vmwareDetails.getHyperconvergedSupport();
		}
		logger.debug("getHyperconvergedSupportValueFromSession() - end, result: {}", hyperconvergedSupport);
		return hyperconvergedSupport;
	}

	/**
	 * Set hyperconverged support to the service's config.
	 * @param hyperconvergedSupport to be set
	 */
	public void setHyperconvergedSupport(HyperconvergedSupport hyperconvergedSupport) {
		config.setProperty("HostDetails", "hyperconverged_support", hyperconvergedSupport.getIniSetting());
	}

	public String getNetworkConfig() {
		String networkConfig = null;
		// Reads the global configuration manager rather than the injected config.
		if (ServiceManager.getInstance().getConfigurationManager().containsKey("Networking", "NetworkConfig")) {
			networkConfig = ServiceManager.getInstance().getConfigurationManager().getString("Networking", 
					"NetworkConfig", networkConfig);	
		}
		return networkConfig;
	}
	
	public void setManagedHost(boolean useManagedHost) {
		logger.debug("setManagedHost() - {}", useManagedHost);
		if (useManagedHost) {
			config.setProperty("HostDetails", "ConfigurationMode", "Managed");
		} else {
			config.setProperty("HostDetails", "ConfigurationMode", "Unmanaged");
		}
	}

	public void removeServerIP() {
		config.clearProperty("HostDetails", "Server");
	}

	/**
	 * Compare all the available names for the host to the the str passed in (usually configuration name).
	 * 
	 * @param hostnameList the host names to compare against
	 * @param str the name to compare to the host names
	 * @return true if the host is in the current configuration
	 */
	public boolean isHostInCurrentSetup(LinkedHashSet<String> hostnameList, String str) {
		boolean isHostInCurrentSetup = false;
		
		if (hostnameList != null && hostnameList.size() > 0) {
			for (String hostAlias : hostnameList) {
				// Each alias costs a reverse lookup and a DNS lookup, so long lists can be slow
				// when DNS is unreachable.
				String hostName = getFQDNFromIP(hostAlias);            
				// the alias may be a host name or an IP address, so compare against both the FQDN and the IP
				String ipAddress = getIPFromHostName(hostAlias);
	
				logger.debug("isHostInCurrentSetup() - checking host: {}, config: {}, IP: {}, FQDN: {}", str, hostAlias, ipAddress, hostName);
				// A match on the alias itself, its FQDN or its resolved IP counts, all compared
				// ignoring case. str must not be null.
				if (hostAlias!= null && (hostAlias.equalsIgnoreCase(str) || str.equalsIgnoreCase(hostName) || str.equalsIgnoreCase(ipAddress))) {
					logger.debug("isHostInCurrentSetup() - host found in current setup");
					isHostInCurrentSetup = true;
					break;
				}	
			}
		}
		return isHostInCurrentSetup;
	}
	
	/**
	 * Tries to resolve a host IP address from a hostname
	 * @param hostName for which the IP address is resolved
	 * @return the host IP address if it is resolvable, otherwise the host name is returned
	 */
	public String getIPFromHostName(String hostName) {
		try {			
			InetAddress	address = InetAddress.getByName(hostName);
			return address.getHostAddress();
		} catch (UnknownHostException e) {
			logger.error(e);
		}
		return hostName;
	}

	/**
	 * Check if a hostname is resolvable to an IP address
	 * @param hostName for which the IP address is resolved
	 * @return true if the hostname is resolvable otherwise false
	 */
	public boolean isHostnameResolvable(String hostName) {
		try {
			InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
			return false;
		}
		return true;
	}

	/**
	 * Tries to resolve a host name from an IP address. If the IP is not resolvable
	 * the method returns the IP address back unchanged.
	 * @param hostNameOrIP Either a DNS name or IP address for the host is required. If this 
	 * 	parameter is not a valid IP address then the unchanged hostName is returned.
	 * @return the resolved host name if possible, otherwise the unchanged hostName string.
	 */
	public String getFQDNFromIP(String hostNameOrIP) {
		String fqdn = hostNameOrIP;
		// Only valid IP addresses are looked up. Names, and IPs with no table entry, come back
		// unchanged.
		boolean isHostNameAnIP = IPUtils.isValidIPAddress(hostNameOrIP); 
		if(isHostNameAnIP) {
			String tmpFqdn = HostNameLookUpTable.getInstance().lookUp(hostNameOrIP);
			if(tmpFqdn != null) 
				fqdn = tmpFqdn; 
		}
		return fqdn;
	}

	/**
	 * Remove the hosts provided from the hostlist (handling vSAN tags as well)
	 * 
	 * @param removedHosts the hosts to be removed
	 */
	public void removeHostsFromConfig(List<String> removedHosts) {
		if (!config.containsKey("HostConfigSettings", "hostlist")) {
			return;
		}
		// get hosts from the configuration
		String hosts = config.getString("HostConfigSettings", "hostlist");
		if (StringUtils.isBlank(hosts)) {
			return;
		}
		
		StringTokenizer st = new StringTokenizer(hosts,"|");
		StringBuilder builder = new StringBuilder();
		while (st.hasMoreTokens()){
			String temp = st.nextToken();
			String host = temp;
			// only interested in the hostname if it has vsan tags
			if (VsanUtils.isHostnameWithVsanTags(temp)) {
				host = VsanUtils.removeVsanTagsFromHostname(host);
			}
			// If the host was already removed, don't add it to the config.
			if (removedHosts != null && !removedHosts.contains(host)) {
				builder.append(temp).append("|");
			} 
		}
						
		// remove trailing |
		String hostconfig = "";
		// Drops the trailing '|'. For example, "a|b|" becomes "a|b". If every host was removed,
		// the hostlist is written as an empty string.
		if((builder.length()>0) && (builder.lastIndexOf("|") != -1)) {
			hostconfig = builder.substring(0,builder.length() - 1);
		}
		config.setProperty("HostConfigSettings", "hostlist", (hostconfig));
	}

	/**
	 * Post an event to tell users that one or more hosts were removed from the
	 * shutdown configuration. 
	 * 
	 * @param removedHosts the hosts that were removed from the configuration
	 */
	public void postHostsRemovedEvent(List<String> removedHosts) {
		logger.debug("postHostsRemovedEvent() - start");
		Vector<Object> formatParams =  new Vector<Object>();
		// Each removed host becomes one format parameter of message 98. removedHosts must not be
		// null.
		for (String host : removedHosts) {
			formatParams.add(host);
		}
		try {
			String msg = new VirtualizationFeaturesFormatter(
					Integer.valueOf(98),
					formatParams).format(null);
				
			ServiceManager.getInstance().getApplicationErrorHandler().put(msg);
		} catch (FormatterException | UnsupportedLocaleException e) {
			logger.error(e);
		}			
		logger.debug("postHostsRemovedEvent() - end");
	}
	
	/**
	 * Is skipping a host going into maintenance mode enabled?
	 * 
	 * @return true if PCNS is not to put any hosts into maintenence mode
	 */
	public boolean isSkipMaintenanceModeEnabled() {
		boolean enableSkipMaintenanceMode = false;
		try {
			if (config.containsKey("HostConfigSettings", "Skip_Maintenance_Mode")) {
				logger.debug("isSkipMaintenanceModeEnabled() - found key: {}", "Skip_Maintenance_Mode");
				enableSkipMaintenanceMode = config.getBoolean("HostConfigSettings", "Skip_Maintenance_Mode", enableSkipMaintenanceMode);
			}
		} catch (NoSuchElementException ne) {
			logger.error("isSkipMaintenanceModeEnabled() - NoSuchElementException: ", ne);
		}
		logger.debug("isSkipMaintenanceModeEnabled() - end, result: {}", enableSkipMaintenanceMode);
		return enableSkipMaintenanceMode;
	}
	
	/**
	 * Is PCNS is to check if the vCenter can report the virtual machine's address.
	 * 
	 * @return true if the vCenter IP address is to be checked before shutdown
	 */
	public boolean isCheckVcsaIpAddressEnabled() {
		// Defaults to true, so the check runs unless disabled.
		boolean checkVcsaIpAddress = true;
		try {
			if (config.containsKey("HostConfigSettings", "check_vcsa_ip_address")) {
				logger.debug("isCheckVcsaIpAddressEnabled() - found key: {}", "check_vcsa_ip_address");
				checkVcsaIpAddress = config.getBoolean("HostConfigSettings", "check_vcsa_ip_address", checkVcsaIpAddress);
			}
		} catch (NoSuchElementException ne) {
			logger.error("isCheckVcsaIpAddressEnabled() - NoSuchElementException: ", ne);
		}
		logger.debug("isCheckVcsaIpAddressEnabled() - end, result: {}", checkVcsaIpAddress);
		return checkVcsaIpAddress;
	}
	
	/**
	 * Get the amount of time to wait before entering maintenance mode.
	 * 
	 * @return the amount of time to wait before entering maintenance mode
	 */
	public int getMaintenanceModeTimeoutDuration() {
		int timeout = 0;
		try {
			if (config.containsKey("HostDetails", "Maintenance_Mode_Duration")) {
				logger.debug("getMaintenanceModeTimeoutDuration() - found key: {}", "Maintenance_Mode_Duration");
				timeout = config.getInt("HostDetails", "Maintenance_Mode_Duration", timeout);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getMaintenanceModeTimeoutDuration() - NoSuchElementException: ", ne);
		}
		logger.debug("getMaintenanceModeTimeoutDuration() - end, result: {}", timeout);
		return timeout;
	}
	
	public boolean isDelayMaintenanceModeEnabled() {
		boolean enableDelayMaintenanceMode = false;
		try {
			if (config.containsKey("HostConfigSettings", "delay_maintenance_mode")) {
				logger.debug("isDelayMaintenanceModeEnabled() - found key: {}", "delay_maintenance_mode");
				enableDelayMaintenanceMode = config.getBoolean("HostConfigSettings", "delay_maintenance_mode", enableDelayMaintenanceMode);
			}
		} catch (NoSuchElementException ne) {
			logger.error("isDelayMaintenanceModeEnabled() - NoSuchElementException: ", ne);
		}
		logger.debug("isDelayMaintenanceModeEnabled() - end, result: {}", enableDelayMaintenanceMode);
		return enableDelayMaintenanceMode;
	}
	
	public int getVsanSyncDuration() {
		int timeout = 0;
		try {
			if (config.containsKey("HostConfigSettings", "vsan_sync_timeout")) {
				logger.debug("getVsanSyncDuration() - found key: {}", "vsan_sync_timeout");
				timeout = config.getInt("HostConfigSettings", "vsan_sync_timeout", timeout);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getVsanSyncDuration() - NoSuchElementException: ", ne);
		}
		logger.debug("getVsanSyncDuration() - end, result: {}", timeout);
		return timeout;
	}

	public int getVsanSyncRetryLimit() {
		int timeout = 0;
		try {
			if (config.containsKey("HostConfigSettings", "vsan_sync_retry_limit")) {
				logger.debug("getVsanSyncRetryLimit() - found key: {}", "vsan_sync_retry_limit");
				timeout = config.getInt("HostConfigSettings", "vsan_sync_retry_limit", timeout);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getVsanSyncRetryLimit() - NoSuchElementException: ", ne);
		}
		logger.debug("getVsanSyncRetryLimit() - end, result: {}", timeout);
		return timeout;
	}

	public void setDefaultVsanSyncRetryLimit() {
		int defaultRetryLimit = 10;
		// Writes the default only when the key is absent, so a user value is kept.
		if (!config.containsKey("HostConfigSettings", "vsan_sync_retry_limit")) {
			logger.debug("setDefaultVsanSyncRetryLimit() - setting default {}: {}", "vsan_sync_retry_limit", defaultRetryLimit);
			config.setProperty("HostConfigSettings", "vsan_sync_retry_limit", defaultRetryLimit);	
		}
	}
	
	public int getWitnessVmStartupDuration() {
		int duration = 60;
		try {
			if (config.containsKey("HostConfigSettings", "witness_vm_startup_duration")) {
				logger.debug("getWitnessVmStartupDuration() - found key: {}", "witness_vm_startup_duration");
				duration = config.getInt("HostConfigSettings", "witness_vm_startup_duration", duration);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getWitnessVmStartupDuration() - NoSuchElementException: ", ne);
		}
		logger.debug("getWitnessVmStartupDuration() - end, result: {}", duration);
		return duration;
	}

	public void setDefaultWitnessVmStartupDuration() {
		int defaultWitnessVmStartupDuration = 60;
		// Keeps any existing value. The default of 60 matches the getter fallback.
		if (!config.containsKey("HostConfigSettings", "witness_vm_startup_duration")) {
			logger.debug("setWitnessVmStartupDuration() - setting default {}: {}", "witness_vm_startup_duration", defaultWitnessVmStartupDuration);
			config.setProperty("HostConfigSettings", "witness_vm_startup_duration", defaultWitnessVmStartupDuration);
		}
	}

	public int getApiTaskWaitTimeout() {
		int timeout = 30;
		try {
			if (config.containsKey("HostConfigSettings", "api_task_wait_timeout")) {
				logger.debug("getApiTaskWaitTimeout() - found key: {}", "api_task_wait_timeout");
				timeout = config.getInt("HostConfigSettings", "api_task_wait_timeout", timeout);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getApiTaskWaitTimeout() - NoSuchElementException: ", ne);
		}
		logger.debug("getApiTaskWaitTimeout() - end, result: {}", timeout);
		return timeout;
	}

	public int getHostRescanAllHbaDuration() {
		int duration = 0;
		try {
			if (config.containsKey("HostConfigSettings", "vm_startup_rescan_hba_duration")) {
				logger.debug("getHostRescanAllHbaDuration() - found key: {}", "vm_startup_rescan_hba_duration");
				duration = config.getInt("HostConfigSettings", "vm_startup_rescan_hba_duration", duration);
				
			}
		} catch (NoSuchElementException ne) {
			logger.error("getHostRescanAllHbaDuration() - NoSuchElementException: ", ne);
		}
		logger.debug("getHostRescanAllHbaDuration() - end, result: {}", duration);
		return duration;
	}

	public void setDefaultHostRescanAllHbaDuration() {
		int defaultHostRescanAllHbaDuration = 15;
		// Writes 15 only when absent. The getter itself still falls back to 0.
		if (!config.containsKey("HostConfigSettings", "vm_startup_rescan_hba_duration")) {
			logger.debug("setDefaultHostRescanAllHbaDuration() - setting default {}: {}", "vm_startup_rescan_hba_duration", defaultHostRescanAllHbaDuration);
			config.setProperty("HostConfigSettings", "vm_startup_rescan_hba_duration", defaultHostRescanAllHbaDuration);
		}
	}

	public int getDelayMaintenanceModeTimeout() {
		int timeout = 0;
		try {
			if (config.containsKey("HostConfigSettings", "delay_maintenance_mode_timeout")) {
				logger.debug("getDelayMaintenanceModeTimeout() - found key: {}", "delay_maintenance_mode_timeout");
				timeout = config.getInt("HostConfigSettings", "delay_maintenance_mode_timeout", timeout);
				
			}
		} catch (NoSuchElementException ne) {
			logger.error("getDelayMaintenanceModeTimeout() - NoSuchElementException: ", ne);
		}
		logger.debug("getDelayMaintenanceModeTimeout() - end, result: {}", timeout);
		return timeout;
	}

	/**
	 * Record that vCLS was detected on this cluster.
	 */
	public void setVCLSDetectedInCluster() {
		config.setProperty("HostConfigSettings", "vcls_detected_on_cluster", true);
	}

	/**
	 * Record that vCLS was not detected on this cluster.
	 */
	public void clearVCLSDetectedInCluster() {
		config.clearProperty("HostConfigSettings", "vcls_detected_on_cluster");
	}

	/**
	 * Return whether vCLS detection has occurred.
	 * 
	 * @return true if vCLS has been deteced on the environment.
	 */
	public boolean hasVCLSBeenDetectedOnCluster() {
		boolean vCLSDetectedOnCluster = false;
		try {
			if (config.containsKey("HostConfigSettings", "vcls_detected_on_cluster")) {
				logger.debug("hasVCLSBeenDetectedOnCluster() - found key: {}", "vcls_detected_on_cluster");
				vCLSDetectedOnCluster = config.getBoolean("HostConfigSettings", "vcls_detected_on_cluster");
			}
		} catch (NoSuchElementException ne) {
			logger.error("hasVCLSBeenDetectedOnCluster() - ", ne);
		}
		logger.debug("hasVCLSBeenDetectedOnCluster() - end, result: {}", vCLSDetectedOnCluster);
		return vCLSDetectedOnCluster;
	}

	/**
	 * Get the duration to wait after vCenter start up before disabling vCLS VM(s).
	 * 
	 * @return the duration to wait before disabling vCLS Vm(s).
	 */
	public int getDisableVClsDelay() {
		IntRangeSetValidator validator = new IntRangeSetValidator(180);
		validator.add(0, VMSettings.MAX_DISABLE_VCLS_DURATION);
		int delay = 0;
		try {
			if (config.containsKey("HostConfigSettings", "disable_vCLS_duration")) {
				logger.debug("getEnableRetreatModeDelay() - found key: {}", "disable_vCLS_duration");
				// The validator supplies 180 for invalid values, but a missing key still returns
				// 0.
				delay = config.getInt("HostConfigSettings", "disable_vCLS_duration", validator);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getEnableRetreatModeDelay() - NoSuchElementException: ", ne);
		}
		logger.debug("getEnableRetreatModeDelay() - end, result: {}", delay);
		return delay;
	}

	/**
	 * Get the duration to wait after the environment is to power on vCLS VM(s).
	 * 
	 * @return the duration to wait after powering on vCLS VM(s)
	 */
	public int getEnableVClsDelay() {
		IntRangeSetValidator validator = new IntRangeSetValidator(180);
		validator.add(0, VMSettings.MAX_ENABLE_VCLS_DURATION);
		int delay = 0;
		try {
			if (config.containsKey("HostConfigSettings", "enable_vCLS_duration")) {
				logger.debug("getEnableVClsDelay() - found key: {}", "enable_vCLS_duration");
				// As with the disable delay, a missing key returns 0, not the validator fallback
				// of 180.
				delay = config.getInt("HostConfigSettings", "enable_vCLS_duration", validator);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getEnableVClsDelay() - NoSuchElementException: ", ne);
		}
		logger.debug("getEnableVClsDelay() - end, result: {}", delay);
		return delay;
	}

	/**
	 * Get whether we are to disable all Vm protection for the environment.
	 * 
	 * @return true if disable HA is to occur.
	 */
	public boolean getDisableHAOnShutdown() {
		// Defaults to true. A present but unreadable key may still throw, because only
		// NoSuchElementException is caught.
		boolean disableHA = true;
		try {
			if (config.containsKey("HostConfigSettings", "disable_ha_on_shutdown")) {
				logger.debug("getDelayRetreatModeTimeout() - found key: {}", "disable_ha_on_shutdown");
				disableHA = config.getBoolean("HostConfigSettings", "disable_ha_on_shutdown");
			}
		} catch (NoSuchElementException ne) {
			logger.error("getDisableHAOnShutdown() - NoSuchElementException: ", ne);
		}
		return disableHA;
	}

	/**
	 * Get the delay to wait after disabling HA.
	 * 
	 * @return the delay to wait after HA is disabled
	 */
	public int getDisableHADelay() {
		IntRangeSetValidator validator = new IntRangeSetValidator(20);
		validator.add(0, VMSettings.MAX_DISABLE_HA_DELAY);
		int disableHADelay = 0;
		try {
			if (config.containsKey("HostConfigSettings", "disable_ha_delay")) {
				logger.debug("getDisableHADelay() - found key: {}", "disable_ha_delay");
				// An invalid value falls back to 20 through the validator. A missing key returns
				// 0.
				disableHADelay = config.getInt("HostConfigSettings", "disable_ha_delay", validator);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getDisableHADelay() - NoSuchElementException: ", ne);
		}
		logger.debug("getDisableHADelay() - end, result: {}", disableHADelay);
		return disableHADelay;
	}

	/**
	 * @return The delay to wait before re-enabling HA.
	 */
	public int getEnableHADelay() {
		IntRangeSetValidator validator = new IntRangeSetValidator(20);
		validator.add(0, VMSettings.MAX_ENABLE_HA_DELAY);
		int enableHADelay = 0;
		try {
			if (config.containsKey("HostConfigSettings", "enable_ha_delay")) {
				logger.debug("getEnableHADelay() - found key: {}", "enable_ha_delay");
				// An invalid value falls back to 20. A missing key returns 0.
				enableHADelay = config.getInt("HostConfigSettings", "enable_ha_delay", validator);
			}
		} catch (NoSuchElementException ne) {
			logger.error("getEnableHADelay() - NoSuchElementException: ", ne);
		}
		logger.debug("getEnableHADelay() - end, result: {}", enableHADelay);
		return enableHADelay;
	}

	public boolean isShutdownAllVsanVMsEnabled() {
		boolean shutdownVsanVms = false;
		try {
			if (config.containsKey("HostConfigSettings", "shutdown_all_vsan_vms")) {
				logger.debug("isShutdownAllVsanVMsEnabled() - found key: {}", "shutdown_all_vsan_vms");
				shutdownVsanVms = config.getBoolean("HostConfigSettings", "shutdown_all_vsan_vms", shutdownVsanVms);
			}
		} catch (NoSuchElementException ne) {
			logger.error("isShutdownVsanVMsEnabled() - NoSuchElementException: ", ne);
		}
		logger.debug("isShutdownVsanVMsEnabled() - end, result: {}", shutdownVsanVms);
		return shutdownVsanVms;
	}
	
	/**
	 * Whether we want to wait for vApps to shutdown naturally.
	 * 
	 * @param upsIndex, the UPS index of the group the vApps live in
	 * @return true if PCNS is to shutdown the vApps
	 */
	public boolean isForceVAppShutdownEnabled(int upsIndex) {
		boolean isForceVApp;
		if (advancedSetupHelper.isAdvancedShutdownMode()) {
			isForceVApp = this.getBooleanAdvanced(upsIndex, "force_VApp_shutdown");
		} else {
			isForceVApp = this.getBooleanGlobal("force_VApp_shutdown");
		}
		return isForceVApp;
	}

	/**
	 * Whether we want to migrate vms to another host before shutting down.
	 *
	 * @param upsIndex, the UPS index of the group the vms live in
	 * @return true if PCNS is to migrate vms to a custom host before shutting down
	 */
	public boolean isCustomTargetHostsEnabled(int upsIndex) {
		boolean isCustomTargetHosts;
		if (advancedSetupHelper.isAdvancedShutdownMode()) {
			isCustomTargetHosts = getBooleanAdvanced(upsIndex, "enable_custom_target_vm_migration");
		} else {
			isCustomTargetHosts = getBooleanGlobal("enable_custom_target_vm_migration");
		}
		return isCustomTargetHosts;
	}

	/** This gets the IP address of the local host.
	 * @return PCNS host IP address.
	 */
	public String getLocalHostIP() {
		// Returns "" rather than null when unset. The installed-on checks treat that as unknown
		// and return false.
		return config.getString("Networking", "localHostAddress", "");
	}

	public boolean isHostAvailable(String hostName, int port, long timeout, TimeUnit timeUnit) {
		boolean isHostAvailable = false;
		logger.debug("isHostAvailable() - checking if host: {} listens on port: {}, with timeout: {} ms", hostName, port, timeUnit.toMillis(timeout));
		try (Socket sock = new Socket()) {
			InetSocketAddress remoteAddr = new InetSocketAddress(hostName, port);
			// The timeout is converted to milliseconds and cast to int. The socket is always
			// closed by try-with-resources, and success only means the port accepted a TCP
			// connection.
			sock.connect(remoteAddr, (int) timeUnit.toMillis(timeout));
			isHostAvailable = true;
		} catch (UnknownHostException uhe) {
			logger.error("isHostAvailable() - unknown host: {} - error: {}", hostName, uhe);
		} catch (SocketTimeoutException ste) {
			logger.debug("isHostAvailable() - socket timeout for host: {}, port: {}", hostName, port);
		} catch (IOException ioEx) {
			logger.error("isHostAvailable() - cannot reach host: {} - error: {}", hostName, ioEx);
		}
		logger.debug("isHostAvailable() - Host: {}, Port: {}, Result: {}", hostName, port, isHostAvailable); 
		return isHostAvailable;
	}

	/**
	 * Get the CVM startup duration.
	 *
	 * @param advanced set to true for advanced setting, false for global
	 * @param upsIndex if advanced then specify the ups index
	 * @return the CVM startup duration
	 */
	public int getCvmStartupDuration(boolean advanced, int upsIndex) {
		return advanced ?
				getDurationAdvanced(upsIndex, "cvm_startup_duration") :
				getDurationGlobal("cvm_startup_duration");
	}

	/**
	 * Get the CVM shutdown duration.
	 *
	 * @param advanced set to true for advanced setting, false for global
	 * @param upsIndex if advanced then specify the ups index
	 * @return the CVM shutdown duration
	 */
	public int getCvmShutdownDuration(boolean advanced, int upsIndex) {
		return advanced ?
				getDurationAdvanced(upsIndex, "cvm_shutdown_duration") :
				getDurationGlobal("cvm_shutdown_duration");
	}

	/**
	 * Get the cluster shutdown duration.
	 *
	 * @param advanced set to true for advanced setting, false for global
	 * @param upsIndex if advanced then specify the ups index
	 * @return the cluster shutdown duration
	 */
	public int getClusterShutdownDuration(boolean advanced, int upsIndex) {
		return advanced ?
				getDurationAdvanced(upsIndex, "cluster_shutdown_duration") :
				getDurationGlobal("cluster_shutdown_duration");
	}

	/**
	 * Get the cluster startup duration.
	 *
	 * @param advanced set to true for advanced setting, false for global
	 * @param upsIndex if advanced then specify the ups index
	 * @return the cluster startup duration
	 */
	public int getClusterStartupDuration(boolean advanced, int upsIndex) {
		return advanced ?
				getDurationAdvanced(upsIndex, "cluster_startup_duration") :
				getDurationGlobal("cluster_startup_duration");
	}

	/**
	 * Save Cluster UUID to configuration file
	 *
	 * @param section     name of section to save uuid to
	 * @param clusterUuid The Cluster UUID to set
	 */
	public void saveClusterUuidToConfig(String section, String clusterUuid) {
		logger.debug("saveClusterUuidToConfig() - start");
		if (StringUtils.isBlank(clusterUuid)) {
			logger.debug("saveClusterUuidToConfig() - no cluster uuid provided");
		} else if (!StringUtils.isBlank(section) && config.containsSection(section)) {
			logger.debug("saveClusterUuidToConfig() - adding Cluster UUID {} to section {}", clusterUuid, section);
			config.setProperty(section, "cluster_uuid", clusterUuid);
			logger.debug("saveClusterUuidToConfig() - end");
		} else {
			logger.error("saveClusterUuidToConfig() - blank or not existing section key: {}", section);
		}
	}

	/**
	 * Retrieves Cluster UUID from configuration file
	 *
	 * @param section name of section to get uuid from
	 * @return uuid of Cluster
	 */
	public String getClusterUuidFromConfig(String section) throws IllegalArgumentException {
		logger.debug("getClusterUuidFromConfig() - start");
		String clusterId = null;
		// A blank section throws. A missing UUID returns null.
		if (StringUtils.isBlank(section)) {
			logger.error("getClusterUuidFromConfig() - blank or not existing section key: {}", section);
			throw new IllegalArgumentException("section key cannot be blank");
		} else if (config.containsKey(section, "cluster_uuid")) {
			logger.debug("getClusterUuidFromConfig() - getting Cluster UUID for section {}", section);
			clusterId = config.getString(section, "cluster_uuid");
		} else {
			logger.debug("getClusterUuidFromConfig() - unable to get Cluster UUID from configuration, no value found for key {} in section {}",
					"cluster_uuid", section);
		}
		logger.debug("getClusterUuidFromConfig() - end");
		return clusterId;
	}

	/**
	 * Check whether the configuration wizard has been completed.
	 * 
	 * @return true if the configuration wizard is complete
	 */

	public boolean isConfigWizardComplete() {
		return config.getBoolean("Networking", "ConfigComplete", false);
	}
	

	/**
	 * Configuration wizard is complete.
	 */	
	public void setConfigWizardComplete() {
		config.setProperty("Networking", "ConfigComplete", true);
	}

	/**
	 * Gets the Proxy username from the INI file and stores it into the MDB.
	 * 
	 * @return the Proxy username
	 */
	public String getProxyUsername() {
		String username = null;

		if (config.containsKey("SoftwareUpdate", "username")) {
			username = StringUtils.trim(config.getString("SoftwareUpdate", "username"));
			// store username and clear configuration file
			if (StringUtils.isNotBlank(username) && authHelper.isReady()) {
				String dbUserName = authHelper.getProxyUsername();
				LogUtils.logMessage("ProxyUserNameChangedIni", dbUserName, username);
				authHelper.setProxyUsername(username);
				config.clearProperty("SoftwareUpdate", "username");
			}
		}

		// if username is not in the ini file, then fetch
		// it from the MDB
		return StringUtils.isBlank(username) ? authHelper.getProxyUsername() : username;
	}

	/**
	 * Gets the Proxy password from the INI file and stores it into the MDB.
	 * 
	 * @return the Proxy password
	 */
	public String getProxyPassword() {
		String password = null;

		if (config.containsKey("SoftwareUpdate", "password")) {
			// store the password and clear configuration file
			password = StringUtils.trim(config.getString("SoftwareUpdate", "password"));
			if (StringUtils.isNotBlank(password) && authHelper.isReady()) {
				LogUtils.logMessage("ProxyPasswordChangedIni");
				authHelper.setProxyPassword(password);
				config.clearProperty("SoftwareUpdate", "password");
			}
		}

		// if password is not in the ini file, then fetch
		// it from the MDB if not already done
		return StringUtils.isBlank(password) ? authHelper.getProxyPassword() : password;
	}

	/**
	 * Gets user name for logging into ESXi Host.
	 * For Managed: return vCenter's username.
	 * For Unmanaged: return ESXi Host's username.
	 * 
	 * @return the ESXi Host username or null
	 */
	public String getEsxHostUsername() {
		String username = null;
		// In managed ESXi the vCenter credentials are used to reach the hosts.
		if (isManagedESXi()) {
			username = getVCenterUsername();
		} else {
			username = authHelper.getEsxHostUser();
		}
		logger.debug("getEsxHostUsername: Found username: {}", StringUtils.isNotBlank(username));
		return username;
	}

	/**
	 * Gets password for logging into ESXi Host.
	 * For Managed: return vCenter's password.
	 * For Unmanaged: return ESXi Host's password.
	 * 
	 * @return the ESXi Host password or null
	 */
	public String getEsxHostPassword() {
		String password = null;
		if (isManagedESXi()) {
			password = getVCenterPassword();
		} else {
			password = authHelper.getEsxHostPassword();
		}
		logger.debug("getEsxHostPassword: Found password: {}", StringUtils.isNotBlank(password));
		return password;
	}
	

	/**
	 * Gets the vCenter username from the INI file and stores it into the MDB.
	 * 
	 * @return the vCenter username
	 */
	public String getVCenterUsername() {
		String username = null;
		
		if (config.containsKey("HostDetails", "vcenter_username")) {
			username = StringUtils.trim(config.getString("HostDetails", "vcenter_username"));
			// store vCenter username and clear configuration file
			if (StringUtils.isNotBlank(username) && authHelper.isReady()) {
				String dbUserName = authHelper.getVCenterUser();
				LogUtils.logMessage("VcenterUserNameChangedIni", dbUserName, username);
				authHelper.setVCenterUser(username);
				config.clearProperty("HostDetails", "vcenter_username");
			}
		}

		// if username is not in the ini file, then fetch 
		// it from the MDB
		return StringUtils.isBlank(username) ? authHelper.getVCenterUser() : username;
	}

	/**
	 * Gets the vCenter password from the INI file and stores it into the MDB.
	 * 
	 * @return the vCenter password
	 */
	public String getVCenterPassword() {
		String password = null;
		if (config.containsKey("HostDetails", "vcenter_password")) {
			// store the vCenter password and clear configuration file
			password = StringUtils.trim(config.getString("HostDetails", "vcenter_password"));
			// The INI password is consumed the same way. If the store is not ready it stays in the
			// INI.
			if (StringUtils.isNotBlank(password) && authHelper.isReady()) {
				LogUtils.logMessage("VcenterPasswordChangedIni");
				authHelper.setVCenterPassword(password);
				config.clearProperty("HostDetails", "vcenter_password");
			}
		}

		// if password is not in the ini file, then fetch 
		// it from the MDB if not already done
		return StringUtils.isBlank(password) ? authHelper.getVCenterPassword() : password;
	}

	/**
	 * Are the vCenter credentials set up in the MDB.
	 */
	public boolean areVCenterCredentialsSet() {
		// Both getters may move INI credentials into the store as a side effect. Only null counts
		// as unset; an empty string counts as set.
		String username = getVCenterUsername();
		String password = getVCenterPassword();
		return (username == null || password == null) ? false : true;
	}

	/**
	 * Working out the Actual vCSA shutdown time is required as in a connection loss
	 * scenario we've 2 separate connections (vCenter & ESXi hosts), therefore it
	 * introduces the possiblity of 2 connections + the connection retry. 
	 * This means that amount of time it will take PCNS to perform the steps required
	 * before actually issuing the RPC shutdown command can take up to 2 times the 
	 * connection recovery duration.
	 * 
	 * @return the vCSA shutdown time that hosts will use to perform the automated
	 * graceful shutdown. This value should be reduced by two times the vCenter connection
	 * timeout, as in a connection loss scenario PCNS can use 2 times the connect timeout
	 * while re-establishing the connections.
	 */
	public int getActualVCSAVMShutdownDuration() {
		int vcsaShutdownDuration = getDurationGlobal("VCSA_shutdown_duration");
		int vmwareConnectTimeout = getDurationGlobal("VMware_connect_timeout");

		// Two connection attempts may each use the full connect timeout before the shutdown
		// command goes out. For example, 300 - 2 * 60 = 180.
		int actualVcsaShutdownTime = vcsaShutdownDuration - (2 * vmwareConnectTimeout);
		logger.debug("getActualVCSAVMShutdownDuration() - vCSA shutdown duration reduced by two times the connect timeout ({}): {}", vmwareConnectTimeout, actualVcsaShutdownTime);
		// When the timeouts consume the whole duration, for example 100 - 2 * 60 = -20, the raw
		// INI duration is used instead of a non-positive one.
		if (actualVcsaShutdownTime < 1) {
			logger.debug("getActualVCSAVMShutdownDuration() - vCSA shutdown duration less than twice the connect timeout, returning INI value instead");
			actualVcsaShutdownTime = vcsaShutdownDuration;
		}
		return actualVcsaShutdownTime;
	}

	public String getPCNSHostIp() {
		String pcnsHostIp = null;
		if (config.containsKey("HostDetails", "pcns_host")) {
			pcnsHostIp = config.getString("HostDetails", "pcns_host");
		}
		logger.debug("getPCNSHostIp() - PCNS Host Ip: {}", pcnsHostIp);
		return pcnsHostIp;
	}

	public void setPCNSHostIp(String pcnsHostIp) {
		// Writes only a non-blank value that differs from the stored one, so repeated calls do not
		// rewrite the INI.
		if (StringUtils.isNotBlank(pcnsHostIp) && !pcnsHostIp.equals(getPCNSHostIp())) {
			logger.info("setPCNSHostIp() - Setting PCNS Host IP: {}", pcnsHostIp);
			config.setProperty("HostDetails", "pcns_host", pcnsHostIp);
		}
	}

	public String getPCNSVmName() {
		String pcnsVmName = null;
		if (config.containsKey("HostDetails", "pcns_vm")) {
			pcnsVmName = config.getString("HostDetails", "pcns_vm");
		}
		logger.debug("getPCNSVmName() - PCNS VM Name: {}", pcnsVmName);
		return pcnsVmName;
	}

	public void setPCNSVmName(String pcnsVmName) {
		// Same rule as the host IP: blank or unchanged names are not written.
		if (StringUtils.isNotBlank(pcnsVmName)   && !pcnsVmName.equals(getPCNSVmName())) {
			logger.debug("setPCNSVmName() - Setting PCNS VM Name: {}", pcnsVmName);
			config.setProperty("HostDetails", "pcns_vm", pcnsVmName);
		} else {
			logger.debug("setPCNSVmName() - Not Setting, it hasnt changed");
		}
	}

	public String getProtocol() {
		StringSetValidator validator = getProtocolValidator();
		String protocol = "";
		try {
			protocol = config.getString("Networking", "protocol", validator);
		} catch (IllegalArgumentException ex) {
			logger.error(ex);
			protocol = DEFAULT_PROTOCOL;
		} catch (ConversionException e) {
			logger.error(e);
			protocol = DEFAULT_PROTOCOL;
		}
		return protocol;
	}
	
	public StringSetValidator getProtocolValidator() {
		StringSetValidator validator = new StringSetValidator("https");
		validator.add("http");
		validator.add("https");
		return validator;
	}

	public int getHttpPort() {
		// Accepts only 80, 8080, 3052 or 5000..32768. Anything else or a parse failure yields
		// 3052.
		IntRangeSetValidator validator = new IntRangeSetValidator();
		validator.add(80);
		validator.add(8080);
		validator.add(DEFAULT_PCNS_HTTP_PORT);
		validator.add(5000, 32768);
		Integer port = DEFAULT_PCNS_HTTP_PORT;
		try {
			port = config.getInt("Networking", "httpPort", validator);
		} catch (IllegalArgumentException ex) {
			logger.error(ex);
			port = DEFAULT_PCNS_HTTP_PORT;
		} catch (ConversionException e) {
			logger.error(e);
			port = DEFAULT_PCNS_HTTP_PORT;
		}
		// Guards against the accessor returning null so the int unboxing cannot fail.
		return port != null? port : DEFAULT_PCNS_HTTP_PORT;
	}

	public int getHttpsPort() {
		// Accepts only 443, 6547 or 5000..32768. Anything else yields 6547.
		IntRangeSetValidator validator = new IntRangeSetValidator();
		validator.add(443);
		validator.add(DEFAULT_PCNS_HTTPS_PORT);
		validator.add(5000, 32768);
		Integer port = DEFAULT_PCNS_HTTPS_PORT;
		try {
			port = config.getInt("Networking", "httpsPort", validator);
		} catch (IllegalArgumentException ex) {
			logger.error(ex);
			port = DEFAULT_PCNS_HTTPS_PORT;
		} catch (ConversionException e) {
			logger.error(e);
			port = DEFAULT_PCNS_HTTPS_PORT;
		}
		return port != null? port : DEFAULT_PCNS_HTTPS_PORT;
	}

	/**
	 * Blank section or key is rejected with IllegalArgumentException before the config is read.
	 */
	public String getShutdownCommandFile(@NonNull String section, @NonNull String key) {
		if (StringUtils.isBlank(section)) {
			throw new IllegalArgumentException("Can't read from a blank ini section");
		} else if (StringUtils.isBlank(key)) {
			throw new IllegalArgumentException("Can't read from a blank ini key.");
		}
		// NFKC folds compatibility characters before validation, so the checked path matches the
		// one that is returned.
		String commandFilePath = Normalizer.normalize(config.getString(section, key), Normalizer.Form.NFKC);
		final UserFilePathValidator validator = new UserFilePathValidator();
		boolean isPathValid = validator.isValid(commandFilePath, true);
		if (!isPathValid) {
			logger.error("getShutdownCommandFile() - Invalid command file path detected at section {}, key {}: {}", section, key, commandFilePath);
			// An invalid path is reported by exception rather than by a default, so callers never
			// run an unchecked file.
			throw new IllegalStateException("Shutdown command file path is not valid.");
		}
		return commandFilePath;
	}

	public int getShutdownDelay() {
		Integer shutdownDelay = DEFAULT_SHUTDOWN_DELAY;
		IntRangeSetValidator shutdownDelayRange = new IntRangeSetValidator(DEFAULT_SHUTDOWN_DELAY);
		shutdownDelayRange.add(MIN_SHUTDOWN_DELAY, MAX_SHUTDOWN_DELAY);
		try {
			// Values outside 0..7200 or unparsable ones give the default 10.
			shutdownDelay = config.getInt("Shutdown", "shutdownDelay", shutdownDelayRange);
		} catch (IllegalArgumentException | NoSuchElementException |ConversionException e) {
			logger.error(e);
			shutdownDelay = DEFAULT_SHUTDOWN_DELAY;
		}
		return shutdownDelay;
	}

	/**
	 * Reads Shutdown.shutdownCommandDuration in seconds, limited to 0..7200 with 10 as the
	 * fallback, and returns it in minutes.
	 */
	public int getShutdownDuration() {
		Integer shutdownCommandDuration = DEFAULT_SHUTDOWN_DELAY;
		IntRangeSetValidator shutdownCommandDurationRange = new IntRangeSetValidator(DEFAULT_SHUTDOWN_DELAY);
		shutdownCommandDurationRange.add(MIN_SHUTDOWN_DELAY, MAX_SHUTDOWN_DELAY);
		try {
			shutdownCommandDuration = config.getInt("Shutdown", "shutdownCommandDuration", shutdownCommandDurationRange);
		} catch (IllegalArgumentException | NoSuchElementException |ConversionException e) {
			logger.error(e);
			shutdownCommandDuration = DEFAULT_SHUTDOWN_DELAY;
		}
		// Converts the configured seconds into whole minutes, rounding up: 90 gives 2, 10 (the
		// default) gives 1 and 0 stays 0.
		if (shutdownCommandDuration > 0) {
			shutdownCommandDuration = (int) Math.ceil(shutdownCommandDuration / 60.0);
		}
		return shutdownCommandDuration;
	}

	public boolean isIPv6() {
		return StringUtils.equalsIgnoreCase(config.getString("Networking", "NetworkConfig"), "IPV6");
	}

	public boolean isIPv6Multicast() {
		return StringUtils.equalsIgnoreCase(config.getString("Networking", "IPv6NetworkConfig"), "multicast");
	}

	public boolean isIPv6Unicast() {
		return StringUtils.equalsIgnoreCase(config.getString("Networking", "IPv6NetworkConfig"), "unicast");
	}
	
	/**
	 * Get the cluster prepare duration.
	 * 
	 * @return the cluster prepare duration
	 */
	public int getClusterPrepareDuration(boolean advanced, int upsIndex) {
		return advanced ?
				this.getDurationAdvanced(upsIndex, "vsan_prepare") :
				this.getDurationGlobal("vsan_prepare");
	}

	/**
	 * Get the cluster recovery duration.
	 * 
	 * @return the cluster recovery duration
	 */
	public int getClusterRecoveryDuration(boolean advanced, int upsIndex) {
		return advanced ?
				getDurationAdvanced(upsIndex, "vsan_recovery") :
				getDurationGlobal("vsan_recovery");
	}

	/**
	 * Get whether we are to turn off the UPS during graceful shutdown.
	 *
	 * @return true if we are to signal the UPS to turn off during graceful shutdown.
	 */
	public boolean isTurnOffUPS() {
		// A missing value becomes false instead of null.
		return BooleanUtils.toBooleanDefaultIfNull(config.getBoolean(
		    "Shutdown", "turnOffUps"), false);
	}

	/**
	 * Get whether we are to turn off the servers on all groups or whether any server can be turned off
	 * and the UPS turned off only when all groups are in shutdown or cancelled state.
	 *
	 * @return true if all groups of servers must be turned off in order to turn off UPS
	 */
	public boolean isTurnOffSog() {
		return BooleanUtils.toBooleanDefaultIfNull(config.getBoolean(
		    "Shutdown", "turnOffSOG"), false);
	}
}
