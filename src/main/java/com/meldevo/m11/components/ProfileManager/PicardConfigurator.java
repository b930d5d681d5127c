package com.meldevo.m11.components.ProfileManager;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.PowerProfile.ConfigurationProfile;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.Config.ManagerServerList;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.events.consolidatorEvents.PowerProfile.ProfileApplied;
import com.meldevo.m11.ds.events.consolidatorEvents.PowerProfile.ProfileProgress;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.communication.serial.ProtocolType;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.LegacyFirmwareRevision;
import com.meldevo.m11.ds.services.SMTPMailer.BulkRegisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.BulkUnregisterForEvent;
import com.meldevo.m11.ds.services.eventLoggingGroup.BulkRegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.BulkUnregisterEventToLog;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.shutdownGroup.BulkAddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.BulkRemoveShutdownTrigger;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BulkRegisterBroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BulkRegistration;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BulkUnregisterBroadcastEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/*
  Applies configuration profiles (ppf files) to agents.

  Apply requests are queued as workloads. A dedicated thread takes each workload,
  starts one worker thread per agent (up to a limit), reports the result of every
  agent as a ProfileApplied event and completes the workload's SetResult once all
  of its worker threads are done.
*/

public class PicardConfigurator implements IDataConsumer, IEventProducer, Runnable {
	
	private ProfileStore										theProfileStore = null;
	
	private IDataSource											theDataSource;
	
	/**
	 * Events are raised on the configurator thread for results and on worker threads for progress,
	 * so these consumers are called from both.
	 */
	private Vector												theEventConsumers = new Vector();
	
	/**
	 * 
	 * class WorkLoad. One apply request: the agents it covers, the worker threads
	 * started for them and the SetResult to complete when they are all finished.
	 */
	
	private class WorkLoad {
		public String												theAgentList;
		/**
		 * Agents not yet started. applyProfile removes each one as it handles it, so an empty
		 * vector means every agent has been dealt with.
		 */
		public Vector												theAgents;
		public SetResult											theSetResult;
		/**
		 * Worker threads not yet reported. The run loop removes each one once it is done, and the
		 * workload completes when this is empty.
		 */
		public Vector												theAgentConfigurationThreads = new Vector();
		public boolean												theQuietApply = false;
		/**
		 * Starts true and only ever turns false: a failed, unresolvable or unmatched agent, or a
		 * stop, clears it.
		 */
		public boolean												theSuccessful = true;
	}
	
	/**
	 * Only the configurator thread adds to or removes from this; stop() walks a clone of it.
	 */
	private Vector												theCurrentWorkLoads = new Vector();
	/**
	 * Its monitor also guards theActiveApplyThreadCount, and the configurator thread waits on it.
	 */
	private Vector												theQueuedWorkLoads = new Vector();
	/**
	 * Raised by applyProfile when a worker starts and lowered by that worker when it ends, both
	 * under the theQueuedWorkLoads lock.
	 */
	private int													theActiveApplyThreadCount = 0;  // number of ApplyProfile's running...  
	private int													theActiveApplyThreadLimit = 5;	// max number of ApplyProfile's running
	private final static int									k500ms = 500;
	
	// thread variables
	
	private Thread												thePicardConfiguratorThread = null;		// grand central station for runProfileThread execution
	private boolean												theQuitFlag = false;				// flag set when stop is called
	
	// constants
	
	private final static int									kProgressFrequency = 1;		// how many statements to run between progress messages
	private final static String									kPPFExtension = ".PPF";
	private final static String									kAllAgents = "*";
	
	
	private final static String									kDebugId = "ProfileManager";
	
	
	// class to hold info about an agent we want to apply a profile to.
	
	private class AgentInfo {
		/**
		 * Values follow the profile condition codes: comm state 1 when established, else left 0;
		 * signalling 1 for smart, 2 otherwise; measure UPS 1 or 0. Without communication every
		 * field keeps its default, so both revisions are null.
		 */
		public int												theCommState;
		public int												theSignallingType;
		public int												theFirmwareRevVersion;
		public String											theFirmwareRev;
		public String											theLegacyFirmwareRev;
		public int												theMeasureUPS;
	}
	
	/**
	 * 
	 * private classes
	 * classes used by the configurator to perform it's tasks
	 * 
	 */

	
	/**
	 * 
	 * class RunProfileThread
	 * 
	 * <code>RunProfileThread</code> is a Thread created by the PicardConfigurator to apply
	 * the configuration contents of a profile to an agent. The configurator, the agent's InetAddress
	 * and the ConfigurationProfile are passed in to the constructor; run applies the profile.
	 */
	private static class RunProfileThread extends Thread {
		
		PicardConfigurator										thePicardConfigurator;  // the configurator that runs the profile
		InetAddress												theAgent;			  	// the agent the profile will apply to
		ConfigurationProfile									theProfile;				// The profile to apply to that agent
		boolean													theApplyServerFlag;		// flag controlling if it will config the server too.
		boolean													theDoneFlag;			// flag set when the thread completes
		boolean													theSuccessfulFlag;		// flag set true when the thread successfully runs it's profile
		private final PicardConfigurator						theOwner;				// configurator whose active thread count this thread holds
		
		/**
		 * The first argument owns the slot count and the second runs the profile; both call sites
		 * pass the same configurator.
		 */
		public RunProfileThread( PicardConfigurator picardConfigurator, PicardConfigurator difObj, InetAddress agent, ConfigurationProfile profile, boolean applyServerFlag) {
			
			theOwner = picardConfigurator;
			
			if( M11Debug.Invocations) M11Debug.enter( this);
			
				theDoneFlag = false;
				theSuccessfulFlag = false;
				thePicardConfigurator = difObj;
				theAgent = agent;
				theProfile = profile;
				theApplyServerFlag = applyServerFlag;
				
			if( M11Debug.Invocations) M11Debug.exit( this);
		}
		
		// return the agent this thread is curerntly dealing with
		
		public InetAddress getAgent() {
			
			if( M11Debug.Invocations) M11Debug.enter( this);
			if( M11Debug.Invocations) M11Debug.exit( this);
			return theAgent;
		}
		
		// return whether or not this task has completed
		
		public boolean isDone() {
			
			if( M11Debug.Invocations) M11Debug.enter( this);
			if( M11Debug.Invocations) M11Debug.exit( this);
			return theDoneFlag;
		}
		
		// return whether or not the profile apply was successful
		
		public boolean wasSuccessful() {
			
			if( M11Debug.Invocations) M11Debug.enter( this);
			if( M11Debug.Invocations) M11Debug.exit( this);
			return theSuccessfulFlag;
		}
		
