package com.meldevo.m11.components.MicroLinkPowerSource.protocols;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IAllowedValues;

import java.util.List;

/**
 * Allowed values given as a stepped range from min to max; the list is never set here, so getList
 * returns null.
 */
public class AllowedValuesRange implements IAllowedValues
{

  boolean theIsRangeFlag = true;

  int theMinRange;
  int theMaxRange;
  int theIncrement;

  List theList;
  public AllowedValuesRange(int theMinVal, int theMaxVal, int theIncrementVal)
  {

      this();
      this.theMinRange = theMinVal;
      this.theMaxRange = theMaxVal;
      this.theIncrement = theIncrementVal;
  }

  public AllowedValuesRange()
  {
  }

  public boolean isRange()
  {
    return theIsRangeFlag;
  }

  public int getRangeMin()
  {
    return theMinRange;
  }

  public int getRangeMax()
  {
    return theMaxRange;
  }

  public int getIncrement()
  {
    return theIncrement;
  }

  public boolean isList()
  {
    return !theIsRangeFlag;
  }

  public List getList()
  {
    return theList;
  }

  public void setRangeMin(int theMinVal)
  {
      theMinRange = theMinVal;
  }
  public void setRangeMax(int theMaxVal)
  {
    theMaxRange = theMaxVal;
  }
  public void setIncrement(int theIncrementval)
  {
    theIncrement = theIncrementval;
  }
  /**
   * True when the value lies within min and max inclusive and is a whole number of increments from
   * min, e.g. min 0, max 100, step 5 accepts 35 but not 37. An increment of 0 places no step
   * restriction.
   */
  public boolean isInRange(int aValue)
  {
    boolean validFlag = false;

    if ((aValue >= theMinRange) && (aValue <= theMaxRange) && ((0 == theIncrement) || ( 0 == ((aValue - theMinRange) % theIncrement))) )
    {
      validFlag = true;
    }

    return validFlag;
  }


}
