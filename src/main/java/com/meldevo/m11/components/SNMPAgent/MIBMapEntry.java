package com.meldevo.m11.components.SNMPAgent;

import com.meldevo.m11.arch.ObjectId;

import org.snmp4j.smi.OID;

/** Helper class to store MIB data 
 * 
 */
public class MIBMapEntry {
	
	/** Human readable description */
	private String 					theTextDescription;
	/** SNMP OID */
	private OID 					theSNMPOID 	;
	/** SNMP Type */
	private Class 					theSNMPType;
	/** M11 OID */
	private ObjectId 				theM11OID 	;
	/** M11 type */
	private Class 					theM11Type;
	/** Object knowing how to get the value from the datasource */
	private IRetrievalMethod 		theRetriever;
	/** Object knowing how to transform the M11 value to SNMP value */
	private ITranslationMethod 		theRetrievalTranslator ;
	/** Object knowing how to update the value to the datasource */
	private IUpdateMethod 			theUpdater;
	/** Object knowing how to transform the SNMP value to M11 value */
	private ITranslationMethod 		theUpdateTranslator;
	/** Object knowing how to validate that a given OID exists */
	private IValidationMethod 		theOidValidator;

	/**
	 * Every strategy argument may be null; each accessor below falls back to a neutral result
	 * instead of failing.
	 */
	public MIBMapEntry(String anHumanReadableOID, OID anSNMPOID,
			Class anSNMPType, ObjectId anM11OID, Class anM11Type,
			IRetrievalMethod aRetriever, ITranslationMethod aRetrievalTranslator,
			IUpdateMethod anUpdater, ITranslationMethod anUpdateTranslator,
			IValidationMethod anOidValidator) {
		theTextDescription = anHumanReadableOID;
		theSNMPOID = anSNMPOID;
		theSNMPType = anSNMPType;
		theM11OID = anM11OID;
		theM11Type = anM11Type;
		theRetriever = aRetriever;
		theRetrievalTranslator = aRetrievalTranslator;
		theUpdater = anUpdater;
		theUpdateTranslator = anUpdateTranslator;
		theOidValidator = anOidValidator;
	}

	/** Return the OID */
	public OID getOID() { return theSNMPOID; }

	/** Is the OID readable */
	public boolean isReadable() { 
		// readable only if the validator reports the OID as available and a retriever exists
		boolean oidAvailable = false;
		// Availability is checked before the retriever, so a missing validator makes the entry
		// unreadable even when a retriever exists.
		if (theOidValidator != null && theOidValidator.oidAvailable()) {
			oidAvailable = theRetriever != null;
		}
		return oidAvailable;
	}

	/** Is the OID writable.  */
	public boolean isWritable() { 
		boolean oidAvailable = false;
		// A write needs the same validator check plus an updater; with no updater the entry is
		// read-only.
		if (theOidValidator != null && theOidValidator.oidAvailable()) {
			oidAvailable = theUpdater != null;
		}
		return oidAvailable; 
	}

	/** Get the data for the OID */
	public Object retrieve() {
		Object value = null;
		// With no retriever this returns null and never calls the data source.
		if (theRetriever != null ) {
			value =  theRetriever.retrieve(theM11OID, theM11Type);
		}
		return value;
	}

	/** Set the data for the OID */
	public boolean update(Object value) {
		boolean changed = false;
		// Returns false when no updater is set, the same result as an update that changed nothing.
		if (theUpdater != null) {
			changed = theUpdater.update(theM11OID, value, theM11Type);
		}
		return changed; 
	}

	/** Map the data to the SNMP format */
	public Object translateToSNMP(Object value) {
	    Object snmpValue = value;
	    // With no translator the value passes through unchanged, so the M11 and SNMP types must
	    // then already match.
	    if (theRetrievalTranslator != null) {
	        snmpValue = theRetrievalTranslator.translate(value, theM11Type, theSNMPType);
	    }
	    return snmpValue;
	}

	/** Map the SNMP data to M11 format */
	public Object translateToM11(Object value) {
	    Object m11Value = value;
	    if (theUpdateTranslator != null) {
	        // Arguments run SNMP type to M11 type, the reverse of translateToSNMP.
	        m11Value = theUpdateTranslator.translate(value, theSNMPType, theM11Type);
	    }
	    return m11Value;
	}

	/** Get the description */
	public String getTextDescription() {	return theTextDescription; }

	/** Get the OID */
	public ObjectId getM11Oid() { return theM11OID;	}

	/** Get the updater object */
    public Object getUpdater() {
        return theUpdater;
    }

	/** Get the SNMP Type */
    public Class getSNMPType() {
        return theSNMPType;
    }
}
