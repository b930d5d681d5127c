/*
 * Records, for each power source index, whether its bypass contactor last reported failed or OK.
 * BypassSwitchFiringLogicRule counts these failed flags against the total redundant UPS count to
 * decide between the group-level failed and OK events.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.ds.events.flexevents.powersource.Bypass;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BypassSwitchInputEventRule extends PSAggregatorRule implements
	IEventRule {
	/**
	 * logger object
	 */
	public static final Logger logger = LogManager
			.getLogger(BypassSwitchInputEventRule.class);

	@Override
	public Iterator<ObjectId> getConsumedEvents() {
		Vector consumedOids = new Vector();
		consumedOids.add(Bypass.BypassContactorFailed.getObjectId());
		consumedOids.add(Bypass.BypassContactorOk.getObjectId());
		return consumedOids.iterator();
	}

	@Override
	public void update(Event event, int sourceUpsIndex) {
		// Only active events change state, so an inactive event leaves the flag as it was last
		// set.
		if (event.isActive()) {
			// Any OID other than BypassContactorOk sets the failed flag, so only an OK event can
			// clear it.
			if(event.getObjectId().equals(Bypass.BypassContactorOk.getObjectId())){
				logger.info("BypassContactorOk: got an update from PS "
						+ sourceUpsIndex);
				theState.setBypassSwitchFailed(sourceUpsIndex, false);
			}else{
				logger.info("BypassContactorFailed: got an update from PS "
						+ sourceUpsIndex);
				theState.setBypassSwitchFailed(sourceUpsIndex, true);
			}			
		}
	}
}
