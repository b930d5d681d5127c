/*
 * Runs the Picard component inside the M11 component framework: init creates the synchronizer and
 * a DataSourceAdapter over the permanent storage, and the lifecycle methods move the synchronizer
 * between states 1, 2 and 3. getInterface hands out that adapter as the data source and data
 * consumer, and the component itself for events. When AllComponentsStarted arrives through update,
 * it builds the data object tree, resets the application to defaults once (guarded by a flag kept
 * in permanent storage), logs the product version and starts analytics. ShutdownInProgress is
 * forwarded as a BeginShutdown set, and stop sends StopComponent a single time.
 */
package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.powerSource.SignalTypeChanged;
import com.meldevo.m11.ds.events.internalEvents.shutdown.OSShutdownStarted;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownInProgress;
import com.meldevo.m11.ds.services.picard.BeginShutdown;
import com.meldevo.m11.ds.services.picard.StopComponent;
import com.meldevo.util.analytics.AnalyticsService;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PicardComponent implements IComponent, IM11Component, IEventConsumer, IEventProducer {

    // Private Data Members
    private static final Logger theLogger = LogManager.getLogger(PicardComponent.class);
    private static final String kComponentName = "PicardComponent";
    private static final String kComponentVersion = "1.0.0";
    /**
     * The Debug group identifier for this component
     */
    public static final String kDebugGroupId = "Picard";
    /**
     * Storage key under this component's ID for the flag that records that the defaults reset has
     * already been requested.
     */
    public static final String kDefaultsSetFlag = "DefaultValuesSetFlag";
    private M11ComponentSynchronizer theSynchronizer;
    private IPermanentStorage thePermanentStorage;
    /**
     * Created in init, so init must run before start, stop, getInterface or any event is handled;
     * until then this is null.
     */
    private DataSourceAdapter theDataSource;
    /**
     * Assigned only when AllComponentsStarted is handled, so it stays null if stop comes first.
     */
    private AnalyticsService theAnalyticsService;
    /**
     * Producers added by registerEventProducer; null is ignored and the same producer may be added
     * more than once.
     */
    private Vector theEventProducers;
    /**
     * Only one consumer is kept: a new registration replaces the previous one.
     */
    private IEventConsumer theEventConsumer;
    /**
     * Holds the model name
     */
    private String theModelName = null;
    /**
     * Holds the Is UPS Available value (true/false)
     */
    private boolean theMeasureUpsAvailability = false;
    // true when program is being terminated
    private boolean theQuitFlag;
    // The MAX time picard will wait for a communications request before timeout
    protected static final int kRequestTimeout = 1000;
    // The max number of times a communications will be attempted before failure
    protected static final int kRequestRetryCount = 3;

    /**
     * Constructor with no parameters
     */
    public PicardComponent() {
        // Created here rather than in init so producers can be registered before init runs.
        theEventProducers = new Vector();

        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        if (M11Debug.Development) {
            M11Debug.log("Picard created");
        }
    }

    /**
     * Create a object instance based upon the supplied ObjectID
     */  
    public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        Object retVal = null;
        // Only the M11Component id is served, returning this instance; any other id throws instead
        // of returning null.
        if (oid.equals(M11Component.kOid)) {
            retVal = this;
        } else {
            throw new InvalidObjectIdException();
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return retVal;
    }

    /**
     * Basic component initialization
     *
     * @param storage The permanent storage for component data
     */
    public void init(IPermanentStorage storage) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        thePermanentStorage = storage;
        // A fresh synchronizer and adapter are made on every call, so calling init again discards
        // the previous adapter and its state.
        theSynchronizer = new M11ComponentSynchronizer();
        theDataSource = new DataSourceAdapter(theSynchronizer, this, thePermanentStorage);
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Default start method. The preferred method is start(ITemporaryStorage)
     */
    public void start() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // active state
        theSynchronizer.setState(2);
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Starts the object
     *
     * @param temp The temporary storage for component data
     */
    public void start(ITemporaryStorage temp) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        start();
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * stops the object
     */
    public void stop() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // Guards the shutdown work so it runs once; later calls only log "stopped!".
        if (theQuitFlag == false) {

            theQuitFlag = true;
            if (theAnalyticsService != null) {
                theAnalyticsService.stop();
            }

            // get picard to stop
            try {
                // Any failure of the StopComponent request is swallowed so the component still
                // reaches the stopped state.
                theDataSource.set(StopComponent.kOid, null);
            } catch (Exception e) {
            }

            // stopped state
            theSynchronizer.setState(1);
        }
        M11Debug.log("stopped!");
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Stops the object
     *
     * @param storage The temporary storage for component data
     */
    public void stop(ITemporaryStorage storage) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        stop();
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Suspends the object
     */
    public void suspend() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // suspended state
        theSynchronizer.setState(3);
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Resumes the object
     */
    public void resume() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // back from suspended to active
        if (theSynchronizer.getState() == 3) {
            theSynchronizer.setState(2);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Get the service (IEventConsumer, IEventProducer, IDataSource, IDataConsumer)
     * 
     */
    public Object getInterface(ObjectId oid) throws InvalidObjectIdException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        Object ret = null;
        // The checks are separate ifs, not else-if; an id matching none of the four returns null
        // rather than throwing. Both DataSource and DataConsumer map to the same adapter.
        if (oid.equals(DataSource.kOid)) {
            ret = theDataSource;
        }
        if (oid.equals(DataConsumer.kOid)) {
            ret = theDataSource;
        }
        if (oid.equals(EventConsumer.kOid)) {
            ret = this;
        }
        if (oid.equals(EventProducer.kOid)) {
            ret = this;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return ret;
    }

    /**
     * Registers an event consumer with this object
     *
     * @param consumer The IEventConsumer to register
     * @throws RegistrationException thrown on failure
     */
    public void registerEventConsumer(IEventConsumer consumer) throws RegistrationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        theEventConsumer = consumer;
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Unregisters an event consumer with this object
     *
     * @param consumer The IEventConsumer to unregister
     * @throws RegistrationException thrown on failure
     */
    public void unRegisterEventConsumer(IEventConsumer consumer) throws RegistrationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // Clears the single consumer whatever argument is passed, even one that was never
        // registered.
        theEventConsumer = null;
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * returns the components permanent storage
     */
    public IPermanentStorage getPermanentStorage() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return thePermanentStorage;
    }

    /**
     * Returns the components unique identifier
     */
    public ComponentID getComponentID() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        // A new ComponentID is built from the fixed name on each call; it is also the key under
        // which the defaults flag is read and written.
        return new ComponentID(kComponentName);
    }

    /**
     * Returns the componentName
     */
    public String getComponentName() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return kComponentName;
    }

    /**
     * Returns the component version
     */
    public String getComponentVersion() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return kComponentVersion;
    }

    /**
     * Registers an event producer with this object.
     */
    public void registerEventProducer(IEventProducer producer) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (producer != null) {
            theEventProducers.addElement(producer);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Unregisters an event producer with this object.
     */
    public void unRegisterEventProducer(IEventProducer producer) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        if (producer != null) {
            // removeElement drops only the first matching entry, so a producer registered twice
            // needs two calls.
            theEventProducers.removeElement(producer);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Returns an enumeration of the ObjectID for each event this component
     * consumes
     */
    public Enumeration getConsumedEvents() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // Built fresh on each call with the six events that update recognizes.
        Vector localevents = new Vector();

        localevents.addElement(AllComponentsStarted.kOid);
        localevents.addElement(CommunicationEstablished.kOid);
        localevents.addElement(OSShutdownStarted.kOid);
        localevents.addElement(ShutdownInProgress.kOid);
        localevents.addElement(LowBattery.kOid);
        localevents.addElement(SignalTypeChanged.kOid);
        
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return localevents.elements();
    }

    /**
     * Fires an event on the registered IEventConsumer.
     *
     * @param event The M11Event to throw
     */
    public void throwEvent(Event event) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // With no consumer registered the event is dropped silently.
        if (null != theEventConsumer) {
            theLogger.debug("about to send an event: " + event.getObjectId().toString());
            theEventConsumer.update(event);
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    @Override
    public void update(Event event) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Null or inactive events, and events with no object id, are ignored before any dispatch.
        if (null == event || event.isActive() == false) {
            return;
        }

        ObjectId oid = event.getObjectId();

        if (null == oid) {
            return;
        }

        if (AllComponentsStarted.kOid.equals(oid)) {
            theLogger.info("AllComponentsStarted");

            // build the data object tree
            try {
                // The tree is built before the defaults check and the product version read, both
                // of which go through theDataSource; a build failure is logged and startup
                // continues.
                theDataSource.buildObjectTree();
            } catch (Exception e) {
                theLogger.error("Error building object tree", e);
            }

            this.updateDefaults();

            try {
                // Fully qualified because this package has its own ProductVersion class. A failed
                // get or a non-String value is swallowed.
                GetResult result = this.theDataSource.get(com.meldevo.m11.ds.services.picard.ProductVersion.kOid);
                theLogger.warn((String) result.getValue());
            } catch (Exception e) {
            }

            // log for debug
            theLogger.info("update() - creating and starting AnalyticsService");

            // start reporting analytics info
            theAnalyticsService = AnalyticsService.getInstance();
            // Started only here, which is why stop checks the service for null first.
            theAnalyticsService.start();

        } else if (CommunicationEstablished.kOid.equals(oid)) {
            theLogger.info("PicardComponent - CommunicationEstablished.kOid no longer handled");
        } else if (OSShutdownStarted.kOid.equals(oid)) {
            theLogger.info("PicardComponent - OSShutdownStarted.kOid no longer handled");
        } else if (ShutdownInProgress.kOid.equals(oid)) {
            theLogger.info("PicardComponent - ShutdownInProgress.kOid handled");

            // Hands the event itself to BeginShutdown as the value being set.
            onShutdownInProgress(event);
        } else if (LowBattery.kOid.equals(oid)) {
            theLogger.info("PicardComponent - LowBattery.kOid no longer handled");
        } else if (SignalTypeChanged.kOid.equals(oid)) {
            theLogger.info("PicardComponent - LowBattery.kOid no longer handled");

        } 

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    

    private void onShutdownInProgress(Event event) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        // A failed BeginShutdown set is ignored, so update always finishes.
        try {
            /**
             * Notify Picard
             */
            theDataSource.set(BeginShutdown.kOid, event);
        } catch (Exception e) {
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    // retrieves the data from the underlying data source
    public GetResult getDataBusData(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        GetResult retVal = null;
        // Reads straight from the adapter's underlying source; returns null when there is none.
        IDataSource ds = theDataSource.getDataSource();
        if (null != ds) {
            retVal = ds.get(oid);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        return retVal;
    }

    /**
     * returns the contents of DefaultValuesSetFlag property
     *
     * @return Boolean the result
     */
    public Boolean getDefaultsSetFlag() {
    	theLogger.trace("getDefaultsSetFlag");
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        Boolean rtn = null;
        try {
            // Any read error, or a stored value that is not a Boolean, leaves rtn null, which
            // updateDefaults treats the same as FALSE.
            Object obj = this.thePermanentStorage.readData(this.getComponentID(), kDefaultsSetFlag);
            if (obj instanceof Boolean) {
                rtn = (Boolean) obj;
            }
        } catch (Exception e) {
            if (M11Debug.Development) {
                M11Debug.log("Error reading from permanent storage");
            }
            rtn = null;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        theLogger.debug("getDefaultsSetFlag:"+ rtn);
        return rtn;
    }

    /**
     * sets the contents of DefaultValuesSetFlag property
     *
     * @param val the value
     * 
     * @return boolean true if successful, false otherwise
     */
    public boolean setDefaultsSetFlag(Boolean val) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        boolean rtn = true;
        try {
            // Only StorageEntryException is caught and reported as false; other exceptions reach
            // the caller.
            this.thePermanentStorage.writeData(this.getComponentID(), kDefaultsSetFlag, val);
        } catch (StorageEntryException e) {
            if (M11Debug.Development) {
                M11Debug.log("Error writing to permanent storage: " + e.toString());
            }
            rtn = false;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
        
        return rtn;
    }

    /**
     * Resets the application to default values only if the
     * defaults have not been set yet
     */
    private void updateDefaults() {
        theLogger.error("updateDefaults");
    	if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }
        Boolean defaultsSet = this.getDefaultsSetFlag();
        // The reset runs when the flag is missing, unreadable or false. After the thread starts,
        // the flag is written TRUE right away without waiting for the reset's result, so a later
        // AllComponentsStarted does not start another reset.
        if (defaultsSet == null || defaultsSet.equals(Boolean.FALSE)) {
 
        	DEBUG.Trace("Setting defaults");
            theLogger.error("Set application to detaults");
            
            /**
             * set the defaults in a thread so we don't hog the main thread
             */
            new DefaultValueSetThread(this.theDataSource).start();

            this.setDefaultsSetFlag(Boolean.TRUE);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Thread which sets the application back to default settings.
     */
    private class DefaultValueSetThread extends Thread {

        /**
         * Shadows the outer field; holds the adapter passed in by updateDefaults.
         */
        private IDataSource theDataSource;

        DefaultValueSetThread(IDataSource datasource) {
            if (M11Debug.Invocations) {
                M11Debug.enter(this);
            }
            this.theDataSource = datasource;
            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }
        }

        /**
         * Sets the application to default values
         */
        @Override
        public void run() {
            if (M11Debug.Invocations) {
                M11Debug.enter(this);
            }

            while (theDataSource == null) {
                try {
                    sleep(kRequestTimeout);
                } catch (InterruptedException ex) {
                }
            }

            if (theDataSource != null) {
                try {
                    // After requesting the reset, the loop polls res at most kRequestRetryCount
                    // times, sleeping kRequestTimeout ms each, so it waits at most 3 × 1000 = 3000
                    // ms. Interrupts are ignored and still count as a try.
                    SetResult res = theDataSource.set(com.meldevo.m11.ds.services.picard.ResetApplicationToDefaults.kOid, null);

                    // give the set operation time to go through
                    int count = 0;
                    // exit the loop if we've waited a certain amount of time
                    // or if we know that the communication is complete
                    while ((res.isDone() == false) && (count < kRequestRetryCount)) {
                        try {
                            sleep(kRequestTimeout);
                        } catch (InterruptedException ex) {
                        }
                        count++;
                    }

                    // Both a completed but failed reset and one still not done after the wait log
                    // the same message, and only in Development mode.
                    if (res.isDone() == true) {
                        if (res.wasSuccessful() == false) {
                            if (M11Debug.Development) {
                                M11Debug.log("Setting defaults failed");
                            }
                        }
                    } else if (M11Debug.Development) {
                        M11Debug.log("Setting defaults failed");
                    }
                } catch (Exception e) {
                    if (M11Debug.Development) {
                        M11Debug.log("[DefaultValueSetThread] " + e.toString());
                    }
                }
            } else if (M11Debug.Development) {
                M11Debug.log("[DefaultValueSetThread] Invalid DataSource");
            }

            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }
        }
    }

}
