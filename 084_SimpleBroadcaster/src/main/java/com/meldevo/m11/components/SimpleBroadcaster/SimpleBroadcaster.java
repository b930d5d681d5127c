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
 * M11 Simple Broadcaster Component
 */
public class SimpleBroadcaster implements IM11Component, IDataSource, IComponent, IDataConsumer, IEventConsumer
	{
	/**
	 * theEvents also serves as the lock for event edits and lookups, and it is swapped for the
	 * stored Vector during start.
	 */
	Vector theEvents = new Vector();
	Vector theAddresses = new Vector();

	private IEventProducer theEventProducer = null;
	boolean theBroadcasterEnabled = true;
	
	private static final String kComponentName = "SimpleBroadcaster";
	private static final String kComponentID = kComponentName;
	/**
	 * Storage keys under this component's id. Changing them orphans data that was stored earlier.
	 */
	private static final String kAddressesIdentifier = "AddressList";
	private static final String kEventsIdentifier = "EventList";
	private static final String kBroadcasterEnableEntry = "BroadcasterEnable";
	private static final boolean kDefaultBroadcasterEnable = true;
	
	private static final String kExecutableIdentifier = "SimpleBroadcasterExe";
	private static final String kComponentVersion = "1.0.0";
	private M11ComponentSynchronizer theState = null;
	private IDataSource theDataSource = null;
	private IPermanentStorage thePermanentStorage;
	private Broadcaster theBroadcaster = null;
	
	/**
	 * IM11Component method.  This is implemented as <code>M11Component.kOid</code>;  any request for another <code>ObjectId</code> will
	 * result in an <code>InvalidObjectIdException</code> be thrown.
	 * @param anObjectId	<code>ObjectId</code>;  request for an object that corresponds to this
	 *						object.  Note:  this request is effectively the request to retrieve a handle (designated <code>M11Component</code>,
	 *						and represented by <code>ObjectId</code> <code>kOid</code>) for this object, and must be satisfied to reference 
	 *						the object through any other means.
	 * @return				<code>Object</code>;  handle into this object.
	 * @exception InvalidObjectId		<code>anObjectId</code> is not a valid request;  i.e. no associated object exists
	 */
		public Object getInstanceOf(ObjectId anObjectId) throws InvalidObjectIdException
		{
		Object anObject = null;
		// Only M11Component.kOid yields this object; any other id is logged and rejected.
		if (anObjectId.equals(M11Component.kOid)) anObject = (Object)this;
			else
			{
			DEBUG.Log(kComponentName, "Invalid Instance", new ParameterDebugModel(anObjectId));
			throw new InvalidObjectIdException();
			}
		return anObject;
		}
	
	/**
	 * IComponent method;  initialize this component.  For Simple Broadcaster, initialization consists of little or nothing;
	 *	the state of the object remains essentially unchanged, but passed references are retained as object fields.
	 * @param aPermanentStorage	<code>IPermanentStorage</code>;  permanent storage available for non-volatile data from this component.
	 * @exception ComponentFailureException		An error has occurred, preventing the request (in this case, initialization) from
	 *											being completed.
	 */
		public void init(IPermanentStorage aPermanentStorage) throws ComponentFailureException
		{
		thePermanentStorage = aPermanentStorage;
		}
		
	/**
	 * IComponent method;  start this component.  For Simple Broadcaster, starting consists of activating and
		registering for events to broadcast.
	 * @exception ComponentFailureException		An error has occured, preventing the request (in this case, starting) from
	 *											being completed.
	 */
		public void start() throws ComponentFailureException
		{
		initialize_internal_objects();
		theState.setState(2);	// Signal that the method was successful (operational)
		}
		
	/**
	 * IComponent method;  restart this component.  For Simple Broadcaster, restart consists of
	 *	collecting the references saved in temporary storage and starting.
	 * @param aTempStorage		<code>ITemporaryStorage</code>;  container through which simple references are passed from the shutdown
	 *							process to the restart process.
	 * @exception ComponentFailureException		An error has occured, preventing the request (in this case, restarting)  from
	 *											being completed.
	 */
		public void start(ITemporaryStorage aTempStorage) throws ComponentFailureException
		{
		Vector aVector = aTempStorage.getVector();
		theState = (M11ComponentSynchronizer)aVector.elementAt(0);
		theBroadcaster = (Broadcaster)aVector.elementAt(1);
		thePermanentStorage = (IPermanentStorage)aVector.elementAt(2);
		start();
		}
		
	/**
	 * IComponent method;  stop this component.  For Simple Broadcaster, stopping consists of unregistering for events, stopping
	 *	the underlying broadcaster, and releasing references to those objects.  In addition, the state is set back to initialized.
	 */
		public void stop()
		{
		// The state drops to initialized first, so get and set calls fail from here on even if the
		// steps below fail.
		theState.setState(1);	// initialized

		try
			{
			// An unregister failure is only logged, so the broadcaster is still stopped and
			// released.
			if (theEventProducer != null) theEventProducer.unRegisterEventConsumer(this);
			}
		catch (Exception e)
			{
			DEBUG.Log(kComponentName, "stop: failed unregister w/event producer");
			}
			
		theDataSource = null;
		
		if (theBroadcaster != null) theBroadcaster.stop();
		theBroadcaster = null;
		}
	
	/**
	 * IComponent method;  shutdown this component.  This consists of saving the state, broadcaster and permanent storage
	 *	references to temporary storage, followed by a call to <code>stop()</code>.
	 */
		public void stop(ITemporaryStorage aTempStorage)
		{
		// Saved before stop() runs, because stop() clears theBroadcaster. The elements go in as
		// state, broadcaster and storage, at positions 0, 1 and 2.
		Vector aVector = new Vector();
		aVector.addElement(theState);
		aVector.addElement(theBroadcaster);
		aVector.addElement(thePermanentStorage);
		aTempStorage.saveVector(aVector);
		stop();
		}
	
	/**
	 * IComponent method;  suspend this component.  For Simple Broadcaster, suspending consists of setting the state to
	 * suspended.  For more info on the effect this has on the behavior of SBC, see the documentation for <code>Broadcaster</code>.
	 */

		public void suspend()
		{
		theState.setState(3);	// suspended
		}
		
	/**
	 * IComponent method;  resume this component.  For Simple Broadcaster, resuming consists of setting the state from suspended back to
	 * operational.  For more info on the effect this has on the behavior of SBC, see the documentation for {@link Broadcaster com.meldevo.m11.components.SimpleBroadcaster.Broadcaster}.
	 */

		public void resume()
		{
		theState.setState(2);	// operational
		}
	
		/**
	 * Request from clients for an interface on this object.  Supported are the <code>kOid</code>s defined
	 * by <code>DataSource</code>, <code>EventConsumer</code> and <code>DataConsumer</code>.
	 * @param anInterfaceID		<code>ObjectId</code>;  the interface to be retrieved.
	 * @return					<code>Object</code>;  handle which, when specialized to the particular <code>ObjectId</code>,
	 *							can be used to call methods for that interface.  Since Simple Broadcaster implements
	 *							all supported interfaces itself, this object is returned for each.
	 * @exception InvalidObjectId	<code>anInterfaceID</code> was not a valid object to something implemented by this
	 *								object.
	 */
		public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException
		{
		Object anObject = null;
		// All three supported interfaces are implemented by this object itself, so each one
		// returns this.
		if (anInterfaceID.equals(DataSource.kOid)) anObject = (Object)this;
			else
		if (anInterfaceID.equals(EventConsumer.kOid)) anObject = (Object)this;
			else
		if (anInterfaceID.equals(DataConsumer.kOid)) anObject = (Object)this;
			else
			{
			DEBUG.Log(kComponentName, "getInterface: bad interfac ID (anInterfaceID)", new ParameterDebugModel(anInterfaceID));
			throw new InvalidObjectIdException("Interface Not Supported");
			}
		return anObject;
		}

		public String getComponentName()
		{
		return kComponentName;
		}
		
		public ComponentID getComponentID()
		{
		return new ComponentID(kComponentID);
		}

		public String getComponentVersion()
		{
		return kComponentVersion;
		}

	/**
	 * IDataConsumer method;  retains the data source used to look up the application name and executable directory.
	 * @param aDataSource	<code>IDataSource</code>;  the data source to use.
	 */
	public void setDataSource(IDataSource aDataSource)
	{
		// Must be set before start(). stop() clears it, so it has to be set again before the next
		// start.
		theDataSource = aDataSource;
	}
	
	public GetResult get(ObjectId anOid, Object anObject) throws InvalidObjectIdException, CommunicationException
		{
		GetResult aResult = new GetResult();
		
		// All get(...) requests with an Object aren't supported by Simple Broadcaster.
		DEBUG.Log(kComponentName, "Get:  Interface Not Supported");
		// Every get with an argument object fails, and no state check is made.
		aResult.setError();

		return aResult;
		}


	/**
	 * IDataSource required method;  get information about <code>anOid</code> qualified by a type code.
	 *	Type code 0 returns the value (see <code>get(ObjectId)</code>), type code 1 returns an <code>Availability</code>,
	 *	type codes 2 and 3 return an error.
	 * @param anOid			<code>ObjectId</code>;  requested value's identifier
	 * @param aTypeCode		<code>int</code>;  data request type.
	 * @return				<code>GetResult</code>;  value belonging to this set corresponding to <code>anOid</code> with datatype qualified
	 *						by type code.
	 * @exception InvalidObjectId	the type code was not valid.
	 * @exception CommunicationException	not thrown -- no comm.
	 */

	public GetResult get(ObjectId anOid, int aTypeCode) throws InvalidObjectIdException, CommunicationException
		{
		GetResult aResult = new GetResult();
		
		// Outside the operational state every type code, even an unrecognized one, yields an error
		// instead of an exception.
		if (theState.getState() == 2)
		{
			switch(aTypeCode)
				{
				case 0:	// value
					// Delegates to get(ObjectId), which checks the state again.
					aResult = get(anOid);
					break;
				case 1:	// availability
					aResult.setValue(new Availability(true));
					break;
				case 2:
					aResult = new GetResult();
					aResult.setError();
					break;
				case 3:
					aResult = new GetResult();
					aResult.setError();
					break;
				// Only codes 0 to 3 are recognized; any other code throws.
				default:
					DEBUG.Log(kComponentName, "Get:  bad ID or type", new ParameterDebugModel(anOid, new Integer(aTypeCode)));
					throw(new InvalidObjectIdException());
				}
		} else {
			DEBUG.Log(kComponentName, "Get:  SimpleBroadcaster not initialized");
			aResult.setError();
		}
		
		return aResult;
		}
	
		/**
	 * IDataSource required method;  get a value identified by <code>anObjectId</code>.  For Simple Broadcaster, <code>get(...)</code> is supported for
	 *	<code>com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastAddressList kOid</code>, <code>com.meldevo.m11.ds.services.simpleBroadcasterGroup.
	 *	BroadcastEventList kOid</code>, and <code>com.meldevo.m11.ds.services.simpleBroadcasterGroup.EnableBroadcaster</code>.  For these requests, <code>get</code> returns an
	 *	<code>Iterator</code> over a copy of the addresses (<code>String</code>s) in the address list; an <code>Iterator</code> over a copy of the
	 *	events (<code>com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent</code> types), or a <code>Boolean</code> telling whether the broadcaster is
	 *	enabled, respectively.  Any other request results in an error.
	 * @param anObjectId	<code>ObjectId</code>;  identifier of the requested value.
	 * @return				<code>GetResult</code>;  object containing the requested value.
	 */

	public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException
		{
		GetResult aResult = new GetResult();
		
		if (theState.getState() != 2)
			{
			aResult.setError();
			}
		else
			{
			if (anObjectId.equals(BroadcastAddressList.kOid))
				{
				// Callers get an iterator over a shallow copy, so later edits to the list cannot
				// disturb an iteration in progress. The elements themselves are shared.
				aResult.setValue(((Vector)theAddresses.clone()).iterator());
				}
			else
				{
				if (anObjectId.equals(BroadcastEventList.kOid))
					{
					aResult.setValue(((Vector)theEvents.clone()).iterator());
					}
				else
					{
					if (anObjectId.equals(EnableBroadcaster.kOid))
						{
						aResult.setValue(new Boolean(theBroadcasterEnabled));
						}
					else aResult.setError();
					}
				}
			}
			
		return aResult;
		}
		
	/**
	 * IDataSource required method;  set a value.  For Simple Broadcaster, this registers or unregisters addresses and events
	 *	(singly or in bulk) and enables or disables the broadcaster.
	 * @param anOid			<code>ObjectId</code>;  requested value's identifier
	 * @param aValue		<code>Object</code>;  value to set <code>anOid</code> to.
	 * @return				<code>SetResult</code>;  object indicating success and result of set operation.
	 * @exception InvalidObjectId	<code>anOid</code> was not valid.
	 * @exception InvalidValue		<code>aValue</code> was not valid for this <code>ObjectId</code>
	 * @exception CommunicationException	not thrown -- no comm.
	 */

	
	public SetResult set(ObjectId anOid, Object aValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException
		{
		SetResult aResult = new SetResult();

        // Any state other than operational (2) returns an unsuccessful result without throwing,
        // including after stop() and while suspended.
        if (theState.getState() != 2)
            {
            aResult.setSuccessful(false);
            }
		else
			{
			// The register and unregister ids cast aValue directly, so a value of the wrong type
			// throws ClassCastException instead of InvalidValueException.
			if (anOid.equals(RegisterBroadcastAddress.kOid)) add_new_address((String)aValue, aResult);
			else if (anOid.equals(UnregisterBroadcastAddress.kOid)) remove_address((String)aValue, aResult);
			else if (anOid.equals(RegisterBroadcastEvent.kOid)) add_new_event((BroadcastEvent)aValue, aResult);
			else if (anOid.equals(UnregisterBroadcastEvent.kOid)) remove_event((BroadcastEvent)aValue, aResult);
			else if (anOid.equals(BulkRegisterBroadcastEvent.kOid)) add_event_list((BulkRegistration)aValue, aResult);
			else if (anOid.equals(BulkUnregisterBroadcastEvent.kOid)) remove_event_list((BulkRegistration)aValue, aResult);
			else
				{
				if (anOid.equals(EnableBroadcaster.kOid))
					{
					// Only an exact Boolean is accepted. A null value throws NullPointerException
					// here rather than InvalidValueException.
					if (aValue.getClass() != Boolean.class) throw new InvalidValueException();
					else
						{
						// Storage is written only on a real change; setting the current value
						// again just reports success.
						if ((theBroadcasterEnabled == true) && (((Boolean)aValue).booleanValue() == false)) disable_broadcaster();
						else if ((theBroadcasterEnabled == false) && (((Boolean)aValue).booleanValue() == true)) enable_broadcaster();
						aResult.setSuccessful(true);
						}
					}
				else
					{
					DEBUG.Log(kComponentName, "Set:  SimpleBroadcaster not initialized");
					aResult.setSuccessful(false);
					}
				}
			}
			
		return aResult;
		}		

		public Enumeration getSupportedOids()
		{
		Vector aVector = new Vector();
		// Only the group id is advertised; the individual ids handled by get and set are not
		// listed.
		aVector.addElement(Group.kOid);
		return aVector.elements();
		}
		
	private void initialize_internal_objects() throws ComponentFailureException
		{
		IEventProducer anEventProducer = null;
		IPermanentStorage aPermanentStorage = null;
		String loadCommand = null;
		
		try
			{
			// The load command is optional; a missing entry or any read error leaves it null.
			loadCommand = (String)thePermanentStorage.readData(getComponentID(), "Load_Command");
			}
		catch (Exception e) {}
		
		String anApplicationName;
		String anExeDirectoryName;
		try
			{
			// A data source must be set through setDataSource before start(). With none, the null
			// dereference lands in the catch below and start fails with ComponentFailureException.
			anApplicationName = (String)theDataSource.get(Name.kOid).getValue();
			anExeDirectoryName = (String)theDataSource.get(ExeDirectory.kOid).getValue();
			
			if( loadCommand == null )
				{
				anExeDirectoryName += File.separator + "notifier";
				}
			else
				{
				// The load command is put in front of the directory with no separator added, so
				// any spacing must be part of the stored value. With load command "cmd ", exe
				// directory "/app" and separator "/", the result is "cmd /app/notifier"; without a
				// load command it is "/app/notifier".
				anExeDirectoryName = loadCommand + anExeDirectoryName + File.separator + "notifier";
				}
			}
		catch (Exception e)
			{
			DEBUG.Log(kComponentName, "initialize_internal_objects:  could not GET application name or exe directory");
			DEBUG.Trace(kComponentName + " initialize_internal_objects:  could not GET application name or exe directory");
			throw new ComponentFailureException();
			}
				
		try
			{
			// A missing or non-Boolean entry falls back to enabled. A null read fails on
			// booleanValue() and takes the same path.
			theBroadcasterEnabled = ((Boolean)thePermanentStorage.readData(getComponentID(), kBroadcasterEnableEntry)).booleanValue();
			}
		catch (Exception e)
			{
			theBroadcasterEnabled = kDefaultBroadcasterEnable;
			}
		theBroadcaster = new Broadcaster(anApplicationName, anExeDirectoryName, this);
		// The synchronizer starts as initialized (1). start() moves it to operational (2) only
		// after this whole method returns without throwing.
		theState = new M11ComponentSynchronizer(1);	// initialized
		try
			{
			// The stored Vector replaces the in-memory list itself, so later writes save that same
			// object. A null or failed read keeps whatever list is already held.
			Vector anAddressList = (Vector)thePermanentStorage.readData(getComponentID(), kAddressesIdentifier);
			if (null != anAddressList) theAddresses = anAddressList;
			}
		catch (Exception e)
			{
			DEBUG.Log(kComponentName, "initialize_internal_objects:  could not read addresses from permanent storage");
			}
		try
			{
			Vector anEventList = (Vector)thePermanentStorage.readData(getComponentID(), kEventsIdentifier);
			if (null != anEventList)
				{
				theEvents = anEventList;
				}
			}
		catch (Exception e)
			{
			DEBUG.Log(kComponentName, "initialize_internal_objects:  could not read events from permanent storage");
			}
		// Registration comes after the event list is loaded, so the producer sees the stored
		// events. Failures are ignored and start still succeeds.
		if (null != theEventProducer)
			{
			try
				{
				theEventProducer.registerEventConsumer(this);
				}
			catch (Exception e) {}
			}
		}
	
	private void add_new_event(BroadcastEvent anEvent, SetResult aResult)
		{
		// The producer registration is dropped before theEvents is edited and restored afterwards,
		// so re-registration sees the updated list that getConsumedEvents() returns. Registration
		// errors on either side are ignored and do not affect the result.
		if (null != theEventProducer)
			{
			try
				{
				theEventProducer.unRegisterEventConsumer(this);
				}
			catch (RegistrationException e) {}
			}
		synchronized (theEvents)
			{
			// An equal entry is cancelled and replaced rather than kept, so a re-registered event
			// takes its new settings and no pending broadcast for the old entry survives.
			if (theEvents.contains(anEvent))
				{
				theBroadcaster.cancelBroadcast(anEvent.getEventOid());
				theEvents.remove(anEvent);
				}
			if (theEvents.add(anEvent))
				{
				try
					{
					thePermanentStorage.writeData(getComponentID(), kEventsIdentifier, theEvents);
					aResult.setSuccessful(true);
					}
				catch (Exception e)
					{
					DEBUG.Log(kComponentName, "Set:  could not write to permanent storage", new ParameterDebugModel(theEvents));
					aResult.setSuccessful(false);
					}
				}
			else aResult.setSuccessful(false);
			}
		if (null != theEventProducer)
			{
			try
				{
				theEventProducer.registerEventConsumer(this);
				}
			catch (RegistrationException e) {}
			}
		}

	private void add_event_list(BulkRegistration bulkregistration, SetResult aResult)
		{
		if (null != theEventProducer)
			{
			try
				{
				theEventProducer.unRegisterEventConsumer(this);
				}
			catch (RegistrationException e) {}
			}
		synchronized (theEvents)
			{
			for (Iterator it = bulkregistration.getEventOids().iterator(); it.hasNext();)
				{

				// Each element of getEventOids() must be a String; any other type throws
				// ClassCastException out of set(). Every bulk entry is built with 0 and the
				// batch's broadcast type.
				BroadcastEvent newevent = new BroadcastEvent(new ObjectId((String)it.next()), 0, bulkregistration.getBroadcastType());
				theBroadcaster.cancelBroadcast(newevent.getEventOid());
				// Remove-then-add replaces an equal entry and moves it to the end of the list.
				theEvents.remove(newevent);
				theEvents.add(newevent);
				}
			
			// One write and one result cover the whole batch. An empty batch still rewrites the
			// list and reports success.
			try
				{
				thePermanentStorage.writeData(getComponentID(), kEventsIdentifier, theEvents);
				aResult.setSuccessful(true);
				}
			catch (Exception e)
				{
				DEBUG.Log(kComponentName, "Set:  could not write to permanent storage", new ParameterDebugModel(theEvents));
				aResult.setSuccessful(false);
				}
			}
		if (null != theEventProducer)
			{
			try
				{
				theEventProducer.registerEventConsumer(this);
				}
			catch (RegistrationException e) {}
			}
		}

	private void remove_event_list(BulkRegistration bulkregistration, SetResult aResult)
		{
		if (null != theEventProducer)
			{
			try
				{
				theEventProducer.unRegisterEventConsumer(this);
				}
			catch (Exception e) {}
			}
		synchronized (theEvents)
			{
			for (Iterator it = bulkregistration.getEventOids().iterator(); it.hasNext();)
				{
				ObjectId oldevent = new ObjectId((String)it.next());
				// Probe built from the id alone, used only for removal. Ids not in the list are
				// skipped silently, but their pending broadcast is still cancelled.
				BroadcastEvent dummyevent = new BroadcastEvent(oldevent);
				theBroadcaster.cancelBroadcast(oldevent);
				theEvents.remove(dummyevent);
				}

			try
				{
				thePermanentStorage.writeData(getComponentID(), kEventsIdentifier, theEvents);
				aResult.setSuccessful(true);
				}
			catch (Exception e)
				{
				DEBUG.Log(kComponentName, "Set:  could not write to permanent storage", new ParameterDebugModel(theEvents));
				aResult.setSuccessful(false);
				}
			}
		if (null != theEventProducer)
			{
			try
				{
				theEventProducer.registerEventConsumer(this);
				}
			catch (Exception e) {}
			}
		}

	private void remove_event(BroadcastEvent anEvent, SetResult aResult)
		{
		synchronized (theEvents)
			{
			// An event not in the list counts as already removed: success, with no storage write
			// and no change to the producer registration.
			if (theEvents.contains(anEvent))
				{
				theBroadcaster.cancelBroadcast(anEvent.getEventOid());
				if (null != theEventProducer)
					{
					try
						{
						theEventProducer.unRegisterEventConsumer(this);
						}
					catch (Exception e) {}
					}
				theEvents.remove(anEvent);
				if (null != theEventProducer)
					{
					try
						{
						theEventProducer.registerEventConsumer(this);
						}
					catch (Exception e) {}
					}
				try
					{
					thePermanentStorage.writeData(getComponentID(), kEventsIdentifier, theEvents);
					aResult.setSuccessful(true);
					}
				catch (Exception e)
					{
					DEBUG.Log(kComponentName, "Set:  could not write to permanent storage", new ParameterDebugModel(theEvents));
					aResult.setSuccessful(false);
					}
				}
			else aResult.setSuccessful(true);
			}
		}
	
	private void add_new_address(String anAddress, SetResult aResult)
		{
		// Removing first keeps each address at most once and moves a re-registered address to the
		// end. The result is success whether or not it was already present.
		theAddresses.remove(anAddress);
		if (theAddresses.add(anAddress))
			{
			try
				{
				thePermanentStorage.writeData(getComponentID(), kAddressesIdentifier, theAddresses);
				aResult.setSuccessful(true);
				}
			catch (Exception e)
				{
				DEBUG.Log(kComponentName, "Set:  could not write to permanent storage", new ParameterDebugModel(theAddresses));
				aResult.setSuccessful(false);
				}
			}
		else aResult.setSuccessful(true);
		}
	
	private void remove_address(String anAddress, SetResult aResult)
		{
		// Unlike remove_event, removing an address that is not registered reports failure.
		if (theAddresses.remove(anAddress))
			{
			try
				{
				thePermanentStorage.writeData(getComponentID(), kAddressesIdentifier, theAddresses);
				aResult.setSuccessful(true);
				}
			catch (Exception e)
				{
				DEBUG.Log(kComponentName, "Set:  could not write to permanent storage", new ParameterDebugModel(theAddresses));
				aResult.setSuccessful(false);
				}
			}
		else aResult.setSuccessful(false);
		}
		
	private void enable_broadcaster()
	{
	// The in-memory flag changes even if the storage write fails. update() checks this flag on
	// every event.
	theBroadcasterEnabled = true;
	try
	{
		thePermanentStorage.writeData(getComponentID(), kBroadcasterEnableEntry, Boolean.TRUE);
	}
	catch (Exception e)
	{
	DEBUG.Log(kComponentName, "Unable to enable broadcasting", new ParameterDebugModel(theAddresses));
	}
	}
		
	private void disable_broadcaster()
	{
	// The flag is cleared before the broadcaster stops, and it stays false even if the write
	// fails.
	theBroadcasterEnabled = false;
	theBroadcaster.stop();
	try
	{
		thePermanentStorage.writeData(getComponentID(), kBroadcasterEnableEntry, Boolean.FALSE);
	}
	catch (Exception e)
	{
	DEBUG.Log(kComponentName, "Unable to disable broadcasting", new ParameterDebugModel(theAddresses));
	}
	}
	
	/**
	 * IEventConsumer method;  indicate to this object an event producer to consume events from.
	 * @param anEventProducer		<code>IEventProducer</code>;  The event producer for this component to consume events from.
	 * @exception RegistrationException		The consumer was unable to register itself with this producer due to an error during registration.
	 */
		public void registerEventProducer(IEventProducer anEventProducer) throws RegistrationException
		{
		// The reference is kept even if registration throws, so later event-list edits still try
		// to re-register with this producer.
		theEventProducer = anEventProducer;
		theEventProducer.registerEventConsumer(this);
		}
	
	/**
	 * IEventConsumer method;  unregister this object from its event producer so it no longer consumes events from it.
	 * @param anEventProducer		<code>IEventProducer</code>;  The event producer for this component to no longer consume events from.
	 * @exception RegistrationException		The consumer was unable to unregister itself from the producer.
	 */
		public void unRegisterEventProducer(IEventProducer anEventProducer) throws RegistrationException
		{
		// Unregisters from the producer stored by registerEventProducer, not from the argument,
		// and keeps that reference.
		theEventProducer.unRegisterEventConsumer(this);
		}
	
	/**
	 * IEventConsumer method;  return <code>Enumeration</code> of <code>ObjectId</code>s of what this consumer consumes.
	 * @return <code>Enumeration</code> of <code>ObjectId</code> of event identifiers this object is willing to consume.
	 */
		public Enumeration getConsumedEvents()
		{
		Vector aVector = new Vector();
		// The snapshot is taken under the list lock, so the returned Enumeration is unaffected by
		// later edits.
		synchronized (theEvents)
			{
			Iterator anIterator = theEvents.iterator();
			BroadcastEvent anEvent = null;
		
			while (anIterator.hasNext())
				{
				anEvent = (BroadcastEvent)anIterator.next();
				aVector.addElement(anEvent.getEventOid());
				}
			}
		return aVector.elements();
		}
		
	/**
	 * IEventConsumer method;  receives a new <code>Event</code>.  If the event is active and broadcasting is enabled,
	 * it is broadcast for every matching registered <code>BroadcastEvent</code>; otherwise any pending broadcast for it is cancelled.
	 */

		public void update(Event anEvent)
		{
		// An inactive event, or any event while broadcasting is disabled, cancels a pending
		// broadcast for that id instead of sending one.
		if ((anEvent.isActive() == false) || (theBroadcasterEnabled == false))
			{
			theBroadcaster.cancelBroadcast(anEvent.getObjectId());
			return;
			}
			
		// Probe carrying only the id, compared against the registered entries with
		// BroadcastEvent.equals.
		BroadcastEvent broadq = new BroadcastEvent(anEvent.getObjectId());
		
		synchronized (theEvents)
			{
			Iterator anIterator = theEvents.iterator();
			BroadcastEvent aBroadcastEvent = null;
		
			while (anIterator.hasNext())
				{
				aBroadcastEvent = (BroadcastEvent)anIterator.next();
				// Every registered entry equal to the probe is broadcast, not just the first. The
				// list lock is held during each broadcastNow call.
				if (broadq.equals(aBroadcastEvent))
					{
					// Broadcast the event
					theBroadcaster.broadcastNow(anEvent, aBroadcastEvent);
					}
				}
			}
		}
	}
