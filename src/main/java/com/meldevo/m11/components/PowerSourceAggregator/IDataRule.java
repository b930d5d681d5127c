/*
 * Contract for a data rule. It is handed the DataAggregatorRuleManager, lists the ObjectIds it
 * serves through getOids, and answers reads by id alone, by id with an instance index, or by id
 * with a query object, as well as writes of a value, reporting errors through the declared checked
 * exceptions.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;

import java.util.Iterator;

public interface IDataRule {
	
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager theDataAggregatorRuleManager);
	
	public Iterator getOids();

	public GetResult get(ObjectId theOid, int theInstanceIndex)
			throws InvalidObjectIdException, CommunicationException;

	public GetResult get(ObjectId theOid) throws InvalidObjectIdException,
			CommunicationException;

	public GetResult get(ObjectId theOid, Object theQuery)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException;



	public SetResult set(ObjectId theOid, Object theValue)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException;

}
