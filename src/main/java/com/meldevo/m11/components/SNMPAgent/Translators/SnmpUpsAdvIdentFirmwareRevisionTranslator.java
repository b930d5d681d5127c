package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IManufacturerData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OctetString;

/**
 * SNMP get of the UpsAdvIdentFirmwareRevision variable
 * <br>
 *
 */
public class SnmpUpsAdvIdentFirmwareRevisionTranslator extends SnmpAbstractTranslator {
	
	//constants
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvIdentFirmwareRevisionTranslator.class);
	private static final String DEFAULTVALUE = "";
	//methods
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#getValueSubclassHookMethod()
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod() {
		// An empty string is returned when the manufacturer model is missing or a read throws.
		OctetString returnValue = new OctetString(DEFAULTVALUE);
		IManufacturerData mfr = DataModelRegistry.getDataModel(IManufacturerData.class);
		if (mfr != null) {
			try {
				// The value is the firmware revision and the series file info joined by one space.
				// A null from either is written as the text "null".
				String value = mfr.getFirmwareRevision() +  " " + mfr.getMicrolinkSeriesFileInfo();
				
				returnValue = new OctetString(value);
			} catch (Exception e) {
				logger.warn("Problem getting and converting UPSAdvIdentFirmwareRevision: {}", e.getMessage());
			}
		}
		//Remove cast to if we aren't having issues with a value being the wrong type
		return (AbstractVariable)returnValue;
	}

}
