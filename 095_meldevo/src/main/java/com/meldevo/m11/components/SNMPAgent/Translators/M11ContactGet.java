/*
 * Reports a contact's state as an SNMP integer from two data-source values: a Boolean enable flag
 * at the constructor's OID and an Integer at the requested OID. setDataSource must be called
 * before any retrieval.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

public class M11ContactGet implements IRetrievalMethod
{
    ObjectId theContactEnableOid = null;
    private static IDataSource theDataSource;
    public M11ContactGet(ObjectId contactEnableOid)
    {
        theContactEnableOid = contactEnableOid;
    }

    public Object retrieve(ObjectId theOid, Class expectedClass)
    {
        SnmpInt returnValue = null;
        try
        {
            // The result is 3 only when the flag is true and the stored integer equals 1; the &&
            // skips the second read when the flag is false. Any other pair gives 2, and any
            // exception gives 1.
            if (((Boolean)theDataSource.get(theContactEnableOid).getValue()).
                booleanValue() &&
                ((Integer)theDataSource.get(theOid).getValue()).intValue() == 1)
            {
                returnValue = new SnmpInt(3);
            }
            else
            {
                returnValue = new SnmpInt(2);
            }
        }
        
        catch (Exception e)
        {
            returnValue = new SnmpInt(1);
        }
        
        return returnValue;
    }
    
    public static void setDataSource(IDataSource theNewDataSource)
    {
        theDataSource = theNewDataSource;
    }
}
