/*
 * Reports the running JVM's java.version and java.vendor system properties, joined by one space,
 * as an SNMP string; no UPS communication is needed.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OctetString;

public class SnmpPcbeJavaVersionTranslator extends SnmpAbstractTranslator
{
   private static final Logger logger = LogManager.getLogger(SnmpPcbeJavaVersionTranslator.class);

   public SnmpPcbeJavaVersionTranslator()
   {
      // Clears the base communication requirement, so this value can be read with no UPS link.
      this.isCommunicationRequired = false;
   }

   /**
    *
    * Return the Java version and vendor as a SNMPV2 AbstractVariable string
    *
    */
   @Override
   protected synchronized AbstractVariable getValueSubclassHookMethod()
   {
      // Stays UNAVAILABLE if reading the properties throws, for example a SecurityException from
      // System.getProperty.
      OctetString ret = UNAVAILABLE;
      try
      {
         String version = System.getProperty("java.version");
         version += " " + System.getProperty("java.vendor");

         ret = new OctetString(version);
      }
      catch (Exception ex)
      {
         logger.error("Error getting Java version", ex);
      }
      return ret;
   }

}
