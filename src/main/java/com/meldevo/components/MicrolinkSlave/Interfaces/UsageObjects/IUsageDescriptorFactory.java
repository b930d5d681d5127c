package com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects;

import com.meldevo.lib.microlink.Usage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;


/**
 * This interface is for an object that is capable of generating IUsageDescriptor objects. This factory should be
 * capable of producing IUsageDescriptor objects for all Usage Usage Tables in associated report descriptors.
 * 
 */
public interface IUsageDescriptorFactory {
    /**
     * This abstract factory method will create a respective IUsageDescriptor object in a type safe manner. This will be
     * able to handle the different types of Report Descriptor Usage Items that will result in different types of
     * IUsageDescriptors.
     * 
     * @param aUsageToCreate The Usage object that is currently being constructed in a Report Descriptor
     * @param anUsageData The descriptor data associated with this usage. If null is sent, no data is present for the
     *            generation.
     * @return Either A IUsageDescriptor subtype is created, or an Exception will be thrown.
     */
    abstract public IUsageDescriptor createUsageDescriptor(Usage aUsageToCreate,
            HashMap<String, ArrayList<char[]>> anUsageData);

    /**
     * This abstract accessor will return a mapping between a specific String specified by the caller, and the Usage Name
     * that the factory will assign that object. The factory will determine this itself, without external needs.
     * Presumably, this mapping is determined based upon any special needs of this factory. If no needs are indicated,
     * and the map is not built dynamically, then an empty map will be returned.
     * 
     * @return The Map between null and the names that the factory will assign to Usage Descriptors.
     */
    abstract public Map<String, String> getUsageNamemap();
}
