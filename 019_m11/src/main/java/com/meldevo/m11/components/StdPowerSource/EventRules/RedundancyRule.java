/*
 * Compares required redundancy with current redundancy read from the data source and posts a lost
 * or regained flex event each time the outcome differs from the last one posted. theLastEvent
 * stores that outcome between execute calls and starts at regained, so the first call posts only
 * if redundancy is below the requirement.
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyRegained;
import com.meldevo.m11.ds.powersource.faultTolerance.CurrentRedundancy;
import com.meldevo.m11.ds.powersource.faultTolerance.RequiredRedundancy;

public class RedundancyRule implements IEventRule
{

    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;

    /**
     * Package-private, unlike the other fields; holds the last posted event id and is never null.
     */
    ObjectId theLastEvent;

    private static final String kMinRedundancyLostMsg = "MinRedundancyLostFlexEvent";
    private static final String kMinRedundancyRegainedMsg = "MinRedundancyRegainedFlexEvent";
    
      
    public RedundancyRule ( IDataSource aDataSource, FlexEventGenerator aFlexEventGenerator )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;

        theLastEvent = MinimumRedundancyRegained.kOid;
    }

    public void execute ()
    {
        try
        {
            GetResult requiredRedundancy = theDataSource.get( RequiredRedundancy.kOid );
            GetResult currentRedundancy = theDataSource.get( CurrentRedundancy.kOid );

            Object requiredRedundancyValue = requiredRedundancy.getValue();
            Object currentRedundancyValue = currentRedundancy.getValue();

            // Both readings must be Integers; otherwise the call ends with no event and no change
            // of state.
            if ( (requiredRedundancyValue instanceof Integer ) &&
            			(currentRedundancyValue instanceof Integer ) )
            {
            		int currentRedun = ((Integer) currentRedundancyValue).intValue();
            		int requiredRedun = ((Integer) requiredRedundancyValue).intValue();

            		ObjectId currentEvent = null;
            		String messageText = null;

            		// Equal counts mean regained: required 2 and current 1 gives lost, and
            		// required 2 and current 2 gives regained.
            		if (currentRedun < requiredRedun)
            		{
            			currentEvent = MinimumRedundancyLost.kOid;
            			messageText = kMinRedundancyLostMsg;
            		}
            		
            		else
            		{
            			currentEvent = MinimumRedundancyRegained.kOid;
            			messageText = kMinRedundancyRegainedMsg;
            		}
            		
            		// On a change, the previous id goes out with false before the new id with
            		// true, and the stored id moves only after both posts succeed.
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
        	// Any exception is logged under the StdPowerSource tag and swallowed.
        	DEBUG.Log( "StdPowerSource", e.toString() );
        }
    }
}
