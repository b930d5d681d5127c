/*
 * Exposes a trigger for the UPS replace-battery test. Reads always return NO_TEST_DIAGNOSTICS (1).
 * Validation returns 0 only for TEST_DIAGNOSTICS (2) and 3 for anything else. A set of 2 starts
 * the test through the battery data model and records who made the set.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * NMC UPS SNMP translator for upsAdvTestDiagnostics
 */
public class SnmpUpsAdvTestDiagnosticsTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvTestDiagnosticsTranslator.class);
	   
	private static final int NO_TEST_DIAGNOSTICS  = 1;

	private static final int TEST_DIAGNOSTICS     = 2;

	public SnmpUpsAdvTestDiagnosticsTranslator()
	{
		// no code
	}

	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		logger.debug("getValueSubclassHookMethod");
		
		// The read is fixed at 1 and never reflects whether a test is running or has run.
		return new Integer32(SnmpUpsAdvTestDiagnosticsTranslator.NO_TEST_DIAGNOSTICS);
	}

	@Override
	protected synchronized int validateValueHookMethod(Variable value)
	{
		logger.debug("validateValueHookMethod");

		// default value for failure
		int status = 3;

		/*
		 * Only value allowed is TEST_DIAGNOSTICS.
		 */
		if (value.equals(new Integer32(SnmpUpsAdvTestDiagnosticsTranslator.TEST_DIAGNOSTICS)))
		{
			// Any other value, including the read value 1, leaves the failure code 3.
			status = 0;
		}
		
		return status;
	}

	@Override
	protected synchronized void setValueSubclassHookMethod(AbstractVariable newValue, OID theOid, String username,
			String hostname)
	{
		logger.debug("setValueSubclassHookMethod");

		// The value is checked again here, so any value other than 2 returns without action or
		// log.
		if (newValue.equals(new Integer32(SnmpUpsAdvTestDiagnosticsTranslator.TEST_DIAGNOSTICS)))
		{
			  IBatterySystem batteryModel = (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class); 
			  // If the registry returns no battery model, the call below throws inside this try
			  // and is logged as a warning instead of reaching the caller.
			  try
			  { 
				   batteryModel.startReplaceBatteryTest();
				   // The set is recorded only after startReplaceBatteryTest returns without
				   // throwing.
				   PcbeSNMPData.logSet("AdvTestDiagnostics", String.valueOf(TEST_DIAGNOSTICS), username, hostname);
			  }
			  catch (Exception e)
			  {
				   logger.warn("Problem setting upsAdvConfigAlarm on user system: {}", e.getMessage());
			  }
		 }
	}
}
