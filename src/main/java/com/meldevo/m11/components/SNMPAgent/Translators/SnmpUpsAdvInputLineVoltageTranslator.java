package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IInputSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Gauge32;

/**
 * SNMP translator class for the upsAdvInputLineVoltage for SnmpAgent
 */
public class SnmpUpsAdvInputLineVoltageTranslator extends SnmpAbstractTranslator {

	/** Logger */private static final Logger logger = LogManager.getLogger(SnmpUpsAdvInputLineVoltageTranslator.class);

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#getValueSubclassHookMethod()
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod() {
		// Stays null when the input model is missing or the read fails.
		Gauge32 returnValue = null;
		IInputSystem ip = DataModelRegistry.getDataModel(IInputSystem.class);
		if(ip != null){
			try {
		        // longValue drops any fraction, so a reading of 229.6 V is reported as 229.
		        long minValue = ip.getInputVoltageAC().longValue();
		        returnValue = new Gauge32(minValue);
		    } catch (Exception e) {
		        logger.warn("Problem getting and converting upsAdvInputLineVoltage: {}", e.getMessage());
		    }
		}
        //Remove cast to if we aren't having issues with a value being the wrong type
        return (AbstractVariable)returnValue;
	}
}
