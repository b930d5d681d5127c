/*
 * Shuts down the virtualization layer of one ESXi host as part of a power-event shutdown, driven
 * by run(). run first checks that the host is usable and the setup is managed, then resolves the
 * host's names and connection address and picks a per-host UPS setup in advanced mode. It then
 * adjusts cluster DRS, starts the enter-maintenance-mode task, migrates VMs and shuts down VMs and
 * vApps, and finally records where vCenter and PCNS run so the host's own shutdown can be
 * targeted. Per-host data lives in a VMHostState, and results go into the ShutdownState passed in.
 * checkMaintenanceModeResult can be polled later to inspect the maintenance task.
 */
package com.meldevo.m11.components.shutdowner.vmware;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.vappshutdown.VAppShutdownRunnable;
import com.meldevo.m11.components.shutdowner.vmware.vmmigration.VMMigration;
import com.meldevo.m11.components.shutdowner.vmware.vmshutdown.VMShutdownRunnable;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.IPUtils;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.Timedout;
import com.vmware.vim25.VirtualMachineGuestState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * VirtualizationShutdownRunnable class, executes steps to shutdown virtualization
 * 
 */
public class VirtualizationShutdownRunnable implements Runnable {

	private static final Logger logger = LogManager
			.getLogger(VirtualizationShutdownRunnable.class);

	/**
	 * Receives results of this run, such as resolved ESXi addresses, the vCenter VM UUID and where
	 * PCNS is installed.
	 */
	private ShutdownState theState = null;
	/**
	 * Holds every per-host value read or written during run, including the host reference, names,
	 * group index and vSAN settings.
	 */
	private VMHostState hostState = null;

	/**
	 * Set only by putHostIntoMaintenanceMode, and only when the enter request was actually issued;
	 * null means no task exists, and the result checks then return early.
	 */
	private com.vmware.vim25.mo.Task hostInMaintenanceModeTask;
	/**
	 * Marks that a terminal maintenance-mode event (entered, error or cancelled) was already
	 * logged, so checkMaintenanceModeResult does not log a second event for the same task.
	 */
	private boolean bMaintenanceResultLogged = false;
	private ServiceManager services;

	/**
	 * VirtualizationShutdownRunnable constructor
	 * 
	 * @param theState
	 * @param hostSystem
	 * @param si
	 * @param criticalHostName
	 */
	public VirtualizationShutdownRunnable(ShutdownState theState,
			HostSystem hostSystem, ServiceInstance si, int groupIdx,
			Set<String> criticalHostArray, String criticalHostName, @NonNull ServiceManager sm) {
		this.services = sm;
		this.theState = theState;

		logger.debug("VirtualizationShutdownRunnable ctor - HostSystem: {}",
				(hostSystem != null) ? hostSystem.getName() : "NULL");
		
		// The advanced-mode flag is read once here, so a change of that setting after construction
		// does not affect this instance.
		hostState = new VMHostState(si, hostSystem, groupIdx,
				criticalHostArray, criticalHostName,
				services.getAdvancedSetupHelper().isAdvancedShutdownMode(), services);
		
		// Read at construction; putHostIntoMaintenanceMode checks it before the delay flag, so
		// skip wins when both are set.
		hostState.setSkipMaintenanceModeEnabled(services.getVirtualConfigurationManager()
			.isSkipMaintenanceModeEnabled());

	}

	/**
	 * These vSAN setters only forward into hostState; checkSkipVirtualizationShutdown reads the
	 * datastore name during run, so they take effect only if called before run starts.
	 */
	public void setVsanNonCriticalHost(boolean vsanNonCriticalHost) {
		hostState.setVsanNonCriticalHost(vsanNonCriticalHost);
	}

	public void setVsanDatastoreName(String vsanDatastoreName) {
		hostState.setVsanDatastoreName(vsanDatastoreName);
	}

	public void setVsanWitnessHostIp(String vsanWitnessHostIp) {
		hostState.setVsanWitnessHostIp(vsanWitnessHostIp);
	}

