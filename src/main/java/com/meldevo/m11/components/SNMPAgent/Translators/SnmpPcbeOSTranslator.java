/*
 * Reports the operating-system information held by the registered IPCBESettings model as an SNMP
 * string, and can be read with or without a UPS link.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OctetString;

public class SnmpPcbeOSTranslator extends SnmpAbstractTranslator
{
   private static final Logger logger = LogManager.getLogger(SnmpPcbeOSTranslator.class);

   public SnmpPcbeOSTranslator()
   {
      // Without this, the base template would refuse reads whenever UPS communication is lost.
      this.isCommunicationRequired = false;
   }

   /**
    *
    * Translate value from DataModel to a SNMPV2 AbstractVariable string
    *
    */
   @Override
   protected synchronized AbstractVariable getValueSubclassHookMethod()
   {
      // Returned unchanged, with an error logged, when no settings model is registered.
      OctetString ret = UNAVAILABLE;

      IPCBESettings pcbeStatus = DataModelRegistry.getDataModel(IPCBESettings.class);
      if (null != pcbeStatus)
      {
         ret = new OctetString(pcbeStatus.getOSInfo());
      }
      else
      {
         logger.error("null PCBESettings object");
      }
      return ret;
   }

}
