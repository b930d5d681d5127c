package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerOff;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.powersource.output.OutputState;

/**
 * The UtilityLineStatusRule  monitors the state of the utility line status
 * and generates a FlexEvent if the utility line status becomes abnormal or when it changes from being abnormal to normal.
 *
 */

public class UtilityLineStatusRule implements IEventRule
{

	/**
	* Constructor for the UtilityLineStatusRule
	* @param theDataSource the data source
	 * @param theFlexEventGenerator event generator
	 */
	public UtilityLineStatusRule(IDataSource theDataSource, FlexEventGenerator theFlexEventGenerator)
	{
		this.theDataSource = theDataSource;		
		this.theFlexEventGenerator = theFlexEventGenerator;

		// Set the last state to Normal so that if the component is started during an outage, the event can be triggered.
		theLastEvent = PowerRestored.kOid;
	}

	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.StdPowerSource.IEventRule#execute()
	 */
	public void execute()
	{
		try
		{
			Object theOutputState = theDataSource.get(OutputState.kOid).getValue();
			// A null or non-Integer output state is ignored and leaves the last event unchanged.
			if(theOutputState instanceof Integer)
			{
				ObjectId theActiveEvent = null;
				String theEventMessageId = null;
				
				// Map the output state to its event OID and message id.
				switch(((Integer)theOutputState).intValue())
				{		
					// State 4 and any state not listed leave no active event, so nothing is posted
					// for them.
					case 1:
						theActiveEvent = PowerRestored.kOid;
						theEventMessageId = kOnlineMsg;
					break;
					
					case 2:					
						theActiveEvent = PowerFailed.kOid;
						theEventMessageId = kOnBatteryMsg;
					break;

					case 3:					
						theActiveEvent = SmartBoostEnabled.kOid;
						theEventMessageId = kSmartBoostMsg;
					break;

					case 5:					
						theActiveEvent = PowerOff.kOid;
						theEventMessageId = kPowerOffMsg;
					break;				
					
					case 6:					
						theActiveEvent = SmartTrimEnabled.kOid;
						theEventMessageId = kSmartTrimMsg;
					break;

					case 7:					
						theActiveEvent = Overload.kOid;
						theEventMessageId = kOverloadMsg;
					break;
				}// switch

				// Resolve overload events when no longer overloaded.
				if (theLastEvent.equals(Overload.kOid) && ((Integer)theOutputState).intValue() != 7)
				{
					theActiveEvent = OverloadSolved.kOid;
					if (theActiveEvent != null && !theLastEvent.equals(theActiveEvent))
					{
						theEventMessageId = kOverloadSolvedMsg;
						theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
						theFlexEventGenerator.postEvent(new Event(theActiveEvent, true, new EventMessageFormatter(theEventMessageId)));						
						// The last event is set to PowerRestored, not OverloadSolved. Example: 7
						// then 2 posts OverloadSolved, and the next call with 2 then posts
						// PowerFailed.
						theLastEvent = PowerRestored.kOid;
					}
				} else if (theActiveEvent != null && !theLastEvent.equals(theActiveEvent))
				{				
						// The previous event is cleared first, so only one line-status event stays
						// active at a time.
						theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
						theFlexEventGenerator.postEvent(new Event(theActiveEvent, true, new EventMessageFormatter(theEventMessageId)));						
						theLastEvent = theActiveEvent;
						theActiveEvent = null;
						theEventMessageId = null;					
				}// else
			}// if instanceof Integer
		}// try
		catch (Exception e)
		{
			DEBUG.Log("StdPowerSource", e.toString());
		}// catch Exception
			
	} // execute

	private ObjectId theLastEvent;
	protected FlexEventGenerator theFlexEventGenerator;
	protected IDataSource theDataSource;
	
    private static final String kOnlineMsg = "PowerRestoredFlexEvent";
    private static final String kOnBatteryMsg = "PowerFailedFlexEvent";
    private static final String kSmartBoostMsg = "SmartBoostEnabledFlexEvent";
    private static final String kSmartTrimMsg = "SmartTrimEnabledFlexEvent";
    private static final String kOverloadMsg = "OverloadFlexEvent";
    private static final String kOverloadSolvedMsg = "OverloadSolvedFlexEvent";
    private static final String kPowerOffMsg = "PowerOffFlexEvent";
	

	
} // class UtilityLineStatusRule
