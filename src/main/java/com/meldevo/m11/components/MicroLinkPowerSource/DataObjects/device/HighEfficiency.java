package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * This class represents the data object that deals with the high efficiency
 * UPS state.
 *
 */
public class HighEfficiency extends BaseDataObject implements
      IReadableDataObject, IUpdatableDataObject
{

   private static final String kDataObjectName = "HighEfficiency";
   private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.HighEfficiency.kOid;
   private IDeviceTranslator theDeviceTranslator;
   private Boolean theCachedValue;
   /**
    * Bit 13 of the usage data, which is the mask value 8192.
    */
   private static long kHighEfficiency = 1 << 13;

   /**
    * Constructor. Initializes all fields
    *
    * @param deviceTranslator -
    *           the device translator.
    */

   public HighEfficiency(IDeviceTranslator deviceTranslator)
   {
      // Starts as FALSE, not null, so the value state reports available before any device reading.
      theCachedValue = Boolean.FALSE;
      theDeviceTranslator = deviceTranslator;
      setDataObjectName(kDataObjectName);
      setDynamic(true);
      addSupportedOid(kObjectId);
   }

   /**
    * Gets the cached data for the indicated OID and attribute.
    *
    * @param oid -
    *           the oid of interest
    * @param attribute -
    *           the attribute of interest
    * @return the data associated with the oid/attribute or an error
    * @throws InvalidObjectIdException -
    *            when the oid lookup fails
    */

   @Override
   public GetResult getData(ObjectId oid, int attribute)
         throws InvalidObjectIdException, NotInitializedException
   {

      if (!supportsOid(oid))
      {
         if ( M11Debug.Development )
         {
            M11Debug.log("HighEfficiency invalid oid exception");
         }
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();

      switch (attribute)
      {
         // Unlike the other objects, reading the value queries the device every time. The cache is
         // only a fallback when that query fails.
         case 0: // value
            Boolean value = theCachedValue;
            try
            {
               GetResult data = getNonCachedData(oid);
               // A successful read is returned directly; the cache is left for updateData to compare.
               value = (Boolean) data.getValue();
            }
            catch (Exception e)
            {
               if ( M11Debug.Development )
               {
                  M11Debug.log( kDataObjectName + " exception: " + e );
               }
            }

            if (null == value)
            {
               throw new NotInitializedException();
            }
            result.setValue(value);
            break;

         case 1: // value state
            result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
            break;
         case 3: // formatter
            result.setValue(new TranslatingFormatter(this));
            break;
         default:
            result.setError();
            break;
      }
      return result;
   }

   /**
    * Gets the data for the indicated OID and attribute (not from cached
    * values).
    *
    * @param oid -
    *           the oid of interest
    * @return the data associated with the oid/attribute or an error
    * @throws InvalidObjectIdException -
    *            when the oid lookup fails
    */

   @Override
   public GetResult getNonCachedData(ObjectId oid)
         throws InvalidObjectIdException, CommunicationException,
         InvalidValueException
   {

      if (!supportsOid(oid))
      {
         if ( M11Debug.Development )
         {
            M11Debug.log("HighEfficiency invalid oid exception");
         }
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      IUsageData usageData = null;

      try
      {
         usageData = theDeviceTranslator.queryDevice(kObjectId
               .toString());
      }
      catch (Exception e)
      {
         if (e instanceof InvalidValueException)
         {
            throw new InvalidValueException(e);
         }
         else if (e instanceof InvalidObjectIdException)
         {
            throw new InvalidObjectIdException(e);
         }
         throw new CommunicationException(e);
      }

      if (usageData != null && usageData.isDataPresent())
      {
         // The flag is the result of testing the kHighEfficiency bit in the usage data.
         Boolean highEfficiency = getBooleanValue(kDataObjectName, usageData,
               kHighEfficiency);
         result.setValue(highEfficiency);
      }
      else
      {
         if ( M11Debug.Development )
         {
            M11Debug.log(kDataObjectName + " not present " + usageData);
         }
         throw new InvalidValueException();
      }
      return result;
   }

   /**
    * Gets the data values from the hardware and stores them.
    *
    * @return a list of the oids/attributes whose values were changed.
    * @throws InvalidValueException -
    *            if a response is not available
    * @throws CommunicationException -
    *
    */
   @Override
   public Vector updateData() throws InvalidValueException, CommunicationException
   {
      GetResult usageResult = null;
      Boolean newValue;
      Vector dataChanges = null;

      try
      {
         usageResult = getNonCachedData(kObjectId);
         if (usageResult.hasError())
         {
            throw new InvalidValueException();
         }
      }
      catch (InvalidObjectIdException e)
      {
      }

      assert (usageResult != null);
      newValue = (Boolean) usageResult.getValue();

      if ( M11Debug.Development )
      {
         M11Debug.log( kDataObjectName + " [Cached Value = " + theCachedValue + ", New Value = " + newValue + "]");
      }

      // Only this method refreshes the cache, so every change is reported here.
      if ((null == theCachedValue) || !theCachedValue.equals(newValue))
      {
         /* The value changed, so update the cache */
         theCachedValue = newValue;
         dataChanges = new Vector();
         dataChanges.addElement(new DataChange(kObjectId, theCachedValue));
      }
      // Returns null when the value is unchanged.
      return dataChanges;
   }
}
