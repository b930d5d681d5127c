package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.EventFormatter;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.config.InvalidShutdownDelay;

import java.util.Vector;

/**
 * This class is responsible to communicate via our IDeviceTranslator with the UPS
 * and returning its shutdown time. It also ensures that the shutdown time on the
 * device is valid by comparing it with the allowed time returned to us by the device.(M11)
 *
 */
public class ShutdownDelay extends BaseDataObject implements IReadableDataObject,IUpdatableDataObject, IWritableDataObject
{

   private IDeviceTranslator theDeviceTranslator;

   private IndependentPowerSource thePowerSource;

   /**
    * Last value read from the device; null until updateData has succeeded once, which getData type
    * 0 treats as not initialized.
    */
   private String theCachedValue;

   /**
    * Device-reported allowed values with the zero spellings removed, so validateValue rejects "0",
    * "00" and "000" even if the device lists them.
    */
   private Vector theAvailableValues;
   /**
    * Zero spellings kept so a rejected reading can be told apart as a zero delay rather than an
    * unknown response.
    */
   private Vector theDisallowedValues;
   /**
    * True while a disallowed reading is being rewritten, so the read-back inside setData does not
    * start another rewrite.
    */
   private boolean theRewriteInProgress = false;

   // uniquely identify this data object
   private static final String kDataObjectName = "ShutdownDelay";

   private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid;

