/*
 * Recomputes, for each power source index, whether that unit may carry the load. It reads the
 * per-unit flag arrays from the shared aggregator state and writes each result back into that
 * state, where the battery firing rules read it.
 */
package com.meldevo.m11.components.psaggregator.rules.parallel;

import com.meldevo.m11.components.psaggregator.IRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AvailableUnitsStateUpdateRule extends PSAggregatorRule
		implements IRule {
	private static final Logger logger = LogManager.getLogger(AvailableUnitsStateUpdateRule.class);
	public void calculate() {
		boolean[] comm_established = theState.getCommEstablished();
		boolean[] power_source_reported = theState.getPowerSourceReported();
		boolean[] net_comm_established = theState.getNetCommEstablished();
		boolean[] low_battery = theState.getLowBattery();
		boolean[] internal_temp_ok = theState.getInternalTempOK();
		boolean[] overload = theState.getOverload();
		boolean[] power_source_off = theState.getPowerSourceOff();
		// The loop length comes from power_source_reported, so every other flag array must be at
		// least that long.
		for(int i=0;i<power_source_reported.length;i++) {
			// A unit is unavailable if it reported a power source but lacks either link, or if it
			// has low battery, a bad internal temperature, its power source off or an overload. A
			// unit that never reported a power source is not excluded for a missing link.
			if((!comm_established[i]&&power_source_reported[i]) || 
					(!net_comm_established[i]&&power_source_reported[i]) ||
					low_battery[i] ||
					!internal_temp_ok[i] ||
					power_source_off[i] || overload[i]) {
				theState.setAvailableToPowerLoad(i, false);
			}else {
				theState.setAvailableToPowerLoad(i, true);
			}
		}
		logger.info("AvailableUnitsStateUpdateRule .calculate(): Recalculated");
	}

}
