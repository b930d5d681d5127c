/*
 * A power-source component that keeps a map from object ids to data objects, answers get and set
 * requests by routing each id to the data object that supports it, and passes the events those
 * objects produce to a registered event consumer. The constructor builds the map and state vector
 * and starts the device detector; init() then creates the get runner, event queue and set runner,
 * loads the persistent data objects and starts the two queues. Detection callbacks flip the
 * communicating flag, start the get runner or fall back to the persistent objects, and notify
 * every state data object. Sets are queued as commands; executeCommand runs a SetCommand through
 * performSetCommand, whose resulting change is fed back through dataChangeNotify.
 * stopCommunicating tears everything down once until init() re-arms it, and suspend/resume pause
 * and restart the runners.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IWebServerLifeCycleListener;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11EventGenerator;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommand;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObjectParam;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStopped;
import com.meldevo.m11.ds.powersource.Group;
import com.meldevo.m11.ds.powersource.StopMonitoring;
import com.meldevo.m11.ds.powersource.device.DetectDevice;
import com.meldevo.util.analytics.AnalyticsService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndependentPowerSource 
	implements
		IEventProducer,
		IIndependentPowerSource,
		IPowerSourceDataSource
{
	private static final Logger theLogger = LogManager.getLogger(IndependentPowerSource.class);
	/**
	 * Set by registerEventConsumer and nulled by unRegisterEventConsumer; while it is null,
	 * sendEvent drops every event.
	 */
	private IEventConsumer theEventBus;
	/**
	 * Created by init() and nulled by stopCommunicating; addEvent skips appends while it is null.
	 */
	private EventQueue theEventQueue;
	/**
	 * Built in init() with the current translator and started only from deviceDetected; suspend
	 * and resume touch it only while a device is communicating.
	 */
	private GetRequestRunner theGetRequestRunner;
	/**
	 * Receives the SetCommands queued by set(); while it is null, set() returns its SetResult
	 * without queueing anything.
	 */
	private SetRequestRunner theSetRequestRunner;
	private IConfiguration theConfiguration;
	private IDeviceTranslator theDeviceTranslator;
	private IDataObjectCreator theDataObjectCreator;
	/**
	 * Nulled by stopCommunicating, so resume and deviceNotResponding cannot restart detection
	 * until reset() supplies a new detector.
	 */
	private IDeviceDetector theDeviceDetector;
	
	private String theComponentName;
	
	/**
	 * Keys are compared by their toString() text, so two ObjectId instances with equal strings
	 * land on the same entry even if equals() would differ.
	 */
	private TreeMap<ObjectId, IDataObject> theDataObjectOidMap;
	
	/**
	 * Holds the IStateDataObject entries that dataChangeNotify walks; it is null between
	 * stopCommunicating and the next init().
	 */
	private Vector theStateDataObjects;
	/**
	 * True from deviceDetected until deviceNotResponding; suspend and resume use it to choose
	 * between the get runner and the device detector.
	 */
	private boolean theIsCommunicatingFlag;
	/**
	 * Only the first event published through sendEvent waits for the web server; later events go
	 * straight out.
	 */
	private boolean theFirstEvent = true;
	/**
	 * Guards stopCommunicating so its teardown runs at most once per init().
	 */
	private boolean theStoppedFlag;
	/**
	 * While true, sendEvent drops events, and repeat suspend calls do nothing.
	 */
	private boolean theSuspendFlag;
	
	// c'tor
	public IndependentPowerSource(IConfiguration aConfiguration, 
								  IDeviceTranslator aDeviceTranslator, 
								  IDataObjectCreator aDataObjectCreator, 
								  IDeviceDetector aDeviceDetector)
	{
		super();
		if(M11Debug.Invocations) M11Debug.enter(this);
		
		// String comparison orders keys lexically, e.g. a key printing as "x10" sorts before one
		// printing as "x9"; the ordering only matters for lookup, since nothing iterates the map
		// in order.
		theDataObjectOidMap = new TreeMap<ObjectId, IDataObject>(
									new java.util.Comparator()
									{
										public int compare(Object o1, Object o2)
										{
                                            return o1.toString().compareTo(o2.toString());
										}
									 }
								);
	
        theStateDataObjects = new Vector();
		
		theConfiguration = aConfiguration;
		theComponentName = theConfiguration.getComponentId().getID();
		theDeviceTranslator = aDeviceTranslator;
		theDataObjectCreator = aDataObjectCreator;
		theDeviceDetector = aDeviceDetector;

		// start looking forever
		theDeviceDetector.start(this, this);	

		if(M11Debug.Invocations) M11Debug.exit(this);
	}
	
	// IIndependentPowerSource
	public void reset(IDeviceTranslator aDeviceTranslator, 
					  IDataObjectCreator aDataObjectCreator, 
					  IDeviceDetector aDeviceDetector)
		throws IOException
	{
		if(M11Debug.Invocations) M11Debug.enter(this);
		
		// stop
		stopCommunicating();
		
		// reset with new object
		theDeviceTranslator = aDeviceTranslator;
		theDataObjectCreator = aDataObjectCreator;
		theDeviceDetector = aDeviceDetector;
		
		// re-init
		init();
		
		// start
		startCommunicating();
		
		// start looking for the new device
		if (theDeviceDetector != null)
		{
			theDeviceDetector.start(this, this);
		}
		
		if(M11Debug.Invocations) M11Debug.exit(this);
	}
	
	// IIndependentPowerSource
	public void init()
		throws IOException
	{
		if(M11Debug.Invocations) M11Debug.enter(this);

		// Clearing the flag lets the next stopCommunicating run its teardown again.
		theStoppedFlag = false;
		
		// The vector and map are created only when missing, so if they still exist their current
		// entries are kept.
		if(theStateDataObjects == null)
		{
			theStateDataObjects = new Vector();
		}
		
		if(theDataObjectOidMap == null)
		{
			theDataObjectOidMap = new TreeMap<ObjectId, IDataObject>(
									new java.util.Comparator()
									{
										public int compare(Object o1, Object o2)
										{
                                            return o1.toString().compareTo(o2.toString());
										}
									 }
								);
		}
		
		// Each call builds fresh runners and queue, replacing any held before.
		theGetRequestRunner = new GetRequestRunner(this, theDeviceTranslator);
		theEventQueue = new EventQueue(this);
		theSetRequestRunner = new SetRequestRunner(this);
		
		// objects independent of hardware
		if(M11Debug.Development) M11Debug.log(theComponentName + " IPS creating persistent DOs");
		// Runs after the runners exist, so any persistent object that is also updatable is
		// appended to the new get runner rather than skipped.
		this.addDataObjects(theDataObjectCreator.createPersistentDataObjects(this));
		
		// start q
		if(M11Debug.Development) M11Debug.log(theComponentName + " IPS starting event q");
		if(theEventQueue != null)
		{
			theEventQueue.start();
		}

		// start q
		if(M11Debug.Development) M11Debug.log(theComponentName + " IPS starting command q");
		if (theSetRequestRunner != null)
		{
			theSetRequestRunner.start();
		}
		
		if(M11Debug.Invocations) M11Debug.exit(this);
	}
	
	// IIndependentPowerSource
	public void startCommunicating()
	{
		if(M11Debug.Development) M11Debug.log(theComponentName + " IPS startcomm called, starting dev detect");
		
		// Goes through sendEvent, so it is dropped while suspended or with no consumer registered,
		// and the first such call may block until the web server is up.
		sendEvent(new Event(MonitoringStarted.kOid, EventFormatter.getEventFormatter()));
		theLogger.info("Monitoring Started event sent");
	}
	
	// IIndependentPowerSource
	public void stopCommunicating()
	{	
		if(M11Debug.Invocations) M11Debug.enter(this);

		// The flag makes stop one-shot until init() clears it, so a second call (for example from a
		// second StopMonitoring set) does nothing. reset() calls this first, and init() then
		// re-arms it for the new runners, queues and maps.
		if(theStoppedFlag == false) {
		    theStoppedFlag = true;
		    // Sent directly on the event bus before the event queue is stopped below, so it does
		    // not depend on the queue still running.
		    sendEvent(new Event(MonitoringStopped.kOid, EventFormatter.getEventFormatter()));
		    theLogger.warn("Monitoring stop");
		
		    // stop device detect
		    if (M11Debug.Development)
			    M11Debug.log
				    (theComponentName + " IPS stop comm called, stopping dev detect");
		    if (theDeviceDetector != null)
		    {
			    // Stopped and released; detection only resumes once reset() hands in a new
			    // detector.
			    theDeviceDetector.stop();
			    theDeviceDetector = null;
		    }
		
		    // stop DO getter q
		    if (M11Debug.Development)
			    M11Debug.log(theComponentName + " IPS stopping DO q");
		    if(theGetRequestRunner != null)
		    {
			    theGetRequestRunner.stop();
			    theGetRequestRunner = null;
		    }
		
		    // stop event producer
		    if (M11Debug.Development)
			    M11Debug.log(theComponentName + " IPS stopping event q");
		    if(theEventQueue != null)
		    {
			    theEventQueue.stop();
			    theEventQueue = null;
		    }
		
		    // stop command producer
		    if (M11Debug.Development)
			    M11Debug.log(theComponentName + " IPS stopping command q");
		    if(theSetRequestRunner != null)
		    {
			    theSetRequestRunner.stop();
			    theSetRequestRunner = null;
		    }
		
		    // clear the vector 
		    if(theStateDataObjects != null)
		    {
			    theStateDataObjects.clear();
			    // The vector and map are set to null, not just cleared, so until init() creates new
			    // ones, later addDataObjects, addMapEntry and getSupportingObject calls find no
			    // storage: adds are skipped and every lookup throws InvalidObjectIdException.
			    theStateDataObjects = null;
		    }
		
		    // clear the map 
		    if(theDataObjectOidMap != null)
		    {
			    theDataObjectOidMap.clear();
			    theDataObjectOidMap = null;
		    }
		
		    // clear the device
		    if (M11Debug.Development)
			    M11Debug.log(theComponentName + " IPS closing device");
		
		    // Only the field is dropped; the get runner that was built with this translator has
		    // already been stopped above.
		    if(theDeviceTranslator != null)
		    {
			    theDeviceTranslator = null;
		    }
	    }
		if(M11Debug.Invocations) M11Debug.exit(this);
	}
	
	// IIndependentPowerSource
	public void suspendCommunicating()
	{
		if(M11Debug.Invocations) M11Debug.enter(this);
		if (M11Debug.Development)
			M11Debug.log(theComponentName + " IPS suspend called");

		// Repeat suspends are ignored until resumeCommunicating clears the flag.
		if(!theSuspendFlag)
		{
			theLogger.info("suspendCommunicating - OSPowerSuspend event received");
			theSuspendFlag = true;

			// With a device talking, only polling pauses; without one, detection is stopped but
			// the detector is kept so resume can start it again.
			if(theIsCommunicatingFlag)
			{
				if(theGetRequestRunner != null)
				{
					theGetRequestRunner.suspend();
				}
			}
			else
			{
				// stop device detect
				if(theDeviceDetector != null)
				{
					theDeviceDetector.stop();
				}
			}

			// suspend event queue
			if(theEventQueue != null)
			{
				// Both queues are suspended whichever branch ran, so no queued events or sets are
				// processed while suspended.
				theEventQueue.suspend();
			}

			if(theSetRequestRunner != null)
			{
				theSetRequestRunner.suspend();
			}
		}
		
		if(M11Debug.Invocations) M11Debug.exit(this);
	}
	
	// IIndependentPowerSource
	public void resumeCommunicating()
	{
		if(M11Debug.Invocations) M11Debug.enter(this);
		if (M11Debug.Development)
			M11Debug.log(theComponentName + " IPS resume called");

		// Without a prior suspend this call does nothing.
		if(theSuspendFlag)
		{
			theLogger.info("resumeCommunicating - OSPowerResume event received");

			theSuspendFlag = false;

			// Resumes in the reverse order of suspend: set runner, event queue, then the get
			// runner or the detector.
			if(theSetRequestRunner != null)
			{
				theSetRequestRunner.resume();
			}

			// resume event queue
			if(theEventQueue != null)
			{
				theEventQueue.resume();
			}

			if(theIsCommunicatingFlag)
			{
				if(theGetRequestRunner != null)
				{
					theGetRequestRunner.resume();
				}
			}
			else
			{
				// re-start device detector
				if(theDeviceDetector != null)
				{
					// Detection restarts only if the detector survived; after a stop it is null
					// and nothing restarts.
					theDeviceDetector.start(this, this);
				}
			}
		}

		if(M11Debug.Invocations) M11Debug.exit(this);
	}
	
	// IIndependentPowerSource
    public void deviceDetected()
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.Development)
        {
            M11Debug.log(theComponentName + " IPS device detected");
        }

        // Set before the notification so that state objects reacting to it see the component as
        // communicating.
        theIsCommunicatingFlag = true;
        
        // device detected so notify component
        dataChangeNotify(DetectDevice.kOid, Integer.valueOf(1));
        
        // start data gathering
        if(theGetRequestRunner != null)
        {
        	// Does nothing if init() has not yet created the runner, e.g. when detection fires
        	// from the constructor.
        	theGetRequestRunner.start();
        }
        
        if(M11Debug.Invocations) M11Debug.exit(this);
    }
    
	// IIndependentPowerSource
    public void deviceNotResponding()
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        
        theLogger.warn("device not responding");

        // was talking
        if(theIsCommunicatingFlag)
        {
        	theIsCommunicatingFlag = false;
        	
            // remove state DOs
            if(theStateDataObjects != null)
            {
                theStateDataObjects.clear();
            }
            
            // remove static DOs
            if(theDataObjectOidMap != null)
            {
                theDataObjectOidMap.clear();
            }
            
            // re-add the ones we need
            this.addDataObjects(theDataObjectCreator.createPersistentDataObjects(this));

        }
        
        // device lost so notify component
        dataChangeNotify(DetectDevice.kOid, Integer.valueOf(2));
        
        // start searching for device
        if(theDeviceDetector != null)
        {
        	theDeviceDetector.start(this, this);
        }

        if(M11Debug.Invocations) M11Debug.exit(this);
    }
    
	// IIndependentPowerSource
    public void addEvent(Vector theNewEvt) 
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        
    	// A null vector, which a state object may return when it has nothing to report, is
    	// ignored.
    	if(null != theNewEvt)
        {
            Enumeration e;
    		for(e = theNewEvt.elements(); e.hasMoreElements();)
    		{
    			theLogger.debug(theComponentName + " IPS adding event");
    			// always advance the enumeration, even without a queue
    			Event theEvt = (Event)e.nextElement();
    			if(theEventQueue != null)
    			{
    				theEventQueue.append(theEvt);
    			}
    		}
        }

        if(M11Debug.Invocations) M11Debug.exit(this);
    }
    
    
	// IIndependentPowerSource
    public void sendEvent(Event theEvt)
    {
        if(M11Debug.Invocations) M11Debug.enter(this);

        theLogger.debug(theComponentName + " IPS sending event " + theEvt);  
 
        // if we went to suspend state, do not send the event
        if((false == theSuspendFlag) && (null != theEvt) && (null != theEventBus))
        {
        	// The flag is cleared before waiting, so later events skip the wait even while this
        	// call is still polling.
        	if (theFirstEvent) {
        		// wait for the web server life cycle listener to start before publishing the first event
        		theFirstEvent = false;
        		IWebServerLifeCycleListener lifeCycleListener = DataModelRegistry.getDataModel(IWebServerLifeCycleListener.class);
        		try {
        			// Polls every 500 ms with no time limit, re-fetching the listener each time,
        			// so the calling thread blocks until the listener exists and reports started.
        			while (null==lifeCycleListener || !lifeCycleListener.isStarted()) {
        				theLogger.debug("About to sleep, waiting for jetty to start before sending first event, lifeCycleListener: "+lifeCycleListener);
        				Thread.sleep(500);
        				lifeCycleListener = DataModelRegistry.getDataModel(IWebServerLifeCycleListener.class);
        			}
        		} catch (InterruptedException e) {
        			// An interrupt ends the wait early and the event is still published.
        			theLogger.error("sleep interupted: " + e);
				}
        	}
        	theEventBus.update(theEvt);

            // Every event published on the bus is also handed to the analytics service.
            AnalyticsService.getInstance().sendM11Event(theEvt);
        	
        }
        
        if(M11Debug.Invocations) M11Debug.exit(this);
    }

	// IIndependentPowerSource
    public synchronized void dataChangeNotify(ObjectId theObjectId, Object theOValue)
    {
        if(M11Debug.Invocations) M11Debug.enter(this);

        Enumeration e = null;
        // After stopCommunicating the vector is null and the notification reaches no one.
        if(theStateDataObjects != null)
        {
            e = theStateDataObjects.elements();
        }
        
        while(e!=null && e.hasMoreElements())
        {
        	// process change value by data objects & add events
            this.addEvent(((IStateDataObject)e.nextElement()).dataChangeNotify(theObjectId, theOValue));
        }
        
        if(M11Debug.Invocations) M11Debug.exit(this);
    }

	// IPowerSourceDataSource
    public Enumeration<ObjectId> getSupportedOids()
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        
        // Advertises the power-source group and the environment group, not the individual ids held
        // in the map.
        Vector<ObjectId> objIds = new Vector<ObjectId>();
        objIds.addElement(Group.kOid);
		objIds.addElement(com.meldevo.m11.ds.environment.Group.kOid);
        
        if(M11Debug.Invocations) M11Debug.exit(this);
        
        return objIds.elements();
    }

	// IPowerSourceDataSource
    public GetResult get(ObjectId theObjectId, Object theOValue)
        throws com.meldevo.m11.arch.InvalidObjectIdException,
               com.meldevo.m11.arch.CommunicationException
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        
        GetResult gr = new GetResult();  
        // Throws InvalidObjectIdException when no data object is registered for the id.
        IDataObject dataObject = getSupportingObject(theObjectId);

        // Only objects that accept a parameter object qualify; a plain IReadableDataObject for the
        // same id is rejected here.
        if(dataObject instanceof IReadableDataObjectParam)
		{
        	try
        	{
				gr = ((IReadableDataObjectParam)dataObject).getData(theObjectId, theOValue);
        	}
    		catch(com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException nie)
    		{
    			if(M11Debug.Critical)
				{	 		    		        
					M11Debug.log("get(" + theObjectId.toString() + ")" + nie);
				}
    			// A not-yet-initialized object yields an error result instead of an exception.
    			gr.setError();
    		}
            
            if(M11Debug.Invocations) M11Debug.exit(this);
			return gr;
		}
		else
		{
            if(M11Debug.Development) M11Debug.log("Supporting object not readable data object");
			throw new InvalidObjectIdException();
		}
    }
    
	// IPowerSourceDataSource
    public GetResult get(ObjectId theObjectId) 
        throws com.meldevo.m11.arch.InvalidObjectIdException,
               com.meldevo.m11.arch.CommunicationException
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        if(M11Debug.Invocations) M11Debug.exit(this);
        // The int literal 0 matches get(ObjectId, int) exactly, so Java picks the index overload
        // rather than boxing it for the Object one.
        return this.get(theObjectId, 0);
    }

	// IPowerSourceDataSource
	public GetResult getNonCached(ObjectId theObjectId)
		throws com.meldevo.m11.arch.InvalidObjectIdException,
               com.meldevo.m11.arch.CommunicationException,
               com.meldevo.m11.arch.InvalidValueException
	{
        if(M11Debug.Invocations) M11Debug.enter(this);
	    GetResult theGetResult = new GetResult();
		
	    // Get the data object that supports the incoming object id from the map
	    IDataObject theDataObject = getSupportingObject(theObjectId);
	    // Unlike the other getters, no NotInitializedException is caught here, so whatever
	    // getNonCachedData throws reaches the caller.
	    if (theDataObject instanceof IReadableDataObject)
		{
			theGetResult = ((IReadableDataObject)theDataObject).getNonCachedData(theObjectId);
            if(M11Debug.Invocations) M11Debug.exit(this);
			return theGetResult;
		}
		else
		{
            if(M11Debug.Development) M11Debug.log("Supporting object not readable data object");
			throw new InvalidObjectIdException();
		}
	}    

	// IPowerSourceDataSource
    public GetResult get(ObjectId theObjectId, int theIndex)
        throws com.meldevo.m11.arch.InvalidObjectIdException,
               com.meldevo.m11.arch.CommunicationException
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        GetResult gr = new GetResult();
        
        IDataObject dataObject = getSupportingObject(theObjectId);
        // Reads the indexed value from a readable object; an uninitialized object again becomes an
        // error result.
        if (dataObject instanceof IReadableDataObject)
		{
        	try
            {
				gr = ((IReadableDataObject)dataObject).getData(theObjectId, theIndex);
            }
            catch(com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException nie)
            {	 		    		        
            	if(M11Debug.Critical)
                {	 		    		        
                    M11Debug.log(M11Debug.kSeverityCritical, "get(" + theObjectId.toString() + ")" + nie);
                }
            	gr.setError();
            }

            if(M11Debug.Invocations) M11Debug.exit(this);
			return gr;
		}
		else
		{
            if(M11Debug.Development) M11Debug.log("Supporting object not readable data object");
            throw new InvalidObjectIdException();
		}
    }

	// IPowerSourceDataSource
    public SetResult set(ObjectId theObjectId, Object theOValue)
        throws com.meldevo.m11.arch.InvalidValueException,
               com.meldevo.m11.arch.InvalidObjectIdException,
               com.meldevo.m11.arch.CommunicationException
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        
        SetResult sr = new SetResult();

        // check parameters
        if(null != theObjectId)
        {
            // special case for stop comm
            if(StopMonitoring.kOid.equals(theObjectId))
            {
                DoStop theStopThread = new DoStop(this, sr);
                Thread theThread = new Thread(theStopThread, this.getClass().toString());
                theThread.start();
            }
            else
            {
                // Every other id needs a non-null value.
                if(null == theOValue)
                {
                    if(M11Debug.Development) M11Debug.log("aValue parameter was null for oid: " + theObjectId);

                    throw new InvalidValueException();
                }
                else
                {
                    //create command object
                    SetCommand c = new SetCommand(theObjectId, theOValue, sr);
                    
                    // add to queue (starts the exec)
                    if(theSetRequestRunner != null)
                    {
	                    // The command runs later, so the returned result is filled in by
	                    // performSetCommand after set() has already returned.
	                    theSetRequestRunner.append(c);
                    }
                }
            }
        }
        else
        {
            if(M11Debug.Development) M11Debug.log("anObjectId parameter was null");
            
            throw new InvalidObjectIdException();
        }
        
        if(M11Debug.Invocations) M11Debug.exit(this);
        return sr;
    }

	// IPowerSourceDataSource
    public void addDataObjects(Vector theDataObjects)
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        if(M11Debug.Development)  M11Debug.log(theComponentName + " IPS adding DOs");
        Object theDataObject;
        
        // The vector must not be null, and every element must be an IDataObject or the cast below
        // throws ClassCastException.
        for(Enumeration e = theDataObjects.elements(); e.hasMoreElements();)
        {
            theDataObject = e.nextElement();
            
            // An object may be both a state and an updatable object; the two checks are
            // independent and both may apply.
            if(theDataObject instanceof IStateDataObject)
            {
	            if (theLogger.isDebugEnabled())
	            	theLogger.debug("MicroLinkPowerSource adding Istate DO[" + 
	            			theDataObject.getClass().getName() + "]");
                if(theStateDataObjects != null)
                {
	                theStateDataObjects.addElement(theDataObject);
                }
            }
            
            if(theDataObject instanceof IUpdatableDataObject)
            {
	            if (theLogger.isDebugEnabled())
	            	theLogger.debug("MicroLinkPowerSource adding IUpdate DO[" + 
	            			theDataObject.getClass().getName() + "]");            	
                if(theGetRequestRunner != null)
                {
                    theGetRequestRunner.append((IUpdatableDataObject)theDataObject);
                }
            }
            
            // Every object is mapped under each id it supports, whatever its other roles.
            addMapEntry((IDataObject)theDataObject);
        }
        
        if(M11Debug.Invocations) M11Debug.exit(this);
    }
    
    
	// ICommandExecutor
    public void executeCommand(ICommand c)
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        
        if(null != c)
        {
            // Only SetCommand is handled; any other command just gets its error result set.
            if(c instanceof SetCommand)
            {
                SetCommand sc = (SetCommand)c;
                performSetCommand(sc.getObjectId(), sc.getValue(), sc.getResult());
            }
            else
            {
                c.setErrorResult();                        
            }
        }
        
        if(M11Debug.Invocations) M11Debug.exit(this);
    }

	// IEventProducer
    public void registerEventConsumer(IEventConsumer aConsumer) 
        throws com.meldevo.m11.arch.RegistrationException
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        
        // The consumer is stored before the generator is registered, so it stays set even when
        // registration fails and the exception below is thrown.
        theEventBus = aConsumer;
        
        try
        {
            DataModelRegistry.addDataModel(IEventGenerator.class, new M11EventGenerator(aConsumer));
        }
        catch(DataModelException dme)
        {
            throw new RegistrationException(
                    "Error constructing M11EventGenerator caused the event consumer registration to fail");
        }
        
        if(M11Debug.Invocations) M11Debug.exit(this);
    }

	// IEventProducer
    public void unRegisterEventConsumer(IEventConsumer aConsumer)
        throws com.meldevo.m11.arch.RegistrationException
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        // The argument is not compared; whatever consumer is stored is cleared.
        theEventBus = null;
        if(M11Debug.Invocations) M11Debug.exit(this);
    }

    // helper to store M11 Oid as map key & DO refs as value
    private void addMapEntry(IDataObject theDataObject)
    {
        if(M11Debug.Invocations) M11Debug.enter(this);

        // A null enumeration leaves the object unmapped.
        Enumeration docIt = theDataObject.getSupportedOids();
        
        if(docIt != null)
        {        
            while(docIt.hasMoreElements())
            {
                ObjectId docOid = (ObjectId)docIt.nextElement();
                
                if(theDataObjectOidMap != null)
                {
                    // A later object supporting an id with the same string replaces the earlier
                    // mapping.
                    theDataObjectOidMap.put(docOid, theDataObject);
                }
            }
        }
        
        if(M11Debug.Invocations) M11Debug.exit(this);
    }
    
    private IDataObject getSupportingObject(ObjectId theObjectId)
    	throws InvalidObjectIdException
    {
    	IDataObject theSupportingObject = null;
    	
        if(M11Debug.Invocations) M11Debug.enter(this);
        // A null id, a null map or an id that is not present all end in the same exception below.
        if(null != theObjectId)
        {
            if(null != theDataObjectOidMap)
            {
       			theSupportingObject = theDataObjectOidMap.get(theObjectId);
            }
        }
        if (null == theSupportingObject)
        {
			// Reports size 0 when the map has been nulled by a stop.
			int iSize = (theDataObjectOidMap != null ? theDataObjectOidMap.size() : 0);
            theLogger.debug(String.format("getSupportingObject(%s) - DO not found, oid map size = %d", theObjectId, iSize));
        	throw new InvalidObjectIdException("Supporting DataObject was not found for: " + theObjectId);
        }
        
        return theSupportingObject;
    }

    private synchronized void performSetCommand(ObjectId theObjectId, Object theValue, SetResult r)
    {
        if(M11Debug.Invocations) M11Debug.enter(this);
        if (M11Debug.Development)
            M11Debug.log(theComponentName + " IPS performing set");
     
        // With no result object there is nowhere to report, so nothing is done at all.
        if(null != r)
        {
            if((null != theObjectId) && (null != theValue))
            {
            	try
            	{
            		IDataObject dataObject = getSupportingObject(theObjectId);

            		if(dataObject instanceof IWritableDataObject)
					{
                        // setData fills r; change listeners are notified only when a DataChange
                        // comes back and r reports success.
                        DataChange dataChange = ((IWritableDataObject)dataObject).setData(theObjectId, theValue, r);
                        
                        if((null != dataChange) && (r.wasSuccessful()))
                        {
                        	dataChangeNotify(dataChange.getObjectId(), dataChange.getValue());
                        }
					}
					else
					{
						theLogger.warn("bad set (" + theObjectId.toString() + ":" +
                                theValue.toString() + ")");
                        r.setSuccessful(false);
					}
 				}
				catch(Exception e)
				{
				    theLogger.warn("bad set (" + theObjectId.toString() + ":" +
                            theValue.toString() + ") " + e.toString());
					r.setSuccessful(false);
				}
            }
            else
            {
                // Builds the message by hand so that a null id or value prints as "null" instead
                // of throwing.
                String theWarningMessage = "bad set (";
                theWarningMessage += ((theObjectId == null) ? "null" : theObjectId.toString());
                theWarningMessage += ":";
                theWarningMessage += ((theValue == null) ? "null" : theValue.toString());
                theWarningMessage += ")";
                theLogger.warn(theWarningMessage);
                r.setSuccessful(false);
            }
        }

        if(M11Debug.Invocations) M11Debug.exit(this);
    }

    /**
     * Runs stopCommunicating off the caller's thread for a StopMonitoring set and then completes
     * that set's result.
     */
    private class DoStop implements Runnable
    {
        private IndependentPowerSource theIPS;
        private SetResult theResult;
        
        public DoStop(IndependentPowerSource anIPS, SetResult r)
        {
            theIPS = anIPS;
            theResult = r;
        }
        
        /**
         * Synchronized on this DoStop instance only; set() creates a new instance per stop, so two
         * stops are not serialized by this.
         */
        public synchronized void run()
        {
			theIPS.stopCommunicating();
            // Marked successful even when the stop was already done and stopCommunicating did
            // nothing.
            theResult.setSuccessful(true);
        }
    }
}
