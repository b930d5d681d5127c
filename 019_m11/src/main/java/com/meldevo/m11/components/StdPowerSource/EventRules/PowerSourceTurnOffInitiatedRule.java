/*
 * Tracks the turn-off-pending flag in the data source and posts an internal turn-off-initiated
 * event with true when pending first reads true, then with false when it reads false again.
 * thePSTurnOffInitiatedFlag remembers which of the two was posted last, so repeated readings of
 * the same value post nothing.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.internalEvents.powerSource.operational.PowerSourceTurnOffInitiated;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffPending;

public class PowerSourceTurnOffInitiatedRule implements IEventRule
{
    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;
    
    private boolean thePSTurnOffInitiatedFlag;
      
    public PowerSourceTurnOffInitiatedRule ( 
            IDataSource aDataSource,
            FlexEventGenerator aFlexEventGenerator )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;

        thePSTurnOffInitiatedFlag = false;
    }

    public void execute ()
    {
        try
        {
            Object turnOffPending =  theDataSource.get(
                    PowerSourceTurnOffPending.kOid).getValue();

            if (turnOffPending instanceof Boolean)
            {
                Boolean turnOffPendingValue = (Boolean) turnOffPending;

                // While the flag is clear, only a TRUE reading acts; a FALSE reading posts nothing
                // because no true event is outstanding.
                if ( ! thePSTurnOffInitiatedFlag)
                {
                    if ( turnOffPendingValue.equals(Boolean.TRUE))
                    {
                        Event cycled = new Event(PowerSourceTurnOffInitiated.kOid,true);
                        theFlexEventGenerator.postEvent( cycled );
                        thePSTurnOffInitiatedFlag = true;
                    }
                }

                else if (turnOffPendingValue.equals(Boolean.FALSE))
                {
                    Event cycled = new Event(PowerSourceTurnOffInitiated.kOid,false);
                    theFlexEventGenerator.postEvent( cycled );
                    thePSTurnOffInitiatedFlag = false;
                }
            }
        }
        catch( Exception e )
        {            
            // Values that are not Boolean are skipped, and failures are logged with the flag
            // unchanged, since it is set only after a post returns.
            DEBUG.Log( "StdPowerSource", e.toString() );
        }
    }
}
