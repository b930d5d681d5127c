package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * SNMP get/set of the UpsAdvConfigSensitivity variable
 * <br>
 *
 */
public class SnmpUpsAdvConfigSensitivityTranslator extends SnmpAbstractTranslator {
    //constants
    private static final Logger logger = LogManager.getLogger(SnmpUpsAdvConfigSensitivityTranslator.class);
	//For the 4 bit FIELD INPUT SENSITIVITY SETTING BIT FIELD: 
    //	Sensitivity values for this MIB value should return values mapping to the following SNMP interfaces
    private final static int SNMP_LOW = 2;
    /**
     * These SNMP levels run opposite to the firmware bit values: 4 maps to bit 1, 3 to bit 2, and
     * 2 to bit 4.
     */
    private final static int SNMP_MEDIUM = 3;
    private final static int SNMP_HIGH = 4;
    private final static String INVALID_ALARM_VALUE_MESSAGE = "Invalid UpsAdvConfigSensitivity value: {}";

    //methods
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#getValueSubclassHookMethod()
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod() {
		Variable returnValue = null;
		IOutputSystem o = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);

		if (o != null) {
			try {
				// Only the single-bit values 1, 2 and 4 are mapped; any other value, including
				// zero or a mix of bits, is logged and the get returns null.
				long value = o.getSensitivitySettingBFValue();

				// firmware bit field values 1, 2, 4 map to SNMP levels in reverse order
				if (value == 1L) 
					returnValue = new Integer32(SNMP_HIGH);
				else if (value == 2L)
					returnValue = new Integer32(SNMP_MEDIUM);
				else if (value == 4L) 
					returnValue = new Integer32(SNMP_LOW);
				else
					logger.warn(INVALID_ALARM_VALUE_MESSAGE, value);

			} catch (Exception e) {
				logger.debug("problem getting upsAdvConfigAlarm: {}", e.getMessage());
			}
		}
	    //Remove cast to if we aren't having issues with a value being the wrong type
		return (AbstractVariable)returnValue;
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#setValueSubclassHookMethod(org.snmp4j.smi.AbstractVariable, org.snmp4j.smi.OID, java.lang.String, java.lang.String)
	 */
	@Override
	protected synchronized void setValueSubclassHookMethod(AbstractVariable value, OID oid, String requestAddr, String requestId) {
		IOutputSystem o = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);
		try {
			//Remove cast to if we aren't having issues with a value being the wrong type
			int intValue = (int)value.toInt();
			//For the 4 bit FIELD INPUT SENSITIVITY SETTING BIT FIELD: 
			//	make the conversion between our SNMP interfaces and the firmware bit field values
			if (intValue == SNMP_HIGH)   //SNMP levels are reversed of the firmware bit field values
				intValue = 1;     
			else if (intValue == SNMP_MEDIUM)
				intValue = 2;
			else if (intValue == SNMP_LOW)
				intValue = 4; 
			else 
				logger.warn(INVALID_ALARM_VALUE_MESSAGE, intValue);

			// Runs even when the value was not one of the known levels, passing the raw number
			// through unchanged; validation is what keeps such values out.
			o.setSensitivitySetting(intValue);
			
			//log message
			PcbeSNMPData.logSet("upsAdvConfigAlarm", value.toString(), requestAddr, requestId);
		} catch (DataModelException d) {
			logger.warn("Problem setting upsAdvConfigAlarm on user system: {}", d.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#validateValueHookMethod(org.snmp4j.smi.Variable)
	 */
	@Override
	protected synchronized int validateValueHookMethod(Variable value) {
		// Anything that is not exactly 2, 3 or 4 fails with BAD_VALUE; the type of the variable is
		// not checked, only its int value.
		int retValue = SnmpConstants.SNMP_ERROR_BAD_VALUE;
	
		//Remove intermediate value if we aren't having issues with a value being the wrong type
		//	int seems ok.
		int intValue = value.toInt();

		//Check only against known SNMP sensitivity levels
		if (intValue == SNMP_HIGH || intValue == SNMP_MEDIUM  || intValue == SNMP_LOW) 
			retValue = SnmpConstants.SNMP_ERROR_SUCCESS;
		else
			logger.warn(INVALID_ALARM_VALUE_MESSAGE, intValue);
			
		return retValue;
	}

}
