/*
 * Exposes the load percentage of output phase 3 as a read-only data object backed by a shared
 * DataStore. Every read first checks the connection flag stored under "UC". Only then is the raw
 * record "0B" fetched. The phase value is cut out of that record's delimited text. Availability
 * and formatting answer separately, so callers can check availability before asking for the value.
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

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class OutputLineLoadPctPhase3 implements IDataObject {
  /**
   * Passed to FloatFormatter, so values shown through getFormatter carry 2 decimal digits.
   */
  private static final int kNumberOfDecimalDigits = 2;
  private DataStore theDataStore;

  public OutputLineLoadPctPhase3(DataStore theDataStore) {
    this.theDataStore = theDataStore;
  }

  public Object getValue() throws CommunicationException {
    Object theValue = null;
    // The null check has to come first because isCommEstablished dereferences theDataStore without
    // checking it.
    if (theDataStore != null && isCommEstablished()) {
      try {
        String value = theDataStore.readValue("0B");
        if (value == null) {
          throw new CommunicationException(1);
        }
        try {
          // Third ';'-separated field, second ','-separated entry within it
          StringTokenizer tokens = new StringTokenizer(value);
          // For "10;20;30,45,50" the two ';' tokens skip "10" and "20", the third token is
          // "30,45,50", and its second ',' entry yields Integer 45. StringTokenizer collapses
          // empty fields, so "10;;20;30,45" also yields 45.
          tokens.nextToken(";");
          tokens.nextToken(";");
          StringTokenizer tokens2 = new StringTokenizer(tokens.nextToken(";"));
          tokens2.nextToken(",");
          return Integer.valueOf(tokens2.nextToken(","));
        }
        catch (NoSuchElementException e) {
          DEBUG.Log("StdPowerSource", e.toString());
          throw new CommunicationException(1);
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
  }

  /**
   * The value cannot be written: the result is marked unsuccessful and code 3 is always thrown.
   */
  public void setValue(Object value, SetResult processResult) throws InvalidValueException, CommunicationException {
    processResult.setSuccessful(false);
    throw new InvalidValueException(3);
  }

  public IAvailability getAvailability() {
    IAvailability available = null;
    // Availability never throws: a missing store, no connection, a null read or any exception all
    // give Availability(false).
    if (theDataStore != null && isCommEstablished()) {
      try {
        String value = theDataStore.readValue("4C");
        if (value != null) {
          available = new Availability(true);
        }
        else {
          available = new Availability(false);
        }
      }
      catch (Exception e) {
        available = new Availability(false);
      }
    }
    else {
      available = new Availability(false);
    }
    return available;
  }

  public IAllowedValues getAllowedValues() {
    return null;
  }

  public IFormatter getFormatter() {
    return new FloatFormatter(kNumberOfDecimalDigits);
  }

  /**
   * True only when "UC" reads exactly "1". A null read or either checked exception gives false,
   * and unchecked exceptions from readValue propagate.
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
