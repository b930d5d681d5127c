/*
 * Reports the external battery pack count from the battery data model as an SNMP integer. The base
 * class read template calls this hook only after its communication and read-support checks pass.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;

public class SnmpUpsAdvBatteryNumOfBattPacksTranslator extends SnmpAbstractTranslator
{
   private static final Logger logger = LogManager.getLogger(SnmpUpsAdvBatteryNumOfBattPacksTranslator.class);

   /**
    *
    * Translate value from DataModel to a SNMPV2 AbstractVariable integer
    *
    */
   @Override
   protected synchronized AbstractVariable getValueSubclassHookMethod()
   {

      // A missing battery model or a failed read reports zero external packs.
      Integer32 ret = new Integer32(0);
      IBatterySystem batt = DataModelRegistry.getDataModel (IBatterySystem.class);
      if (batt != null)
      {
         try
         {
            // A null count throws on unboxing and is caught below, so it also reports zero.
            int nrOfBatteries = batt.getExternalBatteryPacks().intValue();
            ret = new Integer32(nrOfBatteries);
            logger.trace("Returning: {}", ret);
         } catch(Exception ex)
         {
            // The failure is logged at debug level only, so it stays quiet at normal log levels.
            logger.debug("using default battery packs: {}", ex.getMessage());
         }
      }
      return ret;
   }
}
