package com.meldevo.m11.components.shutdowner.vmware;

import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.ClusterConfigInfoEx;
import com.vmware.vim25.ClusterConfigSpecEx;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.Set;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Restores fully automated DRS on clusters recorded as changed, once no host in the cluster still
 * holds locked or unlocked VMs in the virtualisation file store.
 */
public class DrsSettings {

	private static Logger logger = LogManager.getLogger(DrsSettings.class);
	private ServiceManager services;
	private VirtualisationStatusStore virtualisationStatusStore;
	private VMWareConnection vmwareConnection;

	/**
	 * Creates DRS Settings instance
	 * 
	 * @param sm service manager
	 */
	public DrsSettings(@NonNull ServiceManager sm) {
		this.services = sm;
		this.virtualisationStatusStore = sm.getVirtualisationStatusStore();
		this.vmwareConnection = sm.getVmWareConnection();
	}

	/**
	 * Checks if DRS fully automated has been disabled and restore fully automated if no other service
	 * has restored this automation level - as check if hosts from DRS changed file property set are
	 * still associated with vcenter
	 *
	 */	
	public void checkDrsSettingInPropertiesFile() {
		if (vmwareConnection.isvCenterServerConnectionSuccessful() == false) {
			return;
		}

		// Cluster names here come from the status store; each is removed from it once handled or
		// found missing.
		Set<String> drsChangedSet = virtualisationStatusStore.getClusterSetWithDrsChanged();
		if (drsChangedSet.size() <= 0) {
			return;
		}

		// revert DRS automation level for all clusters from set whose DRS automation level was changed
		ServiceInstance serviceInstance = vmwareConnection.getVCenterConnection();
		if (serviceInstance == null) {
			logger.debug("checkDrsSettingInPropertiesFile() - serviceInstance is null");
			return;
		}
		//creates the set with all hosts that have locked VMs - we need to check if other instances of PowerChute have disabled DRS on this host
		Set<String> hostsWithLockedVmSet = virtualisationStatusStore.getHostSetFromVirtualizationFileStore(true);
		Set<String> hostsWithUnlockedVmSet = virtualisationStatusStore.getHostSetFromVirtualizationFileStore(false);
		for (String clusterName : drsChangedSet) {
			ClusterComputeResource cluster = services.getClusterUtils().getCluster(serviceInstance, clusterName);

			if (cluster == null) {
				// A cluster that no longer exists in vCenter is dropped from the store so it is
				// not retried on every check.
				logger.info("checkDrsSettingInPropertiesFile() - cluster: {} not found, removing from property file", clusterName);
				virtualisationStatusStore.removeClusterDrsChangedKey(clusterName);
				continue;
			}

			logger.info("checkDrsSettingInPropertiesFile() - found cluster: {}", clusterName);
			checkAndRevertDrsAutomationLevel(cluster, hostsWithLockedVmSet, hostsWithUnlockedVmSet);
		}
	}
    	
	/**
	 * Check if DRS automation level is fully automated and revert if needed
	 *
	 * @param cluster the cluster
	 * @param hostsWithLockedVmSet the set with all hosts that have Vms locked for the particular vCenter
	 * @param hostsWithUnlockedVmSet the set with all hosts that have Vms unlocked for the particular vCenter
	 */	
	public void checkAndRevertDrsAutomationLevel(@NonNull ClusterComputeResource cluster, Set<String> hostsWithLockedVmSet, Set<String> hostsWithUnlockedVmSet) {
		// if there are no unlocked or locked VMs for this cluster than revert DRS settings
		boolean foundHost = false;
		// Stays true when DRS needs no change, so a cluster that is disabled or already fully
		// automated is also cleared from the store.
		boolean restoreDrs = true;
		
		// check locked and unlocked host sets
		if (hostsWithLockedVmSet.size() > 0 || hostsWithUnlockedVmSet.size() > 0) {
			logger.debug("checkAndRevertDrsAutomationLevel() - locked hosts: {}, unlocked hosts: {}", hostsWithLockedVmSet, hostsWithUnlockedVmSet);
			for (HostSystem host : cluster.getHosts()) {
				// check if either set contains this host
				if (hostsWithLockedVmSet.contains(host.getName()) || hostsWithUnlockedVmSet.contains(host.getName())) {
					logger.info("checkAndRevertDrsAutomationLevel() - found host: {}", host.getName());
					foundHost = true;
					break;
				}
			}
		}

		// Any matching host leaves the cluster and its store entry untouched; another check later
		// can restore it.
		if (foundHost == false) {
			// DRS is restored only if enabled; a disabled DRS is left as is but its entry is still
			// removed.
			if (isDrsEnabled(cluster) && !isDrsFullyAutomated(cluster)) {
				restoreDrs = setDrsDefaultBehavior(cluster, DrsBehavior.fullyAutomated);
			}
				
			// if DRS update successful then clear cluster from property file
			if (restoreDrs) {
				virtualisationStatusStore.removeClusterDrsChangedKey(cluster.getName());
			}
		}
	}
	
