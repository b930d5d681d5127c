/*
 * An IAllowedValues that always reports itself as a list. The range accessors return a fixed false
 * and zeros, and getList returns the object itself.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IAllowedValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AllowedValuesList extends ArrayList implements IAllowedValues
{

  private static final long serialVersionUID = 1314425166467811422L;

  public boolean isRange()
  {
    return false;
  }

  public int getRangeMin()
  {
    return 0;
  }

  public int getRangeMax()
  {
    return 0;
  }

  public int getIncrement()
  {
    return 0;
  }

  public boolean isList()
  {
    return true;
  }

  public List getList()
  {
    return this;
  }

  /**
   * Appends the given values to the current contents, so calling it twice keeps both sets of
   * values.
   */
  public void setList(Object[] theValueList)
  {
      addAll(Arrays.asList(theValueList));
  }

}
