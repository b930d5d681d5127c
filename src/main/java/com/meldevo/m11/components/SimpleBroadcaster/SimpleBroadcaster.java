package com.meldevo.m11.components.SimpleBroadcaster;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.ds.arch.application.Name;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.host.directory.ExeDirectory;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastAddressList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEventList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BulkRegisterBroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BulkRegistration;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BulkUnregisterBroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.EnableBroadcaster;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.Group;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.RegisterBroadcastAddress;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.RegisterBroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.TestBroadcaster;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.UnregisterBroadcastAddress;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.UnregisterBroadcastEvent;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This M11 Component enables a delivery mechanism for asynchronous events.
 */
public class SimpleBroadcaster implements IM11Component, IDataSource, IComponent, IDataConsumer, IEventConsumer
{
    //--------------------------------------------------
    // PRIVATE MEMBER VARIABLES
    //--------------------------------------------------
    /**
    * A list of alarm events for which the Simple Broadcaster should push out messages on 
    * registered channels to recipients when those events become active.  Contains BroadcastEvents.
    */
    Vector theEvents = new Vector();

    /**
    * A list of addresses to which alarm and event messages will be delivered.
    */
    Vector theAddresses = new Vector();

    /**
    * The event producer this component registered with, remembered
    * so that it can unregister later.
    */
    private IEventProducer theEventProducer = null;

    /**
    * State indicating if the broadcaster is enabled.  (true = enabled)
    */
    boolean theBroadcasterEnabled = true;
    
    private static final String kComponentName = "SimpleBroadcaster";
    private static final String kComponentID = "SimpleBroadcaster";
    private static final String kAddressesIdentifier = "AddressList";
    private static final String kEventsIdentifier = "EventList";
    private static final String kBroadcasterEnableEntry = "BroadcasterEnable";
    private static final boolean kDefaultBroadcasterEnable = true;
    private static final String kExecutableIdentifier = "SimpleBroadcasterExe";
    private static final String kComponentVersion = "1.0.0";
    
    /**
    * The resource bundle which contains the test message text.
    */
    private static final String kNotifierResources = "com.meldevo.m11.components.SimpleBroadcaster.I18N.SimpleBroadcaster";
    
    /**
     * This table is never read or written in this class.
     */
    private static final Hashtable theResources = new Hashtable();
    
    /**
    * The key for the message text in the resource (property) file.
    */
    private final String kMessage = "Message.text";

    /**
    * The lifecycle state of this component.
    */
    private M11ComponentSynchronizer theState = null;
    
    /**
    * The object used to give the Simple Broadcaster access to other component data.
    */
    private IDataSource theDataSource = null;
    
    /**
    * The persistent storage mechanism used to record addresses, events and the enable flag.
    */
    private IPermanentStorage thePermanentStorage;
    
    /**
    * The broadcaster subcomponent that delivers messages for the component.
    */
    private Broadcaster theBroadcaster = null;
    
    /**
    * Contains the text message to be delivered to all recipients.
    */
    private String theMessage = null;

    //--------------------------------------------------
    // Public Operations
    //--------------------------------------------------
    /**
     * Returns this instance for the M11Component interface ID. 
     * 
     * @throws com.meldevo.m11.arch.InvalidObjectIdException
     */
    public Object getInstanceOf(ObjectId anInterfaceID) throws InvalidObjectIdException
    {
        Object myInstance = null;
        // Only the M11Component interface ID is served here; the data and event interfaces are
        // returned by getInterface instead.
        if(anInterfaceID.equals(M11Component.kOid))
        {
            myInstance = this;
        }
        else
        {
            DEBUG.Log(kComponentName, "Invalid Instance", new ParameterDebugModel(anInterfaceID));
            throw( new InvalidObjectIdException() );
        }
        
        return (myInstance);
    }

    /**
     * Interface to initialize IM11Component
     *
     */
    public void init(IPermanentStorage aPermanentStorage) throws ComponentFailureException
    {
        thePermanentStorage =  aPermanentStorage;
    }

