/*
 * Supplies the rule set for the redundant configuration, filling theDataRules from initRules,
 * which the superclass constructor calls once. Common rules are combined with redundant-package
 * model type, runtime verifier, runtime threshold, UPS configuration status and shutdown delay
 * rules. Lookups in DataAggregatorRuleManager go to the first rule whose OID equals or prefixes
 * the request.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationConnectDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationStatus;
import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationStatusLogDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationStatusLogFinishedDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.DependantDevicesDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.ModelTypeListDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.SameOnAllDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.TcpIpDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.VectorOfAllDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.redundant.ModelTypeDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.redundant.PowerSourceShutdownDelayDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.redundant.RuntimeThresholdDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.redundant.RuntimeVerifierDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.redundant.UPSConfigurationStatusDataRule;
import com.meldevo.pcns.ServiceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataAggregatorRuleManagerRedundant extends DataAggregatorRuleManager {
	private static final Logger logger = LogManager.getLogger(DataAggregatorRuleManagerRedundant.class);

	public DataAggregatorRuleManagerRedundant(AggregatorState theState, ServiceManager services)
	{
		super(theState, services);
	}

	@Override
	protected void initRules() {
		// theAggregatorState and services are already assigned by the superclass constructor when
		// this runs, so the rules below can take them.
		theDataRules.add(new ModelTypeDataRule());
		theDataRules.add(new ModelTypeListDataRule(theAggregatorState));
		theDataRules.add(new VectorOfAllDataRule());		
		theDataRules.add(new SameOnAllDataRule());
		theDataRules.add(new TcpIpDataRule(theAggregatorState, services));	
		theDataRules.add(new DependantDevicesDataRule());
		
		// The verifier and threshold rules come as a pair here. aggregateGetSupportedOids lists
		// each OID once even if two rules declare it, but get and set reach only the earlier rule.
		theDataRules.add(new RuntimeVerifierDataRule());
		theDataRules.add(new RuntimeThresholdDataRule());
		
		theDataRules.add(new CommunicationStatusLogDataRule());
		theDataRules.add(new CommunicationStatusLogFinishedDataRule());
		theDataRules.add(new CommunicationConnectDataRule());
		
		theDataRules.add(new UPSConfigurationStatusDataRule());		
		
		theDataRules.add(new PowerSourceShutdownDelayDataRule());
		// CommunicationStatus is registered last, so any OID it shares with an earlier rule is
		// answered by that earlier rule.
		theDataRules.add(new CommunicationStatus());
	}

}
