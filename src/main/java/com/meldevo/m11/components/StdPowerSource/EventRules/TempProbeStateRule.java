package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.environment.temperature.HiTempViolationProbe1;
import com.meldevo.m11.ds.environment.temperature.HiTempViolationProbe2;
import com.meldevo.m11.ds.environment.temperature.LowTempViolationProbe1;
import com.meldevo.m11.ds.environment.temperature.LowTempViolationProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;
import com.meldevo.m11.ds.powersource.output.OutputState;

/**
 * Control rule for 'Temperature High Violation' (Temp Probe 1), 'Temperature
 * Low Violation' (Temp Probe1), 'Temperature High Violation' (Temp Probe2), and
 * 'Temperature Low Violation' (Temp Probe2) events.
 * 
 * 
 */
public class TempProbeStateRule implements IEventRule
{

	private static final String  kTempInRangeProbe1FlexEvent   = "TempInRangeProbe1FlexEvent";
	private static final String  kTempOutOfRangeProbe1FlexEvent   = "TempOutOfRangeProbe1FlexEvent";
    private static final String  kTempInRangeProbe2FlexEvent   = "TempInRangeProbe2FlexEvent";
    private static final String  kTempOutOfRangeProbe2FlexEvent   = "TempOutOfRangeProbe2FlexEvent";
	
	private IDataSource          theDataSource;
	private FlexEventGenerator   theFlexEventGenerator;
	
	/**
	 * Last posted event per probe; starts as in range, so a probe that is already in range at
	 * startup posts nothing.
	 */
	private ObjectId theLastEventProbe1;
	private ObjectId theLastEventProbe2;
	/**
	 * Creates and initializes a new instance
	 * 
	 * @param TempProbeStateRule
	 *                the data source from which values are obtained
	 * @param eventGenerator
	 *                generator to which the events are posted
	 */
	public TempProbeStateRule(IDataSource TempProbeStateRule, FlexEventGenerator eventGenerator)
	{
		super() ;
		theDataSource = TempProbeStateRule;
		theFlexEventGenerator = eventGenerator;
		theLastEventProbe1 = TempInRangeProbe1.kOid;
	    theLastEventProbe2 = TempInRangeProbe2.kOid;
	}

    /**
     * True if the high violation value is Boolean true, otherwise if the low one is. A non-Boolean
     * value counts as not violated.
     */
    private boolean isTemperatureProbeOutOfRange(ObjectId hiViolationId, ObjectId lowViolationId)
	throws CommunicationException,
	InvalidObjectIdException
	{
        boolean isTemperatureOutOfRangeEvent = false;
        Object value = theDataSource.get(hiViolationId).getValue();
        if (value instanceof Boolean)
        {
            // boolean value
            Boolean boolVal = (Boolean) value;
            if ((boolVal).booleanValue())
            {
                isTemperatureOutOfRangeEvent =  true;
            }
        }
        // The low violation value is read only when the high one is not set, so a single data
        // source read covers a high violation.
        if (!isTemperatureOutOfRangeEvent)
        {
            value = theDataSource.get(lowViolationId).getValue();
            if (value instanceof Boolean)
            {
                // boolean value
                Boolean boolVal = (Boolean) value;
                if ((boolVal).booleanValue())
                {
                    isTemperatureOutOfRangeEvent =  true;
                }
            }
        }
        return isTemperatureOutOfRangeEvent;
	}
	
	/**
	 * Clears the prior event and posts the new one.
	 * 
	 * @param priorObjectId
	 * @param objectId
	 * @param eventMsg
	 */
	private void generateEvent(ObjectId priorObjectId,
	                           ObjectId objectId, 
	                           String eventMsg)
	{
	    // setup the event object
	    Event evt = 
	        new Event(priorObjectId, false);

	    // send the event to event manager
	    theFlexEventGenerator.postEvent(evt);
	    
	    // The clear of the prior event is posted before the new one is raised, so at most one
	    // state per probe is active.
	    evt =
	            new Event(objectId, true, new EventMessageFormatter(eventMsg));

	    // send the event to event manager
	    theFlexEventGenerator.postEvent(evt);
	    
	    return;

	}
	/**
	 * @see com.meldevo.m11.components.StdPowerSource.IEventRule#execute()
	 */
	public void execute()
	{
		ObjectId evtOID = null;
		ObjectId probe1HiViolId = HiTempViolationProbe1.kOid;
	    ObjectId probe1LowViolId = LowTempViolationProbe1.kOid;
	    ObjectId probe2HiViolId = HiTempViolationProbe2.kOid;
        ObjectId probe2LowViolId = LowTempViolationProbe2.kOid;
		try
		{
		    // A non-Integer output state throws ClassCastException and a null value throws
		    // NullPointerException. Both are caught below and skip the whole pass.
		    int outputStateVal = ((Integer)theDataSource.get(OutputState.kOid).getValue()).intValue();
		    // output state 5 (off): both probes are reset to in range
		    if (5 == outputStateVal)
		    {
		        // A probe that was out of range has its out of range event cleared before the reset.
		        if (!theLastEventProbe1.equals(TempInRangeProbe1.kOid))
		            generateEvent(theLastEventProbe1,TempInRangeProbe1.kOid,kTempInRangeProbe1FlexEvent);
		        if (!theLastEventProbe2.equals(TempInRangeProbe2.kOid))
		            generateEvent(theLastEventProbe2,TempInRangeProbe2.kOid,kTempInRangeProbe2FlexEvent);
		        theLastEventProbe1 = TempInRangeProbe1.kOid;
		        theLastEventProbe2 = TempInRangeProbe2.kOid;
		    }
		    // With output state 5 each probe takes the in range branch, which posts nothing
		    // more after the reset above.
		    if (isTemperatureProbeOutOfRange(probe1HiViolId,probe1LowViolId)
                 && 5 != outputStateVal)
            {
                evtOID = TempOutOfRangeProbe1.kOid;
                // An event is posted only on a change of state, so repeated calls with the same
                // reading post nothing.
                if (!theLastEventProbe1.equals(evtOID))
                {
                    generateEvent(theLastEventProbe1,evtOID,kTempOutOfRangeProbe1FlexEvent);
                    theLastEventProbe1 = evtOID;
                    
                }
            }
            else
            {
                evtOID = TempInRangeProbe1.kOid;
                if (!theLastEventProbe1.equals(evtOID))
                {
                    generateEvent(theLastEventProbe1,evtOID,kTempInRangeProbe1FlexEvent);
                    theLastEventProbe1 = evtOID;
                    
                }
            }
		    // Probe 2 is handled the same way as probe 1 but keeps its own last event, so the two
		    // probes change state independently.
		    if (isTemperatureProbeOutOfRange(probe2HiViolId,probe2LowViolId)
	                 && 5 != outputStateVal)
            {
                evtOID = TempOutOfRangeProbe2.kOid;
                if (!theLastEventProbe2.equals(evtOID))
                {
                    generateEvent(theLastEventProbe2,evtOID,kTempOutOfRangeProbe2FlexEvent);
                    theLastEventProbe2 = evtOID;
                    
                }
            }
            else
            {
                evtOID = TempInRangeProbe2.kOid;
                if (!theLastEventProbe2.equals(evtOID))
                {
                    generateEvent(theLastEventProbe2,evtOID,kTempInRangeProbe2FlexEvent);
                    theLastEventProbe2 = evtOID;
                    
                }
            }
		}
		catch (Exception e)
		{
			// Bad value
			if(M11Debug.Development)
                M11Debug.log(e.toString());
		}

	} // end public void execute()

}
