/*
 * Merges the device address lists that the datasources report for either of two oids into one
 * vector, and answers index-based rendering queries for them; writes and value-based reads are
 * refused with InvalidObjectIdException. The manager passed to setDataAggregatorRuleManager is
 * read on every get(oid), so it must be set before the first call.
 */
package com.meldevo.m11.components.psaggregator.rules.data.common;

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
import com.meldevo.m11.ds.powersource.DependentDevices;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

public class DependantDevicesDataRule implements IDataRule
{
    DataAggregatorRuleManager theManager;
    /**
     * Return a list of supported oids.  These will be passed into the rule
     * manager as supported dataoids.
     */
  
    public Iterator<ObjectId> getOids()
    {
        Vector<ObjectId> v = new Vector<ObjectId>();
        // Both oids are served by the same get(oid), which passes the requested oid on to each
        // datasource unchanged.
        v.add(DependentDevices.ListOfDevices.getObjectId());
        v.add(DependentDevices.GroupListOfDevices.getObjectId());
        return v.iterator();
    }
    
    /**
     * Returns the addresses of all datasources' device lists, without duplicates.
     */
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException
    {
    	GetResult result = new GetResult ();
    	Vector dataSources = theManager.getAllDataSources();
    	Vector devices = new Vector();

    	Iterator it = dataSources.iterator();
    	while (it.hasNext()) {
    		IDataSource src = (IDataSource)it.next();
    		try
    		{
    			// A null result, a value that is not a vector or an element that is not an
    			// InetAddress throws here, and the catch below skips the rest of that datasource;
    			// addresses it added before the failure stay in the list.
    			Vector temp = (Vector)src.get(oid).getValue();
    			Iterator i = temp.iterator();
    			while (i.hasNext()) {
    				InetAddress next = (InetAddress) i.next();
    				// contains compares with equals, so an address reported by two datasources is
    				// kept once, at the position where it first appeared.
    				if (!devices.contains(next))
    				{
    					devices.add(next);
    				}
    			}
    		} catch (Exception e)
    		{
    			
    		}
    	}
    	result.setValue(devices);
    	return result;
    }

	/**
	 * Returns rendering information for the index: 0 the device list, 
	 * 1 the availability, 2 nothing, 3 a string formatter; any other index
	 * gives an error result.
	 */
	public GetResult get(ObjectId oid, int index) throws InvalidObjectIdException, CommunicationException {
		GetResult result = new GetResult ();
		Object objRet = null;
		
		switch (index) {
			// Index 0 returns at once, so the value set below applies only to the other indexes.
			case 0: return get(oid);
			case 1:
				objRet = Availability.AVAILABLE;
				break;
			case 2:
				break;
			case 3:
				objRet = new StringFormatter();
				break;
			default:
				// An unknown index, including a negative one, is flagged as an error and still
				// gets a null value.
				result.setError();
				break;
		
		}
		
		result.setValue(objRet);
		return result;
	}

	
	public SetResult set(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
		throw new InvalidObjectIdException();
	}


	@Override
	public GetResult get(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		throw new InvalidObjectIdException();
	}


	@Override
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager) {
		this.theManager = theManager;
	}

}