    /**
     * Interface to start IM11Component
     *
     */
    public void start() throws ComponentFailureException
    {
        // initialize_internal_objects creates a fresh synchronizer and broadcaster, so any state
        // and broadcaster restored by start(ITemporaryStorage) are replaced before the state is
        // set to 2.
        initialize_internal_objects();        
        // State 2 is the only value under which get and set serve requests; until this line runs
        // they return an error or an unsuccessful result.
        theState.setState(2);
    }

    /**
     * Interface to start IM11Component
     *
     * @param aTmpStorage The ITemporaryStorage object 
     *
     */
    public void start(ITemporaryStorage aTmpStorage) throws ComponentFailureException
    {
        Vector vec = aTmpStorage.getVector();
        theState = (M11ComponentSynchronizer)vec.elementAt(0);
        // Index 1 of that saved vector holds the Broadcaster, so this cast depends on the
        // layout written by stop(ITemporaryStorage) and must change with it.
        theBroadcaster = (Broadcaster)vec.elementAt(1);
        // The saved vector from stop(ITemporaryStorage) holds three entries (state, broadcaster,
        // storage) at indexes 0, 1 and 2, so the storage object is read from index 2.
        thePermanentStorage = (IPermanentStorage)vec.elementAt(2);

        start();
    }

    /**
     * Interface to stop IM11Component
     *
     */
    public void stop()
    {
        // Setting state 1 first makes get and set reject requests while the producer registration,
        // data source and broadcaster are being torn down.
        theState.setState(1);
        
        try
        {
            if(theEventProducer != null)
            {
                // Unregistering before the broadcaster is dropped keeps update() from being called
                // while theBroadcaster is null, since update() dereferences it without a check.
                theEventProducer.unRegisterEventConsumer(this);
            }
        }
        catch(Exception ex)
        {
            DEBUG.Log(kComponentName, "stop: failed unregister w/event producer");    
        }

        theDataSource = null;

        if (null != theBroadcaster)
        {
            theBroadcaster.stop();
        }
        
        // After this, any update() or set() that reaches theBroadcaster before the next start will
        // fail with a NullPointerException.
        theBroadcaster = null;
    }

    /**
     * Interface to stop IM11Component
     *
     * @param aTmpStorage The ITemporaryStorage object 
     *
     */
    public void stop(ITemporaryStorage aTmpStorage)
    {
        // The order of elements added here is the layout that start(ITemporaryStorage) reads back
        // by position, so adding, removing or reordering an entry has to be mirrored there.
        Vector aVec = new Vector();
        
        // fill with current members and their values
        aVec.addElement(theState);
        aVec.addElement(theBroadcaster);
        aVec.addElement(thePermanentStorage);
        
        aTmpStorage.saveVector(aVec);
                
        // stop the component
        stop();
    }

    /**
     * Interface to suspend IM11Component
     *
     */
    public void suspend()
    {
        theState.setState(3);
    }

    /**
     * Interface to resume IM11Component
     *
     */
    public void resume()
    {
        theState.setState(2);
    }

    /**
     * Get an instance of interface of SimpleBroadcaster.
     *
     * @param anInterfaceID The Object ID of the requested interface
     * @return an instance of interface
     * @exception InvalidObjectIdException
     */
    public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException
    {
        Object myInstance = null;
        if(anInterfaceID.equals(DataSource.kOid))
        {
            myInstance = this;
        }
        else if(anInterfaceID.equals(EventConsumer.kOid))
        {
            myInstance = this;
        }
        else if(anInterfaceID.equals(DataConsumer.kOid))
        {
            myInstance = this;
        }
        
        else
        {
            DEBUG.Log(kComponentName, "getInterface: bad interfac ID (anInterfaceID)",
                    new ParameterDebugModel(anInterfaceID));
            throw( new InvalidObjectIdException("Interface Not Supported") );
        }
        
        return (myInstance);
    }

    /**
     * Return the string name of this component.
     *
     * @return the component name string.
     */
    public String getComponentName()
    {
        return (kComponentName);
    }

    public ComponentID getComponentID()
    {
        return (new ComponentID(kComponentID));
    }

    /**
     * Return the string version number of this component.
     *
     * @return the component version number string.
     */
    public String getComponentVersion()
    {
        return (kComponentVersion);
    }

    /**
     * Set the data source for this component.
     *
     * @param aDataSource The IDataSource object.
     *
     */
    public void setDataSource(IDataSource aDataSource)
    {
        theDataSource = aDataSource;
    }
    

