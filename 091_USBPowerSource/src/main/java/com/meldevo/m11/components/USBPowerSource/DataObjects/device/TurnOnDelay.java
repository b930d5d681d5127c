package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

/**
 * Data object for the device turn-on delay. Unlike ShutdownDelay, it keeps no allowed-value list
 * and never rewrites a device reading.
 */
public class TurnOnDelay extends BaseDataObject implements IReadableDataObject,IUpdatableDataObject, IWritableDataObject
{

   private IDeviceTranslator theDeviceTranslator;

   /**
    * Last value read from the device; null until updateData has succeeded, which makes getData
    * type 0 throw NotInitializedException.
    */
   private String theCachedValue;

   // uniquely identify this data object
   private static final String kDataObjectName = "TurnOnDelay";
   private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.TurnOnDelay.kOid;

   /**
    * Constructor for this class.
    *
    * @param deviceTranslator
    */
   public TurnOnDelay(IDeviceTranslator deviceTranslator)
   {
      theDeviceTranslator = deviceTranslator;

      // register this object
      setDataObjectName(kDataObjectName);
      setDynamic(true);
      addSupportedOid(kObjectId);
   }

   /**
    * Returns a GetResult object, based on the type requested. It returns
    * the value, whether there is an error, whether it's available, and current
    * harness formating.
    *
    * @param objectId
    * @param type
    * @return the getResult
    * @throws InvalidObjectIdException
    * @throws NotInitializedException
    */
   public GetResult getData(ObjectId objectId, int type)
         throws InvalidObjectIdException, NotInitializedException
   {
      // default handler
      if (!supportsOid(objectId))
      {
         DEBUG.Trace("TurnOnDelay invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // create our class to set our return arguments
      GetResult getResult = new GetResult();

      // based on type, return the appropriate value
      switch(type)
      {
      case 0: // default value
         {
            // check if the object has ever been initialized
            if (null == theCachedValue)
            {
               throw new NotInitializedException();
            }

            String currentValue = theCachedValue;

            // set return value as cached
            getResult.setValue(currentValue);
         }
         break;
      case 1: // availability
         {
            String currentValue = theCachedValue;

            // set return value as available or not available
            Object availabilityValue = (null == currentValue ? kNotAvailable : kAvailable);
            getResult.setValue(availabilityValue);
         }
         break;
      case 2: // enumeration of allowed values
         {
            // based on our model we will return all possible enum values
            Vector values = theDeviceTranslator.getAllowedValues(kObjectId.toString());
            getResult.setValue(values);
         }
         break;
      case 3: // harness formatter
         {
            // set the getResult with the proper harness formatter
            getResult.setValue(new NumberFormatter(this));
         }
         break;
      default:
         getResult.setError();
         break;
      }
      return getResult;
   }

   /**
    * Attempts to read the device value for the turn on delay.
    *
    * @param objectId
    * @returns a GetResult
    * @throws InvalidObjectIdException, CommunicationException, InvalidValueException
    */
   public GetResult getNonCachedData(ObjectId objectId) throws InvalidObjectIdException,
      CommunicationException, InvalidValueException
   {
      // default handler
      if (!supportsOid(objectId))
      {
         DEBUG.Trace("TurnOnDelay invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // create our class as our return argument
      GetResult getResult = new GetResult();

      // will hold retrieved data
      Object data = null;

      // Now, actually query the device for non cached data
 	  try
      {
 		 // No validation against allowed values; any String reply is accepted as the current
 		 // delay.
 		 data = theDeviceTranslator.queryDevice(kObjectId.toString());
 	  }
      catch(Exception e)
      {
         if(e instanceof InvalidValueException)
         {
            throw new InvalidValueException();
         }
         else if(e instanceof InvalidObjectIdException)
         {
            throw new InvalidObjectIdException();
         }
         else
         {
            throw new CommunicationException();
         }
      }

      // check to see if we actually got a string value, if so
      // return it as the result
      if (data instanceof String)
      {
         getResult.setValue(data);
 	  }
      else
      {
         DEBUG.Trace("TurnOnDelay invalid type " + data);
         throw new InvalidValueException();
      }

 	  return getResult;
   }

   /**
    * Called whenever an item wants to modify the turn on delay.
    *
    * @param objectId
    * @param data
    * @param setResult
    * @return DataChange changeArray
    * @throws InvalidObjectIdException,  CommunicationException, InvalidValueException
    */
   public DataChange setData(ObjectId objectId, Object data, SetResult setResult) throws InvalidObjectIdException,  CommunicationException, InvalidValueException
   {
      Object rv = null;

      // default handler
      if (!supportsOid(objectId))
      {
         DEBUG.Trace("TurnOnDelay invalid oid exception");
         throw new InvalidObjectIdException();
      }

      if ((null != setResult) && (null != data) && (data instanceof String))
      {
         // attempt to set the value
         try
         {
            // The written value is not checked against the allowed values; rejection is left to
            // the translator.
            theDeviceTranslator.writeToDevice(kObjectId.toString(), data);
         }
         catch(Exception e)
         {
            if(e instanceof InvalidObjectIdException)
            {
               throw new InvalidObjectIdException();
            }
            else if(e instanceof InvalidValueException)
            {
               throw new InvalidValueException();
            }
            else
            {
              throw new CommunicationException();
            }
         }

         // check to see if the change occurred...
         int retry = 0;
         // Up to three read-backs 50 ms apart; if all fail, the old cached value is returned and
         // the set is still marked successful.
         while (retry < 3)
         {
            try
            {
               // check to see if the update worked
               updateData();
               break; // leave update check loop
            }
            catch(Exception e)
            {
               try
               {
                  Thread.sleep(50L);
               }
               catch (Exception ignored)
               {
                  // ignored on purpose
               }
               retry++;
            }
         }

         // return a new data change object
         rv = new DataChange(kObjectId, theCachedValue);
         // Success is reported once the write call returns, even if the read-back never confirmed
         // the new value.
         setResult.setSuccessful(true);
      }
      else
      {
         DEBUG.Trace("TurnOnDelay invalid value exception");
         throw new InvalidValueException();
      }

      return (DataChange) rv;
   }

   /**
    * If the cached value does not match the device value
    * update the cached value, and add an event object to our
    * vector.
    *
    * @return Vector of data changes
    * @throws InvalidValueException
    * @throws CommunicationException
    */
   public Vector updateData() throws InvalidValueException, CommunicationException
   {
      // set our variables to null
      GetResult getResult =null;
      Vector rv = null;

      // attempt to update the cached value with a non-cached value
      try
      {
         getResult = getNonCachedData(kObjectId);
         if (getResult.hasError())
         {
            throw new InvalidValueException();
         }
      }
      catch (InvalidObjectIdException e)
      {}

      // if the old cached value equals the newer value, just return null
      String newValue = (String) getResult.getValue();
      // Returns null when the value is unchanged, and a one-element Vector when it is first read
      // or has changed.
      if ((null == theCachedValue) || (!theCachedValue.equals(newValue)))
      {
         // set the cached value, and return a vector of data changes
         theCachedValue = newValue;
         rv = new Vector();
         rv.addElement(new DataChange(kObjectId, theCachedValue));
      }

      return rv;
   }

}
