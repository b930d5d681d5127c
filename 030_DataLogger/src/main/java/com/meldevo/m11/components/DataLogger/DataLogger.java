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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.dataLoggingGroup.EraseLogFile;
import com.meldevo.m11.ds.services.dataLoggingGroup.ExplicitSample;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetLoggedData;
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

/*
 * All Component classes must implement the M11Component interface.
 */
public class DataLogger
	implements IM11Component, IDataSource, IComponent, IEventConsumer
{
	private static final String kComponentName = "Data Logger";
	private static final String kComponentVersion = "1.0.0";

	private java.util.Vector theEventProducers = new java.util.Vector();
	private M11ComponentSynchronizer theState;
	private IndependentLogger theIndependentLogger;
	private String kSampleRateStorageKey = "SampleRate";
	private String kLogFileLocationStorageKey = "LogFileLocation";
	private String kEnableLoggingStorageKey = "EnableLogging";
	private String kEnableTruncationStorageKey = "EnableTruncation";
	private String kTruncationPeriodStorageKey = "TruncationPeriod";
	private String kColumnsStorageKey = "Columns";
	private String kTitleKey = "Title";
	private String kOidKey = "Oid";
	private IPermanentStorage thePermanentStorage;

	public DataLogger()
	{
		// The component starts in state 1. get() and set() refuse requests until start() moves it
		// to state 2, and suspend() moves it to state 3.
		theState = new M11ComponentSynchronizer(1);
	}
	/* 
	 * Obtain an instance of the IM11Component interface
	 * 
	 * @param anInstanceID        An objectID determining
	 * which instance of the
	 * interface is desired
	 * @return an instance of the
	 * interface specified by
	 * anInstanceID
	 * @exception::
	 * InvalidObjectIdException
	 * 
	 */
	public Object getInstanceOf(ObjectId anInstanceID)
		throws InvalidObjectIdException
	{
		Object anInstance = null;

		if (anInstanceID.equals(M11Component.kOid))
		{
			anInstance = this;
		}
		else
		{
			DEBUG.Log(kComponentName, "Invalid Instance");
			throw new InvalidObjectIdException();
		}

		return anInstance;
	}
	/**
	 * Initialize the IM11Component
	 * 
	 *    @param anInterface   the permanent storage used for the configuration
	 *    @return - void
	 */
	public void init(IPermanentStorage anInterface)
		throws ComponentFailureException
	{
		try 
		{
			// The logger is created and started before the storage is kept. If the start fails,
			// the storage reference stays unset and init reports a component failure.
			theIndependentLogger = new IndependentLogger();
			theIndependentLogger.start();
			thePermanentStorage = anInterface;
		}
		catch (Exception e)
		{
			DEBUG.Log(kComponentName, "init:  Independent logger failure");
			throw new ComponentFailureException("Independent Logger failure");
		}
	}
	
	/**
	 * Each setting is restored in its own try block, so a missing or bad entry skips only that one
	 * setting and logging still starts. EnableLogging is applied last, after the columns, rate,
	 * location and truncation settings are already in the logger.
	 */
	private void ConfigureFromStorage(IPermanentStorage anInterface)
	{
		Vector aVector;
	
		try
		{
			aVector = ReadColumns(anInterface);
			theIndependentLogger.set(ListOfDataObjectsToLog.kOid, aVector);
		}
		catch (Exception e)
		{
			//just catch it and go on (let the data logging start)
		}		

		try
		{
			Object value = 
				anInterface.readData(getComponentID(), kSampleRateStorageKey);
			theIndependentLogger.set(SampleRate.kOid, value);
		}
		catch (Exception e)
		{
			//just catch it and go on (let the data logging start)
		}

		try
		{
			Object value = 
				anInterface.readData(getComponentID(), kLogFileLocationStorageKey);
			theIndependentLogger.set(LogFileLocation.kOid, value);
		}
		catch (Exception e)
		{
			//just catch it and go on (let the data logging start)
		}
		
		try
		{
			Object value = 
				anInterface.readData(getComponentID(), kTruncationPeriodStorageKey);
			theIndependentLogger.set(TruncationPeriod.kOid, value);
		}
		catch (Exception e)
		{
			//just catch it and go on (let the data logging start)
		}

		try
		{
			Object value = 
				anInterface.readData(getComponentID(), kEnableTruncationStorageKey);
			theIndependentLogger.set(EnableTruncation.kOid, value);
		}
		catch (Exception e)
		{
			//just catch it and go on (let the data logging start)
		}

		try
		{
			Object value = 
				anInterface.readData(getComponentID(), kEnableLoggingStorageKey);
			theIndependentLogger.set(EnableLogging.kOid, value);
		}
		catch (Exception e)
		{
			//just catch it and go on (let the data logging start)
		}
	}
	/*
	 * start the IM11Component
	 * 
	 * @param   none
	 * @return void
	 */
	public void start()
		throws ComponentFailureException
	{
		// The state is set to 2 before the configuration is restored. get() and set() only serve
		// requests in state 2, and the restore calls the logger directly without going through
		// set(). Because of that, nothing is written back to storage while it is being read.
		theState.setState(2);

		// thePermanentStorage is only assigned in init(), so start() must run after init(). A null
		// storage makes every read throw, and each of those throws is swallowed.
		ConfigureFromStorage(thePermanentStorage);
	}
	/*
	 * start the component; the temporary storage is not used
	 * 
	 * @param   anInterface               Interface to temporary storage
	 * 
	 * @throws ComponentFailureException  An error occured during start
	 * 
	 * @return void
	 */
	public void start(ITemporaryStorage anInterface)
		throws ComponentFailureException
	{
		start();
	}
	/*
	 * stop the component
	 * 
	 * @param none
	 * @return void
	 */
	public void stop()
	{
		// The state is reset before the logger is released. This makes get() and set() report an
		// error instead of reaching a logger that is now null. A later start() without a new
		// init() would leave theIndependentLogger null.
		theState.setState(1);
		if (theIndependentLogger != null)
		{
			theIndependentLogger.stopLogging();
			theIndependentLogger = null;
		}
	}
	/*
	 * Stop the component; the temporary storage is not used
	 * 
	 * @param anInterface   Interface to temporary storage
	 * @return void
	 */
	public void stop(ITemporaryStorage anInterface)
	{
		stop();
	}
	/*
	 * suspend the IM11Component
	 * 
	 * @param   none
	 * @return void
	 */
	public void suspend()
	{
		theState.setState(3);
	}
	/*
	 * resume the suspended IM11Component
	 * 
	 * @param   none
	 * @return void
	 */
	public void resume()
	{
		theState.setState(2);
	}
	/*
	 * Obtain an instance of the specified interface
	 * 
	 * @param anInterfaceID                Interface which is desired
	 * 
	 * @throws InvalidObjectIdException    Thrown if the specified interface
	 *                                     is not supported
	 * 
	 * @return a handle to the specified interface
	 */
	public Object getInterface(ObjectId anInterfaceID)
		throws InvalidObjectIdException
	{
		Object anInterface = null;

		if (anInterfaceID.equals(DataSource.kOid))
		{
			anInterface = this;
		}
		else if (anInterfaceID.equals(DataConsumer.kOid))
		{
			// The DataConsumer interface is the logger object itself, not this component. It is
			// null until init() has run and again after stop().
			anInterface = theIndependentLogger;
		}
		else if (anInterfaceID.equals(EventConsumer.kOid))
		{
			anInterface = this;
		}
		else
		{
			DEBUG.Log(kComponentName,
				"getInterface: bad interfac ID (anInterfaceID:" +
				anInterfaceID.toString() + ")");
			throw new InvalidObjectIdException("Interface Not Supported");
		}
		return anInterface;
	}
	/*
	 * Register an IEventProducer interface with this 
	 * component.  It will be registered for any Event
	 * that this component produces.
	 * 
	 * @param  anEventProducer     an IEventProducer interface
	 * @return void
	 */
	public void registerEventProducer(IEventProducer anEventProducer)
	{
		// A null producer is ignored. The same producer can be added more than once, and
		// removeElement drops only one copy each time it is called.
		if (anEventProducer != null)
		{
			theEventProducers.addElement(anEventProducer);
		}
	}
	/*
	 * Unregister an IEventProducer interface
	 * 
	 * @param  anEventProducer     an IEventProducer interface to 
	 *                             unregister
	 * @return void
	 */
	public void unRegisterEventProducer(IEventProducer anEventProducer)
	{
		if (anEventProducer != null)
		{
			theEventProducers.removeElement(anEventProducer);
		}
	}
	/*
	 * Get Enumeration of all the events consumed by the
	 * DataLogger 
	 * 
	 * Events: 
	 *		CommunicationEstablished
	 *		CommunicationLost
	 *		CommunicationLostWhileOnBattery
	 *		CommunicationNotEstablished
	 * 
	 * @param  none
	 * @return Enumeration of ObjectIDs for all Events
	 *         consumed by the DataLogger
	 */
	public Enumeration getConsumedEvents()
	{
		Vector aVector = new Vector();

		aVector.addElement(CommunicationEstablished.kOid);
		aVector.addElement(CommunicationLost.kOid);
		aVector.addElement(CommunicationLostWhileOnBattery.kOid);
		aVector.addElement(CommunicationNotEstablished.kOid);

		return aVector.elements();
	}
	/**
	 * Method to obtain the name of the component
	 * 
	 * @param void
	 * @return the name of the component
	 */
	public String getComponentName()
	{
		return kComponentName;
	}
	/**
	 * Method to obtain the component ID for the component
	 * 
	 * @param void
	 * @return a component ID
	 */
	public ComponentID getComponentID()
	{
		// A new ComponentID is built on each call. All storage keys are read and written under
		// this same "DataLogger" id.
		return new ComponentID("DataLogger");
	}
	/**
	 * Method to obtain the component version for the component
	 * 
	 * @param void
	 * @return the component version
	 */
	public String getComponentVersion()
	{
		return kComponentVersion;
	}
	/**
	 * Obtain the value of the specified OID or constant
	 * 
	 * @param
	 *                an ObjectID
	 *
	 * @exception
	 *           InvalidObjectIDException  Specified Object ID is not supported.
	 * @exception
	 *           CommunicationException    Unable to retrieve a successful get.
	 *                                     Results holds a communication error
	 *
	 * @return the GetResult containing the result of this get command
	 *         Results holds a tuple containing the error and data status
	 *         of the result of the get and the data (if the error was
	 *         successful)
	 */
	public GetResult get(ObjectId anObjectId)
		throws InvalidObjectIdException, CommunicationException
	{
		GetResult r = new GetResult();

		// Every readable oid is handed to the logger unchanged. An unknown oid, or any state other
		// than 2, gives an error result rather than an exception.
		if (theState.getState() == 2)
		{
			if (anObjectId.equals(ListOfDataObjectsToLog.kOid))
			{
				r = theIndependentLogger.get(anObjectId);
			}
			else if (anObjectId.equals(SampleRate.kOid))
			{
				r = theIndependentLogger.get(anObjectId);
			}
			else if (anObjectId.equals(LogFileLocation.kOid))
			{
				r = theIndependentLogger.get(anObjectId);
			}
			else if (anObjectId.equals(GetLoggedData.kOid))
			{
				r = theIndependentLogger.get(anObjectId);
			}
			else if (anObjectId.equals(EnableLogging.kOid))
			{
				r = theIndependentLogger.get(anObjectId);
			}
			else if (anObjectId.equals(EnableTruncation.kOid))
			{
				r = theIndependentLogger.get(anObjectId);
			}
			else if (anObjectId.equals(TruncationPeriod.kOid))
			{
				r = theIndependentLogger.get(anObjectId);
			}
			else
			{
				r.setError();
			}
		}
		else
		{
			r.setError();
		}

		return r;
	}
	/**
	 * Obtain a the specified value of the specified OID
	 * 
	 * @param
	 *                an ObjectID
	 *
	* @param 
	*                either
	*                0 = value
	*                1 = availability
	*                2 = trend
	*                3 = bounds
	*
	* @exception
	*           InvalidObjectIDException  Specified Object ID is not supported.
	* @exception
	*           CommunicationException    did not get a successful get.
	*                                     Results holds an error
	*
	* @return the GetResult containing the result of this get command
	*         Results holds a tuple containing the error and data status
	*         of the result of the get and the data (if the error was
	*         successful)
	*/
	public GetResult get(ObjectId anObjectId, int aField)
		throws InvalidObjectIdException, CommunicationException
	{
		GetResult r = new GetResult();

		// Field 1 always reports the value as available and does not consult the logger. Field 0
		// goes through get(ObjectId), so it follows the same state check a second time.
		if (theState.getState() == 2)
		{
			switch (aField)
			{
				case 0:
				{
					r = get(anObjectId);
					break;
				}
				case 1:
				{
					r.setValue(new Availability(true));
					break;
				}
				case 2:
				{
					//TBD implement this method
					r.setError();
					break;
				}
				case 3:
				{
					//TBD implement this method
					r.setError();
					break;
				}
				default:
				{
					DEBUG.Log(kComponentName, "Get:  bad ID or type");
					// Only field numbers 0 to 3 are accepted; any other number throws instead of
					// returning an error result.
					throw new InvalidObjectIdException();
				}
			}
		}
		else
		{
			DEBUG.Log(kComponentName, "Get:  data logger not initialized");
			r.setError();
		}

		return r;
	}
	/**
	* Obtain the value of the specified OID
	 * 
	 * @param anObjectId
	 *                    an ObjectID
	 *
	 * @param anIndex
	 *                    A reference which is used to obtain
	 *                    a particular subset of data.
	 *
	 * @exception
	 *           InvalidObjectIDException  Specified Object ID is not supported.
	 * @exception
	 *           CommunicationException    Unable to retrieve a successful get.
	 *                                     Results holds a communication error
	 *
	 * @return the GetResult containing the result of this get command
	 *         Results holds a tuple containing the error and data status
	 *         of the result of the get and the data (if the error was
	 *         successful)
	 */
	public GetResult get(ObjectId anObjectId, Object anIndex)
		throws InvalidObjectIdException, CommunicationException
	{
		// Indexed gets are refused for every oid, whatever the component state.
		throw new InvalidObjectIdException();
	}
	/**
	* Set the specified ObjectID to the supplied value
	 * If the data value is invalid, InvalidValueException will
	 * be thrown.
	 * 
	 * @param anObjectId
	 *                    an ObjectID
	 *
	 * @param aDataValue
	 *                    value to which anObjectID is to be set.
	 *
	 * @exception InvalidObjectIDException
	 *              the ID which was supplied is invalid
	 *
	 * @exception COmmunicationException
	 *              unable to perform a successful get.
	 *
	 * @return SetResult containing return value status and success/failure
	 */
	public SetResult set(ObjectId anObjectId, Object aDataValue)
		throws InvalidValueException,
			InvalidObjectIdException,
			CommunicationException
	{
		SetResult r = new SetResult();

		// An oid that matches none of the branches returns the untouched SetResult, and nothing is
		// stored.
		if (theState.getState() == 2)
		{
			if (anObjectId.equals(RegisterDataObjectToLog.kOid))
			{
				// Register, unregister and list changes all save the whole column list again,
				// because the stored form is the complete list and not the single change.
				r = theIndependentLogger.set(anObjectId, aDataValue);
				PersistColumns(thePermanentStorage);
			}
			else if (anObjectId.equals(UnRegisterDataObjectToLog.kOid))
			{
				r = theIndependentLogger.set(anObjectId, aDataValue);
				PersistColumns(thePermanentStorage);
			}
			else if (anObjectId.equals(ListOfDataObjectsToLog.kOid))
			{
				r = theIndependentLogger.set(anObjectId, aDataValue);
				PersistColumns(thePermanentStorage);
			}
			else if (anObjectId.equals(SampleRate.kOid))
			{
				r = theIndependentLogger.set(anObjectId, aDataValue);
				try
				{
					// The value goes to storage even when the logger rejected it, because the
					// result r is not checked first. A storage failure is only logged, and the
					// caller still gets the logger's result.
					thePermanentStorage.writeData(
					getComponentID(), kSampleRateStorageKey, aDataValue);
				}
				catch (Exception e)
				{
					DEBUG.Log(kComponentName, 
					"Set:  could not write to permanent storage (Sample Rate)");
				}
			}
			else if (anObjectId.equals(TruncateFileByDate.kOid))
			{
				// Truncation by date, erasing the file and explicit samples are one-off actions,
				// so they are not persisted.
				r = theIndependentLogger.set(anObjectId, aDataValue);
			}
			else if (anObjectId.equals(LogFileLocation.kOid))
			{
				r = theIndependentLogger.set(anObjectId, aDataValue);
				try
				{
					thePermanentStorage.writeData(
					getComponentID(), kLogFileLocationStorageKey, aDataValue);
				}
				catch (Exception e)
				{
					DEBUG.Log(kComponentName, 
					"Set:  could not write to permanent storage (Log File Location)");
				}
			}
			else if (anObjectId.equals(EraseLogFile.kOid))
			{
				r = theIndependentLogger.set(anObjectId, aDataValue);
			}
			else if (anObjectId.equals(ExplicitSample.kOid))
			{
				r = theIndependentLogger.set(anObjectId, aDataValue);
			}
			else if (anObjectId.equals(EnableLogging.kOid))
			{
				r = theIndependentLogger.set(anObjectId, aDataValue);
				try
				{
					thePermanentStorage.writeData(
					getComponentID(), kEnableLoggingStorageKey, aDataValue);
				}
				catch (Exception e)
				{
					DEBUG.Log(kComponentName, 
					"Set:  could not write to permanent storage (Enable Logging)");
				}
			}
			else if (anObjectId.equals(EnableTruncation.kOid))
			{
				r = theIndependentLogger.set(anObjectId, aDataValue);
				try
				{
					thePermanentStorage.writeData(
					getComponentID(), kEnableTruncationStorageKey, aDataValue);
				}
				catch (Exception e)
				{
					DEBUG.Log(kComponentName, 
					"Set:  could not write to permanent storage (Enable Truncation)");
				}
			}
			else if (anObjectId.equals(TruncationPeriod.kOid))
			{
				r = theIndependentLogger.set(anObjectId, aDataValue);
				try
				{
					thePermanentStorage.writeData(
					getComponentID(), kTruncationPeriodStorageKey, aDataValue);
				}
				catch (Exception e)
				{
					DEBUG.Log(kComponentName, 
					"Set:  could not write to permanent storage (Truncation Period)");
				}
			}
		}
		else
		{
			DEBUG.Log(kComponentName, "Set:  Data Logger not initialized");
			// In any state other than 2, the set reports failure without touching the logger or
			// storage.
			r.setSuccessful(false);
		}

		return r;
	}
	/*
	 * Get an Enumeration of ObjectIDs for all
	 * Oids which are currently supported.
	 * 
	 * @param  none
	 * @return Enumeration of ObjectIDs
	 */
	public Enumeration getSupportedOids()
	{
		Vector retVal = new Vector();

		// Only the group oid is listed, not the single oids that get() and set() accept.
		retVal.addElement(com.meldevo.m11.ds.services.dataLoggingGroup.Group.kOid);
		return retVal.elements();
	}
	/*
	 * All IEventConsumers must implement the update() method
	 * for receiving events
	 * 
	 * @param  anEvent     a timestamped M11 Event
	 * @return void
	 */
	public void update(Event anEvent)
	{
		// Only active events change the logger's communication state. Three of the four events
		// count as communication lost, so any one of them moves the logger to that state.
		ObjectId anEventOid = anEvent.getObjectId();

		if (null != anEventOid && null != theIndependentLogger)
		{
			if (anEvent.isActive())
			{
				if (CommunicationEstablished.kOid.equals(anEventOid))
				{
					theIndependentLogger.setCommEstablished();
					
				}
				else if (CommunicationLost.kOid.equals(anEventOid))
				{
					theIndependentLogger.setCommLost();
				}
				else if (CommunicationLostWhileOnBattery.kOid.equals(anEventOid))
				{
					theIndependentLogger.setCommLost();
				}
				else if (CommunicationNotEstablished.kOid.equals(anEventOid))
				{
					theIndependentLogger.setCommLost();
				}
			}
		}
	}

	/**
	 * Column settings are persisted as two parallel vectors under the keys "ColumnsTitle" and
	 * "ColumnsOid", both built from the same list and in the same order, so index i in each refers
	 * to the same column. ReadColumns depends on that pairing. Any failure, such as a cast error,
	 * a null list or a storage error, is logged and dropped, so the change made in memory by set()
	 * is kept even when it was not saved.
	 */
	private void PersistColumns(IPermanentStorage anInterface)
	{
		int i;
		Vector aV;

		try
		{
			aV = (Vector)theIndependentLogger.get(ListOfDataObjectsToLog.kOid).getValue();
			Vector titleList = new Vector();
			Vector oidList = new Vector();

			for (i=0; i<aV.size(); i++)
			{
				DataLogColumn aC = (DataLogColumn)aV.elementAt(i);
				titleList.add(i, aC.getTitle());
				oidList.add(i, aC.getObjectId());
			}

			anInterface.writeData(
			getComponentID(), kColumnsStorageKey + kTitleKey, titleList);
			anInterface.writeData(
			getComponentID(), kColumnsStorageKey + kOidKey, oidList);

		}
		catch (Exception e)
		{
			DEBUG.Log(kComponentName, 
			"Set:  could not write to permanent storage (Columns)");
		}
	}
	
	/**
	 * This rebuilds the column list from the two parallel vectors that PersistColumns wrote. The
	 * title list sets the count, so an oid list shorter than the title list throws, and the caller
	 * discards that error. With no entries at all, the result is an empty vector.
	 */
	private Vector ReadColumns(IPermanentStorage anInterface)
		throws StorageEntryException
	{
		Vector aResults;
		Vector titleList, oidList;

		titleList = (Vector)anInterface.readData(
			getComponentID(), kColumnsStorageKey + kTitleKey);
		oidList = (Vector)anInterface.readData(
			getComponentID(), kColumnsStorageKey + kOidKey);
		aResults = new Vector();

		for (int i=0; i<titleList.size(); i++)
		{
			aResults.add(i, new DataLogColumn(
				(ObjectId)oidList.elementAt(i),
				(String)titleList.elementAt(i)));
		}

		return aResults;
	}
}
