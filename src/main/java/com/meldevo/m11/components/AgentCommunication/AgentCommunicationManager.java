package com.meldevo.m11.components.AgentCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.AgentTransport;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * AgentCommunicationManager implements the Agent Communication module
 *
 */
public class AgentCommunicationManager implements Runnable
{
    /**
	 * This is a singleton, so here's the one instance reference
	 */
	private static AgentCommunicationManager theStaticACM;

	/**
	 * A reference to the permanent storage component
	 */
	private IPermanentStorage thePermanentStorage;

	/**
	 * The componentid of this module
	 */
	private ComponentID theComponentId;

	/**
	 * The work backlog (incremented by workQueued(), decremented by workDone())
	 */
	private int theWorkBacklog = 0;

	/**
	 * The sync object of the ACM; the main wait of the ACM's main thread is synched
	 * on this object.
	 */
	private Object theACMSyncObject = new Object();
	
	/**
	 * The purge interval
	 */
	private static final int kPurgeInterval = 30000; // 30 seconds
	
	/**
     * The default reconnect interval, used when the entry can't be read from the permanent storage
     */
    private static final int kDefaultReconnectInterval = 30000; // 30 seconds
    
    /**
     * The reconnect interval (retrieved from the permanent storage at startup)
     */
    private int theReconnectInterval;
    
    /**
     * The cached server version number (will hold a string of the version number from the server
     * at the time of the first call that calls the ACM's getServerVersion() method)
     */
    private String theCachedServerVersion;
    
    /**
     * The quit flag, which indicates whether the ACM should stay running
     */
    private boolean theQuitFlag;
    
	/**
	 * The main thread of the ACM, which runs in the run() method
	 */
    private Thread theAgentCommunicationManagerThread;
    
	/**
	 * This is the agent connection manager reference
	 */
	private AgentConnectionManager theAgentConnectionManager;
	
	/**
	 * This is the ACM's data source reference
	 */
	private ACMDataSource theACMDataSource;
	
	/**
	 * This is the ACM's data consumer reference
	 */
	private ACMDataConsumer theACMDataConsumer;
	
	/**
	 * This is the ACM's event producer reference
	 */
	private ACMEventProducer theACMEventProducer;
	
	/**
	 * This is the ACM's event consumer reference
	 */
	private ACMEventConsumer theACMEventConsumer;
	
	/**
	 * This is the Add Agents subsystem
	 */
	private ACMAddAgentsSubsystem theACMAddAgentsSubsystem;
	
	/**
	 * This is the Remove Agents subsystem
	 */
	private ACMRemoveAgentsSubsystem theACMRemoveAgentsSubsystem;
	
	/**
	 * This is the Generate Remove Set Result subsystem
	 */
	private ACMGenerateRemoveSetResultsSubsystem theACMGenerateRemoveSetResultsSubsystem;
	
	/**
	 * This is the Generate Add Set Result subsystem
	 */
	private ACMGenerateAddSetResultsSubsystem theACMGenerateAddSetResultsSubsystem;
	
	/**
	 * This is the Incoming Transport subsystem
	 */
	private ACMIncomingTransportsSubsystem theACMIncomingTransportsSubsystem;
	
	/**
	 * This is the Complete Connections subsystem
	 */
	private ACMCompleteConnectionsSubsystem theACMCompleteConnectionsSubsystem;
	
	/**
	 * This is the Connection Errors subsystem
	 */
	private ACMConnectionErrorsSubsystem theACMConnectionErrorsSubsystem;
	
	/**
	 * This is the outgoing request subsystem
	 */
	private ACMOutgoingRequestsSubsystem theACMOutgoingRequestsSubsystem;
	
	/**
	 * This is the agent list requests subsystem
	 */
	private ACMAgentListRequestsSubsystem theACMAgentListRequestsSubsystem;
	
	/**
	 * This is the network comm status requests subsystem
	 */
	private ACMNetworkCommStatusRequestsSubsystem theACMNetworkCommStatusRequestsSubsystem;
	
	/**
	 * This is the complete profile applies subsystem
	 */
	private ACMCompleteProfileAppliesSubsystem theACMCompleteProfileAppliesSubsystem;
	
