package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.components.AgentHSM.AgentHsmSignal;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IEventConfigurator;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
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
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11EventConfigurator;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11OSShutdown;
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
import com.meldevo.m11.components.shutdowner.ITriggerConsumer;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This component is responsible for managing a microlink enabled device that can supply PCBE and PCBE managed end devices with power.
 */


public class MicroLinkPowerSource implements IComponent, IM11Component, IEventConsumer, IDataSource, IDataConsumer
{
  private static final Logger theLogger = LogManager.getLogger(MicroLinkPowerSource.class);
  private static final String kComponentName = "MicroLinkPowerSource";
  private static final String kComponentVersion = "1.0.0";
  private static final ComponentID kComponentID = new ComponentID(kComponentName);

  private Vector<IEventProducer> theEventProducers = new Vector<IEventProducer>(); // components do not register as consumers for events
  private M11ComponentSynchronizer theState; // current state of this component
  private IPermanentStorage thePermanentStorage; // permanent storage

  // References to helper classes
  private IConfiguration theConfiguration; // reference back to us for getting configuration data 
  private IndependentPowerSource theIndependentPowerSource; // important to signal thread start/finish
  private IDataObjectCreator theDataObjectCreator; // responsible for creating DataObjects for the various classes of UPS
  private IDeviceTranslator theDeviceTranslator;
  private IDeviceDetector theDeviceDetector; // actual microlink connectivity (long running blocking operations should be in separate threads)
  private IDataSource theDataSource;
  IScheduledShutdownMonitor theScheduledSDMonitor = null;
  /**
   * MicroLinkPowerSource ctor
   */
  public MicroLinkPowerSource()
  {
    if (M11Debug.Invocations)
    {
      M11Debug.enter(this);
    }

    if (M11Debug.Development)
    {
      M11Debug.log("MicroLinkPowerSource constructed");
    }
    theState = new M11ComponentSynchronizer(1); // just created, not ready
    if (M11Debug.Invocations)
    {
      M11Debug.exit(this);
    }
  } // MicroLinkPowerSource

  /**
   * Must run after init(): it dereferences theDeviceTranslator and reads thePermanentStorage, both
   * set only there, so calling it first throws a NullPointerException.
   */
  public void setDataSource(IDataSource theDataSource)
  {
    theLogger.trace("Setting Data Source (m11 bus)");
    this.theDataSource = theDataSource;
    //add data models that require a data source to register for source events

    IOSShutdown osShutdown = new M11OSShutdown(this.theDataSource, thePermanentStorage, theDeviceTranslator.getMicroLinkSlave());
    DataModelRegistry.addDataModel(IOSShutdown.class, osShutdown); //OS shutdown
    theLogger.info("added OSShutdown data model to DataModelRegistry");

    IUPSStatus upsStatus = new UPSStatus();
    DataModelRegistry.addDataModel(IUPSStatus.class, upsStatus); //UPS status
    theLogger.info("added UPSStatus data model to DataModelRegistry");
    
    // Kept in a field because stop() and the AllComponentsStarted branch of update() call it
    // directly instead of looking it up in the registry.
    theScheduledSDMonitor = new ScheduledShutdownMonitorThread();
    DataModelRegistry.addDataModel(IScheduledShutdownMonitor.class, theScheduledSDMonitor); //Scheduled Shutdown Monitor
    theLogger.info("added ScheduledShutdownMonitor data model to DataModelRegistry");
    
    IUPSCapabilities upsCapabilities = new UPSCapabilities(theDeviceTranslator.getMicroLinkSlave());
    DataModelRegistry.addDataModel(IUPSCapabilities.class, upsCapabilities); //UPS Capabilities
    theLogger.info("added UPSCapabilities data model to DataModelRegistry");

    //Register BypassSystem data model with DataModelRegistry
    IMicroLinkSlave microlinkSlaveComponent = PCBE_M11ComponentManager.getInstance()
        .getMicrolinkSlaveComponent();
    IBypassSystem bypassSystem = new MicroLinkBypassSystem(
        microlinkSlaveComponent, thePermanentStorage, kComponentID);
    DataModelRegistry.addDataModel(IBypassSystem.class, bypassSystem); //Bypass
    theLogger.info("added BypassSystem data model to DataModelRegistry");

    NewShutdownHandler newHandler = new NewShutdownHandler(microlinkSlaveComponent);
    DataModelRegistry.addDataModel(IShutdownHandler.class, newHandler);
    theLogger.info("added ShutdownHandler data model to DataModelRegistry");
    
    //the new handler implements both IShutdownHandler and ITriggerConsumer, use it to register the consumer
    DataModelRegistry.addDataModel(ITriggerConsumer.class, newHandler);
    theLogger.info("added TriggerConsumer data model to DataModelRegistry");

    IUserInformation newUserInfo = new M11UserInformation(thePermanentStorage);
    DataModelRegistry.addDataModel(IUserInformation.class, newUserInfo);
    theLogger.info("added UserInformation data model to DataModelRegistry");
    
    IEventConfigurator eventConfigurator = new M11EventConfigurator();
    eventConfigurator.setDataSource(theDataSource);
    DataModelRegistry.addDataModel(IEventConfigurator.class, eventConfigurator);
    theLogger.info("added EventConfigurator data model to DataModelRegistry");
    
    //data models registered for IDataSource consumer require registration for data source events
    //e.g. set/get PCBE data objects
    IBatterySystem battery = DataModelRegistry.getDataModel(IBatterySystem.class);
    if (null != battery)
    {
      battery.setDataSource(theDataSource);
    }

    IOutputSystem output = DataModelRegistry.getDataModel(IOutputSystem.class);
    if (null != output)
    {
      output.setDataSource(theDataSource);
    }

    IPCBESettings ipc = DataModelRegistry.getDataModel(IPCBESettings.class);
    if (null != ipc)
    {
      ipc.setDataSource(theDataSource);
    }
  }

