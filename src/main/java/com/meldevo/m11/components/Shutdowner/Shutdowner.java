package com.meldevo.m11.components.Shutdowner;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.shutdowner.ShutdownState;
import com.meldevo.m11.components.shutdowner.ShutdownerletManager;
import com.meldevo.m11.components.shutdowner.Trigger;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryAdded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorOk;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassDisabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.HumidityNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.TemperatureNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownCanceled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.host.directory.ComponentDirectory;
import com.meldevo.m11.ds.host.directory.ExeDirectory;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSHibernationSupport;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.BulkAddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.BulkRemoveShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownSystem;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;
import com.meldevo.m11.ds.services.shutdownGroup.TotalShutdownDelay;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Group;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Name;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.Shutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.TimeToExecute;
import com.meldevo.pcns.ServiceManager;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/********************************************************************
 * <p>Title: Shutdowner </p>
 *
 * <p>Description: The Shutdowner Component.  Reacts to systems events 
 *  with triggers to initiate shutdown execution.</p>
 *******************************************************************/

public class Shutdowner
    implements IComponent, IM11Component, IDataSource, IDataConsumer {

  /****************************************************************************
   *     O v e r r i d a b l e   S y s t e m   B e h a v i o u r
   ***************************************************************************/

/********************************************************************
 Method: getInstanceOf
 Desc:   Retrieves the component instance handle
 Arg:    Object ID of the component
 Ret:    component instance handle
 throws: InvalidObjectIdException if component can't be retrieved
 *******************************************************************/
public Object getInstanceOf(ObjectId anOid)
throws InvalidObjectIdException {

  Object anInterface = null;

  if (anOid.equals(M11Component.kOid)) {
    anInterface = this;
  }
  else {
    DEBUG.Log("Shutdowner","Invalid Instance",new ParameterDebugModel(anOid));
    throw new InvalidObjectIdException();
  }

  return anInterface;
}


/********************************************************************
 Method: init
 Desc:   Initialize the component
 Arg:    Component directory storage handle
 Ret:    N/A
 throws: ComponentFailureException if component failed to initialize
 *******************************************************************/
public void init(IPermanentStorage aPermanentStorageRef)
throws ComponentFailureException {

  //save a reference to the permanent storage so we don't have to reread it all
  //the time
  thePermanentStorage = aPermanentStorageRef;

  // A fresh state is made here, before the sequencer, because the sequencer is built with this
  // state object. The state stays disabled until start() finishes, so get and set fail until then.
  theState = new ShutdownState(null, ServiceManager.getInstance());

  //don't start the shutdown sequencer in start() because we need the interface
  //from it early so we can pass it to the triggers
  try {
    String hostname = null;
    System.getProperties();
    try {
      hostname = InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e) {
      // If the local host name cannot be resolved, the operating system name stands in as the host
      // name, so the sequencer always gets a non-null string when the property exists.
      hostname = (String)System.getProperties().get("os.name");
    }
    // The sequencer is created in init rather than start because the triggers below need it at
    // construction, and getInterface hands it out as the event producer.
    theShutdownSequencer = new ShutdownSequencer(theState, this, hostname);
  }
  catch (Exception e) {
    DEBUG.Log("Shutdowner", "Init:  shutdown sequencer",
              new StackTraceDebugModel(e));
    throw new ComponentFailureException("Shutdowner failed to initialize ");
  }

  // A new trigger list is built on every init. A restart from temporary storage replaces it later
  // in start(ITemporaryStorage).
  theTriggers = new Trigger(theShutdownSequencer, theState);

  //read the stored triggers and shutdown type out of permanent storage
  Object temp = null;
  try {
    // A missing or unreadable trigger entry is only logged. The component then starts with no
    // triggers instead of failing init.
    Vector triggerVector = (Vector) thePermanentStorage.readData(getComponentID(),
        kTriggersIdentifier);

    Enumeration e = triggerVector.elements();
    while (e.hasMoreElements()) {
      theTriggers.addTrigger( (VariableBinding) e.nextElement());
    }

  }
  catch (Exception e) {
    DEBUG.Log("Shutdowner", "Init:  could not read from permanent storage");
  }

  try {
    // A missing shutdown type entry falls back to 0, normal shutdown. Other exceptions, such as a
    // ClassCastException from a stored non-Integer, are not caught here.
    theOSShutdownType = ((Integer)thePermanentStorage.readData(this.getComponentID(),
        kOSShutdownTypeIdentifier)).intValue();
  }
  catch (StorageEntryException e) {
    theOSShutdownType = 0;
  }
}


/********************************************************************
 Method: start
 Desc:   Start the component
 Arg:    N/A
 Ret:    N/A
 throws: ComponentFailureException if component failed to start
 *******************************************************************/
public void start()
throws ComponentFailureException {

  // Set up the resource bundle for the shutdownletFormatter
  theShutdownSequencer.setResourceBundleLocation(kResourceBundle);

  String rootDir = null;
  String directory = null;
  try {
    // setDataSource must have been called before start, or this get fails on a null data source
    // and the component fails to start.
    GetResult result = theDataSource.get(ComponentDirectory.kOid);
    rootDir = (String) result.getValue();
  }
  catch (Exception e) {
    DEBUG.Log("Shutdowner", "Start: bad get", new StackTraceDebugModel(e));
    throw new ComponentFailureException("Shutdowner failed to initialize ");
  }

  try {
    GetResult result = theDataSource.get(ExeDirectory.kOid);
    directory = (String) result.getValue();
  }
  catch (Exception e) {
    DEBUG.Log("Shutdowner", "Start: bad get", new StackTraceDebugModel(e));
    throw new ComponentFailureException("Shutdowner failed to initialize ");
  }

  try {
    // The shutdownerlet manager is built from the component directory and exe directory read
    // above, and it must exist before the state is enabled. get and set use it without null checks
    // once the state is enabled.
    theShutdownerletManager = new ShutdownerletManager(rootDir, directory, thePermanentStorage);

  }
  catch (Exception e) {
    DEBUG.Log("Shutdowner", "Start: shutdownerlet manager failed",
              new StackTraceDebugModel(e));
    throw new ComponentFailureException("Shutdowner failed to initialize ");
  }

  //set enabled only after new shutdownerlet manager has been constructed
  theState.enable();
}


/********************************************************************
 Method: start
 Desc:   Start the component
 Arg:    Tempory storage Handle
 Ret:    N/A
 throws: ComponentFailureException Component can't be initialized
 *******************************************************************/
public void start(ITemporaryStorage aTemporaryStorageRef)
throws ComponentFailureException {

  // This start must come after init, because start() uses the sequencer and permanent storage that
  // init set up.
  Vector elements = aTemporaryStorageRef.getVector();
  // The order must match stop(ITemporaryStorage): the triggers are at index 0 and the state at
  // index 1. These restored objects replace the ones that init created.
  theTriggers = (Trigger) elements.elementAt(0);
  theState = (ShutdownState) elements.elementAt(1);

  // start the component regularly
  start();
}


/********************************************************************
 Method: stop
 Desc:   System is Stopping, unregister from everything, and get ready
 to terminate
 Arg:    N/A
 Ret:    N/A
 throws: N/A
 *******************************************************************/
public void stop() {
  // The state is disabled first so that get and set calls arriving during teardown return errors
  // instead of touching fields that are about to become null.
  theState.disable();

  //force encapsulated shutdown sequencer operation to stop
  theShutdownSequencer.cancel_all_shutdowns();

  //no need to do any work here at the Shutdowner level.  Shutdowner subareas
  //will initiate unregistration as a result of the stops on them below
  theDataSource = null;

  // The triggers are stopped before their reference is cleared, so they can unregister from the
  // events they consume.
  theTriggers.stop();
  theTriggers = null;

  theShutdownSequencer = null;

  theShutdownerletManager = null;
}


/********************************************************************
 Method: stop
 Desc:   System is stopping. Component must track state for the next
 start call
 Arg: temporary data storage reference <ITemporaryStorage>
 Ret: N/A
 *******************************************************************/
public void stop(ITemporaryStorage aTemporaryStorageRef) {
  Vector elements = new Vector();
  // The order written here, triggers then state, is the order start(ITemporaryStorage) reads back
  // by index.
  elements.addElement(theTriggers);
  elements.addElement(theState);

  aTemporaryStorageRef.saveVector(elements);

  // The state is saved before stop() runs, so it is saved while still enabled; a restart from
  // temporary storage re-enables it in start() anyway.
  stop();
}


/********************************************************************
 Method: getInterface
 Desc:   Retrieves component's instance handles
 Arg:    Component ID <ObjectId>
 Ret:    component instance <Object>
 throws: InvalidObjectIdException if component can't be retrieved
 *******************************************************************/
public Object getInterface(ObjectId anOid)
throws InvalidObjectIdException {

  Object anInterface = null;

  if (anOid.equals(DataSource.kOid)) {
    anInterface = this;
  }
  else if (anOid.equals(DataConsumer.kOid)) {
    anInterface = this;
  }
  else if (anOid.equals(EventConsumer.kOid)) {
    // The event consumer interface is the trigger list itself, and the event producer is the
    // sequencer. Both are null until init and again after stop.
    anInterface = theTriggers;
  }
  else if (anOid.equals(EventProducer.kOid)) {
    anInterface = theShutdownSequencer;
  }
  else {
    DEBUG.Log("Shutdowner", "getInterface: bad interfac ID (anInterfaceID)",
              new ParameterDebugModel(anOid));
    throw new InvalidObjectIdException("Interface Not Supported");
  }

  return anInterface;
}


/********************************************************************
 Method: getComponentName
 Desc:   Returns the Component's name
 Arg:    N/A
 Ret:    Name of component <String>
 *******************************************************************/
public String getComponentName() {
  return kComponentName;
}


/********************************************************************
 Method: getComponentID
 Desc:   Returns the Component's ID
 Arg:    N/A
 Ret:    Component's ID <ComponentID>
 *******************************************************************/
public ComponentID getComponentID() {
  // A new ComponentID is built on each call; the permanent storage reads and writes rely on it
  // identifying the same component each time.
  return new ComponentID(kComponentID);
}
/********************************************************************
 Method: getComponentVersion
 Desc:   Returns the Component's version
 Arg:    N/A
 Ret:    Version of the component <String>
 *******************************************************************/
public String getComponentVersion() {
  return kComponentVersion;
}


/****************************************************************************
 *     D a t a   S o u r c e   M e t h o d s
 ***************************************************************************/

/********************************************************************
 Method: setDataSource
 Desc:   Stores the data source used for directory lookups
 Arg:    Data Source <IDataSource>
 Ret:    N/A
 *******************************************************************/
public void setDataSource(IDataSource aDataSourceRef) {
  theDataSource = aDataSourceRef;
}


/********************************************************************
 Method: get
 Desc:   Get the data for the given Oid
 Arg:    ObjectID <ObjectId>
 Ret:    GetResult <GetResult>
 throws: InvalidObjectIdException
 throws: CommunicationException
 *******************************************************************/
public GetResult get(ObjectId anObjectId)
throws InvalidObjectIdException, CommunicationException {

  //create base return object
  GetResult aResult = new GetResult();

  //If shutdown library isn't initialized, then get stubs aren't valid.
  if (!theState.isShutdownerEnabled()) {
    // Every get fails while the component is not enabled, that is before start completes or after
    // stop.
    aResult.setError();
    return aResult;
  }

  //handle child services and services which aren't on components
  /*****************************************************************/
  if (anObjectId.equals(ShutdownTriggers.kOid)) {
    aResult.setValue(theTriggers.getTriggers());
    return aResult;
  }
  else if (anObjectId.equals(TotalShutdownDelay.kOid)) {
    /** For each Shutdownerlet, add the DelayBeforeExecuting value to the
        TimeToExecute value (in seconds). Largest value found is the value
        to be returned.
     **/
    aResult.setValue(get_total_shutdown_delay());
    return aResult;
  }
  else if (anObjectId.equals(Name.kOid)) {
    aResult.setValue(theShutdownerletManager.getAll(anObjectId));
    return aResult;
  }
  else if (anObjectId.equals(TimeToExecute.kOid)) {
    aResult.setValue(theShutdownerletManager.getAll(anObjectId));
    return aResult;
  }
  else if (anObjectId.equals(DelayBeforeExecuting.kOid)) {
    aResult.setValue(theShutdownerletManager.getAll(anObjectId));
    return aResult;
  }
  else if (anObjectId.equals(OSHibernationSupport.kOid)) {
    //added check for loaded library is loaded.
    if (theLibraryIsLoaded && nativeIsHibernationSupported()) {
      aResult.setValue(new Integer(1));
    }
    else {
      aResult.setValue(new Integer(0));
    }
    return aResult;
  }
  else if (anObjectId.equals(OSShutdownType.kOid)) {
    //check to make sure hibernation is still supported
    if ( (theOSShutdownType == 1) &&
        (!theLibraryIsLoaded || !nativeIsHibernationSupported())) {
      //hibernation is not supported and the OSShutdownType was hibernate.
      //reset value for next boot time
      theOSShutdownType = 0;
      try {
        thePermanentStorage.writeData(this.getComponentID(),
                                      kOSShutdownTypeIdentifier,
                                      new Integer(theOSShutdownType));
      }
      catch (Exception e) {
        DEBUG.Log("Shutdowner",
                  "Get: could not overwrite value in permanent storage to default (theOSShutdownType)");
      }
      //update the name of the executable which will be used to shutdown
      writeExecutableName();
    }

    aResult.setValue(new Integer(theOSShutdownType));
    return aResult;
  }
  //no shutdownerlets are returned here, directed below
  /*****************************************************************/

  //error on everything else
  aResult.setError();
  return aResult;
}


/************************************************************************
 Method: get
 Desc:   Gets the available Shutdownerlets, all attributes of a specific
 Shutdownerlet, all instances of a specific attribute, or all instances
 of a specific attribute Shutdownerlet
 Arg:    ObjectID <ObjectId>
 Service type <int>
 Ret:    GetResult <GetResult>
 throws: InvalidObjectIdException
 throws: CommunicationException
 ************************************************************************/
public GetResult get(ObjectId anObjectId, int serviceType) throws
    InvalidObjectIdException, CommunicationException {
  //create base return object
  GetResult aResult = new GetResult();

  //If shutdown library isn't initialized, then get stubs aren't valid.
  if (!theState.isShutdownerEnabled()) {
    DEBUG.Log("Shutdowner", "Get:  shutdowner not initialized");
    aResult.setError();
    return aResult;
  }

  switch (serviceType) {
    /** 0 = A get of anObjectId and ObjectId instance **/
    case 0: {
      aResult = get(anObjectId);
      break;
    }
      /** 1 = A get of anObjectId.availability of anObjectId and return availability object */
    case 1: {
      // This check always passes, because the method already returned above when the shutdowner
      // was not enabled. So service type 1 always reports availability true.
      if (theState.isShutdownerEnabled()) {
        aResult.setValue(new Availability(true));
      }
      break;
    }
      /** 2 = True Bulk Get not applicable since each Shutdownerlet is being treated as a subdevice. */
    case 2: {
      //error on everything else
      aResult = new GetResult();
      aResult.setError();
      break;
    }
      /** 3 = A get of anObjectId.availability passing the formatters for each of the
          Shutdowner Shutdownerlets (applicable to anObjectId Oids Name only).
          if not anObjectId Name then error, otherwise use Shutdownerlets
       */
    case 3: {
      aResult = new GetResult();
      if (anObjectId.equals(Name.kOid)) {
        aResult.setValue(theShutdownerletManager.getAllFormatters(anObjectId));
      }
      else {
        //error on everything else
        aResult.setError();
      }
      break;

    }
    default: {
      /** any other service type is an invalid request */
      DEBUG.Log("Shutdowner", "Get:  bad ID or type",
                new ParameterDebugModel(anObjectId,
                                        new Integer(serviceType)));
      // Service types outside 0 to 3 throw instead of returning an error result.
      throw new InvalidObjectIdException();
    }
  }
  return aResult;
}


/********************************************************************
 Method: get
 Desc:   Get data from Oid name and instance identifier
 Arg:    ObjectID <ObjectId>
 ObjectInstance <Object>
 Ret:    GetResult <GetResult>
 throws: InvalidObjectIdException
 throws: CommunicationException
 throws: InvalidValueException
 *******************************************************************/
public GetResult get(ObjectId anObjectId, Object anObjectInstance)
throws InvalidObjectIdException, CommunicationException, InvalidValueException {

  //throwing an invalid object ID because we have no ID's that can
  //individually denote themselves.
  throw new InvalidObjectIdException(
      "This component does not support this method.");
}


/********************************************************************
 Method: set
 Desc:   Set the Data
 Arg:    ObjectID <ObjectId>
 Value <Object>
 Ret:    SetResult <SetResult>
 throws: InvalidValueException
 throws: Invalid Object ID
 throws: Comm Exception
 *******************************************************************/
//shared zero value for the bindings of bulk added or removed triggers
public static final Integer kZero = new Integer(0);

public SetResult set(ObjectId anOid, Object aValue)
throws InvalidValueException, InvalidObjectIdException,
    CommunicationException {

  // Create a return object
  SetResult aResult = new SetResult();
  //if shutdown is happening, we consider the whole system disabled.
  if (!theState.isShutdownerEnabled() || theState.isFinalShutdown() == true) {
    DEBUG.Log("Shutdowner", "Set:  Shutdowner not initialized");
    aResult.setSuccessful(false);
    return aResult;
  }

  /*   1 = Oid AddShutdownTrigger
        aValue = Value is of type VariableBinding.

       To add a Shutdown Trigger the binding is appended to the list of
       existing Triggers and the list is written to permanent storage.
     */
  if (anOid.equals(AddShutdownTrigger.kOid)) {
    //Check for shutdown on events which are not allowed.  This is done in addition
    //to the filter on shutdown by events so that shutdown will not occur
    //even if a non-M11 component does an AddShutdownTrigger on something funny
    if (aValue instanceof VariableBinding
        && ((VariableBinding) aValue).getObjectId() != null
        && !oid_ok_to_shutdown_on(((VariableBinding) aValue).getObjectId())) {
      // A rejected trigger is neither added nor persisted, and the result stays unsuccessful.
      aResult.setSuccessful(false);
    }
    else {
      VariableBinding aBinding = (VariableBinding) aValue;
      // The trigger is added in memory before the write. If the write fails, the trigger stays
      // active in memory but is not persisted, and the result keeps its default success value.
      theTriggers.addTrigger(aBinding);
      //write out changes to triggers to permanent storage

      try {
        thePermanentStorage.writeData(getComponentID(),
                                      kTriggersIdentifier,
                                      theTriggers.getTriggers());
        aResult.setSuccessful(true);
      }
      catch (Exception e) {
        DEBUG.Log("Shutdowner",
                  "Set:  could not write to permanent storage (theTriggers.getTriggers())",
                  new ParameterDebugModel(theTriggers.getTriggers()));
      }
    }
    return aResult;
  }

  /* 2=Oid BulkAddShutdownTrigger
     aValue = Vector of ObjectId strings.

     For each string a VariableBinding with the value 0 is created and added
     to the shutdown triggers list.
     */
  //TODO: seems to me that about 1/2 of this stuff should be done in the
  //trigger object.  This way it gets reverified upon resynch too.

  if (anOid.equals(BulkAddShutdownTrigger.kOid)) {
    // aValue must be a Vector of ObjectId strings, or a ClassCastException is thrown. These bulk
    // triggers skip the recovery event check that AddShutdownTrigger applies.
    Iterator e = ( (Vector) aValue).iterator();
    while (e.hasNext()) {
      String oidstring = (String) e.next();
      ObjectId aShutdownTrigger = new ObjectId(oidstring);

      //Create the binding and add the ShutdownTrigger
      VariableBinding aBinding = new VariableBinding(aShutdownTrigger, kZero);
      theTriggers.addTrigger(aBinding);
    }
    //write out changes to triggers to permanent storage
    try {
      // The whole trigger list is rewritten once, after all additions, rather than once per
      // trigger.
      thePermanentStorage.writeData(getComponentID(),
                                    kTriggersIdentifier,
                                    theTriggers.getTriggers());
      aResult.setSuccessful(true);
    }
    catch (Exception ex) {
      DEBUG.Log("Shutdowner",
                "Set:  could not write to permanent storage (theTriggers.getTriggers())",
                new ParameterDebugModel(theTriggers.getTriggers()));
      aResult.setSuccessful(false);
    }

    return aResult;
  }
  if (anOid.equals(BulkRemoveShutdownTrigger.kOid)) {
    Iterator e = ( (Vector) aValue).iterator();
    while (e.hasNext()) {
      String oidstring = (String) e.next();
      ObjectId aShutdownTrigger = new ObjectId(oidstring);

      //Create the binding and remove the ShutdownTrigger
      VariableBinding aBinding = new VariableBinding(aShutdownTrigger, kZero);
      // Removal uses a binding with value 0, so it only matches triggers that were stored with the
      // value 0, such as bulk added ones.
      theTriggers.removeTrigger(aBinding);
    }
    //write out changes to triggers to permanent storage
    try {
      thePermanentStorage.writeData(getComponentID(),
                                    kTriggersIdentifier,
                                    theTriggers.getTriggers());
      aResult.setSuccessful(true);
    }
    catch (Exception ex) {
      DEBUG.Log("Shutdowner",
                "Set:  could not write to permanent storage (theTriggers.getTriggers())",
                new ParameterDebugModel(theTriggers.getTriggers()));
      aResult.setSuccessful(false);
    }

    return aResult;
  }
  /*  3 = Oid RemoveShutdownTrigger
         aValue = VariableBinding

         The binding representing the Shutdown Trigger of interest is removed
         from the list of existing triggers and the list is written to
         permanent storage.
         */
  else if (anOid.equals(RemoveShutdownTrigger.kOid)) {
    VariableBinding aBinding = (VariableBinding) aValue;
    // aValue must be a VariableBinding. As with adding, a failed write leaves the in-memory
    // removal in place.
    theTriggers.removeTrigger(aBinding);
    //write out changes to triggers to permanent storage
    try {
      thePermanentStorage.writeData(getComponentID(),
                                    kTriggersIdentifier,
                                    theTriggers.getTriggers());
      aResult.setSuccessful(true);
    }
    catch (Exception e) {
      DEBUG.Log("Shutdowner",
                "Set:  could not write to permanent storage (theTriggers.getTriggers())",
                new ParameterDebugModel(theTriggers.getTriggers()));
    }

    return aResult;
  }

  /* 4 = Oid ShutdownSystem
         aValue = Integer - shutdown type

         Starts a shutdown of the operating system through the shutdown sequencer.
         */
  else if (anOid.equals(ShutdownSystem.kOid)) {
    //idea: get integer value, if it is not PowerDown, HibernateSystem, SupendToRam
    //then throw an invalid value exception!
    theShutdownSequencer.start_shutdown(anOid, (Integer) aValue);
    aResult.setSuccessful(true);
    return aResult;
  }

  /* Oids below the shutdownerlet group are passed to the Shutdownerlet
         Manager along with the ObjectId and value of the VariableBinding. */
  else if (anOid.isGreaterThan(Group.kOid)) {
    // For shutdownerlet OIDs, aValue must be a VariableBinding. Its ObjectId picks the
    // shutdownerlet and its value is what gets set.
    VariableBinding aBinding = (VariableBinding) aValue;
    ObjectId aBindingOid = aBinding.getObjectId();
    Object value = aBinding.getValue();
    aResult = theShutdownerletManager.set(aBindingOid, anOid, value);
    return aResult;
  }
  //set the type of shutdown to perform, as specified in the UI.
  else if (anOid.equals(OSShutdownType.kOid)) {
    // The value is parsed from its string form, so either an Integer or a numeric String is
    // accepted. A non-numeric value throws NumberFormatException, and only 0 or 1 are stored.
    Integer i = new Integer(aValue.toString());
    if (i.intValue() == 0) {
      theOSShutdownType = 0;
    }
    else if (i.intValue() == 1) {
      theOSShutdownType = 1;
    }
    else {
      throw new InvalidValueException();
    }
    try {
      thePermanentStorage.writeData(this.getComponentID(),
                                    kOSShutdownTypeIdentifier,
                                    new Integer(theOSShutdownType));
      aResult.setSuccessful(true);
    }
    catch (Exception e) {
      DEBUG.Log("Shutdowner",
                "Set:  could not write to permanent storage (theOSShutdownType)",
                new ParameterDebugModel(new Integer(theOSShutdownType)));
      aResult.setSuccessful(false);
    }
    // The executable name is refreshed after every change of type, even if the write failed.
    writeExecutableName();
    return aResult;
  }

  // An OID that matches no branch returns a fresh result with no success flag set.
  return aResult;
}


/********************************************************************
 Method: getSupportedOids
 Desc:   Return a list of all supported Oids
 Arg:    N/A
 Ret:    List <Enumeration>
 *******************************************************************/
public Enumeration getSupportedOids() {
  //OID is 'M11::Shutdowner::shutdownerlet::ShutdownerletName'::'Shutdowner Property'::'Instance Value'::ObjectID
  //shutdownerletName and Instance value are variable, and required).
  //in this case, this is for 'M11::Shutdowner::shutdownerlet::ShutdownerletName'::'Shutdowner Property'
  //since it's birth name has the attribute name embedded in it.
  Vector supported = new Vector();

  // This is the shutdown group OID from the services package, not the shutdownerlet group OID that
  // set() compares against. The bulk OIDs are not listed here even though set() accepts them.
  ObjectId anOid = com.meldevo.m11.ds.services.shutdownGroup.Group.kOid;
  supported.addElement(anOid);
  anOid = AddShutdownTrigger.kOid;
  supported.addElement(anOid);
  anOid = RemoveShutdownTrigger.kOid;
  supported.addElement(anOid);
  anOid = ShutdownSystem.kOid;
  supported.addElement(anOid);
  anOid = TotalShutdownDelay.kOid;
  supported.addElement(anOid);
  anOid = OSHibernationSupport.kOid;
  supported.addElement(anOid);
  anOid = OSShutdownType.kOid;
  supported.addElement(anOid);
  return supported.elements();
}


/*****************************************************************************
 * S u p p o r t   M e t h o d s
 ****************************************************************************/
public void shutdownAllDependents() {
  // A null value is sent to the Shutdown attribute of every shutdownerlet; the main version's
  // OS shutdownerlet refuses that set and takes the Shutdown event instead.
  theShutdownerletManager.setAll(Shutdown.kOid, null);
  theShutdownerletManager.updateAll(new Event(Shutdown.kOid));
}

//this method returns true if the sent oid does not match one of
//a set of oid's but it isn't possible to test for them all
//there are 2 hopefully minor problems here though:
// 1) it is possible that new ID's will get added in maintenance changes and not updated here
// 2) it is possible that ID's in here might not exist.  It is less likely that both changes
// happen.
//must keep this in sync with mib nicknames file and startup requirements file.
//basically, a new nick name can be added, but if a new event is added it must be added to the list below.
private boolean oid_ok_to_shutdown_on(ObjectId anOid) {
  // Returns false for the recovery and normal status events listed below, so a trigger can never
  // be added on any of them. Any OID not listed is allowed.
  boolean returnValue = true;
  if (anOid.equals(HumidityNormal.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(TemperatureNormal.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(BatteryAdded.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(BatteryChargeInRange.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(BatteryReplaced.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(BypassContactorOk.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(BypassDisabled.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(CommunicationEstablished.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(FanNormal.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(InternalTemperatureInRange.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(OverloadSolved.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(PowerRestored.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(ShutdownCanceled.kOid)) {
     returnValue = false;
   }
  // The shutdown starting and canceled events are also refused, so a shutdown cannot trigger
  // itself.
  if (anOid.equals(ShutdownStarting.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(SmartBoostEnabled.kOid)) {
    returnValue = false;
  }
  if (anOid.equals(SmartTrimEnabled.kOid)) {
    returnValue = false;
  }
  return returnValue;
}

//return the largest sum of delay before executing and time to execute
//over all shutdownerlets.
private Integer get_total_shutdown_delay() {
  // get all of the delay times
  Vector delays = theShutdownerletManager.getAll(DelayBeforeExecuting.kOid);
  Vector times = theShutdownerletManager.getAll(TimeToExecute.kOid);
  Enumeration de = delays.elements();
  Enumeration te = times.elements();

  // go through the data and find the longest delay
  int max = 0;
  while (de.hasMoreElements()) {
    VariableBinding db = (VariableBinding) de.nextElement();
    // Pairs each delay with the TimeToExecute binding at the same position, so both vectors must
    // list shutdownerlets in the same order and length. If times is shorter, nextElement throws
    // NoSuchElementException.
    VariableBinding tb = (VariableBinding) te.nextElement();
    // Sums DelayBeforeExecuting and TimeToExecute for one shutdownerlet, e.g. a delay of 30 plus a
    // time of 90 gives 120; the largest such sum over all shutdownerlets is returned.
    int unitMax = ( (Integer) db.getValue()).intValue() +
        ( (Integer) tb.getValue()).intValue();

    if (unitMax > max) {
      max = unitMax;
    }
  }

  // With no shutdownerlets the loop never runs and the total delay is 0.
  return new Integer(max);
}


// called whenever the shutdown type changes; currently does nothing.
//------------JNIFUNC----------------------------------------------------------
private void writeExecutableName() {
}


/**
   @post queries the OS to determine if hibernation is supported
   @return true if hibernation is supported by the OS, false otherwise.
 */
//------------JNIFUNC----------------------------------------------------------
private native boolean nativeIsHibernationSupported();

/***************************************************************************
 *    C o n s t a n t s
 ***************************************************************************/

private static boolean theLibraryIsLoaded = false;

/** The directory under apcc/shutdowner/ where the shutdownerlet can be found
    <p>The shutdownerlets must be placed in this directory or the shutdowner
    will be unable to find them.
*/
private static final String kShutdownerletDirectory="shutdowner";

/** The Name of the Shutdowner Component **/
private static final String kComponentName = "Shutdowner";

/** The Component ID of the Shutdowner Component **/
private static final String kComponentID = "shutdowner";

/** The Shutdowner Permanant Storage Identifier **/
private static final String kTriggersIdentifier = "Triggers";
/**
 * This is the permanent storage key for the OS shutdown type, which holds 0 for normal shutdown
 * and 1 for hibernate.
 */
private static final String kOSShutdownTypeIdentifier = "OSShutdownType";

/** The version of the Shutdowner Component **/
private static final String kComponentVersion = "1.0.0";

/** The location of the resource bundles for the shutdown formatters **/
private static final String kResourceBundle =
    "com.meldevo.m11.components.shutdowner.i18n.ShutdownFormatters";

/***************************************************************************
 *    P r i v a t e   M e m b e r   V a r i a b l e s
 ***************************************************************************/
/** Holds the List of Shutdown Triggers on the system **/
private Trigger theTriggers = null;

/** keeps track of the internal state of the component **/
private ShutdownState theState = null;

/** Sequences shutdown operations **/
private ShutdownSequencer theShutdownSequencer = null;

/** Holds Reference to the DataSource **/
private IDataSource theDataSource = null;

/** Manages the shutdownerlets **/
private ShutdownerletManager theShutdownerletManager = null;

/** holds a reference to the permanant storage **/
private IPermanentStorage thePermanentStorage;

/** records which type of shutdown the OS should perform
 normal shutdown == 0
 hibernate == 1;
 */
private int theOSShutdownType;
} // END Shutdowner
