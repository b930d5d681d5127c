package com.meldevo.m11.components.PowerSource;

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
import com.meldevo.m11.components.PowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectManager;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectRunner;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IEepromSelectDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.ISetRequestRunner;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerResume;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;
import com.meldevo.m11.ds.events.internalEvents.powerSource.ComPortChanged;
import com.meldevo.m11.ds.events.internalEvents.powerSource.ResetEepromSettings;
import com.meldevo.m11.ds.events.internalEvents.powerSource.SignalTypeChanged;
import com.meldevo.m11.ds.events.internalEvents.shutdown.OSShutdownStarted;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownInProgress;
import com.meldevo.m11.ds.powersource.Group;
import com.meldevo.m11.ds.powersource.StopMonitoring;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.device.DetectDevice;
import com.meldevo.m11.ds.powersource.device.SimpleMode;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Routes power-source events, gets and sets to the data objects it tracks, and starts or stops the
 * detector, runners and state monitor as communication comes and goes.
 */
public class DataObjectManager implements IDataObjectManager, IEventConsumer, IPowerSourceDataSource {
    private IConfiguration theConfiguration; // Configuration data for Processes
    private IStateMonitor theStateMonitor;
    private IDeviceTranslator theDeviceTranslator;
    private Vector theSupportedOids = new Vector();    // List of supported OIDs
    private IEventProducer theEventProducer;
    /**
     * Holds one OidDataObjectMap entry per supported OID of each added data object; lookups scan
     * it in order and take the first match.
     */
    private Vector theDataObjectOidMap = new Vector();    // IDataObject to OID mapper
    private IDataObjectRunner theDataObjectRunner;
    private IDeviceDetector theDeviceDetector;
    private IDataObjectCreator theDataObjectCreator;
    private ISetRequestRunner theSetRequestRunner;
    // communication established flag
    private boolean haveComm = false;

    // simple mode already set flag
    private boolean theSetSimpleFlag;
    // communication suspended by OS power suspend
    private boolean theSuspendedFlag;


    public DataObjectManager(IStateMonitor theStateMonitor,
        IDeviceTranslator theTranslator,
        IConfiguration theConfiguration) {

        if (M11Debug.Invocations)
            M11Debug.enter(this);

        this.theStateMonitor = theStateMonitor;
        this.theDeviceTranslator = theTranslator;
        this.theConfiguration = theConfiguration;

        // The runner, creator, detector and set-request runner all share this manager's state
        // monitor, translator and configuration.
        theDataObjectRunner    = new DataObjectRunner(this.theConfiguration, this.theStateMonitor);
        theDataObjectCreator   = new DataObjectCreator(this.theStateMonitor, this,
             this.theDeviceTranslator, this.theConfiguration);
        theDeviceDetector = new DeviceDetector(theDataObjectCreator,
                                                 this.theDeviceTranslator, this.theStateMonitor,
                                                 this.theConfiguration);
        theSetRequestRunner = new SetRequestRunner(this.theConfiguration);

        // Add supported OIDs here!
        theSupportedOids.addElement(Group.kOid); //  Group
        // Only these two group OIDs are advertised through getSupportedOids, whatever data objects
        // are later added to the map.
        theSupportedOids.addElement(com.meldevo.m11.ds.environment.Group.kOid); //  environment Group

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }


    // -------------------------------------------------------------------------
    // IEventConsumer interface
    // -------------------------------------------------------------------------

    /**
     * The <code>update</code> function lets the IEventConsumer update its data
     * information when an event subscribed for is thrown.
     *
     * @param theEvent The contents of the event that is thrown
     * @see IEventConsumer
     */

