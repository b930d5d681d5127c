package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffOnBattery;

import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * Encapsulates the logic required to fan a turn off on battery SNMP SET request
 * out to subordinate Agents. For a get request, we will just get the data from
 * one subordinate agent.
 */
public class PowerSourceTurnOffOnBatteryDataRule
    extends PowerSourceTurnOffTimeDataRule 
{

    //----------------------------
    // getOids
    //----------------------------
    public Iterator getOids()
    {
        // Reuses all parent behaviour; only the advertised OID differs.
        Vector v = new Vector();
        v.add(PowerSourceTurnOffOnBattery.kOid);

        return v.iterator();
    }
}
