package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.UsageObjects;

import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;

import java.util.Date;

/**
 * Holds one decoded usage value and converts it to the type a caller asks for.
 */
public interface IUsageData
{

  /**
   * Determines wether the is data present.
   * @return True if this instance has data.
   */
  public boolean isDataPresent();

  public String toString();

  /**
   * Returns the data of this class represented as a float
   * @return The float.
   */
  public Float toFloat();

  /**
   * Returns the data of this class represented as an Integer
   * @return The integer.
   */
  public Integer toInteger();

  /**
   * <p>Returns the data of this class represented as a Long
   * @return The long.
   */
  public Long toLong();

  /**
   * <p>Returns data of this class represented as a Date
   * @return The date.
   */
  public Date toDate();

  /**
   * <p>Write to the feature report for this usage.
   *
   * @param aUsage
   *          Feature Usage
   * @param aSlaveEngine
   *          Feature Report
   * @throws com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException
   * @throws InvalidValueException
   */
  public void writeMicroLinkData(Usage aUsage, SlaveEngine aSlaveEngine) throws
      MicroLinkWriteException, InvalidValueException;

} //end of IUsageData
