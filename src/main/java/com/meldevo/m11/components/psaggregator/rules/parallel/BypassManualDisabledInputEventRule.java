/*
 * Subscribes to the BypassDisabled object id, and on an active report from a unit, clears that
 * unit's manual bypass flag, which BypassManualDisabledFiringLogicRule counts.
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

public class BypassManualDisabledInputEventRule 
	extends PSAggregatorRule
	implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(BypassManualDisabledInputEventRule.class);
	public BypassManualDisabledInputEventRule()
	{
	}
	@Override
	public Iterator<ObjectId> getConsumedEvents() {
		Vector<ObjectId> v = new Vector<ObjectId>();
		ObjectId BypassDisabledOid = 
			Bypass.BypassDisabled.getObjectId();
		v.add(BypassDisabledOid);
		return v.iterator();
	}

	@Override
	public void update(Event event, int psIndex) {
		// Inactive reports are ignored.
		if(event.isActive()){
			logger.info(
				"BypassManualDisabledInputEventRule: got an update from PS "
					+psIndex
			);
			// Only the manual bypass flag is touched here; the general on-bypass flag for the same
			// BypassDisabled report is cleared by the other bypass input rules.
			theState.setOnManualBypass(psIndex,false);	
		}
	}

}