    /**
     * Interface to access data (ObjectId, value)
     * 
     * @param oid:  the Observable ObjectID
     * @param value: the value of the Observable
     * @return:  always return error
     */
    public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException
    {
        
        GetResult reply = new GetResult();
        
        DEBUG.Log(kComponentName, "Get:  Interface Not Supported");
        reply.setError();
        return (reply);
   
    }

    /**
     * Interface to access data (ObjectId, type)
     * 
     * @param anObjectId:  the Observable ObjectID
     * @param aType: the type of the request
     * 
     * @returns GetResult
     * @exception InvalidObjectIdException
     */
    public GetResult get(ObjectId anObjectId, int aType) throws InvalidObjectIdException, CommunicationException
    {
        GetResult reply = new GetResult();
        
        // check its state first
        if (theState.getState() == 2)
        {
            // Type 0 reads the value, type 1 reports availability, types 2 and 3 are refused with
            // an error result, and any other type throws rather than returning an error.
            switch (aType)
            {
            case 0:
                {
                    reply = get(anObjectId);
                }
                break;
            case 1:
                {
                    reply.setValue(new Availability(true));
                }
                break;
            case 2:
                {
                    reply = new GetResult();
                    reply.setError();
                }
                break;
            case 3:
                {
                    reply = new GetResult();
                    reply.setError();
                }
                break;
            default:
                DEBUG.Log(kComponentName, "Get:  bad ID or type",
                                        new ParameterDebugModel(anObjectId, new Integer(aType)));
                throw( new InvalidObjectIdException() );
            }
        }
        else
        {
            DEBUG.Log(kComponentName, "Get:  SimpleBroadcaster not initialized");
            reply.setError();
        }
            
        return (reply);
    }

    /**
     * Interface to access data (ObjectId)
     * 
     * @param anObjectId:  the Observable ObjectID
     * 
     * @returns GetResult
     * @exception InvalidObjectIdException
     */
    public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException
    {
        GetResult reply = new GetResult();
        
        // check its state first
        if (theState.getState() != 2)
        {
            reply.setError();
            return (reply);
        }

        if (anObjectId.equals(BroadcastAddressList.kOid))
        {
            // A clone is handed out so callers iterate a snapshot and later edits to theAddresses
            // cannot cause a ConcurrentModificationException in their iterator.
            reply.setValue(((Vector)theAddresses.clone()).iterator());
        }
        else if (anObjectId.equals(BroadcastEventList.kOid))
        {
            reply.setValue(((Vector)theEvents.clone()).iterator());
        }
        else if (anObjectId.equals(EnableBroadcaster.kOid))
        {
            reply.setValue(new Boolean(theBroadcasterEnabled));
        }
        else 
        {
            reply.setError();
        }
            
        return (reply);
    }

    /**
     * Interface to set data
     * 
     * @param anObjectId:  the Observable ObjectID
     * @param aValue: the value of the Observable object
     * 
     * @returns SetResult
     * @exception InvalidValueException
     * @exception InvalidObjectIdException
     */
    public SetResult set(ObjectId anObjectId, Object aValue) throws InvalidValueException, InvalidObjectIdException,CommunicationException
    {
        SetResult reply = new SetResult();
        
        // check its state first
        if (theState.getState() != 2)
        {
            reply.setSuccessful(false);
            return (reply);
        }
        if (anObjectId.equals(RegisterBroadcastAddress.kOid))
        {
            // The value is cast without a check, so a wrong value type for any of these OIDs
            // raises ClassCastException out of set().
            add_new_address((String)aValue, reply);            
        }
        else if (anObjectId.equals(UnregisterBroadcastAddress.kOid))
        {
            remove_address((String)aValue, reply);
        }
        else if (anObjectId.equals(RegisterBroadcastEvent.kOid))
        {
            add_new_event((BroadcastEvent)aValue, reply);
        }
        else if (anObjectId.equals(UnregisterBroadcastEvent.kOid))
        {
            remove_event((BroadcastEvent)aValue, reply);
        }
        else if (anObjectId.equals(BulkRegisterBroadcastEvent.kOid))
        {
            add_event_list((BulkRegistration)aValue, reply);
        }
        else if (anObjectId.equals(BulkUnregisterBroadcastEvent.kOid))
        {
            remove_event_list((BulkRegistration)aValue, reply);
        }
        else if (anObjectId.equals(EnableBroadcaster.kOid))
        {
            // Only an exact Boolean is accepted; null would throw a NullPointerException here
            // instead of an InvalidValueException.
            if(!aValue.getClass().equals(Boolean.class))
            {
                throw new InvalidValueException();
            }
            // Only an actual change of state calls enable or disable, so repeated requests for the
            // current state do not rewrite storage or stop the broadcaster again.
            if (theBroadcasterEnabled && !((Boolean)aValue).booleanValue())
            {
                disable_broadcaster();
            }
            else if (!theBroadcasterEnabled && ((Boolean)aValue).booleanValue())
            {
                enable_broadcaster();
            }
            reply.setSuccessful(true);  //because it is already the state requested
            
        }
        else if (anObjectId.equals(TestBroadcaster.kOid))
        {
            test_broadcast_message((String)aValue, reply);
        }
        else 
        {
            // This branch is reached for an unrecognised OID while running, not for an
            // uninitialised component; the state check above handles that case.
            DEBUG.Log((kComponentName), "Set:  SimpleBroadcaster not initialized");
            reply.setSuccessful(false);
        }
        
        return(reply);
    }

