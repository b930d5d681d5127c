package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.shutdowner.hosts.StandardHost;
import com.meldevo.m11.components.webserver.model.SSHActionTrigger;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.oslogger.OperatingSystemEventLogger;
import com.meldevo.pcns.sshservice.SSHActionManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents the master thread for the Shutdown action.
 * All sequence threads synchronise with each other at shared waypoints.
 */
public class MasterSequenceThread
		extends Thread
	{

	private static final Logger logger = LogManager.getLogger(MasterSequenceThread.class);

	private StandardHost host;

	private Event triggerEvent;

	private ShutdownState theState;

	private IPermanentStorage aPermanentStorage;

	private ShutdownSequencer sequencer;

	private IEventConsumer eventConsumer;

	private IDataSource dataSource;

	private String setupName = "";

	// Number of waypoint slots this thread has incremented
	private int waypointsReached = 0;

	//Used for locking hosts that one or more thread is processing
	private static final Object lock = new Object();

	/**
	 * Thread Count.
	 */
	protected static AtomicInteger ThreadCount = new AtomicInteger(0);

	/**
	 * Waypoint counters shared by all sequence threads.
	 * 
	 * Of significance in the master sequence is Waypoint[2] which is the last waypoint before the
	 * OS shutdown.
	 */
	protected static Integer[] Waypoint = null;

	//Used for locking hosts that are performing VM tasks
	private static LinkedHashSet<String> criticalHostsPerformingVMTasks = new LinkedHashSet<String>();

	private static LinkedHashSet<String> protectedHostsRunningCmdFile = new LinkedHashSet<String>();

	private static LinkedHashSet<String> criticalHostsShuttingDown = new LinkedHashSet<String>();

	private static LinkedHashSet<String> criticalHostsPerformingClusterStopOps = new LinkedHashSet<String>();

	private SSHActionManager sshActionMgr;

	private ServiceManager services;

	private OperatingSystemEventLogger osLogger;

	public MasterSequenceThread(StandardHost host,
			Event triggerEvent,
			ShutdownState theState,
			IPermanentStorage aPermanentStorage,
			ShutdownSequencer sequencer,
			IEventConsumer eventConsumer,
			IDataSource dataSource,
			SSHActionManager sshActionMgr,
			@NonNull ServiceManager sm)
		{
		this.services = sm;

		this.osLogger = services.getOperatingSystemEventLogger();

		this.host = host;
		this.triggerEvent = triggerEvent;
		this.theState = theState;
		this.aPermanentStorage = aPermanentStorage;
		this.sequencer = sequencer;
		this.eventConsumer = eventConsumer;
		this.dataSource = dataSource;
		this.sshActionMgr = sshActionMgr;

		// ThreadCount serves as the shared monitor for Waypoint and the thread count. The shown
		// code never reassigns it, so every instance locks the same object.
		synchronized (MasterSequenceThread.ThreadCount)
			{
			// The array is created once and shared by every later thread. Its four slots give
			// valid indices 0 to 3, and run uses 0, 1 and 2.
			if (MasterSequenceThread.Waypoint == null)
				{
				// the total number of waypoints used by the shutdown sequence
				MasterSequenceThread.Waypoint = new Integer[4];
				Arrays.fill(MasterSequenceThread.Waypoint, 0);
				}
			}
		}

	// implements the Runnable interface
	/**
	 * This method contains the steps required to perform a complete shutdown sequence in the Master
	 * thread.
	 */
	@Override
	public void run()
		{
		logger.info("Starting Master Shutdown Sequence with {}", this.host.getClass().getName());

		try
			{

			// Clear previously recorded shutdown reasons
			services.getShutdownLogger().clearShutdownReasons();

			/**
			 * STEP 1: Start Sequence
			 * also used to count the threads in the MasterSequenceThread class.
			 */
			StartSequence();

			// The instanceof test alone already rejects null. setupName stays empty for other
			// event types.
			if (this.triggerEvent != null && this.triggerEvent instanceof AdvancedGroupEvent)
				{
				setupName = ((AdvancedGroupEvent) triggerEvent).getGroupName();
				logger.info("UPS Setup: {}", setupName);
				}

			/**
			 * STEP 2: Initialise
			 * not threaded
			 */
			logger.info("STEP: Initialise");

			this.host.initialize(eventConsumer, dataSource, triggerEvent, theState, aPermanentStorage);

			logger.debug("protected hosts: {}", this.host.getProtectedHostList());
			logger.debug("critical hosts: {}", this.host.getHostSet());

			// This decides which path runs the command file. Only one of the pre-host or post-host
			// paths ever calls runShutdownCommandFile.
			boolean executeCommandFileAfterHostShutdown = this.host.isExecuteCommandFileAfterHostShutdown(this.triggerEvent);

			boolean advancedMode = "advanced".equals(services.getVirtualConfigurationManager().getUPSConfigMode());

			if (advancedMode)
				{
				logger.debug("{} blocking critical hosts for VM Operations", setupName);
				// Both sets are filled before Waypoint 0. This ensures every thread's blocks are
				// in place before any thread starts releasing or waiting on them.
				blockCriticalHosts(criticalHostsPerformingVMTasks);

				logger.debug("{} blocking critical hosts for host shutdown", setupName);
				blockCriticalHosts(criticalHostsShuttingDown);
				}

			logger.info("STEP: WayPoint - wait for all threads to lock all critical hosts");

			/**
			 * Waypoint 0
			 * 
			 * After we get to the waypoint, all threads have blocked their critical hosts
			 */
			WayPoint(0);

			// STEP 3: UPS Initiated Turn Off
			logger.info("STEP: Initialise UPS Turn Off");
			this.host.turnOffUpsOrOutlet(this.triggerEvent);

			// STEP 4: Enter retreat mode and disable HA
			logger.info("STEP: Entering retreat mode & Disabling HA");
			this.host.handleVCLS();

			// STEP 5: Run SSH Actions for pre-User VM Shutdown
			logger.info("STEP: Pre User VM Shutdown SSH Actions");
			runPreUserVMShutdownSSHActions();

			// STEP 6: VM tasks
			logger.info("STEP: VMTasks");
			this.host.vMTasks();

			// STEP 7: VCSA VM shutdown
			logger.info("STEP: VCSA VM Shutdown");
			this.host.VCSAVMShutdown();

			if (advancedMode)
				{
				logger.debug("{} releasing critical hosts with VM Operations completed", setupName);
				releaseCriticalHosts(criticalHostsPerformingVMTasks);

				logger.debug("{} waiting for critical hosts performing VM Operations", setupName);
				// This waits until the set is empty, meaning every thread has finished its VM
				// tasks, and not only this thread's hosts.
				waitForAllBlockedHosts(criticalHostsPerformingVMTasks);

				logger.debug("{} waiting for critical hosts performing Cluster Operations", setupName);
				// This checks only this thread's protected hosts against the cluster set, before
				// this thread adds its own critical hosts to it.
				waitForBlockedHosts(criticalHostsPerformingClusterStopOps);

				logger.debug("{} blocking critical hosts for Cluster Operations", setupName);
				blockCriticalHosts(criticalHostsPerformingClusterStopOps);
				}

			//STEP 9: Stop all cluster or HCI operations.
			logger.info("STEP: Perform cluster/HCI operations");
			this.host.performClusterStopOps();

			if (advancedMode)
				{
				logger.debug("{} releasing critical hosts with Cluster Operations completed", setupName);
				releaseCriticalHosts(criticalHostsPerformingClusterStopOps);

				logger.debug("{} waiting for critical hosts performing Cluster Operations", setupName);
				waitForAllBlockedHosts(criticalHostsPerformingClusterStopOps);
				}

			// STEP 10: Run SSH Actions for pre-Host Shutdown
			logger.info("STEP: Pre Host Shutdown SSH Actions");
			runPreHostShutdownSSHActions();

			// STEP: 11:  Run any command files pre-Host shutdown
			logger.info("STEP: Pre Host Shutdown Command Files");
			runPreHostShutdownCommandFiles(executeCommandFileAfterHostShutdown, advancedMode);

			// STEP 12: Enter Maintenance Mode
			logger.info("STEP: enter MaintenanceMode");
			this.host.enterMaintenanceMode();

			// STEP: 13:  Shutdown Host
			logger.info("STEP: host Shutdown");
			this.host.hostShutdown();

			// Waypoint 1
			logger.info("STEP: WayPoint - wait for all threads before PCNS Host Shutdown");
			// Every thread must finish hostShutdown before any thread starts the PCNS host
			// shutdown.
			WayPoint(1);

			// STEP: 14: PCNS Shutdown communication
			logger.info("STEP: PCNS Host shutdown");
			this.host.pcnsHostShutdown();

			if (advancedMode)
				{
				logger.debug("{} releasing critical hosts with host shutdown completed", setupName);
				releaseCriticalHosts(criticalHostsShuttingDown);

				logger.debug("{} waiting for critical hosts performing host shutdown", setupName);
				// This waits until no other thread still holds this thread's protected hosts in
				// the host shutdown set.
				waitForBlockedHosts(criticalHostsShuttingDown);
				}

			// STEP: 15: Run SSH Actions for post-Host Shutdown
			logger.info("STEP: Post Host Shutdown SSH Actions");
			runPostHostShutdownSSHActions();

			// STEP: 16: Run Post Host shutdown command files
			logger.info("STEP: Post Host Shutdown Command Files");
			runPostHostShutdownCommandFiles(executeCommandFileAfterHostShutdown, advancedMode);

			// STEP: 16.5:  Wait for all threads before OS Shutdown
			logger.info("STEP: WayPoint - wait for all threads before PCNS OS Shutdown");
			// This is the last barrier before the OS shutdown, so all post-host actions of every
			// thread finish first.
			WayPoint(2);

			// STEP: 17: Host OS shutdown
			logger.info("STEP: PCNS OS Shutdown");
			this.host.pcnsOSShutdown();

			// If the UPS or outlet is turned off, add some delay to ensure the Turn Off is received from the NMC.
			if (services.getWebServerUtils().isTurnOffUPSOrOutlet(triggerEvent))
				{
				try
					{
					logger.debug("Start UPS/Outlet Off delay of 60 seconds to allow Turn Off receipt from NMC");
					// This 60 second sleep runs after pcnsOSShutdown. An interrupt only ends the
					// delay early and is logged.
					TimeUnit.SECONDS.sleep(60);
					logger.debug("End UPS/Outlet Off delay");
					}
				catch (InterruptedException ie)
					{
					logger.error("UPS/Outlet delay.");
					}
				}

			}
		catch (Throwable t)
			{
			logger.error("STEP: MasterSequence Exception", t);
			// Release this thread's hosts so that other threads waiting on them can continue
			releaseCriticalHosts(criticalHostsPerformingVMTasks);
			releaseCriticalHosts(criticalHostsShuttingDown);
			releaseCriticalHosts(criticalHostsPerformingClusterStopOps);
			releaseHostsForCommandFiles();
			// The error is rethrown after logging, but the finally block still clears SSH locks
			// and calls EndSequence first.
			throw t;
			}
		finally
			{
			// Clear SSH action locks so they are not left held if the sequence was halted
			this.sshActionMgr.clearActionLocks(SSHActionTrigger.BEFORE_VM_SHUTDOWN);

			// All three shutdown triggers are cleared whether or not their step was reached.
			this.sshActionMgr.clearActionLocks(SSHActionTrigger.BEFORE_HOST_SHUTDOWN);

			this.sshActionMgr.clearActionLocks(SSHActionTrigger.AFTER_HOST_SHUTDOWN);

			// STEP: END of MasterSequence
			logger.info("STEP: MasterSequence End");

			//***Must be the Last in the Thread***
			EndSequence();
			}
		}

	/**
	 * This returns null for any event that is not an AdvancedGroupEvent, and that null is passed
	 * on as the SSH action group.
	 */
	private Integer getAdvancedSetupGroup(Event triggerEvent)
		{
		Integer result = null;

		if (triggerEvent instanceof AdvancedGroupEvent)
			{
			AdvancedGroupEvent advancedEvent = (AdvancedGroupEvent) triggerEvent;
			result = advancedEvent.getGroup();
			}

		return result;
		}

	private void runPreUserVMShutdownSSHActions()
		{

		logger.debug("runPreUserVMShutdownSSHActions() - start");
		// Clear ON_STARTUP SSH action locks
		this.sshActionMgr.clearActionLocks(SSHActionTrigger.ON_STARTUP);
		logger.debug("runPreUserVMShutdownSSHActions() - cleared SSH action locks for startup");

		// Group won't be set for legacy
		Integer group = getAdvancedSetupGroup(this.triggerEvent);

		logger.debug("runPreUserVMShutdownSSHActions() - running runSSHActions() for group {}", group);

		this.sshActionMgr.runSSHActions(group, SSHActionTrigger.BEFORE_VM_SHUTDOWN);

		logger.debug("runPreUserVMShutdownSSHActions() - end");

		}

	private void runPreHostShutdownSSHActions()
		{
		// Group won't be set for legacy
		Integer group = getAdvancedSetupGroup(this.triggerEvent);

		logger.debug("runPreHostShutdownSSHActions() - running runSSHActions() for group {}", group);

		this.sshActionMgr.runSSHActions(group, SSHActionTrigger.BEFORE_HOST_SHUTDOWN);

		logger.debug("runPreHostShutdownSSHActions() - end");

		}

	/**
	 * Run Post Host Off SSH actions
	 */
	private void runPostHostShutdownSSHActions()
		{

		logger.debug("runPostHostShutdownSSHActions() - start");

		// Group won't be set for legacy
		Integer group = getAdvancedSetupGroup(this.triggerEvent);

		this.sshActionMgr.runSSHActions(group, SSHActionTrigger.AFTER_HOST_SHUTDOWN);

		logger.debug("runPostHostShutdownSSHActions() - end");

		}

	private void runPostHostShutdownCommandFiles(boolean executeAfterHostShutdown, boolean advancedMode)
		{

		logger.debug("runPostHostShutdownCommandFiles() - start");

		if (executeAfterHostShutdown)
			{
			runShutdownCommandFile(advancedMode, true);
			}

		logger.debug("runPostHostShutdownCommandFiles() - end");

		}

	private void runPreHostShutdownCommandFiles(boolean executeAfterHostShutdown, boolean advancedMode)
		{

		logger.debug("runPreHostShutdownCommandFiles() - start");

		if (!executeAfterHostShutdown)
			{
			// The file runs here only when it is not deferred to after the host shutdown.
			runShutdownCommandFile(advancedMode, false);
			}

		if (advancedMode)
			{
			if (executeAfterHostShutdown)
				{
				try
					{
					// Give other threads time to start their command files before waiting for hosts to finish
					TimeUnit.SECONDS.sleep(3);
					}
				catch (InterruptedException e)
					{
					// Nothing required here
					}
				}

			logger.debug("{} waiting for blocked hosts executing command file", setupName);
			// In advanced mode this waits even if this thread ran no file, until other threads
			// release this thread's protected hosts.
			waitForBlockedHosts(protectedHostsRunningCmdFile);
			}

		logger.debug("runPreHostShutdownCommandFiles() - end");

		}

	private void blockHostsForCommandFiles()
		{
		logger.debug("blockProtectedHosts - start {}", setupName);

		Set<String> hostsBeingBlocked = host.getProtectedHostList();

		// A null or empty protected list leaves the set unchanged.
		if (hostsBeingBlocked != null && !hostsBeingBlocked.isEmpty())
			{
			//Ensure that we mutual exclude threads from accessing the same host
			synchronized (protectedHostsRunningCmdFile)
				{
				// Adding hosts to a Set by order needed to operate on them
				protectedHostsRunningCmdFile.addAll(hostsBeingBlocked);

				logger.debug("blockProtectedHosts - processing Hosts: {}", protectedHostsRunningCmdFile);
				}
			}

		logger.debug("blockProtectedHosts - end {}", setupName);
		}

	private void releaseHostsForCommandFiles()
		{
		logger.debug("releaseProtectedHosts - start {}", setupName);

		Set<String> hostsBeingReleased = host.getProtectedHostList();

		if (hostsBeingReleased != null && !hostsBeingReleased.isEmpty())
			{
			//Ensure that we mutual exclude threads from accessing the same host
			synchronized (protectedHostsRunningCmdFile)
				{
				//Remove hosts from list
				protectedHostsRunningCmdFile.removeAll(hostsBeingReleased);

				logger.debug("releaseProtectedHosts - processing Hosts: {}", protectedHostsRunningCmdFile);
				}
			}

		logger.debug("releaseProtectedHosts - end {}", setupName);
		}

	private void blockCriticalHosts(LinkedHashSet<String> hostCollection)
		{
		logger.debug("blockCriticalHosts - start {}", setupName);

		try
			{
			// Ensure that all other threads are ready to process after getting notified
			TimeUnit.SECONDS.sleep(1);
			}
		catch (InterruptedException e1)
			{
			//Nothing to do here
			}

		Set<String> hostsBeingBlocked = host.getHostSet();

		// getHostSet is used without a null check here, unlike getProtectedHostList.
		if (!hostsBeingBlocked.isEmpty())
			{
			//Ensure that we mutual exclude threads from accessing the same host list
			synchronized (lock)
				{
				// Adding hosts to a Set by order needed to operate on them
				hostCollection.addAll(hostsBeingBlocked);

				logger.debug("blockCriticalHosts - processing Hosts: {}", hostCollection);
				}
			}
		else
			{
			try
				{
				//This invoke with sleep is to force all other threads to return to this same point
				//so that all threads have a chance to perform the first statement in the method
				TimeUnit.SECONDS.sleep(1);
				}
			catch (InterruptedException e)
				{
				// Nothing to do here
				}
			}

		logger.debug("blockCriticalHosts - end {}", setupName);
		}

	private void releaseCriticalHosts(LinkedHashSet<String> hostCollection)
		{
		logger.debug("releaseCriticalHosts - start {}", setupName);

		synchronized (lock)
			{
			//Remove hosts from list
			hostCollection.removeAll(host.getHostSet());

			logger.debug("releaseCriticalHosts - released hosts: {}, remaining hosts Hosts: {}", host.getHostSet(), hostCollection);
			}

		logger.debug("releaseCriticalHosts - end {}", setupName);
		}

	/**
	 * Wait for all protected hosts of this thread to no longer be blocked in the given Set
	 * 
	 * @param hostCollection
	 */
	protected void waitForBlockedHosts(LinkedHashSet<String> hostCollection)
		{
		logger.debug("waitForBlockedHosts - start {}", setupName);

		//Only check the hosts protected by this thread

		Set<String> checkHosts = host.getProtectedHostList();

		boolean stillAlive = false;
		String currentHost;

		logger.debug("waitForBlockedHosts - checking protected hosts: {} against blocked list: {}", checkHosts, hostCollection);

		if (checkHosts != null && !checkHosts.isEmpty())
			{
			//This is the case for legacy and advanced
			for (String aHost : checkHosts)
				{
				logger.debug("waitForBlockedHosts - host {} blocked is {}", aHost, hostCollection.contains(aHost));
				}
			
			for (String aHost : checkHosts)
				{
				currentHost = aHost;

				// Membership is read under the static lock, which is the same monitor the block
				// and release methods use for the critical host sets.
				synchronized (lock)
					{
					stillAlive = hostCollection.contains(currentHost);
					}

				int waitCounter = 0;

				// This loop has no limit. It returns only once every protected host of this thread
				// is absent from the given set.
				while (stillAlive)
					{
					try
						{
						TimeUnit.MILLISECONDS.sleep(100);
						}
					catch (InterruptedException e1)
						{
						//Nothing to do here
						}

					synchronized (lock)
						{
						stillAlive = hostCollection.contains(currentHost);
						}
					}
				}
			}

		logger.debug("waitForBlockedHosts - end {}", setupName);
		}

	/**
	 * Wait until the given Set is empty, polling every 100 ms for at most 10000 polls.
	 */
	protected void waitForAllBlockedHosts(LinkedHashSet<String> hostCollection)
		{
		logger.debug("waitForAllBlockedHosts - start {}", setupName);

		boolean hostsBlocked = false;

		synchronized (lock)
			{
			hostsBlocked = (!hostCollection.isEmpty());
			}

		if (!hostsBlocked)
			{
			logger.debug("waitForAllBlockedHosts - not waiting, no hosts blocked");
			return;
			}

		logger.debug("waitForAllBlockedHosts - checking blocked list: {}", hostCollection);

		// 10000 polls at 100 ms each cap the wait at about 1000 seconds, roughly 16.7 minutes.
		// After that the method returns even if hosts are still blocked.
		int waitCounter = 10000;

		while (hostsBlocked && waitCounter > 0)
			{
			try
				{
				TimeUnit.MILLISECONDS.sleep(100);
				}
			catch (InterruptedException e1)
				{
				logger.error("waitForAllBlockedHosts() - wait interrupted, error: {}", e1.getMessage());
				}

			synchronized (lock)
				{
				hostsBlocked = (!hostCollection.isEmpty());

				waitCounter--;
				}

			}

		logger.debug("waitForAllBlockedHosts - end {}", setupName);
		}

	/**
	 * Run the shutdown command file, either in the pre-host shutdown or the post-host shutdown path.
	 * 
	 * @param advancedMode
	 *            True if we are running Advanced Feature, false otherwise. If true, this method will block the protected hosts
	 *            while the command file runs in the pre-host shutdown path.
	 * @param afterHostShutdown
	 *            True if called from the post-host shutdown path; the configured delay is then applied before the command file runs.
	 */
	public void runShutdownCommandFile(boolean advancedMode, boolean afterHostShutdown)
		{
		logger.debug("runShutdownCommandFile - start {}", setupName);

		CommandFile commandFile = host.getCommandFile(triggerEvent);

		UserFilePathValidator validator = new UserFilePathValidator();

		//Need to ensure that command file is valid.
		if (commandFile != null && !validator.isValid(commandFile.getPath(), true))
			{
			logger.error("runShutdownCommandFile() - Command file path is invalid.  Aborting execution of: {}", commandFile.getPath());
			this.osLogger.warn("Oslogger.CommandFile.Error", "110", commandFile.getPath());

			return;
			}

		// Protected hosts are blocked only on the pre-host path in advanced mode, and only when a
		// command file exists.
		if (advancedMode && commandFile != null && !afterHostShutdown)
			{
			logger.debug("{} blocking protected hosts for executing command file", setupName);
			//Running in the pre host shutdown path, advanced mode
			//Lock all protected hosts before running the script
			blockHostsForCommandFiles();
			}

		if (afterHostShutdown)
			{
			int delaySeconds = host.getDelayBeforeExecuteCommandFile(this.triggerEvent);

			// A delay of zero or less skips the sleep and runs the file at once.
			if (delaySeconds > 0)
				{
				try
					{
					// Wait the configured time after host shutdown before executing the command file
					logger.debug("runShutdownCommandFile - Waiting {} seconds after Host Shutdown before running shutdown command file", delaySeconds);
					TimeUnit.SECONDS.sleep(delaySeconds);
					}
				catch (InterruptedException e)
					{
					logger.debug(e);
					}
				}
			else
				{
				logger.info("runShutdownCommandFile - Delay value after Host Shutdown before shutdown command file is zero");
				}
			}

		if (commandFile != null)
			{
			int commandId = sequencer.startCmdFile(this.triggerEvent, commandFile);

			// this will wait for the command file to be complete
			sequencer.waitForCmdFileToComplete(triggerEvent, commandFile, commandId);

			if (advancedMode && !afterHostShutdown)
				{
				logger.debug("{} releasing protected hosts for executing command file completed", setupName);

				//running in the pre host shutdown path, advanced mode
				//Release all protected hosts because command file has completed
				releaseHostsForCommandFiles();
				}
			}
		else
			{
			logger.debug("runShutdownCommandFile - no command file configured");

			if (advancedMode && !afterHostShutdown)
				{
				//Give all threads time to finish the check or certain threads will not get notified
				try
					{
					// Threads with no command file pause here so that other threads can still
					// register their blocks.
					TimeUnit.SECONDS.sleep(2);
					}
				catch (InterruptedException e)
					{
					// Nothing to do here
					}
				}
			}

		logger.debug("runShutdownCommandFile - end {}", setupName);

		}

	/**
	 * Increment ThreadCount and notify the waiting threads.
	 */
	protected void StartSequence()
		{
		synchronized (MasterSequenceThread.ThreadCount)
			{
			// all threads must increment this first before running
			logger.debug("StartSequence() - start");
			// notifies the thread that its member has been updated
			MasterSequenceThread.ThreadCount.incrementAndGet();
			MasterSequenceThread.ThreadCount.notifyAll();
			}
		}

	/**
	 * Decrement ThreadCount and Waypoints to reflect the thread ending.
	 */
	protected void EndSequence()
		{
		synchronized (MasterSequenceThread.ThreadCount)
			{
			// all threads must decrement this as the last step
			logger.debug("EndSequence() - start");
			MasterSequenceThread.ThreadCount.decrementAndGet();
			// the Waypoint array of integer must be reduced by one or the other threads will wait forever
			for (int index = 0; index < waypointsReached; index++)
				{
				// Only the slots this thread incremented drop together with ThreadCount, so a
				// thread that has ended no longer counts towards any waypoint.
				MasterSequenceThread.Waypoint[index]--;
				}
			// notifies the thread that its member has been updated
			MasterSequenceThread.ThreadCount.notifyAll();
			}
		}

	/**
	 * Thread waypoint for collective wait by all sequence threads to wait() until the last thread arrives.
	 * 
	 * @param index
	 */
	protected void WayPoint(int index)
		{
		synchronized (MasterSequenceThread.ThreadCount)
			{
			logger.debug("WayPoint() - {}={}", index, MasterSequenceThread.Waypoint[index]);
			// each thread increments the Waypoint
			MasterSequenceThread.Waypoint[index]++;
			waypointsReached = index + 1;
			MasterSequenceThread.ThreadCount.notifyAll();
			// wait until every running thread has reached the corresponding Waypoint index
			while (MasterSequenceThread.Waypoint[index] < MasterSequenceThread.ThreadCount.get())
				{
				logger.trace("{}:{} {}", index, MasterSequenceThread.Waypoint[index], MasterSequenceThread.ThreadCount.get());
				try
					{
					// Interrupts are ignored, so a thread here is released only when the counters
					// change. That happens when another thread arrives here or one calls
					// EndSequence.
					MasterSequenceThread.ThreadCount.wait();
					}
				catch (InterruptedException e)
					{
					// Nothing to do here
					}
				}
			logger.debug("WayPoint() - end");
			}
		}
	}