    public void update(Event theEvent) {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        // Null or inactive events are ignored, and unlisted event ids fall through with no effect.
        if(theEvent != null && theEvent.isActive()) {
            ObjectId theOid = theEvent.getObjectId();

            if(theOid.equals(AllComponentsStarted.kOid)) {
                theStateMonitor.dataChangeNotify(AllComponentsStarted.kOid, null);
            }
            else if ((theOid.equals(CommunicationLost.kOid)) ||
                 (theOid.equals(CommunicationLostWhileOnBattery.kOid))) {
                if (OEMDebug.OEM) OEMDebug.log("CommLost resetDataObject, DD start");
                // Clearing haveComm first makes later ComPortChanged and suspend handling treat
                // the detector as running.
                haveComm = false;
                resetDataObjectLists();
                theDeviceDetector.start();
                // Cleared so the next stop will send the simple-mode set again.
                theSetSimpleFlag = false;
            }
            else if(theOid.equals(CommunicationEstablished.kOid)) {
                if (OEMDebug.OEM) OEMDebug.log("CommEstablished runner start");
                haveComm = true;
                // Polling of updatable objects begins only once communication is established; the
                // set-request runner is started again as well.
                theDataObjectRunner.start();
                theSetRequestRunner.start();
            }
            else if ( theOid.equals(OSPowerSuspend.kOid) ){
                if (OEMDebug.OEM) OEMDebug.log("OSPowerSuspend");
                suspendCommunicating();
            }
            else if ( theOid.equals(OSPowerResume.kOid) ){
                if (OEMDebug.OEM) OEMDebug.log("OSPowerResume");
                resumeCommunicating();
            }
            else if(theOid.equals(SignalTypeChanged.kOid)) {
                if (OEMDebug.OEM) OEMDebug.log("SignalTypeChanged.");
                changeSignalingType();
            }
            else if(theOid.equals(ComPortChanged.kOid)) {

                if (OEMDebug.OEM) OEMDebug.log("CommPortChanged");

                // With comm the detector has already finished, so only the data objects are reset;
                // without it the running detection is stopped instead.
                theStateMonitor.setCommEstablishedState(false);
                if (!haveComm)
                    theDeviceDetector.stop();
                else {
                    resetDataObjectLists();
                }
                try {
                    theDeviceTranslator.closeDevice();
                    // A failed reopen is only logged, and the code below still runs against the
                    // translator.
                    theDeviceTranslator.openDevice();
                } catch (DeviceOpenException e) {
                    if (OEMDebug.OEM) OEMDebug.log(e);
                if (M11Debug.Development)
                        M11Debug.log("Error re-opening new com port");
                }

                if (haveComm)
                    theStateMonitor.dataChangeNotify(DetectDevice.kOid, new Integer(3));
                else {
                    theDeviceDetector.start();
                    theSetSimpleFlag = false;
                }

            }
            else if(theOid.equals(ResetEepromSettings.kOid)) {

                String avastr =  theDataObjectCreator.queryAvailableString();
                String revStr = null;
                try {
                    String firmwareStr = (String) get(FirmwareRevision.kOid).getValue();
                    if(firmwareStr != null) {
                        // The character after the last dot is taken, or the third character when
                        // there is no dot; with "12.4" end becomes 3 and revStr is "4". A short
                        // string throws and revStr ends up null.
                        int end = firmwareStr.lastIndexOf(".");
                        if(end < 0)
                            end = 2;
                        else
                            end++;
                        revStr = (firmwareStr.substring(end, end+1));
                    }
                } catch (Exception e) {
                    revStr = null;
                }
                // Allowed values are reset only when both the available string and the revision
                // character are known.
                if(avastr != null && revStr != null) {
                    Iterator iter = theDataObjectOidMap.iterator();
                    while(iter != null && iter.hasNext()) {
                        IDataObject obj = ((OidDataObjectMap)iter.next()).getDataObject();
                        if(obj != null && obj instanceof IEepromSelectDataObject)
                            ((IEepromSelectDataObject)obj).resetAllowedValues(avastr, revStr.charAt(0));
                    }
                }
            }
      else if ( theOid.equals(ShutdownInProgress.kOid) ) {
        theStateMonitor.setShutdownInProgressState(true);
      }
      else if ( theOid.equals(OSShutdownStarted.kOid) ) {
        theStateMonitor.setOsShutdownStartedState(true);
      }
        }
    if (M11Debug.Invocations)
        M11Debug.exit(this);

    }

    /**
     * Stops both runners before the map is emptied, then restores the persistent objects; only the
     * set-request runner is restarted, and the data-object runner waits for
     * CommunicationEstablished.
     */
    private void resetDataObjectLists() {
    if (M11Debug.Invocations)
        M11Debug.enter(this);

        theSetRequestRunner.stop();
        theDataObjectRunner.stop();
        theDataObjectOidMap.removeAllElements();

        theStateMonitor.reset();
        theDataObjectCreator.installPersistentDataObjects();

        theSetRequestRunner.start();
    if (M11Debug.Invocations)
        M11Debug.exit(this);

    }

