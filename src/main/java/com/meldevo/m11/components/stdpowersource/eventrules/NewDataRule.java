package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NewPowerSourceData event implementation for the FlexEventGenerator.
 */
public class NewDataRule implements IEventRule
{
    private final static Logger logger = LogManager.getLogger(NewDataRule.class);
    
    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
        
    /**
     * Constructor
     * 
     * @param theDataSource  The data source of the power source
     * @param theFlexEventGenerator  The NewPowerSourceData event will be send
     *    to this component
     */
    public NewDataRule( IDataSource theDataSource,
        FlexEventGenerator theFlexEventGenerator )
    {
        // The data source is stored but never read by execute; it stays available to subclasses
        // through the protected field.
        this.theDataSource = theDataSource;        
        this.theFlexEventGenerator = theFlexEventGenerator;
    }

    /**
     * @see com.meldevo.m11.components.stdpowersource.IEventRule#execute()
     */
    public void execute()
    {
    	// Any exception from posting is logged and swallowed, so a failed post never propagates to
    	// whoever runs this rule.
    	try
    	{
    		// send the object id to the FlexEventGenerator (to continue the
    		// flow of the event)
    	    theFlexEventGenerator.postEvent( new Event(
                OperationalEvents.NewPowerSourceData.getObjectId() ) );
    	}
    	catch( Exception e )
    	{
    		logger.error( e );
    	}
    }
}
