package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.shutdowner.hosts.PreConditionsSynchronizer;
import com.meldevo.m11.components.shutdowner.hosts.StandardHost;
import com.meldevo.m11.components.webserver.util.virtualization.VirtualisationStatusStore;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task that shuts down critical hosts that are still running and starts up hosts that need to be powered on
 */
public class VirtualHostStatusTask implements Runnable {

	/** Logging using log4j. */
	private static final Logger logger	= LogManager.getLogger(VirtualHostStatusTask.class);

	private IDataSource theDataSource;
	private ShutdownSequencer theShutdownSequencer;
	private ShutdownState theShutdownState;
	private IPermanentStorage thePermanentStorage;
	private IEventConsumer theEventConsumer;
	private ServiceManager services;
	private VirtualisationStatusStore virtualisationStatusStore;

	/**
	 * Instantiate a new VirtualHostStatusTask and initialise required data
	 * 
	 * @param theDataSource
	 * @param theShutdownSequencer
	 * @param thePermanentStorage
	 * @param theEventConsumer
	 * @param services
	 * @param theShutdownState
	 */
	public VirtualHostStatusTask(
			IDataSource theDataSource, ShutdownSequencer theShutdownSequencer,
			ShutdownState theShutdownState,
			IPermanentStorage thePermanentStorage,
			IEventConsumer theEventConsumer,
			@NonNull ServiceManager services) {
		// Explicit check so a null manager fails here, before the store is read from it.
		if (services == null) {
			throw new IllegalArgumentException("sm is marked non-null but is null");
		}

		this.services = services;
		this.virtualisationStatusStore = services.getVirtualisationStatusStore();
		
		this.theDataSource = theDataSource;
		this.theShutdownSequencer = theShutdownSequencer;
		this.theShutdownState = theShutdownState;
		this.thePermanentStorage = thePermanentStorage;
		this.theEventConsumer = theEventConsumer;

		// Runs at construction: hosts without a critical timer are unlocked, then stored locked
		// hosts no longer in the configuration are cleared.
		virtualisationStatusStore.unlockNonCriticalHosts(getCriticalHosts());
		clearInvalidLockedHostsFromPropertiesFile();
	}

	/**
	 * main method
	 */
	@Override
	public void run() {

		// Without at least one IP address the data source is not ready, so the whole pass is
		// skipped until a later run.
		if (!isAppInitialised()) {
			logger.debug("run() - application not initialized");
			return;
		}

		logger.trace("run() - start");

		// Any exception is caught so one failed pass does not stop later scheduled runs of this
		// task.
		try {
			// Shutdown of critical hosts is handled before startup so a host that should be off is
			// not started in the same pass.
			checkStopCriticalHostsThatAreRunning();
			checkPerformStartup();

		} catch (Exception e) {
			logger.error("run() - Unexpected exception: ", e);
		}

		logger.trace("run() - end");
	}

