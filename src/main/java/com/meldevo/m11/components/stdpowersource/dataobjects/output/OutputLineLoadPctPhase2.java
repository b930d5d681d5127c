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

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 ******************************************************************************
 * Data object class implementation for parameter OutputLineLoadPctPhase2.
 * To verify commands use a terminal to send and receive
 * ASCII text terminated with a carriage return (CR) or line feed (LF).
 * 
 ******************************************************************************
 */

public class OutputLineLoadPctPhase2 extends AbstractDataObject
{
	/** Logger for Log4J */
	private static final Logger logger = LogManager.getLogger(OutputLineLoadPctPhase2.class);


	/** Number of decimal digits displayed */
	private static final int kNumberOfDecimalDigits = 2;

	/** Constructs data object.
	 * 
	 * @param aDataStore  Data store for data object
	 */
	public OutputLineLoadPctPhase2(DataStore aDataStore)
	{
		super(aDataStore);
	}


	  /**
	   * If it is communication is not established throws communication 
	   *  exception. 
	   * Get the value from the load command 
	   * and return the larger of the first two values of the second phase
	   * as an integer instance, or null if there is no second phase.
	   * if data source failed throws communication exception.
	   */
  public Object getValue() throws CommunicationException {

    Object result = null;

    if ((getDataStore() != null) && (isCommEstablished())) {
      try {
        // Same load response as phase one: phases separated by ';', values by ','.
        String input_voltage = getDataStore().readValue("0B");

        if (input_voltage == null) {
          throw new CommunicationException(1);
        }

        /* Phases are separated by ';' and the values of a phase by ','.
         * The first phase is skipped and the second phase is read.
         */
        try {
          StringTokenizer full_response = new StringTokenizer(input_voltage);
        	// Skips phase one; an empty response makes this throw NoSuchElementException, which
        	// surfaces as code 3.
        	full_response.nextToken(";");
          // Without a second phase the result stays null, so a single-phase response returns null
          // rather than throwing.
          if (full_response.hasMoreTokens()) {
        	 StringTokenizer phase_response = new StringTokenizer(full_response.nextToken(";"));
             String powerWatt_value = phase_response.nextToken(",");
             // The second phase needs at least two ','-separated values or this throws.
             String pct_value = phase_response.nextToken(",");
             // Returns the larger of the two integers, for example "10,20;35,42" gives 42.
             result = (Integer.valueOf(powerWatt_value) > Integer.valueOf(pct_value))?
           		  Integer.valueOf(powerWatt_value):Integer.valueOf(pct_value);
          }
        } catch (NoSuchElementException e) {
          logger.warn(e);
          // Caught by the outer handler and rethrown as code 3.
          throw new CommunicationException(1);
        } catch (NumberFormatException e) {
          logger.warn(e);
          throw new CommunicationException(1);
        }
      } catch (Exception e) {
        logger.warn(e);
        // All failures inside the try, including code 1 exceptions from above, leave this method
        // as code 3.
        throw new CommunicationException(3);
      }
    } else {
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
		throw new InvalidValueException(3);
	}


	/**
	 * Checks communication and determines data object's
	 * availability status.
	 * Availability is based upon the ability of the data object
	 * to send command to the input voltage parameter of M11
	 */
	public IAvailability getAvailability()
	{
		IAvailability	result = null;

		if ((getDataStore() != null) && (isCommEstablished()))
		{
			try
			{
				// Probes "4C" rather than "0B", so availability does not guarantee that getValue
				// succeeds.
				String input_voltage = getDataStore().readValue("4C");
				if (input_voltage != null)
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
