package com.meldevo.m11.components.stdpowersource.dataobjects.output;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.formatters.FloatFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 ******************************************************************************
 * Data object class implementation for parameter OutputLineVoltage.
 * To verify commands use a terminal to send and receive
 * ASCII text terminated with a carriage return (CR) or line feed (LF).
 * 
 ******************************************************************************
 */

public class OutputLineVoltage extends AbstractDataObject
{
	/** Logger for Log4J */
	private static final Logger logger = LogManager.getLogger(OutputLineVoltage.class);


	/** Number of decimal digits displayed */
	private static final int kNumberOfDecimalDigits = 2;

	/** Constructs data object.
	 * 
	 * @param aDataStore  Data store for data object
	 */
	public OutputLineVoltage(DataStore aDataStore)
	{
		super(aDataStore);
	}


  /**
   * If it is communication is not established throws communication 
   *  exception. 
   * Get the value from the output voltage command 
   * and return as a float instance.
   * if data source failed throws communication exception.
   */
  public Object getValue() throws CommunicationException {
    Object result = null;

    if ((getDataStore() != null) && (isCommEstablished())) {
      try {
        // Reads the output voltage response; getAvailability probes the same "4F" command.
        String output_voltage = getDataStore().readValue("4F");

        if (output_voltage == null) {
          throw new CommunicationException(1);
        }

        try {
          // Expects a plain decimal number such as "230.5"; any other text throws
          // NumberFormatException.
          result = (Float.valueOf(output_voltage));
        } catch (NumberFormatException e) {
          logger.warn(e);
          // Caught by the outer handler and rethrown as code 3.
          throw new CommunicationException(1);
        }
      } catch (Exception e) {
        logger.warn(e);
        // Every failure inside the try leaves this method as code 3, including a null response.
        throw new CommunicationException(3);
      }
    } else {
      // Code 1 is thrown only when the data store is missing or communication is not established.
      throw new CommunicationException(1);
    }

    return result;
  }


	/**
	 * Parameter not writeable, so receiving a value
	 * is considered an error and results in throwing an
   * exception.
	 */
	public void setValue(
		Object				aValue,
		SetResult			aResult)	throws InvalidValueException, CommunicationException
	{
		aResult.setSuccessful(false);
		// Unlike the sibling objects, this throws without an argument, so no code 3 is passed.
		throw new InvalidValueException();
	}


	/**
	 * Checks communication and determines data object's
	 * availability status.
	 * Availability is based upon the ability of the data object
	 * to send command to the output voltage parameter of M11
	 */
	public IAvailability getAvailability()
	{
		IAvailability	result = null;

		if ((getDataStore() != null) && (isCommEstablished()))
		{
			try
			{
				String output_voltage = getDataStore().readValue("4F");
				if (output_voltage != null)
				{
					result = Availability.AVAILABLE;
				}
				else
				{
					result = Availability.UNAVAILABLE;
				}
			}
			catch (Exception e)
			{
				result = Availability.UNAVAILABLE;
			}
		}
		else
		{
			result = Availability.UNAVAILABLE;
		}

		return result;
	}
	
  
  /**
   * Get allowed values of data object
   * 
   * @return allowed values.
   */

	public IAllowedValues getAllowedValues()
	{
		return null;
	}
	
  /**
   * Lets the user retrieve the data object formatter.
   * 
   * @return the data object formatter.
   */

  public IFormatter getFormatter()
  {
    return new FloatFormatter(kNumberOfDecimalDigits);
  }


}
