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

/**
 * Battery Run Time Remaining <P>
 *
 */
public class BatteryRunTimeRemaining implements IDataObject {

   private DataStore theDataStore;
   /**
    * The device sends this marker when the runtime is unknown; it is compared exactly, case
    * sensitive.
    */
   private final static String kUnknownRuntimeString = ">>>>:";
   private final static int kNumberOfDecimalDigits = 2;


   /**
    * 
    * This class provides battery runtime remaining.  First,
    * the communication is established or not.  If the communication
    * is not established, it throws a CommunicationException.  Otherwise, the data object
    * looks for the descriptor matching runtime remaining which is indicated
    * in the below table. 
    *  <br>Battery Run Time Remaining Table
    * 
    *   +------+------------------------------------------------+
    *   |S-Type|Integer                                         |
    *   |Descr.|                                                |
    *   |Values|Getter|Setter|Range/List                         |
    *   |      +------+------+-----------------------------------+
    *   |      |0-min |No    |0.1-max(no upper limit)            |
    *   +------+------+------+-----------------------------------+
    * 
    */
   public BatteryRunTimeRemaining(DataStore theDataStore) {
      this.theDataStore = theDataStore;
   }


   /**
    * Get the battery run time remaining <P>
    * 
    * @return       Battery run time remaining (integer, minutes).
    * @exception    CommunicationException  Communication error
    */
   public Object getValue()throws CommunicationException {
      Object returnValue = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            String strValue = theDataStore.readValue("6A");
            if(strValue == null) {
               throw new CommunicationException(1);
            }
            // For the unknown marker the method returns null without error, while availability
            // reports false for it.
            if(!strValue.equals(kUnknownRuntimeString)) {
               try {
                  // Only the first four characters are parsed as decimal minutes, so "0042:" gives
                  // 42. A value shorter than four characters throws
                  // StringIndexOutOfBoundsException, which is not caught here and ends as code 3.
                  returnValue = Integer.valueOf (strValue.substring(0, 4));
               } catch(NumberFormatException parseException) {
                  DEBUG.Log("StdPowerSource",parseException.toString());
                  // This code 1 is swallowed by the outer catch and rethrown as code 3.
                  throw new CommunicationException(1);
               }
            }
         } catch(Exception e) {
            DEBUG.Log("StdPowerSource",e.toString());
            throw new CommunicationException(3);
         }
      } else {
         throw new CommunicationException(1);
      }

      return returnValue;
   }


   /**
    * Set the battery run time remaining <P>
    * 
    * @param value      Battery run time remaining (integer, minutes).
    * @param result     specify whether set successful or fail
    * @exception        InvalidValueException  Always thrown.
    * @exception        CommunicationException never thrown.
    */
   public void setValue(Object value, SetResult result)throws InvalidValueException,CommunicationException {
      result.setSuccessful( false );
      throw new InvalidValueException(3);
   }


   /**
    * Get the battery run time remaining availability <P>
    * 
    * @return       the battery run time remaining availability.
    */
   public IAvailability getAvailability() {
      Availability availability = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            String thisValue = theDataStore.readValue("6A");
            // Both a missing value and the unknown marker make the runtime unavailable.
            if(thisValue != null && !thisValue.equals(kUnknownRuntimeString))
               availability = new Availability ( true );
            else
               availability = new Availability ( false );
         } catch(Exception ex) {
            availability = new Availability ( false );
         }

      } else {
         availability = new Availability ( false );
      }

      return availability;
   }


   /**
    * Get allowed value.
    * 
    * @return    return null. 
    */
   public IAllowedValues getAllowedValues() {
      return null;
   }


   /**
    * Get data formatter.
    * 
    * @return      return FloatFormatter.
    */
   public IFormatter getFormatter() {
      // The formatter uses two decimal places even though getValue returns an Integer.
      return new FloatFormatter(kNumberOfDecimalDigits);
   }


   /**
    * Check the communication is established or not. <P>
    * 
    * @return    true if the communication is established.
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
