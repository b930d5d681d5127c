package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IManufacturerData;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OctetString;

/**
 * SNMP get of the UpsAdvIdentDateOfManufacture variable
 * <br>
 *
 */
public class SnmpUpsAdvIdentDateOfManufactureTranslator extends SnmpAbstractTranslator {
	
	//constants
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvIdentDateOfManufactureTranslator.class);
	private static final String DEFAULTVALUE = "";
	//methods
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#getValueSubclassHookMethod()
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod() {
		// Starts as an empty string, so a missing model or a failed conversion still gives an
		// empty OctetString instead of null.
		OctetString returnValue = new OctetString(DEFAULTVALUE);
		IManufacturerData mfr = DataModelRegistry.getDataModel(IManufacturerData.class);
		if (mfr != null) {
			try {
				Date value = mfr.getManufactureDate();
				//translate the value - Date, OctetString 
				returnValue = dateToSNMPString(value);
			} catch (Exception e) {
				logger.warn("Problem getting and converting UpsAdvIdentDateOfManufacture: {}", e.getMessage());
			}
		}
		//Remove cast to if we aren't having issues with a value being the wrong type
		return (AbstractVariable)returnValue;
	}
}
