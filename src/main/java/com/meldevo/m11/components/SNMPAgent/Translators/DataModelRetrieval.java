/*
 * Retrieves the output system's AC current as an SNMP Gauge32, ignoring the OID and target class.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

import org.snmp4j.smi.Gauge32;

public class DataModelRetrieval implements IRetrievalMethod {

    public Object retrieve(ObjectId anOid, Class fromClass) {
        IOutputSystem theOutputSystem = DataModelRegistry
                .getDataModel(IOutputSystem.class);
        assert (theOutputSystem != null);
        Double theCurrentAC = theOutputSystem.getCurrentAC();
        Gauge32 theCurrentACAsGauge32 = new Gauge32();
        // intValue drops the fraction, so 4.9 gives 4. A null reading throws NullPointerException.
        theCurrentACAsGauge32.setValue(theCurrentAC.intValue());
        return theCurrentACAsGauge32;
    }

}
