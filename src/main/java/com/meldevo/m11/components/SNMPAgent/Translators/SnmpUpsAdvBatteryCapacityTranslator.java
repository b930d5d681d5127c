/*
 * Reports the battery state-of-charge percentage from the registered battery model as an SNMP
 * Gauge32; UPS communication stays required by the base default.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.TimeTicks;

public class SnmpUpsAdvBatteryCapacityTranslator extends SnmpAbstractTranslator
{
   private static final Logger logger = LogManager.getLogger(SnmpUpsAdvBatteryCapacityTranslator.class);

   /**
    *
    * Translate value from DataModel to a SNMPV2 AbstractVariable gauge
    *
    */
   @Override
   protected synchronized AbstractVariable getValueSubclassHookMethod()
   {
      // With no battery model, or when reading throws, the result stays this TimeTicks of 0 rather
      // than a Gauge32.
      Object ret = new TimeTicks(0);
      long value = 0L;
      IBatterySystem batt = DataModelRegistry.getDataModel (IBatterySystem.class);
      if (batt != null)
      {
         try
         {
            // longValue() supplies the gauge value, so 87 percent gives Gauge32 87. A null
            // percentage throws here and the default is kept.
            value = batt.getStateOfChargePct().longValue();
            ret = new Gauge32(value);
         } catch (Exception ex)
         {
            logger.warn("Problem getting and converting UpsAdvBatteryCapacity: {}", ex.getMessage());
         }
      }
      return (AbstractVariable)ret;
   }
}
