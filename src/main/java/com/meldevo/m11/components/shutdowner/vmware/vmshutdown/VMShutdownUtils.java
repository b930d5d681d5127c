/*
 * Helpers for shutting down VMware guests. The first blocks until a vCenter-driven restart of VMs
 * for the critical host has finished. The second picks how long a VM shutdown may take, from its
 * priority or from per-UPS or global settings. The third asks an ESXi host directly for its VMs
 * when vCenter is not used. The collaborators come in through Lombok setters that reject null, and
 * each one must be set before the method that uses it runs.
 */
package com.meldevo.m11.components.shutdowner.vmware.vmshutdown;

import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.vmware.VMHostState;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMPrioritizationDurations;
import com.meldevo.m11.components.webserver.model.VMPriority;
import com.meldevo.m11.components.webserver.util.AdvancedSetupHelper;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualizationLoggingUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Setter
public class VMShutdownUtils
{
	private static final Logger logger = LogManager.getLogger(VMShutdownUtils.class);	

	@NonNull private VirtualizationLoggingUtils virtualLoggingUtils;
	@NonNull private VirtualConfigurationManager virtualConfigUtils;
	@NonNull private HostSystemUtils hostSystemUtils;
	@NonNull private AdvancedSetupHelper advancedSetupHelper;
    @NonNull private VMWareConnection vmwareConnection;

	/**
	 * Polls the shutdown state once a second and returns only when no VM startup is reported for
	 * the critical host name. The startup event is logged once, and only if a startup was already
	 * in progress on entry.
	 */
	public void waitIfVMStartupInProgress(ShutdownState ss, VMHostState hostState)
	{
		logger.debug("waitIfVMStartupInProgress() - start");

		/*
		 *  if vCenter host recovers whilst we are shutting down the VMs, it will 
		 *  restart the VMs that were switched off, so wait for this to finish
		 */
		if (ss.isVMWareVMStartupInProgress(hostState.getCriticalHostName()))
		{
			virtualLoggingUtils.logVirtualizationStartupInProgressEvent(hostState.getMappedHostName());

			do
			{
				try
				{
					TimeUnit.SECONDS.sleep(1);
				}
				catch (InterruptedException ex)
				{ }
			}
			while (ss.isVMWareVMStartupInProgress(hostState.getCriticalHostName()));
		}

		logger.debug("waitIfVMStartupInProgress() - end");
	}	
	
	/**
	 * With no priority, the duration comes from the per-UPS setup when sdCalculated is true, or 0
	 * if no setup is stored for upsID; otherwise it comes from the global
	 * guest_vm_vapp_shutdown_duration setting. With a priority, the value from durations is used.
	 * For example, a null priority with sdCalculated false returns the global value and ignores
	 * durations and upsID.
	 */
	public int getVMShutdownDuration(VMPrioritizationDurations durations, VMPriority vmPriority, boolean sdCalculated, int upsID)
	{
		int duration = 0;

		if (vmPriority == null)
		{
			if (sdCalculated)
			{
				UPSSetup upsSetup;

				upsSetup = advancedSetupHelper.readUPSSetupFromConfig(upsID);

				if (upsSetup != null)
				{
					duration = upsSetup.getVMSettings().getGuestVMVappShutdownDuration();
				}
			}
			else
			{
				duration = virtualConfigUtils.getDurationGlobal("guest_vm_vapp_shutdown_duration");
			}
		}
		else
		{
			duration = durations.getDuration(vmPriority);
		}

		return duration;
	}
	
	/**
	 * Returns null whenever no list is obtained. That happens when the vCenter service instance is
	 * valid and bDirectConnect is false, when the ESXi connection or host lookup fails, when the
	 * host is in maintenance mode or not powered on, or when an exception is logged.
	 */
	public VirtualMachine[] getVMsForShutdownViaESXiHost(boolean bDirectConnect, String hostName)
	{
		VirtualMachine[] vmArray = null;

		try
		{
			logger.debug("getVMsForShutdownViaESXiHost() - host: {}", hostName);

			/*
			 *  bDirectConnect skips the check for serviceInstance validity, and goes direct to the host
			 */

			if (bDirectConnect || !vmwareConnection.validateServiceInstance())
			{
				/*
				 *  direct connect to the ESXi host; we'll compile the list of VMs to shutdown
				 */
				logger.debug("getVMsForShutdownViaESXiHost() - connect directly to host to get list of VMs");

				ServiceInstance esxiServiceInstance = vmwareConnection.getESXiHostInstance(hostName);

				if (esxiServiceInstance != null)
				{
					HostSystem esxi = hostSystemUtils.getHostUsingIPOrDNSName(esxiServiceInstance, hostName);

					if (esxi != null)
					{
						if (esxi.getRuntime().isInMaintenanceMode())
						{
							return vmArray;
						}

						if (hostSystemUtils.checkIfHostIsPoweredOn(esxi))
						{
							vmArray = hostSystemUtils.getVirtualMachines(esxi);
						}
					}
				}
				else
				{
					logger.debug("getVMsForShutdownViaESXiHost() - serviceInstance is null, unable to get list of VMs");
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("getVMsForShutdownViaESXiHost() - Exception: ", ex);
		}

		return vmArray;
	}
}
