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
 * Data object class implementation for parameter OutputState.
 * 
 * See coding instructions in AbstractDataObject for overall instructions on
 * each of the abstract methods.
 * 
 * To verify commands use a terminal to send and receive
 * ASPC-UNI commands terminated with a carriage return (CR).
 * 
 ******************************************************************************
 */

public class OutputState extends AbstractDataObject
{
	/** Logger for Log4J */
	private static final Logger logger = LogManager.getLogger(OutputState.class);
	

	/** Data object constructor.
	 * 
	 * @param aDataStore  Data store for data object
	 */
	public OutputState(DataStore aDataStore)
	{
		super(aDataStore);
	}


  /**
   * Checks communication and if it is not established,
   * throws communication exception.
   * If communication is established, accesses data source
   * to retrieve the status register, parses it as a hexadecimal
   * number and converts its bits to an output state.
   * We use Integers because the  OutputState data type is a 
   * enumerated type and the convention with enumerated types is that
   * anything that appears as numbers are actually represented as
   * Integers. 
   */
  public Object getValue() throws CommunicationException {
    // Just-initialize content to "don't know value"
    Object result = 0;
    // The returned value is an Integer enum code chosen by check_state, never the raw register
    // value.
    int qr_value;
    // Checks to ensure vehicle is initialized and communicating before
    // allowing access.
    if (getDataStore() != null && isCommEstablished()) {
      try {
        // Note: the argument to the readValue method is specific for each
        // data object and is defined by the M11 firmware.
        String qregister = getDataStore().readValue("51");

        if (qregister == null) {
          throw new CommunicationException(1);
        }
        logger.info("Q :" + qregister);
        // Parses the register as hex, so "18" gives 0x18, which has bits 3 and 4 set; non-hex text
        // throws and surfaces as code 3.
        qr_value = Integer.parseInt(qregister, 16);
        result = check_state(qr_value);// utility function
      } catch (CommunicationException ec) {
        // Rethrown unchanged so that code 1, and code 3 from check_state, are kept rather than
        // rewrapped.
        throw(ec);
      } catch (Exception e) {
        logger.warn(e);
        throw new CommunicationException(3);
      }
    } else { // Communication is not initialized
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
   * to send command to the acts upon the output  parameter of M11
   */
  public IAvailability getAvailability() {
    IAvailability result = null;

    if ((getDataStore() != null) && (isCommEstablished())) {
      try {
        // Availability only checks that the register can be read, not that it parses as hex.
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
  
/**
 * Checks the integer value and based on the bit the status of
 * output is extracted. Conversion is based on the enum values 
 * defined for outputstate. For the battery condition the transfer
 * register is read as well.
 * 
 * @param aQregister
 * @return int value. The constants are defined in csv file.
 * @throws CommunicationException if data access failed.
 */
  private Object check_state(int aQregister) throws CommunicationException {
    // Bits are tested in priority order 0, 4, 3; the first one set decides the state, so 0x18
    // gives battery or suspend rather than bypass.
    Object output_state = null;
    try {
      if (BitField.isBitSet(aQregister, 0)) {// Suspend output

        output_state = (Integer) 8;
      } else if (BitField.isBitSet(aQregister, 4)) {// Battery output
        // Battery output only if the transfer register is known and not "S".
        String transfer_reg = getDataStore().readValue("47");
        // A null transfer register or one equal to "S" in any case falls back to 8, the same code
        // as bit 0.
        if (transfer_reg != null && !(transfer_reg.equalsIgnoreCase("S"))) {
          output_state = (Integer) 2;
        } else {
          output_state = (Integer) 8;
        }

      } else if (BitField.isBitSet(aQregister, 3)) {// Bypass output

        output_state = (Integer) 1;
      } else {

        // Returned when none of bits 0, 4 and 3 are set.
        output_state = (Integer) 5;
      }

    } catch (Exception e) {
      logger.warn(e);
      // Any failure, including a null data store, is reported as code 3.
      throw new CommunicationException(3);
    }

    return output_state;

  }  
}