    /**
     * Returns an enumeration with the events supported by SimpleBroadcaster.
     *
     * @return The Enumeration of supported OIDs
     */
    public Enumeration getSupportedOids()
    {
        Vector v = new Vector();
        v.addElement(Group.kOid);
        
        // return Enumeration
        return(v.elements());
    }
    
    //--------------------------------------------------
    // PRIVATE OPERATIONS
    //--------------------------------------------------
    /**
     * Initialize the Contained Objects.
     */
    private void initialize_internal_objects() throws ComponentFailureException
    {
        String appName = null;
        String currentExeDirectory = null;
        String path    = null;
        
        //get the application name on behalf of the broadcaster
        try
        {
            appName = (String)(theDataSource.get(Name.kOid).getValue());
            currentExeDirectory = (String)(theDataSource.get(ExeDirectory.kOid).getValue());
            path = new StringBuffer().append(currentExeDirectory).append(File.separator).append("notifier").toString();
        }
        catch (Exception ex)
        {
            DEBUG.Log(kComponentName, "initialize_internal_objects:  could not GET application name or exe directory");
            DEBUG.Trace(kComponentName + " initialize_internal_objects:  could not GET application name or exe directory");
            throw new ComponentFailureException();            
        }
        
        //Get the initial value stored in permanent storage
        try
        {
            // A missing entry, a non-Boolean value or a storage failure all land in the catch
            // below and fall back to the default of enabled.
            theBroadcasterEnabled = ((Boolean)thePermanentStorage.readData(getComponentID(), kBroadcasterEnableEntry)).booleanValue();
        }
        catch (Exception ex)
        {
            theBroadcasterEnabled = kDefaultBroadcasterEnable;
        }
        
        //instantiate a broadcaster 
        theBroadcaster = new Broadcaster(appName, path, this);

        //initialize the state 
        theState = new M11ComponentSynchronizer(1);
        
        //     Lists of recipients
        try
        {
            Vector addresses = (Vector)thePermanentStorage.readData(getComponentID(), kAddressesIdentifier);
            if (null != addresses)
            {
                // The vector read from storage becomes the live list, so later edits change that
                // same object unless the storage layer copied it.
                theAddresses = addresses;
            }
        }
        catch (Exception ex)
        {
            DEBUG.Log(kComponentName, "initialize_internal_objects:  could not read addresses from permanent storage");            
        }
        
        //     Lists of events
        try
        {
            Vector events = (Vector)thePermanentStorage.readData(getComponentID(), kEventsIdentifier);
            if (null != events)
            {
                theEvents = events;
            }
        }
        catch (Exception ex)
        {
            DEBUG.Log(kComponentName, "initialize_internal_objects:  could not read events from permanent storage");            
        }

        //Register events of interest
        if (null != theEventProducer)
        {
            try
            {
                theEventProducer.registerEventConsumer(this);
            }
            catch (Exception ex)
            {
                //proceed, nothing to do here
            }
        }
    }

