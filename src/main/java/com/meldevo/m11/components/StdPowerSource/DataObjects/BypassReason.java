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

/**
 * Bypass Reason <P>
 *
 */
public class BypassReason implements IDataObject {

   private DataStore theDataStore;


   /**
    * 
    * This class provides bypass reason.  First,
    * the communication is established or not.  If the communication
    * is not established, it throws a CommunicationException.  Otherwise, the data object
    * looks for the descriptor matching return status which is indicated
    * in the below table.<BR>
    * 
    * Bypass Reason Table
    * 
    *   +------+-------------------------------------------+
    *   |S-Type|Integer                                    |
    *   |Descr.|                                           |
    *   |Values|Getter|Setter|Range/List                    |
    *   |      +------+------+------------------------------+
    *   |      |1     |No    |1. None                       |
    *   |      |      |      |2. Over Heat                  |
    *   |      |      |      |3. Overload                   |
    *   |      |      |      |4. Short Circuit              |
    *   |      |      |      |5. Maintenance bypass         |
    *   |      |      |      |6. Un Commanded               |
    *   +------+------+------+------------------------------+
    * 
    */
   public BypassReason(DataStore theDataStore) {
      this.theDataStore = theDataStore;
   }


   /**
    * Get bypass reason <P>
    * 
    * @return          return the enumarate of bypass reason (int).
    * @exception       CommunicationException internal error.
    */
   public Object getValue()throws CommunicationException {
      Object returnValue = null;
      Integer integerValue = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            String strValue = theDataStore.readValue("7E");
            if(strValue == null) {
               throw new CommunicationException(1);
            }
            // The branches are checked in order, so bit 1 wins over bits 2/3, which win over bit
            // 5: 0x22 gives 2 and 0x24 gives 4. Bit 4 and other bits give 1.
            int statusValue = Integer.parseInt (strValue, 16);
            if(BitField.isBitSet(statusValue,1)==true) {
               integerValue = new Integer(2);
            } else if( (BitField.isBitSet(statusValue,2)==true) || (BitField.isBitSet(statusValue,3)==true) ) {
               integerValue = new Integer(4);
            } else if(BitField.isBitSet(statusValue,5)==true) {
               integerValue = new Integer(3);
            } else {
               integerValue = new Integer(1);
            }

            // Process Symmetra Bypass reason code
            strValue = theDataStore.readValue("05");
            // A null "05" keeps the "7E" result, but a non-hex "05" throws and fails the whole
            // call with code 3.
            if(strValue != null && BitField.isBitSet(Integer.parseInt(strValue,16),11)==true) {
               integerValue = new Integer(5);
            }
            returnValue = integerValue;

         } catch(Exception e) {
            if(M11Debug.Development) {
               M11Debug.log(e.toString());
            }
            throw new CommunicationException(3);
         }
      } else {
         throw new CommunicationException(1);
      }

      return returnValue;
   }


   /**
    * Set bypass reason value <P>
    * 
    * @param        value the enumarate of bypass reason (int).
    * @param        result specify the request whether successful or fail
    * @exception    InvalidValueException
    * @exception    CommunicationException
    */
   public void setValue(Object value, SetResult result)throws InvalidValueException,CommunicationException {
      result.setSuccessful( false );
      throw new InvalidValueException(3);
   }


   /**
    * Get availability <P>
    * 
    * @return        return bypass reason availability.
    */
   public IAvailability getAvailability() {
      Availability availability = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            // Only "7E" decides availability; "05" is optional for getValue.
            if(theDataStore.readValue("7E")!=null) {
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
    * Get allowed values (null. The settable points not allow to set its value yet) <P>
    * 
    * @return       return bypass reason allowed value
    */
   public IAllowedValues getAllowedValues() {
      return null;
   }


   /**
    * Get formatter <P>
    * 
    * @return        null. The settable points not allow to set its value yet.
    */
   public IFormatter getFormatter() {
      return null;
   }


   /**
    * Check the communication is established or not. <P>
    * 
    * @return          true if the communication is established.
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
