/*
 * Compares required and current load capability read from the data source on each execute call and
 * posts a lost or regained flex event only when the outcome differs from the last one posted.
 * theLastEvent holds that last outcome between calls and starts at regained, so a first call that
 * finds enough capability posts nothing. Read or post failures are logged and leave the stored
 * outcome as it was.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.loadCapability.MinimumLoadCapabilityRegained;
import com.meldevo.m11.ds.powersource.faultTolerance.CurrentLoadCapability;
import com.meldevo.m11.ds.powersource.faultTolerance.RequiredLoadCapability;

public class LoadCapabilityRule implements IEventRule
{

    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;

    /**
     * Last outcome posted; it is only ever one of the two event ids, so execute can call equals on
     * it without a null check.
     */
    private ObjectId theLastEvent;

    private static final String kMinLoadCapabilityLostMsg = 
                                "MinLoadCapabilityLostFlexEvent";
    private static final String kMinLoadCapabilityRegainedMsg = 
                                "MinLoadCapabilityRegainedFlexEvent";
    
      
    public LoadCapabilityRule ( IDataSource aDataSource, 
                                FlexEventGenerator aFlexEventGenerator 
                              )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;
        theLastEvent = MinimumLoadCapabilityRegained.kOid;
    }

    public void execute ()
    {
        try
        {
            GetResult requiredLoadCapacity = theDataSource.get( 
                                             RequiredLoadCapability.kOid );
            GetResult currentLoadCapacity = theDataSource.get( 
                                            CurrentLoadCapability.kOid );

            Object requiredLoadCapacityValue = requiredLoadCapacity.getValue();
            Object currentLoadCapacityValue = currentLoadCapacity.getValue();

            // Both values must be Integers; a missing or differently typed value skips the
            // comparison and keeps the stored outcome.
            if ( (requiredLoadCapacityValue instanceof Integer ) &&
                 (currentLoadCapacityValue instanceof Integer ) )
            {
                int currentCapacity = 
                    ((Integer) currentLoadCapacityValue).intValue();
                int requiredCapacity =
                    ((Integer) requiredLoadCapacityValue).intValue();

                ObjectId currentEvent = null;
                String messageText = null;

                // Capability equal to the requirement counts as regained: required 3 and current 2
                // gives lost, while required 3 and current 3 gives regained.
                if (currentCapacity < requiredCapacity)
                {
                    currentEvent = MinimumLoadCapabilityLost.kOid;
                    messageText = kMinLoadCapabilityLostMsg;
                }

                else
                {
                    currentEvent = MinimumLoadCapabilityRegained.kOid;
                    messageText = kMinLoadCapabilityRegainedMsg;
                }

                // On a change, the previous event is posted with false and then the new one with
                // true, and the new id is stored only after both posts; with last = regained and a
                // lost reading, regained/false goes out first, then lost/true.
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
            // Exceptions from the reads or the posts are only logged under the StdPowerSource tag;
            // execute does not rethrow them.
            DEBUG.Log( "StdPowerSource", e.toString() );
        }
    }
}
