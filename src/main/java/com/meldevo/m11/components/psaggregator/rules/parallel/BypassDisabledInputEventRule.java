/*
 * Subscribes to the BypassDisabled object id, and when a unit reports it active, clears that
 * unit's on-bypass flag in shared state for the bypass firing rules to read.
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

public class BypassDisabledInputEventRule 
	extends PSAggregatorRule
	implements IEventRule
{
	private static final Logger logger = LogManager.getLogger(BypassDisabledInputEventRule.class);
	
	public BypassDisabledInputEventRule()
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
				"BypassDisabledInputEventRule: got an update from PS "
					+psIndex
			);
			// Only the bypass flag changes here. The unit's bypass reason is left as it was,
			// unlike in BypassEnabledInputEventRule, which also resets it to 0.
			theState.setOnBypass(psIndex,false);	
		}
	}

}
