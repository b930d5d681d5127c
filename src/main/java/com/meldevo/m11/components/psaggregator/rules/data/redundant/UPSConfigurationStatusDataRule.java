/*
 * Supplies the redundant-configuration check to the shared configuration-status rule: the model,
 * firmware, parallel-unit and bitmask vectors go to ModelChecks.isRedundant, and its integer
 * verdict is returned in a GetResult.
 */
package com.meldevo.m11.components.psaggregator.rules.data.redundant;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.omaha.ModelChecks;
import com.meldevo.m11.components.psaggregator.rules.data.common.AbstractUPSConfigurationStatusDataRule;

import java.util.Vector;

public class UPSConfigurationStatusDataRule extends AbstractUPSConfigurationStatusDataRule {

	@Override
	protected GetResult checkConfiguration(Vector<String> models,
			Vector<String> fws, Vector<Integer> parallelUnits, Vector<String> bitmasks) {

		GetResult result = new GetResult();
		int resultI = ModelChecks.isRedundant(models, fws, parallelUnits, bitmasks);

		result.setValue(resultI);

		return result;
	}
	
}
