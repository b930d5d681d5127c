/*
 * Turns the power source component's outlet relay reading into paired outlet-on and outlet-off
 * flex events for the FlexEventGenerator. Each execute call first checks two data-source values to
 * decide whether to act, then reads the relay state from the PowerSourceComponent and compares the
 * resulting event id with the last one posted, so only a change produces output. The remembered
 * event is the only state kept between calls, and execute is synchronized so two calls cannot
 * interleave that check and update.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Outlet status messages rule implementation
 */
public class OutletStatusRule implements IEventRule {

	private final static Logger logger = LogManager.getLogger(OutletStatusRule.class);
    private static final String kSOGPowerOffMsg = "PowerOffSOGFlexEvent";
    private static final String kSOGPowerOnMsg = "PowerOnSOGFlexEvent";
	
	protected IDataSource theDataSource;
	protected FlexEventGenerator theFlexEventGenerator;
	/**
	 * Event id most recently posted as active; seeded to OutletOn, so nothing is posted until the
	 * relay is first read as off.
	 */
	private ObjectId theLastOutletEvent;
	private PowerSourceComponent thePowerSourceComponent;

	/**
	 * Constructor
	 *
	 * @param thePowerSourceComponent to get the outlet state from
	 * @param theDataSource to get the UPS status from
	 * @param theFlexEventGenerator the generated outlet events will be sent to this component
	 */
	public OutletStatusRule( PowerSourceComponent thePowerSourceComponent, IDataSource theDataSource,
		FlexEventGenerator theFlexEventGenerator)
	{
		this.theDataSource = theDataSource;		
		this.theFlexEventGenerator = theFlexEventGenerator;
		this.theLastOutletEvent = UtilityLineStatus.OutletOn.getObjectId();
		this.thePowerSourceComponent = thePowerSourceComponent; 
	}

	/**
	 * Posts an outlet on/off event when the outlet state changes.
	 */
	public synchronized void execute()
	{
		try 
		{

			// When the data source reports IsUPSOutletAware as true the rule returns at once; a
			// null value here fails on unboxing and, not being one of the caught exceptions,
			// leaves execute.
			if( ((Boolean)theDataSource.get(OperatingStatus.IsUPSOutletAware.getObjectId() ).getValue())  )
			{
			    logger.trace("non-outlet aware UPS");
				return;
			}

			// skip while the output state is 5 or 8
			if( theDataSource.get(Output.OutputState.getObjectId()).getValue() instanceof Integer outputState)
			{
				// A non-Integer output state skips this switch and processing continues.
				switch(outputState)
				{

			    case 8:
			    case 5:
					return;
				default:
					break;
				}
			}

			ObjectId oId = null;
			String oMsg = null;
            boolean oActive = false;
            
            boolean oRelayState = true;
            // A null outlet state leaves the relay treated as on; otherwise only 0 means off, so 0
            // yields OutletOff and 1 or 2 yield OutletOn.
            Integer oTempInt = thePowerSourceComponent.getOutletState();
            if(oTempInt != null)
            {
                int oRelay = oTempInt.intValue();
                oRelayState = !Integer.valueOf(0).equals(oRelay);
            }
			if( oRelayState )
			{
				oId = UtilityLineStatus.OutletOn.getObjectId();
				oMsg = kSOGPowerOnMsg;
				oActive = true;
			}
			else
			{
				oId = UtilityLineStatus.OutletOff.getObjectId();
				oMsg = kSOGPowerOffMsg;
			}

			if( oId != null )
			{
				// On a change the previous event is posted as inactive before the new one; for
				// example last OutletOn and relay 0 posts OutletOn false, then OutletOff with the
				// power-off message, and remembers OutletOff.
				if(!theLastOutletEvent.equals(oId)) // only send if different ...
				{
					theFlexEventGenerator.postEvent( new Event( theLastOutletEvent, false ) );
					theFlexEventGenerator.postEvent( new DetailedEvent( oId, true, 
					    new EventMessageFormatter( oMsg ), oActive ) );
					
					theLastOutletEvent = oId;
				}
			}
		}
		catch( CommunicationException e )
		{
		    // Communication failures leave the remembered event unchanged, so the next call
		    // repeats the comparison.
		    logger.debug( e );
		} catch (InvalidObjectIdException e) {
		    logger.error(e);
        }

	}

}
