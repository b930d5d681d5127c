package com.meldevo.m11.components.psaggregator.rules.data.advanced;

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

import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Our aggregated UPSConfigurationStatus is a number.  As the DataSource list
 * is traversed, the first status other than 101 is returned.  If every UPS
 * reports 101 (or none can be read), then 101 is returned.
 */
public class GroupedUPSConfigurationStatusDataRule implements IDataRule 
{
    private static final Logger logger = LogManager.getLogger( GroupedUPSConfigurationStatusDataRule.class );

    DataAggregatorRuleManager theManager;

    public Iterator<ObjectId> getOids() {
        Vector<ObjectId> supported = new Vector<ObjectId>();

        // any specific ObjectIDs that we defined need to be added in here

        supported.add( Communication.UPSConfigurationStatus.getObjectId() );

        return supported.iterator();
    }

    public void setDataAggregatorRuleManager( DataAggregatorRuleManager aManager ) {
        theManager = aManager;
    }

    public GetResult get(ObjectId anObjectId) 
    throws InvalidObjectIdException, CommunicationException {
        // 101 is both the starting value and the value skipped, so an empty group or
        // all-unreadable group reports 101.
        int totalStatus = 101;
        Vector<IDataSource> sources = theManager.getAllDataSources();
        Iterator<IDataSource> iter = sources.iterator();
        while( iter.hasNext() )
        {
            IDataSource source = iter.next();
            try
            {
                GetResult fwR = source.get( Communication.UPSConfigurationStatus.getObjectId() );
                // A non-Integer or null value throws and that source is treated like an unreadable
                // one, then skipped.
                int status = ((Integer)fwR.getValue()).intValue();
                if( status == 101 ) 
                    continue;
                else
                {
                    totalStatus = status;
                    // Stops at the first non-101 status, so source order decides which differing
                    // status is reported.
                    break;
                }
            }
            catch( Exception e )
            {
                //not sure if this is the right thing to do or not - maybe just log the error.
            }
        }
        GetResult result = new GetResult();
        result.setValue( new Integer( totalStatus ) );
        return result;
    }

    /**
     * The get type is ignored; every kind of get returns the combined status.
     */
    public GetResult get(ObjectId anObjectId, int aGetType)
    throws InvalidObjectIdException, CommunicationException
    {
        // We are not doing getMetadata, getversion, getAvailibility right
		// now ad hoc (at least the code doesn't)
        return get(anObjectId);
    }

    /**
     * Here the value is a source index, not data; a non-Integer gives InvalidValueException.
     */
    public GetResult get(ObjectId anObjectId, Object aValue)
    throws InvalidObjectIdException, CommunicationException,
    InvalidValueException 
    {
        if( aValue instanceof Integer )
        {
            int dataSourceIdx = ((Integer)aValue).intValue();
            Vector<IDataSource> sources = theManager.getAllDataSources();
            // An index outside the source list throws from Vector.get before the fallback below
            // applies.
            IDataSource source = sources.get( dataSourceIdx );
			// in case anything goes wrong - just report status 1.
			int status = 1;
			// Any read or cast failure leaves status at 1, distinct from the 101 default of the
			// combined get.
			try
			{
				GetResult fwR = source.get( Communication.UPSConfigurationStatus.getObjectId() );
				status = ((Integer)fwR.getValue()).intValue();
			}
			catch( Exception e )
			{
				//not sure if this is the right thing to do or not - maybe just log the error.
			}
            GetResult result = new GetResult();
            result.setValue( new Integer( status ) );
            return result;
        }
        else
            throw new InvalidValueException();
    }

    public SetResult set(ObjectId anObjectId, Object aValue)
    throws InvalidObjectIdException, CommunicationException,
    InvalidValueException {
        throw new InvalidObjectIdException();
    }
}
