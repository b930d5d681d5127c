/*
 * Reports the battery DC voltage from the registered battery model as an SNMP integer; the base
 * default still requires UPS communication.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;

public class SnmpUpsAdvBatteryActualVoltageTranslator extends SnmpAbstractTranslator
{
   private static final Logger logger = LogManager.getLogger(SnmpUpsAdvBatteryActualVoltageTranslator.class);

      /**
    *
    * Translate value from DataModel to a SNMPV2 AbstractVariable integer
    *
    */

   @Override
   protected synchronized AbstractVariable getValueSubclassHookMethod()
   {

      // 0 is returned when no battery model is registered or reading the voltage throws, which
      // includes a null voltage failing on intValue().
      Integer32 ret = new Integer32(0);

      IBatterySystem batt = DataModelRegistry.getDataModel (IBatterySystem.class);
      if (batt != null)
      {
         try
         {
            // intValue() drops any fractional part the reported voltage may carry.
            int v = batt.getVoltageDC().intValue();
            ret = new Integer32(v);
            logger.trace( "Returning: {}", ret);
         }
         catch (Exception ex)
         {
            logger.debug( "using default voltage value of 0: {}", ex.getMessage());
         }
      }
      return ret;
   }
}
