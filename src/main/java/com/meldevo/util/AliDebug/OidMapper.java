package com.meldevo.util.AliDebug;

import com.meldevo.m11.arch.ObjectId;

import java.util.HashMap;

/**
 * Maps an ObjectId to text for display in logs.
 */
class OidMapper
{
    /**
     * Table for storing the OId/OId Name as (key/value)
     */
    private static HashMap theOidTable = new HashMap();

    /**
     * Prepare the OId/OId name table.  Currently no entries are registered.
     */
    public static void prepareOidTable()
    {
    }

    /**
     * Translate the ObjectId to a string using its toString(), or "null"
     * if there is no ObjectId.
     */
    static String translate(ObjectId oid)
    {
        // theOidTable is never read here; every id is shown through its own toString().
        String result;

        if (oid == null)
        {
            // A null id becomes the text "null", so callers always get a non-null string.
            result = "null";
        }
        else
        {
            result = oid.toString();
        }

        return result;
    }
}
