/*
 * Reads the internal temperature warning indicator and turns its value into an exceeded or
 * in-range flex event, posting only when the result differs from the last event posted.
 * theLastEvent starts at in-range, so the rule stays quiet until the first exceeded reading.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;
import com.meldevo.m11.ds.powersource.operatingStatus.InternalTemperatureWarningIndicator;

public class InternalTempRule implements IEventRule
{
    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;
    
    /**
     * Last posted event id, either exceeded or in-range; package-private.
     */
    ObjectId theLastEvent;

    private static final String kInternalTempExceededMsg = 
                                "InternalTempExceededFlexEvent";
    private static final String kInternalTempInRangeMsg = 
                                "InternalTempInRangeFlexEvent";
      
    public InternalTempRule ( IDataSource aDataSource, 
                              FlexEventGenerator aFlexEventGenerator 
                            )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;
        
        theLastEvent = InternalTemperatureInRange.kOid;
    }

    public void execute ()
    {
        // Exceptions from the read or the posts are discarded with no log, leaving theLastEvent as
        // it was.
        try
        {
            Object tempStateValue =  theDataSource.get(
                    InternalTemperatureWarningIndicator.kOid).getValue();

            if (tempStateValue instanceof Integer)
            {
                int tempState = ((Integer) tempStateValue).intValue();

                ObjectId currentEvent = null;
                String messageText = null;

                // Only 2 and 1 map to events; any other integer leaves currentEvent null, so the
                // null check below skips posting and the stored state holds.
                if (tempState == 2)
                {
                    currentEvent = InternalTemperatureExceeded.kOid;
                    messageText = kInternalTempExceededMsg;
                }
                else if (tempState == 1)
                {
                    currentEvent = InternalTemperatureInRange.kOid;
                    messageText = kInternalTempInRangeMsg;
                }

                // Readings 1, 2, 2, 1 post nothing, then in-range/false followed by exceeded/true,
                // then nothing, then exceeded/false followed by in-range/true.
                if ((currentEvent != null) && (!theLastEvent.equals(currentEvent)))
                {
                    theFlexEventGenerator.postEvent(new Event(theLastEvent,false));
                    theFlexEventGenerator.postEvent( new Event(
                                                     currentEvent, true,
                                                     new EventMessageFormatter( messageText )
                                                                               ));
                    theLastEvent = currentEvent;
                }
            }
        }
        catch( Exception e )
        {            
        }
    }
}