	/**
	 * This method is implemented to execute steps to shutdown virtualization
	 */
	public void run() {


		// Each step below depends on values set by the earlier ones, so the order is part of the
		// contract.
		logger.debug("run() - start, host: {}", hostState.getMappedHostName());
		UPSSetup upsSetup = null;
		// Stops with nothing changed when the host is missing, invalid, unresponsive or powered
		// off, or when the configuration is not managed.
		if (!canVirtualizationShutdownProceed()) {
			return;
		}		

		// Must run before anything that compares host names, because it fills in the host system
		// name, critical host name and connection address.
		setProperties();

		// In advanced mode a missing UPS setup aborts the run; in standard mode upsSetup stays
		// null and every later setting falls back to global configuration.
		if (hostState.isAdvancedMode()) {
			upsSetup = getAdvancedUPSSetup();
			if (upsSetup == null) {
				return;
			}
		}

		// Has to precede checkDrsWithDelayMaintenanceMode and putHostIntoMaintenanceMode, both of
		// which read the delay flag set here.
		setDelayMaintenanceMode(upsSetup);
		// Evaluated before the lock below because it queries whether this host is still unlocked
		// for shutdown in the status store.
		boolean skipVirtualizationShutdown = checkSkipVirtualizationShutdown();

		services.getVirtualisationStatusStore().lockHostForShutdown(
				hostState.getMappedHostName());

		// Check for DRS and Delay Maint. Mode
		checkDrsWithDelayMaintenanceMode();

		checkIfPCNSRunningOnVM();

		// The vApp list is computed before waiting on startups so the later vApp shutdown works
		// from a list fixed at this point.
		services.getVAppShutdownUtils()
				.computeVirtualAppsToShutdown(theState, hostState);

		services.getVmShutdownUtils()
				.waitIfVMStartupInProgress(theState, hostState);

		services.getVAppShutdownUtils()
				.waitIfVAppStartupInProgress(theState, hostState);

		
		
		// The task is asynchronous on the server, so it is started before migration and guest
		// shutdown and can finish once the host's VMs are migrated or off.
		putHostIntoMaintenanceMode();
		
		if (!skipVirtualizationShutdown) {
			virtualizationShutdown(upsSetup);
		} else {
			logger.debug("virtualizationShutdown() - skipping VMMigration, VM/vApp Shutdown, because FTT already turned off the VMs ");
		}
		
		// Runs even when guest shutdown was skipped, because the vCenter and PCNS placement it
		// records is needed for the host shutdown itself.
		initiateTargetHostShutdown();
		// Logs the task outcome only if it already reached success or error; a task still running
		// is left for checkMaintenanceModeResult.
		logEnterMaintenanceModeResult();

		logger.debug("run() - end");
	}

	private void checkDrsWithDelayMaintenanceMode() {

		logger.debug("checkDrsWithDelayMaintenanceMode() - start");
		
		// DRS is adjusted only when maintenance mode is delayed; otherwise cluster settings are
		// left untouched.
		if (!hostState.isDelayMaintenanceModeEnabled()) {
			return;
		}
		
		ClusterComputeResource cluster = services.getClusterUtils()
				.getClusterEntity(getHostSystem());
		
		if (cluster == null) {
			logger.debug(
					"checkDRSWithDelayMaintenanceMode() - host: {} not part of cluster",
					hostState.getHostSystemName());
			return;
		}
		
		DrsSettings drsSettings = new DrsSettings(services);
		
		// Only a cluster that has DRS both enabled and fully automated is switched, so partially
		// automated or manual clusters keep their mode.
		if (drsSettings.isDrsEnabled(cluster)
				&& drsSettings.isDrsFullyAutomated(cluster)) {
			
			// In partially automated mode DRS only recommends migrations instead of applying them;
			// the cluster name is stored only if the change succeeded, so the status store lists
			// only clusters whose DRS mode this code altered.
			if (drsSettings.setDrsDefaultBehavior(cluster,
					DrsBehavior.partiallyAutomated)) {
				services.getVirtualisationStatusStore()
						.addClusterDrsChangedKey(cluster.getName());
			}
			logger.debug("checkDrsWithDelayMaintenanceMode() - end");
		}
	}

	private void setDelayMaintenanceMode(UPSSetup upsSetup) {
		
		// An advanced-mode UPS setup takes precedence; with no setup the global delay setting
		// applies.
		hostState.setDelayMaintenanceModeEnabled((upsSetup != null) ?
				upsSetup.getVMSettings().isHostMaintenanceModeDelayed() :
				services.getVirtualConfigurationManager().isDelayMaintenanceModeEnabled());

		logger.debug("setDelayMaintenanceMode() - isDelayMaintenanceModeEnabled: {}",
				hostState.isDelayMaintenanceModeEnabled());
	}

