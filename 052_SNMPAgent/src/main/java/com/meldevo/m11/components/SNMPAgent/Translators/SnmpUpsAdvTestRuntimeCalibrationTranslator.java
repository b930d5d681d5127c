/*
 * Controls the UPS runtime calibration. Reads always return NO_PERFORM_CALIBRATION (1). Validation
 * accepts TEST_DIAGNOSTICS (2, start) or CANCEL_CURRENT_CALIBRATION (3, cancel) only when UPS
 * capabilities exist and the UPS is not a medium offer. A set then starts or aborts the
 * calibration on the battery data model and records the set. Validation returns 0 to accept, 3 for
 * an unaccepted value on a supported UPS, and 2 when capabilities are missing or the UPS is a
 * medium offer.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * NMC UPS SNMP translator for upsAdvTestRuntimeCalibration
 */
public class SnmpUpsAdvTestRuntimeCalibrationTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvTestRuntimeCalibrationTranslator.class);
	
	// default value
	private static final int NO_PERFORM_CALIBRATION    = 1;

	private static final int TEST_DIAGNOSTICS          = 2;

	private static final int CANCEL_CURRENT_CALIBRATION = 3;
	
	public SnmpUpsAdvTestRuntimeCalibrationTranslator()
	{
		// no code
	}

   @Override
   public synchronized AbstractVariable getValueSubclassHookMethod()
   {
		logger.debug("getValueSubclassHookMethod");

		// The read is fixed at 1 whether or not a calibration is running.
		return new Integer32(SnmpUpsAdvTestRuntimeCalibrationTranslator.NO_PERFORM_CALIBRATION);
	}

	@Override
	protected synchronized int validateValueHookMethod(Variable value)
	{
		logger.debug("validateValueHookMethod");

		// default value for a wrong value
		int status = 3;

		/*
		 * Value must be TEST_DIAGNOSTICS or CANCEL_CURRENT_CALIBRATION.
		 */
		
		// get the corresponding data model UPS capabilities
		IUPSCapabilities upsCapabilities = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
		
		// Capabilities are checked before the value. On a medium offer, even a valid 2 or 3 gets
		// status 2 rather than 0.
		if ((upsCapabilities != null) && (!upsCapabilities.isMediumOffer()))
		{
			if (value.equals(new Integer32(SnmpUpsAdvTestRuntimeCalibrationTranslator.TEST_DIAGNOSTICS)) ||
				  value.equals(new Integer32(SnmpUpsAdvTestRuntimeCalibrationTranslator.CANCEL_CURRENT_CALIBRATION)))
			{
				// On a supported UPS, any other value, including the read value 1, keeps status 3.
				status = 0;
			}
		}
		else
		{
			// not supported without capabilities or on a medium offer UPS
			status = 2;
		}
		
		return status;
	}

	@Override
	protected synchronized void setValueSubclassHookMethod(AbstractVariable newValue, OID theOid, String username,
			String hostname)
	{
		logger.debug("setValueSubclassHookMethod");

		// get the battery model
		IBatterySystem   batteryModel = (IBatterySystem)
		                 DataModelRegistry.getDataModel(IBatterySystem.class); 

		// The set checks only for a missing battery model, not the capabilities, so it relies on
		// validation having already rejected unsupported UPS types.
		if (batteryModel != null)
		{
			// A value other than 2 or 3 falls through both branches with no action and no log.
			if (newValue.equals(new Integer32(SnmpUpsAdvTestRuntimeCalibrationTranslator.TEST_DIAGNOSTICS)))
			{
				try
				{
					// start the runtime calibration on the UPS
					batteryModel.startRunTimeCalibrationTest();
					
					// The start is recorded with value 2 only if startRunTimeCalibrationTest
					// returns normally.
					PcbeSNMPData.logSet("AdvTestRuntimeCalibration", String.valueOf(TEST_DIAGNOSTICS), username, hostname);
				}
				catch (Exception e)
				{
					logger.warn("Unable to start Runtime Calibration: {}", e.getLocalizedMessage());
				}
			}
			else if (newValue.equals(new Integer32(SnmpUpsAdvTestRuntimeCalibrationTranslator.CANCEL_CURRENT_CALIBRATION)))
			{
				try
				{
					// stop the runtime calibration on the UPS
					batteryModel.abortRunTimeCalibrationTest();
					
					// The cancel is recorded with value 3 only if abortRunTimeCalibrationTest
					// returns normally.
					PcbeSNMPData.logSet("AdvTestRuntimeCalibration", String.valueOf(CANCEL_CURRENT_CALIBRATION), username, hostname);
				}
				catch (Exception e)
				{
					logger.warn("Unable to stop Runtime Calibration: {}", e.getLocalizedMessage());
				}
			}
		}
		else
		{
			logger.warn("BatterySystem is null, unable to perform UpsAdvTestRuntimeCalibration set");
		}
	}
}
