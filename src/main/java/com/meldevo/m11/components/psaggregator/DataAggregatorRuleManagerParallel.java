/*
 * Supplies the rule set for the parallel configuration: initRules fills theDataRules, and
 * DataAggregatorRuleManager then routes each get or set to the first rule whose OID equals or
 * prefixes the requested one. It mixes common rules with parallel-specific model type, runtime
 * verifier, UPS configuration status and shutdown delay rules.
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
import com.meldevo.m11.components.psaggregator.rules.data.parallel.ModelTypeDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.parallel.PowerSourceShutdownDelayDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.parallel.RuntimeVerifierDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.parallel.UPSConfigurationStatusDataRule;
import com.meldevo.pcns.ServiceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataAggregatorRuleManagerParallel extends DataAggregatorRuleManager {
	private static final Logger logger = LogManager.getLogger(DataAggregatorRuleManagerParallel.class);

	public DataAggregatorRuleManagerParallel(AggregatorState theState, ServiceManager services)
	{
		// The superclass constructor assigns theAggregatorState and services, then calls
		// initRules, then gives every added rule a back-reference to this manager.
		super(theState, services);
	}

	@Override
	protected void initRules() {
		// Order matters: aggregate lookups stop at the first matching rule, so a rule placed
		// earlier wins any OID it shares with a later one.
		theDataRules.add(new ModelTypeDataRule());
		theDataRules.add(new ModelTypeListDataRule(theAggregatorState));
		theDataRules.add(new VectorOfAllDataRule());		
		theDataRules.add(new SameOnAllDataRule());
		theDataRules.add(new TcpIpDataRule(theAggregatorState, services));	
		theDataRules.add(new DependantDevicesDataRule());
		
		// Unlike the redundant set, this verifier takes the aggregator state, and no
		// RuntimeThresholdDataRule is registered.
		theDataRules.add(new RuntimeVerifierDataRule(theAggregatorState));
		
		theDataRules.add(new CommunicationStatusLogDataRule());
		theDataRules.add(new CommunicationStatusLogFinishedDataRule());
		theDataRules.add(new CommunicationConnectDataRule());
		
		theDataRules.add(new UPSConfigurationStatusDataRule());		
		
		theDataRules.add(new PowerSourceShutdownDelayDataRule());
		theDataRules.add(new CommunicationStatus());		
	}

}