	/**
	 * Check for critical hosts that are running and start their shutdown sequence 
	 */
	@SuppressWarnings("rawtypes")
	void checkStopCriticalHostsThatAreRunning() {

		int numCritShutdowns = theShutdownState.getCriticalShutdownTimersCount();
		if ( numCritShutdowns <= 0 ) {
			logger.trace("checkStopCriticalHostsThatAreRunning() - no critical timers, host shutdown not required");
			return;
		}

		logger.debug("checkStopCriticalHostsThatAreRunning() - critical timers, check if hosts need to be shut down");

		LinkedHashSet<String> shutdown_hosts = new LinkedHashSet<>();

		logger.debug("checkStopCriticalHostsThatAreRunning() - seek Lock");
		// The timer list is read under its own lock; host shutdown is started after the lock is
		// released so a long shutdown does not block timer updates.
		synchronized (theShutdownState.getCriticalShutdownTimersLock()) {
			logger.debug("checkStopCriticalHostsThatAreRunning() - got Lock");

			Iterator<ShutdownTimer> itr = theShutdownState.getCriticalShutdownTimersList().iterator();
			while (itr.hasNext()) {
				ShutdownTimer theShutdownTimer = itr.next();
				shutdown_hosts.addAll(theShutdownTimer.getHostsToShutdown().keySet());
			}
			logger.debug("checkStopCriticalHostsThatAreRunning() - critical timer active for host(s): {}", shutdown_hosts);

			itr = theShutdownState.getCriticalShutdownTimersList().iterator();
			while( itr.hasNext() ) {
				ShutdownTimer theShutdownTimer = itr.next();
				if( theShutdownTimer.isShutdownInProgress() ) {
					logger.debug("checkStopCriticalHostsThatAreRunning() - active shutdown for host(s): {}", theShutdownTimer.getHostsToShutdown());
					// Hosts whose timer is already shutting down are dropped so the same host is
					// not shut down twice.
					shutdown_hosts.removeAll(theShutdownTimer.getHostsToShutdown().keySet());
				}
			}

		}

		logger.debug("checkStopCriticalHostsThatAreRunning() - free Lock");
		if( shutdown_hosts.isEmpty() ) {
			logger.debug("checkStopCriticalHostsThatAreRunning() - shutdown_hosts is empty.");
			return;
		}

		logger.debug("checkStopCriticalHostsThatAreRunning() - host(s): {} should be off", shutdown_hosts);

		StandardHost theHostObj = theShutdownSequencer.getHostType();
		theHostObj.setHostSet(shutdown_hosts);
		theHostObj.initialize(theEventConsumer,
				theDataSource,
				null,
				theShutdownState,
				thePermanentStorage );

		//Ask for a shutdown
		theHostObj.shutdownCriticalHosts();
	}

	/**
	 * Checks for hosts that need to be powered on and starts up the hosts 
	 */
	void checkPerformStartup() {
		
		logger.trace("checkPerformStartup() - start");
		// On ESXi, startup only continues for a managed host; other platforms always continue.
		if( services.getVirtualConfigurationManager().isESXi() ) {
			//continue only for ESXi managed system
			if( ! services.getVirtualConfigurationManager().isManagedHost() ) {
				return;
			}
		}
		
		// Passing false reads the host set for startup, while
		// clearInvalidLockedHostsFromPropertiesFile passes true for locked hosts.
		LinkedHashSet<String> hostSet = virtualisationStatusStore.getHostSetFromVirtualizationFileStore(false);
		
		String witnessHost = virtualisationStatusStore.getProperty( "Witness_VM_HOST" );
		
		if (witnessHost != null) {
			logger.debug("checkPerformStartup() - adding vSAN witness host {} to startup list", witnessHost);
			hostSet.add(witnessHost);
		}
		// Also add VM and vApp hosts
		hostSet.addAll(virtualisationStatusStore.getVMAndVAppHostList());
		
		String vcsaIP = virtualisationStatusStore.getProperty( "VCSA_HOST" );
		String vcsaName = virtualisationStatusStore.getProperty( "VCSA_HOSTNAME" );
		
		if (vcsaIP != null || vcsaName != null) {
			logger.debug("checkPerformStartup() - checking if vCSA host {} (IP: {}) needs to be added to startup "
					+ "list", vcsaName, vcsaIP);
			
			// The vCSA host is added only when neither its IP nor its name is already present,
			// avoiding a second start under another key; it is added by IP, or by name when only
			// the name is set.
			if ( ! hostSet.contains(vcsaIP) && ! hostSet.contains(vcsaName)) {
				logger.debug("checkPerformStartup() - adding vCSA host {} (IP: {}) to startup list", vcsaName, vcsaIP);
				hostSet.add(vcsaIP != null ? vcsaIP : vcsaName);
			}
		}
		
		// Falls back to starting the vCSA host alone when nothing else is listed but HA or vCLS is
		// disabled.
		if (hostSet.isEmpty() && virtualisationStatusStore.isHAorVCLSDisabled() && vcsaIP != null) {
			// The set is empty but HA or VCLS is disabled, therefore attempt to start the vCSA host
			logger.debug("checkPerformStartup() - adding vcsaHostIP to hostSet, vCSAHostIP: {}", vcsaIP);
			hostSet.add(vcsaIP);
		}
		
		if (hostSet.isEmpty()) {
			// An empty set still continues when a stopped HCI cluster needs starting.
			if ( isHCIClusterStartupNeeded() ) {
				logger.debug("checkPerformStartup() - only HCI cluster to start");
			} else {
				return;
			}
		} else {
			logger.info("checkPerformStartup() - hostSet: {}", hostSet );
		}
		
		if( services.getVirtualConfigurationManager().isStartupWaitsForAllHostsOnlineEnabled() ||
				services.getVirtualConfigurationManager().isNutanixESXi() || 
				services.getVirtualConfigurationManager().isNutanixAHV() ||
                services.getVirtualConfigurationManager().isHyperflex()
				) {
			// Wait for all hosts to be online before starting the VMs: always for Nutanix ESXi, Nutanix AHV
			// and Hyperflex, otherwise only when waiting for all hosts online is enabled
			logger.info("checkPerformStartup() - start all hosts together, wait for all hosts online is enabled");
			StandardHost theHostObj = theShutdownSequencer.getHostType();
			theHostObj.setPerformingStartup(true);
			theHostObj.setHostSet(hostSet);
			theHostObj.initialize(theEventConsumer,
										theDataSource,
										null,
										theShutdownState,
										thePermanentStorage );

			theHostObj.performStartup();

		} else {
			logger.debug("checkPerformStartup() - start hosts, without waiting for all to be ready");
			// Sized to the set, counted down once per host, critical or started, so await returns
			// only after every host is handled; a startup that never returns blocks this pass.
			CountDownLatch hostStartupMonitor = new CountDownLatch(hostSet.size());
			// One synchronizer shared by all startup threads in this pass.
			PreConditionsSynchronizer preConditionsSync = new PreConditionsSynchronizer();
			for( String host : hostSet ) {
				// Critical hosts are skipped here only in the per-host path; the all-together path
				// above does not filter them.
				if( services.getVirtualConfigurationManager().isCriticalHost(theShutdownState, host) ) {
					// Critical hosts are not started here
					logger.debug("checkPerformStartup() - skipping critical host: {}", host);
					hostStartupMonitor.countDown();
					continue;
				}
				Runnable start_host = createHostStartupThread(host, hostStartupMonitor, preConditionsSync );
				//Fork/thread the startup
				services.getThreadService().execute(start_host);
			}
			logger.debug("checkPerformStartup() - waiting for host startup threads to complete");
			try {
				hostStartupMonitor.await();
			} catch (InterruptedException e1) {
				logger.warn(e1);
			}
			logger.debug("checkPerformStartup() - startup threads complete");
		}

	}

