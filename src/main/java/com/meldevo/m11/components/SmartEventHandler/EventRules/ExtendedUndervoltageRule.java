package com.meldevo.m11.components.SmartEventHandler.EventRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.SmartEventHandler.EventFormatter;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.Consolidator.SmartEvents.ConfirmExtendedUndervoltage;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.internalEvents.checkSmartEventStatus;
import com.meldevo.m11.ds.events.smartEvents.ExtendedUndervoltage;
import com.meldevo.m11.ds.powersource.state.SmartBoostActivated;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Same logic as the overvoltage rule but driven by SmartBoost, raising extended undervoltage after
 * SmartBoost stays enabled longer than the time period.
 */
public class ExtendedUndervoltageRule  extends BaseEventRule implements IEventRule
{
	private static final ComponentID kComponentID = new ComponentID("ExtendedUnderVoltage");

    /**
     * Storage key of the time period
     */
    private static final String kTimerPeriod = "TimePeriod";

    /**
     * Default time period
     * one hour
     */
    private static final long kTimePeriodDefault = 3600000L;
    
    // Max number of retries to initialize an agent's subscriber status
    private static final int kMaxRetries = 5;

    
	private Long theTimePeriod;
	
	private static final String kRuleName = "ExtendedUndervoltage";

    private IDataSource theDataSource;
    
	// Hashtable key=server address, value=Vector of Date objects
	private Hashtable theServerList = new Hashtable(10);
	
	// Hashtable key=server address, value=retry amount
	private Hashtable theInitializationList = new Hashtable();
	
	public ExtendedUndervoltageRule(IPermanentStorage aPermanentStorage)
	{
		initializeThresholds(aPermanentStorage);
	}

