package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Battery last replacement date <P>
 *
 */
public class BatteryLastReplacementDate implements IDataObject {

   private DataStore theDataStore;


   /**
    * 
    * This class provides battery last replacement date.  First,
    * the communication is established or not.  If the communication
    * is not established, it throws a CommunicationException.  Otherwise,
    * it reads the date from the data store.
    * 
    */
   public BatteryLastReplacementDate (DataStore dataStore) {
      theDataStore = dataStore;
   }


   /**
    * Get battery last replacement date <P>
    * 
    * @return         battery last replacement date with DateFormat (SHORT)
    * @exception      CommunicationException  communication error.
    */
   public Object getValue()throws CommunicationException {
      Object returnValue = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            // A missing date is reported as an error rather than returned as null.
            String strValue = theDataStore.readValue("78");
            if(strValue == null) {
               throw new CommunicationException(1);
            }
            // Parsing uses the US short date pattern, month/day/year, whatever the default locale
            // is; for example "03/15/05" is parsed as 15 March 2005.
            DateFormat localDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            try {
               returnValue = localDateFormat.parse(strValue);
            } catch(ParseException parseException) {
               DEBUG.Log("StdPowerSource",parseException.toString());
               // This CommunicationException(1) is caught by the outer handler and rethrown as
               // code 3, so callers only ever see 3 for a bad date.
               throw new CommunicationException(1);
            }
         } catch(Exception e) {
            DEBUG.Log("StdPowerSource",e.toString());
            // Every failure inside the try, including the code 1 thrown above, leaves this method
            // as CommunicationException(3).
            throw new CommunicationException(3);
         }
      } else {
         // Only lost communication, or a null data store, reaches the caller as code 1.
         throw new CommunicationException(1);
      }
      return returnValue;
   }


   /**
    * Set battery last replacement date <P>
    * 
    * @param value      Date
    * @param result     specify whether set successful or fail
    * @exception InvalidValueException
    * @exception CommunicationException
    */
   public void setValue(Object value, SetResult result)throws InvalidValueException,CommunicationException {
      result.setSuccessful( false );
      throw new InvalidValueException(3);
   }


   /**
    * Get battery last replacement date availability <P>
    * 
    * @return     battery last replacement date availability
    */
   public IAvailability getAvailability() {
      Availability availability = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            if(theDataStore.readValue("78")!=null)
               availability = new Availability ( true );
            else
               availability = new Availability ( false );
         } catch(Exception ex) {
            availability = new Availability ( false );
         }
      } else
         availability = new Availability ( false );

      return availability;
   }


   /**
    * Get allowed value <P>
    * 
    * @return     null.
    */
   public IAllowedValues getAllowedValues() {
      return null;
   }


   /**
    * Get formatter <P>
    * 
    * @return     DateFormatter
    */
   public IFormatter getFormatter() {
      // A new formatter is made on each call; getValue returns a parsed Date for it to render.
      return new DateFormatter();
   }


   /**
    * Check the communication is established or not. <P>
    * 
    * @return        true if the communication is established.
    */
   protected boolean isCommEstablished() {
      boolean commEstablished = false;
      try {
         // Read UC, highest level variable to determine if there is comm.
         String strValue = theDataStore.readValue("UC");
         if( (strValue != null) && (strValue.equalsIgnoreCase("1")) ) {
            commEstablished = true;
         }
      } catch (CommunicationException e) {
         commEstablished = false;
      } catch(InvalidDataIdentifierException e) {
         commEstablished = false;
      }
      return commEstablished;
   }

}
