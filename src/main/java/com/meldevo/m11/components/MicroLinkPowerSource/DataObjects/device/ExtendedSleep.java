package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Exceptions.DeviceClosedException;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.powerSource.XSleepInitialized;
import com.meldevo.m11.ds.powersource.configuration.SleepTime;
import com.meldevo.m11.ds.powersource.control.Sleep;

import java.util.Vector;

/**
 * This class represents the data object for the extended sleep object id.  It
 * is an internal data object that is created so the component can be initialized.
 */

public class ExtendedSleep extends BaseDataObject implements
		IReadableDataObject, IUpdatableDataObject {

   private static final String kDataObjectName = "ExtendedSleep";
   private static final ObjectId kSleepOid = Sleep.kOid;
   private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.control.ExtendedSleep.kOid;
   /**
    * Sleep time is queried by its string form, which is the key the translator accepts.
    */
   private static final String kSleepTime = SleepTime.kOid.toString();
   private static final int kNotSupported = 0;
   private static final int kIsSupported= 1;
   /**
    * 359.9 hours times 3600 is 1,295,640 seconds, the threshold used in updateData.
    */
   private static final float kExtendedSleepHours = 359.9F;
   private static final float kHoursToSeconds = 3600.0F;
   /**
    * 14 days in seconds: 60 * 60 * 24 * 14 = 1,209,600.
    */
   private static final float kTwoWeeks = 60 * 60 * 24 * 14;
   private IDeviceTranslator theDeviceTranslator;
   private IndependentPowerSource thePowerSource;
   private String theCachedValue;

   /**
    * Constructor. Initializes all fields
    *
    * @param translator -
    *           the device translator.
    * @param powerSource -
    *           the power source that receives the initialization event.
    */

   public ExtendedSleep(IDeviceTranslator translator, IndependentPowerSource powerSource) {
      thePowerSource = powerSource;
      theDeviceTranslator = translator;
      setDataObjectName(kDataObjectName);
      // Not dynamic, so the support flag is computed once rather than refreshed on every cycle.
      setDynamic(false);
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
		throws InvalidObjectIdException, NotInitializedException {

		if (!supportsOid(oid)) {
			throw new InvalidObjectIdException();
		}

      GetResult result = new GetResult();

		// Attribute mapping matches the other data objects: 0 is the value, 1 is the value state,
		// 3 is the formatter, and anything else is an error.
		switch (attribute) {
			case 0: // value
            if (null == theCachedValue) {
					throw new NotInitializedException();
            }
            // The cached value is "0" or "1" as a String, not an Integer.
            result.setValue(theCachedValue);
				break;
			case 1: // value state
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
		throws InvalidObjectIdException, CommunicationException {

      if (!supportsOid(oid)) {
         throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      Integer[] range = null;

		try {
         // The query asks for the range of the Sleep object, not of this object's own id.
         range = (java.lang.Integer[]) theDeviceTranslator.queryRange(kSleepOid.toString());
      } catch (DeviceClosedException e) {
         throw new CommunicationException(e.getMessage(), e);
      }

      // Index 1 holds the upper bound. If the range has one element or fewer, the result carries
      // no value.
      if (range.length  > 1) {
         result.setValue(range[1]);
      }

      return result;
   }

   /**
    * Gets the data values from the hardware and stores them.
    *
    * @return a list of the oids/attributes whose values were changed
    */

   @Override
   public Vector<DataChange> updateData () {

      Vector dataChanges = new Vector();
      Integer result     = kNotSupported;
      Integer[] range    = null;
      // Stays 0 when the range query fails or is too short, which leaves the result not supported.
      float sleepTimes   = 0;

      try {
         // A failure here is only logged, so the support check still runs with a maximum of 0.
         range = (java.lang.Integer[]) theDeviceTranslator.queryRange(kSleepTime);
      } catch (Exception e) {
         if (M11Debug.Development) {
            M11Debug.log("Could not retrieve the maximum sleep time: " + e.getMessage());
         }
      }

      if (range != null && range.length > 1) {
         sleepTimes = range[1].floatValue();
      }

      /* Extended sleep is supported when the maximum sleep time reaches 359.9 hours
       * (in seconds) or is exactly two weeks.
       */
      if (sleepTimes >= 1.29564E06F) {
         // 1.29564E06F equals kExtendedSleepHours * kHoursToSeconds. For example, a maximum of
         // 1,300,000 seconds counts as supported.
         result = kIsSupported;
      }

      // Exact float equality: only a maximum of exactly 1,209,600 seconds qualifies. A value such
      // as 1,209,599 does not.
      if (sleepTimes == kTwoWeeks) {
         result = kIsSupported;
      }

      /* Allow the Lynx DSP to use this object */
      try
      {
         // If isLynxDSP reports true, support is forced on whatever the sleep range is. A failure
         // of this check leaves the earlier result unchanged.
         if( theDeviceTranslator.isLynxDSP() )
         {
            result = kIsSupported;
         }
      }
      catch( CommunicationException e ) {
         if (M11Debug.Development) {
            M11Debug.log(e.getMessage());
         }
      }

      /* The result is always stored and reported as a change. */
      theCachedValue = result.toString();
      // A change is reported on every call, even when the value is the same as before.
      dataChanges.addElement(new DataChange(kObjectId, theCachedValue));

      // The initialization event is sent only after the cache is set, so anything handling the
      // event can already read the value.
      thePowerSource.sendEvent(new Event(XSleepInitialized.kOid, true));

      return dataChanges;
   }
}