	/**
	 *
	 * @return Vector Empty, or with value of events
	 */
	public synchronized Vector processEvent(Event aEvent)
	{
		Vector returnValue = new Vector();
		Enumeration events = null;
		Date current = null;
		
		// if  SmartBoost event occurs then process
		if (aEvent.getObjectId().equals(SmartBoostEnabled.kOid))
		{
			events = aEvent.getVariableBindings();
		
			while (events.hasMoreElements())
			{
				VariableBinding vb = (VariableBinding) events.nextElement();
				if (vb.getObjectId().equals(ServerAddress.kOid))
				{
					try 
					{
						InetAddress server = (InetAddress) vb.getValue();
						if (server != null)
						{
							// Activate Smart Event (server successfully initialized)
							synchronized (theInitializationList)
							{
								// A SmartBoost event shows the server is reporting, so its pending
								// subscriber poll is dropped.
								theInitializationList.remove(server);
							}
							// get Vector associated with this server
							Vector v = (Vector) theServerList.get(server);
	
							// if null Vector, then add 
							if (v == null)
							{
								v = new Vector();
								
								theServerList.put(server, v);
								// A new server always starts inactive so the periodic check can
								// fire ON for it later.
								theEventActiveList.put(server, new Boolean(false));
							}
							
							if (aEvent.isActive())
							{
								v.add(aEvent.getTimestamp());
							}
							else
							{
								// not active so clear all occurences of this event.
								v.removeAllElements();

								// Check if currently active, in order to come out of extended undervoltage
								Boolean isActive = (Boolean) theEventActiveList.get(server);
								// OFF is sent only after a prior ON, keeping ON and OFF paired per
								// server.
								if (isActive != null && isActive)
								{
									// Fire off an Extended Undervoltage OFF event
									System.out.println("Coming off extended undervoltage");
									Event overvoltage = new Event(ExtendedUndervoltage.kOid, false, EventFormatter.getEventFormatter());
									overvoltage.addVariableBinding(vb);
									
									returnValue.add(overvoltage);									

									theEventActiveList.put(server, new Boolean(false));
								}
							}
						}
					}	
					catch (ClassCastException cce) {}
				}
			}		
		}
		// See if checkSmartEventStatus is active, if so check for extended Undervoltage
		else if (aEvent.getObjectId().equals(checkSmartEventStatus.kOid))
		{
			// Polling runs first so servers found with SmartBoost active are in the history before
			// the window check.
			checkForInitialization();
			
			// Window start is now minus the period; with the one-hour default, any timestamp more
			// than an hour old triggers ON.
			Date startTime = new Date(new Date().getTime() - theTimePeriod.longValue());
			
			// Loop through all servers
			Enumeration e = theServerList.keys();
			while (e.hasMoreElements())
			{
				InetAddress server = (InetAddress) e.nextElement();
				if (server != null)
				{
					// Get server's list of events
					Vector v = (Vector) theServerList.get(server);
					if (v != null)
					{
						Enumeration vE = v.elements();
						
						// Retrieve active status
						Boolean isActive = (Boolean) theEventActiveList.get(server);
						if (isActive != null)
						{
							// Stops after the first ON for a server, so one check sends at most
							// one ON per server.
							while (vE.hasMoreElements() && !isActive)
							{
								Date ts = (Date) vE.nextElement();
								int i = ts.compareTo(startTime);
								if ( i < 0)
								{
									// Fire off an Extended Undervoltage ON event
									System.out.println("Going into extended undervoltage " + server.getHostAddress());
									Event overvoltage = new Event(ExtendedUndervoltage.kOid, true, EventFormatter.getEventFormatter());
									// The event is added before its binding is attached; both
									// refer to the same object, so the returned event still
									// carries the server address.
									returnValue.add(overvoltage);
									
									overvoltage.addVariableBinding(new VariableBinding(ServerAddress.kOid, server));
									
									// Set active flag to true so only one event is fired until event goes false
									isActive = new Boolean(true);
									theEventActiveList.put(server, new Boolean(true));
								}
							}
						}
					}
				}
			}
		}
		else if (aEvent.getObjectId().equals(NetworkCommStatusChanged.kOid))
		{
			events = aEvent.getVariableBindings();
			Integer status = null;
			InetAddress server = null;
			while (events.hasMoreElements())
			{
				VariableBinding vb = (VariableBinding) events.nextElement();
				if (vb.getObjectId().equals(NetworkCommStatusChanged.kOid))
				{
					status = (Integer) vb.getValue();
				}
				
				if (vb.getObjectId().equals(ServerAddress.kOid))
				{
					server = (InetAddress) vb.getValue();
				}

			}
			
			// if communications has now been established then add to initialization
			// hashtable for subscription status.
			if ( (status != null) && (server != null))
			{
				// Status 1 queues the server for polling with a retry count of 0; other values are
				// ignored.
				if (status.intValue() == 1)
				{
					// add server to hashtable so that we can get subscriber status
					synchronized (theInitializationList)
					{
						theInitializationList.put(server, new Integer(0));
					}
				}
			}
		}
		else if (aEvent.getObjectId().equals(CommunicationEstablished.kOid))
		{
			if (aEvent.isActive())
			{
				events = aEvent.getVariableBindings();
				Integer status = null;
				InetAddress server = null;
				while (events.hasMoreElements())
				{
					VariableBinding vb = (VariableBinding) events.nextElement();
					if (vb.getObjectId().equals(NetworkCommStatusChanged.kOid))
					{
						status = (Integer) vb.getValue();
					}
					
					if (vb.getObjectId().equals(ServerAddress.kOid))
					{
						server = (InetAddress) vb.getValue();
					}
	
				}
			
				if (server != null)
				{
					// add server so that we can get subscriber status
					synchronized (theInitializationList)
					{
						// Re-queuing resets the retry count to 0 even for a server already
						// pending.
						theInitializationList.put(server, new Integer(0));
					}
				}
			}
		}
		return returnValue;
	}

	// Return the Name of this rule
	public String getRuleName() { return kRuleName; }
	
	// Return objectIDs for which this rule can be pumped
	public Vector getSupportedOids()
	{
		Vector v = new Vector();
		v.add(ExtendedUndervoltage.kOid);
		v.add(ConfirmExtendedUndervoltage.kOid);
		
		return v;
	}
	
    public void setDataSource(IDataSource aDataSource)
    {
        theDataSource = aDataSource;
    }

