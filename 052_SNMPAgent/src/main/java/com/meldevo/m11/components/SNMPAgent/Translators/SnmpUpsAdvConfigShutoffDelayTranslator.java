/*
 * Maps the OS shutdown duration, kept in seconds, to SNMP TimeTicks in hundredths of a second. Get
 * multiplies by 100, and set divides the incoming ticks by 100 before writing through IOSShutdown.
 * Validate does not consult IOSShutdown. It converts the same way and checks the seconds against
 * the turn-off countdown rules of the PCBE switched outlet group from IOutletSystem: the explicit
 * allowed list when one exists, otherwise the inclusive min/max range.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * SNMP get/set of the UpsAdvConfigShutoffDelay variable
 * <br>
 *
 */
public class SnmpUpsAdvConfigShutoffDelayTranslator extends SnmpAbstractTranslator {
	
	//constants
    /** Logger */ private static final Logger logger = LogManager.getLogger(SnmpUpsAdvConfigShutoffDelayTranslator.class);

	//methods
	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#getValueSubclassHookMethod()
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod() {
		//Leave this as null until proven otherwise
		TimeTicks returnValue = null;
		// When no shutdown model is registered, the null TimeTicks is returned unchanged.
		IOSShutdown doSystem = (IOSShutdown) DataModelRegistry.getDataModel(IOSShutdown.class);
		if (doSystem != null) {
			// The multiplication uses 100L, so it is done in long arithmetic, e.g. 90 s becomes
			// 9000 ticks without int overflow.
			try {
				//get the value
				int value = doSystem.getOSShutdownDuration();
				//translate the value - seconds to Snmp centiseconds
	        	returnValue = new TimeTicks(value*100L);
			} catch (Exception e) {
				logger.warn("Problem getting and converting UpsAdvConfigShutoffDelay: {}", e.getMessage());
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
		IOSShutdown doSystem = (IOSShutdown) DataModelRegistry.getDataModel(IOSShutdown.class);
		// Integer division truncates, e.g. 9050 ticks store 90 s. A missing model or a
		// non-TimeTicks value writes nothing and only logs.
		if (doSystem != null && (value instanceof TimeTicks)){
			//Remove extra int conversion if we aren't having issues with a value being the wrong type
			doSystem.setOSShutdownDuration(value.toInt() / 100);
	        //log message
	        PcbeSNMPData.logSet("upsAdvConfigShutoffDelay", value.toString(), requestAddr, requestId);
		}
		else{
			logger.warn("Problem setting upsAdvConfigShutoffDelay");
		}
	}

	/* (non-Javadoc)
	 * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#validateValueHookMethod(org.snmp4j.smi.Variable)
	 */
	@Override
	protected synchronized int validateValueHookMethod(Variable value) {
	    // Stays BAD_VALUE when the outlet system has no PCBE outlet group, because that branch
	    // assigns nothing.
	    int retValue = SnmpConstants.SNMP_ERROR_BAD_VALUE;
		
		IOutletSystem outletSystem = (IOutletSystem) DataModelRegistry.getDataModel(IOutletSystem.class);
        // Boxed so that null can mark a failed conversion, which the check below turns into
        // GENERAL_ERROR.
        Integer numVal = null;
        try {
            // Truncates to whole seconds, e.g. both 6100 and 6199 ticks become 61.
            numVal = value.toInt() / 100;
        } catch (Exception e) {
            logger.warn("Problem converting value to int: {}", e.getMessage());           
        }
		// A non-TimeTicks value, no outlet system, or a failed conversion gives GENERAL_ERROR
		// rather than BAD_VALUE.
		if ((value instanceof TimeTicks) && (outletSystem != null) && (numVal != null)) {
			ISwitchedOutletGroup osg = outletSystem.getPCBEOutletGroup();
			
			if (osg != null) {
				List<Integer> turnOffDelaySettings = osg.getAllowedTurnOffCountdownSettings();
				// A null or empty allowed list means the device gives no discrete choices, so the
				// range check is used instead.
				if (turnOffDelaySettings == null || turnOffDelaySettings.isEmpty()) {
					// Both bounds are inclusive, e.g. with min 0 and max 600, 600 s passes and 601
					// s fails.
					if (numVal <= osg.getMaxTurnOffCountdownSetting() &&
						numVal >= osg.getMinTurnOffCountdownSetting()) {
						
						retValue = SnmpConstants.SNMP_ERROR_SUCCESS;
					}
					else {
						retValue = SnmpConstants.SNMP_ERROR_BAD_VALUE;
					}
				} else if (turnOffDelaySettings.contains(numVal)) {
					retValue = SnmpConstants.SNMP_ERROR_SUCCESS;
				}
				else {
					retValue = SnmpConstants.SNMP_ERROR_BAD_VALUE;
				}
			}
		}
		else {
			retValue = SnmpConstants.SNMP_ERROR_GENERAL_ERROR;
		}

		return retValue;
	}
}
