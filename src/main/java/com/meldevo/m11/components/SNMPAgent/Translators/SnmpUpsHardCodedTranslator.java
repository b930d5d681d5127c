package com.meldevo.m11.components.SNMPAgent.Translators;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

/**
 * This translator returns the hardcoded int or String.
 * For use with OIDs that are effectively static.
 */
public class SnmpUpsHardCodedTranslator extends SnmpAbstractTranslator 
{
    private static final Logger logger = LogManager.getLogger(SnmpUpsHardCodedTranslator.class);
    /**
     * Exactly one of the two fields is set by a constructor; the integer wins if both were
     * non-null.
     */
    private Integer hardcodedValueInt;
    private String hardcodedValueString;
    
    /**
     * @param hardcodedValueInteger to return for this OID
     */
    public SnmpUpsHardCodedTranslator(int hardcodedValueInteger)
    {
        // Constructors without the flag leave isCommunicationRequired at the base class default.
        this.hardcodedValueInt = hardcodedValueInteger;
    }
    
    /**
     * @param hardcodedValueInteger to return for this OID
     */
    public SnmpUpsHardCodedTranslator(int hardcodedValueInteger, boolean isCommRequired)
    {
        this.hardcodedValueInt = hardcodedValueInteger;
        this.isCommunicationRequired = isCommRequired;
    }
    
    /**
     * @param hardcodedValueString to return for this OID
     */
    public SnmpUpsHardCodedTranslator(String hardcodedValueString)
    {
        this.hardcodedValueString = hardcodedValueString;
    }
    
    /**
     * @param hardcodedValueString to return for this OID
     */
    public SnmpUpsHardCodedTranslator(String hardcodedValueString, boolean isCommRequired)
    {
        this.hardcodedValueString = hardcodedValueString;
        this.isCommunicationRequired = isCommRequired;
    }

    @Override
    protected synchronized AbstractVariable getValueSubclassHookMethod()
    {
        // Stays null only if built with a null string, in which case null is returned.
        AbstractVariable hardcodedObject = null;
        if (hardcodedValueInt != null)
        {
            hardcodedObject = new Integer32(hardcodedValueInt.intValue());
        }
        else if (hardcodedValueString != null)
        {
            hardcodedObject = new OctetString(hardcodedValueString);
        }
        // Logged at trace since this runs on every request for a static value.
        logger.trace("Returning hardcoded value: {}", hardcodedObject);
        return hardcodedObject;
    }
}
