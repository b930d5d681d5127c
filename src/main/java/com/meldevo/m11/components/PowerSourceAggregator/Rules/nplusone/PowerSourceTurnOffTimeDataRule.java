package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSourceAggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IDataRule;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffTime;

import java.util.Iterator;
import java.util.Vector;

/**
 * 
 * Encapsulates the logic required to fan a turn off time SNMP SET request out
 * to subordinate Agents. For a get request, we will just get the data from
 * one subordinate agent.
 */
public class PowerSourceTurnOffTimeDataRule
implements IDataRule
{
    // The Data Aggregator Rule Manager
    DataAggregatorRuleManager theManager;

    //----------------------------
    // Constructor
    //----------------------------
    public PowerSourceTurnOffTimeDataRule()
    {
        return;    
    }


    //----------------------------
    // getOids
    //----------------------------
    public Iterator getOids()
    {
        Vector v = new Vector();
        v.add(PowerSourceTurnOffTime.kOid);

        return v.iterator();
    }


    //----------------------------
    // get
    //----------------------------
    public GetResult get(ObjectId objectId)
        throws InvalidObjectIdException, CommunicationException
    {
        // Just get the value from the first data source
        // and return this as our aggregator result
        return theManager.getFirstDataSource().get(objectId);
    }


    //----------------------------
    // get
    //----------------------------
    public GetResult get(ObjectId objectId, int format)
        throws InvalidObjectIdException, CommunicationException
    {
        // Just get the value from the first data source
        // and return this as our aggregator result
        return theManager.getFirstDataSource().get(objectId, format);
    }


    //----------------------------
    // get
    //----------------------------
    /**
     * SNMP GET request with a key
     */
    public GetResult get(ObjectId objectId, Object key)
        throws InvalidObjectIdException, CommunicationException,
    InvalidValueException
    {
        // Just get the value from the first data source
        // and return this as our aggregator result
        return theManager.getFirstDataSource().get(objectId, key);
    }


    //----------------------------
    // set
    //----------------------------
    /**
     * SNMP SET request fan out to all data sources. We don't really
     * perform any aggregation, since the request is just getting fanned out
     * to all of the PowerSource sub-agents.
     *
     * @param objectId - This will be an OID such as: PowerSourceTurnOffTime
     * @param newVal
     *
     * @exception InvalidObjectIdException
     * @exception CommunicationException
     * @exception InvalidValueException
     * 
     * @return  - result
     */
    public SetResult set(ObjectId objectId, Object newVal)
    throws InvalidObjectIdException, CommunicationException,
    InvalidValueException
    {
        // Loop through all of the data sources. If just one
        // returns an exception, we will throw the exception back
        // to the caller.
        Vector all = theManager.getAllDataSources();

        // Sets are applied one source at a time; if one throws, the rest are not attempted and the
        // earlier ones keep the new value.
        boolean allSet = true;
        for (Iterator i = all.iterator(); i.hasNext(); )
        {
            IDataSource ds = (IDataSource) i.next();
            // Change the value at the PowerSource agent level.
            SetResult dsResult = ds.set(objectId, newVal);
            if (dsResult != null && dsResult.isDone() && !dsResult.wasSuccessful())
                allSet = false;
        }

        // If we made it here, no source threw.
        // return a successful result unless a source refused the set
        SetResult result = new SetResult();
        // Success is reported only when every source accepted the set.
        result.setSuccessful(allSet);
        return result;
    }


    //----------------------------
    // setDataAggregatorRuleManager
    //----------------------------
    /**
     * Set DataRule Manager
     */
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager manager)
    {
        theManager = manager;
    }
}
