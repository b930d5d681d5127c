/*
 * Exposes a read-only operating system version string, resolved once in the constructor. The
 * constructor reads the stored OSVersion entry for its component. If that read or the String cast
 * throws, it uses the JVM's os.version property instead. The cached value is returned for every
 * object id, and any write is rejected with an InvalidValueException.
 */
package com.meldevo.m11.components.picard;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;

public class OSVersion implements IDataObject
{
    // System property name
    private final String kOSVersionProperty = "os.version";
    
    private final String kOSVersion = "OSVersion";
    
    private IPermanentStorage theStorage;
    private ComponentID theComponentID;
    
    private String theOSVersion;    
    
    OSVersion(IPermanentStorage aStorage, ComponentID aComponentID)
    {
        
        theStorage = aStorage;
        theComponentID = aComponentID;    
        
        try {
            // A value returned by readData is used as is, even null; only an exception triggers
            // the os.version fallback.
            theOSVersion = (String) theStorage.readData(theComponentID, kOSVersion);
        } catch (Exception e) {
            theOSVersion = System.getProperty(kOSVersionProperty);
        }
    }

    @Override
    public Object getValue(ObjectId obj) throws CommunicationException
    {
        // The object id is ignored, so all ids share this one version string.
        return theOSVersion;
    }

    @Override
    public Object getValue(ObjectId obj, Object userdata) throws CommunicationException
    {
        return getValue(obj);
    }

    @Override
    public void setValue(ObjectId obj, Object value, SetResult result) throws InvalidValueException, CommunicationException
    {
        InvalidValueException exc = new InvalidValueException();
        // Always thrown, which keeps the version read-only.
        throw exc;
    }

    @Override
    public IAvailability getAvailability(ObjectId obj)
    {
        // A new instance is built per call, always marked available.
        IAvailability avail = new Availability(true);
        return avail;
    }

    @Override
    public IAllowedValues getAllowedValues(ObjectId obj)
    {
        // No allowed values are defined, and the formatter below is also null.
        return null;
    }
    
    @Override
    public IFormatter getFormatter(ObjectId obj)
    {
        return null;
    }    
}
