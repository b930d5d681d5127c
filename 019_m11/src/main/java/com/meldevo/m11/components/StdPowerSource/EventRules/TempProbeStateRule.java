package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.temperature.HiTempViolationProbe1;
import com.meldevo.m11.ds.environment.temperature.HiTempViolationProbe2;
import com.meldevo.m11.ds.environment.temperature.LowTempViolationProbe1;
import com.meldevo.m11.ds.environment.temperature.LowTempViolationProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;

/**
 * The TempProbeStateRule class monitors the high and low temperature sensors for the two environmental
 * temperature sesnors and generates a FlexEvent when the temperature probe goes out of the configured range or
 * when it changes from out of range to in range.  
 */

public class TempProbeStateRule implements IEventRule
{
	/**
	 * Constructor for the TempProbeStateRule
	 * 
	 * @param theDataSource the data source
	 * @param theFlexEventGenerator event generator
	 * 
	 */
	public TempProbeStateRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator)
	{
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
		
		// Both probes start as in range, so the first out-of-range reading posts an event while an
		// in-range start posts nothing.
		theLastEventProbe1 = TempInRangeProbe1.kOid;
		theLastEventProbe2 = TempInRangeProbe2.kOid;
	}

	
	/**
	 * checks to see if the temperature probe is away from the operating range.
	 * 
	 * @param theHiTempProbeOid the high temperature probe OID
	 * @param theLowTempProbeOid the low temperature probe OID
	 * 
	 * @return returns a true if the specified probe is out of range.
	 */
	private boolean isTemperatureProbeOutOfRange(ObjectId theHiTempProbeOid, ObjectId theLowTempProbeOid)
		throws CommunicationException, InvalidObjectIdException
	{
		boolean isTemperatureProbeOutOfRange = false;
		
		// Only a Boolean true counts as a violation; null, a non-Boolean value or false all read
		// as in range.
		Object theHiTempProbeValue = theDataSource.get(theHiTempProbeOid).getValue();
		if (theHiTempProbeValue instanceof Boolean)
			if (((Boolean)theHiTempProbeValue).booleanValue() == true)
				isTemperatureProbeOutOfRange = true;

		// Once the high sensor reports a violation the low sensor is not read at all.
		if (!isTemperatureProbeOutOfRange)
		{			
			Object theLowTempProbeValue = theDataSource.get(theLowTempProbeOid).getValue();
			if (theLowTempProbeValue instanceof Boolean)
				if (((Boolean)theLowTempProbeValue).booleanValue() == true)
					isTemperatureProbeOutOfRange = true;

		}
		
		return isTemperatureProbeOutOfRange;
		
	}
			
	
	/**
	* generates an event.
	* @param theLastEvent the last triggered event that will need to generate a non-active event.
	* @param theActiveEvent the event that will be generated as active
	* @param theEventMessageId the resource for the described flex event
	 */
	private void generateEvent(ObjectId theLastEvent, ObjectId theActiveEvent, String theEventMessageId)
	{
		// The previous event is closed as inactive before the new one is posted, so at most one
		// event per probe stays active.
		theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
		theFlexEventGenerator.postEvent(new Event(theActiveEvent, true, new EventMessageFormatter(theEventMessageId)));
	}
	
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.StdPowerSource.IEventRule#execute()
	 */
	public void execute()
	{
		Object theTempProbeValue = null;
		boolean isTemperatureProbeOutOfRange = false;

		ObjectId theHiTempViolationProbe1Oid = HiTempViolationProbe1.kOid;
		ObjectId theLowTempViolationProbe1Oid = LowTempViolationProbe1.kOid;
		ObjectId theHiTempViolationProbe2Oid = HiTempViolationProbe2.kOid;
		ObjectId theLowTempViolationProbe2Oid = LowTempViolationProbe2.kOid;
		
		// Probe 1 is handled before probe 2, and any exception stops the rest of the pass, so a
		// failure on probe 1 also skips probe 2 until the next call.
		try
		{
			// check the state of temperature probe 1.
			isTemperatureProbeOutOfRange = isTemperatureProbeOutOfRange(theHiTempViolationProbe1Oid, theLowTempViolationProbe1Oid);

			if (isTemperatureProbeOutOfRange)
			{
				ObjectId theActiveEvent = TempOutOfRangeProbe1.kOid;

				// An event is only posted when the state differs from the last one posted, so
				// repeated calls with the same reading stay silent.
				if (!theLastEventProbe1.equals(theActiveEvent))
				{
					generateEvent(theLastEventProbe1, theActiveEvent, kTempOutOfRangeProbe1FlexEvent);
					// The state is recorded only after both events are posted; if posting throws,
					// the next call tries the same transition again.
					theLastEventProbe1 = theActiveEvent;
				}
			}
			else
			{
				ObjectId theActiveEvent = TempInRangeProbe1.kOid;

				if (!theLastEventProbe1.equals(theActiveEvent))
				{
					generateEvent(theLastEventProbe1, theActiveEvent, kTempInRangeProbe1FlexEvent);
					theLastEventProbe1 = theActiveEvent;
				}

			}
			
			// check the state of temperature probe 2.
			isTemperatureProbeOutOfRange = isTemperatureProbeOutOfRange(theHiTempViolationProbe2Oid, theLowTempViolationProbe2Oid);

			if (isTemperatureProbeOutOfRange)
			{
				ObjectId theActiveEvent = TempOutOfRangeProbe2.kOid;

				if (!theLastEventProbe2.equals(theActiveEvent))
				{
					generateEvent(theLastEventProbe2, theActiveEvent, kTempOutOfRangeProbe2FlexEvent);
					theLastEventProbe2 = theActiveEvent;
				}
			}
			else
			{
				ObjectId theActiveEvent = TempInRangeProbe2.kOid;

				if (!theLastEventProbe2.equals(theActiveEvent))
				{
					generateEvent(theLastEventProbe2, theActiveEvent, kTempInRangeProbe2FlexEvent);
					theLastEventProbe2 = theActiveEvent;
				}

			}
			
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed so one failed read does not stop the caller's rule
			// loop.
			DEBUG.Log("StdPowerSource", "[execute] " + e.toString());
		}
	}
	
	/**
	 * Each field holds the OID of the last active event for its probe, either the in-range or the
	 * out-of-range OID.
	 */
	private ObjectId theLastEventProbe1;
	private ObjectId theLastEventProbe2;
	private FlexEventGenerator theFlexEventGenerator;
	private IDataSource theDataSource;
	
    private static final String kTempInRangeProbe1FlexEvent = "TempInRangeProbe1FlexEvent";
    private static final String kTempOutOfRangeProbe1FlexEvent = "TempOutOfRangeProbe1FlexEvent";    
    private static final String kTempInRangeProbe2FlexEvent = "TempInRangeProbe2FlexEvent";
    private static final String kTempOutOfRangeProbe2FlexEvent = "TempOutOfRangeProbe2FlexEvent";    

}
