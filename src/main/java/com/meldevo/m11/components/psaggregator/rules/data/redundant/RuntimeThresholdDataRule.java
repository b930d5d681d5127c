/*
 * Collects the remaining battery runtime of every power source into one list for the threshold
 * OID. get asks each source held by the rule manager for Battery.RuntimeRemaining and returns the
 * values as a Vector<Integer> in source order. Type-numbered gets return an Availability, null or
 * a StringFormatter, while reads that carry a value and sets are refused. The manager has to be
 * set before get is called.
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

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
  * Runtime threshold is given as the runtime remaining of every
  * PowerSource in the aggregator.
*/
public class RuntimeThresholdDataRule implements IDataRule
{
	private static final Logger logger = LogManager.getLogger(RuntimeThresholdDataRule.class);

	
    /**
     * Set by setDataAggregatorRuleManager; get dereferences it without a null check.
     */
    DataAggregatorRuleManager theManager;
    

    public Iterator<ObjectId> getOids()
    {
        Vector<ObjectId> supported = new Vector<ObjectId>();
        supported.add(Battery.RuntimeRemainingforThreshold.getObjectId());
        return supported.iterator();
    }

    public GetResult get(ObjectId anObjectId)
        throws InvalidObjectIdException, CommunicationException 
    {
    	logger.debug("get");
    	
    	Vector<IDataSource> power_sources = theManager.getAllDataSources();
    	
    	// Sized to the source count, with one entry per source: three sources yield three values,
    	// and no sources yield an empty list rather than an error.
    	Vector<Integer> resultValues = new Vector<Integer>(power_sources.size());
    	
    	for(IDataSource ps : power_sources)
    	{
    		// The requested anObjectId is not forwarded; each source is asked for RuntimeRemaining
    		// instead, and its value is cast to Integer and stored as returned, including null.
    		resultValues.add((Integer)ps.get(Battery.RuntimeRemaining.getObjectId()).getValue());
    	}
    	
    	GetResult result = new GetResult();
    	result.setValue(resultValues);
    	
    	return result;
    }

    public GetResult get(ObjectId anObjectId, int aGetType)
        throws InvalidObjectIdException, CommunicationException 
    {
        GetResult result = new GetResult();
        Object result_val = null;
        
        switch (aGetType)
        {
        // Type 0 builds the list; any type above 3 or below 0 returns a GetResult with its error
        // flag set.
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
     * This rule only aggregates reads, so sets throw for every OID.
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
