/*
 * Exposes the UPS output-voltage setting as an SNMP integer by converting between value names such
 * as "VAC230" and the number 230. Get reads the current name from IOutputSystem and strips "VAC".
 * Validate and set go the other way: they prefix "VAC" to the integer. Validate then requires a
 * writable setting (from IUPSCapabilities) and a name present in the supported list. Set checks
 * the read-only flag and the Integer32 type again before writing, then records the change through
 * PcbeSNMPData.logSet.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Translator for upsAdvConfigRatedOutputVoltage
 * Class to get and set output voltage
 */
public class SnmpUpsAdvConfigRatedOutputVoltageTranslator extends SnmpAbstractTranslator {

    private static final Logger logger = LogManager.getLogger(SnmpUpsAdvConfigRatedOutputVoltageTranslator.class);

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#getValueSubclassHookMethod()
     */
    @Override
    public synchronized AbstractVariable getValueSubclassHookMethod() {
        // Stays null when the output system is not registered or reading and parsing fail, so null
        // is what the caller receives in those cases.
        Variable returnValue = null;

        IOutputSystem outSystem = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);
        if (outSystem != null ) {
            try {
                // The setting is held as a value name rather than a number, so the digits have to
                // be recovered from the text.
                String voltageString = outSystem.getOutputVoltageSettingValueName();
                // Removes every "VAC" and parses what is left, e.g. "VAC230" gives "230" and then
                // 230. A name with any other non-digit text throws NumberFormatException, and a
                // null name throws NullPointerException. Both land in the catch below.
                int voltageInt = Integer.valueOf(voltageString.replace("VAC", "")).intValue();
                returnValue = new Integer32(voltageInt);
                logger.trace("getValueSubclassHookMethod(): upsAdvConfigRatedOutputVoltage: {}", returnValue);
            } catch (Exception e) {
                // Any failure is only logged, and the method returns null rather than a partial
                // value.
                logger.warn("Problem getting and converting upsAdvConfigRatedOutputVoltage: {}", e.getMessage());
            }
        }
        
        //Remove cast to if we aren't having issues with a value being the wrong type
        return (AbstractVariable) returnValue;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#setValueSubclassHookMethod(org.snmp4j.smi.AbstractVariable, org.snmp4j.smi.OID, java.lang.String, java.lang.String)
     */
    @Override
    protected synchronized void setValueSubclassHookMethod(AbstractVariable val, OID oid, String requestAddr, String requestId) {
    	IOutputSystem outSystem = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);
        // Neither model is null-checked here. A missing one surfaces as an exception inside the
        // try and is logged at debug level only.
        IUPSCapabilities outCapability = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
    	try {
    		boolean readOnly = outCapability.isOutputVoltageSettingReadonly();
            // A read-only setting or a non-Integer32 value leaves the device untouched and only
            // logs a warning.
            if (val instanceof Integer32 && !readOnly) {
            	final int intVal = val.toInt();
            	// Builds the same form that get strips and validate looks up, e.g. 120 becomes
            	// "VAC120".
            	String v = "VAC" + intVal;
            	outSystem.setOutputVoltageSettingByValueName(v);
                PcbeSNMPData.logSet("AdvConfigRatedOutputVoltage", v, requestAddr, requestId); //log message
            }
            else {
                logger.warn("Error setting RatedOutputVoltage: Invalid value or read only");
            }
        }
        catch (Exception e) {
            logger.debug("Error creating RatedOutputVoltage: {}", e.getLocalizedMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#validateValueHookMethod(org.snmp4j.smi.Variable)
     */
    @Override
    protected synchronized int validateValueHookMethod(Variable value) {
        // Remains the result if anything in the try throws, such as a missing model or a null
        // supported-voltage list.
        int retValue = SnmpConstants.SNMP_ERROR_GENERAL_ERROR;
        IUPSCapabilities outCapability = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
        IOutputSystem outSystem = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);
        
        try {
        	// Read-only is checked before the type, so a wrong-type value for a read-only setting
        	// reports READ_ONLY rather than WRONG_TYPE.
        	boolean readOnly = outCapability.isOutputVoltageSettingReadonly();
            if (!readOnly) {
            	if (value instanceof Integer32) {
            		final int intVal = value.toInt();
            		String v = "VAC" + intVal;
            		
            		List<String> supportedVoltage = outSystem.getSupportedOutputVoltageSettingsValueNames();
            		
					// Exact string match against the device's list, e.g. 230 passes only if
					// "VAC230" is listed. A number the device does not list gives WRONG_VALUE.
					if (supportedVoltage.contains(v)) {
						retValue = SnmpConstants.SNMP_ERROR_SUCCESS;
					} else {
						retValue = SnmpConstants.SNMP_ERROR_WRONG_VALUE;
					}
				} else {
					retValue = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
				}
            }
            else {
                retValue = SnmpConstants.SNMP_ERROR_READ_ONLY;
            }
        }
        catch (Exception e) {
            logger.debug("Error validating RatedOutputVoltage:{}", e.getLocalizedMessage());
        }
        return retValue;
    }

}
