/*
 * Reports the runtime calibration result. It decodes the battery model's calibration status bit
 * field in a fixed priority order, then falls back to a separate test status from the model, and
 * otherwise reports OK (1).
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;

/**
 * NMC UPS SNMP translator for upsAdvTestCalibrationResults
 */
public class SnmpUpsAdvTestCalibrationResultsTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvTestCalibrationResultsTranslator.class);

	private static final int OK = 1;

	private static final int INVALID_CALIBRATION = 2;

	private static final int CALIBRATION_IN_PROGRESS = 3;

	private static final int REFUSED = 4;

	private static final int ABORTED = 5;

	public SnmpUpsAdvTestCalibrationResultsTranslator()
	{
		// no logic here
	}

	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		logger.debug("getValueSubclassHookMethod");

		// OK is also what the caller gets when no rule below matches or when reading the status
		// throws.
		Integer32 result = new Integer32(SnmpUpsAdvTestCalibrationResultsTranslator.OK);

		// A missing battery model makes the first call below throw inside the try, so the read
		// returns OK.
		IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
		try
		{
			// Bits are tested in the order 0x02, 0x08, 0x10, 0x20, and the first set bit wins. For
			// example, 0x0A has 0x02 set and reports in progress (3) even though 0x08 is also set.
			// Bits 0x01 and 0x04 are never tested.
			int batteryTestStatus = batterySystem.getRunTimeCalibrationStatusBFValue();

			// bit field low order => 0 means OK
			if ((batteryTestStatus & 0x02) == 0x02)
			{
				result = new Integer32(SnmpUpsAdvTestCalibrationResultsTranslator.CALIBRATION_IN_PROGRESS);
			}
			else if ((batteryTestStatus & 0x08) == 0x08)
			{
				result = new Integer32(SnmpUpsAdvTestCalibrationResultsTranslator.INVALID_CALIBRATION);
			}
			else if ((batteryTestStatus & 0x10) == 0x10)
			{
				result = new Integer32(SnmpUpsAdvTestCalibrationResultsTranslator.REFUSED);
			}
			else if ((batteryTestStatus & 0x20) == 0x20)
			{
				result = new Integer32(SnmpUpsAdvTestCalibrationResultsTranslator.ABORTED);
			}
			else if (batterySystem.getRunTimeCalibrationTestStatusFromPS() == 0x03)
			{
				// test status 3 is reported as aborted
				result = new Integer32(SnmpUpsAdvTestCalibrationResultsTranslator.ABORTED);
			}
			// ELSE OK!
		}
		catch (Exception e)
		{
			logger.warn("Unable to get Self Test Result: {}", e.getLocalizedMessage());
		}
		
		return result;
	}
}
