package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommand;

/**
 * Set command issued by events on the PCBE m11 bus
 */


public class SetCommand implements ICommand
{
  private ObjectId theObjectId;
  private Object theValue;
  private SetResult theSetResult; // SetResult will be populated by Power Source (getRequest Successful (T/F) etc)

  public SetCommand(ObjectId anObjectId, Object aValue, SetResult aSetResult)
  {
    super();
    // All three arguments must be non-null or a NullPointerException is thrown, so execution code
    // can dereference the value and result without checks.
    if (anObjectId != null && aSetResult != null && aValue != null)
    {
      theObjectId = anObjectId;
      theValue = aValue;
      theSetResult = aSetResult;
    }
    else
    {
      throw new NullPointerException(); 
    }
  }

  public ObjectId getObjectId()
  {
    return theObjectId;
  }

  public Object getValue()
  {
    return theValue;
  }

  public SetResult getResult()
  {
    return theSetResult;
  }
  @Override
  public void setErrorResult()
  {
    // Only marks the caller-owned SetResult as unsuccessful; the caller keeps the reference and
    // reads the outcome from it.
    theSetResult.setSuccessful(false);
  }

}
