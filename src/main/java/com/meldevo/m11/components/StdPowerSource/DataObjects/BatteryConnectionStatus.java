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
 * Battery Connection Status <P>
 *
 */
public class BatteryConnectionStatus implements IDataObject {

   private DataStore theDataStore;


   /**
    * 
    * This class provides battery connection status.  First,
    * the communication is established or not.  If the communication
    * is not established, it returns null.  Otherwise, the data object
    * looks for the descriptor matching return status which is shown
    * in the below table.<BR>
    * 
    * Battery Connection Status Table
    * 
    *   +------+-------------------------------------------+
    *   |S-Type|Integer                                    |
    *   |Descr.|                                           |
    *   |Values|Getter|Setter|Range/List                    |
    *   |      +------+------+------------------------------+
    *   |      |1     |No    |1. Battery Open               |
    *   |      |      |      |2. Battery Connected          |
    *   |      |      |      |3. Unknown                    |
    *   +------+------+------+------------------------------+
    * 
    */
   public BatteryConnectionStatus(DataStore theDataStore) {
      this.theDataStore = theDataStore;
   }


   /**
    * Get the battery connection status <P>
    * 
    * @return        the return status.
    * @exception CommunicationException communication error
    */
   public Object getValue()throws CommunicationException {
      Object returnValue = null;

      // Without communication the method returns null instead of throwing, unlike the other data
      // objects in this package; callers must handle a null status.
      if(theDataStore != null && isCommEstablished()) {
         try {
            // Read and convert the Battery Connection Status
            if(isSymmetraAndDP3() || isSUVTorGalaxy()) {
               returnValue = checkStateForSymmetra();
            } else {
               returnValue = checkStateForSU();
            }
         } catch(Exception e) {
            if(M11Debug.Development) {
               M11Debug.log(e.toString());
            }
            // Any failure while reading or parsing, including the CommunicationException thrown by
            // the helpers, is rethrown as CommunicationException(3), so callers never see the
            // detailed message built below.
            throw new CommunicationException(3);
         }
      }

      return returnValue;
   }


   /**
    * Set the battery connection status <P>
    *
    * @param value   the data user wants to set.
    * @param result  specify the request whether successful or fail.
    * @exception InvalidValueException         Always thrown
    * @exception CommunicationException        Never thrown
    */
   public void setValue(Object value, SetResult result)throws InvalidValueException,CommunicationException {
      result.setSuccessful(false);
      throw new InvalidValueException(3);
   }


   /**
    * Get the battery connection status availability <P>
    * 
    * @return      specify the battery connection status availability.
    */
   public IAvailability getAvailability() {
      Availability availability = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            // Availability looks only at "27", even for models whose value is read from "05", so a
            // model can report available while getValue returns null, or the reverse.
            if(theDataStore.readValue("27")!=null) {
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
    * Get the allowed value <P>
    * 
    * @return      return null.
    */
   public IAllowedValues getAllowedValues() {
      return null;
   }


   /**
    * Get the formatter <P>
    * 
    * @return null     battery connection status value needs no formatting.
    */
   public IFormatter getFormatter() {
      return null;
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
         // Only the exact string "1" (case ignored) counts as communication; null, empty or any
         // other value means none.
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


   /**
    * If the agent runs on either Symmetra or DP3 device, return true. <P>
    * 
    * @return    flag.
    */
   private boolean isSymmetraAndDP3() {
      String strValue = null;
      boolean returnValue = false;

      try {
         // Check manufacturing model;
         strValue = theDataStore.readValue("01");
         if(strValue != null) {
            // indexOf > 0 requires "DP3" after the first character, so a model string that begins
            // with "DP3" does not match here.
            if(strValue.indexOf("DP3") > 0) {
               returnValue = true;
            } else if (strValue.regionMatches (true, 0, "SYMMETRA", 0, "SYMMETRA".length())) {
               returnValue = true;
            }
         }
      } catch (Exception ex) {
      }

      return returnValue;
   }
   
   private boolean isSUVTorGalaxy() {
      String strValue = null;
      boolean returnValue = false;

      try {
         // Check manufacturing model;
         strValue = theDataStore.readValue("01");
         if(strValue != null) {
            // As above, "VT" at index 0 is not a match; only a later occurrence counts.
            if(strValue.indexOf("VT") > 0) {
               returnValue = true;
            } else if (strValue.regionMatches (true, 0, "GALAXY", 0, "GALAXY".length())) {
               returnValue = true;
            }
         }
      } catch (Exception ex) {
      }

      return returnValue;
   }


   /**
    * Check the battery connection status for Symmetra SU <P>
    *
    * @return                             current battery connection status.
    * @exception CommunicationException   communication error
    */
   private Object checkStateForSymmetra()throws CommunicationException {
      Integer status = null;
      String strValue;
      try {
         strValue = theDataStore.readValue("05");
         if(strValue != null) {
            // The value is hex, so "800000" parses to 0x800000, which has bit 23 set and gives 2;
            // non-hex text throws and becomes a CommunicationException.
            int statusValue = Integer.parseInt (strValue, 16);
            // A set bit gives 2 and a clear bit gives 1; 3 from the table is never produced, and a
            // null read returns null.
            if(BitField.isBitSet(statusValue, 23)==true)  {
               status = new Integer(2);
            } else {
               status = new Integer(1);
            }
         }
         return status;
      } catch(Exception ex) {
         throw new CommunicationException("checkStateForSymmetra Exception :" + ex.toString());
      }
   }


   /**
    * Check the battery connection status for SU <P>
    *
    * @return                             current battery connection status.
    * @exception CommunicationException   communication error
    */
   private Object checkStateForSU()throws CommunicationException {
      Integer status = null;
      String strValue;
      try {
         strValue = theDataStore.readValue("27");
         if(strValue != null) {
            // For example "20" parses to 0x20, which has bit 5 set and gives 2.
            int statusValue = Integer.parseInt (strValue, 16);
            if(BitField.isBitSet(statusValue, 5)==true)  {
               status = new Integer(2);
            } else {
               status = new Integer(1);
            }
         }
         return status;
      } catch(Exception ex) {
         throw new CommunicationException("checkStateForSU Exception :" + ex.toString());
      }
   }

}
