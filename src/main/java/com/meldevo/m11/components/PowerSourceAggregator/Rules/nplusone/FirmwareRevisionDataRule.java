/*
 * Reports one firmware revision for the aggregator. It asks every power source data source for its
 * FirmwareRevision and keeps the largest string by case-insensitive comparison. Sources that throw
 * or return null are skipped, and if none yields a value the get fails with
 * CommunicationException. Attribute requests reuse that value for attribute 0 and answer
 * availability and formatter directly, while indexed gets and sets are refused.
 */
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
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;

import java.util.Iterator;
import java.util.Vector;

/**
 * A Data Rule implementation class that handles all the GetRequests issued on
 * FirmwareRevision objects belonging to the Power Source Aggregator.
 */
public class FirmwareRevisionDataRule implements IDataRule
{
  // *************************************************************************

  DataAggregatorRuleManager	theManager;


  // *************************************************************************

  public Iterator getOids()
  {
    Vector  oids = new Vector();

    oids.add( FirmwareRevision.kOid );

    return( oids.iterator() );
  }

  public GetResult get(ObjectId oid)
      throws InvalidObjectIdException, CommunicationException
  {
    GetResult  getResult = new GetResult();
    Vector  sources;
    String  maxFirmwareRevision;
    String  pcFirmwareRevision;


    // Null means no source has answered yet, and it is also the failure marker checked after the
    // loop.
    maxFirmwareRevision = null;

    sources = theManager.getAllDataSources();

    for( IDataSource source : (Vector<IDataSource>)sources )
    {
      try
      {
        // A thrown exception, or a null value that makes the equalsIgnoreCase call below throw,
        // lands in the empty catch, so that source is skipped.
        pcFirmwareRevision = (String)source.get( oid ).getValue();

        /*
         * Determine the largest firmware revision number string
         */

        if ( ( !pcFirmwareRevision.equalsIgnoreCase( maxFirmwareRevision) ) &&
            ( ( maxFirmwareRevision == null ) ||
                ( pcFirmwareRevision.compareToIgnoreCase( maxFirmwareRevision ) > 0 ) ) )
        {
          // Example: sources returning "1.2", "1.3" and "1.2" leave "1.3". A later string equal to
          // the current one ignoring case is not taken, so the first spelling seen is kept.
          maxFirmwareRevision = pcFirmwareRevision;
        }
      }
      catch ( Exception e )
      {
      }
    }

    if ( maxFirmwareRevision == null )
    {
      // Reached when there are no sources or when every source failed or returned null.
      throw new CommunicationException( "F/W rev null" );
    }

    getResult.setValue( maxFirmwareRevision );

    return( getResult );
  }

  public GetResult get(ObjectId oid, int attributeId)
      throws InvalidObjectIdException, CommunicationException
  {
    GetResult getResult = new GetResult();
    Object my_object = null;

    // Attribute 0 delegates to get(oid) and 1 always reports available. 3 gives a string
    // formatter, 2 yields a null value, and any other id sets the error flag and still returns a
    // null value.
    switch (attributeId)
    {
      case 2:
        my_object = null;
        break;

      case 1: // Availability
        my_object = new Availability(true);
        break;

      case 0: // Value
        return( get( oid ) );

      case 3: // Formatter
        my_object = new StringFormatter();
        break;

      default:
        getResult.setError();
        break;
    }

    getResult.setValue( my_object );

    return( getResult );
  }

  public GetResult get ( ObjectId oid, Object hint )
      throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    // Indexed access is refused for this oid whatever the hint.
    throw new InvalidObjectIdException();
  }

  public SetResult set(ObjectId oid, Object object)
      throws InvalidObjectIdException, CommunicationException, InvalidValueException
  {
    // The firmware revision is read-only here, so every set is refused.
    throw new InvalidObjectIdException();
  }

  public void setDataAggregatorRuleManager(DataAggregatorRuleManager theManager)
  {
    this.theManager = theManager;
  }
}
