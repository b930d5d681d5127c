/*
 * Answers SNMP reads of the agent's own alarm objects by looking up active traps in the
 * PcbeTrapGenerator singleton. The OID given at construction selects the object. getTrapOID maps
 * that OID to the trap OID that keys the active-trap map. The flag objects report whether that
 * trap is active, and the cause and description objects report the active trap's message.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeTrapGenerator;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeTrapGeneratorTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class SnmpPcbeAlarmsTranslator extends SnmpAbstractTranslator
{
   private static final Logger logger = LogManager.getLogger(SnmpPcbeAlarmsTranslator.class);
   private OID id = null;
   public SnmpPcbeAlarmsTranslator (OID id)
   {
      this.id = id;
      // Reads are served even while the UPS link is down, because the base template then skips its
      // communication check.
      this.isCommunicationRequired = false;
   }

   @Override
   protected synchronized AbstractVariable getValueSubclassHookMethod()
   {
      logger.debug("getValueSubclassHookMethod, id: {}", id);
      AbstractVariable var = null;
      if (id.equals(PcbeSNMPData.pcbeCriticalFlag)
         || id.equals(PcbeSNMPData.pcbeComsLostFlag)
         || id.equals(PcbeSNMPData.pcbeUpdateAvailableFlag))
      {
         // containsKey is true while the mapped trap is active; getAsInt32 encodes that as 1 and
         // its absence as 2.
         var = getAsInt32(PcbeTrapGenerator.getInstance().getActiveTraps().containsKey(getTrapOID (this.id)));
      }
      else if (id.equals(PcbeSNMPData.pcbeCriticalCause))
      {
         PcbeTrapGeneratorTask task = PcbeTrapGenerator.getInstance().getActiveTraps().get(getTrapOID (this.id));
         if (task != null)
         {
            var = new OctetString(task.getMsg());
         }
         else
         {
            // When no such trap is active, an empty string is returned rather than null.
            var = new OctetString("");
         }
      }
      else if (id.equals(PcbeSNMPData.pcbeUpdateDesc))
      {
         PcbeTrapGeneratorTask task = PcbeTrapGenerator.getInstance().getActiveTraps().get(getTrapOID (this.id));
         if (task != null)
         {
            var = new OctetString(task.getMsg());
         }
         else
         {
            var = new OctetString("");
         }
      }
      // Null for any OID not matched by the branches above.
      return var;
   }

   private OID getTrapOID (OID id)
   {
      OID ret = null;
      if (id.equals(PcbeSNMPData.pcbeCriticalFlag)
         || id.equals(PcbeSNMPData.pcbeCriticalCause))
      {
         ret = PcbeTrapGenerator.pcbeCriticalEventActive;
      }
      else if (id.equals(PcbeSNMPData.pcbeComsLostFlag))
      {
         ret = PcbeTrapGenerator.pcbeComsLost;
      }
      else if (id.equals(PcbeSNMPData.pcbeUpdateAvailableFlag)
         || id.equals(PcbeSNMPData.pcbeUpdateDesc))
      {
         ret = PcbeTrapGenerator.pcbeUpdateAvailableTrap;
      }
      return ret;
   }

   /**
    * Encodes true as 1 and false as 2, so with no active coms-lost trap the coms-lost flag reads
    * 2.
    */
   private Integer32 getAsInt32(boolean val)
   {
      if (val == true)
      {
         return new Integer32(1);
      }
      return new Integer32(2);
   }
}
