package com.meldevo.m11.components.PSAggregator.Rules;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.ds.powersource.communication.tcpip.DataRequestPort;
import com.meldevo.m11.ds.powersource.communication.tcpip.IpAddress;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

/**
 * This simple Rule gathers the TcpIp data (IP addresses and data request 
 * ports) of all data sources in a Vector and returns this aggregated Vector.
 * Other gets are delegated to the first data source; set is not supported.
 */
public class TcpIpDataRule implements IDataRule {

	/**
	 * Set through setDataAggregatorRuleManager before any get is called.
	 */
	DataAggregatorRuleManager theManager;
	
	/**
	 * Used to let the DataAggregatorRuleManager framework know that all
	 * get or set methods that operate on the data referenced by any of these
	 * oids should be routed via this rule 
	 */
	public Iterator getOids() {

		Vector oids = new Vector();
		oids.add(DataRequestPort.kOid);
		oids.add(IpAddress.kOid);
		return oids.iterator();
	}

	/**
	 * For the TcpIp classes an aggregated Vector made up of the results of
	 * the same call to all datasources is returned.
	 */
	public GetResult get(ObjectId theOid) throws InvalidObjectIdException, CommunicationException{
		
		GetResult theResult = new GetResult();
		
        GetResult tempResult = null;
        // One entry is added for each source, a failing one as the marker string, so the
        // vector's positions match the source indices.
        Vector dataSources = theManager.getAllDataSources(); 
    	Vector theGetResults = new Vector();
	    for (Iterator en = dataSources.iterator(); en.hasNext();) {
	        IDataSource tmpSrc = (IDataSource) en.next();
	        try {
	        	tempResult = tmpSrc.get(theOid); 
			    Object tempObject = tempResult.getValue();
			    if (tempObject instanceof InetAddress) {
			    	// Addresses and port numbers are kept as returned. Any other value type is
			    	// recorded as the marker string "ErrorData at get()".
			    	theGetResults.add((InetAddress) tempObject);
			    }
			    else if (tempObject instanceof Integer) {
			        theGetResults.add((Integer) tempObject);
			    }
			    else {
			    	theGetResults.add("ErrorData at get()");
			    }
	        }
	        catch (Exception e){
	        	theGetResults.add("ErrorData at get()");
	        }
	    }
        // Always a success result; if every source fails, the value holds only marker strings.
        theResult.setValue(theGetResults);
		return theResult;
	}
	
	/**
	 * Attribute gets describe the data, not the aggregated value, so they go to the first source
	 * only.
	 */
	public GetResult get(ObjectId theOid, int theAttribute) throws InvalidObjectIdException,
			CommunicationException {
		
		IDataSource theSource = theManager.getFirstDataSource();
		return theSource.get(theOid, theAttribute);
	}

	/**
	 * Delegates to the first data source.
	 */
	public GetResult get(ObjectId theOid, Object thePredicate)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {

		IDataSource theSource = theManager.getFirstDataSource();
		return theSource.get(theOid, thePredicate);
	}

	public SetResult set(ObjectId theOid, Object theValue)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		
		// Set is not supported for the IP address or data request port.
		throw new InvalidObjectIdException();		
	}
	public void setDataAggregatorRuleManager(
			DataAggregatorRuleManager theManager) {
		
		this.theManager = theManager;
	}
}
