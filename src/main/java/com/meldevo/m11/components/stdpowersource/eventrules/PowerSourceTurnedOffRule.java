package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;
import com.meldevo.m11.ds.powersource.Output;

/**
 *	Posts the PowerSourceTurnedOff / PowerSourceTurnedOn internal events
 * when the system output status changes between off and on.
 */
public class PowerSourceTurnedOffRule implements IEventRule
{
	protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
    /**
     * theLastState starts on, so a first reading of 0, 1 or 5 posts TurnedOff, while a first "on"
     * reading posts nothing.
     */
    private int kPowerSourceOn = 0;
    private int kPowerSourceOff = 1;

    private int theLastState = kPowerSourceOn;


	/**
	 * @param theDataSource	where we get the system output from
	 * @param theFlexEventGenerator	the flexEventGenerator that gets the internal event
	 * (and dispatches the relevant FlexEvents).
	 */
	public PowerSourceTurnedOffRule( IDataSource theDataSource,
		FlexEventGenerator theFlexEventGenerator )
	{
		this.theDataSource = theDataSource;		
		this.theFlexEventGenerator = theFlexEventGenerator;
	}

	/**
	 * Output status 0, 1 or 5 counts as turned off, any other value as turned on;
	 * an event is posted only when the state changes.
	 */
	public void execute()
	{
		try 
		{			
			GetResult data = theDataSource.get( Output.SilconOutputStatus.getObjectId() );
			Object oPowerSourceStatus = data.getValue();
			// Non-Integer values leave theLastState unchanged.
			if (oPowerSourceStatus instanceof Integer )
            {
                if (((Integer)oPowerSourceStatus).intValue() == 0 || ((Integer)oPowerSourceStatus).intValue() == 1 
                    || ((Integer)oPowerSourceStatus).intValue() == 5)
            	{
            	    if(theLastState == kPowerSourceOn)
                    {
	                    // The state is updated before posting. If the post throws, the change
	                    // stays recorded and the event is not retried.
	                    theLastState = kPowerSourceOff;
	                    theFlexEventGenerator.postEvent( new Event( 
	                        OperationalEvents.PowerSourceTurnedOff.getObjectId() ) );
                    }
            	}
            	else
            	{	            	  		    
            	    if(theLastState == kPowerSourceOff)
            	    {
	            	    theLastState = kPowerSourceOn;
	            	    theFlexEventGenerator.postEvent( new Event( 
	                        OperationalEvents.PowerSourceTurnedOn.getObjectId() ) );
            	    }
            	}		
            }										
		}
		catch (Exception e)
		{
		    // errors are ignored
		}
	}

}
