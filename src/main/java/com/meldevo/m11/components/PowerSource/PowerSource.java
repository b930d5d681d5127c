package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObjectManager;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

public class PowerSource implements IComponent, IM11Component {

    // Stores the component name. This component name must match
    // what every one else specifies it by.
    private static final String kComponentName = "RS232Power Source";

    // Component ID value
    private static final ComponentID kComponentId = new ComponentID(kComponentName);

    // Component Version value
    private static final String kComponentVersion = "1.0.0";

    /**
     * Debug group id value.
     */
    public static final String kDebugGroupId = "RS232PowerSource";

    /**
     * Permanent Storage string which is used to get the type of signaling.
     */
    private static final String kSignalingType = "SignalingType";

    // Stores value for Smart cable signaling.
    private static final String kSmartSignaling = "Smart";

    // Instance Variables

    /**
     * Permanent Storage value for the PowerSource Component.
     * 
     * @link aggregation
     * @shapeType AggregationLink
     * @clientCardinality 1
     * @supplierCardinality 1
     * @supplierRole theReference
     * @label The PowerSource Component's Permanent Storage
     */
    private IPermanentStorage thePermanentStorage;

    /**
     * Translates and communicates with the pysical device.
     * 
     * @supplierCardinality 1
     * @supplierRole theDeviceTranslator
     * @label the Device Translator called theDeviceTranslator
     */
    private IDeviceTranslator theDeviceTranslator;

    /**
     * Monitors states.
     * 
     * @supplierCardinality 1
     * @supplierRole theStateMonitor
     * @label the State Monitor called theStateMonitor
     */
    private IStateMonitor theStateMonitor;

    /**
     * Manages the Data Objects
     * 
     * @supplierCardinality 1
     * @supplierRole theDataObjectManager
     * @label the Data Object Manager called theDataObjectManager
     */
    private IDataObjectManager theDataObjectManager;

    /**
     * Retrieves and provides necessary Configuration data taken from Permanent Storage.
     * 
     * @supplierCardinality 1
     * @supplierRole theConfiguration
     * @label the Configuartion called theConfiguration
     */
    private IConfiguration theConfiguration;

    // Set once stop() has run so that the component is only stopped once.
    private boolean theQuitFlag;

    /**
     * Creates instances of the components and initializes them, if needed.
     * 
     * @parameter thePermanentStorage the PowerSources Permanent Storage.
     * @throws ComponentFailureException if the Component cannot be properly initialized.
     */
    public void init(IPermanentStorage thePermanentStorage) throws ComponentFailureException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // Shutdown Thread:
        ShutdownThread theShutdownThread = new ShutdownThread(this);
        // The hook is registered before the null check, so it runs stop() at JVM exit even when
        // init fails; stop() handles null members.
        Runtime.getRuntime().addShutdownHook(theShutdownThread);

        // If Permanent Storage is null, throw a ComponentFailureException.
        if (thePermanentStorage == null) {
            if (M11Debug.Critical) {
                M11Debug.log("PowerSource: Permanent Storage was null");
            }
            throw new ComponentFailureException();
        }

        // Assign Permanent Storage to this Components Permanent Storage.
        this.thePermanentStorage = thePermanentStorage;

        // Construct a new Configuration, passing the Components Permanent Storage
        // and Component ID. If the Configuration cannot be completely initialized,
        // throw a ComponentFailureException.
        theConfiguration = new Configuration(this.thePermanentStorage, getComponentID());
        // A constructor never returns null, so this branch cannot be reached; a failing
        // Configuration surfaces as an exception instead.
        if (theConfiguration == null) {
            if (M11Debug.Development) {
                M11Debug.log("PowerSource: theConfiguration was null");
            }
            throw new ComponentFailureException();
        }

        String theSignalingType = null;
        try {
            // Try and get the Signal Type.
            theSignalingType = (String) this.thePermanentStorage.readData(getComponentID(), kSignalingType);
        } catch (StorageEntryException e) {
            // If there is no entry for Signal Type, default to
            // the Smart signaltype.
            theSignalingType = kSmartSignaling;
        }

