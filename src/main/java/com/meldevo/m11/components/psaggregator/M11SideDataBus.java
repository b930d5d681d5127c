package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;

import java.util.Enumeration;

/**
 * Data bus side facing the M11 Framework: every read, write and oid lookup is passed on to the
 * rule manager.
 */
public class M11SideDataBus implements IDataSource, IDataConsumer
{
	// Members
    private DataAggregatorRuleManager theDataAggregatorRuleManager = null;
    private IDataSource theM11DataSource = null;

    /*
     * Internal API 
     * Implement the IDataSource to allow the M11 Framework to retrieve aggregated data 
     */
    public GetResult get(ObjectId theOid) throws InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException
    {
        // Delegate to the rule manager
        return(theDataAggregatorRuleManager.aggregateGet(theOid));                    
    }

    /**
     * Without a rule manager set, all of these calls end in a NullPointerException.
     */
    public GetResult get(ObjectId theOid, int  index) throws InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException
    {
        // Delegate to the rule manager
        return(theDataAggregatorRuleManager.aggregateGet(theOid, index));                    
    }

    public GetResult get(ObjectId theOid, Object theFilter) throws InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException, InvalidValueException
    {
        // Delegate to the rule manager
        return(theDataAggregatorRuleManager.aggregateGet(theOid, theFilter));                    
    }

    
    
    public SetResult set(ObjectId theOid, Object theValue) throws InvalidValueException, InvalidObjectIdException, com.meldevo.m11.arch.CommunicationException
    {
        // Delegate to the rule manager
        return(theDataAggregatorRuleManager.aggregateSet(theOid, theValue));                    
    }
    
    public Enumeration<ObjectId> getSupportedOids()
    {
        // Delegate to the rule manager
        return(theDataAggregatorRuleManager.aggregateGetSupportedOids());                    
    }

    /**
     * API to configure the M11 Side of the bus. This is to be called before the bus is actively 
     * used by any components. 
     */
    public void setDataSource(IDataSource theM11DataSource)
    {
        // Only stored here for getM11DataSource; the get and set calls on this class never use it.
        this.theM11DataSource = theM11DataSource;
    }
    
    public void setDataAggregatorRuleManager(DataAggregatorRuleManager theDataAggregatorRuleManager)
    {
        this.theDataAggregatorRuleManager = theDataAggregatorRuleManager;
    }

    public IDataSource getM11DataSource()
    {
        return(theM11DataSource);
    }
}
