/*
 * Reads and changes the outlet reboot duration, a number in 0..9999, over the DoubleByteDataObject
 * link. getNonCachedData queries one fixed outlet and accepts a reply of the form outlet id,
 * colon, number. updateData polls through it and stores the Integer in theCachedValue, which
 * getData serves. setData steps the value up or down by 1 or 10, or sets it outright from an
 * OutletCommand, checks the reply, then caches and announces the result. theStateMonitor is
 * notified whenever the cache changes and when a poll fails to communicate.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This class provides the dataobject for getting the value of the OutletReboot
 * Time
 *
 */
public class OutletRebootDuration extends BaseDataObject
 implements IDataObject, IUpdatable
{
   //============================================================
   //Data Members

   /** The communication to be used for I/O */
   private IDeviceTranslator theDeviceTranslator = null;
   private IStateMonitor theStateMonitor;

   private final static ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletRebootDuration.kOid;
   private final static char kDeviceId = (char) 0x82;
   private final static char kFunctionId = (char) 0xde;
   /**
    * The outlet that getNonCachedData queries; the reply must begin with this character followed
    * by ':'.
    */
   private final static char kOutletId = (char) 0x31;
   /**
    * One action byte per OutletCommand command code; the switch in setData chooses among them.
    */
   private final static char kActionIncBy1  = (char)0xca;
   private final static char kActionDecBy1  = (char)0xcb;
   private final static char kActionSet  = (char)0xcc;
   private final static char kActionIncBy10  = (char)0xcd;
   private final static char kActionDecBy10  = (char)0xce;
   private final static String kDataObjectName = "OutletRebootDuration";

   /**
    * Null until a poll or a confirmed set stores a value; getData reads only this field.
    */
   private Integer theCachedValue = null;

   //============================================================
   //Methods

   /**
    * Constructor
    *
    * @param theStateMonitor
    * @param theDeviceTranslator
    */
   public OutletRebootDuration(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
   {
      this.theDeviceTranslator = theDeviceTranslator;
      this.theStateMonitor = theStateMonitor;
      setDataObjectName( kDataObjectName );
   }

   //------------------------------------------------------------
   /**
    * Fetch the data
    *
    * @param aObjectId
    * @param whichData
    * @return GetResult
    * @throws InvalidObjectIdException
    * @exception NotInitializedException
    */
   public GetResult getData(ObjectId aObjectId, int whichData) throws InvalidObjectIdException,
                                                        NotInitializedException
   {
      if (aObjectId == null ||
          !aObjectId.equals(kObjectId))
      {
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      switch (whichData)
      {
         // Without a cached value there is nothing valid to return, so the caller gets
         // NotInitializedException rather than an empty result.
         case 0:
         {
              if (theCachedValue != null)
              {
                result.setValue(new Integer(theCachedValue.intValue()));
              }
              else
              {
                  //  Not initialized yet, can't return valid value
                  //  so throw an exception
                  throw new NotInitializedException();
              }
         }
         break;

         case 1:
         {
              result.setValue(new Availability(theCachedValue != null));
         }
         break;

        // Selector 3 returns a formatter; 2 and every other unlisted selector fall to the error
        // branch.
        case 3:
        {
          result.setValue(new NumberFormatter(kDataObjectName, 4, 0));
        }
        break;

         default:
         {
            // Invalid whichData
            result.setError();
         }
         break;
      }

      return result;
   }

   //------------------------------------------------------------
   /**
    * Fetch the data (will not pull from cache)
    *
    * @param aObjectId
    * @return GetResult
    * @throws InvalidObjectIdException, CommunicationException
    */
   public GetResult getNonCachedData(ObjectId aObjectId) throws InvalidObjectIdException, CommunicationException
   {
      if ((aObjectId == null) ||
          (aObjectId.equals(kObjectId) == false))
      {
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      String stringData = null;

      try
      {
        // The action is passed as null, which turns the frame into a query for kOutletId; any
        // exception from the link is rethrown as CommunicationException.
        stringData = cleanResponse(
           DoubleByteDataObject.write(theDeviceTranslator,
                                 String.valueOf(kDeviceId),
                                 String.valueOf(kFunctionId),
                                 null, String.valueOf(kOutletId)));
      }
      catch (Exception e)
      {
        throw new CommunicationException(e);
      }

      if (stringData != null)
      {
        // Only a reply that starts with the outlet prefix is used; the first two characters, the
        // id and the colon, are dropped, so a reply of the id, ':' and "30" leaves "30".
        if (stringData.startsWith(String.valueOf(kOutletId) + ":"))
        {
          stringData = stringData.substring(2);
        }
        else
        {
          stringData = null;
        }
      }

      // The remaining text must be numeric and within 0..9999; a missing prefix has already set it
      // to null, so such replies also end up as an error result.
      if (!validateResponse(stringData) )
      {
         if(OEMDebug.OEM)
           OEMDebug.log(kDataObjectName + " unknown response " + stringData);
         result.setError();
      }
      else
      {
         // The value is handed back as a String; updateData converts it to an Integer before
         // caching.
         result.setValue((Object) stringData);
      }

      return result;
   }

   //------------------------------------------------------------
   /**
    * Changes the reboot duration of an outlet as given by an OutletCommand
    *
    * @param aObjectId
    * @param data
    * @param aResult
    * @throws InvalidObjectIdException, CommunicationException, InvalidValueException
    */
  public void setData(ObjectId aObjectId, Object data, SetResult aResult)
      throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
    if (aObjectId == null || !aObjectId.equals(kObjectId))
    {
      throw new InvalidObjectIdException();
    }

    if (!(data instanceof OutletCommand))
    {
      throw new InvalidValueException();
    }
    OutletCommand oc = (OutletCommand) data;

    String stringData = String.valueOf(oc.getOutletId());
    int action = 0;

    // Command codes 0 to 3 step the duration by +1, -1, +10 and -10; 4 sets an absolute value
    // taken from the command; any other code throws InvalidValueException.
    switch (oc.getCommand())
    {
      case 0:
        action = kActionIncBy1;
        break;
      case 1:
        action = kActionDecBy1;
        break;
      case 2:
        action = kActionIncBy10;
        break;
      case 3:
        action = kActionDecBy10;
        break;
      case 4:
        action = kActionSet;
        // The requested duration is checked with the same 0..9999 rule as device replies, so a
        // negative or too-large value is rejected before anything is sent.
        String duration = String.valueOf(oc.getValue());
        if (!validateResponse(duration))
        {
          throw new InvalidValueException();
        }
        else
        {
          // When the requested duration equals the cached one, success is reported and nothing is
          // sent.
          if ( (theCachedValue != null) &&
               (theCachedValue.equals(Integer.valueOf(duration))) )
          {
           aResult.setSuccessful(true);
           return;
          }
          else
          {
            // The payload becomes the outlet id, ':' and the duration; outlet 2 set to 30 sends
            // "2:30".
            stringData = stringData.concat(":" + duration);
          }
        }
        break;
      default:
         throw new InvalidValueException();
    }

    String returnData = null;
    try
    {
      // Any failure on the link is rethrown as CommunicationException, leaving the cache
      // unchanged.
      returnData = cleanResponse(
          DoubleByteDataObject.write(theDeviceTranslator,
                              String.valueOf(kDeviceId),
                              String.valueOf(kFunctionId),
                              String.valueOf((char) action), stringData));
    }
    catch (Exception e)
    {
       throw new CommunicationException(e);
    }

    if (returnData != null)
    {
      // A set must be echoed back exactly as sent ("2:30" for "2:30"); a step reply only needs the
      // "<outlet>:" prefix, because the new value is not known beforehand.
      if (action == kActionSet)
      {
        if (returnData.equals(stringData))
        {
          // Dropping two characters removes a one-character id and its colon, so "2:30" leaves
          // "30".
          returnData = returnData.substring(2);
        }
        else
        {
          returnData = null;
        }
      }
      else
      {
        if (returnData.startsWith(String.valueOf(oc.getOutletId()) + ":"))
        {
          returnData = returnData.substring(2);
        }
        else
        {
          returnData = null;
        }
      }
    }

    // Only a numeric reply within range updates the cache and notifies the monitor; otherwise the
    // set is reported as unsuccessful without throwing.
    boolean result = validateResponse(returnData);
    if (result)
    {
        theCachedValue = Integer.valueOf(returnData);
        theStateMonitor.dataChangeNotify(kObjectId,theCachedValue);
        aResult.setSuccessful(result);
      }
    else
    {
      aResult.setSuccessful(result);
    }
      }

   //------------------------------------------------------------
   /**
    * Checks whether the value is numeric and within 0..9999
    *
    * @param stringData the data from the device
    * @return boolean
    */
   private boolean validateResponse(String stringData)
   {
      boolean result = true;
      // Both the request value in setData and the stripped device replies are checked here; null
      // fails first, so parseInt is never reached with null.
      if ((stringData == null) ||
          !isNumericString(stringData) ||
          (Integer.parseInt(stringData) > 9999)  ||
          (Integer.parseInt(stringData) < 0))
      {
         result = false;
      }
      return result;
   }


   /**
    * Indicates that this value can change on the device
    *
    * @return boolean
    */
   public boolean isDynamic()
   {
      return true;
   }



   /**
    * @see com.meldevo.m11.components.PowerSource.Interfaces.IUpdatable#updateData()
    */
   public void updateData()
   throws InvalidValueException
   {
     try
     {
       // Polls the device; an error result is turned into InvalidValueException for the caller.
       GetResult getResult = getNonCachedData(kObjectId);

       if (getResult.hasError())
       {
         throw new InvalidValueException();
       }

       // getNonCachedData delivers the validated numeric string
       Integer newValue = Integer.valueOf((String) getResult.getValue());
       // The monitor is notified only when the polled value is new or differs from the cached one.
       if ( (theCachedValue == null) ||
            !theCachedValue.equals(newValue) )
       {
         theCachedValue = newValue;
         theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
       }
     }
     catch (CommunicationException e)
     {
       DEBUG.Trace("OutletRebootDuration comm err");
       // A communication failure leaves the cache untouched and is reported as value 2 under
       // kDetectDeviceId instead of being thrown.
       theStateMonitor.dataChangeNotify(kDetectDeviceId,
 new Integer(2));
     }
     catch (InvalidObjectIdException e)
     {
       DEBUG.Trace("OutletRebootDuration invalid object id");
     }
   }

}
