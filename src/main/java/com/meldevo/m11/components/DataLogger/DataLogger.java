package com.meldevo.m11.components.DataLogger;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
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
import com.meldevo.m11.components.DataLogger.Logger.IndependentLogger;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished;
import com.meldevo.m11.ds.services.dataLoggingGroup.Count;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.dataLoggingGroup.EraseLogFile;
import com.meldevo.m11.ds.services.dataLoggingGroup.ExplicitSample;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetLoggedData;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetRange;
import com.meldevo.m11.ds.services.dataLoggingGroup.Group;
import com.meldevo.m11.ds.services.dataLoggingGroup.ListOfDataObjectsToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.LogFileLocation;
import com.meldevo.m11.ds.services.dataLoggingGroup.RegisterDataObjectToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncateFileByDate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncationPeriod;
import com.meldevo.m11.ds.services.dataLoggingGroup.UnRegisterDataObjectToLog;

import java.util.Enumeration;
import java.util.Vector;

public class DataLogger implements IM11Component,
		IDataSource, IComponent,
		IEventConsumer {

	private static final String kComponentName = "Data Logger";
	private static final String kComponentVersion = "1.0.0";
 
	private static final String kSampleRateStorageKey       = "SampleRate";
        private static final String kLogFileLocationStorageKey  = "LogFileLocation";    
        private static final String kEnableLoggingStorageKey    = "EnableLogging";
        private static final String kEnableTruncationStorageKey = "EnableTruncation";
        private static final String kTruncationPeriodStorageKey = "TruncationPeriod";
        private static final String kColumnsStorageKey          = "Columns";

	private static final String kTitleKey                   = "Title";
	private static final String kOidKey                     = "Oid";

	/**
	 * All the registered producers
	 */
	private Vector theEventProducers;

	/*
	 * Component state (1 = idle, 2 = healthy, 3 = suspended), so that the
	 * component can be stopped and started again.
	 */
	private M11ComponentSynchronizer theState;

	private IndependentLogger theIndependentLogger;

	private IPermanentStorage thePermanentStorage;
	
        private boolean theQuitFlag;	

	/**
	 * Creates a Data Logger
	 */
	public DataLogger() {
		// The logger begins idle (state 1) and only accepts get or set after start moves it to
		// healthy.
		theEventProducers = new Vector();
		/*
		 * Starts in the idle state.
		 */
		theState = new M11ComponentSynchronizer(1);
	}

	public Object getInstanceOf(ObjectId id) throws InvalidObjectIdException {
		Object instance = null;
		if (id.equals(M11Component.kOid))
			instance = this;
		else
			throw new InvalidObjectIdException();
		return instance;
	}

	public void init(IPermanentStorage permanentStorage)
			throws ComponentFailureException {
		try {
			// The logger is created and started before the storage reference is kept; any failure
			// here is reported as a component failure and the storage is not kept.
			theIndependentLogger = new IndependentLogger();
			theIndependentLogger.start();
			thePermanentStorage = permanentStorage;
		} catch (Exception e) {
			if (M11Debug.Development)
				M11Debug.log("init:  Independent logger failure");
			throw new ComponentFailureException("Independent Logger failure");
		}
	}

	/**
	 * Each setting is restored in its own try block, so a missing or unreadable entry leaves that
	 * setting at the logger's default while the rest are still applied.
	 */
	private void ConfigureFromStorage(IPermanentStorage thePermanentStorage) {
		// load up columns and configuration parameters

		Object value;

		// Columns are restored before the sample rate and logging flags, so logging that is
		// re-enabled below already has its column list.
		try { // Now reconstruct the DataLogColumns vector assuming its okay.
			value = ReadColumns(thePermanentStorage);

			theIndependentLogger.set(ListOfDataObjectsToLog.kOid, value);
		}

		catch (Exception e) {

		}

		try {
			value = thePermanentStorage.readData(getComponentID(),
					kSampleRateStorageKey);
			theIndependentLogger.set(SampleRate.kOid, value);
		} catch (Exception e) {

		}

		try {
			value = thePermanentStorage.readData(getComponentID(),
					kLogFileLocationStorageKey);
			theIndependentLogger.set(LogFileLocation.kOid, value);
		} catch (Exception e) {

		}

		try {
			value = thePermanentStorage.readData(getComponentID(),
					kTruncationPeriodStorageKey);
			theIndependentLogger.set(TruncationPeriod.kOid, value);
		} catch (Exception e) {

		}

		try {
			value = thePermanentStorage.readData(getComponentID(),
					kEnableTruncationStorageKey);
			theIndependentLogger.set(EnableTruncation.kOid, value);
		} catch (Exception e) {

		}

		// Enable Logging is applied last, after columns, location and truncation settings are in
		// place.
		try {
			value = thePermanentStorage.readData(getComponentID(),
					kEnableLoggingStorageKey);
			theIndependentLogger.set(EnableLogging.kOid, value);
		} catch (Exception e) {

		}

	}

	/**
	 * Starts the Data Logger.  Must be called to start the data logger. 
	 */
	public void start() throws ComponentFailureException {
		if (theIndependentLogger == null) {
			try {
				theIndependentLogger = new IndependentLogger();
				theIndependentLogger.start();
			} catch (Exception e) {
				if (M11Debug.Development)
					M11Debug.log("start:  Independent logger failure");
				throw new ComponentFailureException("Independent Logger failure");
			}
		}
		theQuitFlag = false;
		// healthy
		theState.setState(2);
		
		//start from where left off.
		ConfigureFromStorage(thePermanentStorage);
	}

	/**
	 * Starts the Data Logger.  The temporary storage is not used and is ignored.
	 */
	public void start(ITemporaryStorage temporaryStorage)
			throws ComponentFailureException {
	        start();
	}

	/*
	 * Stopping is treated as destroying: the independent logger is stopped
	 * and released.
	 */
	public void stop() {
	        // The quit flag makes stop run once per start; start clears it and creates a new
	        // logger when the previous one was released.
	        if(!theQuitFlag)
		{
			theQuitFlag = true;
			// idle
			theState.setState(1);
			if(theIndependentLogger != null)
			{
                               // Logging is stopped before the reference is dropped, so the
                               // logger's own thread is told to finish.
                               theIndependentLogger.stopLogging();
			       theIndependentLogger = null;
			}
		}
	}

	/*
	 * Same as stop(); the temporary storage is ignored.
	 */
	public void stop(ITemporaryStorage temporaryStorage) {
			stop();
	}

	/*
	 * Puts the component into the suspended state.
	 */
	public void suspend() {
		theState.setState(3);
	}

	/*
	 * Puts the component back into the healthy state.
	 */
	public void resume() {
		theState.setState(2);
	}

	/*
	 * Returns the requested service interface of this component.
	 * 
	 * @see com.meldevo.m11.arch.component.IComponent#getInterface(com.meldevo.m11.arch.ObjectId)
	 */
	public Object getInterface(ObjectId id) throws InvalidObjectIdException {
		Object service = null;

		if (id.equals(DataSource.kOid))
			service = this;
		else if (id.equals(DataConsumer.kOid))
			service = theIndependentLogger;
		else if (id.equals(EventConsumer.kOid))
                        service = this;
		else{
			throw new InvalidObjectIdException("Interface Not Supported");
		}

		return service;
	}

	/**
	 * Register for events from the specified event producer. Registers this
	 * event consumer as a consumer of all the events produced by the event
	 * producer.
	 * 
	 * @param producer
	 *                  Producer that produces events.
	 */
	public void registerEventProducer(IEventProducer producer) {
		// Null producers are ignored. Duplicates are kept, and removeElement takes away only one
		// entry per call.
		if (producer != null)
			theEventProducers.addElement(producer);
	}

	/**
	 * Remove registration for events from the specified event producer.
	 * Un-registers this event consumer as a consumer of all the events produced
	 * by the event producer.
	 * 
	 * @param producer
	 *                  Producer that produces events.
	 */
	public void unRegisterEventProducer(IEventProducer producer) {
		if (producer != null)
			theEventProducers.removeElement(producer);
	}

	/**
	 * Get the events that this class consumes.
	 * 
	 * @return The list of events that this class consumes.
	 */
	public Enumeration getConsumedEvents() {

		Vector events = new Vector();
		// These four ids must match the ones handled in update; an event added here without a
		// branch there is received but ignored.
		events.addElement(CommunicationEstablished.kOid);
		events.addElement(CommunicationLost.kOid);
		events.addElement(CommunicationLostWhileOnBattery.kOid);
		events.addElement(CommunicationNotEstablished.kOid);
		return events.elements();
	}

	/**
	 * This method requests the instance of this class to return a string
	 * describing itself.
	 * 
	 * @return The component name.
	 */
	public String getComponentName() {
		return kComponentName;
	}

	public ComponentID getComponentID() {
		// This id is the namespace for every stored entry, so changing it orphans all saved
		// settings and columns.
		return new ComponentID("DataLogger");
	}

	/**
	 * This method requests the instance of this class to return the version.
	 * 
	 * @return The version of this component.
	 */
	public String getComponentVersion() {
		return kComponentVersion;
	}

	/**
	 * Process a get request on the object ID.
	 * 
	 * @param id
	 *                  Object identifier.
	 * @return Result of the get operation.
	 * @exception InvalidObjectIdException
	 *                      Object ID does not support this operation.
	 * @exception CommunicationException
	 *                      Unable to process this get operation due to a
	 *                      communication problem.
	 */
	public GetResult get(ObjectId id) throws InvalidObjectIdException,
			CommunicationException {

	        GetResult result = new GetResult();
		// Every get path needs the healthy state (2); in any other state an error result is
		// returned and the logger is not consulted.
		if(theState.getState() == 2)
		{
			if (id.equals(ListOfDataObjectsToLog.kOid)) {
				result = theIndependentLogger.get(id);
			}

			else if (id.equals(SampleRate.kOid)) {
				result = theIndependentLogger.get(id);
			}

			else if (id.equals(LogFileLocation.kOid)) {
				result = theIndependentLogger.get(id);
			}

			else if (id.equals(GetLoggedData.kOid)) {
				result = theIndependentLogger.get(id);
			} else if (id.equals(EnableLogging.kOid)) {
				result = theIndependentLogger.get(id);
			} else if (id.equals(EnableTruncation.kOid)) {
				result = theIndependentLogger.get(id);
			} else if (id.equals(TruncationPeriod.kOid)) {
				result = theIndependentLogger.get(id);
			} else if (id.equals(Count.kOid)) {
				result = theIndependentLogger.get(id);
			}

			else {
				result.setError();
			}
		// If we are NOT healthy.
		} else {
			result.setError();
		}
	       return result;
	}

	/**
	 * Process a get request on the object ID.
	 * 
	 * @param id
	 *                  object identifier.
	 * @param calltype
	 *                  Type of get request to process: 0 normal,
	 *                  1 availability, 2 definition, 3 options.
	 * @return Result of the get operation.
	 * @exception InvalidObjectIdException
	 *                      Object ID does not support this operation.
	 * @exception CommunicationException
	 *                      Unable to process this get operation due to a
	 *                      communication problem.
	 */
	public GetResult get(ObjectId id, int calltype)
			throws InvalidObjectIdException, CommunicationException {

	        GetResult retval = new GetResult();
		if(theState.getState() == 2)
		{
			// Only an unknown call type throws; definition and options requests just return an
			// error result.
			switch (calltype) {
			case 0:
				retval = get(id);
				break;
			case 1:
				// Availability always reports true here, because the healthy state was checked
				// above.
				retval.setValue(new Availability(true));
				break;
			case 2:
				retval.setError();
				break;
			case 3:
				retval.setError();
				break;
			default:
				if (M11Debug.Development)
					M11Debug.log("Get:  bad ID or type");
				throw new InvalidObjectIdException();
			}
		} else {
	                if (M11Debug.Development)
			   M11Debug.log("Get:  data logger not initialized"); 
			retval.setError();
		}
			
		return retval;
	}

	/*
	 * This method will abruptly return an error when the
	 * DataLogger is in any state other than the HealthyState. The rational is
	 * that you can't take data logging data while the logger is in the
	 * stop/idle state.
	 */
	public GetResult get(ObjectId id, Object object)
			throws InvalidObjectIdException, CommunicationException {

	        GetResult result = new GetResult();

		if (theState.getState() == 2) {
			// GetRange is the only id that takes an argument; every other id gives an error
			// result.
			if (id.equals(GetRange.kOid))
				result = theIndependentLogger.get(id, object);
			else
				result.setError();
		} else {
			result.setError();
		}
		return result;
	}

	/*
	 * This method will abruptly return a false setResult when
	 * the DataLogger is in any state other than the HealthyState. The rational
	 * is that you can't set any of the parameters while the logger is in the
	 * stop/idle state.
	 */
	public SetResult set(ObjectId id, Object newData)
			throws InvalidValueException, InvalidObjectIdException,
			CommunicationException {
			
		SetResult result = new SetResult();

		if (theState.getState() == 2) {

			// Register, unregister and list changes all rewrite both stored column vectors so that
			// the next start rebuilds the same columns.
			if (id.equals(RegisterDataObjectToLog.kOid)) {
				result = theIndependentLogger.set(id, newData);
                                PersistColumns(thePermanentStorage); 
			}

			else if (id.equals(UnRegisterDataObjectToLog.kOid)) {
				result = theIndependentLogger.set(id, newData);
                                PersistColumns(thePermanentStorage); 
			}

			else if (id.equals(ListOfDataObjectsToLog.kOid)) {
				result = theIndependentLogger.set(id, newData);
                                PersistColumns(thePermanentStorage); 
			}

			else if (id.equals(SampleRate.kOid)) {
				result = theIndependentLogger.set(id, newData);
				// A storage write failure does not change the result returned to the caller; the
				// value is active now but will not survive a restart.
				try {
					
					thePermanentStorage.writeData(getComponentID(), kSampleRateStorageKey, newData);

				} catch (Exception e) {

					if (M11Debug.Development)
						M11Debug
								.log("Set:  could not write to permanent storage (Sample Rate)");
				}

			}

			else if (id.equals(TruncateFileByDate.kOid)) {
				result = theIndependentLogger.set(id, newData);
			}

			else if (id.equals(LogFileLocation.kOid)) {
				result = theIndependentLogger.set(id, newData);
				try {
					thePermanentStorage.writeData(getComponentID(),
							kLogFileLocationStorageKey, newData);
				} catch (Exception e) {

					if (M11Debug.Development)
						M11Debug
								.log("Set:  could not write to permanent storage (Log File Location)");
				}

			}

			else if (id.equals(EraseLogFile.kOid)) {
				result = theIndependentLogger.set(id, newData);
			}

			else if (id.equals(ExplicitSample.kOid)) {
				result = theIndependentLogger.set(id, newData);
			}

			else if (id.equals(EnableLogging.kOid)) {
				result = theIndependentLogger.set(id, newData);
				try {
					thePermanentStorage.writeData(getComponentID(),
							kEnableLoggingStorageKey, newData);
				} catch (Exception e) {
					if (M11Debug.Development)
						M11Debug
								.log("Set:  could not write to permanent storage (Enable Logging)");
				}
			}

			else if (id.equals(EnableTruncation.kOid)) {
				result = theIndependentLogger.set(id, newData);
				try {
					thePermanentStorage.writeData(getComponentID(),
							kEnableTruncationStorageKey, newData);
				} catch (Exception e) {
					if (M11Debug.Development)
						M11Debug
								.log("Set:  could not write to permanent storage (Enable Truncation)");
				}
			}

			else if (id.equals(TruncationPeriod.kOid)) {
				result = theIndependentLogger.set(id, newData);
				try {
					thePermanentStorage.writeData(getComponentID(),
							kTruncationPeriodStorageKey, newData);
				} catch (Exception e) {
					if (M11Debug.Development)
						M11Debug
								.log("Set:  could not write to permanent storage (Truncation Period)");
				}

			}
		} else {
			// Any set made outside the healthy state reports an unsuccessful result and touches
			// neither the logger nor storage.
			if (M11Debug.Development)
				M11Debug.log("Set:  Data Logger not initialized");
			result.setSuccessful(false);
		}

		return result;
	}

	public Enumeration getSupportedOids() {
		Vector support = new Vector();
		// Only the group id is advertised; each member id is dispatched separately in get and set.
		support.addElement(Group.kOid);
		return support.elements();
	}

	/**
	 * Method called when an event that the IEventConsumer has "registered" for has been received.
	 * 
	 * @param event
	 *                  The event that has been received.
	 */
	public void update(Event event) {

		ObjectId id = event.getObjectId();
		// Events with no object id, inactive events and events while no logger runs (before
		// init or after stop) are ignored, so only an active communication event changes the logger.
		if (null == id || !event.isActive() || null == theIndependentLogger)
			return;

		if (CommunicationEstablished.kOid.equals(id)) {
                        theIndependentLogger.setCommEstablished();
		} else if (CommunicationLost.kOid.equals(id)) {
			theIndependentLogger.setCommLost();
		} else if (CommunicationLostWhileOnBattery.kOid.equals(id)) {
			theIndependentLogger.setCommLost();
		} else if (CommunicationNotEstablished.kOid.equals(id)) {
			theIndependentLogger.setCommLost();
		} 

	}

	private void PersistColumns(IPermanentStorage thePermanentStorage) {

		Vector theColumns;
		try {
			// The current column list is read back from the logger after the change, so what is
			// persisted is the logger's resulting state rather than the raw request.
			theColumns = (Vector) theIndependentLogger.get(
					ListOfDataObjectsToLog.kOid).getValue();

			Vector Titles = new Vector();
			Vector Oids = new Vector();

			for (int i = 0; i < theColumns.size(); i++) {

				DataLogColumn tempCol = (DataLogColumn) theColumns
						.elementAt(i);

				Titles.add(i, tempCol.getTitle());
				Oids.add(i, tempCol.getObjectId());

			}


			// Columns are stored under "ColumnsTitle" and "ColumnsOid" as two vectors, because the
			// column objects themselves are not written; ReadColumns rebuilds each DataLogColumn
			// from the pair at the same index.
			thePermanentStorage.writeData (getComponentID(), "ColumnsTitle", Titles);
			thePermanentStorage.writeData (getComponentID(), "ColumnsOid", Oids);

		} catch (Exception e) {
			if (M11Debug.Development)
				M11Debug
						.log("Set:  could not write to permanent storage (Columns)");
		}
	}

       private Vector ReadColumns(IPermanentStorage thePermanentStorage) throws StorageEntryException{
		// Titles and object ids are stored as two parallel vectors
		Vector Titles  = (Vector) thePermanentStorage.readData(getComponentID(), "ColumnsTitle");
		Vector Oids = (Vector)thePermanentStorage.readData(getComponentID(), "ColumnsOid");

                Vector system = new Vector();
		// The loop is driven by the title count alone, so a title vector longer than the oid
		// vector fails with an index exception and no columns are restored.
		for(int i = 0; i < Titles.size(); i++){
	           system.add(i, new DataLogColumn((ObjectId)(Oids.elementAt(i)), (String)(Titles.elementAt(i))));
		}
		return system;
	}



}
