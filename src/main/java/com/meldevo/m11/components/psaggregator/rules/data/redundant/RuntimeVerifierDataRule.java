/*
 * Combines runtime values across power sources by taking the minimum. It serves both
 * RuntimeRemaining and LowBatteryRuntime, and get forwards whichever OID was requested to every
 * source the rule manager holds, keeping the smallest Integer. Type-numbered gets return the value
 * or metadata, while reads that carry a value and sets throw InvalidObjectIdException.
 * setDataAggregatorRuleManager must be called before get.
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
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Configuration;

import java.util.Iterator;
import java.util.Vector;

public class RuntimeVerifierDataRule implements IDataRule 
{

	DataAggregatorRuleManager theManager;
    

    public Iterator<ObjectId> getOids()
    {
        // Both OIDs go through the same minimum logic in get, which treats every OID alike.
        Vector<ObjectId> supported = new Vector<ObjectId>();
        supported.add(Battery.RuntimeRemaining.getObjectId());
        supported.add(Configuration.LowBatteryRuntime.getObjectId());
        return supported.iterator();
    }

    public GetResult get(ObjectId anObjectId)
        throws InvalidObjectIdException, CommunicationException 
    {
    	Vector<IDataSource> power_sources = theManager.getAllDataSources();
    	
    	// Integer.MAX_VALUE is the result when there are no sources or every source returns null;
    	// values 900, null and 420 give 420.
    	int ret_val = Integer.MAX_VALUE;
    	for (Iterator<IDataSource> iter = power_sources.iterator();iter.hasNext();)
    	{
    		IDataSource ps = iter.next();
    		// The caller's OID is passed through unchanged, so RuntimeRemaining and
    		// LowBatteryRuntime are each compared only against the same quantity from the other
    		// sources.
    		GetResult result = ps.get(anObjectId);
    		// Assumes an Integer value from every source; a missing value skips the source, another
    		// type throws here.
    		Integer val = (Integer)result.getValue();
    		if (val != null && val < ret_val)
    		{
    			ret_val = val;
    		}
    	}
    	
    	GetResult return_result = new GetResult();
    	return_result.setValue(ret_val);
    	
    	return return_result;
    }

    public GetResult get(ObjectId anObjectId, int aGetType)
        throws InvalidObjectIdException, CommunicationException 
    {
        GetResult result = new GetResult();
        Object result_val = null;
        
        switch (aGetType)
        {
        // Type 0 computes the minimum, types 1 to 3 return fixed metadata, and any other number
        // sets the error flag.
        case 0:
            return get(anObjectId);
        
        case 1:
            result_val = Availability.AVAILABLE;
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
        throw new InvalidObjectIdException();
    }

    /**
     * Neither reads that carry a value nor writes are supported, so callers get
     * InvalidObjectIdException for any OID.
     */
    public SetResult set(ObjectId anObjectId, Object aValue)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        throw new InvalidObjectIdException();
    }

    /* (non-Javadoc)
     * @see com.meldevo.m11.components.psaggregator.IDataRule#setDataAggregatorRuleManager(com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager)
     */
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager aManager)
    {
        theManager = aManager;
    }

}
