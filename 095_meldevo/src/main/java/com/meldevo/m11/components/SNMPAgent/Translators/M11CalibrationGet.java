/*
 * Reports calibration status as an SNMP integer by reading two values from a class-wide data
 * source: a Boolean calibrating flag at the OID given to the constructor, then an Integer at the
 * requested OID. setDataSource must be called before any retrieval.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

public class M11CalibrationGet implements IRetrievalMethod
{
    ObjectId theCalibratingOid = null;
    private static IDataSource theDataSource;
    public M11CalibrationGet(ObjectId calibratingOid)
    {
        theCalibratingOid = calibratingOid;
    }
    
    public Object retrieve(ObjectId theOid, Class theClass)
    {
        SnmpInt returnValue = null;
        try
        {
            // A true flag yields 3 without reading the requested OID at all.
            if (((Boolean)theDataSource.get(theCalibratingOid).getValue()).
                booleanValue())
            {
                returnValue = new SnmpInt(3);
            }
            else
            {
                // Stored values 1 and 3 both give 2 and stored 2 gives 1; any other stored value
                // returns null.
                switch (((Integer)theDataSource.get(theOid).getValue()).
                    intValue())
                {
                    case 1:
                        returnValue = new SnmpInt(2);
                        break;
                        
                    case 2:
                        returnValue = new SnmpInt(1);
                        break;
                        
                    case 3:
                        returnValue = new SnmpInt(2);
                        break;
                }
            }
        }
        
        catch (Exception e)
        {
            // Any exception, such as an unset data source or a stored value of another type
            // causing a ClassCastException, gives 2.
            returnValue = new SnmpInt(2);
        }
        
        return returnValue;
    }
    
    public static void setDataSource(IDataSource theNewDataSource)
    {
        theDataSource = theNewDataSource;
    }
}
