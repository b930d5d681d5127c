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
 * Battery Replacement Indicator<P>
 *
 */
public class BatteryReplacementIndicator implements IDataObject {

   private DataStore theDataStore;


   /**
    * 
    * This class provides battery replacement indicator.  First,
    * the communication is established or not.  If the communication
    * is not established, it throws a CommunicationException.  Otherwise, the data object
    * looks for the descriptor matching return indicator which is indicated
    * in the below table.
    *  
    * Battery Replacement Indicators Table
    * 
    *   +------+-------------------------------------------+
    *   |S-Type|Integer                                    |
    *   |Descr.|                                           |
    *   |Values|Getter|Setter|Range/List                    |
    *   |      +------+------+------------------------------+
    *   |      |1,2   |No    |1. Battery Replacement not needed      |
    *   |      |      |      |2. Battery Replacement needed          |
    *   +------+------+------+------------------------------+
    * 
    */
   public BatteryReplacementIndicator(DataStore theDataStore) {
      this.theDataStore = theDataStore;
   }


   /**
    * Get battery replacement indicator <P>
    * 
    * @return        battery indicator value.
    * @exception CommunicationException  throw communication error
    */
   public Object getValue()throws CommunicationException {
      Object returnValue = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            // The value is read as hex; bit 7 (0x80) set means replacement is needed (2), clear
            // means not needed (1).
            String strValue = theDataStore.readValue("51");
            if(strValue == null) {
               // This code 1 is caught below and rethrown as code 3.
               throw new CommunicationException(1);
            }
            int statusValue = Integer.parseInt (strValue, 16);
            if(BitField.isBitSet(statusValue, 7)==true)  {
               returnValue = new Integer(2);
            } else {
               returnValue = new Integer(1);
            }
         } catch(Exception e) {
            DEBUG.Log("StdPowerSource",e.toString());
            // A null read or non-hex text both end up as CommunicationException(3).
            throw new CommunicationException(3);
         }
      } else {
         // Code 1 here means communication is down or there is no data store.
         throw new CommunicationException(1);
      }

      return returnValue;
   }


   /**
    * Set battery replacement indicator value <P>
    * 
    * @param value      battery replacement indicator.
    * @param result     specify whether set successful or fail
    * @exception InvalidValueException
    * @exception CommunicationException
    */
   public void setValue(Object value, SetResult result)throws InvalidValueException,CommunicationException {
      result.setSuccessful( false );
      throw new InvalidValueException(3);
   }


   /**
    * Get battery replacement indicator availability <P>
    * 
    * @return        battery replacement indicator availability
    */
   public IAvailability getAvailability() {
      Availability availability = null;

      if(theDataStore != null && isCommEstablished()) {
         try {
            // Availability depends only on "51" being non-null; its content is not parsed, so an
            // unparsable value still reports available.
            if(theDataStore.readValue("51")!=null)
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
    * Get allowed values.
    * 
    * @return        return null
    */
   public IAllowedValues getAllowedValues() {
      return null;
   }


   /**
    * Get formatter.
    * 
    * @return        return null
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
