package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

/**
 * This data object returns the version of the Java runtime the agent runs on. Read only.
 */
public class JREVersion implements IDataObject
{
    public Object getValue(ObjectId attributeId) throws CommunicationException
    {
        // The attribute id is ignored, so every attribute reads the running JVM's java.version
        // property.
        return System.getProperty("java.version");
    }

    public Object getValue(ObjectId attributeId, Object helpData) throws CommunicationException
    {
        // The help data is not used, so this reads the same value.
        return getValue(attributeId);
    }

    public void setValue(ObjectId attributeId, Object value, SetResult result) throws InvalidValueException, CommunicationException
    {
        // Every write is rejected, since the value is read only.
        throw new InvalidValueException();
    }

    public IAvailability getAvailability(ObjectId attributeId)
    {
        return new Availability(true);
    }

    public IAllowedValues getAllowedValues(ObjectId attributeId)
    {
        // No allowed values and no formatter are given for this value.
        return null;
    }

    public IFormatter getFormatter(ObjectId attributeId)
    {
        return null;
    }
}
