/*
 * Tracks two humidity probes independently and raises, for each probe, either an in-range or an
 * out-of-range event, posting only when that probe's state changes. A probe is out of range when
 * either its high or its low violation flag reads Boolean true. While the output state reads 5,
 * both probes are forced to in range whatever their flags say. Every change goes through
 * generateEvent, which clears the probe's earlier event before setting the new one.
 * theLastEventProbe1 and theLastEventProbe2 carry each probe's state between runs.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.environment.Humidity;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class HumidityProbeStateRule implements IEventRule
{
    private static final Logger logger = LogManager.getLogger(HumidityProbeStateRule.class);
    
    private static final String kHumidityInRangeProbe1FlexEvent = "HumidityInRangeProbe1FlexEvent";
    private static final String kHumidityOutOfRangeProbe1FlexEvent = "HumidityOutOfRangeProbe1FlexEvent";
    private static final String kHumidityInRangeProbe2FlexEvent = "HumidityInRangeProbe2FlexEvent";
    private static final String kHumidityOutOfRangeProbe2FlexEvent = "HumidityOutOfRangeProbe2FlexEvent";


    private IDataSource theDataSource;
    private FlexEventGenerator theFlexEventGenerator;
    /**
     * Both last-event fields start at in range, so a probe that is in range on the first run posts
     * nothing. They are never null, which the equals calls below rely on.
     */
    private ObjectId theLastEventProbe1;
    private ObjectId theLastEventProbe2;

    
    public HumidityProbeStateRule(IDataSource aDataSource, FlexEventGenerator anEventGenerator)
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = anEventGenerator;

        theLastEventProbe1 = EnvironmentalEvents.HumidityInRangeProbe1.getObjectId();
        theLastEventProbe2 = EnvironmentalEvents.HumidityInRangeProbe2.getObjectId();
    }

    /**
     * Returns true if the first id's value is Boolean true. The second id is read only when the
     * first is not true, so a true high flag skips the low read. A null or non-Boolean value
     * counts as false, and a failed read throws out to execute.
     */
    private boolean isHumidityProbeOutOfRange(ObjectId objectId1, ObjectId objectId2) throws CommunicationException, InvalidObjectIdException
    {
        boolean result = false;

        Object aboveTempFlag = theDataSource.get(objectId1).getValue();
        if (aboveTempFlag instanceof Boolean && ((Boolean)aboveTempFlag).booleanValue())
        {
    		result = true;
        }

        if (!result)
        {
            Object belowTempFlag = theDataSource.get(objectId2).getValue();
            if (belowTempFlag instanceof Boolean && ((Boolean)belowTempFlag).booleanValue())
            {
        		result = true;
            }
        }

        return (result);
    }
    
    /**
     * Posts a clear for eventIdToClear and then a DetailedEvent for eventToSet, with
     * isNotification passed as the DetailedEvent value. Callers update the matching last-event
     * field themselves afterwards.
     */
    private void generateEvent(ObjectId eventIdToClear, ObjectId eventToSet, String msg, boolean isNotification, String eventDefId)
    {
        theFlexEventGenerator.postEvent(new Event(eventIdToClear, false));
        theFlexEventGenerator.postEvent(new DetailedEvent(eventToSet, true, new EventMessageFormatter(msg), isNotification, eventDefId));
    }
    
    @Override
    public void execute()
	{
		Object tempViolationProbe1 = null;
		Object tempViolationProbe2 = null;
        int aUpsModeTesting = 0;

        ObjectId objTempViolationProbe1HighId = Humidity.HiHumidityViolationProbe1.getObjectId();
        ObjectId objTempViolationProbe1LowId = Humidity.LowHumidityViolationProbe1.getObjectId();

        ObjectId objTempViolationProbe2HighId = Humidity.HiHumidityViolationProbe2.getObjectId();
        ObjectId objTempViolationProbe2LowId = Humidity.LowHumidityViolationProbe2.getObjectId();


		try
		{
			// A non-Integer value or a failed read throws here and lands in the catch below, so
			// neither probe is evaluated on that run.
			aUpsModeTesting = ((Integer)theDataSource.get(Output.OutputState.getObjectId()).getValue()).intValue();
			// output state 5: the UPS is in test mode
			if (aUpsModeTesting == 5)
			{
	            // Resetting to in range during test mode first clears any out-of-range event set
	            // earlier and sets in range, as the in-range branches below do.
	            if (!theLastEventProbe1.equals(EnvironmentalEvents.HumidityInRangeProbe1.getObjectId()))
	            {
	                generateEvent(theLastEventProbe1, EnvironmentalEvents.HumidityInRangeProbe1.getObjectId(), kHumidityInRangeProbe1FlexEvent, true, EnvironmentalEvents.HumidityInRangeProbe1.getEventId());
	            }
	            if (!theLastEventProbe2.equals(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId()))
	            {
	                generateEvent(theLastEventProbe2, EnvironmentalEvents.HumidityInRangeProbe2.getObjectId(), kHumidityInRangeProbe2FlexEvent, true, EnvironmentalEvents.HumidityInRangeProbe2.getEventId());
	            }
	            // These assignments keep both fields at in range, so the in-range branches below
	            // find no change while test mode lasts.
	            theLastEventProbe1 = EnvironmentalEvents.HumidityInRangeProbe1.getObjectId();
	            theLastEventProbe2 = EnvironmentalEvents.HumidityInRangeProbe2.getObjectId();
			}

            // isHumidityProbeOutOfRange runs before the test-mode check, so the flags are still
            // read in test mode even though the result is then ignored. Example: the high flag is
            // true and the output state is 1, so out of range is chosen. If the last event was in
            // range, in range is cleared and out of range is posted with value false.
            if ((isHumidityProbeOutOfRange(objTempViolationProbe1HighId, objTempViolationProbe1LowId)) && (aUpsModeTesting != 5))
			{
                ObjectId eventId = EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId();
    			String eventDefId = EnvironmentalEvents.HumidityOutOfRangeProbe1.getEventId();
				boolean value = false; 
				if (!theLastEventProbe1.equals(eventId))
				{
					generateEvent(theLastEventProbe1, eventId, kHumidityOutOfRangeProbe1FlexEvent, value, eventDefId);
	                theLastEventProbe1 = eventId;
				}
			}
			else
			{
                ObjectId eventId = EnvironmentalEvents.HumidityInRangeProbe1.getObjectId();
    			String eventDefId = EnvironmentalEvents.HumidityInRangeProbe1.getEventId();
				boolean value = true; 
				if (!theLastEventProbe1.equals(eventId))
				{
					generateEvent(theLastEventProbe1, eventId, kHumidityInRangeProbe1FlexEvent, value, eventDefId);
	                theLastEventProbe1 = eventId;
				}
			}

	        // Probe 2 is decided separately from probe 1, so one probe can be out of range while
	        // the other is in range. A read failure here happens after any change for probe 1 has
	        // already been posted.
	        if ((isHumidityProbeOutOfRange(objTempViolationProbe2HighId, objTempViolationProbe2LowId)) && (aUpsModeTesting != 5))
			{
                ObjectId eventId = EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId();
    			String eventDefId = EnvironmentalEvents.HumidityOutOfRangeProbe2.getEventId();
				boolean value = false; 
				if (!theLastEventProbe2.equals(eventId))
				{
					generateEvent(theLastEventProbe2, eventId, kHumidityOutOfRangeProbe2FlexEvent, value, eventDefId);
	                theLastEventProbe2 = eventId;
				}
			}
			else
			{
                ObjectId eventId = EnvironmentalEvents.HumidityInRangeProbe2.getObjectId();
    			String eventDefId = EnvironmentalEvents.HumidityInRangeProbe2.getEventId();
				boolean value = true; 
				if (!theLastEventProbe2.equals(eventId))
				{
					generateEvent(theLastEventProbe2, eventId, kHumidityInRangeProbe2FlexEvent, value, eventDefId);
	                theLastEventProbe2 = eventId;
				}
			}
		}
		catch (Exception e)
		{
			// The IP address is looked up only for the debug message. A failure of that lookup is
			// swallowed and leaves an empty string, so the first exception is still logged.
			String ip = "";
			try
			{
				InetAddress ipAddress = (InetAddress) theDataSource.get(TCPIPCommunication.IpAddress.getObjectId()).getValue();
				ip = ipAddress.getHostAddress();
			}
			catch (Exception nmc)
			{
			}
			// This is logged at debug level only, and neither last-event field changes, so the
			// next run starts from the same state.
			logger.debug(e + " ipaddress of the NMC is :" + ip);
		}
	}
}
