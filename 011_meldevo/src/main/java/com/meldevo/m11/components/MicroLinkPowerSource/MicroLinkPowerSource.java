/*
 * Adapts a MicroLink-attached power source into an M11 component that answers data-bus gets and
 * sets, consumes application events and registers shared data models that other components look up
 * through DataModelRegistry. init() builds the detector, translator, data-object creator and
 * IndependentPowerSource and wires them to each other. setDataSource() then registers and feeds
 * the data models, using the translator and storage that init() created. start() and resume() put
 * the synchronizer into the state that get() and set() require, and otherwise those calls return
 * an error result. The AllComponentsStarted event starts device communication and the
 * scheduled-shutdown monitor, and stop() undoes this and releases the collaborators.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.components.AgentHSM.AgentHsmSignal;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.ISNMPAgent;
import com.meldevo.datamodel.IScheduledShutdownMonitor;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.datamodel.IUserInformation;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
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
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.ShutdownMicroLinkPowerSourceThread;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11OSShutdown;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11SNMPAgent;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkBypassSystem;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.NewShutdownHandler;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.ScheduledShutdownMonitorThread;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.UPSCapabilities;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.UPSStatus;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.MicroLinkDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDataObjectCreator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceDetector;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.Shutdowner.ITriggerConsumer;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerResume;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MicroLinkPowerSource implements IComponent, IM11Component, IEventConsumer, IDataSource, IDataConsumer {

    private static final Logger theLogger = Logger.getLogger(MicroLinkPowerSource.class);
        
    private static final String kComponentName       = "MicroLinkPowerSource";
    private static final String kComponentVersion    = "1.0.0";
    /**
     * The same identity is handed to Configuration, MicroLinkDeviceTranslator and
     * MicroLinkBypassSystem, so all of them are created under one component id.
     */
    private static final ComponentID kComponentID    = new ComponentID(kComponentName);

    /**
     * Filled and emptied only by registerEventProducer and unRegisterEventProducer; as a Vector it
     * keeps insertion order and accepts the same producer more than once.
     */
    private Vector<IEventProducer> theEventProducers = new Vector<IEventProducer>();            
    /**
     * Lifecycle state shared by the lifecycle methods and the data-source methods: the constructor
     * and stop() set 1, start() and resume() set 2, and suspend() sets 3. The get and set methods
     * forward only while it is 2.
     */
    private M11ComponentSynchronizer theState;
    private IPermanentStorage        thePermanentStorage;
    private IConfiguration           theConfiguration;
    /**
     * Created in init() and cleared in stop(); it answers every forwarded get and set, and
     * getInterface also returns it as this component's event producer.
     */
    private IndependentPowerSource   theIndependentPowerSource;
    private IDataObjectCreator       theDataObjectCreator;
    private IDeviceTranslator        theDeviceTranslator;
    private IDeviceDetector          theDeviceDetector;
    private IDataSource              theDataSource;
    /**
     * Assigned only in setDataSource(), so update() and stop() both depend on that method having
     * run before they are called.
     */
    IScheduledShutdownMonitor theScheduledSDMonitor = null;
    
    public MicroLinkPowerSource() {
        if ( M11Debug.Invocations ) M11Debug.enter(this);
        
        if ( M11Debug.Development ) M11Debug.log(kComponentName + " constructed"); 
        
        // Starts in the same state that stop() leaves, so any get or set returns an error result
        // until start() is called.
        theState = new M11ComponentSynchronizer(1);
       
        if ( M11Debug.Invocations ) M11Debug.exit(this);
    }

    /**
     * Must run after init(): it reads thePermanentStorage and calls
     * theDeviceTranslator.getMicroLinkSlave(), which throws NullPointerException if init() has not
     * run or stop() has cleared the translator. Each model is registered under its interface
     * class, so other components fetch it by that interface rather than through this component.
     */
    public void setDataSource(IDataSource ds) {
        if (M11Debug.Development) M11Debug.log("Setting Data Source (m11 bus)");
        theDataSource = ds;
        // Initialize the Shutdown Data Model with the HSM harness
        DataModelRegistry.addDataModel(IOSShutdown.class, new M11OSShutdown(theDataSource, thePermanentStorage, theDeviceTranslator.getMicroLinkSlave()));
        DataModelRegistry.addDataModel(IUPSStatus.class, new UPSStatus());
        // The monitor is only constructed and registered here; startMonitoring() is deferred until
        // the AllComponentsStarted event reaches update().
        theScheduledSDMonitor = new ScheduledShutdownMonitorThread(thePermanentStorage, theDataSource);
        DataModelRegistry.addDataModel(IScheduledShutdownMonitor.class, theScheduledSDMonitor);
        
        UPSCapabilities upsCaps =
                new UPSCapabilities(theDeviceTranslator.getMicroLinkSlave(), theDataSource);
        DataModelRegistry.addDataModel(IUPSCapabilities.class, upsCaps);
        M11Debug.log("added UPSCapabilities data model to DataModelRegistry");
       
        // initialize the Bypass System data model
        IMicroLinkSlave microSlaveComp =
                PCBE_M11ComponentManager.getInstance().getMicrolinkSlaveComponent();
        MicroLinkBypassSystem mlSwBypSys = new MicroLinkBypassSystem(microSlaveComp, 
                                          thePermanentStorage, MicroLinkPowerSource.kComponentID);
        DataModelRegistry.addDataModel(IBypassSystem.class, mlSwBypSys);
        M11Debug.log("added IBypassSystem data model to DataModelRegistry");
       
        // One handler object is registered under two interfaces, so a lookup by IShutdownHandler
        // or by ITriggerConsumer returns the same shared instance.
        NewShutdownHandler asd = new NewShutdownHandler(microSlaveComp);
        DataModelRegistry.addDataModel(IShutdownHandler.class, asd);
        DataModelRegistry.addDataModel(ITriggerConsumer.class, asd);
        
        //Create and register the SNMPAgent data model
        M11SNMPAgent snmp = new M11SNMPAgent(theDataSource);
        DataModelRegistry.addDataModel( ISNMPAgent.class, snmp );
        
        IUserInformation userInfo = new M11UserInformation(theDataSource);
        DataModelRegistry.addDataModel(IUserInformation.class, userInfo);
        
        // These three models are registered elsewhere; each receives the bus only if it is already
        // present, and a missing one is skipped without error.
        IBatterySystem batSystem = (IBatterySystem)DataModelRegistry.getDataModel(IBatterySystem.class);
        if ( null != batSystem ) batSystem.setDataSource(theDataSource);
        
        IOutputSystem outputSystem = (IOutputSystem)DataModelRegistry.getDataModel(IOutputSystem.class);
        if ( null != outputSystem ) outputSystem.setDataSource(theDataSource);
        
        IPCBESettings pcbeSettings = (IPCBESettings)DataModelRegistry.getDataModel(IPCBESettings.class);
        if ( null != pcbeSettings ) pcbeSettings.setDataSource(theDataSource);
    }
    
    /**
     * Only the M11Component id resolves to this object; every other id throws
     * InvalidObjectIdException.
     */
    public Object getInstanceOf(ObjectId classId) throws InvalidObjectIdException {
        Object instance = null;
        if (classId.equals(M11Component.kOid))
            instance = this;
        else
            throw new InvalidObjectIdException("getInstanceOf: Invalid Instance");

        return instance;
    }

    /**
     * Get the COMPONENT's ID.
     *
     * @return the Component's ID
     */
    public ComponentID getComponentID() {
        return ( kComponentID );
    }
    /**
     * Get the component's (human readable) Name.
     */
    public String getComponentName() {
        return( kComponentName );
    }
    public String getComponentVersion() {
        return( kComponentVersion );
    }

    /**
     * Three of the accepted ids return this object, but EventProducer returns the
     * IndependentPowerSource, which is null before init() and after stop().
     */
    public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException {
        Object   retObject = null;

           if (anInterfaceID.equals(DataSource.kOid)) {
            retObject = this;
        } else if (anInterfaceID.equals(EventProducer.kOid)) {
            retObject = theIndependentPowerSource;            
        } else if (anInterfaceID.equals(EventConsumer.kOid)) {
            retObject = this;
        } else if (anInterfaceID.equals(DataConsumer.kOid)) {
            retObject = this;
        } else {
            if (M11Debug.Development) M11Debug.log("getInterface: bad interfac ID (anInterfaceID:"+
                anInterfaceID.toString()+")");

            throw new InvalidObjectIdException("Interface Not Supported");
        }

        return retObject;
    }

    /**
     * Initialize the M11Component.
     *
     * @param data the permanent storage used by the component.
     *
     * @exception ComponentFailureException If the component encounters a failure.
     */
    public void init(IPermanentStorage data) throws ComponentFailureException {
        
            // A null storage is rejected before anything is built, leaving every collaborator
            // unset. Configuration and DeviceDetector are created before the translator because
            // the translator takes the detector. The detector only receives the creator and
            // translator afterwards, because both are built after it.
            if (null != data) {
            thePermanentStorage = data;
            theConfiguration = new Configuration(thePermanentStorage, kComponentID);
            theDeviceDetector = new DeviceDetector();
            theDeviceTranslator = new MicroLinkDeviceTranslator(theDeviceDetector, 
                                                                thePermanentStorage, 
                                                                kComponentID);
  
            if (null != theDeviceTranslator  && null != theDeviceDetector ) {
                // Start up the DataObjectCreator
                theDataObjectCreator = new DataObjectCreator(theConfiguration, theDeviceTranslator);
                
                if (null != theDataObjectCreator) {
                    theDeviceDetector.setDataObjectCreator(theDataObjectCreator);
                    theDeviceDetector.setDeviceTranslator(theDeviceTranslator);
                    // Any exception from constructing or initialising the IndependentPowerSource
                    // is reported to the caller as a ComponentFailureException, and the shutdown
                    // hook below is then not registered.
                    try {
                        theIndependentPowerSource = new IndependentPowerSource(theConfiguration,
                                        theDeviceTranslator, theDataObjectCreator, theDeviceDetector);
                        theIndependentPowerSource.init();
                     
                    } catch (Exception ex) {
                        if (M11Debug.Development)
                                M11Debug.log("init: Independent PowerSource failure");

                            throw new ComponentFailureException("init: Independent PowerSource failure");
                    }
                    // Add a ShutdownHook so that stop() will be called on shutdown
                    Thread signalHandler = new ShutdownMicroLinkPowerSourceThread(this);
                    signalHandler.setName("ShutdownMicroLinkPowerSourceThread");
                    Runtime.getRuntime().addShutdownHook(signalHandler);
                } else {
                    if (M11Debug.Development) M11Debug.log("init: Unable to create DOC");
                    
                    throw new ComponentFailureException("init: Unable to create DOC");
                }
            } else {
                if (M11Debug.Development) M11Debug.log("init: Unable to create dev xlator");
                
                throw new ComponentFailureException("init: Unable to create dev xlator");
            }
            
        } else {
            if (M11Debug.Development) M11Debug.log("init: Permanent Storage was null");
            
            throw new ComponentFailureException("init: Permanent Storage was null");
        }
    
    }

    /**
     * Start the M11Component.
         * This method should be called after all subsystems have been initialized.
     *
     * @exception ComponentFailureException If the component encounters a failure.
     */
    public void start() throws ComponentFailureException {
        // The running state is set before the HSM is notified. If the component manager has no
        // HSM, only an error is logged and start() still succeeds.
        theState.setState(2);
        // post an M11Started signal to uL harness
        IAgentHsm theHsmHarness = PCBE_M11ComponentManager.getInstance().getAgentHsm();
        if (null != theHsmHarness) {
            theLogger.info("start() - sending M11 Started Event to HSM!");
            theHsmHarness.fireHsmEvent(AgentHsmSignal.M11_STARTED);
        } else
            theLogger.error("start() - unable to send M11 Started Event to HSM!");
    }

    /**
     * The temporary storage is ignored; this overload only logs and delegates to start().
     */
    public void start(ITemporaryStorage d) throws ComponentFailureException {
        if (M11Debug.Development) M11Debug.log(kComponentName +".start() - called");
            start();
    }

    /**
     * Stop the M11Component.
     */
    public void stop() {
        theLogger.debug("stopping MicroLinkPowerSource");
        
        // Getting timers and status to check against outlet power/shutdown state
        IOutletSystem outletSystem = (IOutletSystem) DataModelRegistry.getDataModel(IOutletSystem.class);
        theLogger.debug("Getting outlet system to check timers and status at shutdown of PCBE: " + outletSystem);
        if (outletSystem != null) {
            // The raw double cast of getAllOutletGroups() is unchecked, so an element that is not
            // an ISwitchedOutletGroup would only fail with ClassCastException inside the loop.
            for (ISwitchedOutletGroup grp : (ArrayList<ISwitchedOutletGroup>) (ArrayList) outletSystem.getAllOutletGroups()) {
                theLogger.info(String.format("Outlet Group (%s) Timers: TOffD = %d, SOffD = %d, TOnD = %d, Status: %d", grp.getOutletLabel(),
                        grp.getTurnOffCountdown(),
                        grp.getStayOffCountdown(),
                        grp.getTurnOnCountdown(),
                        grp.getOutletStatus()));
                
            }
        }
        
        IInputSystem is = (IInputSystem) DataModelRegistry.getDataModel(IInputSystem.class);
        theLogger.debug("Getting input system to check input status: " + is);
        if (is != null) {
            theLogger.info("Input Status: " + is.getInputStatusBFValue());
            
        }
            
        // From here on, every get and set returns an error or unsuccessful result instead of
        // reaching the power source.
        theState.setState(1);
           //uL HSM -- about shutdown beginning
            if (null != this.theDeviceTranslator) {
                IMicroLinkSlave theMicroLinkSlave = this.theDeviceTranslator.getMicroLinkSlave();
                if (null != theMicroLinkSlave) {
                    theLogger.info("() - signalling uL HSM that OS shutdown has started");
                    theMicroLinkSlave.sendShutdownStartedSignal();
                }
            }
        
            if (null != this.theIndependentPowerSource) {
                this.theIndependentPowerSource.stopCommunicating();
            }
            if (null != this.theDeviceTranslator) {
                IMicroLinkSlave theMicroLinkSlave = this.theDeviceTranslator.getMicroLinkSlave();
                if (null != theMicroLinkSlave)
                    theMicroLinkSlave.stopTranslator();
                this.theDeviceTranslator = null;
                
            }
                // All collaborators are dropped, so a later init() rebuilds them. update() and
                // getSupportedOids() need init() again before their next use.
                this.theIndependentPowerSource = null;
                this.theDataObjectCreator    = null;
                this.theDeviceTranslator     = null;
                this.theDeviceDetector       = null;
                //stop the scheduled shutdown monitor
               theScheduledSDMonitor.stopMonitoring();
    
            M11Debug.log("stopped!");
    }

    /**
     * The temporary storage is ignored; this overload delegates to stop().
     */
    public void stop(ITemporaryStorage data) 
    {
        stop();
    }

    /**
     * Only the lifecycle state changes, which makes get and set report errors; device
     * communication is paused separately, by the OSPowerSuspend event in update().
     */
    public void suspend() {
        theState.setState(3);
    }

    /**
     * Restores the running state, so get and set are forwarded again.
     */
    public void resume() {
        theState.setState(2);
    }
    
    /**
     * Get an enumeration of the ObjectIds of all events that this class is interested in.
     */
    public Enumeration<ObjectId> getConsumedEvents() {
        // The three ids match the three branches in update(); an id added here has no effect
        // unless update() also handles it.
        Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
        consumedEvents.addElement(AllComponentsStarted.kOid);
        consumedEvents.addElement(OSPowerSuspend.kOid);
        consumedEvents.addElement(OSPowerResume.kOid);
        return consumedEvents.elements();
    }

    /**
     * Register an event producing component with this component.
     *
     * @exception RegistrationException If the event producer cannot be registered.
     */
    public void registerEventProducer(IEventProducer anEventProducer) throws RegistrationException {
        // A null producer is ignored rather than rejected with RegistrationException.
        if (anEventProducer != null) {
            theEventProducers.addElement(anEventProducer);
        }
    }

    /**
     * Remove an event producing component from this component
     * so that it may be garbage collected.
     *
     * @exception RegistrationException If the event producer cannot be unregistered.
     */
    public void unRegisterEventProducer(IEventProducer anEventProducer) throws RegistrationException {
        if (anEventProducer != null) {
            // Vector.removeElement removes only the first occurrence, so a producer that was
            // registered twice stays listed once.
            theEventProducers.removeElement(anEventProducer);
        }        
    }

    public void update(Event anEvent) {
        // Null or inactive events, and events without an object id, are dropped before any
        // dispatch.
        if (null == anEvent || !anEvent.isActive()) {
            return;
        }
        ObjectId theOid = anEvent.getObjectId();
        if (null == theOid) return;
        if (AllComponentsStarted.kOid.equals(theOid)) {
            // Requires init() for the power source and setDataSource() for the monitor; otherwise
            // this branch throws NullPointerException.
            theIndependentPowerSource.startCommunicating();
            theScheduledSDMonitor.startMonitoring();
        } else if (OSPowerSuspend.kOid.equals(theOid)) {
            // Only communication is paused; the lifecycle state is unchanged, so get and set are
            // still forwarded while suspended.
            theIndependentPowerSource.suspendCommunicating();
        } else if (OSPowerResume.kOid.equals(theOid)) {
            theIndependentPowerSource.resumeCommunicating();
        }
    }
    /**
     * Equivalent to get(anObjectID, 0). The fresh GetResult reaches the caller only when the
     * component is not running; otherwise the power source's result replaces it.
     */
    public GetResult get(ObjectId anObjectID) throws InvalidObjectIdException, CommunicationException {
        
        GetResult ret = new GetResult();
        
        if(theState.getState() == 2) {
            ret = theIndependentPowerSource.get(anObjectID, 0);
        } else {
            if (M11Debug.Development) M11Debug.log("Get: PowerSource not Running");
            ret.setError();
        }
        return ret;
    }

    /**
     * The retry count is passed through unchanged to the power source; this method itself never
     * retries.
     */
    public GetResult get(ObjectId anObjectID, int retry) throws InvalidObjectIdException, CommunicationException {
        GetResult ret = new GetResult();
        
        if(theState.getState() == 2) {
            ret = theIndependentPowerSource.get(anObjectID, retry);
        } else {
            if (M11Debug.Development) M11Debug.log("Get: PowerSource not Running");
            ret.setError();
        }
        return ret;

    }

    /**
     * Forwards the extra Value argument to the power source's get, under the same running-state
     * check.
     */
    public GetResult get(ObjectId anObjectID, Object Value) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        GetResult ret = new GetResult();
        
        if(theState.getState() == 2) {
            ret = theIndependentPowerSource.get(anObjectID, Value);
        } else {
            if (M11Debug.Development) M11Debug.log("Get: PowerSource not Running");
            ret.setError();
        }
        return ret;   
    }

    /**
     * Copies the power source's ids into a new Vector, so the returned enumeration does not follow
     * later changes in the source. It requires init() to have run.
     */
    public Enumeration<ObjectId> getSupportedOids() {
        Enumeration<ObjectId> eIndependent = theIndependentPowerSource.getSupportedOids();
        
        Vector<ObjectId> retVector = new Vector<ObjectId>();
        while (eIndependent.hasMoreElements()) {
            retVector.add(eIndependent.nextElement());
        }
        return retVector.elements();
    }

    /**
     * When not running, this returns a SetResult marked unsuccessful rather than throwing, so
     * callers must check the result.
     */
    public SetResult set(ObjectId anObjectID, Object Value) throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
        SetResult ret = new SetResult();
        
        if(theState.getState() == 2){
           
                ret = theIndependentPowerSource.set(anObjectID, Value);
           
        } else {
            if (M11Debug.Development) M11Debug.log("Set: PowerSource not running");
         
            ret.setSuccessful(false);
        }
        return ret;
    }

}
