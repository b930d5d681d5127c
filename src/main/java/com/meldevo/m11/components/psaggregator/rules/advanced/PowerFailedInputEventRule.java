/*
 * Tracks, per UPS, whether it has reported a power failure, and turns each change into single-UPS
 * events for the group. An active PowerFailed from a UPS not yet on battery withdraws
 * SinglePowerRestored and fires SinglePowerFailed with that UPS's address. It then sets the UPS's
 * on-battery flag and writes SinglePowerFailedState to the data bus. An inactive event for a UPS
 * on battery does the reverse, and the flag check ignores repeats in the same direction. The
 * on-battery flags are what PowerFailedFiringLogicRule and PowerRestoredFiringLogicRule count.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorUtils;
import com.meldevo.m11.components.psaggregator.SinglePowerFormatter;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.pcns.ServiceManager;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * This class takes care of aggregating and converting the UPS PowerFailed event from the underlying UPSs
 * 
 */
public class PowerFailedInputEventRule extends PSAggregatorRule implements IEventRule {
	
	private static final Logger logger = LogManager.getLogger(PowerFailedInputEventRule.class);
	
	/**
	 * Message keys that SinglePowerFormatter pairs with the UPS address for the failed and
	 * restored log entries.
	 */
	private static final String kSinglePowerFailedMsg             = "SinglePowerFailedFlexEvent";
	private static final String kSinglePowerRestoredMsg             = "SinglePowerRestoredIPFlexEvent";
	
	private static final ObjectId kSinglePowerFailedOid = MultipleEvent.SinglePowerFailed.getObjectId();
	private static final ObjectId kSinglePowerRestoredOid = MultipleEvent.SinglePowerRestored.getObjectId();
	
	/**
	 * Constructs a new PowerFailedInputEventRule with the specified ServiceManager.
	 * @param manager the Service Manager.
	 */
    public PowerFailedInputEventRule( ServiceManager manager ) {
        
    	// Stores the manager so update can ask the advanced setup helper whether the group is a
    	// single-UPS group.
    	setServices(manager);
    }
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.psaggregator.IEventRule#getConsumedEvents()
	 */
	public Iterator<ObjectId> getConsumedEvents()
	{
		Vector<ObjectId> v = new Vector<ObjectId>();
		// Only PowerFailed is listed; update handles its inactive form as the restore path.
		v.add(UtilityLineStatus.PowerFailed.getObjectId());
		return v.iterator();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldevo.m11.components.psaggregator.IEventRule#update(com.meldevo.m11.arch.event.Event, int)
	 */
	public void update(Event event, int ps)
	{        
		logger.debug("PowerFailed: got an update from PS "+ps+", event is active: "+event.isActive());
		if (event.isActive()){        
			// An active event for a UPS already flagged as on battery does nothing, so duplicates
			// fire no events and make no data bus write.
			if ( !theState.getOnBattery()[ps] ) {
				

				// The inactive SinglePowerRestored is dispatched first for every kind of group,
				// withdrawing an earlier restore entry before the failure is reported.
				AdvancedGroupEvent e =  new AdvancedGroupEvent(kSinglePowerRestoredOid, false,
                        theState.getAggregatorIdx(),
                        theState.getAdvancedGroupName());

				theManager.dispatchEvent(e);
				
		       	// For a single-UPS group the single-UPS failure message is skipped.
		       	// PowerFailedFiringLogicRule then puts that UPS's address into the group event
		       	// itself.
		       	if(!services.getAdvancedSetupHelper().isSingleUPSGroup(theState.getAggregatorIdx())){
			       	SinglePowerFormatter formatter =  new SinglePowerFormatter(kSinglePowerFailedMsg, 
						PSAggregatorUtils.getAddress(ps,theManager));

		       		AdvancedGroupEvent ee =  new AdvancedGroupEvent(kSinglePowerFailedOid, true,
		                        formatter,
		                        theState.getAggregatorIdx(),
		                        theState.getAdvancedGroupName());
		       		theManager.dispatchEvent(ee);
		       	}
				// The flag is set before the data bus write. A failed write is therefore only
				// logged and does not undo the state change or the events already dispatched.
				theState.setOnBattery(ps,true);
				try{
					theManager.dataBusSet(Output.SinglePowerFailedState.getObjectId(), true);
				}catch(InvalidValueException ie){
					logger.error("error setting singlePowerFailedState");
				}catch (InvalidObjectIdException io){
					logger.error("error setting singlePowerFailedState");
				}catch (CommunicationException ce){
					// Communication failures are logged at debug level only, unlike the other two
					// errors.
					logger.debug("error setting singlePowerFailedState");
				}
			} 
		} else { 
			// An inactive event for a UPS not flagged as on battery is ignored.
			if ( theState.getOnBattery()[ps] ) {

				// Mirrors the active path: the SinglePowerFailed entry is withdrawn for every kind
				// of group, and SinglePowerRestored is then fired only when the group is not a
				// single-UPS group.
				AdvancedGroupEvent e =  new AdvancedGroupEvent(kSinglePowerFailedOid, 
		                        false,
		                        theState.getAggregatorIdx(),
		                        theState.getAdvancedGroupName());
				theManager.dispatchEvent(e);
				
				if(!services.getAdvancedSetupHelper().isSingleUPSGroup(theState.getAggregatorIdx())){
					logger.info("Send SinglePowerRestored event ");

					SinglePowerFormatter formatter =  new SinglePowerFormatter(kSinglePowerRestoredMsg, 
						PSAggregatorUtils.getAddress(ps,theManager));

					AdvancedGroupEvent ee =  new AdvancedGroupEvent(kSinglePowerRestoredOid, 
		                    true, formatter,
		                    theState.getAggregatorIdx(),
		                    theState.getAdvancedGroupName(), 
						    true,
						    MultipleEvent.SinglePowerRestored.getEventId());
					theManager.dispatchEvent(ee);
				}
				// Cleared before the data bus write, for the same reason as on the active path.
				theState.setOnBattery(ps,false);
				try{
					theManager.dataBusSet(Output.SinglePowerFailedState.getObjectId(), false);
				}catch(InvalidValueException ie){
					logger.error("error setting singlePowerFailedState");
				}catch (InvalidObjectIdException io){
					logger.error("error setting singlePowerFailedState");
				}catch (CommunicationException ce){
					logger.debug("error setting singlePowerFailedState");
				}
			}
		}
	}
}
