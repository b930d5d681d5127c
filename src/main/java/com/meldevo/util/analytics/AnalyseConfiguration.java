/*
 * Builds a new map of three environment properties for the analytics heartbeat: the settings
 * locale's language, the OS info held by the settings model, and the running JVM's name and
 * version. The settings model is looked up once in the constructor and read again on every call.
 */
package com.meldevo.util.analytics;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Gets system info */
public class AnalyseConfiguration
{
    private static final Logger logger = LogManager.getLogger(AnalyseConfiguration.class);

    // == static final fields == //
    private static final String PCBE_LANGUAGE = "PCBELanguage";

    private static final String PCBE_OS_INFO = "PCBEOSInfo";

    private static final String JDK_VERSION = "JDK_Version";

    // == member fields == //
    private IPCBESettings pcbeSettings;

    // ==== public constructors ==== //
    /**
     * Constructor for AnalyseConfiguration
     */
    public AnalyseConfiguration()
    {
        // The model is fetched once and reused; the assert below only takes effect when the JVM
        // runs with assertions enabled.
        pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
        assert pcbeSettings != null;
    }

    // ==== public methods ==== //

    /**
     * Gets the custom properties
     * 
     * @return Custom properties
     */
    public Map<String, Object> getCustomProperties()
    {
        logger.debug("getCustomProperties()");
        // A new HashMap per call lets the caller add its own entries, such as the consent flag. A
        // missing JVM property becomes an empty part, so with neither set the JDK entry is " ()".
        Map<String, Object> properties = new HashMap<>();

        // PCBE language
        properties.put(PCBE_LANGUAGE, pcbeSettings.getLocale().getLanguage());

        // OS info
        properties.put(PCBE_OS_INFO, pcbeSettings.getOSInfo());

        // JDK version
        properties.put(JDK_VERSION, System.getProperty("java.vm.name", "") + " (" + System.getProperty("java.vm.version", "") + ")");

        return properties;
    }

}
