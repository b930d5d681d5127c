package com.meldevo.util.AliDebug;

/**
 * Encapsulates the type of event that was recorded in the logger.
 */

public class LogRecordType
{
    private int theRecordType;
    private String theRecordTypeName;

    LogRecordType(int recordType, String recordTypeName)
    {
        theRecordType = recordType;
        theRecordTypeName = recordTypeName;
    }

    /**
     * Equality uses only the numeric type; the display name is ignored. hashCode uses the
     * numeric type too, so hash-based collections treat equal instances as the same key.
     */
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o instanceof LogRecordType)
        {
            if (theRecordType == ((LogRecordType) o).theRecordType)
                result = true;
        }

        return result;
    }

    public int hashCode()
    {
        return theRecordType;
    }

    public String toString()
    {
        return theRecordTypeName;
    }
}
