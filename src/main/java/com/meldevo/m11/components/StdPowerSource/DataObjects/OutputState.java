/*
 * Turns the hex status reading "51" into a numeric output-state code for a read-only data object.
 * getValue first needs a non-null store and a "UC" reading of "1". It then parses the status and
 * picks one of two bit decoders according to is_smartups, which classifies the device from the
 * catalog number "01" and the firmware revision "62". Both decoders read "47" when bit 4 decides
 * the result. Every failure after the communication check surfaces as CommunicationException code
 * 3, while a null store or down link gives code 1.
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
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.M11Debug;

import java.util.regex.Pattern;

/**
 * Read-only data object that maps the "51" hex status bit mask to a numeric output-state code. It
 * has no formatter.
 */
public class OutputState implements IDataObject {
  private DataStore theDataStore;

  public OutputState(DataStore theDataStore) {
    this.theDataStore = theDataStore;
  }

  public Object getValue() throws CommunicationException {
    Integer Check = new Integer(0);
    Object theValue = null;
    if (theDataStore != null && isCommEstablished()) {
      try {
        String value = theDataStore.readValue("51");
        if (value == null) {
          // This is thrown inside the try, so the catch below turns it into code 3 rather than 1.
          throw new CommunicationException(1);
        }

        if (M11Debug.Development) M11Debug.log("Q :" +  value);
        // The status is parsed as hex. Example: "10" gives 16, which sets bit 4.
        int BitMask = Integer.parseInt(value, 16);

        // Only devices recognised as Smart-UPS use the decoding that also examines bits 1 and 2.
        if (is_smartups()) {
          theValue = check_state_with_boost_and_trim(BitMask);
        }
        else {
          theValue = check_state_without_boost_and_trim(BitMask);
        }

      }
      catch (Exception e) {
        if (M11Debug.Development) M11Debug.log(e.toString());
        // Any failure here, including a non-hex value rejected by parseInt, is reported as code 3.
        throw new CommunicationException(3);
      }
    }
    else {
      // Reached when the store is null or "UC" is not "1"; no read of "51" is attempted.
      throw new CommunicationException(1);
    }

    return theValue;
  }

  public void setValue(Object value, SetResult processResult) throws InvalidValueException, CommunicationException {
    processResult.setSuccessful(false);
    throw new InvalidValueException(3);
  }

