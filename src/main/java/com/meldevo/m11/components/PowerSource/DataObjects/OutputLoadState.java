package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadThresholdExceeded;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;

import java.util.Vector;

/*****************************************************************************
* Module Name: OutputLoadState
* 
* +-----------------+
* | OutputLoadState |
* +-----------------+
* 
* This Data Object gathers together the load info and generates the
* Faulted, Normal Events.
*
*
*****************************************************************************/
public class OutputLoadState extends BaseDataObject implements IDataObject, IStateDataObject
{
	//Pointer to the output interface
	private IPowerSourceDataSource thePowerSourceDataSource;
    
    //Define the associated events with this object
	private static final ObjectId kFaultEventId 			= OutputLoadThresholdExceeded.kOid;
	private static final ObjectId kNormalEventId 			= OutputLoadInRange.kOid;
	
	//Define the source Object Id
	private static final ObjectId kOutputLoadId			 	= OutputLineLoad.kOid;
	private static final ObjectId kLoadThresholdId		 	= com.meldevo.m11.ds.powersource.output.OutputLoadThreshold.kOid;
	private static final String kDataObjectName				= "OutputLoadState";
	private static final ObjectId kObjectId				 	= com.meldevo.m11.ds.powersource.output.OutputLoadState.kOid;
	
	//Initialize internal data
	private Float theCachedLoad = null;
	private Integer theCachedThreshold = null;
	private Event theLastEvent = null;

	//****************************************************************************
	/**
	 * This is the constructor for the OutputLoadState DataObject.
	 * 
	 * @param powerSourceDataSource a IPowerSourceDataSource output interface.
	 */
	public OutputLoadState( IPowerSourceDataSource powerSourceDataSource )
	{
		thePowerSourceDataSource = powerSourceDataSource;
		
	    //Set the name of the DataObject
        setDataObjectName( kDataObjectName );

        // Add supported Oids to the list.
        addSupportedOid( kObjectId );
	}


	//****************************************************************************
	/**
	 *	This method handles get request for this data object.
	 * 	Only handles cached requests.
	 * 
	 * @param objectId contains the ObjectId associated with the get request 
	 *			being processed by this data object object. This will be the ObjectId 
	 * 			passed by the DataSource and need not be interrogated.
	 * @param getFieldId contains the value specifying the particular type of get being
	 * 			requested: 0 for the cached data, 1 for the availability.
	 * @return GetResult contains either the requested data associated with the ObjectId 
	 *			and getFieldId or an error code indicating the data could not be 
	 *			retrieved. 
	 * @throw InvalidObjectIdException if the passed objectId is not one of the
	 * 			supported ObjectId's by the DataObject.
	 * @throw NotInitializedException if the load or the threshold is not known yet.
	 *****************************************************************************/
	public GetResult getData( ObjectId objectId, int getFieldId )
		throws InvalidObjectIdException, NotInitializedException
	{
		// Only the single OutputLoadState id is served; a null id is rejected here rather than
		// failing later in equals.
		if (objectId == null || !objectId.equals(kObjectId))
			throw new InvalidObjectIdException();
		
		GetResult result = new GetResult();

		switch (getFieldId)
		{
			default:
				result.setError();
				break;

			// The result is a Boolean, true while the cached load is above the cached threshold,
			// computed on each call rather than stored.
			case 0: // cached data
				// Both inputs must be known; a load with no threshold (or the reverse) is treated
				// as uninitialized instead of reporting no violation.
				if (theCachedLoad == null || theCachedThreshold == null ) {
					throw new NotInitializedException();
				} else {
					result.setValue(new Boolean(isLoadViolation( theCachedLoad, theCachedThreshold )));
				}
				break;

			case 1: // availability
				// Availability mirrors the same condition as case 0, so a caller that checks it
				// first will not hit NotInitializedException.
				result.setValue(new Availability( (theCachedLoad != null) && (theCachedThreshold != null)));
				break;
		}

		return result;
	}


