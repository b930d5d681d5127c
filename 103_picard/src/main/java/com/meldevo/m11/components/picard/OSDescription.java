/*
 * Provides a read-only text description of the operating system, fixed once in the constructor.
 * The constructor first tries a stored full description. Next it tries to build one from the
 * stored name and version parts. Finally it falls back to the JVM's os.name and os.version
 * properties when nothing usable is stored or the result contains "win" in any case. The getters
 * then return that cached value for any object id, and every attempt to set it is refused.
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

public class OSDescription implements IDataObject
{
    // System property names
    private final String kOSNameProperty = "os.name";
    private final String kOSVersionProperty = "os.version";
    
    /**
     * Stays null until the constructor resolves it and is not changed afterwards.
     */
    private String theOSDescription = null;
    
    private IPermanentStorage theStorage;
    private ComponentID theComponentID;
    
    private final String kOSName = "OSName";
    private final String kOSVersion = "OSVersion";
    private final String kOSDescription = "OSDescription";
    
    OSDescription(IPermanentStorage aStorage, ComponentID aComponentID)
    {
        
        theStorage = aStorage;
        theComponentID = aComponentID;
        
        
        
        /*
         * Reading the OS description
         */
        
        // First try to read the description
        try {
            // A storage failure, or a stored value that is not a String (the cast throws), lands
            // in the empty catch and leaves the field null, so the later steps run.
            theOSDescription = (String) theStorage.readData(theComponentID, kOSDescription);
        } catch (Exception e) {}
        
        // if the description is not stored, read the name and version
        if (theOSDescription == null) {
            try {
                String name = (String) theStorage.readData(theComponentID, kOSName);
                String version = (String) theStorage.readData(theComponentID, kOSVersion);
                // If either stored part is missing, the description stays null so that the check
                // below reads it from the OS.
                if (name != null && version != null) {
                    // Stored parts "Linux" and "5.15" give the description "Linux 5.15".
                    theOSDescription = name + " " + version;
                }
            } catch (Exception e) {}
        }
        
        // if nothing usable is stored, or the stored value names Windows, read it from the OS
        if (theOSDescription == null || theOSDescription.length() == 0 || theOSDescription.toLowerCase().contains("win"))
        {
            // Because the check lowercases first, a stored "Windows 10" becomes "windows 10",
            // matches "win", and is replaced by the live system properties.
            theOSDescription = System.getProperty(kOSNameProperty);
            String OSVersion = System.getProperty(kOSVersionProperty);
            if (OSVersion != null) {
                // The version is appended only when the JVM reports one; otherwise the description
                // is the bare os.name value.
                theOSDescription += (" " + OSVersion);
            }
        }
    }

    @Override
    public Object getValue(ObjectId obj) throws CommunicationException
    {
        // Both getValue overloads ignore obj and userdata, so every object id reads the same
        // cached string.
        return theOSDescription;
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
        // Thrown on every call, so callers cannot change the value; value and result are never
        // touched.
        throw exc;
    }

    @Override
    public IAvailability getAvailability(ObjectId obj)
    {
        // A new instance is built on each call, and it always reports the value as available.
        IAvailability avail = new Availability(true);
        return avail;
    }

    @Override
    public IAllowedValues getAllowedValues(ObjectId obj)
    {
        // No allowed-value set is supplied here, and no formatter is supplied either.
        return null;
    }
    
    @Override
    public IFormatter getFormatter(ObjectId obj)
    {
        return null;
    }    
}
