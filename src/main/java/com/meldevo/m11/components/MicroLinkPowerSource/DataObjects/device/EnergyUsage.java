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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatValidator;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/**
 * This class represents the data object that deals with the energy usage
 * of the device (EnergyUsage).
 *
 */
public class EnergyUsage extends BaseDataObject implements IReadableDataObject,
		IUpdatableDataObject {

   /**
    * Defined once here so every DataChange, query and lookup in this class uses the same id.
    */
   private static final String kDataObjectName = "EnergyUsage";
   private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.EnergyUsage.kOid;
   private IDeviceTranslator theDeviceTranslator;
   private Float theCachedValue;
   private IConverter theConverter;
   private IValidator theValidator;

   /**
    * Constructor. Initializes all fields
    *
    * @param deviceTranslator -
    *           the device translator.
    */

   public EnergyUsage(IDeviceTranslator deviceTranslator) {
      // The translator is used on every non-cached read, so it must be set before updateData or
      // getNonCachedData runs.
      theDeviceTranslator = deviceTranslator;
      setDataObjectName(kDataObjectName);
      // Dynamic, so the cached value is expected to be refreshed by repeated updateData calls.
      setDynamic(true);
      addSupportedOid(kObjectId);
      theValidator = new FloatValidator(theDeviceTranslator, kObjectId);
      // The same converter instance is reused for every reading.
      theConverter = new FloatConverter(-2);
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
		throws InvalidObjectIdException, NotInitializedException {

		if (!supportsOid(oid)) {
         DEBUG.Trace("EnergyUsage invalid oid exception");
			throw new InvalidObjectIdException();
		}

      GetResult result = new GetResult();

		// Attribute 0 is the value, 1 says whether a value exists and 3 gives a formatter. Any
		// other attribute, including 2, returns an error result instead of throwing.
		switch (attribute) {
			case 0: // value
            // The cache stays null until the first successful updateData. Reading the value before
            // then is reported as not initialized, not as a null value.
            if (null == theCachedValue) {
					throw new NotInitializedException();
            }
            result.setValue(theCachedValue);
				break;
			case 1: // value state
            // This state check never throws, so callers can test availability before asking for
            // attribute 0.
            result.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
				break;
			case 3: // formatter
            result.setValue(new NumberFormatter(this));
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
		throws InvalidObjectIdException, CommunicationException, InvalidValueException {

      if (!supportsOid(oid)) {
         DEBUG.Trace("EnergyUsage invalid oid exception");
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      IUsageData usageData = null;

		// Translator failures are mapped onto the three exception types this method declares. Any
		// other kind of exception is reported as a communication failure.
		try {
         usageData = theDeviceTranslator.queryDevice(kObjectId.toString());
      } catch (Exception e) {
		   if (e instanceof InvalidValueException) {
	         throw new InvalidValueException(e);
		   } else if (e instanceof InvalidObjectIdException) {
            throw new InvalidObjectIdException(e);
         }
         throw new CommunicationException(e);
      }

      // A missing reply, or a reply without data, is treated as an invalid value rather than as an
      // empty result.
      if (usageData != null && usageData.isDataPresent()) {

         Object value = theConverter.convertToComponentFormat(usageData);

         // The converted value is checked before it is returned, so a value that fails validation
         // never reaches the cache.
         if ( theValidator.validateValue(value) ){
            result.setValue(value);
         }else {
            if (M11Debug.Development)
            {
               M11Debug.log("EnergyUsage validate failed " + usageData);
            }
            throw new InvalidValueException();
         }
      } else {
         if (M11Debug.Development)
         {
            M11Debug.log("EnergyUsage not present " + usageData);
         }
         throw new InvalidValueException ();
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
   public Vector updateData () throws InvalidValueException, CommunicationException
   {
      GetResult usageResult = null;
      Float newValue;
      Vector dataChanges = null;

      try {
         usageResult = getNonCachedData(kObjectId);
         // If the result carries an error flag, it is treated the same as an invalid reading.
         if (usageResult.hasError()) {
            throw new InvalidValueException ();
         }
      } catch (InvalidObjectIdException e) {
      }

      assert (usageResult != null);
      newValue = (Float) usageResult.getValue();

      // A DataChange is only produced when the value differs from the cache, or on the first
      // reading.
      if ((null == theCachedValue) || !theCachedValue.equals(newValue)) {
         /* The value changed, so update the cache */
         theCachedValue = newValue;
         dataChanges = new Vector();
         dataChanges.addElement(new DataChange(kObjectId, theCachedValue));
      }
      // Returns null, not an empty Vector, when nothing changed. Callers must handle null.
      return dataChanges;

   }

}
