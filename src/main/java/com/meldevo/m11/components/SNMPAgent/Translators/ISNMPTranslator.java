package com.meldevo.m11.components.SNMPAgent.Translators;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Each implementation maps one OID onto the data model and reports read and write support through
 * the flags set here.
 */
public interface ISNMPTranslator
{
   // ---------------- Configuration accessors --------------
   public void setOid(OID oid);

   public void setReadSupported(boolean isReadSupported);

   public void setWriteSupported(boolean isWriteSupported);

   // ----------------- getValueAccessor ----------------------------------------------------------------------------
   /**
    *
    * Translate value from DataModel to a SNMPV2 AbstractVariable value
    *
    */
   public AbstractVariable getValueTemplateMethod ();

   // ----------------- setValueAccessor ----------------------------------------------------------------------------
   /**
    *
    * @param val       SNMP value to be set
    * @param oid
    */
   public void setValueTemplateMethod (AbstractVariable val, OID oid, String attackLog, String attackIP);

   /**
    * Verifyies whether the OID value is valid  (in a configuration sense)
    *
    * @param val    ValueToVerify
    * @return       SNMP Error value SNMP_ERROR_READ_ONLY, SNMP_ERROR_SUCCESS, etc.
    */
   public int validateValueTemplateMethod (Variable val);

}
