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

/**
 * Parallel Redundancy messages rule implementation
 */
public class ParallelRedundancyRule implements IEventRule 
{
	private final static Logger logger = LogManager.getLogger(ParallelRedundancyRule.class);
	
	private static final String kParallelRedundancyLostMsg = "ParallelRedundancyLostFlexEvent";
	private static final String kParallelRedundancyRegainedMsg = "ParallelRedundancyRegainedFlexEvent";
    
	protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
	/**
	 * Starts as Regained, so only a loss posts a first event.
	 */
	ObjectId theLastEvent;

	/**
	 * Constructor
	 *
	 * @param theDataSource		data source to get the parallel redundancy status from
	 * @param theFlexEventGenerator	the generated redundancy events will be sent to this component
	 */
	public ParallelRedundancyRule( IDataSource theDataSource,
		FlexEventGenerator theFlexEventGenerator )
	{
		this.theDataSource = theDataSource;		
		this.theFlexEventGenerator = theFlexEventGenerator;
		theLastEvent = Redundancy.ParallelRedundancyRegained.getObjectId();  // assume redundancy initially
	}

    /**
     * Posts a lost/regained event when the parallel redundancy status changes.
     */
	public void execute()
	{
		try 
		{
			// get the results for  the parallel redundancy state			
			GetResult result = null;			
			result = theDataSource.get(FaultTolerance.ParallelRedundancyStatus.getObjectId() );			
			Object value = result.getValue();
			
			// A missing or non-Integer status counts as 0 and therefore as regained; only exactly
			// 2 means lost.
			int oStatus = 0;
			if ( value instanceof Integer)
			{
				oStatus = ( ( Integer )value ).intValue();
			}
				
			ObjectId oId = null;
			String oMsg = null;
			String oEventId = null;
            boolean oActive = false;
            
            if (oStatus == 2) // status 2: parallel redundancy lost
			{
				oId = Redundancy.ParallelRedundancyLost.getObjectId();
				oMsg = kParallelRedundancyLostMsg;
				oEventId = Redundancy.ParallelRedundancyLost.getEventId();
			}
	        else
			{
				oId = Redundancy.ParallelRedundancyRegained.getObjectId();
				oMsg = kParallelRedundancyRegainedMsg;
				oEventId = Redundancy.ParallelRedundancyRegained.getEventId();
				oActive = true;
			}
			
			if( oId != null ) // if we have a message to send...
			{
				// only send if different ...
				if( !theLastEvent.equals( oId ))
				{
					// theLastEvent is updated only after both posts. If a post throws, it stays
					// unchanged and the next run tries the transition again.
					theFlexEventGenerator.postEvent( new Event( 
							theLastEvent, false ) );
					
					theFlexEventGenerator.postEvent( new DetailedEvent( 
						oId, true, new EventMessageFormatter( oMsg ), 
						oActive, oEventId) );
				
					theLastEvent = oId;					
					logger.info(oMsg + ":"+ oStatus );
				}

			}
		}
		catch( Exception e )
		{
			// Every failure, including communication errors, is logged at error level.
			logger.error( e );
		}
	}

}
