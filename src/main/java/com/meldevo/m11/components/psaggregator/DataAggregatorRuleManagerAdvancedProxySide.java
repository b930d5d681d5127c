package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.components.psaggregator.rules.data.advanced.GroupedModelTypeDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.advanced.GroupedSameOnAllDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.advanced.GroupedUPSConfigurationStatusDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.advanced.GroupsAsOneListDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.advanced.GroupsAsOneMapDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.advanced.GroupsAsVectorDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationConnectDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.CommunicationStatus;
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
public class DataAggregatorRuleManagerAdvancedProxySide extends DataAggregatorRuleManager {
	private static final Logger logger = LogManager.getLogger(DataAggregatorRuleManagerAdvancedProxySide.class);

	public DataAggregatorRuleManagerAdvancedProxySide(AggregatorState theState, ServiceManager services)
	{
		super(theState, services);
	}

	@Override
	protected void initRules() {
		theDataRules.add(new GroupedModelTypeDataRule());
		theDataRules.add(new GroupsAsOneListDataRule(services));
		theDataRules.add(new GroupsAsVectorDataRule());
		theDataRules.add(new GroupedSameOnAllDataRule());
		theDataRules.add(new GroupsAsOneMapDataRule());
		theDataRules.add(new CommunicationConnectDataRule());
		theDataRules.add(new GroupedUPSConfigurationStatusDataRule());
		
		// Added last, so it answers only OIDs no earlier rule claims.
		theDataRules.add(new CommunicationStatus());
	}
	
}