	/**
	 * This is the reconnect subsystem
	 */
	private ACMReconnectSubsystem theACMReconnectSubsystem;
	
	/**
	 * The ping subsystem
	 */
	private ACMPingSubsystem theACMPingSubsystem;
	
	/**
	 * The apply profile subsystem
	 */
	private ACMApplyProfilesSubsystem theACMApplyProfilesSubsystem;
	
	/**
	 * The request timeout subsystem
	 */
	private ACMRequestTimeoutSubsystem theACMRequestTimeoutSubsystem;
	
	/**
	 * The check pongs subsystem
	 */
	private ACMCheckPongsSubsystem theACMCheckPongsSubsystem;
	
	/**
	 * When called statically, this will return the one and only AgentCommunicationManager that should exist
	 * @return the Agent Communication Manager instance
	 */
	static AgentCommunicationManager ACM() {
		if ( M11Debug.Invocations ) { M11Debug.enter(); }
		// This returns null when no instance has been constructed yet. That case is only logged,
		// so callers must handle the null themselves.
		if ( theStaticACM == null )
			if ( M11Debug.Critical ) {
				M11Debug.log("theStaticACM reference is null");
			}
		if ( M11Debug.Invocations ) M11Debug.exit();
		return theStaticACM; 
	}
	
	/**
	 * Stops the ACM: the main thread, the event producer and all agent connections
	 */
	public void stop()
	{
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        
        // First, kill the manager thread
        theQuitFlag = true;
        // The interrupt wakes the main thread if it is blocked in the wait. Its
        // InterruptedException handler also sets the quit flag, so the thread ends promptly and
        // does not sleep out a full interval.
        theAgentCommunicationManagerThread.interrupt();
        
        // Next, kill the event producer thread
        theACMEventProducer.stop();
        
        // Next, kill the connections
        Vector<AgentConnection> allConnections = theAgentConnectionManager.getStateManager().getAllConnections();
        // Every connection known to the state manager is killed, whatever state it is in. The main
        // thread may still be finishing its current unit of work while this runs.
        for ( AgentConnection c : allConnections )
			c.kill();
        

		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}

	/**
	 * Starts up the ACM module
	 */
	public void start()
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		
		// Start the main thread
		theAgentCommunicationManagerThread.start();
		      
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * Returns the Agent Communications Module's IDataConsumer
	 */
	public IDataConsumer getIDataConsumer()
	{
		if ( M11Debug.Invocations ) { M11Debug.enter(this); M11Debug.exit(this);}
		return theACMDataConsumer;
	}
	
	/**
	 * Returns the Agent Communications Module's IDataSource
	 */
	public IDataSource getIDataSource()
	{
		if ( M11Debug.Invocations ) { M11Debug.enter(this); M11Debug.exit(this); }
		return theACMDataSource;
	}

	/**
	 * Returns the Agent Communications Module's IEventProducer
	 */
	public IEventProducer getIEventProducer()
	{
		if ( M11Debug.Invocations ) { M11Debug.enter(this); M11Debug.exit(this); }
		return theACMEventProducer;
	}

	/**
	 * Returns the Agent Communications Module's IEventConsumer
	 */
	public IEventConsumer getIEventConsumer()
	{
		if ( M11Debug.Invocations ) { M11Debug.enter(this); M11Debug.exit(this); }
		return theACMEventConsumer;
	}

	/**
	 * This is the constructor of the Agent Communication Manager
	 * @param thePermanentStorage is the permanent storage component
	 * @param theComponentId is the componentid of the communications module
	 * @throws ComponentFailureException if an instance of this singleton already exists
	 */
	public AgentCommunicationManager(IPermanentStorage thePermanentStorage, ComponentID theComponentId)
		throws ComponentFailureException
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		// Only one instance may ever be built. A second construction throws, and the first
		// instance stays registered because the reference is never cleared in this class.
		if ( theStaticACM != null )
			throw (new ComponentFailureException());
		// The static reference is published before the fields below are set. A caller of ACM()
		// during construction could see an instance that is only partly built.
		theStaticACM = this;
		
