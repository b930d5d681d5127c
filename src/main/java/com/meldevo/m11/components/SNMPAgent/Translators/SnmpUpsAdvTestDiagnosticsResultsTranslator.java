package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IUPSCapabilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;

/**
 * NMC UPS SNMP translator for upsAdvTestDiagnosticsResults
 */
public class SnmpUpsAdvTestDiagnosticsResultsTranslator extends SnmpAbstractTranslator
{	
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvTestDiagnosticsResultsTranslator.class);
	   
	private static final int OK             = 1;

	private static final int FAILED         = 2;

	private static final int INVALID_TEST   = 3;

	private static final int TEST_IN_PROGRESS = 4;
	
	public SnmpUpsAdvTestDiagnosticsResultsTranslator()
	{
		// no logic here
	}

	/**
	 * On MicroLink, the bit field is read once and checked in priority order: 0x01 or 0x02 means
	 * in progress, 0x08 means failed, 0x04 means OK. No matching bit leaves INVALID_TEST. On UPS
	 * link, the string status is used instead. "NO" reports INVALID_TEST, as does an unrecognised
	 * string.
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		logger.debug("getValueSubclassHookMethod");

		Integer32 result = new Integer32(SnmpUpsAdvTestDiagnosticsResultsTranslator.INVALID_TEST);

		IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
		
		IUPSCapabilities  upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
		// A null capabilities or battery model, or a null status string, throws inside this try.
		// The default INVALID_TEST is then returned.
		try
		{
			// what link are we on?
			if (upsCapabilities.isMicrolinkUPS())
			{
				// read the status bit field once
				int batteryTestStatusBFValue = batterySystem.getReplaceBatteryTestStatusBFValue();
				
				if ((batteryTestStatusBFValue & 0x01) == 0x01)
				{
					// IN_PROGRESS - battery test in progress...
					result = new Integer32(SnmpUpsAdvTestDiagnosticsResultsTranslator.TEST_IN_PROGRESS);
				}
				else if ((batteryTestStatusBFValue & 0x02) == 0x02)
				{
					// BRIEFING - battery test in progress...
					result = new Integer32(SnmpUpsAdvTestDiagnosticsResultsTranslator.TEST_IN_PROGRESS);
				}		
				else if ((batteryTestStatusBFValue & 0x08) == 0x08)
				{
					// BT - battery test has failed...
					result = new Integer32(SnmpUpsAdvTestDiagnosticsResultsTranslator.FAILED);
				}		
				else if ((batteryTestStatusBFValue & 0x04) == 0x04)
				{
					// OK - battery test is ruddy OK!
					result = new Integer32(SnmpUpsAdvTestDiagnosticsResultsTranslator.OK);
				}		
				// else NO - INVALID_TEST // no battery test since last start-up
			}
			else // UPS Link
			{
				String batteryTestStatus = batterySystem.getReplaceBatteryTestStatusFromPS();

				if (batteryTestStatus.equals("NO"))
				{	// NO test	- no battery test since last start-up
					result = new Integer32(SnmpUpsAdvTestDiagnosticsResultsTranslator.INVALID_TEST);
				}
				else if (batteryTestStatus.equals("OK"))
				{
					// "OK"		- battery test is ruddy OK!
					result = new Integer32(SnmpUpsAdvTestDiagnosticsResultsTranslator.OK);
				}
				else if (batteryTestStatus.equals("BT"))
				{
					// "BT"		- battery test has failed...			
					result = new Integer32(SnmpUpsAdvTestDiagnosticsResultsTranslator.FAILED);
				}
				else if (batteryTestStatus.equals("IN_PROGRESS"))
				{
					// "IN_PROGRESS"  - battery test is in progress...
					result = new Integer32(SnmpUpsAdvTestDiagnosticsResultsTranslator.TEST_IN_PROGRESS);
				}
			}
		}
		catch (Exception e)
		{
			logger.warn("Unable to get Self Test Result: {}", e.getLocalizedMessage());
		}
   
   		return result;
	}
}