    /**
     * add_new_event - Add an event to the list of consumed events, replacing any existing entry for it.
     * This method unregisters with the event producer so as to avoid incoming messages via the update()
     * method while the event list is being changed.
     * After adding the new event, the event producer is re-registered with and
     * the result is recorded in the reply.
     * 
     * @param anEvent: The event that will be added as being consumed by the broadcaster.
     * @param aReply: The response object that is sent to the caller.<p>
     *
     */
    private void add_new_event(BroadcastEvent anEvent, SetResult aReply)
    {
        //first, unregister so as to avoid receiving messages without the
        //ability to acquire the write lock before adding the newly requested
        //event, if any.
        if (null != theEventProducer)
        {
            try
            {
                theEventProducer.unRegisterEventConsumer(this);
            }
            catch (RegistrationException ex)
            {
                
            }
        }
        
        synchronized(theEvents)
        {
            //Cancel any existing broadcasts for the event (in case it is already active).
            if (theEvents.contains(anEvent) )
            {
                theBroadcaster.cancelBroadcast(anEvent.getEventOid());

                theEvents.remove(anEvent);
            }
            if (theEvents.add(anEvent))
            {
                try
                {
                    // A clone is written so storage does not hold the live list that later edits
                    // would change.
                    thePermanentStorage.writeData(getComponentID(), kEventsIdentifier, (Vector)theEvents.clone());
                    aReply.setSuccessful(true);
                }
                catch (Exception ex)
                {
                    //something went wrong writing to the permanent storage, report this
                    if (M11Debug.Critical)
                    {
                        M11Debug.log("Set:  could not write to permanent storage");
                    }
                    aReply.setSuccessful(false);
                }
            }
            else
            {
                //the event could not be added
                aReply.setSuccessful(false);
            }
        }
        
        //now re-register with the event producer so that updates may be received
        if (null != theEventProducer)
        {
            try
            {
                theEventProducer.registerEventConsumer(this);
            }
            catch (RegistrationException ex)
            {
                
            }
        }
    }
    
    /**
     * Registers every event OID in the bulk request with the request's broadcast type, replacing
     * any existing entry for the same event; the list is written once after all entries are
     * applied.
     */
    private void add_event_list(BulkRegistration aList, SetResult aReply)
    {
        String aString = null;
        BroadcastEvent anEvent = null;
        
        if (null != theEventProducer)
        {
            try
            {
                theEventProducer.unRegisterEventConsumer(this);
            }
            catch (RegistrationException ex)
            {
                
            }
        }
        
        synchronized(theEvents)
        {
            Iterator i = aList.getEventOids().iterator();
            while(i.hasNext())
            {
                aString = i.next().toString();
                // Each bulk entry is built with 0 as its second argument and the single broadcast
                // type shared by the whole request.
                anEvent = new BroadcastEvent(new ObjectId(aString), 0, aList.getBroadcastType());
                
                // Cancelling before replacing stops a broadcast already running under the old
                // entry from continuing after the replacement.
                theBroadcaster.cancelBroadcast(anEvent.getEventOid());

                theEvents.remove(anEvent);
                theEvents.add(anEvent);
            }
            
            try
            {
                thePermanentStorage.writeData(getComponentID(), kEventsIdentifier, (Vector)theEvents.clone());
                aReply.setSuccessful(true);
            }
            catch (Exception ex)
            {
                //something went wrong writing to the permanent storage, report this
                if (M11Debug.Critical)
                {
                    M11Debug.log("Set:  could not write to permanent storage");
                }
                aReply.setSuccessful(false);
            }
        }
        
        if (null != theEventProducer)
        {
            try
            {
                theEventProducer.registerEventConsumer(this);
            }
            catch (RegistrationException ex)
            {
                
            }
        }
    }

