/*
 * Turns an ObjectId into text for debug output through its toString, and returns the word null
 * when the id is null.
 */
package com.meldevo.m11.debug;

import com.meldevo.m11.arch.ObjectId;

import java.util.HashMap;

class OidMapper
{
    private static HashMap theOidTable = new HashMap();
    
    public static void prepareOidTable()
    {
    }
    
    static String translate(ObjectId anOid)
    {
        String oidString;
        if ( anOid == null)
        {
            oidString = "null";
        }
        else
        {
            oidString = anOid.toString();
        }
        return (oidString);
    }
}
