/*
 * Translates per-unit bypass reports into two shared arrays, the on-bypass flag and a reason code,
 * which BypassEnabledFiringLogicRule reads. It subscribes to BypassDisabled, BypassEnabled and
 * FaultBypassEnabled and matches an active event's object id against each in turn.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BypassEnabledInputEventRule 
	extends PSAggregatorRule
	implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(BypassEnabledInputEventRule.class);
	public BypassEnabledInputEventRule()
	{
	}
	@Override
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> v = new Vector<ObjectId>();
		ObjectId BypassDisabledOid = 
			Bypass.BypassDisabled.getObjectId();
		v.add(BypassDisabledOid);
		ObjectId BypassEnabledOid =
				Bypass.BypassEnabled.getObjectId();
		v.add(BypassEnabledOid);
		ObjectId FaultBypassEnabledOid = 
			Bypass.FaultBypassEnabled.getObjectId();
		v.add(FaultBypassEnabledOid);
		return v.iterator();
	}

	@Override
	public void update(Event event, int psIndex) {
		// Inactive reports of any of the three ids change nothing, and an active id matching none
		// of the branches is ignored as well.
		if(event.isActive()){
			if(event.getObjectId().equals(Bypass.BypassDisabled.getObjectId())){
				logger.info(
					"BypassDisabled: got an update from PS "
						+psIndex
				);
				theState.setOnBypass(psIndex,false);	
				// Leaving bypass also resets the reason to 0, so a fault reason is not left behind
				// on a unit that is off bypass.
				theState.setOnBypassReason(psIndex, 0);
			} else if(event.getObjectId().equals(Bypass.BypassEnabled.getObjectId())) {
				logger.info(
					"BypassEnabled: got an update from PS "
						+psIndex
				);
				theState.setOnBypass(psIndex,true);	
				// Reason 0 marks maintenance bypass and reason 1 marks fault bypass, matching the
				// reason numbers that BypassEnabledFiringLogicRule passes to doEventReason.
				theState.setOnBypassReason(psIndex, 0);
			} else if(event.getObjectId().equals(Bypass.FaultBypassEnabled.getObjectId())) {
				logger.info(
					"FaultBypassEnabled: got an update from PS "
						+psIndex
				);
				theState.setOnBypass(psIndex,true);
				// A fault report sets the same on-bypass flag as a maintenance report; only the
				// reason code tells the two apart.
				theState.setOnBypassReason(psIndex, 1);
			}
		}
	}
}