    /**
     * Removes every event OID in the bulk request; OIDs that are not in the list are skipped
     * silently, and the result only reflects the storage write.
     */
    private void remove_event_list(BulkRegistration aList, SetResult aReply)
    {
        String aString = null;
        
        if (null != theEventProducer)
        {
            try
            {
                theEventProducer.unRegisterEventConsumer(this);
            }
            catch (Exception ex)
            {
                
            }
        }
        
        synchronized(theEvents)
        {
            Iterator i = aList.getEventOids().iterator();
            while(i.hasNext())
            {
                aString = i.next().toString();
                ObjectId anOid = new ObjectId(aString);
                // A BroadcastEvent built from the OID alone is used as a removal key, which relies
                // on equality comparing the event OID.
                BroadcastEvent anEvent = new BroadcastEvent(anOid);
                
                //cancel any existing broadcasts
                theBroadcaster.cancelBroadcast(anOid);
                
                //remove it from the list no matter what ....
                theEvents.remove(anEvent);
            }
            try
            {
                thePermanentStorage.writeData(getComponentID(), kEventsIdentifier, (Vector)theEvents.clone());
                aReply.setSuccessful(true);
            }
            catch (Exception ex)
            {
                //something went wrong writing to the permanent storage, report this
                if (M11Debug.Critical)
                {
                    M11Debug.log("Set:  could not write to permanent storage");
                }
                aReply.setSuccessful(false);    
            }
        }
        if (null != theEventProducer)
        {
            try
            {
                theEventProducer.registerEventConsumer(this);
            }
            catch (Exception ex)
            {
                
            }
        }
    }

    /**
     * remove_event - Removes an event from the list of consumed events if it is present.
     * Before removing the event, the broadcaster is unregistered with the event producer
     * in order to avoid receiving any messages via the update() method while the event
     * list is being changed.<p>After removing the event, the broadcaster
     * re-registers with the event producer and the result is recorded in the reply.
     * 
     * @param anEvent:  The event that will be removed as being monitored by the broadcaster.
     * @param aReply:  The response object that is sent to the caller.<p>
     * 
     */
    private void remove_event(BroadcastEvent anEvent, SetResult aReply)
    {
        // Unlike the other event edits, this one unregisters only while already holding the
        // theEvents lock, and only when the event is present.
        synchronized(theEvents)
        {
            if (theEvents.contains(anEvent))
            {
                theBroadcaster.cancelBroadcast(anEvent.getEventOid());
                
                if (null != theEventProducer)
                {
                    try
                    {
                        theEventProducer.unRegisterEventConsumer(this);
                    }
                    catch (Exception ex)
                    {
                        
                    }
                }
                
                theEvents.remove(anEvent);
                
                if (null != theEventProducer)
                {
                    try
                    {
                        theEventProducer.registerEventConsumer(this);
                    }
                    catch (Exception ex)
                    {
                        
                    }
                }
                
                try
                {
                    thePermanentStorage.writeData(getComponentID(), kEventsIdentifier, (Vector)theEvents.clone());
                    aReply.setSuccessful(true);
                }
                catch (Exception ex)
                {
                    //something went wrong writing to the permanent storage, report this
                    if (M11Debug.Critical)
                    {
                        M11Debug.log("Set:  could not write to permanent storage");
                    }
                    aReply.setSuccessful(false);
                }
            }
            else
            {
                //the event is not in the list
                aReply.setSuccessful(true);
            }
        }
    }

    /**
     * add_new_address - Adds the address to the end of the list of recipients, removing any
     * earlier entry for it, and writes the list to the permanent storage.<p>  
     * 
     * @param anAddress:  The address to be added to the list of recipients.
     * @param aReply:  The response object that is sent to the caller.<p>
     */
    private void add_new_address(String anAddress, SetResult aReply)
    {
        //Remove it if it is already there, then add it to the vector.
        theAddresses.remove(anAddress);
        if (theAddresses.add(anAddress))
        {
            //Update permanent storage
            try
            {
                // The live vector is written here rather than a clone as with the event list, and
                // the address methods do not lock theAddresses.
                thePermanentStorage.writeData(getComponentID(), kAddressesIdentifier, theAddresses);
                aReply.setSuccessful(true);
            }
            catch (Exception ex)
            {
                //something went wrong writing to the permanent storage, report this
                DEBUG.Log(kComponentName, "Set:  could not write to permanent storage", new ParameterDebugModel(theAddresses));
                aReply.setSuccessful(false);
            }
        }
        else
        {
            // Vector.add always returns true, so this branch is not reached in practice.
            aReply.setSuccessful(true);
        }
    }
    

