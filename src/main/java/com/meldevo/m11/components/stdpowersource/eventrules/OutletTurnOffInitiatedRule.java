/*
 * Raises and clears the UPS outlet turn-off-initiated flex event from the outlet state reported by
 * the data source. Each execute call reads the outlet state; state 3 posts one detailed event
 * naming the outlet group, and other states may post the matching inactive event. The boolean flag
 * is the only state kept across calls and makes both the raise and the clear happen once per
 * transition, so repeated calls in the same state post nothing.
 */
package com.meldevo.m11.components.stdpowersource.eventrules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.stdpowersource.FlexEventGenerator;
import com.meldevo.m11.components.stdpowersource.IEventRule;
import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.formatters.OutletOffMessageFormatter;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutletTurnOffInitiatedRule implements IEventRule
{
    private static final Logger logger = LogManager.getLogger(OutletTurnOffInitiatedRule.class);

    private static final String kSOGTurnOffInitiatedMsg = "SOGTurnOffInitiatedFlexEvent";
    protected IDataSource theDataSource;
    private PowerSourceComponent thePowerSourceComponent;
    protected FlexEventGenerator theFlexEventGenerator;
    /**
     * True between posting the turn-off-initiated event and posting its clear; starts false, so a
     * state other than 3 on the first call posts nothing.
     */
    private boolean theTurnOffInitiatedFlag = false;
    
    /**
     * Constructor
     *
     * @param thePowerSourceComponent The power source component
     * @param theDataSource To get the appropriate data from
     * @param theFlexEventGenerator Post the generated events to here
     */
    public OutletTurnOffInitiatedRule( PowerSourceComponent thePowerSourceComponent, IDataSource theDataSource, 
        FlexEventGenerator theFlexEventGenerator )
    {
        this.theDataSource = theDataSource;
        this.theFlexEventGenerator = theFlexEventGenerator;
        this.thePowerSourceComponent = thePowerSourceComponent; 
    }
    

    public void execute()
    {
        try
        {
            logger.trace("execute() - start");
               
            //is this a non_outlet aware UPS
            //if it is - we've nothing more to do
            if( ((Boolean)theDataSource.get(OperatingStatus.IsUPSOutletAware.getObjectId())
                .getValue()).booleanValue() )
            {                
                logger.trace("Non_outlet aware UPS");
                return;
            }
        
            // Reached only when IsUPSOutletAware is false. If this read reports an error the state
            // stays 0 and is handled like any state other than 3.
            GetResult result = theDataSource.get( OperatingStatus.OutletState.getObjectId()); 

            int outletState = 0;
            if(!result.hasError())
            {
                // A successful read whose value is not an Integer throws ClassCastException here,
                // which the last catch logs as an error.
                outletState = ((Integer)result.getValue()).intValue();
            }                        
            
            if(outletState == 3)
            {
               
                if(!theTurnOffInitiatedFlag)
                {
                    String name;
                    GetResult dat = theDataSource.get(TCPIPCommunication.OutletGroup.getObjectId());  
                    // The group name fills the message; a null value or any type other than
                    // OutletGroup gives the name UNKNOWN.
                    if( dat.getValue() instanceof OutletGroup group)
                    {
                        name = group.getName();
                    }
                    else
                    {
                        name = "UNKNOWN";
                    }                                                                                                 
                    
                    // Posted as raised (second argument true) with its active flag false and the
                    // shutdown event id attached.
                    DetailedEvent event = new DetailedEvent(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId(), true, 
                        new OutletOffMessageFormatter(kSOGTurnOffInitiatedMsg,name),
                        false, ShutdownEvents.UPSOutletTurnOffInitiated.getEventId());
                    
                    logger.info("Outlet Turn off set");
                    theFlexEventGenerator.postEvent( event );
                    // Setting the flag after posting stops later calls in state 3 from posting the
                    // event again.
                    theTurnOffInitiatedFlag = true;
                }
            }
            else
            {  
                boolean oRelayState = true;
                Integer oTempInt = thePowerSourceComponent.getOutletState();
                if(oTempInt != null)
                {
                    oRelayState = !Integer.valueOf(0).equals(outletState);
                }
                // Only when the flag is set is the clear posted, as a plain event with raised
                // false, and the flag reset so a later state 3 raises the event again.
                if(oRelayState)
                {
                    if(theTurnOffInitiatedFlag)
                    {
                        Event event = new Event(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId(),false);                   
                        logger.info("Outlet turnoff cleared");
                        theFlexEventGenerator.postEvent(event);
                        theTurnOffInitiatedFlag=false;
                    }
                }
            }
        }
        catch (InvalidObjectIdException e)
        {
            // Each failure is logged and swallowed, leaving the flag as it was; the end trace
            // after the catches still runs.
            logger.debug("invalidObjectID requested:"+e.getReason());
        }
        catch (CommunicationException e)
        {
            logger.trace( " coms not established " );
        }
        catch(Exception e)
        {
            logger.error(e);
        }
        logger.trace("execute() - end");
    }
}
