/*
 * Keeps the group-level bypass events in step with the per-unit bypass flags and reasons.
 * calculate first notes whether maintenance or fault bypass is active. It then lets doEventReason
 * raise or clear each of those two events in turn and compares the before and after states.
 * Leaving bypass raises a BypassDisabled warning, and an active BypassDisabled is cleared once
 * either bypass event is active again. Event activity is read through theState.isEventActive, so
 * the second check differs from the first only if dispatching updates what isEventActive reports.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.AggregatorState;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.EventMessageFormatter;
import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BypassEnabledFiringLogicRule
	extends PSAggregatorRule
	implements IRule
{
	private static final Logger logger = LogManager.getLogger(BypassEnabledFiringLogicRule.class);
	private final static String kBypassDisabledMsg =
			"BypassDisabledFlexEvent";
	private final static ObjectId kBypassDisabledOid =
		Bypass.BypassDisabled.getObjectId();
	private final static String kMaintBypassEnabledMsg =
			"MaintenanceBypassEnabledFlexEvent";
	private final static ObjectId kBypassEnabledOid =
		Bypass.BypassEnabled.getObjectId();
	private final static String kFaultBypassEnabledMsg =
			"FaultBypassEnabledFlexEvent";
	private final static ObjectId kFaultBypassEnabledOid =
		Bypass.FaultBypassEnabled.getObjectId();

	public BypassEnabledFiringLogicRule()
	{
	}

	public void calculate()
	{
		// Taken before either reason is processed, so that a move out of bypass during this call
		// can be detected afterwards.
		boolean BypassIsInActiveState=
				theState.isEventActive(kBypassEnabledOid) 
					|| theState.isEventActive(kFaultBypassEnabledOid);
		logger.info("BypassFiringLogicRule: wasInBypass:"+BypassIsInActiveState
				+" Enabled:"+theState.isEventActive(kBypassEnabledOid)
				+" Fault:"+theState.isEventActive(kFaultBypassEnabledOid));
		// reason 1: fault, reason 0: maintenance
		doEventReason(1,
			kFaultBypassEnabledOid,
			kFaultBypassEnabledMsg,
			Bypass.FaultBypassEnabled.getEventId()
		);	
		// Fault is handled before maintenance, and each reason is counted and compared with the
		// spares on its own, so both events can be active at once.
		doEventReason(0,
			kBypassEnabledOid,
			kMaintBypassEnabledMsg,
			Bypass.BypassEnabled.getEventId()
		);	
		boolean BypassIsActive=
				theState.isEventActive(kBypassEnabledOid) 
						|| theState.isEventActive(kFaultBypassEnabledOid);
		logger.info("BypassFiringLogicRule: isInBypass:"
				+BypassIsActive
				+" Enabled:"+theState.isEventActive(kBypassEnabledOid)
				+" Fault:"+theState.isEventActive(kFaultBypassEnabledOid));
		// Only a change from some bypass active to none raises BypassDisabled; a call that starts
		// and ends outside bypass raises nothing.
		if(BypassIsInActiveState && !BypassIsActive){
			logger.info("BypassFiringLogicRule: firing BypassDisabledEvent");
			theManager.dispatchEvent(
				new DetailedEvent(
					kBypassDisabledOid,
					true,//active event
					new EventMessageFormatter(kBypassDisabledMsg),
					true,//is warning
					Bypass.BypassDisabled.getEventId()
				)
			);
		}
		// Clears a still-active BypassDisabled whenever either bypass event is active after this
		// pass.
		if(theState.isEventActive(kBypassDisabledOid) && BypassIsActive){
			theManager.dispatchEvent(
				new Event(
					kBypassDisabledOid,
					false,//inactive event
					new EventMessageFormatter(kBypassDisabledMsg)
				)
			);
		}
	}
	/*
	 *   Raises the given bypass event when more online, ok units are on
	 *   bypass for the given reason than there are spare units, and clears
	 *   it otherwise.
	 */
	private void doEventReason(int reason,
			ObjectId id,
			String message,
			String event_id
		)
		{
			int units_required = theState.getUnitsRequiredForLoad();
			int[] bypass_reason = theState.getOnBypassReason();
			boolean[] bypass_enabled = theState.getOnBypass();
			
			boolean[] hot_standby =  theState.getHotStandby();
			boolean[] ok = theState.getStatusOK();
			// A unit counts only when it is on bypass, not in hot standby, and status ok.
			boolean[] bypass_enabled_and_not_hot_standby = AggregatorState
					.and(AggregatorState.and(bypass_enabled,AggregatorState.not(hot_standby)),ok);
			int bypass_required_count = 0;
			// The loop length comes from the combined array, so bypass_reason must be at least
			// that long.
			for(int j=0;j< bypass_enabled_and_not_hot_standby.length;j++){	
				if(bypass_enabled_and_not_hot_standby[j] && bypass_reason[j]==reason)
				{
					bypass_required_count++;
				}
			}
			int spare_ps = AggregatorState.find_matches(ok,true)-units_required;
			if(spare_ps<0) { spare_ps = 0; }
			logger.info("doEventReason: spare_units:"+spare_ps);
			logger.info("doEventReason: required_units:"+units_required);
			logger.info("doEventReason: bypass_enabled:"+AggregatorState.toString(bypass_enabled));
			logger.info("doEventReason: status_ok:"+AggregatorState.toString(ok));
			logger.info("doEventReason: bypass_enabled_and_not_hot_standby:"+AggregatorState.toString(bypass_enabled_and_not_hot_standby));
			// For example, 5 ok units with 4 required give 1 spare. Two counted units with this
			// reason give a count of 2, which exceeds it and raises the event; one such unit does
			// not.
			if(bypass_required_count>spare_ps){
					
				// Checking isEventActive first means the event is dispatched only on a change, not
				// on every recalculation.
				if(!theState.isEventActive(id))
				{
					theManager.dispatchEvent(
						new DetailedEvent(
							id,
							true,//active event
							new EventMessageFormatter(message),
							false,//is warning
							event_id
						)
					);
				}
			} else {
				// Only an active event is cleared, so repeated passes below the threshold dispatch
				// nothing.
				if(theState.isEventActive(id))
				{
					theManager.dispatchEvent(
						new Event(
							id,
							false,//inactive event
							new EventMessageFormatter(message)
						)
					);
				}
			}
		}

}