  /**
   * @see com.meldevo.m11.arch.component.IComponentContainer#getInstanceOf(com.meldevo.m11.arch.ObjectId)
   */
  public Object getInstanceOf(ObjectId anObjectID) throws InvalidObjectIdException
  {
    // Only M11Component.kOid resolves, and it resolves to this instance; any other id throws
    // rather than returning null.
    Object theObject = null;

    if (anObjectID.equals(M11Component.kOid))
    {
      theObject = this;
    }
    else
    {
      throw new InvalidObjectIdException("getInstanceOf: Invalid Instance");
    }
    return theObject;
  }

  /**
   * @see com.meldevo.m11.arch.component.IComponent#getComponentName()
   */
  public String getComponentName()
  {
    return kComponentName;
  }

  /**
   * @see com.meldevo.m11.arch.component.IComponent#getComponentID()
   */
  public ComponentID getComponentID()
  {
    return kComponentID;
  }

  /**
   * @see com.meldevo.m11.arch.component.IComponent#getComponentVersion()
   */
  public String getComponentVersion()
  {
    return kComponentVersion;
  }

  /**
   * @see com.meldevo.m11.arch.component.IComponent#getInterface(com.meldevo.m11.arch.ObjectId)
   */
  public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException
  {
    // The event producer is the IndependentPowerSource, not this object, so it is null until
    // init() succeeds; the other three interfaces return this.
    Object theInterface = null; // assume failure until proven otherwise

    if (anInterfaceID.equals(DataSource.kOid))
    {
      theInterface = this; // TODO do I need to track number of callers and references ?
    }
    else if (anInterfaceID.equals(EventProducer.kOid))
    {
      theInterface = theIndependentPowerSource;
    }
    else if (anInterfaceID.equals(EventConsumer.kOid))
    {
      theInterface = this;
    }
    else if (anInterfaceID.equals(DataConsumer.kOid))
    {
      theInterface = this;
    }
    else
    {
      if (M11Debug.Development)
      {
        M11Debug.log("getInterface: bad interfac ID (anInterfaceID:" + anInterfaceID.toString() + ")");
      }
      throw new InvalidObjectIdException("Interface Not Supported");
    }
    return theInterface;
  } // getInterface

