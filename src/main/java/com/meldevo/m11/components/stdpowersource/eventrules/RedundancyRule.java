/*
 * Decides from three fault-tolerance readings whether minimum redundancy is lost or regained and
 * posts a flex event when that verdict changes. The redundancy status, required redundancy and
 * current redundancy are read on each call, defaults fill in for missing values, and one
 * comparison picks the event. The last posted event id is kept across calls, and on a change the
 * previous event is posted inactive before the new DetailedEvent.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.Redundancy;
import com.meldevo.m11.ds.powersource.FaultTolerance;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RedundancyRule implements IEventRule 
{
	private final static Logger logger = LogManager.getLogger(RedundancyRule.class);
	
	private static final String kMinRedundancyLostMsg = "MinRedundancyLostFlexEvent";
	private static final String kMinRedundancyRegainedMsg = "MinRedundancyRegainedFlexEvent";
    
    
	protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
	/**
	 * Last event id posted; starts at MinRedundancyRegained, so an initial regained verdict posts
	 * nothing.
	 */
	ObjectId theLastEvent;

	/**
	 * Constructor
	 *
	 * @param theDataSource		data source to get the redundancy status from
	 * @param theFlexEventGenerator	the generated redundancy events will be sent to this component
	 */
	public RedundancyRule( IDataSource theDataSource,
		FlexEventGenerator theFlexEventGenerator )
	{
		this.theDataSource = theDataSource;		
		this.theFlexEventGenerator = theFlexEventGenerator;
		theLastEvent = Redundancy.MinRedundancyRegained.getObjectId();  // assume redundancy initially
	}

    /**
     * Posts a lost/regained event when the minimum redundancy state changes.
     */
	public void execute()
	{
		try
		{
			// get the status 			
			GetResult data = theDataSource.get( FaultTolerance.RedundancyStatus.getObjectId() ) ;					
			Object value = data.getValue();
			// A non-Integer status stays 0 and so never counts as lost on its own.
			int oStatus = 0;
			
			if( value instanceof Integer )
			{
				oStatus = ( ( Integer )value ).intValue();
			}
			
			GetResult requiredRedundancy = theDataSource.get(FaultTolerance.RequiredRedundancy.getObjectId());
			GetResult currentRedundancy = theDataSource.get(FaultTolerance.CurrentRedundancy.getObjectId());
			
			Object oRequiredRedundancy = null, oCurrentRedundancy =  null;
			
			// The counts are used only when both reads succeed; if either has an error, both stay
			// null.
			if( !requiredRedundancy.hasError() && !currentRedundancy.hasError() )
			{
				oRequiredRedundancy = requiredRedundancy.getValue();
				oCurrentRedundancy = currentRedundancy.getValue();
			}
		
			
			// Missing or non-Integer counts leave both at -1, so the count comparison below passes
			// and the status alone decides.
			int oMin = -1, oCurrent = -1;
			if( oRequiredRedundancy instanceof Integer && oCurrentRedundancy instanceof Integer )
			{
				oMin = ( ( Integer )oRequiredRedundancy ).intValue();
				oCurrent = ( ( Integer )oCurrentRedundancy).intValue();
			}
				
			ObjectId oId = null;
			String oMsg = null;
			String oEventId = null;
            boolean oActive = false;
            
            // Example: required 2 and current 1 gives lost whatever the status; required 1,
            // current 2 with status 2 also gives lost; required 2, current 2 with status 0 gives
            // regained.
            if (  oCurrent >= oMin && oStatus != 2 ) // status 2: redundancy lost
            {
				oId = Redundancy.MinRedundancyRegained.getObjectId();
				oMsg = kMinRedundancyRegainedMsg;
				oEventId = Redundancy.MinRedundancyRegained.getEventId();
				oActive = true;
            }
           else
           {
				oId = Redundancy.MinRedundancyLost.getObjectId();
 				oMsg = kMinRedundancyLostMsg;
				oEventId = Redundancy.MinRedundancyLost.getEventId();
           }
			
			if( oId != null ) // if we have a message to send...
			{
				// only send if different ...
				if( !theLastEvent.equals( oId ))
				{
					theFlexEventGenerator.postEvent( new Event( 
							theLastEvent, false ) );
					
					theFlexEventGenerator.postEvent( new DetailedEvent( 
						oId, true, new EventMessageFormatter( oMsg), 
						oActive, oEventId) );
				
					theLastEvent = oId;
					// Logged only on transitions, with the message key followed by current count,
					// required count and status.
					logger.info(oMsg + " :"+ oCurrent + ":"+oMin+":"+oStatus );
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including a failed read, is logged and leaves the remembered event
			// unchanged, so the next call compares against it again.
			logger.error(e);
		}
	}

}
