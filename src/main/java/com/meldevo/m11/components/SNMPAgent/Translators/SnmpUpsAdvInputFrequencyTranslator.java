/*
 * Returns the input line frequency from IInputSystem as a Gauge32. Null is returned when the input
 * model is missing, frequency is unsupported, or reading it throws.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IInputSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Gauge32;

/**
 * SNMP get of the upsAdvInputFrequency variable
 */
public class SnmpUpsAdvInputFrequencyTranslator extends SnmpAbstractTranslator{
	/** Logger */private static final Logger logger = LogManager.getLogger(SnmpUpsAdvInputFrequencyTranslator.class);
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#getValueSubclassHookMethod()
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod() {
		Gauge32 returnValue = null;
		IInputSystem ip = DataModelRegistry.getDataModel(IInputSystem.class);
		// The supported check comes first, so an unsupported frequency is never read and only a
		// trace message is written.
		if(ip != null && ip.isInputFrequencySupported()) {
			try {
				// Converted with longValue() because Gauge32 holds a whole unsigned 32-bit number.
				long minValue = ip.getInputFrequency().longValue();
	        	returnValue = new Gauge32(minValue);
	        	logger.trace("getValueSubclassHookMethod(): inputFrequency: {}", minValue);
			} catch (Exception e) {
	            logger.warn("Problem getting and converting upsAdvInputFrequency: {}", e.getMessage());
	        }
		} else {
			logger.trace("getValueSubclassHookMethod(): inputFrequency is not supported");
		}
		//Remove cast to if we aren't having issues with a value being the wrong type
		return (AbstractVariable)returnValue;
	}
}
