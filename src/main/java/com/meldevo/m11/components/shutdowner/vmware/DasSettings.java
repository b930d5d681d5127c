package com.meldevo.m11.components.shutdowner.vmware;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.vmware.vim25.ClusterConfigInfoEx;
import com.vmware.vim25.ClusterConfigSpecEx;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DasSettings {

	private static Logger logger = LogManager.getLogger(DasSettings.class);
	private ServiceManager services;
	
	/**
	 * Creates DAS Settings instance
	 * 
	 * @param sm service manager
	 */
	public DasSettings(@NonNull ServiceManager sm) {
		this.services = sm;
	}

	/**
	 * Enable HA for a Cluster
	 *
	 * @param cluster the cluster
	 */
	public void enableHA(@NonNull ClusterComputeResource cluster) throws InterruptedException, RuntimeFault, Exception {
		logger.debug("enableHA() - start");

	    if (!isHAEnabled(cluster)) {
			logger.debug("enableHA() - enabling HA");
			toggleHA(cluster, true);
			
			// need to sleep to let Cluster start HA process
			int enableHADelay = services.getVirtualConfigurationManager().getEnableHADelay();
			logger.debug("enableHA() - Starting enable HA delay with {} seconds", enableHADelay);
			// The delay runs only when HA was actually toggled, so a cluster already enabled
			// returns at once.
			new CountdownTimer(enableHADelay).sleep();
		} else {
			logger.debug("enableHA() - HA is already enabled: ");
		}

		logger.debug("enableHA() - end");
	}

	/**
	 * Disable HA for a Cluster
	 *
	 * @param cluster the cluster
	 */
	public void disableHA(@NonNull ClusterComputeResource cluster) throws InterruptedException, RuntimeFault, Exception {
		logger.debug("disableHA() - start");

		if (isHAEnabled(cluster)) {
			logger.debug("disableHA() - disabling HA");
			toggleHA(cluster, false);
			
			// need to sleep to let Cluster disable HA process
			int disableHADelay = services.getVirtualConfigurationManager().getDisableHADelay();
			logger.debug("disableHA() - Starting disabling HA delay with {} seconds", disableHADelay);
			new CountdownTimer(disableHADelay).sleep();
		} else {
			logger.debug("disableHA() - HA is already disabled");
		}

		logger.debug("disableHA() - end");
	}
	
	/**
	 * Returns whether DAS is enabled or not
	 * 
	 * @param cluster the cluster
	 * @return the state of DAS within ClusterDasConfigInfo
	 */	
	public boolean isHAEnabled(ClusterComputeResource cluster) {
		// A null configuration or DAS section is reported as disabled, so enableHA would then try
		// to switch HA on.
		ClusterConfigInfoEx clusterConfigInfo = (ClusterConfigInfoEx) cluster.getConfigurationEx();
		if (clusterConfigInfo == null) {
			logger.debug("isHAEnabled() - ClusterConfigInfo is null");
			return false;
		}
		ClusterDasConfigInfo clusterDasConfigInfo = clusterConfigInfo.getDasConfig();
		if (clusterDasConfigInfo == null) {
			logger.debug("isHAEnabled() - ClusterDasConfigInfo is null");
			return false;
		}
		// Auto-unboxing: a DAS config whose enabled flag is null throws NullPointerException here.
		return clusterDasConfigInfo.getEnabled();
	}
	
	/**
	 * Toggle DAS on and off
	 *
	 * @param cluster the cluster
	 * @param enabled whether DAS will be enabled or not
	 */		
	private void toggleHA(@NonNull ClusterComputeResource cluster, boolean enabled) throws InterruptedException, RuntimeFault, Exception {
		logger.debug("toggleHA() - start");

		// The existing DAS config is reused so only the enabled flag changes and other HA settings
		// are sent back unchanged.
		ClusterConfigInfoEx clusterConfigInfo = (ClusterConfigInfoEx) cluster.getConfigurationEx();

		ClusterDasConfigInfo dasConfigInfo = null;

		if (clusterConfigInfo != null) {
			logger.debug("toggleHA() - Reading DAS Config from cluster...");
			dasConfigInfo = clusterConfigInfo.getDasConfig();
		}

		if  (dasConfigInfo == null) {
			logger.debug("toggleHA() - Failed to read DAS Config from cluster, making a new one...");
			// With no readable config a blank one is sent; combined with modify=true the cluster
			// fills in whatever the spec leaves unset.
			dasConfigInfo = new ClusterDasConfigInfo();
		}

		dasConfigInfo.setEnabled(enabled);

		ClusterConfigSpecEx dasClusterConfig = new ClusterConfigSpecEx();
		dasClusterConfig.setDasConfig(dasConfigInfo);
		Task reconfigTask;
		try {
			// modify=true applies the spec as a change to the current configuration rather than
			// replacing it.
			reconfigTask = cluster.reconfigureComputeResource_Task(dasClusterConfig, true);
			// A reconfiguration that does not finish successfully is reported as an exception.
			String taskResult = reconfigTask.waitForTask();
			if (!Task.SUCCESS.equals(taskResult)) {
				throw new Exception("HA reconfiguration task did not succeed: " + taskResult);
			}
		} catch (InterruptedException | RemoteException e) {
			logger.debug("toggleHA() - Exception during reconfiguration attempt.", e);
			throw e;
		}
		logger.debug("toggleHA() - end");
	}
}
