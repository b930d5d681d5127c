/*
 * Turns an SNMP write on the calibration object into a command: value 2 selects the
 * perform-calibration OID and 3 the cancel-calibration OID, and the same SnmpInt is written there
 * through the data source shared by the class. setDataSource must provide that data source
 * beforehand. True comes back only when the write reports success.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import Snmp.SnmpInt;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.PerformCalibration;

public class M11CalibrationSet implements IUpdateMethod
{
    private static IDataSource theDataSource;
    
    public static M11CalibrationSet updater = new M11CalibrationSet();
    
    public boolean update(ObjectId oid, Object theObject, Class theClass)
    {
        boolean returnValue = false;
        
        // A declared or runtime class other than SnmpInt, or any other value such as 1, writes
        // nothing and returns false.
        if (theClass == SnmpInt.class &&
            theObject.getClass() == SnmpInt.class)
        {
            ObjectId theActualOid = null;
            
            switch (((SnmpInt)theObject).intValue())
            {
                case 2:
                    theActualOid = PerformCalibration.kOid;
                    break;
                    
                case 3:
                    theActualOid = CancelCalibration.kOid;
                    break;
            }
            
            if (theActualOid != null)
            {
                try
                {
                    returnValue = theDataSource.set(theActualOid, theObject).
                        wasSuccessful();
                }
                catch (Exception e)
                {
                    // Exceptions from the data source, including one left unset, are reported as a
                    // failed update.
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
