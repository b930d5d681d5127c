/*
 * Reports one shutdown delay for a group of power sources: get reads PowerSourceShutdownDelay from
 * every source the rule manager holds and returns the smallest value, capped at 1440. A set is
 * forwarded to every source and is reported as failed if any source finishes it unsuccessfully.
 * get with a type number returns the value, an Availability, null or a StringFormatter.
 * setDataAggregatorRuleManager must run before get or set, since both read the manager.
 */
package com.meldevo.m11.components.psaggregator.rules.data.redundant;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.StringFormatter;
import com.meldevo.m11.ds.powersource.OperatingStatus;

import java.util.Iterator;
import java.util.Vector;

public class PowerSourceShutdownDelayDataRule 
implements IDataRule
{
    /**
     * Holds the manager whose data sources are queried; it is null until
     * setDataAggregatorRuleManager is called.
     */
    DataAggregatorRuleManager theManager;
    

    public Iterator<ObjectId> getOids()
    {
        Vector<ObjectId> supported = new Vector<ObjectId>();
        supported.add(OperatingStatus.PowerSourceShutdownDelay.getObjectId());
        return supported.iterator();
    }

    public GetResult get(ObjectId anObjectId)
            throws InvalidObjectIdException, CommunicationException 
    {
        GetResult result = new GetResult();
        Vector<IDataSource> sources = theManager.getAllDataSources();
        // Starting value and upper bound: with no sources, or with every source reporting more
        // than 1440, the result is 1440; sources reporting 300 and 600 give 300.
        int ret_val = 1440;
        
        for (Iterator<IDataSource> iter = sources.iterator();iter.hasNext();)
        {
            IDataSource source = iter.next();
            GetResult source_result = source.get(anObjectId);
            // Each source is expected to return an Integer for this OID, which is unboxed for the
            // comparison.
            Integer source_value = (Integer)source_result.getValue();
            if (source_value < ret_val)
            {
                ret_val = source_value;
            }
        }
        
        result.setValue(ret_val);
        
        return result;
    }

    public GetResult get(ObjectId anObjectId, int aGetType)
            throws InvalidObjectIdException, CommunicationException 
    {
        GetResult result = new GetResult();
        Object result_val = null;
        
        switch (aGetType)
        {
        // Type 0 returns the aggregated value, types 1 to 3 return fixed metadata, and any other
        // number sets the error flag and leaves the value null.
        case 0:
            return get(anObjectId);
        
        case 1:
            result_val = new Availability(true);
            break;
        case 2:
            result_val = null;
            break;
        case 3:
            result_val = new StringFormatter();
            break;
        default:
            result.setError();
            break;
        }
        
        result.setValue(result_val);
        
        return result;
    }

    public GetResult get(ObjectId anObjectId, Object aValue)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException 
    {
        // Reads that carry a value are not supported by this rule for any OID.
        throw new InvalidObjectIdException();
    }

    public SetResult set(ObjectId anObjectId, Object aValue)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        Vector<IDataSource> sources = theManager.getAllDataSources();
        boolean allSet = true;
        
        for (Iterator<IDataSource> iter = sources.iterator();iter.hasNext();)
        {
            IDataSource source = iter.next();
            SetResult sourceResult = source.set(anObjectId, aValue);
            // A null result, or one that is not yet done, is not counted as a refusal; only a
            // finished, failed set clears allSet.
            if (sourceResult != null && sourceResult.isDone() && !sourceResult.wasSuccessful())
                allSet = false;
        }
        
        SetResult result = new SetResult();
        // Success is reported unless a source has refused the set; the others are still set.
        result.setSuccessful(allSet);
        
        return result;
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.psaggregator.IDataRule#setDataAggregatorRuleManager(com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager)
     */
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager aManager)
    {
        theManager = aManager;
    }
    
}
