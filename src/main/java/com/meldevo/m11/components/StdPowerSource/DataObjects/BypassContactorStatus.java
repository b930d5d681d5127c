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
import com.meldevo.m11.debug.DEBUG;

/**
 * Bypass Contactor Status <P>
 *
 */
public class BypassContactorStatus implements IDataObject {

   private DataStore theDataStore;


   /**
    * 
    * This class provides bypass contactor status.  First,
    * the communication is established or not.  If the communication
    * is not established, it throws a CommunicationException.  Otherwise, the data object
    * looks for the descriptor matching return status which is shown
    * in the below table.
    * <P>
    * Bypass Contactor Status Table
    * 
    *   +------+-------------------------------------------+
    *   |S-Type|Integer                                    |
    *   |Descr.|                                           |
    *   |Values|Getter|Setter|Range/List                    |
    *   |      +------+------+------------------------------+
    *   |      |1     |No    |1. OK                         |
    *   |      |      |      |2. Failure                    |
    *   +------+------+------+------------------------------+
    * 
    */
   public BypassContactorStatus(DataStore theDataStore) {
      this.theDataStore = theDataStore;
   }


   /**
    * Get the bypass contactor status <P>
    * 
    * @return           the return status.
    * @exception        CommunicationException. The data store has failed during processing.
    */
   public Object getValue()throws CommunicationException {
      Object returnValue = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            String strValue;
            try {
               // "05" is tried first; bit 8 or bit 9 set means failure (2). For example "100"
               // parses to 0x100, which has bit 8 set.
               strValue = theDataStore.readValue("05");

               if(strValue != null) {
                  int statusValue = Integer.parseInt (strValue, 16);
                  if( (BitField.isBitSet(statusValue, 8)==true) || (BitField.isBitSet(statusValue, 9)==true) )  {
                     returnValue = new Integer(2);
                  } else {
                     returnValue = new Integer(1);
                  }
               }
            } catch(Exception paramException) {
               DEBUG.Log("StdPowerSource",paramException.toString());
               throw new CommunicationException(3);
            }

            // Used only when "05" had no value: bit 6 of "38" set means failure, and if "38" is
            // also null the call fails with code 3.
            if(strValue == null) {
               // Read and convert the Bypass Contactor Status
               strValue = theDataStore.readValue("38");
               if(strValue == null) {
                  throw new CommunicationException(1);
               }
               int statusValue = Integer.parseInt (strValue, 16);
               if(BitField.isBitSet(statusValue, 6)==true)  {
                  returnValue = new Integer(2);
               } else {
                  returnValue = new Integer(1);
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
    * Set the byapss contactor status <P>
    * 
    * @param value      the data user wants to set.
    * @param result     specify the request whether successful or fail.
    * @exception        InvalidValueException Always thrown
    * @exception        CommunicationException Never thrown
    */
   public void setValue(Object value, SetResult result)throws InvalidValueException,CommunicationException {
      result.setSuccessful( false );
      throw new InvalidValueException(3);
   }


   /**
    * Get the bypass contactor status availability <P>
    * 
    * @return       return the bypass contactor status availability.
    */
   public IAvailability getAvailability() {
      Availability availability = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            // Availability checks only "38", so a device that supplies only "05" reports
            // unavailable even though getValue can still answer.
            if(theDataStore.readValue("38")!=null) {
               availability = new Availability ( true );
            } else {
               availability = new Availability ( false );
            }
         } catch(Exception ex) {
            availability = new Availability ( false );
         }
      } else {
         availability = new Availability ( false );
      }

      return availability;
   }


   /**
    * Get allowed value <P>
    * 
    * @return     retrun null.
    */
   public IAllowedValues getAllowedValues() {
      return null;
   }


   /**
    * Get formatter <P>
    * 
    * @return      return null.
    */
   public IFormatter getFormatter() {
      return null;
   }


   /**
    * Check the communication is established or not. <P>
    * 
    * @return       true if the communication is established.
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
