/*
 * Reports the UPS model name, taken from the manufacturer data model, as an SNMP string. If that
 * model is absent or reading the name throws, it returns an empty string instead of null.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IManufacturerData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OctetString;

/**
 * This translator retrieves the model name.
 */
public class SnmpUpsBasicIdentModelTranslator extends SnmpAbstractTranslator 
{
    private static final Logger logger = LogManager.getLogger(SnmpUpsBasicIdentModelTranslator.class);

    @Override
    protected synchronized AbstractVariable getValueSubclassHookMethod()
    {
        // An empty default means callers get a value even when no model name can be read.
        OctetString returnObject = new OctetString("");
        IManufacturerData manufacturerDM = DataModelRegistry.getDataModel(IManufacturerData.class);
        if (manufacturerDM != null)
        {
            try
            {
                returnObject = new OctetString(manufacturerDM.getModelName());
            } catch (Exception e) {
                logger.warn("Problem getting and converting UPSBasicIdentModel: {}", e.getMessage());
            }
        }
        return returnObject;
    }
}
