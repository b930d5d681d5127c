/*
 * Reports how many outlet groups the UPS has as an SNMP integer, using the size of the outlet
 * system's group collection. A missing outlet model or any exception while reading gives 0.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;

/**
 * This translator retrieves the number of outlet groups supported by this UPS
 */
public class SnmpUpsOutletGroupTableSizeTranslator extends SnmpAbstractTranslator
{
    private static final Logger logger = LogManager.getLogger(SnmpUpsOutletGroupTableSizeTranslator.class);

    @Override
    protected synchronized AbstractVariable getValueSubclassHookMethod()
    {
        // Zero is kept when there is no outlet data model.
        Integer32 returnObject = new Integer32(0);
        IOutletSystem outletSystemDM = DataModelRegistry.getDataModel(IOutletSystem.class);
        if (outletSystemDM != null)
        {
            try
            {
                // The count is the size of the full collection returned by getAllOutletGroups.
                returnObject = new Integer32(outletSystemDM.getAllOutletGroups().size());
            }
            catch (Exception e)
            {
                // Failures are logged only at debug level and treated as zero groups.
                logger.debug("assuming no outlet groups");
            }
        }
        return returnObject;
    }
}
