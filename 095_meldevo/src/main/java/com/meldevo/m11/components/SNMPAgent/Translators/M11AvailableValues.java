/*
 * Reads the value at the requested OID from a data source shared by the whole class, which
 * setDataSource must supply before any retrieval.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IRetrievalMethod;

public class M11AvailableValues implements IRetrievalMethod
{
    private static IDataSource theDataSource;
    
    public static M11AvailableValues retriever = new M11AvailableValues();
    
    public Object retrieve (ObjectId oid, Class expectedType)
    {
        Object theValue = null;
        
        try
        {
            theValue = theDataSource.get(oid, 2).
                getValue();

            // When the stored value's class differs from the requested type, a fresh instance from
            // that type's no-argument constructor replaces it. Any failure, including an unset
            // data source or a type without such a constructor, yields null.
            if (theValue.getClass() != expectedType)
            {
                theValue = expectedType.newInstance();
            }
        }
        catch (Exception e)
        {
            theValue = null;
        }
        
        return theValue;
    }

    public static void setDataSource(IDataSource theNewDataSource)
    {
        theDataSource = theNewDataSource;
    }
}
