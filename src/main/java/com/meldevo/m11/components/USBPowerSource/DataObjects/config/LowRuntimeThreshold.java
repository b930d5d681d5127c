/*
 * Exposes one stored integer setting as a readable and writable data object under a single object
 * id; the value is held between 0 and 70 and defaults to 5. On the first value request, getData
 * loads the number from permanent storage through getNonCachedData and caches it, and later value
 * requests are answered from the cache alone. setData validates a new number, writes it to storage
 * only when it differs from the cache, and then updates the cache. Both paths share that cache,
 * and the value-state attribute reports it as available only once it holds a number.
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

public class LowRuntimeThreshold extends BaseDataObject
                                 implements IReadableDataObject, IWritableDataObject 
{
   /**
    * Taken from the configuration at construction; together with the component id it addresses the
    * stored entry in every read and write.
    */
   private IPermanentStorage thePermanentStorage;
   private ComponentID theComponentId;
   /**
    * Null until the first successful value read or write. After that getData never reads storage
    * again, so storage changes made outside setData are not seen.
    */
   private Integer theCachedValue;   
      
   private final static String kDataObjectName = "LowRuntimeThreshold";
   private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LowRuntimeThreshold.kOid;
   private final static String kConfigurationKey = "LowRuntimeThreshold";

   /**
    * Returned when storage has no entry or holds a number outside 0..70.
    */
   private static final Integer kDefaultValue = new Integer(5);
   /**
    * Inclusive upper bound checked by validateResponse; the lower bound is fixed at zero.
    */
   private final static int kMaxValue = 70;
   
   public LowRuntimeThreshold(IConfiguration configuration)
   {
      thePermanentStorage = configuration.getPermanentStorage();
      theComponentId = configuration.getComponentId();

      // The data object name also serves as the key passed to readData and writeData.
      setDataObjectName(kDataObjectName);
      // Registering the id here is what lets supportsOid accept it in all three public methods.
      addSupportedOid(kObjectId);
   }
   

   /**
    * This method is used in response to an incomming GET request.
    * It handles the various attributes of a DataObject but defers the details of reading
    * its data to the getNonCachedData function.
    * 
    * @see getNonCachedData
    */
   public GetResult getData( ObjectId oid, int attributeType )
      throws InvalidObjectIdException, NotInitializedException
   {
      // Verify that the DataObject supports the OID being passed to it.
      if(!supportsOid( oid ))
      {         
         DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // Create a new GetResult object.
      GetResult result = new GetResult();

      // Handles the value, the value state and the formatter attributes;
      // any other attribute type is reported as an error.
      switch( attributeType )
      {
         case 0: // value
            // Only an empty cache triggers a storage read; a cached value is returned as is.
            if( theCachedValue == null )
            {
               // Any exception, including a failed cast from an unexpected stored type, is
               // absorbed. The caller then gets a null value and the cache stays null, so the next
               // GET tries storage again.
               try
               {
                  // Replaces the fresh result with the one built from storage, so the caller
                  // receives that object with the cached value set on it.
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
            // Derived purely from the cache, so this stays kNotAvailable until a value GET or a
            // successful set has filled it.
            result.setValue( theCachedValue == null ? BaseDataObject.kNotAvailable :
                                                      BaseDataObject.kAvailable );
            break;
         
         case 3: // formatter
            result.setValue( new NumberFormatter( this ) );
            break;
            
         default:
            // Attribute types other than 0, 1 and 3, such as 2, mark the result as an error
            // instead of throwing.
            result.setError();
      }
            
      // Return the GetResult object.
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
         DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      // Starting from the default means a StorageEntryException from readData, which is caught and
      // ignored, still yields 5.
      Integer rawData = kDefaultValue;
      
      try
      {
         rawData = (Integer) thePermanentStorage.readData( theComponentId, kDataObjectName );

         // Out-of-range stored numbers fall back to the default; for example, a stored 85 exceeds
         // 70 and is reported as 5.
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
         DEBUG.Trace("LowRuntimeThreshold invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // Throws before any storage access for a missing SetResult, a null or non-Integer value, or
      // a number outside 0..70 such as 71 or -1.
      if ((result == null) || (newValue == null) || 
          (!(newValue instanceof Integer)) || !validateResponse( (Integer) newValue ))
      {
         DEBUG.Trace("LowRuntimeThreshold Verification failed");
   	     throw new InvalidValueException();
      }
      
      
      Integer value = (Integer) newValue;
      DataChange returnValue = null;
      
      try
      {
      	// Writes only on change. Setting 5 while 5 is cached skips storage, returns null and still
      	// reports success, while an empty cache always forces a write.
      	if( theCachedValue == null || !value.equals( theCachedValue ))
         {
            thePermanentStorage.writeData( theComponentId, kDataObjectName, value );
            theCachedValue = value;
            // The returned DataChange carries the new value; a null return means nothing changed.
            returnValue = new DataChange( oid, theCachedValue );
         } 
      	// Reached either after the write or when no write was needed.
      	result.setSuccessful( true );
      } 
      catch (StorageEntryException ex)
      {
         DEBUG.Trace("LowRuntimeThreshold Storage Entry Exception");
         // A failed write leaves the cache unchanged and returns null; the failure shows only in
         // the SetResult, and no exception is thrown.
         result.setSuccessful( false );
      }
      return( returnValue );
   }
   
   
   private boolean validateResponse( Integer value )
   {
      boolean result = true;
      
      // Accepts 0 through 70 inclusive, so both 0 and 70 pass.
      if((value.intValue() < 0) || (value.intValue() > kMaxValue))
      {
         result = false;
      }
      
      return( result );
   }
}
