/*
 * Applies serialized configuration profiles from the ppf directory to a comma-separated list of
 * agents, and to the local server through the first agent that finds the store's server-applied
 * flag clear. startApplyProfileThread queues a WorkLoad, and the manager thread started by the
 * constructor takes it. applyProfile probes each agent with getAgentInfo, picks the first matching
 * profile and starts one RunProfileThread per agent, at most five at once. Each worker runs
 * runProfile's gets and sets, then lowers the shared thread count and wakes the manager. The
 * manager reports finished workers as ProfileApplied events and completes the load's SetResult
 * once its last worker is gone.
 */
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
import com.meldevo.m11.ds.powersource.identification.PowerSourceID;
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

/**
 * Applies configuration profiles to agents. The profiles are read from the files
 * ppf\*.ppf
 * 
 */
public class PicardConfigurator implements IDataConsumer, IEventProducer,
                                           Runnable {

    /**
     * Shared profile state: whether a profile exists, the shutdown guideline that condition 0
     * compares against, the broadcast type used for bulk registrations, and the flag that lets
     * only one agent carry the server-side statements.
     */
    private ProfileStore theProfileStore = null;
    /**
     * Assigned by setDataSource after construction. Every agent get and set goes through its
     * CommunicateToAgent object, and server reads and writes go to it directly. If work arrives
     * before it is set, doGet and doSet catch the resulting exception and return null or false.
     */
    private IDataSource theDataSource;
    /**
     * Receives every ProfileApplied and ProfileProgress event in registration order. sendEvent
     * walks it from the manager thread and from worker threads.
     */
    private Vector      theEventConsumers = new Vector();

    // work loads handled by the manager thread
    private Vector theCurrentWorkLoads = new Vector();
    /**
     * Loads waiting for the manager. Its monitor is the one lock in the class: the manager waits
     * on it, startApplyProfileThread and wake notify on it, and theActiveApplyThreadCount is
     * changed only while holding it.
     */
    private Vector theQueuedWorkLoads  = new Vector();

    /**
     * Number of started RunProfileThreads that have not yet finished. applyProfile raises it after
     * each start, and each worker lowers it at the end of its run; both sides hold the
     * theQueuedWorkLoads lock.
     */
    private int theActiveApplyThreadCount = 0;
    /**
     * Cap on concurrent workers. With 8 agents in one load, applyProfile starts 5, returns false
     * and leaves 3 in theAgents until finishing workers bring the count below 5 again.
     */
    private int theActiveApplyThreadLimit = 5;
    /**
     * Milliseconds for the timed waits in run. It bounds how long the manager sleeps while at the
     * thread limit or while loads are still in progress.
     */
    private static final int kWaitTime = 500;
    /**
     * Compared against upper-cased file names, so ppfFilter accepts the extension in any letter
     * case.
     */
    private static final String kPPFExtension = ".PPF";

    /***************************************************************************
     * This is the thread that manages the RunProfileThreads.
     */
    private Thread  thePicardConfiguratorThread = null;
    /**
     * Set once by stop and never cleared in this class. run, applyProfile and
     * startApplyProfileThread check it so no new work is taken or started afterwards.
     */
    private boolean theQuitFlag                 = false;

    /**
     * Manager loop with three steps per pass: wait for capacity or work, start workers for the
     * held load, then collect finished workers from every tracked load. theWorkLoad lives across
     * passes, so a load that could not be fully started is retried before any new load is
     * dequeued.
     */
    public void run() {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
        if (M11Debug.IO)
            M11Debug.logThreadStart(this, "Picard Configurator Manager Thread");

        WorkLoad theWorkLoad = null;
        while (!theQuitFlag) {
            // wait while the thread limit is reached
            if (theActiveApplyThreadCount >= theActiveApplyThreadLimit) {
                synchronized (theQueuedWorkLoads) {
                    try {
                        theQueuedWorkLoads.wait(kWaitTime);
                    } catch (InterruptedException ie) {
                        // An interrupt here comes from stop; continue re-checks theQuitFlag at the
                        // loop head, so the loop ends.
                        continue;
                    }
                }
            }
            // wait for work to do
            else {
                // Only dequeue when no partially started load is held. Otherwise fall through and
                // retry applyProfile on the held load.
                if (theWorkLoad == null) {
                    synchronized (theQueuedWorkLoads) {
                        if (theQueuedWorkLoads.isEmpty()) {
                            try {
                                // Untimed wait while no load is in progress, otherwise timed so a
                                // wake() sent during the result scan cannot stall completion. It
                                // ends on startApplyProfileThread, wake() from a finishing worker,
                                // or the interrupt from stop().
                                theQueuedWorkLoads.wait(theCurrentWorkLoads.isEmpty() ? 0 : kWaitTime);
                            } catch (InterruptedException ie) {
                                continue;
                            }
                        }
                        // Re-checked because the wait may end by timeout, or by a notify from a
                        // finishing worker, with no new load queued.
                        if (!theQueuedWorkLoads.isEmpty())
                            theWorkLoad = (WorkLoad) theQueuedWorkLoads
                                    .remove(0);
                    }
                }
            }

            if (!theQuitFlag && theWorkLoad != null){
                // True means every agent was taken from theAgents, so the load is tracked for
                // results and released. False keeps theWorkLoad so its remaining agents are tried
                // on the next pass.
                if (applyProfile(theWorkLoad)){
                    // contains guards against tracking a load twice, because a partial load was
                    // already added on an earlier pass.
                    if (!theCurrentWorkLoads.contains(theWorkLoad))
                        theCurrentWorkLoads.add(theWorkLoad);
                    theWorkLoad = null;
                }
                else{
                    // Partial load: tracking it now lets its already started workers be collected
                    // while the remaining agents wait for capacity.
                    if (!theCurrentWorkLoads.contains(theWorkLoad)){  
                        // some agents are still pending, but the threads
                        // already started have to be tracked
                        theCurrentWorkLoads.add(theWorkLoad);
                    }
                }                
            }
            // see if any results are available
            if (!theQuitFlag){
                // Every tracked load is scanned on each pass. The iterators' remove calls drop
                // finished workers and completed loads in place.
                Iterator i = theCurrentWorkLoads.iterator();
                while (i.hasNext()) {
                    WorkLoad currentWorkLoad = (WorkLoad) i.next();
            
                    Iterator j = currentWorkLoad.theAgentConfigurationThreads.iterator();
                    while (j.hasNext()) {
                        RunProfileThread rpt = (RunProfileThread) j.next();
                        // isDone turns true only after runProfile returned or threw, so
                        // wasSuccessful is final at this point.
                        if (rpt.isDone()) {
                            // here we send an event about if an agent
                            // successfully applied or not.
                            if (!currentWorkLoad.theQuietApply) {
                                
                                // Quiet loads skip only this event; the failure bookkeeping below
                                // still runs for them.
                                Event e;
                                if (rpt.wasSuccessful()) {
                                    // Code 1 in the ProfileApplied binding marks a successful
                                    // worker and code 2 below a failed one. applyProfile uses 3, 4
                                    // and 5 for agents that never got a worker.
                                    e = new Event(ProfileApplied.kOid, true);
                                    e.addVariableBinding(new VariableBinding(
                                            ServerAddress.kOid, rpt.getAgent()));
    
                                    e.addVariableBinding(new VariableBinding(
                                            ProfileApplied.kOid, new Integer(1)));
                                } else {
                                    e = new Event(ProfileApplied.kOid, true);
                                    e.addVariableBinding(new VariableBinding(
                                            ServerAddress.kOid, rpt.getAgent()));
    
                                    e.addVariableBinding(new VariableBinding(
                                            ProfileApplied.kOid, new Integer(2)));
                                }
                                // send !
                                sendEvent(e);
                            }
    
                            // here, if even one profile fails, we have to fail the
                            // whole Setresult
                            if (!rpt.wasSuccessful()) {
                                if (M11Debug.Development) M11Debug.log(
                                        M11Debug.kSeverityDevelopment,
                                        rpt.getAgent(),
                                        "Profile apply failed");
    
                                // One failed agent fails the whole load. theSuccessful starts true
                                // and nothing sets it back.
                                currentWorkLoad.theSuccessful = false;
                            }
                            else {
                                if (M11Debug.Development) M11Debug.log(
                                        M11Debug.kSeverityDevelopment,
                                        rpt.getAgent(),
                                        "Profile apply successful");
                            }
                            // Removing the finished worker keeps it from being reported again on a
                            // later pass.
                            j.remove();
    
                        }
                    }
                    // An empty worker list completes the load. This also covers a load whose
                    // agents all failed before any worker started, and a load with no agents,
                    // which completes on its first pass with theSuccessful still true.
                    if (currentWorkLoad.theAgentConfigurationThreads.size() == 0) {
                        if (M11Debug.Development) M11Debug.log(
                                M11Debug.kSeverityDevelopment,
                                "Work load completed.");
    
                        // The caller's SetResult receives the combined result only here, after its
                        // last worker has been collected.
                        currentWorkLoad.theSetResult.setSuccessful(currentWorkLoad.theSuccessful);
                        i.remove();
                    }
                }
            }
        }
        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }
    
    /**
     * Called by each finishing RunProfileThread. notify must hold the monitor, and a single notify
     * is enough because run is the only place that waits on it.
     */
    private void wake(){
        synchronized (theQueuedWorkLoads){
            theQueuedWorkLoads.notify();
        }
    }

    /**
     * Starts the manager thread at once, named after the class. With nothing queued it sits in an
     * untimed wait, so setDataSource can still be called afterwards as long as it comes before the
     * first load.
     */
    public PicardConfigurator(ProfileStore theProfileStore) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        this.theProfileStore = theProfileStore;

        thePicardConfiguratorThread = new Thread(this, this.getClass()
                .toString());
        thePicardConfiguratorThread.start();

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    public void setDataSource(IDataSource theDataSource) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        this.theDataSource = theDataSource;

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * Vector.add keeps duplicates, so registering the same consumer twice makes it receive each
     * event twice.
     */
    public void registerEventConsumer(IEventConsumer ec) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        this.theEventConsumers.add(ec);

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * Vector.remove drops only the first occurrence, so a consumer registered twice stays
     * subscribed once.
     */
    public void unRegisterEventConsumer(IEventConsumer ec) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        theEventConsumers.remove(ec);

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /***************************************************************************
     * sendEvent() Sends an event to the subscribing classes. This method is private to the
     * class.
     */
    private void sendEvent(Event e) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Each update runs on the calling thread: the manager's for ProfileApplied and a worker's
        // for ProfileProgress. A slow consumer delays that thread until it returns.
        Iterator i = theEventConsumers.iterator();
        while (i.hasNext()) {
            IEventConsumer ec = (IEventConsumer) i.next();
            ec.update(e);
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /***************************************************************************
     * This method queues a work load for the manager thread, which processes the agents
     * asynchronously.
     */
    public void startApplyProfileThread(String theAgentList,
                                        boolean  theQuietApply,
                                        SetResult theSetResult) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // After stop no load is queued and the given SetResult is left untouched.
        if (!theQuitFlag) {
            WorkLoad theWorkLoad = new WorkLoad();
            theWorkLoad.theAgentList = theAgentList;
            // parseAgentList runs on the caller's thread, so a "*" list reads the manager server
            // list from the data source before the load is queued.
            theWorkLoad.theAgents = parseAgentList(theAgentList);
            theWorkLoad.theQuietApply = theQuietApply;
            theWorkLoad.theSetResult = theSetResult;
            
            // add work
            synchronized (theQueuedWorkLoads) {
                // Adding and notifying under the same lock the manager holds for its isEmpty check
                // means the notify cannot fall between that check and its wait.
                theQueuedWorkLoads.add(theWorkLoad);
                theQueuedWorkLoads.notify();
            }
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /***************************************************************************
     * stop() All threads are told to exit, either early or after their current job.
     */
    public void stop() {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Set before the interrupt, so the manager sees the flag when its wait ends with
        // InterruptedException.
        theQuitFlag = true;
        
        if (thePicardConfiguratorThread != null) {
            thePicardConfiguratorThread.interrupt();
        }
        
        synchronized (theQueuedWorkLoads) {
            // Loads not yet taken by the manager are discarded.
            theQueuedWorkLoads.clear();
        }
        
        // interrupt the RunProfileThreads
        Iterator i = ((Vector)theCurrentWorkLoads.clone()).iterator();
        // Iterates a clone of theCurrentWorkLoads because the manager thread may still be removing
        // completed loads from the original.
        while (i.hasNext()) {
            WorkLoad currentWorkLoad = (WorkLoad) i.next();
            Iterator j = currentWorkLoad.theAgentConfigurationThreads.iterator();
            while (j.hasNext()){
                RunProfileThread rpt = (RunProfileThread)j.next();
                // kill only interrupts. runProfile notices it at its next Thread.interrupted check
                // and throws InterruptedException, and the worker then finishes as unsuccessful.
                rpt.kill();
            }
        }
        
        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }
    
    /***************************************************************************
     * applyProfile() Starts apply threads for the agents of a work load, up to the thread
     * limit. Returns true once every agent of the work load has been handled.
     */
    public boolean applyProfile(WorkLoad theWorkLoad) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
       
        boolean returnedFlag = false;

        
        // this will start apply threads and return immediately
        Iterator i = theWorkLoad.theAgents.iterator();
        // we test here for the agent thread limit. We don't start any more
        // threads if the limit is reached
        while (!theQuitFlag && theActiveApplyThreadCount < theActiveApplyThreadLimit && i.hasNext()) {
            String theCurrentAgent = (String) i.next();
            // Each agent is removed before it is tried, so a failing agent is not retried. The
            // list becomes empty exactly when every agent of the load has been handled.
            i.remove();
            
            InetAddress theAgent = null;

            try {
                // getByName accepts a host name or a literal address. An unresolvable name fails
                // the load but sends no ProfileApplied event.
                theAgent = InetAddress.getByName(theCurrentAgent);
            } catch (UnknownHostException uhe) {
                if (M11Debug.Critical)
                    M11Debug.log(uhe);
                
                theWorkLoad.theSuccessful = false;
                continue;
            }
            
            // Without a profile the agent is not probed at all and is reported with code 5.
            if (theProfileStore.getProfileExists()) {
                
                ConfigurationProfile cp = null; // default

                try {
                    // Probing takes several round trips through the data source and runs on the
                    // manager thread, so no results are collected while it lasts.
                    AgentInfo agentInfo = this.getAgentInfo(theAgent);

                    if (M11Debug.Development)
                        M11Debug.log(M11Debug.kSeverityDevelopment,
                                "Agent Info: " + agentInfo.theCommState + " "
                                        + agentInfo.theSignallingType + " "
                                        + agentInfo.theFirmwareRevVersion);

                    if (M11Debug.Development)
                        M11Debug.log(M11Debug.kSeverityDevelopment,
                                "Agent Info: " + agentInfo.theFirmwareRev + " "
                                        + agentInfo.theLegacyFirmwareRev + " "
                                        + agentInfo.theMeasureUPS);
                                      
                    // Null when the ppf directory is missing or when no file has all of its
                    // conditions hold.
                    cp = findMatchingProfile(agentInfo);

                    if (cp != null) {
                        boolean thePrimaryAgentFlag = false;
                        // only set serverProfileApplied if this is the first
                        // agent
                        if (!theProfileStore.getServerProfileApplied()) {
                            // Setting the store flag before the worker starts means only this
                            // agent carries the server-side statements. Later agents, in this load
                            // or later loads, get false while the flag stays set.
                            theProfileStore.setServerProfileApplied(true);
                            thePrimaryAgentFlag = true;

                            RunProfileThread currentRunProfileThread = new RunProfileThread(
                                    this, theAgent, cp, true);
                            
                            if (M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment,
                                        theAgent,
                                        "Starting Apply process for agent and server");
                            
                            // The count is raised right after start, under the shared lock, which
                            // pairs with the decrement the worker makes at the end of its run.
                            currentRunProfileThread.start();
                            theWorkLoad.theAgentConfigurationThreads.add(currentRunProfileThread);
                            synchronized (theQueuedWorkLoads) {
                                theActiveApplyThreadCount++;
                            }
                        } else {
                            RunProfileThread currentRunProfileThread = new RunProfileThread(
                                    this, theAgent, cp, false);
                            
                            if (M11Debug.Development)
                                M11Debug.log(M11Debug.kSeverityDevelopment,
                                        theAgent,
                                        "Starting Apply process for agent");
                            
                            currentRunProfileThread.start();
                            theWorkLoad.theAgentConfigurationThreads.add(currentRunProfileThread);
                            synchronized (theQueuedWorkLoads) {
                                theActiveApplyThreadCount++;
                            }
                        }
                        
                    } else {
                        // no matching profile was found

                        if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment,
                                    theAgent, "No matching profile.");
                        // Code 4: the agent was probed but no profile file matched it.
                        if (!theWorkLoad.theQuietApply) {
                            Event e = new Event(ProfileApplied.kOid, true);
                            e.addVariableBinding(new VariableBinding(
                                    ServerAddress.kOid, theAgent));

                            e.addVariableBinding(new VariableBinding(
                                    ProfileApplied.kOid, new Integer(4)));
                            
                            sendEvent(e);
                        }
                        theWorkLoad.theSuccessful = false;
                    }
                } catch (Exception e) {
                    if (M11Debug.Critical)
                        M11Debug.log(e);

                    // Any exception from getAgentInfo or findMatchingProfile lands here. That
                    // includes a firmware revision that substring or parseInt rejects, and the
                    // InterruptedException findMatchingProfile throws when stop interrupts the
                    // manager. The agent is reported with code 3.
                    if (M11Debug.Development)
                        M11Debug.log(M11Debug.kSeverityDevelopment, theAgent,
                                "Agent does not exist");

                    if (!theWorkLoad.theQuietApply) {
                        Event eve = new Event(ProfileApplied.kOid, true);
                        eve.addVariableBinding(new VariableBinding(
                                ServerAddress.kOid, theAgent));

                        eve.addVariableBinding(new VariableBinding(
                                ProfileApplied.kOid, new Integer(3)));
                        sendEvent(eve);
                    }
                    theWorkLoad.theSuccessful = false;
                }

            } else {
                // agent may exist, but we don't know

                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, theAgent,
                            "Configuration Profile is not set up");

                if (!theWorkLoad.theQuietApply) {
                    Event e = new Event(ProfileApplied.kOid, true);
                    e.addVariableBinding(new VariableBinding(
                            ServerAddress.kOid, theAgent));

                    e.addVariableBinding(new VariableBinding(
                            ProfileApplied.kOid, new Integer(5)));
                    
                    sendEvent(e);
                }
                theWorkLoad.theSuccessful = false;
            }
        } // end of while loop

        // True only when every agent has been taken. Agents left over because the limit was
        // reached make the manager call again on a later pass.
        if (theWorkLoad.theAgents.isEmpty())
            returnedFlag = true;

        // A stop during the load fails it, and any agents not yet tried stay in theAgents.
        if (theQuitFlag) {
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment,
                        "Profile apply process cancelled by a stop()");
            theWorkLoad.theSuccessful = false;
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return returnedFlag;

    }

    /***************************************************************************
     * getAgentInfo() This gets the required data for the AgentInfo structure from the
     * provided agent IP address and populates a structure. An agentInfo structure is
     * returned
     */
    private AgentInfo getAgentInfo(InetAddress theAgent) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Fields that are not assigned keep their defaults. When communication is not established,
        // every int is 0 and both revision strings are null.
        AgentInfo agentInfo = new AgentInfo();

        // try to get comm state
        if (isCommunicationEstablished(theAgent)) {
            // theCommState is 1 only when isCommunicationEstablished saw status 1; otherwise it
            // stays 0.
            agentInfo.theCommState = 1;
            
            // try to get signallingType
            if (isMicrolinkUPS(theAgent)) {
                // MicroLink units get signalling type 3 and both revision strings, but their
                // firmware version and measure-UPS values are set to 0 without a query.
                agentInfo.theSignallingType = 3;           
                agentInfo.theLegacyFirmwareRev = (String)doGet(theAgent, LegacyFirmwareRevision.kOid);
                agentInfo.theFirmwareRev = (String)doGet(theAgent, DecimalFirmwareRevision.kOid);
                agentInfo.theFirmwareRevVersion = 0;
                agentInfo.theMeasureUPS = 0;
            }
            else if (isSmartSignaling(theAgent)) {
                agentInfo.theSignallingType = 1;
                agentInfo.theLegacyFirmwareRev = (String)doGet(theAgent, LegacyFirmwareRevision.kOid);
                agentInfo.theFirmwareRev = (String)doGet(theAgent, DecimalFirmwareRevision.kOid);
                // The integer version is the text before the first dot, so "7.4.1" gives 7. A
                // revision without a dot makes substring(0, -1) throw, and a non-numeric prefix
                // makes parseInt throw; either one reaches applyProfile's catch.
                if ( agentInfo.theFirmwareRev != null)
                    agentInfo.theFirmwareRevVersion = Integer.parseInt(agentInfo.theFirmwareRev.substring(0, agentInfo.theFirmwareRev.indexOf(".")));
                try{
                    // Only presence matters: any non-null answer for the environment firmware
                    // revision sets theMeasureUPS to 1, and a null or a thrown exception leaves it
                    // 0.
                    String dummy = (String) doGet(theAgent, EnvironmentFirmwareRevision.kOid);
                    if (dummy != null)
                        agentInfo.theMeasureUPS = 1;
                    else
                        agentInfo.theMeasureUPS = 0;
                }
                catch (Exception e){                 
                    agentInfo.theMeasureUPS = 0;
                }
            }
            else {
                // Agents that are neither MicroLink nor smart get type 2 with empty revision
                // strings, so string conditions can compare against them instead of throwing.
                agentInfo.theFirmwareRevVersion = 0;
                agentInfo.theFirmwareRev = new String();
                agentInfo.theLegacyFirmwareRev = new String();
                agentInfo.theMeasureUPS = 0;
                agentInfo.theSignallingType = 2;
            }
        }
        else{
            if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment,
                        "getAgentInfo() - Comms Not Established, no agent info returned");
        }
       
        if (M11Debug.Development)
            M11Debug.log(M11Debug.kSeverityDevelopment, agentInfo,
                    "AgentInfo structure for agent " + theAgent);

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return agentInfo;
    }

    /***************************************************************************
     * parseAgentList() Takes comma separated list and returns vectors of agent names.
     */
    private Vector parseAgentList(String agentList) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
   
        // "*" expands to the manager server list read from the local data source. If that read
        // fails, the result is an empty list and the load completes without any agent.
        if (agentList != null && agentList.equals("*"))
            agentList = (String) doGet(ManagerServerList.kOid);
      
        Vector agents = new Vector();
        if (agentList != null){
            // StringTokenizer skips empty tokens but keeps spaces: "a,,b" gives [a, b], while "a,
            // b" keeps the leading space in " b".
            StringTokenizer parser = new StringTokenizer(agentList, ",");

            while (parser.hasMoreTokens()) {
                agents.add(parser.nextToken());
            }
        }
        
        if (M11Debug.Invocations)
            M11Debug.exit(this);
        
        return agents;
    }

    /***************************************************************************
     * findMatchingProfile() Gives back the first configuration profile, in file name order,
     * whose conditions match the provided agentInfo.
     */
    private ConfigurationProfile findMatchingProfile(AgentInfo agentInfo)
            throws InterruptedException {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        ConfigurationProfile configProfile = null;

        // get the list of files in our profile dir
        File profileDirectory = new File("ppf");
        // The path is resolved against the process working directory. When it is not a directory
        // the result is null, and the agent gets code 4.
        if (profileDirectory.isDirectory()) {

            File[] ppfFiles = profileDirectory
                    .listFiles(new ppfFilter());
            // this sorts it alphabetically
            Arrays.sort(ppfFiles);
            // File order is by path name, so 01.ppf is tried before 10.ppf and the first match
            // wins. Renaming files therefore changes which profile takes precedence.
            for (int j = 0; j < ppfFiles.length; j++) {
                // Thread.interrupted clears the flag as it reads it. On the manager thread this
                // lets stop cut a long directory scan short.
                if (Thread.interrupted())
                    throw new InterruptedException();
                if (matchProfile(agentInfo, ppfFiles[j]) == true) {
                    if (M11Debug.Development)
                        M11Debug.log("Profile " + ppfFiles[j].toString());
                    // The matched file is read a second time here, because matchProfile does not
                    // return the copy it loaded.
                    configProfile = loadProfile(ppfFiles[j]);
                    break;
                }
            }
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return configProfile;

    }

    /***************************************************************************
     * matchProfile() This method loads a profile file and checks its condition statements
     * against the agent info
     */
    private boolean matchProfile(AgentInfo agentInfo, File fileName)
            throws InterruptedException {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        boolean match = false;

        // A null agent info or file means no match.
        if (agentInfo == null || fileName == null) {
            if (M11Debug.Invocations)
                M11Debug.exit(this);
            return match;
        }

        // An unreadable file, or one that does not hold a ConfigurationProfile, loads as null and
        // never matches.
        ConfigurationProfile cp = loadProfile(fileName);

        if (cp == null) {
            if (M11Debug.Invocations)
                M11Debug.exit(this);
            return match;
        }

        // i now have the profile
        
        Iterator i = cp.theConditions.iterator();
        // Both branches start match as true: an empty condition list matches, and otherwise each
        // condition below must keep it true.
        if (!i.hasNext()) {
            // empty condition mean we should always match
            match = true;
        } else {
            match = true;
        }

        try {
            // Conditions are combined with AND. A matching case continues to the next condition; a
            // failing case breaks out of the switch, and the break after the switch then leaves
            // the loop with match false.
            while (i.hasNext()) {
                if (Thread.interrupted())
                    throw new InterruptedException();
                
                ConfigurationProfile.Condition c = (ConfigurationProfile.Condition) i
                        .next();
                
                // get the variable from profile
                switch (c.theConditionVariable) {
                    // Condition 0 compares the store's shutdown guideline rather than any agent
                    // value. c.theValue must be an Integer; any other type throws a
                    // ClassCastException, which the catch below turns into no match.
                    case 0:
                        // shutdown guideline
                        match = intCompare(theProfileStore.getShutdownGuideline(),
                                ((Integer) c.theValue).intValue(),
                                c.theComparison);

                        if (!match) {
                            if (M11Debug.Development)
                                M11Debug.log(
                                        M11Debug.kSeverityDevelopment,
                                        fileName + " Shutdown guide " + "doesn't match");
                            break;
                        }
                        continue;

                    case 1:
                        // signalling type
                        match = intCompare(agentInfo.theSignallingType,
                                ((Integer) c.theValue).intValue(),
                                c.theComparison);

                        if (!match) {
                            if (M11Debug.Development)
                                M11Debug.log(
                                        M11Debug.kSeverityDevelopment,
                                        fileName + " Signalling type "
                                                + "doesn't match");
                            break;
                        }
                        continue;
                    
                    case 2:
                        // firmware revision
                        match = intCompare(agentInfo.theFirmwareRevVersion,
                                ((Integer) c.theValue).intValue(),
                                c.theComparison);
                        
                        if (!match) {
                            if (M11Debug.Development)
                                M11Debug.log(
                                        M11Debug.kSeverityDevelopment,
                                        fileName + " Firmware Revision "
                                                + "doesn't match");
                            break;
                        }
                        continue;

                    case 3:
                        // measure ups
                        match = intCompare(agentInfo.theMeasureUPS,
                                ((Integer) c.theValue).intValue(),
                                c.theComparison);
                        
                        if (!match) {
                            if (M11Debug.Development)
                                M11Debug.log(
                                        M11Debug.kSeverityDevelopment,
                                        fileName + " Measure Ups condition "
                                                + "doesn't match");
                            break;
                        }
                        continue;
                        
                    case 4:
                        // comm state
                        match = intCompare(agentInfo.theCommState,
                                ((Integer) c.theValue).intValue(),
                                c.theComparison);
                        
                        if (!match) {
                            if (M11Debug.Development)
                                M11Debug.log(
                                        M11Debug.kSeverityDevelopment,
                                        fileName + " Com state "
                                                + "doesn't match");
                            break;
                        }
                        continue;
                        
                    // String conditions compare with compareTo. With revision "10.2" and a
                    // less-than condition on "9.0", '1' sorts before '9', so it matches, unlike a
                    // numeric comparison. A null revision, as for an agent without communication,
                    // throws and is caught as no match.
                    case 5:
                        // decimal firmware revision
                        match = stringCompare(agentInfo.theFirmwareRev, c.theValue.toString(),
                                c.theComparison);
                        
                        if (!match) {
                            if (M11Debug.Development)
                                M11Debug.log(
                                        M11Debug.kSeverityDevelopment,
                                        fileName + " Decimal FW Rev "
                                                + "doesn't match");
                            break;
                        }
                        continue;
                        
                    case 6:
                        // legacy firmware revision
                        match = stringCompare(agentInfo.theLegacyFirmwareRev, c.theValue.toString(),
                                c.theComparison);
                        
                        if (!match) {
                            if (M11Debug.Development)
                                M11Debug.log(
                                        M11Debug.kSeverityDevelopment,
                                        fileName + " Legacy FW Rev "
                                                + "doesn't match");
                            break;
                        }
                        continue;
                        
                    // An unknown condition variable rejects the profile outright.
                    default:
                        // clear match
                        if (M11Debug.Development)
                            M11Debug.log(
                                    M11Debug.kSeverityDevelopment,
                                    fileName + " Unknown contdition "
                                            + "doesn't match");

                        match = false;
                        break;
                }

                // get out of loop
                break;
            } // end of whileloop
        } catch (Exception e) {
            // Any failure while evaluating, such as a failed cast or a null revision, counts as no
            // match, so findMatchingProfile moves on to the next file.
            if (M11Debug.Critical)
                M11Debug.log(e);
            // clear match
            match = false;
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return match;
    }

    
    /***************************************************************************
     * intCompare() Compares the agent value with the profile value using the given
     * comparison code
     */
    private boolean intCompare(int agentsOid, int profileOid, int theComparison) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        // Each code names the relation that must hold for a match: 0 equal, 1 agent below profile,
        // 2 below or equal, 3 above, 4 above or equal, 5 not equal. Any other code never matches.
        // Example: agent 7, profile 6 and code 4 give true, because 7 is not below 6.
        boolean resultFlag = true;

        switch (theComparison) {

            case 5:
                if (agentsOid == profileOid) {
                    resultFlag = false;
                }
                break;
            case 0:
                if (agentsOid != profileOid) {
                    resultFlag = false;
                }
                break;
            case 1:
                if (agentsOid >= profileOid) {
                    resultFlag = false;
                }
                break;
            case 3:
                if (agentsOid <= profileOid) {
                    resultFlag = false;
                }
                break;
            case 2:
                if (agentsOid > profileOid) {
                    resultFlag = false;
                }
                break;
            case 4:
                if (agentsOid < profileOid) {
                    resultFlag = false;
                }
                break;
            default:
                // it did not match any of the previous
                resultFlag = false;
                break;
        }
        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return resultFlag;
    }
    
    private boolean stringCompare(String agentString,
            String profileString, int comparison) {
        if (M11Debug.Invocations)
        M11Debug.enter(this);

        boolean resultFlag = true;
        // The codes mirror intCompare's and are applied to the sign of compareTo. Both strings
        // must be non-null, or compareTo throws.
        int dummy = agentString.compareTo(profileString);
        
        switch (comparison) {

            case 5:
                if (dummy == 0) {
                    resultFlag = false;
                }
                break;
            case 0:
                if (dummy != 0) {
                    resultFlag = false;
                }
                break;
            case 1:
                if (dummy >= 0) {
                    resultFlag = false;
                }
                break;
            case 3:
                if (dummy <= 0) {
                    resultFlag = false;
                }
                break;
            case 2:
                if (dummy > 0) {
                    resultFlag = false;
                }
                break;
            case 4:
                if (dummy < 0) {
                    resultFlag = false;
                }
                break;
            default:
                // it did not match any of the previous
                resultFlag = false;
                break;
        }
        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return resultFlag;
    }

    /***************************************************************************
     * loadProfile() This method reads the serialized profile stored in the file provided.
     */
    private ConfigurationProfile loadProfile(File profileFile) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        ConfigurationProfile cp = null;
        // try-with-resources closes the stream even when readObject or the cast fails, and any
        // failure yields null.
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
                    profileFile))) {
            // The file's first serialized object must be a ConfigurationProfile; anything else
            // fails the cast.
            cp = (ConfigurationProfile) ois.readObject();
        } catch (Exception e) {
            if (M11Debug.Critical)
                M11Debug.log(e);
        }
        
        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return cp;

    }

    /***************************************************************************
     * runProfile() Runs the statements of a profile against an agent and, when the flag is
     * set, against the server.
     */
    private boolean runProfile(InetAddress theAgent, 
                               ConfigurationProfile profile, 
                               boolean theApplyServerFlag) throws InterruptedException {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        try {

            int percent = 0;
            int percentCount = 0;
            
            int percentInc = 1;
            // Holds the statement count, which is the divisor for the progress percentage.
            int numberOfProfiles = profile.theStatements.size();
           
            // interate thru theStatements of a ConfigurationProfile
            Iterator i = profile.theStatements.iterator();
           
            while (i.hasNext()) {
                
                // kill's interrupt is observed here, once per statement, so a statement already in
                // progress completes first.
                if (Thread.interrupted())
                    throw new InterruptedException();
                
                percentCount++;
                // percentInc drops to 0 on every statement and is reset to 1, so a progress event
                // goes out before each statement. With 4 statements the events carry 25, 50, 75
                // and 100, the last sent before the fourth statement runs. These events ignore
                // theQuietApply.
                percentInc--;
                if( percentInc <= 0 && numberOfProfiles > 0){
                    percentInc = 1;
                    percent = (percentCount*100)/numberOfProfiles;  
                    if (M11Debug.Development)
                        M11Debug.log(M11Debug.kSeverityDevelopment,
                                theAgent, "Profile apply progress: " + percent);
                    Event progress = new Event(ProfileProgress.kOid, true);
                    progress.addVariableBinding(new VariableBinding(
                            ServerAddress.kOid, theAgent));

                    progress.addVariableBinding(new VariableBinding(
                            ProfileProgress.kOid, new Integer(percent)));
                    sendEvent(progress);
                }

                ConfigurationProfile.Statement current = 
                    (ConfigurationProfile.Statement) i.next();
                
                switch (current.theStatementType) {

                    case 0:
                        // set statement
                        ConfigurationProfile.SetStatement setStatement = 
                            (ConfigurationProfile.SetStatement) current;

                        ObjectId objectId = new ObjectId(setStatement.theOid);
                        Object value = setStatement.theValue;
                        
                        // this allows oids to be passed as value types
                        if (setStatement.theType == 0)
                            value = new ObjectId((String) value);
                        else if(setStatement.theType == 5){
                            // Types 5, 6 and 8 replace the profile's value with one chosen from
                            // the agent's allowed values. Null allowed values abort the whole
                            // profile with false. An empty vector makes firstElement throw, which
                            // the catch below also turns into false.
                            Vector theAllowables = doGetAllowed(theAgent, objectId);
                            // there should be an allowable value
                            if (theAllowables == null)
                                return false;

                            String currentAllowable = (String)theAllowables.firstElement();

                            // take the highest allowed value
                            Iterator allowableIterator = theAllowables.iterator();
                            while (allowableIterator.hasNext()) {
                                String stringdummy = (String) allowableIterator.next();
                                // The ordering is lexicographic, so between "9" and "10" the
                                // highest is "9".
                                if (stringdummy.compareTo(currentAllowable) > 0) {
                                    currentAllowable = stringdummy;
                                }
                            }
                            value = currentAllowable; 
                        }
                        else if(setStatement.theType == 6){
                            Vector theAllowables = doGetAllowed(theAgent, objectId);
                            // there should be an allowable value
                            if (theAllowables == null)
                                return false;

                            String currentAllowable = (String)theAllowables.firstElement();

                            // take the lowest allowed value
                            Iterator allowableIterator = theAllowables.iterator();
                            while (allowableIterator.hasNext()) {
                                String stringdummy = (String) allowableIterator.next();
                                if (stringdummy.compareTo(currentAllowable) < 0) {
                                    currentAllowable = stringdummy;
                                }
                            }
                            value = currentAllowable; 
                        }
                        else if (setStatement.theType == 8){
                            Vector theAllowables = doGetAllowed(theAgent, objectId);
                            // there should be an allowable value
                            if (theAllowables == null)
                                return false;

                            String currentAllowable = (String)theAllowables.firstElement();

                            // take the lowest allowed value, passing over "00"
                            // and "0" as the current candidate
                            Iterator allowableIterator = theAllowables.iterator();
                            while (allowableIterator.hasNext()) {
                                String stringdummy = (String) allowableIterator.next();
                                // Type 8 traced with ["0", "10", "5"]: the "0" candidate is
                                // replaced by "10", and "5" does not sort below "10", so "10" is
                                // chosen.
                                if (currentAllowable.equals("00") || currentAllowable.equals("0") )                                                  
                                    currentAllowable = stringdummy;
                                
                                if (stringdummy.compareTo(currentAllowable)< 0 ){
                                    currentAllowable = stringdummy;
                                }
                            }
                            value = currentAllowable; 
                        }

                        // Target 0 sends the value to the agent. Any other target goes to the
                        // server, and only for the worker whose server flag is set. A failed set
                        // here is only logged, and the remaining statements still run.
                        if (setStatement.theTarget == 0) {
                            if (!doSet(theAgent, objectId, value)) {
                                if (M11Debug.Critical)
                                    M11Debug.log("Failed to set " + objectId
                                            + " to agent " + theAgent);
                            }
                        }
                        else {
                            if (theApplyServerFlag) {
                                if (!doSet(objectId, value)) {
                                    if (M11Debug.Critical)
                                        M11Debug.log("Failed to set "
                                                + objectId + " to server");
                                }
                            }
                        }

                        break;

                    case 1:
                        // configure statement
                        ConfigurationProfile.ConfigureStatement configureStatement = 
                            (ConfigurationProfile.ConfigureStatement) current;

                        // Configure type 0 applies the statement's OID list to the agent. Each
                        // flag uses 1 to register and 2 to unregister, and any failed set ends the
                        // profile with false.
                        if (configureStatement.theConfigureType == 0) {
                            if (configureStatement.theNotificationFlag == 1) {
                                
                                // The agent-side registration passes the store's broadcast type
                                // unchanged.
                                BulkRegistration blr = 
                                    new BulkRegistration(configureStatement.theOidVector,
                                                         theProfileStore.getBroadcastType());
                                                                    
                                if (!doSet(theAgent, 
                                           BulkRegisterBroadcastEvent.kOid, 
                                           blr))
                                    return false;
                            }
                            else if (configureStatement.theNotificationFlag == 2) {
                                
                                BulkRegistration blr = 
                                    new BulkRegistration(configureStatement.theOidVector,
                                                         theProfileStore.getBroadcastType());
                                
                                if (!doSet(theAgent, 
                                           BulkUnregisterBroadcastEvent.kOid,
                                           blr))
                                    return false;
                            }
                            if (configureStatement.theEmailFlag == 1) {
                                if (!doSet(theAgent, BulkRegisterForEvent.kOid,
                                        configureStatement.theOidVector))
                                    return false;
                            }
                            else if (configureStatement.theEmailFlag == 2) {
                                if (!doSet(theAgent, BulkUnregisterForEvent.kOid,
                                        configureStatement.theOidVector))
                                    return false;
                            }
                            if (configureStatement.theLoggingFlag == 1) {
                                if (!doSet(theAgent, 
                                           BulkRegisterEventToLog.kOid,
                                           configureStatement.theOidVector))
                                    return false;
                            }
                            else if (configureStatement.theLoggingFlag == 2) {
                                if (!doSet(theAgent,
                                           BulkUnregisterEventToLog.kOid,
                                           configureStatement.theOidVector))
                                    return false;
                            }
                            if (configureStatement.theShutdownFlag == 1) {
                                if (!doSet(theAgent, BulkAddShutdownTrigger.kOid,
                                        configureStatement.theOidVector))
                                    return false;
                            }
                            else if (configureStatement.theShutdownFlag == 2) {
                                if (!doSet(theAgent,
                                           BulkRemoveShutdownTrigger.kOid,
                                           configureStatement.theOidVector))
                                    return false;
                            }
                        } 
                        else if (theApplyServerFlag) {
                            // On the server only notification and email lists are configured; the
                            // logging and shutdown flags take effect on agents alone.
                            if (configureStatement.theNotificationFlag == 1) {
                                BulkRegistration blr;
                                // The server registration translates the store's broadcast type: 1
                                // becomes 4, 2 becomes 1, and any other value becomes 2. The
                                // unregister branch below passes the type unchanged.
                                if (theProfileStore.getBroadcastType() == 1){
                                    blr = new BulkRegistration(
                                                configureStatement.theOidVector,
                                                4);
                                }
                                else if (theProfileStore.getBroadcastType() == 2){
                                    blr = new BulkRegistration(
                                            configureStatement.theOidVector,
                                            1);
                                }
                                else{
                                    blr = new BulkRegistration(
                                            configureStatement.theOidVector,
                                            2);
                                }

                                if (!doSet(BulkRegisterBroadcastEvent.kOid, blr))
                                        return false;

                            }
                            else if (configureStatement.theNotificationFlag == 2) {
                                
                                BulkRegistration blr = 
                                    new BulkRegistration(configureStatement.theOidVector,
                                                         theProfileStore.getBroadcastType());
                                
                                if (!doSet(
                                        BulkUnregisterBroadcastEvent.kOid,
                                        blr))
                                    return false;
                            }

                            if (configureStatement.theEmailFlag == 1) {
                                if (!doSet(BulkRegisterForEvent.kOid,
                                            configureStatement.theOidVector))
                                    return false;
                            }
                            else if (configureStatement.theEmailFlag == 2) {
                                if (!doSet(BulkUnregisterForEvent.kOid,
                                            configureStatement.theOidVector))
                                    return false;
                            }
                        }
                        break;

                    default:
                        // An unknown statement type ends the profile with false and skips the
                        // statements after it.
                        return false;
                }
            }
            return true;
        } catch (InterruptedException ie) {
            if (M11Debug.Critical)
                M11Debug.log(ie);
            // Rethrown so the worker's catch records the failure. Other exceptions become false
            // directly below.
            throw ie;
        } catch (Exception e) {
            if (M11Debug.Critical)
                M11Debug.log(e);
            return false;
        } finally {
            if (M11Debug.Invocations)
                M11Debug.exit(this);
        }
    }

    /***************************************************************************
     * doSet() Does a set on provided agent with passed objectId and value.
     */
    private boolean doSet(InetAddress theAgent, ObjectId objectId, Object value) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
        try {
            // Agent traffic is wrapped in an AgentRequest of type 2, addressed to the agent and
            // handed to the data source as a set on CommunicateToAgent.
            AgentRequest theAgentRequest = prepAgentRequest(2,
                    objectId, theAgent);
            theAgentRequest.setValue(value);

            SetResult theSetResult = theDataSource.set(
                    CommunicateToAgent.kOid, theAgentRequest);

            if (!theSetResult.wasSuccessful()) {
                if (M11Debug.Critical)
                    M11Debug.log(M11Debug.kSeverityCritical,
                            "The following set (" + objectId
                                    + ") failed to be applied to agent "
                                    + theAgent + " with a value of " + value);
            }

            // A rejected set and a thrown exception both come back as false.
            return theSetResult.wasSuccessful();

        } catch (Exception e) {
            if (M11Debug.Critical)
                M11Debug.log(M11Debug.kSeverityCritical, e);
            if (M11Debug.Critical)
                M11Debug.log(M11Debug.kSeverityCritical, "Failed set on "
                        + objectId + " on agent " + theAgent + " to Value "
                        + value);
        } finally {
            if (M11Debug.Invocations)
                M11Debug.exit(this);
        }
        return false;
    }

    /***************************************************************************
     * doGet() Does a get on provided agent with the passed objectId
     */
    private Object doGet(InetAddress theAgent, ObjectId objectId) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
        try {

            // create request
            AgentRequest theAgentRequest = prepAgentRequest(1,
                    objectId, theAgent);

            // control agent
            AgentRequest theReturnRequest = (AgentRequest) theDataSource.get(
                    CommunicateToAgent.kOid, theAgentRequest).getValue();

            // The reply is itself an AgentRequest. An exception recorded in it gives null, the
            // same result callers see when the call throws.
            if (theReturnRequest.getException() != null) {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment,
                            theReturnRequest.getException());
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment,
                            "The following get (" + objectId
                                    + ") failed to be applied to agent "
                                    + theAgent);
                return null;
            } else {
                // The value's type depends on the OID, which is why callers cast it to Integer or
                // String.
                return theReturnRequest.getValue();
            }

        } catch (Exception e) {
            if (M11Debug.Critical)
                M11Debug.log(e);
        } finally {
            if (M11Debug.Invocations)
                M11Debug.exit(this);
        }
        return null;
    }
    
    /**************************************************************************
     * doGetAllowed() Does a get allowedValues on provided agent with the given
     *            objectId
     */
    private Vector doGetAllowed(InetAddress theAgent,ObjectId objectId){
        
        if (M11Debug.Invocations)
            M11Debug.enter(this);
        try {
            // create request
            AgentRequest theAgentRequest = prepAgentRequest(9,
                    objectId, theAgent);

            // control agent
            AgentRequest theReturnRequest = (AgentRequest) theDataSource.get(
                    CommunicateToAgent.kOid, theAgentRequest).getValue();

            if (theReturnRequest.getException() != null) {
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment,
                            theReturnRequest.getException());
                if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment,
                            "Failed get-allowed on " + objectId
                                    + " on agent " + theAgent);
                return null;
            } else {
                // Request type 9 returns the allowed values as a Vector. Null on any failure lets
                // runProfile abort the profile.
                return (Vector)theReturnRequest.getValue();
            }

        } catch (Exception e) {
            if (M11Debug.Critical)
                M11Debug.log(e);
        } finally {
            if (M11Debug.Invocations)
                M11Debug.exit(this);
        }
        return null;
    }

    /***************************************************************************
     * prepAgentRequest() This method prepares an agent request. Does not send it.
     */
    private AgentRequest prepAgentRequest(int requestType, ObjectId objectId,
            InetAddress theAgent) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        AgentRequest theAgentRequest = new AgentRequest();
        theAgentRequest.setRequestType(requestType);
        theAgentRequest.setObjectId(objectId);
        // Each request gets an identifier taken from a fresh Object's toString.
        theAgentRequest.setRequestUID((new Object()).toString());
        theAgentRequest.setDestinationAddress(theAgent);

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return theAgentRequest;
    }

    /***************************************************************************
     * doGet() Do a get on the local data source with specified objectId
     */
    private Object doGet(ObjectId objectId) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        try {

            // Local reads go straight to the data source with no AgentRequest, and any failure
            // returns null.
            return theDataSource.get(objectId).getValue();

        } catch (Exception e) {
            if (M11Debug.Critical)
                M11Debug.log(e);
        } finally {
            if (M11Debug.Invocations)
                M11Debug.exit(this);
        }

        return null;
    }

    /***************************************************************************
     * doSet() Setting a value on server
     */
    private boolean doSet(ObjectId objectId, Object value) {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        try {
            SetResult setResult = theDataSource.set(objectId, value);
            // A rejected set and a thrown exception both give false to runProfile, which stops the
            // profile only for configure statements.
            return setResult.wasSuccessful();
        } catch (Exception e) {
            if (M11Debug.Critical)
                M11Debug.log(e);
        } finally {
            if (M11Debug.Invocations)
                M11Debug.exit(this);
        }
        return false;
    }

    /***************************************************************************
     * isCommunicationEstablished() returns comms status of agent comms
     */
    private boolean isCommunicationEstablished(InetAddress theAgent) {
        Integer commState = null;
        boolean theCommState = false;
        
        // The newer status OID is tried first. Only when it yields null is the serial status OID
        // asked, and only the value 1 counts as established.
        commState = (Integer)doGet(theAgent, CommunicationStatus.kOid);
        if (commState != null) {
            if (commState.intValue() == 1)
                theCommState = true;
        }
        else {
            // older ups
            commState = (Integer)doGet(theAgent, 
                    com.meldevo.m11.ds.powersource.communication.serial.CommunicationStatus.kOid);
            if (commState != null &&
                commState.intValue() == 1)
                theCommState = true;
        }
        return theCommState;
    }
    /***************************************************************************
     * isSmartSignaling() returns true if agent has smart signaling, false otherwise
     */
    private boolean isSmartSignaling(InetAddress theAgent) {
        Integer protocolType = null;
        boolean theSignalType = false;
        // is it sma or smartsignaling
        protocolType = (Integer)doGet(theAgent, CommunicationType.kOid);
        if (protocolType != null) {
            if (protocolType.intValue() == 1 ||
                protocolType.intValue() == 3)
                theSignalType = true;
        }
        else {
            // lets try smart slot type now
            protocolType = (Integer)doGet(theAgent, ProtocolType.kOid);
            if (protocolType != null &&
                    protocolType.intValue() == 1)
                theSignalType = true;
        }
        return theSignalType;
    }
    /***************************************************************************
     * isMicroLinkUPS() checks if ups is microlink or not
     */
    private boolean isMicrolinkUPS(InetAddress theAgent){
        String upsSource = null;
        boolean microlink = false;
        // A case-sensitive prefix test on the power source ID. A null ID means not MicroLink.
        upsSource = (String) doGet(theAgent, PowerSourceID.kOid);
        if (upsSource != null)
            microlink = upsSource.startsWith("MicroLink");
        return microlink;
    }

    /***************************************************************************
     * ppfFilter is used by the PicardConfigurator. It is private to the PicardConfigurator
     * class.
     */
    private class ppfFilter implements FilenameFilter{
        public boolean accept(File dir, String name){
            if (M11Debug.Invocations)
                M11Debug.enter(this);
            
            boolean acceptInclusion = false;
            
            // Upper-casing the name first lets "a.ppf" and "A.PPF" both pass; null names are
            // rejected.
            if (name != null && name.toUpperCase().endsWith(kPPFExtension))
                acceptInclusion = true;
            
            if (M11Debug.Invocations)
                M11Debug.exit(this);
            
            return acceptInclusion;
        }
        
    }
    
    /***************************************************************************
     * RunProfileThread is used by the configurator. private
     */
    private class RunProfileThread extends Thread{

        PicardConfigurator thePicardConfigurator;
        InetAddress        theAgent;
        ConfigurationProfile      theProfile;
        boolean            theApplyServerFlag;
        /**
         * Set at the end of run, after theSuccessfulFlag, so the manager reads a final result once
         * it sees true.
         */
        boolean            theDoneFlag = false;
        /**
         * Stays false when runProfile returns false or throws.
         */
        boolean            theSuccessfulFlag = false;
        public RunProfileThread(PicardConfigurator thePicardConfigurator,
                                InetAddress theAgent,
                                ConfigurationProfile theProfile,
                                boolean theApplyServerFlag){
            
            if (M11Debug.Invocations)
                M11Debug.enter(this);

            this.thePicardConfigurator = thePicardConfigurator;
            this.theAgent = theAgent;
            this.theProfile = theProfile;
            this.theApplyServerFlag = theApplyServerFlag;
            
            if (M11Debug.Invocations)
                M11Debug.exit(this);
    
        }
        
        public InetAddress getAgent(){
            if (M11Debug.Invocations)
                M11Debug.enter(this);          
            if (M11Debug.Invocations)
                M11Debug.exit(this);
            return this.theAgent;
        }
        
        public boolean isDone() {
            if (M11Debug.Invocations)
                M11Debug.enter(this);          
            if (M11Debug.Invocations)
                M11Debug.exit(this);
            return theDoneFlag;
        }

        public boolean wasSuccessful() {
            if (M11Debug.Invocations)
                M11Debug.enter(this);          
            if (M11Debug.Invocations)
                M11Debug.exit(this);
            return theSuccessfulFlag;
        }
        
        public void run(){
            if (M11Debug.Invocations)
                M11Debug.enter(this);
            if (M11Debug.IO)
                M11Debug.logThreadStart(this, "Apply Profile Worker Thread");
        
            try {
                // thePicardConfigurator is the outer instance passed in by applyProfile.
                // runProfile, the thread counter and wake all belong to it.
                if (thePicardConfigurator != null){
                    // get out answer
                    theSuccessfulFlag = thePicardConfigurator.runProfile(theAgent, theProfile, theApplyServerFlag);
                } 
            }
            catch (Exception e) {
                if (M11Debug.Critical)
                    M11Debug.log(e);
                theSuccessfulFlag = false;
            }
        
            // The count is lowered only after theDoneFlag is set. wake then lets the manager start
            // another worker or collect this result without waiting out a timeout.
            theDoneFlag = true;
           
            synchronized (theQueuedWorkLoads) {
                theActiveApplyThreadCount--;
            }
            // now that i am done, wake up the manager thread
            thePicardConfigurator.wake();

           
            if (M11Debug.Invocations)
                M11Debug.exit(this);
        }
        public void kill() {
            if (M11Debug.Invocations)
                M11Debug.enter(this);
                 
            // Interrupt only. The worker still sets theDoneFlag and lowers the count as its run
            // ends.
            this.interrupt();

            if (M11Debug.Invocations)
                M11Debug.exit(this);
        }
    }
    /***************************************************************************
     * This is used by the Picard Configurator Private object
     */
    private class AgentInfo{
        /**
         * 1 when communication is established, otherwise 0.
         */
        public int    theCommState;
        /**
         * 3 for MicroLink, 1 for smart signalling, 2 for others, and 0 when communication failed.
         */
        public int    theSignallingType;
        public int    theFirmwareRevVersion;
        /**
         * Null unless the agent communicates; empty for type 2 agents.
         */
        public String theFirmwareRev;
        public String theLegacyFirmwareRev;
        public int    theMeasureUPS;
    }

    /***************************************************************************
     * This is the workload class used by the PicardConfigurator. we use this to keep track
     * of work. It is private to the PicardConfigurator
     */
    private class WorkLoad{
        public String theAgentList;
        /**
         * Emptied by applyProfile as agents are tried; empty means every agent was handled.
         */
        public Vector theAgents;
        /**
         * Workers started for this load. The manager removes each one when it is done, and an
         * empty list completes the load.
         */
        public Vector theAgentConfigurationThreads = new Vector();
        public boolean theQuietApply = false;
        public SetResult theSetResult;
        /**
         * Starts true. Any failed resolution, probe, match, worker or stop clears it.
         */
        public boolean theSuccessful = true;
    }
}
