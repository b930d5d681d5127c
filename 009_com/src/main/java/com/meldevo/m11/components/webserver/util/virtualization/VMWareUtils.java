/*
 * Static helpers that read and drive a VMware inventory through the vim25 mo API for shutdown and
 * restart handling: they resolve hosts and VMs by IP, DNS name or UUID, test power and connection
 * state, take hosts out of maintenance mode, power on the vCenter appliance and prioritized guest
 * VMs, and read or write HostDetails and HostConfigSettings configuration. Lookups usually start
 * from the vCenter ServiceInstance held by VMWareConnection and fall back to a direct ESXi
 * connection. Shared state is the static theVCSAName plus the status store's per-host shutdown
 * locks. Methods generally log exceptions and return false, null or an empty collection.
 */
package com.meldevo.m11.components.WebServer.util.virtualization;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.Shutdowner.Formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.Shutdowner.ShutdownState;
import com.meldevo.m11.components.WebServer.model.Host;
import com.meldevo.m11.components.WebServer.model.PrioritizedVM;
import com.meldevo.m11.components.WebServer.model.UPSSetup;
import com.meldevo.m11.components.WebServer.model.VMOperations;
import com.meldevo.m11.components.WebServer.model.VMPrioritizationDurations;
import com.meldevo.m11.components.WebServer.model.VMPriority;
import com.meldevo.m11.components.WebServer.util.AdvancedSetupHelper;
import com.meldevo.m11.components.WebServer.util.Utils;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.IPUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ClusterDasFdmAvailabilityState;
import com.vmware.vim25.ClusterDasFdmHostState;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.FaultToleranceSecondaryConfigInfo;
import com.vmware.vim25.HostConnectSpec;
import com.vmware.vim25.HostIpConfigIpV6Address;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVirtualNicConfig;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMWareUtils {
	private static Logger logger = LogManager.getLogger(VMWareUtils.class);

	/**
	 * Return codes of haveHostsStarted: NO_HOST_STARTED when no host counted as started,
	 * SOME_HOSTS_STARTED when the count is below the size of the status store's host list,
	 * ALL_HOSTS_STARTED when it reaches that size.
	 */
	public static final Integer NO_HOST_STARTED = 0;
	public static final Integer SOME_HOSTS_STARTED = 1;
	public static final Integer ALL_HOSTS_STARTED = 2;
	/**
	 * Default wait in seconds after a host leaves maintenance mode with no DAS host state yet;
	 * replaced by HostConfigSettings delay_after_exit_maintenance_mode when that key reads as an
	 * int.
	 */
	public static final int DELAY_AFTER_EXIT_MAINTENANCE_MODE = 30;
	/**
	 * Default wait in seconds after the vCenter appliance VM has been powered on and a vCenter
	 * connection exists; replaced by HostConfigSettings delay_after_vcsa_powered_on_and_connected
	 * when that key reads as an int.
	 */
	public static final int DELAY_AFTER_VCSA_POWERED_ON_AND_CONNECTED = 30;
	/**
	 * Lower bounds used by isWebClientPluginSupported: the API version is compared first, and the
	 * build number is consulted only when the versions compare equal.
	 */
	private static final String MIN_VCENTER_VERSION_WEB_PLUGIN = "5.5";
	private static final String MIN_VCENTER_BUILD_WEB_PLUGIN = "1623099";
	private static final String VCENTER_VERSION_LEGACY_PLUGIN_NOT_SUPPORTED = "6.0";
	/**
	 * Name of the vCenter appliance VM, set by isVCSAStartupRequired from the VCSA_VM status
	 * property and used by isVCenterServerInstalledOnTargetHost as a fallback when the IP and DNS
	 * lookups of the appliance fail.
	 */
	private static String theVCSAName = null;
	
	/**
	 * Resolves a host address to a HostSystem. The vCenter inventory is used when a vCenter
	 * instance exists and vCenter does not run on a target host; otherwise the host is read
	 * through its own ESXi connection opened with the vCenter credentials. Returns null when the
	 * connection or lookup fails, and logs instead of throwing.
	 */
	public static HostSystem getHostSystem(String hostIPAddress) {
		HostSystem hostSystem = null;
		String esxiConnection = null;
		try {
			ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
			// When vCenter runs on one of the target hosts the host is read directly from ESXi, so
			// the lookup does not depend on the appliance VM that lives on such a host.
			if (serviceInstance != null && !isVCenterServerInstalledOnTargetHost()) {
				hostSystem = getHostUsingIPOrDNSName(serviceInstance, hostIPAddress);
			} else {
				// With a null vCenter instance getESXIConnStr returns the address unchanged; with
				// one, an unresolvable DNS name may be replaced by the host IP that vCenter
				// reports.
				esxiConnection = getESXIConnStr(serviceInstance, hostIPAddress);
				ServiceInstance esxiServiceInstance = VMWareConnection.getInstance().getESXiHostInstance(esxiConnection,
						VMWareConnection.getInstance().getVCenterUsername(), VMWareConnection.getInstance().getVCenterPassword());
				if (esxiServiceInstance != null) {
					hostSystem = getHostUsingIPOrDNSName(esxiServiceInstance, esxiConnection);
				} else {
					logger.debug("getHostSystem: ESXiServiceInstance is null for connStr: " + esxiConnection);
				}
			}
		} catch (Exception exception) {
			logger.error("getHostSystem ", exception);
		}
		return hostSystem;
	}
	
	/**
	 * Returns true only when the host reports poweredOff while still connected; a null host, null
	 * runtime, any other power state or a disconnected host gives false.
	 * checkIfHostIsInInvalidState treats the same combination as an inconsistent state.
	 */
	public static boolean checkIfHostIsPoweredOff(HostSystem hostSystem) {
		boolean isPoweredOff = false;

		try {
			if (hostSystem != null && hostSystem.getRuntime() != null) {
				logger.debug("checkIfHostIsPoweredOff:" + hostSystem.getName());
				if (hostSystem.getRuntime().getPowerState() == HostSystemPowerState.poweredOff) {
					if (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.connected) {
						isPoweredOff = true;
					} else {
						logger.debug("Not connected");
					}
				} else {
					logger.debug("Not powered off");
				}

			}
		} catch (RuntimeException exception) {
			logger.error("checkIfHostIsPoweredOff " + exception);
		} catch (Exception exception) {
			logger.error("checkIfHostIsPoweredOff " + exception);
		}
		return isPoweredOff;
	}
	
	/**
	 * This method will check if the host is powered on or not
	 *
	 * @param hostSystem
	 *            the host system object
	 * @return true is host is powered on
	 */
	public static boolean checkIfHostIsPoweredOn(HostSystem hostSystem) {
		// Both conditions are required: a host that is poweredOn but disconnected or notResponding
		// yields false and a warning, as do null hosts and hosts with no runtime info.
		boolean isPoweredOn = false;
		try {
			if (hostSystem != null && hostSystem.getRuntime() != null) {
				logger.debug("checkIfHostIsPoweredOn:" + hostSystem.getName());
				if (hostSystem.getRuntime().getPowerState() == HostSystemPowerState.poweredOn) {
					if (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.connected) {
						isPoweredOn = true;
					} else {
						logger.warn("Not connected:" + hostSystem.getName() + " ConnectionState:" + hostSystem.getRuntime().getConnectionState());
					}
				} else {
					logger.warn("Not powered on:" + hostSystem.getName() + " PowerState:" + hostSystem.getRuntime().getPowerState());
				}
			}
		} catch (RuntimeException exception) {
			logger.error("checkIfHostIsPoweredOn " + exception);
		} catch (Exception exception) {
			logger.error("checkIfHostIsPoweredOn " + exception);
		}
		logger.debug("checkIfHostIsPoweredOn:" + isPoweredOn);
		return isPoweredOn;
	}
	
	/**
	 * This method checks if the host system is responding or not
	 * @param hostSystem the host system object
	 * @return true if host is responding
	 */
	public static boolean checkIfHostIsResponding(HostSystem hostSystem) {
		// Starts from true so that a null host, missing runtime or any known power state counts as
		// responding; false is returned only for the pair power state unknown and connection state
		// notResponding.
		boolean isResponding = true;

		try {
			if (hostSystem != null && hostSystem.getRuntime() != null) {
				logger.debug("checkIfHostIsResponding: " + hostSystem.getName());
				if (hostSystem.getRuntime().getPowerState() == HostSystemPowerState.unknown) {
					if (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.notResponding) {
						isResponding = false;
						logger.debug("Host is not responding");
					} else {
						logger.debug("Host is responding");
					}

				} else {
					logger.debug("Host power state is not unknown");
				}

			}
		} catch (RuntimeException exception) {
			logger.error("checkIfHostIsResponding " + exception);
		} catch (Exception exception) {
			logger.error("checkIfHostIsResponding " + exception);
		}
		return isResponding;
	}
	/**
	 * This method checks if the HA state of the host is known (HA cluster detected, or Standalone)
	 */
	public static boolean checkHostHAStateAvailable(String hostAddress) {
		// Decides whether the host's HA role is settled enough to continue. Only a powered-on,
		// connected host can yield true: standalone hosts yield true whatever their DAS state,
		// clustered hosts yield true as master or connectedToMaster or when no DAS state is
		// reported, and the uninitialized or error states start a background reconfigureHostForDAS
		// and yield false so the caller checks again later. Other DAS states also give false.
		boolean isHAStateAvailable = false;
		HostSystem hostSystem = null;
		logger.debug("checkHostHAStateAvailable - start for " + hostAddress);
		
		ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
		
		// With vCenter available the host is found in its inventory; without it getHostSystem
		// falls through to a direct ESXi connection.
		if (serviceInstance != null) {
			hostSystem = getHostUsingIPOrDNSName(serviceInstance, hostAddress);
		} else {
			hostSystem = getHostSystem(hostAddress);
			logger.debug("checkHostHAStateAvailable - retrieving hostSystem from ESXi host instance");
		}
		try {
			if (hostSystem != null) {
				if (hostSystem.getRuntime() != null) {
					HostRuntimeInfo hostRuntimeInfo = hostSystem.getRuntime();
					logger.debug("checkHostHAStateAvailable:" + hostSystem.getName());
					if (hostRuntimeInfo.getPowerState() == HostSystemPowerState.poweredOn) {
						if (hostRuntimeInfo.getConnectionState() == HostSystemConnectionState.connected) {
							ClusterDasFdmHostState hostState = hostRuntimeInfo.getDasHostState();
							// Cluster membership is tested before the DAS state, so a standalone
							// host passes even when getDasHostState is null.
							if (!isHostPartOfHACluster(hostSystem)) {
								logger.debug("Standalone host detected (ESXi Host connection): " + hostSystem.getName());
								if (hostState == null) {
									logger.debug("hostSystem.getRuntime().geDasHostState() returns null; cannot determine HA State");
								}
								isHAStateAvailable = true;
							} else if (hostState != null) { //Determine HA State
								logger.debug("ClusterDasFdmHostState.getState()=" + hostState.getState() + " for host " + hostSystem.getName());
								// valueOf throws IllegalArgumentException for a state name outside
								// the enum; the RuntimeException handler below then logs it and
								// the method returns false.
								switch( ClusterDasFdmAvailabilityState.valueOf(hostState.getState()) ) {
									case master:
									case connectedToMaster:
										isHAStateAvailable = true;
										break;
									// These three states return false at once; the reconfiguration
									// runs on its own thread, so the caller is not blocked by
									// waitForTask and sees the result on a later check.
									case uninitialized: //reConfigureHostForDAS in a separate thread
									case initializationError:
									case uninitializationError:
									{
										// A new single-thread executor is created for each call
										// and is shut down once the task has been handed to it.
										ExecutorService executorService = Executors.newFixedThreadPool(1);
										final HostSystem hostToConfigure = hostSystem;
										logger.debug("checkHostHAStateAvailable - reConfigureHostForDAS task starting in separate thread");
										executorService.execute(new Runnable() {
											
											@Override
											public void run() {
												String result = null;
												try {
													logger.debug("checkHostHAStateAvailable - reConfigureHostForDAS task starting with waitForTask");
													Task task = hostToConfigure.reconfigureHostForDAS();
													// waitForTask blocks the worker thread until the
													// task ends; result stays null when a
													// RemoteException or interrupt occurs, which is
													// logged as a failure below.
													result = task.waitForTask();
												} catch (RemoteException e1) {
													logger.error("checkHostHAStateAvailable - reConfigureHostForDAS " + e1);
												} catch (InterruptedException e1) {
													logger.debug("checkHostHAStateAvailable - reConfigureHostForDAS task interrupted");
												}
												
												if ("success".equals(result)) { 
													logger.debug("checkHostHAStateAvailable - reConfigureHostForDAS task succeeded");
												} else { 
													logger.debug("checkHostHAStateAvailable - reConfigureHostForDAS task failed; taskResult=" + result);
												}
											}
										});
										// shutdown stops the executor from accepting more work but
										// lets the already submitted reconfigure task run to
										// completion, after which its thread ends.
										executorService.shutdown();
									}	
									break;
									default:
										break;
								}
							} else {
								logger.debug("hostSystem.getRuntime().geDasHostState() returns null; cannot determine HA State");
								isHAStateAvailable = true;
							}
						} else {
							logger.debug("Not connected");
						}
					} else {
						logger.debug("Not powered on");
					}
				}
			}
		} catch (RuntimeException exception) {
			logger.error("checkHostHAStateAvailable " + exception);
		} catch (Exception exception) {
			logger.error("checkHostHAStateAvailable " + exception);
		}
		logger.debug("checkHostHAStateAvailable - end for " + hostAddress + "; returning " + isHAStateAvailable);
		return isHAStateAvailable;
	}
	
	/**
	 * This method will check if the VM is in connected state or not
	 *
	 * @param virtualMachine
	 *            the virtual machine object
	 * @return true is VM is in connected state
	 */
	public static boolean checkIfVMIsConnected(VirtualMachine virtualMachine) {
		// True only for connection state connected; the power state is not checked, and a null VM
		// or missing runtime gives false.
		boolean isConnected = false;
		try {
			if (virtualMachine != null && virtualMachine.getRuntime() != null) {
				logger.debug("checkIfVMIsConnected: " + virtualMachine.getName());
				if (virtualMachine.getRuntime().getConnectionState() == VirtualMachineConnectionState.connected) {
					isConnected = true;
				} else {
					logger.debug("checkIfVMIsConnected - Not connected");
				}
			}
		} catch (RuntimeException exception) {
			logger.error("checkIfVMIsConnected " + exception);
		} catch (Exception exception) {
			logger.error("checkIfVMIsConnected " + exception);
		}
		return isConnected;
	}

	/**
	 * This method will check if the VM is Powered On or not
	 *
	 * @param virtualMachine
	 *            the virtual machine object
	 * @return true is VM is powered on
	 */
	public static boolean checkIfVMIsPoweredOn(VirtualMachine virtualMachine) {
		// Requires poweredOn and connected together, so a VM that is poweredOn but disconnected,
		// orphaned or inaccessible yields false.
		boolean isPoweredOn = false;
		try {
			if (virtualMachine != null && virtualMachine.getRuntime() != null) {
				logger.debug("checkIfVMIsPoweredOn: " + virtualMachine.getName());
				if (virtualMachine.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) {
					if (virtualMachine.getRuntime().getConnectionState() == VirtualMachineConnectionState.connected) {
						isPoweredOn = true;
					} else {
						logger.debug("checkIfVMIsPoweredOn - Not connected");
					}
				} else {
					logger.debug("checkIfVMIsPoweredOn - Not powered on");
				}

			}
		} catch (RuntimeException exception) {
			logger.error("checkIfVMIsPoweredOn " + exception);
		} catch (Exception exception) {
			logger.error("checkIfVMIsPoweredOn " + exception);
		}
		return isPoweredOn;
	}

	/**
	 * This method will check if the VM is Powered Off or not
	 *
	 * @param virtualMachine
	 *            the virtual machine object
	 * @return true is VM is powered off
	 */
	public static boolean checkIfVMIsPoweredOff(VirtualMachine virtualMachine) {
		// Requires poweredOff and connected together; performVMStartUp and isVCSAStartupRequired
		// rely on this before issuing a power-on, so a disconnected VM is not powered on.
		boolean isPoweredOff = false;

		try {
			if (virtualMachine != null && virtualMachine.getRuntime() != null) {
				logger.debug("checkIfHostIsPoweredOn:" + virtualMachine.getName());
				if (virtualMachine.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff) {
					if (virtualMachine.getRuntime().getConnectionState() == VirtualMachineConnectionState.connected) {
						isPoweredOff = true;
					} else {
						logger.debug("Not connected");
					}
				} else {
					logger.debug("Not powered on");
				}

			}
		} catch (RuntimeException exception) {
			logger.error("checkIfVMIsPoweredOff " + exception);
		} catch (Exception exception) {
			logger.error("checkIfVMIsPoweredOff " + exception);
		}
		return isPoweredOff;
	}
	
	/**
	 * Brings a host back into service after a power event and returns true when it ends up powered
	 * on, connected and out of maintenance mode. Hosts locked for shutdown are left untouched. An
	 * inconsistent connected-but-off state is repaired first, then a maintenance-mode host gets a
	 * normal event, a formatted message and an exitMaintenanceMode task; a host already out of
	 * maintenance mode only gets the event and loses its lock. Blocks on the task and possibly on
	 * the configured HA delay.
	 */
	public static boolean getOnlineHostOutOfMaintenanceMode(String hostIPAddress) {
		boolean state = false;
		try {
			logger.debug("getOnlineHostOutOfMaintenanceMode " + hostIPAddress);
			// A locked host is in a shutdown sequence, so bringing it online here would undo that;
			// the method returns false without contacting the host.
			if (VirtualisationStatusStore.getInstance().isHostLockedForShutdown(hostIPAddress)) {
				logger.debug("Host is locked, exiting.");
				return state;
			}
			HostSystem hostSystem = getHostSystem(hostIPAddress);
			if (hostSystem != null) {
				//Checks for an invalid state and reconnects the host if needed
				VMWareUtils.checkIfHostIsInInvalidState(hostSystem); 
				if (VMWareUtils.checkIfHostIsPoweredOn(hostSystem) && hostSystem.getRuntime().isInMaintenanceMode()) {
					logger.debug("getOnlineHostOutOfMaintenanceMode - Host Powered on and in maintenance");
					CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostIPAddress, "normal");
					String formattedMessage = (new VirtualizationFeaturesFormatter(12, hostIPAddress)).format(null);
					ConfigurationService.getInstance().getApplicationErrorHandler().put(formattedMessage);
					// The timeout defaults to 0 and is overwritten only when HostDetails
					// Maintenance_Mode_Duration exists and converts to an int; a
					// ConversionException keeps 0.
					int durationSeconds = 0;
					if (ConfigurationService.getInstance().getConfigurationManager().containsKey("HostDetails", "Maintenance_Mode_Duration")) {
						try {
							durationSeconds = ConfigurationService.getInstance().getConfigurationManager().getInt("HostDetails", "Maintenance_Mode_Duration");
						} catch (ConversionException e) {
							logger.debug(e);
						}
					}
				    // durationSeconds is passed as the exitMaintenanceMode timeout in seconds and
				    // the call blocks until the task reports its result.
				    Task task = hostSystem.exitMaintenanceMode(durationSeconds);
				    String result = task.waitForTask();
					if (result.equals(Task.SUCCESS)) {
						state = true;
						logger.debug("getOnlineHostOutOfMaintenanceMode - " + hostIPAddress + " sucessfully exited maintenance mode");
						// The shutdown lock is cleared only after a successful exit, so a failed
						// exit keeps the host locked.
						VirtualisationStatusStore.getInstance().clearHostForShutdown(hostIPAddress);
						// A null DAS state after leaving maintenance mode is taken as HA not yet
						// initialized, so the thread sleeps. Example: key
						// delay_after_exit_maintenance_mode missing or unparsable keeps 30, giving
						// Thread.sleep(30000); an interrupt ends the sleep early and is ignored.
						if (hostSystem.getRuntime().getDasHostState() == null) {
							int sleepSeconds = DELAY_AFTER_EXIT_MAINTENANCE_MODE;
							try {
								sleepSeconds = ConfigurationService.getInstance().getConfigurationManager().getInt("HostConfigSettings", "delay_after_exit_maintenance_mode");
							} catch (ConversionException | NoSuchElementException e) {
								logger.debug(e);
							}
							logger.debug("getOnlineHostOutOfMaintenanceMode - Sleeping " + sleepSeconds + " seconds waiting for HA initialization to complete");
							try {Thread.sleep(sleepSeconds*1000);} catch (InterruptedException e) {}
						} else {
							logger.debug("getOnlineHostOutOfMaintenanceMode - HA State not null for: "+hostSystem.getName());
						}
					}  else {
						logger.debug(hostIPAddress + " failed to exit maintenance mode");
					}
				} else if (VMWareUtils.checkIfHostIsPoweredOn(hostSystem)) {
					logger.debug("getOnlineHostOutOfMaintenanceMode - Host Powered on but not in maintenance");
					state = true;
					CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostIPAddress, "normal");
					VirtualisationStatusStore.getInstance().clearHostForShutdown(hostIPAddress);
				} else {
					logger.debug("getOnlineHostOutOfMaintenanceMode - Host NOT Powered");
				}
			} else if(hostSystem ==  null){
				logger.debug("getOnlineHostOutOfMaintenanceMode - Host not found, check if host exists in current setup: " + hostIPAddress);
				if (!VirtualizationUtils.isHostInCurrentSetup(VirtualizationUtils.getConfiguredHosts(), hostIPAddress)) {
					VirtualisationStatusStore.getInstance().clearHostForShutdown(hostIPAddress);
				}
			}
		} catch (FormatterException | UnsupportedLocaleException | RemoteException | InterruptedException exception) {
			logger.error("getOnlineHostOutOfMaintenanceMode " + exception);
		} catch (Exception exception) {
			logger.error("getOnlineHostOutOfMaintenanceMode " + exception);
		}
		return state;
	}

	
	/**
	 * Treats a host reporting connected while powered off as inconsistent and repairs it by a
	 * disconnect task followed by a reconnect with an empty HostConnectSpec, waiting for each.
	 * Returns true when the state was inconsistent and could not be repaired (disconnect or
	 * reconnect did not succeed), false when the state was fine, the reconnect succeeded, or an
	 * exception occurred before the flag was set.
	 */
	public static boolean checkIfHostIsInInvalidState(HostSystem hostSystem){
		boolean state = false ;
		try{
			logger.debug("Check for invalid State");
			// Power and connection states are compared through their string forms,
			// case-insensitively, against the enum constants.
			if(hostSystem != null && hostSystem.getRuntime() != null && hostSystem.getRuntime().getConnectionState().toString().equalsIgnoreCase(HostSystemConnectionState.connected.toString()) &&
					hostSystem.getRuntime().getPowerState().toString().equalsIgnoreCase(HostSystemPowerState.poweredOff.toString())) {
				logger.debug("possibly invalid state, reconnecting");
				state = true;
				Task disconnectTask = hostSystem.disconnectHost();
				String disconnectTaskResult = disconnectTask.waitForTask();
				if(disconnectTaskResult == Task.SUCCESS){
					logger.debug(hostSystem.getName() + " sucessfully disconnected the host");
					HostConnectSpec hostConnectSpec = new HostConnectSpec();
					Task reconnectTask = hostSystem.reconnectHost_Task(hostConnectSpec);
					String reconnectTaskResult = reconnectTask.waitForTask();
					if(reconnectTaskResult == Task.SUCCESS){
						logger.debug(hostSystem.getName() + " sucessfully reconnected the host");
						state = false;
					}else{
						logger.debug(hostSystem.getName() + " could not reconnect the host");
					}
				}else{
					logger.debug(hostSystem.getName() + " could not disconnect the host");
				}
			}
		}catch(Exception exception){
			logger.error("checkIfHostIsInInvalidState ", exception);
		}
		return state;
	}
	
	/**
	 * Tries to bring up the vCenter appliance VM on the host recorded in the status store and
	 * reports whether startup must be attempted again. Returns false when no appliance host is
	 * recorded, when a lock applies, when the VCSA_VM name is missing or not found, or after a
	 * successful start with vCenter reachable. Returns true for an active critical event, no ESXi
	 * connection, a host that will not leave maintenance mode or is not powered on, or a failed
	 * power-on.
	 */
	public static boolean isVCSAStartupRequired(ShutdownState shutdownState, IPermanentStorage permanentStorage) {
		logger.debug("isVCSAStartupRequired - start");
		boolean vCSAStartupRequired = false;
		String vCenterHost = VirtualisationStatusStore.getInstance().getVCSAHostIP();
		if (vCenterHost != null) {
			boolean criticalConditionDetected = false;
			ServiceInstance esxiServiceInstance = null;
			try {
				// The appliance host is reached directly over ESXi using the vCenter credentials,
				// since vCenter itself may be down when its VM is off.
				esxiServiceInstance = VMWareConnection.getInstance().getESXiHostInstance(vCenterHost, VMWareConnection.getInstance().getVCenterUsername(), VMWareConnection.getInstance().getVCenterPassword());
			} catch (Exception e1) {
				logger.error("isVCSAStartupRequired - cannot obtain ESXi service instance. ", e1);
			}
			
			// With an ESXi connection the critical event is checked against the HostSystem;
			// without one the overload taking the host address is used.
			if (esxiServiceInstance != null) { //Detect critical condition
				HostSystem vCenterHostSystem = VMWareUtils.getHostUsingIPOrDNSName(esxiServiceInstance, vCenterHost);
				if (vCenterHostSystem != null) {
					if (shutdownState.checkIfCriticalEventActive(vCenterHostSystem)) {
						logger.debug("Critical event active, VCSA startup not required - hostSystem");
						criticalConditionDetected = true;
					}
				}
			} else if (shutdownState.checkIfCriticalEventActive(vCenterHost)) {
				logger.debug("Critical event active, VCSA startup not required - vCenterHostName");
				criticalConditionDetected = true;
			} 
			
			if (criticalConditionDetected) { 
				vCSAStartupRequired = true;
			} else {
				logger.debug("We have a vCenterHost, and no criticalEvent on it");
				String cSAHostName = VirtualisationStatusStore.getInstance().getCSAHostName();
				// Both the recorded appliance host address and the CSA host name must be unlocked;
				// if either is locked nothing is started and the result stays false.
				if(!VirtualisationStatusStore.getInstance().isHostLockedForShutdown(vCenterHost) && !VirtualisationStatusStore.getInstance().isHostLockedForShutdown(cSAHostName)) {
					logger.debug("Startup VCSA");
					try {
						if (esxiServiceInstance == null) {
							vCSAStartupRequired = true; //ESXi Service Instance is null
						} else { //Have an ESXi service instance, but no critical event
							String vcsaVM = VirtualisationStatusStore.getInstance().getProperty("VCSA_VM");
							VirtualMachine vCSAVM = null;
							if (vcsaVM != null) {
								// The appliance VM is searched by name in the ESXi host's own
								// inventory; a non-VM match leaves vCSAVM null and the method
								// returns false.
								ManagedEntity vCSAMngedEntity = new InventoryNavigator(esxiServiceInstance.getRootFolder()).searchManagedEntity(VirtualizationUtils.VirtualMachineEntity, vcsaVM);
								if (vCSAMngedEntity instanceof VirtualMachine) {
									vCSAVM = (VirtualMachine) vCSAMngedEntity;
								}
								if(vCSAVM != null){
									// Caches the VM name in theVCSAName so
									// isVCenterServerInstalledOnTargetHost can still find the
									// appliance by name when its IP lookup fails.
									setVCSANameFromPropertyFile(vcsaVM);
									logger.debug("isVCSAStartupRequired");
									if(VMWareUtils.getOnlineHostOutOfMaintenanceMode(vCenterHost)){
										HostSystem vCSAHostSystem = VMWareUtils.getHostOfVirtualMachine(vCSAVM, esxiServiceInstance);
										// The host is read through the ESXi connection the VM
										// belongs to; it must be powered on, connected and out of
										// maintenance mode before a power-on is attempted.
										if(VMWareUtils.checkIfHostIsPoweredOn(vCSAHostSystem) && !vCSAHostSystem.getRuntime().isInMaintenanceMode()){
											// Resets the appliance-off flag before power-on; while
											// that flag is set isVCSAShuttingDown makes vCenter
											// lookups return null.
											VMWareConnection.getInstance().vCSAOff(false); //sets vCSA off status to false!
											// An appliance VM that is already on skips the
											// power-on and goes straight to waiting for the
											// vCenter connection below.
											if(VMWareUtils.checkIfVMIsPoweredOff(vCSAVM)){
												String formattedMessage = (new VirtualizationFeaturesFormatter(46, vcsaVM)).format(null);
												ConfigurationService.getInstance().getApplicationErrorHandler().put(formattedMessage);
												Task task = vCSAVM.powerOnVM_Task(vCSAHostSystem);
												String result = task.waitForTask();
												if(result == Task.SUCCESS){
													logger.debug(vCSAVM.getName() + " vCenter VM is poweredon successfully");
												}else{
													logger.debug(vCSAVM.getName() + " vCenter VM could not be powered-on");
													vCSAStartupRequired = true;
												}
											}
											if (!vCSAStartupRequired) { //Have started vCSA VM, and have no critical condition
												// Polls every 10 seconds for a new vCenter
												// connection and continues only once
												// getVCenterServerInstance returns a non-null
												// instance; there is no limit on the number of
												// attempts.
												if(!VMWareConnection.getInstance().isvCenterServerConnectionSuccessful()){
													ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
													while (serviceInstance == null) {
														try {Thread.sleep(10000);} catch (InterruptedException e) {logger.error("sleep " + e.getMessage());}
														serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance(null, VMWareConnection.getInstance().getVCenterUsername(),VMWareConnection.getInstance().getVCenterPassword(), false);
													}
												}
												// Extra wait after connecting. Example:
												// delay_after_vcsa_powered_on_and_connected missing
												// keeps 30, so the thread sleeps 30000 ms before the
												// CSA keys are removed and the normal event is
												// raised.
												int sleepSeconds = DELAY_AFTER_VCSA_POWERED_ON_AND_CONNECTED;
												try {
													sleepSeconds = ConfigurationService.getInstance().getConfigurationManager().getInt("HostConfigSettings", "delay_after_vcsa_powered_on_and_connected");
												} catch (ConversionException | NoSuchElementException e) {
													logger.debug(e);
												}
												logger.debug("vCenter VM powered on; sleeping " + sleepSeconds + " seconds to allow initialization to complete before attempting vApp / VM Startup");
												try {Thread.sleep(sleepSeconds*1000);} catch (InterruptedException e) {}
												VirtualisationStatusStore.getInstance().removeCSAKeys();
												shutdownState.setVCSARequiredForVAppStartup(false);
												logger.debug("=========================NORMAL EVENT Clear critical Event===================================");
												CreateVCenterAlarm.getInstance().createUPSCriticalEvent(vCenterHost, "normal");
											}
										} else {
											vCSAStartupRequired = true;
										}
									} else {
										vCSAStartupRequired = true;
									}
								}	
							}
						}
					} catch (Exception exception) {
						logger.error("isVCSAStartupRequired ", exception);
					}
				}	else {
					logger.debug("VCSA Host is locked.");
				}
			}
		}
		logger.debug("isVCSAStartupRequired - end; returning VCSAStartupRequired=" + vCSAStartupRequired);
		return vCSAStartupRequired;
	}
	
	/**
	 * Returns true only when the vApp has at least one VM and each VM's host is powered on,
	 * connected and out of maintenance mode. Returns false at the first failing host, for a null
	 * vApp, when no vCenter instance exists, or on an exception. When vCenter runs on a target
	 * host, each host is re-read over its own ESXi connection.
	 */
	public static boolean areVAppHostsOn(VirtualApp virtualApp) {
	    HostSystem hostSystem = null;
	    boolean state = false;
	    String esxiConnStr = null;
	    ServiceInstance esxiServiceInstance = null;

	    try {
	        ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
	        if (serviceInstance != null && virtualApp != null) { // vCenter Connection
	            VirtualMachine[] virtualMachines = virtualApp.getVMs();

	            for (VirtualMachine virtualMachine : virtualMachines) {
	                hostSystem = getHostOfVirtualMachine(virtualMachine, serviceInstance);
	                
	                if (hostSystem != null && isVCenterServerInstalledOnTargetHost()) {
	                    esxiConnStr = getESXIConnStr(serviceInstance, hostSystem.getName());
	                    esxiServiceInstance = VMWareConnection.getInstance().getESXiHostInstance(esxiConnStr,
	                            VMWareConnection.getInstance().getVCenterUsername(),
	                            VMWareConnection.getInstance().getVCenterPassword());
	                    if (esxiServiceInstance != null) {
	                        hostSystem = getHostUsingIPOrDNSName(esxiServiceInstance, esxiConnStr);
	                    }
	                }
	                
	                // checkIfHostIsPoweredOn returns false for a null host, so the short-circuit
	                // keeps the maintenance-mode check from dereferencing null.
	                if (!VMWareUtils.checkIfHostIsPoweredOn(hostSystem)
	                        || hostSystem.getRuntime().isInMaintenanceMode()) {
	                    logger.debug("vApp requires host " + hostSystem + " which is powered off or in maintenance mode");
	                    return false;
	                } else {
	                    state = true;
	                }
	            }
	        }
	    } catch (RemoteException exception) {
	        logger.error("checkIfVAppStartUpCanBePerformed ", exception);
	    } catch (Exception exception) {
	        logger.error("checkIfVAppStartUpCanBePerformed ", exception);
	    }

	    return state;
	}

	/**
	 * Starts up all the VMS related to the hostIP Address
	 * @param vmNamesList the list of vm names
	 * @param hostIPAddresses the host IP address
	 * @param periodBetweenVMStart the period between VM startup
	 * @param reAttempt if the VM is reAttempt
	 */
	public static void performVMStartUp(List<String> vmNamesList, String hostIPAddresses, int periodBetweenVMStart,boolean reAttempt) {
		// Powers on named VMs for one host in priority waves. A first attempt with prioritization
		// enabled walks HIGH, MEDIUM, LOW, NONE; otherwise one wave (null priority) covers the
		// list. Each wave powers on its VMs, sleeps the wave's duration, and records whatever was
		// not confirmed as started. When the host is not locked, a first attempt replaces the
		// stored VM list with the reattempt list, and a reattempt clears the stored reattempt
		// list.
		logger.debug("performVMStartUp: " + hostIPAddresses);
		List<String> vmsToReattempt = null;

		if (!vmNamesList.isEmpty()) {
			
			try {
				ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
				// Without vCenter the host's own ESXi connection is used, so only VMs in that
				// host's inventory can be found.
				if (serviceInstance == null) {
					serviceInstance = VMWareConnection.getInstance().getESXiHostInstance(hostIPAddresses,
								VMWareConnection.getInstance().getVCenterUsername(),VMWareConnection.getInstance().getVCenterPassword());
				}
				Vector<VMPriority> vmPriorities = new Vector<VMPriority>();
				VMPrioritizationDurations vmPrioritizationDurations;
				String formattedMessage;
				// A reattempt ignores priorities and uses the single null wave, whose duration
				// comes from the UPS setup or the global setting.
				if (!reAttempt) {
					if (VMPrioritizationUtils.isVMPrioritizationEnabled()) {
						vmPriorities.add(VMPriority.NONE);
						vmPriorities.add(VMPriority.LOW);
						vmPriorities.add(VMPriority.MEDIUM);
						vmPriorities.add(VMPriority.HIGH);
					} else {
						vmPriorities.add(null);
					}
					formattedMessage = (new VirtualizationFeaturesFormatter(11, hostIPAddresses)).format(null);
				} else {
					vmPriorities.add(null);
					formattedMessage = (new VirtualizationFeaturesFormatter(22, hostIPAddresses)).format(null);
				}
				ConfigurationService.getInstance().getApplicationErrorHandler().put(formattedMessage);
				vmPrioritizationDurations = VMPrioritizationUtils.readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP);
				vmsToReattempt = new Vector<String>();
		
				// The iterator starts past the end and walks backwards. Example: [NONE, LOW,
				// MEDIUM, HIGH] is processed as HIGH, MEDIUM, LOW, NONE.
				ListIterator<VMPriority> vmPrioritiesIterator = vmPriorities.listIterator( vmPriorities.size() );
				while ( vmPrioritiesIterator.hasPrevious() ) {
					VMPriority vmPriority = vmPrioritiesIterator.previous();
					logger.debug("startVMStartup handle priority:"+vmPriority);
					int durationSeconds=0;
					// A null wave takes its duration from the host's UPSSetup in advanced shutdown
					// mode (0 when no setup exists) or from the global guest_vm_startup_duration
					// otherwise.
					if (vmPriority == null) {
						if(AdvancedSetupHelper.isAdvancedShutdownMode()){
							UPSSetup upsSetup = AdvancedSetupHelper.getHostUPSSetup(hostIPAddresses);
							if (upsSetup != null) {
								durationSeconds=upsSetup.getVMSettings().getGuestVMStartupDuration();
							}
						} else {
							durationSeconds=VirtualizationUtils.getDurationGlobal("guest_vm_startup_duration");
						}
					} else {
						durationSeconds=vmPrioritizationDurations.getDuration(vmPriority);
					}
					// Removals through itrVMName shrink vmName2Start, so after the wave the list
					// holds only names that were neither started, already on, missing nor
					// unusable.
					List<String> vmName2Start= VMPrioritizationUtils.filterVMsByPriority(vmNamesList, vmPriority);
					// A duration of 0 disables the whole wave: no VM of that priority is powered
					// on and none is recorded for reattempt.
					if (durationSeconds != 0) {
						Iterator<String> itrVMName = vmName2Start.iterator();
						while(itrVMName.hasNext()){
							String vmname = itrVMName.next();
							// The lock is checked per VM, so a shutdown starting mid-wave stops
							// further power-ons; the skipped names stay in the list and become
							// reattempt candidates.
							if(!VirtualisationStatusStore.getInstance().isHostLockedForShutdown(hostIPAddresses)){
								if (serviceInstance != null) {
			
									VirtualMachine vm = (VirtualMachine) new InventoryNavigator(
											serviceInstance.getRootFolder()).searchManagedEntity(VirtualizationUtils.VirtualMachineEntity,
													vmname);
									if (vm != null) {
										logger.debug("VM to start:" + vmname);
										if (checkIfVMIsPoweredOn(vm)) {
											logger.debug("VM " + vm + " is already powered on");
											itrVMName.remove();
										} else {
											if (checkIfVMIsConnected(vm)) {
												// power on the VM
												FaultToleranceConfigInfo faultTolerance = vm.getSummary().getConfig().ftInfo;
												// For a fault-tolerant secondary the primary VM is
												// built from its reference and powered on instead.
												if (faultTolerance instanceof FaultToleranceSecondaryConfigInfo) { //this is fault tolerant secondary server
													ManagedObjectReference primaryVM = ((FaultToleranceSecondaryConfigInfo)faultTolerance).primaryVM;
													vm = new VirtualMachine(serviceInstance.getServerConnection(), primaryVM);
												}
												if (vm != null) {
													HostSystem guestVMHostSystem = VMWareUtils.getHostOfVirtualMachine(vm, serviceInstance);
													if (guestVMHostSystem != null) {
														logger.debug("Guest VM to be started on host: " + guestVMHostSystem.getName());
														logger.debug("Start Guest VM: " + vm.getName());
														try {
															Task task = vm.powerOnVM_Task(guestVMHostSystem);
															String result = task.waitForTask();
															if (result.equals(Task.SUCCESS)) {
																logger.info("VM " + vm.getName() + " Powered on successfully.");
																itrVMName.remove();
															} else {
																logger.error("VM " + vm.getName() + " Power on failed with taskResult=" + result);
															}
															//sleep so that next VM doesn't get started right away
															if (periodBetweenVMStart>0 && vmName2Start.size() >= 1) {
																Thread.sleep(periodBetweenVMStart*1000);
															}
														} catch (Exception exception) {
															logger.error("performVMStartUp error starting Guest VM " + vm.getName() + " " + exception.getLocalizedMessage(), exception);
														}
													}
												}
											} else {
												logger.error("Unable to start VM " + vm + " because it is not connected");
											}
										}
										//if they are not accessible, don't wait for the start and just remove them
										if (vm.getRuntime().getConnectionState().toString().equalsIgnoreCase(VirtualMachineConnectionState.inaccessible.toString()) ||
												vm.getRuntime().getConnectionState().toString().equalsIgnoreCase(VirtualMachineConnectionState.invalid.toString()) ||
												vm.getRuntime().getConnectionState().toString().equalsIgnoreCase(VirtualMachineConnectionState.orphaned.toString())) {
											logger.debug("VM is inacessible, invalid or orphaned");
											itrVMName.remove();
										}
									} else {
										logger.debug("Unable to find VM [" + vmname + "] in inventory, skipping.");
										logger.debug("Removing invalid VM ["+vmname+"] from property file.");
										itrVMName.remove();
									}
								
								} else {
									logger.debug("ServiceInstance is null");
								}
							}else{
								logger.debug("host shuting down, stop starting vms");
							}
						}
						//If we get here we have started all the VMS for this priority
						logger.debug("Sleep the VMStartup duration for:"+vmPriority+ " of "+durationSeconds);
						// Waits the full wave duration after issuing the power-ons. Example: a
						// duration of 120 seconds sleeps 120000 ms before the next priority
						// starts.
						Thread.sleep(durationSeconds*1000);
						
						//We've waited the startup duration for this priority.  Whatever is left should be
						//attempted in the future.
						if (vmName2Start!=null) {
							for (String vm : vmName2Start) {
								vmsToReattempt.add(vm);
							}
						}
					} else {
						//this duration is 0, which means nothing of this priority is started;
						//the loop is going from highest priority to lowest priority
						if (!vmName2Start.isEmpty()) {
							logger.error("Startup Duration for " + vmPriority + " is zero.  Skipping startup of:"+vmName2Start);
						} else {
							logger.debug("startup duration is 0, skipping startup of " + vmPriority);
						}
					}
				}
				// The stored VM lists are changed only when the host is not locked, so a shutdown
				// that began during startup keeps its own state.
				if (!VirtualisationStatusStore.getInstance().isHostLockedForShutdown(hostIPAddresses)) {
					if (!reAttempt) {
						VirtualisationStatusStore.getInstance().clearVMs(hostIPAddresses);
						if (!vmsToReattempt.isEmpty()) {
							logger.debug("Writing in vms to reatempt");
							VirtualisationStatusStore.getInstance().saveReAttemptVMs(vmsToReattempt, hostIPAddresses);
						}
					} else {
						VirtualisationStatusStore.getInstance().clearReattemptVMs(hostIPAddresses);
					}
				}

			} catch (InvalidProperty exception) {
				logger.error("performVMStartUp - InvalidProperty", exception);
			} catch (RuntimeFault exception) {
				logger.error("performVMStartUp - RuntimeFault", exception);
			} catch (RemoteException exception) {
				logger.error("performVMStartUp - RemoteException", exception);
			} catch (FormatterException exception) {
				logger.error("performVMStartUp - FormatterException", exception);
			} catch (UnsupportedLocaleException exception) {
				logger.error("performVMStartUp - UnsupportedLocaleException", exception);
			} catch (Exception exception) {
				logger.error("performVMStartUp - Exception", exception);
			}
		}

	}
	
	/**
	 * This method checks if the hosts have started or not
	 *
	 */
	public static Integer haveHostsStarted() {
	    // Counts configured hosts that are unlocked, powered on, connected and out of maintenance
	    // mode. Locked hosts and null entries are not counted but remain in the list size.
	    // Example: three hosts, one locked and two started, give 2 < 3 and SOME_HOSTS_STARTED.
	    // Each unlocked host may be disconnected and reconnected by checkIfHostIsInInvalidState
	    // first.
	    logger.debug("haveHostsStarted - start");
	    Integer state = VMWareUtils.NO_HOST_STARTED;
	    int numHostsStarted = 0;
	    LinkedHashSet<String> vHosts = VirtualisationStatusStore.getInstance().getVMAndVAppHostList();

	    for (String vHost : vHosts) {
	        if (vHost != null) {
	            logger.debug("haveHostsStarted - Consider: " + vHost);
	            if (VirtualisationStatusStore.getInstance().isHostLockedForShutdown(vHost)) {
	                logger.debug("haveHostsStarted - skipping " + vHost + " LOCK=true");
	            } else {
	                HostSystem hostSystem = VMWareUtils.getHostSystem(vHost);
	                VMWareUtils.checkIfHostIsInInvalidState(hostSystem);
	                if (VMWareUtils.checkIfHostIsPoweredOn(hostSystem)) {
	                    if (hostSystem.getRuntime().isInMaintenanceMode()) {
	                        logger.debug("haveHostsStarted - skipping " + vHost + " in maintenance mode");
	                    } else {
	                        logger.debug("haveHostsStarted - Powered On: " + vHost);
	                        numHostsStarted++;
	                    }
	                } else {
	                    logger.debug(" haveHostsStarted - " + vHost + " not powered on yet");
	                }
	            }
	        }
	    }

	    if (numHostsStarted > 0) {
	        if (numHostsStarted < vHosts.size()) {
	            state = VMWareUtils.SOME_HOSTS_STARTED;
	        } else {
	            state = VMWareUtils.ALL_HOSTS_STARTED;
	        }
	    }
	    logger.debug("haveHostsStarted - end; returning started=" + state);
	    return state;
	}
	
	/**
	 * Collects the hosts under the cluster that are out of maintenance mode and powered on and
	 * connected. An exception stops the walk and returns the hosts gathered so far.
	 */
	public static Set<HostSystem> getClusterHostSystemList(ClusterComputeResource clusterComputeResource) {
		Set<HostSystem> clusterHosts = new HashSet<HostSystem>();
		logger.debug("getClusterHostSystemList");
        try {
        		ManagedEntity[] hostsystems = new InventoryNavigator(clusterComputeResource).searchManagedEntities(VirtualizationUtils.HostsystemEntity);
        		if (hostsystems != null) {
        				for (ManagedEntity managedEntity : hostsystems) {
        						if (managedEntity instanceof HostSystem) {
        								HostSystem hostSystem = (HostSystem) managedEntity;
				        				//If host is powered on and not in maintenance mode then we add it
				        				logger.debug("Consider host:"+hostSystem.getName());
				        				if (!hostSystem.getRuntime().isInMaintenanceMode()) {
				        					if (checkIfHostIsPoweredOn(hostSystem)) {
	            									clusterHosts.add(hostSystem);
	            						}
				        				} else {
				        					logger.warn("Unusable host:"+hostSystem.getName()+" In Maintenance Mode");
				        				}
        						}
        				}
        		}
	    } catch (Exception exception) {
	        logger.error("getClusterHostSystemList: ", exception);
	    }
        return clusterHosts;
	}
	
	/**
	 * Filters cluster hosts to those whose inventory name is not locked for shutdown; the lock is
	 * looked up by getName, so a lock stored under another spelling of the host (IP versus DNS
	 * name) does not exclude it.
	 */
	public static HashSet<HostSystem> computeTargetHostList(Set<HostSystem> clusterHosts) {
        HashSet<HostSystem> targetHosts = new HashSet<HostSystem>();
        Iterator<HostSystem> itrClusterHost = clusterHosts.iterator();
        while(itrClusterHost.hasNext()){
    			HostSystem tmpHostSystem = itrClusterHost.next();
    		    if(!VirtualisationStatusStore.getInstance().isHostLockedForShutdown(tmpHostSystem.getName())){
    		    	targetHosts.add(tmpHostSystem);
    		    	logger.debug("Possible target host "+tmpHostSystem.getName());
    		    }else{
    		    	logger.debug("Unsuitable critical target host "+tmpHostSystem.getName());
    		    }
        }
        return targetHosts;
	}
	
	/**
	 * This method decides whether the vApp and the VM resume action should be performed
	 * based on the configuration or not
	 *
	 * @return true if resume action can be performed
	 */
	public static boolean canVMAndVAppStartupPerformed() {
		logger.debug("canVMAndVAppStartupPerformed - start");
		// Without the wait-for-all-hosts setting startup is allowed at once; with it,
		// haveHostsStarted must report ALL_HOSTS_STARTED. In wait mode with a recorded vApp a
		// vCenter connection is also required. Example: wait on, all hosts started, a vApp
		// recorded and no vCenter instance gives false.
		boolean state = false;
		boolean hasToWaitForHostStartUp = Utils.readVMSettingsFromConfig(null).isStartupWaitForAllHostsOnline();
		if (!hasToWaitForHostStartUp) {
			state = true;
			logger.debug("canVMAndVAppStartupPerformed - not waiting for all hosts online");
		}else if (VMWareUtils.haveHostsStarted().equals(VMWareUtils.ALL_HOSTS_STARTED)) {
			state = true;
			logger.debug("canVMAndVAppStartupPerformed - all hosts are online");
		}
		
		if(hasToWaitForHostStartUp && isVirtualAppShutdownByPCNS()){
			ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
			if(serviceInstance == null){
				state = false;
				logger.debug("canVMAndVAppStartupPerformed - Not starting vApps, serviceInstance is null");
			}
		}
		
		logger.debug("canVMAndVAppStartupPerformed - end; returning performStartup=" + state);
		return state;
	}
	
	/**
	 * Returns the inventory names of the host systems found under the datacenter, which may be IPs
	 * or DNS names; the serviceInstance argument is not read.
	 */
	public static List<String> getHostWithinDatacenter(ServiceInstance serviceInstance, Datacenter datacenter){
		List<String> hosts = new ArrayList<String>();
		try {
				ManagedEntity[] allHostsystems = new InventoryNavigator(datacenter).searchManagedEntities(VirtualizationUtils.HostsystemEntity);

				for (ManagedEntity managedEntity : allHostsystems) {
					if (managedEntity instanceof HostSystem) {
						String hostIp = managedEntity.getName();
						hosts.add(hostIp);
					}
				}
		} catch (RemoteException exception) {
			logger.error("getHostWithinDatacenter ",exception);
		} catch (Exception exception) {
			logger.error("getHostWithinDatacenter ",exception);
		}
		return hosts;
	}
	/**
	 * This method will get the HostSystem on which pCNS is installed
	 *
	 * @param serviceInstance
	 *            the serviceInstance object
	 *
	 * @return the hostSystem object
	 */
	public static HostSystem getHostSystemOnWhichPCNSInstalled(ServiceInstance serviceInstance){
		// Finds the VM hosting this server by its address, then wraps the VM's runtime host
		// reference in a HostSystem bound to the same connection. Null when no instance is given
		// or no matching VM is found.
		HostSystem hostSystem = null;

		if (serviceInstance != null) {
			VirtualMachine pCNSVirtualMachine = VMWareUtils.getVirtualMachineOnWhichPCNSInstalled(serviceInstance);

			if (pCNSVirtualMachine != null) {
				hostSystem = new HostSystem(serviceInstance.getServerConnection(), pCNSVirtualMachine.getRuntime().getHost());
			}else{
				logger.debug("getHostSystemOnWhichPCNSInstalled: PCNS not on VM");
			}
		}

		return hostSystem;
	}

	/**
	 * This method will get the IP Address or DNSName of the host system object on which pCNS is currently installed.
	 * Please note that, due to VMotion, the host on which PCNS is installed can change.
	 *
	 *
	 * @return the IP Address or DNS Name of the hostSystem object
	 */
	public static String getPCNSHost() {
		// Resolves only through vCenter; without a vCenter instance, or when the VM is not found,
		// the result is null.
		HostSystem pCNSHostSystem = null;
		String pCNSHostName = null;

		ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();

		if (serviceInstance != null) {
			pCNSHostSystem =  getHostSystemOnWhichPCNSInstalled(serviceInstance);
			if(pCNSHostSystem != null) {
				pCNSHostName = pCNSHostSystem.getName();
			}
		}
		return pCNSHostName;
	}

	/**
	 * This method will get the host which has VCSA installed on it. vCenter Server Appliance (VCSA), is installed as a VM,
	 * so this method will return the HostSystem object of the host on which VCSA is installed. Please note that, due to
	 * VMotion, the host on which VCSA is installed can change.
	 *
	 * @return the hostSystem object on which VCSA is installed
	 */
	public static HostSystem getHostSystemWithVCSAInstalled() {
		// A null vCenter instance makes getVCenterServerVM return null through isVCSAShuttingDown,
		// so the result is null as well.
		HostSystem vCSAHostSystem = null;

			ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
			VirtualMachine vCenterServerVM = getVCenterServerVM(serviceInstance);

			if (null != vCenterServerVM) {
				vCSAHostSystem = VMWareUtils.getHostOfVirtualMachine(vCenterServerVM, serviceInstance);
			} 
			
		
		return vCSAHostSystem;
	}

	/**
	 * This method will get the IP Address or DNSName of the host system object on which VCSA is currently installed.
	 * Please note that, due to VMotion, the host on which VCSA is installed can change.
	 *
	 *
	 * @return the IP Address or DNS Name of the hostSystem object on which VCSA is installed
	 */
	public static String getVCSAHost() {
		HostSystem vCSAHostSystem = null;
		String vCSAHostName = null;

			// Returns the inventory name of the appliance's current host, which can change between
			// calls when the VM migrates.
			vCSAHostSystem = getHostSystemWithVCSAInstalled();

			if (vCSAHostSystem != null) {
				vCSAHostName = vCSAHostSystem.getName();
			}
		
		return vCSAHostName;
	}
	
	/**
	 * Guard used by the lookup helpers: returns true for a null instance, or when the
	 * appliance-off flag is set and the instance is a vCenter (API type VirtualCenter) connection.
	 * A direct ESXi connection is not blocked by the flag. If reading the API type fails, the
	 * error is logged and false is returned.
	 */
	public static boolean isVCSAShuttingDown(ServiceInstance serviceInstance) {
		
		boolean isVCSAShuttingDown = false;
		
		if (serviceInstance != null) {
			
			if (VMWareConnection.getInstance().isVCSAOff()) {
				
				try {
					
					if ("VirtualCenter".equalsIgnoreCase(serviceInstance.getAboutInfo().getApiType())) {
					
						logger.debug("isVCSAShuttingDown, VCSA is shutting down");
						isVCSAShuttingDown = true;
					
					}
				
				} catch (Exception e) {
					
					logger.error("isVCSAShuttingDown: " + e.getLocalizedMessage());
					
				}
			}
		} else {
			
			isVCSAShuttingDown = true;
			
		}
		
		return isVCSAShuttingDown;
	}

	/**
	 * This method will get the VM on which pCNS is installed
	 *
	 * @param serviceInstance
	 *            the serviceInstance object
	 * @return the VirtualMachine object
	 */
	public static VirtualMachine getVirtualMachineOnWhichPCNSInstalled(ServiceInstance serviceInstance){
		// Finds the VM that hosts this server. The address comes from Networking localHostAddress
		// (in IPv6 mode trimmed of a zone suffix and compressed) or from Utils.getCurrentAddress
		// when blank. Lookup order: VM by IP, VM by DNS name, then the address resolved by
		// InetAddress and searched by IP again. Null when vCenter is shutting down or nothing
		// matches.
		VirtualMachine virtualMachine = null;
		String serverIP = null;
		InetAddress localHostAdd;
		boolean isIPV6 = false;

		if (isVCSAShuttingDown(serviceInstance)) {
			
			return null;
			
		}
		
		try {
			serverIP = ConfigurationService.getInstance().getConfigurationManager().getString("Networking", "localHostAddress");
			if(ConfigurationService.getInstance().getConfigurationManager().getString("Networking", "NetworkConfig")
					.equalsIgnoreCase("IPV6")){
				isIPV6 = true;
				// Drops an IPv6 zone suffix before compressing. Example: fe80::1%eth0 becomes
				// fe80::1.
				if (serverIP.contains("%")) {
					serverIP = serverIP.substring(0, serverIP.indexOf("%"));
				}
				serverIP =  VirtualizationUtils.getCompressedAddress(serverIP);
			}
		} catch (ConversionException exception) {
			logger.error("getVirtualMachineOnWhichPCNSInstalled ",exception);
		} catch (Exception exception) {
			logger.error("getVirtualMachineOnWhichPCNSInstalled ",exception);
		}

		try {
			String pCNSIP = null;
			if(serverIP==null || serverIP.trim().length()==0){
				pCNSIP = Utils.getCurrentAddress(isIPV6);
			}else{
				pCNSIP = serverIP;
			}

			// The true flag restricts findByIp and findByDnsName to virtual machines.
			ManagedEntity managedEntity = serviceInstance.getSearchIndex().findByIp(null, pCNSIP, true);
			if (managedEntity == null) {
				managedEntity = serviceInstance.getSearchIndex().findByDnsName(null, pCNSIP, true);
			}
			if (managedEntity == null) {
				localHostAdd = InetAddress.getByName(pCNSIP);
				InetAddress inetAddress = localHostAdd;
				managedEntity = serviceInstance.getSearchIndex().findByIp(null, inetAddress.getHostAddress(), true);
			}
			
			if (managedEntity != null) {
				virtualMachine = (VirtualMachine) managedEntity; 
			} 
		}catch (RemoteException exception) {
			logger.error("getVirtualMachineOnWhichPCNSInstalled " + exception);
		} catch (Exception exception) {
			logger.error("getVirtualMachineOnWhichPCNSInstalled " + exception);
		}
		return virtualMachine;
	}

	
	
	/**
	 * This method will get the VM on which vCenter Server is installed
	 *
	 * @param serviceInstance
	 *            the serviceInstance object
	 *
	 * @return the virtualMachine object
	 */
	public static VirtualMachine getVCenterServerVM(ServiceInstance serviceInstance){
		// Finds the vCenter appliance VM by the configured server address, only in managed mode
		// and when an address is configured. Tries a VM search by IP, then by DNS name, then by
		// the InetAddress-resolved IP. A match that is not a VirtualMachine, as with vCenter on
		// physical hardware, yields null.
		logger.debug("getVCenterServerVM");
		VirtualMachine vCenterServerVM = null;
		ManagedEntity managedEntity = null;
		
		if (isVCSAShuttingDown(serviceInstance)) {
			
			return null;
			
		}
		
		try {
			String vCenterServerIP = VirtualizationUtils.getServerIP();

			if (vCenterServerIP != null && VirtualizationUtils.isManagedHost()) {
				logger.debug("vCenterServerIP != null and isManagedHost.");
				managedEntity = null;
				managedEntity = serviceInstance.getSearchIndex().findByIp(null, vCenterServerIP, true);
				if (managedEntity == null) {
					logger.debug("vCSA get by DNS Name");
					managedEntity = serviceInstance.getSearchIndex().findByDnsName(null, vCenterServerIP, true);
				}
				if (managedEntity == null) {
					logger.debug("convert vCSA host name to ip");
					InetAddress localHostAdd = InetAddress.getByName(vCenterServerIP);
					InetAddress inetAddress = localHostAdd;
					managedEntity = serviceInstance.getSearchIndex().findByIp(null, inetAddress.getHostAddress(), true);
				}
				
				if (managedEntity != null) {
					if (managedEntity instanceof VirtualMachine) {
						vCenterServerVM = (VirtualMachine) managedEntity;
						logger.debug("vCSA found:"+vCenterServerVM.getName());
					}
				}

			}
		} catch (Exception exception) {
			logger.error("getVCenterServerVM ",exception);
		}

		return vCenterServerVM;
	}

	/**
	 * This method return true if vCenter Server is installed on the targetHost
	 *
	 * @return true if vCenter Server is installed on the targetHost, else false
	 */
	public static boolean isVCenterServerInstalledOnTargetHost() {
		// Tells whether the vCenter appliance runs on a configured target host. Unmanaged mode
		// gives false; an appliance-off flag gives true without any lookup. Otherwise the
		// appliance VM is found by address or by the cached name, its host is taken from its
		// runtime, and that host's name is compared case-insensitively with the target list: UPS
		// mapping keys in vCenter-managed advanced mode, the HostConfigSettings host list
		// otherwise.
		if (!VirtualizationUtils.isManagedHost()) {
			return false;
		}
		logger.debug("isVCenterServerInstalledOnTargetHost");
		if (VMWareConnection.getInstance().isVCSAOff()) {
			logger.debug("VCSA is shutting down, returning true");
			return true;
		}
		boolean isVCenterServerInstalledOnTargetHost = false;
		ServiceInstance serviceInstance = null;

		// serviceInstance stays null when the vCenter connection is not marked successful;
		// getVCenterServerVM then returns null and the name fallback below is skipped too.
		if (VMWareConnection.getInstance().isvCenterServerConnectionSuccessful()) {
			serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
		}		// vCenter Server Installed on VM

		VirtualMachine virtualMachine = getVCenterServerVM(serviceInstance);

		if (virtualMachine == null) {
			logger.debug("get VCSA via VCSA Name from property file");
			String vCSAName = getVCSANameFromPropertyFile();
			if (vCSAName != null) {
				logger.debug("VCSA Name: " + vCSAName);
					try {
							if(serviceInstance != null){
								ManagedEntity virtualEntity = new InventoryNavigator(
										serviceInstance.getRootFolder()).searchManagedEntity(VirtualizationUtils.VirtualMachineEntity,
												vCSAName);
							
								if (virtualEntity instanceof VirtualMachine) {
									virtualMachine = (VirtualMachine) virtualEntity;
									if (virtualMachine != null) {
										logger.debug("VCSA VM Name" + virtualMachine.getName());
									}
								}
							}
					} catch (RemoteException exception) {
						logger.error("isVCenterServerInstalledOnTargetHost " + exception);
					}
			}
		}else{
			// The cached name serves only as a fallback, so it is cleared once the address lookup
			// succeeds.
			clearVCSAName();
		}
		if (virtualMachine != null) {
			
			// Get the host system on which vCenter Server is installed
			HostSystem vCSAHostSystem = getHostOfVirtualMachine(virtualMachine, serviceInstance);

			if (vCSAHostSystem != null) {
				List<String> targetHosts = null;
				if (isVCenterManagedAdvancedMode()) {
					Map<String, UPSSetup> listofUPS = AdvancedSetupHelper.readMappedHostsFromConfig();
					if (listofUPS != null && listofUPS.size() > 0) {
						targetHosts = new ArrayList<String>(listofUPS.keySet());
					}
				} else {
					targetHosts = VirtualizationUtils.parseHostListParameter("HostConfigSettings");
				}
				logger.debug("targetHosts: " + targetHosts);
				if (targetHosts!= null && !targetHosts.isEmpty()) {
					Iterator<String> itrTargetHostList = targetHosts.iterator();
					while (itrTargetHostList.hasNext()) {
						String targetHostName = itrTargetHostList.next();
						if (targetHostName.equalsIgnoreCase(vCSAHostSystem.getName())) {
							isVCenterServerInstalledOnTargetHost = true;
							logger.debug("VCenterServer is installed on targetHost: " + targetHostName);
							break;
						}
					}
				}
			} else {

				logger.debug("vCSAHostSystem is null");

			}

		} else {

			logger.debug("VCSA not found");

		}

		return isVCenterServerInstalledOnTargetHost;
	}

	/**
	 * Accessors for the static cached appliance name; the value is shared across threads and calls
	 * without synchronization.
	 */
	public static void setVCSANameFromPropertyFile(String vCSAName){
		theVCSAName = vCSAName;
	}

	public static String getVCSANameFromPropertyFile(){
		return theVCSAName;
	}

	public static void clearVCSAName(){
		theVCSAName = null;
	}

	/**
	 * This method return true if vCenter Server is installed on the targetHost
	 *
	 * @param hostAddresses
	 *            the list of target hosts
	 * @return true if vCenter Server is installed on the targetHost, else false
	 */
	public static boolean isVCenterServerInstalledOnTargetHost(LinkedHashSet<String> hostAddresses) {
		// A null set defers to the configuration-based check. In vCenter-managed advanced mode the
		// appliance host matches a target by exact inventory name or, case-insensitively, by the
		// IP returned by getESXiHostIPAddress, which probes ESXi connections. Outside that mode a
		// non-null set gives false.
		boolean isVCenterServerInstalledOnTargetHost = false;
		if (hostAddresses == null) {
			isVCenterServerInstalledOnTargetHost = isVCenterServerInstalledOnTargetHost();
		} else if (VMWareUtils.isVCenterManagedAdvancedMode()) {
				
			ServiceInstance serviceInstance = null;
			
			if (VMWareConnection.getInstance().isvCenterServerConnectionSuccessful()) {
				serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
			}
			// vCenter Server Installed on VM
			VirtualMachine virtualMachine = getVCenterServerVM(serviceInstance);

			if (virtualMachine != null) {
				// Get the host system on which vCenter Server is installed
				HostSystem vCSAHostSystem = VMWareUtils.getHostOfVirtualMachine(virtualMachine, serviceInstance);
				if(vCSAHostSystem!=null){
					String esxiHostIPaddress = getESXiHostIPAddress(vCSAHostSystem);
					for (String target : hostAddresses) {
						if(target.equals(vCSAHostSystem.getName())||target.equalsIgnoreCase(esxiHostIPaddress)) {
							isVCenterServerInstalledOnTargetHost = true;
							break;
						}
					}
				}
			} 
		}
		return isVCenterServerInstalledOnTargetHost;
	}

	public static boolean isVCenterServerInstalledOnCriticalHost(HashSet<String> criticalHostList, ServiceInstance serviceInstance) {
		// A critical host matches the appliance host by case-insensitive inventory name or, when
		// it is a valid IP, by the IP probed through getESXiHostIPAddress. False when the
		// appliance VM or its host is not found.
		boolean isVCenterServerInstalledOnCriticalHost = false;

		// vCenter Server Installed on VM
		VirtualMachine virtualMachine = getVCenterServerVM(serviceInstance);

		if (virtualMachine != null) {

			// Get the host system on which vCenter Server is installed
			HostSystem vCSAHostSystem = VMWareUtils.getHostOfVirtualMachine(virtualMachine, serviceInstance);

			if (vCSAHostSystem != null) {

				for (String targetHost : criticalHostList) {
					if (targetHost.equalsIgnoreCase(vCSAHostSystem.getName())
							|| isESXiHostIPAddress(targetHost, vCSAHostSystem)) {
						isVCenterServerInstalledOnCriticalHost = true;
						break;
					}
				}
			}
		}
		return isVCenterServerInstalledOnCriticalHost;
	}
	/**
	 * Checks whether any vApp group recorded in the status store contains a vApp
	 *
	 * @return true if at least one vApp is recorded
	 */
	private static boolean isVirtualAppShutdownByPCNS(){
		// Returns true as soon as one recorded vApp group has an element; the break leaves only
		// the inner loop, so later groups are still iterated but cannot change the result.
		boolean state = false;
		List<List<String>> vAppGroups = VirtualisationStatusStore.getInstance().getVApps();
		for (List<String> vAppGroup : vAppGroups) {
			Iterator<String> itrVApp =vAppGroup.iterator();
			while(itrVApp.hasNext()){
				String vAppId = itrVApp.next();
				state = true;
				break;
			}
		}
		return state;
	}
	/**
	 * This method will get the host on which VM is present
	 *
	 * @param virtualMachine
	 *            the virtual machine object
	 * @param serviceInstance
	 *            the serviceInstance object
	 *
	 * @return the hostSystem object
	 */
	public static HostSystem getHostOfVirtualMachine(VirtualMachine virtualMachine, ServiceInstance serviceInstance){
		// Wraps the VM's runtime host reference in a new HostSystem bound to the given connection;
		// null when the instance, the VM or its runtime is null.
		HostSystem hostSystem = null;

		if (serviceInstance != null) {
			if (virtualMachine != null && virtualMachine.getRuntime() != null) {
				hostSystem = new HostSystem(serviceInstance.getServerConnection(), virtualMachine.getRuntime().getHost());
			}
		}

		return hostSystem;
	}
	public static boolean isVCenterManagedAdvancedMode(){
		// All three must hold: ESXi virtualization, vCenter-managed hosts and advanced shutdown
		// mode.
		return VirtualizationUtils.isESXi() && VirtualizationUtils.isManagedHost() && AdvancedSetupHelper.isAdvancedShutdownMode();
	}

	/**
	 * This method will get the IP Address associated with a hostname
	 *
	 * @param serviceInstance
	 *            the serviceInstance object
	 *
	 * @param hostName
	 *            the hostname of the host system
	 *
	 * @return the IP Address associated with the hostname (if found), else return null
	 */
	public static String getIPAddressFromHostname(ServiceInstance serviceInstance, String hostName){
		// Looks the name up as a host (vmSearch false) and returns the first IP through which a
		// direct ESXi connection succeeds; null when vCenter is shutting down, nothing matches, or
		// the match is not a host.
		String ipAddress = null;

		try {

			if (isVCSAShuttingDown(serviceInstance)) {
				
				return null;
				
			}
			
			if (serviceInstance != null) {

				ManagedEntity managedEntity = serviceInstance.getSearchIndex().findByDnsName(null, hostName, false);

				if (managedEntity != null) {

					if (managedEntity instanceof HostSystem) {

						HostSystem hostSystem = (HostSystem) managedEntity;

						ipAddress = getESXiHostIPAddress(hostSystem);

					}

				}

			}

		} catch (RemoteException exception) {

			logger.error("getIPAddressFromHostname: " + exception.getLocalizedMessage());

		}
		return  ipAddress;
	}

	/**
	 * This method checks whether the given address is a valid IP Address matching the IP Address of the hostSystem object
	 *
	 * @return true if the address matches the IP Address of the provided host system object
	 */
	public static boolean isESXiHostIPAddress(String serverAddress, HostSystem hostSystem) {
		// A non-IP string gives false without contacting the host; a valid IP is compared
		// case-insensitively with the address found by probing ESXi connections.
		boolean isESXiHostIPAddress = false;
		
		if (IPUtils.isValidIPAddress(serverAddress)) {
		
			if(serverAddress.equalsIgnoreCase(getESXiHostIPAddress(hostSystem))) {
				
				isESXiHostIPAddress = true;
				
			}

		} 
			
		return isESXiHostIPAddress;
	}
	/**
	 * This method will get the IP Address or DNSName of the hostSystem object
	 * @return the IP Address of the provided host system object
	 */
	public static String getESXiHostIPAddress(HostSystem hostSystem) {
		logger.debug("getESXiHostIPAddress - start");
		// Picks an address through which the host accepts a direct ESXi connection with the
		// vCenter credentials: first the IP resolved from its inventory name, then each vNIC
		// address in order. Returns an empty string, not null, when no address connects. Each
		// probe may open a connection.
		String esxiHostIPaddress = "";
		
		/* Since host system name can be defined using DNS Name, we need to confirm that this is a proper IP Address */ 
		String matchingIpAddress = VirtualizationUtils.getIPFromHostName(hostSystem.getName());
		
		if (VMWareConnection.getInstance().getESXiHostInstance(matchingIpAddress, VMWareConnection.getInstance().getVCenterUsername(),
		        VMWareConnection.getInstance().getVCenterPassword()) == null) {
			logger.debug("getESXiHostIPAddress - Unable to connect to IP Address " + matchingIpAddress + "  associated with HostSystem.name: " +
					hostSystem.getName() + ", checking all NICs associated with host");
			List<String> ipAddresses = getESXiHostIPAddressess(hostSystem);
			
			for (String ipAddress : ipAddresses) {
				logger.debug("getESXiHostIPAddress - Attempting to connect to:" + ipAddress);
				if (VMWareConnection.getInstance().getESXiHostInstance(ipAddress, VMWareConnection.getInstance().getVCenterUsername(),
				        VMWareConnection.getInstance().getVCenterPassword()) != null) {
					esxiHostIPaddress = ipAddress;
					break;
				}
			}
		} else {
			logger.debug("getESXiHostIPAddress - Connected to IP Address "  + matchingIpAddress + " associated with HostSystem.name:"+hostSystem.getName());
			esxiHostIPaddress = matchingIpAddress;
		}
		logger.debug("getESXiHostIPAddress return:" + esxiHostIPaddress);
		return esxiHostIPaddress;
	}
	/**
	 * This method will get the IP Addresses of the hostSystem object
	 * @param hostSystem representing the ESXi host instance
	 * @return the IP Address of the provided host system object
	 */
	public static List<String> getESXiHostIPAddressess(HostSystem hostSystem) {
		// Lists vNIC addresses in NIC order, each NIC's IPv4 address followed by its IPv6
		// addresses. Example: two NICs with one IPv4 and one IPv6 address each give [v4 of NIC 1,
		// v6 of NIC 1, v4 of NIC 2, v6 of NIC 2]. Errors leave the list as gathered so far.
		List<String> esxiHostIPaddressess = new ArrayList<String>();

		try {
			if (hostSystem != null && hostSystem.getHostNetworkSystem() != null && hostSystem.getHostNetworkSystem().getNetworkConfig() != null
			        && hostSystem.getHostNetworkSystem().getNetworkConfig().getVnic() != null) {
				HostVirtualNicConfig[] vNicConfig = hostSystem.getHostNetworkSystem().getNetworkConfig().getVnic();
				if (vNicConfig != null) {
					/* Using the vNic configuration found for host system - get all VNics associated with it and return it */
					 for (int  nicLoop = 0; nicLoop < vNicConfig.length; nicLoop++) {
						 if (vNicConfig[nicLoop] != null && vNicConfig[nicLoop].getSpec() != null && vNicConfig[nicLoop].getSpec().getIp() != null) {
							 esxiHostIPaddressess.add(vNicConfig[nicLoop].getSpec().getIp().getIpAddress());
							 logger.debug("Added IP Address: " + vNicConfig[nicLoop].getSpec().getIp().getIpAddress());
							 if (vNicConfig[nicLoop].getSpec().getIp().getIpV6Config() != null) {
								HostIpConfigIpV6Address[] ipV6Addresses = vNicConfig[nicLoop].getSpec().getIp().getIpV6Config().getIpV6Address();
								if (ipV6Addresses != null && ipV6Addresses.length > 0) {
									for (HostIpConfigIpV6Address ipV6Address : ipV6Addresses) {
										esxiHostIPaddressess.add(ipV6Address.getIpAddress());
										logger.debug("Added IPV6 Address: " + ipV6Address.getIpAddress());
									}
								}
							}
						}
					}
					if (vNicConfig.length > 1) {
						logger.debug("Multiple NICs " + esxiHostIPaddressess + " detected in host: " +hostSystem.getName());
					}
				}
			}
		} catch (Exception exception) {
			logger.error("getESXiHostIPAddressess: " + exception.getLocalizedMessage());
		}

		return esxiHostIPaddressess;
	}



	/**
	 * This method will verify if any host is part of a cluster
	 *
	 * @param  targetHosts
	 *            the list of targeted hosts
	 * @return true if any host is part of a cluster
	 */
	public static boolean isAnyHostPartOfHACluster(Collection<String> targetHosts) {
		// Requires a vCenter instance; stops at the first target host found inside a cluster and
		// returns false when vCenter is unavailable.
		boolean state = false;

		ServiceInstance vCenterServerInstance = VMWareConnection.getInstance().getVCenterServerInstance();

		if (vCenterServerInstance != null) {
			Iterator<String> itrTargetHost = targetHosts.iterator();
			while (itrTargetHost.hasNext()) {
				String targetHost = itrTargetHost.next();
				if (isHostPartOfHACluster(vCenterServerInstance, targetHost)) {
					state = true;
					break;
				}
			}
		}
		return state;
	}

	/**
	 * This method will verify if host is part of a cluster
	 *
	 * @param  hostIPorDnsName
	 *            the IP address or DNS Name of the host
	 * @param  vCenterServerInstance
	 *            the serviceInstance object
	 * @return true if the host is part of a cluster
	 */
	public static boolean isHostPartOfHACluster(ServiceInstance vCenterServerInstance, String hostIPorDnsName) {
		boolean isHostPartOfHACluster = false;

		if (vCenterServerInstance != null) {
			// A host that cannot be resolved in the inventory counts as not clustered.
			isHostPartOfHACluster = isHostPartOfHACluster(getHostUsingIPOrDNSName(vCenterServerInstance, hostIPorDnsName));
		}
		return isHostPartOfHACluster;
	}

	public static boolean isHostPartOfHACluster(HostSystem hostSystem) {
		// Climbs past folder parents and checks whether the first non-folder ancestor is a
		// ClusterComputeResource; this tests cluster membership only, without reading the
		// cluster's HA settings, so a standalone host whose ancestor is a plain compute resource
		// gives false.
		boolean isHostPartOfHACluster = false;

		if (hostSystem != null) {
			ManagedEntity parent = hostSystem.getParent();
			while (parent instanceof Folder) {
				parent = parent.getParent();
			}
			if (parent instanceof ClusterComputeResource) {
				isHostPartOfHACluster = true;
			}
		} 
		return isHostPartOfHACluster;
	}

	/**
	 * This method will verify if any vApp is present in the clusters of the target hosts.
	 *
	 * @param  targetHosts
	 *            the list of targeted hosts
	 * @return true if vApp is present in the clusters of the target hosts
	 */
	public static boolean isAnyVAppDetectedInCluster(Collection<String> targetHosts) {
		// Requires a vCenter instance; stops at the first target host whose cluster contains a
		// vApp.
		boolean state = false;

		ServiceInstance vCenterServerInstance = VMWareConnection.getInstance().getVCenterServerInstance();

		if (vCenterServerInstance != null) {
			Iterator<String> itrTargetHost = targetHosts.iterator();
			while (itrTargetHost.hasNext()) {
				String targetHost = itrTargetHost.next();
				if (isVAppDetectedInCluster(vCenterServerInstance, targetHost)) {
					state = true;
					break;
				}
			}
		}
		return state;
	}

	/**
	 * This method will verify if any vApp is present in the host's cluster.
	 *
	 * @param  vCenterServerInstance
	 *            the serviceInstance object
	 * @param  hostIPorDnsName
	 *            the IP address or DNS Name of the host
	 * @return true if a vApp is present in the hosts cluster
	 */
	public static boolean isVAppDetectedInCluster(ServiceInstance vCenterServerInstance, String hostIPorDnsName) {
		// Only the host's direct parent is tested for being a cluster, with no walk past folders
		// as isHostPartOfHACluster does; a cluster holding at least one VirtualApp gives true.
		boolean isVAppDetectedInCluster = false;
		try {
			HostSystem hostSystem = getHostUsingIPOrDNSName(vCenterServerInstance, hostIPorDnsName);
			if (hostSystem != null) {
				ManagedEntity parent = hostSystem.getParent();
				if (parent instanceof ClusterComputeResource) {
					ClusterComputeResource clusterComputeResource = (ClusterComputeResource) parent;
					ManagedEntity[] vApps = new InventoryNavigator(clusterComputeResource).searchManagedEntities(VirtualizationUtils.VirtualAppEntity);
					for (ManagedEntity vApp : vApps) {
						if (vApp instanceof VirtualApp) {
							isVAppDetectedInCluster = true;
							break;
						}
					}
				}
			}
		} catch (InvalidProperty | RuntimeFault exception) {
			logger.error("isVAppDetectedInCluster " + exception);
		} catch (RemoteException exception) {
			logger.error("isVAppDetectedInCluster " + exception);
		}
		return isVAppDetectedInCluster;
	}

	/**
	 * This method lists the host addresses of the cluster on which PCNS is installed including the host on which PCNS is installed
	 *
	 * @return  list of the host addresses
	 */
	public static List<String> getPCNSClusterHosts() {
		// Returns the host names of the cluster that hosts this server's VM, with the other hosts
		// first and that host last. The list is empty when vCenter is unavailable, the VM is not
		// found, or its host is not in a cluster.
		HostSystem pCNSHostSystem = null;
		ManagedEntity parent;
		List<String> listHostAddress = new ArrayList<String>();
		ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();

		if (serviceInstance != null) {
			pCNSHostSystem = getHostSystemOnWhichPCNSInstalled(serviceInstance);
			if (pCNSHostSystem != null) {
				parent = pCNSHostSystem.getParent();
				while (parent instanceof Folder) {
					parent = parent.getParent();
				}
				if (parent instanceof ClusterComputeResource) {
					try {
						ManagedEntity[] hostsystems = new InventoryNavigator(parent).searchManagedEntities(VirtualizationUtils.HostsystemEntity);
						for (ManagedEntity managedEntity : hostsystems) {
							if (managedEntity instanceof HostSystem && !managedEntity.getName().equals(pCNSHostSystem.getName())) {
								listHostAddress.add(managedEntity.getName());
							}
						}
						listHostAddress.add(pCNSHostSystem.getName());
					} catch (RemoteException exception) {
						logger.error("getPCNSClusterHosts " + exception);
					} catch (Exception exception) {
						logger.error("getPCNSClusterHosts " + exception);
					}
				}
			}
		}
		return listHostAddress;
	}

	/**
	 * This method returns the host configuration mode (ESXi in conjunction with a vCenter Server system or ESXi in stand-alone mode).
	 *
	 * @return  2 for managed, 1 for unmanaged, 0 if not configured
	 */
	public static Integer getESXiConfigMode() {
		// Reads HostDetails ConfigurationMode case-insensitively; an absent key or any other value
		// leaves 0.
		Integer configMode = 0;

		try {
			String esxiMode = null;
			ConfigurationManager propertiesConfiguration = ConfigurationService.getInstance().getConfigurationManager();
			if (propertiesConfiguration.containsKey("HostDetails", "ConfigurationMode")) {
				esxiMode = propertiesConfiguration.getString("HostDetails", "ConfigurationMode");
				if (esxiMode.equalsIgnoreCase("Managed")) {
					configMode = 2;
				} else if (esxiMode.equalsIgnoreCase("Unmanaged")) {
					configMode = 1;
				}
			}
		} catch (ConversionException exception) {
			logger.error("getESXiConfigMode " + exception);
		} catch (Exception exception) {
			logger.error("getESXiConfigMode " + exception);
		}
		return configMode;
	}

	/**
	 * This method returns the Description associated with host configuration mode.
	 *
	 * @return  Description associated with host configuration mode
	 */
	public static String getESXIConfigMode(Integer hostMode) {
		// Reverse of getESXiConfigMode: 1 maps to Unmanaged, 2 to Managed, and other values to an
		// empty string.
		String esxiMode = "";
		if (hostMode.equals(1)) {
			esxiMode = "Unmanaged";
		} else if (hostMode.equals(2)) {
			esxiMode = "Managed";
		}
		return esxiMode;
	}
	
	/**
	 * 
	 * Is the web client plug-in available for the vCenter server we are
	 * connected to?
	 *
	 * @return true if the web client plug-in is available.
	 */
	public static boolean isWebClientPluginSupported() {
		ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
		return isWebClientPluginSupported(serviceInstance);
	}

	/**
	 * 
	 * Is the web client plug-in available for the vCenter server instance we are
	 * passed.
	 *
	 * @param serviceInstance the service instance associated with the vCenter server connection.
	 * @return true if the web client plug-in is available.
	 */
	public static boolean isWebClientPluginSupported(ServiceInstance serviceInstance) {
		// Compares the server's API version with 5.5; a positive result allows the plug-in, a
		// negative one denies it, and equality defers to the build number being at least 1623099.
		// A null instance or missing AboutInfo gives false.
		boolean webPluginSupported = false;

		if (serviceInstance != null) {
			AboutInfo aboutInfo = serviceInstance.getAboutInfo();
			if (aboutInfo != null) {
				/* AboutInfo fields will have a value similar to the following:
				 *	AboutInfo.apiversion=5.5
				 *	AboutInfo.build=7455294
				 *	AboutInfo.version=5.5.0
				 */
				logger.debug("AboutInfo.apiversion="+aboutInfo.apiVersion);
				logger.debug("AboutInfo.build="+aboutInfo.build);
				logger.debug("AboutInfo.version="+aboutInfo.version);
				
				int compareResult = Utils.compareVersionNumbers(aboutInfo.apiVersion, MIN_VCENTER_VERSION_WEB_PLUGIN);
				
				if (compareResult == 0) { //Major versions same, check build numbers
					webPluginSupported = (Utils.compareVersionNumbers(aboutInfo.build, MIN_VCENTER_BUILD_WEB_PLUGIN)>=0);
				} else { //Check major versions
					webPluginSupported = (compareResult > 0);
				}
			}
		}

		return webPluginSupported;
	}
	
	/**
	 * 
	 * Is the legacy plug-in available for the vCenter server we are
	 * connected to?
	 *
	 * @return true if the legacy plug-in is available.
	 */
	public static boolean isLegacyPluginSupported() {
		ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
		return isLegacyPluginSupported(serviceInstance);
	}
	

	/**
	 * 
	 * Is the legacy plug-in available for the vCenter server instance we are
	 * passed.
	 *
	 * @param serviceInstance the service instance associated with the vCenter server connection.
	 * @return true if the legacy plug-in is available.
	 */
	public static boolean isLegacyPluginSupported(ServiceInstance serviceInstance) {
		// True whenever the instance returns AboutInfo; no version is compared.
		boolean legacyPluginSupported = false;

		if (serviceInstance != null) {
			AboutInfo aboutInfo = serviceInstance.getAboutInfo();
			if (aboutInfo != null) {
				/* AboutInfo fields will have a value similar to the following:
				 *	AboutInfo.apiversion=5.5
				 *	AboutInfo.build=7455294
				 *	AboutInfo.version=5.5.0
				 */
				logger.debug("AboutInfo.apiversion="+aboutInfo.apiVersion);
				logger.debug("AboutInfo.build="+aboutInfo.build);
				logger.debug("AboutInfo.version="+aboutInfo.version);
				
				legacyPluginSupported  = true;
			}
		}

		return legacyPluginSupported;
	}
	
	/**This method will give the ESXhosts connected to vCenter
	 * 
	 * @return List of ESXhost 
	 */
	public static List<Host> getHosts() {
		// Returns null, not an empty list, when there is no vCenter instance; otherwise builds a
		// Host entry for each host system found in each datacenter, with its cluster name or null.
		// Errors return what was gathered so far.
		logger.debug("gethosts");
		List<Host> hosts = new ArrayList<Host>();
		try {
			ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
			if (serviceInstance == null) {
				return null;
			}
			Folder rootFolder = serviceInstance.getRootFolder();
			ManagedEntity[] datacenters = new InventoryNavigator(rootFolder).searchManagedEntities(VirtualizationUtils.DataCenterEntity);

			for (ManagedEntity datacenter : datacenters) {
				if (datacenter instanceof Datacenter) {
					hosts.addAll(getHostsWithinDatacenter((Datacenter) datacenter));
				}
			}
		} catch (RemoteException exception) {
			logger.error("getHosts "+exception);
		} catch (Exception exception) {
			logger.error("getHosts "+exception);
		}
		logger.debug("gethosts done");
		return hosts;
	}
	
	public static List<Host> getHostsWithinDatacenter(Datacenter datacenter){
		List<Host> hosts = new ArrayList<Host>();
		try {
			// Clusters are searched under the datacenter's host folder once, then matched to each
			// host by name in findClusterName.
			ManagedEntity[] allClustersMember = new InventoryNavigator(datacenter.getHostFolder()).searchManagedEntities(VirtualizationUtils.ClusterEntity);
			
			ManagedEntity[] allHostsystems = new InventoryNavigator(datacenter).searchManagedEntities(VirtualizationUtils.HostsystemEntity);

			for (ManagedEntity managedEntity : allHostsystems) {
				if (managedEntity instanceof HostSystem) {
					String hostIp = managedEntity.getName();
					String clusterName = findClusterName(allClustersMember,managedEntity.getName());
					Host host = new Host(hostIp,datacenter.getName(),clusterName,false);
					hosts.add(host);
				}
			}
		} catch (RemoteException exception) {
			logger.error("getHostsWithinDatacenter "+exception);
		} catch (Exception exception) {
			logger.error("getHostsWithinDatacenter "+exception);
		}
		return hosts;
	}
	
	private static String findClusterName(ManagedEntity[] clusters,String hostName){
		
		for (ManagedEntity clusterManagedEntity : clusters) {
				if (clusterManagedEntity instanceof ClusterComputeResource) {
					ClusterComputeResource clusterComputeResource = (ClusterComputeResource) clusterManagedEntity;
					HostSystem[] hostsystems = clusterComputeResource.getHosts();
						for (HostSystem hostSystem : hostsystems) {
								if (hostSystem.getName().equalsIgnoreCase(hostName)) {
										return clusterComputeResource.getName();
								}
						}	
				}
		}
		return null;
	}

	public static HostSystem getHostUsingIPOrDNSName(ServiceInstance vCenterServerInstance, String dnsNameOrIpAddress) {
		// Finds a host by address in the given connection's inventory. Order: host by IP; for an
		// IPv6 address on a direct ESXi (HostAgent) connection, the first host in its inventory;
		// host by DNS name; then on HostAgent the first host again. A direct ESXi connection's
		// inventory holds that single host, which is why taking the first one is enough. Null when
		// the connection is null or vCenter is shutting down.
		HostSystem hostSystem = null;
		ManagedEntity managedEntity = null;

		try {

			if (isVCSAShuttingDown(vCenterServerInstance)) { 
				
				return null;
				
			}
			
			if (vCenterServerInstance != null) {

				/* Get the host using targetHostName */
				logger.debug("getHostUsingIPOrDNSName - Host IP: "+dnsNameOrIpAddress);
				managedEntity = vCenterServerInstance.getSearchIndex().findByIp(null, dnsNameOrIpAddress, false);
				if (managedEntity != null) {
					logger.debug("getHostUsingIPOrDNSName - managedEntity with IP: "+managedEntity.getName());	
				}
				
				if (managedEntity == null) { //No host system for IPv6, need to use ESXi connection and search for host
					if (StringUtils.countMatches(dnsNameOrIpAddress, ":") > 1) { //IPv6 Address
						if ("HostAgent".equalsIgnoreCase(vCenterServerInstance.getAboutInfo().getApiType())) {
							managedEntity = getHostSystemFromESXiConnection(vCenterServerInstance);
							if (managedEntity != null) {
								logger.debug("getHostUsingIPOrDNSName - managedEntity with ESXi connection (for IPv6 host): "+managedEntity.getName());
							}
						}
					}
				} 

				if (managedEntity == null) {
					managedEntity = vCenterServerInstance.getSearchIndex().findByDnsName(null, dnsNameOrIpAddress, false);
					if (managedEntity != null) {
						logger.debug("getHostUsingIPOrDNSName - managedEntity with DNS Name: "+managedEntity.getName());
					}
				}

				if (managedEntity == null) { 
					
					if("HostAgent".equalsIgnoreCase(vCenterServerInstance.getAboutInfo().getApiType())){
						managedEntity = getHostSystemFromESXiConnection(vCenterServerInstance);
						if (managedEntity != null) {
							logger.debug("getHostUsingIPOrDNSName - managedEntity with ESXi connection: "+managedEntity.getName());
						}
					}
				}
				if (managedEntity != null) {

					if (managedEntity instanceof HostSystem) {

						hostSystem = (HostSystem) managedEntity;
					}
				}
			}
			if (hostSystem != null) {
	    			logger.debug("getHostUsingIPOrDNSName - hostSystem received: "+hostSystem.getName());
	    		}
		} catch (Exception exception) {

			logger.error("getHostUsingIPOrDNSName " + exception);

		}

		return hostSystem;
	}
	
	/**
     * This method will get the host on the connection passed in the serviceInstance
     *
     * @param serviceInstance the serviceInstance object
     *
     * @return the ManagedEntity object
     */
    private static ManagedEntity getHostSystemFromESXiConnection(ServiceInstance serviceInstance) {
        // Returns the first HostSystem found under the root folder, or null when none exist or the
        // search fails.
        ManagedEntity managedEntity = null;
        ManagedEntity[] managedEntities = null;
        try {
            managedEntities = new InventoryNavigator(serviceInstance.getRootFolder())
                    .searchManagedEntities(VirtualizationUtils.HostsystemEntity);

            if (managedEntities != null && managedEntities.length > 0) {
                logger.debug("Found ["+ Integer.toString(managedEntities.length)+"] hostSystemEntites");
                for (ManagedEntity managedEntity2 : managedEntities) {
                    if (managedEntity2 instanceof HostSystem) {
                    	   	 if (managedEntity2 != null) {
                    	   		logger.debug("Found hostSystem "+managedEntity2.getName());
                    	   		return managedEntity2;
                    	   	 }                      
                    }   
                }   
            }   
        } catch (RemoteException exception) {
            logger.error("getHostSystemFromESXiConnection: ", exception);
        }
        return managedEntity;
    }

	
	/**
	 * This method determines if vCenter Server is installed in the specified VM
	 *
	 * @param virtualMachine
	 *            the virtual machine object
	 * @param serviceInstance
	 *            the serviceInstance object
	 *
	 * @return true if vCenter Server is installed in the specified VM
	 */
	public static boolean isVCenterServerInstalledOnVM(VirtualMachine virtualMachine, ServiceInstance serviceInstance) {

		// Compares the given VM's guest IP and guest host name with those of the vCenter appliance
		// VM, case-insensitively; a match on either gives true. When the appliance VM is not
		// found, only the configured server IP is compared, since the host name stays null.
		// Missing guest data on either side skips that comparison.
		boolean isVCenterServerInstalledOnVM = false;
		VirtualMachine vCenterServerVirtualMachine = null;
		String vCenterHostName = null;
		String vCenterIPAddress = null;
		String virtualMachineIPAddress = null;
		String virtualMachineHostName = null;
		boolean isHostNameMatched = false;
		boolean isIPAddressMatched = false; 

		try {

			vCenterServerVirtualMachine = getVCenterServerVM(serviceInstance);

			if (vCenterServerVirtualMachine != null) {

				vCenterIPAddress = vCenterServerVirtualMachine.getGuest().getIpAddress();
				vCenterHostName = vCenterServerVirtualMachine.getGuest().getHostName();

			} else {

				vCenterIPAddress = VirtualizationUtils.getServerIP();
			}
			virtualMachineIPAddress = virtualMachine.getGuest().getIpAddress();
			virtualMachineHostName = virtualMachine.getGuest().getHostName();

			if (vCenterIPAddress != null && virtualMachineIPAddress != null) {

				if (vCenterIPAddress.equalsIgnoreCase(virtualMachineIPAddress)) {

					isIPAddressMatched = true;

				}

			}
			if (vCenterHostName != null && virtualMachineHostName != null) {

				if(vCenterHostName.equalsIgnoreCase(virtualMachineHostName)){

					isHostNameMatched = true;

				}

			}
			isVCenterServerInstalledOnVM = isIPAddressMatched || isHostNameMatched;

		} catch (Exception exception) {

			logger.error("isVCenterServerInstalledOnVM " + exception);

		}
		return isVCenterServerInstalledOnVM;
	}

	/**
	 * This method checks if there are no VMs or all the VMs are in powered off state.
	 *
	 * @return  false, if the host contains one VM not in powered off state
	 */
	public static boolean isMaintenanceModeRequired(HostSystem hostSystem) {
		// Returns true when the host has no VMs (null or empty array) or when each VM is powered
		// off. Inside the loop the flag is set true after each powered-off VM and reset to false
		// at the first other VM. Example: [off, on] gives true after the first VM and false after
		// the second. An exception mid-loop returns the value reached so far.
		boolean isMaintenanceModeRequired = false;

		if (hostSystem != null) {

			try {

				// Get VMs on the host system
				VirtualMachine[] vms = hostSystem.getVms();

				if (vms == null) {
					return true;
				} else if (vms.length == 0) {

					isMaintenanceModeRequired = true;

				} else {

					for (VirtualMachine vm : vms) {

						if (!vm.getRuntime().getPowerState().toString().equalsIgnoreCase(VirtualMachinePowerState.poweredOff.toString())) {

							isMaintenanceModeRequired = false;
							logger.debug("MaintenanceMode Not Required due to:"+vm.getName());
							break;

						}
						isMaintenanceModeRequired = true;

					}
				}

			} catch (RemoteException exception) {

				logger.error("isMaintenanceModeRequired " + exception);

			} catch (Exception exception) {

				logger.error("isMaintenanceModeRequired " + exception);

			}

		}
		logger.debug("isMaintenanceModeRequired: " + isMaintenanceModeRequired);
		return isMaintenanceModeRequired;
	}
	/**
	 * This method will create normal condition trap for initiated shutdowned hosts
	 * @param initiatedShutdownHosts the set of initiated shutdown host names.
	 */
	public static void triggerNormalVCenterAlarmEvent(LinkedHashSet<String> initiatedShutdownHosts){
		logger.debug("triggerNormalVCenterAlarmEvent");
		// Each host is resolved through vCenter and its inventory name gets a normal event; with
		// no vCenter instance the lookup returns null and no events are sent.
		if(initiatedShutdownHosts!= null && !initiatedShutdownHosts.isEmpty()){
		
			ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
		
			for (String host : initiatedShutdownHosts) {
			
				HostSystem hostSystem = VMWareUtils.getHostUsingIPOrDNSName(serviceInstance, host);
				if(hostSystem!=null){
					CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostSystem.getName(), "normal");
				}
			}
		}
		logger.debug("triggerNormalVCenterAlarmEvent done");
	}	

	/**
	 * This method will get the HostSystem of the only VM whose VMUUID is passed
	 * @param virtualMachineUUID the VMUUID of the VM whose HostSystem is required
	 *
	 * @return the HostSystem where the VM is running
	 */
	public static HostSystem getHostSystemUsingVMUUID(ServiceInstance serviceInstance, String virtualMachineUUID) {
		// Finds the VM by UUID and wraps its runtime host reference; null for a null UUID, an
		// unknown VM, or an error.
		HostSystem hostSystem = null;

		try{

			if(virtualMachineUUID != null){

				VirtualMachine vmMachine = getVirtualMachineUsingUUID(serviceInstance ,virtualMachineUUID);

				if(vmMachine != null){

					hostSystem = getHostOfVirtualMachine(vmMachine, serviceInstance);

				}
			}
		}catch(Exception exception){
			logger.error("getHostSystemUsingVMUUID ",exception);
		}
		return hostSystem;
	}

	/**
	 * This method will get the only VM whose VMUUID is passed
	 * @param virtualMachineUUID the VMUUID of the VM whose HostSystem is required
	 *
	 * @return the only VM whose VMUUID is passed
	 */
	public static VirtualMachine getVirtualMachineUsingUUID(ServiceInstance serviceInstance, String virtualMachineUUID) {
		// Searches virtual machines by UUID; the result is null when vCenter is shutting down, the
		// UUID is null, or the match is not a VirtualMachine.
		VirtualMachine vmMachine = null;

		try{

			if (isVCSAShuttingDown(serviceInstance)) { 
				
				return null;
				
			}
			
			if(virtualMachineUUID != null){

				ManagedEntity entity = serviceInstance.getSearchIndex().findByUuid(null, virtualMachineUUID, true);

				if(entity instanceof VirtualMachine){

					vmMachine = (VirtualMachine) entity;

				}
			}
		}catch(Exception exception){
			logger.error("getVirtualMachineUsingUUID",exception);
		}

		return vmMachine;
	}


	/**
	 * This method determines if a host shutdown task completed successfully on the specified ESXi host.
	 *
	 * @param  serviceInstance
	 *            the serviceInstance object
	 * @param  hostSystem
	 *            the hostSystem object
	 *
	 * @return true if a recent host shutdown task succeeded on the specified ESXi host.
	 */
	public static boolean isHostShutdownTriggered(ServiceInstance serviceInstance, HostSystem hostSystem) {
		// Scans the task manager's recent tasks for a shutdownHost_Task on a host with the same
		// name, case-insensitively, that finished with state success. Only the scan is inside the
		// try block; an exception from getRecentTasks reaches the caller.
		boolean isHostShutdownTriggered = false;
		TaskInfo taskInfo = null;
		Task[] recentTasks = serviceInstance.getTaskManager().getRecentTasks();
		try {
			for (Task task : recentTasks) {
				if (task.getAssociatedManagedEntity() != null && task.getAssociatedManagedEntity() instanceof HostSystem &&
						task.getAssociatedManagedEntity().getName()!=null &&
						task.getAssociatedManagedEntity().getName().equalsIgnoreCase(hostSystem.getName())) {
					taskInfo = task.getTaskInfo();
					if(taskInfo != null && taskInfo.getName() != null && taskInfo.getName().equalsIgnoreCase("shutdownHost_Task") &&
							taskInfo.getState() != null && taskInfo.getState().toString().equalsIgnoreCase(TaskInfoState.success.toString())) {
						isHostShutdownTriggered = true;
						break;
					}
				}
			}
		} catch (Exception exception) {
			logger.error("isHostShutdownTriggered " + exception);      
		} 
		return isHostShutdownTriggered;
	}

	/**
	 * This method will shutdown the specified host system.
	 *
	 * @param hostSystem the host system object to be shutdown
	 */
	public static boolean executeHostShutdown(HostSystem hostSystem) {
		// Raises an alert event for the host, then runs shutdownHost_Task with the force flag set
		// to true and waits for it; returns true only when the task result is success.
		boolean isHostShutdown = false;

		CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostSystem.getName(), "alert");
		
		try {
			logger.debug("Host System shutdown: " + hostSystem.getName());
			Task task = hostSystem.shutdownHost_Task(true);
			String result = task.waitForTask();
			if(result == Task.SUCCESS){

				logger.debug("Host System " + hostSystem.getName() + " is shutdown successfully.");
				isHostShutdown = true;

			}else{

				logger.debug("Host System " + hostSystem.getName() + " could not be shutdown.");

			}

		} catch (RemoteException | InterruptedException exception) {
			logger.error("executeHostShutdown: " + exception);
		} catch (Exception exception) {
			logger.error("Exception in executeHostShutdown: ", exception);
		} 
		return isHostShutdown;
	}
	
	/**
	 * This method will load the Virtualization Server Details.
	 *
	 * @return the VMWareDetails object
	 */
	public static VMWareDetails loadServerDetails(){
		// Builds server details from HostDetails and HostConfigSettings when virtualization is
		// ESXi; otherwise returns empty details. Protocol defaults to https, and a missing port
		// follows the protocol. Example: protocol http with no Server_PORT gives port 80. The
		// plug-in type sets either the web-client or the legacy flag. A ConversionException stops
		// reading and returns what was set.
		VMWareDetails vMWareDetails = new VMWareDetails();
		
		if(VirtualizationUtils.isESXi()){
			
			 String username = "";
			 ConfigurationManager propertiesConfiguration = ConfigurationService.getInstance().getConfigurationManager();
			try{
				
				if (propertiesConfiguration.containsKey("HostDetails", "Server_Protocol")) {
					vMWareDetails.setProtocol(propertiesConfiguration.getString("HostDetails", "Server_Protocol"));
				} else {
					vMWareDetails.setProtocol("https");
				}	

				String port = "";
				if(propertiesConfiguration.containsKey("HostDetails", "Server_PORT")){
					
					port = propertiesConfiguration.getString("HostDetails", "Server_PORT");
					vMWareDetails.setPort(port);
					
				} else {
					
					if ("https".equalsIgnoreCase(vMWareDetails.getProtocol())) {
						vMWareDetails.setPort("443");
					} else {
						vMWareDetails.setPort("80");
					}

				}	
				
				String server = "";	
				if(propertiesConfiguration.containsKey("HostDetails", "Server")){
					
					server = propertiesConfiguration.getString("HostDetails", "Server");
					vMWareDetails.setServerIp(server);
				}
				
				if (propertiesConfiguration.containsKey("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE) ) {	
					
						String pluginType = propertiesConfiguration.getString("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE);
						
						if (pluginType != null && pluginType.equalsIgnoreCase(ConfigurationKeys.WEB_CLIENT_PLUGIN) ) {
							
							vMWareDetails.setVCenterWebPlugin(true);
							vMWareDetails.setVCenterPlugin(false);
							
						} else if(pluginType != null && pluginType.equalsIgnoreCase(ConfigurationKeys.LEGACY_PLUGIN) ){
							
							vMWareDetails.setVCenterWebPlugin(false);
							vMWareDetails.setVCenterPlugin(true);
							
						}
				}
				
				if(propertiesConfiguration.containsKey("HostDetails", "is_VCSA")){
					
					boolean isVCSA = propertiesConfiguration.getBoolean("HostDetails", "is_VCSA");
					vMWareDetails.setVCenterInstalledOnaVM(isVCSA);
					
				} 
				
			} catch (ConversionException e) {
				logger.error(e);
			}
			
		}
	
		return vMWareDetails;
	}
	
	/**
	 * This method will save the Virtualization Server Details.
	 *
	 * @param vMWareDetails the VMWareDetails object
	 * @param vCenterServer boolean to decide if the server is vCenter server or not
	 */
	public static void saveVMWareDetails(VMWareDetails vMWareDetails, boolean vCenterServer){
	
		// Writes server, protocol and port to HostDetails when details are given. For a vCenter
		// server the vCenter credentials are stored and is_VCSA is written; otherwise the ESXi
		// credentials are stored and is_VCSA is removed, so isVCSA returns false afterwards.
		ConfigurationManager propertiesConfiguration = ConfigurationService.getInstance().getConfigurationManager();
	
		String section = "HostDetails";
		
		if (vMWareDetails != null) {
			
			propertiesConfiguration.setProperty(section, "Server", vMWareDetails.getServerIp());	
			propertiesConfiguration.setProperty(section, "Server_Protocol", vMWareDetails.getProtocol());
			propertiesConfiguration.setProperty(section, "Server_PORT", vMWareDetails.getPort());	
			
			if (vCenterServer) {
				
				VMWareConnection.getInstance().setVCenterAuthDetails(vMWareDetails.getServerIp(), vMWareDetails.getUsername(), vMWareDetails.getPassword());
				
				propertiesConfiguration.setProperty(section, "is_VCSA", vMWareDetails.isVCenterInstalledOnaVM());	
				
			} else {
				
				VMWareConnection.getInstance().setESXiHostAuthDetails(vMWareDetails.getUsername(), vMWareDetails.getPassword());
				propertiesConfiguration.clearProperty(section, "is_VCSA");
				
			}
			
		}
		
	}
	
	/**
	 * This method will load the vCenter Server Details.
	 *
	 * @return the VMWareDetails object
	 */
	public static VMWareDetails loadVCenterServerDetails(){
		// Adds the stored vCenter credentials to the details read from configuration.
		VMWareDetails vCenterDetails = VMWareUtils.loadServerDetails();
		
		if (vCenterDetails != null) {
			vCenterDetails.setUsername(VMWareConnection.getInstance().getVCenterUsername());
			vCenterDetails.setPassword(VMWareConnection.getInstance().getVCenterPassword());
		}
		
		return vCenterDetails;
	}
	/**
	 * This method will load the ESXi Host Server Details.
	 *
	 * @return the VMWareDetails object
	 */
	public static VMWareDetails loadESXiHostServerDetails(){
		// Adds the stored ESXi host credentials to the details read from configuration.
		VMWareDetails esxiDetails = loadServerDetails();
		
		if (esxiDetails != null) {
			esxiDetails.setUsername( VMWareConnection.getInstance().getESXiHostUsername());
			esxiDetails.setPassword( VMWareConnection.getInstance().getESXiHostPassword());
		}
		
		return esxiDetails;
	}

	public static String getCriticalHost(ServiceInstance vCenterInstance, HostSystem hostSystem) {
		// On a vCenter connection the critical host is the inventory name; on a direct ESXi
		// (HostAgent) connection it is the IP found by probing ESXi connections. Other API types
		// or null arguments give null.
		String criticalHost = null;
		if (vCenterInstance != null && hostSystem != null) {
			String apiType = vCenterInstance.getAboutInfo().getApiType();
			if ("VirtualCenter".equalsIgnoreCase(apiType)) { 
				criticalHost = hostSystem.getName();
			} else if ("HostAgent".equalsIgnoreCase(apiType)) { 
				//On a direct ESXi connection the critical host is the IP Address
				criticalHost = getESXiHostIPAddress(hostSystem);
			}
		}
		
		return criticalHost;
	}


	public static String getESXIConnStr(ServiceInstance vCenterServerInstance, String targetESXiHostIPorDNSName) {
			// An address is translated only when vCenter is available, the input is not an IP and
			// it does not resolve locally; otherwise, or when the translation finds nothing, the
			// input is returned. Example: an unresolvable name such as esx01 becomes the host IP
			// that vCenter reports, or stays esx01 if none is found.
			boolean isValidIP = IPUtils.isValidIPAddress(targetESXiHostIPorDNSName);
			String esxiConnection = null;
			
			if (vCenterServerInstance != null && !isValidIP && !VirtualizationUtils.isHostnameResolvable(targetESXiHostIPorDNSName)) {
					esxiConnection = getIPAddressFromHostname(vCenterServerInstance, targetESXiHostIPorDNSName);
			} 
			
			if (esxiConnection == null) {
				esxiConnection = targetESXiHostIPorDNSName;
			} 

			logger.debug("getESXIConnStr: " + esxiConnection);
		return esxiConnection;
	}

	public static boolean isVCSA() {
		// Reads HostDetails is_VCSA only for vCenter-managed ESXi; otherwise, or when the key is
		// absent or unparsable, returns false.
		boolean vCSA = false;
		if (VirtualizationUtils.isESXi() && VirtualizationUtils.isManagedHost()) {
			ConfigurationManager propertiesConfiguration = ConfigurationService.getInstance().getConfigurationManager();
			try {
				if (propertiesConfiguration.containsKey("HostDetails", "is_VCSA")) {
					vCSA = propertiesConfiguration.getBoolean("HostDetails", "is_VCSA");
				}
			} catch (ConversionException e) {
				logger.error(e);
			}
		}
		return vCSA;
	}

	public static void removeISVCSAKey() {
		ConfigurationManager propertiesConfiguration = ConfigurationService.getInstance().getConfigurationManager();
		if (propertiesConfiguration.containsKey("HostDetails", "is_VCSA")) {
			propertiesConfiguration.clearProperty("HostDetails", "is_VCSA");
		}
	}

	public static Set<HostSystem> getCustomTargetHostSystemList(List<String> targetHostList, ServiceInstance vCenterInstance) {
		// Returns null, not an empty set, for a null or empty list. Otherwise collects the listed
		// hosts that are found, out of maintenance mode, and powered on and connected. When the
		// vCenter instance fails validation, the host is looked up through its own ESXi connection
		// instead.
		Set<HostSystem> customTargetHosts = new HashSet<HostSystem>();
		ServiceInstance serviceInstance = vCenterInstance;
		
		if (targetHostList != null && targetHostList.size() > 0) {
			/* Search through list of target hosts to find potential target hosts */
			Iterator<String> itrTargetHostList = targetHostList.iterator();
			while (itrTargetHostList.hasNext()) {
				String targetHostName = itrTargetHostList.next();

				if (!VMWareConnection.getInstance().validateServiceInstance()) {
					serviceInstance = VMWareConnection.getInstance().getESXiHostInstance(targetHostName, 
							VMWareConnection.getInstance().getVCenterUsername(),VMWareConnection.getInstance().getVCenterPassword());
				}

				if(serviceInstance != null){
					// get the hostSystem object
					HostSystem hostSystem = getHostUsingIPOrDNSName(serviceInstance, targetHostName);
					if (hostSystem != null) {
						//If we have a hostSystem object, and it is powered on and not in maintenance mode, we add it
						if (!hostSystem.getRuntime().isInMaintenanceMode()) {
							if(checkIfHostIsPoweredOn(hostSystem)) {
								customTargetHosts.add(hostSystem);
							}
						}
					} else {
						logger.debug("getCustomTargetHostSystemList, hostSystem is null for: "+targetHostName);
					}
				} else {
					logger.debug("getCustomTargetHostSystemList, unable to establish connection to: "+targetHostName);
				}
			}
		} else {
			customTargetHosts = null; /* If targetHostList is null or empty set, return null */
		}
		return customTargetHosts;
	}

	public static boolean isPluginEnabled(){
	    // By default the plugin is disabled
	    boolean enable_plugin = false;
	    // Reads HostConfigSettings ENABLE_PLUGIN; a missing or unparsable value leaves the plug-in
	    // disabled.
	    ConfigurationManager propertiesConfiguration = ConfigurationService
	            .getInstance().getConfigurationManager();
	    if (propertiesConfiguration.containsKey("HostConfigSettings",
	            ConfigurationKeys.ENABLE_PLUGIN)) {
	        try {
	            enable_plugin = propertiesConfiguration.getBoolean("HostConfigSettings",
	                    ConfigurationKeys.ENABLE_PLUGIN);
	        } catch (ConversionException conversionException) {
	            logger.debug(conversionException);
	        }
	    }
	    return enable_plugin;
	}
	
	public static boolean isWebClientPluginEnabled() {
	    // True only when the plug-in is enabled and PLUGIN_TYPE equals the web client type
	    // case-insensitively.
	    boolean webClientPluginEnabled = false;
	    ConfigurationManager propertiesConfiguration = ConfigurationService
	            .getInstance().getConfigurationManager();
	    if (isPluginEnabled() && propertiesConfiguration.containsKey("HostConfigSettings",
	    		ConfigurationKeys.PLUGIN_TYPE)) {
	        try {
	        		String pluginType = propertiesConfiguration.getString("HostConfigSettings",
	        				ConfigurationKeys.PLUGIN_TYPE);
	        		webClientPluginEnabled = ConfigurationKeys.WEB_CLIENT_PLUGIN.equalsIgnoreCase(pluginType);
	        } catch (ConversionException conversionException) {
	            logger.debug(conversionException);
	        }
	    }
	    return webClientPluginEnabled;
	}

	public static void saveDefaultVCSAShutdownDuration(List<String> hosts) {
		// Keeps the appliance shutdown duration in step with the host list: when the appliance
		// host is among the hosts and no value exists, 240 is written; an existing value is kept.
		// Any other case (no list, no appliance host found, host not listed) removes the key.
		// getVCSAHost contacts vCenter.
		ConfigurationManager propertiesConfiguration = ConfigurationService.getInstance().getConfigurationManager();
		if (hosts != null) {
			String vCenterHostName = getVCSAHost();
			if (vCenterHostName != null) {
				if (hosts.contains(vCenterHostName)) {
					//Only set if not already set
					if (!propertiesConfiguration.containsKey("HostConfigSettings", "VCSA_shutdown_duration")) {
						propertiesConfiguration.setProperty("HostConfigSettings", "VCSA_shutdown_duration", 240);
					}
				} else {
					propertiesConfiguration.clearProperty("HostConfigSettings", "VCSA_shutdown_duration");
				}
			} else {
				propertiesConfiguration.clearProperty("HostConfigSettings", "VCSA_shutdown_duration");
			}
		} else {
			propertiesConfiguration.clearProperty("HostConfigSettings", "VCSA_shutdown_duration");
		}
	}
	
	/**
	 * Utility method to determine the list of VMs in the vCenter clusters and stand-alone hosts of the hosts that have been mapped to this pCNS server
	 * @return a sorted list of prioritized VMs, or null if vCenter Server is not available or the inventory could not be read
	 */
	public static List<PrioritizedVM> getPrioritizationVMs() {
		// Lists the VMs eligible for priority settings. Without vCenter the result is null; with
		// no mapped hosts it is empty. In each datacenter, a cluster containing a mapped host
		// contributes the VMs of every host in that cluster, and mapped standalone hosts
		// contribute their own VMs. Templates, vApp members and the appliance and this server's
		// VMs are excluded by case-insensitive name. A RemoteException returns null; otherwise the
		// list is sorted.
		ServiceInstance vCenterServerService = VMWareConnection.getInstance().getVCenterServerInstance();
		if (vCenterServerService == null) {
			return null; //Without a connection to vCenter Server there cannot be clustering
		} 
		List<PrioritizedVM> vms = new ArrayList<PrioritizedVM>();

		List<String> mappedHosts = VirtualizationUtils.getMappedHostsList();
		if (mappedHosts == null || mappedHosts.isEmpty()) {
			return vms;
		} 
		// Empty names are kept when a VM is not found, so the exclusion checks below match only
		// VMs with empty names.
		String pcnsVmName = "";
		VirtualMachine pcnsMachine = VMWareUtils.getVirtualMachineOnWhichPCNSInstalled(vCenterServerService);
		if (pcnsMachine != null) {
			pcnsVmName = pcnsMachine.getName();
		}
		String vcsaVmName = "";
		VirtualMachine vcsaMachine = VMWareUtils.getVCenterServerVM(vCenterServerService);
		if (vcsaMachine != null) {
			vcsaVmName = vcsaMachine.getName();
		}
		try {

			Folder rootFolder = vCenterServerService.getRootFolder();
			ManagedEntity[] allDatacenters = new InventoryNavigator(rootFolder).searchManagedEntities(VirtualizationUtils.DataCenterEntity);
			for (ManagedEntity datacenterManagedEntity : allDatacenters) {
				if (datacenterManagedEntity instanceof Datacenter) {
					logger.debug("getPrioritizationVMs - finding VMs in datacenter "+datacenterManagedEntity.getName());
					Datacenter dataCenter = (Datacenter) datacenterManagedEntity;
					ManagedEntity[] allClustersMember = new InventoryNavigator(dataCenter.getHostFolder()).searchManagedEntities(VirtualizationUtils.ClusterEntity);
					for (ManagedEntity clusterManagedEntity : allClustersMember) {
						if (clusterManagedEntity instanceof ClusterComputeResource) {
							boolean correctCluster = false;
								ClusterComputeResource clusterComputeResource = (ClusterComputeResource) clusterManagedEntity;
								HostSystem[] hostsystems = clusterComputeResource.getHosts();
								//First see if one of the hosts is in mapped hosts so that we know it is the correct cluster
								for (HostSystem hostSystem : hostsystems) {
									if (mappedHosts.contains(hostSystem.getName())) {
										correctCluster = true;
										logger.debug("getPrioritizationVMs - found mapped host "+hostSystem.getName()+" in cluster "+clusterManagedEntity.getName());
										break;
									}
								}
								//We found the cluster that has the managed hosts, but the host may now have the VM on another host
								//so add all the VMs for all hosts in the cluster.
								if (correctCluster) {
									//add all the hosts in this cluster
									logger.debug("getPrioritizationVMs - add VMs of all hosts in cluster "+clusterManagedEntity.getName());
									for (HostSystem hostSystem : hostsystems) {
										logger.debug("getPrioritizationVMs - adding VMs for host "+hostSystem.getName()+" in cluster "+clusterManagedEntity.getName());
										VirtualMachine[] virtualMachines = hostSystem.getVms();
										for (VirtualMachine vm : virtualMachines) {
											logger.debug("getPrioritizationVMs - considering VM "+vm.getName());
											if (isValidPriorityVM(vm) && !vm.getName().equalsIgnoreCase(vcsaVmName) && !vm.getName().equalsIgnoreCase(pcnsVmName) ) {
												PrioritizedVM pVm = new PrioritizedVM();
												pVm.setCluster(clusterManagedEntity.getName());
												pVm.setDataCenter(datacenterManagedEntity.getName());
												pVm.setVMName(vm.getName());
												vms.add(pVm);
												logger.debug("getPrioritizationVMs - added VM "+vm.getName());
											}
										}
									}
								}
						}
					}
					//Get all stand-alone mapped hosts in the datacenter
					List<Host> hosts = getHostsWithinDatacenter(dataCenter);
					List<String> mappedSAHosts = new ArrayList<String>();
					for (Host host : hosts) {
						// A null cluster name from findClusterName marks a standalone host; it is
						// kept when its inventory name is in the mapped host list.
						if (host.getCluster() == null) {
							//This host is not in a cluster, so if it's a mapped host, it can have mapped VMs
							if ( mappedHosts.contains(host.getIPAddress())) {
								logger.debug("getPrioritizationVMs - found stand-alone host "+host.getIPAddress()+" in datacenter "+host.getDataCenter());
								mappedSAHosts.add(host.getIPAddress());
							} 
						}
					}
					if (!mappedSAHosts.isEmpty()) {
						ManagedEntity[] hostsystems = new InventoryNavigator(dataCenter).searchManagedEntities(VirtualizationUtils.HostsystemEntity);
						for (ManagedEntity managedEntity : hostsystems) {
							if (managedEntity instanceof HostSystem && mappedSAHosts.contains(((HostSystem)managedEntity).getName())) {
								logger.debug("getPrioritizationVMs - adding VMs for stand-alone host "+managedEntity.getName());
								HostSystem hostSystem = (HostSystem) managedEntity;
								VirtualMachine[] virtualMachines = hostSystem.getVms();
								for (VirtualMachine vm : virtualMachines) {
									logger.debug("getPrioritizationVMs - considering VM "+vm.getName());
									if (isValidPriorityVM(vm) && !vm.getName().equalsIgnoreCase(vcsaVmName) && !vm.getName().equalsIgnoreCase(pcnsVmName) ) {
										PrioritizedVM pVm = new PrioritizedVM();
										pVm.setDataCenter(datacenterManagedEntity.getName());
										pVm.setVMName(vm.getName());
										vms.add(pVm);
										logger.debug("getPrioritizationVMs - added VM "+vm.getName());
									}//Add only if it's not a template and not part of a vApp
								}
							}
						}
					}
				}
			}
		} catch (RemoteException e) {
			logger.error(e);
			vms = null;
		}
		if (vms != null && !vms.isEmpty()) {
			Collections.sort(vms);
		}
		return vms;
	}

	private static boolean isValidPriorityVM(VirtualMachine vm){
		// A VM qualifies when it is not a template and its parent vApp has no managed object
		// reference.
		return !vm.getConfig().isTemplate() && vm.getParentVApp().getMOR() == null;
	}
	
	public static Boolean isDRSFullyAuto(Integer hostType) {
		// Returns true as soon as one configured host of the given type sits in a cluster whose
		// DRS is enabled with default behaviour fullyAutomated. From the host, folder parents are
		// skipped and the climb continues until a cluster or the root is reached. Hosts not found,
		// not clustered, or with other DRS settings are logged and skipped; if none qualifies the
		// result is false.
		logger.debug("isDRSFullyAuto:" + hostType);
		HostSystem hostSystem = null;
		ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
		
		for (String hostName : VirtualizationUtils.getConfiguredHosts(hostType)) {
			logger.debug("isDRSFullyAuto on:" + hostName);
			hostSystem = getHostUsingIPOrDNSName(serviceInstance, hostName);
			if (hostSystem != null) {
				ManagedEntity parent = hostSystem.getParent();
				while (parent instanceof Folder) {
					parent = parent.getParent();
				}
				while (parent != null) {
					if (parent instanceof ClusterComputeResource) {
						break;
					}
					logger.debug("Parent is a:" + parent.getClass().getCanonicalName());
					parent = parent.getParent();
				}
				if (parent instanceof ClusterComputeResource) {
					ClusterComputeResource cluster = (ClusterComputeResource) parent;
					ClusterDrsConfigInfo drsConfig = cluster.getConfiguration().getDrsConfig();
					if (drsConfig.getEnabled()) {
						DrsBehavior val = drsConfig.getDefaultVmBehavior();
						String drsBehavior = val.toString();
						if (DrsBehavior.fullyAutomated.toString().equalsIgnoreCase(drsBehavior)) {
							logger.debug("isDRSFullyAuto: True");
							return true;
						}
						logger.debug("DrsBehavior is not fully auto, it is:" + drsBehavior);
					} else {
						logger.debug("DRS is not enabled");
					}

				} else if (parent == null) {
					logger.debug("Parent is null");
				} else {
					logger.debug("Parent is a:" + parent.getClass().getCanonicalName());
				}

			} else {
				logger.debug("no hostSystem Found");
			}
		}
		logger.debug("isDRSFullyAuto: False");
		return false;
	}
	

}