	private boolean canVirtualizationShutdownProceed() {

		logger.debug("canVirtualizationShutdownProceed() - start");
		
		// Uses the stored reference directly; the later checks go through getHostSystem, which
		// refreshes it first.
		if (hostState.getHostSystem() == null) {
			logger.error("canVirtualizationShutdownProceed() - HostSystem is null, cannot execute virtualization shutdown");
			return false;
		}

		// Check if Host is in valid State
		logger.debug("canVirtualizationShutdownProceed() - check host state");
		// Checks run in order invalid state, responding, powered on, and the first failure ends
		// the method with false.
		if (services.getHostSystemUtils()
				.checkIfHostIsInInvalidState(getHostSystem())) {
			
			logger.error(
					"canVirtualizationShutdownProceed() - host: {} not in valid state, cannot execute virtualization shutdown",
					hostState.getMappedHostName());
			return false;
		}

		logger.debug("canVirtualizationShutdownProceed() - check host responding");
		if (!services.getHostSystemUtils()
				.checkIfHostIsResponding(getHostSystem())) {

			logger.error(
					"canVirtualizationShutdownProceed() - host: {} not responding, cannot execute virtualization shutdown",
					hostState.getMappedHostName());
			return false;
		}

		logger.debug("canVirtualizationShutdownProceed() - check host powered on");
		if (!services.getHostSystemUtils().checkIfHostIsPoweredOn(
				getHostSystem())) {

			logger.error(
					"canVirtualizationShutdownProceed() - host: {} powered off, cannot execute virtualization shutdown",
					hostState.getMappedHostName());
			return false;
		}

		// A Nutanix AHV setup is allowed to proceed even when the host is not marked as managed.
		if (!services.getVirtualConfigurationManager().isManagedHost()
				&& !services
						.getVirtualConfigurationManager().isNutanixAHV()) {

			logger.debug(
					"canVirtualizationShutdownProceed() - host: {} is not managed",
					hostState.getMappedHostName());
			return false;

		}

		// A missing UPS configuration mode blocks the run, since the rest of the flow depends on
		// the configured mode.
		if (services.getVirtualConfigurationManager().getUPSConfigMode() == null) {

			logger.debug("canVirtualizationShutdownProceed() - ups config mode not found");
			return false;
		}

		logger.debug("canVirtualizationShutdownProceed() - end");
		return true;
	}

	private void setProperties() {

		logger.debug("setProperties() - start");

		// getHostSystem refreshes the reference, so the names set below come from the current host
		// object.
		HostSystem hostSystem = getHostSystem();
		if (hostSystem != null) {
			// Set ESXi host Name in VM State for VM status
			hostState.setHostSystemName(hostSystem.getName());
			logger.debug("setProperties() - hostSystemName: {}",
					hostState.getHostSystemName());

			// Overwrites the critical host name passed to the constructor with the host's own
			// name, so later name comparisons use the vSphere name.
			hostState.setCriticalHostName(hostSystem.getName());
			logger.debug("setProperties() - criticalHostName: {}",
					hostState.getCriticalHostName());
		} else {
			logger.debug("setProperties() - criticalHostName not set as reference was null.");
		}

		// Called after the names are set because it matches the vCenter VM's host against the
		// critical host name and host system name.
		setVCSADetails();

		// setting connESXi to ESXi name, if we are unable to get ESXi IP,
		// so initially set ESXi Host name
		hostState.setConnESXiHost(hostState.getCriticalHostName());

		// The connection address starts as the host name; only when that name is neither an IP
		// literal nor resolvable is an address looked up through the service instance, e.g. an
		// unresolvable name whose lookup yields an address makes the address the connection
		// target.
		if (!IPUtils.isValidIPAddress(hostState.getCriticalHostName())
						&& !services.getVirtualConfigurationManager()
						.isHostnameResolvable(
								hostState.getCriticalHostName())) {

			String esxiAddr = services.getHostSystemUtils()
					.getIPAddressFromHostname(hostState.getServiceInstance(),
							hostState.getCriticalHostName());
			if (esxiAddr != null) {
				hostState.setConnESXiHost(esxiAddr);
				// The mapping from host name to address is also stored in the shutdown state; when
				// the lookup returns null the host name stays the connection target.
				theState.setIPForESXiHost(hostState.getCriticalHostName(),
						esxiAddr);
			}
		}

		logger.debug("setProperties() - end, connESXiHost: {}",
				hostState.getConnESXiHost());
	}

	private UPSSetup getAdvancedUPSSetup() {

		// Physical UPS and shutdown-virtual-hosts setups are chosen by the host's mapped name,
		// while other setups are read from configuration by group index.
		UPSSetup upsSetup;

		// Get the VMSettings of the host
		if (services.getAdvancedSetupHelper().isPhysicalUPS(
				hostState.getGroupIdx())) {

			logger.debug("getAdvancedUPSSetup() - physical UPS setup, looking up upsSetup");
			upsSetup = getVMSettingsOfHost();
		} else if (services.getAdvancedSetupHelper()
				.isShutdownVirtualHostsEnabled(hostState.getGroupIdx())) {

			upsSetup = getVMSettingsOfHost();
		} else {
			upsSetup = services.getAdvancedSetupHelper()
					.readUPSSetupFromConfig(hostState.getGroupIdx());
		}

		if (upsSetup == null) {
			logger.debug("getAdvancedUPSSetup() - upsSetup is null");
		}
		
		return upsSetup;
	}

	private UPSSetup getVMSettingsOfHost() {
		
		UPSSetup upsSetup = null;
		
		upsSetup = services.getAdvancedSetupHelper()
				.getHostUPSSetup(hostState.getMappedHostName());

		if (upsSetup != null) {
			logger.debug(
					"getVMSettingsOfHost() - using upsSetup: {} to execute virtualizaton shutdown",
					upsSetup.getName());
			// The group index is replaced with the group of the matching setup, so later
			// group-based lookups use that setup's group.
			hostState.setGroupIdx(upsSetup.getGroup());
		} else {
			logger.debug("getVMSettingsOfHost() - unable to find upsSetup");
		}

		return upsSetup;
	}

