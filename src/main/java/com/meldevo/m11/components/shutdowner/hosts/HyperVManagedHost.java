/*
 * Runs Hyper-V hosts through maintenance, shutdown and recovery, using the host list and state
 * inherited from StandardHost and the HyperVUtils helpers. vMTasks and hostShutdown each pick
 * their enable flag and duration from the advanced settings of ups_setup_idx when the trigger is
 * an AdvancedGroupEvent, and from the global settings otherwise. Both then start one thread per
 * listed host and join them all before returning. On recovery, performStartup takes hosts out of
 * maintenance unless a critical event is still active or the host is locked for shutdown.
 * pcnsHostShutdown unlocks the non-critical hosts after the base shutdown, so a later startup can
 * recover them.
 */
package com.meldevo.m11.components.shutdowner.hosts;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.m11.components.webserver.util.virtualization.hyperv.HyperVUtils;
import com.meldevo.pcns.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HyperVManagedHost  extends StandardHost {
	private final static Logger logger = LogManager.getLogger(HyperVManagedHost.class);
	/**
	 * The path is relative, so the file is resolved against the process working directory.
	 */
	private static final String logFile = ".\\psScripts\\powershellDebug.log";
	
	public HyperVManagedHost(ServiceManager services) {
		super(services);
	}
	

	@Override
	public void initialize (IEventConsumer theShutdowner,  
	IDataSource tdm, 
	Event theTriggerEvent, 
	ShutdownState theState, 
	IPermanentStorage theStateStorage) 
	{		
		super.initialize( theShutdowner, tdm, theTriggerEvent, theState, theStateStorage);
		boolean isFileCreated = false;
		try {
	        File myObj = new File(logFile);
	        // An existing file is kept as is; createNewFile runs only when the file is missing.
	        if (!myObj.exists()) {
	        	isFileCreated = myObj.createNewFile();
	        }
	      } catch (IOException e) {
	    	  logger.debug("initialize() - Error creating log file ",e);
	      }
		if(!isFileCreated) {
			logger.debug("initialize() - Failed to create log file.");
		}
	}

	/*
	Starts Hyper-V host maintenance mode, using the advanced group settings
	when triggered by an advanced group event and the global settings otherwise.
	*/
	@Override
	public void vMTasks() {
		// Stays 0 unless maintenance mode is enabled, because the duration is read only in that
		// case.
		int vmTaskTimer = 0;
		boolean enableMaintenanceMode = false;

		// An AdvancedGroupEvent reads its settings per setup index; any other trigger reads the
		// global keys of the same name.
		if(theTriggerEvent instanceof AdvancedGroupEvent){
			enableMaintenanceMode = this.services.getVirtualConfigurationManager().getBooleanAdvanced(this.ups_setup_idx, "enable_host_maintenance");
			if (enableMaintenanceMode) {
				vmTaskTimer = this.services.getVirtualConfigurationManager().getDurationAdvanced(this.ups_setup_idx, "host_maintenance_duration");
			}
		} else {
			enableMaintenanceMode = this.services.getVirtualConfigurationManager().getBooleanGlobal("enable_host_maintenance");
			if (enableMaintenanceMode) {
				vmTaskTimer = this.services.getVirtualConfigurationManager().getDurationGlobal("host_maintenance_duration");
			}	
		}
		if (enableMaintenanceMode){
			this.hostsStartMaintenanceMode(vmTaskTimer);
		} else {
			logger.debug("Host Maintenance is disabled");
		}	
	}

	private void hostsStartMaintenanceMode(int duration)
	{
		// With no hosts, no event is logged and no thread is started.
		if(virtualHostsToShutdown==null || virtualHostsToShutdown.size()==0) {
			
			return;
		}	
		// Every maintenance call targets this configured server; without one, no host is touched.
		String vmmServer = this.services.getVirtualConfigurationManager().getServerIP();
		if(vmmServer != null) {
			logger.debug("hostsStartMaintenanceMode HyperV, hosts:" +virtualHostsToShutdown);

			try{
				// The formatter takes a Vector, so the host set is copied into one first.
				Vector<String> hosts=new Vector<>();
				for(String hn:virtualHostsToShutdown)
					hosts.add(hn);
				String theEvent=null;
				try {
					// 87: single host entering maintenance mode, 88: multiple hosts
					int eventCode;
					if(virtualHostsToShutdown.size()==1)
						eventCode=87;
					else
						eventCode=88;

					theEvent=new VirtualizationFeaturesFormatter(Integer.valueOf(eventCode),hosts).format(null);
					// A formatting failure only skips the event; maintenance mode still starts for
					// every host below.
					if(theEvent!=null)
						this.services.getApplicationErrorHandler().put(theEvent);
				} catch (UnsupportedLocaleException | FormatterException e) {
					logger.error("Hyperv_HostStartingMaintenanceMode_Event: Unable to log event");
				}
				
				
				// Each non-null host gets its own thread, so all hosts enter maintenance at once
				// and the join loop makes this method return only after the slowest one.
				List<Thread> threads = new ArrayList<>();
				for (String host : this.virtualHostsToShutdown) {
					if (host !=null) {
						Thread stopMaintenanceModeThread = new Thread(new StartMaintenanceThread(vmmServer, host, duration, services.getHyperVUtils()));
						stopMaintenanceModeThread.start();
						threads.add(stopMaintenanceModeThread);	
					}
				}
				
				try {
					for (Thread t : threads) {
						t.join();
					}
				} catch (InterruptedException e) {
					logger.error("InterruptedException hostsStartMaintenanceMode: " + e.getMessage());
				}
			} catch(Exception e) {
				logger.error("hostsStartMaintenanceMode: " + e.getMessage());
			}
		} else {
			logger.debug("hostsStartMaintenanceMode: Unable to get Server_IP from config");
		}
	}

	/**
	 * Holds the arguments for one host's maintenance call so that the call can run on its own
	 * thread.
	 */
	private static class StartMaintenanceThread implements Runnable {
	    private String vmmServer;
	    private String hostName;
	    private int duration;
	    private HyperVUtils hyperVUtils;


	    public StartMaintenanceThread(String vmmServer, String hostName, int duration, @NonNull HyperVUtils hyperVUtils) {
	    	
	        this.vmmServer = vmmServer;
	        this.hostName = hostName;
	        this.duration = duration;
	        this.hyperVUtils = hyperVUtils;
	        
	    }

	    @Override
	    public void run() {
	    	hyperVUtils.hostStartMaintenanceMode(vmmServer, hostName, duration);        
	    }
	}
	
	@Override
	public void hostShutdown() {
		logger.debug("hostShutdown");
		boolean enableShutdown = false;
		int shutdownDuration = 300;
		
		if (theTriggerEvent instanceof AdvancedGroupEvent) {
			logger.debug("hostShutdown AdvancedGroupEvent");
			enableShutdown = services.getVirtualConfigurationManager().getBooleanAdvanced(ups_setup_idx, "enable_host_shutdown");
			if (enableShutdown) {
				shutdownDuration = services.getVirtualConfigurationManager().getDurationAdvanced(ups_setup_idx, "host_shutdown_duration");
			}
		} else {
			logger.debug("hostShutdown standard Event");
			enableShutdown = services.getVirtualConfigurationManager().getBooleanGlobal("enable_host_shutdown");
			if (enableShutdown) {
				shutdownDuration = services.getVirtualConfigurationManager().getDurationGlobal("host_shutdown_duration");
			}
		}
		
		if(enableShutdown) {
			logger.debug("Shutdown enabled. Duration:{}", shutdownDuration);
			String server = services.getVirtualConfigurationManager().getServerIP();
			List<Thread> threads = new ArrayList<>();
			// As in hostsStartMaintenanceMode, each non-null host is stopped on its own thread,
			// and hostShutdown blocks until every thread has returned.
			for (String host : virtualHostsToShutdown) {
				if (host !=null) {
					Thread stopHost = new Thread(new StopHostThread(server, host, shutdownDuration, services));
					stopHost.start();
					threads.add(stopHost);	
				}
			}
			try {
				logger.debug("Waitng for all threads to stop");
				for (Thread t : threads) {
					t.join();
				}
				logger.debug("All threads stopped");
			} catch (InterruptedException e) {
				logger.error("InterruptedException hostShutdown: " + e.getMessage());
				// Restores the interrupt flag so code further up the stack can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Per-host worker: logs a target-host shutdown event, then stops that host through
	 * HyperVUtils.
	 */
	private static class StopHostThread implements Runnable {
	    private String vmmServer;
	    private String hostName;
	    private int duration;
	    private ServiceManager services;


	    public StopHostThread(String vmmServer, String hostName, int shutdownDuration, @NonNull ServiceManager services) {
	    	
	        this.vmmServer = vmmServer;
	        this.hostName = hostName;
	        this.duration = shutdownDuration;
	        this.services = services;
	        
	    }

	    @Override
	    public void run() {
	    	logger.debug("StopHostThread.run()");
	    	// The event is logged before the stop call, so it is recorded even when stopHost fails
	    	// or throws.
	    	services.getVirtualLoggingUtils().logTargetHostShutdownEvent(hostName);
	    	services.getHyperVUtils().stopHost(vmmServer, hostName, duration);        
	    	logger.debug("StopHostThread.run() end");
	    }
	}

	@Override
	public void performStartup(PreConditionsSynchronizer ups_shutdown_data_sync)
	{
		String vmmServer = services.getVirtualConfigurationManager().getServerIP();
		List<String> recoveredHosts = new ArrayList<>();	
		// Without a configured server, no host is taken out of maintenance.
		if(vmmServer != null) {
			logger.debug("performStartup(): virtualHostsToShutdown {}", virtualHostsToShutdown);
			recoveredHosts = hostsStopMaintenanceMode(virtualHostsToShutdown, vmmServer);	
		} else {
			logger.debug("performStartup: Unable to get Server_IP from config");
		}
	}

	/**
	 * Returns the hosts actually taken out of maintenance. A host is skipped when it is null, has
	 * an active critical event, or is locked for shutdown. It is added only when
	 * hostStopMaintenanceMode returns true, and its shutdown mark is cleared at the same time.
	 * Example: with {h1, h2}, h2 locked and h1's call succeeding, the result is [h1].
	 */
	public List<String> hostsStopMaintenanceMode(Set<String> hostSet, String vmmServer) {
		List<String> recoveredHosts = new ArrayList<>();
		logger.debug ("hostsStopMaintenanceMode HyperV: hostSet {}", hostSet );
		// An exception ends the loop early, but the hosts recovered before it are still returned.
		try {
			for(String hn:hostSet) {
				if(hn !=null && !theState.checkIfCriticalEventActive(hn)){

					logger.debug("hostsStopMaintenanceMode: " + hn);
					if(virtualisationStatusStore.isHostLockedForShutdown(hn)) {
						logger.debug("Host locked for shutdown, cancelling stop maintenance: " + hn);
					} else if(services.getHyperVUtils().hostStopMaintenanceMode(vmmServer, hn)) {
						virtualisationStatusStore.clearHostForShutdown(hn);
						recoveredHosts.add(hn);
					}
				}
			}
			
		}catch (Exception e) {
			logger.error("hostsStopMaintenanceMode: {}", e);
		}
		logger.debug ("hostsStopMaintenanceMode() - end.  hostSet {}, recoveredHosts: {}", hostSet, recoveredHosts );
		return recoveredHosts;
	}
	
	@Override
	public void pcnsHostShutdown() {
		logger.debug("pcnsHostShutdown");
		super.pcnsHostShutdown();
		// Critical hosts stay locked; every other listed host is unlocked so
		// hostsStopMaintenanceMode will not skip it later.
		for(String hn : this.virtualHostsToShutdown) {
			if(!services.getVirtualConfigurationManager().isCriticalHost(theState, hn)) {
				virtualisationStatusStore.unlockHostForShutdown(hn);
			}
		}
	}
}
