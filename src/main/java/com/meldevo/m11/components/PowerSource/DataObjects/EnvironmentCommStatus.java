package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.environment.temperature.EnvironmentTemperature;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;

import java.util.Vector;

/**
 *	Determine the state of communication with the Environment Manager based
 *	on whether temperature, humidity or contact information is flowing.  If the
 *	information is lost confirm this with a confirm message from the ACM/EMM
 *	card.
 */
public class EnvironmentCommStatus extends BaseDataObject implements IDataObject, IStateDataObject
{
	private IDataSource theDataSource; //the data source this object belongs to
	private static final ObjectId kComEstEventId = EnvironmentCommunicationEstablished.kOid;
	private static final ObjectId kComLostEventId = EnvironmentCommunicationLost.kOid;
	/**
	 * Status codes as stored in the cache and sent by the firmware, humidity and handler objects;
	 * 3 means not established.
	 */
	private static final int kComEstablished = 2;
	private static final int kComNotEstablished = 3;
	private static final int kComUnknown = 0;
	private static final String kDataObjectName = "EnvironmentCommStatus";
	private static final ObjectId kObjectId = EnvironmentCommunicationStatus.kOid;
	private static final ObjectId kTempChanged = EnvironmentTemperature.kOid;
	private static final ObjectId kHumidityChanged = com.meldevo.m11.ds.environment.humidity.EnvironmentHumidity.kOid;
	private static final ObjectId kContactChanged = com.meldevo.m11.ds.environment.contacts.ContactPositions.kOid;
	private static final ObjectId kConfirmObjectId = ConfirmEnvironmentCommLost.kOid;

	private Integer theCachedValue;
	private Event theLastEvent;
	private boolean theConfirmedLostComFlag;

