/*
 * Reads and writes the UPS system name as an SNMP string. validateValueHookMethod rejects a value
 * that is not an OctetString, or one longer than the allowed length. That limit is 8 characters,
 * or 16 when the capabilities model says the UPS is a Microlink unit. A successful set stores the
 * text in the system data model and records it with PcbeSNMPData.logSet.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * This translator retrieves and sets the system name.
 */
public class SnmpUpsBasicIdentNameTranslator extends SnmpAbstractTranslator 
{
    private static final Logger logger = LogManager.getLogger(SnmpUpsBasicIdentNameTranslator.class);

    @Override
    protected synchronized AbstractVariable getValueSubclassHookMethod()
    {
        // Null is returned when there is no system data model or when reading the name throws.
        OctetString value = null;
        IUPSSystem upsSystemDM = (IUPSSystem)DataModelRegistry.getDataModel(IUPSSystem.class);
        if (upsSystemDM != null)
        {
            try
            {
                value = new OctetString(upsSystemDM.getName());
            } catch (Exception e) {
                logger.warn("Problem getting and converting UPSBasicIdentName: {}", e.getMessage());
            }
        }
        return value;
    }
    
    @Override
    protected synchronized void setValueSubclassHookMethod(AbstractVariable value, OID oid, String userName, String ipAddress)
    {
        IUPSSystem upsSystemDM = (IUPSSystem)DataModelRegistry.getDataModel(IUPSSystem.class);
        // When the model is missing or the value is not an OctetString, the set does nothing and
        // logs nothing.
        if (upsSystemDM != null && value instanceof OctetString)
        {
            upsSystemDM.setName(value.toString());
            // Logged only after setName returns, so a throwing setName leaves no set record.
            PcbeSNMPData.logSet("UPSBasicIdentName", value.toString(), userName, ipAddress);
        }
    }
    
    @Override
    protected synchronized int validateValueHookMethod(Variable value)
    {
        // SNMP error status: 0 = noError, 10 = wrongValue, 8 = wrongLength
        int snmp_error = 0;
        if (! (value instanceof OctetString))
        {
            logger.warn("Value is not OctetString :{}", value);
            snmp_error = 10;
        }
        else
        {
            String name = value.toString();
            // The limit stays 8 if the capabilities model is absent. For example,
            // "ServerRoom-UPS1" has 15 characters: it fails with 8 on a non-Microlink UPS and
            // passes when the limit is 16.
            int maxLength = 8;
            IUPSCapabilities upsCapabilitiesDM = (IUPSCapabilities)DataModelRegistry.getDataModel(IUPSCapabilities.class);
            if (upsCapabilitiesDM != null && upsCapabilitiesDM.isMicrolinkUPS())
            {
                maxLength = 16;
            }
                
            // The length is the character count of toString, and a value exactly at the limit
            // passes.
            if (name.length() > maxLength)
            {
                logger.warn("Name value too long :{}", name);
                snmp_error = 8;
            }
        }
        return snmp_error;
    }
}