        // Try creating Device Translator, State Monitor, and Data Object Manager.
        try {
            // If the Signaling type is Smart, instantiate DeviceTranslator.
            if (theSignalingType.equals(kSmartSignaling)) {
                theDeviceTranslator = new DeviceTranslator(theConfiguration);
            } else {
                theDeviceTranslator = new SimpleSignalingDeviceTranslator(theConfiguration);
            }

            // Instantiate State Monitor.
            theStateMonitor = new StateMonitor();

            // Instantiate Data Object Manager.
            theDataObjectManager = new DataObjectManager(theStateMonitor, theDeviceTranslator, theConfiguration);
        } catch (Exception e) {
            // If anything goes wrong, print a message and throw a ComponentFailureException.
            if (M11Debug.Critical) {
                M11Debug.log("PowerSource Init FAILED " + e.getMessage());
            }
            throw new ComponentFailureException();
        }
        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    // Instance Methods
    /**
     * Starts the PowerSource Component.
     */
    public void start() throws ComponentFailureException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // We could try to do an open here and fail but keep going.
        try {
            // An open failure is only logged so the data object manager still starts and can work
            // with a closed device.
            theDeviceTranslator.openDevice();
        } catch (Exception e) {
            if (M11Debug.Critical) {
                M11Debug.log("Power Source failed to open device" + e.getMessage());
            }
        }
        theDataObjectManager.start();

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Starts the DataObject Manager thread. This operation will open the cable prior to the data object manager starting.
     * 
     * @parameter theFileStorage unused
     * @throws ComponentFailureException thrown if component can't be started
     */
    public void start(ITemporaryStorage theFileStorage) throws ComponentFailureException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        start();

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Stops the Power Source Component.
     */
    public void stop() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        // theQuitFlag makes stop() run once, whether it is called by the framework or by the
        // shutdown hook; references are cleared so later calls do nothing.
        if (!theQuitFlag) {
            theQuitFlag = true;

            // The data object manager stops before the device closes, so it is not left querying a
            // port that has gone.
            if (theDataObjectManager != null) {
                theDataObjectManager.stop();
                theDataObjectManager = null;
            }

            if (theDeviceTranslator != null) {
                theDeviceTranslator.closeDevice();
                theDeviceTranslator = null;
            }
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Stops the PowerSource Component.
     * 
     * @parameter theFileStorage unused
     */
    public void stop(ITemporaryStorage theFileStorage) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        stop();

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Not Implemented
     */
    public void suspend() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Not Implemented
     */
    public void resume() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }
    }

    /**
     * Return an instance of the Object specified by objectId, or null if it is unknown.
     * 
     * @parameter objectId the ObjectID for the requested object.
     */
    public Object getInterface(ObjectId objectId) throws InvalidObjectIdException {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        Object theTemp = null;

        // DataSource and EventConsumer both map to the data object manager; an unknown id returns
        // null and does not throw.
        if (objectId.equals(DataSource.kOid)) {
            // Return a reference to the DataObjectManager.
            theTemp = theDataObjectManager;
        } else if (objectId.equals(EventProducer.kOid)) {
            // Return a reference to the StateMonitor.
            theTemp = theStateMonitor;
        } else if (objectId.equals(EventConsumer.kOid)) {
            // Return a reference to the DataObjectManager.
            theTemp = theDataObjectManager;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return theTemp;
    }

    /**
     * @parameter objectId
     */
    public Object getInstanceOf(ObjectId objectId) {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        PowerSource theInstance = null;
        // If the Object is of Type M11Component, return this Components instance,
        // else return null.
        if (objectId.equals(M11Component.kOid)) {
            theInstance = this;
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return theInstance;
    }

    /**
     * Returns the name of the component (implementation of IComponent)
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
     * Returns the ID of the component (implementation of IComponent)
     */
    public ComponentID getComponentID() {
        if (M11Debug.Invocations) {
            M11Debug.enter(this);
        }

        if (M11Debug.Invocations) {
            M11Debug.exit(this);
        }

        return kComponentId;
    }

    /**
     * Returns the version of the component (implementation of IComponent)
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

    // Inner Class
    // Stops the PowerSource component when the JVM shuts down.
    private class ShutdownThread extends Thread {
        // Class Reference
        /**
         * @supplierCardinality 1
         */
        private PowerSource thePowerSource;

        // Constructor
        /**
         * Initializes the thePowerSource member variable to thePowerSourceToShutdown.
         * 
         * @parameter thePowerSourceToShutdown
         */
        public ShutdownThread(PowerSource thePowerSourceToShutdown) {
            if (M11Debug.Invocations) {
                M11Debug.enter(this);
            }

            thePowerSource = thePowerSourceToShutdown;

            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }
        }

        // Instance Methods
        public void run() {
            if (M11Debug.Invocations) {
                M11Debug.enter(this);
            }

            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, "Shutting down PowerSource component");
            }

            // Call stop() on the Power Source Component.
            thePowerSource.stop();

            if (M11Debug.Invocations) {
                M11Debug.exit(this);
            }
        }
    }

}
