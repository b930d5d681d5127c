/*
 * Keeps, for each server address, the times of smart-boost-enabled events, and raises or clears a
 * frequent-undervoltage event when the counts in a short and a long sliding window cross their
 * configured thresholds. processEvent is the entry point. Boost events add timestamps and may
 * raise or clear the event. Periodic status-check events retry the queued boost-state queries and
 * clear events for servers whose old timestamps have aged out. Communication events queue a server
 * so its current boost state is queried through the data source. theServerList holds the
 * timestamps, theEventActiveList holds whether each server's event is raised, and setValue lets a
 * caller confirm and clear a raised event. Thresholds and window lengths are read once from
 * permanent storage when the rule is built.
 */
package com.meldevo.m11.components.SmartEventHandler.EventRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.SmartEventHandler.EventFormatter;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.Consolidator.SmartEvents.ConfirmFrequentUndervoltage;
import com.meldevo.m11.ds.events.consolidatorEvents.Communications.NetworkCommStatusChanged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.internalEvents.checkSmartEventStatus;
import com.meldevo.m11.ds.events.smartEvents.FrequentUndervoltage;
import com.meldevo.m11.ds.powersource.state.SmartBoostActivated;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FrequentUndervoltageRule extends BaseEventRule implements IEventRule
{
    /**
     * The storage reads in initializeThresholds and every addEvent call use this id, so stored
     * settings and active states share one key.
     */
    private static final ComponentID kComponentID = new ComponentID("FrequentUnderVoltage");
    private static final String kShortMaxThreshold = "ShortMaxThreshold";
    private static final String kShortMinThreshold = "ShortMinThreshold";
    private static final String kLongMaxThreshold = "LongMaxThreshold";
    private static final String kLongMinThreshold = "LongMinThreshold";
    private static final String kShortTimePeriod = "ShortTimePeriod";
    private static final String kLongTimePeriod = "LongTimePeriod";
    /**
     * The event is raised at or above a max threshold and cleared only when both counts fall below
     * their min thresholds. Between min and max the current state holds, so a count that moves
     * between 2 and 4 in the short window does not switch the event on and off.
     */
    private static final int kShortMaxThresholdDefault = 5;
    private static final int kShortMinThresholdDefault = 2;
    private static final int kLongMaxThresholdDefault = 15;
    private static final int kLongMinThresholdDefault = 7;
    /**
     * Window lengths are in milliseconds: 86400000 is 24 hours and 604800000 is 7 days.
     */
    private static final long kShortPeriodDefault = 86400000L;
    private static final long kLongPeriodDefault = 604800000L;
    /**
     * A queued server gets this many failed boost-state queries before it is dropped from
     * theInitializationList without being seeded.
     */
    private static final int kMaxRetries = 5;

    /**
     * Loaded from storage or the defaults. Each window starts at the current time minus this
     * length when the counts are taken.
     */
    private Long theShortTimePeriod;
    private Long theLongTimePeriod;
    private Integer theShortMaxThreshold;
    private Integer theShortMinThreshold;
    private Integer theLongMaxThreshold;
    private Integer theLongMinThreshold;

    private static final String kRuleName = "FrequentUndervoltage";
    /**
     * Only initializeAgent uses this. If it is not set, the get call throws inside
     * initializeAgent's try, the query counts as a failure and the retry count rises.
     */
    private IDataSource theDataSource;

    // server ip address to clock in time list
    
    private Hashtable theServerList = new Hashtable(10); 

    // this server list is used to make a list of servers that need to
    // have there current state checked ie. if a server comes up the network
    // the client does not send down if boost is on.

    private Hashtable theInitializationList = new Hashtable(); 

    /**
     * The thresholds are loaded before the active list is set up, so both are ready before the
     * first processEvent call.
     */
    public FrequentUndervoltageRule(IPermanentStorage theStorage)
    {
        super(theStorage);
        initializeThresholds();
        initializeEventActiveList(kComponentID);
    }

    /**
     * Dispatches on the event's OID. Any other OID, or a branch that finds nothing to report,
     * returns an empty vector. The method is synchronized, and theInitializationList is also
     * locked on its own for the read-modify-write steps.
     */
    public synchronized Vector processEvent(Event theEvent)
    {
        Vector theResponses = new Vector();

        InetAddress theServerAddress = null;

        // Only the ServerAddress binding matters here. Any other binding in the event is skipped.
        if (theEvent.getObjectId().equals(SmartBoostEnabled.kOid))
        {
            for (Enumeration e = theEvent.getVariableBindings(); e.hasMoreElements();)            
            {
                VariableBinding theBinding = (VariableBinding)e.nextElement();
                if (theBinding.getObjectId().equals(ServerAddress.kOid))
                {
                    try
                    {
                        // Don't add to theServerList unless it's a valid server address.

                        theServerAddress = (InetAddress)theBinding.getValue();
                        // A ClassCastException from the cast above is caught below, so a binding
                        // that is not an InetAddress is ignored like a null one.
                        if (theServerAddress != null)
                        {
                            // remove this address from the waiting for initialization list,
                            // because it may have been there since we got a comm established event

                            synchronized(theInitializationList)
                            {
                                theInitializationList.remove(theServerAddress);
                            }

                            // The first sighting of a server creates its empty timestamp list and
                            // records it through addEvent with state false. The active-state check
                            // below then decides whether to raise or clear.
                            Vector theTimesList = (Vector)theServerList.get(theServerAddress);
                            if (theTimesList == null)
                            {
                                theTimesList = new Vector();
                                theServerList.put(theServerAddress, theTimesList);
                                addEvent(kComponentID, theServerAddress, false);
                            }

                            // Only active boost events add a timestamp. An inactive one still runs
                            // the checks below, so it can clear an event whose old timestamps have
                            // aged out.
                            if (theEvent.isActive())
                            {
                                // theTimesList is a reference to the data in theServerList,
                                // so this effects theServerList without having to put it
                                //  back in.  
                                
                                theTimesList.add(theEvent.getTimestamp());
                            }

                            // We check for fuv if the component is already known

                            Boolean theEventState = (Boolean)theEventActiveList.get(theServerAddress);
                            // A server with no entry in theEventActiveList is never raised or
                            // cleared here.
                            if (theEventState != null)
                            {
                                // The not-yet-raised check stops repeated boost events from
                                // sending duplicate active events. With the defaults, a 5th
                                // timestamp within the last 24 hours gives a short count of 5 >= 5
                                // and raises the event.
                                if (isFrequentUndervoltage(theTimesList) && !theEventState.booleanValue())
                                {
                                    //fv event over threshold
                                    System.out.println("Creating event for freq under voltage");
                                    Event theActiveEvent = new Event(FrequentUndervoltage.kOid, true, EventFormatter.getEventFormatter());
                                    // The incoming ServerAddress binding is reused, so the raised
                                    // event carries the same server address.
                                    theActiveEvent.addVariableBinding(theBinding);
                                    theResponses.add(theActiveEvent);

                                    addEvent(kComponentID, theServerAddress, true);
                                }
                                else if (theEventState.booleanValue() == true && isReturnedFromFrequentUndervoltage(theTimesList))
                                {
                                    //came off event

                                    System.out.println("Creating event for coming off freq under voltage");
                                    // A new ServerAddress binding is built for the inactive event,
                                    // matching the clear events in the status-check branch and in
                                    // setValue.
                                    Event theNoMoreActiveEvent = new Event(FrequentUndervoltage.kOid, false, EventFormatter.getEventFormatter());
                                    VariableBinding theServerBinding = new VariableBinding(ServerAddress.kOid, theServerAddress);
                                    theNoMoreActiveEvent.addVariableBinding(theServerBinding);
                                    theResponses.add(theNoMoreActiveEvent);

                                    addEvent(kComponentID, theServerAddress, false);
                                }
                            }
                        }
                    }
                    catch (ClassCastException ex)
                    {
                    }
                }
            }
        }
        else if(theEvent.getObjectId().equals(checkSmartEventStatus.kOid))
        {
            // Queued servers are queried first, so a server seeded with a timestamp on this pass
            // is already in theServerList for the loop below.
            checkForInitialization();
            //go through all the servers and see if they have gone off event
            // this is needed because we wont get readings from a dead server
            for (Enumeration e = theServerList.keys();e.hasMoreElements();)
            {
                // Only clearing is checked here. Timestamps age out of the windows even when a
                // dead server sends no more events, and only this periodic pass can notice that.
                theServerAddress = (InetAddress)e.nextElement();
                if (theServerAddress != null)
                {
                    Vector theTimesList = (Vector)theServerList.get(theServerAddress);
                    if (theTimesList != null)
                    {
                        Enumeration times = theTimesList.elements();
                        Boolean theEventState = (Boolean)theEventActiveList.get(theServerAddress);
                        if (theEventState != null)
                        {
                            // With the defaults, a server whose last 24 hours hold 1 timestamp and
                            // whose last 7 days hold 6 gives 1 < 2 and 6 < 7, so its raised event
                            // is cleared.
                            if (theEventState.booleanValue() && isReturnedFromFrequentUndervoltage(theTimesList))
                            {
                                //came off event
                                System.out.println("Creating event for coming off freq under voltage");
                                Event theNoMoreActiveEvent = new Event(FrequentUndervoltage.kOid, false, EventFormatter.getEventFormatter());
                                VariableBinding theServerBinding = new VariableBinding(ServerAddress.kOid, theServerAddress);
                                theNoMoreActiveEvent.addVariableBinding(theServerBinding);
                                theResponses.add(theNoMoreActiveEvent);

                                addEvent(kComponentID, theServerAddress, false);
                            }
                        }
                    }
                }
            }
        }
        else if (theEvent.getObjectId().equals(NetworkCommStatusChanged.kOid))
        {
            // The status value comes from a binding whose OID is the same as the event's own OID.
            // The server comes from the ServerAddress binding.
            Integer theStatus = null;
            InetAddress theServer = null;
            for (Enumeration e = theEvent.getVariableBindings(); e.hasMoreElements();)
            {
                VariableBinding theBinding = (VariableBinding)e.nextElement();
                if (theBinding.getObjectId().equals(NetworkCommStatusChanged.kOid))
                {
                    theStatus = (Integer)theBinding.getValue();
                }
                if (theBinding.getObjectId().equals(ServerAddress.kOid))
                {
                    theServer = (InetAddress)theBinding.getValue();
                }
            }
            if (theStatus != null && theServer != null)
            {
                // Only status 1 queues the server, and other values are ignored. Putting it again
                // resets its retry count to 0.
                if (theStatus.intValue() == 1)
                {
                    //established
                    //from initializing too, so needs to check server
                    
                    synchronized (theInitializationList)
                    {
                        // put them in to await for initialization
                        theInitializationList.put(theServer, new Integer(0));
                    }
                }
            }
        }
        else if(theEvent.getObjectId().equals(CommunicationEstablished.kOid))
        {
            // Inactive communication-established events are ignored. An active one queues its
            // server in the same way as status 1 above.
            if (theEvent.isActive())
            {
                InetAddress theServer = null;
                Object theStatus = null;
                for (Enumeration e = theEvent.getVariableBindings(); e.hasMoreElements();)
                {
                    VariableBinding theBinding = (VariableBinding)e.nextElement();
                    if (theBinding.getObjectId().equals(NetworkCommStatusChanged.kOid))
                    {
                        theStatus = (Integer)theBinding.getValue();
                    }
                    if (theBinding.getObjectId().equals(ServerAddress.kOid))
                    {
                        theServer = (InetAddress)theBinding.getValue();
                    }
                }
                // A missing ServerAddress binding means nothing is queued.
                if (theServer != null)
                {
                    //established
                    //from initializing too, so needs to check server
                    synchronized (theInitializationList)
                    {
                        // put them in to await for initialization
                        theInitializationList.put(theServer, new Integer(0));
                    }
                }
            }
        }
        return theResponses;
    }

    public String getRuleName()
    {
        return kRuleName;
    }


    /**
     * Lists the OIDs this rule answers for: the event it emits and the confirmation that setValue
     * accepts.
     */
    public Vector getSupportedOids()
    {
        Vector theVector = new Vector();
        theVector.add(FrequentUndervoltage.kOid);
        theVector.add(ConfirmFrequentUndervoltage.kOid);
        return theVector;
    }


    public void setDataSource(IDataSource theDataSource)
    {
        this.theDataSource = theDataSource;    
    }

    /**
     * Accepts only ConfirmFrequentUndervoltage and throws InvalidObjectIdException for any other
     * OID. The clear event is returned to the caller, not added to a processEvent response.
     */
    public Event setValue(ObjectId theOid, InetAddress theServer) throws InvalidObjectIdException, InvalidValueException
    {
        if (!theOid.equals(ConfirmFrequentUndervoltage.kOid))
        {
            throw(new InvalidObjectIdException());
        }
        else
        {
            // only if it's on, do you reset it
            Boolean theEventState = (Boolean)theEventActiveList.get(theServer);
            // InvalidValueException covers both an unknown server and one whose event is not
            // raised. On success the timestamp history is dropped, so the next boost event starts
            // a new list and addEvent records the server again with state false.
            if (theEventState != null && theEventState.booleanValue())
            {
                //remove this server since it is going off the event
                theServerList.remove(theServer);

                // create the event
                VariableBinding theServerBinding = new VariableBinding(ServerAddress.kOid, theServer);
                Event theNoMoreActiveEvent = new Event(FrequentUndervoltage.kOid, false, EventFormatter.getEventFormatter());
                theNoMoreActiveEvent.addVariableBinding(theServerBinding);
                addEvent(kComponentID, theServer, false);

                // return it
                return (theNoMoreActiveEvent);
            }
            else
            {
                throw(new InvalidValueException());
            }
        }

    }
    
    /**
     * Counts timestamps strictly after now minus each window. With the defaults, the long window
     * also covers every timestamp the short one does. The result is true if either count reaches
     * its max threshold.
     */
    private boolean isFrequentUndervoltage(Vector theTimes)
    {
        boolean isFrequentUndervoltage = false;
        long theCurrentTime = new Date().getTime();
        Date theShortTimeThreshold = new Date(theCurrentTime - theShortTimePeriod.longValue());
        Date theLongTimeThreshold = new Date(theCurrentTime - theLongTimePeriod.longValue());
        
        Enumeration dates = theTimes.elements();
        int shortTimeCount = 0;
        int longTimeCount = 0;
        while (dates.hasMoreElements())
        {
            Date nextEvent = (Date)dates.nextElement();
            // count the number of undervoltages in a short time period
            if (nextEvent.compareTo(theShortTimeThreshold) > 0)
            {
                shortTimeCount += 1;
            }
            
            // count the number of undervoltages in a long time period
            if (nextEvent.compareTo(theLongTimeThreshold) > 0)
            {
                longTimeCount += 1;
            }
        }
        
        // check if the number of under voltages of either category exceed the threshold
        if ( shortTimeCount >= theShortMaxThreshold.intValue() || 
                longTimeCount >= theLongMaxThreshold.intValue())
        {
            // Either window alone is enough: 15 events spread over 6 days raise the event even if
            // none fell in the last 24 hours.
            isFrequentUndervoltage = true;
        }

        return isFrequentUndervoltage;
    }
    
    /**
     * Counts the same way as isFrequentUndervoltage, but returns true only when both counts are
     * below their min thresholds. An empty list gives 0 and 0 and returns true.
     */
    private boolean isReturnedFromFrequentUndervoltage(Vector theTimes)
    {
        boolean isReturnedFromFrequentUndervoltage = false;
        long theCurrentTime = new Date().getTime();
        Date theShortTimeThreshold = new Date(theCurrentTime - theShortTimePeriod.longValue());
        Date theLongTimeThreshold = new Date(theCurrentTime - theLongTimePeriod.longValue());
        
        Enumeration dates = theTimes.elements();
        int shortTimeCount = 0;
        int longTimeCount = 0;
        while (dates.hasMoreElements())
        {
            Date nextEvent = (Date)dates.nextElement();
            if (nextEvent.compareTo(theShortTimeThreshold) > 0)
            {
                shortTimeCount += 1;
            }
            if (nextEvent.compareTo(theLongTimeThreshold) > 0)
            {
                longTimeCount += 1;
            }
        }
        
        // UPS is no longer in a frequent undervoltage situation
        if ( shortTimeCount < theShortMinThreshold.intValue() && longTimeCount < theLongMinThreshold.intValue())
        {
            // Both windows must be quiet. A short count of 0 with a long count of 7 or more keeps
            // the event raised under the defaults.
            isReturnedFromFrequentUndervoltage = true;
        }

        return isReturnedFromFrequentUndervoltage;
    }

    /**
     * Each value is read on its own. Any exception from a read or from its cast, such as a missing
     * key or a value of the wrong type, falls back to that value's default alone.
     */
    private void initializeThresholds()
    {
        try
        {
            theShortMaxThreshold = (Integer)thePermanentStorage.readData(kComponentID, kShortMaxThreshold);
        }
        catch(Exception e)
        {
            theShortMaxThreshold = new Integer(kShortMaxThresholdDefault);
        }
        try
        {
            theShortMinThreshold = (Integer)thePermanentStorage.readData(kComponentID, kShortMinThreshold);
        }
        catch(Exception e)
        {
            theShortMinThreshold = new Integer(kShortMinThresholdDefault);
        }
        try
        {
            theLongMaxThreshold = (Integer)thePermanentStorage.readData(kComponentID, kLongMaxThreshold);
        }
        catch(Exception e)
        {
            theLongMaxThreshold = new Integer(kLongMaxThresholdDefault);
        }
        try
        {
            theLongMinThreshold = (Integer)thePermanentStorage.readData(kComponentID, kLongMinThreshold);
        }
        catch(Exception e)
        {
            theLongMinThreshold = new Integer(kLongMinThresholdDefault);
        }
        try
        {
            theShortTimePeriod = (Long)thePermanentStorage.readData(kComponentID, kShortTimePeriod);
        }
        catch(Exception e)
        {
            theShortTimePeriod = new Long(kShortPeriodDefault);
        }
        try
        {
            theLongTimePeriod = (Long)thePermanentStorage.readData(kComponentID, kLongTimePeriod);
        }
        catch(Exception e)
        {
            theLongTimePeriod = new Long(kLongPeriodDefault);
        }
    }

    /**
     * Queries a server's smart-boost state through the data source with a type-1 agent request and
     * waits for the reply. It returns true only when the reply holds a non-null Boolean. Any
     * exception counts as a failure and returns false, which checkForInitialization treats as one
     * more retry.
     */
    public boolean initializeAgent(InetAddress theComponent)
    {
        boolean isInitialized = false;
        
        // check the boost state of the UPS, if on add into the list
        AgentRequest theRequest = new AgentRequest();
        theRequest.setDestinationAddress(theComponent);
        theRequest.setRequestType(1);
        theRequest.setObjectId(SmartBoostActivated.kOid);
        // A new Object's default toString plus the current milliseconds makes a UID that differs
        // from one call to the next.
        theRequest.setRequestUID(new Object().toString()+System.currentTimeMillis());

        try
        {
            AgentRequest theReply = (AgentRequest)theDataSource.get(CommunicateToAgent.kOid, theRequest).getValue();
            Object theBinding = null;
            Boolean theBoostState = (Boolean)theReply.getValue();
            if (theBoostState != null)
            {
                isInitialized = true;
                // A server already in boost is seeded with one timestamp for now, so the boost
                // already in progress counts toward the thresholds like a received boost event.
                if (theBoostState.booleanValue())
                {
                    //add came in, not off event yet
        
                    Vector theTimesList = (Vector)theServerList.get(theComponent);
                    if (theTimesList == null)
                    {
                        theTimesList = new Vector();
                        theServerList.put(theComponent, theTimesList);
                        addEvent(kComponentID, theComponent, false);
                    }
                    
                    theTimesList.add(new Date());
                }
            }

        }
        catch(Exception e2)
        {
            //do nothing
        }
        return isInitialized;
    }

    /**
     * Called from the status-check branch with theInitializationList locked. Each queued server
     * below kMaxRetries is queried once. Servers that answer, or have used up their retries, are
     * collected and removed after the loop, so no keys are removed while they are being
     * enumerated.
     */
    private void checkForInitialization()
    {
        Vector theInitializedServers = null;
        synchronized (theInitializationList)
        {
            for (Enumeration e1 = theInitializationList.keys(); e1.hasMoreElements(); )
            {
                int theNumRetries = 0;
                InetAddress theWaitingServer = (InetAddress)e1.nextElement();
                Integer theNumRetriesObj = (Integer)theInitializationList.get(theWaitingServer);
                theNumRetries = theNumRetriesObj.intValue();

                // A server fails with counts 0 to 4 and is stored with 5. It is removed on the
                // next pass without another query, so each queued server gets at most 5 queries.
                if (theNumRetries < kMaxRetries)
                {
                    //try it again
                    if(initializeAgent(theWaitingServer))
                    {
                        // if we've been  set initialization it is a good
                        // time to take it off
                        
                        if (theInitializedServers == null)
                        {
                            theInitializedServers = new Vector();
                        }
                        theInitializedServers.add(theWaitingServer);
                    }
                    else
                    {
                        //increment the number of retries
                        theInitializationList.put(theWaitingServer, new Integer(theNumRetries+1));
                    }
                }
                else
                {
                    // if agent request failed, nothing can be done, 
                    // just take it off the list

                    if (theInitializedServers == null)
                    {
                        theInitializedServers = new Vector();
                    }
                    theInitializedServers.add(theWaitingServer);
                }
            }

            // remove the initialized servers from the list
            if (theInitializedServers != null)
            {
                Enumeration e2 = theInitializedServers.elements();
                while (e2.hasMoreElements())
                {
                    InetAddress theInitializedServer = (InetAddress)e2.nextElement();
                    theInitializationList.remove(theInitializedServer);
                }
            }
        }
    }

}