  public IAvailability getAvailability() {
    IAvailability availability = null;
    if (theDataStore != null && isCommEstablished()) {
      String value = null;
      try {
        // Only a non-null "51" is required, so a value that fails the hex parse in getValue is
        // still reported as available.
        value = theDataStore.readValue("51");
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
    return null;
  }

  protected boolean isCommEstablished() {
    boolean commEstablished = false;
    try {
      // "UC" is compared with "1" ignoring case, and read failures yield false instead of
      // propagating. Callers check the store for null first, since this line dereferences it.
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

  // Only plain Smart-UPS models (and matching IBM UPS firmware) report boost/trim states
  private boolean is_smartups() {
    boolean smartups = false;

    String catalogNumber;
    String fwRev;
    try {
      // Both readings are taken before any test, so a failure reading "62" makes the result false
      // even for catalog numbers that never consult the firmware revision.
      catalogNumber = theDataStore.readValue("01");
      fwRev = theDataStore.readValue("62");
      if (catalogNumber == null) {
        smartups = false;
      }
      else if (catalogNumber.indexOf("DP3") > 0) {
        smartups = false;
      }
      else if (catalogNumber.regionMatches(true, 0, "SYMMETRA", 0, "SYMMETRA".
          length())) {
        smartups = false;
      }
      else if (catalogNumber.indexOf("DP ") > 0) {
        smartups = false;
      }
      else if (catalogNumber.regionMatches(true, 0, "SMART-UPS RT", 0,
                                           "SMART-UPS RT".length())) {
        // This prefix test must stay ahead of the shorter prefix test below, which would otherwise
        // also match these catalog numbers and return true.
        smartups = false;
      }
      else if (catalogNumber.regionMatches(true, 0, "SMART-UPS", 0,
                                           "SMART-UPS".length())) {
        smartups = true;
      }
      else if (Pattern.matches("IBM.UPS.*", catalogNumber)) {
        // Pattern.matches needs the whole string to match. A major firmware number from 400 to 499
        // keeps the result false: "412.3" stays false, while "5.1", null, or a revision without a
        // dot gives true.
        if (! isInRange(fwRev, 400, 499)) {
          smartups = true;
        }
      }
      else {
        smartups = false;
      }
    } catch (Exception nfe) {
      // Any exception, including a read failure, selects the decoder without the bit 1 and bit 2
      // branches.
      smartups = false;
    }

    return smartups;
  }

  /**
   * Bits are tested by priority: 0, then 5, then 4, then 2 (refined by 3), then 1, then 3.
   * Example: mask 0x0C (bits 2 and 3) gives 3, and mask 0x04 gives 5.
   */
  private Object check_state_with_boost_and_trim (int BitMask)
      throws CommunicationException
  {
    Integer Check = null;
    try {
      if (BitField.isBitSet(BitMask, 0)) {
        Check = new Integer(8);
      }
      else {
        if (BitField.isBitSet(BitMask, 5)) {
          Check = new Integer(7);
        }
        else {
          if (BitField.isBitSet(BitMask, 4)) {
            String overLoad;
            // With bit 4 set, "47" decides the result: a null value or "S" gives 8, anything else
            // gives 2.
            overLoad = theDataStore.readValue("47");
            // The comparison ignores case, so "s" also gives 8.
            if (overLoad == null || overLoad.equalsIgnoreCase("S")) {
              Check = new Integer(8);
            }
            else {
              Check = new Integer(2);
            }
          }
          else {
            if (BitField.isBitSet(BitMask, 2)) {
              if (BitField.isBitSet(BitMask, 3)) {
                Check = new Integer(3);
              }
              else {
                Check = new Integer(5);
              }
            }
            else {
              // Bit 1 is examined only when bits 0, 5, 4 and 2 are all clear; mask 0x02 gives 6.
              if (BitField.isBitSet(BitMask, 1)) {
                Check = new Integer(6);
              }
              else {
                if (BitField.isBitSet(BitMask, 3)) {
                  Check = new Integer(1);
                }
                else {
                  Check = new Integer(5);
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      if (M11Debug.Development) M11Debug.log(e.toString());
      // A failed read of "47" surfaces here as code 3.
      throw new CommunicationException(3);
    }
    return Check;
  }

  /**
   * Same as the Smart-UPS variant but without the bit 2 and bit 1 branches. For example, mask 0x02
   * yields 5 here instead of 6.
   */
  private Object check_state_without_boost_and_trim (int BitMask)
    throws CommunicationException
{
  Integer Check = null;
  try {
    if (BitField.isBitSet(BitMask, 0)) {
      Check = new Integer(8);
    }
    else {
      if (BitField.isBitSet(BitMask, 5)) {
        Check = new Integer(7);
      }
      else {
        if (BitField.isBitSet(BitMask, 4)) {
          String overLoad;
          overLoad = theDataStore.readValue("47");
          if (overLoad == null || overLoad.equalsIgnoreCase("S")) {
            Check = new Integer(8);
          }
          else {
            Check = new Integer(2);
          }
        }
        else {
          // Example: mask 0x08 gives 1, and mask 0 gives 5.
          if (BitField.isBitSet(BitMask, 3)) {
            Check = new Integer(1);
          }
          else {
            Check = new Integer(5);
          }
        }
      }
    }
  }
  catch (Exception e) {
    if (M11Debug.Development) M11Debug.log(e.toString());
    throw new CommunicationException(3);
  }
  return Check;
}

  // Checks whether the major firmware number (before the first '.') lies within the limits
  private boolean isInRange (String fwRev,  int lowerLimit, int upperLimit)  {
    boolean isInRange = false;
    if (fwRev != null) {
      int firstDot = fwRev.indexOf('.');
      // Without a dot the revision counts as out of range, so "400" alone returns false.
      if (firstDot != -1) {
        Integer major;
        try {
          // Integer parsing accepts a sign, so "-1.0" yields -1, which lies below any non-negative
          // lower limit.
          major = new Integer(fwRev.substring(0, firstDot));
          if (major.intValue() >= lowerLimit && major.intValue() <= upperLimit) {
            isInRange = true;
          }
        }
        catch (NumberFormatException nfe) {
          if (M11Debug.Development)
            M11Debug.log("FlexEventList.isInRange: invalid fw rev=" + fwRev);
        }
      }
    }
    return isInRange;
  }


}
