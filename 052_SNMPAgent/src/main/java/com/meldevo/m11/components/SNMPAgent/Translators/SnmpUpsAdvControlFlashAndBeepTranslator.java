/*
 * Handles the flash-and-beep control. Reads go through SnmpUpsHardCodedTranslator with the fixed
 * code 1. Writes can only start a short alarm test on the user interface system. Validate accepts
 * exactly Integer32 2, and set then triggers the test and logs the request.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Translator for upsAdvControlFlashAndBeep
 * Always returns no flash no beep
 */
public class SnmpUpsAdvControlFlashAndBeepTranslator extends SnmpUpsHardCodedTranslator{
    
    //constants
    private static final Logger logger = LogManager.getLogger(SnmpUpsAdvControlFlashAndBeepTranslator.class);     
    /**
     * Code 1 is the value reads report. It is not accepted as a write.
     */
    private static final int NO_FLASH_NO_BEEP = 1;
    private static final int FLASH_NO_BEEP = 2;

    //methods
    public SnmpUpsAdvControlFlashAndBeepTranslator(){
     super(NO_FLASH_NO_BEEP); //Force upsAdvControlFlashAndBeep value to return NO_FLASH_NO_BEEP
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#setValueSubclassHookMethod(org.snmp4j.smi.AbstractVariable, org.snmp4j.smi.OID, java.lang.String, java.lang.String)
     */
    @Override
    protected synchronized void setValueSubclassHookMethod(AbstractVariable value, OID oid, String requestAddr, String requestId) {
        // Set does not examine the value. Whenever a user interface system is registered it starts
        // the test, so validation is the only place the value is restricted to 2.
        IUserInterfaceSystem uiSys = (IUserInterfaceSystem) DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
        if (uiSys != null) {
            uiSys.startShortAlarmTest();
            //log message
            PcbeSNMPData.logSet("upsAdvControlFlashAndBeep", value.toString(), requestAddr, requestId);
        }
        else {
            logger.warn("Problem setting upsAdvControlFlashAndBeep");
        }
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.SNMPAgent.Translators.SnmpAbstractTranslator#validateValueHookMethod(org.snmp4j.smi.Variable)
     */
    @Override
    protected synchronized int validateValueHookMethod(Variable value) {
        int retValue = SnmpConstants.SNMP_ERROR_BAD_VALUE;
        // Compares with Integer32 equality, which in SNMP4J also requires the Integer32 type, so
        // another variable type carrying 2 is rejected as BAD_VALUE.
        if(value.equals(new Integer32(FLASH_NO_BEEP))){
            retValue = SnmpConstants.SNMP_ERROR_SUCCESS;
        }
        else {
            retValue = SnmpConstants.SNMP_ERROR_BAD_VALUE;
        }
        return retValue;
    }

}
