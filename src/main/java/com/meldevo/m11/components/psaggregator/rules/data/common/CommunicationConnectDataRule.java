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

public class CommunicationConnectDataRule implements IDataRule
{
    private static final Logger LOGGER = LogManager.getLogger(CommunicationConnectDataRule.class);
    DataAggregatorRuleManager theManager;
    /**
     * Return a list of supported oids.  These will be passed into the rule
     * manager as supported dataoids.
     */
    @SuppressWarnings("unchecked")
    public Iterator<ObjectId> getOids()
    {
        Vector v = new Vector();
        v.add(Communication.CommunicationConnect.getObjectId());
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
     * This oid cannot be read; always returns null.
     * @param oid the object id
     * @return null
     */
    @SuppressWarnings("unchecked")
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException
    {
    	// Reads of this oid are never served; callers must handle a null result.
    	return null;
    }
    
    /**
     * This oid cannot be read; always returns null.
     * @param oid the object id
     * @param index the rendering specific index to the oid
     * @return null
     */
    public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException
    {
    	return null;
    }
    
    /**
     * This oid cannot be read; always returns null.
     * @param oid the object id
     * @param value the value used to select what data to return.
     * @return null
     */
    public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	return null;
    }
    
    /**
     * Sets the data for the passed in oid on every datasource and returns the 
     * aggregated results.  Datasources that fail are skipped.
     * @param oid the object id
     * @param value the new data for this oid
     */
    public SetResult set(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	// Collects the results of every datasource that accepted the set.
    	SetResultAgg result = new SetResultAgg();
    	Vector dataSources = theManager.getAllDataSources();
    	Iterator it = dataSources.iterator();
    	while (it.hasNext()) {
    		IDataSource src = (IDataSource)it.next();
    		// Any exception from a datasource is swallowed, so the set continues with the rest and
    		// never fails as a whole.
    		try
    		{
    			SetResult s = src.set(oid, value);
    			result.addSetResult(s);
    		} catch (Exception e)
    		{
    			
    		}
    	}
    	// With no datasources, or when every one fails, the aggregate holds no results.
    	return result;
    }
	
}