	private void virtualizationShutdown(UPSSetup upsSetup) {

		logger.debug("virtualizationShutdown() - start");

		// Migration runs to completion on this thread before any guest shutdown starts, so VMs
		// that can move are moved first.
		if (isVMMigrationEnabled(upsSetup)) {

			logger.debug("virtualizationShutdown() - VMMigration");
			String esxiAPI = services.getVAppShutdownUtils()
					.getESXiAPITypeFromServiceInstance(hostState);
			VMMigration vmMigration = new VMMigration(theState,
					hostState, services);
			vmMigration.startVMMigration(esxiAPI);
		}

		if (isVMVAppShutdownEnabled(upsSetup)) {

			logger.debug("virtualizationShutdown() - VMVAppShutdown");

			// VM and vApp shutdown run in parallel on two threads, one per task.
			ExecutorService executor = Executors.newFixedThreadPool(2);
			List<Callable<Object>> tasks = new ArrayList<>();
			VMShutdownRunnable vmShutdown = new VMShutdownRunnable(theState,
					hostState, services);
			tasks.add(Executors.callable(new VAppShutdownRunnable(theState,
					hostState, services)));
			tasks.add(Executors.callable(vmShutdown));
			try {
				// invokeAll blocks until both runnables have finished, so this method does not
				// return while guest shutdown is still in progress.
				executor.invokeAll(tasks);
				// Both tasks are already complete here, so shutdownNow only releases the pool's
				// threads.
				executor.shutdownNow();
			} catch (InterruptedException ie) {
				logger.error("virtualizationShutdown() - InterruptedException: ", ie);
			}
		}

		logger.debug("virtualizationShutdown() - end");
	}

	private boolean isVMMigrationEnabled(UPSSetup upsSetup) {

		// A UPS setup supplies the per-setup flag; without one the global configuration key
		// decides.
		return (upsSetup != null) ? upsSetup.getVMSettings()
				.isGuestVMMigrationEnabled() : services.getVirtualConfigurationManager()
				.getBooleanGlobal("enable_guest_vm_migration");
	}

	private boolean isVMVAppShutdownEnabled(UPSSetup upsSetup) {

		return (upsSetup != null) ? upsSetup.getVMSettings()
				.isGuestVMVAppShutdownEnabled() : services.getVirtualConfigurationManager()
				.getBooleanGlobal(
						"enable_guest_vm_vapp_shutdown");
	}

