package com.meldevo.m11.components.shutdowner.vmware;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.hosts.ESXManagedHost;
import com.meldevo.m11.components.shutdowner.vmware.vappshutdown.VAppShutdownHost;
import com.meldevo.m11.components.shutdowner.vmware.vmmigration.VMMigrationHost;
import com.meldevo.m11.components.shutdowner.vmware.vmshutdown.VMShutdownHost;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.IPUtils;
import com.vmware.vim25.DrsBehavior;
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

import lombok.Generated;
import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VirtualizationShutdownHost implements Runnable {
	private static final Logger logger = LogManager.getLogger(VirtualizationShutdownHost.class);

	private ShutdownState theState = null;
	private VMHostState hostState = null;
	private Task hostInMaintenanceModeTask;
	private boolean bMaintenanceResultLogged = false;
	private ServiceManager services;
	private VirtualisationStatusStore virtualisationStatusStore;
	private VMWareConnection vmwareConnection;
	private ESXManagedHost hostType;

	public VirtualizationShutdownHost(ShutdownState theState, HostSystem hostSystem, ServiceInstance serviceInstance, int groupIdx,
									  Set<String> hostNames, String mappedHostName, @NonNull ServiceManager sm) {
		this.services = sm;
		this.vmwareConnection = sm.getVmWareConnection();
		this.virtualisationStatusStore = sm.getVirtualisationStatusStore();

		this.theState = theState;
		logger.debug("VirtualizationShutdownRunnable ctor - HostSystem: {}", (hostSystem != null) ? hostSystem.getName() : "NULL");
		this.hostState = new VMHostState(serviceInstance, hostSystem, groupIdx, hostNames, mappedHostName, sm.getAdvancedSetupHelper().isAdvancedShutdownMode(), sm);

		hostState.setSkipMaintenanceModeEnabled(services.getVirtualConfigurationManager().isSkipMaintenanceModeEnabled());
	}

	public void setVsanNonCriticalHost(boolean VsanNonCriticalHost) {
		hostState.setVsanNonCriticalHost(VsanNonCriticalHost);
	}

	public void setVsanDatastoreName(String vsanDatastoreName) {
		hostState.setVsanDatastoreName(vsanDatastoreName);
	}

	public void setVsanWitnessHostIp(String vsanWitnessHostIp) {
		hostState.setVsanWitnessHostIp(vsanWitnessHostIp);
	}

	@Override
	public void run() {
		logger.debug("run() - start, host: {}", hostState.getMappedHostName());

		if (!canVirtualizationShutdownProceed()) {
			return;
		}

		setProperties();
		
		UPSSetup advUpsSetup = null;
		if (hostState.isAdvancedMode()) {
			advUpsSetup = getAdvancedUPSSetup();
			if (advUpsSetup == null) {
				return;
			}
		}
		
		setDelayMaintenanceMode(advUpsSetup);

		boolean result = checkSkipVirtualizationShutdown();
		virtualisationStatusStore.lockHostForShutdown(hostState.getMappedHostName());

		checkDrsWithDelayMaintenanceMode();
		checkIfPCNSRunningOnVM();

		services.getVAppShutdownUtils().computeVirtualAppsToShutdown(this.theState, this.hostState);

		services.getVmShutdownUtils().waitIfVMStartupInProgress(this.theState, this.hostState);
		services.getVAppShutdownUtils().waitIfVAppStartupInProgress(this.theState, this.hostState);

		initiateHostMaintenanceMode();
		
		// if FTT on vsan turned off the VM, then skip the migration, shutdown stage.
		if (!result) {
			virtualizationVMVAppFeatures(advUpsSetup);
		}else {
			logger.debug("virtualizationShutdown() - skipping VMMigration, VM/vApp Shutdown, because FTT already turned off the VMs ");
		}
		
		checkPcnsHostMaintenanceMode();

		logEnterMaintenanceModeResult();
		logger.debug("run() - end");
	}
	
	private void checkDrsWithDelayMaintenanceMode() {
		logger.debug("checkDrsWithDelayMaintenanceMode() - start");
		
		if (!hostState.isDelayMaintenanceModeEnabled()) {
			return;
		}
				
		// If the host is part of a fully automated DRS cluster, switch the cluster DRS behavior to partially automated.
		ClusterComputeResource cluster = services.getClusterUtils().getClusterEntity(getHostSystem());
		if (cluster == null) {
			logger.debug("checkDRSWithDelayMaintenanceMode() - host: {} not part of cluster", hostState.getHostSystemName());
		
			return;
		}
		
		DrsSettings drsSettings = new DrsSettings(services);
		if (drsSettings.isDrsEnabled(cluster) && drsSettings.isDrsFullyAutomated(cluster)) {
			boolean result = drsSettings.setDrsDefaultBehavior(cluster, DrsBehavior.partiallyAutomated);
			if (result) {
				virtualisationStatusStore.addClusterDrsChangedKey(cluster.getName());
			}

			logger.debug("checkDrsWithDelayMaintenanceMode() - end");
		} else {
			return;
		}
	}
	
	private void setDelayMaintenanceMode(UPSSetup upsSetup) {
		hostState.setDelayMaintenanceModeEnabled((upsSetup != null) ? upsSetup.getVMSettings().isHostMaintenanceModeDelayed()
																	: services.getVirtualConfigurationManager().isDelayMaintenanceModeEnabled());
		
		logger.debug("setDelayMaintenanceMode() - isDelayMaintenanceModeEnabled: {}", hostState.isDelayMaintenanceModeEnabled());
	}
		
	private boolean canVirtualizationShutdownProceed() {
		logger.debug("canVirtualizationShutdownProceed() - start");
				
		if (hostState.getHostSystem() == null) {
			logger.error("canVirtualizationShutdownProceed() - HostSystem is null, cannot execute virtualization shutdown");
			return false;
		}

		logger.debug("canVirtualizationShutdownProceed() - check host state");
		if (services.getHostSystemUtils().checkIfHostIsInInvalidState(getHostSystem())) {
			logger.error("canVirtualizationShutdownProceed() - host: {} not in valid state, cannot execute virtualization shutdown", hostState.getMappedHostName());
			return false;
		}

		logger.debug("canVirtualizationShutdownProceed() - check host responding");
		if (!services.getHostSystemUtils().checkIfHostIsResponding(getHostSystem())) {
			logger.error("canVirtualizationShutdownProceed() - host: {} not responding, cannot execute virtualization shutdown", hostState.getMappedHostName());
			return false;
		}
		
		logger.debug("canVirtualizationShutdownProceed() - check host powered on");
		if (!services.getHostSystemUtils().checkIfHostIsPoweredOn(getHostSystem())) {
			logger.error("canVirtualizationShutdownProceed() - host: {} powered off, cannot execute virtualization shutdown", hostState.getMappedHostName());
			return false;
		} 
		
		if (!(services.getVirtualConfigurationManager().isManagedHost() || services.getVirtualConfigurationManager().isNutanixAHV())) {
			logger.debug("canVirtualizationShutdownProceed() - host: {} is not managed", hostState.getMappedHostName());
			return false;
		}

		if (services.getVirtualConfigurationManager().getUPSConfigMode() == null) {
			logger.debug("canVirtualizationShutdownProceed() - ups config mode not found");
			return false;
		}
		logger.debug("canVirtualizationShutdownProceed() - end");
		return true;
	}
		
	private void setProperties() {
		logger.debug("setProperties() - start");

		HostSystem hostSystem = getHostSystem();
		if (hostSystem != null) {
			hostState.setHostSystemName(hostSystem.getName());
			logger.debug("setProperties() - hostSystemName: {}", hostState.getHostSystemName());

			hostState.setCriticalHostName(hostSystem.getName());
			logger.debug("setProperties() - criticalHostName: {}", hostState.getCriticalHostName());
		} else {
			logger.debug("setProperties() - criticalHostName not set as reference was null.");
		}

		setVCSADetails();
		
		hostState.setConnESXiHost(hostState.getCriticalHostName());

		if (IPUtils.isValidIPAddress(hostState.getCriticalHostName()) ||
			services.getVirtualConfigurationManager().isHostnameResolvable(hostState.getCriticalHostName())) {
			logger.debug("setProperties() - end, connESXiHost: {}", hostState.getConnESXiHost());
	
			return;
		}
		
		String ipAddress = services.getHostSystemUtils().getIPAddressFromHostname(hostState.getServiceInstance(), hostState.getCriticalHostName());
		if (ipAddress != null) {
			hostState.setConnESXiHost(ipAddress);
			theState.setIPForESXiHost(hostState.getCriticalHostName(), ipAddress);
		}

		logger.debug("setProperties() - end, connESXiHost: {}", hostState.getConnESXiHost());
	}
	
	private UPSSetup getAdvancedUPSSetup() {
		UPSSetup advUpsSetup;
		// ups setup is acquired from vms settings in UPS confing file, if ups is physical OR shutdown virtual hosts is set in advance
		// setup when shutting down virtualization layer
		if (services.getAdvancedSetupHelper().isPhysicalUPS(hostState.getGroupIdx())) {
			logger.debug("getAdvancedUPSSetup() - physical UPS setup, looking up upsSetup");
			advUpsSetup = getVMSettingsOfHost();
		} else if (services.getAdvancedSetupHelper().isShutdownVirtualHostsEnabled(hostState.getGroupIdx())) {
			advUpsSetup = getVMSettingsOfHost();
		} else {
			advUpsSetup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(hostState.getGroupIdx());
		}
		
		if (advUpsSetup == null) {
			logger.debug("getAdvancedUPSSetup() - upsSetup is null");
		}

		return advUpsSetup;
	}
	
	private UPSSetup getVMSettingsOfHost() {
		UPSSetup upsSetup = services.getAdvancedSetupHelper().getHostUPSSetup(hostState.getMappedHostName());

		if (upsSetup != null) {
			logger.debug("getVMSettingsOfHost() - using upsSetup: {} to execute virtualizaton shutdown", upsSetup.getName());
			hostState.setGroupIdx(upsSetup.getGroup());
		} else {
			logger.debug("getVMSettingsOfHost() - unable to find upsSetup");
		}
		
		return upsSetup;
	}

	private void virtualizationVMVAppFeatures(UPSSetup upsSetup) {
		logger.debug("virtualizationVMVAppFeatures() - start");

		if (isVMMigrationEnabled(upsSetup)) {
			logger.debug("virtualizationVMVAppFeatures() - VMMigration");
			String VCTypeHAUID = services.getVAppShutdownUtils().getESXiAPITypeFromServiceInstance(this.hostState);
			VMMigrationHost vmMigrationRunnable = new VMMigrationHost(this.theState, this.hostState, services);
			vmMigrationRunnable.startVMMigration(VCTypeHAUID);
		}
		
		if (isVMVAppShutdownEnabled(upsSetup)) {
			logger.debug("virtualizationVMVAppFeatures() - VMVAppShutdown");
			
			ExecutorService executorService = Executors.newFixedThreadPool(2);
			List<Callable<Object>> todo = new ArrayList<Callable<Object>>();
			
			VMShutdownHost vmShutdownRunnable = new VMShutdownHost(this.theState, this.hostState, services);
			VAppShutdownHost vAppShutdownRunnable = new VAppShutdownHost(this.theState, this.hostState, services);

			Callable<Object> vAppShutdownObj = Executors.callable(vAppShutdownRunnable);
			todo.add(vAppShutdownObj);

			Callable<Object> vmShutdownObj = Executors.callable(vmShutdownRunnable);
			todo.add(vmShutdownObj);

			try {
				executorService.invokeAll(todo);
				executorService.shutdownNow();
			} catch (InterruptedException e) {
				logger.error("virtualizationVMVAppFeatures() - InterruptedException: ", e);
			}
		}

		logger.debug("virtualizationVMVAppFeatures() - end");
	}

	private boolean isVMMigrationEnabled(UPSSetup upsSetup) {
		return (upsSetup != null) ? upsSetup.getVMSettings().isGuestVMMigrationEnabled()
								  : services.getVirtualConfigurationManager().getBooleanGlobal("enable_guest_vm_migration");
	}

	private boolean isVMVAppShutdownEnabled(UPSSetup upsSetup) {
		return (upsSetup != null) ? upsSetup.getVMSettings().isGuestVMVAppShutdownEnabled()
								  : services.getVirtualConfigurationManager().getBooleanGlobal("enable_guest_vm_vapp_shutdown");
	}
	
	private void logEnterMaintenanceModeResult() {
		logger.debug("logEnterMaintenanceModeResult() - start");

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
		
		String errMsg;

		try {
			if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.success) {
				services.getVirtualLoggingUtils().logMaintenanceModeEnteredEvent(hostState.getHostSystemName());
				bMaintenanceResultLogged = true;
			} else {
				if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.error) {
					if (hostInMaintenanceModeTask.getTaskInfo().getError() != null) {
						errMsg = hostInMaintenanceModeTask.getTaskInfo().getError().getLocalizedMessage();
					} else {
						errMsg = null;
					}

					services.getVirtualLoggingUtils().logMaintenanceModeErrorEvent(hostState.getHostSystemName(), errMsg);
					bMaintenanceResultLogged = true;
				}
			}
		} catch (NullPointerException e) {
			if (vmwareConnection.isVCenterOffline()) {
				logger.debug("logEnterMaintenanceModeResult() - unable to get Maintenance Mode task result as vCenter connection is not available");
			} else {
				logger.error("logEnterMaintenanceModeResult() - NullPointerException: " + e);
			}
		} catch (Exception e) {
			logger.error("logEnterMaintenanceModeResult() - Exception: ", e);
		}
		
		logger.debug("logEnterMaintenanceModeResult() - end");
	}
	
	private void setVCSADetails() {
		logger.debug("setVCSADetails() - start");

		// record the vCSA VM name and, if the vCSA VM runs on this host, its uuid
		VirtualMachine vCSAVM = services.getHostSystemUtils().getVCenterServerVM(hostState.getServiceInstance());
		if (vCSAVM == null) {
			logger.debug("setVCSADetails() - vCSAVM is null");
			return;
		}

		hostState.setVCSAName(vCSAVM.getName());
		
		HostSystem vcsaHostSystem = services.getHostSystemUtils().getHostOfVirtualMachine(vCSAVM, hostState.getServiceInstance());
		if (vcsaHostSystem == null) {
			logger.debug("setVCSADetails() - vCSAHostSystem is null");
			return;
		}
		
		if (vcsaHostSystem.getName().equalsIgnoreCase(hostState.getCriticalHostName()) || vcsaHostSystem.getName().equalsIgnoreCase(hostState.getHostSystemName()) ||
			(services.getVirtualConfigurationManager().isCheckVcsaIpAddressEnabled() && services.getHostSystemUtils().isESXiHostIPAddress(hostState.getCriticalHostName(), vcsaHostSystem))) {
			hostState.setVCSAUuid(vCSAVM.getConfig().getUuid());
		}
		
		logger.debug("setVCSADetails() - end");
	}
	
	private void checkIfPCNSRunningOnVM() {
		logger.debug("checkIfPCNSRunningOnVM() - start");

		VirtualMachine foundVMPCNS = services.getHostSystemUtils().getVirtualMachineOnWhichPCNSInstalled(hostState.getServiceInstance());
		if (foundVMPCNS != null) {
			hostState.setPCNSVMName(foundVMPCNS.getName());

			logger.debug("checkIfPCNSRunningOnVM() - PCNS on VM: {}", hostState.getPCNSVMName());
		} else {
			logger.debug ("checkIfPCNSRunningOnVM() - PCNS not found on cluster.");
		}

	}
	
	private void cancelMaintenanceModeTask() {										
		HostSystem host = getHostSystem();
		if (host != null) {
			if (services.getHostSystemUtils().checkIfHostIsInMaintenanceMode(host)) {
				logger.debug("getCriticalHostOutofMaintenanceMode() - host in maintenance mode");
				return;
			}
		}

		try {
			if ((hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.running) ||
				(hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.queued)) {
				services.getVirtualLoggingUtils().logMaintenanceModeFailedEvent(hostState.getMappedHostName());
				hostInMaintenanceModeTask.cancelTask();
				logger.debug("getCriticalHostOutofMaintenanceMode() - cancelled Maintenance Mode on host: {}", hostState.getHostSystemName());

				bMaintenanceResultLogged = true;
			}
		} 
		catch (Timedout e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - Timedout: " + e);
		} catch (InvalidState e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - InvalidState: " + e);
		} catch (NotAuthenticated e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - NotAuthenticated: " + e);
		} catch (RuntimeFault e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - RuntimeFault: " + e);
		} catch (java.rmi.RemoteException e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - RemoteException: " + e);
		} catch (Exception e) {
			logger.error("getCriticalHostOutofMaintenanceMode() - Exception: " + e);
		}
	}
	
	private void checkPcnsHostMaintenanceMode() {
		try {
			logger.debug("checkPcnsHostMaintenanceMode() - start");

			if (!vmwareConnection.validateServiceInstance()) {
				hostState.setServiceInstance(null);

				hostState.setServiceInstance(vmwareConnection.getESXiHostInstance(hostState.getConnESXiHost()));
				hostState.setHostSystem(services.getHostSystemUtils().getHostUsingIPOrDNSName(hostState.getServiceInstance(), hostState.getConnESXiHost()));
			}

			HostSystem hostSystemWithPCNS = null;
			
			if (hostState.getServiceInstance() != null) {
				hostSystemWithPCNS = services.getHostSystemUtils().getHostSystemOnWhichPCNSInstalled(hostState.getServiceInstance());

				if ((hostInMaintenanceModeTask != null) && 
					!services.getHostSystemUtils().areAllVMsPoweredOff(getHostSystem(), true)) {
					if (hostSystemWithPCNS != null) {
						cancelMaintenanceModeTask();
					}
				}
								
				checkPcnsHost(hostSystemWithPCNS);
			} else {
					logger.error("checkPcnsHostMaintenanceMode() - service instance not retrieved, unable to perform check for PCNS host");
			}
		} catch (Exception e) {
			logger.error("checkPcnsHostMaintenanceMode() - Exception: ", e);
		}

		logger.debug("checkPcnsHostMaintenanceMode() - end");
	}
	
	private void checkPcnsHost(HostSystem hostSystemWithPCNS) {
		HostSystem hostSystemWithvCenterServer = null;
		String vCenterServerName = null;

		VirtualMachine vCenterVM = services.getHostSystemUtils().getVCenterServerVM(hostState.getServiceInstance());
		if (vCenterVM != null) {
			hostSystemWithvCenterServer = services.getHostSystemUtils().getHostOfVirtualMachine(vCenterVM, hostState.getServiceInstance());
			if (hostSystemWithvCenterServer != null) {
				vCenterServerName = hostSystemWithvCenterServer.getName();
				logger.debug("checkPcnsHost() - vCenterServerName: {}", vCenterServerName);
			} else {
				logger.warn("checkPcnsHost() - hostSystemWithvCenterServer is null");
			}

			if ((vCenterServerName != null) &&
				(vCenterServerName.equalsIgnoreCase(hostState.getCriticalHostName()) || vCenterServerName.equalsIgnoreCase(hostState.getHostSystemName()) ||
				 (services.getVirtualConfigurationManager().isCheckVcsaIpAddressEnabled() && services.getHostSystemUtils().isESXiHostIPAddress(hostState.getCriticalHostName(), hostSystemWithvCenterServer)))) {
				String vCenterServerVMUid = vCenterVM.getConfig().getUuid();
				theState.setVCenterVMUUID(vCenterServerVMUid);
			}
		} else {
			logger.debug("checkPcnsHost() - vCenterVM is null");

			// fall back to the vCSA uuid recorded earlier
			if (hostState.getVCSAUuid() != null) {
				logger.debug("checkPcnsHost() - Unable to getVCenterServerVM using vCSAUuid");
				theState.setVCenterVMUUID(hostState.getVCSAUuid());
			}
		}

		setPcnsHost(hostSystemWithPCNS, hostSystemWithvCenterServer);

		logger.debug("checkPcnsHost() - end");
	}
	
	private void setPcnsHost(HostSystem hostSystemWithPCNS, HostSystem hostSystemWithvCenterServer) {
		logger.debug("setPcnsHost() - start");
		String PCNSHostName;
		
		String VCenterHAType = hostState.getServiceInstance().getAboutInfo().getApiType();
		
		if (hostSystemWithPCNS != null) {
			PCNSHostName = hostSystemWithPCNS.getName();
		
			logger.debug("setPcnsHost() - PCNS host: {}", PCNSHostName);
				
			if ((hostSystemWithvCenterServer != null && hostSystemWithvCenterServer.getName().equalsIgnoreCase(PCNSHostName)) || services.getHostSystemUtils().isPCNSHost(hostState.getServiceInstance(), hostState.getCriticalHostName(), hostSystemWithPCNS)) {
				logger.debug("setPcnsHost() - setting hostSystem with PCNS");
				theState.setHostSystemPCNSInstalled(hostSystemWithPCNS);
	
				if ("VirtualCenter".equalsIgnoreCase(VCenterHAType)) {
					if (!services.getVirtualConfigurationManager().isHostnameResolvable(PCNSHostName)) {
						theState.setHostWherePCNSInstalled(services.getHostSystemUtils().getESXiHostIPAddress(hostSystemWithPCNS));
					} else {
						theState.setHostWherePCNSInstalled(PCNSHostName);
					}
				} else if ("HostAgent".equalsIgnoreCase(VCenterHAType)) {
					theState.setHostWherePCNSInstalled(services.getHostSystemUtils().getESXiHostIPAddress(hostSystemWithPCNS));
				}
			} else {
				logger.debug("setPcnsHost() - this is not the PCNS Host");
			}
		} else {
			logger.warn("setPcnsHost() - hostSystemWithPCNS is null");
		}

		logger.debug("setPcnsHost() - end");
	}
	
	private Task initiateHostMaintenanceMode() {
		logger.debug("initiateHostMaintenanceMode() - start");

		if ((hostType != null) && !hostType.isHostSuitableForMaintenanceMode(hostState.getMappedHostName())) {
			logger.debug("initiateHostMaintenanceMode() - not putting host into Maintenance Mode, because it is not suitable for this type");
		} else if (hostState.isSkipMaintenanceModeEnabled()) {
			logger.debug("initiateHostMaintenanceMode() - skip Maintenance Mode is enabled, not putting host into Maintenance Mode");
		} else if (hostState.isDelayMaintenanceModeEnabled()) {
			logger.debug("initiateHostMaintenanceMode() - delay Maintenance Mode is enabled, not putting host into Maintenance Mode");
		} else {
			try {
				HostSystem hostSystem = getHostSystem();
				if (hostSystem == null) {
					logger.debug("initiateHostMaintenanceMode() - hostSystem is null");
				} else {
					int timeout = services.getVirtualConfigurationManager().getMaintenanceModeTimeoutDuration();
					hostInMaintenanceModeTask = services.getHostSystemUtils().executeHostMaintenanceMode(hostSystem, timeout);
					if (hostInMaintenanceModeTask != null) {
						services.getVirtualLoggingUtils().logMaintenanceModeEnterEvent(hostState.getMappedHostName());
					}
					logger.debug("initiateHostMaintenanceMode() - after initiating maintenance mode");
				}
			} catch (Timedout e) {
				logger.error("initiateHostMaintenanceMode() - Timeout: " + e);
			} catch (InvalidState e) {
				logger.error("initiateHostMaintenanceMode() - InvalidState: " + e);
			} catch (RuntimeFault e) {
				logger.error("initiateHostMaintenanceMode() - RuntimeFault: " + e);
			} catch (RemoteException e) {
				logger.error("initiateHostMaintenanceMode() - RemoteException: " + e);
			}
		}
		
		logger.debug("initiateHostMaintenanceMode() - end");
		return hostInMaintenanceModeTask;
	}

	public boolean checkMaintenanceModeResult() {
		String errMsg;
		boolean returnVal = true;
		logger.debug("checkMaintenanceModeResult() - start, host: {}", hostState.getHostSystemName());

		if (hostInMaintenanceModeTask == null) {
			logger.debug("checkMaintenanceModeResult() - task is null");
			return returnVal;
		}

		if (hostState.isVCSAVMShutdown()) {
			logger.debug("checkMaintenanceModeResult() - not checking Maintenance Mode task result as vCSA VM has been shut down, returning: {}", returnVal);
			return returnVal;
		}
		
		try {
			if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.running) {
				services.getVirtualLoggingUtils().logMaintenanceModeFailedEvent(hostState.getHostSystemName());
				hostInMaintenanceModeTask.cancelTask();
			} else if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.error) {
				if (!bMaintenanceResultLogged){
					// log the error unless the result was already logged
					if (hostInMaintenanceModeTask.getTaskInfo().getError() != null) {
						errMsg = hostInMaintenanceModeTask.getTaskInfo().getError().getLocalizedMessage();
					} else {
						errMsg = null;
					}

					services.getVirtualLoggingUtils().logMaintenanceModeErrorEvent(hostState.getHostSystemName(), errMsg);
				}
			} else if (hostInMaintenanceModeTask.getTaskInfo().getState() == TaskInfoState.success) {
				if (!bMaintenanceResultLogged) {
					services.getVirtualLoggingUtils().logMaintenanceModeEnteredEvent(hostState.getHostSystemName());
				}
				
				returnVal = false;
			}
		} catch (RuntimeFault e) {
			logger.error("checkMaintenanceModeResult() - RuntimeFault: " + e);
		} catch (RemoteException e) {
			logger.error("checkMaintenanceModeResult() - RemoteException: " + e);
		} catch (NullPointerException e) {
			if (vmwareConnection.isVCenterOffline()) {
				logger.debug("checkMaintenanceModeResult() - unable to get Maintenance Mode task result as vCenter connection is not available");
			} else {
				logger.error("checkMaintenanceModeResult() - NullPointerException: " + e);
			}
		} catch (Exception e) {
			logger.error("checkMaintenanceModeResult() - Exception: ", e);
		}
		logger.debug("checkMaintenanceModeResult() - end, result: {}", returnVal);
		return returnVal;
	}
	
	private HostSystem getHostSystem() {
		hostState.setHostSystem(services.getHostSystemUtils().getValidHostSystem(hostState.getHostSystem(), hostState.getMappedHostName()));
		return hostState.getHostSystem();
	}

	@Generated
	public void setHostType(ESXManagedHost hostType) {
		this.hostType = hostType;
	}

	private boolean checkSkipVirtualizationShutdown() {
		boolean result = false;

		if (services.getVirtualConfigurationManager().isShutdownAllVsanVMsEnabled() && virtualisationStatusStore.isHostUnlockedForShutdown(hostState.getHostSystemName())) {
			logger.debug("checkSkipVirtualizationShutdown() - check VM State");
			boolean poweredOnVmFound = false;
			HostSystem hostSystem = hostState.getHostSystem();

			try {
				VirtualMachine[] virtualMachines = hostSystem.getVms();

				for (VirtualMachine vm : virtualMachines) {
					if ((vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) &&
						!vm.getGuest().getGuestState().equalsIgnoreCase(VirtualMachineGuestState.shuttingDown.toString()) &&
						!VsanUtils.isVmUsingDatastore(vm, hostState.getVsanDatastoreName())) {
						logger.debug("checkSkipVirtualizationShutdown() - found powered on VM:{}", vm.getName());
						poweredOnVmFound = true;
						break;
					}
				}

				if (poweredOnVmFound == false) {
					result = true;
				}
			} catch (RemoteException exp) {
				logger.error("checkSkipVirtualizationShutdown() - Unable to connect to host system {}", hostState.getHostSystemName());
			}
		}
		logger.debug("checkSkipVirtualizationShutdown() - returns {}", result);
		return result;
	}
}
