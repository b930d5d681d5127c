package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.components.psaggregator.rules.data.advanced.ModelTypeDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.advanced.UPSConfigurationStatusDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationConnectDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationStatus;
import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationStatusLogDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationStatusLogFinishedDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.DependantDevicesDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.ModelTypeListDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.SameOnAllDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.TcpIpDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.VectorOfAllDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.redundant.PowerSourceShutdownDelayDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.redundant.RuntimeThresholdDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.redundant.RuntimeVerifierDataRule;
import com.meldevo.pcns.ServiceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the main point of processing data from the data consumer to a data
 * source. This includes aggregating GET request results (a set of
 * GetResponseResults) into a single GetResult, and processing SET requests (with
 * any data transformation). There set of data rules that are each
 * responsible for part of this processing, by OID.
 */
public class DataAggregatorRuleManagerAdvanced extends DataAggregatorRuleManager {
	private static final Logger logger = LogManager.getLogger(DataAggregatorRuleManagerAdvanced.class);

	public DataAggregatorRuleManagerAdvanced(AggregatorState theState, ServiceManager sm)
	{
		super(theState, sm);
	}

	@Override
	protected void initRules() {
		theDataRules.add(new ModelTypeDataRule());
		theDataRules.add(new ModelTypeListDataRule(theAggregatorState));
		theDataRules.add(new VectorOfAllDataRule());		
		theDataRules.add(new SameOnAllDataRule());
		theDataRules.add(new TcpIpDataRule(theAggregatorState, services));	
		theDataRules.add(new DependantDevicesDataRule());
		theDataRules.add(new RuntimeVerifierDataRule());
		theDataRules.add(new RuntimeThresholdDataRule());		
		theDataRules.add(new CommunicationStatusLogDataRule());
		theDataRules.add(new CommunicationStatusLogFinishedDataRule());
		theDataRules.add(new CommunicationConnectDataRule());

		// This UPSConfigurationStatusDataRule comes from the advanced package, while the runtime
		// and shutdown-delay rules come from the redundant package.
		theDataRules.add(new UPSConfigurationStatusDataRule());
		
		theDataRules.add(new PowerSourceShutdownDelayDataRule());
		// CommunicationStatus is added last, so any earlier rule whose OID matches or prefixes it
		// takes precedence.
		theDataRules.add(new CommunicationStatus());
	}
	
}
