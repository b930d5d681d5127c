package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSStatus;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * A template pattern class to provide common validate, get and set to sub classes that are thin map onto there UPS system.
 * So the SET has been written to take care of some basics (such as not communicating with the device).
 */
public abstract class SnmpAbstractTranslator implements ISNMPTranslator
{
   /**
    * Subclasses declare their own logger, so each class logs under its own name.
    */
   private static final Logger logger = LogManager.getLogger(SnmpAbstractTranslator.class);

   // Conversion factors for TimeTicks values (10ms ticks)
   protected static final long MINUTES = 6000L;
   protected static final long SECONDS = 100L;

   /**
    * Use to indicate SNMP value isn't available.
    */
   protected OctetString UNAVAILABLE = new OctetString("Unavailable");

   // ---------------- Configuration data --------------
   protected OID     oid = null;

   protected boolean isReadSupported = false;
   protected boolean isWriteSupported = false;
   /**
    * Subclasses that serve agent-local data clear this so reads still work while the device is
    * unreachable.
    */
   protected boolean isCommunicationRequired = true;

   // ---------------- Constructor(s) --------------

   protected SnmpAbstractTranslator()
   {
   }

   /**
    * A null OID is only logged, not rejected, so the translator still builds and logs a null OID
    * later.
    */
   protected SnmpAbstractTranslator(OID oid, boolean isReadSupported, boolean isWriteSupported)
   {
      if (null == oid)
      {
         logger.error("null OID passed to translator");
      }
      this.oid                      = oid;
      this.isReadSupported          = isReadSupported;
      this.isWriteSupported         = isWriteSupported;
   }

   // ---------------- Configuration accessors --------------
   /**
    * @param oid
    *           the oid to set
    */
   public void setOid(OID oid)
   {
      this.oid = oid;
   }

   /**
    * @param isReadSupported
    *           the isReadSupported to set
    */
   public void setReadSupported(boolean isReadSupported)
   {
      this.isReadSupported = isReadSupported;
   }

   /**
    * @param isWriteSupported
    *           the isWriteSupported to set
    */
   public void setWriteSupported(boolean isWriteSupported)
   {
      this.isWriteSupported = isWriteSupported;
   }

   // ----------------- getValueAccessor ----------------------------------------------------------------------------
   /**
    *
    * Translate value from DataModel to a SNMPV2 AbstractVariable value
    *
    */
   @Override
   final public synchronized AbstractVariable getValueTemplateMethod() {
      AbstractVariable ret = null;
      // The status model is used without a null check, so a missing one throws whenever
      // communication is required.
      IUPSStatus ups = DataModelRegistry
            .getDataModel(IUPSStatus.class);
      if (this.isCommunicationRequired && (!ups.isCommunicationEstablished())) {
         logger.warn("getValue - No comms with device");
      } else if (!isReadSupported) {
         logger.warn("Entry is not readable :{}", oid);
      } else {
         ret = getValueSubclassHookMethod();
      }
      return ret;
   }

   protected synchronized AbstractVariable getValueSubclassHookMethod ()
   {
      return null;
   }

   // ----------------- setValueAccessor ----------------------------------------------------------------------------
   /**
    *
    * @param val
    *           SNMP value to be set
    * @param oid
    */
   @Override
   final public synchronized void setValueTemplateMethod(AbstractVariable val, OID oid, String tzName, String tzDST) {
      IUPSStatus ups = DataModelRegistry
            .getDataModel(IUPSStatus.class);
      if (this.isCommunicationRequired && (!ups.isCommunicationEstablished())) {
         logger.warn("setValue - No comms with device");
      } else if (!isWriteSupported) {
         logger.warn("Entry is not writeable :{}", oid);
      } else {
         setValueSubclassHookMethod(val, oid, tzName, tzDST);
      }
   }

   protected synchronized void setValueSubclassHookMethod (AbstractVariable var, OID oid, String tzName, String tzDST)
   {
   }

   /**
    * Verifyies whether the OID value is valid  (in a configuration sense)
    *
    * @param val    ValueToVerify
    * @return  SNMP Error value SNMP_ERROR_READ_ONLY, SNMP_ERROR_SUCCESS, etc.
    */
   @Override
   final public synchronized int validateValueTemplateMethod (Variable val)
   {
      // Zero is the SNMP success code, and the hook default also returns zero, so any writable
      // entry passes unless a subclass narrows it.
      int ret = 0;
      IUPSStatus ups = DataModelRegistry.getDataModel (IUPSStatus.class);
      if (this.isCommunicationRequired && (!ups.isCommunicationEstablished()))
      {
         logger.warn( "validateValue - No comms with device");
         ret = SnmpConstants.SNMP_ERROR_RESOURCE_UNAVAILABLE;
      }
      else if (!isWriteSupported)
      {
         logger.warn( "Entry is not writeable :{}", oid);
         ret = SnmpConstants.SNMP_ERROR_READ_ONLY;
      }
      else
      {
         ret = validateValueHookMethod (val);
      }
      return ret;
   }

   protected synchronized int validateValueHookMethod (Variable val)
   {
      return 0;
   }

   // Helper function to convert given date to a snmp object
   protected OctetString dateToSNMPString(Date date)
   {
      OctetString output = null;
      // This is also the null check: a null date gives a null result.
      if (date instanceof Date)
      {
         // The US short style gives month/day/two-digit year, for example 3/7/24.
         DateFormat dateformat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
         String datestr = dateformat.format(date);
         output = new OctetString(datestr);
      }
      return output;
   }
}