		// Save the permanent storage and componentid for the connection manager
		this.thePermanentStorage = thePermanentStorage;
		this.theComponentId = theComponentId;
		
		// Get the reconnect interval from the permanent storage
        try
        {
            // Any failure falls back to the default. This covers a missing entry, a read error, or
            // a stored value that is not an Integer, which makes the cast throw.
            theReconnectInterval = (Integer)this.thePermanentStorage.readData(this.theComponentId,"ReconnectDelay");
        }
        catch (Exception e)
        {
            // Set it to a default
            if ( M11Debug.IO ) M11Debug.log(M11Debug.kSeverityIO, e);
            theReconnectInterval = kDefaultReconnectInterval;
        }
        
		// Create the main thread
		theAgentCommunicationManagerThread = new Thread(this);
		
		// Create the data source
		theACMDataSource = new ACMDataSource();
		
		// Create the data consumer
		theACMDataConsumer = new ACMDataConsumer();
		
		// Create the event producer
		theACMEventProducer = new ACMEventProducer();
		
		// Create the event consumer
		theACMEventConsumer = new ACMEventConsumer();

        // Create the connection manager
		theAgentConnectionManager = new AgentConnectionManager(thePermanentStorage, theComponentId, theACMEventConsumer);
		
		// Create the Add Agents subsystem
		theACMAddAgentsSubsystem = new ACMAddAgentsSubsystem();
		
		// Create the Remove Agents subsystem
		theACMRemoveAgentsSubsystem = new ACMRemoveAgentsSubsystem();
		
		// Create the Generate Remove Set Results subsystem
		theACMGenerateRemoveSetResultsSubsystem = new ACMGenerateRemoveSetResultsSubsystem();
		
		// Create the Generate Add Set Results subsystem
		theACMGenerateAddSetResultsSubsystem = new ACMGenerateAddSetResultsSubsystem();
		
		// Create the Incoming Transport subsystem
		theACMIncomingTransportsSubsystem = new ACMIncomingTransportsSubsystem();
	
		// Create the Connection Errors subsystem
		theACMConnectionErrorsSubsystem = new ACMConnectionErrorsSubsystem();
		
		// Create the Complete Connections subsystem
		theACMCompleteConnectionsSubsystem = new ACMCompleteConnectionsSubsystem();
		
		// Create the Outgoing Request subsystem
		theACMOutgoingRequestsSubsystem = new ACMOutgoingRequestsSubsystem();
		
		// Create the Agent List Requests subsystem
		theACMAgentListRequestsSubsystem = new ACMAgentListRequestsSubsystem();
		
		// Create the Network Comm Status Requests subsystem
		theACMNetworkCommStatusRequestsSubsystem = new ACMNetworkCommStatusRequestsSubsystem();
		
		// Create the Complete Profile Applies subsystem
		theACMCompleteProfileAppliesSubsystem = new ACMCompleteProfileAppliesSubsystem();
		
		// Create the Reconnect subsystem
		theACMReconnectSubsystem = new ACMReconnectSubsystem();
		
		// Create the Ping subsystem
		theACMPingSubsystem = new ACMPingSubsystem();
		
		// Create the Apply Profiles subsystem
		theACMApplyProfilesSubsystem = new ACMApplyProfilesSubsystem();
		
		// Create the Request Timeout subsystem
		theACMRequestTimeoutSubsystem = new ACMRequestTimeoutSubsystem();
		
