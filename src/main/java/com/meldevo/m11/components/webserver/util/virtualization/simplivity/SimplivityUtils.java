/*
 * Manages the virtual controller VMs whose names start with "OmniStackVC-": their credentials and
 * per-index name/IP/host entries in the "SimplivityClusterDetails" configuration section, their
 * discovery on hosts, connection checks, startup and shutdown. Reachability is judged by probing
 * SSH port 22 on an OVC's IP, and SSH-level work goes through connections built by the injected
 * SimplivityConnectionManager. Startup powers on powered-off controllers in parallel, one task per
 * healthy host, then waits a configured duration. Shutdown is asynchronous: queueOvcShutdownTasks
 * puts details on a shared queue and returns one latch per queued OVC, and shutdownOVC counts that
 * latch down in its finally block. The queue consumer is handed this object and the queue, and it
 * is only scheduled once start() has run.
 */
package com.meldevo.m11.components.webserver.util.virtualization.simplivity;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.Host;
import com.meldevo.m11.components.webserver.model.PrioritizedVM;
import com.meldevo.m11.components.webserver.servlets.ConnectionStatus;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VirtualMachineUtils;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.serviceaware.InitializationAdapter;
import com.meldevo.pcns.simplivity.OvcShutdownQueueConsumer;
import com.meldevo.pcns.simplivity.SimplivityConnection;
import com.meldevo.pcns.simplivity.SimplivityConnectionManager;
import com.meldevo.pcns.simplivity.SimplivityDetails;
import com.meldevo.pcns.threadpool.ThreadService;
import com.meldevo.pcns.util.CountdownTimer;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimplivityUtils extends InitializationAdapter {

	/**
	 * Seconds slept between port probes while shutdownOVC waits for an OVC to stop answering.
	 */
	private static final int POLL_DELAY = 5;
	/**
	 * Timeout in seconds for each port-22 reachability probe.
	 */
	private static final int PORT_CHECK_TIMEOUT = 1;
	/**
	 * Seconds set as the connection timeout before connection checks and version queries.
	 */
	private static final int INTERACTIVE_SHELL_TIMEOUT = 5;
	/**
	 * A reachable port 22 is treated as "OVC up" throughout this class.
	 */
	private static final int SSH_PORT = 22;

	public static final String JSON_STATUS = "status";
	/**
	 * Most filters match this prefix case-insensitively, but getStartupOVCs matches it
	 * case-sensitively.
	 */
	public static final String OMNI_STACK_VC_FILTER = "OmniStackVC-";

	/** Logger */
	private static Logger logger = LogManager.getLogger(SimplivityUtils.class);

	@Setter
	@NonNull
	private SimplivityConnectionManager simplivityConnectionManager;

	@Setter
	@NonNull
	private VirtualConfigurationManager virtualConfigurationManager;

	@Setter
	@NonNull
	private AdvancedSetupHelper advancedSetupHelper;

	@Setter
	@NonNull
	private VirtualMachineUtils virtualMachineUtils;

	@Setter
	@NonNull
	private HostSystemUtils hostSystemUtils;

	@Setter
	@NonNull
	private ConfigurationManager config;

	@Setter
	@NonNull
	private AuthHelper authHelper;

	@Setter
	@NonNull
	private VirtualizationLoggingUtils virtualizationLoggingUtils;

	@Setter
	@NonNull
	private VirtualisationStatusStore virtualisationStatusStore;

	@Setter
	@NonNull
	private VMWareConnection vmwareConnection;

	@Setter
	@NonNull
	private ThreadService threadService;

	/**
	 * A LinkedBlockingQueue created without a capacity holds up to Integer.MAX_VALUE entries, so
	 * offer only fails once that many are waiting.
	 */
	private BlockingQueue<SimplivityDetails> shutdownQueue = new LinkedBlockingQueue<>();
	/**
	 * Stays null until start() runs, and the null check prevents a second consumer from being
	 * scheduled.
	 */
	private Runnable queueConsumer;

	/**
	 * Makes the first startOVCs call wait the full startup duration even when nothing was powered
	 * on. Every call clears it.
	 */
	@Getter
	@Setter
	private boolean firstStartupIteration = true;

	public SimplivityUtils() {

	}

	/**
	 * Sets only six of the collaborators. The connection manager, host utilities, logging
	 * utilities, VMware connection and thread service still have to come from their setters.
	 */
	public SimplivityUtils(@NonNull VirtualConfigurationManager configManager,
			@NonNull AdvancedSetupHelper advancedSetupHelper,
			@NonNull ConfigurationManager config, @NonNull AuthHelper authHelper,
			@NonNull VirtualMachineUtils vmUtils,
			@NonNull VirtualisationStatusStore virtualisationStatusStore) {
		this.virtualConfigurationManager = configManager;
		this.advancedSetupHelper = advancedSetupHelper;
		this.config = config;
		this.authHelper = authHelper;
		virtualMachineUtils = vmUtils;
		this.virtualisationStatusStore = virtualisationStatusStore;
	}

	@Override
	public void start() {
		logger.debug("start() - Start processing.");

		startQueueConsumer();
	}

	/**
	 * Uses no initial delay and one second between runs. Calling start() again leaves the existing
	 * schedule in place.
	 */
	private void startQueueConsumer() {
		if (queueConsumer == null) {
			logger.debug("startQueueConsumer() - Start OVC Shutdown Queue Processor");
			queueConsumer = new OvcShutdownQueueConsumer(this, shutdownQueue);
			threadService.scheduleWithFixedDelay(queueConsumer, 0, 1, TimeUnit.SECONDS);
		}
	}

	public String getSimplivityUser() {
		return config.getString("SimplivityClusterDetails", "ovc_username");
	}

	/**
	 * Lombok rejects null with a NullPointerException before this check runs. Empty or
	 * whitespace-only names raise IllegalArgumentException.
	 */
	public void setSimplivityUser(@NonNull String user) {
		if (StringUtils.isBlank(user)) {
			throw new IllegalArgumentException("Blank user names are not accepted.");
		}

		config.setProperty("SimplivityClusterDetails", "ovc_username", user);
	}

	public String getSimplivityPassword() {
		return authHelper.getSimplivityPassword();
	}

	public void setSimplivityPassword(@NonNull String pass) {
		if (StringUtils.isBlank(pass)) {
			throw new IllegalArgumentException("Blank passwords are not accepted.");
		}

		authHelper.setSimplivityPassword(pass);
	}

	/**
	 * Builds one entry per key beginning with "ovc_name_" (case-insensitive) and gives each entry
	 * the shared username and password. Name, IP and host are set only when their indexed key
	 * exists, so missing keys leave those fields at the SimplivityDetails defaults. The keys come
	 * from a HashSet, so the list order does not follow the index order.
	 */
	public List<SimplivityDetails> loadSimplivityDetails() {

		List<SimplivityDetails> simplivityDetailsList = new ArrayList<>();

		String user = config.getString("SimplivityClusterDetails", "ovc_username");
		String password = authHelper.getSimplivityPassword();

		final Set<String> ovcSectionKeys = config.getSectionKeys("SimplivityClusterDetails");
		logger.debug("loadSimplivityDetails() - Section Keys: {}", ovcSectionKeys);

		final Set<String> ovcNameKeys = ovcSectionKeys.stream()
				.filter(str -> StringUtils.startsWithIgnoreCase(str, "ovc_name_")).collect(Collectors.toSet());
		logger.debug("loadSimplivityDetails() - Name Keys: {}", ovcNameKeys);

		for (String ovcNameKey : ovcNameKeys) {
			final SimplivityDetails details = new SimplivityDetails();
			details.setOvcUser(user);
			details.setOvcPassword(password);

			// For "ovc_name_3", difference returns "3", giving index 3. A suffix that is not a
			// number makes Integer.valueOf throw NumberFormatException, which ends the whole load.
			final Integer ovcIndex = Integer.valueOf(StringUtils.difference("ovc_name_", ovcNameKey));

			if (config.containsKey("SimplivityClusterDetails", ConfigurationKeys.getOvcNameKey(ovcIndex))) {
				String ovcName = config.getString("SimplivityClusterDetails", ConfigurationKeys.getOvcNameKey(ovcIndex));
				logger.debug("loadSimplivityDetails() - Found OVC Name {}: {}", ovcIndex, ovcName);
				details.setOvcName(ovcName);
			}
			if (config.containsKey("SimplivityClusterDetails", ConfigurationKeys.getOvcIPKey(ovcIndex))) {
				String ovcIP = config.getString("SimplivityClusterDetails", ConfigurationKeys.getOvcIPKey(ovcIndex));
				logger.debug("loadSimplivityDetails() - Found OVC IP {}: {}", ovcIndex, ovcIP);
				details.setOvcIP(ovcIP);
			}
			if (config.containsKey("SimplivityClusterDetails", ConfigurationKeys.getOvcHostKey(ovcIndex))) {
				String host = config.getString("SimplivityClusterDetails", ConfigurationKeys.getOvcHostKey(ovcIndex));
				logger.debug("loadSimplivityDetails() - Found OVC Host {}: {}", ovcIndex, host);
				details.setHost(host);
			}
			simplivityDetailsList.add(details);
		}

		return simplivityDetailsList;
	}

	/**
	 * Removes only the indexed name, IP and host keys. The username, the password and the
	 * force-shutdown delay stay as they are.
	 */
	public void clearSimplivityDetails() {
		// clear any existing simplivity info
		final Set<String> ovcSectionKeys = config.getSectionKeys("SimplivityClusterDetails");
		final Set<String> ovcNameKeys = ovcSectionKeys.stream()
				.filter(str -> StringUtils.startsWithIgnoreCase(str, "ovc_name_")).collect(Collectors.toSet());

		for (String ovcNameKey : ovcNameKeys) {
			final Integer ovcIndex = Integer.valueOf(StringUtils.difference("ovc_name_", ovcNameKey));
			config.clearProperty("SimplivityClusterDetails", ConfigurationKeys.getOvcNameKey(ovcIndex));
			config.clearProperty("SimplivityClusterDetails", ConfigurationKeys.getOvcIPKey(ovcIndex));
			config.clearProperty("SimplivityClusterDetails", ConfigurationKeys.getOvcHostKey(ovcIndex));
		}
	}

	/**
	 * An empty list returns before anything is cleared. Credentials and the force-shutdown delay
	 * come from the first element only. Clearing first lets the list be rewritten at indices
	 * 0..n-1 without leaving stale indices from an earlier, longer list.
	 */
	public void saveSimplivityDetails(@NonNull List<SimplivityDetails> details) {
		if (details.isEmpty()) {
			return;
		}

		clearSimplivityDetails();
		saveSimplivityCredentials(details.get(0));
		config.setProperty("SimplivityClusterDetails", "ovc_force_shutdown_delay",
				details.get(0).getOvcShutdownDelay());
		saveSimplivityHostDetails(details);
	}

	/**
	 * Keys are taken from the list position, so the stored indices always run from 0 upward.
	 * Higher indices left from earlier saves are not removed here.
	 */
	public void saveSimplivityHostDetails(List<SimplivityDetails> detailsList) {
		if (detailsList.isEmpty()) {
			return;
		}
		for (int i = 0; i < detailsList.size(); i++) {
			logger.debug("saveSimplivityDetails() - saving {}", detailsList.get(i).getOvcName());
			config.setProperty("SimplivityClusterDetails", ConfigurationKeys.getOvcNameKey(i),
					detailsList.get(i).getOvcName());
			config.setProperty("SimplivityClusterDetails", ConfigurationKeys.getOvcIPKey(i),
					detailsList.get(i).getOvcIP());
			config.setProperty("SimplivityClusterDetails", ConfigurationKeys.getOvcHostKey(i),
					detailsList.get(i).getHost());
		}
	}

	public void saveSimplivityCredentials(@NonNull SimplivityDetails ovc) {
		config.setProperty("SimplivityClusterDetails", "ovc_username", ovc.getOvcUser());
		authHelper.setSimplivityPassword(ovc.getOvcPassword());
	}

	/**
	 * Tries each IP of the VM in turn and stops at the first CONNECTION_SUCCESS. Only a successful
	 * attempt adds the "ovc" object. When no IP succeeds, the status is replaced by priority:
	 * INVALID_CREDENTIALS over OVC_DOWN over NETWORK_ERROR. An empty IP set therefore yields
	 * NETWORK_ERROR, and an IllegalStateException yields OVC_DOWN.
	 */
	private JsonObject getOVCConnectionDetails(@NonNull String host, @NonNull VirtualMachine ovc,
			@NonNull String username, @NonNull String password) {
		logger.debug("getOVCConnectionDetails() - start: {}", ovc.getName());

		JsonObject ovcResult = new JsonObject();
		Map<String, ConnectionStatus> connectionByIP = new HashMap<>();
		try {
			// loop through all IP addresses and perform connect on each until the
			// connection is successful
			Set<String> ipAddresses = virtualMachineUtils.getIPAddressesForVM(ovc);
			boolean success = false;
			for (String ip : ipAddresses) {

				JsonObject ovcDetails = new JsonObject();

				SimplivityDetails simDetails = new SimplivityDetails(host, ip, ovc.getName(), username, password);
				ConnectionStatus connectionStatus = checkSimplivityClusterConnection(simDetails);
				int status = connectionStatus.getStatus();
				connectionByIP.put(ip, connectionStatus);
				// Holds the latest attempt's status. A successful attempt keeps it, and the block
				// after the loop overwrites it otherwise.
				ovcResult.put(JSON_STATUS, status);

				ovcDetails.put("ovcName", ovc.getName());
				ovcDetails.put("ovcIP", ip);
				ovcDetails.put("ovcHost", host);

				if (ConnectionStatus.CONNECTION_SUCCESS == connectionStatus) {
					logger.debug("Connection Success for OVC: {} on IP:{}", ovc.getName(), ip);
					success = true;
					ovcResult.put("ovc", ovcDetails);
					break;
				} else {
					logger.debug("Connection failure for OVC: {} on IP: {}, reason: {}", ovc.getName(), ip, status);
				}

			}
			// Example: IP A returns OVC_DOWN and IP B returns INVALID_CREDENTIALS, so
			// INVALID_CREDENTIALS is reported.
			if (!success) {
				if (connectionByIP.containsValue(ConnectionStatus.INVALID_CREDENTIALS)) {
					ovcResult.put(JSON_STATUS, ConnectionStatus.INVALID_CREDENTIALS.getStatus());
				} else if (connectionByIP.containsValue(ConnectionStatus.OVC_DOWN)) {
					ovcResult.put(JSON_STATUS, ConnectionStatus.OVC_DOWN.getStatus());
				} else {
					ovcResult.put(JSON_STATUS, ConnectionStatus.NETWORK_ERROR.getStatus());
				}
			}
		} catch (IllegalStateException e) {
			ovcResult.put(JSON_STATUS, ConnectionStatus.OVC_DOWN.getStatus());
		}
		logger.debug("getOVCConnectionDetails() - end: {}", ovcResult);
		return ovcResult;
	}

	/**
	 * Retrieve all OVCs on all (known) hosts.
	 *
	 * @return all OVC virtual machines
	 */
	public Set<VirtualMachine> getAllOvcs() {
		logger.debug("getAllOvcs() - start");
		List<Host> configuredHosts = hostSystemUtils.getConfiguredHosts();
		Set<String> hosts;
		// A null host list falls back to the hosts in configuration. An empty but non-null list
		// yields no hosts and so no OVCs.
		if (configuredHosts != null) {
			logger.debug("getAllOvcs() - get hostnames from vcenter");
			hosts = configuredHosts.stream().map(Host::getIPAddress).collect(Collectors.toSet());
		} else {
			logger.debug("getAllOvcs() - get hostnames from config");
			hosts = virtualConfigurationManager.getConfiguredHosts();
		}

		logger.debug("getAllOvcs() - getting OVCs from hosts{}", hosts);

		Set<VirtualMachine> controllers = new HashSet<>();

		try {
			// VMs are first collected into a set so that a VM listed under several hosts is
			// counted once. Any exception anywhere in this pipeline switches to the stored-IP
			// lookup.
			controllers = hosts.stream().map(host -> hostSystemUtils.getVirtualMachinesForHost(host))
					.flatMap(Collection::stream)
					.collect(Collectors.toSet()).stream()
					.filter(vm -> StringUtils.startsWithIgnoreCase(vm.getName(), OMNI_STACK_VC_FILTER))
					.peek(vm -> logger.debug("got OVC {}", vm.getName()))
					.collect(Collectors.toSet());
		} catch (Exception e) {
			logger.error("getAllOvcs() - getting OVCs for hosts {} from VM list failed, trying by IP, error: {}",
					hosts, e);
			controllers = getAllOvcsByIP(hosts);
		}

		logger.debug("getAllOvcs() - end");
		return controllers;
	}

	/**
	 * Only considers stored details whose host is in the given set. An entry is skipped when its
	 * host connection or its VM lookup returns null.
	 */
	private Set<VirtualMachine> getAllOvcsByIP(Set<String> hosts) {
		logger.debug("getAllOvcsByIP() - start");
		Set<VirtualMachine> controllers = new HashSet<>();

		loadSimplivityDetails().stream()
				.filter(details -> hosts.contains(details.getHost()))
				.collect(Collectors.toList())
				.forEach(details -> {
					logger.debug("getAllOvcsByIP() - retrieving VM for OVC {} on host {}", details.getOvcName(),
							details.getHost());
					ServiceInstance serviceInstance = vmwareConnection.getESXiHostInstance(details.getHost());
					if (serviceInstance == null) {
						logger.error("getAllOvcsByIP() - failed to retrieve host connection for host {}",
								details.getHost());
						// Returning from the lambda skips only this entry; forEach goes on with
						// the rest.
						return;
					}
					logger.debug("getAllOvcsByIP() - retrieving VM for OVC with IP {}", details.getOvcIP());
					VirtualMachine vm = hostSystemUtils.getVirtualMachineByIp(serviceInstance, details.getOvcIP());
					if (vm == null) {
						logger.error("getAllOvcsByIP() - failed to retrieve VM for OVC IP {}", details.getOvcIP());
						return;
					}
					controllers.add(vm);
				});

		logger.debug("getAllOvcsByIP() - end");
		return controllers;
	}

	/**
	 * Takes the first VM on each host whose name carries the prefix. Hosts without such a VM do
	 * not appear in the map.
	 */
	public Map<String, VirtualMachine> getVirtualControllerVMs(Set<String> hosts) {
		Map<String, VirtualMachine> ocvsByHost = new HashMap<>();

		for (String host : hosts) {
			Optional<VirtualMachine> ovc = hostSystemUtils.getVirtualMachinesForHost(host).stream()
					.filter(el -> StringUtils.startsWithIgnoreCase(el.getName(), OMNI_STACK_VC_FILTER)).findFirst();
			if (ovc.isPresent()) {
				VirtualMachine controllerVm = ovc.get();
				logger.debug("Found OVC: {} for Host: {}", controllerVm.getName(), host);
				ocvsByHost.put(host, controllerVm);
			}
		}
		return ocvsByHost;
	}

	/**
	 * The map keys are unique host strings, so toMap cannot hit a duplicate key.
	 */
	public Map<String, VirtualMachine> getPoweredOnVirtualControllerVMs(Set<String> hosts) {
		Map<String, VirtualMachine> ocvsByHost = getVirtualControllerVMs(hosts);

		logger.debug("getPoweredOnVirtualControllerVMs() - number of OVCs found: {}", ocvsByHost.size());
		ocvsByHost = ocvsByHost.entrySet().stream()
				.filter(entryVM -> virtualMachineUtils.isPoweredOn(entryVM.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		logger.debug("getPoweredOnVirtualControllerVMs() - number of OVCs powered on: {}", ocvsByHost.size());
		return ocvsByHost;
	}

	/**
	 * Advanced non-physical groups read their own per-group setting. All other groups share the
	 * HostConfigSettings value.
	 */
	public boolean getOvcStartupEnabled(int group) {
		logger.debug("getOvcStartupEnabled() - group {}", group);

		boolean result;
		if (advancedSetupHelper.isAdvancedNonPhysical(group)) {
			result = virtualConfigurationManager.getBooleanAdvanced(group, "ovc_startup_enable");
		} else {
			result = config.getBoolean("HostConfigSettings", "ovc_startup_enable");
		}

		logger.debug("getOvcStartupEnabled() - result: {}", result);
		return result;
	}

	public int getOvcStartupDuration(int group) {
		logger.debug("getOvcStartupDuration() - group {}", group);

		int result;
		if (advancedSetupHelper.isAdvancedNonPhysical(group)) {
			result = virtualConfigurationManager.getDurationAdvanced(group, "ovc_startup_duration");
		} else {
			result = config.getInt("HostConfigSettings", "ovc_startup_duration");
		}

		logger.debug("getOvcStartupDuration() - result: {}", result);
		return result;
	}

	/**
	 * Works on the hosts in configuration, not on any caller's set. For each host it takes the
	 * first startup-list name that begins with the prefix (case-sensitive) and resolves that name
	 * to a VM over a direct ESXi connection. A failed connection or lookup leaves that host out of
	 * the map.
	 */
	public Map<String, VirtualMachine> getStartupOVCs() {
		logger.debug("getStartupOVCs() - start");
		Map<String, VirtualMachine> ovcsByHost = new HashMap<>();
		for (String host : virtualConfigurationManager.getConfiguredHosts()) {
			// Get the first startup VM that is an OVC
			Optional<String> ovc = virtualisationStatusStore.getStartupVMList(host).stream()
					.filter(el -> StringUtils.startsWith(el, OMNI_STACK_VC_FILTER)).findFirst();

			if (ovc.isPresent()) {
				logger.debug("getStartupOVCs() - Found startup OVC: {} for host: {}", ovc.get(), host);
				ServiceInstance serviceInstance = vmwareConnection
						.getESXiHostInstance(hostSystemUtils.getESXIConnStr(null, host));
				if (serviceInstance != null) {
					try {
						ovcsByHost.put(host, virtualMachineUtils.getVirtualMachineFromVMName(serviceInstance,
								ovc.get()));
					} catch (RemoteException e) {
						logger.warn("getStartupOVCs() - Failed to look up VM for: {}", ovc.get());
					}
				} else {
					logger.error("getStartupOVCs() - Failed to connect to host: {}.  Please verify host credentials.",
							host);
				}
			}
		}
		logger.debug("getStartupOVCs() - end");
		return ovcsByHost;
	}

	/**
	 * Returns false only when startup attempts were made and at least one failed. With startup
	 * disabled no attempts are made and the result is true. The timer sleeps the startup duration
	 * when attempts were made, or on the first iteration. Example: startup enabled, two attempts,
	 * one failure, so the method waits and returns false.
	 */
	public boolean startOVCs(Set<String> hosts, int group) {
		logger.debug("startOVCs - start");

		Map<String, VirtualMachine> startupOVCs = getStartupOVCs();
		boolean startupEnabled = getOvcStartupEnabled(group);
		int startupDuration = getOvcStartupDuration(group);
		boolean success = true;
		CountdownTimer timer = new CountdownTimer(startupDuration, TimeUnit.SECONDS);
		OvcStartupResults results = new OvcStartupResults();

		if (startupEnabled) {
			results = runStartupOnHosts(hosts, startupOVCs);
		}

		if (results.hasStartupAttempts()) {
			success = !results.hasFailures();
			logger.debug("startOVCs: wait for startup duration due to OVC startup attempts.");
			timer.sleep();
		} else if (isFirstStartupIteration()) {
			logger.debug("startOVCs: wait for startup duration due to first startup iteration.");
			timer.sleep();
		}

		// Cleared on every call, so only the very first call waits without any startup attempts.
		setFirstStartupIteration(false);

		logger.debug("startOVCs - end: {}", success);
		return success;
	}

	/**
	 * The pool has one thread per host entry. Executors.newFixedThreadPool throws
	 * IllegalArgumentException for zero, so an empty host set fails here. A task is submitted only
	 * for a healthy, non-blank host whose startup OVC exists and is powered off.
	 */
	private OvcStartupResults runStartupOnHosts(Set<String> hosts, Map<String, VirtualMachine> startupOVCs) {
		logger.debug("runStartupOnHosts() - start, Hosts: {}, VMs: {}", hosts, startupOVCs.values());
		OvcStartupResults results = new OvcStartupResults();
		ExecutorService executor = Executors.newFixedThreadPool(hosts.size());
		Set<Future<Boolean>> ovcFutures = new HashSet<>();

		for (String host : hosts) {
			if (StringUtils.isBlank(host)) {
				continue;
			}

			if (hostSystemUtils.isHostHealthy(host)) {
				VirtualMachine ovc = startupOVCs.get(host);

				if (ovc != null && virtualMachineUtils.isPoweredOff(ovc)) {
					logger.debug("runStartupOnHosts() - scheduling startup task for {}", ovc.getName());
					ovcFutures.add(executor.submit(new PowerOnOvcCallable(
							virtualMachineUtils, hostSystemUtils, virtualizationLoggingUtils, host, ovc,
							virtualisationStatusStore, vmwareConnection)));
				}
			} else {
				logger.debug("runStartupOnHosts() - Skip OVC startup for host {} as it is not healthy", host);
			}
		}

		// shutdown() stops new submissions but lets queued tasks finish; the get calls below block
		// until each one completes.
		executor.shutdown();

		for (Future<Boolean> future : ovcFutures) {
			try {
				results.setSuccess(future.get());
			} catch (InterruptedException e) {
				logger.debug("runStartupOnHosts() - Unexpected result when starting OVC: {}", e);
				results.setSuccess(false);
				// Restores the interrupt flag that get cleared when it threw, so callers can still
				// see the interruption.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				logger.debug("runStartupOnHosts() - Unexpected result when starting OVC: {}", e);
				results.setSuccess(false);
			}
		}
		logger.debug("runStartupOnHosts() - end, successes: {}, failures: {}",
				results.getSuccesses(), results.getFailures());
		return results;
	}

	/**
	 * True when any OVC on any known host is powered off. shutdownOVC uses this to request a
	 * forced shutdown.
	 */
	private boolean hasPoweredOffOVCs() {
		logger.debug("hasPoweredOffOVCs() - start");
		int count = 0;
		boolean result = getAllOvcs().stream()
				.anyMatch(vm -> virtualMachineUtils.isPoweredOff(vm));

		logger.debug("hasPoweredOffOVCs() - result: {}", result);
		return result;
	}

	/**
	 * Connects, sends the shutdown command with the force flag, the configured delay and the
	 * shared timer, then polls port 22 every POLL_DELAY seconds until it stops answering or the
	 * timer elapses. Failures are reported through the virtualization event log. The finally block
	 * counts the latch down on every path, so waiters on queueOvcShutdownTasks latches are
	 * released even when connecting fails.
	 */
	public void shutdownOVC(@NonNull SimplivityDetails ovc) {
		boolean virtualControllerFound = false;
		boolean success = false;

		boolean force = hasPoweredOffOVCs();
		int forceDelay = getOvcForceShutdownDelay();
		logger.debug("shutdownOVC() - forcing shutdown: {}, delay: {}", force, forceDelay);

		virtualizationLoggingUtils.logSimplivityOVCShutdownEvent(ovc.getOvcName());
		try {
			SimplivityConnection virtualController = simplivityConnectionManager
					.createConnection(ovc);
			virtualController.connect();
			success = virtualController.shutdownVirtualController(force, forceDelay, ovc.getTimer(),
					ovc.getOvcPassword());
			virtualControllerFound = true;
			// Recorded whenever the command returned, even with a false result. Not reached if
			// connect or the command throws.
			virtualisationStatusStore.saveVMToPropertyFile(ovc.getHost(), ovc.getOvcName());

			if (success) {
				// Each pass costs up to PORT_CHECK_TIMEOUT for the probe plus POLL_DELAY of sleep.
				// Example: about 6 seconds per pass, so a 30-second remaining budget allows
				// roughly five passes.
				while (virtualConfigurationManager.isHostAvailable(ovc.getOvcIP(), SSH_PORT, PORT_CHECK_TIMEOUT,
						TimeUnit.SECONDS)) {
					if (ovc.getTimer().hasElapsed()) {
						logger.error(
								"shutdownOVC() - OVC {} accepted shutdown commands, but did not shut down gracefully within allocated time.",
								ovc.getOvcName());
						success = false;
						break;
					}
					logger.debug("shutdownOVC() - OVC {} still up.  Waiting...", ovc.getOvcName());
					CountdownTimer timer = new CountdownTimer(POLL_DELAY, TimeUnit.SECONDS);
					timer.sleep();
				}
				logger.debug("shutdownOVC() - OVC {} has stopped.", ovc.getOvcName());
			}

			if (!success) {
				logger.error("shutdownOVC() - OVC {} did not shut down gracefully.", ovc.getOvcName());
				virtualizationLoggingUtils.logSimplivityOVCShutdownFailedEvent(ovc.getOvcName());
			}
		} catch (RemoteException e) {
			// RemoteException is a subclass of IOException, so it must be caught first. An
			// AuthenticationException root cause is logged as an authentication failure rather
			// than a connection failure.
			if (ExceptionUtils.getRootCause(e) instanceof AuthenticationException) {
				logger.error("shutdownOVC() - Authentication failed for OVC: {}", ovc.getOvcName());
				virtualizationLoggingUtils.logSimplivityOVCAuthFailedEvent(ovc.getOvcName());
			} else {
				logger.error("shutdownOVC() - Connection issue to OVC: {}, {}", ovc.getOvcName(), e);
				virtualizationLoggingUtils.logSimplivityOVCConnFailedEvent(ovc.getOvcName());
			}
		} catch (IOException e) {
			logger.error("shutdownOVC() - Connection issue to OVC: {}, {}", ovc.getOvcName(), e);
			virtualizationLoggingUtils.logSimplivityOVCConnFailedEvent(ovc.getOvcName());
		} finally {
			ovc.getShutdownLatch().countDown();
		}
	}

	/**
	 * Only stored OVCs on the protected hosts whose port 22 answers are queued. OVCs that are
	 * already unreachable get no latch. An empty result means there is nothing to wait for.
	 */
	public Set<CountDownLatch> queueOvcShutdownTasks(@NonNull Set<String> protectedHosts,
			@NonNull CountdownTimer timer) {
		logger.debug("queueOvcShutdownTasks() - start with {} hosts", protectedHosts.size());
		Set<CountDownLatch> latches = new HashSet<>();

		List<SimplivityDetails> ovcDetails = loadSimplivityDetails().stream()
				.filter(detail -> protectedHosts.contains(detail.getHost()))
				.collect(Collectors.toList());

		if (ovcDetails.isEmpty()) {
			logger.warn("queueOvcShutdownTasks() - Configuration does not list any OVCs for shutdown.");
			return latches;
		}

		for (SimplivityDetails ovc : ovcDetails) {
			if (virtualConfigurationManager.isHostAvailable(ovc.getOvcIP(), SSH_PORT, PORT_CHECK_TIMEOUT,
					TimeUnit.SECONDS)) {
				// The same timer instance goes to every OVC, so all of them share one deadline.
				ovc.setTimer(timer);
				if (shutdownQueue.offer(ovc)) {
					logger.debug("queueOvcShutdownTasks() - Queued OVC {} for shut down", ovc.getOvcName());
					latches.add(ovc.getShutdownLatch());
				} else {
					logger.error("queueOvcShutdownTasks() - Failed to queue OVC {} for shut down.",
							ovc.getOvcName());
				}
			} else {
				logger.debug("queueOvcShutdownTasks() - OVC {} is already down.", ovc.getOvcName());
			}
		}
		logger.debug("queueOvcShutdownTasks() - end");
		return latches;
	}

	/**
	 * Case-insensitive prefix match, the same rule as filterOutSimplivitySpecialVMs but on
	 * PrioritizedVM names.
	 */
	public List<PrioritizedVM> filterOVCsFromPrioritizedVMList(@NonNull List<PrioritizedVM> vmList) {
		return vmList.stream().filter(vm -> !StringUtils.startsWithIgnoreCase(vm.getVMName(), OMNI_STACK_VC_FILTER))
				.collect(Collectors.toList());
	}

	public List<VirtualMachine> filterOutSimplivitySpecialVMs(@NonNull List<VirtualMachine> vmList) {
		return vmList.stream().filter(vm -> !StringUtils.startsWithIgnoreCase(vm.getName(), OMNI_STACK_VC_FILTER))
				.collect(Collectors.toList());
	}

	/**
	 * Uses the stored credentials and requires every powered-on OVC to be checked.
	 */
	public JsonObject checkOvcConnections(@NonNull Set<String> hosts) {
		return checkOvcConnections(getSimplivityUser(), getSimplivityPassword(), true, hosts);
	}

	/**
	 * Early exits cover blank credentials, no OVC on the target hosts, and no powered-on OVC. The
	 * final status is the smallest numeric value among the starting value and every per-OVC
	 * status, so the outcome depends on the ConnectionStatus numbering.
	 */
	public JsonObject checkOvcConnections(@NonNull String username, @NonNull String password, boolean checkAllOvcs,
			@NonNull Set<String> targetHosts) {
		logger.debug("checkOvcConnections() - start");
		JsonObject connectionsByOvc = new JsonObject();

		if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			logger.warn("checkOvcConnections() - Can't connect to OVCs with blank credentials.");
			connectionsByOvc.put("status", ConnectionStatus.INVALID_CREDENTIALS.getStatus());
			return connectionsByOvc;
		}

		Map<String, VirtualMachine> controllerByHost = getVirtualControllerVMs(targetHosts);
		if (controllerByHost.isEmpty()) {
			logger.warn("checkOvcConnections() - Failed to find OVCs for target hosts.");
			connectionsByOvc.put("status", ConnectionStatus.NO_OVC_FOUND.getStatus());
			return connectionsByOvc;
		}

		Map<String, VirtualMachine> poweredOnVirtualControllerVMsByHost = getPoweredOnVirtualControllerVMs(
				targetHosts);
		if (poweredOnVirtualControllerVMsByHost.isEmpty()) {
			logger.warn("checkOvcConnections() - Failed to find powered on OVCs for target hosts.");
			connectionsByOvc.put("status", ConnectionStatus.NO_OVC_FOUND.getStatus());
			return connectionsByOvc;
		}

		JsonArray ovcDetails = new JsonArray();
		int finalStatus = ConnectionStatus.CONNECTION_SUCCESS.getStatus();

		// When some found OVCs are powered off, a full check starts from OVC_DOWN instead of
		// success.
		if (checkAllOvcs && poweredOnVirtualControllerVMsByHost.size() < controllerByHost.size()) {
			logger.warn("checkOvcConnections() - Not all OVCs are powered on. OVCs found: {} - OVCs powered on: {}",
					controllerByHost.size(), poweredOnVirtualControllerVMsByHost.size());
			finalStatus = ConnectionStatus.OVC_DOWN.getStatus();
		}

		List<JsonObject> connectionDetails = new ArrayList<>();
		// If checking all OVCs, must try to connect to each OVC on its host,
		// using each of its IPs until one succeeds (meaning we can at least
		// connect to one of the OVC's IPs)
		if (checkAllOvcs) {
			logger.debug("checkOvcConnections() - Conection check to all hosts...");
			connectionDetails = poweredOnVirtualControllerVMsByHost.entrySet().stream()
					.map(entryVM -> getOVCConnectionDetails(entryVM.getKey(), entryVM.getValue(), username, password))
					.collect(Collectors.toList());
		} else {
			// if not checking all OVCs, can return on first successful connection
			logger.debug("checkOvcConnections() - Connection check to any host...");
			// The stream is lazy, so findFirst stops probing once one OVC succeeds. Which OVC is
			// tried first follows HashMap order. If none succeed, the status becomes
			// INVALID_CREDENTIALS whatever the real cause was, and "ovcs" stays empty.
			Optional<JsonObject> connDetails = poweredOnVirtualControllerVMsByHost.entrySet().stream()
					.map(entryVM -> getOVCConnectionDetails(entryVM.getKey(), entryVM.getValue(), username, password))
					.filter(ovcDetail -> ConnectionStatus.CONNECTION_SUCCESS.getStatus() == (int) ovcDetail.get(JSON_STATUS))
					.findFirst();
			if (connDetails.isPresent()) {
				connectionDetails.add(connDetails.get());
			} else {
				finalStatus = ConnectionStatus.INVALID_CREDENTIALS.getStatus();
			}
		}

		for (JsonObject detail : connectionDetails) {
			finalStatus = Math.min(finalStatus, (int) detail.get(JSON_STATUS));
			ovcDetails.add(detail);
		}
		connectionsByOvc.put(JSON_STATUS, finalStatus);
		connectionsByOvc.put("ovcs", ovcDetails);

		logger.debug("checkOvcConnections() - end: {}", connectionsByOvc);
		return connectionsByOvc;
	}

	/**
	 * A null or empty argument skips that filter. The result is true when every remaining stored
	 * OVC answers on port 22, which includes the empty case (0 == 0).
	 */
	public boolean isSimplivityUp(Set<String> targetHosts, Map<String, VirtualMachine> poweredOnOVCsByHost) {
		logger.debug("isSimplivityUp() - start");
		int numberOfUps = 0;

		// Collect all cluster details.
		List<SimplivityDetails> simplivityDetailsList = loadSimplivityDetails();

		if (targetHosts != null && !targetHosts.isEmpty()) {
			simplivityDetailsList = simplivityDetailsList.stream()
					.filter(ovcDetails -> targetHosts.contains(ovcDetails.getHost()))
					.collect(Collectors.toList());
		}

		if (poweredOnOVCsByHost != null && !poweredOnOVCsByHost.isEmpty()) {
			simplivityDetailsList = simplivityDetailsList.stream()
					.filter(ovcDetails -> poweredOnOVCsByHost.keySet().contains(ovcDetails.getHost()))
					.collect(Collectors.toList());
		}

		List<SimplivityDetails> up = simplivityDetailsList.stream()
				.filter(detail -> virtualConfigurationManager.isHostAvailable(
						detail.getOvcIP(), SSH_PORT, PORT_CHECK_TIMEOUT, TimeUnit.SECONDS))
				.collect(Collectors.toList());

		// If all the clusters are reachable then Simplivity(OVC) is up
		boolean result = (simplivityDetailsList.size() == up.size());

		logger.debug("isSimplivityUp() - result: {}", result);
		return result;
	}

	/**
	 * Returns CONNECTION_SUCCESS only when port 22 answers, the connection opens and the peer
	 * identifies as a virtual controller. A reachable port whose peer is not a controller keeps
	 * the NETWORK_ERROR default. An unreachable port gives OVC_DOWN. RemoteException is caught
	 * before IOException and maps to INVALID_CREDENTIALS. If connect or the controller check
	 * throws, disconnect is skipped.
	 */
	public ConnectionStatus checkSimplivityClusterConnection(SimplivityDetails ovcDetails) {
		logger.debug("checkSimplivityClusterConnection() - start");
		ConnectionStatus returnVal = ConnectionStatus.NETWORK_ERROR;

		try {
			if (virtualConfigurationManager.isHostAvailable(ovcDetails.getOvcIP(), SSH_PORT,
					PORT_CHECK_TIMEOUT, TimeUnit.SECONDS)) {
				ovcDetails.setTimeout(INTERACTIVE_SHELL_TIMEOUT, TimeUnit.SECONDS);
				SimplivityConnection conn = simplivityConnectionManager.createConnection(ovcDetails);
				conn.connect();

				// The connection to the host does not imply that the OVC is running on the
				// host.
				if (conn.isVirtualController()) {
					returnVal = ConnectionStatus.CONNECTION_SUCCESS;
				}
				conn.disconnect();
			} else {
				returnVal = ConnectionStatus.OVC_DOWN;
			}
		} catch (RemoteException e) {
			returnVal = ConnectionStatus.INVALID_CREDENTIALS;
		} catch (IOException e) {
			// This will also catch ConnectException which indicates
			// Network error
			returnVal = ConnectionStatus.NETWORK_ERROR;
		}

		logger.debug("checkSimplivityClusterConnection() - Host: {}, Result: {}", ovcDetails.getOvcIP(), returnVal);
		return returnVal;
	}

	/**
	 * Asks each stored OVC in turn and stops at the first non-blank answer. The result is null
	 * when nothing is stored or every attempt fails or returns blank. An IOException only moves on
	 * to the next OVC.
	 */
	public String getVersion() {
		logger.debug("getVersion() - start");
		String output = null;

		List<SimplivityDetails> simplivityDetailsList = loadSimplivityDetails();

		for (SimplivityDetails details : simplivityDetailsList) {
			try {
				details.setTimeout(INTERACTIVE_SHELL_TIMEOUT, TimeUnit.SECONDS);
				SimplivityConnection connection = simplivityConnectionManager
						.createConnection(details);
				connection.connect();
				output = connection.getVersion();
				connection.disconnect();

				if (StringUtils.isNotBlank(output)) {
					logger.info("getVersion() - Result: {}", output);
					break;
				}
			} catch (IOException e) {
				logger.debug("getVersion() - Exception", e);
			}
		}

		logger.debug("getVersion() - Result: {}", output);
		return output;
	}

	/**
	 * Defaults to 60 when the key is absent.
	 */
	public int getOvcForceShutdownDelay() {
		return config.getInt("SimplivityClusterDetails", "ovc_force_shutdown_delay",
				Integer.valueOf(60));
	}

	/**
	 * Advanced non-physical groups read "advanced_ups_setup_" plus the group number, for example
	 * "advanced_ups_setup_2". Both paths default to 300.
	 */
	public int getOvcShutdownDuration(int group) {
		logger.debug("getOvcShutdownDuration() - start");
		int duration;
		if (advancedSetupHelper.isAdvancedNonPhysical(group)) {
			logger.debug("getOvcShutdownDuration() - get setting from advanced group: {}", group);
			duration = config.getInt("advanced_ups_setup_" + group, "ovc_shutdown_duration",
					Integer.valueOf(300));
		} else {
			logger.debug("getOvcShutdownDuration() - get setting from {}", "HostConfigSettings");
			duration = config.getInt("HostConfigSettings", "ovc_shutdown_duration",
					Integer.valueOf(300));
		}

		logger.debug("getOvcShutdownDuration() - result: {}", duration);
		return duration;
	}

	/**
	 * Splits the three comma lists and pairs them by position. StringUtils.split drops empty
	 * tokens, so positions line up only when all three lists have matching non-empty entries. IP
	 * or host lists shorter than the name list throw ArrayIndexOutOfBoundsException. Triples with
	 * any empty trimmed part are skipped. If any list is blank, a single placeholder with user
	 * "svtcli" and null fields is returned. The user is trimmed; the password is not.
	 */
	public List<SimplivityDetails> parseSimplivityDetails(PageContext context) {
		logger.debug("parseSimplivityDetails() - start");

		String user = StringUtils.trim(context.getPostQueryValue("simplivity_ovc_user"));
		String password = context.getPostQueryValue("simplivity_ovc_password");

		String ovcs = context.getPostQueryValue("ovcNames");
		String ips = context.getPostQueryValue("ovcIPs");
		String hosts = context.getPostQueryValue("ovcHosts");
		logger.debug("parseSimplivityDetails() - Simplivity Details from Page: User: {}, OVCs: {}, IPs: {}, Hosts: {}",
				user, ovcs, ips, hosts);

		List<SimplivityDetails> list = new ArrayList<>();

		if (StringUtils.isNotBlank(ovcs) && StringUtils.isNotBlank(ips) && StringUtils.isNotBlank(hosts)) {
			String[] ovcNames = StringUtils.split(ovcs, ",");
			String[] ovcIPs = StringUtils.split(ips, ",");
			String[] ovcHosts = StringUtils.split(hosts, ",");

			for (int detailIndex = 0; detailIndex < ovcNames.length; detailIndex++) {
				String ovcName = StringUtils.trim(ovcNames[detailIndex]);
				String ovcIP = StringUtils.trim(ovcIPs[detailIndex]);
				String ovcHost = StringUtils.trim(ovcHosts[detailIndex]);

				if (StringUtils.isNotEmpty(ovcName) && StringUtils.isNotEmpty(ovcIP)
						&& StringUtils.isNotEmpty(ovcHost)) {
					list.add(new SimplivityDetails(ovcHost, ovcIP, ovcName, user, password));
				}
			}
		} else {
			list.add(new SimplivityDetails(null, null, null, "svtcli", null));
		}

		return list;
	}

	/**
	 * The same parsing and placeholder rules as the PageContext variant, but reading from servlet
	 * parameters.
	 */
	public List<SimplivityDetails> parseSimplivityDetails(HTTPServletParameterMap map) {
		logger.debug("parseSimplivityDetails() - start");

		String user = StringUtils.trim(map.getString("simplivity_ovc_user"));
		String password = map.getString("simplivity_ovc_password");

		String ovcs = map.getString("ovcNames");
		String ips = map.getString("ovcIPs");
		String hosts = map.getString("ovcHosts");
		logger.debug("parseSimplivityDetails() - Simplivity Details from Page: User: {}, OVCs: {}, IPs: {}, Hosts: {}",
				user, ovcs, ips, hosts);

		List<SimplivityDetails> list = new ArrayList<>();

		if (StringUtils.isNotBlank(ovcs) && StringUtils.isNotBlank(ips) && StringUtils.isNotBlank(hosts)) {
			String[] ovcNames = StringUtils.split(ovcs, ",");
			String[] ovcIPs = StringUtils.split(ips, ",");
			String[] ovcHosts = StringUtils.split(hosts, ",");

			for (int detailIndex = 0; detailIndex < ovcNames.length; detailIndex++) {
				String ovcName = StringUtils.trim(ovcNames[detailIndex]);
				String ovcIP = StringUtils.trim(ovcIPs[detailIndex]);
				String ovcHost = StringUtils.trim(ovcHosts[detailIndex]);

				if (StringUtils.isNotEmpty(ovcName) && StringUtils.isNotEmpty(ovcIP)
						&& StringUtils.isNotEmpty(ovcHost)) {
					list.add(new SimplivityDetails(ovcHost, ovcIP, ovcName, user, password));
				}
			}
		} else {
			list.add(new SimplivityDetails(null, null, null, "svtcli", null));
		}

		return list;
	}

	/**
	 * Collect all OVC Hostnames.
	 *
	 * @return all host names as string list
	 */
	public List<String> getOvcHostnames() {
		// One entry per stored OVC, so duplicates appear when OVCs share a host, and null appears
		// for entries that have no host key.
		List<String> hostNames = loadSimplivityDetails().stream()
				.map(SimplivityDetails::getHost).collect(Collectors.toList());

		logger.debug("getOvcHostnames() - returning {}", hostNames);

		return hostNames;
	}

}