	private boolean isHCIClusterStartupNeeded() {
		if( !services.getVirtualConfigurationManager().isHCISystem() ) {
			logger.trace("isHCIClusterStartupNeeded - not an HCI system, no cluster startup needed");
			return false;
		}
		
		if( !virtualisationStatusStore.isHCIClusterStopped() ) {
			logger.trace("isHCIClusterStartupNeeded - HCI system, but no cluster stopped, no startup needed");
			return false;
		}
		
		logger.debug("isHCIClusterStartupNeeded - HCI system, cluster stopped, startup needed");
		return true;
	}

	private Runnable createHostStartupThread(String host,
			final CountDownLatch latch, PreConditionsSynchronizer preConditionsSync ) {
		
		logger.debug("createHostStartupThread() - attempt startup of host: {}", host);
		// Each host gets its own StandardHost from the sequencer and its own one-host set, so the
		// threads do not share host state.
		StandardHost hostObj = theShutdownSequencer.getHostType();
		LinkedHashSet<String> hostSet = new LinkedHashSet<>();
		hostSet.add(host);
		hostObj.setPerformingStartup(true);
		hostObj.setHostSet(hostSet);
		hostObj.initialize(theEventConsumer,
				theDataSource,
				null,
				theShutdownState,
				thePermanentStorage );
		
		return new Runnable() {
			StandardHost myHost = hostObj;
			CountDownLatch cdl = latch;
			
			@Override
			public void run() {
				logger.debug("createHostStartupThread() - run Startup of host: {}", myHost.getHostSet());
				try {
					hostObj.performStartup(preConditionsSync);
				} finally {
					// Counts down after a normal return or an exception from performStartup.
					cdl.countDown();
				}
			}
			
		};
	}

