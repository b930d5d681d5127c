/*
 * Static helpers over the vSphere API that find hosts, VMs, clusters and vApps, read their power,
 * connection, maintenance and HA state, and run host tasks such as leaving maintenance mode or
 * shutting down. Most lookups begin at the shared VMWareConnection singleton, using the vCenter
 * service instance when there is one and otherwise a direct per-host ESXi instance, and they meet
 * in getHostUsingIPOrDNSName, which tries an IP search, then a DNS search, then the host of a
 * direct connection. Most state checks catch their own exceptions and return a fixed default, so
 * callers get false, null or an empty collection rather than a fault. Settings are read from and
 * written to ConfigurationService sections such as HostDetails and HostConfigSettings, shutdown
 * locks live in VirtualisationStatusStore, and one static field keeps a VCSA VM name between
 * calls.
 */
package com.meldevo.m11.components.WebServer.util.virtualization.VMware;

import com.meldevo.m11.components.Shutdowner.VMware.ApiTaskCallable;
import com.meldevo.m11.components.Shutdowner.VMware.Vsan.VsanUtils;
import com.meldevo.m11.components.WebServer.model.Host;
import com.meldevo.m11.components.WebServer.model.MappedHost;
import com.meldevo.m11.components.WebServer.model.PrioritizedVM;
import com.meldevo.m11.components.WebServer.util.AdvancedSetupHelper;
import com.meldevo.m11.components.WebServer.util.Utils;
import com.meldevo.m11.components.WebServer.util.virtualization.VMPrioritizationUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualizationUtils;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.IPUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ClusterConfigInfoEx;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.ClusterDasFdmAvailabilityState;
import com.vmware.vim25.ClusterDasFdmHostState;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostConnectSpec;
import com.vmware.vim25.HostIpConfigIpV6Address;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.HostVirtualNicConfig;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualAppSummary;
import com.vmware.vim25.VirtualAppVAppState;
import com.vmware.vim25.VirtualMachineConfigInfo;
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
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMWareUtils {

  private static Logger logger = (Logger) LogManager.getLogger(VMWareUtils.class);
  
  /**
   * Fallback number of seconds that getOnlineHostOutOfMaintenanceMode sleeps when a host has no HA
   * state after leaving maintenance mode; it applies when
   * HostConfigSettings/delay_after_exit_maintenance_mode is missing or cannot be read as an int.
   */
  public static final int DELAY_AFTER_EXIT_MAINTENANCE_MODE = 30;
  public static final int DELAY_AFTER_VCSA_POWERED_ON_AND_CONNECTED = 30;
  
  /**
   * The minimum API version and build that isWebClientPluginSupported accepts; the build is
   * compared only when the reported apiVersion equals this version exactly.
   */
  private static final String MIN_VCENTER_VERSION_WEB_PLUGIN = "5.5";
  private static final String MIN_VCENTER_BUILD_WEB_PLUGIN = "1623099";

  /**
   * Result of haveHostsStarted: NONE when no listed host was counted as running, ALL when the
   * count equals the size of the list, and SOME for anything in between.
   */
  public enum HostsStarted {
    NONE, SOME, ALL;
  }
  
  /**
   * Process-wide VCSA VM name, set from outside through setVCSANameFromPropertyFile;
   * isVCenterServerInstalledOnTargetHost() searches the inventory by this name only when the
   * address-based search fails, and clears it once the address-based search succeeds.
   */
  private static String theVCSAName = null;
  
  /**
   * Gets the HostSystem, either through the vCenter server connection or
   * through a direct ESXi host connection.
   * @param hostName
   * @return HostSystem
   */
  public static HostSystem getHostSystem(String hostName) {
    HostSystem hostSystem = null;
    logger.debug("getHostSystem() - start, host: {}", hostName);
    try {
      // Exceptions from the connection layer or the search are caught below, so any failure gives
      // a null HostSystem rather than a thrown error.
      ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
      // A direct ESXi connection is used when there is no vCenter instance or when the vCenter VM
      // runs on one of the target hosts; since isVCenterServerInstalledOnTargetHost also returns
      // true while isVCSAOff is set, a VCSA that is powering off also sends lookups down the
      // direct path.
      if ((serviceInstance == null) || (isVCenterServerInstalledOnTargetHost())){
        // With a vCenter instance, a hostname that is neither an IP nor resolvable locally is
        // swapped for the address vCenter knows; with serviceInstance null, hostName is used
        // unchanged as the connection string.
        String connStr = getESXIConnStr(serviceInstance, hostName);
        ServiceInstance ESXiServiceInstance = VMWareConnection.getInstance().getESXiHostInstance(connStr);
        if (ESXiServiceInstance != null)
        {
          // On a direct connection, getHostUsingIPOrDNSName can fall back to the first host in
          // that connection's inventory, so a name the ESXi search index doesn't know still yields
          // the connected host.
          hostSystem = getHostUsingIPOrDNSName(ESXiServiceInstance, connStr);
        }
        else
        {
          logger.debug("getHostSystem() - ESXiServiceInstance is null for connStr: {}", connStr);
        }
      }
      else{
        hostSystem = getHostUsingIPOrDNSName(serviceInstance, hostName);
      }
    } catch (Exception e) {
      logger.error("getHostSystem() - Exception: ", e);
    }
    logger.debug("getHostSystem() - end");
    return hostSystem;
  }
  
  /**
   * Probes the managed object by reading its name; any exception, including the
   * NullPointerException from a null hostSystem, makes the result false, so callers can test
   * whether a cached HostSystem still answers.
   */
  public static boolean isHostSystemValid(HostSystem hostSystem, String host) {
    boolean isHostSystemValid = true;
    try {
      hostSystem.getName();
      logger.debug("isHostSystemValid() - hostSystem for host: {} is valid", host);
    }
    catch (Exception ex)
    {
      logger.debug("isHostSystemValid() - hostSystem for host: {} is invalid", host);
      isHostSystemValid = false;
    }
    return isHostSystemValid;
  }

  /**
   * Checks run in a fixed order, null, responding, powered on, then maintenance mode, and each
   * later check runs only while the host is still healthy. Maintenance mode makes the host
   * unhealthy only when isHostInMaintenanceModeUnhealthy is true; otherwise it is just logged. For
   * example, a powered-on, connected host in maintenance mode returns true with the flag false and
   * false with the flag true.
   */
  public static boolean isHostHealthy(HostSystem hostSystem, String host,
      boolean isHostInMaintenanceModeUnhealthy) {
    logger.debug("isHostHealthy() - start, host: {}, isHostInMaintenanceModeUnhealthy: {}", host, isHostInMaintenanceModeUnhealthy);
    boolean isHostHealthy = true;
    if (hostSystem == null) {
      logger.warn("isHostHealthy() - host: {} hostSystem is null", host);
      isHostHealthy = false;
    } else {
      // checkIfHostIsResponding defaults to true, so only a host whose power state is unknown and
      // whose connection is notResponding fails here; a disconnected host is caught by the power
      // check that follows.
      if (!checkIfHostIsResponding(hostSystem)) {
        logger.info("isHostHealthy() - host: {} not responding", host);
        isHostHealthy = false;
      }
      if (isHostHealthy) {
        if (!checkIfHostIsPoweredOn(hostSystem)) {
          logger.info("isHostHealthy() - host: {} powered off", host);
          isHostHealthy = false;
        }
      }
      if (isHostHealthy) {
        // getRuntime() is read without a null check here because this branch is only reached after
        // checkIfHostIsPoweredOn found a non-null runtime.
        if (hostSystem.getRuntime().isInMaintenanceMode()) {
          logger.info("isHostHealthy() - host: {} in Maintenance Mode", host);
          if (isHostInMaintenanceModeUnhealthy)
          {
            isHostHealthy = false;
          }
        }
      }
    }
    logger.info("isHostHealthy() - end, healthy: {}", isHostHealthy);
    return isHostHealthy;
  }

  /**
   * True only when the host reports poweredOff while still connected; a disconnected host that
   * reports poweredOff, a null host or runtime, and any exception all give false.
   */
  public static boolean checkIfHostIsPoweredOff(HostSystem hostSystem) {

    boolean isHostPoweredOff = false;

    try {
      if (hostSystem != null && hostSystem.getRuntime() != null) 
      {
        logger.debug("checkIfHostIsPoweredOff() - host: {}", hostSystem.getName());
        if (hostSystem.getRuntime().getPowerState() == HostSystemPowerState.poweredOff)
        {
          if (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.connected)
          {
            isHostPoweredOff = true;
          }
          else
          {
            logger.debug("checkIfHostIsPoweredOff() - not connected");
          }
        }
        else
        {
          logger.debug("checkIfHostIsPoweredOff() - not powered off");
        }
      }
    } catch (RuntimeException e) {
      logger.error("checkIfHostIsPoweredOff() - RuntimeException: "+ e);
    } catch (Exception e) {
      logger.error("checkIfHostIsPoweredOff() - Exception: "+ e);
    }

    logger.debug("checkIfHostIsPoweredOff() - end, result: {}", isHostPoweredOff);
    return isHostPoweredOff;
  }
  
  /**
   * True only when the power state is poweredOn and the connection state is connected; several
   * methods in this class use it as the gate before they read further runtime fields such as the
   * maintenance flag.
   */
  public static boolean checkIfHostIsPoweredOn(HostSystem hostSystem) {

    boolean isHostPoweredOn = false;

    try {
      if (hostSystem != null && hostSystem.getRuntime() != null) 
      {
        logger.info("checkIfHostIsPoweredOn() - host: {}", hostSystem.getName());
        if (hostSystem.getRuntime().getPowerState() == HostSystemPowerState.poweredOn)
        {
          if (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.connected)
          {
            logger.info("checkIfHostIsPoweredOn() - host is powered on");
            isHostPoweredOn = true;
          }
          else
          {
            logger.warn("checkIfHostIsPoweredOn() - not connected, ConnectionState: {}", hostSystem.getRuntime().getConnectionState());
          }
        }
        else
        {
          logger.warn("checkIfHostIsPoweredOn() - not powered on, PowerState: {}", hostSystem.getRuntime().getPowerState());
        }
      }
      else
      {
        logger.debug("checkIfHostIsPoweredOn() - hostSystem or hostSystem.getRuntime() is null");
      }
    } catch (RuntimeException e) {
      logger.error("checkIfHostIsPoweredOn() - RuntimeException: "+ e);
    } catch (Exception e) {
      logger.error("checkIfHostIsPoweredOn() - Exception: "+ e);
    }

    logger.debug("checkIfHostIsPoweredOn() - end, result: {}", isHostPoweredOn);
    return isHostPoweredOn;
  }
  
  /**
   * Starts from true and turns false only for the pair power state unknown plus connection
   * notResponding. A null host, a null runtime, a thrown exception, or unknown power with a
   * disconnected connection all leave the result true, so this check never reports a host it could
   * not read as unresponsive.
   */
  public static boolean checkIfHostIsResponding(HostSystem hostSystem) {

    boolean isHostResponding = true;
    try {
      if (hostSystem != null && hostSystem.getRuntime() != null) {
        logger.debug("checkIfHostIsResponding() - host: {}", hostSystem.getName());
        if (hostSystem.getRuntime().getPowerState() == HostSystemPowerState.unknown)
        {
          if (hostSystem.getRuntime().getConnectionState() == HostSystemConnectionState.notResponding)
          {
            isHostResponding = false;
            logger.debug("checkIfHostIsResponding() - host is not responding");
          }
          else
          {
            logger.debug("checkIfHostIsResponding() - host power state is not unknown");
          }
        }
        else
        {
          logger.debug("checkIfHostIsResponding() - host is responding");
        }
      }
    } catch (RuntimeException e) {
      logger.error("checkIfHostIsResponding() - RuntimeException: "+ e);
    } catch (Exception e) {
      logger.error("checkIfHostIsResponding() - Exception: "+ e);
    }

    logger.debug("checkIfHostIsResponding() - result: {}", isHostResponding);
    return isHostResponding;
  }

  /**
   * Decides whether a host can take part in HA. The host must be powered on and connected; a host
   * outside any cluster counts as available whatever its HA state; a clustered host counts only as
   * master or connectedToMaster, or when its HA state is null. Every other case returns false.
   */
  public static boolean checkHostHAStateAvailable(String hostName) {
    logger.debug("checkHostHAStateAvailable() - start, host: {}", hostName);
    boolean isHostAvailable = false;

    HostSystem hostSystem = null;

    ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();

    // With a vCenter instance the host is searched there; without one, getHostSystem opens a
    // direct ESXi connection for the lookup.
    if (serviceInstance != null) {
      hostSystem = getHostUsingIPOrDNSName(serviceInstance, hostName);
    }
    else
    {
      hostSystem = getHostSystem(hostName);
      logger.debug("checkHostHAStateAvailable() - retrieving hostSystem from ESXi host instance");
    }

    try {
      if (hostSystem != null && hostSystem.getRuntime() != null) {

        HostRuntimeInfo hri = hostSystem.getRuntime();

        logger.debug("checkHostHAStateAvailable() - hostSystem & runtime not null");
        
        if (hri.getPowerState() == HostSystemPowerState.poweredOn) {

          if (hri.getConnectionState() == HostSystemConnectionState.connected) {
            
            ClusterDasFdmHostState cdfhs = hri.getDasHostState();
            // isHostPartOfCluster walks up past Folder parents, so a standalone host, whose first
            // non-folder parent is not a cluster, lands in this branch.
            if (!isHostPartOfCluster(hostSystem))
            {
              logger.debug("checkHostHAStateAvailable() - standalone host detected (ESXi Host connection): {}", hostSystem.getName());
              if (cdfhs == null)
              {
                logger.debug("checkHostHAStateAvailable() - hostSystem.getRuntime().geDasHostState() returns null; cannot determine HA State");
              }
              isHostAvailable = true;
            }
            else
            {
              if (cdfhs != null) {
                logger.debug("checkHostHAStateAvailable() - ClusterDasFdmHostState.getState(): {} for host: {}", cdfhs.getState(), hostSystem.getName());
                // valueOf throws IllegalArgumentException for a state string that is not a
                // ClusterDasFdmAvailabilityState constant; the RuntimeException handler below
                // catches it and the method returns false.
                switch (ClusterDasFdmAvailabilityState.valueOf(cdfhs.getState())) {
                case master:
                case connectedToMaster:
                  isHostAvailable = true;
                  break;
                    // For these four error states the HA agent is reconfigured in the background
                    // and the method returns false without waiting, so a later call can see the
                    // repaired state.
                    case fdmUnreachable:
                    case uninitialized:
                    case initializationError:
                    case uninitializationError:
                        // The pool holds one thread; shutdown() right after execute() still lets
                        // the queued task run to the end and then lets the thread exit, so nothing
                        // is left running once the reconfiguration finishes.
                        ExecutorService executor = Executors.newFixedThreadPool(1);
                        final HostSystem hs = hostSystem;
                        logger.debug("checkHostHAStateAvailable() - reConfigureHostForDAS task starting in separate thread");
                      executor.execute( new Runnable() {  
                            @Override
                            public void run() {
                              String taskResult = null;
                                try {
                                    logger.debug("checkHostHAStateAvailable() - reConfigureHostForDAS task starting with waitForTask");
                                    // waitForTask blocks only this worker thread until the vCenter
                                    // task ends and returns its final state as a string, which is
                                    // compared with "success" below; a RemoteException or
                                    // interrupt leaves taskResult null and is logged as a failure.
                                    taskResult = hs.reconfigureHostForDAS().waitForTask();
                                } catch (RemoteException e) {
                                    logger.error("checkHostHAStateAvailable() - reConfigureHostForDAS RemoteException: " + e);
                                } catch (InterruptedException e) {
                                    logger.debug("checkHostHAStateAvailable() - reConfigureHostForDAS task interrupted");
                                }
                                if ("success".equals(taskResult))
                                {
                                  logger.debug("checkHostHAStateAvailable() - reConfigureHostForDAS task succeeded");
                                }
                                else
                                {
                                  logger.debug("checkHostHAStateAvailable() - reConfigureHostForDAS task failed; taskResult: {}", taskResult);
                                }
                            }
                     } 
                   ); 
                   executor.shutdown();
                   break;
                 // Any other state, such as an election still in progress, leaves the host
                 // unavailable.
                 default:
                   break;
                }
              }
              else
              {
                // A clustered host without HA state information is treated as available rather
                // than blocking the caller.
                logger.debug("checkHostHAStateAvailable() - hostSystem.getRuntime().geDasHostState() returns null; cannot determine HA State");
                isHostAvailable = true;
              }
            }
          } else {
            logger.debug("checkHostHAStateAvailable() - host not connected");
          }
        } else {
          logger.debug("checkHostHAStateAvailable() - host not powered on");
        }
      }
      else
      {
        logger.debug("checkHostHAStateAvailable() - hostSystem or runTime is null");
      }
    } catch (RuntimeException e) {
      logger.error("checkHostHAStateAvailable() - RuntimeException: "+ e);
    } catch (Exception e) {
      logger.error("checkHostHAStateAvailable() - Exception: "+ e);
    }

    logger.debug("checkHostHAStateAvailable() - end, return: {}", isHostAvailable);
    return isHostAvailable;
  }

  /**
   * Looks only at the VM's connection state and ignores its power state; a null VM, a null runtime
   * or an exception gives false.
   */
  public static boolean checkIfVMIsConnected(VirtualMachine vmSystem)
  {
    boolean isVMConnected = false;

    try {
      if (vmSystem != null && vmSystem.getRuntime() != null) 
      {
        logger.debug("checkIfVMIsConnected() - VM: {}", vmSystem.getName());
        if (vmSystem.getRuntime().getConnectionState() == VirtualMachineConnectionState.connected)
        {
          isVMConnected = true;
        }
        else
        {
          logger.debug("checkIfVMIsConnected() - not connected");
        }
      }
    } catch (RuntimeException e) {
      logger.error("checkIfVMIsConnected() - RuntimeException: "+ e);
    } catch (Exception e) {
      logger.error("checkIfVMIsConnected() - Exception: "+ e);
    }
    return isVMConnected;
  }  
  
  /**
   * True only for a VM that is both poweredOn and connected, so a VM whose state is only cached
   * while it is disconnected is never reported as running.
   */
  public static boolean checkIfVMIsPoweredOn(VirtualMachine vmSystem) {

    boolean isVMPoweredOn = false;

    try {

      if (vmSystem != null && vmSystem.getRuntime() != null) 
      {
        logger.debug("checkIfVMIsPoweredOn() - VM: {} ", vmSystem.getName());

        if (vmSystem.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn)
        {
          if (vmSystem.getRuntime().getConnectionState() == VirtualMachineConnectionState.connected)
          {
            isVMPoweredOn = true;
          }
          else
          {
            logger.debug("checkIfVMIsPoweredOn() - not connected");
          }
        }
        else
        {
          logger.debug("checkIfVMIsPoweredOn() - not powered on");
        }
      }
    } catch (RuntimeException e) {
      logger.error("checkIfVMIsPoweredOn() - RuntimeException: "+ e);
    } catch (Exception e) {
      logger.error("checkIfVMIsPoweredOn() - Exception: "+ e);
    }

    logger.debug("checkIfVMIsPoweredOn() - end, result: {}", isVMPoweredOn);

    return isVMPoweredOn;
  }

  /**
   * True only for a VM that is poweredOff and still connected; suspended VMs and disconnected VMs
   * give false.
   */
  public static boolean checkIfVMIsPoweredOff(VirtualMachine vmSystem) {

    boolean isVMPoweredOff = false;

    try {

      if (vmSystem != null && vmSystem.getRuntime() != null) 
      {
        logger.debug("checkIfVMIsPoweredOff() - VM: {}", vmSystem.getName());

        if (vmSystem.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff)
        {
          if (vmSystem.getRuntime().getConnectionState() == VirtualMachineConnectionState.connected) 
          {
            isVMPoweredOff = true;
          }
          else
          {
            logger.debug("checkIfVMIsPoweredOff() - not connected");
          }
        }
        else
        {
          logger.debug("checkIfVMIsPoweredOff() - not powered on");
        }
      }
    } catch (RuntimeException e) {
      logger.error("checkIfVMIsPoweredOff() - RuntimeException: "+ e);
    } catch (Exception e) {
      logger.error("checkIfVMIsPoweredOff() - Exception: "+ e);
    }

    logger.debug("checkIfVMIsPoweredOff() - end, result: {}", isVMPoweredOff);

    return isVMPoweredOff;
  }

  /**
   * Brings a host back into service. A host locked for shutdown is left alone and the method
   * returns false. A host that cannot be found has its store entry cleared if it is no longer in
   * the configured setup. A powered-on host in maintenance mode is taken out of it and then
   * cleared from the store; a powered-on host not in maintenance mode is cleared at once. Both
   * powered-on cases raise a "normal" vCenter event, and the result is true only on those paths.
   */
  public static boolean getOnlineHostOutOfMaintenanceMode(String hostName)
  {
    boolean result = false;
    try {
      logger.debug("getOnlineHostOutOfMaintenanceMode() - host: {}", hostName);
      
      // The lock check comes first so that a host marked for shutdown is never taken out of
      // maintenance mode while that shutdown is still in progress.
      if (VirtualisationStatusStore.getInstance().isHostLockedForShutdown(hostName))
      {
        logger.debug("getOnlineHostOutOfMaintenanceMode() - host locked");
        return result;
      }
      
      HostSystem criticalHostSystem = getHostSystem(hostName);
      if (criticalHostSystem == null)
      {
        logger.debug("getOnlineHostOutOfMaintenanceMode() - host not found, checking if it exists in current setup");
        LinkedHashSet<String> configuredHosts = VirtualizationUtils.getConfiguredHosts();
        // The store entry is dropped only for hosts that have left the configuration; a configured
        // host that is just unreachable keeps its entry and is retried on a later call.
        if (!VirtualizationUtils.isHostInCurrentSetup(configuredHosts, hostName))
        {
          VirtualisationStatusStore.getInstance().clearHostForShutdown(hostName);
        }
        return result;
      }
      
      // Called for its side effect: a host that reports connected but poweredOff is disconnected
      // and reconnected so that the power check below reads a fresh state; the returned flag is
      // not used here.
      checkIfHostIsInInvalidState(criticalHostSystem);
      
      if (checkIfHostIsPoweredOn(criticalHostSystem))
      {
        if (criticalHostSystem.getRuntime().isInMaintenanceMode() == true) {
          logger.debug("getOnlineHostOutOfMaintenanceMode() - powered on and in Maintenance Mode");
          // The "normal" event is raised before the exit task starts, so it is sent even if
          // leaving maintenance mode then fails.
          CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostName, "normal");
          
          VirtualizationUtils.logMaintenanceModeExitedEvent(hostName);
          int maintenanceModeTimeoutDuration = 
              VirtualizationUtils.getMaintenanceModeTimeoutDuration(ConfigurationService.getInstance().getConfigurationManager());
          
          // The timeout passed to exitMaintenanceMode comes from configuration, and waitForTask
          // blocks this thread until the task ends.
          Task task = criticalHostSystem.exitMaintenanceMode(maintenanceModeTimeoutDuration);

          if (task.waitForTask().equals("success")) 
          {
            result = true;  
            logger.debug("getOnlineHostOutOfMaintenanceMode() - sucessfully exited Maintenance Mode");
            
            // The store entry is cleared only after the exit task reports success; on failure the
            // host stays in the store and the method returns false.
            VirtualisationStatusStore.getInstance().clearHostForShutdown(hostName);
            // A null HA host state right after leaving maintenance mode means HA has not reported
            // for this host yet, so the method sleeps to give it time; a host that already has an
            // HA state returns at once.
            if (criticalHostSystem.getRuntime().getDasHostState() == null) 
            {
                int exitMaintenanceModeDelay = DELAY_AFTER_EXIT_MAINTENANCE_MODE;
                try {
                    exitMaintenanceModeDelay =
                            ConfigurationService.getInstance().getConfigurationManager().getInt("HostConfigSettings", 
                                    "delay_after_exit_maintenance_mode");
                }
                catch (ConversionException | NoSuchElementException e)
                {
                    logger.debug(e);
                }
                logger.debug("getOnlineHostOutOfMaintenanceMode() - sleeping: {} seconds waiting for HA initialization to complete", exitMaintenanceModeDelay);
                try {
                    TimeUnit.SECONDS.sleep(exitMaintenanceModeDelay);
                } catch (InterruptedException e) {
                }
            }
            else
            {
              logger.debug("getOnlineHostOutOfMaintenanceMode() - HA State not null");
            }
          } 
          else
          {
            logger.debug("getOnlineHostOutOfMaintenanceMode() - failed to exit Maintenance Mode");
          }
        }
        else
        {
          logger.debug("getOnlineHostOutOfMaintenanceMode() - host powered on but not in Maintenance Mode");
          result = true;
          CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostName, "normal");
          VirtualisationStatusStore.getInstance().clearHostForShutdown(hostName);
        }
      }
      else
      {
        logger.debug("getOnlineHostOutOfMaintenanceMode() - host not powered on");
      }
    } catch (RemoteException ex) {
      logger.error("getOnlineHostOutOfMaintenanceMode() - RemoteException: "+ ex);
    } catch (InterruptedException ex) {
      logger.error("getOnlineHostOutOfMaintenanceMode() - InterruptedException: "+ ex);
    } catch (Exception ex) {
      logger.error("getOnlineHostOutOfMaintenanceMode() - Exception: "+ ex);
    }
    return result;
  }

  /**
   * Treats a host that reports connected and poweredOff as inconsistent and tries to refresh it by
   * disconnecting and then reconnecting with an empty HostConnectSpec. The result is true when the
   * state was found and the reconnect was not confirmed as successful, and false when the state
   * was absent, the reconnect succeeded, the host or runtime was null, or an exception occurred.
   */
  public static boolean checkIfHostIsInInvalidState(HostSystem hostSystem)
  {
    boolean invalid = false;
    try
    {

      logger.debug("checkIfHostIsInInvalidState() - start");
      if ((hostSystem != null) && (hostSystem.getRuntime() != null))
      {
        // Comparing the enum names case-insensitively gives the same outcome as comparing the enum
        // constants themselves.
        if ((hostSystem.getRuntime().getConnectionState().toString().
            equalsIgnoreCase(HostSystemConnectionState.connected.toString())) 
            && (hostSystem.getRuntime().getPowerState().toString().
                equalsIgnoreCase(HostSystemPowerState.poweredOff.toString())))
        {
          logger.debug("checkIfHostIsInInvalidState() - possibly invalid state, reconnecting host: {}", hostSystem.getName());
          invalid = true;
          Task task = hostSystem.disconnectHost();
          if (task.waitForTask() == "success") 
          {
            logger.debug("checkIfHostIsInInvalidState() - sucessfully disconnected host");
            // The reconnect is attempted only after the disconnect task ends; a failed disconnect
            // leaves the host as it was and the result true.
            task = hostSystem.reconnectHost_Task(new HostConnectSpec());
            if (task.waitForTask() == "success") 
            {
              logger.debug("checkIfHostIsInInvalidState() - sucessfully reconnected host");
              invalid = false;
            }
            else
            {
              logger.debug("checkIfHostIsInInvalidState() - failed to reconnect host");
            }
          }
          else
          {
            logger.debug("checkIfHostIsInInvalidState() - failed to disconnect host");
          }
        }
      }
    }
    
    catch (Exception e)
    {
      logger.error("checkIfHostIsInInvalidState() - Exception: ", e);
    }
    return invalid;
  }

  /**
   * Counts the hosts in the list that are not null, not locked for shutdown, powered on, connected
   * and not in maintenance mode. The count is compared with hostList.size(), which also includes
   * null and locked entries; for example, with three hosts of which one is locked and two are
   * running, the count is 2 against 3 and the result is SOME, and the result is ALL only when all
   * three are running.
   */
  public static HostsStarted haveHostsStarted(LinkedHashSet<String> hostList) {

    logger.debug("haveHostsStarted() - start");
    HostsStarted started = HostsStarted.NONE;

    int hostsStarted = 0;
    for (String hostName : hostList) {
      if (hostName == null) {
        continue;
      }
      logger.debug("haveHostsStarted() - checking host: {}", hostName);
      if (VirtualisationStatusStore.getInstance().isHostLockedForShutdown(hostName))
      {
        logger.debug("haveHostsStarted() - skipping locked host: {}", hostName);
        continue;
      }
      // getHostSystem can return null; both checks that follow treat null as not powered on, so
      // such a host is simply not counted.
      HostSystem criticalHostSystem = getHostSystem(hostName);
      // Run before the power check so that a host stuck as connected but poweredOff gets a
      // reconnect attempt before it is judged.
      checkIfHostIsInInvalidState(criticalHostSystem);
      
      if (checkIfHostIsPoweredOn(criticalHostSystem)) {
        if (criticalHostSystem.getRuntime().isInMaintenanceMode())
        {
          logger.debug("haveHostsStarted() - host: {} in Maintenance Mode, skipping", hostName);
        }
        else
        {
          logger.debug("haveHostsStarted() - host: {} powered on", hostName);
          hostsStarted++;
        }
      }
      else
      {
        logger.debug("haveHostsStarted() - host: {} not powered on", hostName);
      }
    }

    if (hostsStarted > 0) {
      started = (hostsStarted < hostList.size()) ? HostsStarted.SOME
          : HostsStarted.ALL;
    }
    logger.debug("haveHostsStarted() - end, result: {}", started);
    return started;

  }

  /**
   * Searches every HostSystem below the cluster and keeps those not in maintenance mode that are
   * powered on and connected. An exception on any host ends the scan, and the hosts collected so
   * far are returned.
   */
  public static Set<HostSystem> getClusterHostSystemList(ClusterComputeResource clusterEntity) 
  {

    Set<HostSystem> clusterHostSystemList = new HashSet<HostSystem>();

    logger.debug("getClusterHostSystemList() - start");
    try 
    {
      ManagedEntity[] hostSystemEntity = 
          new InventoryNavigator(clusterEntity).searchManagedEntities(VirtualizationUtils.HostsystemEntity);

      if (hostSystemEntity != null) 
      {
        for (ManagedEntity managedEntity : hostSystemEntity) 
        {
          if (managedEntity instanceof HostSystem) 
          {
            HostSystem hostSystem = (HostSystem) managedEntity;
            logger.debug("getClusterHostSystemList() - checking host: {}", hostSystem.getName());
            if (hostSystem.getRuntime().isInMaintenanceMode() == false) 
            {
              if (checkIfHostIsPoweredOn(hostSystem))
              {
                clusterHostSystemList.add(hostSystem);
              }
            } 
            else 
            {
              logger.warn("getClusterHostSystemList() - not adding host: {}, in Maintenance Mode", hostSystem.getName());
            }
          }
        }
      }
    } 
    catch (Exception e) 
    {
      logger.error("getClusterHostSystemList() - Exception: ", e);
    }
    logger.debug("getClusterHostSystemList() - end");
    return clusterHostSystemList;
  }

  /**
   * Returns a new set of the given hosts minus those that VirtualisationStatusStore has locked for
   * shutdown, matched by inventory name; the input set is not changed.
   */
  public static HashSet<HostSystem> computeTargetHostList(Set<HostSystem> hostListWithinCluster) 
  {

    HashSet<HostSystem> targetHostList = new HashSet<HostSystem>();

    logger.debug("computeTargetHostList() - start");
    for (HostSystem hostInCluster : hostListWithinCluster) 
    {
      if (!VirtualisationStatusStore.getInstance().isHostLockedForShutdown(hostInCluster.getName()))
      {
        targetHostList.add(hostInCluster);
        logger.debug("computeTargetHostList() - possible target host: {}", hostInCluster.getName());
      }
      else
        logger.debug("computeTargetHostList() - unsuitable critical target host: {}", hostInCluster.getName());
    }
    logger.debug("computeTargetHostList() - end");
    return targetHostList;
  }

  /**
   * Collects the inventory names of every HostSystem below the datacenter. A failure in the search
   * or while reading names is logged, and the names gathered up to that point are returned, which
   * may be an empty list.
   */
  public static List<String> getHostWithinDatacenter(ServiceInstance serviceInstance, Datacenter datacenter) 
  {

    List<String> hostsystemList = new ArrayList<String>();

    logger.debug("getHostWithinDatacenter() - start");

    try
    {
      ManagedEntity[] managedEntities = new InventoryNavigator(datacenter).
          searchManagedEntities(VirtualizationUtils.HostsystemEntity);

      for (ManagedEntity managedEntity : managedEntities) 
      {
        if (managedEntity instanceof HostSystem) 
        {
          hostsystemList.add(managedEntity.getName());   
        }
      }
    } catch (RemoteException e) {
      logger.error("getHostWithinDatacenter() - RemoteException: ", e);
    } catch (Exception e) {
      logger.error("getHostWithinDatacenter() - Exception: ", e);
    }
    logger.debug("getHostWithinDatacenter() - end");
    return hostsystemList;

  }

  /**
   * Finds the VM this software runs in through getVirtualMachineOnWhichPCNSInstalled and wraps the
   * host reference from that VM's runtime in a HostSystem bound to the same server connection.
   * Returns null when serviceInstance is null or no matching VM is found.
   */
  public static HostSystem getHostSystemOnWhichPCNSInstalled(ServiceInstance serviceInstance)
  {
    HostSystem hostSystemWithPCNSvMA = null; 

    logger.debug("getHostSystemOnWhichPCNSInstalled() - start");
    if (serviceInstance != null) {
      VirtualMachine PCNSVMEntity = 
          getVirtualMachineOnWhichPCNSInstalled(serviceInstance);
      if (PCNSVMEntity != null) 
      {
        hostSystemWithPCNSvMA = new HostSystem(serviceInstance.getServerConnection(), PCNSVMEntity.getRuntime().getHost());
      }
      else
      {
        logger.debug("getHostSystemOnWhichPCNSInstalled() - PCNS not on VM");
      }
    }
    logger.debug("getHostSystemOnWhichPCNSInstalled() - end");
    return hostSystemWithPCNSvMA;
  }

  /**
   * Only a vCenter connection is used here; with no vCenter instance the result is null.
   */
  public static String getPCNSHost()
  {
    String pcnsHost = null;

    logger.debug("getPCNSHost() - start");
    ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    if (serviceInstance != null) {    
      HostSystem PCNSHost = getHostSystemOnWhichPCNSInstalled(serviceInstance);
      if (PCNSHost != null) 
      {
        pcnsHost = PCNSHost.getName();
      }
    }
    logger.debug("getPCNSHost() - end, result: {}", pcnsHost);
    return pcnsHost;
  }

  /**
   * getVCenterServerVM returns null for a null instance, so with no vCenter connection this
   * returns null without a search.
   */
  public static HostSystem getHostSystemWithVCSAInstalled() 
  {
    HostSystem hostSystemWithVCSA = null; 

    logger.debug("getHostSystemWithVCSAInstalled() - start");

    ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();

    VirtualMachine VCSA = getVCenterServerVM(serviceInstance);
    if (VCSA != null) 
    {
      hostSystemWithVCSA = getHostOfVirtualMachine(VCSA, serviceInstance);
    }
    logger.debug("getHostSystemWithVCSAInstalled() - end");
    return hostSystemWithVCSA;

  }

  public static String getVCSAHost()
  {
    String VCSAHost = null;
    logger.debug("getVCSAHost() - start");

    HostSystem VCSAHostSystem = getHostSystemWithVCSAInstalled();
    if (VCSAHostSystem != null) 
    {
      VCSAHost = VCSAHostSystem.getName();
    }
    logger.debug("getVCSAHost() - end");
    return VCSAHost;
  }

  /**
   * A null instance counts as shutting down, which makes the lookup methods that call this return
   * null before they touch the connection. Otherwise the result is true only while
   * VMWareConnection reports the VCSA as off and this instance is a vCenter, whose AboutInfo
   * apiType is "VirtualCenter"; a direct ESXi instance reports "HostAgent" and stays usable during
   * a VCSA shutdown.
   */
  public static boolean isVCSAShuttingDown(ServiceInstance serviceInstance) {

    boolean retVal = false;
    logger.debug("isVCSAShuttingDown() - start");
    if (serviceInstance == null) {
      logger.debug("isVCSAShuttingDown() - serviceInstance is null");
      return true;
    }
    if (VMWareConnection.getInstance().isVCSAOff()) {
      try {
        if ("VirtualCenter".equalsIgnoreCase(serviceInstance.getAboutInfo().getApiType())) {
            logger.debug("isVCSAShuttingDown() - VCSA is shutting down");
            retVal = true;
        }
      } catch (Exception ex)
      {
        logger.error("isVCSAShuttingDown() - Exception: {}", ex.getLocalizedMessage());
      }
    }
    logger.debug("isVCSAShuttingDown() - end, result: {}", retVal);
    return retVal;
  }
  
  /**
   * Finds the VM whose address matches this machine's configured address. The address comes from
   * Networking/localHostAddress, or from Utils.getCurrentAddress when that is blank, and is tried
   * in turn with the IP search, the DNS search, and then the IP search again after local name
   * resolution; the first hit is used. Returns null while the VCSA is shutting down, when nothing
   * matches, or on any error.
   */
  public static VirtualMachine getVirtualMachineOnWhichPCNSInstalled(ServiceInstance serviceInstance)
  {
    VirtualMachine vMAWithPCNS = null; 

    String vMAIP = null;
    Boolean useIPV6 = false;
    logger.debug("getVirtualMachineOnWhichPCNSInstalled() - start");

    // isVCSAShuttingDown also returns true for a null instance, so the calls on serviceInstance
    // below are only reached with a live instance.
    if (isVCSAShuttingDown(serviceInstance)) {
      return null;
    }

    try {
      vMAIP = ConfigurationService.getInstance().getConfigurationManager().getString("Networking", "localHostAddress");

      // In IPv6 mode the address is normalised to the form the search index reports, without a
      // zone suffix and in compressed notation, since the search needs an exact string match.
      if (ConfigurationService.getInstance().getConfigurationManager().getString("Networking", "NetworkConfig").equalsIgnoreCase("IPV6"))
      {
        logger.debug("getVirtualMachineOnWhichPCNSInstalled() - IPV6 is true, vMA IP: {}", vMAIP);
        useIPV6 = true;
        if (vMAIP.contains("%"))
        {
          // Drops the zone index, so an address of the form "fe80::1%eth0" becomes "fe80::1"
          // before compression.
          vMAIP = vMAIP.substring(0, vMAIP.indexOf("%"));
        }
        vMAIP = VirtualizationUtils.getCompressedAddress(vMAIP);
      }
    } catch (ConversionException e) {
      logger.error("getVirtualMachineOnWhichPCNSInstalled() - ConversionException: ", e);
    } catch (Exception e)
    {
      logger.error("getVirtualMachineOnWhichPCNSInstalled() - Exception: ", e);
    }
    try 
    {
      if ((vMAIP == null) || (vMAIP.trim().length() == 0))
      {
        // useIPV6 picks the address family of the fallback address; it stays false when the
        // NetworkConfig lookup failed or was not "IPV6".
        vMAIP = Utils.getCurrentAddress(useIPV6);
      }
      // The cast assumes the search returns a VirtualMachine; any other entity type raises
      // ClassCastException, which the generic handler turns into a null result.
      VirtualMachine PCNSVMEntity = 
          (VirtualMachine) serviceInstance.getSearchIndex().findByIp(null, vMAIP, true);

        if (PCNSVMEntity == null)
        {
           PCNSVMEntity = (VirtualMachine) serviceInstance.getSearchIndex().findByDnsName(null, vMAIP, true);
        }
        if (PCNSVMEntity == null)
        {
          // InetAddress.getByName resolves a hostname through the system resolver and parses a
          // literal address without a lookup; an unknown name throws UnknownHostException, which
          // is caught below.
          InetAddress address = InetAddress.getByName(vMAIP);
          PCNSVMEntity = (VirtualMachine) serviceInstance.getSearchIndex().findByIp(null, address.getHostAddress(), true);
        }
      if (PCNSVMEntity != null) 
      {
        vMAWithPCNS = PCNSVMEntity;     
      }
    } catch (RemoteException e) {
      logger.error("getVirtualMachineOnWhichPCNSInstalled() - RemoteException: " + e);
    } catch (Exception e) {
      logger.error("getVirtualMachineOnWhichPCNSInstalled() - Exception: " + e);
    }
    logger.debug("getVirtualMachineOnWhichPCNSInstalled() - end");
    return vMAWithPCNS;
  }


  /**
   * Finds the vCenter server's own VM, and only in managed-host mode with a configured server
   * address. The address is tried with the IP search, the DNS search, and the IP search after
   * local resolution. A hit that is not a VirtualMachine, for example a physical host with that
   * address, is ignored and null is returned.
   */
  public static VirtualMachine getVCenterServerVM(ServiceInstance serviceInstance) {

    logger.debug("getVCenterServerVM() - start");
    VirtualMachine vcsaVM = null;
    String vCenterServerIP = null;

    if (serviceInstance == null || isVCSAShuttingDown(serviceInstance))
      return null;

    try {
      vCenterServerIP = VirtualizationUtils.getServerIP();

      // Unmanaged setups never have a vCenter VM to find, so the search is skipped and null is
      // returned.
      if ((vCenterServerIP != null) && (VirtualizationUtils.isManagedHost())) {
        logger
            .debug("getVCenterServerVM() - vCenterServerIP != null and isManagedHost");
        ManagedEntity vCSA = null;
        vCSA = serviceInstance.getSearchIndex().findByIp(null,
            vCenterServerIP, true);

        if (vCSA == null) {
          logger.debug("getVCenterServerVM() - checking for vCSA using findByDnsName");
          vCSA = serviceInstance.getSearchIndex().findByDnsName(null, vCenterServerIP, true);
        }
        if (vCSA == null) 
        {
          logger.debug("getVCenterServerVM() - convert vCSA host name to IP");
          InetAddress address = InetAddress.getByName(vCenterServerIP);
          vCSA = serviceInstance.getSearchIndex().findByIp(null, address.getHostAddress(), true);
        }

        if (vCSA != null && vCSA instanceof VirtualMachine) {
          vcsaVM = (VirtualMachine) vCSA;
          logger.debug("getVCenterServerVM() - found vCSA: {}", vcsaVM.getName());
        }
      }

    } catch (Exception e) {
      logger.error("getVCenterServerVM() - Exception: ", e);
    }

    logger.debug("getVCenterServerVM() - end");
    return vcsaVM;

  }

  /**
   * Tells whether the host running the vCenter VM is one of the configured target hosts. It
   * returns false outside managed mode and true while the VCSA is marked off. Otherwise it finds
   * the VCSA VM by address, falls back to the cached VCSA name, and compares the inventory name of
   * the VM's host, case-insensitively, with the target list.
   */
  public static boolean isVCenterServerInstalledOnTargetHost() {
    if (!VirtualizationUtils.isManagedHost())
      return false;
    logger.debug("isVCenterServerInstalledOnTargetHost() - start");
    if (VMWareConnection.getInstance().isVCSAOff())
    {
      logger.debug("isVCenterServerInstalledOnTargetHost() - VCSA is shutting down, returning true");
      return true;
    }
    boolean result = false;
    ServiceInstance vCenterServerInstance = null;
    
    // The instance is taken only after a successful vCenter login; otherwise it stays null and
    // getVCenterServerVM returns null at once.
    if (VMWareConnection.getInstance().isvCenterServerConnectionSuccessful()) 
    {
      vCenterServerInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    }
    
    VirtualMachine vCSA = getVCenterServerVM(vCenterServerInstance);
    if (vCSA == null)
    {
       logger.debug("isVCenterServerInstalledOnTargetHost() - get VCSA via VCSA Name from property file");
       String VCSAName = getVCSANameFromPropertyFile();
       if (VCSAName != null)
       {
         logger.debug("isVCenterServerInstalledOnTargetHost() - VCSA Name: {}", VCSAName);
         try {
           if (vCenterServerInstance != null)
           {
              // The name-based fallback needs a live vCenter instance; without one, vCSA stays
              // null and the result is false.
              ManagedEntity managedEntity = new InventoryNavigator(vCenterServerInstance.getRootFolder()).searchManagedEntity(VirtualizationUtils.VirtualMachineEntity, VCSAName);
              if (managedEntity instanceof VirtualMachine) 
              {
                vCSA = (VirtualMachine) managedEntity;
                if (vCSA != null)
                {
                  logger.debug("isVCenterServerInstalledOnTargetHost() - VCSA VM Name: {}", vCSA.getName());
                }
              }
           }
         } catch (RemoteException e) {
           logger.error("isVCenterServerInstalledOnTargetHost() - RemoteException: " + e);
         }
       }
       else
       {
         logger.debug("isVCenterServerInstalledOnTargetHost() - VCSA Name not found in properties file");
       }
    }
    else
    {
      // The address-based search worked, so the cached name is discarded and later calls do not
      // rely on an old value.
      clearVCSAName();
    }
    if (vCSA != null)
    {
      HostSystem vCSAHostSystem = getHostOfVirtualMachine(vCSA, vCenterServerInstance);
      if (vCSAHostSystem != null) {
        List<String> targetHosts = null;
        // In advanced mode the targets are the keys of the mapped-hosts configuration; otherwise
        // they are parsed from HostConfigSettings. An empty or missing list leaves the result
        // false.
        if (isVCenterManagedAdvancedMode()) {
          Map<String, MappedHost> mappedHosts = AdvancedSetupHelper.readMappedHostsFromConfig();
          if ((mappedHosts != null) && (mappedHosts.size() > 0)) {
            targetHosts = new ArrayList<String>(mappedHosts.keySet());
          }
        } else {
          targetHosts = VirtualizationUtils
              .parseHostListParameter("HostConfigSettings");
        }
        logger.debug("isVCenterServerInstalledOnTargetHost() - targetHosts: {}", targetHosts);
        if (targetHosts != null && !targetHosts.isEmpty()) {
          for (String targetHost : targetHosts) {
            // Only names are compared, so a target given as an IP address matches only when the
            // host's inventory name is that same address; the overload that takes a host list also
            // compares IPs.
            if (targetHost.equalsIgnoreCase(vCSAHostSystem.getName())) {
              result = true;
              logger
                  .debug(
                      "isVCenterServerInstalledOnTargetHost() - VCenterServer is installed on targetHost: {}",
                      targetHost);
              break;
            }
          }
        }
      }
      else
        logger.debug("isVCenterServerInstalledOnTargetHost() - vCSAHostSystem is null");
    }
    else
    {
      logger.debug("isVCenterServerInstalledOnTargetHost() - VCSA not found");
    }
    logger.debug("isVCenterServerInstalledOnTargetHost() - end, result: {}", result);
    return result;
  }
  
  /**
   * Plain setter for the cached name that isVCenterServerInstalledOnTargetHost() reads;
   * getVCSANameFromPropertyFile and clearVCSAName below read and reset the same static field.
   */
  public static void setVCSANameFromPropertyFile(String VCSAName)
  {
    theVCSAName = VCSAName;
  }
  
  public static String getVCSANameFromPropertyFile()
  {
    return theVCSAName;
  }
  
  public static void clearVCSAName()
  {
    theVCSAName = null;
  }

  /**
   * A null list falls back to the configuration-based check above. A non-null list is checked only
   * in vCenter-managed advanced mode, where a host matches by exact, case-sensitive inventory name
   * or by case-insensitive comparison with the host IP that accepts a direct connection; outside
   * that mode the result is false.
   */
  public static boolean isVCenterServerInstalledOnTargetHost(LinkedHashSet<String> hosts) {

    boolean result = false;
    logger.debug("isVCenterServerInstalledOnTargetHost() - start");

    if (hosts == null) {
     result = isVCenterServerInstalledOnTargetHost();
    }
    else if (isVCenterManagedAdvancedMode()){
      ServiceInstance vCenterServerInstance = null;
      if (VMWareConnection.getInstance().isvCenterServerConnectionSuccessful()) 
      {
        vCenterServerInstance = VMWareConnection.getInstance().getVCenterServerInstance();
      }
      VirtualMachine vCSA = getVCenterServerVM(vCenterServerInstance);
      if (vCSA != null) {

        HostSystem vCSAHostSystem = getHostOfVirtualMachine(vCSA, vCenterServerInstance);
        if (vCSAHostSystem != null) {
          // getESXiHostIPAddress opens direct ESXi connections to find an address that answers,
          // and returns "" when none does, in which case only the name comparison can match.
          String ip = getESXiHostIPAddress(vCSAHostSystem);
          for (String host : hosts) {
            if (host.equals(vCSAHostSystem.getName()) || host.equalsIgnoreCase(ip)) {
              result = true;
              break;
            }
          }
        }
      }
    }
    logger.debug("isVCenterServerInstalledOnTargetHost() - end, result: {}", result);
    return result;
  }

  /**
   * Checks the VCSA host against a set of critical hosts by case-insensitive inventory name and,
   * when VirtualizationUtils enables the IP check, also by address; isESXiHostIPAddress rejects
   * entries that are not valid IP strings without connecting to anything.
   */
  public static boolean isVCenterServerInstalledOnCriticalHost(Set<String> criticalHostsSet, ServiceInstance serviceInstance)
  {
    logger.debug("isVCenterServerInstalledOnCriticalHost() - start");
    boolean result = false;
    VirtualMachine vCSA = getVCenterServerVM(serviceInstance);
    if (vCSA != null) {
      HostSystem vCSAHostSystem = getHostOfVirtualMachine(vCSA, serviceInstance);
      if (vCSAHostSystem != null) {

        for (String criticalHost : criticalHostsSet) {
          if (criticalHost.equalsIgnoreCase(vCSAHostSystem.getName()) 
              || ( VirtualizationUtils.isCheckVcsaIpAddressEnabled() && isESXiHostIPAddress(criticalHost, vCSAHostSystem)) ) {
            result = true;
            break;
          }
        }
      }
    }
    logger.debug("isVCenterServerInstalledOnCriticalHost() - end, result: {}", result);
    return result;
  }
  
  /**
   * Builds a HostSystem for the host reference in the VM's runtime, bound to the instance's server
   * connection. Null is returned when the instance, the VM or its runtime is null.
   */
  public static HostSystem getHostOfVirtualMachine(VirtualMachine virtualMachine, ServiceInstance serviceInstance) 
  {
    HostSystem result = null;
    logger.debug("getHostOfVirtualMachine() - start");
    if (serviceInstance != null && virtualMachine != null && virtualMachine.getRuntime() != null) {
      result = new HostSystem(serviceInstance.getServerConnection(), virtualMachine.getRuntime().getHost());
    }
    logger.debug("getHostOfVirtualMachine() - end");
    return result;
  }

  /**
   * Advanced vCenter handling applies only when all three hold: the ESXi platform is selected,
   * hosts are managed, and the advanced shutdown mode is on.
   */
  public static boolean isVCenterManagedAdvancedMode() {
    return VirtualizationUtils.isESXi() 
        && VirtualizationUtils.isManagedHost() 
        && AdvancedSetupHelper.isAdvancedShutdownMode();

  }

  /**
   * Asks the vCenter DNS index for a host, not a VM, with the given name, then reduces it to the
   * address that accepts a direct ESXi connection. The result is null while the VCSA is shutting
   * down or when no host matches, and it can be an empty string when the host is found but none of
   * its addresses connects.
   */
  public static String getIPAddressFromHostname(ServiceInstance serviceInstance, String hostName) {

    String ipAddress = null;

    logger.debug("getIPAddressFromHostname() - start, host: {}", hostName);
    try {
      if (isVCSAShuttingDown(serviceInstance)) {
        return null;
      }

      if (serviceInstance != null) {
        ManagedEntity managedEntity = serviceInstance.getSearchIndex()
            .findByDnsName(null, hostName, false);

        if (managedEntity != null && managedEntity instanceof HostSystem) {
          HostSystem hostSystem = (HostSystem) managedEntity;
          ipAddress = getESXiHostIPAddress(hostSystem);
        }
      }
    } catch (RemoteException e) {
      logger.error("getIPAddressFromHostname() - RemoteException: {}", e.getLocalizedMessage());
    }
    logger.debug("getIPAddressFromHostname() - end");
    return ipAddress;
  }

  /**
   * Only strings that IPUtils accepts as IP addresses are compared, so a hostname argument gives
   * false without any connection attempt.
   */
  public static boolean isESXiHostIPAddress(String IP, HostSystem hostSystem) {

    logger.debug("isESXiHostIPAddress() - start, IP: {}", IP);
    if (IPUtils.isValidIPAddress(IP)) {
      return IP
          .equalsIgnoreCase(getESXiHostIPAddress(hostSystem));
    }
    return false;
  }

  /**
   * First resolves the host's inventory name to an IP and tries a direct ESXi connection to it. If
   * that fails, each NIC address from getESXiHostIPAddressess is tried in list order and the first
   * that connects is returned; for example, if the first NIC address fails and the second
   * connects, the second is the result. When nothing connects the result is an empty string, not
   * null.
   */
  public static String getESXiHostIPAddress(HostSystem hostSystem) {

    String esxIPAddress = "";
    logger.debug("getESXiHostIPAddress() - start");
    String hostNameIP = VirtualizationUtils.getIPFromHostName(hostSystem.getName());
    ServiceInstance ESXiConn = VMWareConnection.getInstance().
        getESXiHostInstance(hostNameIP);
    
    if (ESXiConn == null) {
      logger.debug("getESXiHostIPAddress() - unable to connect to IP Address: {}, associated with HostSystem.name: {}, checking all NICs associated with host", 
          hostNameIP, hostSystem.getName());
      List<String> ipList = getESXiHostIPAddressess(hostSystem);
      for (String hostIP : ipList) {
        logger.debug("getESXiHostIPAddress() - attempting to connect to: {}", hostIP);
        ServiceInstance ESXiServiceInstance = VMWareConnection.getInstance().
            getESXiHostInstance(hostIP);
        if (ESXiServiceInstance != null) {
          esxIPAddress = hostIP;
          break;
        }
      }
    }
    else {
      logger.debug("getESXiHostIPAddress() - connected to IP Address: {}, associated with HostSystem.name: {}", 
          hostNameIP, hostSystem.getName());
      esxIPAddress = hostNameIP;
    }
    logger.debug("getESXiHostIPAddress() - end, result: {}", esxIPAddress);
    return esxIPAddress;
  }
  
  /**
   * Lists the host's VMkernel NIC addresses: for each NIC that has an IP spec, its IPv4 address
   * first, then any of its IPv6 addresses, in NIC order. Any error is logged and the addresses
   * gathered so far are returned.
   */
  public static List<String> getESXiHostIPAddressess(HostSystem hostSystem) {
    
    List<String> ipList = new ArrayList<String>();
    
    logger.debug("getESXiHostIPAddressess() - start");

    try
    {
      if( (hostSystem != null) &&
          (hostSystem.getHostNetworkSystem() != null) &&
          (hostSystem.getHostNetworkSystem().getNetworkConfig() != null) &&
          (hostSystem.getHostNetworkSystem().getNetworkConfig().getVnic() != null))
      { 
        HostVirtualNicConfig[] hvcs = hostSystem.getHostNetworkSystem().getNetworkConfig().getVnic();
        if (hvcs != null) {
          logger.debug("getESXiHostIPAddressess() - hvcs not null"); 
          for (int idx=0; idx < hvcs.length; idx++)
          {
            if (hvcs[idx] != null && hvcs[idx].getSpec() != null && hvcs[idx].getSpec().getIp() != null) {
              ipList.add(hvcs[idx].getSpec().getIp().getIpAddress());
              logger.debug("getESXiHostIPAddressess() - added IP address: {}", hvcs[idx].getSpec().getIp().getIpAddress());
              if (hvcs[idx].getSpec().getIp().getIpV6Config() != null) {
                HostIpConfigIpV6Address[] ipv6Addr = 
                    hvcs[idx].getSpec().getIp().getIpV6Config().getIpV6Address();

                if (ipv6Addr != null && ipv6Addr.length > 0) {
                  for (HostIpConfigIpV6Address addr : ipv6Addr) {
                    ipList.add(addr.getIpAddress());
                    logger.debug("getESXiHostIPAddressess() - added IPV6 address: {}", addr.getIpAddress());
                  }
                }
              }
            }
          }
          if(hvcs.length > 1) {
            logger.debug("getESXiHostIPAddressess() - multiple NICs: {} detected in host: {}", ipList, hostSystem.getName());
          }
        }
      }
    } catch (Exception e) {
      logger.error("getESXiHostIPAddressess() - Exception: {}", e.getLocalizedMessage());
      }
    
    logger.debug("getESXiHostIPAddressess() - end, result: {}", ipList);
    return ipList;
  }
  
  /**
   * Uses only the vCenter instance; with no vCenter connection the result is false. The loop stops
   * at the first host found in a cluster.
   */
  public static boolean isAnyHostPartOfCluster(Collection<String> hosts) {
    logger.debug("isAnyHostPartOfCluster() - start");
    boolean result = false;
    ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    if (serviceInstance != null) {
      for (String host : hosts) {
        if (isHostPartOfCluster(serviceInstance, host))
        {
          result = true;
          break;
        }
      }
    }
    logger.debug("isAnyHostPartOfCluster() - end, result: {}", result);
    return result;
  }
  
  public static boolean isHostPartOfCluster(ServiceInstance serviceInstance, String hostName) {
    logger.debug("isHostPartOfCluster() - start, host: {}", hostName);
    boolean result = false;
    if (serviceInstance != null) {
      HostSystem hostSystem = getHostUsingIPOrDNSName(serviceInstance, hostName);
      result = isHostPartOfCluster(hostSystem);
    }
    
    logger.debug("isHostPartOfCluster() - end, result: {}", result);
    return result;
  }
  
  /**
   * Walks up past any Folder parents; the host counts as clustered only when the first non-folder
   * ancestor is a ClusterComputeResource. A standalone host's first such ancestor is a plain
   * compute resource, so it gives false, and so does a null host.
   */
  public static boolean isHostPartOfCluster(HostSystem hostSystem) {
    
    logger.debug("isHostPartOfCluster() - start");
    boolean result = false;
    if (hostSystem != null)
    {
      ManagedEntity parent = hostSystem.getParent();
      while (parent instanceof Folder) {
        parent = parent.getParent();
      }
      if (parent instanceof ClusterComputeResource) {
        result = true;
      }
    }
    logger.debug("isHostPartOfCluster() - end, result: {}", result);
    return result;
  }

  /**
   * Uses the same parent walk as isHostPartOfCluster and returns the cluster found there, or null
   * for a standalone or null host.
   */
  public static ClusterComputeResource getClusterForHost(HostSystem hostSystem) {
    logger.debug("getClusterForHost() - start");
    if (hostSystem != null)
    {
      ManagedEntity parent = hostSystem.getParent();
      while (parent instanceof Folder) {
        parent = parent.getParent();
      }
      if (parent instanceof ClusterComputeResource) {
        return (ClusterComputeResource)parent;
      }
    }
    logger.debug("getClusterForHost() - end");
    return null;
  }
  
  /**
   * Stops at the first host whose cluster holds a vApp; with no vCenter instance the result is
   * false.
   */
  public static boolean isAnyVAppDetectedInCluster(Collection<String> hosts) {
    boolean result = false;
    logger.debug("isAnyVAppDetectedInCluster() - start");
    ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    if (serviceInstance != null) {
      for (String host : hosts) {
        if (isVAppDetectedInCluster(serviceInstance, host))
        {
          result = true;
          break;
        }
      }
    }
    logger.debug("isAnyVAppDetectedInCluster() - end, result: {}", result);
    return result;
  }
  
  public static boolean isVAppDetectedInCluster(ServiceInstance serviceInstance, String hostName) {

    boolean vAppDetected = false;

    logger.debug("isVAppDetectedInCluster() - start, host: {}", hostName);
    try {

      HostSystem hostSystem = getHostUsingIPOrDNSName(serviceInstance, hostName);
      if (hostSystem != null) {

        // Only the host's direct parent is checked, without the folder walk of
        // isHostPartOfCluster, so a host whose parent is a folder is treated as not being in a
        // cluster here.
        ManagedEntity managedEntity = hostSystem.getParent();    
        if (managedEntity instanceof ClusterComputeResource) {

          ClusterComputeResource clusterComputeResource = 
              (ClusterComputeResource) managedEntity;

          ManagedEntity[] vApps = 
              new InventoryNavigator(clusterComputeResource).
              searchManagedEntities(VirtualizationUtils.VirtualAppEntity);


          for (ManagedEntity vAppEntity : vApps) {
            if (vAppEntity instanceof VirtualApp) {
              vAppDetected = true;
              break;
            }
          }
        }
      }
    } catch (InvalidProperty | RuntimeFault e) {
      logger.error("isVAppDetectedInCluster() - InvalidProperty | RuntimeFault: " + e);
    } catch (RemoteException e) {
      logger.error("isVAppDetectedInCluster() - RemoteException: " + e);
    }
    logger.debug("isAnyVAppDetectedInCluster() - end, result: {}", vAppDetected);
    return vAppDetected;
  }
  
  /**
   * Returns the names of every host in the cluster of the host running this software, with the
   * other hosts first in search order and that host appended last; for example, with hosts A, B
   * and C and this software on B, the list is A, C, B. The list is empty without a vCenter
   * instance or when that host is not in a cluster.
   */
  public static List<String> getPCNSClusterHosts() 
  {
    logger.debug("getPCNSClusterHosts() - start");
    List<String> hosts = new ArrayList<String>();
    ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    if (serviceInstance != null) {
      HostSystem PCNSHost = getHostSystemOnWhichPCNSInstalled(serviceInstance);
      if (PCNSHost != null) 
      {
        ManagedEntity parent = PCNSHost.getParent();
        while (parent instanceof Folder) {
          parent = parent.getParent();
        }
        if (parent instanceof ClusterComputeResource) {
          try
          {
            ManagedEntity[] hostSystemEntities = 
                new InventoryNavigator(parent).searchManagedEntities(VirtualizationUtils.HostsystemEntity);
            for (ManagedEntity hostSystemEntity :  hostSystemEntities)
            {
              if (hostSystemEntity instanceof HostSystem && !hostSystemEntity.getName().equals(PCNSHost.getName()))
              {
                hosts.add(hostSystemEntity.getName());
              }
            }
            // Added after the loop, which skipped it by name, so it appears exactly once and
            // always last.
            hosts.add(PCNSHost.getName());
          } catch (RemoteException e) {
            logger.error("getPCNSClusterHosts() - RemoteException: " + e);
          } catch (Exception e) {
            logger.error("getPCNSClusterHosts() - Exception: " + e);
          }
        }
      }
    }
    logger.debug("getPCNSClusterHosts() - end");
    return hosts;
  }
  
  /**
   * Maps HostDetails/ConfigurationMode to a number: 2 for "Managed", 1 for "Unmanaged", both
   * case-insensitive, and 0 when the key is missing, holds any other value, or cannot be read.
   */
  public static Integer getESXiConfigMode()
  {
    logger.debug("getESXiConfigMode() - start");
    Integer ESXiConfigMode = 0;
    try {
      String input = null;
      ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
      if (config.containsKey("HostDetails","ConfigurationMode"))
      {
        input = config.getString("HostDetails", "ConfigurationMode");
        if (input.equalsIgnoreCase("Managed"))
        {
          ESXiConfigMode = 2;
        }
        else if (input.equalsIgnoreCase("Unmanaged"))
        {
          ESXiConfigMode = 1;
        }
      }
    } catch (ConversionException e) {
      logger.error("getESXiConfigMode() - ConversionException: "+ e);
    } catch (Exception e) {
      logger.error("getESXiConfigMode() - Exception: "+ e);
    }
    logger.debug("getESXiConfigMode() - end, result: {}", ESXiConfigMode);
    return ESXiConfigMode;
  }
  
  /**
   * Reverse of getESXiConfigMode: 1 gives "Unmanaged", 2 gives "Managed", and any other value,
   * including 0, gives an empty string.
   */
  public static String getESXIConfigMode(Integer ESXiConfigMode)
  {
    logger.debug("getESXiConfigMode() - start");
    String mode = "";
    if (ESXiConfigMode.equals(1))
    {
      mode = "Unmanaged";
    }
    else if (ESXiConfigMode.equals(2))
    {
      mode = "Managed";
    }
    logger.debug("getESXiConfigMode() - end, result: {}", mode);
    return mode;
  }
  
  public static boolean isWebClientPluginSupported()
  {
   return isWebClientPluginSupported(VMWareConnection.getInstance().getVCenterServerInstance());
  }
  
  /**
   * Compares the server's apiVersion with MIN_VCENTER_VERSION_WEB_PLUGIN using the sign returned
   * by Utils.compareVersionNumbers. A higher version is supported, a lower one is not, and an
   * equal version is supported only if its build is at least MIN_VCENTER_BUILD_WEB_PLUGIN; for
   * example, apiVersion "6.0" passes at once, while "5.5" depends on the build. A null instance or
   * null AboutInfo gives false.
   */
  public static boolean isWebClientPluginSupported(ServiceInstance serviceInstance)
  {
    logger.debug("isWebClientPluginSupported() - start");
    boolean result = false;
    if (serviceInstance != null)
    {
      AboutInfo aboutInfo = serviceInstance.getAboutInfo();
      if (aboutInfo != null)
      {
        logger.debug("isWebClientPluginSupported() - AboutInfo apiVersion: {}, build: {}, version: {}", 
            aboutInfo.apiVersion, aboutInfo.build, aboutInfo.version);
        int compareResult = Utils.compareVersionNumbers(aboutInfo.apiVersion, MIN_VCENTER_VERSION_WEB_PLUGIN);
        if (compareResult == 0) 
        {
           result = (Utils.compareVersionNumbers(aboutInfo.build, MIN_VCENTER_BUILD_WEB_PLUGIN)) >= 0;
        }
        else result = compareResult > 0;
        
      }
    }
    logger.debug("isWebClientPluginSupported() - end, result: {}", result);
    return result;
  }
  
  public static boolean isLegacyPluginSupported()
  {
   return isLegacyPluginSupported(VMWareConnection.getInstance().getVCenterServerInstance());
  }
  
  /**
   * Any reachable server with AboutInfo counts as supporting the legacy plugin; no version or
   * build is checked.
   */
  public static boolean isLegacyPluginSupported(ServiceInstance serviceInstance)
  {
    logger.debug("isWebClientPluginSupported() - start");
    boolean result = false;
    if (serviceInstance != null)
    {
      AboutInfo aboutInfo = serviceInstance.getAboutInfo();
      if (aboutInfo != null)
      {
        logger.debug("isWebClientPluginSupported() - AboutInfo apiVersion: {}, build: {}, version: {}", 
            aboutInfo.apiVersion, aboutInfo.build, aboutInfo.version);
        result = true;
      }
    }
    logger.debug("isWebClientPluginSupported() - end, result: {}", result);
    return result;
  }
  
  
  /**
   * Returns null only when there is no vCenter instance; once a search has started, errors are
   * logged and the hosts collected so far are returned. getHostsRemoved depends on this null to
   * tell a missing connection apart from an empty inventory.
   */
  public static List<Host> getHosts() {

    logger.debug("getHosts() - start");
    List<Host> hosts = new ArrayList<Host>();
    try {
      ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();

      if (serviceInstance == null)
        return null;

      Folder rootFolder = serviceInstance.getRootFolder();

      ManagedEntity[] managedEntities = 
          new InventoryNavigator(rootFolder).searchManagedEntities(VirtualizationUtils.DataCenterEntity);

      for (ManagedEntity managedEntity : managedEntities) 
      {
        if (managedEntity instanceof Datacenter) 
        {
          Datacenter datacenter = (Datacenter) managedEntity;
          hosts.addAll(getHostsWithinDatacenter(datacenter));
        }
      }
    } catch (RemoteException e) {
      logger.error("getHosts() - RemoteException: " + e);
    } catch (Exception e) {
      logger.error("getHosts() - Exception:  "+ e);
    }
    logger.debug("getHosts() - end");
    return hosts;
  }

  
  /**
   * Builds one Host record for each HostSystem below the datacenter, holding its name, the
   * datacenter name and the name of the cluster that contains it. Clusters are searched only under
   * the host folder, and a host in no cluster gets a null cluster name. getPrioritizationVMs uses
   * that null to detect standalone hosts.
   */
  public static List<Host> getHostsWithinDatacenter(Datacenter datacenter) 
  {

    List<Host> hostList = new ArrayList<Host>();

    logger.debug("getHostsWithinDatacenter() - start");

    try 
    {
      ManagedEntity[] clusters = new InventoryNavigator(datacenter.getHostFolder())
          .searchManagedEntities(VirtualizationUtils.ClusterEntity);

      ManagedEntity[] hosts = new InventoryNavigator(datacenter)
          .searchManagedEntities(VirtualizationUtils.HostsystemEntity);

      for (ManagedEntity host : hosts) 
      {
        if (host instanceof HostSystem) 
        {
          hostList.add(new Host(host.getName(), datacenter.getName(), 
              findClusterName(clusters, host.getName()), false));
        }
      }
    } catch (RemoteException e) {
      logger.error("getHostsWithinDatacenter() - RemoteException: "+ e);
    } catch (Exception e) {
      logger.error("getHostsWithinDatacenter() - Exception: "+ e);
    }
    logger.debug("getHostsWithinDatacenter() - end");
    return hostList;
  }

  /**
   * Scans the hosts of every cluster, so the cost grows with clusters times hosts. Names are
   * compared case-insensitively and the first matching cluster's name is returned, or null when
   * the host is in no cluster.
   */
  private static String findClusterName(ManagedEntity[] clusters, String hostName) 
  {
    logger.debug("findClusterName() - start");
    for (ManagedEntity clusterEntity : clusters) 
    {
      if (clusterEntity instanceof ClusterComputeResource) 
      {
        ClusterComputeResource cluster = (ClusterComputeResource) clusterEntity;
        HostSystem[] hosts = cluster.getHosts();
        for (HostSystem host : hosts) 
        {
          if (host.getName().equalsIgnoreCase(hostName)) 
          {
            logger.debug("findClusterName() - found cluster: {}", cluster.getName());
            return cluster.getName();
          }
        }
      }
    }
    logger.debug("findClusterName() - end");
    return null;
  }
  
  /**
   * Resolves a host by IP, then by DNS name, and on a direct ESXi connection falls back to that
   * connection's host. The lookup steps run in that order, each only if the previous one found
   * nothing. Returns null while the VCSA is shutting down, for a null instance, when the found
   * entity is not a HostSystem, or on any exception.
   */
  public static HostSystem getHostUsingIPOrDNSName(ServiceInstance serviceInstance, String HostIP) {

    HostSystem hostSystem = null;

    logger.debug("getHostUsingIPOrDNSName() - start");
    try {

      if (isVCSAShuttingDown(serviceInstance)) {
        return null;
      }
      
      if (serviceInstance == null)
      {
        logger.debug("getHostUsingIPOrDNSName() - serviceInstance is null");
        return null;
      }
      
      logger.debug("getHostUsingIPOrDNSName() - host IP: {}", HostIP);
      // The final false in these searches restricts them to host systems, so a VM that shares the
      // address is not returned.
      ManagedEntity managedEntity = serviceInstance.getSearchIndex().findByIp(null, HostIP, false);

      if (managedEntity != null) {
        logger.debug("getHostUsingIPOrDNSName() - managedEntity with IP: {}", managedEntity.getName());
      }
      
      if (managedEntity == null)
      {
        // More than one colon marks an IPv6 literal, which the search index may not match. On a
        // direct host connection such input is answered with the connected host right away, before
        // the DNS search; a name or an IPv4 address has no colons and skips this step.
        if ((StringUtils.countMatches(HostIP, ":") > 1))
        {
          String ESXiAPIType = serviceInstance.getAboutInfo().getApiType();
          if ("HostAgent".equalsIgnoreCase(ESXiAPIType))
          {
            managedEntity = getHostSystemFromESXiConnection(serviceInstance);
            if (managedEntity != null)
            {
              logger.debug("getHostUsingIPOrDNSName() - managedEntity with ESXi connection (for IPv6 host): {}", managedEntity.getName());
            }
          }
        }
      }

      if (managedEntity == null) {
        managedEntity = serviceInstance.getSearchIndex().findByDnsName(null, HostIP, false);

        if (managedEntity != null) {
          logger.debug("getHostUsingIPOrDNSName() - managedEntity with DNS Name: {}", managedEntity.getName());
        }
      }
      
      // Last resort: on a direct ESXi connection (apiType "HostAgent") the connection itself names
      // the host, so its first HostSystem is returned whatever string was passed in; on a vCenter
      // connection the result stays null.
      if (managedEntity == null)
      {
        String ESXiAPIType = serviceInstance.getAboutInfo().getApiType();
        if ("HostAgent".equalsIgnoreCase(ESXiAPIType))
        {
          managedEntity = getHostSystemFromESXiConnection(serviceInstance);
          if (managedEntity != null)
          {
            logger.debug("getHostUsingIPOrDNSName() - managedEntity with ESXi connection: {}", managedEntity.getName());
          }
        }
      }

      if (managedEntity != null && managedEntity instanceof HostSystem) {
        hostSystem = (HostSystem) managedEntity;
      }

      if (hostSystem != null) {
        logger.debug("getHostUsingIPOrDNSName() - hostSystem received: {}", hostSystem.getName());
      }
    } catch (Exception e) {
      logger.error("getHostUsingIPOrDNSName() - Exception: "+ e);
    }
    logger.debug("getHostUsingIPOrDNSName() - end");
    return hostSystem;
  }
  
  /**
   * Searches the whole inventory of the given connection and returns the first HostSystem found.
   * It is meant for direct ESXi connections, whose inventory holds a single host, and returns null
   * when the search fails or finds nothing.
   */
  private static ManagedEntity getHostSystemFromESXiConnection(ServiceInstance serviceInstance)
  {
    ManagedEntity managedEntity = null;
    ManagedEntity[] hostSystemEntity = null;

    logger.debug("getHostSystemFromESXiConnection() - start");
    try {
      hostSystemEntity = new InventoryNavigator(serviceInstance.getRootFolder())
          .searchManagedEntities(VirtualizationUtils.HostsystemEntity);
  
      if (hostSystemEntity != null && hostSystemEntity.length > 0) {
        logger.debug("getHostSystemFromESXiConnection() - found: {} hostSystem entites",Integer.toString(hostSystemEntity.length));
        for (ManagedEntity hSystem : hostSystemEntity) {
          if (hSystem instanceof HostSystem) 
          {
            if (hSystem != null)
            {
              logger.debug("getHostSystemFromESXiConnection() - found host: {}", hSystem.getName());
              managedEntity = hSystem;
              break;
            }
          }
        }
      }
    } catch (RemoteException e) {
      logger.error("getHostSystemFromESXiConnection() - RemoteException: ", e);
    }
    
    logger.debug("getHostSystemFromESXiConnection() - end");
    return managedEntity;
  }

  /**
   * Tells whether the VM to be shut down is the vCenter VM by comparing guest-reported addresses
   * and hostnames. When the vCenter VM itself is not found, the configured server address is used
   * instead, and the hostname stays null, so only the address is compared. Any error gives false.
   */
  public static boolean isVCenterServerInstalledOnVM(VirtualMachine virtualMachineToBeShutdown, ServiceInstance serviceInstance) {

    boolean isVCServerInstalledOnVM = false;
    String vCenterServerIP = null;
    String vCenterServerHostName = null;
    String VirtualMachineIP = null;
    String VirtualMachineHostName = null;
    VirtualMachine vcsaVM = null;


    logger.debug("isVCenterServerInstalledOnVM() - start");

    try {

      vcsaVM = getVCenterServerVM(serviceInstance);

      if (vcsaVM != null) 
      {
        vCenterServerIP = vcsaVM.getGuest().getIpAddress();
        vCenterServerHostName = vcsaVM.getGuest().getHostName();
      }
      else
      {
        vCenterServerIP = VirtualizationUtils.getServerIP();
      }
      VirtualMachineIP = virtualMachineToBeShutdown.getGuest().getIpAddress();
      VirtualMachineHostName = virtualMachineToBeShutdown.getGuest().getHostName();

      // Since && binds tighter than ||, the test reads (both IPs set and equal) or (both hostnames
      // set and equal); for example, equal hostnames match even when one guest reports no IP.
      if ((vCenterServerIP != null && VirtualMachineIP != null) && 
          (vCenterServerIP.equalsIgnoreCase(VirtualMachineIP)) || 
          (vCenterServerHostName != null && VirtualMachineHostName != null) &&
          (vCenterServerHostName.equalsIgnoreCase(VirtualMachineHostName))) {
        isVCServerInstalledOnVM = true;
      }
    } catch (Exception e) {
      logger.error("isVCenterServerInstalledOnVM() - Exception: "+ e);
    }
    logger.debug("isVCenterServerInstalledOnVM() - end, result: {}" , isVCServerInstalledOnVM);
    return isVCServerInstalledOnVM;
  }

  /**
   * Maintenance mode is considered needed when the host has no VMs or when every VM is powered
   * off. The first VM in any other power state, for example suspended or powered on, ends the loop
   * with false. A null host gives false.
   */
  public static boolean isMaintenanceModeRequired(HostSystem hostSystemValue) {
    boolean isMaintenanceModeRequired = false;
    logger.debug("isMaintenanceModeRequired() - start");
    if (hostSystemValue != null) {
      try {
        VirtualMachine[] VMList = hostSystemValue.getVms();
        
        if (VMList == null) {
          return true;
        } else if (VMList.length == 0) {
          isMaintenanceModeRequired = true;
          return true;
        } else {
          for (VirtualMachine virtualMachine : VMList) {
            if (virtualMachine.getRuntime().getPowerState().toString()
                .equalsIgnoreCase(VirtualMachinePowerState.poweredOff.toString())) {
              isMaintenanceModeRequired = true;
            } else {
              logger.debug("isMaintenanceModeRequired() - not required as VM: {} is still powered on", virtualMachine.getName());
              isMaintenanceModeRequired = false;
              break;
            }
          }
        }
      } catch (RemoteException e) {
        logger.error("isMaintenanceModeRequired() - RemoteException: "+ e);
      } catch (Exception e) {
        logger.error("isMaintenanceModeRequired() - Exception: "+ e);
      } 
    }
    logger.debug("isMaintenanceModeRequired() - end, result: {}", isMaintenanceModeRequired);
    return isMaintenanceModeRequired;
  }
  
  /**
   * Resolves each host through vCenter and raises a "normal" event under the host's inventory name
   * rather than the string given. Without a vCenter instance every lookup returns null and no
   * event is raised.
   */
  public static void triggerNormalVCenterAlarmEvent(LinkedHashSet<String> hostSystems) {
    
    logger.debug("triggerNormalVCenterAlarmEvent() - start");
  
    if ((hostSystems != null) && (!hostSystems.isEmpty())) {

      ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
      
      for (String criticalHost : hostSystems)
      {
        HostSystem hostSystem = getHostUsingIPOrDNSName(serviceInstance, criticalHost);
        if (hostSystem != null) 
        {
          CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostSystem.getName(), "normal");
        }
      }
    }
    logger.debug("triggerNormalVCenterAlarmEvent() - end");
  }
  
  /**
   * Chains getVirtualMachineUsingUUID and getHostOfVirtualMachine; a null UUID, an unknown VM or
   * any exception gives null.
   */
  public static HostSystem getHostSystemUsingVMUUID(ServiceInstance serviceInstance, String VMUUID)
  {
    HostSystem hostSystemWithvCenterServer = null;
    VirtualMachine virtualMachine = null;

    logger.debug("getHostSystemUsingVMUUID() - start");
    try {
      if (VMUUID != null) 
      {
        virtualMachine = getVirtualMachineUsingUUID(serviceInstance, VMUUID);
        if (virtualMachine != null)
        {
          hostSystemWithvCenterServer = getHostOfVirtualMachine(virtualMachine, serviceInstance);
        }
      }
    } catch (Exception e) {
      logger.error("getHostSystemUsingVMUUID() - Exception: ", e);
    }
    logger.debug("getHostSystemUsingVMUUID() - end");
    return hostSystemWithvCenterServer;
  }
  
  /**
   * Uses the three-argument findByUuid form with vmSearch set to true, so only virtual machines
   * are matched. The result is null while the VCSA is shutting down, for a null UUID, or when the
   * match is not a VirtualMachine.
   */
  public static VirtualMachine getVirtualMachineUsingUUID(ServiceInstance serviceInstance, String VMUUID) {

    VirtualMachine virtualMachine = null;

    logger.debug("getVirtualMachineUsingUUID() - start");
    try 
    {

      if (isVCSAShuttingDown(serviceInstance)) 
      {
        return null;
      }

      if (VMUUID != null) 
      {
        ManagedEntity managedEntity = serviceInstance.getSearchIndex().
            findByUuid(null, VMUUID, true);

        if (managedEntity instanceof VirtualMachine) 
        {
          virtualMachine = (VirtualMachine) managedEntity;
        }
      }
    } catch (Exception e) {
      logger.error("getVirtualMachineUsingUUID() - Exception: ", e);
    }
    logger.debug("getVirtualMachineUsingUUID() - end");
    return virtualMachine;
  }

  /**
   * Looks through the task manager's recent tasks for one on a HostSystem with the same name as
   * criticalHost, case-insensitive, whose task name is shutdownHost_Task, compared without regard
   * to case, and whose state is success. Reading the task manager and its recent tasks happens
   * before the try, so a failure there reaches the caller instead of returning false.
   */
  public static boolean isHostShutdownTriggered(
      ServiceInstance serviceInstance, HostSystem criticalHost) {

    boolean isHostShutdownTriggered = false;
    
    logger.debug("isHostShutdownTriggered() - start");
    TaskManager taskManager = serviceInstance.getTaskManager();
    Task[] tasks = taskManager.getRecentTasks();

    try {
      for (Task task : tasks) {
        if (task.getAssociatedManagedEntity() != null &&
            task.getAssociatedManagedEntity() instanceof HostSystem) {
          if (task.getAssociatedManagedEntity().getName() != null &&
              task.getAssociatedManagedEntity().getName().equalsIgnoreCase(criticalHost.getName())) {
            TaskInfo taskInfo = task.getTaskInfo();
            if (taskInfo != null && taskInfo.getName() != null &&
                taskInfo.getName().equalsIgnoreCase("shutdownHost_Task") &&
                taskInfo.getState() != null &&
                taskInfo.getState().toString().
                equalsIgnoreCase(TaskInfoState.success.toString())) {
              isHostShutdownTriggered = true;
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error("isHostShutdownTriggered() - Exception: "+ e);
    }
    logger.debug("isHostShutdownTriggered() - end, result: {}", isHostShutdownTriggered);
    return isHostShutdownTriggered;
  }
  
  /**
   * Raises an "alert" vCenter event for the host and then starts a forced host shutdown task; the
   * event is sent even if the task cannot be started. The result is true only when waitForApiTask
   * sees the task succeed within the configured timeout; a timeout returns false, and nothing here
   * cancels the vSphere task.
   */
  public static boolean executeHostShutdown(HostSystem criticalHost, String host)
  {
    boolean bHostShutdown = false;
    logger.debug("executeHostShutdown() - start, host: {}", host);
    CreateVCenterAlarm.getInstance().createUPSCriticalEvent(criticalHost.getName(), "alert");
    try
    {
      bHostShutdown = waitForApiTask(criticalHost.shutdownHost_Task(true));
    } catch (RemoteException ex) {
      logger.error("executeHostShutdown() - InterruptedException: {}, host: {}", ex.getLocalizedMessage(), host);
    } catch (Exception ex) {
      logger.error("executeHostShutdown() - Exception: {}, host: {}", ex.getLocalizedMessage(), host);
    } 
    logger.debug("executeHostShutdown() - end, result: {}", bHostShutdown);
    return bHostShutdown;
  }
  
  /**
   * Runs ApiTaskCallable on a one-thread executor to bound how long the caller waits for a vSphere
   * task. shutdown() stops new work, and awaitTermination waits up to getApiTaskWaitTimeout()
   * seconds; if the task is not done by then, shutdownNow interrupts the local worker and the
   * result is false. A null or false callable result, an ExecutionException or an interrupt also
   * give false.
   */
  private static boolean waitForApiTask(Task task)
  {
    boolean taskSucceeded = false;
    logger.debug("waitForApiTask() - start");
    try {
      ExecutorService executor = Executors.newSingleThreadExecutor();
      Future<Boolean> future = executor.submit(new ApiTaskCallable(task));
      executor.shutdown();
      if (!executor.awaitTermination(VirtualizationUtils.getApiTaskWaitTimeout(), TimeUnit.SECONDS))
      {
        logger.error("waitForApiTask() - task timed out");
        executor.shutdownNow();
      }
      else
      {
        logger.debug("waitForApiTask() - task completed");
        try
        {
          Boolean result = future.get();
          if (result != null && result.booleanValue())
          {
            taskSucceeded = true;
          }
        } catch (ExecutionException ex)
        {
          logger.error("waitForApiTask() - ExecutionException: {}", ex.getLocalizedMessage());
        }
      }
    } catch (InterruptedException ex) 
    {
      logger.error("waitForApiTask() - InterruptedException: {}", ex.getLocalizedMessage());
    } catch (Exception ex)
    {
      logger.error("waitForApiTask() - Exception: {}", ex.getLocalizedMessage());
    }
    
    return taskSucceeded;
  }
  
  /**
   * Fills a VMWareDetails from the HostDetails and HostConfigSettings sections, only when the ESXi
   * platform is selected. Otherwise the object keeps its defaults. Credentials are not read here;
   * the vCenter and ESXi loaders below add them.
   */
  public static VMWareDetails loadServerDetails() {

    VMWareDetails details = new VMWareDetails();

    logger.debug("loadServerDetails() - start");

    if (VirtualizationUtils.isESXi()) 
    {

      String theValue = "";
      ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();

      try {
        if (config.containsKey("HostDetails", "Server_Protocol")) {
          theValue = config.getString("HostDetails", "Server_Protocol");
          details.setProtocol(theValue);
        } else {
          // A missing protocol defaults to https, and a missing port is then derived from the
          // protocol: https gives "443" and anything else "80". For example, Server_Protocol
          // "http" with no Server_PORT key yields port "80".
          details.setProtocol("https");
        }

        theValue = "";
        if (config.containsKey("HostDetails", "Server_PORT")) {
          theValue = config.getString("HostDetails", "Server_PORT");
          details.setPort(theValue);
        } else {
          theValue = ("https"
              .equalsIgnoreCase(details.getProtocol())) ? "443"
              : "80";

          details.setPort(theValue);
        }

        theValue = "";
        if (config.containsKey("HostDetails", "Server")) {
          theValue = config.getString("HostDetails", "Server");
          details.setServerIp(theValue);
        }
        
        if (config.containsKey("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE)) {
          String pluginType = config.getString("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE);
          // The plugin flags change only for a recognised plugin type; any other value, or no key,
          // leaves the defaults of VMWareDetails.
          if ((pluginType != null) && (pluginType.equalsIgnoreCase(ConfigurationKeys.WEB_CLIENT_PLUGIN))) {
            details.setVCenterWebPlugin(true);
            details.setVCenterPlugin(false);
          } else if ((pluginType != null) && (pluginType.equalsIgnoreCase(ConfigurationKeys.LEGACY_PLUGIN))) {
            details.setVCenterWebPlugin(false);
            details.setVCenterPlugin(true);
          }
        }
        if (config.containsKey("HostDetails", "is_VCSA")) 
        {
          boolean isVCSA = config.getBoolean("HostDetails", "is_VCSA");
          details.setVCenterInstalledOnaVM(isVCSA);
        }
        if (config.containsKey("HostDetails", "nutanix_support")) 
        {
          boolean nutanixSupport = config.getBoolean("HostDetails", "nutanix_support");
          details.setNutanixSupport(nutanixSupport);
        }
      } catch (ConversionException e) {
        // A value that cannot be converted stops the reads here, so keys after the failing one
        // keep their defaults.
        logger.error("loadServerDetails() - ConversionException", e);
      }
    }

    logger.debug("loadServerDetails() - end");
    return details;
  }

  /**
   * Writes the server address, protocol and port to HostDetails, and hands the username and
   * password to VMWareConnection instead of the configuration. For vCenter it also stores the two
   * boolean flags; for a direct ESXi host it removes is_VCSA. A null details object changes
   * nothing.
   */
  public static void saveVMWareDetails(VMWareDetails details, boolean isVCenter) {
    ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
    String theSection = "HostDetails";

    logger.debug("saveVMWareDetails() - start");

    if (details != null) {
      config.setProperty(theSection, "Server", details.getServerIp());
      config.setProperty(theSection, "Server_Protocol", details.getProtocol());
      config.setProperty(theSection, "Server_PORT", details.getPort());

      if (isVCenter) {
        VMWareConnection.getInstance().setVCenterAuthDetails(details.getServerIp(),
            details.getUsername(), details.getPassword());
        config.setProperty(theSection, "is_VCSA", details.isVCenterInstalledOnaVM())  ;
        config.setProperty(theSection, "nutanix_support", details.isNutanixSupport())  ;
      } else {
        VMWareConnection.getInstance().setESXiHostAuthDetails(details.getUsername(), details.getPassword());
        config.clearProperty(theSection, "is_VCSA");
      }
    }
    logger.debug("saveVMWareDetails() - end");
  }

  /**
   * Adds the stored vCenter credentials from VMWareConnection to the details loaded from
   * configuration.
   */
  public static VMWareDetails loadVCenterServerDetails() {
    logger.debug("loadVCenterServerDetails() - start");
    VMWareDetails details = loadServerDetails();

    if (details != null) {
      details.setUsername(VMWareConnection.getInstance().getVCenterUsername());
      details.setPassword(VMWareConnection.getInstance().getVCenterPassword());
    }
    logger.debug("loadVCenterServerDetails() - end");
    return details;
  }

  /**
   * Same as loadVCenterServerDetails but with the ESXi host credentials.
   */
  public static VMWareDetails loadESXiHostServerDetails() {
    logger.debug("loadESXiHostServerDetails() - start");
    VMWareDetails details = loadServerDetails();

    if (details != null) {
      details.setUsername(VMWareConnection.getInstance().getESXiHostUsername());
      details.setPassword(VMWareConnection.getInstance().getESXiHostPassword());
    }
    logger.debug("loadESXiHostServerDetails() - end");
    return details;
  }

  /**
   * Names a host the way the connection type expects: a vCenter connection gives the inventory
   * name, and a direct ESXi connection gives the address that accepts a direct connection, which
   * can be an empty string. Any other API type, or a null argument, gives null.
   */
  public static String getCriticalHost(ServiceInstance serviceInstance, HostSystem hostSystemValue) {

    String criticalHost = null;

    logger.debug("getCriticalHost() - start");

    if (serviceInstance != null && hostSystemValue != null) {
      
      String ESXiAPIType = serviceInstance.getAboutInfo().getApiType();
      if ("VirtualCenter".equalsIgnoreCase(ESXiAPIType)) {
        criticalHost = hostSystemValue.getName();
      } else if ("HostAgent".equalsIgnoreCase(ESXiAPIType)) 
      {
        criticalHost = getESXiHostIPAddress(hostSystemValue);
      }

    }
    logger.debug("getCriticalHost() - end, result: {}", criticalHost);
    return criticalHost;
  }

  /**
   * Only with a vCenter instance, and only for a hostName that is neither an IP nor locally
   * resolvable, is vCenter asked for the host's address. For example, a short name unknown to
   * local DNS but known to vCenter is swapped for a connectable address. Only a null result falls
   * back to hostName, so an empty string from getIPAddressFromHostname is returned as is.
   */
  public static String getESXIConnStr(ServiceInstance serviceInstance, String hostName) {
    String connStr = null;

    logger.debug("getESXIConnStr() - start");

    if (serviceInstance != null && !IPUtils.isValidIPAddress(hostName) && !VirtualizationUtils.isHostnameResolvable(hostName)) {
        connStr = VMWareUtils.getIPAddressFromHostname(serviceInstance, hostName);
    }

    if (connStr == null) {
      connStr = hostName;
    }

    logger.debug("getESXIConnStr() - end, result: {}", connStr);
    return connStr;
  }

  /**
   * HostDetails/is_VCSA is read only in ESXi managed mode; everywhere else, and when the value
   * cannot be converted, the result is false.
   */
  public static boolean isVCSA() {
    boolean bresult = false;
    logger.debug("isVCSA() - start");

    if ((VirtualizationUtils.isESXi()) && (VirtualizationUtils.isManagedHost())) {
      ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
      try {
        if (config.containsKey("HostDetails", "is_VCSA")) {
          bresult = config.getBoolean("HostDetails", "is_VCSA");
        }
      } catch (ConversionException e) {
        logger.error("isVCSA() - ConversionException - " + e);
      }

      logger.debug("isVCSA() - end, result: {}", bresult);
      return bresult;
    }
    logger.debug("isVCSA() - not ESXi & Managed, returning false");
    return bresult;
  }

  public static void removeISVCSAKey() {
    logger.debug("removeISVCSAKey() - start");
    ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
    if (config.containsKey("HostDetails", "is_VCSA")) {
      config.clearProperty("HostDetails", "is_VCSA");
    }
    logger.debug("removeISVCSAKey() - end");
  }

  /**
   * Returns null, not an empty set, when no custom targets are given. For each target, a direct
   * ESXi connection replaces serviceInstance whenever VMWareConnection reports the current
   * instance invalid, and the replacement stays in use for later targets. Only hosts that are out
   * of maintenance mode and powered on and connected are added.
   */
  public static Set<HostSystem> getCustomTargetHostSystemList(List<String> custom_target_hosts, ServiceInstance serviceInstance) {

    logger.debug("getCustomTargetHostSystemList() - start");
    Set<HostSystem> targetHostSystemList = new HashSet<HostSystem>();

    if (custom_target_hosts != null && custom_target_hosts.size() > 0) {   
      for (String targetHost : custom_target_hosts) {
        if (!VMWareConnection.getInstance().validateServiceInstance())
        {
          serviceInstance = VMWareConnection.getInstance().getESXiHostInstance(targetHost);
        }
        if (serviceInstance != null)
        {
          HostSystem hostSystem = getHostUsingIPOrDNSName(serviceInstance, targetHost);
          if (hostSystem != null) {
            if(!hostSystem.getRuntime().isInMaintenanceMode()) {
              if (checkIfHostIsPoweredOn(hostSystem)) {
                targetHostSystemList.add(hostSystem);
              }
            }
          } else {
            logger.debug("getCustomTargetHostSystemList() - hostSystem is null for host: {}", targetHost);
          }
        }
        else
        { 
          logger.debug("getCustomTargetHostSystemList() - unable to establish connection to host: {}", targetHost);
        }
      } 
    } else {
      targetHostSystemList = null;
    }
    logger.debug("getCustomTargetHostSystemList() - end");
    return targetHostSystemList;

  }

  /**
   * False when HostConfigSettings has no plugin-enable key or its value is not a boolean.
   */
  public static boolean isPluginEnabled() {
    boolean result = false;
    logger.debug("isPluginEnabled() - start");
    ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
    if (config.containsKey("HostConfigSettings", ConfigurationKeys.ENABLE_PLUGIN))
    {
      try {
        result = config.getBoolean("HostConfigSettings", ConfigurationKeys.ENABLE_PLUGIN);
      } catch (ConversionException e) {
        logger.debug(e);
      }
    }
    logger.debug("isPluginEnabled() - end, result: {}", result);
    return result;
  }
  
  /**
   * True only when the plugin is enabled and its type equals WEB_CLIENT_PLUGIN, ignoring case.
   */
  public static boolean isWebClientPluginEnabled()
  {
    boolean result = false;
    logger.debug("isWebClientPluginEnabled() - start");
    ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
    if (isPluginEnabled() && config.containsKey("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE))
    {
      try {
        result = ConfigurationKeys.WEB_CLIENT_PLUGIN.equalsIgnoreCase(config.getString("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE));
      } catch (ConversionException e) {
        logger.debug(e);
      }
    }
    logger.debug("isWebClientPluginEnabled() - end, result: {}", result);
    return result;
  }

  /**
   * Keeps HostConfigSettings/VCSA_shutdown_duration in step with where the VCSA runs. The key is
   * cleared when the list is null, when the VCSA host cannot be found, or when that host is not
   * among the mapped hosts. When it is found, 240 is written only if no value exists yet, so a
   * value the user set is kept.
   */
  public static void saveDefaultVCSAShutdownDuration(List<String> mappedHosts)
  {
    logger.debug("saveDefaultVCSAShutdownDuration() - start");
    ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
    if (mappedHosts == null)
    {
      config.clearProperty("HostConfigSettings", "VCSA_shutdown_duration");
      logger.debug("saveDefaultVCSAShutdownDuration() - mappedHosts is null, clearing VCSA_SHUTDOWN_DURATION");
      return;
    }
    String VCSAHost = getVCSAHost();
    if (VCSAHost == null)
    {
      config.clearProperty("HostConfigSettings", "VCSA_shutdown_duration");
      logger.debug("saveDefaultVCSAShutdownDuration() - VCSAHost is null, clearing VCSA_SHUTDOWN_DURATION");
      return;
    }
    boolean vCSAHostFound = false;
    if (mappedHosts.contains(VCSAHost))
    {
      vCSAHostFound = true;
    }
    else
    {
      // An exact, case-sensitive list match is tried first; VsanUtils then applies its own host
      // matching for entries written in another form.
      vCSAHostFound = VsanUtils.isVsanHostFoundInList(mappedHosts, VCSAHost);
    }
    if (vCSAHostFound)
    {
      logger.debug("saveDefaultVCSAShutdownDuration() - found vCSA host");
      if (!config.containsKey("HostConfigSettings", "VCSA_shutdown_duration"))
      {
        config.setProperty("HostConfigSettings", "VCSA_shutdown_duration", 240);
      }
    }
    else
    {
      config.clearProperty("HostConfigSettings", "VCSA_shutdown_duration");
    }
    logger.debug("saveDefaultVCSAShutdownDuration() - end");
  }

  /**
   * Builds the list of VMs and vApps shown for prioritisation. It returns null without a vCenter
   * instance or on a RemoteException, and an empty list when no hosts are mapped. In every
   * datacenter, a cluster with at least one mapped host adds the VMs of all its hosts and all its
   * vApps, and each mapped standalone host adds its VMs and the vApps below it. The VM running
   * this software, templates and VMs inside vApps are left out.
   */
  public static List<PrioritizedVM> getPrioritizationVMs() { 
    
    logger.debug("getPrioritizationVMs() - start");
    ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    if (serviceInstance == null)
      return null;
    
    ArrayList<PrioritizedVM> vMList = new ArrayList<PrioritizedVM>();
    List<String> mappedHosts = VirtualizationUtils.getMappedHostsList();
    
    if ((mappedHosts == null) || (mappedHosts.isEmpty())) 
      return vMList;

    String PCNSVMName = "";
    VirtualMachine PCNSVM = getVirtualMachineOnWhichPCNSInstalled(serviceInstance);
    if (PCNSVM != null)
    {
      PCNSVMName = PCNSVM.getName();
    }
    String vCenterVMName = "";
    VirtualMachine vCenterVM = getVCenterServerVM(serviceInstance);
    if (vCenterVM != null)
    {
      vCenterVMName = vCenterVM.getName();
    }
    // getWitnessHostIp turns a configured witness hostname into an address, so it can be compared
    // with the guest IPs of VMs below.
    String vsanWitnessHostIp = getWitnessHostIp();
    
    try
    {
      
      Folder rootFolder = serviceInstance.getRootFolder();
      ManagedEntity[] datacenters = new InventoryNavigator(rootFolder)
          .searchManagedEntities(
              VirtualizationUtils.DataCenterEntity);
      for (ManagedEntity datacenter : datacenters)
      {
        if (datacenter instanceof Datacenter)
        {
          logger.debug("getPrioritizationVMs() - finding VMs in datacenter: {}", datacenter.getName());
          
          ManagedEntity[] clusters = new InventoryNavigator(
              ((Datacenter) datacenter).getHostFolder()).searchManagedEntities(
                  VirtualizationUtils.ClusterEntity);
          
          for (ManagedEntity cluster : clusters)
          {
            if (cluster instanceof ClusterComputeResource)
            {
              boolean protectedHostInCluster = false;
              HostSystem[] hosts = ((ClusterComputeResource) cluster).getHosts();
              for (HostSystem host : hosts)
              {
                if (mappedHosts.contains(host.getName()))
                {
                  protectedHostInCluster = true;
                  logger.debug("getPrioritizationVMs() - found mapped host: {} in cluster: {}",
                      host.getName(), cluster.getName());
                  break;
                }
              }
              // A single mapped host brings in the whole cluster; for example, a four-host cluster
              // with one mapped host lists the VMs of all four hosts.
              if (protectedHostInCluster)
              {
                logger.debug("getPrioritizationVMs() - add VMs of all hosts in cluster: {}", cluster.getName());
                for (HostSystem host : hosts)
                {
                  logger.debug("getPrioritizationVMs() - adding VMs for host: {} in cluster: {}", host.getName(), cluster.getName());
                  for (VirtualMachine vm : host.getVms())
                  {
                    logger.debug("getPrioritizationVMs() - considering VM: {}", vm.getName());
                    if (isValidPriorityVM(vm) && (!vm.getName().equalsIgnoreCase(PCNSVMName)))
                    {
                      PrioritizedVM prioVM = new PrioritizedVM();
                      prioVM.setCluster(cluster.getName());
                      prioVM.setDataCenter(datacenter.getName());
                      prioVM.setVMName(vm.getName());
                      // The VCSA and vSAN witness flags are set by name and by guest IP match
                      // respectively, so both can be set on the same entry.
                      prioVM.setVCSA(vm.getName().equalsIgnoreCase(vCenterVMName));
                      if (isVMIpAddressMatch(vm, vsanWitnessHostIp)) 
                      {
                        prioVM.setvSanWitness(true);
                      }
                      vMList.add(prioVM);
                      logger.debug("getPrioritizationVMs() - added VM: {}", vm.getName());
                    }
                  }
                }
                logger.debug("getPrioritizationVMs() - add vApps from cluster: {}", cluster.getName());
                ManagedEntity[] vApps = 
                    new InventoryNavigator(cluster).
                    searchManagedEntities(VirtualizationUtils.VirtualAppEntity);
                for (ManagedEntity vAppEntity : vApps) {
                  if (vAppEntity instanceof VirtualApp) 
                  {
                    VirtualApp vapp = (VirtualApp) vAppEntity;
                    PrioritizedVM prioVM = new PrioritizedVM();
                    prioVM.setCluster(cluster.getName());
                    prioVM.setDataCenter(datacenter.getName());
                    prioVM.setVMName(vapp.getName());
                    prioVM.setVirtualApp(true);
                    vMList.add(prioVM);
                    logger.debug("getPrioritizationVMs() - added vApp: {}", vapp.getName());
                  }
                }
              }
            }
          }
          List<Host> datacenterHosts = getHostsWithinDatacenter((Datacenter)datacenter);
          List<String> standAloneHosts = new ArrayList<String>();
          for (Host datacenterHost : datacenterHosts)
          {
            // A host counts as standalone when findClusterName gave it no cluster; only standalone
            // hosts that appear in the mapped list are used.
            if ((datacenterHost.getCluster() == null) && (mappedHosts.contains(datacenterHost.getIPAddress())))
            {
              logger.debug("getPrioritizationVMs() - found stand-alone host: {} in datacenter: {}", datacenterHost.getIPAddress(),
                  datacenterHost.getDataCenter());
              standAloneHosts.add(datacenterHost.getIPAddress());
            }
          }
          if (!standAloneHosts.isEmpty())
          {
            ManagedEntity[] dcHosts = new InventoryNavigator(datacenter).
                searchManagedEntities(VirtualizationUtils.HostsystemEntity);
            for (ManagedEntity dcHost : dcHosts) {
              if (dcHost instanceof HostSystem) 
              {
                if (standAloneHosts.contains(((HostSystem)dcHost).getName()))
                {
                    logger.debug("getPrioritizationVMs() - adding VMs for stand-alone host: {}", dcHost.getName());
                    for (VirtualMachine vm : ((HostSystem)dcHost).getVms())
                    {
                      logger.debug("getPrioritizationVMs() - considering VM: {}", vm.getName());
                      if (isValidPriorityVM(vm) && (!vm.getName().equalsIgnoreCase(PCNSVMName)))
                      {
                        PrioritizedVM prioVM = new PrioritizedVM();
                        prioVM.setDataCenter(datacenter.getName());
                        prioVM.setVMName(vm.getName());
                        prioVM.setVCSA(vm.getName().equalsIgnoreCase(vCenterVMName));
                        if (isVMIpAddressMatch(vm, vsanWitnessHostIp)) 
                        {
                          prioVM.setvSanWitness(true);
                        }
                        vMList.add(prioVM);
                        logger.debug("getPrioritizationVMs() - added VM: {}", vm.getName());
                      }
                    }
                 }
              }                  
            }
            // vApps under standalone hosts are found by searching the whole datacenter and then
            // keeping those that sit below one of these hosts.
            vMList.addAll(addStandaloneHostVapps(serviceInstance, datacenter, standAloneHosts));
          }
        }
      }
    } catch (RemoteException e) {
      logger.error("getPrioritizationVMs() - RemoteException: ", e);
      // null marks a failed inventory walk, unlike the empty list returned when no hosts are
      // mapped.
      vMList = null;
    }  
    if ((vMList != null) && (!vMList.isEmpty()))
    {
      // The order comes from PrioritizedVM's own compareTo, which Collections.sort needs it to
      // implement.
      Collections.sort(vMList);
    }
    logger.debug("getPrioritizationVMs() - end");
    return vMList;
  }
  
  /**
   * Compares only the guest's primary address, GuestInfo.ipAddress, with an exact, case-sensitive
   * string match; a null VM, null guest info, null guest IP or null target all give false.
   */
  private static boolean isVMIpAddressMatch(VirtualMachine vm, String vmIpAddress)
  {
    if ((vmIpAddress != null) && (vm != null))
    {
      boolean isVMIpAddressMatch = false;
      
      GuestInfo guest = vm.getGuest();
      if (guest != null)
      {
        String ip = guest.getIpAddress();
        if (ip != null)
        {
          if (ip.equals(vmIpAddress))
          {
            logger.debug("isVMIpAddressMatch() - found VM: {}", vmIpAddress);
            isVMIpAddressMatch = true;
          }
        }
      }
      
      return isVMIpAddressMatch;
    }
    
    return false;
  }
  
  /**
   * Searches every vApp under the datacenter and keeps those below one of the given standalone
   * hosts; any error ends the search and returns the entries gathered so far.
   */
  private static ArrayList<PrioritizedVM> addStandaloneHostVapps(ServiceInstance serviceInstance, 
      ManagedEntity datacenter, List<String> standaloneHosts)
  {
    ArrayList<PrioritizedVM> vmList = new ArrayList<PrioritizedVM>();
    logger.debug("addStandaloneHostVapps() - start");
    
    try
    {
      ManagedEntity[] vApps = 
          new InventoryNavigator(datacenter).
          searchManagedEntities(VirtualizationUtils.VirtualAppEntity);
      for (ManagedEntity vAppEntity : vApps) {
        if (vAppEntity instanceof VirtualApp) 
        {
          VirtualApp vApp = (VirtualApp) vAppEntity;
          if (isStandaloneHostParentOfVapp(serviceInstance, vApp, standaloneHosts))
          {
            PrioritizedVM prioVM = new PrioritizedVM();
            prioVM.setDataCenter(datacenter.getName());
            prioVM.setVMName(vApp.getName());
            prioVM.setVirtualApp(true);
            vmList.add(prioVM);
            logger.debug("addStandaloneHostVapps() - added vApp: {} for standalone hosts", vApp.getName());
          }
        }
      }
    } catch (RemoteException rx)
    {
      logger.error("addStandaloneHostVapps() - RemoteException: ", rx);
    } catch (Exception ex)
    {
      logger.error("addStandaloneHostVapps() - Exception: ", ex);
    }
    logger.debug("addStandaloneHostVapps() - end");
    return vmList;
  }
  
  /**
   * Walks up every ancestor of the vApp until getParent returns null, which ends the loop because
   * null is never an instanceof ManagedEntity. When an ancestor's name is in the standalone list,
   * it is confirmed as a real host through the DNS search and then the IP search. The first
   * confirmed ancestor gives true.
   */
  private static boolean isStandaloneHostParentOfVapp(ServiceInstance serviceInstance, VirtualApp vApp, List<String> standaloneHosts)
  {
    boolean isHostSystem = false;
    
    try
    {
      logger.debug("isStandaloneHostParentOfVapp() - start, vApp: {}", vApp.getName());
      ManagedEntity parent = vApp.getParent();
      while (parent instanceof ManagedEntity)
      {
          if (standaloneHosts.contains(parent.getName()))
          {
            logger.debug("isStandaloneHostParentOfVapp() - found parent: {}", parent.getName());
            ManagedEntity managedEntity = serviceInstance.getSearchIndex()
                .findByDnsName(null, parent.getName(), false);
            if (managedEntity != null && managedEntity instanceof HostSystem)
              {
                logger.debug("isStandaloneHostParentOfVapp() - matching hostSystem foundByDns");
                isHostSystem = true;
                break;
              }
              managedEntity = serviceInstance.getSearchIndex()
                  .findByIp(null,parent.getName(), false);
              if (managedEntity != null && managedEntity instanceof HostSystem)
              {
                logger.debug("isStandaloneHostParentOfVapp() - matching hostSystem foundByIp");
                isHostSystem = true;
                break;
              }
            }
        parent = parent.getParent();
      }
    } catch (RemoteException e) {
      logger.error("isStandaloneHostParentOfVapp() - RemoteException: " + e);
    } catch (Exception e) {
      logger.error("isStandaloneHostParentOfVapp() - Exception: ", e);
      
    }
    logger.debug("isStandaloneHostParentOfVapp() - end, result: {}", isHostSystem);
    return isHostSystem;
  }
  
  /**
   * A VM qualifies only when its config and the object from getParentVApp are both present, it is
   * not a template, and that object carries no managed object reference. VMs that belong to a vApp
   * are therefore left out, and their vApp is listed as one entry by the callers instead.
   */
  private static boolean isValidPriorityVM(VirtualMachine vM)
  {
    logger.debug("isValidPriorityVM() - start");
    if (vM == null)
    {
      logger.debug("isValidPriorityVM() - invalid VM");
      return false;
    }
    VirtualMachineConfigInfo config = vM.getConfig();
    ManagedEntity parent = vM.getParentVApp();
    if ((config == null) || (parent == null))
    {
      logger.debug("isValidPriorityVM() - invalid VM");
      return false;
    }
    boolean isValidPriorityVM = ((config.isTemplate()) || (parent.getMOR() != null))
        ? false : true;
    logger.debug("isValidPriorityVM() - end, result: {}", isValidPriorityVM);
    return isValidPriorityVM;
  }

  /**
   * Returns true as soon as one configured host of the setup sits in a cluster that has DRS
   * enabled with fullyAutomated as its default VM behaviour. Hosts that cannot be found,
   * standalone hosts and clusters with other settings are skipped, and the result is false when no
   * host qualifies.
   */
  public static Boolean isDRSFullyAuto(Integer setupID)
  {
    logger.debug("isDRSFullyAuto() - start, setup: {}", setupID);
    ClusterComputeResource cluster = null;
    ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    LinkedHashSet<String> HostNames = VirtualizationUtils.getConfiguredHosts(setupID);
    for (String HostName : HostNames)
    {
      logger.debug("isDRSFullyAuto() - host: {}", HostName);
      HostSystem hostSystem = getHostUsingIPOrDNSName(serviceInstance, HostName);
      if (hostSystem != null) {
        ManagedEntity parent = hostSystem.getParent();
        while (parent instanceof Folder) {
          parent = parent.getParent();
        }
        // After the folders, the walk continues past any other non-cluster ancestor until it
        // reaches a cluster or the root, where parent becomes null.
        while ((parent != null) && !((parent instanceof ClusterComputeResource))) 
        {
          logger.debug("isDRSFullyAuto() - parent is a: {}", parent.getClass().getCanonicalName());
          parent = parent.getParent();
        }
  
        if (parent instanceof ClusterComputeResource) {
          cluster = (ClusterComputeResource) parent;
          Boolean isDRSEnabled = cluster.getConfiguration().getDrsConfig().getEnabled();
          if (isDRSEnabled) {
            String defaultDRSBehavior = cluster.getConfiguration().getDrsConfig().getDefaultVmBehavior().toString();
            // The behaviour is compared by enum name, ignoring case; a cluster with DRS enabled
            // but partially automated or manual does not count.
            if (DrsBehavior.fullyAutomated.toString().equalsIgnoreCase(defaultDRSBehavior))
            {
              logger.debug("isDRSFullyAuto() - DRS is fullyAutomated");
              return true;
            }
            logger.debug("isDRSFullyAuto() - DRS is not fullyAutomated, its: {}", defaultDRSBehavior);
          }
          else
          {
            logger.debug("isDRSFullyAuto() - DRS is not enabled");
          }
        }
        else if (parent == null)
        {
          logger.debug("isDRSFullyAuto() - parent is null");
        }
        else
        {
          logger.debug("isDRSFullyAuto() - parent is a: {}", parent.getClass().getCanonicalName());
        }
      }
      else
      {
        logger.debug("isDRSFullyAuto() - no hostSystem found");
      }
    }
    logger.debug("isDRSFullyAuto() - end, result: false");
    return false;
  }
  
  /**
   * Finds a cluster that contains one of the mapped hosts, matched by exact inventory name.
   * Returns null when there is no vCenter instance, when no hosts are mapped, or when no cluster
   * holds a mapped host.
   */
  public static ClusterComputeResource findCluster()
  {
    ClusterComputeResource cluster = null;
    logger.debug("findCluster() - start");
    ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    if (serviceInstance == null)
    {
      logger.debug("findCluster() - no vCenter server connection");
      return null;
    }
    
    List<String> mappedHosts = VirtualizationUtils.getMappedHostsList();
    if ((mappedHosts == null) || (mappedHosts.isEmpty()))
    {
      logger.debug("findCluster() - no PCNS protected hosts found");
      return null;
    }
    
    try
    {
      
      Folder rootFolder = serviceInstance.getRootFolder();
      ManagedEntity[] datacenters = new InventoryNavigator(rootFolder)
          .searchManagedEntities(
              VirtualizationUtils.DataCenterEntity);
      for (ManagedEntity datacenter : datacenters)
      {
        if (datacenter instanceof Datacenter)
        {
          ManagedEntity[] clusters = new InventoryNavigator(
              ((Datacenter) datacenter).getHostFolder()).searchManagedEntities(
                  VirtualizationUtils.ClusterEntity);
          
          for (ManagedEntity clusterME : clusters)
          {
            if (clusterME instanceof ClusterComputeResource)
            {
              HostSystem[] hosts = ((ClusterComputeResource) clusterME).getHosts();
              for (HostSystem host : hosts)
              {
                if (mappedHosts.contains(host.getName()))
                {
                  cluster = (ClusterComputeResource)clusterME;
                  logger.debug("findCluster() - found PCNS protected host in cluster");
                  break;
                }
              }
            }
          }
        }
      }
    } catch (RemoteException e) {
      logger.debug(e);
    }  
    logger.debug("findCluster() - end");
    return cluster;
  }
  
  /**
   * Finds a cluster by exact, case-sensitive name in all datacenters; a RemoteException is logged
   * and gives null.
   */
  public static ClusterComputeResource getCluster(ServiceInstance serviceInstance, String clusterName)
  {
    ClusterComputeResource clusterReturn = null;
    logger.debug("getCluster() - start");
    
    try
    {
      Folder rootFolder = serviceInstance.getRootFolder();
      ManagedEntity[] datacenters = new InventoryNavigator(rootFolder)
          .searchManagedEntities(
              VirtualizationUtils.DataCenterEntity);
      for (ManagedEntity datacenter : datacenters)
      {
        if (datacenter instanceof Datacenter)
        {
          ManagedEntity[] clusters = new InventoryNavigator(
              ((Datacenter) datacenter).getHostFolder()).searchManagedEntities(
                  VirtualizationUtils.ClusterEntity);
          
          for (ManagedEntity cluster : clusters)
          {
            if (cluster instanceof ClusterComputeResource)
            {
              if (cluster.getName().equals(clusterName))
              {
                clusterReturn = (ClusterComputeResource)cluster;
                logger.debug("getCluster() - found cluster: {}", cluster.getName());
                break;
              }
            }
          }
        }
      }
    } catch (RemoteException e) {
      logger.debug("getCluster() - RemoteException: {}", e.getLocalizedMessage());
    }  
    logger.debug("getCluster() - end");
    return clusterReturn;
}
  
/**
 * Reads the HA failover level of the cluster found by findCluster; the level is reported only when
 * admission control is enabled, and null is returned otherwise or when no cluster is found.
 */
public static Integer getAdmissionControlFailoverLevel() {
   Integer level = null;
   logger.debug("getAdmissionControlFailoverLevel() - start");
   ClusterComputeResource cluster = findCluster();
   if (cluster != null)
   {
     ClusterConfigInfoEx clusterInfo = (ClusterConfigInfoEx) cluster
         .getConfigurationEx();
     ClusterDasConfigInfo dasInfo = clusterInfo.getDasConfig();
     if (dasInfo.getAdmissionControlEnabled())
     {
         level = dasInfo.getFailoverLevel();
         logger.debug("getAdmissionControlFailoverLevel() - cluster: {}, failover level: {}", cluster.getName(), level);
     }
   }
   logger.debug("getAdmissionControlFailoverLevel() - end, result: {}", level);
   return level;
 }
  
  /**
   * The vCenter instance is used only after a successful login; otherwise getVCenterServerVM
   * receives null and returns null.
   */
  public static VirtualMachine getVCSAVM()
  {
    logger.debug("getVCSAVM() - start");
    ServiceInstance serviceInstance = null;
    if (VMWareConnection.getInstance().isvCenterServerConnectionSuccessful())
    {
      serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    }
    return getVCenterServerVM(serviceInstance);
  }
  
  /**
   * False when prioritisation is disabled or the VCSA VM cannot be found; otherwise the VM is
   * looked up by name in the prioritised list.
   */
  public static boolean isVCSAVMInPrioritizationGroup()
  {
    logger.debug("isVCSAVMInPrioritizationGroup() - start");
    if (!VMPrioritizationUtils.isVMPrioritizationEnabled())
    {
      return false;
    }
    VirtualMachine vCSAVM = getVCSAVM();
    if ((vCSAVM != null) && (VMPrioritizationUtils.checkIfVMExistsInPrioritizedVMList(vCSAVM.getName()) != null))
    {
      return true;
    }
    logger.debug("isVCSAVMInPrioritizationGroup() - end, result: false");
    return false;
  }
  
  /**
   * These three helpers compare the vApp state by enum name without regard to case.
   */
  public static boolean isVAppStarted(VirtualAppSummary vAppSummary)
  {
    logger.debug("isVAppStarted() - start");
    return vAppSummary.getVAppState().
    toString().equalsIgnoreCase(VirtualAppVAppState.started.toString());
  }
  
  public static boolean isVAppStarting(VirtualAppSummary vAppSummary)
  {
    logger.debug("isVAppStarting() - start");
    return vAppSummary.getVAppState().
    toString().equalsIgnoreCase(VirtualAppVAppState.starting.toString());
  }
  
  public static boolean isVAppStopped(VirtualAppSummary vAppSummary)
  {
    logger.debug("isVAppStopped() - start");
    return vAppSummary.getVAppState().
    toString().equalsIgnoreCase(VirtualAppVAppState.stopped.toString());
  }
  
  /**
   * Searches the whole inventory for a VM with this name and returns null when none exists; unlike
   * most methods here, remote faults are passed to the caller.
   */
  public static VirtualMachine getVirtualMachineFromVMName(ServiceInstance serviceInstance, String vmName) throws InvalidProperty, RuntimeFault, RemoteException {
    
    logger.debug("getVirtualMachineFromVMName() - start");
    VirtualMachine vM =
        (VirtualMachine) new InventoryNavigator(serviceInstance.getRootFolder()).searchManagedEntity(
            VirtualizationUtils.VirtualMachineEntity, vmName);
    
    if (vM == null)
    {
      logger.debug("getVirtualMachineFromVMName() - unable to find VM: {} in inventory", vmName);
    }
    logger.debug("getVirtualMachineFromVMName() - end");
    return vM;
}
  
  /**
   * Only in ESXi managed mode: each configured host not present in the vCenter host list, compared
   * case-insensitively, is removed from the advanced or the basic configuration and returned. When
   * getHosts returns null because there is no vCenter connection, nothing is compared and nothing
   * is removed, whereas an empty list would have marked every host as removed.
   */
  public static List<String> getHostsRemoved(HashSet<String> virtualHostsToShutdown)
  {
    List<String> hostsToRemove = new ArrayList<String>();
    logger.debug("getHostsRemoved() - start");

    if (VirtualizationUtils.isESXi() && VirtualizationUtils.isManagedHost()) {

      List<Host> hosts = getHosts();

      if (hosts != null) 
      {
        for (String virtualHost : virtualHostsToShutdown) 
        {
          boolean hostFound = false;
          for (Host host : hosts) 
          {
            if (host != null && host.getIPAddress() != null && host.getIPAddress().equalsIgnoreCase(virtualHost)) 
            {
              hostFound = true;
              break;
            }
          }
          if (!hostFound)
          {
            hostsToRemove.add(virtualHost);
          }
        }
      }
      if (hostsToRemove.size() > 0)
      {
        logger.debug("getHostsRemoved() - hosts to remove: {}", hostsToRemove);
        if (AdvancedSetupHelper.isAdvancedShutdownMode())
        {
          AdvancedSetupHelper.removeHostsFromAdvancedConfig(hostsToRemove);
        }
        else
        {
          VirtualizationUtils.removeHostsFromConfig(hostsToRemove);
        }
      }
      logger.debug("getHostsRemoved() - end");
      return hostsToRemove;
    }
    logger.debug("getHostsRemoved() - returning, only applies to ESXi Managed");
    return hostsToRemove;
}

    /**
     * Returns the first VM on the host whose guest primary IP equals vMIp exactly, or null when
     * none does. A null host, a blank address or a RemoteException also give null.
     */
    public static VirtualMachine isVMPresentOnHost(HostSystem hostSystem, String vMIp) {
        VirtualMachine vmFound = null;
        logger.debug("isVMPresentOnHost() - start, VM: {}", vMIp);
        if (hostSystem == null) {
            logger.debug("isVMPresentOnHost() - hostSystem is null");
            return null;
        }
        if (!StringUtils.isNotBlank(vMIp)) {
            logger.debug("isVMPresentOnHost() - VM IP: {} is invalid", vMIp);
            return null;
        }
        try {
            VirtualMachine[] vms = hostSystem.getVms();
            for (VirtualMachine vm : vms) {
                if (isVMIpAddressMatch(vm, vMIp)) {
                    vmFound = vm;
                    logger.info("isVMPresentOnHost() - found VM: {} on host", vMIp);
                    break;
                }
            }
        } catch (RemoteException rex) {
            logger.error("isVMPresentOnHost() - RemoteException: ", rex);
        }
        logger.debug("isVMPresentOnHost() - end");
        return vmFound;
    }
    
    /**
     * The witness host is read for the current shutdown mode, advanced or basic, and then resolved
     * to an address.
     */
    private static String getWitnessHostIp() {
      logger.debug("getWitnessHostIp() - start");
      return getWitnessHostIp(VsanUtils.getWitnessHost(AdvancedSetupHelper.isAdvancedShutdownMode()));
    }
    
    /**
     * A name that is not an IP is resolved through getHostSystem and then to the address that
     * accepts a direct connection. The input is kept when the host cannot be found or no address
     * connects. A null input, or one that is already an IP, is returned unchanged.
     */
    public static String getWitnessHostIp(String witnessHostIp) {
      logger.debug("getWitnessHostIp() - start, vSAN Witness host: {}", witnessHostIp);
      if (witnessHostIp != null && !IPUtils.isValidIPAddress(witnessHostIp)) {
        logger.debug("getWitnessHostIp() - start, vSAN Witness host: {}", witnessHostIp);
        HostSystem hostSystem = VMWareUtils.getHostSystem(witnessHostIp);
        if (hostSystem != null) {
          String ipAddress = getESXiHostIPAddress(hostSystem);
          if (StringUtils.isNotEmpty(ipAddress)) {
            logger.debug("getWitnessHostIp() - vSAN Witness host IP: {}", ipAddress);
            witnessHostIp = ipAddress;
          }
        }
      }
      logger.debug("getWitnessHostIp() - end, result: {}", witnessHostIp);
      return witnessHostIp;
    }

    /**
     * Invokes rescanAllHba() soap API method to update host inventory,
     * then waits the configured rescan duration to let the host settle down.
     *
     * @param hostSystem
     * @param hostName
     */
    public static void rescanAllHba(HostSystem hostSystem, String hostName) {

        logger.debug("rescanAllHba() - start, host: {}", hostName);

        if (hostSystem == null) {
            logger.warn("rescanAllHba() - hostSystem is null");
            return;
        }

        try {
            // Without a storage system there is nothing to rescan, so the method returns without
            // sleeping.
            if (hostSystem.getHostStorageSystem() == null) {
                logger.warn("rescanAllHba() - HostStorageSystem is null");
                return;
            }
            logger.info("rescanAllHba() - calling rescanAllHba to update host inventory");
            hostSystem.getHostStorageSystem().rescanAllHba();

            // The settling delay runs only after rescanAllHba returned normally; any fault from
            // the rescan skips the wait and is only logged.
            int rescanAllHbaDuration = VirtualizationUtils.getHostRescanAllHbaDuration();
            try {
                logger.debug("rescanAllHba() - delaying: {} seconds", rescanAllHbaDuration);
                TimeUnit.SECONDS.sleep(rescanAllHbaDuration);
            } catch (InterruptedException e) {
                logger.error("rescanAllHba() - InterruptedException");
            }

        } catch (HostConfigFault hcf) {
            logger.error("rescanAllHba() - HostConfigFault: " + hcf);
        } catch (RuntimeFault rf) {
            logger.error("rescanAllHba() - RuntimeFault: " + rf);
        } catch (RuntimeException rx) {
            logger.error("rescanAllHba() - RuntimeException: " + rx);
        } catch (Exception ex) {
            logger.error("rescanAllHba() - Exception: " + ex);
        }

        logger.debug("rescanAllHba() - end");
    }
}
