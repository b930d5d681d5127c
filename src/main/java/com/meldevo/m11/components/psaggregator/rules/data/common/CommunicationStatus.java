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

public class CommunicationStatus implements IDataRule
{
    private static final Logger LOGGER = LogManager.getLogger(CommunicationStatus.class);
    DataAggregatorRuleManager theManager;
    /**
     * Return a list of supported oids.  These will be passed into the rule
     * manager as supported dataoids.
     */
    @SuppressWarnings("unchecked")
    public Iterator<ObjectId> getOids()
    {
        Vector v = new Vector();
        v.add(Communication.CommunicationStatus.getObjectId());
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
     * Returns the combined communication status: 1 (up) when every datasource
     * reports a status other than 2, otherwise 2 (down).  No datasources, a
     * non-integer status or an error also give 2.
     * @param oid the object id
     * @return the combined status
     */
    @SuppressWarnings({ "unchecked", "unused" })
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException
    {
    	GetResult result = new GetResult();
    	
    	Vector dataSources = theManager.getAllDataSources();
    	
    	// No datasources counts as down rather than up.
    	if (dataSources.isEmpty() ) {
    		result.setValue(2);
	    	return result;
    	}
    	// assume up (1) until a datasource reports down (2)
    	Integer commStatus = 1;
    	
    	Iterator it = dataSources.iterator();
    	while (it.hasNext()) {
    		IDataSource src = (IDataSource)it.next();
    		try
    		{
    			// The same oid is queried on each datasource, so each one's own status feeds the
    			// combination.
    			Object val = src.get(oid).getValue();
    			if (val instanceof Integer) {
    				// Only 2 means down; any other integer, such as 0 or 3, leaves the combined
    				// status at 1.
    				int status = ((Integer) val).intValue();
	    			// a single datasource that is down makes the combined status down
	    			if (status == 2)
	    			{
	    				commStatus  = 2;
	    			}
    			}
    			else {
    				LOGGER.debug("Communication Status is not an integer.  Unexpected");
    				// A value of the wrong type counts as down, so that one bad reply marks the
    				// whole group as down.
    				commStatus = 2;
    			}
    		} catch (Exception e)
    		{
    			LOGGER.error("Exception getting Communication Status", e);
    			// An exception from any datasource also forces down. The loop keeps going, so
    			// every failure is still logged.
    			commStatus = 2;
    		}
    	}
    	
    	// Example: statuses 1, 1, 2 give 2; statuses 1, 1, 1 give 1.
    	result.setValue(commStatus);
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
     * Setting is not supported by this rule; always throws an InvalidObjectIdException.
     * @param oid the object id
     * @param value the new data for this oid
     */
    public SetResult set(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	throw new InvalidObjectIdException();
    }	
}
