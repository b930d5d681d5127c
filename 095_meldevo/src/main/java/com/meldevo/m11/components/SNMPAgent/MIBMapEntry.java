/*
 * Binds one SNMP OID and value type to an internal ObjectId and type, with pluggable strategies
 * for reading, writing, converting and checking availability. A caller checks isReadable or
 * isWritable first, then pairs retrieve with translateToSNMP for reads, or translateToPicard with
 * update for writes. Any strategy may be null: reads then give null, writes give false, and
 * translation passes the value through unchanged.
 */
package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpOID;

import com.meldevo.m11.arch.ObjectId;

public class MIBMapEntry
{

    public MIBMapEntry( String descString, SnmpOID oid, Class snmpType, ObjectId boid, Class serverType, IRetrievalMethod retrievalType, ITranslationMethod retrievedTranslator, IUpdateMethod updateType, ITranslationMethod updatedTranslator, IValidationMethod validationType )
    {
        theTextDescription = descString;
        theSNMPOID = oid;
        theSNMPType = snmpType;
        thePicardOID = boid;
        thePicardType = serverType;
        theRetriever = retrievalType;
        theRetrievalTranslator = retrievedTranslator;
        theUpdater = updateType;
        theUpdateTranslator = updatedTranslator;
        theOidValidator = validationType;
    }

    public SnmpOID getSNMPOID( )
    {
        return theSNMPOID;
    }

    /**
     * Readable only when a validator exists, reports the OID available, and a retriever is set;
     * with a null validator the entry is neither readable nor writable.
     */
    public boolean isReadable( )
    {
        if ( theOidValidator != null && theOidValidator.oidAvailable( ) && !(theRetriever == null) )
        {
        	return true;
        }
        else return false;
    }

    /**
     * Uses the same availability test as isReadable, but requires an updater instead of a
     * retriever.
     */
    public boolean isWritable( )
    {
        if ( theOidValidator != null && theOidValidator.oidAvailable() && !(theUpdater == null) )
        	return true;
        else 
        {
        	return false;
        }
            
    }

    public Object retrieve( )
    {
        Object result = null;

        if ( theRetriever != null )
            result = theRetriever.retrieve( thePicardOID, thePicardType );

        return result;
    }

    public boolean update( Object theData )
    {
        boolean result = false;

        if ( theUpdater != null )
            result = theUpdater.update( thePicardOID, theData, thePicardType );

        return result;
    }

    /**
     * Converts from the internal type to the SNMP type; translateToPicard calls its translator
     * with the two types swapped.
     */
    public Object translateToSNMP( Object picardData )
    {
        Object result = picardData;

        if ( theRetrievalTranslator != null )
            result = theRetrievalTranslator.translate( picardData, thePicardType, theSNMPType );

        return result;
    }

    public Object translateToPicard( Object snmpData )
    {
        Object result = snmpData;

        if ( theUpdateTranslator != null )
            result = theUpdateTranslator.translate( snmpData, theSNMPType, thePicardType );

        return result;
    }

    private String theTextDescription;
    private SnmpOID theSNMPOID;
    private Class theSNMPType;
    private ObjectId thePicardOID;
    private Class thePicardType;
    private IRetrievalMethod theRetriever;
    private ITranslationMethod theRetrievalTranslator;
    private IUpdateMethod theUpdater;
    private ITranslationMethod theUpdateTranslator;
    private IValidationMethod theOidValidator;
}