		// Create the Check Pongs subsystem
		theACMCheckPongsSubsystem = new ACMCheckPongsSubsystem();
		
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * This method will queue the request for the processing of an agent list request
	 * @param theGetResult is the related get result (for setting later)
	 */
    public void requestAgentList(GetResult theGetResult)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        // Queue the get result
        theACMAgentListRequestsSubsystem.queueRequest(theGetResult);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }

    /**
     * Returns the node limit via the GetResult object
     * @param theGetResult the get result object for this request
     */
    public void requestNodeLimit(GetResult theGetResult)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        if ( theGetResult != null )
            theGetResult.setValue(new Integer(theAgentConnectionManager.getNodeLimit()));
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This method will queue the request for the processing of a network comm status request
     * @param theAgentName is the agent name to return status on
     * @param theGetResult is the related get result
     */
    public void requestNetworkCommStatus(String theAgentName, GetResult theGetResult)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        // Queue the agent name and get result
        theACMNetworkCommStatusRequestsSubsystem.queueRequest(theAgentName, theGetResult);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This method will queue the request for the processing of a Generic Get Request
     * @param theAgentRequest is the agent request with all the details
     * @param theGetResult is the related get result
     */
    public void queueAgentGetRequest(AgentRequest theAgentRequest, GetResult theGetResult)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        // Queue the agent request and get result
        theACMOutgoingRequestsSubsystem.queueRequest(theAgentRequest, theGetResult);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    

    /**
     * This method will queue the request for the processing of a Generic Set Request
     * @param theAgentRequest is the agent request with all the details
     * @param theSetResult is the related set result
     */
    public void queueAgentSetRequest(AgentRequest theAgentRequest, SetResult theSetResult)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        // Queue the agent request and set result
        theACMOutgoingRequestsSubsystem.queueRequest(theAgentRequest, theSetResult);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
	/**
	 * This method will queue the request for the processing of an add agents request
	 * @param theAgents is a comma delimited string of all agents to be added
	 * @param theSetResult is the resulting set result (for filling in later)
	 */
    public void queueAddAgents(String theAgents, SetResult theSetResult)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        
        // First, parse out the agents
        StringTokenizer st = new StringTokenizer(theAgents, ",");
        
        // Create the vector of agent strings
        Vector<String> allAgents = new Vector<String>();
        
        // Queue up the agents to be added and the vector
        while ( st.hasMoreTokens() ) {
        	String currentAgent = st.nextToken();
        	allAgents.add(currentAgent);
        	// Each agent is queued for adding before the set-result tracker is registered. This
        	// relies on completion notifications not being consumed before registration.
        	theACMAddAgentsSubsystem.queueRequest(currentAgent);
        }
        
        // Now queue the vector of agents and set result
        if ( allAgents.size() > 0 )
        	theACMGenerateAddSetResultsSubsystem.registerRequest(allAgents,theSetResult);
        else
        	theSetResult.setSuccessful(false);

        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This method will queue the request for the processing of a remove agents request
     * @param theAgents is a comma delimited string of all agents to be removed
     * @param theSetResult is the resulting set result (for filling in later)
     */
    public void queueRemoveAgents(String theAgents, SetResult theSetResult)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        
        // First, parse out the agents
        StringTokenizer st = new StringTokenizer(theAgents, ",");
        
        // Create the vector of agent strings
        Vector<String> allAgents = new Vector<String>();
        
        // Queue up the agents to be removed and the vector
        while ( st.hasMoreTokens() ) {
        	String currentAgent = st.nextToken();
        	allAgents.add(currentAgent);
        	theACMRemoveAgentsSubsystem.queueRequest(currentAgent);
        }
        
        // Now queue the vector of agents and set result
        if ( allAgents.size() > 0 )
        	theACMGenerateRemoveSetResultsSubsystem.registerRequest(allAgents,theSetResult);
        else
        	theSetResult.setSuccessful(true);

        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This method notifies the GenerateRemoveSetResultsSubsystem of successful removes
     * @param theAgent is the agent name of the agent that was removed
     */
    public void notifySuccessfulRemove(String theAgent)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        
        // Now do the notification
        theACMGenerateRemoveSetResultsSubsystem.notifySuccessfulRemove(theAgent);

        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This method notifies the GenerateRemoveSetResultsSubsystem of failed removes
     * @param theAgent is the agent name of the agent that failed to be removed
     */
    public void notifyFailedRemove(String theAgent)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        
        // Now do the notification
        theACMGenerateRemoveSetResultsSubsystem.notifyFailedRemove(theAgent);

        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This method notifies the GenerateAddSetResultSubsystem of successful adds
     * @param theAgent is the agent added successfully
     */
    public void notifySuccessfulAdd(String theAgent)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);

        // Now queue up the notification
        theACMGenerateAddSetResultsSubsystem.notifySuccessfulAdd(theAgent);
        
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }

    /**
     * This method notifies the GenerateAddSetResultSubsystem of failed adds
     * @param theAgent is the agent that failed to be added
     */
    public void notifyFailedAdd(String theAgent)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);

        // Now queue up the notification
        theACMGenerateAddSetResultsSubsystem.notifyFailedAdd(theAgent);
        
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }

	/**
	 * This method will queue the request for the processing of an apply profile request
	 * @param theProfileName is the name of the profile to apply
	 */
    public void queueApplyProfileRequest(String theProfileName)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        theACMApplyProfilesSubsystem.queueRequest(theProfileName);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }

    /**
	 * This method will queue up the incoming transport
	 * @param theTransport is the incoming transport
	 */
    public void queueIncomingTransport(AgentTransport theTransport)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        theACMIncomingTransportsSubsystem.queueRequest(theTransport);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }

    /**
     * This method will queue the error and connection
     * @param theAgentConnection is the connection that got the error
     * @param exceptionType is the error
     */
    public void queueConnectionError(AgentConnection theAgentConnection, Exception exceptionType)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        theACMConnectionErrorsSubsystem.queueRequest(theAgentConnection,exceptionType);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This method will queue an immediate reconnection attempt for the agent
     * @param theAgentName is the agent name
     */
    public void queueImmediateReconnectionAttempt(String theAgentName)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        theACMReconnectSubsystem.queueImmediateReconnectionAttempt(theAgentName);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This method will queue a reconnection attempt for the agent
     * @param theAgentName is the agent name
     */
    public void queueReconnectionAttempt(String theAgentName)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        theACMReconnectSubsystem.queueReconnectionAttempt(theAgentName);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This method will queue a completed connect for follow-on processing
     * @param theAgentName is the name of the agent that was connecting
     * @param theConnectionResult is the connection result
     */
    public void queueCompletedConnect(String theAgentName, AgentConnectionManager.ConnectionResult theConnectionResult)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        theACMCompleteConnectionsSubsystem.queueRequest(theAgentName,theConnectionResult);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    
    /**
     * This method will queue a completed connect for follow-on processing
     * @param theAgentName is the name of the agent that was connecting
     * @param theConnectionResult is the connection result
     * @param theST is an additional string passed along with the connection result
     */
    public void queueCompletedConnect(String theAgentName, AgentConnectionManager.ConnectionResult theConnectionResult, String theST)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        theACMCompleteConnectionsSubsystem.queueRequest(theAgentName,theConnectionResult, theST);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * Gets the M11 user name
     * @return the user name
     */
    public String getUsername()
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
        return theACMDataConsumer.getUsername();
    }
    
    /**
     * This will retrieve the specified plan's password
     * @param thePlanName is the plan name
     * @return the password
     */
    public String getPassword(String thePlanName)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
        return theACMDataConsumer.getPassword(thePlanName);
    }
    
    /**
     * This will return the server version (from the data consumer, cached after the first call)
     * @return the server version
     */
    public String getServerVersion()
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        // The version is fetched once and then reused. A null answer from the data consumer is not
        // cached, so the fetch is tried again on the next call.
        if ( theCachedServerVersion == null )
            theCachedServerVersion = theACMDataConsumer.getServerVersion();
        if ( M11Debug.Invocations ) M11Debug.exit(this);
        return theCachedServerVersion;
    }
    
    /**
     * This will register a pending profile apply with its set result so that
     * when the profile completes, the set result can be filled in
     * @param theProfileName is the profile name
     * @param theSetResult is the set result to queue up
     */
    public void registerPendingProfileApply(String theProfileName, SetResult theSetResult)
    {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        theACMCompleteProfileAppliesSubsystem.registerRequest(theProfileName,theSetResult);
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }
    
    /**
     * This will send out a set through the ACM's data consumer
     * @param theObjectId is the id being set
     * @param theValue is the value to set
     * @return a SetResult with the resulting status
     */
    public SetResult doSet(ObjectId theObjectId, Object theValue)
    {
        if ( M11Debug.Invocations ) { M11Debug.enter(this); M11Debug.exit(this); }
        return (theACMDataConsumer.doSet(theObjectId,theValue));
    }
    
	/**
	 * Returns the object used for sync'ing in the ACM
	 * @return theACMSyncObject
	 */
	public Object getACMSyncObject()
	{
		if ( M11Debug.Invocations ) { M11Debug.enter(this); M11Debug.exit(this); }
		return theACMSyncObject;
	}
	
	/**
	 * @return the theAgentConnectionManager
	 */
	public AgentConnectionManager getConnectionManager() {

		if ( M11Debug.Invocations ) { M11Debug.enter(this); M11Debug.exit(this);}
		return theAgentConnectionManager;
	}
	
	/**
	 * This method returns the ACM's event dispatcher
	 * @return theACMEventProducer
	 */
	public ACMEventProducer getEventDispatcher()
	{
		if ( M11Debug.Invocations ) { M11Debug.enter(this); M11Debug.exit(this);}
		return theACMEventProducer;
	}
	
	/**
	 * This method records that a request has been queued for the ACM.
	 */
	public void workQueued()
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		// The backlog is changed while holding the sync object. The count is read under that
		// lock before waiting, so a nonzero backlog makes the main loop skip the wait and go
		// straight back to processing.
		synchronized(theACMSyncObject) { theWorkBacklog++; }
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}

	/**
	 * This method records that a queued request is done (while the work backlog is zero,
	 * the main thread may go to sleep)
	 */	
	public void workDone()
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
		// Each call should match one earlier workQueued(). An unmatched call drives the count
		// below zero, and since the wait only happens at exactly zero, the main thread would then
		// never sleep.
		synchronized(theACMSyncObject) { theWorkBacklog--; }
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}

	/**
	 * The main loop of the ACM, run on theAgentCommunicationManagerThread once start() is called
	 */
	@SuppressWarnings("unchecked")
	public void run()
	{
		if ( M11Debug.Invocations ) M11Debug.enter(this);
        
		// Any exception escaping initialization or a subsystem ends the main thread for good. It
		// is logged here and not retried, so later queued work is not processed.
		try
		{
		    if ( M11Debug.IO ) M11Debug.logThreadStart(this, "ACM Main Thread");
		    
	        // Initialize the connections from permanent storage
	        theAgentConnectionManager.initialize();

	        // Have the ACM reconnect the agent list
	        theAgentConnectionManager.loadAndReconnectManagedAgentList();

	        // Now generate the main ACM loop
	        // This loop has two basic functions.  One is to schedule things to be done at set intervals.  The other
	        // is to process requests that come in from other modules.  One piece of work is done per pass.
	        
	        while ( theQuitFlag == false )
	        {
	            sleepTillNotifiedOrScheduled();

	            // The quit flag is checked again after sleeping because stop() may have set it
	            // during the wait. Without this check, one more unit of work would run after
	            // shutdown began.
	            if ( theQuitFlag ) break;
	            
	            else if ( theACMPingSubsystem.timeToPing() )
	                theACMPingSubsystem.ping();

                else if ( theACMRemoveAgentsSubsystem.requestsPending() )
                    theACMRemoveAgentsSubsystem.removeAgent();
                
                else if ( theACMAgentListRequestsSubsystem.requestsPending() )
                    theACMAgentListRequestsSubsystem.sendAgentList();
	            
                else if ( theACMNetworkCommStatusRequestsSubsystem.requestsPending() )
                    theACMNetworkCommStatusRequestsSubsystem.sendStatus();
                
                else if ( theACMCompleteProfileAppliesSubsystem.timeToCheck() )
                    theACMCompleteProfileAppliesSubsystem.completeProfileApply();
                
                else if ( theACMCompleteConnectionsSubsystem.requestsPending() )
                    theACMCompleteConnectionsSubsystem.completeConnection();

                else if ( theACMIncomingTransportsSubsystem.requestsPending() )
                    theACMIncomingTransportsSubsystem.processTransport();
                
                else if ( theACMConnectionErrorsSubsystem.requestsPending() )
                    theACMConnectionErrorsSubsystem.processConnectionError();
                
                else if ( theACMOutgoingRequestsSubsystem.requestsPending() )
                    theACMOutgoingRequestsSubsystem.processOutgoingRequest();

	            else if ( theACMAddAgentsSubsystem.requestsPending() )
	                theACMAddAgentsSubsystem.addAgent();
	            
                else if ( theACMReconnectSubsystem.timeToReconnect() )
                    theACMReconnectSubsystem.reconnectAgent();
                
	            else if ( theACMApplyProfilesSubsystem.requestsPending() )
	                theACMApplyProfilesSubsystem.applyProfile();

                else if ( theACMCheckPongsSubsystem.timeToCheckPongs() )
                    theACMCheckPongsSubsystem.checkPongs();
                
	            else if ( theACMRequestTimeoutSubsystem.timeToPurge() )
	                theACMRequestTimeoutSubsystem.purgeRequests();
	        }
		}
		catch (Exception e)
		{
	        if ( M11Debug.Critical ) M11Debug.log(e);
		}
		
		if ( M11Debug.Invocations ) M11Debug.exit(this);
	}
	
	/**
	 * This method sleeps until the next scheduled event is due or the sync object
	 * is notified (it doesn't sleep while work is backlogged)
	 */
	private void sleepTillNotifiedOrScheduled() {
        if ( M11Debug.Invocations ) M11Debug.enter(this);

        long timeOfNextEvent = theACMPingSubsystem.getNextPingTime();
        // Each schedule below reports -1 when it has nothing pending, and that value is skipped so
        // it never wins the minimum. The ping time is the starting point and is taken without that
        // check, so it always caps the sleep.
        if ( theACMRequestTimeoutSubsystem.getNextPurgeTime() != -1 && theACMRequestTimeoutSubsystem.getNextPurgeTime() < timeOfNextEvent )
            timeOfNextEvent = theACMRequestTimeoutSubsystem.getNextPurgeTime();
        if ( theACMReconnectSubsystem.getNextReconnectTime() != -1 && theACMReconnectSubsystem.getNextReconnectTime() < timeOfNextEvent )
            timeOfNextEvent = theACMReconnectSubsystem.getNextReconnectTime();
        if ( theACMCheckPongsSubsystem.getNextCheckPongTime() != -1 && theACMCheckPongsSubsystem.getNextCheckPongTime() < timeOfNextEvent )
            timeOfNextEvent = theACMCheckPongsSubsystem.getNextCheckPongTime();
        if ( theACMCompleteProfileAppliesSubsystem.getNextCheckTime() != -1 && theACMCompleteProfileAppliesSubsystem.getNextCheckTime() < timeOfNextEvent )
            timeOfNextEvent = theACMCompleteProfileAppliesSubsystem.getNextCheckTime();
        
        // The chosen time is an absolute clock value; subtracting now turns it into a wait length.
        // For example, a next event at 1000500 ms with the clock at 1000200 ms gives a 300 ms
        // wait. A result of zero or less means something is already due, so the wait is skipped
        // and the loop runs at once.
        timeOfNextEvent = timeOfNextEvent - System.currentTimeMillis();
        
        if ( timeOfNextEvent > 0 )
        {
            // Sync on the ACM's sync object
            synchronized(theACMSyncObject)
            {
                // If the work backlog is greater than zero, go straight to the top of the loop
                if ( theWorkBacklog == 0 )
                    // Since the work backlog is zero, it's time to wait
                    
                    try {
                        // This wakes early on notify(), on a spurious wake-up, or on a timeout.
                        // Each of these just returns to the top of the main loop, which rechecks
                        // every subsystem, so an early return costs only one extra pass.
                        theACMSyncObject.wait(timeOfNextEvent);
                    }
                    catch (InterruptedException e) {
                        // Any interrupt of this thread is taken as a request to shut down, which
                        // matches stop() interrupting it. Setting the flag here lets the main loop
                        // exit on its next check even if stop() has not set it yet.
                        theQuitFlag = true;
                        if ( M11Debug.Development )
                            M11Debug.log(M11Debug.kSeverityDevelopment,"AgentCommunicationManager was interrupted");
                    }
            }
        }

        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }

}
