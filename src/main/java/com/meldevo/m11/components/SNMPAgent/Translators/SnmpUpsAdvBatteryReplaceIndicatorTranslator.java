/*
 * Reports whether the battery needs replacing as an SNMP integer: 2 when the battery model says
 * replacement is required, and 1 otherwise.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;

public class SnmpUpsAdvBatteryReplaceIndicatorTranslator extends SnmpAbstractTranslator
{
   private static final Logger logger = LogManager.getLogger(SnmpUpsAdvBatteryReplaceIndicatorTranslator.class);
   /**
    * 1 is also the result when no battery model is registered or the query throws.
    */
   private static final int BATTERY_REPLACEMENT_NOT_REQUIRED = 1;
   private static final int BATTERY_REPLACEMENT_REQUIRED = 2;

   /**
    *
    * Translate value from DataModel to a SNMPV2 AbstractVariable integer
    *
    */

   @Override
   protected synchronized AbstractVariable getValueSubclassHookMethod()
   {
      Integer32 ret = new Integer32(BATTERY_REPLACEMENT_NOT_REQUIRED);
      IBatterySystem batt = DataModelRegistry.getDataModel (IBatterySystem.class);
      if (batt != null)
      {
         try
         {
            // The default is replaced only when isBatteryReplacementRequired returns without an
            // exception.
            ret = batt.isBatteryReplacementRequired() ? new Integer32(BATTERY_REPLACEMENT_REQUIRED) : new Integer32(BATTERY_REPLACEMENT_NOT_REQUIRED);

         }
         catch (Exception ex)
         {
            logger.debug ("Using Default: Battery Does Not Need Replacing.");
         }
      }
      return ret;
   }
}
