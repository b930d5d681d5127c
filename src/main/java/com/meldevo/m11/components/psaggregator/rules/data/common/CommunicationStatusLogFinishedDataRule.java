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
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This datarule returns the connect log status of each datasource keyed by its 
 * IP address, together with a combined status stored under the key "combo".
 * Setting the oid is passed on to every datasource.
 */
public class CommunicationStatusLogFinishedDataRule implements IDataRule
{
    private static final Logger LOGGER = LogManager.getLogger(CommunicationStatusLogFinishedDataRule.class);
    DataAggregatorRuleManager theManager;
    /**
     * Return a list of supported oids.  These will be passed into the rule
     * manager as supported dataoids.
     */
    @SuppressWarnings("unchecked")
    public Iterator<ObjectId> getOids()
    {
        Vector v = new Vector();
        v.add(Communication.CommunicationConnectLogStatus.getObjectId());
        return v.iterator();
    }
    
    /**
     * Saves the DataAggregatorRuleManager.  This will be called after the 
     * constructor, but before any of the get/set methods.
     */
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager) {
    	this.theManager = theManager;
    }
    
    /**
     * Returns a map of datasource IP address to its integer status, plus the 
     * combined status under "combo".
     * @param oid the object id
     * @return the data for this oid
     */
    @SuppressWarnings({ "unchecked", "unused" })
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException
    {
    	GetResult result = new GetResult();
    	
    	Vector dataSources = theManager.getAllDataSources();
    	
    	Map isFinished = new HashMap();
    	
    	Iterator it = dataSources.iterator();
    	while (it.hasNext()) {
    		IDataSource src = (IDataSource)it.next();
    		try
    		{
    			Object val = src.get(oid).getValue();
        		// The IP address lookup is best effort. When it fails, the key stays "".
        		String dsAddr = "";
        		try {
        			// When several datasources have no readable address, they all share the ""
        			// key, so only the last one's status survives in the map.
        			dsAddr = (((InetAddress)src.get(TCPIPCommunication.IpAddress.getObjectId()).getValue()).getHostAddress());
        		}catch (Exception ee)
        		{
        			
        		}
    			if (val instanceof Integer) {
    				// Only integer statuses are stored. Other values are logged and left out, so
    				// they never affect "combo".
    				isFinished.put(dsAddr,(Integer) val);
    			}
    			else
    			{
    				LOGGER.debug("shouldnt happen");
    			}
    		} catch (Exception e)
    		{
    			LOGGER.error("shouldnt happen", e);
    		}
    	}

    	// "combo" is added after the loop, so combineStatus sees only the per-datasource entries.
    	isFinished.put("combo",combineStatus(isFinished));
    	result.setValue(isFinished);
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
    
    /**
     * Picks the combined status by priority: 0, 10, 2, 4, 3, 5, 6, 7, 8; 
     * 1 when none of these is present.
     */
    private Integer combineStatus(Map<String, Integer> input)
    {
    	// The default 1 also applies when the map is empty, or when the statuses hold only values
    	// outside this list, such as 9.
    	Integer result = new Integer(1);
    	// The order of these checks sets the priority: any 0 wins over everything. Example:
    	// statuses 3 and 10 give 10.
    	if (input.containsValue(new Integer(0))) {
    		result = new Integer(0);
    	}
    	else
    	if (input.containsValue(new Integer(10))) {
    		result = new Integer(10);
    	}
    	else
    	if (input.containsValue(new Integer(2))) {
    		result = new Integer(2);
    	}
    	else
    	if (input.containsValue(new Integer(4))) {
    		result = new Integer(4);
    	}
    	else
    	if (input.containsValue(new Integer(3))) {
    		result = new Integer(3);
    	}
    	else
        if (input.containsValue(new Integer(5))) {
    		result = new Integer(5);
    	}
    	else
        if (input.containsValue(new Integer(6))) {
    		result = new Integer(6);
    	}
    	else
        if (input.containsValue(new Integer(7))) {
    		result = new Integer(7);
    	}
    	else
    	if (input.containsValue(new Integer(8))) {
    		result = new Integer(8);
    	}
    	return result;
    }
}
