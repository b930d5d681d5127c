/*
 * Turns per-UPS outlet-turn-off-initiated events into events for one advanced group. update first
 * reads the group's UPS setup. Depending on whether hosts are mapped to outlets and whether
 * virtual host shutdown is enabled, it then drops the event, forwards it unchanged, or runs the
 * per-UPS aggregation. The aggregation keeps a per-UPS flag in the shared state. A repeated active
 * event therefore fires nothing, and a cleared event only fires if the flag was set. Every
 * inactive event that reaches the aggregation also calls checkOffInitiatedbyPCNS on the shared
 * state.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorUtils;
import com.meldevo.m11.components.psaggregator.SinglePowerFormatter;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.pcns.ServiceManager;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * This class takes care of aggregating and converting the UPS OutLet turn off initiated event
 * from the underlying UPSs
 *
 */ 
public class OutletTurnOffInitiatedInputEventRule extends PSAggregatorRule implements IEventRule {

	private static final Logger logger = LogManager.getLogger(OutletTurnOffInitiatedInputEventRule.class);
	
	/**
	 * Message keys handed to SinglePowerFormatter together with the UPS address: one for the
	 * initiated log entry, one for the cleared entry.
	 */
	private static final String kSingleOutletTurnOffInitiatedMsg             = "SingleOutletTurnOffInitiatedFlexEvent";
	private static final String kSingleOutletTurnOffClearedMsg             = "SingleOutletTurnOffClearedFlexEvent";

