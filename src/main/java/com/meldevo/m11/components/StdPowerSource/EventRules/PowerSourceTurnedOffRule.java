/*
 * Derives an on/off state from the output status value and posts turned-off or turned-on internal
 * events when that state flips. theLastState starts at on, so a first reading outside the off set
 * posts nothing.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.ds.events.internalEvents.powerSource.operational.PowerSourceTurnedOff;
import com.meldevo.m11.ds.events.internalEvents.powerSource.operational.PowerSourceTurnedOn;
import com.meldevo.m11.ds.powersource.output.SilconOutputStatus;

public class PowerSourceTurnedOffRule implements IEventRule
{
    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;

    /**
     * Ordinary int fields that serve as state codes for theLastState.
     */
    private int kPowerSourceOn = 0;
    private int kPowerSourceOff = 1;
    private int theLastState = kPowerSourceOn;    
      
    public PowerSourceTurnedOffRule ( 
            IDataSource aDataSource, 
            FlexEventGenerator aFlexEventGenerator )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;
    }

    public void execute ()
    {
        try
        {

            Object outputStatus = 
                theDataSource.get(SilconOutputStatus.kOid).getValue();

            if (outputStatus instanceof Integer) 
            {
                // Status 0, 1 or 5 counts as off; any other integer counts as on.
                if (((Integer)outputStatus).intValue() == 0 ||
                        ((Integer)outputStatus).intValue() == 1 ||
                        ((Integer)outputStatus).intValue() == 5 )
                {
                    if (theLastState == kPowerSourceOn)
                    {
                        // The state switches before posting, so a post that throws is swallowed by
                        // the catch and that event is not posted again on later calls.
                        theLastState = kPowerSourceOff;
                        theFlexEventGenerator.postEvent( 
                                new Event( PowerSourceTurnedOff.kOid ) );
                    }
                }
                else if (theLastState == kPowerSourceOff)
                {
                    theLastState = kPowerSourceOn;
                    theFlexEventGenerator.postEvent( 
                            new Event( PowerSourceTurnedOn.kOid ) );

                }
            }
        }
        catch( Exception e )
        {            

        }
    }
}
