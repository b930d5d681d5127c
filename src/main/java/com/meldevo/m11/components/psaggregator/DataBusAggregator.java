/*
 * Creates and wires the two sides of the aggregator data bus around a supplied rule manager, then
 * exposes those sides under their data source, consumer and bus interfaces. Writes pass through
 * the M11 side, and response gathering goes through the PS side.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataBus;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;

import java.util.Vector;

public class DataBusAggregator
{
    private M11SideDataBus theM11Side = null;
    private PSSide thePSSide = null;
    private DataAggregatorRuleManager theDataAggregatorRuleManager = null;

    public DataBusAggregator(DataAggregatorRuleManager dataAggregatorRuleManager)
    {
        // The PS side gets the M11 side, the M11 side gets the rule manager, and the rule manager
        // gets the PS side, which its getFirstDataSource and getAllDataSources read; those calls
        // need this constructor to have finished.
        theM11Side = new M11SideDataBus();
        thePSSide = new PSSide();
        this.theDataAggregatorRuleManager = dataAggregatorRuleManager;
        thePSSide.setM11Side(theM11Side);
        theM11Side.setDataAggregatorRuleManager(this.theDataAggregatorRuleManager);
        this.theDataAggregatorRuleManager.setPSSide(thePSSide);
    }

    /**
     * @return IDataSource
     */
    public IDataSource getM11DataSource()
    {
        return theM11Side.getM11DataSource();
    }

    /**
     * Returns the same M11SideDataBus object as getM11SideDataConsumer, typed as a data source.
     */
    public IDataSource getM11SideDataSource()
    {
        return theM11Side;
    }

    public IDataConsumer getM11SideDataConsumer()
    {
        return theM11Side;
    }

    /**
     * @return IDataSource
     */
    public IDataSource getPSSideDataSource()
    {
        return thePSSide;
    }

    public IDataBus getPSSideDataBus()
    {
        return thePSSide;
    }

    public Vector<Object> gatherPSResponses(ObjectId theObjectId)
    {
        return thePSSide.gatherPSResponses(theObjectId);
    }
    public SetResult setPSData(ObjectId theObjectId, Object theValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException
    {
    	return theM11Side.set(theObjectId, theValue);
    }

    public void start()
    {
    }
}
