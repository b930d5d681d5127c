/*
 * Reports and drives the software bypass switch using three codes. Get answers 1 unless a bypass
 * system is registered and supports the software bypass command. In that case it answers 2 when
 * UPS status holds "UPS_IN_BYPASS_STATE" and 3 otherwise. Validate accepts only Integer32 values 2
 * or 3, and only when software bypass is supported. Set then calls setOutputIntoBypass or
 * setOutputOutOfBypass and logs the request. Each method looks up the bypass system from the
 * registry on every call, so support is rechecked at every step.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SnmpUpsAdvControlBypassSwitchTranslator extends SnmpAbstractTranslator {

	
	//constants
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvControlBypassSwitchTranslator.class);       
    /**
     * Only get produces this value. Validate rejects it, and set ignores it.
     */
    private static final int NO_BYPASS_SWITCH = 1;
    private static final int SWITCH_TO_BYPASS = 2;
    private static final int SWITCH_OUT_OF_BYPASS = 3;
	
	//methods
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#getValueSubclassHookMethod()
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod() {
		
	    //initialize as no bypass switch
		Integer32 returnValue = new Integer32(NO_BYPASS_SWITCH);
		
		IBypassSystem bypassSystem = (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);
		
		if (bypassSystem != null && bypassSystem.isSoftwareBypassCommandSupported()) {
			
			IUPSStatus status = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
			
			// The bypass state comes from the agent status flags, not from the bypass system
			// itself.
			if (status.isInAgentHsmStatus("UPS_IN_BYPASS_STATE")) {
				returnValue.setValue(SWITCH_TO_BYPASS);
			}
			else {
				returnValue.setValue(SWITCH_OUT_OF_BYPASS);
			}
		}
		else {
			logger.info("Bypass system is not available or software bypass command is not supported");
		}
		
		//Remove cast to if we aren't having issues with a value being the wrong type
		return (AbstractVariable) returnValue;
	}
	
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#setValueSubclassHookMethod(org.snmp4j.smi.AbstractVariable, org.snmp4j.smi.OID, java.lang.String, java.lang.String)
	 */
	@Override
	protected synchronized void setValueSubclassHookMethod(AbstractVariable value, OID oid, String requestAddr, String requestId) {
		
		IBypassSystem bypassSystem = (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);
		
		if (value != null && bypassSystem != null && bypassSystem.isSoftwareBypassCommandSupported()) {
			
			// Any value other than 2 or 3 falls through both branches, so nothing is switched or
			// logged.
			if (value.toInt() == SWITCH_TO_BYPASS) {
				bypassSystem.setOutputIntoBypass();
				//log message
				PcbeSNMPData.logSet("UpsAdvControlBypassSwitch", value.toString(), requestAddr, requestId);
			}
			else if (value.toInt() == SWITCH_OUT_OF_BYPASS) {
				bypassSystem.setOutputOutOfBypass();
				//log message
				PcbeSNMPData.logSet("UpsAdvControlBypassSwitch", value.toString(), requestAddr, requestId);
			}			
		}
		else {
			logger.info("Bypass system is not available or software bypass command is not supported");
		}
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#validateValueHookMethod(org.snmp4j.smi.Variable)
	 */
	@Override
	protected synchronized int validateValueHookMethod(Variable value) {
	    // Kept when the value is null or software bypass is unavailable, so those cases report
	    // GENERAL_ERROR.
	    int retValue = SnmpConstants.SNMP_ERROR_GENERAL_ERROR;
		
        IBypassSystem bypassSystem = (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);
        logger.debug("value: {}, bypassSystem: {}", value, bypassSystem);
	    if (value != null && bypassSystem != null && bypassSystem.isSoftwareBypassCommandSupported()) {
			// The type is checked before the range, so a non-Integer32 value reports WRONG_TYPE
			// even if it carries 2 or 3.
			if (value instanceof Integer32) {
				if (value.toInt() == SWITCH_TO_BYPASS || value.toInt() == SWITCH_OUT_OF_BYPASS) {
					retValue = SnmpConstants.SNMP_ERROR_SUCCESS;
				}
				else {
					retValue = SnmpConstants.SNMP_ERROR_BAD_VALUE;
				}
			}
			else {
				retValue = SnmpConstants.SNMP_ERROR_WRONG_TYPE;
			}
		}

		return retValue;
	}
}
