/*
 * Collects descriptive UPS details into a map supplied by the caller, for the analytics heartbeat.
 * doUpdateUPSDetails polls the status model until communication is established or a timeout in
 * minutes runs out, then calls addUpdateUPSDetails once. That method records protocol and
 * connection type first; unless the UPS uses simple signalling, it then reads model, SKU,
 * firmware, manufacture date and battery figures. Unavailable values are stored as "NA" or
 * "Unknown" rather than left out, so which keys appear depends only on whether communication came
 * up and on the signalling mode.
 */
package com.meldevo.util.analytics;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.pcns.util.CountdownTimer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gathers information about the UPS.
 */
public class AnalyseUPS
{
    private static final Logger logger = LogManager.getLogger(AnalyseUPS.class);

    // == static final fields == //
    private static final String UPS_PROTOCOL = "UPS_Protocol";

    private static final String MICROLINK = "MicroLink";

    private static final String UPSLINK = "UPSLink";

    private static final String SIMPLE = "Simple";

    private static final String UPS_CONNECTION = "UPS_Connection";

    private static final String SERIAL = "Serial";

    private static final String USB = "USB";

    private static final String UPS_MODEL = "UPS_Model";

    private static final String UPS_SKU = "UPS_SKU";

    private static final String UPS_FW = "UPS_FW";

    private static final String UPS_MANUFACTURE_DATE = "UPS_manuf_date";

    private static final String UPS_BATTERY_INSTALL_DATE = "UPS_batt_install_date";

    private static final String UPS_BATTERY_REPL_DATE = "UPS_batt_rep_date";

    private static final String UPS_RUNTIME = "UPS_runtime";

    private static final String UPS_TIMES_ON_BATTERY = "UPS_times_on_batt";

    private static final String UPS_TOTAL_TIME_ON_BATTERY = "UPS_total_time_on_batt";

    /**
     * Used when the protocol id matches no case in the switch below.
     */
    private static final String UNKNOWN = "Unknown";

    /**
     * Placeholder for any detail that could not be read or does not apply.
     */
    private static final String NOT_AVAILABLE = "NA";

    // == member fields == //
    private IPCBESettings pcbeSettings;

    private IUPSStatus upsStatus;

    private IBatterySystem batterySystem;

    private IUPSCapabilities upsCapabilities;

    private IManufacturerData manufacturerData;

    // ==== public constructors ==== //
    /**
     * Constructor for AnalyseUPS
     */
    public AnalyseUPS()
    {
        // All data models are fetched once here and shared by the private methods; each assert
        // only checks for null when assertions are enabled.
        pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
        assert pcbeSettings != null;

        upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
        assert upsStatus != null;

        upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        assert upsCapabilities != null;

        batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
        assert batterySystem != null;

        manufacturerData = DataModelRegistry.getDataModel(IManufacturerData.class);
        assert manufacturerData != null;
    }

    // ==== public methods ==== //
    /**
     * update the UPS details in the map with timeout and retry interval
     * 
     * @param propMap                  the UPS details to add to
     * @param communicationsTimeout    minutes to wait for UPS communications before failing
     * @param communicationsRetryDelay seconds to wait between retries
     */
    public void doUpdateUPSDetails(
        Map<String, Object> propMap, Long communicationsTimeout, int communicationsRetryDelay)
    {
        logger.debug("doUpdateUPSDetails() - start");

        // Start the UPS timeout timer
        CountdownTimer timer = new CountdownTimer(communicationsTimeout, TimeUnit.MINUTES);

        logger.info("doUpdateUPSDetails() - Attempt to get the UPS details.  UPS needs to be in communications");
        // Set after the single successful collection so the loop ends without a further wait.
        boolean dataCollected = false;

        // Communication is rechecked after each retry pause until the timer runs out. For example,
        // a timeout of 10 with a delay of 60 gives about ten checks, a minute apart. If
        // communication never comes up, the map is left untouched; the analytics service then sees
        // an empty map and sends no UPS info.
        while ((!timer.hasElapsed()) && !dataCollected)
        {
            if (upsStatus.isCommunicationEstablished())
            {
                logger.info("doUpdateUPSDetails() - UPS communications established");
                addUpdateUPSDetails(propMap);
                logger.debug("doUpdateUPSDetails() - Data Collected");
                dataCollected = true;
            }
            else
            {
                logger.info("doUpdateUPSDetails() - UPS communications not established; retrying in {} seconds",
                    communicationsRetryDelay);
            }

            // Sleep for retryInterval
            if (!dataCollected)
            {
                // The pause is skipped once data is collected, so a successful pass returns at
                // once.
                CountdownTimer delayTimer = new CountdownTimer(communicationsRetryDelay, TimeUnit.SECONDS);
                delayTimer.sleep();
            }
        }
    }

    // ==== private methods ==== //

