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
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.pcns.ServiceManager;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutletOffInputEventRule 
	extends PSAggregatorRule 
	implements IEventRule 
{
	private static final Logger logger = LogManager.getLogger(OutletOffInputEventRule.class);
	private static final String kSingleOutletOffMsg = "SingleOutletOffFlexEvent";
	private static final ObjectId kSingleOutletOffOid = MultipleEvent.SingleOutletOff.getObjectId();
	private static final ObjectId kSingleOutletRestoredOid = MultipleEvent.SingleOutletRestored.getObjectId();
	private static final ObjectId kOutletTurnOffInitiatedOid = ShutdownEvents.UPSOutletTurnOffInitiated.getObjectId();

	/**
	 * Create the rule. Setting services in the constructor to break a circular
	 * reference loop that would not allow service state restoration during
	 * setServices()
	 * 
	 * @param services
	 */
	public OutletOffInputEventRule(ServiceManager services)
	{
		// Services must be set before update, which reads the UPS setup through them.
		setServices(services);
	}
	
	/**
	 * This rule subscribe to "OutletOff"
	 */
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> consumedEvents = new Vector<ObjectId>();
		consumedEvents.add(UtilityLineStatus.OutletOff.getObjectId());
		
		return consumedEvents.iterator(); 
	}
	
	/**
	 * Dispatches outlet on/off events to the rules given that outlets have not
	 * been assigned to hosts, new events do not re-fire advanced group
	 * aggregation, and old events still work. If outlets have been assigned to
	 * hosts, ignore/consume old events.
	 * 
	 * XXX: What happens when virtual host shutdown is disabled when some hosts
	 * are mapped to outlets?
	 */
	public void update (Event event, int psNumber) {
		
		//setup will disable/enable this rule based on virtual host shutdown flag and host to outlet mappings
		UPSSetup setup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(theState.getAggregatorIdx());
		// Without a setup for this aggregator the event is dropped and no state changes.
		if(setup == null)
			return;
		// Advanced outlet events pass only when hosts are mapped to outlets; standard outlet
		// events pass only when none are, so each event is handled by exactly one path.
		if(event instanceof AdvancedGroupOutletEvent)
		{
			if(!setup.hasHostsOnOutlets()){
				logger.debug("no hosts mapped for advancedGroupOutlet events");
				return;
			}
		}
		else if(setup.hasHostsOnOutlets())
		{
			logger.debug("hosts mapped for advancedGroupOutlet events, ignore standard Outlet Event");
			return;
		}
		
		//if hosts are mapped to outlets, then listen to outlet events
		if(setup.hasHostsOnOutlets() && !setup.isVirtualHostsShutdownEnabled())
		{
			logger.debug("hosts mapped to outlets");
			// Re-dispatched unchanged only for outlets that have hosts; events for unmapped
			// outlets are consumed silently.
			if (event instanceof AdvancedGroupOutletEvent) {
				AdvancedGroupOutletEvent ao = (AdvancedGroupOutletEvent) event;
				if(!setup.getHosts(ao.getOutletNumber()).isEmpty())
				{
					logger.debug("hosts mapped to THIS outlet.  Passing on event");
					theManager.dispatchEvent(event);
				}
			}
		}
		else //use old single-ups aggregation
		{
			logger.debug("No hosts mapped or virtual host shutdown enabled, using old aggregation");
			if(event.isActive()) {
				logger.trace("OutletOffInputEventRule: got an update from PS " + psNumber);
				
				//if outlet is off, it will turn off VMs, so send outlet off
				//if outlet is already off, do nothing
				
				//if previous outlet state for this rule was on
				if(theState.getOutletOff()[psNumber] == false)
				{
					logger.debug("PS="+psNumber+" sending outlet off");
					//turn off outlet restored rule
					theManager.dispatchEvent( 
							new AdvancedGroupEvent(
									kSingleOutletRestoredOid,
									false,
									theState.getAggregatorIdx(),
									theState.getAdvancedGroupName()
													));
					//turn on outlet off
					theManager.dispatchEvent( 
							new AdvancedGroupEvent(
										kSingleOutletOffOid,
										true,
										new SinglePowerFormatter(
												kSingleOutletOffMsg,
												PSAggregatorUtils.getAddress(psNumber, theManager)),
										theState.getAggregatorIdx(),
										theState.getAdvancedGroupName(),
										false,
										MultipleEvent.SingleOutletOff.getEventId()
														));
					
					// psNumber indexes the per-PS arrays directly and must be within the group
					// size.
					theState.setOutletOff(psNumber, true);
	
					// The turn-off-initiated flag is cleared once the outlet is actually off,
					// before PCNS-initiated status is re-evaluated.
					theState.setOutletTurnOffInitiated(psNumber, false);
					theState.checkOffInitiatedbyPCNS();
				}
			}
		}
	}
}