	/**
	 *  Confirms an active extended undervoltage for the server entered, clears it
	 *  and returns the matching off event.
	 */
	public Event setValue(ObjectId aOid, InetAddress aServerAddress) 
		throws InvalidObjectIdException, InvalidValueException
	{
		Event returnEvent = null;
		
		// Check if valid objectId to set
		if (aOid.equals(ConfirmExtendedUndervoltage.kOid))
		{
			Boolean activeValue = (Boolean) theEventActiveList.get(aServerAddress);
			
			// If not active, then throw invalid value, else clear events
			if (activeValue != null  && activeValue)
			{
				// Confirmation works only while ON is active; otherwise InvalidValueException is
				// thrown and state is unchanged.
				Vector v = (Vector) theServerList.get(aServerAddress);
				
				// Clear events
				if (v != null)
				{
					// Clearing the history means a new ON needs a full period of fresh SmartBoost
					// timestamps.
					v.removeAllElements();
				}
				
				// Set Ext UV to inactive
				theEventActiveList.put(aServerAddress, new Boolean(false));
				
				// Create Off event
				VariableBinding vb = new VariableBinding(ServerAddress.kOid, aServerAddress);
				Event e = new Event(ExtendedUndervoltage.kOid, false, EventFormatter.getEventFormatter());
				e.addVariableBinding(vb);
				
				returnEvent = e;
				
				// Set Flag to false, so we don't send another Off trap.
				theEventActiveList.put(aServerAddress, new Boolean(false));
			}
			else
			{
				throw new InvalidValueException();
			}
		}
		else
		{
			throw new InvalidObjectIdException();
		}
		
		return returnEvent; 
	}

    /**
     * Reads the time period from storage, falling back to the default.
     */
    private void initializeThresholds(IPermanentStorage aPersistentStorage)
    {
        // first, see if its in storage
        try
        {
            theTimePeriod = (Long) aPersistentStorage.readData(kComponentID, kTimerPeriod);
        }
        catch (Exception e)
        {
            theTimePeriod = new Long(kTimePeriodDefault);
        }
    }

    private boolean initializeAgent(InetAddress server)
    {
    	boolean success = false;
    	
    	// Build UPS Event Check Request
		AgentRequest agentRequest = new AgentRequest();
		agentRequest.setDestinationAddress(server);
		agentRequest.setRequestType(1);
		agentRequest.setObjectId(SmartBoostActivated.kOid);
		agentRequest.setRequestUID(new Object().toString() + System.currentTimeMillis() );

		try
        {
			// get agentRequest from data source
            GetResult e = theDataSource.get(CommunicateToAgent.kOid, agentRequest);
            // Any failure here, including a null reply or a wrong type, is caught below and counts
            // as a failed try.
            agentRequest = (AgentRequest) e.getValue();
            
            Boolean state = null;
            state =  (Boolean)agentRequest.getValue();
            
            if (state != null)
            {
				// if we got something, then true flag
            	success = true;
            	
            	// if subscriber, then start the Extended Undervoltage timer
            	if (state.booleanValue())
				{
					// Get server's Vector of List
					Vector v = (Vector) theServerList.get(server);
	
					// if null Vector, then add 
					if (v == null)
					{
						v = new Vector();
						
						theServerList.put(server, v);
						theEventActiveList.put(server, new Boolean(false));
					}
					
					v.add(new Date());
				}
            }
		}
		// on failure success stays false, so the caller retries
		catch (Exception cause)
		{
		}
		
		return success;
    }

    /**
     * Polls each queued server once per call; a server leaves after one success or after
     * kMaxRetries (5) failed polls, i.e. on the sixth call.
     */
    private void checkForInitialization()
    {
    	Vector toRemove = null;
    	
    	// iterate through servers in our initialization list see if they have subscribers
    	synchronized (theInitializationList)
    	{
	    	Enumeration e = theInitializationList.keys();
	    	while (e.hasMoreElements())
	    	{
	    		boolean success = false;
	    		
	    		InetAddress server = (InetAddress) e.nextElement();
	    		
	    		Integer retry = (Integer) theInitializationList.get(server);
	    		
	    		if (retry.intValue() < kMaxRetries)
	    		{
					// initialize agent
					success = initializeAgent(server);
					
					if (success)
					{
						// lazy initialization of entry to remove list
						if (toRemove == null)
							toRemove = new Vector();
	
						// successfully initialized, so remove entry
						toRemove.add(server);
					}
					else
					{
						// update retry amount to tracking hashtable
						theInitializationList.put(server, new Integer(retry.intValue() + 1));
					}
	    		}
	    		else
	    		{
					// lazy initialization of entry to remove list
					if (toRemove == null)
						toRemove = new Vector();

					// unsuccessfully initialized, so remove entry
					toRemove.add(server);	    			
	    		}
	    	}
	    	
	    	// now remove entries from initialization hashtable
	    	if (toRemove != null)
	    	{
	    		// Removal waits until the keys enumeration ends, so the table is not shrunk while
	    		// being walked.
	    		Enumeration en = toRemove.elements();
	    		while (en.hasMoreElements())
	    		{
	    			InetAddress server = (InetAddress)en.nextElement();
	    			theInitializationList.remove(server);
	    		}
	    	}
    	}
    }
}
