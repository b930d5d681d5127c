/*
 * Tracks whether the output status reports hot standby and posts switched-into or
 * switched-off-standby events on each change. When the status read or a post throws, it checks the
 * communication status and, if that reads 1, moves into a no-support state and posts a
 * parallel-not-supported event once.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.ds.events.internalEvents.powerSource.operational.ParallelSilconNotSupported;
import com.meldevo.m11.ds.events.internalEvents.powerSource.operational.SilconSwitchedIntoStandby;
import com.meldevo.m11.ds.events.internalEvents.powerSource.operational.SilconSwitchedOffStandby;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.output.SilconOutputStatus;

public class SilconHotStandbyRule implements IEventRule
{

    protected IDataSource theDataSource = null;
    protected FlexEventGenerator theFlexEventGenerator = null;

    private int kNotHotStandby = 0;
    private int kHotStandby = 1;
    private int kNoSupport = 2;
    private int theLastState = kNotHotStandby;
    
      
    public SilconHotStandbyRule ( IDataSource aDataSource, FlexEventGenerator aFlexEventGenerator )
    {
        theDataSource = aDataSource;
        theFlexEventGenerator = aFlexEventGenerator;
    }

    public void execute ()
    {
    	try
    	{
    		Object outputStatus = theDataSource.get(SilconOutputStatus.kOid).getValue();
            if ( outputStatus instanceof Integer )
            {
                // Status 6 or 7 counts as hot standby; any other integer counts as not in standby.
                if ( ((Integer) outputStatus).intValue() == 6 || 
            				 ( ((Integer) outputStatus).intValue() == 7 ))
            	{
                    if ( theLastState != kHotStandby )
                    {
                        theLastState = kHotStandby;
                        theFlexEventGenerator.postEvent( new Event( SilconSwitchedIntoStandby.kOid ) );
                    }
            	}
            	else 
            	{
                    // Leaving the no-support state also passes this test, so the first non-standby
                    // reading after it posts switched-off-standby.
                    if ( theLastState != kNotHotStandby )
                    {
                        theLastState = kNotHotStandby;
                        theFlexEventGenerator.postEvent( new Event( SilconSwitchedOffStandby.kOid ) );
                    }
            	}
            }
    	}
    	catch ( Exception e )
    	{
    			
    		// Every exception from the try lands here, including one thrown by postEvent; the
    		// no-support check then runs at most once until a successful reading moves the state
    		// away from kNoSupport.
    		if ( theLastState != kNoSupport )
    		{
	    		// Check to see if it failed because parallel silcon is not supported
	    		// If it is then send event, otherwise, don't worry about it.
	    		try
	    		{
	    			// Failures in this second read are discarded, leaving theLastState unchanged.
	    			Object getConnectStatus = theDataSource.get( CommunicationStatus.kOid ).getValue();
					if ( getConnectStatus instanceof Integer )
					{
						if ( ((Integer) getConnectStatus).intValue() == 1 /* Connected */ )
						{
							theLastState = kNoSupport;
							theFlexEventGenerator.postEvent( new Event( ParallelSilconNotSupported.kOid ) );
						}
					}
	    		}
	    		catch ( Exception ee ) {}
    		}
    	}
    }
}
