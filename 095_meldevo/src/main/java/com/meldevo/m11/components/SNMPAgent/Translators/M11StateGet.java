/*
 * Derives one SNMP state code from up to three data-source reads. The bypass OID is checked first,
 * and when it holds 3 the bypass-reason OID picks the code. Otherwise, or when the reason has no
 * match, the value at the requested OID, a Vector of Integer entries, is searched in a fixed
 * priority order. Every failure ends in code 1, and the class-wide data source must be set through
 * setDataSource before use.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

import java.util.Vector;

public class M11StateGet implements IRetrievalMethod
{
    ObjectId theBypassOid = null;
    ObjectId theBypassReasonOid = null;
    private static IDataSource theDataSource;
    public M11StateGet(ObjectId bypassOid, ObjectId bypassReasonOid)
    {
        theBypassOid = bypassOid;
        theBypassReasonOid = bypassReasonOid;
    }
    
    public Object retrieve(ObjectId theOid, Class theClass)
    {
        SnmpInt returnValue = null;
        try
        {
            GetResult theStateResult = null;
            
            // A failed bypass read is swallowed so that the state list can still decide the
            // result.
            try
            {
                theStateResult = theDataSource.get(theBypassOid);
            }
            catch (Exception e)
            {
                // do nothing
            }
            
            if (theStateResult != null &&
                ((Integer)theStateResult.getValue()).intValue() == 3)
            {
                // Reasons 2, 3 and 4 give 10, 9 and 6; any other reason leaves the result null, so
                // the list below decides. An exception while reading the reason goes to the outer
                // catch and returns 1.
                switch (((Integer)theDataSource.get(theBypassReasonOid).
                    getValue()).intValue())
                {
                    case 2:
                        returnValue = new SnmpInt(10);
                        break;

                    case 3:
                        returnValue = new SnmpInt(9);
                        break;

                    case 4:
                        returnValue = new SnmpInt(6);
                        break;
                }
            }

            if (returnValue == null)
            {
                // Earlier tests win: a list holding both 2 and 0 gives 5, because 0 is tested
                // before 2. Entries 1 and 10 both give 2, and a list with none of the tested
                // values gives 1.
                Vector theList = (Vector)theDataSource.get(theOid).getValue();
    
                if (theList.contains(new Integer(7)))
                {
                    returnValue = new SnmpInt(4);
                }
                else if (theList.contains(new Integer(8)))
                {
                    returnValue = new SnmpInt(12);
                }
                else if (theList.contains(new Integer(0)))
                {
                    returnValue = new SnmpInt(5);
                }
                else if (theList.contains(new Integer(2)))
                {
                    returnValue = new SnmpInt(3);
                }
                else if (theList.contains(new Integer(1)))
                {
                    returnValue = new SnmpInt(2);
                }
                else if (theList.contains(new Integer(10)))
                {
                    returnValue = new SnmpInt(2);
                }
                else
                {
                    returnValue = new SnmpInt(1);
                }
            }
        }
        
        catch (Exception e)
        {
            // Reached on an unset data source, a missing list, or a value of an unexpected type.
            returnValue = new SnmpInt(1);
        }
        
        return returnValue;
    }
    
    public static void setDataSource(IDataSource theNewDataSource)
    {
        theDataSource = theNewDataSource;
    }
}
