/*
 * Exposes one stored integer setting as a readable and writable data object; the value is held
 * between 20 and 100 and defaults to 100. On the first value request, getData loads the number
 * from permanent storage through getNonCachedData and then serves it from a cache. setData
 * validates a new number, writes it only when it differs from the cache, and refreshes the cache.
 * Both paths share the cache, which also decides the value-state attribute.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.config;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class OutputLoadThreshold extends BaseDataObject
                                 implements IReadableDataObject, IWritableDataObject 
{
   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentId;
   /**
    * Null until the first value read or successful set; afterwards value GETs no longer read
    * storage.
    */
   private Integer theCachedValue;   
      
   private final static String kDataObjectName = "OutputLoadThreshold";
   private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.output.OutputLoadThreshold.kOid;
   private final static String kConfigurationKey = "OutputLoadThreshold";

   /**
    * Used when storage has no entry or its number is outside 20..100; the default equals the upper
    * bound.
    */
   private static final Integer kDefaultValue = new Integer(100);
   /**
    * Inclusive lower bound; together with kMaxValue it is checked both when reading and when
    * setting.
    */
   private final static int kMinValue = 20;
   private final static int kMaxValue = 100;
   
   public OutputLoadThreshold(IConfiguration configuration)
   {
      thePermanentStorage = configuration.getPermanentStorage();
      theComponentId = configuration.getComponentId();

      // The name is also the storage key for readData and writeData.
      setDataObjectName(kDataObjectName);
      addSupportedOid(kObjectId);
   }
   

   public GetResult getData( ObjectId oid, int attributeType )
                           throws InvalidObjectIdException, NotInitializedException
   {
      if(!supportsOid( oid ))
      {         
         DEBUG.Trace("OutputLoadThreshold invalid oid exception");
         throw new InvalidObjectIdException();
      }
      
      GetResult result = new GetResult();
      
      switch( attributeType )
      {
         case 0: // value
            // Storage is consulted only while the cache is empty.
            if( theCachedValue == null )
            {
               // Any exception from the read or cast is absorbed. The caller then gets a null
               // value and the next GET retries storage.
               try
               {
                  result = getNonCachedData( kObjectId );
                  theCachedValue = (Integer) result.getValue();
               }
               catch( Exception e )
               {
               }
            }
            result.setValue( theCachedValue );
            break;
                  
         case 1: // value state
            // Availability is derived solely from the cache.
            result.setValue( theCachedValue == null ? BaseDataObject.kNotAvailable :
                                                      BaseDataObject.kAvailable );
            break;
         
         case 3: // formatter
            result.setValue( new NumberFormatter( this ) );
            break;
            
         default:
            // Unsupported attribute types mark the result as an error instead of throwing.
            result.setError();
      }
            
      return (result);
   }

   
   /**
    *  Retrieve the raw data from this data object.
    */
   public GetResult getNonCachedData( ObjectId oid )
                            throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
      if(!supportsOid( oid ))
      {         
         DEBUG.Trace("OutputLoadThreshold invalid oid exception");
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      // Starting at the default means a caught StorageEntryException returns 100.
      Integer rawData = kDefaultValue;
      
      try
      {
         rawData = (Integer) thePermanentStorage.readData( theComponentId, kDataObjectName );

         // For example, a stored 10 is below 20 and is reported as 100, while a stored 20 is kept.
         if(!validateResponse( rawData ))
         {
            rawData = kDefaultValue;
         }         
      }
      catch (StorageEntryException ex)
      {
      }
      
      result.setValue( rawData );
      return( result );
   }
   
   
   public DataChange setData( ObjectId oid, Object newValue, SetResult result )
                        throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
      if(!supportsOid( oid ))
      {         
         DEBUG.Trace("OutputLoadThreshold invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // Throws before any storage access for a missing SetResult, a null or non-Integer value, or
      // a number outside 20..100 such as 19 or 101.
      if ((result == null) || (newValue == null) || 
          (!(newValue instanceof Integer)) || !validateResponse( (Integer) newValue ))
      {
         DEBUG.Trace("OutputLoadThreshold Verification failed");
   	     throw new InvalidValueException();
      }
      
      
      Integer value = (Integer) newValue;
      DataChange returnValue = null;
      
      try
      {
      	// Writes only on change. Setting 80 while 80 is cached skips storage, returns null and
      	// still reports success, while an empty cache always forces a write.
      	if( theCachedValue == null || !value.equals( theCachedValue ))
         {
            thePermanentStorage.writeData( theComponentId, kDataObjectName, value );
            theCachedValue = value;
            // The DataChange carries the newly stored value; callers get null whenever no write
            // happened.
            returnValue = new DataChange( oid, theCachedValue );
         } 
      	result.setSuccessful( true );
      } 
      catch (StorageEntryException ex)
      {
         DEBUG.Trace("OutputLoadThreshold Storage Entry Exception");
         // A failed write is reported only through the SetResult; the cache keeps its old value
         // and null is returned.
         result.setSuccessful( false );
      }
      return( returnValue );
   }
   
   
   private boolean validateResponse( Integer value )
   {
      boolean result = true;
      
      // Both bounds are inclusive, so 20 and 100 pass.
      if(value.intValue() > kMaxValue || value.intValue() < kMinValue)
      {
         result = false;
      }
      
      return( result );
   }

}
