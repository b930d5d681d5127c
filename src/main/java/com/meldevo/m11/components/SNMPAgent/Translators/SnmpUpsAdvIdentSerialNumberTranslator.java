package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IManufacturerData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OctetString;

/**
 * SNMP get of the UpsAdvIdentSerialNumber variable
 * <br>
 *
 */
public class SnmpUpsAdvIdentSerialNumberTranslator extends SnmpAbstractTranslator {
	
	//constants
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvIdentSerialNumberTranslator.class);
	private static final String DEFAULT = "";
	
	
	//methods
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#getValueSubclassHookMethod()
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod() {
		// An empty string is returned when the model is missing or a read throws.
		OctetString returnValue = new OctetString(DEFAULT);
		IManufacturerData mfr = DataModelRegistry.getDataModel(IManufacturerData.class);
		if (mfr != null) {
			try {
				String value = mfr.getSerialNumber();
				
				// A null serial number leaves it to OctetString's constructor; any exception it
				// throws is caught and the empty default is kept.
				returnValue = new OctetString(value);
			} catch (Exception e) {
				logger.warn("Problem getting and converting upsAdvIdentSerialNumber: {}", e.getMessage());
			}
		}
		//Remove cast to if we aren't having issues with a value being the wrong type
		return (AbstractVariable)returnValue;
	}
}
