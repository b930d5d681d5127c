/*
 * Writes a value to the requested OID only when it equals the value fixed at construction, using
 * the class-wide data source that setDataSource supplies.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IUpdateMethod;

public class M11ConditionalSet implements IUpdateMethod
{
    Object theValue;
    private static IDataSource theDataSource;
    
    public M11ConditionalSet(Object theValue)
    {
        this.theValue = theValue; 
    }

    public boolean update(ObjectId oid, Object theObject, Class theClass)
    {
        // Starts true, so a value that does not match is reported as successful without any write;
        // only a matching value can produce false, when the write fails or throws.
        boolean returnValue = true;

        if (theObject.equals(theValue))
        {
            try
            {
                returnValue = theDataSource.set(oid, theObject).
                    wasSuccessful();
            }
            catch (Exception e)
            {
                returnValue = false;
            }
        }
        
        return returnValue;
    }

    public static void setDataSource(IDataSource theNewDataSource)
    {
        theDataSource = theNewDataSource;
    }
}
