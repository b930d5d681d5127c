/*
 * Reports whether communication with the UPS is established, based on the agent state in the UPS
 * status model. COMM_EST_STATE gives 1 and COMM_LOST_STATE gives 2. Any other state, or no status
 * model at all, returns null and logs a warning. The constructor clears the inherited
 * isCommunicationRequired flag.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;

public class SnmpUpsCommStatusTranslator extends SnmpAbstractTranslator 
{
    private static final Logger logger = LogManager.getLogger(SnmpUpsCommStatusTranslator.class);
    /**
     * These shared constant instances are returned directly rather than rebuilt on each read.
     */
    private final static Integer32 COMM_ESTABLISHED = new Integer32(1);
    private final static Integer32 COMM_NOT_ESTABLISHED = new Integer32(2);
    
    public SnmpUpsCommStatusTranslator()
    {
        // Sets the inherited flag to false here, where the other translators leave it as
        // inherited.
        isCommunicationRequired = false;
    }
    
    @Override
    protected synchronized AbstractVariable getValueSubclassHookMethod()
    {
        Integer32 returnObject = null;
        IUPSStatus upsStatusDM = DataModelRegistry.getDataModel(IUPSStatus.class);
        if (upsStatusDM != null)
        {
            // The established state is tested first, so if both states were reported, 1 would win.
            if (upsStatusDM.isInAgentHsmStatus("COMM_EST_STATE"))
            {
                returnObject = COMM_ESTABLISHED;
            }
            else if (upsStatusDM.isInAgentHsmStatus("COMM_LOST_STATE"))
            {
                returnObject = COMM_NOT_ESTABLISHED;
            }
        }
        // Null means the status model is absent or neither state matched. Unlike the sibling
        // translators, no exception is caught here.
        if (returnObject == null)
        {
            logger.warn("Problem getting UpsCommStatus");
        }
        return returnObject;
    }
}