    /**
     * The <code>getConsumedEvents</code> function is called by the
     * EventDispatcher to determine which events to subscribe to. The
     * IEventConsumer must produce an Enumeration of type ObjectId
     * that contains the event ObjectId's for each event it wants
     * to catch.
     *
     * @return A Enumeration of ObjectId's to subscribe to.
     * @see IEventConsumer
     * @see Enumeration
     * @see ObjectId
     */
    public Enumeration getConsumedEvents() {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        // A fresh Vector each call, so callers cannot change the subscription list kept here.
        Vector consumedEvents = new Vector();

        consumedEvents.addElement(AllComponentsStarted.kOid);
        consumedEvents.addElement(CommunicationLost.kOid);
        consumedEvents.addElement(CommunicationLostWhileOnBattery.kOid);
    consumedEvents.addElement(CommunicationEstablished.kOid);
        consumedEvents.addElement(ComPortChanged.kOid);
        consumedEvents.addElement(ResetEepromSettings.kOid);
        consumedEvents.addElement(SignalTypeChanged.kOid);
        consumedEvents.addElement(OSPowerSuspend.kOid);
        consumedEvents.addElement(OSPowerResume.kOid);
    consumedEvents.addElement(ShutdownInProgress.kOid);
    consumedEvents.addElement(OSShutdownStarted.kOid);

    if (M11Debug.Invocations)
        M11Debug.exit(this);

        return consumedEvents.elements();
    }
    // -------------------------------------------------------------------------
    // end of IEventConsumer interface
    // -------------------------------------------------------------------------

    /**
     * The<code>registerEventProducer</code> method allows components
     * to register themselves with the IEventDispatcher in order to
     * communicate events between components.
     *
     * @param theEventProducer The IEventProducer which handles
     * updating the component with events of interest.
     * @see IEventProducer
     */
    public void registerEventProducer(IEventProducer theEventProducer)
    throws RegistrationException {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

    this.theEventProducer = theEventProducer;

    if (M11Debug.Invocations)
        M11Debug.exit(this);

    }