    /**
     * remove_address - This method removes the inputted address from the list of destinations for broadcast messages.  
     * It also takes care of updating the persistent storage.<p> 
     * 
     * @param anAddress:  The address being removed.
     * @param aReply:  The response object that is sent to the caller.<p>
     * 
     */
    private void remove_address(String anAddress, SetResult aReply)
    {
        if ( theAddresses.remove(anAddress))
        {
            //Update permanent storage
            try
            {
                thePermanentStorage.writeData(getComponentID(), kAddressesIdentifier, theAddresses);
                aReply.setSuccessful(true);
            }
            catch (Exception ex)
            {
                //something went wrong writing to the permanent storage, report this
                DEBUG.Log(kComponentName, "Set:  could not write to permanent storage", new ParameterDebugModel(theAddresses));
                aReply.setSuccessful(false);
            }
        }
        else
        {
            //the address was not in the list
            aReply.setSuccessful(false);
        }
    }

    /**
     * enable_broadcaster - This method sets the private theBroadcasterEnabled flag to true and records
     * the change in the permanent storage.<p>
     * 
     */
    private void enable_broadcaster()
    {
        // The in-memory flag changes even if the storage write below fails, so the running state
        // and the stored state can differ until the next successful write.
        theBroadcasterEnabled = true;
        
        try
        {
            thePermanentStorage.writeData(getComponentID(), kBroadcasterEnableEntry, Boolean.TRUE);
        }
        catch (Exception ex)
        {
            DEBUG.Log(kComponentName, "Unable to enable broadcasting", new ParameterDebugModel(theAddresses));
        }
    }

    /**
     * disable_broadcaster - This method sets the private theBroadcasterEnabled flag to false and records
     * the change in the permanent storage.  It also stops the broadcaster subcomponent.<p>
     * 
     */
    private void disable_broadcaster()
    {
        
        theBroadcasterEnabled = false;
        
        // Stopping the broadcaster ends deliveries already in progress; enable_broadcaster does
        // not restart it, and later deliveries depend on update() handing events to it.
        theBroadcaster.stop();
        
        try
        {
            thePermanentStorage.writeData(getComponentID(), kBroadcasterEnableEntry, Boolean.FALSE);
        }
        catch (Exception ex)
        {
            DEBUG.Log(kComponentName, "Unable to disable broadcasting", new ParameterDebugModel(theAddresses));
        }
    }
    
   
    /**
     * test_broadcast_message - This method sends a test message to all subscribed recipients.  
     * The state of the broadcaster has no impact on the delivery of a test message
     * (i.e. If the broadcaster is disabled, test messages can still be sent).  The message
     * text is retrieved from the local resource bundle.  The input has the form "type:event".<p> 
     *
     */
    private void test_broadcast_message(String aMessageString, SetResult aReply)
    {
        String aMessage = aMessageString;
        SetResult theReply = aReply;
        String aType = null;
        String anEvent = null;
        StringTokenizer tokenizer = null;
        int type = 0;
        
        //retrieve the message text
        retrieveMessageText();
        
        // split the input into the broadcast type and the event
        if (null != aMessage)
        {
            // A value of "2:ups" gives type 2 and event "ups"; a value with no colon such as "3"
            // gives type 3 and a null event.
            tokenizer = new StringTokenizer(aMessage, ":");
        }
        
        if ((null != tokenizer) && (tokenizer.hasMoreTokens()))
        {
           aType = tokenizer.nextToken();

            if (tokenizer.hasMoreTokens())
            {
                anEvent = tokenizer.nextToken();
            }
        }

        if (null != aType)
        {
            if (aType.equals("1"))
            {
                type = 1;
            }
            else if (aType.equals("2"))
            {
                type = 2;
            }
            else if (aType.equals("3"))
            {
                type = 3;
            }
            else if (aType.equals("4"))
            {
                type = 4;
            }
        }

        // Any type outside "1" to "4", an empty string or a null input leaves type at 0, so
        // nothing is sent and the reply is unsuccessful.
        if (type != 0)
        {
            // This path ignores theBroadcasterEnabled, so a test message goes out even while
            // broadcasting is disabled.
            theBroadcaster.broadcastNow(type, anEvent, theMessage, theReply);
        }
        else
        {
            //the informaton received from the GUI is not parsable.
            theReply.setSuccessful(false);
            M11Debug.log("Unknown broadcast type received from console.  Message will not be sent");
        }

    }
    

    
    
