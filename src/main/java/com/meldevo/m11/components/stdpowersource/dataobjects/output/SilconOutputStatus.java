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
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 ******************************************************************************
 * Data object class implementation for parameter SilconOutputStatus.
 * To verify commands use a terminal to send and receive
 * ASCII text terminated with a carriage return (CR) or line feed (LF).
 ******************************************************************************
 */

public class SilconOutputStatus extends AbstractDataObject
{
	/** Logger for Log4J */
	private static final Logger logger = LogManager.getLogger(SilconOutputStatus.class);
	
	/** Constructs data object.
	 * 
	 * @param aDataStore  Data store for data object
	 */
	public SilconOutputStatus(DataStore aDataStore)
	{
		super(aDataStore);
	}

	  /**
	   * If it is communication is not established throws communication 
	   *  exception. 
	   * Tokenize the received string on ':' and return the second token
	   * as an integer instance, or null if the string has no ':'.
	   * if data source failed throws communication exception.
	   */
  public Object getValue() throws CommunicationException {
    Object result = null;

    if ((getDataStore() != null) && (isCommEstablished())) {
      try {
        // Reads the status response expected in a form like "X:12", where the text after the first
        // ':' is the value.
        String ctrl_h = getDataStore().readValue("08");
        if (ctrl_h == null) {
          throw new CommunicationException(1);
        }

        try {
          // A response without ':' returns null instead of throwing.
          if (ctrl_h.contains(":")) {
            // Repeated ':' delimiters are collapsed by the tokenizer, so a leading ':' like ":12"
            // leaves no second token and throws.
            StringTokenizer full_response = new StringTokenizer(ctrl_h, ":");
            full_response.nextToken();
            String silcon_status = full_response.nextToken();
            // The token must be a plain integer; any surrounding whitespace makes Integer.valueOf
            // throw.
            result = (Integer.valueOf(silcon_status));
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
        // Every failure inside the try, including a null response, leaves this method as code 3.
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
	 * Available when communication is established and the status
	 * command returns a response.
	 */
	public IAvailability getAvailability()
	{
		IAvailability	result = null;

		if ((getDataStore() != null) && (isCommEstablished()))
		{
			try
			{
				String ctrl_h = getDataStore().readValue("08");
				if (ctrl_h != null)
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
    return new IntegerFormatter();
  }

	

}
