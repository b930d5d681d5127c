/*
 * Supplies the parallel-specific check for the shared UPS configuration-status rule. The base
 * class gathers the models, firmware strings, parallel unit counts and bitmasks and calls
 * checkConfiguration. This override passes all four lists to ModelChecks.isParallel and returns
 * its integer code as the value.
 */
package com.meldevo.m11.components.psaggregator.rules.data.parallel;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.omaha.ModelChecks;
import com.meldevo.m11.components.psaggregator.rules.data.common.AbstractUPSConfigurationStatusDataRule;

import java.util.Vector;

public class UPSConfigurationStatusDataRule extends AbstractUPSConfigurationStatusDataRule{
	
	/**
	 * Checks whether the units are configured correctly for parallel operation.
	 * 
	 * @see com.meldevo.m11.components.psaggregator.rules.data.common.AbstractUPSConfigurationStatusDataRule#checkConfiguration
	 *      (java.util.Vector, java.util.Vector, java.util.Vector, java.util.Vector)
	 */
	@Override
	protected GetResult checkConfiguration(Vector<String> models, Vector<String> fws, Vector<Integer> parallelUnits, Vector<String> bitmasks) {
		GetResult result = new GetResult();
		// The code is stored unchanged, so its meaning is whatever ModelChecks.isParallel defines.
		int resultI = ModelChecks.isParallel(models, fws, parallelUnits, bitmasks);
		
		result.setValue(resultI);
		return result;

	}

}
