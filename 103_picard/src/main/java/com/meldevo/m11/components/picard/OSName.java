/*
 * Exposes a read-only operating system name, looked up once when the object is built. The
 * constructor reads the stored OSName entry for its component. Only if that read throws does it
 * take the JVM's os.name property instead. The getters return that cached string for any object
 * id, and setting it is always refused.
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

public class OSName implements IDataObject
{
    // System property name
    private final String kOSNameProperty = "os.name";
    
    private final String kOSName = "OSName";
    
    private IPermanentStorage theStorage;
    private ComponentID theComponentID;
    
    private String theOSName;
    
    OSName(IPermanentStorage aStorage, ComponentID aComponentID)
    {
        
        theStorage = aStorage;
        theComponentID = aComponentID;        
        
        try 
        {
            // Whatever readData returns, including null, is kept as it is; the os.name fallback
            // applies only when the read or the String cast throws.
            theOSName = (String) theStorage.readData(theComponentID, kOSName);
        } catch (Exception e) {
            theOSName = System.getProperty(kOSNameProperty);
        }
    }

    @Override
    public Object getValue(ObjectId obj) throws CommunicationException
    {
        // obj is not consulted, and the overload below with userdata simply delegates here.
        return theOSName;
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
        // Thrown unconditionally, so the name stays read-only for callers.
        throw exc;
    }

    @Override
    public IAvailability getAvailability(ObjectId obj)
    {
        // A fresh instance is built each call and always reports the value as available.
        IAvailability avail = new Availability(true);
        return avail;
    }

    @Override
    public IAllowedValues getAllowedValues(ObjectId obj)
    {
        // No allowed-value set is supplied, and the formatter below is likewise absent.
        return null;
    }
    
    @Override
    public IFormatter getFormatter(ObjectId obj)
    {
        return null;
    }    
}
