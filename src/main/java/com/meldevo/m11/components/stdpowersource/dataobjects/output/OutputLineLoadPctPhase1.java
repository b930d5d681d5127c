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
 * Data object class implementation for parameter OutputLineLoadPctPhase1.
 * To verify commands use a terminal to send and receive
 * ASCII text terminated with a carriage return (CR) or line feed (LF).
 * 
 ******************************************************************************
 */

public class OutputLineLoadPctPhase1 extends AbstractDataObject
{
	/** Logger for Log4J */
	private static final Logger logger = LogManager.getLogger(OutputLineLoadPctPhase1.class);


	/** Number of decimal digits displayed */
	private static final int kNumberOfDecimalDigits = 2;

	/** Constructs data object.
	 * 
	 * @param aDataStore  Data store for data object
	 */
	public OutputLineLoadPctPhase1(DataStore aDataStore)
	{
		super(aDataStore);
	}


	  /**
	   * If it is communication is not established throws communication 
	   *  exception. 
	   * Get the value from the load command 
	   * and return the larger of the first two values of the first phase
	   * as an integer instance.
	   * if data source failed throws communication exception.
	   */
  public Object getValue() throws CommunicationException {
    Object result = null;

    if (getDataStore() != null && isCommEstablished()) {
      try {
        // Reads the load response, which lists phases separated by ';' and values within a phase
        // separated by ','.
        String input_voltage = getDataStore().readValue("0B");

        // A null response is treated as a communication failure rather than an absent value.
        if (input_voltage == null) {
          throw new CommunicationException(1);
        }

        /* Phases are separated by ';' and the values of a phase by ','.
         * Only the first phase is read here.
         */
        try {
          StringTokenizer full_response = new StringTokenizer(input_voltage);
          // Takes everything before the first ';' as phase one; with no ';' the whole response
          // counts as phase one.
          StringTokenizer phase_response = new StringTokenizer(full_response.nextToken(";"));
          String powerWatt_value = phase_response.nextToken(",");
          // A phase with fewer than two values makes this call throw NoSuchElementException.
          String pct_value = phase_response.nextToken(",");
          // Keeps the larger of the two integers, so "35,42;..." yields 42; both values must parse
          // as integers or NumberFormatException is thrown.
          result = (Integer.valueOf(powerWatt_value) > Integer.valueOf(pct_value))?
        		  Integer.valueOf(powerWatt_value):Integer.valueOf(pct_value);
        } catch (NoSuchElementException e) {
          logger.warn(e);
          // This CommunicationException is itself caught by the outer handler below and rethrown
          // with code 3, so callers never see code 1 from here.
          throw new CommunicationException(1);
        } catch (NumberFormatException e) {
          logger.warn(e);
          throw new CommunicationException(1);
        }
      } catch (Exception e) {
        logger.warn(e);
        // Every failure inside the try, including the code 1 exceptions above, leaves this method
        // as code 3.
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
				// Availability probes "4C", a different command from the "0B" that getValue reads,
				// so reporting AVAILABLE does not guarantee getValue succeeds.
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
    // Two decimal digits are shown even though getValue returns an Integer.
    return new FloatFormatter(kNumberOfDecimalDigits);
  }


}
