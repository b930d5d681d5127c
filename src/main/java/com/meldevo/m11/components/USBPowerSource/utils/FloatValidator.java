package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValidator;
import com.meldevo.m11.debug.DEBUG;

/**
 * Default Validator, ensures that the Component's Float value is with in the lower and upper bounds specified.
 */
public class FloatValidator extends BaseValidator implements IValidator {
  /**
   * the upper bound
   */
  private float theMax;

  /**
   * the lower bound
   */
  private float theMin;

  /**
   * the device translator used to query the range
   */
  private IDeviceTranslator theDT;

  /**
   * the object id whose range is queried
   */
  private ObjectId theObjectId;

  /**
   * whether the range has been queried from the device
   */
  private boolean theRangeSuccessfullyQueriedFlag;

  /**
   * Constructs FloatValidator object with lower and upper bounds as float values
   */
  public FloatValidator(float theMin, float theMax) {
    // The bounds are fixed here, and determineMinMax leaves them alone because no device
    // translator is set.
    this.theMax = 0f;
    this.theMin = 0f;
    this.theMax = theMax;
    this.theMin = theMin;
  }

  /**
   * Constructs FloatValidator - NOTE IT'LL QUERRY THE DEVICE FOR THE MIN/MAX RANGE
   */
  public FloatValidator(IDeviceTranslator aDT, ObjectId anObjectId) {
    // These 0..0 bounds accept only 0 until a range query succeeds.
    theMin = 0f;
    theMax = 0f;
    theObjectId = anObjectId;
    theDT = aDT;
  }

  public boolean validateValue(Object aValue) {
    if (aValue == null || !(aValue instanceof Float)) {
      return false;
    }
    float theVal = ((Float)aValue).floatValue();

    // The range is fetched lazily on each validation until a query succeeds, so an unreachable
    // device is retried on later calls.
    determineMinMax();

    // Both bounds are inclusive.
    if ((theVal < theMin) || (theVal > theMax)) {
      DEBUG.Trace("FloatValidator - discarding " + Float.toString(theVal));
      return false;
    }

    return true;
  }

  /**
   * This will querry the device for its range, if that range had not yet been successfully queried.
   */
  private void determineMinMax() {
    if (!theRangeSuccessfullyQueriedFlag && theDT != null && theObjectId != null) {
      //Determine & set Max and Min.
      Integer[] theRangeArr = null;
      try {//Sometimes there will be exceptions here. Leave the Mins & Max at their defaults.
        // Any exception, including a ClassCastException when the result is not an Integer[],
        // leaves the current bounds in place.
        theRangeArr = (Integer[])theDT.queryRange(theObjectId.toString());
      }
      catch (Exception e) {
      }//Sometimes Querry Range is not supported for the device. In this case, leave the defaults
      // Only a two-element array is used, as min then max. A one-element max-only result is
      // ignored and the query is repeated next time.
      if (theRangeArr != null && theRangeArr.length == 2) {
        theMin = theRangeArr[0].floatValue();
        theMax = theRangeArr[1].floatValue();
        theRangeSuccessfullyQueriedFlag = true;
      }
    }

  }
}
