package com.meldevo.m11.components.webserver.util.virtualization.nutanix;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.nutanixservice.NutanixConnection;
import com.meldevo.pcns.nutanixservice.NutanixService;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NutanixUtils {
	
	/***
	 * Logger
	 */
	private static Logger logger = LogManager.getLogger(NutanixUtils.class);
	
	/***
	 * delimiters for list values stored in the config
	 */
	private static final String splitDelimiter = "\\|";
	/**
	 * This must stay the literal form of splitDelimiter. The split side is escaped because
	 * String.split takes a regex, in which a bare "|" means alternation.
	 */
	private static final String appendDelimiter = "|";
	
	/***
	 * the default port to use for the default cluster connection
	 */
	private static final int DEFAULT_PORT = 22;
	
	/***
	 * Virtualization configuration manager
	 */
	@NonNull
	@Setter
	private VirtualConfigurationManager virtualConfigurationManager;
	
	/***
	 * Advanced setup helper
	 */
	@NonNull
	@Setter
	private AdvancedSetupHelper advancedSetupHelper;
	
	/***
	 * Authentication helper
	 */
	@NonNull
	@Setter
	private AuthHelper authHelper;
	
	/***
	 * Virtualisation status store
	 */
	@NonNull
	@Setter
	private VirtualisationStatusStore virtualisationStatusStore;
	
	/***
	 * empty constructor
	 */
	public NutanixUtils() {
		super();
	}
	
	/***
	 * constructor with the configuration manager and helpers
	 */
	public NutanixUtils(@NonNull VirtualConfigurationManager configManager,
			                 @NonNull AdvancedSetupHelper advancedSetupHelper, @NonNull AuthHelper authHelper) {
		super();
		this.virtualConfigurationManager = configManager;
		this.advancedSetupHelper = advancedSetupHelper;
		this.authHelper = authHelper;
	}
	
	/**
	 * Overridable access to the service manager, used by most event loggers. Some methods still
	 * call ServiceManager.getInstance() directly.
	 */
	protected ServiceManager getServiceManager() {
		return ServiceManager.getInstance();
	}
	
	/***
	 * get the Nutanix cluster name
	 * 
	 * if the given name is blank, the cluster IP from config is used, otherwise the default
	 * 
	 * @return
	 */
	public String getClusterName(String clusterName, String clusterDefault) {
		logger.debug("getClusterName() - start");
		String cluster = clusterDefault;
		if (StringUtils.isNotBlank(clusterName)) {
			cluster = clusterName;
		} else {
			try {
				ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();
				// A ConversionException on this read is swallowed, so the method keeps
				// clusterDefault instead of failing.
				if (configManager.containsKey("NutanixClusterDetails", "Cluster_Ip")) {
					logger.debug("getClusterName() - key found");
					cluster = configManager.getString("NutanixClusterDetails", "Cluster_Ip");
				}
			} catch (ConversionException e) {
				/*
				 * the value could not be converted, keep the default
				 */
			}
		}
		logger.debug("getClusterName() - end, result: {}", cluster);
		return cluster;
	}

	/***
	 * get the Nutanix cluster VIP
	 * 
	 * @return clusterIp value or "" if not present
	 */
	public String getClusterIp() {
		String ip = "";
		ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();
		if (configManager.containsKey("NutanixClusterDetails", "Cluster_Ip")) {
			logger.debug("getClusterIp() - key found");
			// The key has already been checked, so the "" default only applies if getString
			// returns it for a present key.
			ip = configManager.getString("NutanixClusterDetails", "Cluster_Ip", ip);
		}
		logger.debug("getClusterIp() - end, result: {}", ip);
		return ip;
	}

	/***
	 * fetch the Prioritized VMs for Nutanix Cluster
	 * 
	 * @param clusterDefault the default cluster value
	 * @return list of all PrioritizedVMs for the Nutanix cluster, or null on error
	 */
	public List<PrioritizedVM> getPrioritizationVMs(String clusterDefault) {
		logger.debug("getPrioritizationVMs() - start, cluster: {}", clusterDefault);
		List<PrioritizedVM> hosts = new ArrayList<>();
		NutanixConnection conn = null;
		try {
			conn = NutanixService.getInstance().getClusterConnection();
			conn.connect();
			// The cluster name the connection reports takes priority. If it is blank, the
			// configured Cluster_Ip is used, and if that is missing, clusterDefault is used.
			String cluster = getClusterName(conn.getClusterName(), clusterDefault);
			Map<String, String> all = conn.getAllUvms();
			// Each entry in the map is a VM UUID paired with its VM name. Every PrioritizedVM
			// created here gets the same cluster as its data center.
			for (String key : all.keySet()) {
				PrioritizedVM pnh = new PrioritizedVM();
				pnh.setUUID(key);
				pnh.setVMName(all.get(key));
				pnh.setDataCenter(cluster);
				hosts.add(pnh);
			}
		} catch (IllegalArgumentException | IOException e) {
			logger.error("getPrioritizationVMs() - IllegalArgumentException | IOException: {}", e.getMessage());
			// On failure the method returns null rather than an empty list, so callers must tell
			// "no VMs" apart from "lookup failed".
			hosts = null;
		} finally {
			// The disconnect in finally also runs when connect or getAllUvms throws. An error
			// while disconnecting is only logged, so it never hides the result.
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (RemoteException e) {
					logger.error("getPrioritizationVMs() - RemoteException: {}", e.getMessage());
				}
			}
		}
		logger.debug("getPrioritizationVMs() - end, result: {}", hosts);
		return hosts;
	}

	/***
	 * load the Nutanix details from config and return in a NutanixDetails
	 * 
	 * @return Nutanix details model
	 */
	public NutanixDetails loadNutanixDetails() {
		logger.debug("loadNutanixDetails() - start");
		
		/*
		 * the object to store Nutanix details into
		 */
		NutanixDetails nutanixDetails = new NutanixDetails();
		
		/*
		 * Helper variables for readability
		 */
		String section = "NutanixClusterDetails";
		
		/*
		 * Default values for params that are allowed to be null
		 */
		String ip = "";
		String sshKeyPath = "";
		String nutanixClusterUsername = "";
		String ahvUsername = "";

		ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();
		try {
			if (configManager.containsKey(section, "Cluster_Ip")) {
				ip = configManager.getString(section, "Cluster_Ip");
				nutanixDetails.setClusterIp(ip);
			}
			if (configManager.containsKey(section, "SSH_Key_Path")) {
				String unvalidatedSshKeyPath = configManager.getString(section, "SSH_Key_Path");
				// A key path that fails UserFilePathValidator is dropped and only logged, so
				// nutanixDetails keeps no key path and the method goes on to load the rest.
				if (new UserFilePathValidator().isValid(unvalidatedSshKeyPath)) {
					sshKeyPath = unvalidatedSshKeyPath;
					nutanixDetails.setSshKeyPath(unvalidatedSshKeyPath);
				} else {
					logger.warn("loadNutanixDetails() - The ssh key path specified in the INI is invalid.");
				}
			}
			if (configManager.containsKey(section, "Nutanix_Cluster_Username")) {
				nutanixClusterUsername = configManager.getString(section, "Nutanix_Cluster_Username");
				nutanixDetails.setClusterUsername(nutanixClusterUsername);
			}
			if (configManager.containsKey(section, "AHV_Username")) {
				ahvUsername = configManager.getString(section, "AHV_Username");
				nutanixDetails.setHostUsername(ahvUsername);
			}
			/*
			 * passwords are retrieved via authHelper
			 */
			nutanixDetails.setClusterPassword(authHelper.getNutanixClusterPassword());
			nutanixDetails.setHostPassword(authHelper.getNutanixHostPassword());
			nutanixDetails.setSshKeyPassphrase(authHelper.getNutanixSshKeyPassphrase());
		} catch (ConversionException e) {
			logger.error("loadNutanixDetails() - ConversionException: {}", e.getMessage());
		}
		return nutanixDetails;
	}

	/***
	 * save the Nutanix details on the given nutanixModel to config
	 * 
	 * if a cluster password is being saved then do not save an SSH key path
	 * 
	 * @param nutanixModel Nutanix details to store in config
	 */
	public void saveNutanixDetails(final NutanixDetails nutanixModel) {
		logger.debug("saveNutanixDetails() - start");
		
		/*
		 * Helper variables for readability
		 */
		ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();
		String section = "NutanixClusterDetails";
		
		/*
		 * if we have values to save then write them
		 */
		if (nutanixModel != null) {
			
			/*
			 * cluster ip value
			 */
			configManager.setProperty(section, "Cluster_Ip", nutanixModel.getClusterIp());
			
			/*
			 * ssh key path value
			 */
			if (!StringUtils.isBlank(nutanixModel.getSshKeyPath()) && StringUtils.isBlank(nutanixModel.getClusterPassword())) {
				configManager.setProperty(section, "SSH_Key_Path", nutanixModel.getSshKeyPath());
			} else {
				if (configManager.containsKey(section, "SSH_Key_Path")) {
					configManager.clearProperty(section, "SSH_Key_Path"); 
				}
			}
			
			/*
			 * nutanix cluster username
			 */
			if (!configManager.containsKey(section, "Nutanix_Cluster_Username")) {
				configManager.setProperty(section, "Nutanix_Cluster_Username", "nutanix");
			}
			
			/*
			 * ahv host username
			 */
			if (!configManager.containsKey(section, "AHV_Username")) {
				configManager.setProperty(section, "AHV_Username", "root");
			}
			
			/*
			 * passwords are saved via authHelper
			 */
			authHelper.setNutanixAuthDetails(nutanixModel.getClusterPassword(), nutanixModel.getHostPassword(), nutanixModel.getSshKeyPassphrase());
			
		}
		logger.debug("saveNutanixDetails() - end");
	}

	/***
	 * fetch the INI SSH key path value
	 * 
	 * @return SSH key path value or "" if error, invalid or not present
	 */
	public String getSshKeyPath() {
		ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();		
		String ssh = "";
		if (configManager.containsKey("NutanixClusterDetails", "SSH_Key_Path")) {
			logger.debug("getSshKeyPath() - found key");
			try {
				String unvalidatedSshKeyPath = configManager.getString("NutanixClusterDetails", "SSH_Key_Path");
				if (new UserFilePathValidator().isValid(unvalidatedSshKeyPath)) {
					ssh = unvalidatedSshKeyPath;
				} else {
					logger.warn("getSshKeyPath() - The ssh key path specified by {}.{} is invalid.", "NutanixClusterDetails", "SSH_Key_Path");
				}
			} catch (ConversionException e) {
				logger.error("getSshKeyPath() - ConversionException: {}", e);
			}
		}
		logger.debug("getSshKeyPath() - end, result: {}", ssh);
		return ssh;
	}

	/***
	 * save Nutanix cluster details to the INI
	 * 
	 * items saved are: CVM IPs, CVM names, AFS VMs
	 */
	public void saveClusterDetailsToConfig() {
		logger.debug("saveClusterDetailsToConfig() - start");
		
		/*
		 * NutanixConnection
		 */
		NutanixConnection conn = null;

		/*
		 * DTOs for cluster information
		 */
		List<String> afsVMs = null;
		List<String> cvmIPs = null;
		List<String> cvmNames = null;
		
		/*
		 * helper variables for readability
		 */
		String section = "NutanixClusterDetails";
		
		/*
		 * pull values from cluster
		 */
		try {
			conn = NutanixService.getInstance().getClusterConnection();
		} catch (IllegalArgumentException e) {
			logger.debug("saveClusterDetailsToConfig() - illegal argument for the Nutanix cluster credentials: {}", e.getMessage());
		} catch (IOException e) {
			logger.debug("saveClusterDetailsToConfig() - unable to load SSH key: {}", e.getMessage());
		}
		// This disconnect runs only on the success path. If any of the three fetches threw a
		// RemoteException, the connection is left as it is, although each helper below already
		// catches its own RemoteException.
		if (conn != null) {
			try {
				conn.connect();
				afsVMs = getAfsVmsFromCluster(conn);
				cvmIPs = getCvmIpsFromCluster(conn);
				cvmNames = getCvmNamesFromCluster(conn);
				conn.disconnect();
			} catch (RemoteException e) {
				logger.debug("saveClusterDetailsToConfig() - failed to save Nutanix Cluster details to the INI: {}", e.getMessage());
			}
		}
		
		/*
		 * save to the INI
		 */
		if (afsVMs != null && !afsVMs.isEmpty()) {
			saveListAsStringToConfig(afsVMs, section, "AFS_VMs");
		}
		if (cvmIPs != null && !cvmIPs.isEmpty()) {
			saveListAsStringToConfig(cvmIPs, section, "CVM_IPs");
		}
		if (cvmNames != null && !cvmNames.isEmpty()) {
			saveListAsStringToConfig(cvmNames, section, "CVM_Names");
		}
		logger.debug("saveClusterDetailsToConfig() - end");
	}

	/***
	 * get a List of the CVM names from the cluster
	 * 
	 * @return List of CVM names or null if fail
	 */
	private List<String> getCvmNamesFromCluster(NutanixConnection conn) {
		logger.debug("getCvmNamesFromCluster() - start");
		List<String> cvmNames = null;
		if (conn != null) {
			try {
				cvmNames = conn.getCvmNames();
			} catch (RemoteException e) {
				logger.debug("getCvmNamesFromCluster() - failed to retrieve CVM name list from the cluster: {}", e.getMessage());
			}
		}
		return cvmNames;
	}

	/***
	 * get a List of the AFS VM names from the cluster
	 * 
	 * @return List of AFS VM names or null if fail
	 */
	private List<String> getAfsVmsFromCluster(NutanixConnection conn) {
		logger.debug("getAfsVmsFromCluster() - start");
		List<String> afsVMs = null;
		if (conn != null) {
			try {
				afsVMs = conn.getAfsVmNames();
			} catch (RemoteException e) {
				logger.debug("getAfsVmsFromCluster() - failed to retrieve AFS VM name list from the cluster: {}", e.getMessage());
			}
		}
		return afsVMs;
	}

	/***
	 * get a List of the CVM IPs from the cluster
	 * 
	 * @return List of CVM IPs or null if fail
	 */
	private List<String> getCvmIpsFromCluster(NutanixConnection conn) {
		logger.debug("getCvmIpsFromCluster() - start");
		List<String> cvmIPs = null;
		if (conn != null) {
			try {
				cvmIPs = conn.getCvmIps();
			} catch (RemoteException e) {
				logger.debug("getCvmIpsFromCluster() - failed to retrieve CVM IP list from the cluster: {}", e.getMessage());
			}
		}
		return cvmIPs;
	}

	/***
	 * convert a String List to a String with an appending deliminator between it's values and save it to config
	 * 
	 * @param inputList
	 * @param section
	 * @param key
	 */
	private void saveListAsStringToConfig(List<String> inputList, String section, String key) {
		logger.debug("saveListAsStringToConfig() - start, key: {}, list: {}", key, inputList);		
		ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();		
		if (inputList != null && !inputList.isEmpty()) {
			// Values are joined with a bare "|" and split back on the escaped regex "\\|" in
			// getStringAsListFromConfig, so a list element that itself holds "|" comes back as
			// more than one element. For example ["a", "b|c"] is stored as "a|b|c" and read back
			// as ["a", "b", "c"].
			configManager.setProperty(section, key, inputList.stream().collect(Collectors.joining(appendDelimiter)).toString());
		} else {
			configManager.clearProperty(section, key);
		}
	}

	/***
	 * get the CVM names from config
	 * @return list of CVM names from the conf file
	 */
	public List<String> getCvmNamesFromConfig() {
		logger.debug("getCvmNamesFromConfig() - start");
		List<String> cvmNames = new ArrayList<>();
		cvmNames = getStringAsListFromConfig("NutanixClusterDetails", "CVM_Names");
		return cvmNames;
	}

	/***
	 * get the Nutanix host IP addresses from config
	 * 
	 * @param isAdvancedSetup if advanced is selected or not
	 * 
	 * @return list of Nutanix host addresses from config
	 */
	public List<String> getNutanixHostIpsFromConfig(boolean isAdvancedSetup) {
		logger.debug("getNutanixHostIpsFromConfig() - start");
		List<String> hosts = new ArrayList<>();
		if (isAdvancedSetup) {
			// In advanced setup, the host IPs are the keys of the mapped-hosts table; otherwise
			// they come from the HostConfigSettings host list.
			hosts = new ArrayList<>(advancedSetupHelper.readMappedHostsFromConfig().keySet());
		} else {
			hosts = virtualConfigurationManager.parseHostListParameter("HostConfigSettings");
		}
		return hosts;
	}

	/***
	 * get the AFS VM names from config
	 *
	 * @return list of AFS VM names from the conf file
	 */
	public List<String> getAfsVmsFromConfig() {
		logger.debug("getAfsVmsFromConfig() - start");
		List<String> afsNames = new ArrayList<>();
		afsNames = getStringAsListFromConfig("NutanixClusterDetails", "AFS_VMs");
		return afsNames;
	}

	/***
	 * get the CVM IP addresses from config
	 * @return list of CVM ip addresses from the conf file
	 */
	public List<String> getCvmIPsFromConfig() {
		logger.debug("getCvmIPsFromConfig() - start");
		List<String> cvmIps = new ArrayList<>();
		cvmIps = getStringAsListFromConfig("NutanixClusterDetails", "CVM_IPs");
		return cvmIps;
	}

	/***
	 * process the String values from config and using the deliminator populate the list 
	 * 
	 * @param section section to read key from
	 * @param key key to read value from
	 * @return list from delimited string
	 */
	private List<String> getStringAsListFromConfig(String section, String key) {
		logger.debug("getStringAsListFromConfig() - start");
		List<String> values = new ArrayList<>();
		ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();		
		String tempList = "";
		if (configManager.containsKey(section, key)) {
			logger.debug("getStringAsListFromConfig() - found key: {}", key);
			try {
				tempList = configManager.getString(section, key);
			} catch (ConversionException e) {
				logger.debug("getStringAsListFromConfig() - ConversionException with key: {} from config: ", key, e);
			}
		}
		if (!StringUtils.isBlank(tempList)) {
			// String.split drops trailing empty strings, so a stored value of "a||" reads back as
			// ["a"] while "a||b" keeps the empty middle element, giving ["a", "", "b"].
			String [] result = tempList.split(splitDelimiter);
			// Arrays.asList returns a fixed-size list, so callers must not add to or remove from
			// the result; on a missing, blank or unconvertible value the method instead returns a
			// new ArrayList.
			values = Arrays.asList(result);
		}
		logger.debug("getStringAsListFromConfig() - end, result: {}", values);
		return values;
	}

	/***
	 * query config for the AHV host shutdown disable flag
	 * 
	 * @return true if AHV host shutdown is disabled
	 */
	public boolean isAhvHostShutdownDisabled() {
		return virtualConfigurationManager.getBooleanGlobal("ahv_shutdown_disable");
	}	

	/***
	 * remove the AFS VMs from a passed in map
	 * 
	 * @param prioritizedVms Map<String, String> of VM UUIDs to VM names
	 * 
	 * @return filtered VM map with no AFS VMs
	 */
	public Map<String, String> filterOutAfsVms(Map<String, String> prioritizedVms) {
		List<String> afsVMs = getAfsVmsFromConfig();
		logger.debug("filterOutAfsVms() - AFS VM names to filter: {}", afsVMs);
		return prioritizedVms.entrySet()
                .stream()
                .filter(map -> !afsVMs.contains(map.getValue()))
                .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
	}

	/***
	 * remove the UUID not in given list
	 * 
	 * @param map Map<String, String> of all UVMs names and UUIDs
	 * @param activeUUIDs list of power on vms via UUIDs
	 * 
	 * @return filtered UVM Map
	 */
	public Map<String, String> matchUvmsWithUuids(Map<String, String> map, List<String> activeUUIDs) {
		logger.debug("matchUvmsWithUuids() - start, UUIDS: {}", activeUUIDs);
		return map.entrySet()
				.stream()
				.filter(map0 -> {
					logger.debug("matchUvmsWithUuids() - matching UUID {}", map0.getKey());
					// List.contains makes each entry a linear scan of activeUUIDs, so the cost
					// grows with map size times list size.
					return activeUUIDs.contains(map0.getKey());
				})
				.collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
	}
	
	/***
	 * pipeline used to filter out VMs from the given list
	 * 
	 * @param vmList list of vms
	 * @param filterList list of vms to filter out
	 * @return
	 */
	private Stream<VirtualMachine> getVmsFilter(List<VirtualMachine> vmList, List<String> filterList) {
		logger.debug("getVmsFilter() - start");
		return vmList.stream()
                .filter(x -> !filterList.contains(x.getName()));
	}

	/***
	 * remove the AFS VMs from a passed in list
	 * 
	 * @param vms List<VirtualMachine>
	 * @return filtered VM list with no AFS VMs
	 */
	public List<VirtualMachine> filterOutAfsVms (List<VirtualMachine> vms) {
		List<String> afsVMs = getAfsVmsFromConfig();
		logger.debug("filterOutAfsVms() - filtering AFS VMs: {} from VM list", afsVMs);
		return getVmsFilter(vms, afsVMs)
        		.collect(Collectors.toList());
	}
	
	/***
	 * remove the CVMs from a passed in list
	 * 
	 * @param vms List<VirtualMachine>
	 * 
	 * @return filtered VM list with no CVMs VMs
	 */
	public List<VirtualMachine> filterOutCvmVms (List<VirtualMachine> vms) {
		List<String> cvmNames = getCvmNamesFromConfig();
		logger.debug("filterOutCvmVms() - filtering CVMs: {} from VM list", cvmNames);
		return getVmsFilter(vms, cvmNames)
        		.collect(Collectors.toList());
	}
	
	/***
	 * filter out both AFS and CVM VMs from passed in list
	 * 
	 * @param vms List<VirtualMachine>
	 * 
	 * @return filtered VM list with no AFS/CVM VMs
	 */
	public List<VirtualMachine> filterOutNutanixSpecialVms (List<VirtualMachine> vms) {
		
		/*
		 * collate the AFS VMs and CVMs into one List
		 */
		List<String> filter = Stream.concat(getCvmNamesFromConfig().stream(), getAfsVmsFromConfig().stream())
							  .collect(Collectors.toList());
		logger.debug("filterOutNutanixSpecialVms() - filtering VMs: {} from VM list", filter);
		return getVmsFilter(vms, filter)
        		.collect(Collectors.toList());
	}
	
	/***
	 * remove the AFS VMs and CVMs from a passed in list of PrioritizedVM
	 * 
	 * @param prioritizedVms List<PrioritizedVM> of all prioritized VMs
	 * 
	 * @return filtered VM list with no AFS/CVM VMs
	 */
	public List<PrioritizedVM> filterOutNutanixSpecialFromPrioritizedVMs(List<PrioritizedVM> prioritizedVms) {
		/*
		 * collate the AFS VMs and CVMs into one List
		 */
		List<String> filter = Stream.concat(getCvmNamesFromConfig().stream(), getAfsVmsFromConfig().stream())
							  .collect(Collectors.toList());
		logger.debug("filterOutNutanixSpecialFromPrioritizedVMs() - filtering VMs: {} from VM list", filter);
		return getVmListFilter(prioritizedVms, filter)
        		.collect(Collectors.toList());
	}
	
	/***
	 * pipeline used to filter out VMs from the given list
	 * 
	 * @param vmList list of vms
	 * @param filterList list of vms to filter out
	 * @return
	 */
	private Stream<PrioritizedVM> getVmListFilter(List<PrioritizedVM> vmList, List<String> filterList) {
		logger.debug("getVmListFilter() - start");
		return vmList.stream()
                .filter(x -> !filterList.contains(x.getVMName()));
	}

	/***
	 * get the default port
	 * 
	 * @return default port
	 */
	public int getPort() {
		return DEFAULT_PORT;
	}

	protected String getNutanixTroubleshootingLink() {
		// The help topic follows the hypervisor type: AHV gets the Nutanix page, ESXi gets the
		// VMware page, and anything else falls back to the introduction topic.
		Integer topic;
		if (virtualConfigurationManager.isNutanixAHV()) {
			topic = ApcHelp.NUTANIX_TROUBLESHOOTING;
		} else if (virtualConfigurationManager.isNutanixESXi()) {
			topic = ApcHelp.VMWARE_TROUBLESHOOTING;
		} else {
			topic = ApcHelp.INTRODUCTION1;
		}
		return ApcHelp.getOnClick(topic);
	}

	public void logCvmStartupInProgressEvent(String host) {
		logger.debug("logCvmStartupInProgressEvent() - start, host: {}", host);
		
		String eventId;
		try {
			// Unlike most of the event loggers, this one passes the host to the formatter rather
			// than the troubleshooting link.
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(171), host);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			// If formatting fails, a fixed event name is queued instead, so the event is still
			// reported to the error handler.
			eventId = "CvmStartupInProgress";
			logger.error("logCvmStartupInProgressEvent() - error logging event", e);
		}
		ServiceManager.getInstance().getApplicationErrorHandler().put(eventId);
	}

	public void logCvmStartupWaitEvent(String host) {
		logger.debug("logCvmStartupWaitEvent() - start, host: {}", host);
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(174), host);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "CvmStartupWait";
			logger.error("logCvmStartupWaitEvent() - error logging event", e);
		}
		ServiceManager.getInstance().getApplicationErrorHandler().put(eventId);
	}

	public void logPDReplForceAbortEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logPDReplForceAbortEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(156), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "PDReplForceAbortEvent";
			logger.error("logPDReplForceAbortEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logPDReplAbortSomeFailedEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logPDReplAbortSomeFailedEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(139), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "PDReplAbortSomeFailedEvent";
			logger.error("logPDReplAbortSomeFailedEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logPDMetroDisableFailedEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logPDMetroDisableFailedEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(161), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "PDReplAbortSomeFailedEvent";
			logger.error("logPDMetroDisableFailedEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logPDMetroEnableFailedEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logPDMetroEnableFailedEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(163), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "PDReplAbortSomeFailedEvent";
			logger.error("logPDMetroEnableFailedEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logClusterStartFailedEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logClusterStartFailedEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(168), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "ClusterStartFailedEvent";
			logger.error("logClusterStartFailedEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);		
	}
	
	public void logClusterStartTimeoutEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logClusterStartTimeoutEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(136), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "ClusterStartFailedEvent";
			logger.error("logClusterStartTimeoutEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);			
	}

	public void logAFSStopTimeoutEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logAFSStopTimeoutEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(137), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "AFSStopTimeoutEvent";
			logger.error("logAFSStopTimeoutEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logAFSCommandFailedEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logAFSCommandFailedEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(138), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "AFSCommandFailedEvent";
			logger.error("logAFSCommandFailedEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logAFSForceStopFailedEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logAFSForceStopFailedEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(152), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "AFSForceStopFailedEvent";
			logger.error("logAFSForceStopFailedEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logCVMAuthFailEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logCVMAuthFailEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(131), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "CVMAuthFailEvent";
			logger.error("logCVMAuthFailEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logCVMConnFailEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logCVMConnFailEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(132), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "CVMConnFailEvent";
			logger.error("logCVMConnFailEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logClusterStillRunningEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logClusterStillRunningEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(130), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "ClusterStillRunningEvent";
			logger.error("logClusterStillRunningEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logClusterStopFailedEvent() {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logClusterStopFailedEvent() - start");
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(166), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "ClusterStopFailedEvent";
			logger.error("logClusterStopFailedEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logClusterStopOpsFailEvent(String host) {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logClusterStopOpsFailEvent() - start, host: {}", host);
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(175), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "ClusterStopOpsFail";
			logger.error("logClusterStopOpsFailEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);		
	}

	public void logClusterAuthFailEvent(String host) {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logClusterAuthFailEvent() - start, host: {}", host);
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(133), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "ClusterAuthenticationFailed";
			logger.error("logClusterAuthFailEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logClusterConnectionFailEvent(String host) {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logClusterConnectionFailEvent() - start, host: {}", host);
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(134), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "ClusterConnectionFailed";
			logger.error("logClusterConnectionFailEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logClusterNotUpFailEvent(String host) {
		String link = getNutanixTroubleshootingLink();
		logger.debug("logClusterNotUpFailEvent() - start, host: {}", host);
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(135), link);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "ClusterNotUp";
			logger.error("logClusterNotUpFailEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);				
	}

	public void logClusterAlreadyUpEvent(String host) {
		logger.debug("logClusterAlreadyUpEvent() - start, host: {}", host);
		
		String eventId;
		try {
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(177), host);
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "ClusterAlreadyUp";
			logger.error("logClusterAlreadyUpEvent() - error logging event", e);
		}
		getServiceManager().getApplicationErrorHandler().put(eventId);
	}

	public void logUvmShutdownFailEvent() {
		logger.debug("logUvmShutdownFailEvent() - start");
		
		String eventId;
		try {
			// This event takes no argument besides its id.
			VirtualizationFeaturesFormatter formatter = new VirtualizationFeaturesFormatter(Integer.valueOf(176));
			eventId = formatter.format(null);
		} catch (FormatterException | UnsupportedLocaleException e) {
			eventId = "UvmShutdownFail";
			logger.error("logUvmShutdownFailEvent() - error logging event", e);
		}
		ServiceManager.getInstance().getApplicationErrorHandler().put(eventId);
	}

	/***
	 * get a duration value from the advanced or global settings
	 * 
	 * @param isAdvancedSetup Advanced setup or not
	 * @param vmGroupId the ID of the VM group
	 * @param durationType the type of duration to fetch
	 * @return the requested duration
	 */
	public int getDuration(boolean isAdvancedSetup, int vmGroupId, String durationType) {
		// With advanced setup, the value is read for the given VM group; otherwise vmGroupId is
		// ignored and the global setting is used.
		if (isAdvancedSetup) {
			return virtualConfigurationManager.getDurationAdvanced(vmGroupId, durationType);
		} else {
			return virtualConfigurationManager.getDurationGlobal(durationType);
		}
	}
	
	/***
	 * get the CVM startup duration
	 * 
	 * @param isAdvancedSetup Advanced setup or not
	 * @param vmGroupId the ID of the VM group
	 * @return the requested duration
	 */
	public int getCvmStartupDuration(boolean isAdvancedSetup, int vmGroupId) {
		return getDuration(isAdvancedSetup, vmGroupId, "cvm_startup_duration");
	}

	/***
	 * get a boolean value
	 * 
	 * @param isAdvancedSetup Advanced setup or not
	 * @param vmGroupId the ID of the VM group
	 * @param valueType the type of boolean to fetch
	 * @return the requested boolean
	 */
	public boolean getBoolean(boolean isAdvancedSetup, int vmGroupId, String valueType) {
		// Same rule as getDuration: vmGroupId only matters when advanced setup is on.
		if (isAdvancedSetup) {
			return virtualConfigurationManager.getBooleanAdvanced(vmGroupId, valueType);
		} else {
			return virtualConfigurationManager.getBooleanGlobal(valueType);
		}
	}

	/***
	 * query INI for the UVM startup enable value
	 * 
	 * @param isAdvancedSetup Advanced setup or not
	 * @param vmGroupId the ID of the VM group
	 * @return uvm start enabled flag
	 */
	public boolean isUvmStartupEnabled(boolean isAdvancedSetup, int vmGroupId) {
		return getBoolean(isAdvancedSetup, vmGroupId, "uvm_startup_enable");
	}

	/***
	 * query INI for the CVM startup enable value
	 * @param isAdvancedSetup Advanced setup or not
	 * @param vmGroupId the ID of the VM group
	 * @return cvm start enabled flag
	 */
	public boolean isCvmStartupEnabled(boolean isAdvancedSetup, int vmGroupId) {
		return getBoolean(isAdvancedSetup, vmGroupId, "cvm_startup_enable");
	}
	
	/***
	 * check to see if the hosts in the given List are powered on
	 * 
	 * @param hostIps IP host addresses to check
	 * @return true if all hosts are on
	 */
	public boolean isAllHostsUp(Collection<String> hostIps) {
		int port = getPort();
		// Each host gets a one-second reachability probe on port 22. allMatch stops at the first
		// unreachable host, and an empty collection returns true.
		int timeout = 1;
		// The lambda can use port and timeout because both are effectively final.
		Predicate<String> filter = x -> virtualConfigurationManager.isHostAvailable(x, port, timeout, TimeUnit.SECONDS); 
		return hostIps.stream().allMatch(filter);
	}

	/***
	 * check if host is power on based on port conn
	 * @param hostIp
	 * @return
	 */
	public boolean isHostUp(String hostIp) {
		int port = getPort();
		int timeout = 1;
		return virtualConfigurationManager.isHostAvailable(hostIp, port, timeout, TimeUnit.SECONDS);
	}
	
	/***
	 * set the default Nutanix usernames in the config
	 */
	public void addDefaultNutanixUsernamesToConfig() {
		logger.debug("addDefaultNutanixUsernamesToConfig() - start");
		ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();
		String section = "NutanixClusterDetails";
		
		/*
		 * nutanix cluster username
		 */
		if (!configManager.containsKey(section, "Nutanix_Cluster_Username")) {
			configManager.setProperty(section, "Nutanix_Cluster_Username", "nutanix");
		}
		
		/*
		 * ahv host username
		 */
		if (!configManager.containsKey(section, "AHV_Username")) {
			configManager.setProperty(section, "AHV_Username", "root");
		}

	}

	/***
	 * get the cluster username from config
	 * 
	 * @return cluster username or the default nutanix value
	 */
	public String getClusterUsernameFromConfig() {
		ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();
		// A missing key yields the default "nutanix", the same value saveNutanixDetails writes
		// when none is set.
		return configManager.getString("NutanixClusterDetails", "Nutanix_Cluster_Username", "nutanix");
	}

	/***
	 * get the host username from config
	 * 
	 * @return host username or the default root value
	 */
	public String getHostUsernameFromConfig() {
		ConfigurationManager configManager = ServiceManager.getInstance().getConfigurationManager();
		// A missing key yields the default "root", the same value saveNutanixDetails writes when
		// none is set.
		return configManager.getString("NutanixClusterDetails", "AHV_Username", "root");
	}

	public boolean isClusterLocked(boolean isAdvancedSetup) {
		logger.debug("isClusterLocked() - start");
		// The cluster counts as locked if any configured host is locked for shutdown. findFirst
		// stops at the first locked host, and an empty host list gives false.
		Optional<String> lockedHost = getNutanixHostIpsFromConfig(isAdvancedSetup).stream()
				.filter(host -> virtualisationStatusStore.isHostLockedForShutdown(host))
				.findFirst();
		if (lockedHost.isPresent()) {
			logger.debug("isClusterLocked() - host: {} locked for shutdown", lockedHost.get());
			return true;
		}
		return false;
	}
	
	/***
	 * check if any host in the cluster, or the cluster IP, has an active critical event
	 * 
	 * @param isAdvancedSetup
	 * @param shutdownState
	 * @return true if a critical event is active for a given host in the cluster, false otherwise
	 */
	public boolean hasClusterActiveCriticalEvent(boolean isAdvancedSetup, ShutdownState shutdownState) {
		logger.debug("hasClusterActiveCriticalEvent() - start");
		// When isAdvancedSetup is true, the list is a fresh ArrayList built from the mapped host
		// keys, so the add below is always allowed. When it is false, the list comes from
		// parseHostListParameter, and whether that list can be added to depends on that method.
		List<String> ips = getNutanixHostIpsFromConfig(isAdvancedSetup);
		// The cluster IP is checked as well as the hosts. If it is not configured, getClusterIp
		// returns "", and that empty string is passed to checkIfCriticalEventActive like any other
		// host.
		ips.add(getClusterIp());
		Optional<String> activeCriticalHost = ips.stream()
				.filter(host -> shutdownState.checkIfCriticalEventActive(host))
				.findFirst();
		if (activeCriticalHost.isPresent()) {
			logger.debug("hasClusterActiveCriticalEvent() - critical event active for host: {}", activeCriticalHost.get());
			return true;
		}
		return false;
	}
}
