/*
 * Supplies one model name for a group of power sources. It reads the model name from every data
 * source the manager holds and keeps the one that ranks highest in a fixed precedence list.
 * Unreadable sources are skipped, metadata requests are answered locally, and value-qualified gets
 * and sets are refused. The manager must be set through setDataAggregatorRuleManager before any
 * get.
 */
package com.meldevo.m11.components.psaggregator.rules.data.advanced;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.StringFormatter;
import com.meldevo.m11.ds.powersource.Identification;

import java.util.Iterator;
import java.util.Vector;

public class GroupedModelTypeDataRule implements IDataRule 
{
   private DataAggregatorRuleManager theManager;
   /**
    * Position is rank: index 0 beats every later entry, and names not in the list rank last.
    */
   private Vector<String> ModelPrecidence;

   public GroupedModelTypeDataRule() 
   {
      ModelPrecidence = new Vector<String>();
      ModelPrecidence.add( "model1");
      ModelPrecidence.add( "model2");
      ModelPrecidence.add( "model3");
     
   }
   
   public Iterator<ObjectId> getOids() 
   {
      Vector<ObjectId> supported = new Vector<ObjectId>();

      supported.add( Identification.ModelName.getObjectId() );
      
      return supported.iterator();
   }

   /**
    * Trace: sources report "model3", "model1", "other". The first value sets "model3"; "model1" at
    * index 0 beats index 2; "other" is unlisted and does not replace it, so the result is
    * "model1".
    */
   public GetResult get(ObjectId anObjectId) 
   throws InvalidObjectIdException, CommunicationException 
   {
      String theResult = null;
      Vector<IDataSource> sources = theManager.getAllDataSources();
      GetResult result = null;
      Vector<Object> ret_val = new Vector<Object>();
      Iterator<IDataSource> iter = sources.iterator();
      
      while( iter.hasNext() )
      {
         IDataSource source = iter.next();
         // Any exception, including a ClassCastException from a non-String value, drops only that
         // source.
         try
         {
            GetResult source_result = source.get( anObjectId );
            Object source_value = source_result.getValue();
            // For any other id no value is taken, so the result holds null.
            if( anObjectId.equals( Identification.ModelName.getObjectId() ) )
            {
               String model = (String) source_value;
               // The first readable name is the fallback, so a group whose names are all unlisted
               // reports the first source's name.
               if( theResult == null )
                  theResult = model;
								 
               // A name not in the list has index -1 and ranks after every listed name;
               // e.g. current "model2" (1) is kept over an unlisted name (-1), and a later listed
               // name replaces an unlisted one.
               if( ModelPrecidence.indexOf( model ) >= 0
                   && ( ModelPrecidence.indexOf( theResult ) < 0
                        || ModelPrecidence.indexOf( theResult ) > ModelPrecidence.indexOf( model ) ) )
                     theResult = model;
            }
         }
         catch( Exception e )
         {
            //Lets ignore failures of individual UPSs
         }
      }
      // If every source failed, the result carries null rather than an error.
      result = new GetResult();
      result.setValue( theResult );
      return result;
   }

   public GetResult get(ObjectId anObjectId, int aGetType)
   throws InvalidObjectIdException, CommunicationException
   {
      GetResult result = new GetResult();
      Object result_val =  null;
      // Type 0 returns the real value. Types 1 to 3 give fixed answers: available, null and a
      // StringFormatter. Any other type marks the result as an error, with a null value.
      switch( aGetType )
      {
         case 1:
            result_val = Availability.AVAILABLE;
            break;
         case 2:
            result_val = null;
            break;
         case 3:
            result_val = new StringFormatter();
            break;
         case 0:
            return get(anObjectId);
         default:
            result.setError();
      }
      result.setValue( result_val );
      return result;
   }

   public GetResult get(ObjectId anObjectId, Object aValue)
   throws InvalidObjectIdException, CommunicationException,
          InvalidValueException 
   {
      // Refused for every id, as is set below.
      throw new InvalidObjectIdException();
   }

   public SetResult set(ObjectId anObjectId, Object aValue)
   throws InvalidObjectIdException, CommunicationException,
          InvalidValueException 
   {
      throw new InvalidObjectIdException();
   }

   public void setDataAggregatorRuleManager(DataAggregatorRuleManager aManager) 
   {
      theManager = aManager;
   }
}
