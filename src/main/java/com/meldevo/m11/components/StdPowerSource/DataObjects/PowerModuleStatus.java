/*
 * Reduces the hexadecimal status word from DataStore record "05" to a two-state integer code.
 * getValue and getAvailability each gate on the "UC" connection flag before reading. Unlike most
 * sibling objects, a missing store, no connection or a null read yields a null value instead of an
 * exception. Only parse or read failures throw.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.M11Debug;

public class PowerModuleStatus implements IDataObject {
  private DataStore theDataStore;

  public PowerModuleStatus(DataStore theDataStore) {
    this.theDataStore = theDataStore;
  }

  public Object getValue() throws CommunicationException {
    // Stays null unless a non-null status string is read, and null is what the caller receives.
    Integer Check = null;
    if (theDataStore != null && isCommEstablished()) {
      try {
        String value = theDataStore.readValue("05");
        if (value != null) {
          // The status is base 16: "1F" becomes 31 and "0C" becomes 12. Text such as "G1" throws
          // and ends in code 3.
          int BitMask = Integer.parseInt(value, 16);
          // When BitField reports bit 0 set the result is 2, otherwise 1.
          if (BitField.isBitSet(BitMask, 0)) {
            Check = new Integer(2);
          }
          else {
            Check = new Integer(1);
          }
        }
      }
      catch (Exception e) {
        // Logging here depends on the M11Debug.Development flag, while the other objects log
        // unconditionally through DEBUG.
        if (M11Debug.Development) M11Debug.log(e.toString());
        throw new CommunicationException(3);
      }
    }
    return Check;
  }

  public void setValue(Object value, SetResult processResult) throws InvalidValueException, CommunicationException {
    processResult.setSuccessful(false);
    throw new InvalidValueException(3);
  }

  public IAvailability getAvailability() {
    IAvailability availability = null;
    // Reports true as soon as "05" reads non-null, even if the text would fail the hex parse in
    // getValue.
    if (theDataStore != null && isCommEstablished()) {
      try {
        String value = theDataStore.readValue("05");
        if (value != null) {
          availability = new Availability(true);
        }
        else {
          availability = new Availability(false);
        }
      }
      catch (Exception e) {
        availability = new Availability(false);
      }
    }
    else {
      availability = new Availability(false);
    }
    return availability;
  }

  public IAllowedValues getAllowedValues() {
    return null;
  }

  public IFormatter getFormatter() {
    return new IntegerFormatter();
  }

  /**
   * True only for "UC" equal to "1". CommunicationException and InvalidDataIdentifierException
   * both count as not connected.
   */
  protected boolean isCommEstablished() {
    boolean commEstablished = false;
    try {
      String comm_state = theDataStore.readValue("UC");
      if (comm_state != null && comm_state.equalsIgnoreCase("1")) {
        commEstablished = true;
      }
    }
    catch (CommunicationException e) {
      commEstablished = false;
    }
    catch (InvalidDataIdentifierException idie) {
      commEstablished = false;
    }
    return commEstablished;
  }
}
