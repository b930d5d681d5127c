/*
 * Shuts down one standalone ESXi host directly through its own VMware service instance, using the
 * host list that StandardHost fills. hostShutdown resolves the configured server address to an IP
 * and finds the matching HostSystem. It then logs a shutdown event, runs a forced shutdown task
 * and polls once a second until the host stops reporting powered on. pcnsOSShutdown then shuts
 * down the local OS, but only when hosts were queued and the product is not installed on the vMA.
 */
package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.components.webserver.util.virtualization.vmware.HostSystemUtils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.pcns.ServiceManager;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Standalone ESXi host that is shut down directly through its own service instance.
 */
public class ESXUnmanagedStandaloneHost extends StandardHost {
	private final static Logger logger = LogManager.getLogger(ESXUnmanagedStandaloneHost.class);
	private VMWareConnection vmwareConnection;
	
	public ESXUnmanagedStandaloneHost(ServiceManager services) {
		super(services);
		// The connection is captured once here; hostShutdown asks it for the ESXi service instance
		// at call time.
		this.vmwareConnection=services.getVmWareConnection();
	}
	
	
	/**
	 * Shutting down the Host machine
	 */
	@Override
	public void hostShutdown() {
		logger.debug("start hostShutdown:" + virtualHostsToShutdown.toString());
		
		// An empty list means no host was selected for this event, so the ESXi host is never
		// contacted.
		if (this.virtualHostsToShutdown.isEmpty()) {
			logger.debug("no hosts in need of shutting down");
			return;
		}
		
		try {
			HostSystem hostSystem = null;
			boolean isHostShutdownInProgress = false;
			
			HostSystemUtils hostSystemUtils = services.getHostSystemUtils();
			ServiceInstance esxHost = this.vmwareConnection.getESXiHostInstance();			
			// The configured address may be a host name, so it is resolved first and the lookup
			// below matches on the resulting IP.
			String hostIP = services.getVirtualConfigurationManager().getIPFromHostName(services.getVirtualConfigurationManager().getServerIP());
			if (hostIP != null && esxHost != null) {
				hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(esxHost, hostIP);
				if (hostSystem != null) {
					logger.debug("Standalone Host: " + hostSystem.getName());
					services.getVirtualLoggingUtils().logHostShutdownEvent(services.getVirtualConfigurationManager().getServerIP());
					// waitForTask blocks until the vSphere task ends and returns its state string;
					// only "success" sets the flag that starts the wait loop.
					String ret=hostSystem.shutdownHost_Task(true).waitForTask();
					if(ret.equals("success")) {
						logger.debug("Host Shutdown Successfully");
						isHostShutdownInProgress = true;
					} else {
						logger.debug("Host could not be Shutdown Successfully");
					}
				}
			}
		
			if (isHostShutdownInProgress) {
				logger.debug("Before wait for host to be in poweredOn/disconnected state");
			// Now we will wait till the Host gets powered-off
				while (hostSystemUtils.checkIfHostIsPoweredOn(hostSystem)) {
					logger.trace("Waiting for standalone host to be in poweredOff/disconnected state");
					Thread.sleep(1000L);
				}
				logger.debug("After wait for host to be in poweredOn/disconnected state");
			}

		} catch (Exception ex) {
			// Every failure is logged here and none propagates, so the caller's shutdown sequence
			// is not interrupted by an exception.
			logger.error("hostShutdown", ex);
		}
	}
	
	/** 
	 * Shutting down the OS
	 */
	@Override
	public void pcnsOSShutdown() {		
		if (this.virtualHostsToShutdown.isEmpty()) {
			logger.debug("not shutting down the host, so not shutting down OS");
			return;
		}

		// When installed on the vMA, the local OS is left running and only the ESXi host is shut
		// down.
		if (!services.getVirtualConfigurationManager().isPCNSInstalledOnVMA()){
			super.doOSShutdown();
		}
	}
}