	/**
	 * Constructs a new OutletTurnOffInitiatedInputEventRule with the specified ServiceManager.
	 * @param manager
	 * 	the Service Manager.
	 */
    public OutletTurnOffInitiatedInputEventRule( ServiceManager manager ) {

        // Stores the manager so update can reach the advanced setup helper through services.
        setServices( manager );
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.psaggregator.IEventRule#getConsumedEvents()
     */
    public Iterator<ObjectId> getConsumedEvents() 
    {
        Vector<ObjectId> v = new Vector<ObjectId>();
        // Only this event id is listed, and update handles both its active and its inactive form.
        v.add( ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId() );
        return v.iterator();
    }
 
    /* (non-Javadoc)
     * @see com.meldevo.m11.components.psaggregator.IEventRule#update(com.meldevo.m11.arch.event.Event, int)
     */
    public void update( Event event, int ps )
    {
 		logger.debug("OutletturnOffInitiated: got an update from PS "+ps+", event is active: "+event.isActive());
 		
 		// The setup is read from configuration on every call, using this group's index. Without a
 		// setup the event is dropped and no per-UPS flag changes.
 		UPSSetup setup = services.getAdvancedSetupHelper().readUPSSetupFromConfig( theState.getAggregatorIdx() );
 		if ( null == setup ) {
 			return;
 		}
 		
        // The first two branches make the event type match the configuration: outlet-group events
        // are used only when hosts are mapped to outlets, and standard events only when none are.
        if (event instanceof AdvancedGroupOutletEvent && !(setup.hasHostsOnOutlets())) {
         	logger.debug("no hosts mapped for advancedGroupOutlet events");
        	return;
        } else if (!(event instanceof AdvancedGroupOutletEvent) && setup.hasHostsOnOutlets()) {
        	logger.debug("hosts mapped for advancedGroupOutlet events, ignore standard Outlet Event");
        	return;       	
        } else if (setup.hasHostsOnOutlets() && (!setup.isVirtualHostsShutdownEnabled())) {
        	logger.debug("hosts mapped to outlets");
        	if (event instanceof AdvancedGroupOutletEvent) {
            	AdvancedGroupOutletEvent er = (AdvancedGroupOutletEvent)event;
            	if (!setup.getHosts(er.getOutletNumber()).isEmpty()) {
                	logger.debug("hosts mapped to THIS outlet.  Passing on event");
            		theManager.dispatchEvent(event);
            	}
        	}
        } else {
         	// Reached in two cases: no hosts are mapped and the event is a standard outlet event,
         	// or hosts are mapped with virtual host shutdown enabled and the event is an
         	// outlet-group event. Both cases use the per-UPS aggregation.
         	logger.debug("No hosts mapped or virtual host shutdown enabled, using old aggregation");

         	if (event.isActive()) { 
		        // The per-UPS flag suppresses repeats: a second active event from the same PS
		        // while the flag is set fires nothing.
		        if ( !theState.getOutletTurnOffInitiated()[ps] ) {
		            //
		        	// fire the event that a single UPS initiated an outlet turn off
		        	//
		        	if (theState.getTotalRedundantUps() >= 1) {
		        		// Taken when getTotalRedundantUps is 1 or more. One UPS starting an outlet
		        		// turn off is then only logged as a SingleUPSEvent carrying that UPS's
		        		// address.
		        		logger.debug("OutletTurnOffInitiatedInputEventRule - firing SingleUPSEvent for logging SingleOutletTurnOffInitiated");
		        	
		        		SinglePowerFormatter formatter =  new SinglePowerFormatter(kSingleOutletTurnOffInitiatedMsg, PSAggregatorUtils.getAddress(ps,theManager));

		        		AdvancedGroupEvent e =  new AdvancedGroupEvent(MultipleEvent.SingleUPSEvent.getObjectId(), 
		        				true, formatter, theState.getAggregatorIdx(),theState.getAdvancedGroupName(), false,MultipleEvent.SingleUPSEvent.getEventId());        
		        		
		            	theManager.dispatchEvent(e);
		            }
		        	else {
		        		// Taken when the redundancy count is 0 or less. The group-level
		        		// UPSOutletTurnOffInitiated event is then fired for this single UPS, still
		        		// formatted with its address.
		        		logger.debug("OutletTurnOffInitiatedInputEventRule - firing UPSOutletTurnOffInitiated");

		    			SinglePowerFormatter formatter =  new SinglePowerFormatter(kSingleOutletTurnOffInitiatedMsg, PSAggregatorUtils.getAddress(ps,theManager));
		        		AdvancedGroupEvent e =  new AdvancedGroupEvent(ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId(), 
		        				true, formatter, theState.getAggregatorIdx(),theState.getAdvancedGroupName(),
		        				false,ShutdownEvents.UPSOutletTurnOffInitiated.getEventId());
		            	theManager.dispatchEvent(e);   		
		        	}
		        }
		        // Set on every active event, repeats included, so the flag stays true until an
		        // inactive event arrives.
		        theState.setOutletTurnOffInitiated(ps , true );
		    }
		    else 
		    { 
		        // A cleared entry is logged only if an initiated state was recorded for this PS,
		        // whatever the redundancy count. An inactive event for an unflagged PS fires
		        // nothing.
		        if ( theState.getOutletTurnOffInitiated()[ps] ){
		        	logger.debug("OutletTurnOffInitiatedInputEventRule - firing SingleUPSEvent for logging SingleOutletTurnOffCleared");

		        	SinglePowerFormatter formatter =  new SinglePowerFormatter(kSingleOutletTurnOffClearedMsg, PSAggregatorUtils.getAddress(ps,theManager));

		        	AdvancedGroupEvent e =  new AdvancedGroupEvent(MultipleEvent.SingleUPSEvent.getObjectId(), 
		        			true, formatter, theState.getAggregatorIdx(),theState.getAdvancedGroupName(), true,MultipleEvent.SingleUPSEvent.getEventId());        
		        	
		            theManager.dispatchEvent(e);
				}
		        
		        // The flag is cleared and the state re-checked even when nothing was flagged.
		        theState.setOutletTurnOffInitiated(ps , false );
		        
		        theState.checkOffInitiatedbyPCNS();
		        
		    }
        }
    }
    
}
