/*
 * Walks one host's list of guest VMs and shuts down each eligible VM. It uses a guest shutdown
 * when VMware tools run and a power-off otherwise. executeGuestVMShutdown passes each VM through a
 * fixed chain of private checks (power state, vSAN witness, vSAN datastore use, vCenter appliance,
 * PCNS VM, vApp membership, fault tolerance, live migration), and a failed check skips only that
 * VM. The shared VMHostState supplies the service instance and the names and lists the checks
 * compare against, and it receives the vCSA-shutdown flag and a refreshed host system. Every VM
 * whose shutdown request is accepted is saved in the virtualisation status store under the host's
 * mapped name.
 */
package com.meldevo.m11.components.shutdowner.vmware.vmshutdown;

import com.meldevo.m11.components.shutdowner.vmware.VMHostState;
import com.meldevo.m11.components.shutdowner.vmware.vsan.VsanUtils;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.CreateVCenterAlarm;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.FaultTolerancePrimaryConfigInfo;
import com.vmware.vim25.FaultToleranceSecondaryConfigInfo;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachineFaultToleranceState;
import com.vmware.vim25.VirtualMachineGuestState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.TaskManager;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMShutdownVMList
{
	private static final Logger logger = LogManager.getLogger(VMShutdownVMList.class);	
	/**
	 * Set once the vCenter appliance's pre-shutdown tasks have run, so they happen at most once
	 * per instance, even across several matching VMs or repeated calls.
	 */
	private boolean bPreShutdownVcsaVmTasksComplete = false;
	private VMHostState hostState;
    private ServiceManager services;
    private VirtualisationStatusStore virtualisationStatusStore;
    private VMWareConnection vmwareConnection;

	/**
	 * Lombok rejects a null ServiceManager. The status store and VMware connection are fetched
	 * once here, while other helpers are fetched from the ServiceManager on each use.
	 */
	public VMShutdownVMList(VMHostState hostState, @NonNull ServiceManager sm)
	{
		this.hostState = null;
		this.services = null;
		this.hostState = hostState;
		this.services = sm;
        this.virtualisationStatusStore = sm.getVirtualisationStatusStore();
        this.vmwareConnection = sm.getVmWareConnection();
    }
	
	/**
	 * Returns true for a null list or after every VM has been examined, even if individual
	 * shutdown calls failed, because those faults are caught per VM. Returns false only when the
	 * thread is interrupted. Remote faults from the migration check propagate to the caller.
	 */
	public boolean executeGuestVMShutdown(List<VirtualMachine> vmList, boolean bForceShutDownAllVMs, VMPriority vmPriority) throws TaskInProgress, InvalidState, RuntimeFault, RemoteException
	{
		if (vmList == null)
		{
			logger.debug("executeGuestVMShutdown() - no critical VMs found");
			return true;
		}
		
		logger.info("executeGuestVMShutdown() - {} VMs to shut down for priority: {}", vmList.size(), vmPriority);
		
		Iterator<VirtualMachine> vmListIterator = vmList.iterator();
		
		while (vmListIterator.hasNext())
		{
			VirtualMachine vm = vmListIterator.next();
			String vmName = vm.getName();
			logger.info("executeGuestVMShutdown() - VM: {}", vmName);	
			
			// Checked before each VM, so earlier requests stand. This VM is not shut down, and the
			// VMs still left in the iterator are logged as skipped.
			if (Thread.currentThread().isInterrupted())
			{
				logger.error("executeGuestVMShutdown() - shutdown has been interrupted");
				
				if (vmListIterator != null)
				{
					while (vmListIterator.hasNext())
					{
						VirtualMachine skippedVM = vmListIterator.next();
						logger.error("executeGuestVMShutdown() - timeout skipped shutdown of VM: {}", skippedVM.getName());							
					}
				}
				
				return false;
			}			
			
			if (this.isVMPoweredOffOrShuttingDown(vm, vmName))
			{
				logger.info("executeGuestVMShutdown() - not shutting down, VM already off or shutting down");
				continue;
			}
			
			if (this.isVsanWitnessHostVM(vm, vmName))
			{
				logger.info("executeGuestVMShutdown() - not shutting down, VM is vSAN witness host");
				continue;
			}

			services.getVsanUtils();
			// On a host marked vSAN non-critical, only VMs that use that host's vSAN datastore are
			// shut down.
			if (hostState.isVsanNonCriticalHost() && !VsanUtils.isVmUsingDatastore(vm, hostState.getVsanDatastoreName()))
			{
				logger.info("executeGuestVMShutdown() - not shutting down, non-critical host VM not using vSAN datastore");
				continue;
			}

			// vCSA detection runs on the VM as listed, before any fault-tolerance substitution,
			// and the result also decides whether the vCenter pre-shutdown tasks run.
			boolean vCSA = this.isVCenterVM(vm, bForceShutDownAllVMs, vmName);
			
			if (vCSA)
			{
				if (!this.isShutdownOfVCSAVMOk(vm, vmName, vmPriority))
				{
					logger.info("executeGuestVMShutdown() - not shutting down; vCSA VM");
					continue;
				}
			}
			
			if (this.isPCNSInstalledOnVM(vmName))
			{
				logger.info("executeGuestVMShutdown() - not shutting down; PCNS installed on VM");
				continue;
			}
			
			if (!this.checkIfShutdownOfVAppVMIsOk(vm, bForceShutDownAllVMs, vmName))
			{
				logger.info("executeGuestVMShutdown() - not shutting down; VM is part of a vApp");
				continue;
			}
						
			// May return the fault-tolerance primary in place of this VM, or null when the FT
			// partner's host is not being shut down.
			vm = this.checkFaultTolerantVMShutdown(vm);
			
			if (vm == null)
			{
				logger.info("executeGuestVMShutdown() - not shutting down; FT VM is null");
				continue;
			}
			
			if (this.isVMGettingMigrated(vmName))
			{
				logger.info("executeGuestVMShutdown() - not shutting down; VM getting migrated");
				continue;
			}			
	
			if (vCSA) preShutdownVCSAVmTasks(vm, vmName);
			
			shutdownORPowerOffVM(vm, vmName);					
			
			logger.info("executeGuestVMShutdown() - after shutdown");			
		}
		
		logger.debug("executeGuestVMShutdown() - end");
		
		return true;
	}	
	
	/**
	 * Compares the guest-reported IP address with the stored witness IP by exact string equality.
	 * Returns false when no witness IP is stored or the guest reports no IP.
	 */
	private boolean isVsanWitnessHostVM(VirtualMachine vm, String vmName)
	{
		boolean bVsanWitnessVM = false;
		
		// make sure that we don't shutdown the vSAN witness host ...
		if (hostState.getVsanWitnessHostIp() == null)
		{
			logger.debug("isVsanWitnessHostVM() - vSanWitnessHostIp is null");
			return bVsanWitnessVM;
		}
		
		if ((vm.getGuest() != null) && (vm.getGuest().getIpAddress() != null) &&
			 vm.getGuest().getIpAddress().equals(hostState.getVsanWitnessHostIp()))
		{
			bVsanWitnessVM = true;
		}
		
		return bVsanWitnessVM;
	}	

	/**
	 * Acts only on the first call where the VM is powered on and its guest is not shutting down;
	 * later calls just log. It marks vCenter offline and logs the vCSA shutdown. The UPS alarm
	 * needs a valid host system. The maintenance-mode-cancelled event is logged when a host name
	 * is known and neither delayed nor skipped maintenance mode is enabled.
	 */
	private void preShutdownVCSAVmTasks(VirtualMachine vm, String vmName)
	{
		logger.debug("preShutdownVCSAVmTasks() - start");
		
		if ((bPreShutdownVcsaVmTasksComplete == false) && 
			 (vm.getRuntime() != null) && 
			 (vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) && 
			 !vm.getGuest().getGuestState().equalsIgnoreCase(VirtualMachineGuestState.shuttingDown.toString()))
		{
			logger.debug("preShutdownVCSAVmTasks() - carrying out tasks");
			
			// mark vCenter as offline before its VM goes down
			vmwareConnection.setVCenterOffline(true);
			services.getVirtualLoggingUtils().logVCSAVMShutdownEvent(vmName);
			
			// raise a UPS critical event on the host while the guest tools are still running
			if (vm.getGuest().getToolsRunningStatus().equalsIgnoreCase(VirtualMachineToolsRunningStatus.guestToolsRunning.toString()))
			{					
				hostState.setHostSystem(services.getHostSystemUtils().getValidHostSystem(hostState.getHostSystem(), hostState.getMappedHostName()));

				if (hostState.getHostSystem() != null)
				{
					CreateVCenterAlarm.getInstance().createUPSCriticalEvent(hostState.getHostSystem().getName(), "alert");
				}
			}

			if ((hostState.getHostSystemName() != null) && !hostState.isDelayMaintenanceModeEnabled() && !hostState.isSkipMaintenanceModeEnabled())
			{
                services.getVirtualLoggingUtils().logMaintenanceModeCancelledEvent(hostState.getHostSystemName());
			}

			// make sure we don't do this twice
			bPreShutdownVcsaVmTasksComplete = true;
		}
		else
		{
			logger.debug("preShutdownVCSAVmTasks() - not carrying out tasks");
		}
		
		logger.debug("preShutdownVCSAVmTasks() - end");
	}
	
	/**
	 * Any power state other than poweredOn counts, so suspended VMs are skipped too. The guest
	 * state is compared case-insensitively.
	 */
	private boolean isVMPoweredOffOrShuttingDown(VirtualMachine vm, String vmName)
	{
		if ((vm.getRuntime().getPowerState() != VirtualMachinePowerState.poweredOn) || vm.getGuest().getGuestState().equalsIgnoreCase(VirtualMachineGuestState.shuttingDown.toString()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * With bForceShutDownAllVMs set, the vCenter-installation probe is skipped and only the stored
	 * vCSA UUID can identify the appliance, compared case-insensitively with the config UUID. With
	 * no UUID stored, a forced run treats no VM as vCSA.
	 */
	private boolean isVCenterVM(VirtualMachine vm, boolean bForceShutDownAllVMs, String vmName)
	{
		// check and see if vCenter is installed on this VM
		if (!bForceShutDownAllVMs && services.getHostSystemUtils().isVCenterServerInstalledOnVM(vm, hostState.getServiceInstance()))
		{
			logger.debug("isVCenterVM() - found vCSA VM: {}", vmName);
			return true;
		}
		else if ((hostState.getVCSAUuid() != null) && vm.getConfig().getUuid().equalsIgnoreCase(hostState.getVCSAUuid()))
		{
			logger.debug("isVCenterVM() - found vCSA VM: {} using UUID", vmName);
			return true;
		}
		
		return false;
	}
	
	/**
	 * The appliance is shut down only when VM prioritization is enabled and the priority is not
	 * NONE (a null priority also passes). In that case the host state records that the vCSA VM was
	 * shut down.
	 */
	private boolean isShutdownOfVCSAVMOk(VirtualMachine vm, String vmName, VMPriority vmPriority)
	{
		if (services.getVMPrioritizationUtils().isVMPrioritizationEnabled() && (vmPriority != VMPriority.NONE))
		{
			logger.debug("isShutdownOfVCSAVMOk() - found vCSA VM: {} in priority group: {}, OK to shut down", vmName, vmPriority);
			hostState.setVCSAVMShutdown(true);
			return true;
		}
		
		logger.debug("isShutdownOfVCSAVMOk() - found vCSA VM: {} in priority group: {}, not shutting it down", vmName, vmPriority);
		return false;
	}
	
	/**
	 * True only when a PCNS VM name is stored and equals this VM's name exactly, case-sensitively.
	 */
	private boolean isPCNSInstalledOnVM(String vmName)
	{
		/*
		 * if we have already worked out the VM that runs PCNS 
		 * and it is this VM, then don't allow this VM to shutdown
		 */
		
		if (hostState.getPCNSVMName() != null)
		{
			if ((hostState.getPCNSVMName() == null) || vmName.equals(hostState.getPCNSVMName()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A forced shutdown always allows the VM. Otherwise the VM needs no parent vApp and its name
	 * must appear in no list of the host's vApp VM map. For example, an unforced VM named in any
	 * vApp list returns false even though vSphere reports no parent vApp for it.
	 */
	private boolean checkIfShutdownOfVAppVMIsOk(VirtualMachine vm, boolean bForceShutDownAllVMs, String vmName)
	{
		boolean bInVAppVmMap = false;
		
		if (bForceShutDownAllVMs || (!bForceShutDownAllVMs && (vm.getParentVApp().getMOR() == null)))
		{
			if (!hostState.getVAppVMMap().isEmpty())
			{
				Iterator<List<String>> it = hostState.getVAppVMMap().values().iterator();
				while (it.hasNext())
				{
					if (it.next().contains(vmName))
					{
						bInVAppVmMap = true;
						break;
					}
				}
			}
			
			if (bForceShutDownAllVMs || !bInVAppVmMap)
			{
				return true;
			}
			else
			{
				logger.debug("checkIfShutdownOfVAppVMIsOk() - skipping vApp VM: {}", vmName);
			}			
		}
		else
		{
			logger.debug("checkIfShutdownOfVAppVMIsOk() - skipped shutdown of VM: {} as its part of a vApp", vmName);
		}
		
		return false;
	}	
	
	/**
	 * Only VMs whose fault-tolerance state is running are examined; others come back unchanged. A
	 * primary is kept only if every secondary's host is being shut down, and the check stops at
	 * the first host that is not. A secondary is swapped for its primary when the primary's host
	 * is being shut down, or kept if no service instance is set. A partner on a host outside the
	 * list gives null.
	 */
	private VirtualMachine checkFaultTolerantVMShutdown(VirtualMachine vm)
	{
		VirtualMachine vmResult = vm;
		boolean bShutDown = true;
		
		if (VirtualMachineFaultToleranceState.running.toString().equalsIgnoreCase(vm.getSummary().getRuntime().getFaultToleranceState().toString()))
		{
			logger.debug("checkFaultTolerantVMShutdown() - checking Fault Tolerance configuration");
			FaultToleranceConfigInfo ftInfo = vm.getSummary().getConfig().getFtInfo();
			
			if (ftInfo instanceof FaultTolerancePrimaryConfigInfo)
			{
				logger.debug("checkFaultTolerantVMShutdown() - configured as primary VM");
				
				FaultTolerancePrimaryConfigInfo primary = (FaultTolerancePrimaryConfigInfo) ftInfo;
				ManagedObjectReference[] secondaries = primary.getSecondaries();

				for (ManagedObjectReference secondary : secondaries)
				{
					bShutDown = this.checkIfFaultTolerantVMNeedsShutdown(secondary);
					
					if (bShutDown == false)
					{
						break;
					}
				}
			}
			else if (ftInfo instanceof FaultToleranceSecondaryConfigInfo)
			{
				logger.debug("checkFaultTolerantVMShutdown() - configured as secondary VM");
				
				FaultToleranceSecondaryConfigInfo secondary = (FaultToleranceSecondaryConfigInfo) ftInfo;
				ManagedObjectReference primary = secondary.getPrimaryVM();
				
				bShutDown = this.checkIfFaultTolerantVMNeedsShutdown(primary);
				
				if (bShutDown)
				{
					if (hostState.getServiceInstance() != null)
					{
						vmResult = new VirtualMachine(hostState.getServiceInstance().getServerConnection(), primary);
					}
					else
					{
						logger.error("checkFaultTolerantVMShutdown() - serviceInstance not set");
					}
				}
			}

			if (!bShutDown)
			{
				logger.debug("checkFaultTolerantVMShutdown() - VM does not need to be shut down");
				return null;
			}			
		}
		
		return vmResult;
	}

	/**
	 * Checked only against vCenter (API type VirtualCenter); otherwise the result is false. Recent
	 * tasks are scanned for a queued or running MigrateVM_Task on a VM with the same name,
	 * compared case-insensitively. A RuntimeException during the scan is logged and counts as no
	 * migration.
	 */
	private boolean isVMGettingMigrated(String vmName) throws TaskInProgress, InvalidState, RuntimeFault, RemoteException
	{
    	boolean taskFound = false;
    	Task[] recentTasks = null;
    	logger.debug("isVMGettingMigrated() - start, VM: {}", vmName);

    	if ((hostState.getServiceInstance() != null) && "VirtualCenter".equalsIgnoreCase(hostState.getServiceInstance().getAboutInfo().getApiType()))
    	{
    		TaskManager taskManager = hostState.getServiceInstance().getTaskManager();
			
			try
			{
				recentTasks = taskManager.getRecentTasks();
				
				for (Task task : recentTasks)
				{
					if((task.getAssociatedManagedEntity() != null) && (task.getAssociatedManagedEntity() instanceof VirtualMachine) &&
					   (task.getAssociatedManagedEntity().getName() != null) &&
					   task.getAssociatedManagedEntity().getName().equalsIgnoreCase(vmName))
					{
						TaskInfo taskInfo = task.getTaskInfo();
						
						if ((taskInfo != null) && (taskInfo.getName() != null) && taskInfo.getName().equalsIgnoreCase("MigrateVM_Task"))
						{
							if ((taskInfo.getState() != null) && (taskInfo.getState().toString().equalsIgnoreCase(TaskInfoState.queued.toString()) || taskInfo.getState().toString().equalsIgnoreCase(TaskInfoState.running.toString())))
							{
								taskFound = true;
								break;
							}
						}
					}
				}
				
			}
			catch (RuntimeException ex)
			{
							logger.error("isVMGettingMigrated() - RuntimeException for VM: " + vmName + " : " + ex);
			}
		}	
		
		if(taskFound)
		{
			logger.error("isVMGettingMigrated() - skipped shutdown of VM: " + vmName + " because its getting migrated");
		}

		logger.debug("isVMGettingMigrated() - end");

        return taskFound;
	}	
	
	/**
	 * The VM name is saved as soon as either request returns without an exception, not once the VM
	 * is actually off.
	 */
	private void shutdownORPowerOffVM(VirtualMachine vm, String vmName)
	{
		String savedVmName = null;
		logger.debug("shutdownAndPowerOffVM() - start, VM: {}", vmName);
		
		if (vm.getGuest().getToolsRunningStatus().equalsIgnoreCase(VirtualMachineToolsRunningStatus.guestToolsRunning.toString()))
		{
			savedVmName = shutdownGuestVM(vm, vmName);
		}
		else
		{
			savedVmName = powerOffVM(vm, vmName);
		}		
		
		if (savedVmName != null)
		{
			// record the VM as shut down for this host
			virtualisationStatusStore.saveVMToPropertyFile(hostState.getMappedHostName(), savedVmName);
		}
		
		logger.debug("shutdownAndPowerOffVM() - end");
	}
	
	/**
	 * Returns vmName when the guest shutdown request is accepted. Returns null when any exception
	 * is caught, which keeps the VM out of the status store.
	 */
	private String shutdownGuestVM(VirtualMachine vm, String vmName)
	{
		String savedVmName = null;
		logger.debug("shutdownGuestVM() - start, VM: {}", vmName);
		 
		try
		{
			vm.shutdownGuest();  
			logger.debug("shutdownGuestVM() - after VM: {} shutdown", vmName);			
			savedVmName = vmName;
		}
		catch (TaskInProgress err)
		{
			logger.error("shutdownGuestVM() - TaskInProgress VM: {}, reason: {}", vmName, err.getLocalizedMessage());
		}
		catch (InvalidState err)
		{
			logger.error("shutdownGuestVM() - InvalidState VM: {}, reason: {}", vmName, err.getLocalizedMessage());
		}
		catch (ToolsUnavailable err)
		{
			logger.error("shutdownGuestVM() - ToolsUnavailable VM: {}, reason: {}", vmName, err.getLocalizedMessage());
		}
		catch (RuntimeFault err)
		{
			logger.error("shutdownGuestVM() - RuntimeFault VM: {}, reason: {}", vmName, err.getLocalizedMessage());
		}
		catch (RemoteException err)
		{
			logger.error("shutdownGuestVM() - RemoteException VM: {}, reason: {}", vmName, err.getLocalizedMessage());
		}
		catch (Exception err)
		{
			logger.error("shutdownGuestVM() - Exception VM: {}, reason: {}", vmName, err.getLocalizedMessage());
		}
		
		return savedVmName;
	}
	
	/**
	 * The power-off task is started but not awaited, so a non-null result only means the task was
	 * submitted. Failures are logged without their message.
	 */
	private String powerOffVM(VirtualMachine vm, String vmName)
	{
		String savedVmName = null;
		logger.debug("powerOffVM() - start, VM: {}", vmName);
		 
		try
		{
			vm.powerOffVM_Task(); 
			logger.debug("powerOffVM() - after VM: {} power off", vmName);
			savedVmName = vmName;
		}
		catch (TaskInProgress err)
		{
			logger.error("powerOffVM() - TaskInProgress VM: {}", vmName);
		}
		catch (InvalidState err)
		{
			logger.error("powerOffVM() - InvalidState VM: {}", vmName);
		}
		catch (RuntimeFault err)
		{
			logger.error("powerOffVM() - RuntimeFault VM: {}", vmName);
		}
		catch (RemoteException err)
		{
			logger.error("powerOffVM() - RemoteException VM: {}", vmName);
		}
		catch (Exception err)
		{
			logger.error("powerOffVM() - Exception VM: {}", vmName);
		}
		
		return savedVmName;
	}
	
	/**
	 * Resolves the partner VM's current host through the host state's connection. Returns true
	 * when that host's name or ESXi IP is in the list of hosts to shut down, and false when no
	 * service instance is set.
	 */
	private boolean checkIfFaultTolerantVMNeedsShutdown(ManagedObjectReference vmMor)
	{
		boolean bShutdown = false;
		
		if(hostState.getServiceInstance() == null)
		{
			logger.error("checkIfFaultTolerantVMNeedsShutdown() - service instance not set");
		}
		else
		{
			VirtualMachine vm = new VirtualMachine(hostState.getServiceInstance().getServerConnection(), vmMor);
			HostSystem host = new HostSystem(hostState.getServiceInstance().getServerConnection(), vm.getRuntime().getHost());
			
			if (hostState.getVirtualHostsToShutdown().contains(host.getName()) || hostState.getVirtualHostsToShutdown().contains(services.getHostSystemUtils().getESXiHostIPAddress(host)))
			{
				bShutdown = true;
			}
			
			logger.debug("checkIfFaultTolerantVMNeedsShutdown() - result: {}", bShutdown);
		}
		
		return bShutdown;	
	}
}
