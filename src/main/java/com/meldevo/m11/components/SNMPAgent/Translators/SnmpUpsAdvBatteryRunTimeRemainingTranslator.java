/*
 * Reports the remaining battery runtime from the battery model as SNMP TimeTicks, converting
 * seconds to 10 ms ticks.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.TimeTicks;

public class SnmpUpsAdvBatteryRunTimeRemainingTranslator extends SnmpAbstractTranslator
{
   private static final Logger logger = LogManager.getLogger(SnmpUpsAdvBatteryRunTimeRemainingTranslator.class);

   /**
    *
    * Translate value from DataModel to a SNMPV2 AbstractVariable TimeTicks value
    *
    */
   @Override
   protected synchronized AbstractVariable getValueSubclassHookMethod()
   {
      // Zero ticks is returned when no battery model is registered or the read throws.
      TimeTicks ret = new TimeTicks(0);
      IBatterySystem batt = DataModelRegistry.getDataModel (IBatterySystem.class);
      if (batt != null)
      {
         try
         {
            int seconds = batt.getRuntimeRemaining();
            // SECONDS is a long (100), so the product is computed in long; for example, 90 seconds
            // becomes 9000 ticks.
            ret = new TimeTicks(seconds * SECONDS);
         } catch (Exception ex)
         {
            logger.warn("Problem getting and converting UpsAdvBatteryRunTimeRemaining: {}", ex.getMessage());
         }
      }
      return (AbstractVariable)ret;
   }
}
