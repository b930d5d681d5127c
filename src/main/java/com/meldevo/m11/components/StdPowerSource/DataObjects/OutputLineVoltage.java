/*
 * Exposes output line voltage as a read-only float read from DataStore record "4F". Reading only
 * proceeds after the "UC" connection check succeeds. getAvailability probes the same record, so it
 * reports whether a raw string is present, not whether it parses. Values are formatted with 2
 * decimal digits.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.FloatFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class OutputLineVoltage implements IDataObject {
  private static final int kNumberOfDecimalDigits = 2;
  private DataStore theDataStore;

  public OutputLineVoltage(DataStore theDataStore) {
    this.theDataStore = theDataStore;
  }

  public Object getValue() throws CommunicationException {
    Object theValue = null;
    // The store must be non-null before isCommEstablished runs, since that method reads from it
    // unguarded. No connection means code 1.
    if (theDataStore != null && isCommEstablished()) {
      try {
        String value = theDataStore.readValue("4F");
        if (value == null) {
          throw new CommunicationException(1);
        }
        try {
          // Float.valueOf accepts text such as "230.5" (230.5f) or "2.3e2" (230.0f). Surrounding
          // whitespace is trimmed, but empty or non-numeric text throws.
          theValue = Float.valueOf(value);
        }
        catch (NumberFormatException e) {
          DEBUG.Log("StdPowerSource", e.toString());
          throw new CommunicationException(1);
        }
      }
      catch (Exception e) {
        DEBUG.Log("StdPowerSource", e.toString());
        throw new CommunicationException(3);
      }
    }
    else {
      throw new CommunicationException(1);
    }
    return theValue;
  }

  /**
   * Unlike the sibling objects, this throws InvalidValueException with no code, after marking the
   * result unsuccessful.
   */
  public void setValue(Object value, SetResult processResult) throws InvalidValueException, CommunicationException {
    processResult.setSuccessful(false);
    throw new InvalidValueException();
  }

  public IAvailability getAvailability() {
    IAvailability availability = null;
    // Any exception during the probe is swallowed into Availability(false) rather than propagated.
    if (theDataStore != null && isCommEstablished()) {
      try {
        String value = theDataStore.readValue("4F");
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
    return new FloatFormatter(kNumberOfDecimalDigits);
  }

  /**
   * Only the exact string "1" under "UC" counts as connected. Both checked read failures map to
   * false.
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
