package com.meldevo.m11.components.stdpowersource.dataobjects.output;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
import com.meldevo.m11.components.stdpowersource.DataStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 ******************************************************************************
 * Data object class implementation for parameter OverloadState.
 * 
 * See coding instructions in AbstractDataObject for overall instructions on
 * each of the abstract methods.
 * 
 * To verify commands use a terminal to send and receive
 * ASPC-UNI commands terminated with a carriage return (CR).
 * 
 *
 ******************************************************************************
 */

public class OverloadState extends AbstractDataObject
{
	/** Logger for Log4J */
	private static final Logger logger = LogManager.getLogger(OverloadState.class);
	

	/** Data object constructor.
	 * 
	 * @param aDataStore  Data store for data object
	 */
	public OverloadState(DataStore aDataStore)
	{
		super(aDataStore);
	}


  /**
   * Checks communication and if it is not established,
   * throws communication exception.
   * If communication is established, accesses data source
   * to retrieve the status register, parses it as a hexadecimal
   * number and returns true if the overload bit (bit 5) is set.
   */
  public Object getValue() throws CommunicationException {
    // Just-initialize content to "don't know value"
    Object result = false;

    // Checks to ensure vehicle is initialized and communicating before
    // allowing access.
    if (getDataStore() != null && isCommEstablished()) {
      try
      {
        // Note: the argument to the readValue method is specific for each
        // data object and is defined by the M11 firmware.
        String qregister = getDataStore().readValue("51");
        if (qregister == null) {
        	throw new CommunicationException(1);
        }
        logger.info("Q :" + qregister);
        // Parses the register as hex, for example "20" gives 0x20, which has bit 5 set.
        int qr_value= Integer.parseInt(qregister, 16);
        // Only bit 5 is examined; every other bit leaves the result false.
        if(BitField.isBitSet(qr_value,5)) {
        	result = true;
        	}
      } catch (Exception e) {
        logger.warn(e);
        // Covers the null response as well, so a failed read always surfaces as code 3, never code
        // 1.
        throw new CommunicationException(3);
      }
    } else { // Communication is not initialized
      // Code 1 is thrown only when the data store is missing or communication is not established.
      throw new CommunicationException(1);
    }

    // Callers of getValue method expect to return its value
    // as an object type.
    return result;
  }

  /**
   * 
   * Parameter not writeable, so receiving a value
   * is considered an error and results in throwing an
   * exception.
   */
  public void setValue
  (Object aValue, SetResult aResult) throws InvalidValueException,
    CommunicationException {
    aResult.setSuccessful(false);
    throw new InvalidValueException(3);
  }

  /**
   * Checks communication and determines data object's
   * availability status.
   * Availability is based upon the ability of the data object
   * to send command to the bits acts upon the over load parameter of M11
   */
  public IAvailability getAvailability() {
    IAvailability result = null;

    if ((getDataStore() != null) && (isCommEstablished())) {
      try {
          String qregister = getDataStore().readValue("51");
        if (qregister != null) {
          result = Availability.AVAILABLE;
        } else {
          result = Availability.UNAVAILABLE;
        }
      } catch (Exception e) {
        result = Availability.UNAVAILABLE;
      }
    } else {
      result = Availability.UNAVAILABLE;
    }

    return result;
  }

  /**
   * Get allowed values of data object
   * 
   * @return allowed values.
   */
  public IAllowedValues getAllowedValues() {
	return null;
  }

  /**
   * Lets the user retrieve the data object formatter.
   * 
   * @return the data object formatter.
   * since it is for status so no need of formatter.
   */
  public IFormatter getFormatter() {
	return null;
  }
}
