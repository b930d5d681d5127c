/*
 * Derives an integer status code for environmental communication from data store registers, gated
 * on the network link rather than the environmental one. getValue first parses a version from
 * register "MV"; below 1.6 it returns 1 without further reads, otherwise it reads "MC" and maps
 * its value to a code from 1 to 4, using whether register "76" answers to split one case. Any
 * exception in this path, including a null "MC" reply, reaches the caller as code 3.
 * getAvailability checks only that "MC" answers, and setValue always refuses.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.environment;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnvironmentCommunicationStatus extends AbstractDataObject {

private static final Logger logger = LogManager.getLogger(EnvironmentCommunicationStatus.class);

/**
 * Index of the single major-version digit in the "MV" reply; only one character is read.
 */
private static final int kMajorVersionOffset = 1;
/**
 * Index of the single minor-version digit; the reply must be at least four characters long or
 * substring throws and the result is code 3.
 */
private static final int kMinorVersionOffset = 3;

public EnvironmentCommunicationStatus(DataStore theDataStore) {
  super(theDataStore);
}

  @Override
public Object getValue() throws CommunicationException {
    // Stays null when "MV" returns null, or when "MC" holds a value other than 0, 1 or 2, and null
    // is then returned without an exception.
    Integer displayVal = null;
    
    if (getDataStore() != null && isNetworkCommEstablished()) {
        String mcVersionStr = null;
        String enclEnvProt = null;

        try {
            mcVersionStr = getDataStore().readValue("MV");
            
            if (mcVersionStr != null) {
                // For a reply whose characters at index 1 and 3 are "1" and "6", this gives major
                // 1 and minor 6, which passes the check below; "1" and "5" would not.
                int majorVersion = Integer.parseInt(mcVersionStr.substring(kMajorVersionOffset, kMajorVersionOffset+1));
                int minorVersion = Integer.parseInt(mcVersionStr.substring(kMinorVersionOffset, kMinorVersionOffset+1));
                
                // Version 1.6 or later, or any major above 1, is needed before "MC" is read.
                if ((majorVersion > 1) || (majorVersion == 1 && minorVersion >= 6)) {
                    // version is sufficient to support the MC register.  read it.
                    enclEnvProt = getDataStore().readValue("MC");
                    
                    if (enclEnvProt == null) {
                        // Thrown inside the try, so the catch rethrows it as code 3.
                        throw new CommunicationException(1);
                    }
                    
                    // A non-numeric "MC" reply throws NumberFormatException, which also becomes
                    // code 3.
                    int enclEnvProtVal = Integer.parseInt(enclEnvProt);
                    
                    // translate the UPS value into the PS enumeration value.
                    if (enclEnvProtVal == 0) {
                        displayVal = 1;
                    }
                    else if (enclEnvProtVal == 1) {
                        // An "MC" value of 1 gives 2 when register "76" returns a value and 4 when
                        // it returns null.
                        if (getDataStore().readValue("76") != null) {
                            displayVal = 2;
                        }
                        else {
                            displayVal = 4;
                        }
                    }
                    else if (enclEnvProtVal == 2) {
                        displayVal = 3;
                    }
                }

                else {
                    // Versions below 1.6 always report 1 and never read "MC".
                    displayVal = 1;
                }
            }
        } catch (Exception e) {
            logger.warn(e);
            throw new CommunicationException(3);
        }
    }
    else {
        // Code 1 reaches the caller only without a data store or network link.
        throw new CommunicationException(1);
    }

    return displayVal;
}

  @Override
public void setValue(Object value, SetResult theResult) throws InvalidValueException {
    // The status is derived, so writes are always refused with code 3.
    theResult.setSuccessful(false);
    throw new InvalidValueException(3);
}

  @Override
public IAvailability getAvailability() {
    Availability returnValue = null;
    
    if (getDataStore() != null && isNetworkCommEstablished()) {
      try {
        // Only "MC" is checked here, not the version, so this can report AVAILABLE even when
        // getValue would return 1 without reading "MC".
        if (getDataStore().readValue("MC") != null) {
          returnValue = Availability.AVAILABLE;
        } else {
          returnValue = Availability.UNAVAILABLE;
        }
      } catch (Exception e) {
        // Read errors are reported as UNAVAILABLE rather than thrown.
        returnValue = Availability.UNAVAILABLE;
      }
    }
    else {
      returnValue = Availability.UNAVAILABLE;
    }
    
    return returnValue;
  }
  
  @Override
  public IAllowedValues getAllowedValues() {
      return null;
  }
    
  @Override
  public IFormatter getFormatter() {
    return new IntegerFormatter();
  }
}
