/*
 * Exposes one stored free-text string as a readable and writable data object; the text is at most
 * 255 characters and defaults to the empty string. getData caches the string after its first
 * storage read and answers later value requests from that cache. getNonCachedData does the actual
 * read and substitutes the empty string when storage fails or holds an over-long string. setData
 * validates the text, writes it to storage on every accepted call, and returns a DataChange only
 * when it differs from the cached text. A storage write failure here is raised as a
 * CommunicationException.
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
import com.meldevo.m11.components.USBPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

public class Notes extends BaseDataObject
                   implements IReadableDataObject, IWritableDataObject 
{
   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentId;
   /**
    * Null until the first value read or successful write; once it is set, value GETs never consult
    * storage again.
    */
   private String theCachedValue;   

   private final static String kDataObjectName = "Notes";
   private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.identification.Notes.kOid;
   private final static String kConfigurationKey = "Notes";

   /**
    * Used when storage has no entry or its string fails validation.
    */
   private static final String kDefaultValue = "";
   
   public Notes(IConfiguration configuration)
   {
      thePermanentStorage = configuration.getPermanentStorage();
      theComponentId = configuration.getComponentId();

      // The name doubles as the storage key for readData and writeData.
      setDataObjectName(kDataObjectName);
      addSupportedOid(kObjectId);
   }
   

   public GetResult getData( ObjectId oid, int attributeType )
                           throws InvalidObjectIdException, NotInitializedException
   {
      if(!supportsOid( oid ))
      {         
         DEBUG.Trace("Notes invalid oid exception");
         throw new InvalidObjectIdException();
      }
      
      GetResult result = new GetResult();
      
      switch( attributeType )
      {
         case 0: // value
            // Storage is read only while nothing is cached.
            if( theCachedValue == null )
            {
               // A failed read or cast is absorbed, which leaves a null value for the caller and
               // an empty cache, so the next GET retries.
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
            // Availability is reported from the cache alone.
            result.setValue( theCachedValue == null ? BaseDataObject.kNotAvailable :
                                                      BaseDataObject.kAvailable );
            break;
         
         case 3: // formatter
            result.setValue( new SimpleFormatter( this ) );
            break;
            
         default:
            // Any attribute other than 0, 1 or 3 is marked as an error.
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
         DEBUG.Trace("Notes invalid oid exception");
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      // Initialised to the default so that a caught StorageEntryException still returns the empty
      // string.
      String rawData = kDefaultValue;
      
      try
      {
         rawData = (String) thePermanentStorage.readData( theComponentId, kDataObjectName );

         // A stored string longer than 255 characters is replaced by the empty string, not
         // truncated.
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
         DEBUG.Trace("Notes invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // Rejects a missing SetResult, a null or non-String value, or text over 255 characters; a
      // 255-character string passes and a 256-character one does not.
      if ((result == null) || (newValue == null) || 
          (!(newValue instanceof String)) || !validateResponse( (String) newValue ))
      {
         DEBUG.Trace("Notes Verification failed");
   	     throw new InvalidValueException();
      }
      
      
      String value = (String) newValue;
      DataChange returnValue = null;
      // Computed before the write because theCachedValue is overwritten just below, which would
      // otherwise make every call look unchanged.
      boolean changed = theCachedValue == null || !value.equals( theCachedValue );
      
      try
      {
         // Unlike the change notification, the write happens on every accepted call, even when the
         // text equals the cache.
         thePermanentStorage.writeData( theComponentId, kDataObjectName, value );
         theCachedValue = value;
      } 
      catch (StorageEntryException ex)
      {
         DEBUG.Trace("Notes Storage Entry Exception");
         // The SetResult is marked failed before the exception is thrown, so a caller that catches
         // it still sees the outcome; the cache keeps its previous text.
         result.setSuccessful( false );
         throw( new CommunicationException() );
      }

      // Only a real change yields a DataChange; rewriting the same text returns null but still
      // reports success.
      if( changed )
      {
         returnValue = new DataChange( oid, theCachedValue );
      }
      
      result.setSuccessful( true );
      
      return( returnValue );
   }
   
   
   private boolean validateResponse( String value )
   {
      boolean result = true;
      
      // Null or longer than 255 characters fails; the empty string passes.
      if(value == null || value.length() > 255)
      {
         result = false;
      }

      return( result );
   }

}
