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
import com.meldevo.m11.ds.Consolidator.SmartEvents.ConfirmExtendedOvervoltage;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.internalEvents.checkSmartEventStatus;
import com.meldevo.m11.ds.events.smartEvents.ExtendedOvervoltage;
import com.meldevo.m11.ds.powersource.state.SmartTrimActivated;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Raises an extended overvoltage event when a server has had SmartTrim enabled continuously for
 * longer than the time period, and clears it when SmartTrim ends or the condition is confirmed.
 */
public class ExtendedOvervoltageRule extends BaseEventRule implements IEventRule
{
	private static final ComponentID kComponentID = new ComponentID("ExtendedOverVoltage");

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

    // History time period in milli seconds
	private Long theTimePeriod;
	
	private static final String kRuleName = "ExtendedOvervoltage";

    private IDataSource theDataSource;
    
	// Hashtable key=server address, value=Vector of Date objects
	private Hashtable theServerList = new Hashtable(10);
	
	// Hashtable key=server address, value=Integer of retries
	private Hashtable theInitializationList = new Hashtable();
	
	public ExtendedOvervoltageRule(IPermanentStorage aPermanentStorage)
	{
		// The period comes only from storage or the default, so it is fixed for the life of the
		// rule.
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
		
		// if  SmartTrim event occurs then process
		if (aEvent.getObjectId().equals(SmartTrimEnabled.kOid))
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
								// A SmartTrim event shows the server is reporting, so it no longer
								// needs the polled subscriber check.
								theInitializationList.remove(server);
							}
							
							// get Vector associated with this server
							Vector v = (Vector) theServerList.get(server);

							// if no Vector yet, then add a new one
							if (v == null)
							{
								v = new Vector();
								
								// the Vector is whats on the Hashtable, not the global
								theServerList.put(server, v);
								// A new server always starts inactive, so the periodic check can
								// later fire an ON event for it.
								theEventActiveList.put(server, new Boolean(false));
							}
														
							if (aEvent.isActive())
							{
								// Timestamps accumulate while active; the periodic check only
								// needs one older than the window start.
								v.add(aEvent.getTimestamp());
									
							}
							else
							{
								// not active so clear all occurences of this event.
								v.removeAllElements();

								// Check if currently active, in order to come out of extended overvoltage
								Boolean isActive = (Boolean) theEventActiveList.get(server);
								// An OFF event is sent only if an ON was sent earlier, so OFF
								// never appears without a matching ON.
								if (isActive != null && isActive)
								{
									// Fire off an Extended Overvoltage OFF event
									System.out.println("Coming off extended overvoltage");
									Event overvoltage = new Event(ExtendedOvervoltage.kOid, false, EventFormatter.getEventFormatter());
									// The incoming ServerAddress binding is reused so the OFF
									// event names the same server.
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
		// See if checkSmartEventStatus is active, if so check for extended overvoltage
		else if (aEvent.getObjectId().equals(checkSmartEventStatus.kOid))
		{
			// Pending agent polls run first so a server found with SmartTrim active gets its
			// history entry before the check below.
			checkForInitialization();
			
			// Window start is now minus the period; with the one-hour default, a timestamp at
			// 09:30 is older than a start of 10:00 at 11:00, so ON fires.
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
							// The loop stops as soon as the local flag turns true, so at most one
							// ON event per server per check.
							while (vE.hasMoreElements() && !isActive)
							{
								Date ts = (Date) vE.nextElement();
								int i = ts.compareTo(startTime);
								if ( i < 0)
								{
									// Fire off an Extended Overvoltage ON event
									System.out.println("Going into extended overvoltage " + server.getHostAddress());
									Event overvoltage = new Event(ExtendedOvervoltage.kOid, true, EventFormatter.getEventFormatter());
									overvoltage.addVariableBinding(new VariableBinding(ServerAddress.kOid, server));
									
									returnValue.add(overvoltage);
									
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
				// Status 1 queues the server for polling with a retry count of 0; other status
				// values are ignored.
				if (status.intValue() == 1)
				{
					// add server so that we can get subscriber status
					synchronized (theInitializationList)
					{
						theInitializationList.put(server, new Integer(0));
					}
				}
			}
		}
		else if (aEvent.getObjectId().equals(CommunicationEstablished.kOid))
		{
			if ( aEvent.isActive())
			{
				events = aEvent.getVariableBindings();
				Integer status = null;
				InetAddress server = null;
				while (events.hasMoreElements())
				{
					VariableBinding vb = (VariableBinding) events.nextElement();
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
						// Re-queuing resets the retry count to 0 even if the server was already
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
		v.add(ExtendedOvervoltage.kOid);
		v.add(ConfirmExtendedOvervoltage.kOid);
		
		return v;
	}

    public void setDataSource(IDataSource aDataSource)
    {
        theDataSource = aDataSource;
    }

	/**
	 *  Confirms an active extended overvoltage for the server entered, clears it
	 *  and returns the matching off event.
	 */
	public Event setValue(ObjectId aOid, InetAddress aServerAddress) 
		throws InvalidObjectIdException, InvalidValueException
	{
		Event returnEvent = null;
		
		// Check if valid objectId to set
		if (aOid.equals(ConfirmExtendedOvervoltage.kOid))
		{
			Boolean activeValue = (Boolean) theEventActiveList.get(aServerAddress);
			
			// If not active, then throw invalid value, else clear events
			if (activeValue != null  && activeValue)
			{
				// Confirmation is allowed only while ON is active; otherwise InvalidValueException
				// is thrown and nothing changes.
				Vector v = (Vector) theServerList.get(aServerAddress);
				
				// Clear events
				if (v != null)
				{
					// Clearing the history means a new ON needs a full period of fresh SmartTrim
					// timestamps.
					v.removeAllElements();
				}
				
				// Set Ext OV to inactive
				theEventActiveList.put(aServerAddress, new Boolean(false));
				
				// Create Off event
				VariableBinding vb = new VariableBinding(ServerAddress.kOid, aServerAddress);
				Event e = new Event(ExtendedOvervoltage.kOid, false, EventFormatter.getEventFormatter());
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
		agentRequest.setObjectId(SmartTrimActivated.kOid);
		// The unique id joins the default text of a new Object with the current millisecond time.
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
            	// success is that we actually got a value
            	success = true;
            	
            	// When the agent reports SmartTrim already active, the current time is recorded as
            	// its start, so ON fires one full period after this poll, not after the real
            	// start.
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
					
					// add event to our internal list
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
     * Polls each queued server once per call; a server leaves the queue after one success or after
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
	    		// Removal is deferred until the keys enumeration is done, so the table is not
	    		// shrunk while it is being walked.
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
