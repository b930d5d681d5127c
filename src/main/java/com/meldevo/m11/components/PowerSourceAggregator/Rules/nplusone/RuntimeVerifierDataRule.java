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
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;
import com.meldevo.m11.ds.powersource.configuration.LowBatteryRuntime;

import java.util.Iterator;
import java.util.Vector;

/**
 * Encapsulates the logic to aggregate the min value from a list of data sources.
 */
public class RuntimeVerifierDataRule
    implements IDataRule
{
    // The Data Aggregator Rule Manager
    DataAggregatorRuleManager theManager;

    public RuntimeVerifierDataRule()
    {
        return;    
    }


    public Iterator getOids()
    {
        Vector v = new Vector();
        // Both OIDs share one minimum rule: the lowest value across sources is reported for
        // either.
        v.add(RuntimeRemaining.kOid);
        v.add(LowBatteryRuntime.kOid);

        return v.iterator();
    }


    public GetResult get(ObjectId id)
        throws InvalidObjectIdException, CommunicationException
    {
        GetResult result = new GetResult();
        
        Vector all = theManager.getAllDataSources();
        
        // set default value to a larger number
        int intArray = 1440;
        boolean found = false;
        boolean failed = false;

        for (Iterator i = all.iterator(); i.hasNext(); )
        {
            IDataSource ds = (IDataSource) i.next();
            try
            {
                Integer elem = (Integer)ds.get(id).getValue();        
                
                // choose the smallest value
                if(elem.intValue() <  intArray)
                    intArray = elem.intValue();
                found = true;
            }
            catch (Exception e)
            {
                failed = true;
            }
        }

        if (failed && !found)
        {
            result.setError();
            return result;
        }

        result.setValue(new Integer(intArray));
        
        return result;
    }


    public GetResult get(ObjectId id, int format)
        throws InvalidObjectIdException, CommunicationException
    {
        GetResult result = new GetResult();
        
        Object value = null;
        
        // Format 0 delegates to the min aggregation; unknown formats set an error on the result.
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


    /**
     * SNMP SET request throw exception
     */
    public SetResult set(ObjectId id, Object newVal)
        throws InvalidObjectIdException, CommunicationException,
            InvalidValueException
    {
        // We have no Rule for handling SET requests.
        // So, we will throw an exception.
        throw new InvalidObjectIdException();
    }


    public void setDataAggregatorRuleManager(DataAggregatorRuleManager manager)
    {
        theManager = manager;
    }
}
