package com.meldevo.m11.components.USBPowerSource.utils;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IValidator;

/**
 * Default Validator, ensures that the Component's Integer value is with in the lower and upper bounds specified.
 */
public class IntegerValidator
  extends BaseValidator
  implements IValidator
{
  private IDeviceTranslator theDT;
  private ObjectId theObjectId;
  /**
   * False until a two-element range is read from the device. Once set, the bounds are never
   * queried again.
   */
  private boolean theRangeSuccessfullyQueriedFlag;
  private int theMax = 0;
  /**
   * These 0..0 defaults accept only 0 until the device range is known.
   */
  private int theMin = 0;

  /**
   * Constructs an IntegerValidator object
   */
  public IntegerValidator(int theMin, int theMax)
  {
    this.theMax = theMax;
    this.theMin = theMin;
  }
  
  
  /**
   * Constructs IntegerValidator - NOTE: this will querry the device for it's max/min range.
   */
  public IntegerValidator(IDeviceTranslator aDT, ObjectId anObjectId)
  {
    theDT = aDT;
    theObjectId = anObjectId;
  }

  /**
   * Returns Validation status.  Pass in a value, get back a true or false
   * indicating whether it's ok.
   */
  public boolean validateValue(Object aValue)
  {
    if(aValue == null
    || !(aValue instanceof Integer)
    )
    {
      return false;
    }

    final int theVal = ((Integer)aValue).intValue();
    
    // The range is queried on each call until one succeeds, so a failing device is asked again on
    // every validation.
    determineMinMax();
    
    // Both bounds are inclusive.
    if(theVal < theMin
    || theVal > theMax
    )
    {
      return false;
    }

    return true;
  }
  
  /**
   * This will querry the device for its range, if that range had not yet been successfully queried.
   */
  private void determineMinMax()
  {
    if(!theRangeSuccessfullyQueriedFlag
    && theDT != null
    && theObjectId != null)
    {
      //Determine & set Max and Min.
      Integer[] theRangeArr = null;
      try{//Sometimes there will be exceptions here. Leave the Mins & Max at their defaults.
        // Any exception, including a ClassCastException when the result is not an Integer[], keeps
        // the current bounds.
        theRangeArr = (Integer[])(theDT.queryRange(theObjectId.toString()));
      }catch(Exception e){}//Sometimes Querry Range is not supported for the device. In this case, leave the defaults
      // A single max-only element is not used. The first element is taken as min and the second as
      // max.
      if(theRangeArr != null
      &&(theRangeArr.length == 2))
      {
        theMin = theRangeArr[0].intValue();
        theMax = theRangeArr[1].intValue();
        theRangeSuccessfullyQueriedFlag = true;
      }
    }
    
  }

}
