/*
 * Serves the SinglePowerFailedState OID for writes only: every get variant throws
 * InvalidObjectIdException, while set forwards the new value to each data source the manager
 * returns, in order, and folds their answers into one result. A manager must be supplied through
 * setDataAggregatorRuleManager before set is called.
 */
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
import com.meldevo.m11.ds.powersource.output.SinglePowerFailedState;

import java.util.Iterator;
import java.util.Vector;

/**
 * Encapsulates the logic to set SinglePowerFailedState
 */
public class SinglePowerFailedDataRule
    implements IDataRule
{
    // The Data Aggregator Rule Manager
    DataAggregatorRuleManager theManager;

    public SinglePowerFailedDataRule()
    {
        return;    
    }

    public Iterator getOids()
    {
        Vector v = new Vector();
        v.add(SinglePowerFailedState.kOid);

        return v.iterator();
    }

    public GetResult get(ObjectId id)
        throws InvalidObjectIdException, CommunicationException
    {
        // Reads of this OID are refused in every form, so the value only flows downward through
        // set.
        throw new InvalidObjectIdException();
    }

    public GetResult get(ObjectId id, int format)
        throws InvalidObjectIdException, CommunicationException
    {
        throw new InvalidObjectIdException();
    }

    public GetResult get(ObjectId id, Object key)
        throws InvalidObjectIdException, CommunicationException,
            InvalidValueException
    {  
        throw new InvalidObjectIdException();
    }

    /**
     * SNMP SET request 
     */
    public SetResult set(ObjectId id, Object newVal)
        throws InvalidObjectIdException, CommunicationException,
               InvalidValueException
    {
        // An exception from any source ends the loop and propagates to the caller, leaving the
        // sources already visited changed.
        Vector all = theManager.getAllDataSources();

        boolean allSet = true;
        for (Iterator i = all.iterator(); i.hasNext(); )
        {
            IDataSource ds = (IDataSource) i.next();
            SetResult dsResult = ds.set(id, newVal);
            // A null or not-done result counts as success, and a refusal does not stop the loop;
            // for example, with three sources where the second refuses, the first and third keep
            // the new value but the result is unsuccessful.
            if (dsResult != null && dsResult.isDone() && !dsResult.wasSuccessful())
                allSet = false;
        }
        
        // If we made it here, no source threw.
        // return a successful result unless a source refused the set
        SetResult result = new SetResult();
        // With an empty source list the loop never runs and the result reports success.
        result.setSuccessful(allSet);
        return result;
    }


    public void setDataAggregatorRuleManager(DataAggregatorRuleManager manager)
    {
        theManager = manager;
    }
}
