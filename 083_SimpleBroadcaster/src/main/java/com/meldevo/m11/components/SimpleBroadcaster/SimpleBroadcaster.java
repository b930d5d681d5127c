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
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.UnregisterBroadcastAddress;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.UnregisterBroadcastEvent;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Component that keeps a persisted list of broadcast events and recipient addresses, and drives
 * theBroadcaster when a registered event turns active or inactive.
 */
public class SimpleBroadcaster implements IM11Component, IDataSource,
    IComponent, IDataConsumer, IEventConsumer {

  /**
   * Both lists are replaced by the stored Vectors during start() and are written back to permanent
   * storage after every change.
   */
  Vector theEvents = new Vector();

  Vector theAddresses = new Vector();

  private IEventProducer theEventProducer = null;

  boolean theBroadcasterEnabled = true;

  private static final String kComponentName = "SimpleBroadcaster";

  private static final String kComponentID = "SimpleBroadcaster";

  private static final String kAddressesIdentifier = "AddressList";

  private static final String kEventsIdentifier = "EventList";

  private static final String kBroadcasterEnableEntry = "BroadcasterEnable";

  private static final boolean kDefaultBroadcasterEnable = true;

  private static final String kComponentVersion = "1.0.0";

  private M11ComponentSynchronizer theState;

  private IDataSource theDataSource;

  private IPermanentStorage thePermanentStorage;

  private Broadcaster theBroadcaster;

  // Set once stop() has run, so the shutdown is done only once
  private boolean theQuitFlag;

  /**
   * SimpleBroadcaster CTOR
   */
  public SimpleBroadcaster() {
    theState = null;
    theDataSource = null;
    theBroadcaster = null;
  }

  /**
   * Interface for gettin unique instance of component.
   * 
   * @param anObjectId
   *            Java reflection name / identifier for IM11Component
   * @return Instance of the component
   * @exception InvalidObjectIdException
   *                The requested object is not defined on this component
   */

  public Object getInstanceOf(ObjectId anObjectId)
      throws InvalidObjectIdException {

    Object instance = null;

    if (anObjectId.equals(M11Component.kOid)) {

      instance = this;

    } else {

      DEBUG.Log(kComponentName, "Invalid Instance", new ParameterDebugModel(anObjectId));
      throw new InvalidObjectIdException();
    }

    return instance;
  }

  /**
   * First method to be called by the Host System initializing the component
   * 
   * @param aDataStorage
   *            Reference to an implementation of IPermanentStorage
   * @exception ComponentFailureException
   *                Components thrown exception in during its operation
   */

  public void init(IPermanentStorage aDataStorage) throws ComponentFailureException {

    thePermanentStorage = aDataStorage;
  }

  /**
   * Host System communicating that the component should become operational
   */

  public void start() throws ComponentFailureException {

    // theDataSource must be set through setDataSource before this call. Otherwise reading the name
    // fails and start throws ComponentFailureException.
    initialize_internal_objects();
    // initialize_internal_objects leaves theState at 1, and get and set answer only once it is 2.
    theState.setState(2);
  }

  /**
   * Host System communicating that the component should become operational
   * 
   * @param aStorage
   *            Reference to an implementation of ITemporaryStorage
   * @exception ComponentFailureException
   *                Components thrown exception in during its operation
   */

  public void start(ITemporaryStorage aStorage)
      throws ComponentFailureException {

    final Vector aVector = aStorage.getVector();

    // The element order (0 state, 1 broadcaster, 2 storage) must match what
    // stop(ITemporaryStorage) saves.
    theState = (M11ComponentSynchronizer) aVector.elementAt(0);
    theBroadcaster = (Broadcaster) aVector.elementAt(1);
    thePermanentStorage = (IPermanentStorage) aVector.elementAt(2);

    start();
  }

  /**
   * Component terminating operation
   */

  public void stop() {

    // A second call does nothing, so repeated stop calls have no further effect.
    if (!theQuitFlag) {
      theQuitFlag = true;

      theState.setState(1);

      try {

        if (theEventProducer != null) {

          theEventProducer.unRegisterEventConsumer(this);
          theEventProducer = null;
        }

      } catch (Exception e) {

        DEBUG.Log(kComponentName, "stop: failed unregister w/event producer");
      }

      theDataSource = null;

      if (theBroadcaster != null) {
        theBroadcaster.stop();
        theBroadcaster = null;
      }
    }
  }

  /**
   * Component terminating operation
   * 
   * @param aStorage
   *            Reference to an implementation of ITemporaryStorage
   */

  public void stop(ITemporaryStorage aStorage) {

    final Vector aVector = new Vector();

    // Saved before stop(), which nulls theBroadcaster; saving afterwards would store null.
    aVector.addElement(theState);
    aVector.addElement(theBroadcaster);
    aVector.addElement(thePermanentStorage);

    aStorage.saveVector(aVector);

    stop();
  }

  /**
   * Host System communicating that the component should suspend operation
   */

  public void suspend() {
    theState.setState(3);
  }

  /**
   * Host System communicating that the component should resume operation from
   * suspend
   */

  public void resume() {
    theState.setState(2);
  }

  /**
   * Interface for getting generic pointers to implemented interfaces
   * 
   * @param anInterfaceID
   *            Java reflection name / identifier for interface
   * @exception InvalidObjectIdException
   *                Synchronous exception indicating the requested interface is
   *                not supported by this implementation.
   * @return Pointer to a new interface
   */

  public Object getInterface(ObjectId anInterfaceID)
      throws InvalidObjectIdException {

    Object anInterface = null;

    // All three interfaces are served by this same object.
    if (anInterfaceID.equals(DataSource.kOid)) {

      anInterface = this;

    } else if (anInterfaceID.equals(EventConsumer.kOid)) {

      anInterface = this;

    } else if (anInterfaceID.equals(DataConsumer.kOid)) {

      anInterface = this;

    } else {

      DEBUG.Log(kComponentName,
          "getInterface: bad interfac ID (anInterfaceID)",
          new ParameterDebugModel(anInterfaceID));
      throw new InvalidObjectIdException("Interface Not Supported");
    }

    return anInterface;

  }

  /**
   * @return Component name
   */

  public String getComponentName() {
    return kComponentName;
  }

  /**
   * @return Component ID
   */

  public ComponentID getComponentID() {
    return new ComponentID(kComponentID);
  }

  public String getComponentVersion() {
    return kComponentVersion;
  }

  public void setDataSource(IDataSource aDataSource) {

    theDataSource = aDataSource;
  }

  /**
   * Get with an argument; not supported, always returns an error result
   * 
   * @param anOid
   *            An ObjectId
   * @param anArguement
   *            The argument of the request
   * @return A GetResult marked as error
   */

  public GetResult get(ObjectId anOid, Object anArguement)
      throws InvalidObjectIdException, CommunicationException {

    GetResult aResult = new GetResult();

    // Not supported, return error code
    DEBUG.Log(kComponentName, "Get:  Interface Not Supported");
    aResult.setError();
    return aResult;
  }

  /**
   * Get the value, availability, attributes or type of an oid
   * 
   * @param anOid
   *            An ObjectId
   * @param aType
   *            The kind of information requested
   * @return The GetResult of the request
   */

  public GetResult get(ObjectId anOid, int aType)
      throws InvalidObjectIdException, CommunicationException {

    GetResult aResult = new GetResult();

    // Only state 2, set by start and resume, answers. Any other state, including after suspend,
    // gives an error result.
    if (theState.getState() == 2) {

      switch (aType) {

        case 0: {

          aResult = get(anOid); // Forward request to the work horse method
          break;
        }

        case 1: {

          // Availability is reported as true for every oid.
          aResult.setValue(new Availability(true));
          break;
        }

        case 2: {

          // Component exposes no attributes for any OIDs
          aResult = new GetResult();
          aResult.setError();
          break;
        }

        case 3: {

          // Component does not implemented any soft-typing
          aResult = new GetResult();
          aResult.setError();
          break;
        }

        default: { // Set unknown, invalid request

          DEBUG.Log(kComponentName, "Get:  bad ID or type",
              new ParameterDebugModel(anOid, new Integer(aType)));
          // Unknown request types throw rather than return an error result.
          throw new InvalidObjectIdException();
        }
      }

    } else {

      DEBUG.Log(kComponentName, "Get:  SimpleBroadcaster not initialized");
      aResult.setError();
    }

    return aResult;
  }

  /**
   * Get the value of an oid
   * 
   * @param anOid
   *            An ObjectId
   * @return The GetResult holding the value
   */

  public GetResult get(ObjectId anOid) throws InvalidObjectIdException, CommunicationException {

    GetResult aResult = new GetResult();

    // The same state check applies here, since this overload is also called directly.
    if (theState.getState() != 2) {

      aResult.setError();
      return aResult;
    }

    if (anOid.equals(BroadcastAddressList.kOid)) {

      // The caller gets an iterator over a copy of the Vector, so it can walk the list without
      // holding its lock while this component keeps changing it.
      final Vector aVector = (Vector) theAddresses.clone();
      aResult.setValue(aVector.iterator());

    } else if (anOid.equals(BroadcastEventList.kOid)) {

      final Vector aVector = (Vector) theEvents.clone();
      aResult.setValue(aVector.iterator());

    } else if (anOid.equals(EnableBroadcaster.kOid)) {

      Boolean aBoolean = new Boolean(theBroadcasterEnabled);
      aResult.setValue(aBoolean);

    } else { // Get unknown, return error

      aResult.setError();
    }

    return aResult;
  }

  public SetResult set(ObjectId anOid, Object anArguement)
      throws InvalidValueException, InvalidObjectIdException,
      CommunicationException {

    SetResult aResult = new SetResult();

    // Check to see if component is running
    if (theState.getState() != 2) {

      // While not in state 2, every set is refused and nothing changes.
      aResult.setSuccessful(false);
      return aResult;
    }

    if (anOid.equals(RegisterBroadcastAddress.kOid)) {

      final String aString = (String) anArguement;
      add_new_address(aString, aResult);

    } else if (anOid.equals(UnregisterBroadcastAddress.kOid)) {

      final String aString = (String) anArguement;
      remove_address(aString, aResult);

    } else if (anOid.equals(RegisterBroadcastEvent.kOid)) {

      final BroadcastEvent aBroadcastEvent = (BroadcastEvent) anArguement;
      add_new_event(aBroadcastEvent, aResult);

    } else if (anOid.equals(UnregisterBroadcastEvent.kOid)) {

      final BroadcastEvent aBroadcastEvent = (BroadcastEvent) anArguement;
      remove_event(aBroadcastEvent, aResult);

    } else if (anOid.equals(BulkRegisterBroadcastEvent.kOid)) {

      add_event_list((BulkRegistration) anArguement, aResult);

    } else if (anOid.equals(BulkUnregisterBroadcastEvent.kOid)) {

      remove_event_list((BulkRegistration) anArguement, aResult);

    } else if (anOid.equals(EnableBroadcaster.kOid)) {

      // Only an exact Boolean is accepted; anything else throws InvalidValueException.
      if (anArguement.getClass() != Boolean.class) {

        throw new InvalidValueException();
      }

      // Only a change of value acts and is persisted. Setting the current value just reports
      // success.
      if (theBroadcasterEnabled && !((Boolean) anArguement).booleanValue()) {

        disable_broadcaster();

      } else if (!theBroadcasterEnabled
          && ((Boolean) anArguement).booleanValue()) {

        enable_broadcaster();
      }

      aResult.setSuccessful(true);

    } else { // unknown oid

      DEBUG.Log(kComponentName, "Set:  SimpleBroadcaster not initialized");
      aResult.setSuccessful(false);
    }

    return aResult;
  }

  /**
   * to return an enumeration of supported oids
   * 
   * @return Enumeration of supported OIDs
   */

  public Enumeration getSupportedOids() {

    final Vector aVector = new Vector();

    // Only the group oid is advertised; individual oids are matched in get and set.
    aVector.addElement(Group.kOid);
    return aVector.elements();
  }

  /**
   * To initialized internal objects
   * 
   * @exception ComponentFailureException
   *                Thrown if the application name or exe directory cannot be read
   */

  private void initialize_internal_objects() throws ComponentFailureException {

    String aExecutableName = null;

    String anExeDirectory = null;
    String nameStr = null;
    // Retrieve component name
    try {

      nameStr = (String) theDataSource.get(Name.kOid).getValue();
      anExeDirectory = (String) theDataSource.get(
          ExeDirectory.kOid).getValue();
      // The notifier is expected directly inside the exe directory.
      aExecutableName = anExeDirectory + File.separator + "notifier";

    } catch (Exception e) {

      DEBUG.Log(kComponentName,
          "initialize_internal_objects:  could not GET application name or exe directory");
      DEBUG.Trace("SimpleBroadcaster initialize_internal_objects:" +
          "  could not GET application name or exe directory");
      throw new ComponentFailureException();
    }

    // retrieve the broadcast enabled
    try {

      // A missing or unreadable flag falls back to enabled.
      theBroadcasterEnabled = ((Boolean) thePermanentStorage.readData(
          getComponentID(), kBroadcasterEnableEntry)).booleanValue();

    } catch (Exception e) {

      // not readable, set to default
      theBroadcasterEnabled = kDefaultBroadcasterEnable;
    }

    theBroadcaster = new Broadcaster(nameStr, aExecutableName, this);

    // Starts at 1; start() moves it to 2 once everything is loaded.
    theState = new M11ComponentSynchronizer(1);

    // retrieve the list of addresses from local storage
    try {

      Vector aVector = (Vector) thePermanentStorage.readData(
          getComponentID(), kAddressesIdentifier);

      // A null or unreadable stored list leaves the current list in place, so a first start begins
      // with an empty list.
      if (null != aVector) {
        theAddresses = aVector;
      }

    } catch (Exception e) {

      DEBUG.Log(kComponentName,
          "initialize_internal_objects:  could not read addresses from permanent storage");
    }

    // retrieve the list of events from local storage
    try {

      Vector aVector = (Vector) thePermanentStorage.readData(
          getComponentID(), kEventsIdentifier);

      if (null != aVector) {
        theEvents = aVector;
      }

    } catch (Exception e) {

      DEBUG.Log(kComponentName,
          "initialize_internal_objects:  could not read events from permanent storage");
    }

    // On a first start no producer may be stored yet; registerEventProducer registers on its own.
    if (null != theEventProducer) {

      // register for events
      try {
        theEventProducer.registerEventConsumer(this);

      } catch (Exception e) {
      }
    }

  }

  /**
   * To add a new event
   * 
   * @param aBroadcastEvent
   *            The event to be added to the list
   * @param aResult
   *            The setResult object to be updated
   */

  private void add_new_event(BroadcastEvent aBroadcastEvent, SetResult aResult) {

    // The consumer is unregistered while the event list changes and registered again afterwards;
    // failures of either call are ignored.
    if (null != theEventProducer) {

      try {
        theEventProducer.unRegisterEventConsumer(this);

      } catch (RegistrationException e) {
      }
    }

    synchronized (theEvents) {

      // An existing entry is matched by equals, and its running broadcast is cancelled before it
      // is replaced, so a new interval or type takes effect.
      if (theEvents.contains(aBroadcastEvent)) {
        theBroadcaster.cancelBroadcast(aBroadcastEvent.getEventOid());
        theEvents.remove(aBroadcastEvent);
      }

      // The whole list is written each time. A write failure keeps the in-memory change but
      // reports failure.
      if (theEvents.add(aBroadcastEvent)) {

        try {

          thePermanentStorage.writeData(getComponentID(), kEventsIdentifier,
              theEvents);
          aResult.setSuccessful(true);

        } catch (Exception e) {

          DEBUG.Log(kComponentName,
              "Set:  could not write to permanent storage",
              new ParameterDebugModel(theEvents));
          aResult.setSuccessful(false);
        }

      } else {

        aResult.setSuccessful(false);
      }
    }

    if (null != theEventProducer) {

      try {
        theEventProducer.registerEventConsumer(this);

      } catch (RegistrationException e) {
      }
    }
  }

  private void add_event_list(BulkRegistration aBulkRegistration,
      SetResult aResult) {

    if (null != theEventProducer) {

      try {
        theEventProducer.unRegisterEventConsumer(this);

      } catch (RegistrationException e) {
      }
    }

    synchronized (theEvents) {

      for (Iterator iter = aBulkRegistration.getEventOids().iterator(); iter.hasNext();) {
        // Bulk entries always get interval 0 and share the bulk broadcast type.
        BroadcastEvent aBroadcastEvent = new BroadcastEvent(new ObjectId(
            (String) iter.next()), 0, aBulkRegistration.getBroadcastType());
        // Remove then add replaces any existing entry for the oid and moves it to the end of the
        // list.
        theBroadcaster.cancelBroadcast(aBroadcastEvent.getEventOid());
        theEvents.remove(aBroadcastEvent);
        theEvents.add(aBroadcastEvent);
      }

      // The list is written even when the bulk list is empty.
      try {

        thePermanentStorage.writeData(getComponentID(), kEventsIdentifier,
            theEvents);
        aResult.setSuccessful(true);

      } catch (Exception e) {

        DEBUG.Log(kComponentName,
            "Set:  could not write to permanent storage",
            new ParameterDebugModel(theEvents));
        aResult.setSuccessful(false);
      }
    }

    if (null != theEventProducer) {

      try {
        theEventProducer.registerEventConsumer(this);

      } catch (RegistrationException e) {
      }
    }
  }

  private void remove_event_list(BulkRegistration aBulkRegistration,
      SetResult aResult) {

    if (null != theEventProducer) {

      try {
        theEventProducer.unRegisterEventConsumer(this);

      } catch (Exception e) {
        // ignored
      }
    }

    synchronized (theEvents) {

      for (Iterator iter = aBulkRegistration.getEventOids().iterator(); iter.hasNext();) {
        final ObjectId aOid = new ObjectId((String) iter.next());
        // Built from the oid alone, so removal depends on BroadcastEvent.equals matching stored
        // entries by oid only.
        BroadcastEvent aBroadcastEvent = new BroadcastEvent(aOid);
        theBroadcaster.cancelBroadcast(aOid);
        theEvents.remove(aBroadcastEvent);
      }

      try {

        thePermanentStorage.writeData(getComponentID(), kEventsIdentifier,
            theEvents);
        aResult.setSuccessful(true);

      } catch (Exception e) {

        DEBUG.Log(kComponentName,
            "Set:  could not write to permanent storage",
            new ParameterDebugModel(theEvents));
        aResult.setSuccessful(false);
      }
    }

    if (null != theEventProducer) {

      try {
        theEventProducer.registerEventConsumer(this);

      } catch (Exception e) {
        // ignored
      }
    }

  }

  /**
   * To remove an event
   * 
   * @param aBroadcastEvent
   *            The event to be removed from the list
   * @param aResult
   *            The setResult object to be updated
   */

  private void remove_event(BroadcastEvent aBroadcastEvent, SetResult aResult) {

    // The list lock is held while unregistering and registering again, unlike add_new_event, which
    // does that outside the lock.
    synchronized (theEvents) {

      if (theEvents.contains(aBroadcastEvent)) {

        // The running broadcast is cancelled before the entry leaves the list.
        theBroadcaster.cancelBroadcast(aBroadcastEvent.getEventOid());

        if (null != theEventProducer) {

          try {
            theEventProducer.unRegisterEventConsumer(this);

          } catch (Exception e) {
            // ignored
          }
        }

        theEvents.remove(aBroadcastEvent);

        if (null != theEventProducer) {

          try {
            theEventProducer.registerEventConsumer(this);

          } catch (Exception e) {
            // ignored
          }
        }

        try {

          thePermanentStorage.writeData(getComponentID(), kEventsIdentifier,
              theEvents);
          aResult.setSuccessful(true);

        } catch (Exception e) {

          DEBUG.Log(kComponentName,
              "Set:  could not write to permanent storage",
              new ParameterDebugModel(theEvents));
          aResult.setSuccessful(false);
        }

      } else {

        // Removing an event that is not registered counts as success, unlike remove_address.
        aResult.setSuccessful(true);
      }
    }
  }

  /**
   * To add a new address
   * 
   * @param newAddress
   *            The address to be added to the list
   * @param aResult
   *            The setResult object to be updated
   */

  private void add_new_address(String newAddress, SetResult aResult) {

    // Remove it if it already exists
    theAddresses.remove(newAddress);

    // Vector.add always returns true, so re-adding an existing address moves it to the end and
    // rewrites storage.
    if (theAddresses.add(newAddress)) {

      try {

        thePermanentStorage.writeData(getComponentID(), kAddressesIdentifier, theAddresses);
        aResult.setSuccessful(true);

      } catch (Exception e) {

        DEBUG.Log(kComponentName,
            "Set:  could not write to permanent storage",
            new ParameterDebugModel(theAddresses));
        aResult.setSuccessful(false);
      }

    } else {

      aResult.setSuccessful(true);
    }
  }

  /**
   * To remove an address
   * 
   * @param newAddress
   *            The address to be removed from the list
   * @param aResult
   *            The setResult object to be updated
   */

  private void remove_address(String newAddress, SetResult aResult) {

    // Vector.remove returns false when the address is absent, and that case reports failure.
    if (theAddresses.remove(newAddress)) {

      try {

        thePermanentStorage.writeData(getComponentID(), kAddressesIdentifier,
            theAddresses);
        aResult.setSuccessful(true);

      } catch (Exception e) {

        DEBUG.Log(kComponentName,
            "Set:  could not write to permanent storage",
            new ParameterDebugModel(theAddresses));
        aResult.setSuccessful(false);
      }

    } else {

      aResult.setSuccessful(false);
    }
  }

  /**
   * To enable this broadcaster
   */

  private void enable_broadcaster() {

    // Set the broadcaster to enabled
    theBroadcasterEnabled = true;

    // Persist the enabled setting
    try {

      thePermanentStorage.writeData(getComponentID(), kBroadcasterEnableEntry,
          Boolean.TRUE);

    } catch (Exception e) {

      DEBUG.Log(kComponentName, "Unable to enable broadcasting",
          new ParameterDebugModel(theAddresses));
    }
  }

  /**
   * To disable this broadcaster
   */

  private void disable_broadcaster() {

    // Set the broadcaster enabled to false
    theBroadcasterEnabled = false;

    // Disable the broadcaster
    theBroadcaster.stop();

    // Persist the disabled setting
    try {

      thePermanentStorage.writeData(getComponentID(), kBroadcasterEnableEntry,
          Boolean.FALSE);

    } catch (Exception e) {

      DEBUG.Log(kComponentName, "Unable to disable broadcasting",
          new ParameterDebugModel(theAddresses));
    }
  }

  /**
   * Stores the event producer and registers with it as a consumer
   * 
   * @param anEventProducer
   *            An IEventProducer
   * @exception RegistrationException
   *                The component failed to register
   */

  public void registerEventProducer(IEventProducer anEventProducer)
      throws RegistrationException {

    // Stored before registering, so later list changes can unregister and register again with the
    // same producer.
    this.theEventProducer = anEventProducer;
    this.theEventProducer.registerEventConsumer(this);
  }

  /**
   * Unregisters from the stored event producer
   * 
   * @exception RegistrationException
   *                The component failed to unregister
   */

  public void unRegisterEventProducer(IEventProducer anEventProducer)
      throws RegistrationException {

    theEventProducer.unRegisterEventConsumer(this);
  }

  /**
   * To return an enumeration of oids that should be consumed
   * 
   * @return An enumeration of Oids
   */

  public Enumeration getConsumedEvents() {

    final Vector aVector = new Vector();
    BroadcastEvent aEvent = null;

    synchronized (theEvents) {

      // The update clause runs after each next(), so every stored event adds its oid once, in list
      // order. An empty list gives an empty enumeration.
      for (Iterator iter = theEvents.iterator(); iter.hasNext(); aVector.addElement(aEvent.getEventOid())) {
        aEvent = (BroadcastEvent) iter.next();
      }
    }

    return aVector.elements();
  }

  /**
   * Consumes the event
   * 
   * @param anEvent
   *            The received event
   */

  public void update(Event anEvent) {

    // Inactive events cancel the running broadcast for that oid. While broadcasting is disabled,
    // every event cancels.
    if ((anEvent.isActive()) && (theBroadcasterEnabled)) { // active

      // Built from the oid alone, so it finds stored entries only through BroadcastEvent.equals on
      // the oid.
      BroadcastEvent aTriggerEvent = new BroadcastEvent(anEvent.getObjectId());

      synchronized (theEvents) {

        BroadcastEvent currentEvent = null;

        for (Iterator iter = theEvents.iterator(); iter.hasNext();) {
          currentEvent = (BroadcastEvent) iter.next();

          // Every stored entry equal to the trigger starts a broadcast, using that entry's own
          // interval and type.
          if (aTriggerEvent.equals(currentEvent)) {
            theBroadcaster.broadcastNow(anEvent, currentEvent);
          }
        }
      }

    }
    else {
      theBroadcaster.cancelBroadcast(anEvent.getObjectId());
    }

  }

}