	    public void run() {
	    	
	    	if( M11Debug.Invocations) M11Debug.enter( this);
	    	if( M11Debug.IO) M11Debug.logThreadStart( this, "Apply Profile Worker Thread");
	    	
	    		// run the profile for the agent
	    		
	    		try {
		    		if( thePicardConfigurator != null)
		    			theSuccessfulFlag = thePicardConfigurator.runProfile( theAgent, theProfile, theApplyServerFlag);
	    		} catch( Exception e) {
					if( M11Debug.Critical) M11Debug.log( e);
					// Any exception, including an InterruptedException from kill(), counts as a
					// failed apply and is reported with code 2.
					theSuccessfulFlag = false;
	    		}
	    		
	    		// mark done, free the slot and wake the configurator thread
				
				theDoneFlag = true;
				// Same lock as the increment in applyProfile, so the count stays exact when
				// several workers end at once.
				synchronized( theOwner.theQueuedWorkLoads) {
					--theOwner.theActiveApplyThreadCount;
				}
				// Without this the configurator thread notices the free slot and the finished
				// agent only when its 500 ms wait runs out.
				thePicardConfigurator.wake();

	    	if( M11Debug.Invocations) M11Debug.exit( this);
	    }

	    public void kill() {
	    	
	    	if( M11Debug.Invocations) M11Debug.enter( this);

	    		// The interrupt is noticed at runProfile's next per-statement check.
	    		interrupt();
	    	
	 		if( M11Debug.Invocations) M11Debug.exit( this);
	    }
	}

	
	//====================================================================================================
	//
	// class PicardConfigurator
	//
	// public interface and the base methods required by IDataConsumer and IEventProducer
	//
	//==================================================================================================*
	
	
	public
	PicardConfigurator( ProfileStore store) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			theProfileStore = store;
			
			// create and fire up the Picard Run Thread
			
			thePicardConfiguratorThread = new Thread( this);
			// The thread runs from construction until stop(). Parsing "*" and every agent get and
			// set go through theDataSource, so setDataSource is expected before work is queued.
			thePicardConfiguratorThread.start();
		
