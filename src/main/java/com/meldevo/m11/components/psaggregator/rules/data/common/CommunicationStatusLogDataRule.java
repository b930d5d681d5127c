package com.meldevo.m11.components.psaggregator.rules.data.common;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.ds.powersource.Communication;

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommunicationStatusLogDataRule implements IDataRule
{
    private static final Logger LOGGER = LogManager.getLogger(CommunicationStatusLogDataRule.class);
    DataAggregatorRuleManager theManager;
    /**
     * Return a list of supported oids.  These will be passed into the rule
     * manager as supported dataoids.
     */
    @SuppressWarnings("unchecked")
    public Iterator<ObjectId> getOids()
    {
        Vector v = new Vector();
        v.add(Communication.CommunicationConnectLog.getObjectId());
        return v.iterator();
    }
    
    /**
     * Saves the DataAggregatorRuleManager.  This will be called after the contstructor, 
     * but before any of the get/set methods.
     */
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager) {
    	this.theManager = theManager;
    }
    
    /**
     * Returns a vector holding the log vector of every datasource.  Datasources
     * that fail or return no vector are skipped.
     * @param oid the object id
     * @return the data for this oid
     */
    @SuppressWarnings({ "unchecked", "unused" })
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException
    {
    	GetResult result = new GetResult();
    	
    	Vector dataSources = theManager.getAllDataSources();
    	
    	// Holds one entry per datasource that answered with a vector. Each entry is that
    	// datasource's whole log vector; entries are not merged.
    	Vector logsAll = new Vector();
    	
    	Iterator it = dataSources.iterator();
    	while (it.hasNext()) {
    		IDataSource src = (IDataSource)it.next();
    		try
    		{
    			Object val = src.get(oid).getValue();
    			// Values that are not vectors are dropped silently, so the result can be shorter
    			// than the datasource list.
    			if (val instanceof Vector) {
    				logsAll.add((Vector)val);
    			}
    		} catch (Exception e)
    		{

    		}
    	}
    	
    	// With no datasources, or when none answers, the value is an empty vector, never null.
    	result.setValue(logsAll);
    	return result;
    }
    
    /**
     * Returns the same result as get(oid); the index is ignored.
     * @param oid the object id
     * @param index the rendering specific index to the oid
     * @return the data for this oid
     */
    public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException
    {
    	// return the same get() for this rule
    	return get(oid);
    }
    
    /**
     * Returns the same result as get(oid); the value is ignored.
     * @param oid the object id
     * @param value the value used to select what data to return.
     * @return the data for this oid
     */
    public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	// return the same get() for this rule
    	return get(oid);
    }
    
    /**
     * Sets the data for the passed in oid on every datasource and returns the 
     * aggregated results.  Datasources that fail are skipped.
     * @param oid the object id
     * @param value the new data for this oid
     */
    public SetResult set(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	// Same pattern as the other rules: failures are skipped and only successful results are
    	// aggregated.
    	SetResultAgg result = new SetResultAgg();
    	Vector dataSources = theManager.getAllDataSources();
    	Iterator it = dataSources.iterator();
    	while (it.hasNext()) {
    		IDataSource src = (IDataSource)it.next();
    		try
    		{
    			SetResult s = src.set(oid, value);
    			result.addSetResult(s);
    		} catch (Exception e)
    		{
    			
    		}
    	}
    	return result;
    }	
}
