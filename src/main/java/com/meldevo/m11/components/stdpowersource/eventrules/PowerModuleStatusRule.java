/*
 * Tracks power-module health from two data-source values, the bad-inverter count and a module
 * status code, and posts a failed or OK flex event whenever the combined verdict changes. A rise
 * in the bad count latches a failed count status that holds until the count falls. Either that
 * latch or a status code of 2 yields failed. On a change, the previous event is reposted with a
 * false flag before the new one is posted with true, and the new one is remembered so that
 * repeated calls with the same verdict post nothing.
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

import org.apache.log4j.Logger;

public class PowerModuleStatusRule implements IEventRule
{
    private final static Logger logger = Logger.getLogger(
        PowerModuleStatusRule.class);
	private static final String kPowerModuleFailedMsg = 
        "PowerModuleFailedFlexEvent";
	private static final String kPowerModuleOkMsg = 
        "PowerModuleOkFlexEvent";

	/** dataSource used by this class */
	protected IDataSource theDataSource;

	/** flexEventsGenerator used by this class */
	protected FlexEventGenerator theFlexEventGenerator;

    /** The last known number of failed modules */
    private int theNumberOfFailedPowerModules;

    /** The last event we reported. */
    private ObjectId theLastEvent;

    /** Inverter count status */
    private int thePowerModuleCountStatus;

	/**
	 * A constructor
	 */
	public PowerModuleStatusRule (IDataSource m_dataSource, FlexEventGenerator m_flexEventGenerator)
	{
		theDataSource = m_dataSource;
		theFlexEventGenerator    = m_flexEventGenerator;
		// Starting at zero bad modules, the OK event and count status 1 means a first call that
		// finds no failures posts nothing.
		theNumberOfFailedPowerModules = 0;
        theLastEvent = PowerModule.PowerModuleOk.getObjectId();
        thePowerModuleCountStatus = 1;
	}

	/**
	 * This method is fired to check the Power Module status
	 * @  execute
	 */
	public void execute()
	{
		// Any exception in the body is discarded, keeping whatever state was updated before it was
		// thrown.
		try
		{
            Integer numOfFailedPowerModules = null;
            int powerModuleStatus = 0;
            Object o = (theDataSource.get(
                FaultTolerance.NumberOfBadInverters.getObjectId ())).getValue();
      	    
			if (o instanceof Integer)
            {
                numOfFailedPowerModules = (Integer)o;
 	        }

            // Count status is recomputed only when the bad count changes, so it stays 2 after a
            // rise until a later drop; e.g. 0 then 1 sets 2, a repeated 1 keeps 2, then 0 sets 1.
            if (numOfFailedPowerModules != null
                && numOfFailedPowerModules.intValue() >= 0
                && numOfFailedPowerModules.intValue() != 
                    theNumberOfFailedPowerModules)
            {
                if (numOfFailedPowerModules.intValue() > theNumberOfFailedPowerModules)
                {
                    thePowerModuleCountStatus = 2;
                }
                else
                {
                   thePowerModuleCountStatus = 1;
                }
            
                theNumberOfFailedPowerModules = 
                    numOfFailedPowerModules.intValue();
            }

            o = (theDataSource.get(FaultTolerance.PowerModuleStatus.getObjectId())).getValue();
			// A missing or non-Integer status leaves powerModuleStatus at 0, which counts as not
			// failed.
			if (o instanceof Integer)
            {
                powerModuleStatus = ((Integer)o).intValue();
 	        }

            ObjectId newEvent;
            String flexEventName;
            if (thePowerModuleCountStatus == 2 || powerModuleStatus == 2)
            {
                newEvent = PowerModule.PowerModuleFailed.getObjectId();
                flexEventName = kPowerModuleFailedMsg;
            }
            else
            {
                newEvent = PowerModule.PowerModuleOk.getObjectId();
                flexEventName = kPowerModuleOkMsg;
            }

            if (newEvent != null && !theLastEvent.equals(newEvent))
            {
                // Reposts the previously reported event with flag false ahead of the new event
                // with flag true, so the prior state is withdrawn first.
                theFlexEventGenerator.postEvent(new Event(theLastEvent, false));
                Event event = new Event(newEvent, true, 
                    new EventMessageFormatter(flexEventName));
                theFlexEventGenerator.postEvent(event);
                theLastEvent = newEvent;
                logger.info(flexEventName + " :" + thePowerModuleCountStatus + ":" + powerModuleStatus);
            }
		}
		catch (Exception e)
		{
		}
	}
}
