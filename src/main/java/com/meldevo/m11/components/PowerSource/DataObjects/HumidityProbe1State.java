package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityViolationProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe1;

import java.util.Vector;

/**
 * The HumidityProbe1State operations are placed in the dataChangeNotify
 * method.
 * The dataChangeNotify is called by the component database class, which must
 * dispatch any events associated with the notification back to the 
 * server via its IEventDispatcher interface.  The component database will
 * then dispatch the events.
 * 
 * The high/low alarm thresholds are automatically initialized during 
 * the first dataChangeNotify when the humidity probe value is initialized.
 * 
 */

public class HumidityProbe1State extends BaseDataObject
									implements	IDataObject,
											IStateDataObject
{
	/**
	 * The power source data source used to query the current value of "HiHumidityThresholdProbe1" and "LowHumidityThresholdProbe1"
	 */
	private IPowerSourceDataSource theDataSource;
																			

	/**
	 * The OIDs of the monitored values, the triggered events and this data object.
	 */
	private static final ObjectId kHiThresholdId = com.meldevo.m11.ds.environment.humidity.HiHumidityThresholdProbe1.kOid;
	
	private static final ObjectId kLowThresholdId = com.meldevo.m11.ds.environment.humidity.LowHumidityThresholdProbe1.kOid;
		
	private static final ObjectId kHumidityId = HumidityProbe1.kOid;
	
	private static final ObjectId kFaultEventId = HumidityOutOfRangeProbe1.kOid;

	private static final ObjectId kNormalEventId = HumidityInRangeProbe1.kOid;
	
	private static final ObjectId kObjectId = HumidityViolationProbe1.kOid;
		
	private static final String kDataObjectName = "HumidityProbe1";
	
	/**
	 * Keeps track of the current value of the humidity probe (initialized with the first dataChangeNotify call)
	 */
	private Float theCachedHumidityValue;
	
	/**
	 * Keeps track of the hi alarm threshold (initialized with the first dataChangeNotify call)
	 */
	private Integer theCachedHiThreshold;
	
	/**
	 * Keeps track of the lo alarm threshold (initialized with the first dataChangeNotify call)
	 */
	private Integer theCachedLowThreshold;

	/**
	 * Flag specifying if the humidity probe is currently in an alarm state or not
	 */
	private boolean isInFault = false;
	
	/**
	 * The last event triggered by this data object
	 */
	private Event theLastEvent = null;
	

	/**
		 * The Constructor.
		 */	
	public HumidityProbe1State(IPowerSourceDataSource aDataSource)
	{
		super();
		
		theDataSource = aDataSource;

		setDataObjectName(kDataObjectName);
		
		addSupportedOid(kObjectId);
	}
	
	/**
	 * Used internally to obtain the initial values for the hi/low alarm thresholds
	 * If an error occurs during the GetResult, the value is set to null
	 */
	private void initCachedValues()
	{
		try
		{
			GetResult theGetResult = theDataSource.getNonCached(kHiThresholdId);
			
			if (theGetResult.hasError() == false)		
			{
				Integer value = (Integer) theGetResult.getValue();		
				theCachedHiThreshold = new Integer(value.intValue());
			}	
			else		
			{
				theCachedHiThreshold = null;
			}
		}
		catch (Exception e)
		{
			theCachedHiThreshold = null;
		}
		
		try
		{
			GetResult theGetResult = theDataSource.getNonCached(kLowThresholdId);
			
			if (theGetResult.hasError() == false)		
			{
				Integer value = (Integer) theGetResult.getValue();						
				theCachedLowThreshold = new Integer(value.intValue());			
			}	
			else		
			{
				theCachedLowThreshold = null;
			}
		}
		catch (Exception e)
		{
			theCachedLowThreshold = null;
		}
	}

	/**
	 * getData implementation
	 * @param anObjectId The ObjectId for this data object.  
	 * @exception InvalidObjectIdException is thrown if the specified
	 * objectId does not match that of the data object.
	 * @exception NotInitializedException is thrown if the the humidity probe value
	 * has not been initialized via one of the "dataChangeNotify" calls (this is when 
	 * the alarm thresholds are also initialized)
	 */
	public GetResult getData(ObjectId anObjectId, int anAttribute)
			throws InvalidObjectIdException, NotInitializedException 
	{	
		
	    if (anObjectId == null || anObjectId.equals(kObjectId) == false)
			throw new InvalidObjectIdException();

		GetResult result;
  		
		// Attribute 2 has no case here, so a request for allowed values yields an error result.
		switch (anAttribute)
		{
			case 0:
				result = new GetResult();
				
				if (theCachedHumidityValue != null)
				{
					// The returned value is the fault flag, not the humidity reading itself.
					result.setValue(new Boolean(isInFault));
				}
				else
				{
					throw new NotInitializedException();
				}
				break;

			case 1:
				result = new GetResult();
				result.setValue(new Availability(theCachedHumidityValue != null));
				break;

			case 3:
				result = new GetResult();
				result.setValue(new TranslatingFormatter(kDataObjectName));
				break;

			default:
				result = new GetResult();
				result.setError();
				break;
		}
				
		return result;
	}

	/**
	 * dataChangeNotify implementation, this object monitors the high alarm
	 * threshold, the low alarm threshold and the humidity probe value.
	 * @param anObjectId The ObjectId of the changed value.  
	 * @return the events triggered by the change
	 */
	public Vector dataChangeNotify(ObjectId anObjectId, Object anObject)
	{
		Vector events = new Vector();

		// Null OIDs or values are ignored and an empty event list is returned.
		if (anObjectId != null && anObject != null)
		{
			if(anObjectId.equals(kHiThresholdId) == true )
			{
				processHiThresholdChange((Integer)anObject,events);
			}
			else if(anObjectId.equals(kLowThresholdId) == true )
			{
				processLowThresholdChange((Integer)anObject,events);
			}
			else if(anObjectId.equals(kHumidityId) == true )
			{
				processHumidityChange((Float)anObject,events);
			}
			else if (anObjectId.equals(ConfirmEnvironmentCommLost.kOid))
	        {
	        	// remove last event from the list if comm has been lost
	        	undoLastEvent(events,theLastEvent);
	        	isInFault = false;
	        	theLastEvent = null;
	        	theCachedHumidityValue = null;
	        }
		}
		
		return events;
	}
	
	/**
	 * This method handles the HumidityProbe1 changes, if the supplied
	 * new value is different from the cached value, the object checks
	 * if the probe is attached and for high and low violation, the violation
	 * checking is only done if the probe is attached.
	 * @param aNewAnalogValue The new analog input value
	 * @param theNewEvents The vector of events triggered from this method,
	 * only fault and normal events can be added to this vector,
	 */
	private void processHumidityChange(Float aNewAnalogValue, Vector theNewEvents)
	{
		
		// if the new value is different
		
		if(theCachedHumidityValue == null || aNewAnalogValue.equals(theCachedHumidityValue) == false)
		{
			// Thresholds are fetched from the data source only on the first humidity reading;
			// later threshold changes arrive via dataChangeNotify.
			if(theCachedHumidityValue == null)			
			{	// we only care about this during initialization
				initCachedValues();
			}
			
			// cache the new value
			theCachedHumidityValue = new Float(aNewAnalogValue.floatValue());										
			
			// if the probe is attached and there is a violation
						
			checkViolations(theNewEvents);							
		}
	}
	
	/**
	 * processHiThresholdChange
	 */
	private void processHiThresholdChange(Integer aHiThreshold, Vector theNewEvents)
	{
		// the cahced value is set null so compare against it
		if (theCachedHiThreshold == null || theCachedHiThreshold.equals(aHiThreshold) == false)
		{
			theCachedHiThreshold = new Integer(aHiThreshold.intValue());
			checkViolations(theNewEvents);
		}
	}

	/**
	 * processLowThresholdChange
	 */
	private void processLowThresholdChange(Integer aLowThreshold, Vector theNewEvents)
	{
		// the cahced value is set null so compare against it
		if (theCachedLowThreshold == null || theCachedLowThreshold.equals(aLowThreshold) == false)
		{
			theCachedLowThreshold = new Integer(aLowThreshold.intValue());
			checkViolations(theNewEvents);
		}
	}

	/**
	 * Used internally to check for violations based on the current
	 * cached values of the humidity probe and the high/low warning levels.  
	 * If a violation is detected a fault event is triggered.  If the humidity
	 * probe returns to a normal range (<= high warning level and >= low warning level)
	 * a single normal event is triggered. 
	 */
	private void checkViolations(Vector theNewEvents)
	{
		Event theEvent = null;		
		
		// No events are produced while the probe is detached, and isInFault keeps its previous
		// state.
		if(isProbeAttacthed() == true)
		{
			// Events fire only on a transition, so repeated violations raise one fault and the
			// return to range raises one normal event.
			if(isInFault == false && isViolation())
			{
				isInFault = true;
				
				// The previous event is withdrawn before the new one is added, so the two states
				// do not stack up.
				undoLastEvent(theNewEvents,theLastEvent);	
				
				theEvent = makeEvent(kFaultEventId);			
			
				theNewEvents.addElement(theEvent);
		
				theLastEvent = theEvent;	
			}
			else if (isInFault && isViolation() == false)
			{
				isInFault = false;
				
				undoLastEvent(theNewEvents,theLastEvent);	
									
				theEvent = makeEvent(kNormalEventId);			
										
				theNewEvents.addElement(theEvent);
				
				theLastEvent = theEvent;
			}
		}
	}
		
	/**
	 * Checks to see if there is a humidity violation.  Here we assume that if the high 
	 * and/or low warning thresholds are not initialized than the violation limits are disabled, that 
	 * is we only check the thresholds that have a value.  If either value is
	 * initialized, we must check the alarm level against that value.
	 * @return True if the humidity value is outside of the acceptable range otherwise 
	 * false is returned.
	 */
	private boolean isViolation()
	{
		boolean aResponse = false;

		// A null threshold disables that bound; the comparisons are strict, so a reading equal to
		// a threshold is in range, for example 60.0 with a high of 60.
		if ( ( theCachedHumidityValue != null ) 	&&  		 	
	        	 (	(theCachedHiThreshold != null && theCachedHumidityValue > theCachedHiThreshold.floatValue() ) ||        		 			
	        		 	(theCachedLowThreshold != null && theCachedHumidityValue < theCachedLowThreshold.floatValue() )	)	)
		{
			aResponse = true;
		}	
		
		return aResponse;
	}
	
	/**
	 * Returns true if the probe is attatched
	 * @return true if the probe is attatched otherwise false
	 */
	private boolean isProbeAttacthed()
	{
		boolean aResponse = false;
		
		GetResult theResult = null;
		
		Float theValue = null;
		
		try
		{				
			// Attachment is judged by a non-null probe value from the data source; any exception
			// counts as detached.
			theValue = (Float) theDataSource.get(HumidityProbe1.kOid).getValue();			
		}
		catch (Exception e)
		{}		
		
		if(theValue != null)		
		{
			aResponse = true;
		}

		
		return aResponse;
	}

}
