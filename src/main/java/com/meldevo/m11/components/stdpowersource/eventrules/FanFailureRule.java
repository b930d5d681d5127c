/*
 * Watches the power source's fan status and posts flex events only when it moves between failure
 * and normal. Each run reads the status from the data source and maps 2 to failure and 1 to
 * normal. On a change, it clears the last event and then raises the new one with a formatted
 * message. Other values change nothing.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Fan;
import com.meldevo.m11.ds.powersource.OperatingStatus;

import org.apache.log4j.Logger;

public class FanFailureRule implements IEventRule {

	private static final Logger logger = Logger.getLogger(FanFailureRule.class);
    private static final String kFanFailureMsg = "FanFailureFlexEvent";
    private static final String kFanNormalMsg = "FanNormalFlexEvent";
    
	protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
	
	/**
	 * Starts at the normal event, so a first reading of 1 posts nothing, while a first reading of
	 * 2 clears normal and raises failure.
	 */
	private ObjectId theLastEvent;
	
	public FanFailureRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator) {
	
		this.theDataSource = theDataSource;
		this.theFlexEventGenerator = theFlexEventGenerator;
		
		theLastEvent = Fan.FanNormal.getObjectId();

	}
	
	@Override
	public void execute() {
		
		try {
			Object value;
				value = theDataSource.get(OperatingStatus.FanStatus.getObjectId()).getValue();
				if (value instanceof Integer) {
				
				int status = (Integer)value;
				
				ObjectId eventId = null;
				String msg = null;
				
				if (status == 2) {
					eventId = Fan.FanFailure.getObjectId();
					msg = kFanFailureMsg;
				} else if (status == 1) {
					eventId = Fan.FanNormal.getObjectId();
					msg = kFanNormalMsg;
				}
				
				// Two readings of 2 in a row post the clear-and-raise pair only once.
				if ((eventId != null)&&(!theLastEvent.equals(eventId))) {
					theFlexEventGenerator.postEvent(new Event(theLastEvent,false));
					theFlexEventGenerator.postEvent(new Event(eventId,true, new EventMessageFormatter(msg)));
					theLastEvent = eventId;
				}
			}
		} catch (Exception e) {
			// Read or post errors are only logged, so the next run reads the status again.
			logger.error(e);
		}
	}
}