  /**
   * @see com.meldevo.m11.arch.component.IComponent#init(com.meldevo.m11.arch.storage.IPermanentStorage)
   */
  public void init(IPermanentStorage aPermanentStorage) throws ComponentFailureException
  {
    // Order matters: storage feeds Configuration and the translator, and the detector needs both
    // the creator and the translator before IndependentPowerSource is built over all of them.
    if (null != aPermanentStorage)
    {
      thePermanentStorage = aPermanentStorage;
      theConfiguration = new Configuration(thePermanentStorage, kComponentID);

      theDeviceDetector = new DeviceDetector();

      theDeviceTranslator = new MicroLinkDeviceTranslator(theDeviceDetector, thePermanentStorage, kComponentID);

      if (null != theDeviceTranslator && null != theDeviceDetector)
      {
        theDataObjectCreator = new DataObjectCreator(theConfiguration, theDeviceTranslator);
        if (null != theDataObjectCreator)
        {
          theDeviceDetector.setDataObjectCreator(theDataObjectCreator);
          theDeviceDetector.setDeviceTranslator(theDeviceTranslator);
        }
        else
        {
          if (M11Debug.Development)
          {
            M11Debug.log("init: Unable to create DOC");
          }
          throw new ComponentFailureException("init: Unable to create DOC");
        }  
      }
      else
      {
        if (M11Debug.Development)
        {
          M11Debug.log("init: Unable to create dev xlator");
        }
        throw new ComponentFailureException("init: Unable to create dev xlator");
      }

      // Any exception from constructing or initialising IndependentPowerSource becomes a
      // ComponentFailureException, and the original cause is not kept.
      try
      {
        //TODO can probably combine IPS, DOC, and DeviceDetector. Separating right now to deBUG
        theIndependentPowerSource = new IndependentPowerSource(theConfiguration, theDeviceTranslator, theDataObjectCreator, theDeviceDetector);
        theIndependentPowerSource.init();
      }
      catch (Exception e)
      {
        if (M11Debug.Development)
        {
          M11Debug.log("init: Independent PowerSource failure");
        }
        throw new ComponentFailureException("init: Independent PowerSource failure");
      }

      //register a JVM shutdown hook that shuts this component down
      ShutdownMicroLinkPowerSourceThread theShutdownQueueThread = new ShutdownMicroLinkPowerSourceThread(this);
      theShutdownQueueThread.setName("ShutdownMicroLinkPowerSourceThread");
      Runtime.getRuntime().addShutdownHook(theShutdownQueueThread);

    }
    else
    {
      if (M11Debug.Development)
      {
        M11Debug.log("init: Permanent Storage was null");
      }
      throw new ComponentFailureException("init: Permanent Storage was null");
    }
  } // MicroLinkPowerSource.init(IPermanentStorage)

  /**
   * @see com.meldevo.m11.arch.component.IComponent#start()
   */
  public void start() throws ComponentFailureException
  {
    // State 2 is the only state in which get() and set() forward to IndependentPowerSource.
    // Communication itself starts later, on AllComponentsStarted.
    theState.setState(2); // beyond this point we are considered running.

    // Signal agent HSM that M11 started
    IAgentHsm agentHsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();
    // A missing HSM is logged, not thrown, so start() still completes and the component stays
    // running.
    if (agentHsm != null)
    {
      theLogger.info("start() - sending M11 Started Event to HSM!");
      agentHsm.fireHsmEvent(AgentHsmSignal.M11_STARTED);
    }
    else
    {
      theLogger.error("start() - unable to send M11 Started Event to HSM!");
    }
  } // start(void)

  /**
   * @see com.meldevo.m11.arch.component.IComponent#start(ITemporaryStorage)
   */

  public void start(ITemporaryStorage aTemporaryStorage) throws ComponentFailureException
  {
    // WARNING - NOT SUPPORTING PERSISTENCE AT THIS TIME!!!
    if (M11Debug.Development)
    {
      M11Debug.log("MicroLinkPowerSource.start() - called");
    }
    start(); // just call the above method to ignore params
  } // start(ITemporaryStorage)