	/**
	 * Returns whether DRS is enabled or not
	 * 
	 * @param cluster the cluster
	 * @return the state of DRS within ClusterDrsConfigInfo
	 */	
	public boolean isDrsEnabled(ClusterComputeResource cluster) {
		// getConfigurationEx is fetched twice here; a null config or DRS section throws rather
		// than returning false.
		logger.info("isDrsEnabled() - DRS enabled is: {} for cluster: {}", getClusterConfigInfo(cluster).getDrsConfig().getEnabled(), cluster.getName());
		return getClusterConfigInfo(cluster).getDrsConfig().getEnabled();
	}

	/**
	 * Returns whether DRS is fully automated or not
	 * 
	 * @param cluster the cluster
	 * @return DRS behaviour
	 */	
	public boolean isDrsFullyAutomated(ClusterComputeResource cluster) {
		boolean fullyAutomated = false;
		ClusterDrsConfigInfo drsConfig = getClusterConfigInfo(cluster).getDrsConfig();
		
		// A null default behaviour counts as not fully automated, which leads to a restore
		// attempt.
		if (drsConfig.getDefaultVmBehavior() != null) {
			String drsAutomation = drsConfig.getDefaultVmBehavior().toString();
			// Compared by enum name ignoring case.
			fullyAutomated = DrsBehavior.fullyAutomated.toString().equalsIgnoreCase(drsAutomation);
			logger.info("isDrsFullyAutomated() - DRS automation: {}", drsAutomation);
		}

		return fullyAutomated;
	}
	
	/**
	 * Set DRS default VM behavior for a Cluster
	 * 
	 * @param cluster the cluster
	 * @param behavior the DrsBehavior to set
	 * @return whether the reconfiguration succeeded
	 */
	public boolean setDrsDefaultBehavior(@NonNull ClusterComputeResource cluster, DrsBehavior behavior) {
		boolean result = false;
		ClusterConfigSpecEx clusterConfigSpec = new ClusterConfigSpecEx();
		ClusterDrsConfigInfo drsConfigInfo = getClusterConfigInfo(cluster).getDrsConfig();
		// The current DRS config object is modified and sent back, so only the default VM
		// behaviour changes.
		drsConfigInfo.setDefaultVmBehavior(behavior);
		clusterConfigSpec.setDrsConfig(drsConfigInfo);
		try {
			Task reconfigTask = cluster.reconfigureComputeResource_Task(clusterConfigSpec, true);
			String taskState = reconfigTask.waitForTask();
			// Success means the task finished in the success state.
			result = Task.SUCCESS.equals(taskState);
		} catch (RemoteException e) {
			logger.error("setDrsDefaultBehavior() - RemoteException: " + e);
		} catch (InterruptedException e) {
			logger.error("setDrsDefaultBehavior() - InterruptedException: " + e);
		} catch (Exception e) {
			logger.error("setDrsDefaultBehavior() - Exception: " + e);
		}

		if (!result) {
			logger.warn("setDrsDefaultBehavior() - failed to set DRS Default Behavior on cluster: {} to: {}", cluster.getName(), behavior);
		} else {
			logger.info("setDrsDefaultBehavior() - set DRS Default Behavior on cluster: {} to: {}", cluster.getName(), behavior);
		}

		return result;
	}

	/**
	 * Gets the cluster configuration info with DRS config
	 * 
	 * @param cluster the cluster for which to get config info
	 */	
	private ClusterConfigInfoEx getClusterConfigInfo(@NonNull ClusterComputeResource cluster){
		return (ClusterConfigInfoEx) cluster.getConfigurationEx();
	}
}
