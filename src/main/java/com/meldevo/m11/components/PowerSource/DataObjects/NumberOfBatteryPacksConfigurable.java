/*
 * Holds the number of battery packs configured on the device as a cached Integer and reads and
 * writes it over the device link. getData answers only from theCachedValue, which updateData fills
 * by polling getNonCachedData; the poll sends kUPSLinkCommand and accepts exactly three numeric
 * characters. setData reads the current value first, picks "-" or "+" from the direction of the
 * change, sends the new value padded to three digits, and caches it only once the device echoes
 * the same number. Each change to the cache is reported to theStateMonitor, and a failed poll
 * reports value 2 under kDetectDeviceId.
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
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This object contains the number of battery packs configured on the device.
 *
 */
public class NumberOfBatteryPacksConfigurable extends BaseDataObject implements IDataObject, IUpdatable
{
   //============================================================
   // Data Members

   /** The communication to be used for I/O */
   private IDeviceTranslator theDeviceTranslator = null;

   /**
    * Receives dataChangeNotify after a confirmed write, after a poll that finds a new value, and
    * after a poll that fails to communicate.
    */
   private IStateMonitor theStateMonitor;

   /**
    * Every public entry point throws InvalidObjectIdException for any other id, including null.
    */
   private static final ObjectId kObjectId = NumberOfBatteriesConfigurable.kOid;

   /**
    * The same command string reads the value and, together with an edit sign, writes it.
    */
   private final static String kUPSLinkCommand = ">";
   /**
    * Sent with a write when the new value is lower than the value read from the device;
    * kEditPositive is sent otherwise, including when the read failed.
    */
   private final static String kEditNegative  = "-";
   private final static String kEditPositive  = "+";

   private final static String kDataObjectName = "NumberOfBatteryPacksConfigurable";

   /**
    * Null until updateData or a confirmed setData stores a value; getData never contacts the
    * device and depends on this field alone.
    */
   private Integer theCachedValue;

   //============================================================
   // Methods