  /**
   * Stops all threads that are executing and sets the M11 Component state to NOT_AVAILABLE.
   * @see com.meldevo.m11.arch.component.IComponent#stop()
   */
  public void stop()
  {
    theLogger.debug("stopping MicroLinkPowerSource");
    
    
    
    /**
     * request to dump the status of the outlet groups only for units that are not Back-UPS.
     * Because of the switched groups.
     */
    IUPSCapabilities theUpsCapabilities = DataModelRegistry
        .getDataModel(IUPSCapabilities.class);
    if (theUpsCapabilities != null && !theUpsCapabilities.isBackUPS())
    {
      IOutletSystem outlets = DataModelRegistry
          .getDataModel(IOutletSystem.class);

      theLogger.debug("Getting outlet system to check timers and status at shutdown of PCBE: "
          + outlets);

      if (null != outlets)
      {
        // for each outlet group
        ArrayList<ISwitchedOutletGroup> outletGroups = (ArrayList<ISwitchedOutletGroup>) (ArrayList) outlets
            .getAllOutletGroups();

        for (ISwitchedOutletGroup outletGroup : outletGroups)
        {
          theLogger
              .info(String
                  .format(
                      "Outlet Group (%s) Timers: TOffD = %d, SOffD = %d, TOnD = %d, Status: %d",
                      outletGroup.getOutletLabel(),
                      outletGroup.getTurnOffCountdown(),
                      outletGroup.getStayOffCountdown(),
                      outletGroup.getTurnOnCountdown(),
                      outletGroup.getOutletStatus()));
        }
      }
    }
    /*
     * Get the status of the input voltages.
     */
    IInputSystem inputs = DataModelRegistry
        .getDataModel(IInputSystem.class);
    theLogger.debug("Getting input system to check input status: "
        + inputs);
    if (null != inputs)
    {
      theLogger.info("Input Status: " + inputs.getInputStatusBFValue());
    }
    
    // State drops to 1 first, so get() and set() arriving during teardown return errors instead of
    // reaching objects that are about to be nulled.
    theState.setState(1); // changes our state to not available
    // The shutdown-started signal goes to the slave before communicators stop, so it is sent while
    // the link is still being serviced.
    if (null != theDeviceTranslator) // Signal Microlink HSM that shutdown has started
    {
    	IMicroLinkSlave theSlave = theDeviceTranslator.getMicroLinkSlave();
    	if(null != theSlave)
    	{
    		theLogger.info("() - signalling uL HSM that OS shutdown has started");
    		theSlave.sendShutdownStartedSignal();
    	}

    }
    if (null != theIndependentPowerSource)
    {
      theIndependentPowerSource.stopCommunicating(); // all communicators

    }
    if (null != theDeviceTranslator) // stop the microlink slave component
    {
      IMicroLinkSlave theSlave = theDeviceTranslator.getMicroLinkSlave();
      if (null != theSlave)
      {
        theSlave.stopTranslator();

      }
      theDeviceTranslator = null;
    }

    theIndependentPowerSource = null;
    theDataObjectCreator = null;
    theDeviceTranslator = null;
    theDeviceDetector = null;
    // theScheduledSDMonitor is created only in setDataSource(); if that never ran, this line
    // throws after everything else has already been torn down.
    theScheduledSDMonitor.stopMonitoring();
    // TODO delete input/output equipment instances
    M11Debug.log("stopped!");
  } // stop(void)

  /**
   * @see com.meldevo.m11.arch.component.IComponent#stop(com.meldevo.m11.arch.storage.ITemporaryStorage)
   */
  public void stop(ITemporaryStorage aTemporaryStorage)
  {
    stop(); // just stop, ignoring the caller's temp storage. WE don't make persistent data.
  }

  /**
   * @see com.meldevo.m11.arch.component.IComponent#suspend()
   */
  public void suspend()
  {
    // Only the state changes; communicators keep running, but get() and set() return errors until
    // resume() restores state 2.
    theState.setState(3); // suspended
  } // suspend(void)

  /**
   * @see com.meldevo.m11.arch.component.IComponent#resume()
   */
  public void resume()
  {
    theState.setState(2); // running again
  } // resume

  /*
   * Event Consumer Interface methods
   */

  /**
   * @see com.meldevo.m11.arch.event.IEventConsumer#getConsumedEvents()
   */
  public Enumeration<ObjectId> getConsumedEvents()
  {
    // A fresh collection is built on every call; these three ids are what update() acts on.
    Vector<ObjectId> theConsumableEventsCollection = new Vector<ObjectId>();

    theConsumableEventsCollection.addElement(AllComponentsStarted.kOid); // so we know when we can start communicating
    theConsumableEventsCollection.addElement(OSPowerSuspend.kOid); // So we close communications/resources
    theConsumableEventsCollection.addElement(OSPowerResume.kOid); // So we reestablish communications/resources

    return theConsumableEventsCollection.elements();
  } // getConsumedEvents

  /**
   * @see com.meldevo.m11.arch.event.IEventConsumer#registerEventProducer(com.meldevo.m11.arch.event.IEventProducer)
   */
  public void registerEventProducer(IEventProducer aProducer) throws RegistrationException
  {
    if (null != aProducer)
    {
      theEventProducers.addElement(aProducer);
    }
  } // registerEventProducer

  /**
   * @see com.meldevo.m11.arch.event.IEventConsumer#unRegisterEventProducer(com.meldevo.m11.arch.event.IEventProducer)
   */
  public void unRegisterEventProducer(IEventProducer aProducer) throws RegistrationException
  {
    if (null != aProducer)
    {
      theEventProducers.removeElement(aProducer);
    }
  } // unRegisterEventProducer

