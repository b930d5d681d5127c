package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutputSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Gauge32;

/**
 * SNMP get of the UpsAdvOutputCurrent variable
 * <br>
 *
 */
public class SnmpUpsAdvOutputCurrentTranslator extends SnmpAbstractTranslator{
	
	//constants
	/** Logger */private static final Logger logger = LogManager.getLogger(SnmpUpsAdvOutputCurrentTranslator.class);
	
	//methods
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod() {
		//Leave this as null until proven otherwise
		Gauge32 returnValue = null;
		// Stays null when the output model is missing or the read throws.
		IOutputSystem o = DataModelRegistry.getDataModel(IOutputSystem.class);
		if (o != null) {
			try {
				// longValue drops any fraction, so 4.7 A is reported as 4.
				long value = o.getCurrentAC().longValue();
				returnValue = new Gauge32(value);
	        	logger.trace("getValueSubclassHookMethod(): outputCurrent: {}", returnValue);
	        
			} catch (Exception e) {
				logger.warn("Problem getting and converting UpsAdvOutputCurrent: {}", e.getMessage());
			}
		}
		//Remove cast to if we aren't having issues with a value being the wrong type
		return (AbstractVariable)returnValue;
	}
}