   /**
    * Constructor for this class.
    *
    * @param deviceTranslator
    * @param powerSource
    */
   public ShutdownDelay(IDeviceTranslator deviceTranslator, IndependentPowerSource powerSource)
   {
      theDeviceTranslator = deviceTranslator;
      thePowerSource = powerSource;
      theAvailableValues = new Vector();
      theDisallowedValues = new Vector();

      // If the translator throws, the list stays the empty Vector created above, so every later
      // reading fails validateValue.
      try
      {
         theAvailableValues = theDeviceTranslator.getAllowedValues(kObjectId.toString());
      }
      catch(Exception e)
      {}

      // Decreases the # available values by removing zero
      theAvailableValues.remove(new String("0"));   // Remove the zero values
      // Vector.remove matches by equals, so each textual form of zero must be removed separately;
      // "0" does not match "00".
      theAvailableValues.remove(new String("00"));
      theAvailableValues.remove(new String("000"));

      // Store a list of disallowed values for future reference
      theDisallowedValues.add(new String("0"));
      theDisallowedValues.add(new String("00"));
      theDisallowedValues.add(new String("000"));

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
    * @return the get result
    * @throws InvalidObjectIdException
    * @throws NotInitializedException
    */
   public GetResult getData(ObjectId objectId, int type)
         throws InvalidObjectIdException, NotInitializedException
   {
      // default handler
      if (!supportsOid(objectId))
      {
         DEBUG.Trace("ShutdownDelay invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // create our class for setting our return arguments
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

            // Copied to a local so the value checked against null is the one returned, even if
            // updateData replaces the field meanwhile.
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
            Vector values = (Vector) theAvailableValues.clone();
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
    * This method attempts to read the current set value for the UPS's shutdown time.
    * If the value it gets is invalid, we correct it, make a new Event object, and
    * set the old value with the new value. This is necessary to ensure that all Shutdown
    * delay times remain valid. (M11)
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
         DEBUG.Trace("ShutdownDelay invalid oid exception");
         throw new InvalidObjectIdException();
      }

      // create our class as our return argument
      GetResult getResult = new GetResult();

      // will hold retrieved data
      Object data = null;
      // Starts empty so a failed read never reaches validation; every failure path above throws
      // instead.
      String stringValue ="";

      // Now, actually query the device for non cached data
 	  try
      {
 		 data = theDeviceTranslator.queryDevice(kObjectId.toString());
 		 // A null reply from the translator makes toString throw here, which the catch reports as
 		 // a CommunicationException.
 		 stringValue = data.toString();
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

 	  // Check if the value is valid and is there a 0 shutdown delay?
 	  // 0 is invalid -- replace its value with the first allowed value

 	  if(!validateValue(stringValue))
 	  {
 		  // A disallowed value is replaced when there are allowed values to choose from
 		 if(isDisallowedValue(stringValue) && theAvailableValues.size() > 1 && !theRewriteInProgress)
 		 {
 			  SetResult result = new SetResult();
 			  // The zero reading is cached before setData runs, so the updateData inside setData
 			  // sees a change from this value.
 			  theCachedValue = stringValue; // We can store the old value as this is always invalid


 			  // Take the first allowed value from the list
 			  int found = 0;
 			  String newShutdownDelay = "";
 			  // Zero spellings were already removed in the constructor, so the first element is
 			  // normally taken; the loop only guards against one slipping through.
 			  while(found < theAvailableValues.size())
 			  {

 			     newShutdownDelay = theAvailableValues.elementAt(found).toString();
 			     if(!isDisallowedValue(newShutdownDelay))
 			     {
 			    	 stringValue = newShutdownDelay;
 			    	 break;
 			     }

 			     found++;
 			  }

 			  // Write this valid shutdown time to the UPS instead of the old disallowed value
 			  try
 			  {
 				 // setData calls updateData, which calls back into this method, so a nested read
 				 // during the rewrite is treated as an error instead of starting another rewrite.
 				 theRewriteInProgress = true;
 				 this.setData(com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid, stringValue,result);
 			  }
 			  catch(Exception e)
 			  {
 				 result.setSuccessful(false);
 			  }
 			  finally
 			  {
 				 theRewriteInProgress = false;
 			  }

 			  // Check to see if we were successful -- if so, construct a new InvalidShutdown event
 			  // and fire off the event
 			  if(result.wasSuccessful())
 			  {
 				 // The event is sent only after a successful write, so listeners learn of the
 				 // correction only when the device holds an allowed value.
 				 Event event = new Event(InvalidShutdownDelay.kOid,EventFormatter.getEventFormatter());
 				 thePowerSource.sendEvent(event);
 			     getResult.setValue(stringValue);
 			     return getResult;
 			  }
 			  else // the valid value could not be written
 			  {
 			    // A failed rewrite leaves theCachedValue holding the zero reading set above.
 			    getResult.setError();
 			    return getResult; // still return, though as our value is set as an error
 			  }
 		 }
 		 else
 		 {
  		    if (M11Debug.Development)
 		       M11Debug.log(M11Debug.kSeverityDevelopment,
 						  "ShutdownDelay unknown response " + stringValue);
 		    // Any other value outside the allowed list is an error; it is neither cached nor
 		    // rewritten.
 		    getResult.setError();

 		 }


 	  }
 	  else // value was valid, so just set it
 	  {
 	     getResult.setValue(stringValue);
 	  }

 	  return getResult;
   }

   /**
    * Called whenever an item wants to modify the UPS's Shutdown time.
    *
    * @param objectId
    * @param data
    * @param setResult
    * @return DataChange object set
    * @throws InvalidObjectIdException,  CommunicationException, InvalidValueException
    */
   public DataChange setData(ObjectId objectId, Object data, SetResult setResult)
      throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
      Object rv = null;

      // default handler
      if (!supportsOid(objectId))
      {
         DEBUG.Trace("ShutdownDelay invalid oid exception");
         throw new InvalidObjectIdException();
      }

      if ((null != setResult) && (null != data) && (data instanceof String))
      {
         // attempt to set the value
         try
         {
            // data is passed through unchanged; it is not checked against the allowed values
            // before writing.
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
         // Up to three read-backs with 50 ms pauses; if all fail, the old cached value is returned
         // and the set is still marked successful.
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
         // Success means only that the write call did not throw, not that the read-back confirmed
         // the new value.
         setResult.setSuccessful(true);
      }
      else
      {
         DEBUG.Trace("ShutdownDelay invalid value exception");
         throw new InvalidValueException();
      }

      return (DataChange) rv;
   }

   /**
    * If the cached device value does not match the new value
    * which was read, update the cached value, and add an event
    * object to our Vector.
    *
    * @return A vector of events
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
         // An error result becomes InvalidValueException, so the cache is never overwritten with
         // an error result.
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
      // Returns null when the value is unchanged, and a single DataChange when it is first read or
      // has changed.
      if ((null == theCachedValue) || (!theCachedValue.equals(newValue)))
      {
         // set the cached value, and return a vector of data changes
         theCachedValue = newValue;
         rv = new Vector();
         rv.addElement(new DataChange(kObjectId, theCachedValue));
      }
      return rv;
   }

   /**
    * Determines if the given value is within the allowed range
    *
    * @param requestedSetValue
    * @return true if the value is available,
    *          false if the value is not available
    */
   private boolean validateValue(String requestedSetValue)
   {
       if (M11Debug.Invocations)
       {
           M11Debug.enter(this);
       }

       boolean rv = true;

       // A null value or one missing from the filtered allowed list is invalid, so any zero
       // spelling is always rejected.
       if ((null == requestedSetValue) ||
           (theAvailableValues.indexOf(requestedSetValue) == -1))
       {
           rv = false;
       }

       if (M11Debug.Invocations)
       {
           M11Debug.exit(this);
       }
       return rv;
   }

   /**
    * Determines if the given value is one of the disallowed (zero) values
    *
    * @param requestedSetValue
    * @return true if the value is disallowed
    */
   private boolean isDisallowedValue(String requestedSetValue)
   {
       if (M11Debug.Invocations)
       {
           M11Debug.enter(this);
       }

       boolean rv = false;

       // Only exact matches count, so forms like "0000" are not treated as zero and fall through
       // to the unknown-response path.
       if ((null != requestedSetValue) &&
           (theDisallowedValues.indexOf(requestedSetValue) != -1))
       {
           rv = true;
       }

       if (M11Debug.Invocations)
       {
           M11Debug.exit(this);
       }
       return rv;
   }

}
