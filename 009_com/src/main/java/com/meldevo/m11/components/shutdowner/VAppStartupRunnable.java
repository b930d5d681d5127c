/*
 * Powers on the vApps saved for one host. run resolves the host's IP and FQDN, reads the saved
 * startup list from VirtualisationStatusStore and passes it to performVAppStartup, then does the
 * same with the saved reattempt list. Each pass walks the priority levels from last to first,
 * finds each vApp in the vCenter inventory, checks the hosts of its VMs, and submits one
 * VAppStartupTask per stopped vApp to a pool that gets the level's duration in seconds. vApps that
 * don't end SUCCESS or INTERRUPTED are saved for reattempt after the normal pass, and the
 * reattempt pass clears that list. ShutdownState marks each listed vApp while a pass runs.
 */
package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.components.WebServer.model.VMOperations;
import com.meldevo.m11.components.WebServer.model.VMPrioritizationDurations;
import com.meldevo.m11.components.WebServer.model.VMPriority;
import com.meldevo.m11.components.WebServer.model.VMPriorityVector;
import com.meldevo.m11.components.WebServer.util.virtualization.VMPrioritizationUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareConnection;
import com.meldevo.m11.components.WebServer.util.virtualization.VMware.VMWareUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualizationUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.VirtualAppSummary;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VAppStartupRunnable implements Runnable {

	private static final Logger logger = LogManager.getLogger(VAppStartupRunnable.class);
	private String hostName;
	private ShutdownState theState;
	/**
	 * Set by run before either pass and used as the key in updateReattemptVAppsInProperties, so
	 * lists are cleared and written under the same IP-or-FQDN key they were read from.
	 */
	private String storeHostID;
	
	public VAppStartupRunnable(String hostName, ShutdownState theState) {
		
		this.hostName = hostName;
		this.theState = theState;
	}
	
	/**
	 * SUCCESS and INTERRUPTED take a vApp out of the failed list in updateStartupTasksResults;
	 * FAILED and UNKNOWN leave it there.
	 */
	private enum VAppStartupResult {
		SUCCESS,
		FAILED,
		INTERRUPTED,
		UNKNOWN;
	}
	
	/**
	 * Runs one powerOnVApp_Task on a pool thread and blocks in waitForTask until vCenter reports
	 * an end state; shutdownNow in waitForStartupTasksToComplete is what interrupts that wait once
	 * the level's time is up.
	 */
	private class VAppStartupTask implements Callable<VAppStartupResult> {
		
		private VirtualApp virtualApp;
		
		public VAppStartupTask(VirtualApp virtualApp) {
			this.virtualApp = virtualApp;
		}
		
		@Override
		public VAppStartupResult call() {
			
			// Only returned if no branch below sets a result.
			VAppStartupResult result = VAppStartupResult.UNKNOWN;
			
			logger.info("call() - vApp Power on: {}", virtualApp.getName());
					
				Task vAppPowerOnTask;
				
				try {
					
					vAppPowerOnTask = virtualApp.powerOnVApp_Task();
					
					try {
						
						if (vAppPowerOnTask.waitForTask() == Task.SUCCESS) {
							
							logger.debug("call() - vApp: {} powered on successfully", virtualApp.getName());
							
							result = VAppStartupResult.SUCCESS;
						} 
						else {
							
							logger.error("call() - vApp: {} failed to power on", virtualApp.getName());
							
							result = VAppStartupResult.FAILED;
						}
						
					} catch (InterruptedException e) {
						
						// An interrupt here means the level's duration ran out; the vApp is logged
						// as a startup timeout and reported INTERRUPTED, which keeps it off the
						// reattempt list.
						logger.debug("call() - interrupted while waiting for vApp: {} to power on", virtualApp.getName());
						
						VirtualizationUtils.logVAppStartupTimeoutLogEvent(virtualApp.getName());
						
						result = VAppStartupResult.INTERRUPTED;
					}

				}catch(RemoteException e) {
					
					logger.debug("call() - power on vApp: {}, RemoteException: ", virtualApp.getName(), e);
					
					result = VAppStartupResult.FAILED;
				} 
				catch (Exception e) {
					
					logger.error("call() - power on vApp: {}, Exception: ", virtualApp.getName(), e);
					
					result = VAppStartupResult.FAILED;
				}
			
			return result;
		}
	}
	
	@Override
	public void run() {
		
		try {
			
			logger.debug("run() - start, host: {}", hostName);
			
			String hostFQDN = VirtualizationUtils.getFQDNFromIP(hostName);
			String hostIP = VirtualizationUtils.getIPFromHostName(hostName);
			
			List<String> startUpList = VirtualisationStatusStore.getInstance().getStartupvAppList(hostIP);
			
			logger.debug("run() - startup list: {}", startUpList);
			
			String hostID;
			
			// The IP key is tried first. If its list is null or empty, the FQDN list is used and
			// hostID becomes the FQDN even when that list is empty too.
			if((startUpList == null) || (startUpList.isEmpty())) {
				
				logger.debug("run() - startup list is empty, trying FQDN");
				
				startUpList = VirtualisationStatusStore.getInstance().getStartupvAppList(hostFQDN);
				
				hostID = hostFQDN;
			
			} else {
				hostID = hostIP;
			}
			
			storeHostID = hostID;
			
			performVAppStartup(startUpList, hostID, theState, false);

			// Read only after the normal pass has written its failures under the same key.
			startUpList = VirtualisationStatusStore.getInstance().getReattemptvAppStartupList(hostID);
			
			performVAppStartup(startUpList, hostID, theState, true);
		
		} catch(Exception e) {
			logger.error("run() - Exception: {}", e.getMessage());
		}
		logger.debug("run() - end");
	}
	
	/**
	 * hostName here is the store key chosen in run, not the field of the same name.
	 */
	private void performVAppStartup(List<String> startUpList, String hostName, ShutdownState theState, boolean reattempt) {

		logger.debug("performVAppStartup() - start, host: {}", hostName);
		
		// A null or empty list marks nothing and leaves the store untouched, since
		// updateReattemptVAppsInProperties is not reached.
		if((startUpList != null) && (!startUpList.isEmpty())) {
			// The names marked in theState here are exactly the ones cleared after all levels have
			// run.
			List<String> localvAppList = new ArrayList<>(startUpList.size());

			for (String vAppName : startUpList) {

				localvAppList.add(vAppName);

				theState.setVMWareVAppStartup(vAppName);

			}

			Vector<VMPriority> priorities = getVAppStartupPriorities(reattempt, hostName);
			VMPrioritizationDurations durations = VMPrioritizationUtils
					.readVMPrioritizationDurationsFromConfig(VMOperations.STARTUP);

			Vector<String> vAppsfailedToStart = new Vector<String>();

			// Walks the priorities from the end backward; for priorities [A, B, C] the order is C,
			// B, A.
			ListIterator<VMPriority> iter = priorities.listIterator(priorities.size());
			while (iter.hasPrevious()) {

				VMPriority priority = iter.previous();

				logger.debug("performVAppStartup() - priority: {}", priority);

				// The duration is in seconds: it is multiplied by 1000 for sleep and passed with
				// TimeUnit.SECONDS to awaitTermination.
				int pDuration = VMPrioritizationUtils.getVMVAppStartupDuration(priority, durations, hostName);

				List<String> vAppsList = VMPrioritizationUtils.filterVAppsByPriority(startUpList, priority);

				// A zero or negative duration skips the level, so its vApps are neither started
				// nor added to the failed list.
				if (pDuration <= 0) {
					logPriorityDurationZero(vAppsList, priority);

					continue;
				}

				// An empty level still waits its full duration, which delays later levels the same
				// as a filled one; 30 gives a 30000 ms sleep. An interrupt ends the sleep early
				// and the loop moves on.
				if (vAppsList.size() == 0) {
					logger.debug(
							"performVAppStartUp() - vApp list is empty, still sleeping duration: {} for priority: {}",
							pDuration, priority);

					try {

						Thread.sleep(pDuration * 1000);

					} catch (InterruptedException e) {

						logger.debug("performVAppStartup() - InterruptedException: ", e);
					}

					continue;
				}

				ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();

				// Without a vCenter connection the level is skipped and its vApps are not added to
				// the failed list.
				if (serviceInstance == null) {
					logger.debug("performVAppStartup() - vCenter serviceInstance is null, unable to start vApps");

					continue;
				}

				// One thread per vApp (at least one, since the empty case was handled above), so
				// all tasks start together and share a single deadline.
				ExecutorService executor = Executors.newFixedThreadPool(vAppsList.size());

				Map<String, Future<VAppStartupResult>> vAppStartupResults = initializeAndExecuteVAppStartupTasks(
						serviceInstance, executor, vAppsList, reattempt);

				waitForStartupTasksToComplete(executor, pDuration);

				// Afterwards vAppsList holds only vApps not removed as missing or already running
				// and not finished SUCCESS or INTERRUPTED: hosts unavailable, unexpected state,
				// lookup error, task not done, FAILED or UNKNOWN.
				updateStartupTasksResults(vAppStartupResults, vAppsList);

				if (!vAppsList.isEmpty()) {
					logger.debug("performVAppStartup() - failed to start vApps: {}", vAppsList);

					for (String vAppName : vAppsList) {
						vAppsfailedToStart.add(vAppName);
					}
				}
			}

			// Reached even when no level started anything, so a normal pass with a non-empty list
			// always clears the host's startup list.
			updateReattemptVAppsInProperties(reattempt, vAppsfailedToStart);

			for (String vAppName : localvAppList) {

				theState.clearVMWareVAppStartup(vAppName);

			}

			logger.debug("performvAppStartup() - end");
		} 
		else {
			logger.debug("performVAppStartup() - startUpList is empty, no vApps to start");
		}
	}
	
	/**
	 * The normal pass clears the host's startup list and saves its failures; the reattempt pass
	 * clears the reattempt list whether or not its vApps started, so failures there are not saved
	 * again.
	 */
	private void updateReattemptVAppsInProperties(boolean reattempt, List<String> vAppsfailedToStart) {
		
		// Re-attempt list
		if (!reattempt) {
			
			// This uses the same hostID key that was used to read the lists.
			VirtualisationStatusStore.getInstance().clearVApps(storeHostID);
			
			if (!vAppsfailedToStart.isEmpty()) {
				
				logger.debug("updateReattemptVMsInProperties() - writing vApps to reattempt");
				
				VirtualisationStatusStore.getInstance().saveReAttemptVApps(vAppsfailedToStart, storeHostID);
			}

		} else {
			VirtualisationStatusStore.getInstance().clearReattemptVApps(storeHostID);
		}
	}
	

	
	private void logPriorityDurationZero(List<String> vAppsToStart, VMPriority priority) {
		
		if(!vAppsToStart.isEmpty()) {
			logger.error("logPriorityDurationZero() - duration for priority: {} is 0, skipping startup of vApps: {}", priority, vAppsToStart);
		} 
		else {
			logger.debug("logPriorityDurationZero() - duration for priority: {} is 0, skipping startup", priority );
		}
	}
	
	/**
	 * Edits vAppStartupList through its iterator, removing vApps missing from inventory or already
	 * started or starting, and returns futures keyed by vApp name for those submitted.
	 */
	private Map<String, Future<VAppStartupResult>> initializeAndExecuteVAppStartupTasks(ServiceInstance serviceInstance, ExecutorService executor, List<String> vAppStartupList, boolean reattempt) {
		
		logger.debug("initializeAndExecuteVAppStartupTasks() - start");
		
		Map<String, Future<VAppStartupResult>> vAppStartupResults = new HashMap<String, Future<VAppStartupResult>>(vAppStartupList.size());
		Iterator<String> startUpListIterator = vAppStartupList.iterator();
		while(startUpListIterator.hasNext()) {
			String vAppToBeStarted = startUpListIterator.next();
			
			try {
				VirtualApp virtualApp = (VirtualApp) new InventoryNavigator(serviceInstance.getRootFolder()).searchManagedEntity(VirtualizationUtils.VirtualAppEntity,vAppToBeStarted);
				
				if (virtualApp == null) {
					
					logger.debug("initializeAndExecuteVAppStartupTasks() - unable to find vApp: {} in inventory, removing from property file", vAppToBeStarted);
					
					startUpListIterator.remove();
					continue;
				}

				logger.debug("initializeAndExecuteVAppStartupTasks() - starting vApp: {}", virtualApp.getName());

				
				// A vApp whose hosts fail the check stays in the list with no future and ends up
				// reported as failed.
				if(areVAppHostsOn(virtualApp))
				{
					logger.debug("initializeAndExecuteVAppStartupTasks() - ready to be started");
					// Walk up the inventory tree to the owning datacenter
					Object o = virtualApp;
					// The datacenter found here supplies its name as the second startup event
					// parameter.
					while (!(o instanceof Datacenter)) {
						o = ((ManagedEntity)o).getParent();
					}

					// If the summary is not a VirtualAppSummary the vApp stays in the list with no
					// future and is reported as failed.
					if (virtualApp.getSummary() instanceof VirtualAppSummary) {
						VirtualAppSummary vAppSummary = (VirtualAppSummary) virtualApp.getSummary();
						if (VMWareUtils.isVAppStopped(vAppSummary)) {
							logger.debug("initializeAndExecuteVAppStartupTasks() - starting vApp");

							Vector<String> params = new Vector<String>();
							params.add(virtualApp.getName());
							params.add(((ManagedEntity)o).getName());
							if(!reattempt) {
								VirtualizationUtils.logVAppStartupEvent(params);
							} 
							else {
								VirtualizationUtils.logReattemptVAppStartupEvent(params);
							}
							
							vAppStartupResults.put(virtualApp.getName(), executor.submit(new VAppStartupTask(virtualApp)));
							
						}
						else if(VMWareUtils.isVAppStarted(vAppSummary) || VMWareUtils.isVAppStarting(vAppSummary)) {
							logger.debug("initializeAndExecuteVAppStartupTasks() - vApp is started or starting");
							
							// Removing it keeps an already running vApp off the failed list.
							startUpListIterator.remove();
						}
						else {
							logger.debug("initializeAndExecuteVAppStartupTasks() - vApp in unexpected state: {}", vAppSummary.getVAppState().toString());
						}
					}
					else {
						logger.debug("initializeAndExecuteVAppStartupTasks() - not instance of VirtualAppSummary");
					}
				}
				else {
					logger.debug("initializeAndExecuteVAppStartupTasks() - startup cannot be performed");
				}					
			} catch (RemoteException e) {
				logger.debug("initializeAndExecuteVAppStartupTasks() - RemoteException: ", e);
			}
		}

		logger.debug("initializeAndExecuteVAppStartupTasks() - end");
		
		return vAppStartupResults;
	}
	
	/**
	 * Returns true only if at least one VM has a known host and each host checked before any bad
	 * one is powered on and not in maintenance mode; a vApp with no VMs, or whose VMs have no
	 * host, gives false.
	 */
	private boolean areVAppHostsOn(VirtualApp vApp)
	{
		boolean areVAppHostsOn = false;
		
		logger.debug("areVAppHostsOn() - start");
		
		try {
			
			ServiceInstance serviceInstance = VMWareConnection.getInstance().getVCenterServerInstance();
	
			if(serviceInstance == null || vApp == null) {
				
				logger.debug("areVAppHostsOn() - serviceInstance or vApp is null");
				return areVAppHostsOn;
			}
			
			Set<VirtualMachine> vAppVms = getAllVAppVMs(serviceInstance, vApp);
			
			Iterator<VirtualMachine> vmIterator = vAppVms.iterator();
			while(vmIterator.hasNext())
			{
				VirtualMachine virtualMachine = vmIterator.next();	
				HostSystem hostSystemValue = VMWareUtils.getHostOfVirtualMachine(virtualMachine, serviceInstance);
				
				if(hostSystemValue != null) {
					
					// When vCenter runs on the target host, the host is looked up again through a
					// direct ESXi connection; if that connection is null, vCenter's host object is
					// kept.
					if(VMWareUtils.isVCenterServerInstalledOnTargetHost()) {
				
						String connStr = VMWareUtils.getESXIConnStr(serviceInstance, hostSystemValue.getName());
						ServiceInstance ESXiServiceInstance = VMWareConnection.getInstance().getESXiHostInstance(connStr);
						
						if(ESXiServiceInstance != null)
							hostSystemValue = VMWareUtils.getHostUsingIPOrDNSName(ESXiServiceInstance, connStr);
					}
					
					if(VMWareUtils.checkIfHostIsPoweredOn(hostSystemValue) && !hostSystemValue.getRuntime().isInMaintenanceMode())
					{
						areVAppHostsOn = true;
					}
					else
					{
						logger.debug("areVAppHostsOn() - vApp requires a host which is powered on and not in Maintenance Mode");
						areVAppHostsOn = false;
						// One unavailable host decides the whole vApp, so the scan stops here.
						break;
					}
				}
			}
    	} catch (Exception e) {

    		logger.error("areVAppHostsOn() - Exception: ", e);
    	}
		logger.debug("areVAppHostsOn() - end, result: {}", areVAppHostsOn);
		
		return areVAppHostsOn;
	}
	
	// Returns summation of virtual machines of the vApp and its children vApps
		private Set<VirtualMachine> getAllVAppVMs(ServiceInstance serviceInstance, VirtualApp vApp)
		{
			// With a child configuration the set is replaced by the child vApps' VMs, then the
			// vApp's own VMs are added; the HashSet drops a VM listed twice. Only one level of
			// children is read.
			Set<VirtualMachine> vAppVMs = new HashSet<VirtualMachine>();
			
			logger.debug("getAllVAppVMs() - start vApp: {}", vApp.getName());

			try {
				ResourceConfigSpec[] rcs = vApp.getChildConfiguration();
				if(rcs != null && rcs.length > 0) {
					
					vAppVMs = getMasterVAppVMs(serviceInstance, rcs, vApp);
				}
				
				if(vApp.getVMs().length > 0) {
					logger.debug("getAllVAppVMs() - adding vApp VMs");
					vAppVMs.addAll(Arrays.asList(vApp.getVMs()));
				}
			}
			catch (RemoteException rex)
			{
				logger.error("getAllVAppVMs() - RemoteException: " + rex);
			}
			logger.debug("getAllVAppVMs() - end");

			return vAppVMs;
		}
		
		/**
		 * Entries whose entity is not a vApp are skipped, children of child vApps are not visited,
		 * and a RemoteException on one child skips only that child.
		 */
		private Set<VirtualMachine> getMasterVAppVMs(ServiceInstance serviceInstance, ResourceConfigSpec[] resourceConfigArray, VirtualApp vApp)
		{
			Set<VirtualMachine> vAppVMs = new HashSet<VirtualMachine>();
			
			logger.debug("getMasterVAppVMs() - start");
			
			for(ResourceConfigSpec resourceConfig: resourceConfigArray)
			{
				ManagedObjectReference mor = resourceConfig.getEntity();	
				if(mor.getType().equals(VirtualizationUtils.VirtualAppEntity))
				{					
					VirtualApp childVApp = new VirtualApp(serviceInstance.getServerConnection(), mor); 
					logger.debug("getMasterVAppVMs() - child vApp: {}", childVApp.getName());
					try
					{		
						if(childVApp.getVMs().length > 0) {
							
							logger.debug("getAllVAppVMs() - adding child vApp: {} VMs", childVApp.getName());
							
							vAppVMs.addAll(Arrays.asList(childVApp.getVMs()));		
						}
					}
					catch (RemoteException rex)
					{
						logger.error("getMasterVAppVMs() - RemoteException: " + rex);
					}
				}
			}		
			
			logger.debug("getMasterVAppVMs() - end");
			
			return vAppVMs;
		}
		
		/**
		 * With a duration of 90, tasks get up to 90 s; then shutdownNow interrupts their
		 * waitForTask and up to 60 s more are allowed. The method returns either way and results
		 * are read from the futures afterwards.
		 */
		private void waitForStartupTasksToComplete(ExecutorService executor, int vAppStartupDuration) {
			
			logger.debug("waitForStartupTasksToComplete() - start");
			
			executor.shutdown();
			
			try {
				if(!executor.awaitTermination(vAppStartupDuration, TimeUnit.SECONDS)) {
					
					logger.debug("waitForStartupTasksToComplete() - one or more vApp Startup tasks had insufficient time to complete");
					
					executor.shutdownNow();
					
					if(!executor.awaitTermination(1, TimeUnit.MINUTES)) {
						
						logger.error("waitForStartupTasksToComplete() - failed to interrupt one or more timed out vApp Startup tasks");
					}
					else {
						logger.debug("waitForStartupTasksToComplete() - all timed out vApp Startup tasks were successfully interrupted");
					}
				}
				
				logger.debug("waitForStartupTasksToComplete() - vApp startup tasks completed");
				
			} catch (InterruptedException e1) {
				
				// An interrupt of this thread ends the wait without shutdownNow; tasks still
				// running then are not done and updateStartupTasksResults counts them as failed.
				logger.debug("waitForStartupTasksToComplete() - vApp startup tasks interrupted!");
			}	
			
			logger.debug("waitForStartupTasksToComplete() - end");
		}
		
		private void updateStartupTasksResults(Map<String, Future<VAppStartupResult>> vAppStartupResults, List<String> vAppStartupList) {
			
			logger.debug("updateStartupTasksResults() - start");
			
			for(Map.Entry<String, Future<VAppStartupResult>> entry : vAppStartupResults.entrySet()) {
				
				Future<VAppStartupResult> future = entry.getValue();
				// A task still running leaves its vApp in the list, so it is reported as failed.
				if(!future.isDone()) {
					
					logger.error("updateStartupTasksResults() - vApp: {} startup task is not done!", entry.getKey());
					continue;
				}
				
				// If get throws, the result stays UNKNOWN and the vApp stays in the list.
				VAppStartupResult result = VAppStartupResult.UNKNOWN;
				try {
					result = future.get();
				} 
				catch (InterruptedException e) {
					
					logger.debug("updateStartupTasksResults() - InterruptedException: ", e);
					
				} catch (ExecutionException e) {
					logger.error("updateStartupTasksResults() - ExecutionException: ", e);
				}
			
				logger.debug("updateStartupTasksResults() - vApp: {} startup result: {}", entry.getKey(), result);
				
				if(VAppStartupResult.SUCCESS.equals(result) || VAppStartupResult.INTERRUPTED.equals(result)) {
					
					logger.debug("updateStartupTasksResults() - vApp: {} removed from startup list", entry.getKey());
					
					// Removal is by name through List.remove(Object), which removes only the first
					// matching entry.
					vAppStartupList.remove(entry.getKey());
				}
			}
			
			logger.debug("updateStartupTasksResults() - end");
		}
		
		
		/**
		 * The normal pass follows the configured prioritization setting; the reattempt pass always
		 * builds the vector with false and ignores that setting.
		 */
		private Vector<VMPriority> getVAppStartupPriorities(boolean reattempt, String hostName) {
			
			logger.debug("getVAppStartupPriorities() - start");
			
			Vector<VMPriority> priorities;
			
			// Re-attempt startup does not run in the multi-priority sequence.
			if(!reattempt) {
				// We will act upon prioritization only in case VM prioritization is enabled 
				priorities = new VMPriorityVector(VMPrioritizationUtils.isVMPrioritizationEnabled()).getPriorities();
			} 
			else {
				// Scenario where we are attempting to startup VMs not started during initial (normal) phase of the startUP
				priorities = new VMPriorityVector(false).getPriorities();
			}
			
			return priorities;
		}	
}
