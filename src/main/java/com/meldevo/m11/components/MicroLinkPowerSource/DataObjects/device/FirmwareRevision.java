package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.LegacyFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.USBFirmwareRevision;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents the data object that contains the device Firmware
 * revision.
 *
 */
public class FirmwareRevision extends BaseDataObject implements
      IReadableDataObject, IUpdatableDataObject
{

   private static final Logger theLogger = LogManager.getLogger(FirmwareRevision.class);
   private static final String kDataObjectName = "FirmwareRevision";
   private static final ObjectId kDecimalFWRevOid = DecimalFirmwareRevision.kOid;
   private static final ObjectId kUSBFWRevOid = USBFirmwareRevision.kOid;
   private static final ObjectId kFirmwareRevOid = com.meldevo.m11.ds.powersource.identification.FirmwareRevision.kOid;
   private static final ObjectId kLegacyFWRevOid = LegacyFirmwareRevision.kOid;
   private IDeviceTranslator theDeviceTranslator;
   private String theCachedDecimalValue;
   private String theCachedUSBValue;
   private String theDummyLegacyFWRev;
   private IValidator theValidator;
   /**
    * Fixed strings served for the legacy id. Which one is used depends on the isLynxDSP check made
    * in getNonCachedData.
    */
   private static final String kFakeLegacyOnLineFWRev = "5YX";
   private static final String kFakeLegacySUFWRev = "4WX";

   /**
    * Constructor. Initializes all fields
    *
    * @param deviceTranslator -
    *           the device translator.
    */

   public FirmwareRevision(IDeviceTranslator deviceTranslator)
   {
      theDeviceTranslator = deviceTranslator;
      setDataObjectName(kDataObjectName);
      setDynamic(false);
      // Four ids are served by one object. The decimal id and the generic firmware id share one
      // cached value.
      addSupportedOid(kDecimalFWRevOid);
      addSupportedOid(kUSBFWRevOid);
      addSupportedOid(kFirmwareRevOid);
      addSupportedOid(kLegacyFWRevOid);
      // Until getNonCachedData runs, the legacy id reports kFakeLegacySUFWRev.
      theDummyLegacyFWRev = kFakeLegacySUFWRev;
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
            M11Debug.log("FirmwareRevision invalid oid exception");
         }
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();

      switch (attribute)
      {
         case 0: // value
            if (oid.equals(kDecimalFWRevOid) || oid.equals(kFirmwareRevOid))
            {
               if (null == theCachedDecimalValue)
               {
                  throw new NotInitializedException();
               }
               result.setValue(theCachedDecimalValue);
            }
            else if (oid.equals(kLegacyFWRevOid))
            {
               // The legacy id never throws NotInitializedException, because this field is never
               // null.
               result.setValue(theDummyLegacyFWRev);
            }
            else
            {
               // Any other supported id reaches this point, which in practice is the USB id.
               if (null == theCachedUSBValue)
               {
                  throw new NotInitializedException();
               }
               // updateData fills the USB cache with the same revision, so this throws only before
               // the first update.
               result.setValue(theCachedUSBValue);
            }
            break;
         case 1: // value state
            // The legacy id is always available, because its value is never null.
            if (oid.equals(kDecimalFWRevOid) || oid.equals(kFirmwareRevOid))
            {
               result.setValue(null != theCachedDecimalValue ? kAvailable
                     : kNotAvailable);
            }
            else if (oid.equals(kLegacyFWRevOid))
            {
               result.setValue(kAvailable);
            }
            else
            {
               result.setValue(null != theCachedUSBValue ? kAvailable
                     : kNotAvailable);
            }
            break;
         case 3: // formatter
            result.setValue(new SimpleFormatter(this));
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
            M11Debug.log("FirmwareRevision invalid oid exception");
         }
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();

      // The revision comes from the registered manufacturer data, not from the translator. The
      // requested id does not change what is read.
      IManufacturerData manufacturerData = DataModelRegistry.getDataModel(IManufacturerData.class);
      if(manufacturerData != null)
      {
         result.setValue(manufacturerData.getFirmwareRevision());
      }
      else
      {
         // With no manufacturer data registered, the result is an empty string. That string still
         // gets cached and reported as a change.
         result.setValue("");
      }

      // This call has a side effect: it chooses the legacy revision string that getData will
      // return for the legacy id.
      if(this.isLynxDSP() )
      {
         theDummyLegacyFWRev = kFakeLegacyOnLineFWRev;
      }
      else
      {
         theDummyLegacyFWRev = kFakeLegacySUFWRev;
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
    */
   @Override
   public Vector updateData() throws InvalidValueException, CommunicationException
   {
      Object decimalObject = null;
      Object usbObject = null;
      GetResult decimalResult = null;
      String newDecimalValue;
      Vector dataChanges = new Vector();

      try
      {
         decimalResult = getNonCachedData(kDecimalFWRevOid);
         if (decimalResult.hasError())
         {
            throw new InvalidValueException();
         }
      }
      catch (InvalidObjectIdException e)
      {
      }

      assert (decimalResult != null);
      newDecimalValue = (String) decimalResult.getValue();

      // When the revision changes, both the decimal id and the generic firmware id are reported,
      // because they share one value.
      if ( (null == theCachedDecimalValue)
            || !theCachedDecimalValue.equals(newDecimalValue))
      {
         /* The value changed, so update the cache */
         theCachedDecimalValue = newDecimalValue;
         // Logs the new revision at warn level, which only happens when the value has changed.
         theLogger.warn(newDecimalValue);
         dataChanges.addElement(new DataChange(kDecimalFWRevOid,
               theCachedDecimalValue));
         dataChanges.addElement(new DataChange(kFirmwareRevOid,
               theCachedDecimalValue));
      }
      if ( (null == theCachedUSBValue)
            || !theCachedUSBValue.equals(newDecimalValue))
      {
         theCachedUSBValue = newDecimalValue;
         dataChanges.addElement(new DataChange(kUSBFWRevOid,
               theCachedUSBValue));
      }

      // An empty Vector, never null, is returned when nothing changed.
      return (dataChanges);

   }

   /**
    * A communication failure is treated as "not Lynx" rather than passed to the caller.
    */
   private boolean isLynxDSP()
   {
      boolean lynx = false;

      try
      {
        lynx = theDeviceTranslator.isLynxDSP();
      }
      catch (CommunicationException e)
      {
        if(M11Debug.Development)
        {
        M11Debug.log(e);
        }
      }
      if(M11Debug.Development)
      {
      M11Debug.log("isLynx :"+lynx);
      }
      return lynx;
   }
}
