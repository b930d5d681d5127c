/*
 * Raises and clears the power-source turn-off-initiated flex event from the data source's
 * turn-off-pending flag. Before looking at that flag, execute returns early for a power source
 * enrolled on an outlet group when the UPS is not reported as outlet aware. A flag held across
 * calls makes the raise happen once when pending becomes true, and the clear happen once when
 * pending is false and the output state is not 5.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.formatters.EventMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourceTurnOffInitiatedRule implements IEventRule
{
    private final static Logger logger = LogManager.getLogger(PowerSourceTurnOffInitiatedRule.class);

    private static final String kTurnOffInitiatedMsg = "PowerSourceTurnOffInitiatedFlexEvent";
    
    protected IDataSource theDataSource;
    protected FlexEventGenerator theFlexEventGenerator;
    /**
     * True from posting the turn-off-initiated event until its clear is posted; starts false.
     */
    private boolean thePSTurnOffInitiatedFlag;
    private PowerSourceComponent thePowerSourceComponent;

    /**
     * Constructor
     * 
     * @param thePowerSourceComponent The power source component
     * @param theDataSource A proxy to get the availability if shut down is
     *            pending
     * @param theFlexEventGenerator Where the events will be sent
     */
    public PowerSourceTurnOffInitiatedRule( PowerSourceComponent thePowerSourceComponent, IDataSource theDataSource,
        FlexEventGenerator theFlexEventGenerator )
    {
        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        thePSTurnOffInitiatedFlag = false;
        this.thePowerSourceComponent = thePowerSourceComponent; 
    }

    public void execute()
    {
        try
        {
            logger.trace("execute()");

            // is this a non_outlet aware UPS
            // if it is - we've nothing more to do
            GetResult result = theDataSource.get( OperatingStatus.IsUPSOutletAware.getObjectId());
            // A null GetResult leaves this false; a non-null result whose value is null fails on
            // unboxing below and ends in the general catch.
            Boolean isUPSOutletAware = false;
            if( result != null)
            {
                isUPSOutletAware = (Boolean) result.getValue();
            }
            if(!isUPSOutletAware.booleanValue())
            {
                // The rule stops here only when the UPS is not outlet aware and the component has
                // an outlet group; an outlet-aware UPS always continues.
                if( thePowerSourceComponent.getOutletGroup() != null )
                {
                    logger.trace( "Enrolled on outlet of an outlet aware UPS" );
                    return;
                }
            }

            Object value = theDataSource.get(
                OperatingStatus.PowerSourceTurnOffPending.getObjectId()).getValue();

            // Only a Boolean pending value drives the flag; any other value is logged with its
            // class and changes nothing.
            if(value instanceof Boolean)
            {
                Boolean shutDownPending = ((Boolean)value);

                logger.trace("Shutdown pending: "+shutDownPending);
                if(!thePSTurnOffInitiatedFlag)
                {
                    logger.trace("thePSTurnOffInitiatedFlag FALSE Message Not already Sent");
                    // Raised with a message formatter and posted once; while the flag stays set,
                    // further pending readings only log.
                    if( shutDownPending )
                    {
                        logger.info("PowerSource Turn Off Initiated true");
                        Event event = new Event( 
                            ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(), 
                            true,
                            new EventMessageFormatter(kTurnOffInitiatedMsg) );
                        logger.info("Posting: PowerSourceTurnOffInitiated");
                        theFlexEventGenerator.postEvent( event );
                        thePSTurnOffInitiatedFlag  = true;
                    }
                 }
                //we have sent the shutdown pending message
                //send messages to clear this when shutdown no longer pending                    
                else
                {
                    logger.trace("thePSTurnOffInitiatedFlag TRUE message already sent");
                    if(!(shutDownPending))
                    {
                        // An error on the output-state read leaves the mode at -1, which is not 5
                        // and so allows the clear.
                        int outputMode = -1;
                        GetResult outdata = theDataSource.get(
                            Output.OutputState.getObjectId()); 
                        if(!outdata.hasError())
                        {    
                            outputMode = ((Integer)outdata.getValue()).intValue();
                        }
                        // Output state 5 holds the clear back even though pending is false; for
                        // example pending false with state 5 keeps the flag set, and a later call
                        // with state 2 posts the clear and resets the flag.
                        if(outputMode != 5)
                        {                                                                                                                                                                         
                            logger.info("PowerSource Turn Off Initiated cleared");
                            logger.info("clear PowerSourceTurn Off");
                            Event event = new Event(
                                ShutdownEvents.PowerSourceTurnOffInitiated.getObjectId(), 
                                false);
                            theFlexEventGenerator.postEvent( event );
                            thePSTurnOffInitiatedFlag = false;
                        }
                    }
                    else
                    {
                        logger.trace("Shutdown Still Pending");
                    }
                }                            
            }
            else
            {
                logger.info("Received unexpected result of type:"+value.getClass());
            }
        }
        catch (CommunicationException e)
        {
            // Failures leave the flag unchanged, so the raise or clear is retried on a later call.
            logger.trace(" coms not established ");
        }
        catch(Exception e)
        {
            logger.error(e);
        }
    }

}
