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
 * Bypass State <P>
 *
 */
public class BypassState implements IDataObject {

   private DataStore theDataStore;


   /**
    * 
    * This class provides bypass state.  First,
    * the communication is established or not.  If the communication
    * is not established, it throws a CommunicationException.  Otherwise, the data object
    * looks for the descriptor matching return status which is indicated
    * in the below table.  <BR>
    * 
    * Bypass State Table
    * 
    *   +------+-------------------------------------------+
    *   |S-Type|Integer                                    |
    *   |Descr.|                                           |
    *   |Values|Getter|Setter|Range/List                    |
    *   |      +------+------+------------------------------+
    *   |      |1     |No    |1. Auto bypass(internal)      |
    *   |      |      |      |2. Auto bypass(external)      |
    *   |      |      |      |3. Manual bypass(commanded)   |
    *   |      |      |      |4. Normal                     |
    *   +------+------+------+------------------------------+
    * 
    */
   public BypassState(DataStore theDataStore) {
      this.theDataStore = theDataStore;
   }


   /**
    * Get the bypass state <P>
    * 
    * @return           bypass state.
    * @exception        CommunicationException  Communication error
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
            if(M11Debug.Development) {
               // Development builds log the raw hex value before it is parsed.
               M11Debug.log(">> ~ :"+strValue);
            }
            int statusValue = Integer.parseInt (strValue, 16);
            // Any of bits 1, 2, 3 or 5 gives 3 and takes priority over bit 4, so 0x12 gives 3, not
            // 4.
            if(BitField.isBitSet(statusValue,1)==true || BitField.isBitSet(statusValue,5)==true
                  || BitField.isBitSet(statusValue,2)==true || BitField.isBitSet(statusValue,3)==true) {
               integerValue = new Integer(3);
            } else if(BitField.isBitSet(statusValue,4)==true) {
               // Bit 4 alone (0x10) gives 4.
               integerValue = new Integer(4);
            } else {
               // With none of bits 1 to 5 set the result is 2, even for 0; value 1 from the table
               // is never produced.
               integerValue = new Integer(2);
            }

            returnValue = integerValue;
         } catch(Exception e) {
            if(M11Debug.Development) {
               M11Debug.log(e.toString());
            }
            // Parse errors and the null-read code 1 above both reach the caller as code 3.
            throw new CommunicationException(3);
         }
      } else {
         throw new CommunicationException(1);
      }

      return returnValue;
   }


   /**
    * Set the bypass state <P>
    * 
    * @param value       set value.
    * @param result      specify the request whether successful or fail.
    * @exception        InvalidValueException  Always thrown.
    * @exception        CommunicationException Never throw.
    */
   public void setValue(Object value, SetResult result)throws InvalidValueException,CommunicationException {
      result.setSuccessful( false );
      throw new InvalidValueException(3);
   }


   /**
    * Get the bypass state availability <P>
    * 
    * @return           return Availability(true) if data object is available ; otherwise, return Availability(false).
    */
   public IAvailability getAvailability() {
      Availability availability = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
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
    * Get allowed values <P>
    * 
    * @return     return the proxy-allowed-values object.<BR>
    *                  null : Because the settable points not allow to set its value yet.
    */
   public IAllowedValues getAllowedValues() {
      return null;
   }


   /**
    * Get data obeject formatter <P>
    * 
    * @return     null. The settable points not allow to set its value yet.
    */
   public IFormatter getFormatter() {
      return null;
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
