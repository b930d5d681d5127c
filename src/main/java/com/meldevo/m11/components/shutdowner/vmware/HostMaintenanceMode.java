package com.meldevo.m11.components.shutdowner.vmware;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanFaultToleranceThreshold;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.HostMaintenanceSpec;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.Timedout;
import com.vmware.vim25.VsanHostDecommissionMode;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostMaintenanceMode {
	private static final Logger logger = LogManager.getLogger(HostMaintenanceMode.class);
	/**
	 * vSAN object actions passed to VsanHostDecommissionMode.
	 */
	private static final String vSanMaintenanceMode_NoAction = "noAction";
	private static final String vSanMaintenanceMode_EnsureAccessibility = "ensureObjectAccessibility";
	
	private ServiceManager services;
	private ShutdownState theState;
	private String host;
	private boolean isDelayMaintenanceModeEnabled;

	/**
	 * Must be set before putHostIntoMaintenanceMode is called; these setters are not enforced by
	 * the constructor.
	 */
	@Setter private boolean isVirtualHostsShutdownEnabled;
	@Setter private boolean isVsanHost;
	/**
	 * In seconds. Used both as the vSAN enterMaintenanceMode timeout and as the sleep in delay
	 * mode; 0 means no sleep.
	 */
	@Setter private int delayMaintenanceModeTimeout = 0;
	private VsanFaultToleranceThreshold vSanFttFeatures;
	private int upsSetupIdx = 0;

	/**
	 * Creates a Host Maintenance Mode instance
	 *
	 * @param host the host name
	 * @param isDelayMaintenanceModeEnabled whether delay mode is enabled or not
	 * @param state the state of the UPS(s)
	 * @param upsSetupIdx the index of the UPS(s)
	 * @param sm service manager
	 */
	public HostMaintenanceMode(String host, boolean isDelayMaintenanceModeEnabled, ShutdownState state, int upsSetupIdx, @NonNull ServiceManager sm) {
		this.services = sm;
		this.host = host;
		this.isDelayMaintenanceModeEnabled = isDelayMaintenanceModeEnabled;
		this.theState = state;
		this.upsSetupIdx = upsSetupIdx;
	}
	
	/**
	 * Put ESXi host in Maintenance Mode
	 *
	 * @param esxiHost the ESXi host
	 * @param isResync whether this is a resync or not, used to ensure only one log message is sent
	 * @return result of Maintenance Mode task
	 */
	public boolean putHostIntoMaintenanceMode(HostSystem esxiHost, boolean isResync) {
		boolean taskResult = false;

		logger.debug("putHostIntoMaintenanceMode() - start, retry: {}", isResync);

		// A null host, a host already in maintenance mode or one not powered on all count as
		// success, so callers proceed with shutdown.
		if (esxiHost == null) {
			logger.info("putHostIntoMaintenanceMode() - Null hostSystem passed. Assuming host is already down.");
			return true;
		}

		// check host's current state
		if (esxiHost.getRuntime().isInMaintenanceMode()) {
			logger.debug("putHostIntoMaintenanceMode() - host: {} already in Maintenance Mode", host);
			return true;
		}
		if (esxiHost.getRuntime().getPowerState() != HostSystemPowerState.poweredOn) {
			logger.debug("putHostIntoMaintenanceMode() - host: {} is Powered Off", host);
			return true;
		}
		
		// need to do vSAN specific logging (if host is vSAN enabled)
		HostMaintenanceSpec hostMaintenanceSpec = null;
		if (isVsanHost) {
			logger.info("putHostIntoMaintenanceMode() - detected vSAN host: {}", host);
			hostMaintenanceSpec = getVsanMaintenanceModeType();
			if (!isResync) {
				// isResync suppresses the event so repeated attempts log the enter event only
				// once.
				services.getVirtualLoggingUtils().logVsanMaintenanceModeEnterEvent(host, hostMaintenanceSpec.getVsanMode().getObjectAction());
			}
		} else {
			if (!isResync) {
				services.getVirtualLoggingUtils().logMaintenanceModeEnterEvent(host);
			}
		}
		
		try {
			Task enterMaintenanceModeTask = null;
			if (isVsanHost) {
				// Only vSAN hosts get the timeout and the decommission spec; others use timeout 0.
				enterMaintenanceModeTask = esxiHost.enterMaintenanceMode(delayMaintenanceModeTimeout, false, hostMaintenanceSpec);
			} else {
				enterMaintenanceModeTask = esxiHost.enterMaintenanceMode(0, false);
			}

			// if enabled, this requires PC to wait the number of seconds provided before checking Maintenance Mode status
			if (isDelayMaintenanceModeEnabled) {
				try {
					logger.debug("putHostIntoMaintenanceMode() - waiting for: {} secs - Delay Host Maintenance Mode Timeout", delayMaintenanceModeTimeout);
					// An interrupt cuts the delay short and is logged; the interrupt flag is not
					// restored and the task is still checked.
					TimeUnit.SECONDS.sleep(delayMaintenanceModeTimeout);
				} catch (InterruptedException ie) {
					logger.error("putHostIntoMaintenanceMode() - InterruptedException: {}", ie.getMessage());
				}
			}

			// check Maintenance Mode task result
			taskResult = checkMaintenanceModeTaskResult(enterMaintenanceModeTask, host);

		} catch (Timedout e) {
			logger.error("putHostIntoMaintenanceMode() - Timeout: " + e);
		} catch (InvalidState e) {
			logger.error("putHostIntoMaintenanceMode() - InvalidState: " + e);
		} catch (RuntimeFault e) {
			logger.error("putHostIntoMaintenanceMode() - RuntimeFault: " + e);
		} catch (RemoteException e) {
			logger.error("putHostIntoMaintenanceMode() - RemoteException: " + e);
		} catch (Exception e) {
			logger.error("putHostIntoMaintenanceMode() - Exception: " + e);
		}

		logger.debug("putHostIntoMaintenanceMode() - end, result: {}", taskResult);

		return taskResult;
	}
	
	/**
	 * Check the result of the Maintenance Mode task for ESXi Host. In delay mode a task that is still
	 * running is cancelled.
	 *
	 * @param task the Maintenance Mode task
	 * @param hostName the host name
	 * @return whether the host entered Maintenance Mode
	 */
	private boolean checkMaintenanceModeTaskResult(Task task, String hostName) {
		// Delay mode never blocks on the task: a still-running task after the delay is cancelled
		// and reported as failure.
		logger.debug("checkMaintenanceModeTaskResult() - start, host: {}", hostName);

		boolean taskResult = false;

		if (task == null) {
			logger.debug("checkMaintenanceModeTaskResult() - task is null");
			return taskResult;
		}
		
		try {
			if (isDelayMaintenanceModeEnabled) {
				if (task.getTaskInfo().getState() == TaskInfoState.running) {
					logger.debug("checkMaintenanceModeTaskResult() - task running, attempting to cancel ~ longer Delay Maintenance Mode Timeout may be required");
					task.cancelTask();
					return taskResult;
				}

			} else {
				logger.debug("checkMaintenanceModeTaskResult() - waiting for Maintenance Mode task to complete");
				// Without delay mode this blocks until the task finishes, however long that takes.
				task.waitForTask();
			}

			// A state other than error or success, such as queued, leaves the result false without
			// logging an event.
			if (task.getTaskInfo().getState() == TaskInfoState.error) {
				logger.debug("checkMaintenanceModeTaskResult() - task in error");
				// Error detail may be absent, in which case null is passed on as the message.
				String errorMessage = (task.getTaskInfo().getError() != null) ? task.getTaskInfo().getError().getLocalizedMessage() : null;
				
				// in delay mode it is not necessary to send these events
				if (!isDelayMaintenanceModeEnabled) {
					services.getVirtualLoggingUtils().logMaintenanceModeErrorEvent(hostName, errorMessage);
				} else {
					logger.info("checkMaintenanceModeTaskResult() - failed to put Host: {} into Maintenance Mode, reason: {}", hostName, errorMessage);
				}

			} else if (task.getTaskInfo().getState() == TaskInfoState.success) {
				services.getVirtualLoggingUtils().logMaintenanceModeEnteredEvent(hostName);
				taskResult = true;
			}

		} catch (RuntimeFault e) {
			logger.error("checkMaintenanceModeTaskResult() - RuntimeFault: " + e);
		} catch (RemoteException e) {
			logger.error("checkMaintenanceModeTaskResult() - RemoteException: " + e);
		} catch (InterruptedException e) {
			logger.error("checkMaintenanceModeTaskResult() - InterruptedException: " + e);
		} catch (Exception e) {
			logger.error("checkMaintenanceModeTaskResult() - Exception: " + e);
		}

		logger.debug("checkMaintenanceModeTaskResult() - end, result: {}", taskResult);

		return taskResult;
	}
	
	/**
	 * Return the appropriate Maintenance Mode setting for ESXi host
	 *
	 * @return maintenance mode Maintenance Mode setting
	 */
	private HostMaintenanceSpec getVsanMaintenanceModeType() {
		logger.debug("getVsanMaintenanceModeType() - start");

		VsanHostDecommissionMode vSanMaintenanceMode = new VsanHostDecommissionMode();
		HostMaintenanceSpec hostMaintenanceMode = new HostMaintenanceSpec();
		
		// Order matters: outside advanced shutdown mode, or when virtual hosts are shut down,
		// noAction is chosen before FTT is consulted.
		if (!services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
		    logger.info("getVsanMaintenanceModeType() - setting mode to: {}", vSanMaintenanceMode_NoAction);
     	    vSanMaintenanceMode.setObjectAction(vSanMaintenanceMode_NoAction);
     	    
		} else if (isVirtualHostsShutdownEnabled) {
			logger.info("getVsanMaintenanceModeType() - VirtualHostsShutdown enabled, setting mode to: {}", vSanMaintenanceMode_NoAction);
			vSanMaintenanceMode.setObjectAction(vSanMaintenanceMode_NoAction);

		} else if (services.getVirtualConfigurationManager().isVsanFTTEnabled()) {
			// ensureObjectAccessibility is used only when FTT checking is on and the threshold is
			// not exceeded.
			if (isAdvancedFTTExceeded()) {
				logger.info("getVsanMaintenanceModeType() - FTT exceeded, setting mode to: {}", vSanMaintenanceMode_NoAction);
				vSanMaintenanceMode.setObjectAction(vSanMaintenanceMode_NoAction);
			} else {
				logger.info("getVsanMaintenanceModeType() - FTT OK, setting mode to: {}", vSanMaintenanceMode_EnsureAccessibility);
				vSanMaintenanceMode.setObjectAction(vSanMaintenanceMode_EnsureAccessibility);
			}

		} else {
			logger.info("getVsanMaintenanceModeType() - FTT not enabled, setting mode to: {}", vSanMaintenanceMode_NoAction);
			vSanMaintenanceMode.setObjectAction(vSanMaintenanceMode_NoAction);
		}

		hostMaintenanceMode.setVsanMode(vSanMaintenanceMode);

		logger.debug("getVsanMaintenanceModeType() - end");
		return hostMaintenanceMode;
	}
	/**
	 * Checks if the FTT has been exceeded, also taking into account unhealthy single UPS groups
	 * when there are non-critical VMs on vSAN datastores.
	 *
	 * @return whether Fault Tolerance has been exceeded
	 */
	private boolean isAdvancedFTTExceeded() {
		logger.debug("isAdvancedFTTExceeded() - start");
		// Created on first use and reused, so the state and UPS index seen at that point are used
		// for later calls.
		if (vSanFttFeatures == null) {
			vSanFttFeatures = new VsanFaultToleranceThreshold(theState,services);
		}

		boolean isExceeded = vSanFttFeatures.isFTTExceeded();

		// A second check runs only when the first passes and there are non-critical VM groups on
		// vSAN datastores; the unhealthy single-UPS groups added there can then push it over the
		// threshold.
		if (!isExceeded) {
			// create a map of virtual machines with non-critical protection which are on vSAN datastores
			vSanFttFeatures.createMapOfNonCriticalVsanGroups(upsSetupIdx);

			if (!vSanFttFeatures.getNonCriticalVsanGroupMap().isEmpty()) {
				// add unhealthy single ups groups and check the FTT again
				vSanFttFeatures.setUnhealthySingleUpsGroups(services.getVsanUtils().getUnhealthyVsanSingleUpsGroups(vSanFttFeatures.getNonCriticalVsanGroupMap()));
				isExceeded = vSanFttFeatures.isFTTExceeded();
			}
		}

		logger.debug("isAdvancedFTTExceeded() - end, result: {}", isExceeded);
		return isExceeded;
	}
}
