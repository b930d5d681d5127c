/*
 * Exposes one stored string as a readable and writable data object under the LastSelfTestResult
 * object id; its default is "NO". getData reads the string through getNonCachedData on the first
 * value request and caches it. setData writes a new string only when it differs from the cache,
 * then updates the cache and returns a DataChange. No content or length check is applied on either
 * read or write.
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
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.LastSelfTestResult;

public class SelfTestResult extends BaseDataObject
                             implements IReadableDataObject, IWritableDataObject 
{
   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentId;
   /**
    * Null until the first read or set; after that, value GETs no longer read storage.
    */
   private String theCachedValue;   

   private final static String kDataObjectName = "SelfTestResult";
   private final static ObjectId kObjectId = LastSelfTestResult.kOid;
   private final static String kConfigurationKey = "SelfTestResult";

   /**
    * Returned only when readData throws a StorageEntryException; whatever storage returns
    * otherwise is used as is.
    */
   private static final String kDefaultValue = "NO";
   
   public SelfTestResult(IConfiguration configuration)
   {
      thePermanentStorage = configuration.getPermanentStorage();
      theComponentId = configuration.getComponentId();

      // The name is the storage key for readData and writeData.
      setDataObjectName(kDataObjectName);
      addSupportedOid(kObjectId);
   }
   

   public GetResult getData( ObjectId oid, int attributeType )
                          throws InvalidObjectIdException, NotInitializedException
   {
      if(!supportsOid( oid ))
      {         
         DEBUG.Trace("SelfTestResult invalid oid exception");
         throw new InvalidObjectIdException();
      }
      
      GetResult result = new GetResult();
      
      switch( attributeType )
      {
         case 0: // value
            // Storage is read only while the cache is empty.
            if( theCachedValue == null )
            {
               // Exceptions, including a failed cast, are absorbed. The caller then gets a null
               // value and the next GET retries storage.
               try
               {
                  result = getNonCachedData( kObjectId );
                  theCachedValue = (String) result.getValue();
               }
               catch( Exception e )
               {
               }
            }
            result.setValue( theCachedValue );
            break;
                  
         case 1: // value state
            // Availability is derived from the cache alone.
            result.setValue( theCachedValue == null ? BaseDataObject.kNotAvailable :
                                                      BaseDataObject.kAvailable );
            break;
         
         case 3: // formatter
            result.setValue( new TranslatingFormatter( this ) );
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
         DEBUG.Trace("SelfTestResult invalid oid exception");
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      // Starting from the default means a caught storage exception yields "NO".
      String rawData = kDefaultValue;
      
      try
      {
         // The stored string is taken without any validation.
         rawData = (String) thePermanentStorage.readData( theComponentId, kDataObjectName );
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
         DEBUG.Trace("SelfTestResult invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // Requires only a SetResult and a non-null String, so empty or arbitrarily long strings are
      // accepted.
      if ((result == null) || (newValue == null) || 
          (!(newValue instanceof String)))
      {
         DEBUG.Trace("SelfTestResult Verification failed");
   	     throw new InvalidValueException();
      }
      
      
      String value = (String) newValue;
      DataChange returnValue = null;
      
      try
      {
      	// String.equals is case-sensitive, so "no" differs from a cached "NO" and triggers a
      	// write. An equal string skips storage, returns null and still reports success.
      	if( theCachedValue == null || !value.equals( theCachedValue ))
         {
            thePermanentStorage.writeData( theComponentId, kDataObjectName, value );
            theCachedValue = value;
            returnValue = new DataChange( oid, theCachedValue );
         } 
      	result.setSuccessful( true );
      } 
      catch (StorageEntryException ex)
      {
         DEBUG.Trace("SelfTestResult Storage Entry Exception");
         // A failed write is reported only through the SetResult; the cache is untouched and null
         // is returned.
         result.setSuccessful( false );
      }
      return( returnValue );
   }

}
