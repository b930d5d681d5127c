/*
 * Serves the user name, password phrase, auth key and poll interval oids. Reads are answered by
 * the first data source of the rule manager, and writes are copied to every data source.
 * setDataAggregatorRuleManager must be called before any get or set, because each of them goes
 * through theManager.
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
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthKey;
import com.meldevo.m11.ds.powersource.communication.tcpip.AuthUserName;
import com.meldevo.m11.ds.powersource.communication.tcpip.PasswordPhrase;
import com.meldevo.m11.ds.powersource.communication.tcpip.PollInterval;

import java.util.Iterator;
import java.util.Vector;

/**
 * The Rule that provides information necessary to service calls to
 * the credentials and polling interval data providers.
 */
public class AuthDetailsDataRule implements IDataRule {
	
	/**
	 * Null until the setter runs.
	 */
	DataAggregatorRuleManager theManager;
	
	public AuthDetailsDataRule() {
	}
	
	public Iterator getOids() {
		// A new Vector is built on each call, so callers cannot change the rule's oid list.
		Vector oids = new Vector();
    	
    	oids.add(AuthUserName.kOid);
    	oids.add(PasswordPhrase.kOid);
    	oids.add(AuthKey.kOid);
    	oids.add(PollInterval.kOid);
    	
    	return oids.iterator();
	}
	
	public GetResult get(ObjectId anId)
		throws InvalidObjectIdException, CommunicationException {
		
		// Reads go only to the first source returned by the manager; the other sources are not
		// consulted.
		return theManager.getFirstDataSource().get(anId);
	}
	
	public GetResult get(ObjectId anId, int iteratorIndex)
		throws InvalidObjectIdException, CommunicationException {
		
		return theManager.getFirstDataSource().get(anId, iteratorIndex);
	}
	
	public GetResult get(ObjectId anId, Object key)
		throws
			InvalidObjectIdException,
			CommunicationException,
			InvalidValueException {
				
		return theManager.getFirstDataSource().get(anId, key);
	}
	
	public SetResult set(ObjectId anId, Object aValue)
		throws
			InvalidObjectIdException,
			CommunicationException,
			InvalidValueException {
			
		/*
		 * Write the credentials through to all data sources.
		 */
		Iterator idsources = theManager.getAllDataSources().iterator();
		// allSet turns false only when a source returns a result that is done and unsuccessful. A
		// null or unfinished result counts as success.
		boolean allSet = true;
		
		while(idsources.hasNext()) {
			IDataSource ds = (IDataSource)idsources.next();
			// An exception from any source ends the loop and propagates, and the sources already
			// visited keep the new value.
			SetResult dsResult = ds.set(anId, aValue);
			// Example with three sources: the second reports done and unsuccessful, the third is
			// still set, and the overall result is unsuccessful.
			if (dsResult != null && dsResult.isDone() && !dsResult.wasSuccessful())
				allSet = false;
		}
		
		// Success is reported once the loop finishes without throwing, unless a source has
		// refused the set.
		SetResult result = new SetResult();
		result.setSuccessful(allSet);
		
		return result;
	}
	
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager manager) {
		theManager = manager;
	}

}
