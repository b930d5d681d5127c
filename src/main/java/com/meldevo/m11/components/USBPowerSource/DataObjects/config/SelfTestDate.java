/*
 * Exposes one stored java.util.Date as a readable and writable data object under the
 * LastSelfTestDate object id. getData loads the date through getNonCachedData on the first value
 * request and caches it. setData writes a new date only when it differs from the cache and then
 * updates the cache. There is no default date: when storage has none, getNonCachedData marks its
 * result as an error instead of supplying a value. Every Date passes validation.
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
import com.meldevo.m11.components.USBPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestDate;

import java.util.Date;

public class SelfTestDate extends BaseDataObject
                             implements IReadableDataObject, IWritableDataObject 
{
   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentId;
   /**
    * Null until a date is read or set; after that, value GETs never reach storage.
    */
   private Date theCachedValue;   

   private final static String kDataObjectName = "SelfTestDate";
   /**
    * The object id comes from LastSelfTestDate, while storage is keyed by kDataObjectName.
    */
   private final static ObjectId kObjectId = LastSelfTestDate.kOid;
   private final static String kConfigurationKey = "SelfTestDate";
   
   public SelfTestDate(IConfiguration configuration)
   {
      thePermanentStorage = configuration.getPermanentStorage();
      theComponentId = configuration.getComponentId();

      // This name is the key passed to readData and writeData.
      setDataObjectName(kDataObjectName);
      addSupportedOid(kObjectId);
   }
   

   public GetResult getData( ObjectId oid, int attributeType )
                          throws InvalidObjectIdException, NotInitializedException
   {
      if(!supportsOid( oid ))
      {         
         DEBUG.Trace("SelfTestDate invalid oid exception");
         throw new InvalidObjectIdException();
      }
      
      GetResult result = new GetResult();
      
      switch( attributeType )
      {
         case 0: // value
            // Storage is read only while nothing is cached.
            if( theCachedValue == null )
            {
               // When no date is stored, getNonCachedData returns an error result and the cache
               // takes whatever value that result holds. Exceptions are absorbed here, so a later
               // GET tries storage again.
               try
               {
                  result = getNonCachedData( kObjectId );
                  theCachedValue = (Date) result.getValue();
               }
               catch( Exception e )
               {
               }
            }
            result.setValue( theCachedValue );
            break;
                  
         case 1: // value state
            // Availability follows the cache alone.
            result.setValue( theCachedValue == null ? BaseDataObject.kNotAvailable :
                                                      BaseDataObject.kAvailable );
            break;
         
         case 3: // formatter
            result.setValue( new DateFormatter( this ) );
            break;
            
         default:
            // Attribute types other than 0, 1 and 3 mark the result as an error.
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
         DEBUG.Trace("SelfTestDate invalid oid exception");
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      // With no default date, null is what marks a missing entry.
      Date rawData = null;
      
      try
      {
         rawData = (Date) thePermanentStorage.readData( theComponentId, kDataObjectName );

         // validateResponse accepts every date, so any Date read from storage is kept.
         if(!validateResponse( rawData ))
         {
            rawData = null;
         }         
      }
      catch (StorageEntryException ex)
      {
      }
      
      // A missing entry, whether from a caught StorageEntryException or a null read, becomes an
      // error result rather than a value.
      if( null != rawData )
      {
      	result.setValue( rawData );
      }
      else
      {
      	result.setError();
      }
      return( result );
   }
   
   
   public DataChange setData( ObjectId oid, Object newValue, SetResult result )
                        throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
      if(!supportsOid( oid ))
      {         
         DEBUG.Trace("SelfTestDate invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // Throws before any storage access for a missing SetResult or a null or non-Date value; no
      // range check applies to dates.
      if ((result == null) || (newValue == null) || 
          (!(newValue instanceof Date)) || !validateResponse( (Date) newValue ))
      {
         DEBUG.Trace("SelfTestDate Verification failed");
   	     throw new InvalidValueException();
      }
      
      
      Date value = (Date) newValue;
      DataChange returnValue = null;
      
      try
      {
      	// Date.equals compares the millisecond time, so setting the same instant again skips the
      	// write, returns null and still reports success.
      	if( theCachedValue == null || !value.equals( theCachedValue ))
         {
            thePermanentStorage.writeData( theComponentId, kDataObjectName, value );
            theCachedValue = value;
            // The DataChange carries the new date; a null return means nothing was written.
            returnValue = new DataChange( oid, theCachedValue );
         } 
      	result.setSuccessful( true );
      } 
      catch (StorageEntryException ex)
      {
         DEBUG.Trace("SelfTestDate Storage Entry Exception");
         // A failed write is reported only through the SetResult; the cache is unchanged and null
         // is returned.
         result.setSuccessful( false );
      }
      return( returnValue );
   }
   
   
   private boolean validateResponse( Date value )
   {
      
      // Returns true for every argument, including null.
      return( true );
   }

}
