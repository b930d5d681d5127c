/*
 * Turns an SNMP write on a bypass object into a command. The integer written selects one of two
 * command OIDs, and the same SnmpInt is then written to that OID through the class-wide data
 * source, which setDataSource must supply first. The result is true only when the data source
 * reports success.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;
import com.meldevo.m11.ds.powersource.bypass.PutInBypass;
import com.meldevo.m11.ds.powersource.bypass.ReturnFromBypass;

public class M11BypassSet implements IUpdateMethod
{
    private static IDataSource theDataSource;
    
    public static M11BypassSet updater = new M11BypassSet();
    
    public boolean update(ObjectId oid, Object theObject, Class theClass)
    {
        boolean returnValue = false;
        
        if (theClass == SnmpInt.class &&
            theObject.getClass() == SnmpInt.class)
        {
            ObjectId theActualOid = null;
            
            // 2 selects the put-in-bypass command and 3 the return-from-bypass command; any other
            // value leaves the OID null, so nothing is written and false is returned.
            switch (((SnmpInt)theObject).intValue())
            {
                case 2:
                    theActualOid = PutInBypass.kOid;
                    break;
                    
                case 3:
                    theActualOid = ReturnFromBypass.kOid;
                    break;
            }
            
            if (theActualOid != null)
            {
                try
                {
                    // Any exception, including one from an unset data source, is reported as a
                    // failed update.
                    returnValue = theDataSource.set(theActualOid, theObject).
                        wasSuccessful();
                }
                catch (Exception e)
                {
                    returnValue = false;
                }
            }
        }
        
        return returnValue;
    }

    public static void setDataSource(IDataSource theNewDataSource)
    {
        theDataSource = theNewDataSource;
    }
}
