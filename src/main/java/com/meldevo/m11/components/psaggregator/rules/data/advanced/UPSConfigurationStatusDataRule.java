package com.meldevo.m11.components.psaggregator.rules.data.advanced;

import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.omaha.ModelChecks;
import com.meldevo.m11.components.psaggregator.rules.data.common.AbstractUPSConfigurationStatusDataRule;

import java.util.Vector;

/**
 * Class that drives the logic that determines if a given configuration is not
 * (or will no longer be) supported by the aggregator
 * 
 */
public class UPSConfigurationStatusDataRule
		extends AbstractUPSConfigurationStatusDataRule {

	@Override
	protected GetResult checkConfiguration(final Vector<String> modelNames,
			final Vector<String> modelTypes,
			final Vector<Integer> hardwareRevisionMajors,
			final Vector<String> modelNumbers) {
		// The value is an int, not a Boolean, so callers read it as a status code.
		GetResult result = new GetResult();
		result.setValue(ModelChecks.isAdvanced(modelNames, modelTypes,
				hardwareRevisionMajors, modelNumbers).intValue());
		return result;
	}
}
