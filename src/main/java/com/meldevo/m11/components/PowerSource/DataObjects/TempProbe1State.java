/*
 * Tracks whether temperature probe 1 lies outside its high or low threshold and raises events when
 * that state flips. dataChangeNotify routes changes of the temperature and of both thresholds to
 * handlers that update their cached copy and rerun checkViolations. checkViolations emits an
 * out-of-range or in-range event only on a transition and remembers it in theLastEvent. getData
 * reports the current fault flag once a temperature has been seen, and the first temperature after
 * start or after communication loss reloads both thresholds before the check.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempViolationProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;

import java.util.Vector;

public class TempProbe1State extends BaseDataObject implements IDataObject, IStateDataObject {

	private IPowerSourceDataSource			theDataSource;
	private static final ObjectId 			kHiThresholdId 		= com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe1.kOid;
	private static final ObjectId 			kLowThresholdId 	= com.meldevo.m11.ds.environment.temperature.LowTempThresholdProbe1.kOid;
	private static final ObjectId 			kTempId 			= TempProbe1.kOid;

	private static final ObjectId			kFaultEventId		= TempOutOfRangeProbe1.kOid;
	private static final ObjectId			kNormalEventId		= TempInRangeProbe1.kOid;
	private static final ObjectId			kObjectId			= TempViolationProbe1.kOid;

	private static final String 			kDataObjectName		= "TempProbe1";
	
	private Float							theCachedTempValue;
	private Float							theCachedHiThreshold;
	private Float							theCachedLowThreshold;
	
	private boolean							isInFault = false;
	private Event							theLastEvent = null;
	
	public TempProbe1State( IPowerSourceDataSource dataSource ) {
		theDataSource		= dataSource;
		setDataObjectName( kDataObjectName );
		addSupportedOid(kObjectId);
	}
	
	/**
	 * Each threshold is read on its own; an error result or any exception leaves it null, and
	 * isViolation then ignores that bound.
	 */
	private void initCachedValues() {
		try {
			GetResult hiThresholdResult = theDataSource.getNonCached(kHiThresholdId);
			if( !hiThresholdResult.hasError() ) {
				Float value = (Float)hiThresholdResult.getValue();
				theCachedHiThreshold = new Float(value.floatValue());
			} else {
				theCachedHiThreshold = null;
			}
		}
		catch(Exception ex) {
			theCachedHiThreshold = null;
		}
		
		try {
			GetResult lowThresholdResult = theDataSource.getNonCached(kLowThresholdId);
			if( !lowThresholdResult.hasError() ) {
				Float value = (Float)lowThresholdResult.getValue();
				theCachedLowThreshold = new Float(value.floatValue());
			} else {
				theCachedLowThreshold = null;
			}
		}
		catch(Exception ex) {
			theCachedLowThreshold = null;
		}
	}
	
	/**
	 * Attribute 0 is the fault flag and throws NotInitializedException until a temperature
	 * arrives. Attribute 1 is availability and attribute 3 a formatter named after the probe; any
	 * other attribute yields an error result.
	 */
	public GetResult getData(ObjectId id, int attributeId ) throws InvalidObjectIdException, NotInitializedException {
		if(    (id == null)
		    || !id.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();
		switch(attributeId) {
		case 0:
			if( theCachedTempValue != null ) {
				Boolean value = new Boolean( isInFault );
				result.setValue(value);
			} else {
				throw new NotInitializedException();
			}
			break;

		case 1:
			result.setValue( new Availability( (theCachedTempValue != null) ) );
			break;
			
		case 3:
			result.setValue(new TranslatingFormatter(kDataObjectName));
			break;
			
		default:
			result.setError();
			break;
		}
		return result;
	}

	/**
	 * Returns the events caused by this change; the result is empty when the id is not handled
	 * here or either argument is null.
	 */
	public Vector dataChangeNotify(ObjectId id, Object newData) {
		Vector collectedEvents = new Vector();
		if(    (id != null) 
			&& (newData!= null)) {
			if( id.equals(kHiThresholdId) ) {
				collectedEvents.addAll( processHiThresholdChange((Float)newData) );
			}
			else if( id.equals(kLowThresholdId) ) {
				collectedEvents.addAll( processLowThresholdChange((Float)newData) );
			}
			else if( id.equals(kTempId) ) {
				collectedEvents.addAll( processTempChange( (Float)newData) );
			}
			else if(id.equals(ConfirmEnvironmentCommLost.kOid)) {
				// The state starts afresh, so the first reading after communication resumes is
				// checked again even if it equals the last one.
				undoLastEvent(collectedEvents, theLastEvent);
				isInFault = false;
				theLastEvent = null;
				theCachedTempValue = null;
			}
		}
		return collectedEvents;
	}

	private Vector processTempChange( Float newData ) {
		Vector events = new Vector();
				
		if(    (theCachedTempValue == null) 
			|| !newData.equals(theCachedTempValue) ) {
		
			// Checked before the assignment below, since a null cache marks the first reading and
			// is the only case that reloads the thresholds.
			if( theCachedTempValue == null ) {
				initCachedValues();
			}
			theCachedTempValue = new Float(newData.floatValue());
			events.addAll( checkViolations() );
		}
		
		return events;
	}
		
	private Vector processHiThresholdChange( Float newData ) {
		Vector events = new Vector();
		
		// A threshold change rechecks against the cached temperature; with no temperature yet,
		// isViolation is false and no fault is raised.
		if(    (theCachedHiThreshold == null) 
			|| !theCachedHiThreshold.equals(newData) ) {
			theCachedHiThreshold = new Float(newData.floatValue());
			events.addAll( checkViolations() );
		}
		
		return events;
	}

	private Vector processLowThresholdChange( Float newData ) {
		Vector events = new Vector();
		
		if(    (theCachedLowThreshold == null) 
			|| !theCachedLowThreshold.equals(newData) ) {
			theCachedLowThreshold = new Float(newData.floatValue());
			events.addAll( checkViolations() );
		}
		
		return events;
	}
	
	/**
	 * Only transitions produce events: a fault while already in fault, or normal while not, adds
	 * nothing. If the probe reads as detached, isInFault is left as it was and nothing is emitted.
	 */
	private Vector checkViolations() {
		Vector events = new Vector();
		
		Event newEvent = null;
		if( isProbeAttacthed() ) 
		{
			if( !isInFault && isViolation() )
			{
				isInFault = true;
				undoLastEvent(events, theLastEvent);
				newEvent = makeEvent(kFaultEventId);
				events.addElement(newEvent);
				theLastEvent = newEvent;
			}
			else if( isInFault && !isViolation() )
			{
				isInFault = false;
				undoLastEvent(events, theLastEvent);
				newEvent = makeEvent(kNormalEventId);
				events.addElement(newEvent);
				theLastEvent = newEvent;
			}
		}
		
		return events;
	}
	
	/**
	 * Bounds are strict: with a high threshold of 40.0, a reading of 40.0 is no violation and 40.5
	 * is.
	 */
	private boolean isViolation() {
		boolean answer = false;
		
		if(   (theCachedTempValue != null)
		   && (   ((theCachedHiThreshold != null) && (theCachedTempValue.floatValue() > theCachedHiThreshold.floatValue()))
		       || ((theCachedLowThreshold != null) && (theCachedTempValue.floatValue() < theCachedLowThreshold.floatValue())))) {
			answer = true;
		}
		
		return answer;
	}
	
	/**
	 * Any exception or a null temperature counts as detached.
	 */
	private boolean isProbeAttacthed() {
		boolean answer = false;

		Float    tempValue = null;
		try
		{
			tempValue = (Float)((IDataSource)(theDataSource)).get(TempProbe1.kOid).getValue();
		}catch(Exception ex )
		{}
				
		if(null != tempValue )
		{
			answer = true; 
		}
		return answer;
	}
}