		if( M11Debug.Invocations) M11Debug.exit( this);
	}

	//
	// setDataSource
	// method of the IDataConsumer interface - the data source all gets and sets are sent to
	//
	
	public void
	setDataSource( IDataSource dataSource) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
			
			theDataSource = dataSource;
		
		if( M11Debug.Invocations) M11Debug.exit( this);
	}
	
	//
	// registerEventConsumer
	// method of the IEventProducer interface - adds a listener for the profile apply events
	//
	
	public void
	registerEventConsumer( IEventConsumer consumer) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
			
			theEventConsumers.add( consumer);
		
		if( M11Debug.Invocations) M11Debug.exit( this);
	}
	
	//
	// unRegisterEventConsumer
	// method of the IEventProducer interface - removes a listener for the profile apply events
	//
	
	public void
	unRegisterEventConsumer( IEventConsumer consumer) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			theEventConsumers.remove( consumer);
		
		if( M11Debug.Invocations) M11Debug.exit( this);
	}
	
	//
	// sendEvent
	//
	
	private void
	sendEvent( Event event) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
			
			IEventConsumer eventConsumer = null;
			for( Iterator iterator = theEventConsumers.iterator(); iterator.hasNext(); ) {
				
				eventConsumer = ( IEventConsumer)iterator.next();
				// Runs on the caller's thread: the configurator thread for results, a worker
				// thread for progress.
				eventConsumer.update( event);
			}
			
		if( M11Debug.Invocations) M11Debug.exit( this);
	}
	
	// startApplyProfileThread
	//
	// takes a comma separated list of agents (or "*" for the server list) and queues it
	// as a workload for the configurator thread
	//
	
	public void
	startApplyProfileThread( String agentList, boolean quietApply, SetResult setResult) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
			
			// nothing is accepted once stopped
	
			if( ! theQuitFlag) {
				
				// create the new workload

				WorkLoad workload = new WorkLoad();
				workload.theAgentList = agentList;
				// Parsed now, on the caller's thread, so "*" reads the server list as it stands
				// when the request is made.
				workload.theAgents = parseAgentList( agentList);
				workload.theQuietApply = quietApply;
				workload.theSetResult = setResult;
				
				// push it on to the queue of waiting workloads
					
				synchronized( theQueuedWorkLoads) {

					// notify wakes the configurator thread if it is waiting for work.
					theQueuedWorkLoads.add( workload);
					theQueuedWorkLoads.notify();
				}
			}
		
		if( M11Debug.Invocations) M11Debug.exit( this);
	}

	//
	// stop
	//
	// shutdown sequence for the picardconfigurator thread.  interrupt all the maybe running thread
	//
	
	public void
	stop() {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			// this flag is checked by the run method
			
			theQuitFlag = true;
			
			// kick the master configuration thread - interrupting it will abort anything is going on
			
			if( thePicardConfiguratorThread != null) {
				
				// The interrupt ends a wait on theQueuedWorkLoads. findMatchingProfile and
				// matchProfile run on this thread and also see it.
				thePicardConfiguratorThread.interrupt();
			}
			
			// clean out any waiting work load requests
			
			synchronized( theQueuedWorkLoads) {

				theQueuedWorkLoads.clear();
			}
			
			// clone the currently running list so we don't get into trouble wiht the active thread when we modify the active list
			
			WorkLoad workLoad;
			Vector activeCopy = ( Vector)theCurrentWorkLoads.clone();
			for( Iterator i = activeCopy.iterator(); i.hasNext(); ) {
				
				workLoad = ( WorkLoad)i.next();
				for( Iterator j = workLoad.theAgentConfigurationThreads.iterator(); j.hasNext(); ) {
					
					RunProfileThread workerThread = ( RunProfileThread)j.next();
					workerThread.kill();
				}
			}
				
		if( M11Debug.Invocations) M11Debug.exit( this);
	}
	
	//
	// run
	//
	// main loop of the configurator thread: takes queued workloads, starts their worker threads
	// and completes each workload once all of its worker threads are done
	//
	
	public void
	run() {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		if( M11Debug.IO) M11Debug.logThreadStart( this, "Picard Configurator Manager Thread");
		
			WorkLoad workLoad = null;
			
			while( ! theQuitFlag) {
				
				if( theActiveApplyThreadCount >= theActiveApplyThreadLimit) {
					
					// all slots busy - wait a while for a worker to finish
					
					synchronized( theQueuedWorkLoads) {
						
						try {
							theQueuedWorkLoads.wait( k500ms);
						} catch( InterruptedException e) {
							// An interrupt here comes from stop(); continue returns to the loop
							// test, which then exits. The wait below behaves the same way.
							continue;
						}
					}
				}
				else if( workLoad == null) {
					
					// take the next waiting workload, waiting for one if there is none
					// (a while only, when workers are running: one may finish before this wait begins)
					
					synchronized( theQueuedWorkLoads) {
						
						if( theQueuedWorkLoads.isEmpty()) {
							
							try {
								theQueuedWorkLoads.wait( theCurrentWorkLoads.isEmpty() ? 0 : k500ms);
							} catch( InterruptedException e) {
								continue;
							}
						}
						if( ! theQueuedWorkLoads.isEmpty()) {
							
							// Workloads are taken first in, first out.
							workLoad = ( WorkLoad)theQueuedWorkLoads.remove( 0);
						}
					}
				}
				
				// start threads for the workload; keep it until all of its agents have been started
				
				if( ! theQuitFlag && workLoad != null) {
					
					// False means slots ran out, or a stop came, with agents still to start.
					// workLoad is kept so the next pass resumes with the remaining agents.
					if( applyProfile( workLoad)) {
						
						// The contains checks keep a workload listed once, however many passes it
						// takes to start all of its agents.
						if( ! theCurrentWorkLoads.contains( workLoad))
							theCurrentWorkLoads.add( workLoad);
						workLoad = null;
					}
					else if( ! theCurrentWorkLoads.contains( workLoad)) {
						
						theCurrentWorkLoads.add( workLoad);
					}
				}
				
				// report finished worker threads and complete finished workloads
				
				if( ! theQuitFlag) {
					
					// Iterating the live list is possible here because only this thread adds to or
					// removes from it.
					for( Iterator i = theCurrentWorkLoads.iterator(); i.hasNext(); ) {
						
						WorkLoad currentWorkLoad = ( WorkLoad)i.next();
						for( Iterator j = currentWorkLoad.theAgentConfigurationThreads.iterator(); j.hasNext(); ) {
							
							RunProfileThread workerThread = ( RunProfileThread)j.next();
							if( workerThread.isDone()) {
								
								// if quiet, don't post results
								
								if( ! currentWorkLoad.theQuietApply) {
									
									// 1 = applied, 2 = failed
									
									Event theEvent = new Event( ProfileApplied.kOid, true);
									theEvent.addVariableBinding( new VariableBinding( ServerAddress.kOid, workerThread.getAgent()));
									theEvent.addVariableBinding( new VariableBinding( ProfileApplied.kOid, new Integer( workerThread.wasSuccessful() ? 1 : 2)));
									sendEvent( theEvent);
								}
								
								if( ! workerThread.wasSuccessful()) {
									
									if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, workerThread.getAgent(), "Profile apply failed");
									currentWorkLoad.theSuccessful = false;
								}
								else {
									
									if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, workerThread.getAgent(), "Profile apply successful");
								}
								// Removing the thread makes each agent be reported exactly once.
								j.remove();
							}
						}
						
						// A workload with no agents, or whose agents all failed before any thread
						// started, completes on the same pass that took it.
						if( currentWorkLoad.theAgentConfigurationThreads.size() == 0) {
							
							if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, "Work load completed.");
							// True only if every agent of the workload applied.
							currentWorkLoad.theSetResult.setSuccessful( currentWorkLoad.theSuccessful);
							i.remove();
						}
					}
				}
			}
			
		if( M11Debug.Invocations) M11Debug.exit( this);
	}
	
	// applyProfile
		//
		// start a worker thread for each of the workload's agents while thread slots are free.
		// returns true once every agent of the workload has been handled
		//
		
	public boolean
	applyProfile( WorkLoad workLoad) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			// flag
			
			boolean finishedWithParseAgents = false;
			
			AgentInfo agentInfo = null;
			ConfigurationProfile matchedProfile = null;
			
			// loop across them, launching a worker thread to do the profile for each agent
			
			InetAddress agentAddress;
			Iterator it;
			String agent;
			
			it = workLoad.theAgents.iterator();
			// The slot limit is checked for each agent, so one pass may start fewer threads than
			// there are agents; the rest wait for a later pass.
			while( ( ! theQuitFlag) && ( theActiveApplyThreadCount < theActiveApplyThreadLimit) && ( it.hasNext())) {
				
				agent = ( String)it.next();
				// The agent is removed before anything can fail, so whatever the outcome it is
				// never tried again.
				it.remove();
					
				// convert the name to an inetAddress
				
				try {
					agentAddress = InetAddress.getByName( agent);
					
				} catch( UnknownHostException e) {
					
					// An unknown host sends no ProfileApplied event, even when not quiet; it only
					// marks the workload failed.
					if( M11Debug.Critical) M11Debug.log( e);
					workLoad.theSuccessful = false;
					continue;
				}
				
				// don't bother if we don't even have a profile
				
				if( theProfileStore.getProfileExists()) {
					
					// get information about this agent
					
					try {
						// Any exception from gathering info or matching, including an
						// InterruptedException after stop(), is reported with code 3 below.
						agentInfo = getAgentInfo( agentAddress);
						
						if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, "Agent Info: " + agentInfo.theCommState + " " + agentInfo.theSignallingType + " " + agentInfo.theFirmwareRevVersion);
						if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, "Agent Info: " + agentInfo.theFirmwareRev + " " + agentInfo.theLegacyFirmwareRev  + " " +agentInfo.theMeasureUPS);
						
						// find a matching profile
						
						matchedProfile = findMatchingProfile( agentInfo);
						
						if( matchedProfile != null) {

							// the first agent a profile is applied to also configures the server
							
							if( ! theProfileStore.getServerProfileApplied()) {
								
								// Set before the thread starts and not reset here. While the store
								// keeps it set, later agents in this and later workloads skip the
								// server settings.
								theProfileStore.setServerProfileApplied( true);
								
							    RunProfileThread runProfileThread = new RunProfileThread( this, this, agentAddress, matchedProfile, true);
							    if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, agentAddress, "Starting Apply process for agent and server");
							    runProfileThread.start();
							    workLoad.theAgentConfigurationThreads.add( runProfileThread);
							    synchronized( theQueuedWorkLoads) {
							    	++theActiveApplyThreadCount;
							    }

							}
							else {
								
								RunProfileThread runProfileThread = new RunProfileThread( this, this, agentAddress, matchedProfile, false);
								
						    	// launch the thread. it will set the done flag when it is finished
							    if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, agentAddress, "Starting Apply process for agent");
							    runProfileThread.start();
							    
							    // the run loop tracks the running threads and completes the workload when they are all done
							    
							    workLoad.theAgentConfigurationThreads.add( runProfileThread);
							    synchronized( theQueuedWorkLoads) {
							    	++theActiveApplyThreadCount;
							    }
							}
						}
						else {
							
							if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, agentAddress, "No matching profile.");
							// if quiet, don't post results
							
							if ( ! workLoad.theQuietApply) {
								
								// 4 = no matching profile
								
								Event theEvent = new Event( ProfileApplied.kOid, true);
								theEvent.addVariableBinding( new VariableBinding( ServerAddress.kOid, agentAddress));
								theEvent.addVariableBinding( new VariableBinding( ProfileApplied.kOid, new Integer( 4)));
								sendEvent( theEvent);
							}
							workLoad.theSuccessful = false;
						}
					} catch( Exception e) {
						
						if( M11Debug.Critical) M11Debug.log( e);
						
						if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, agentAddress, "Agent does not exist");
						
						// if quiet, don't post results

						if ( ! workLoad.theQuietApply) {
							
							// 3 = agent does not exist
							
							Event theEvent = new Event( ProfileApplied.kOid, true);
							theEvent.addVariableBinding( new VariableBinding( ServerAddress.kOid, agentAddress));
							theEvent.addVariableBinding( new VariableBinding( ProfileApplied.kOid, new Integer( 3)));
						    sendEvent( theEvent);
						}
		    			workLoad.theSuccessful = false;
					}
				}
				else {
					
					if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, agentAddress, "Configuration Profile is not set up");
					
					// if quiet, don't post results
					
					if ( ! workLoad.theQuietApply) {
						
						// 5 = no profile set up
						
						Event theEvent = new Event( ProfileApplied.kOid, true);
						theEvent.addVariableBinding( new VariableBinding( ServerAddress.kOid, agentAddress));
						theEvent.addVariableBinding( new VariableBinding( ProfileApplied.kOid, new Integer( 5)));
						sendEvent( theEvent);
					}
					workLoad.theSuccessful = false;
				}
			}
			
			// check to see if we are done
			
			if( workLoad.theAgents.isEmpty()) {
				
				finishedWithParseAgents = true;
			}
				
			// cancelled by stop()
			
			if( theQuitFlag) {
				
				if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, "Profile apply process cancelled by a stop()");
				workLoad.theSuccessful = false;
			}
			
		if( M11Debug.Invocations) M11Debug.exit( this);
		return finishedWithParseAgents;
	}
	
	// wake
		//
		// wakes up the configurator thread waiting on the workload queue
		//
		
	private void
	wake() {
		
			synchronized( theQueuedWorkLoads) {

				theQueuedWorkLoads.notify();
			}
	}
		
	// getAgentInfo
	
	/**
	 * 
	 * getAgentInfo
	 * 
	 * Method gathers the operating information required to match an agent to a configuration profile
	 */
	private AgentInfo
	getAgentInfo( InetAddress agent) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			// create the new agent info object
			
			AgentInfo agentInfo = new AgentInfo();
			
			// establish agent communication and get agent info
			
			if( isCommunicationEstablished( agent)) {
				
				// if there, get the agent type and info
				
				agentInfo.theCommState = 1;
				
				if( isSmartSignaling( agent)) {
					
					agentInfo.theSignallingType = 1;
					// doGet returns null on any failure, so either revision may be null even for a
					// smart agent.
					agentInfo.theLegacyFirmwareRev = ( String)doGet( agent, LegacyFirmwareRevision.kOid);
					agentInfo.theFirmwareRev = ( String)doGet( agent, DecimalFirmwareRevision.kOid);
					
					if( agentInfo.theFirmwareRev != null) {
						
						// The major version is the text before the first dot: "12.3" gives 12.
						agentInfo.theFirmwareRevVersion = Integer.parseInt( agentInfo.theFirmwareRev.substring( 0, agentInfo.theFirmwareRev.indexOf( ".")));
					}
					
					// ups related
					
					try {
						// Any non-null environment firmware revision counts as a measuring UPS. A
						// failed get or a non-String value gives 0.
						if( ( String)doGet( agent, EnvironmentFirmwareRevision.kOid) != null) {
							
							agentInfo.theMeasureUPS = 1;
						} else {
							
							agentInfo.theMeasureUPS = 0;
						}
					} catch( Exception e) {
						
						agentInfo.theMeasureUPS = 0;
					}
				} else {
					
					agentInfo.theFirmwareRevVersion = 0;
					// Non-smart agents get empty revisions rather than null, so string conditions
					// can still be compared for them.
					agentInfo.theFirmwareRev = new String();
					agentInfo.theLegacyFirmwareRev = new String();
					agentInfo.theMeasureUPS = 0;
					agentInfo.theSignallingType = 2;
				}
			}
		
			if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, agentInfo, "AgentInfo structure for agent " + agent);
			
		if( M11Debug.Invocations) M11Debug.exit( this);
		return agentInfo;
	}
	
	/**
	 * 
	 * parseAgentList
	 * 
	 * Method to parse the comma separated agent names and returns a vector of those agents
	 */
	private Vector
	parseAgentList( String theAgentList) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			// "*" stands for the server list
			
			if( theAgentList != null && theAgentList.equals( kAllAgents)) {
				
				// A failed server list get gives null, and with it an empty agent list.
				theAgentList = ( String)doGet( ManagerServerList.kOid);
			}
			
			// take agent list and create vector of agent names
			
			Vector theAgents = new Vector();
	
			if( theAgentList != null) {
				
				// Empty tokens are skipped and spaces are kept: "a,,b" gives [a, b], and "a, b"
				// gives [a, " b"].
				StringTokenizer theTokenizer = new StringTokenizer( theAgentList, ",");
				
				while( theTokenizer.hasMoreTokens())
					theAgents.add( theTokenizer.nextToken());
			}
			
		if( M11Debug.Invocations) M11Debug.exit( this);
		return theAgents;
	}
	
	/**
	 * 
	 * class ppfFilter
	 * 
	 * Implementation of the FilenameFilter class. This is passed into the
	 * File.listFiles method to create our list of ppf's
	 */

	private class ppfFilter implements FilenameFilter {
		
		/**
		 * 
		 * accept
		 * 
		 * Accepts files whose name ends in .PPF (any case)
		 */
		public boolean
		accept( File dir, String name) {
			
			if( M11Debug.Invocations) M11Debug.enter( this);
			
				boolean accept = false;
				
				if( name != null) {
					
					// Upper-casing first makes "a.ppf" and "A.Ppf" both match.
					if( name.toUpperCase().endsWith( PicardConfigurator.kPPFExtension)) {

						accept = true;
					}
				}
					
			if( M11Debug.Invocations) M11Debug.exit( this);
			return accept;
		}
	}

	/**
	 * 
	 * findMatchingProfile
	 * 
	 * Method searches the ppf directory for ppf files in sorted order and returns
	 * the first profile whose conditions match the agent info. Otherwise, null will return 
	 */

	private ConfigurationProfile
	findMatchingProfile( AgentInfo agent) throws InterruptedException {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			// local variables
			
			ConfigurationProfile profile = null;
			
			// A relative path, resolved against the process working directory. If it is not a
			// directory the result is null, which the caller reports as no matching profile.
			File ppfDirectory = new File( "ppf");
			if( ppfDirectory.isDirectory()) {
				
				// create a list of those files
				
				File theProfiles[] = ppfDirectory.listFiles( new ppfFilter());
				
				// Files sort by pathname, so the name sets precedence: when both "10.ppf" and
				// "2.ppf" match, "10.ppf" wins.
				Arrays.sort( theProfiles);
				
				// try to match each profile in turn
				
				for( int index = 0; index < theProfiles.length; ++index) {
					
					if (Thread.interrupted()) throw new InterruptedException(); // clears it!!!
		
					if( matchProfile( agent, theProfiles[ index])) {

						// The matching file is read a second time to return it; if that read fails
						// the result is null.
						profile = loadProfile( theProfiles[ index]);
						break;
					}
				}
			}
			
		if( M11Debug.Invocations) M11Debug.exit( this);
		return profile;
	}
	
	// matchProfile
	//
	// open up the profile
	// match up each profile condition to the supplied argument and return false immediately if they
	// do not match
	//
	
	/**
	 * 
	 * matchProfile
	 * 
	 * This method gets passed the agent info object and the file name. The definition
	 * file is then read to determine if the objects can be matched. True/False is returned
	 * accordingly
	 */
	private boolean
	matchProfile( AgentInfo agent, File profile) throws InterruptedException {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			// local variables
			
			boolean match = false;
			ConfigurationProfile configurationProfile = null;
			
			if( agent != null && profile != null) {

				// attempt to load the profile
				
				configurationProfile = loadProfile( profile);
				
				// if the profile loaded
				
				if( configurationProfile != null) {
					
					// start with a positive hypothesis
					
					match = true;
					
					// try to match up each condition
						
					Iterator conditionIterator = configurationProfile.theConditions.iterator();
					
					// Conditions are ANDed in list order, so a profile with no conditions matches
					// every agent.
					try {
		
						while( conditionIterator.hasNext()) {
							
							// This InterruptedException is caught below, so an interrupt ends in
							// no match, with the flag already cleared.
							if (Thread.interrupted()) throw new InterruptedException(); // clears flag!!!!
							
							ConfigurationProfile.Condition condition = ( ConfigurationProfile.Condition) conditionIterator.next();
							
							switch( condition.theConditionVariable) {
								
								case 5:		// decimal firmware revision
									
									// stringCompare throws on a null revision, such as for an
									// agent without communication; the catch below makes that no
									// match.
									match = stringCompare( agent.theFirmwareRev, condition.theValue.toString(), condition.theComparison);
									
									if( ! match) {
										
										if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, profile + " Decimal FW Rev doesn't match");
									}
									break;
									
								case 6:		// legacy firmware revision
									
									match = stringCompare( agent.theLegacyFirmwareRev, condition.theValue.toString(), condition.theComparison);
									
									if( ! match) {
										
										if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, profile + " Legacy FW Rev doesn't match");
									}
									break;
									
								case 4:		// communication state
									
									// A condition value that is not an Integer throws
									// ClassCastException, which the catch turns into no match.
									match = intCompare( agent.theCommState, ( ( Integer)condition.theValue).intValue(), condition.theComparison);
									
									if( ! match) {
										
										if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, profile + " Com state doesn't match");
									}
									break;
									
								case 1:		// signalling type
									
									match = intCompare( agent.theSignallingType, ( ( Integer)condition.theValue).intValue(), condition.theComparison);
									
									if( ! match) {
										
										if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, profile + " Signalling type doesn't match");
									}
									break;
									
								case 2:		// firmware revision major version
									
									match = intCompare( agent.theFirmwareRevVersion, ( ( Integer)condition.theValue).intValue(), condition.theComparison);
									
									if( ! match) {
										
										if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, profile + " Firmware Revision doesn't match");
									}
									break;
									
								case 3:		// measure ups
							
									match = intCompare( agent.theMeasureUPS, ( ( Integer)condition.theValue).intValue(), condition.theComparison);

									if( ! match) {
										
										if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, profile + " Measure Ups condition doesn't match");
									}
									break;
									
								case 0:		// shutdown guideline
								
									// The shutdown guideline comes from the profile store, not the
									// agent, so this condition gives the same answer for every
									// agent.
									match = intCompare( theProfileStore.getShutdownGuideline(), ( ( Integer)condition.theValue).intValue(), condition.theComparison);

									if( ! match) {
										
										if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, profile + " Shutdown guide doesn't match");
									}
									break;
									
								default:
									
									if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, profile + " Unknown contdition doesn't match");
									match = false;
							}
							
							// if found to be not equal, finish efficiently
							
							if( ! match)
								break;
						}
						
					} catch( Exception e) {
						
						if( M11Debug.Critical) M11Debug.log( e);
						match = false;
					}
				}
			}
				
		if( M11Debug.Invocations) M11Debug.exit( this);
		return match;
	}

	//
	// intCompare
	//
	
	/**
	 * 
	 * intCompare
	 * 
	 * This method compares two integers. The value to compare, the value to
	 * compare against and the operation used to make the determination are passed
	 * in. A true will be passed back if the condition is true
	 */

	private boolean
	intCompare( int theCompareValue, int theValueToCompareAgainst, int operation) {
		
	 	if( M11Debug.Invocations) M11Debug.enter( this);
		
			boolean compare = true;	// assume true
			
			// The agent value is on the left: intCompare(12, 10, 4) tests 12 >= 10 and gives true.
			// Unknown operation codes never match.
			switch( operation) {
			
				case 0:		// equal
					if( theCompareValue != theValueToCompareAgainst) {
						
						compare = false;
					}
					break;
				
				case 5:		// not equal
					if( theCompareValue == theValueToCompareAgainst) {
						
						compare = false;
					}
					break;
					
				case 1:		// less than
					if( theCompareValue >= theValueToCompareAgainst) {
						
						compare = false;
					}
					break;
					
				case 3:		// greater than
					if( theCompareValue <= theValueToCompareAgainst) {
						
						compare = false;
					}
					break;
					
				case 2:		// less than or equal
					if( theCompareValue > theValueToCompareAgainst) {
						
						compare = false;
					}
					break;
					
				case 4:		// greater than or equal
					if( theCompareValue < theValueToCompareAgainst) {
						
						compare = false;
					}
					break;
					
				default:
					
					compare = false;
			}
			
		if( M11Debug.Invocations) M11Debug.exit( this);
		return compare;
	}
	
	// stringCompare
	//
		
	/**
	 * 
	 * stringCompare
	 * 
	 * This method compares two strings. The value to compare, the value to
	 * compare against and the operation used to make the determination are passed
	 * in. A true will be passed back if the condition is true
	 */

	private boolean
	stringCompare( String stringToCompare, String stringToCompareWith, int operation) {
		
    	if( M11Debug.Invocations) M11Debug.enter( this);
		
			boolean compare = true;	// assume true
			
			// Lexicographic, not numeric: "10.0" compared with "9.0" is less, so a less-than
			// condition on "9.0" matches "10.0".
			int compareVal = stringToCompare.compareTo( stringToCompareWith);
			
			 switch( operation) {
			 
		 		case 0:		// equal
		 			if( compareVal != 0) {
				 		
		 				compare = false;
		 			}
		 			break;
		 			 
		 		case 5:		// not equal
		 			if( compareVal == 0) {
		 				
		 				compare = false;
		 			}
		 			break;
		 				 			 
		 		case 1:		// less than
		 			if( compareVal >= 0) {
				 		
		 				compare = false;
		 			}
		 			break;
		 			
		 		case 3:		// greater than
		 			if( compareVal <= 0) {
				 		
		 				compare = false;
		 			}
		 			break;
		 			
		 		case 2:		// less than or equal
		 			if( compareVal > 0) {
				 		
		 				compare = false;
		 			}
					break;
					
		 		case 4:		// greater than or equal
					
		 			if( compareVal < 0) {
				 		
		 				compare = false;
		 			}
					break;
					
		 		default:
		 			
		 			compare = false;
			 }
			 
		 if( M11Debug.Invocations) M11Debug.exit( this);
		 return compare;
	}
	
	//
	// loadProfile
	//
	
	private ConfigurationProfile
	loadProfile( File profileFile) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			// local variables
			
			ConfigurationProfile profile = null;
			
			// Java deserialization of a ConfigurationProfile. A missing, unreadable or other-class
			// file gives null, and the stream is closed either way.
			try( ObjectInputStream input = new ObjectInputStream( new FileInputStream( profileFile))) {
				
				// load it...
				
				profile = ( ConfigurationProfile)input.readObject();
				
			} catch( Exception e) {
				
				if( M11Debug.Critical) M11Debug.log( e);
			}
				
		if( M11Debug.Invocations) M11Debug.exit( this);
		return profile;
	}
	
	/**
	 * 
	 * runProfile
	 * 
	 * After determining a matching profile to be processed, this method runs the profile
	 * and applies the values/configuration items in the profile to the given agent
	 */

	private boolean
	runProfile( InetAddress agent, ConfigurationProfile configurationProfile, boolean configureServer) throws InterruptedException {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
	
			// local variables
		
			int statementsComplete = 0;
			int lastPercent = 0;
			// Starting at 0 makes the first statement send a progress event; with
			// kProgressFrequency 1, every statement does.
			int nextStatementCheck = 0;
			
			try {
				
				int statements = configurationProfile.theStatements.size();
		
				// interate across the profile, loading statment after statement
		
				Iterator theStatementIterator = configurationProfile.theStatements.iterator();
				ConfigurationProfile.Statement statement;
				
				while( theStatementIterator.hasNext()) {
			
					// An interrupt from kill() ends the apply between statements; statements
					// already applied stay applied.
					if (Thread.interrupted()) throw new InterruptedException(); // clears it
					++statementsComplete;
					
					// tell them how far we are done
					
					if( --nextStatementCheck <= 0 && statements > 0) {
						
						nextStatementCheck = kProgressFrequency;
						// The percentage counts the statement about to run, so 4 statements give
						// 25, 50, 75, 100, and 100 is sent before the last one is applied.
						lastPercent = ( statementsComplete * 100) / statements;
						if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, agent, "Profile apply progress: " + lastPercent);
						// Progress events are sent even for a quiet apply.
						Event theEvent = new Event( ProfileProgress.kOid, true);
						theEvent.addVariableBinding( new VariableBinding( ServerAddress.kOid, agent));
						theEvent.addVariableBinding( new VariableBinding( ProfileProgress.kOid, new Integer( lastPercent)));
					    sendEvent( theEvent);
					}
		      	
					statement = ( ConfigurationProfile.Statement)theStatementIterator.next();
					
					// process it
					
					switch( statement.theStatementType) {
		    			
						case 0:		// set statement
						
							ConfigurationProfile.SetStatement setStatement = ( ConfigurationProfile.SetStatement)statement;
							ObjectId variable = new ObjectId( setStatement.theOid);
							Object aValue = setStatement.theValue;
							
		    				if( setStatement.theType == 0) {		// value is an oid
		    	       	        
		    					aValue = new ObjectId( ( String)aValue);
		    				}
		    				else if( setStatement.theType == 5) {	// highest allowed value
		    					
		    					// A null allowed list fails the whole apply and skips the
		    					// remaining statements. An empty list throws in firstElement and
		    					// has the same result through the catch.
		    					Vector allowed = doGetAllowed( agent, variable);
		    					if( allowed == null)
		    						return false;
		    					
		    					// Highest and lowest are by String compareTo, so between "9" and
		    					// "10" the highest is "9".
		    					String maximum = ( String)allowed.firstElement();
		    					Iterator iter = allowed.iterator();
		    					while( iter.hasNext()) {
		    						
		    						String curr = ( String)iter.next();
		    						if( curr.compareTo( maximum) > 0) 
		    							maximum = curr;
		    					}
		    					aValue = maximum;
		    				}
		    				else if( setStatement.theType == 6) {	// lowest allowed value
		    					
		    					Vector allowed = doGetAllowed( agent, variable);
		    					if( allowed == null)
		    						return false;
		    					
		    					String minimum = ( String)allowed.firstElement();
		    					Iterator iter = allowed.iterator();
		    					while( iter.hasNext()) {
		    						
		    						String curr = ( String)iter.next();
		    						if( curr.compareTo( minimum) < 0)
		    							minimum = curr;
		    					}
		    					aValue = minimum;
		    				}
		    	       	              
			    	        if( setStatement.theTarget == 0) {		// target is the agent
		
		        				// A failed set statement is only logged and the apply goes on,
		        				// whereas a failed configure statement stops it.
		        				if( ! doSet( agent, variable, aValue)) {
		        					
		        					if( M11Debug.Critical) M11Debug.log( "Failed to set " + variable + " to agent " + agent);
		        				}
			    	        }
			    	        else {
		        	        	
			    	        	// the server is only configured by the thread that was given the server flag
			    	        	
			    	        	if ( configureServer) {
			    	        	
			    	        		if( ! doSet( variable, aValue)) {
			    	        			
			    	        			if( M11Debug.Critical) M11Debug.log( "Failed to set " + variable + " to server");
			    	        		}
			    	        	}	
			    	        }
		        			break;
		        			
						case 1:		// configure statement
	            
							ConfigurationProfile.ConfigureStatement configureStatement = ( ConfigurationProfile.ConfigureStatement)statement;
					        // Each flag is 1 to register or add and 2 to unregister or remove; any
					        // other value leaves that service alone.
					        if( configureStatement.theConfigureType == 0) {		// configure the agent
					        	
					        	// flag values: 1 = register, 2 = unregister
					        	
					        	if( configureStatement.theNotificationFlag == 1) {
					        		
							        BulkRegistration registration = new BulkRegistration( configureStatement.theOidVector, theProfileStore.getBroadcastType());
					        		if( ! doSet( agent, BulkRegisterBroadcastEvent.kOid, registration))
					        			return false;		    
					        	}
					        	else if( configureStatement.theNotificationFlag == 2) {
					        		
							        BulkRegistration registration = new BulkRegistration( configureStatement.theOidVector, theProfileStore.getBroadcastType());
					        		if( ! doSet( agent, BulkUnregisterBroadcastEvent.kOid, registration))
			        					return false;
					        	}
					        	
					        	if( configureStatement.theEmailFlag == 1) {
					        		
					        		if( ! doSet( agent, BulkRegisterForEvent.kOid, configureStatement.theOidVector))
					        			return false;		    
					        	}
					        	else if( configureStatement.theEmailFlag == 2) {
					        		
					        		if( ! doSet( agent, BulkUnregisterForEvent.kOid, configureStatement.theOidVector))
			        					return false;
					        	}
					        	
					        	if( configureStatement.theLoggingFlag == 1) {
					        		
					        		if( ! doSet( agent, BulkRegisterEventToLog.kOid, configureStatement.theOidVector))
					        			return false;		    
					        	}
					        	else if( configureStatement.theLoggingFlag == 2) {
					        		
					        		if( ! doSet( agent, BulkUnregisterEventToLog.kOid, configureStatement.theOidVector))
			        					return false;
					        	}
					        	
					        	if( configureStatement.theShutdownFlag == 1) {
					        		
					        		if( ! doSet( agent, BulkAddShutdownTrigger.kOid, configureStatement.theOidVector))
					        			return false;		    
					        	}
					        	else if( configureStatement.theShutdownFlag == 2) {
					        		
					        		if( ! doSet( agent, BulkRemoveShutdownTrigger.kOid, configureStatement.theOidVector))
			        					return false;
					        	}
					        }
					        else {
					        	
					        	// the server is only configured by the thread that was given the server flag
				        	
				        	    if( configureServer) {
				        	    	
							    	// Only notification and email apply to the server; the logging
							    	// and shutdown flags are used for the agent alone.
							    	if( configureStatement.theNotificationFlag == 1) {
							    		
							    		// the server registration type is derived from the agent broadcast type
							    		
				        				BulkRegistration registration;
				        				// Store broadcast type 1 registers the server with type 4,
				        				// type 2 with type 1, and any other with type 2.
				        				if( theProfileStore.getBroadcastType() == 1)
							        		registration = new BulkRegistration( configureStatement.theOidVector, 4);
				        				else if( theProfileStore.getBroadcastType() == 2)
							        		registration = new BulkRegistration( configureStatement.theOidVector, 1);
							    		else
							        		registration = new BulkRegistration( configureStatement.theOidVector, 2);
								    		
						    			if( ! doSet( BulkRegisterBroadcastEvent.kOid, registration))
						    				return false;		    
							    	}
							    	else if( configureStatement.theNotificationFlag == 2) {
							    		
						        		BulkRegistration registration = new BulkRegistration( configureStatement.theOidVector, theProfileStore.getBroadcastType());
						        		if( ! doSet( BulkUnregisterBroadcastEvent.kOid, registration))
			        						return false;
							    	}
						        	
						        	if( configureStatement.theEmailFlag == 1) {
						        		
						        		if( ! doSet( BulkRegisterForEvent.kOid, configureStatement.theOidVector))
						        			return false;		    
						        	}
						        	else if( configureStatement.theEmailFlag == 2) {
						        		
						        		if( ! doSet( BulkUnregisterForEvent.kOid, configureStatement.theOidVector))
				        					return false;
						        	}
					        	}
					        }
	            		break;
	                    
	            default:
	            	// An unknown statement type fails the apply and skips the rest.
	            	return false;
				}
			} 
		
			} catch( InterruptedException e) {
				
				if( M11Debug.Critical) M11Debug.log( e);
				// Rethrown rather than turned into false, so the interrupt reaches
				// RunProfileThread, which records a failed apply.
				throw( e);
				
			} catch( Exception e) {
				
				if( M11Debug.Critical) M11Debug.log( e);
				return false;
			} finally {
				
				if( M11Debug.Invocations) M11Debug.exit( this);
			}
		
		return true;
	}
		
	//====================================================================================================
	//
	// agentset
	//
	//==================================================================================================*
	
	/**
	 * 
	 * doSet ( agent version)
	 * 
	 * Overloaded doSet method sends a set request for the agent to the data source
	 * through CommunicateToAgent
	 */

	private boolean
	doSet( InetAddress agent, ObjectId object, Object value) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			try {
				
				// prep the request (2 = set)
				
				AgentRequest request = prepAgentRequest( 2, object, agent);
				request.setValue( value);
				// Agent sets go to the data source as an AgentRequest of type 2 on
				// CommunicateToAgent. The result is false on a failed set or any exception.
				SetResult setResult = theDataSource.set( CommunicateToAgent.kOid, request);
					
				if( ! setResult.wasSuccessful())
				{
					if( M11Debug.Critical) M11Debug.log( M11Debug.kSeverityCritical, "The following set (" + object + ") failed to be applied to agent " + agent + " with a value of " + value);
				}
				
				return setResult.wasSuccessful();
			} catch( Exception e) {
				
				if( M11Debug.Critical) M11Debug.log( M11Debug.kSeverityCritical, e);
				if( M11Debug.Critical) M11Debug.log( M11Debug.kSeverityCritical, "Failed set on " + object + " on agent " + agent + " to Value " + value);

				return false;
			} finally {
					
				if( M11Debug.Invocations) M11Debug.exit( this);
			}
	}
	
	/**
	 * 
	 * doGet ( agent version)
	 * 
	 * Overloaded doGet method sends a get request for the agent to the data source
	 * through CommunicateToAgent
	 */

	private Object
	doGet( InetAddress agent, ObjectId object) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			try {
				
				// prep the request (1 = get)
				
				AgentRequest request = prepAgentRequest( 1, object, agent);
				request = ( AgentRequest)theDataSource.get( CommunicateToAgent.kOid, request).getValue();
				// Null stands for both a failed request and an exception, so callers cannot tell a
				// missing value from a failure.
				if( request.getException() != null) {

					if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, request.getException());
					if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, "The following get (" + object + ") failed to be applied to agent " + agent);
					return null;
				}
				return request.getValue();
			} catch( Exception e) {
				
				if( M11Debug.Critical) M11Debug.log( e);
				return null;
				
			} finally {
			
				if( M11Debug.Invocations) M11Debug.exit( this);
			}
	}
	
	/**
	 * 
	 * doGetAllowed ( agent version)
	 * 
	 * Sends a get-allowed request for the agent to the data source through CommunicateToAgent
	 * and returns the vector of allowed values
	 */

	private Vector
	doGetAllowed( InetAddress agent, ObjectId object) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			try {
				
				// prep the request (9 = get-allowed)
				
				AgentRequest request = prepAgentRequest( 9, object, agent);
				request = (AgentRequest)theDataSource.get( CommunicateToAgent.kOid, request).getValue();
				if( request.getException() != null) {

					if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, request.getException());
					if( M11Debug.Development) M11Debug.log( M11Debug.kSeverityDevelopment, "Failed get-allowed on " + object + " on agent " + agent);
					return null;
				}
				// A value that is not a Vector throws here and also gives null.
				return (Vector)request.getValue();
		
			} catch( Exception e) {
				
				if( M11Debug.Critical) M11Debug.log( e);
				return null;
			} finally {
			
				if( M11Debug.Invocations) M11Debug.exit( this);
			}
	}


	//
	// prepAgentRequest
	//

	/**
	 * 
	 * prepAgentRequest
	 * 
	 * Utillity method used to prep the common AgentRequest object properly and completely
	 */
	private AgentRequest
	prepAgentRequest( int type, ObjectId objectId, InetAddress agentAddress) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			// create it
			
			AgentRequest request = new AgentRequest();
			
			// fill it in
			
			request.setRequestType( type);
			request.setObjectId( objectId);
			request.setRequestUID( new Object().toString());
			request.setDestinationAddress( agentAddress);
			
		if( M11Debug.Invocations) M11Debug.exit( this);
		return request;
	}
	
	//====================================================================================================
	//
	// localset
	//
	//==================================================================================================*
	
	/**
	 * 
	 * doGet ( server version)
	 * 
	 * Method takes the provided ObjectId and does a get on the data source
	 */

	private Object
	doGet( ObjectId object) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			try {
	
				return theDataSource.get( object).getValue();
				
			} catch( Exception e) {
				
				if( M11Debug.Critical) M11Debug.log( e);
				return null;
			} finally {
			
				if( M11Debug.Invocations) M11Debug.exit( this);
			}
	}
	
	/**
	 * 
	 * doSet ( server version)
	 * 
	 * Overloaded doSet method does a set on the data source for the server
	 */

	private boolean
	doSet( ObjectId object, Object value) {
		
		if( M11Debug.Invocations) M11Debug.enter( this);
		
			try {

				return theDataSource.set( object, value).wasSuccessful();
				
			} catch( Exception e) {
				if( M11Debug.Critical) M11Debug.log( e);
				return false;
			} finally {
				
				if( M11Debug.Invocations) M11Debug.exit( this);
			}
	}

	//====================================================================================================
	//
	//	Agent Type Methods
	//
	// Used to determine agent communication and signalling type
	//
	//==================================================================================================*
	
	/**
	 * 
	 * isCommunicationEstablished
	 * 
	 * Gets the communication status from the agent to verify that
	 * communication is working properly to the agent
	 */

	private boolean
	isCommunicationEstablished( InetAddress agent) {
		
			// local variables
			
			boolean established = false;
			
			// get the communication state of the agent
			
			Integer commState = ( Integer)doGet( agent, CommunicationStatus.kOid);
	
			// if successful, continue
			
			if( commState != null) {
				
				// 1 = communication established
			
				if( commState.intValue() == 1) {
					
					established = true;
				}
			}
			
			// if that fails, then try serial communication status
			
			else {
				
				// The serial status is asked for only when the first get gives null. A non-null
				// state other than 1 counts as not established, with no fallback.
				commState = ( Integer)doGet( agent, com.meldevo.m11.ds.powersource.communication.serial.CommunicationStatus.kOid);
				if( commState != null) {
					
					if( commState.intValue() == 1) {
						
						established = true;
					}
				}
			}
				
		return established;
	}
	
	/**
	 * 
	 * isSmartSignaling
	 * 
	 * Gets object to determine if the agent is smart signaling
	 */
	private boolean
	isSmartSignaling( InetAddress agent) {
		
			// local variables
			
			boolean signaling = false;
			
			// get the smart signal type
			
			Integer signalType = ( Integer)doGet( agent, CommunicationType.kOid);
			
			// if found, continue
				
			if( signalType != null) {
			
				// check for smart signaling (1) or hybrid communication (3)
			
				if( signalType.intValue() == 1 || signalType.intValue() == 3) {
						
					signaling = true;
				}
			} else {
				
				// smart or dumb
				
				signalType = ( Integer)doGet( agent, ProtocolType.kOid);
				// ProtocolType is asked for only when CommunicationType gives null, and there only
				// 1 counts as smart.
				if( signalType != null) {
					
					if( signalType.intValue() == 1) {
						
						signaling = true;
					}
				}
			}
			
		return signaling;
	}
}
