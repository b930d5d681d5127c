/*
 * Holds the shared state of a USB data object: a name, a dynamic flag and a Vector of supported
 * object ids, which subclasses fill through the protected setters. Each of the three is...Data
 * checks calls supportsOid first and throws InvalidObjectIdException for an id not in that list.
 * Past that check, activated and gettable answer true and settable answers false.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IDataObject;

import java.util.Enumeration;
import java.util.Vector;

public class BaseDataObject implements IDataObject
{
    private String baseDataObjectName;

    /**
     * Starts empty, so every check throws until a subclass registers ids with addSupportedOid.
     */
    private Vector baseSupportedOids = new Vector();

    private boolean baseDynamic = false;

    private static final String kDefaultTemplateName = "template";

    protected static final Availability kAvailable = new Availability(true);

    protected static final Availability kNotAvailable = new Availability(false);

    protected BaseDataObject()
    {
    }

    protected boolean supportsOid(ObjectId theOid)
    {
        boolean result = false;

        // A null id yields false, so the is...Data checks throw for null.
        if ((baseSupportedOids != null) && (theOid != null))
        {
            for (int i = 0; i < baseSupportedOids.size(); i++)
            {
                // Linear scan using ObjectId.equals; duplicate entries change nothing, since the
                // first match returns.
                if (theOid.equals(baseSupportedOids.elementAt(i)))
                {
                    return true;
                }
            }
        }

        return result;
    }

    protected void setDynamic(boolean isDynamic)
    {
        baseDynamic = isDynamic;
    }

    public boolean isDynamic()
    {
        return baseDynamic;
    }

    protected void setDataObjectName(String aName)
    {
        baseDataObjectName = aName;
    }

    protected void addSupportedOid(ObjectId anOid)
    {
        baseSupportedOids.addElement(anOid);
    }

    public Enumeration getSupportedOids()
    {
        Enumeration e = null;

        if (baseSupportedOids != null)
        {
            e = baseSupportedOids.elements();
        }

        return e;
    }

    public String getDataObjectName()
    {
        return baseDataObjectName;
    }

    public String getTemplateNameForValue(Object aValue)
    {
        // aValue is ignored, so every value maps to the same template name.
        return kDefaultTemplateName;
    }

    public boolean isActivatedData(ObjectId theOid) throws InvalidObjectIdException, CommunicationException
    {
        if (!supportsOid(theOid))
        {
            throw new InvalidObjectIdException();
        }

        return true;
    }

    /**
     * amount is not used; the answer depends only on whether the id is supported.
     */
    public boolean isGettableData(ObjectId theOid, int amount) throws InvalidObjectIdException, CommunicationException
    {
        if (!supportsOid(theOid))
        {
            throw new InvalidObjectIdException();
        }

        return true;
    }

    public boolean isSettableData(ObjectId theOid) throws InvalidObjectIdException, CommunicationException
    {
        if (!supportsOid(theOid))
        {
            // Unlike the other two checks, this one passes the code -16; a supported id still
            // reports not settable.
            throw new InvalidObjectIdException(-16);
        }

        return false;
    }


}