   /**
    * Constructor
    *
    * @param theStateMonitor
    * @param theDeviceTranslator
    */
   public NumberOfBatteryPacksConfigurable(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
   {
      this.theDeviceTranslator = theDeviceTranslator;
      this.theStateMonitor = theStateMonitor;

      setDataObjectName( kDataObjectName );
      addSupportedOid(kObjectId);
   }

   //============================================================

   /**
    * Fetch the data
    *
    * @param aObjectId
    * @param whichData
    * @return GetResult
    * @throws InvalidObjectIdException
    * @exception NotInitializedException
    */
   public GetResult getData(ObjectId aObjectId, int whichData)
      throws InvalidObjectIdException, NotInitializedException
   {
      if (aObjectId == null ||
      !aObjectId.equals(kObjectId))
      {
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      // 0 returns the cached value, 1 its availability and 3 a formatter; 2 and every other
      // selector return an error result rather than throwing.
      switch (whichData)
      {
         case 0:
         {
             // Before the first poll there is no value to report, so the caller gets
             // NotInitializedException rather than an empty result.
             if (theCachedValue != null) {
                  result.setValue(new Integer(theCachedValue.intValue()));
               } else {
                  //  Not initialized yet, can't return valid value
                  //  so throw an exception
                  throw new NotInitializedException();
               }

         }
         break;

         case 1:
         {
            // Reports true as soon as any value has been cached, so callers can check this before
            // asking for selector 0.
            result.setValue(new Availability(theCachedValue != null));
         }
         break;

         case 3:
         {
            result.setValue(new NumberFormatter(kDataObjectName,
                                                3,
                                                0));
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
   public GetResult getNonCachedData(ObjectId aObjectId)
      throws InvalidObjectIdException, CommunicationException
   {
      if (aObjectId == null ||
      !aObjectId.equals(kObjectId))
      {
         throw new InvalidObjectIdException();
      }

    GetResult result = new GetResult();

    String response = cleanResponse(EepromSelectDataObject.selectGetNonCached(
                    theDeviceTranslator,
                    kUPSLinkCommand));

    // Only a reply of exactly three numeric characters such as "012" is accepted; anything else,
    // including null, yields an error result instead of an exception.
    if ( !validateResponse(response) )
    {
         if(OEMDebug.OEM)
        OEMDebug.log("NumberOfBatteryPacksConfigurable unknown response " + response);

         result.setError();
    }
    else
    {
        // The Integer(String) constructor parses in base 10, so "012" becomes 12.
        result.setValue(new Integer(response));
    }

    return result;
   }
    //------------------------------------------------------------

   private String stripLeadingZeros(String data)
     {
      // Returns the digits after any leading zeros, with "0" for null input and for an all-zero
      // string; "042" gives "42" and "000" gives "0".
      int i, len;
      String newString = "0";
      if(null != data)
      {
         len = data.length();
         // The loop has an empty body; it only advances i past each leading '0' and stops at the
         // first other character.
         for(i=0; data.startsWith("0", i)&&(i<len); i++);
         if(i==len) newString = "0";
         else newString = data.substring(i);
      }
      return newString;
     }
    //------------------------------------------------------------
   /**
    * Writes a new number of battery packs. The current value is read first;
    * if it differs, the new value is sent as three digits together with the
    * direction of the change and the echoed value is checked.
    *
    * @param aObjectId
    * @param data the new value as Integer (0..999)
    * @param aResult
    * @throws InvalidObjectIdException
    * @throws CommunicationException
    * @exception InvalidValueException
    */
   public void setData(ObjectId aObjectId, Object data, SetResult aResult)
      throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
      if (aObjectId == null ||
      !aObjectId.equals(kObjectId))
      {
         throw new InvalidObjectIdException();
      }
      // Only an Integer in 0..999 is accepted, matching the three-digit field that is written to
      // the device.
      if (data == null ||
      !(data instanceof Integer)||
      !validateValue((Integer)data))
      {
         throw new InvalidValueException();
      }
      Integer newValue = (Integer)data;
      //Read the CUrrent Value
      String batteryData = cleanResponse(EepromSelectDataObject.selectGetNonCached(
                                   theDeviceTranslator,
                                   kUPSLinkCommand));

      // If the read or the decode fails, 0 stays as the old value, so any new value other than 0
      // is treated as a change and gets the "+" sign.
      Integer oldValue = new Integer(0);
        try
        {
          // Zeros are stripped first because Integer.decode reads a leading 0 as octal: "010"
          // would decode to 8 and "009" would throw.
          oldValue =  Integer.decode(stripLeadingZeros(batteryData));
        }
        catch (Exception ex)

        {
               //do nothing
        }
      // When the device already holds the requested value nothing is sent and the cache is left as
      // it is, but the write is still reported as successful.
      if (!(oldValue.equals(newValue)))
      {
         String upDownArrow = null;
          if (newValue.intValue() < oldValue.intValue())
           {
              upDownArrow =  kEditNegative;
           }
          else
           {
             upDownArrow =  kEditPositive;
           }

         String new_val;
         // Pads to three digits: 7 becomes "007", 42 becomes "042" and 123 stays "123".
         if(newValue.intValue() > 99) //Add no leading zeros
           {
            new_val = new String(newValue.toString());
           }
         else if(newValue.intValue() > 9) //Add 1 leading zero
           {
            new_val = new String("0" + newValue.toString());
           }
         else //Add 2 leading zeros
         {
            new_val = new String("00" + newValue.toString());
         }
         //Set The Value
         String result =  EepromSelectDataObject.eepromSelectSetCommon(
                       theDeviceTranslator,
                       new_val,//String
                       kUPSLinkCommand,
                       upDownArrow);
         // A null reply means no echo was received, and the write is treated as a communication
         // failure.
         if(result == null)
           {
              throw new CommunicationException();
           }
         // The echo is parsed in base 10, so "042" matches 42; a different number means the device
         // did not take the value, and the cache is left unchanged.
         int readVal = Integer.parseInt(result);
         if(readVal != newValue.intValue())
           {
              throw new CommunicationException();
           }
           // The cache is updated only after a confirmed echo, so it never holds a value the
           // device rejected.
           theCachedValue = newValue;
           theStateMonitor.dataChangeNotify(kObjectId,theCachedValue);
      }
         aResult.setSuccessful(true);
   }
   //------------------------------------------------------------

   /**
    * Indicates that this value can change on the device
    *
    * @return boolean
    */
   public boolean isDynamic()
   {
      return true;
   }

   //------------------------------------------------------------

   /**
    * Checks whether the value to write is within 0..999
    *
    * @return boolean
    */
   private boolean validateValue(Integer number)
   {
      boolean result = true;
      // The null check is repeated here so the method can also be called on its own.
      if ((number == null)         ||
           (number.intValue() > 999) ||
           (number.intValue() < 0))
      {
         result = false;
      }

      return result;
   }

   //------------------------------------------------------------

   /**
    * Checks whether the data from the UPS is valid
    *
    * @param stringData
    *          the data from the device
    *
    * @return boolean
    */
   private boolean validateResponse(String stringData)
   {
      boolean result = true;

      if ((stringData == null) ||
           (stringData.length() != 3) ||
           !isNumericString(stringData))
      {
         result = false;
      }
      return result;
   }
   public void updateData() throws InvalidValueException
   {
     try
     {
       // Polls the device and pushes the result into the cache; an error result becomes an
       // InvalidValueException for the caller.
       GetResult getResult = getNonCachedData(kObjectId);

       if (getResult.hasError())
       {
         throw new InvalidValueException();
       }

       Integer newValue = (Integer) getResult.getValue();
       // The monitor is notified only when the value is new or differs from the cached one, so
       // repeated polls that return the same value stay silent.
       if (theCachedValue == null || !newValue.equals(theCachedValue))
 {
   theCachedValue = newValue;
   theStateMonitor.dataChangeNotify(kObjectId, theCachedValue);
 }
     }
     catch (CommunicationException e)
     {
       DEBUG.Trace("NumberOfBatteryPacksConfigurable comm err");
       // A communication failure leaves the cache untouched and is reported as value 2 under the
       // shared kDetectDeviceId instead of being thrown.
       theStateMonitor.dataChangeNotify(kDetectDeviceId,
new Integer(2));
     }
     catch (InvalidObjectIdException e)
     {
       DEBUG.Trace("NumberOfBatteryPacksConfigurable invalid object id");
     }
   }

}