    /**
     * Register an EventProducer for the broadcast component so that it can be
     * made aware of events for which broadcasts need to be delivered.
     * @param aProducer  The instance of IEventProducer that will be 
     *  calling the update() method on the broadcaster when events occur.
     * @throws RegistrationException Thrown if registration with the producer fails.
     */
    public void registerEventProducer(IEventProducer aProducer)
        throws RegistrationException
    {
        // The producer is stored before registering so stop() and the event edit methods can later
        // unregister and re-register with it.
        theEventProducer = aProducer;
        
        theEventProducer.registerEventConsumer(this);
    }

    /**
     * UnRegister an EventProducer for this broadcast component.
     * @param aProducer  The event producer that should be unregistered.
     * @throws RegistrationException Thrown if unregistering from the producer fails.
     */
    public void unRegisterEventProducer(IEventProducer aProducer)
        throws RegistrationException
    {
        // The passed producer is not used; the stored one is unregistered, and this throws
        // NullPointerException if no producer was ever registered.
        theEventProducer.unRegisterEventConsumer(this);    
    }

    /**
     * Returns an Enumeration of ObjectIDs of the kind of events for which
     * this component is interested in receiving messages.
     *
     * @return An Enumeration containing the ObjectId of each 
     *  event of interest.
     */
    public Enumeration getConsumedEvents()
    {
        ObjectId anOid = null;
        Vector results = new Vector();
        
        //reduce each BroadcastEvent to an OID
        synchronized(theEvents)
        {
            Iterator i = theEvents.iterator();

            Object pairData = null;
            while(i.hasNext())
            {
                pairData = i.next();

                anOid = ((BroadcastEvent)pairData).getEventOid();
                results.addElement(anOid);
            }
        }

        return results.elements();
    }

    
    /**
     * update() - This method is called when an asynchronous event occurs.  If the event is active
     * and the broadcaster is enabled, every stored event matching it is handed to the broadcaster
     * for delivery; otherwise any broadcasts for the event are cancelled.<p>
     *
     * @param anEvent: An Event object containing the event information for which an update was received.
     *
     */
    public void update(Event anEvent)
    {
        BroadcastEvent aStoredEvent = null;
        // The received event is wrapped only to compare against stored entries by equality, so
        // every stored entry with the same event OID is broadcast.
        BroadcastEvent receivedEvent = new BroadcastEvent(anEvent.getObjectId());
        
        if (anEvent.isActive() && theBroadcasterEnabled)
        {
            synchronized (theEvents)
            {
                Iterator i = theEvents.iterator();
                while(i.hasNext())
                {
                    aStoredEvent = (BroadcastEvent) i.next();

                    if(receivedEvent.equals(aStoredEvent))
                    {

                        // This runs while holding the theEvents lock, so a slow broadcast delays
                        // list edits and getConsumedEvents until it returns.
                        theBroadcaster.broadcastNow(anEvent, aStoredEvent);
                    }
                }
            } 
        } //If the event is inactive or the broadcaster is disabled, cancel any broadcasts for the event
        else
        {
            // Cancelling needs no lock because it acts on the broadcaster rather than the list; it
            // also runs when broadcasting is disabled, so active events stop being delivered.
            theBroadcaster.cancelBroadcast(anEvent.getObjectId());
        }
    }

    /**
     * retrieveMessageText - This method retrieves the message text from the resource bundle specified by 
     * kNotifierResources.<p>  
     * 
     */
    private void retrieveMessageText()
    {
        try
        {
            // The bundle is looked up again on every test message, so a changed resource file is
            // picked up without a restart.
            theMessage = ResourceBundle.getBundle(kNotifierResources).getString(kMessage);
        }
        catch (Exception ex)
        {
            //keep the previous message, or fall back to a default text
            if (null == theMessage)
            {
                // The fallback is used only when no text was ever loaded; once a text has been
                // read, a later failure keeps that earlier text.
                theMessage = "Test broadcast message";
            }
        }
    } 
}