  /**
   * @see com.meldevo.m11.arch.event.IEventConsumer#update(com.meldevo.m11.arch.event.Event)
   */
  public void update(Event anEvent)
  {
    // Inactive events and events with a null id are ignored.
    if (null != anEvent && anEvent.isActive()) // not interested in events that are not active
    {
      ObjectId theEventId = anEvent.getObjectId();
      if (null != theEventId)
      {
        if (AllComponentsStarted.kOid.equals(theEventId)) // if AllComponentsStarted is confirmed, then Inter-Component communication should be up so we can start communicating
        {
          // Assumes init() and setDataSource() have both run, because theIndependentPowerSource
          // and theScheduledSDMonitor are dereferenced without null checks.
          theIndependentPowerSource.startCommunicating(); // all communicators
          theScheduledSDMonitor.startMonitoring();
        }
        else if (OSPowerSuspend.kOid.equals(theEventId))
        {
          theIndependentPowerSource.suspendCommunicating(); // all communicators
        }
        else if (OSPowerResume.kOid.equals(theEventId))
        {
          theIndependentPowerSource.resumeCommunicating(); // all communicators
        }
      }
    }
  } // update

  /* Data Source Interface Methods */
  /**
   * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId)
   */
  public GetResult get(ObjectId anObject) throws InvalidObjectIdException, CommunicationException
  {
    GetResult theResult = new GetResult();
    // When not running, an empty GetResult is returned with its error flag set, rather than an
    // exception being thrown.
    if (theState.getState() == 2) // if this is running
    {
      // A timeout of 0 is passed through as is; its meaning is up to IndependentPowerSource.
      theResult = theIndependentPowerSource.get(anObject, 0); // get it with timeout 0
    }
    else
    {
      if (M11Debug.Development)
      {
        M11Debug.log("Get: PowerSource not Running");
      }
      theResult.setError();
    }
    return theResult;
  } // get(objectID) 

  /**
   * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId, int)
   */
  public GetResult get(ObjectId anObject, int timeOut) throws InvalidObjectIdException, CommunicationException
  {
    GetResult theResult = new GetResult();
    if (theState.getState() == 2) // if this is running
    {
      theResult = theIndependentPowerSource.get(anObject, timeOut); // get it (with given timeout)
    }
    else
    {
      if (M11Debug.Development)
      {
        M11Debug.log("Get: PowerSource not Running");
      }
      theResult.setError();
    }
    return theResult;
  } // get(objectID, timeout)

  /**
   * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId, java.lang.Object)
   */
  public GetResult get(ObjectId anObjectID, Object aParameterBlock) throws InvalidObjectIdException, CommunicationException,
      InvalidValueException
  {
    GetResult theResult = new GetResult();
    if (theState.getState() == 2) // if this is running
    {
      theResult = theIndependentPowerSource.get(anObjectID, aParameterBlock); // get it with the parameter block
    }
    else
    {
      if (M11Debug.Development)
      {
        M11Debug.log("Get: PowerSource not Running");
      }
      theResult.setError();
    }
    return theResult;
  } // get(objectID, parameterblock)

  /**
   * @see com.meldevo.m11.arch.datasource.IDataSource#getSupportedOids()
   */
  public Enumeration<ObjectId> getSupportedOids()
  {
    // The source's items are copied into a new Vector, so callers enumerate a snapshot. It is not
    // state-checked and throws if called before init() or after stop().
    Enumeration doTheseSupport = theIndependentPowerSource.getSupportedOids();
    Vector<ObjectId> temp = new Vector<ObjectId>();
    while (doTheseSupport.hasMoreElements())
    {
      ObjectId anOid = (ObjectId) doTheseSupport.nextElement();
      temp.add(anOid);
    }
    return (temp.elements());
  }

  /**
   * @see com.meldevo.m11.arch.datasource.IDataSource#set(com.meldevo.m11.arch.ObjectId, java.lang.Object)
   */
  public SetResult set(ObjectId anObject, Object aValue) throws InvalidValueException, InvalidObjectIdException,
      CommunicationException
  {
    SetResult theResult = new SetResult();
    if (theState.getState() == 2)
    {
      theResult = theIndependentPowerSource.set(anObject, aValue);
    }
    else
    {
      if (M11Debug.Development)
      {
        M11Debug.log("Set: PowerSource not running");
      }
      // Signals "not running" through an unsuccessful SetResult, matching the error result that
      // get() returns.
      theResult.setSuccessful(false);
    }
    return theResult;
  } // set
} // MicroLinkPowerSource
