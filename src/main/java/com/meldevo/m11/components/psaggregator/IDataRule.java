package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;

import java.util.Iterator;

/**
 * A data rule works out aggregated values for its own ObjectIds from the data the power sources
 * supply.
 */
public interface IDataRule 
{
	/*
     * Returns the list of ObjectIds that this Rule can aggregate
     */
    public Iterator<ObjectId> getOids();

    /*
     * Given an ObjectId and using the input data received from the power sources, determine
     * the aggregated value and return it back to the interested party
     */
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException;
    /**
     * Indexed and filtered gets mirror the IDataSource overloads so M11SideDataBus can delegate
     * each one unchanged.
     */
    public GetResult get(ObjectId oid, int  index) throws InvalidObjectIdException, CommunicationException;
    public com.meldevo.m11.arch.datasource.GetResult get(ObjectId oid, Object  filter) throws InvalidObjectIdException, CommunicationException, InvalidValueException;

    /**
     * A set through a rule can throw InvalidValueException when the value is refused.
     */
    public SetResult set(ObjectId oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException;

    /**
     * Links the rule back to its manager so it can reach shared state and other sources.
     */
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager theDataAggregatorRuleManager);
}