	/**
	 * Constructor:  Sets the data source and sets this data object
	 * name and supported ObjectId.
	 *
	 * @param theDataSource the data source
	 */
	public EnvironmentCommStatus(IDataSource theDataSource)
	{
		this.theDataSource = theDataSource;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * Retrieves the Environment Communication Status Data Source Tag and Cached Value.
	 *
	 * @param		oid			the data source tag to query
	 * @param		bid			the bid to query
	 * @return				    the request values
	 * @exception 	InvalidObjectIdException, if oid is not supported
	 * @exception	NotInitializedException, if cached data has not been initialized
	 */
	public GetResult getData(ObjectId oid, int bid) 
		throws InvalidObjectIdException, NotInitializedException
	{
		// check to see that we are dealing with a supported object
		if(oid == null || !oid.equals(kObjectId))
		{
			throw new InvalidObjectIdException();
		}
		GetResult theResult = new GetResult();
		switch(bid) 
		{
			case 3 :	// formatter
				theResult.setValue(new TranslatingFormatter(kDataObjectName));
				break;
			case 1 :	// availability
				theResult.setValue(new Availability(theCachedValue != null));
				break;
			case 0 :	// value
			{
				// The value is withheld both before any status arrives and after the card
				// confirmed the loss, while availability above only reflects whether a cached
				// value exists.
				if ((theCachedValue == null)|| theConfirmedLostComFlag)
					throw new NotInitializedException();
				theResult.setValue(new Integer(theCachedValue.intValue()));		
			}
			break;
			default :
				theResult.setError();
		}	
		return theResult;
	}

	/**
	 * Updates the Environment Communication Status based on whether one of the probes
	 * is reporting temperature, humidity or contact information.
	 *
	 * @param oid the oid to update
	 * @param value the current value of the data source to update
	 * @return a vector of events
	 */
	public Vector dataChangeNotify(ObjectId oid, Object value)
	{
		Vector result = new Vector();
		if(oid.equals(kObjectId))  //the envComm Status has changed
		{
			Integer commStatus = null;
			try
			{
				// A value that is not an Integer leaves commStatus null, and the update is
				// ignored.
				commStatus = (Integer) value;
			} catch (Exception e)
			{
				//set to default, already initialized.
			}
			if (commStatus != null && commStatus.intValue() == kComEstablished)
			{
				theConfirmedLostComFlag = false;
				// An unknown state is treated as "not established", so the first "established"
				// report raises an event.
				if (theCachedValue == null) theCachedValue = new Integer(kComNotEstablished);
				if(theCachedValue.intValue() != kComEstablished)
				{
					//send event
					Event busyEvent = makeEvent(kComEstEventId);							
					// The previous event is undone before the new one is added, so only one of
					// established or lost stays active.
					undoLastEvent(result,theLastEvent);
					result.addElement(busyEvent);
					theLastEvent=busyEvent;
					theCachedValue = new Integer(kComEstablished);
				}
			}
			else if (commStatus != null && commStatus.intValue() == kComNotEstablished)
			{
				// After a confirmed loss, further "not established" reports produce no events.
				if (theConfirmedLostComFlag == true) return result;
				if (theCachedValue == null) theCachedValue = new Integer(kComNotEstablished);
				//this will be handled by confirm message from acm
				if((theCachedValue.intValue() != kComNotEstablished))
				{
					//send event
					Event busyEvent = null;
					busyEvent = makeEvent(kComLostEventId);							
					undoLastEvent(result,theLastEvent);
					result.addElement(busyEvent);
					theLastEvent=busyEvent;
					theCachedValue = new Integer(kComNotEstablished);
				}									
			}
		}
		else if (oid.equals(kHumidityChanged)) //if the humidity has changed update state as communicating
		{
			theConfirmedLostComFlag = false;
			// Any humidity, temperature or contact change counts as proof of communication;
			// unknown is treated as "not established" so the first reading raises the established
			// event.
			if (theCachedValue == null) theCachedValue = new Integer(kComNotEstablished);
			if(theCachedValue.intValue() != kComEstablished)
			{
				//send event
				Event busyEvent = null;
				busyEvent = makeEvent(kComEstEventId);							
				undoLastEvent(result,theLastEvent);
				result.addElement(busyEvent);
				theLastEvent=busyEvent;
				theCachedValue = new Integer(kComEstablished);
			}			
		}
		else if (oid.equals(kTempChanged)) //if the temp has changed update state as communicating
		{
			theConfirmedLostComFlag = false;
			if (theCachedValue == null) theCachedValue = new Integer(kComNotEstablished);
			if(theCachedValue.intValue() != kComEstablished)
			{
				//send event
				Event busyEvent = null;
				busyEvent = makeEvent(kComEstEventId);							
				undoLastEvent(result,theLastEvent);
				result.addElement(busyEvent);
				theLastEvent=busyEvent;
				theCachedValue = new Integer(kComEstablished);
			}			
		}
		else if (oid.equals(kContactChanged)) //if the contact has changed update state as communicating
		{
			theConfirmedLostComFlag = false;
			if (theCachedValue == null) theCachedValue = new Integer(kComNotEstablished);
			if(theCachedValue.intValue() != kComEstablished)
			{
				//send event
				Event busyEvent = null;
				busyEvent = makeEvent(kComEstEventId);							
				undoLastEvent(result,theLastEvent);
				result.addElement(busyEvent);
				theLastEvent=busyEvent;
				theCachedValue = new Integer(kComEstablished);
			}			
		}
		else if (oid.equals(kConfirmObjectId)) //if acm confirms the comm loss, make loss final
		{
			// A confirmation only counts while the state is "not established"; it is ignored when
			// unknown or established.
			if (theCachedValue != null && theCachedValue.intValue() == kComNotEstablished)
			{
				// The lost event is sent again here, built directly rather than through makeEvent,
				// and the state is reset to unknown so the getData value read fails.
				result.addElement(new Event(kComLostEventId, false, EventFormatter.getEventFormatter()));
				// This flag stays set until communication is established again, so "not established"
				// reports until then are ignored and the value read throws.
				theConfirmedLostComFlag = true;
				theCachedValue = null;//back to unknown state
			}
		}


		return result;
	}
}