	private void logEnterMaintenanceModeResult() {

		logger.debug("logEnterMaintenanceModeResult() - start");
		// Returns when no task was started, when a result was already logged, or when the vCenter
		// Server VM has been shut down and the task state can no longer be queried.
		if (hostInMaintenanceModeTask == null) {
			logger.debug("logEnterMaintenanceModeResult() - task is null");
			return;
		}
		if (bMaintenanceResultLogged) {
			logger.debug("logEnterMaintenanceModeResult() - bMaintenanceResultLogged is true");
			return;
		}

		if (hostState.isVCSAVMShutdown()) {
			logger.debug("logEnterMaintenanceModeResult() - not checking Maintenance Mode task result as vCSA VM has been shut down");
			return;
		}

		try {

			// Only the terminal states success and error are logged and mark the flag; queued or
			// running tasks leave it false for a later check.
			if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.success) {

				services.getVirtualLoggingUtils()
						.logMaintenanceModeEnteredEvent(
								hostState.getHostSystemName());

				bMaintenanceResultLogged = true;

			} else if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.error) {

				// The fault's localized message is passed when present, otherwise null.
				String errMsg = (hostInMaintenanceModeTask.getTaskInfo()
						.getError() != null) ? hostInMaintenanceModeTask
						.getTaskInfo().getError().getLocalizedMessage() : null;
				services.getVirtualLoggingUtils()
						.logMaintenanceModeErrorEvent(
								hostState.getHostSystemName(), errMsg);

				bMaintenanceResultLogged = true;
			}
		} catch (NullPointerException npe) {
			// A NullPointerException is expected when the vCenter connection is lost.
			if (services.getVmWareConnection().isVCenterOffline()) {
				// Distinguishes an expected loss of vCenter, logged at debug, from any other null
				// pointer, logged as an error.
				logger.debug("logEnterMaintenanceModeResult() - unable to get Maintenance Mode task result as vCenter connection is not available");
			} else {
				logger.error("logEnterMaintenanceModeResult() - NullPointerException: " + npe);
			}
		} catch (Exception e) {
			logger.error("logEnterMaintenanceModeResult() - Exception: ", e);
		}
		logger.debug("logEnterMaintenanceModeResult() - end");
	}

	private void setVCSADetails() {

		logger.debug("setVCSADetails() - start");

		// Captures the vCenter Server VM's UUID only when that VM runs on this host, so
		// initiateTargetHostShutdown can fall back to it if vCenter cannot be reached later.
		VirtualMachine vCSAVM = services.getHostSystemUtils()
				.getVCenterServerVM(hostState.getServiceInstance());

		if (vCSAVM == null) {

			logger.debug("setVCSADetails() - vCSAVM is null");
			return;
		}

		// The VM name is stored even when its host cannot be found or does not match.
		hostState.setVCSAName(vCSAVM.getName());
		HostSystem vCSAHostSystem = services.getHostSystemUtils()
				.getHostOfVirtualMachine(vCSAVM, hostState.getServiceInstance());

		if (vCSAHostSystem == null) {

			logger.debug("setVCSADetails() - vCSAHostSystem is null");
			return;
		}

		// The host matches by critical host name or host system name, ignoring case, or, when IP
		// checking is enabled, by the critical host name being one of that host's IP addresses.
		if (vCSAHostSystem.getName().equalsIgnoreCase(
				hostState.getCriticalHostName())
				|| vCSAHostSystem.getName().equalsIgnoreCase(
						hostState.getHostSystemName())
				|| (services.getVirtualConfigurationManager()
						.isCheckVcsaIpAddressEnabled() && services
						.getHostSystemUtils().isESXiHostIPAddress(
								hostState.getCriticalHostName(),
								vCSAHostSystem))) {

			hostState.setVCSAUuid((vCSAVM.getConfig().getUuid()));
		}

		logger.debug("setVCSADetails() - end");
	}

	/**
	 * checks if PCNS virtual machine is running on cluster and sets the name
	 */
	private void checkIfPCNSRunningOnVM() {

		logger.debug("checkIfPCNSRunningOnVM() - start");
		// Stores the name of the VM running PCNS, if any; a null result leaves the PCNS VM name
		// unchanged.
		VirtualMachine pcnsVM = services.getHostSystemUtils()
				.getVirtualMachineOnWhichPCNSInstalled(
						hostState.getServiceInstance());

		if (pcnsVM != null) {
			hostState.setPCNSVMName(pcnsVM.getName());

			logger.debug("checkIfPCNSRunningOnVM() - PCNS on VM: {}",
					hostState.getPCNSVMName());
		} else {
			logger.debug("checkIfPCNSRunningOnVM() - PCNS not found on cluster.");
		}
	}

	/**
	 * Cancels a still pending enter maintenance mode task of the host
	 */
	private void getCriticalHostOutofMaintenanceMode() {
		HostSystem hostSystem = getHostSystem();

		// A host already in maintenance mode keeps its completed state and the task is not
		// touched.
		if (hostSystem != null && hostSystem.getRuntime().isInMaintenanceMode()) {
			logger.debug("getCriticalHostOutofMaintenanceMode() - host in maintenance mode");
			return;
		}

		try {

			// Only a queued or running task is cancelled; finished tasks are left as they are.
			if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.running
					|| hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.queued) {

				services.getVirtualLoggingUtils().logMaintenanceModeFailedEvent(
						hostState.getMappedHostName());

				// A failed event is logged before the cancel request, and the flag is set so later
				// result checks do not log again.
				hostInMaintenanceModeTask.cancelTask();

				logger.debug(
						"getCriticalHostOutofMaintenanceMode() - cancelled Maintenance Mode on host: {}",
						hostState.getHostSystemName());
				bMaintenanceResultLogged = true;
			}
		} catch (Timedout e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - Timedout: "
					+ e);
		} catch (InvalidState e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - InvalidState: "
					+ e);
		} catch (NotAuthenticated e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - NotAuthenticated: "
					+ e);
		} catch (RuntimeFault e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - RuntimeFault: "
					+ e);
		} catch (RemoteException e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - RemoteException: "
					+ e);
		} catch (Exception e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - Exception: "
					+ e);
		}
	}

	private void initiateTargetHostShutdown() {
		try {

			logger.debug("initiateTargetHostShutdown() - start");

			// Reconnect to the ESXi host if the service instance is no longer valid
			if (!services.getVmWareConnection().validateServiceInstance()) {

				// The old service instance is cleared before reconnecting directly to the ESXi
				// host using the connection address from setProperties, and the host reference is
				// looked up again through the new instance.
				hostState.setServiceInstance(null);
				hostState.setServiceInstance(services.getVmWareConnection()
						.getESXiHostInstance(hostState.getConnESXiHost()));

				hostState.setHostSystem(services.getHostSystemUtils()
						.getHostUsingIPOrDNSName(
								hostState.getServiceInstance(),
								hostState.getConnESXiHost()));
			}

			// Both stay null when no service instance is available, which leads to the null-PCNS
			// warnings below and skips the address recording that depends on the API type.
			String esxiApiType = null;
			HostSystem hostSystemWithPCNS = null;

			if (hostState.getServiceInstance() != null) {

				// The API type is "VirtualCenter" when connected through vCenter and "HostAgent"
				// when connected to ESXi directly; it selects how the PCNS host address is
				// recorded.
				esxiApiType = hostState.getServiceInstance().getAboutInfo()
						.getApiType();

				hostSystemWithPCNS = services.getHostSystemUtils()
						.getHostSystemOnWhichPCNSInstalled(
								hostState.getServiceInstance()); 

				// The pending maintenance task is cancelled only when one exists, this host no
				// longer requires maintenance mode and the PCNS host is known.
				if (hostInMaintenanceModeTask != null
						&& !services.getHostSystemUtils().isMaintenanceModeRequired(
								getHostSystem())
						&& hostSystemWithPCNS != null) {

					getCriticalHostOutofMaintenanceMode();
				}
			}

			// A null service instance after a failed reconnect is passed on here as is; any
			// exception is caught by the outer handler.
			VirtualMachine vCenterVM = services
					.getHostSystemUtils().getVCenterServerVM(
							hostState.getServiceInstance());

			if (vCenterVM != null) {

				HostSystem vCenterHostSystem = services.getHostSystemUtils()
						.getHostOfVirtualMachine(vCenterVM,
								hostState.getServiceInstance());

				if (vCenterHostSystem != null) {

					String vCenterServerName = vCenterHostSystem.getName();
					logger.debug("initiateTargetHostShutdown() - vCenterServerName: {}",
							vCenterServerName);

					// Same matching rule as setVCSADetails: host name, critical host name or, when
					// enabled, IP address.
					if (vCenterServerName
							.equalsIgnoreCase(hostState
									.getCriticalHostName())
							|| vCenterServerName.equalsIgnoreCase(hostState
									.getHostSystemName())
							|| (services.getVirtualConfigurationManager()
									.isCheckVcsaIpAddressEnabled() && services
									.getHostSystemUtils()
									.isESXiHostIPAddress(
											hostState.getCriticalHostName(),
											vCenterHostSystem))) {
						// The UUID from the live vCenter VM overrides anything saved earlier in
						// setVCSADetails.
						String vCenterServerVMUUID = vCenterVM.getConfig()
								.getUuid();
						theState.setVCenterVMUUID(vCenterServerVMUUID);
						if (hostSystemWithPCNS != null) {

							String pcnsHostName = hostSystemWithPCNS.getName();
							logger.debug("initiateTargetHostShutdown() - PCNS host: {}",
									pcnsHostName);

							// PCNS is recorded when it runs on the vCenter VM's host, or when
							// either this host's critical name or system name identifies the PCNS
							// host.
							if (vCenterHostSystem.getName().equalsIgnoreCase(
									pcnsHostName)
									|| (services
											.getHostSystemUtils()
											.isPCNSHost(
													hostState
															.getServiceInstance(),
													pcnsHostName,
													hostState
															.getCriticalHostName(),
													hostSystemWithPCNS))
									|| (services
											.getHostSystemUtils()
											.isPCNSHost(
													hostState
															.getServiceInstance(),
													pcnsHostName,
													hostState
															.getHostSystemName(),
													hostSystemWithPCNS))) {

								logger.debug("initiateTargetHostShutdown() - setting hostSystem with PCNS");

								theState.setHostSystemPCNSInstalled(hostSystemWithPCNS);
								// Through vCenter the PCNS host name is used if it resolves,
								// otherwise its IP address; e.g. an unresolvable name yields the
								// IP from the host system.
								if ("VirtualCenter".equalsIgnoreCase(esxiApiType)) {

									if (!services
											.getVirtualConfigurationManager()
											.isHostnameResolvable(pcnsHostName)) {
										theState.setHostWherePCNSInstalled(services.getHostSystemUtils()
												.getESXiHostIPAddress(hostSystemWithPCNS));
									} else {
										theState.setHostWherePCNSInstalled(pcnsHostName);
									}
									
								} else if ("HostAgent".equalsIgnoreCase(esxiApiType)) {
									// With a direct ESXi connection the IP address is always
									// recorded, whatever the name resolution.
									theState.setHostWherePCNSInstalled(services.getHostSystemUtils()
										.getESXiHostIPAddress(hostSystemWithPCNS));
								}
							}

						} else {

							logger.warn("initiateTargetHostShutdown() - hostSystemWithPCNS is null");
						}
						// Once the vCenter VM is found on this host the method ends here, so the
						// general PCNS check below runs only when vCenter is elsewhere or unknown.
						return;
					}

				} else {
					logger.warn("initiateTargetHostShutdown() - hostSystemWithvCenterServer is null");
				}
			} else {
				logger.debug("initiateTargetHostShutdown() - vCenterVM is null");
				// When vCenter is unreachable the UUID saved during setVCSADetails is used
				// instead, if one was stored.
				if (hostState.getVCSAUuid() != null) {
					logger.debug("initiateTargetHostShutdown() - Unable to getVCenterServerVM using vCSAUuid");
					theState
							.setVCenterVMUUID(hostState.getVCSAUuid());
				}

			}

			// Applies the same PCNS host matching and address rules as above, without requiring
			// vCenter to share the host.
			if (hostSystemWithPCNS != null) {

				String pcnsHostName = hostSystemWithPCNS.getName();
				if ((services.getHostSystemUtils().isPCNSHost(
						hostState.getServiceInstance(), pcnsHostName,
						hostState.getCriticalHostName(), hostSystemWithPCNS))
						|| (services.getHostSystemUtils().isPCNSHost(
								hostState.getServiceInstance(), pcnsHostName,
								hostState.getHostSystemName(), hostSystemWithPCNS))) {

					theState.setHostSystemPCNSInstalled(hostSystemWithPCNS);
					if ("VirtualCenter".equalsIgnoreCase(esxiApiType)) {

						if (!services.getVirtualConfigurationManager()
								.isHostnameResolvable(pcnsHostName)) {
							theState.setHostWherePCNSInstalled(services.getHostSystemUtils()
									.getESXiHostIPAddress(hostSystemWithPCNS));
						} else {
							theState.setHostWherePCNSInstalled(pcnsHostName);
						}

					} else if ("HostAgent".equalsIgnoreCase(esxiApiType)) {
						theState.setHostWherePCNSInstalled(
								services.getHostSystemUtils().getESXiHostIPAddress(
										hostSystemWithPCNS));
					}
				}
			} else {
				logger.warn("initiateTargetHostShutdown() - hostSystemWithPCNS is null");
			}

		} catch (Exception exception) {
			logger.error("initiateTargetHostShutdown() - Exception: ", exception);
		}
		logger.debug("initiateTargetHostShutdown() - end");
	}

	/**
	 * Starts the enter maintenance mode task of the host unless it is skipped or delayed
	 * 
	 * @return the enter maintenance mode task, or null if none was started
	 */
	private Task putHostIntoMaintenanceMode() {
		
		logger.debug("putHostIntoMaintenanceMode() - start");
		
		// Skip takes precedence over delay; in either case no task is created and the field keeps
		// its previous value.
		if (hostState.isSkipMaintenanceModeEnabled()) {
			logger.debug("putHostIntoMaintenanceMode() - skip Maintenance Mode is enabled, not putting host into Maintenance Mode");
		} else if (hostState.isDelayMaintenanceModeEnabled()) {
			logger.debug("putHostIntoMaintenanceMode() - delay Maintenance Mode is enabled, not putting host into Maintenance Mode");
		} else {
			try {
				HostSystem host = getHostSystem();
                
				if (host == null) {
					logger.debug("putHostIntoMaintenanceMode() - hostSystem is null");
				} else {
					// Put host into Maintenance mode Asynchronous Task
					if (host.getRuntime().isInMaintenanceMode()) {
						logger.debug("putHostIntoMaintenanceMode() - host already in maintenance mode");
					} else if (host.getRuntime().getPowerState() != HostSystemPowerState.poweredOn) {
						logger.debug("putHostIntoMaintenanceMode() - host is not powered on");
					} else {
						services.getVirtualLoggingUtils().logMaintenanceModeEnterEvent(
								hostState.getMappedHostName());
						// The timeout comes from configuration and powered-off VMs are not
						// evacuated; the call returns the server-side task immediately, without
						// waiting for completion.
						hostInMaintenanceModeTask = host.enterMaintenanceMode(services.getVirtualConfigurationManager().getMaintenanceModeTimeoutDuration(), false);
					}
					logger.debug("putHostIntoMaintenanceMode() - after enter maintenance mode");
				}
			} catch (Timedout e) {
				logger.error("putHostIntoMaintenanceMode() - Timeout: " + e);
			} catch (InvalidState e) {
				logger.error("putHostIntoMaintenanceMode() - InvalidState: " + e);
			} catch (RuntimeFault e) {
				logger.error("putHostIntoMaintenanceMode() - RuntimeFault: " + e);
			} catch (RemoteException e) {
				logger.error("putHostIntoMaintenanceMode() - RemoteException: " + e);
			}
		}
		logger.debug("putHostIntoMaintenanceMode() - end");
		
		// Returns the field, so an earlier task stays reported when this call did not start a new
		// one.
		return hostInMaintenanceModeTask;
	}

	/**
	 * Checks the Maintenance Mode result
	 * 
	 * @return false if the host entered maintenance mode, true otherwise
	 */
	public boolean checkMaintenanceModeResult() {

		// Defaults to true, meaning retry; only a successful task sets it to false.
		boolean bRetry = true;
		logger.debug("checkMaintenanceModeResult() - start, host: {}",
				hostState.getHostSystemName());

		// No task or a shut-down vCenter VM both report true, since the task state cannot be
		// confirmed.
		if (hostInMaintenanceModeTask == null) {
			logger.debug("checkMaintenanceModeResult() - task is null");
			return bRetry;
		}

		if (hostState.isVCSAVMShutdown()) {
			logger.debug(
					"checkMaintenanceModeResult() - not checking Maintenance Mode task result as vCSA VM has been shut down, returning: {}",
					bRetry);
			return bRetry;
		}

		try {

			// A still running task is treated as failed and cancelled, and the method still
			// returns true; a queued task is left alone and also returns true.
			if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.running) {

				services.getVirtualLoggingUtils().logMaintenanceModeFailedEvent(
						hostState.getHostSystemName());

				hostInMaintenanceModeTask.cancelTask();

			} else if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.error) {
				
				// An error is logged here only when logEnterMaintenanceModeResult or the cancel
				// path has not already done so.
				if (!bMaintenanceResultLogged) {
					String errMsg = 
							(hostInMaintenanceModeTask.getTaskInfo()
							.getError() != null) ? hostInMaintenanceModeTask
							.getTaskInfo().getError().getLocalizedMessage()
							: null;

					services.getVirtualLoggingUtils()
							.logMaintenanceModeErrorEvent(
									hostState.getHostSystemName(), errMsg);
				}

			} else if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.success) {

				if (!bMaintenanceResultLogged) {
					services.getVirtualLoggingUtils()
							.logMaintenanceModeEnteredEvent(
									hostState.getHostSystemName());
				}
				// The logged flag is not set here, so repeated calls each re-check the flag and
				// log nothing once it is true.
				bRetry = false;
			}
		} catch (RuntimeFault e) {
			logger.error("checkMaintenanceModeResult() - RuntimeFault: " + e);
		} catch (RemoteException e) {
			logger.error("checkMaintenanceModeResult() - RemoteException: " + e);
		} catch (NullPointerException npe) {
			// A NullPointerException is expected when the vCenter connection is lost.
			if (services.getVmWareConnection().isVCenterOffline()) {
				logger.debug("checkMaintenanceModeResult() - unable to get Maintenance Mode task result as vCenter connection is not available");
			} else {
				logger.error("checkMaintenanceModeResult() - NullPointerException: " + npe);
			}
		} catch (Exception e) {
			logger.error("checkMaintenanceModeResult() - Exception: ", e);
		}
		logger.debug("checkMaintenanceModeResult() - end, result: {}", bRetry);

		return bRetry;
	}

	/**
	 * Refreshes the host system reference of the host state
	 * 
	 * @return the valid host system
	 */
	private HostSystem getHostSystem() {

		// The refreshed reference is written back into hostState, so every later reader sees the
		// same host object.
		hostState.setHostSystem(services.getHostSystemUtils().getValidHostSystem(
				hostState.getHostSystem(), hostState.getMappedHostName()));
		return hostState.getHostSystem();
	}

	/**
	 * @return true if no VM outside the vSAN datastore is still powered on
	 */
	private boolean checkSkipVirtualizationShutdown() {

		// Only considered when shutting down all vSAN VMs is enabled and the status store still
		// reports this host unlocked; otherwise guest shutdown always runs.
		boolean skipShutdown = false;
		if (services.getVirtualConfigurationManager().isShutdownAllVsanVMsEnabled() && 
				services.getVirtualisationStatusStore().isHostUnlockedForShutdown(
						hostState.getHostSystemName())) {
			logger.debug("checkSkipVirtualizationShutdown() - check VM State");
			try {
				// Uses the stored host reference without refreshing it; an empty VM list leaves no
				// powered-on VM, so shutdown is skipped.
				VirtualMachine[] vms = hostState.getHostSystem().getVms();
				boolean vmsInpowerOnState = false;
				for (VirtualMachine vm : vms) {
					// A VM blocks the skip when it is powered on, its guest is not already
					// shutting down, and it does not use the configured vSAN datastore; the loop
					// stops at the first such VM.
					if (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn
							&& !vm.getGuest().getGuestState()
									.equalsIgnoreCase(
											VirtualMachineGuestState.shuttingDown
													.toString())
							&& !VsanUtils.isVmUsingDatastore(vm, 
									hostState.getVsanDatastoreName())) {
						vmsInpowerOnState = true;
						logger.debug("checkSkipVirtualizationShutdown() - found powered on VM:{}", vm.getName());
						break;
					}
				}
				if (!vmsInpowerOnState) {
					/*
					 * No powered on VMs left, skip virtualization shutdown
					 */
					skipShutdown = true;
				}
			} catch (RemoteException e) {
				// A connection failure leaves the result false, so guest shutdown goes ahead.
				logger.error("checkSkipVirtualizationShutdown() - Unable to connect to host system {}", hostState
						.getHostSystemName());
			}
		}
		logger.debug("checkSkipVirtualizationShutdown() - returns {}",
				skipShutdown);
		return skipShutdown;
	}
}