	//****************************************************************************
	/**
     * This method receives information from all triggered data objects and
     * performs any other necessary state work for this data object. 
	 * 
	 * @param objectId contains the ObjectId of the data object that has changed.
     * @param value -the cached value for Objects that have changed and returned notification.
     * @return list of events
     *****************************************************************************/
	public Vector dataChangeNotify( ObjectId objectId, Object value )
	{
		// An empty list is returned for a null id, an unrelated id, or a change that does not
		// cross the threshold.
		Vector list = new Vector();
		
		if (objectId != null) {
			// The value is cast without a check, so a load notification must carry a Float and a
			// threshold notification an Integer.
			if (objectId.equals(kOutputLoadId)) {
				//Output Load Info
				list.addAll( processLoadChange((Float)value) );
			} else if (objectId.equals(kLoadThresholdId)) {
				//Load Threshold Info
				list.addAll( processThresholdChange((Integer)value) );
			}
		}

		return list;
	}


	//****************************************************************************
	/** processLoadChange
	 * @returns list of events
	 *****************************************************************************/
	private Vector  processLoadChange( Float value )
	{
		//Initialize State Data
		Vector list = new Vector();
		// Events are produced only on a transition across the threshold, so repeated loads on the
		// same side emit nothing.
		Event newEvent = null;
		
		//Handle threshold state info
		if (theCachedThreshold == null) {
			//If we haven't been sent threshold data go get it now
			try {
				// The threshold is fetched once on demand; on error or exception it stays null and
				// no event can fire, since isLoadViolation is false with a null threshold.
				GetResult result = thePowerSourceDataSource.getNonCached( kLoadThresholdId );
				if ( !result.hasError() ) {
					theCachedThreshold = (Integer)result.getValue();
				}
			} catch (Exception e) { }
		}

		//Check to see if we've processed this event already
		if (isLoadViolation(value, theCachedThreshold) && !isLoadViolation(theCachedLoad, theCachedThreshold) ) {
			//This is a new Load Violation Event, undo previous and trigger!
			undoLastEvent( list, theLastEvent );
			// The previous event is undone before the new one is queued, so the list holds the
			// undo first and then the new event.
			newEvent = makeEvent( kFaultEventId );
			list.addElement( newEvent );
			theLastEvent = newEvent;
		} else if ( !isLoadViolation(value, theCachedThreshold) && isLoadViolation(theCachedLoad, theCachedThreshold)) {
			//The load is back in range, undo previous and trigger!
			undoLastEvent( list, theLastEvent );
			// With a null previous load nothing was in violation, so the first in-range load emits
			// no Normal event.
			newEvent = makeEvent( kNormalEventId );
			list.addElement( newEvent );
			theLastEvent = newEvent;
		}

		//Update the cache
		theCachedLoad = value;

		// The load is cached after the comparison because the comparison needs the previous load.
		return list;
	}


	//****************************************************************************
	/** processThresholdChange
	 * @returns list of events
	 *****************************************************************************/
	private Vector  processThresholdChange( Integer value )
	{
		//Initialize State Data
		Vector list = new Vector();
		// Same transition logic as processLoadChange, but with the load fixed and the threshold
		// moving; for example, load 85 with threshold dropping from 90 to 80 raises the Fault
		// event.
		Event newEvent = null;
		
		//Check to see if we've processed this event already
		if (isLoadViolation(theCachedLoad, value) && !isLoadViolation(theCachedLoad, theCachedThreshold)) {
			//This is a new Load Violation Event, undo previous and trigger!
			undoLastEvent( list, theLastEvent );
			// The old threshold is still cached here and is replaced only after both comparisons.
			newEvent = makeEvent( kFaultEventId );
			list.addElement( newEvent );
			theLastEvent = newEvent;
		} else if ( !isLoadViolation(theCachedLoad, value) && isLoadViolation(theCachedLoad, theCachedThreshold)) {
			//The load is back in range, undo previous and trigger!
			undoLastEvent( list, theLastEvent );
			newEvent = makeEvent( kNormalEventId );
			list.addElement( newEvent );
			theLastEvent = newEvent;
		}
			
		//Update the cache
		theCachedThreshold = value;

		return list;
	}



	//****************************************************************************
	/** isLoadViolation
	 * @returns true if the load is above the threshold
	 *****************************************************************************/
	private boolean isLoadViolation( Float load, Integer threshold )
	{
		//Initialize State Data
		boolean isLoadViolation = false;
		
		// A null load or threshold counts as no violation. The comparison is strict, so load 80.0
		// with threshold 80 is in range.
		if ( (load != null) && (threshold != null) ) {
			//Return TRUE if the given load is greater than the threshold.
			isLoadViolation = load.floatValue() > threshold.floatValue();
		}

		return isLoadViolation;
	}


}
