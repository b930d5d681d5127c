/*
 * Base class for translators that expose one bypass transfer-voltage setting over SNMP. Each
 * subclass supplies the OID name, the getter and setter for that voltage, and its minimum and
 * maximum. Reads pass the base template's communication and readability checks, then take the
 * value from the registered bypass system, but only when it supports software bypass commands.
 * Writes are first validated against a list built from the subclass minimum and maximum, then
 * applied only when the system supports bypass limit configuration. Every hook is synchronized on
 * the instance, so a validation, which sleeps three seconds, holds back get and set calls on the
 * same translator.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;
import com.meldevo.util.Utils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public abstract class SnmpAbstractUpsAdvConfigBypassTransferVoltTranslator extends SnmpAbstractTranslator
{
   private static final Logger logger = LogManager.getLogger(SnmpAbstractUpsAdvConfigBypassTransferVoltTranslator.class);
   protected abstract String getSNMPOIDName();
   protected abstract Integer getTransferVoltage(IBypassSystem bypassSystem);
   protected abstract void setTransferVoltage(IBypassSystem bypassSystem, Integer value) throws DataModelException;
   protected abstract int getTransferVoltageMin(IBypassSystem bypassSystem);
   protected abstract int getTransferVoltageMax(IBypassSystem bypassSystem);

   protected SnmpAbstractUpsAdvConfigBypassTransferVoltTranslator()
   {
      super();
      // While the UPS reports no established communication, the base template refuses reads,
      // writes and validation for this value.
      this.isCommunicationRequired = true;

   }

   @Override
   protected synchronized AbstractVariable getValueSubclassHookMethod()
   {
      Integer32 ret = null;
      Integer value = null;
      // Convert value
      try
      {
         IBypassSystem bypass = (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);
         if (bypass != null)
         {
            // The value stays null when no bypass model is registered or it does not support
            // software bypass commands, so the method then returns null instead of a number.
            if(bypass.isSoftwareBypassCommandSupported()) value = getTransferVoltage(bypass);
         }
         if (null != value)
         {
            ret = new Integer32(value);
            logger.trace("getValueSubclassHookMethod(): {}: {}", getSNMPOIDName(), ret);
         }
      }
      catch (Exception ex)
      {
         // Any failure in the subclass getter is logged here and turns into a null result, so the
         // exception does not reach the SNMP agent.
         logger.warn("Problem getting and converting {}: {}", getSNMPOIDName(), ex.getMessage());
      }
      return ret;
   }

   @Override
   protected synchronized void setValueSubclassHookMethod (AbstractVariable var, OID oid, String tzName, String tzDST)
   {
      IBypassSystem bypass = (IBypassSystem) DataModelRegistry.getDataModel (IBypassSystem.class);
      try
      {
         // Only the bypass limit configuration flag gates the write. var.toInt() goes straight to
         // the subclass setter, and PcbeSNMPData.logSet records the set only after the setter
         // returns without a DataModelException.
         if (bypass != null && bypass.isBypassLimitConfigurationSupported())
         {
            logger.debug("Setting transfer voltages on bypass system");
            setTransferVoltage(bypass, var.toInt());
            PcbeSNMPData.logSet(getSNMPOIDName(), var.toString(), tzName, tzDST);
         }
         else
         {
            logger.warn("{} is unsupported in bypass system", getSNMPOIDName());
         }
      }
      catch (DataModelException dme)
      {
            logger.warn("Problem setting {}: {}", getSNMPOIDName(), dme.getMessage());
      }
   }

   @Override
   protected synchronized int validateValueHookMethod (Variable val)
   {
      // Starts as bad value, so a variable that is not an Integer32, or a value missing from the
      // supported list, is rejected.
      int ret = SnmpConstants.SNMP_ERROR_BAD_VALUE;
      try
      {
         // Wait before reading the supported range from the data model
         Thread.sleep(3000);

      } catch (InterruptedException e)
      {
         logger.warn("Sleep interrupted: {}", e.getMessage());
         // Restores the interrupt flag so callers further up still see the interruption;
         // validation carries on either way.
         Thread.currentThread().interrupt();
      }

      if ( val instanceof Integer32 )
      {
         int intVal = val.toInt();
         List<Integer> list = getSupportedTransferVoltages ();
         // check if list contains the value
         if (null != list && list.contains(intVal))
         {
            ret = SnmpConstants.SNMP_ERROR_SUCCESS;
         }
         else
         {
            logger.warn ("Value {} is not supported for {}", intVal, getSNMPOIDName());
         }
      }

      return ret;
   }

   /**
    * Returns null when the capabilities or bypass model is missing, communication is down, the
    * device is UPSLink serial only or a medium offer, or bypass limit configuration is
    * unsupported. Otherwise it returns Utils.createRangeOfValues applied to the subclass minimum
    * and maximum with a step of 1.
    */
   public List<Integer> getSupportedTransferVoltages()
   {
      List<Integer> list = null;
      IUPSCapabilities caps = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
      IBypassSystem bypass = (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);
      IUPSStatus ups = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);

      if (caps != null && bypass != null && ups.isCommunicationEstablished())
      {
            if (caps.isUPSLinkUPSSerialOnly() || caps.isMediumOffer()
                  )
            {
               // No voltage range for these devices
            } else if(bypass.isBypassLimitConfigurationSupported ())
            {
               logger.debug("NOT UPSLink Serial or Medium Offer, looking for {} range", getSNMPOIDName());
               list = Utils.createRangeOfValues(getTransferVoltageMin (bypass), getTransferVoltageMax (bypass), 1);
            }
      }
      return list;
   }
}