	/**
	 * Checks to make sure we have an IPaddress, if not, than we are not initialized
	 * 
	 * @return true, if checks if is app initialised
	 */
	protected boolean isAppInitialised() {
		
		boolean bIsInitialized = false;
		
		logger.trace("isAppInitialised");
		
		try {
			GetResult result = theDataSource.get( TCPIPCommunication.IpAddress.getObjectId());
			// A null result or value means no address yet; a Vector counts as initialised when it
			// holds at least one InetAddress.
			if (result == null || result.getValue() == null) {
				bIsInitialized = false;
			} else if ( result.getValue() instanceof InetAddress) {
				bIsInitialized = true;
			} else if ( result.getValue() instanceof Vector) {
				int validIP = 0;
				Vector<?> theIPs = (Vector<?>) result.getValue();
				@SuppressWarnings("rawtypes")
				Iterator itr = theIPs.iterator();
				while (itr.hasNext()) {
					if( itr.next() instanceof InetAddress ) {
						validIP++;
					}
				}
				if( validIP > 0 ) {
					bIsInitialized = true;
				}
			} else {
				logger.trace("isAppInitialised() - unexpected type: {}", result.getValue().getClass());
			}
		} catch (InvalidObjectIdException | CommunicationException e) {
			logger.trace("isAppInitialised() - unable to get IPAddress: {}", e.getLocalizedMessage());
			bIsInitialized = false;
		}
		
		return bIsInitialized;
	}

	/**
	 * Add all critical host server names that have a running CriticalShutdownTimer  
	 * 
	 * @return the critical hosts, empty unless this is a managed ESXi setup
	 */
	@SuppressWarnings("rawtypes")
	private Set<String> getCriticalHosts( ) {
		Set<String> criticalHosts = new LinkedHashSet<>();

		try {
			// Critical hosts are collected only on managed ESXi, so elsewhere every host is
			// unlocked by the constructor.
			if( services.getVirtualConfigurationManager().isManagedESXi() ) {

				logger.debug("getCriticalHosts() - seek Lock");
				synchronized (theShutdownState.getCriticalShutdownTimersLock()) {
					logger.debug("getCriticalHosts() - got Lock");
					Iterator<ShutdownTimer> itr = theShutdownState.getCriticalShutdownTimersList().iterator();
					while (itr.hasNext()) {
						ShutdownTimer theShutdownTimer = itr.next();
						criticalHosts.addAll(theShutdownTimer.getHostsToShutdown().keySet());
					}
				}
				logger.debug("getCriticalHosts() - free Lock");
			}
		} catch (Exception e) {
			logger.error("getCriticalHosts() - Exception: ", e);
		}

		logger.debug("getCriticalHosts() - result: {}", criticalHosts );
		return criticalHosts;
	}

	/**
	 * Gets the locked hosts from the virtualisation status store and checks if they are still a valid part of the configuration; if not, the host is cleared from the store
	 */
	private void clearInvalidLockedHostsFromPropertiesFile() {
		LinkedHashSet<String> hostSet = virtualisationStatusStore.getHostSetFromVirtualizationFileStore(true);
		
		if(hostSet == null || hostSet.isEmpty())
			return;
		
		LinkedHashSet<String> hostNamesAndIpsSet;
		// On Hyper-V only localhost counts as part of the setup.
		if( services.getVirtualConfigurationManager().isHyperV() ) {
			hostNamesAndIpsSet = new LinkedHashSet<>();
			hostNamesAndIpsSet.add("localhost");
		} else {
			hostNamesAndIpsSet = services.getVirtualConfigurationManager().getConfiguredHosts();	
		}
		
		for (String host : hostSet ) {
			if( ! services.getVirtualConfigurationManager().isHostInCurrentSetup(hostNamesAndIpsSet, host) ) {
				virtualisationStatusStore.clearHostForShutdown(host);
				logger.debug("clearInvalidLockedHostsFromPropertiesFile() - removed invalid locked host: {} from property file", host );
			}
		}
	}
}