    private void addUpdateUPSDetails(Map<String, Object> propMap)
    {
        // These defaults mean a simple-signalling UPS still gets all four keys, each set to "NA".
        String model = NOT_AVAILABLE, sku = NOT_AVAILABLE, firmwareVer = NOT_AVAILABLE,
            manuf_date = NOT_AVAILABLE;

        // Must run first: the protocol check below reads the UPS_PROTOCOL entry this call stores.
        getUPSProtocolAndConnectionProperties(propMap);

        if (!upsCapabilities.isSimpleSignalling())
        {
            model = manufacturerData.getModelName();

            // The comparison is against the same UPSLINK constant that the switch stores, so a
            // UPSLink protocol leaves the SKU as "NA".
            if (propMap.get(UPS_PROTOCOL) != UPSLINK)
            {
                sku = manufacturerData.getSku();
            }

            // Joins the revision and series info with a space; string concatenation turns a null
            // part into "null".
            firmwareVer = manufacturerData.getFirmwareRevision() + " " + manufacturerData.getMicrolinkSeriesFileInfo();

            Date manDate = manufacturerData.getManufactureDate();
            if (manDate != null)
            {                
                // Gives an eight-digit year, month, day string; a null date keeps "NA".
                manuf_date = new SimpleDateFormat("yyyyMMdd").format(manDate);
            }

            // Battery keys are added only on this branch, so a simple-signalling UPS gets none of
            // them.
            getUPSBatteryProperties(propMap);
        }

        propMap.put(UPS_MODEL, model);
        propMap.put(UPS_SKU, sku);
        propMap.put(UPS_FW, firmwareVer);
        propMap.put(UPS_MANUFACTURE_DATE, manuf_date);
    }

    private void getUPSBatteryProperties(Map<String, Object> propMap)
    {
        // All five values start as "NA". Each lookup has its own try block, so a
        // DataModelException leaves only that key at "NA" while the rest are still gathered.
        String battery_install_date = NOT_AVAILABLE,
            battery_replace_date = NOT_AVAILABLE,
            battery_runtime = NOT_AVAILABLE,
            battery_times_on_battery = NOT_AVAILABLE,
            total_time_on_battery = NOT_AVAILABLE;

        DateFormat df = new SimpleDateFormat("yyyyMMdd");
                
        try
        {
            Date topLevelBatteryDate = batterySystem.getTopLevelInstallationDate();
            if (topLevelBatteryDate != null)
            {
                battery_install_date = df.format(topLevelBatteryDate);
            }
        }
        catch (DataModelException err)
        {
            logger.error("getUPSBatteryProperties() - Problem getting battery install date: " + err);
        }

        // The replacement date is read only when the capability reports support. The install date
        // above is read either way.
        if (upsCapabilities.isBatterySystemDatesSupported())
        {
            try
            {
                Date topLevelReplacementDate = batterySystem.getTopLevelReplacementDate();

                if (topLevelReplacementDate != null)
                {
                    battery_replace_date = df.format(topLevelReplacementDate);
                }
            }
            catch (DataModelException err)
            {
                logger.error("getUPSBatteryProperties() - Problem getting battery replacement date: " + err);
            }
        }

        try
        {
            // Runtime stays "NA" when every battery is disconnected.
            if (!batterySystem.isAllBatteriesDisconnected())
            {
                Integer runtimeRemaining = batterySystem.getRuntimeRemaining();

                if (runtimeRemaining != null)
                {
                    // Integer division by 60 drops the remainder, so 1830 becomes "30" and 59
                    // becomes "0".
                    battery_runtime = runtimeRemaining / 60 + "";
                }
            }
        }
        catch (DataModelException err)
        {
            logger.error("getUPSBatteryProperties() - Problem getting runtime remaining: " + err);
        }

        // The event counter is read only when supported; otherwise the key stays "NA".
        if (upsCapabilities.isBatteryEventCounterSupported())
        {
            try
            {
                Integer eventCounter = batterySystem.getEventCounter();

                if (eventCounter != null)
                {
                    battery_times_on_battery = eventCounter + "";
                }
            }
            catch (DataModelException err)
            {
                logger.error("getUPSBatteryProperties() - Problem getting times on battery: " + err);
            }
        }
        
        if (upsCapabilities.isBatteryTotalTimeSupported())
        {
            try
            {
                Integer totalTime = batterySystem.getTotalTime();

                if (totalTime != null)
                {
                    // Same truncating division as the runtime: 125 becomes "2".
                    total_time_on_battery = totalTime / 60 + "";
                }
            }
            catch (DataModelException err)
            {
                logger.error("getUPSBatteryProperties() - Problem getting total time on battery: " + err);
            }
        }

        // All five keys are always written, replacing any earlier values in the map.
        propMap.put(UPS_BATTERY_INSTALL_DATE, battery_install_date);
        propMap.put(UPS_BATTERY_REPL_DATE, battery_replace_date);
        propMap.put(UPS_RUNTIME, battery_runtime);
        propMap.put(UPS_TIMES_ON_BATTERY, battery_times_on_battery);
        propMap.put(UPS_TOTAL_TIME_ON_BATTERY, total_time_on_battery);
    }

    private void getUPSProtocolAndConnectionProperties(Map<String, Object> propMap)
    {
        String protocol = UNKNOWN, connectionType = UNKNOWN;

        // Ids 2 and 3 share one result, as do 5 and 7. There is no default case, so any other id,
        // such as 0 or 8, leaves both values as "Unknown".
        switch (pcbeSettings.getProtocolId())
        {
        case 1:
            protocol = MICROLINK;
            connectionType = SERIAL;
            break;
        case 2:
        case 3:
            protocol = SIMPLE;
            connectionType = SERIAL;
            break;
        case 4:
            protocol = MICROLINK;
            connectionType = USB;
            break;
        case 5:
        case 7:
            protocol = UPSLINK;
            connectionType = USB;
            break;
        case 6:
            protocol = UPSLINK;
            connectionType = SERIAL;
            break;
        }

        // Both keys are always set, even when the id is not recognised.
        propMap.put(UPS_PROTOCOL, protocol);
        propMap.put(UPS_CONNECTION, connectionType);
    }
}