    /**
     * The<code>unRegisterEventProducer</code> method allows a IEventConsumer
     * to unsubscribe themselves from the event dispatcher.
     */
    public void unRegisterEventProducer(IEventProducer eventProducer)
    throws RegistrationException {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        // Unregisters from the stored producer, not from the argument passed in.
        if(theEventProducer != null) {
            theEventProducer.unRegisterEventConsumer(this);
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }


    // -------------------------------------------------------------------------
    // IDataSource interface
    // -------------------------------------------------------------------------
    /**
     * The <code>getSupportedOids</code> function is called by the
     * Data Dispatcher to determine which Oids this DataSource,
     * or this specific IDataSource can handle.
     *
     * @return An enumeration of ObjectId's that this
     *          IDataSource implements.
     * @see IDataSource
     * @see Enumeration
     * @see ObjectId
     */
    public Enumeration getSupportedOids() {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        Enumeration theOids = null;

        // Returns the shared list's enumeration; changes to theSupportedOids while it is
        // enumerated are not isolated.
        if(theSupportedOids != null)
            theOids = theSupportedOids.elements();

    if (M11Debug.Invocations)
        M11Debug.exit(this);

        return theOids;
    }

    /**
     * Throws InvalidObjectIdException for a null OID or when no mapped data object handles it, so
     * callers never get null back.
     */
    private IDataObject getSupportingObject(ObjectId theOid)
    throws InvalidObjectIdException {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        IDataObject supportingObj = null;
        OidDataObjectMap oidDataObjectMap;

        if(theOid != null) {

            // Get the DataOID's and cycle through til' we find the one
            // that matches our request!

            for (Enumeration iter=theDataObjectOidMap.elements(); iter.hasMoreElements();) {

                oidDataObjectMap = (OidDataObjectMap)iter.nextElement();

                if(theOid.equals(oidDataObjectMap.getOid())) {
                    supportingObj = oidDataObjectMap.getDataObject();
                    // Break out if found!
                    break;
                }
            }
        }

        if(supportingObj == null)
            throw new InvalidObjectIdException();

    if (M11Debug.Invocations)
        M11Debug.exit(this);

        return supportingObj;
    }

    /**
     * The <code>get</code> function is called by the Data Dispatcher
     * to access data about an ObjectId.
     *
     * @param theOid The ObjectId in question.
     * @return The data packaged as one of the subclasses of
     *         GetResult;
     * @see IDataSource
     */
    public GetResult get(ObjectId theOid)
    throws InvalidObjectIdException, CommunicationException {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

    if (M11Debug.Invocations)
        M11Debug.exit(this);

        // The plain get is the indexed get with index 0.
        return get(theOid, 0);

    }

    /**
     * The <code>get</code> function is called by the Data Dispatcher
     to access data about a multiple ObjectId.
     *
     * @param theOid The ObjectId in question.
     * @return The data packaged as one of the subclasses of
     *         GetResult;
     * @see IDataSource
     */
    public GetResult get(ObjectId theOid, int index)
    throws InvalidObjectIdException, CommunicationException {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

    GetResult retVal = null;
    // An unknown OID throws here before any data access.
    IDataObject theDataObject = getSupportingObject(theOid);

        try {
            retVal = theDataObject.getData(theOid, index);
        } catch (NotInitializedException e) {
            // A data object that is not yet initialised gives an error result rather than an
            // exception.
            retVal = new GetResult();
            retVal.setError(); // Data is not ready, return an error
        }

    if (M11Debug.Invocations)
        M11Debug.exit(this);

    return retVal;
    }

    public GetResult getNonCached(ObjectId theOid)
    throws InvalidObjectIdException, CommunicationException {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

    IDataObject theDataObject = getSupportingObject(theOid);

    if (M11Debug.Invocations)
        M11Debug.exit(this);

        // Skips any cached value and asks the data object directly.
        return theDataObject.getNonCachedData(theOid);

    }

    /**
     * The <code>get</code> function is called by the Data Dispatcher
     * This should never be called for the PowerSource,
     * returns an error result
     */
    public GetResult get(ObjectId theOid, Object options)
    throws
      InvalidObjectIdException, CommunicationException {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        // Options-based gets are not supported and always give an error result.
        GetResult theResults = new GetResult();
        theResults.setError();

    if (M11Debug.Invocations)
        M11Debug.exit(this);

        return theResults;
    }

    /**
     * The <code>set</code> function is called by the Data Dispatcher
     * to command the Agent to transmit data to a Station.
     *
     * @param theOid The ObjectId in question.
     * @param value  The value object to be set
     * @return A subclass of SetResult, indicating the
     *              success of the set operation.
     * @see IDataSource
     */
    public SetResult set(ObjectId theOid, Object value)
    throws InvalidObjectIdException, InvalidValueException {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        SetResult retVal = new SetResult();

        // StopMonitoring returns at once; the result is marked successful only when the background
        // DoStop finishes.
        if(StopMonitoring.kOid.equals(theOid)) {

            // Perform this set in a thread, so we can drop back
            // and stop all the supporting threads below.
            DoStop theStop = new DoStop(this, retVal);
            (new Thread(theStop)).start(); // on a different thread
        }
        else {
            // Null values are refused for every OID except StopMonitoring.
            if(value == null) {
                throw new InvalidValueException();
            }
            try {
                IDataObject theDataObject = getSupportingObject(theOid);
                // The set is queued to the set-request runner, which fills retVal later.
                theSetRequestRunner.insert(theOid, value,
                                           retVal, theDataObject);
            } catch (InvalidObjectIdException e) {
                if (OEMDebug.OEM) OEMDebug.log("InvalidOidException :" + theOid.toString());
                // "ConfirmEnvironmentCommLost" has no data object here;
                // we will just place a state to fire the event.
                if (ConfirmEnvironmentCommLost.kOid.equals(theOid)) {
                    retVal.setSuccessful(true);
                    // "kOid" is used to simply state event.
                    ObjectId kOid = ConfirmEnvironmentCommLost.kOid;
                    theStateMonitor.dataChangeNotify(kOid, null);
                } else {
                    // Any other unknown OID is reported as an invalid value, not an invalid OID.
                    throw new InvalidValueException();
                }
            }
        }

    if (M11Debug.Invocations)
        M11Debug.exit(this);

        return retVal;
    }

    // -------------------------------------------------------------------------
    // end of IDataSource interface
    // -------------------------------------------------------------------------

    /**
     * Start the tasks for this set of data objects
     */
    public void start() {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        // Persistent objects go into the map before the state monitor and detector start, so early
        // gets can find them.
        theDataObjectCreator.installPersistentDataObjects();
        theStateMonitor.start();
        theSetRequestRunner.start();
        theDeviceDetector.start();

        theSetSimpleFlag = false;

    if (M11Debug.Invocations)
        M11Debug.exit(this);

    }

    /**
     * Stop this complete set of data objects: stop the detector
     * and runners, reset the state monitor and flush the lookup map.
     */
    public void stop() {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        doStop();

    if (M11Debug.Invocations)
        M11Debug.exit(this);

    }

    /**
     * Synchronized so a stop from DoStop and a direct stop cannot run at the same time.
     */
    private synchronized void doStop() {

    if (M11Debug.Invocations)
        M11Debug.enter(this);
    if (OEMDebug.OEM) OEMDebug.log("enter");

        try {

            // A failure stopping the detector or runner is only logged so the reset below still
            // runs.
            theDeviceDetector.stop();
            theDataObjectRunner.stop();

        } catch (Exception e) {
            if (OEMDebug.OEM) OEMDebug.log(e);
        }
        theStateMonitor.reset();
        theStateMonitor.stop();

        // Set SIMPLE mode AFTER reset state monitor
        try {
       if (OEMDebug.OEM) OEMDebug.log("set mode. "+theSetSimpleFlag);
            if(!theSetSimpleFlag) {
        // Set to simple mode ONLY if not already set since last start
                set(SimpleMode.kOid, "");
                // Set before the queued request completes; a failed set throws first and leaves
                // the flag clear for the next stop.
                theSetSimpleFlag = true;
            }
        }
        catch (Exception anyError) {
      if (OEMDebug.OEM) OEMDebug.log(anyError.toString());
    }

        // Make sure our set requests die too
        theSetRequestRunner.stop();

        // Make sure we get rid of all the pointers!
        theDataObjectOidMap.removeAllElements();
   if (OEMDebug.OEM) OEMDebug.log("exit. "+theSetSimpleFlag);

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * Hand the data objects to the state monitor or the runner
     * and add them to the lookup map.
     */
    public void addDataObjects(Vector theObjects) {

        if (M11Debug.Invocations)
            M11Debug.enter(this);

        Object object;

        for (Enumeration iter=theObjects.elements(); iter.hasMoreElements();) {
            object = iter.nextElement();

            if (object instanceof IStateDataObject)
                theStateMonitor.insert((IStateDataObject)object);
            else if (object instanceof IUpdatable)
                theDataObjectRunner.insert((IUpdatable)object);

            // Add the data objects to the map for get requests
            addMapEntry((IDataObject)object);
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * @param object the object to add to the map.
     */
    private void addMapEntry(IDataObject object) {

    if (M11Debug.Invocations)
        M11Debug.enter(this);

        Enumeration theOids = object.getSupportedOids();

        if (theOids != null) {
            while (theOids.hasMoreElements()) {
                theDataObjectOidMap.addElement(
                new OidDataObjectMap(object, (ObjectId)theOids.nextElement()));
            }
        }

    if (M11Debug.Invocations)
        M11Debug.exit(this);

    }

    /**
     * Method to handle the stopping of the data object manager async
     */
    private class DoStop implements Runnable {

		private DataObjectManager theManager;
		private SetResult theResult;

		/**
		 * Keeps the result object from set so the caller can see when the stop has completed.
		 */
		public DoStop(DataObjectManager that, SetResult theSetResult) {
            if (M11Debug.Invocations)
    		M11Debug.enter(this);

		    theManager = that;
		    theResult = theSetResult;

            if (M11Debug.Invocations)
    		M11Debug.exit(this);
		}

		public synchronized void run() {

            if (M11Debug.Invocations)
    		M11Debug.enter(this);

			theManager.doStop();
			theResult.setSuccessful(true);

            if (M11Debug.Invocations)
    		M11Debug.exit(this);

		}
	}

    /**
     * This method handles the resetting of the device Translation after signaling Types
     * are changed
     */
    private synchronized boolean changeSignalingType()
    {
    if (M11Debug.Invocations)
        M11Debug.enter(this);

       // Returns false only when the new translator fails to open; the rest of the switch still
       // runs.
       boolean returnVal = true;

        // Get the Signaling Type
        int signalingType = getSignalingType();

        // Stop the Device detector
        theDeviceDetector.stop();

        // Reset all of our data Objects
        resetDataObjectLists();

        // Close the old Device Translator
        theDeviceTranslator.closeDevice();

        // Delete this old Device Translator
        theDeviceTranslator = null;

        // Create a new device translator based on Simple vs. Serial
        if(4 == signalingType)
        {
            // Signalling type 4 selects the simple-signalling translator; any other value selects
            // the serial one.
            theDeviceTranslator = new SimpleSignalingDeviceTranslator(theConfiguration);
        }
        else
        {
            theDeviceTranslator = new DeviceTranslator(theConfiguration);
        }

        // Open the new Device Translator
        try {
            theDeviceTranslator.openDevice();
        } catch (DeviceOpenException e) {
            if (M11Debug.Critical)
                M11Debug.log("DeviceOpen Exception during Signaling Switch: " + e);
            returnVal = false;
        }
        // Let the Creator know of the Change
        theDataObjectCreator.deviceTranslatorSwitch(theDeviceTranslator);

        // Create the device Specific data objects
        theDeviceDetector.createSignalTypeDataObjects(theDeviceTranslator);

        // Restart the device detector and the data object runner
        theDeviceDetector.start();
        theDataObjectRunner.start();
       if (M11Debug.Invocations)
            M11Debug.exit(this);

       return(returnVal);
    }

    /**
     * Clears the power-failed and battery-time events and raises a status-register notification
     * with the value 8.
     */
    private void updateEventsForSignalChange()
    {
    if (M11Debug.Invocations)
        M11Debug.enter(this);

       Event powerFailedEvent =
        new Event(PowerFailed.kOid, false, EventFormatter.getEventFormatter());

        theStateMonitor.throwEvent(powerFailedEvent);

       Event batteryTimeThresholdExceededEvent =
        new Event(TimeOnBatteryThresholdExceeded.kOid, false, EventFormatter.getEventFormatter());

        theStateMonitor.throwEvent(batteryTimeThresholdExceededEvent);

       theStateMonitor.dataChangeNotify(StatusRegister.kOid, new Integer(8));

    if (M11Debug.Invocations)
        M11Debug.exit(this);
    }

    /**
     * Reads the signaling type from the CommunicationType OID,
     * defaulting to 1 when it is unavailable
     */
    private int getSignalingType()
    {
    if (M11Debug.Invocations)
        M11Debug.enter(this);

       String signalingString = null;
       int returnVal;
        try
        {
            Object signalingValue = get(CommunicationType.kOid).getValue();
            if (null != signalingValue)
                signalingString = signalingValue.toString();
        }
        catch (CommunicationException e)
        {
            DEBUG.Trace("Communication Exception: " + e);
        }
        catch (InvalidObjectIdException e)
        {
            DEBUG.Trace("Invalid Oid Exception: " + e);
        }
        if (null != signalingString)
        {
            // A value that is not a number throws NumberFormatException to the caller.
            returnVal = new Integer(signalingString).intValue();
        }
        else
        {
            // Falls back to 1 when the type cannot be read, which selects the serial translator.
            returnVal = 1;
        }
        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return(returnVal);
    }

    private void suspendCommunicating()
    {
        // Without comm the detector may still be running and is stopped; with comm it has already
        // finished.
        if(!haveComm)
            theDeviceDetector.stop();
        theDataObjectRunner.stop();        /* stop device queries*/
        theSetRequestRunner.stop();

        // Raises a detect-device notification with the value 4 before the objects are cleared.
        theStateMonitor.dataChangeNotify(DetectDevice.kOid, new Integer(4));
        theDataObjectOidMap.removeAllElements();
        theStateMonitor.reset();
        // Persistent objects are put back so gets still work while suspended.
        theDataObjectCreator.installPersistentDataObjects();
        try {
            theDeviceTranslator.closeDevice();
        } catch (Exception e) {
     if (OEMDebug.OEM) OEMDebug.log(e);
        }

        theSuspendedFlag = true;
        if (OEMDebug.OEM) OEMDebug.log(""+theSuspendedFlag);
    }

    /**
     * A resume with no suspend first forces a suspend when comm is up, so the device is always
     * closed and reset before reopening.
     */
    private void resumeCommunicating()
    {
        /*
         * If we were not suspended, initiate a reset before starting serial
         * (unless detection is still in progress).
         */
        if(!theSuspendedFlag){
            // Detection is still running, so it is left alone and nothing is reopened.
            if(!haveComm){
                if (OEMDebug.OEM) OEMDebug.log("detection in progress");
                theSuspendedFlag = false;
                return;
            }
            else{
                if (OEMDebug.OEM) OEMDebug.log("reset");
                suspendCommunicating();
            }
        }
        theSuspendedFlag = false;
        
        // clear the shutdown states
        theStateMonitor.setOsShutdownStartedState(false);
        theStateMonitor.setShutdownInProgressState(false);
        
        try {
            // An open failure is only logged; the detector starts anyway.
            theDeviceTranslator.openDevice();
        } catch (Exception e) {
	    if (OEMDebug.OEM) OEMDebug.log(e);
        }
        theDeviceDetector.start();
    }

}
