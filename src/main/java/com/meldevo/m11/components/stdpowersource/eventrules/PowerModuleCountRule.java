/*
 * Watches the inverter count in the data source and posts a flex event when it rises or falls
 * between successive calls to execute. Each call reads the current value and compares it with the
 * count kept from the previous call. On a change it posts an added or removed event, then stores
 * the new reading; the first reading only seeds the stored count.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.ds.events.flexevents.powersource.PowerModule;
import com.meldevo.m11.ds.powersource.FaultTolerance;

public class PowerModuleCountRule implements IEventRule
{
	/**
	 * Names handed to EventMessageFormatter for the added and removed events respectively.
	 */
	private static final String kPowerModuleAddedMsg = 
        "PowerModuleAddedFlexEvent";
	private static final String kPowerModuleRemovedMsg = 
        "PowerModuleRemovedFlexEvent";

	/** dataSource used by this class */
	protected IDataSource theDataSource;

	/** flexEventsGenerator used by this class */
	protected FlexEventGenerator theFlexEventGenerator;

    /** The last known number of modules */
    private int theNumberOfPowerModules;

	/**
	 * A constructor
	 */
	public PowerModuleCountRule (IDataSource m_dataSource, FlexEventGenerator m_flexEventGenerator)
	{
		theDataSource = m_dataSource;
		theFlexEventGenerator    = m_flexEventGenerator;
        // A value of -1 marks that no reading has been taken yet, so the first valid count is
        // stored without posting an event.
        theNumberOfPowerModules = -1;
	}

	/**
	 * This method is fired to check the Power Module Count
	 * @  execute
	 */
	public void execute()
	{
		try
		{
            Integer numOfPowerModules = null;
            Object o = (theDataSource.get (
                  FaultTolerance.NumberOfInverters.getObjectId ())).getValue();
      	    
			// Any non-Integer value, including null, leaves numOfPowerModules null, so no event is
			// considered.
			if (o instanceof Integer)
            {
                numOfPowerModules = (Integer)o;
 	        }

            if (numOfPowerModules != null && numOfPowerModules.intValue() >= 0
                && numOfPowerModules.intValue() != theNumberOfPowerModules)
            {
                ObjectId newEvent = null;
                String flexEventName = null;

                // Skips posting on the first valid reading; otherwise, with a stored 3, a reading
                // of 4 posts added, 2 posts removed and 3 posts nothing.
                if (theNumberOfPowerModules > -1)
                {
                    if (numOfPowerModules.intValue() > 
                        theNumberOfPowerModules)
                    {
                        newEvent = PowerModule.PowerModuleAdded.getObjectId();
                        flexEventName = kPowerModuleAddedMsg;
                    }
                    else
                    {
                        newEvent = PowerModule.PowerModuleRemoved.getObjectId();
                        flexEventName = kPowerModuleRemovedMsg;
                    }
                    Event event = new Event(newEvent, true, 
                        new EventMessageFormatter(flexEventName));
                    theFlexEventGenerator.postEvent(event);
                }
            }
            // Stored whether or not an event was posted, so the next call compares against this
            // reading.
            theNumberOfPowerModules = numOfPowerModules.intValue();
		}
		catch (Exception e)
		{
		}
	}
}
