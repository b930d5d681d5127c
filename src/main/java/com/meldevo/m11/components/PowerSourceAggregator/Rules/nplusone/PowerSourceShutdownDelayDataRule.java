package com.meldevo.m11.components.PowerSourceAggregator.Rules.nplusone;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSourceAggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.PowerSourceAggregator.IDataRule;
import com.meldevo.m11.components.PowerSourceAggregator.StringFormatter;
import com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceShutdownDelay;

import java.util.Iterator;
import java.util.Vector;

/**
 * Encapsulates the logic to aggregate the min value from a list of data sources.
 */
public class PowerSourceShutdownDelayDataRule
    implements IDataRule
{
    // The Data Aggregator Rule Manager
    DataAggregatorRuleManager theManager;





    //----------------------------
    // Constructor
    //----------------------------
    public PowerSourceShutdownDelayDataRule()
    {
        return;    
    }




    //----------------------------
    // getOids
    //----------------------------
    /**
     * Return list of supported OIDs
     */
    public Iterator getOids()
    {
        Vector v = new Vector();
        v.add(PowerSourceShutdownDelay.kOid);

        return v.iterator();
    }




    //----------------------------
    // get
    //----------------------------
    /**
     * SNMP GET request
     * aggregate the min value from all data sources
     */
    public GetResult get(ObjectId id)
        throws InvalidObjectIdException, CommunicationException
    {
        GetResult result = new GetResult();
        
        Vector all = theManager.getAllDataSources();
        
        // set default value to a larger number
        int intArray = 1440;

        for (Iterator i = all.iterator(); i.hasNext(); )
        {
            IDataSource ds = (IDataSource) i.next();
            try
            {
                // A source that fails, returns null, or returns a non-Integer is skipped by the
                // empty catch, so one bad source never fails the whole GET.
                Integer elem = (Integer)ds.get(id).getValue();        
                
                // choose the smallest value
                if(elem.intValue() <  intArray)
                    intArray = elem.intValue();
            }
            catch (Exception e)
            {}
        }

        result.setValue(new Integer(intArray));
        return result;
    }


    //----------------------------
    // get
    //----------------------------
    /**
     * SNMP GET request for the given format
     */
    public GetResult get(ObjectId id, int format)
        throws InvalidObjectIdException, CommunicationException
    {
        GetResult result = new GetResult();
        
        Object value = null;
        
        // Format 0 returns the aggregated value; 1 reports availability; 2 gives a null value; 3 a
        // StringFormatter; any other sets an error with a null value.
        switch (format) {
            case 0:
                return get(id);
                
            case 1:
                value = new Availability(true);
                break;
            
            case 2:
                value = null;
                break;
                
            case 3:
                // return a formatter
                value = new StringFormatter();
                break;
            
            default: 
                result.setError();
                break;
            }

        result.setValue(value);
        return result;
    }




    //----------------------------
    // get
    //----------------------------
    /**
     * SNMP GET request with a key
     */
    public GetResult get(ObjectId id, Object key)
        throws InvalidObjectIdException, CommunicationException,
            InvalidValueException
    {
        // We have no Rule for handling GET requests with a key.
        // So, we will throw an exception.
        throw new InvalidObjectIdException();
    }




    //----------------------------
    // set
    //----------------------------
    /**
     * SNMP SET request fan out to all data sources
     */
    public SetResult set(ObjectId id, Object newVal)
        throws InvalidObjectIdException, CommunicationException,
               InvalidValueException
    {
        // Loop through all of the data sources. If just one
        // returns an exception, we will throw the exception back
        // to the caller.
        Vector all = theManager.getAllDataSources();

        // Sources are set in order; an exception stops the loop, leaving earlier sources already
        // changed. A source that has refused the set makes the result unsuccessful, and the
        // others are still set.
        boolean allSet = true;
        for (Iterator i = all.iterator(); i.hasNext(); )
        {
            IDataSource ds = (IDataSource) i.next();
            SetResult dsResult = ds.set(id, newVal);
            if (dsResult != null && dsResult.isDone() && !dsResult.wasSuccessful())
                allSet = false;
        }

        // If we made it here, no source threw.
        // return a successful result unless a source refused the set
        SetResult result = new SetResult();
        result.setSuccessful(allSet);
        return result;
    }



    //----------------------------
    // setDataAggregatorRuleManager
    //----------------------------
    /**
     * Set DataRule Manager
     */
    public void setDataAggregatorRuleManager(
        DataAggregatorRuleManager manager)
    {
        theManager = manager;
    }

}
