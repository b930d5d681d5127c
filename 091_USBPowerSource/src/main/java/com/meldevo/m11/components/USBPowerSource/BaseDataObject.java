/*
 * Shared base for data objects: subclasses call the protected setters while they are built, to
 * fill in a name, the list of object ids the object answers for and a dynamic flag. The public
 * getters and supportsOid then read that state back. It also provides shared availability values
 * and a default template name.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Common base for the USB power source data objects: keeps the object name,
 * the supported oids and whether the object is polled repeatedly.
 */
public class BaseDataObject implements IDataObject
{
    private String baseDataObjectName;

    /**
     * Object ids in the order addSupportedOid added them; duplicates are kept, since nothing
     * checks for them.
     */
    private Vector baseSupportedOids = new Vector();

    private boolean baseDynamic = false;

    protected BaseDataObject()
    {}

    /**
     * Compares each stored id with equals and returns true at the first match; a null oid or an
     * empty list gives false.
     */
    protected boolean supportsOid(ObjectId inOid)
    {
        boolean theReturnVal = false;

        if (baseSupportedOids != null && inOid != null)
        {
            for (int i = 0; i < baseSupportedOids.size(); i++)
            {
                if (inOid.equals((ObjectId) baseSupportedOids.elementAt(i)))
                {
                    return true;
                }
            }
        }

        return theReturnVal;
    }

    protected void setDynamic(boolean inDynamic)
    {
        baseDynamic = inDynamic;
    }

    public boolean isDynamic()
    {
        return baseDynamic;
    }

    protected void setDataObjectName(String inName)
    {
        baseDataObjectName = inName;
    }

    protected void addSupportedOid(ObjectId inOid)
    {
        baseSupportedOids.addElement(inOid);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject#getSupportedOids()
     */
    public Enumeration getSupportedOids()
    {
        Enumeration theReturnVal = null;

        if (baseSupportedOids != null)
        {
            // The enumeration walks the same vector that addSupportedOid appends to, not a copy.
            theReturnVal = baseSupportedOids.elements();
        }

        return theReturnVal;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject#getDataObjectName()
     */
    public String getDataObjectName()
    {
        return baseDataObjectName;
    }

    private final static String kDefaultTemplateName = "template";

    /**
     * One shared instance for each availability state, reused by every subclass.
     */
    protected final static Availability kAvailable = new Availability(true);
    protected final static Availability kNotAvailable = new Availability(false);

    /**
     * Returns the same name for every value, including null; the argument is not read.
     */
    public String getTemplateNameForValue(Object inValue)
    {
        return kDefaultTemplateName;
    }

    protected void DEBUGTrace(String inValue)
    {}
}
