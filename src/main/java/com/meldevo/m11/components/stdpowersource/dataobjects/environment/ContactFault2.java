/*
 * Reports contact input 2 as a Boolean from data store register "E9", in the same way as the other
 * contact objects. Reads happen only with a data store and an established environmental link;
 * otherwise code 1 is thrown. The reply must parse as an integer, and only 1 becomes true. A null
 * reply, a parse error or any other exception is rethrown as code 3 by the catch. getAvailability
 * reads the same register on its own and maps any problem to UNAVAILABLE, and setValue always
 * refuses.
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

public class ContactFault2 extends AbstractDataObject {

private static final Logger logger = LogManager.getLogger(ContactFault2.class);

public ContactFault2(DataStore theDataStore) {
  super(theDataStore);
}

@Override
public Object getValue() throws CommunicationException {
  // Default result; any integer reply other than 1 leaves it false.
  Boolean contactFault2Flag = Boolean.FALSE;
  
  if (getDataStore() != null && isEnvironmentalCommEstablished()) {
      String resp = null;
      
      try {
          resp = getDataStore().readValue("E9");
        
          if (resp != null) { 
        	  // Non-numeric text throws NumberFormatException here, which becomes code 3 below.
        	  if(Integer.parseInt(resp)==1)
        			  contactFault2Flag = Boolean.TRUE;
          }
          else {
              // Caught by the surrounding catch, so the caller sees code 3.
              throw new CommunicationException(1);
          }
      }
      catch (Exception e) {
          logger.warn(e);
          throw new CommunicationException(3);
      }
  }
  else {
      // Only this path delivers code 1: no data store or no environmental link.
      throw new CommunicationException(1);
  }
  return contactFault2Flag;
}

  @Override
public void setValue(Object value, SetResult theResult) throws InvalidValueException {
    // Marks the result failed before throwing, because the value cannot be set.
    theResult.setSuccessful(false);
    throw new InvalidValueException(3);
}

  @Override
public IAvailability getAvailability() {
  Availability returnValue = null;

    if (getDataStore() != null && isEnvironmentalCommEstablished()) {
      try {
        // A non-null reply is enough for AVAILABLE, even if getValue would later fail to parse it.
        if (getDataStore().readValue("E9") != null) {
          returnValue = Availability.AVAILABLE;
        }
        else {
          returnValue = Availability.UNAVAILABLE;
        }
      }
      catch (Exception e) {
        // Exceptions are swallowed and reported as UNAVAILABLE instead of propagating.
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
