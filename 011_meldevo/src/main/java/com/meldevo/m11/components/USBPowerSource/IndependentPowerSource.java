package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.USBPowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.ICommand;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IIndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStopped;
import com.meldevo.m11.ds.powersource.Group;
import com.meldevo.m11.ds.powersource.StopMonitoring;
import com.meldevo.m11.ds.powersource.device.DetectDevice;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The IndependentPowerSource abstracts the actual
 * communication with the connected device.
 *
 * This is where data objects and state data objects
 * are added and associated with Oids.
 */
public class IndependentPowerSource implements IEventProducer,
        IIndependentPowerSource, IPowerSourceDataSource {

    private static final String kClassName = "IndependentPowerSource";
    private IEventConsumer theEventBus;
    // The queue of events to be sent to the event bus.
    private EventQueue theEventQueue;
    // The queue of data objects to be contantly re-read
    private DataObjectQueue theDataObjectQueue;
    // The queue of pending commands
    private CommandQueue theCommandQueue;
    private IConfiguration theConfiguration;
    private IDeviceTranslator theDeviceTranslator;
    private IDataObjectCreator theDataObjectCreator;
    private IDeviceDetector theDeviceDetector;
    private String theComponentName;
    // The hash table of data objects keyed by their Oid's
    private Hashtable theDataObjectOidMap = new Hashtable();
    // The list of data objects that generate events when
    // their values change
    private Vector theStateDataObjects = new Vector();
    // flag indicating that the device we are talking to has been detected
    private boolean theIsCommunicatingFlag;
    // flag indicating this is the first event for the event bus
    private boolean theFirstEvent = true;
    private boolean theStoppedFlag;
    private boolean theSuspendFlag;

    /**
     * Constructor
     * @param aConfiguration
     */
    public IndependentPowerSource(IConfiguration aConfiguration, IDeviceTranslator aDeviceTranslator,
            IDataObjectCreator aDataObjectCreator, IDeviceDetector aDeviceDetector) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        theConfiguration = aConfiguration;
        theComponentName = theConfiguration.getComponentId().getID();
        theDeviceTranslator = aDeviceTranslator;
        theDataObjectCreator = aDataObjectCreator;
        theDeviceDetector = aDeviceDetector;
        // Builds a data object queue before init() runs so that addDataObjects and the suspend,
        // resume and detection paths have a queue to use; init() replaces it with a fresh one.
        theDataObjectQueue = new DataObjectQueue(this, theDeviceTranslator);
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Reset
     * @param aDeviceTranslator
     * @param aDataObjectCreator
     */
    public void reset(IDeviceTranslator aDeviceTranslator, IDataObjectCreator aDataObjectCreator,
            IDeviceDetector aDeviceDetector) throws IOException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // Stopping first closes the old translator and detector before the new ones are installed.
        // stopCommunicating sets theStoppedFlag; it is cleared here, and the state object list and
        // oid map are rebuilt, so later stops tear down the new detector, queues and translator.
        stopCommunicating();
        theStoppedFlag = false;
        theStateDataObjects = new Vector();
        theDataObjectOidMap = new Hashtable();
        theDeviceTranslator = aDeviceTranslator;
        theDataObjectCreator = aDataObjectCreator;
        theDeviceDetector = aDeviceDetector;
        // init() builds new queues and persistent data objects from the new creator before
        // detection starts, so deviceDetected finds a queue to start.
        init();
        startCommunicating();
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Initialize this object.
     */
    public void init() throws java.io.IOException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // The data object queue is recreated here but not started; deviceDetected starts it once
        // the device answers.
        theDataObjectQueue = new DataObjectQueue(this, theDeviceTranslator);
        theEventQueue = new EventQueue(this);
        theCommandQueue = new CommandQueue(this);
        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS creating persistent DOs");
        }
        // Persistent data objects must be added after the queues exist, since addDataObjects
        // appends updatable objects to theDataObjectQueue.
        this.addDataObjects(theDataObjectCreator.createPersistentDataObjects(this));
        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS starting event q");
        }
        if (theEventQueue != null) {
            theEventQueue.start();
        }
        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS starting command q");
        }
        if (theCommandQueue != null) {
            theCommandQueue.start();
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * StartCommunicating
     */
    public void startCommunicating() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS startcomm called, starting dev detect");
        }
        if (theDeviceDetector != null) {
            // This object is passed twice and serves as both arguments to the detector; the
            // detector is expected to call back deviceDetected or deviceNotResponding.
            theDeviceDetector.start(this, this);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * StopCommunicating
     */
    public void stopCommunicating() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);	
        }

        // Runs the teardown only once per reset. A second call, including one from DoStop after an
        // earlier stop, does nothing until reset clears the flag.
        if (!theStoppedFlag) {
            theStoppedFlag = true;
            // send out an event to post all events in event queue
            this.sendEvent(new Event(MonitoringStopped.kOid, EventFormatter.getEventFormatter()));
            if (OEMDebug.OEM) {
                OEMDebug.log("Monitoring stop");
            }
            if (M11Debug.Development) {
                M11Debug.log(theComponentName + " IPS stop comm called, stopping dev detect");
            }
            // Detector and queues are stopped and then nulled, so later calls reach the null
            // checks throughout the class and do nothing instead of touching stopped threads.
            if (theDeviceDetector != null) {
                theDeviceDetector.stop();
                theDeviceDetector = null;
            }
            if (M11Debug.Development) {
                M11Debug.log(theComponentName + " IPS stopping DO q");
            }
            if (theDataObjectQueue != null) {
                theDataObjectQueue.stop();
                theDataObjectQueue = null;
            }
            if (M11Debug.Development) {
                M11Debug.log(theComponentName + " IPS stopping event q");
            }
            if (theEventQueue != null) {
                theEventQueue.stop();
                theEventQueue = null;
            }
            if (M11Debug.Development) {
                M11Debug.log(theComponentName + " IPS stopping command q");
            }
            if (theCommandQueue != null) {
                theCommandQueue.stop();
                theCommandQueue = null;
            }
            // After this, theStateDataObjects and theDataObjectOidMap stay null. get() then throws
            // InvalidObjectIdException and dataChangeNotify does nothing until a reset recreates
            // them.
            if (theStateDataObjects != null) {
                theStateDataObjects.clear();
                theStateDataObjects = null;
            }
            if (theDataObjectOidMap != null) {
                theDataObjectOidMap.clear();
                theDataObjectOidMap = null;
            }
            if (M11Debug.Development) {
                M11Debug.log(theComponentName + " IPS closing device");
            }
            // The translator is closed last, after every queue that might read through it has been
            // stopped.
            if (theDeviceTranslator != null) {
                theDeviceTranslator.forceDeviceClosed();
                theDeviceTranslator = null;
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);	
        }	
    }

    /**
     * SuspendCommunicating
     */
    public void suspendCommunicating() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS suspend called");
        }

        // Repeated suspends are ignored until a resume clears the flag. What gets paused depends
        // on the phase: polling once a device is detected, otherwise detection itself.
        if (!theSuspendFlag) {
            theSuspendFlag = true;
            if (theIsCommunicatingFlag) {
                if (theDataObjectQueue != null) {
                    theDataObjectQueue.suspend();
                }
            } else {
                if (theDeviceDetector != null) {
                    theDeviceDetector.stop();
                }
            }
            // While suspended, sendEvent also drops every event, because it checks theSuspendFlag.
            if (theEventQueue != null) {
                theEventQueue.suspend();
            }
            if (theCommandQueue != null) {
                theCommandQueue.suspend();
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * ResumeCommunicating
     */
    public void resumeCommunicating() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS resume called");
        }
        if (theSuspendFlag) {
            theSuspendFlag = false;
            // Event and command queues resume before polling or detection restarts, so events
            // produced straight away have a running queue.
            if (theEventQueue != null) {
                theEventQueue.resume();
            }
            if (theCommandQueue != null) {
                theCommandQueue.resume();
            }
            if (theIsCommunicatingFlag) {
                if (theDataObjectQueue != null) {
                    theDataObjectQueue.resume();
                }
            } else {
                if (theDeviceDetector != null) {
                    theDeviceDetector.start(this, this);
                }
            }
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * device detected
     */
    public void deviceDetected() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS device detected");
        }
        // The flag must be set before the DetectDevice notification and before the queue starts,
        // so that suspend and resume choose polling over detection from here on.
        theIsCommunicatingFlag = true;

        // create a detect device event here
        dataChangeNotify(DetectDevice.kOid, new Integer(1));

        if (theDataObjectQueue != null) {
            theDataObjectQueue.start();
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * device not responding
     */
    public void deviceNotResponding() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS device not responding");
        }
		if (OEMDebug.OEM) {OEMDebug.log("device not responding");}

        // create a disconnect event here. Clear lists and re-populate them
        if (theIsCommunicatingFlag) {
            theIsCommunicatingFlag = false;
            if (theStateDataObjects != null) {
                theStateDataObjects.clear();
            }
            if (theDataObjectOidMap != null) {
                theDataObjectOidMap.clear();
            }
            // Only persistent data objects are restored, so any objects added after detection are
            // dropped until the device is detected again.
            this.addDataObjects(theDataObjectCreator.createPersistentDataObjects(this));
        }
        dataChangeNotify(DetectDevice.kOid, new Integer(2));

        if (theDeviceDetector != null) {
            theDeviceDetector.start(this, this);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Append the given event to the current event queue
     * It will be send to the consumer in the order it was received.
     * @param aVector
     */
    public void addEvent(Vector aVector) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (null != aVector) {
            Enumeration enumo = aVector.elements();
            while (enumo.hasMoreElements()) {
                if (M11Debug.Development) {
                    M11Debug.log(theComponentName + " IPS adding event");
                }   
                Event anEvent = (Event) enumo.nextElement();
                if (theEventQueue != null) {
                    // Events are silently dropped when the event queue is null, that is, before
                    // init() or after a stop.
                    theEventQueue.append(anEvent);
                }
            }
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Send the given event to the event bus.
     * @param anEvent
     */
    public void sendEvent(Event anEvent) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Development) {
        	M11Debug.log(theComponentName + " IPS sending event " + anEvent.toString());
        }
        // Events are dropped while suspended or when no bus is registered. theFirstEvent is only
        // cleared once a delivery actually happens.
        if (!theSuspendFlag && null != anEvent && null != theEventBus) {
            // MonitoringStarted always goes ahead of the first event delivered, and it is sent
            // only once for the life of this object, even across a reset.
            if (theFirstEvent) {
                theFirstEvent = false;
                Event amonitoringStartedEvent = new Event(MonitoringStarted.kOid, EventFormatter.getEventFormatter());
                theEventBus.update(amonitoringStartedEvent);
            }
            theEventBus.update(anEvent);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Find all state data objects and have them
     * generate events if the data has changed.
     * @param anObjectId
     * @param aValue
     */
    public synchronized void dataChangeNotify(ObjectId anObjectId, Object aValue) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        Enumeration aStateObjectEnum = null;
        if (theStateDataObjects != null) {
            aStateObjectEnum = theStateDataObjects.elements();
        }
        // Each state data object may return a Vector of events, which may be null since addEvent
        // accepts null, and these are queued in the order of theStateDataObjects.
        while (aStateObjectEnum != null && aStateObjectEnum.hasMoreElements()) {
            IStateDataObject curStateObject = (IStateDataObject) aStateObjectEnum.nextElement();
            Vector events = curStateObject.dataChangeNotify(anObjectId, aValue);
            this.addEvent(events);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * getSupportedOids
     * Return an enumeration of Oid's supported
     * by the updatable data objects.
     *
     * @return Enumeration - A list of ObjectIds
     */
    public Enumeration getSupportedOids() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        Vector oidList = new Vector();
        // Reports the two group oids, not the individual oids held in theDataObjectOidMap.
        oidList.addElement(Group.kOid);
        oidList.addElement(com.meldevo.m11.ds.environment.Group.kOid);
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return oidList.elements();
    }

    /**
     * Get
     * Not supported; always throws InvalidObjectIdException.
     *
     * @param anOid
     * @param aValue
     */
    public GetResult get(ObjectId anOid, Object aValue) throws InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        // This overload ignores its arguments. get(ObjectId) calls get(anOid, 0), and because 0 is
        // an int literal it resolves to the int overload, not this one.
        throw new InvalidObjectIdException();
    }

    /**
     * Get
     * Look up the object id in the hash table and get the
     * value from the data object it is associated with
     *
     *
     * @param anOid
     */
    public GetResult get(ObjectId anOid) throws InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return get(anOid, 0);
    }

    /**
     * getNonCached
     * Look up the object id in the hash table and get the
     * non-cached (latest) value from the data object it is associated with
     */
    public GetResult getNonCached(ObjectId anOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        IReadableDataObject supportingObject;
        GetResult result = new GetResult();
        // Throws InvalidObjectIdException when the oid is null or unmapped, and also after
        // stopCommunicating has nulled the map.
        IDataObject blah = getSupportingObject(anOid);

		if (blah instanceof IReadableDataObject) {
			supportingObject = (IReadableDataObject) blah;
			// Unlike get(), a NotInitializedException is not caught here, so getNonCachedData
			// failures propagate to the caller.
			result = supportingObject.getNonCachedData(anOid);
		} else {
			if (M11Debug.Development) {
				M11Debug.log("Supporting object not readable data object");
			}
			throw new InvalidObjectIdException();
		}
		
		if (M11Debug.Invocations) {
			M11Debug.exit(this);
		}
		return result;
     }

    /**
     * Get
     * Look up the object id in the hash table and get the
     * value from the data object it is associated with
     *
     *
     * @param anOid
     * @param anIndex
     */
    public GetResult get(ObjectId anOid, int anIndex) throws InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        IReadableDataObject supportingObject;
        GetResult result = new GetResult();
        IDataObject blah = getSupportingObject(anOid);
        if (blah instanceof IReadableDataObject) {
            supportingObject = (IReadableDataObject) blah;
            try {
                result = supportingObject.getData(anOid, anIndex);
            } catch (NotInitializedException exception) {
                if (M11Debug.Critical) {
                    M11Debug.log(exception);
                }
                // Set the result to 'result set
                // from error packet'
                result.setError();
            }
        } else {
            if (M11Debug.Development) {
                M11Debug.log("Supporting object not readable data object");
            }
            throw new InvalidObjectIdException();
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return result;
    }

    /**
     * SetCommand
     * Create a command and have it executed asynchronusly.
     *
     * @param anObjectId
     * @param aValue
     */
    public SetResult set(ObjectId anObjectId, Object aValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        SetResult aResult = new SetResult();

        if (null != anObjectId) {

            // A stopMonitoring command is going to block for a while because we stop the thread.
            // So do it asynch so other pccs can execute.
            if (StopMonitoring.kOid.equals(anObjectId)) {
                // StopMonitoring skips the null value check. aResult is returned before the stop
                // finishes, and DoStop marks it successful later on its own thread.
                DoStop doStop = new DoStop(this, aResult);
                Thread t = new Thread(doStop,this.getClass().toString());
                t.start();
            }
            else {
                // Null values are rejected here because SetCommand's constructor would otherwise
                // throw NullPointerException.
                if (null == aValue) {
                    if (M11Debug.Development) {
                        M11Debug.log("aValue parameter was null for oid: " + anObjectId);
                    }
                    throw new InvalidValueException();
                }

                SetCommand aCommand = new SetCommand(anObjectId, aValue, aResult);
                // With no command queue (before init or after a stop) the command is dropped and
                // aResult is returned with nothing ever run against it.
                if (theCommandQueue != null) {
                    theCommandQueue.append(aCommand);
                }
            }
            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }
            return aResult;
        } else {
            if (M11Debug.Development) {
                M11Debug.log("anObjectId parameter was null");
            }
            throw new InvalidObjectIdException();
        }
    }

    /**
     * Add the new data objects to the appropriate queue.
     * Regular data objects go to the queue to be read over
     * and over again, state data objects are stored in
     * a vector. And add all data objects to the hash
     * table keyed by their Oid's
     *
     * @param aList
     */
    public void addDataObjects(Vector aList) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS adding DOs");
        }
        Enumeration aNewDataObjectEnum = aList.elements();
        while (aNewDataObjectEnum.hasMoreElements()) {
            Object newDataObject = aNewDataObjectEnum.nextElement();
            // State data objects take priority. An object that is both state and updatable is
            // never polled, but every object is still mapped by oid.
            if (newDataObject instanceof IStateDataObject) {
                if (M11Debug.Development) {
                    M11Debug.log("USBPowerSource adding Istate DO");
                }
                if (theStateDataObjects != null) {
                    theStateDataObjects.addElement(newDataObject);
                }
            } else if (newDataObject instanceof IUpdatableDataObject) {
                if (M11Debug.Development) {
                    M11Debug.log("USBPowerSource adding IUpdate DO");
                }
                if (theDataObjectQueue != null) {
                    theDataObjectQueue.append((IUpdatableDataObject) newDataObject);
                }
            }
            // Add all objects to the hashtable
            this.addMapEntry((IDataObject) newDataObject);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Add the data object to the Hashtable
     * associating it with each Oid it supports.
     *
     * @param aDataObject
     */
    private void addMapEntry(IDataObject aDataObject) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        Enumeration aDataObjectOidEnum = aDataObject.getSupportedOids();
        if (aDataObjectOidEnum != null) {
            while (aDataObjectOidEnum.hasMoreElements()) {
                ObjectId anObjectId = (ObjectId) aDataObjectOidEnum.nextElement();
                if (theDataObjectOidMap != null) {
                    // Keys are the oid strings, so lookups must also use toString(). A later
                    // object that supports the same oid replaces the earlier mapping.
                    theDataObjectOidMap.put(anObjectId.toString(), aDataObject);
                }
            }
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Locate the data object associated with the
     * given Oid.
     * @param anOid
     */
    private IDataObject getSupportingObject(ObjectId anOid) throws InvalidObjectIdException {
        IDataObject supportingObject = null;
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (null != anOid) {
            if (null != theDataObjectOidMap) {
                supportingObject = (IDataObject)theDataObjectOidMap.get(anOid.toString());
            }
        }
        if (null == supportingObject) {
            throw new InvalidObjectIdException();
        }

        return supportingObject;
    }

    /**
     * executeCommand
     * Have the passed command executed as appropriate.
     * @param aCommand
     */
    public void executeCommand(ICommand aCommand) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (null != aCommand) {
            // Only SetCommand is carried out; any other command type just has its result marked as
            // failed.
            if (aCommand instanceof SetCommand) {
                SetCommand setCommand = (SetCommand) aCommand;
                performSetCommand(setCommand.getObjectId(), setCommand.getValue(), setCommand.getResult());
            } else {
                aCommand.setErrorResult();
            }
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * perform_set_command
     * This method is called to actually process the Set
     * requests. It is synchronized so that Set commands
     * from different threads don't step on eachother.
     *
     * @param anObjectId
     * @param aValue
     * @param aResult
     */
    synchronized private void performSetCommand(ObjectId anObjectId, Object aValue, SetResult aResult) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Development) {
            M11Debug.log(theComponentName + " IPS performing set");
        }
        IDataObject curDataObject;
        if (null != aResult) {

            // Commands built by SetCommand can never have a null oid or value; this guard covers
            // direct callers.
            if ((null != anObjectId) && (null != aValue)) {

                try {
                    // Get the data object that supports it.
                    curDataObject = getSupportingObject(anObjectId);
                    if (curDataObject instanceof IWritableDataObject) {
                        // Tell the data object responsible for this Oid to
                        // set the value of this Oid.
                        DataChange changedObjectID = ((IWritableDataObject) curDataObject).setData(anObjectId, aValue, aResult);

                        // A null DataChange means no state notification. When there is one, state
                        // objects are told only after a successful set, so failed writes produce
                        // no events.
                        if (changedObjectID != null) {
                            // send out a state data object update only if the command was successful
                            if (aResult.wasSuccessful()) {
                                this.dataChangeNotify(changedObjectID.getObjectId(), changedObjectID.getValue());
                            }
                        }
                    }
                    // supporting object was not writable data object
                    else {
                        // break the deadlock and return without a valid value
			if (OEMDebug.OEM) {OEMDebug.log("bad set (" + anObjectId.toString() + ":" + aValue.toString() + ")");}			
                        DEBUG.Log(kClassName, "perform_set_command0: "
								+ " bad set (ObjectId:"
								+ anObjectId.toString() + ",aValue:"
								+ aValue.toString() + ")");
                        // A result is always marked here so that a caller waiting on it is
                        // released.
                        aResult.setSuccessful(false);
                    }

                } catch (Exception anException) {
			if (OEMDebug.OEM) {OEMDebug.log("bad set (" + anObjectId.toString() + ":" + aValue.toString() + ") " + anException.toString());}
                    if (M11Debug.Critical) {
                        M11Debug.log("bad set (ObjectId:" + anObjectId.toString()
                                + ",aValue:" + aValue.toString() + ")");
                    }
                    if (M11Debug.Critical) {
                        M11Debug.log(anException);
                    }
                    aResult.setSuccessful(false);
                }
            }
            // null oid or value passed to performSetCommand
            else {
                // break the deadlock and return without a valid value
		if (OEMDebug.OEM) {OEMDebug.log("bad set (" + anObjectId.toString() + ":" + aValue.toString() + ")");}
                DEBUG.Log(kClassName, "perform_set_command:  "
						+ "bad set (ObjectId:" + anObjectId.toString()
						+ ",aValue:" + aValue.toString() + ")");
                aResult.setSuccessful(false);
            }
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * registerEventConsumer
     *
     * Sets the event bus. Only one event bus is
     * allowed to be registered at any one time.
     * @param anEventConsumer
     */
    public void registerEventConsumer(IEventConsumer anEventConsumer) throws RegistrationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // Replaces any earlier consumer without a check, so only the last one registered gets
        // events.
        theEventBus = anEventConsumer;
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * unRegisterEventConsumer
     *
     * Clears the event bus just in case something happens to
     * it or a new one gets regestered prematurily.
     *
     */
    public void unRegisterEventConsumer(IEventConsumer anEventConsumer) throws RegistrationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // Clears the bus whatever consumer is passed in.
        theEventBus = null;
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Used to do a stop asynchronously of the calling thread so 
     * other pccs can work.
     *
     *
     */
    private class DoStop implements Runnable {

        private SetResult theResult;
        private IndependentPowerSource theIPS;

        public DoStop(IndependentPowerSource ips, SetResult resultIn) {
            theIPS = ips;
            theResult = resultIn;
        }

        public synchronized void run() {
            // Runs on its own thread so the caller of set() is not blocked while the queue threads
            // stop.
            theIPS.stopCommunicating();
            theResult.setSuccessful(true);
        }
    }


}
