package com.meldevo.util.analytics;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.util.threadpool.ThreadService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lazily created singleton that sends CEIP analytics. It is itself the periodic heartbeat task
 * that gets scheduled through ThreadService.
 */
public class AnalyticsService implements Runnable
{
    private static final Logger logger = LogManager.getLogger(AnalyticsService.class);

    // == static final fields == //
    /** Property key for the Countly key */
    private static final String PROP_COUNTLY_KEY = "CountlyKey";

    /** Property key for the Countly salt */
    private static final String PROP_COUNTLY_SALT = "CountlySalt";

    /** Logger message for initialisation error */
    private static final String INIT_ERROR = "Not sending analytics. " + "Analytics service is not correctly initialized.";

    /** Minimum delay in minutes between CEIP heartbeats */
    private static final int MIN_HEARTBEAT_REPEAT = 1;

    /** Maximum delay in minutes between CEIP heartbeats */
    private static final int MAX_HEARTBEAT_REPEAT = 10080;

    /** Maximum time in minutes to retry fetching UPS data before sending analytics anyway */
    private static final long MAX_UPS_DATA_RETRIES = 10;

    // == static fields == //

    /** sole instance of this class */
    private static AnalyticsService instance;

    // == member fields == //

    /** The heart beat thread */
    private ScheduledFuture<?> heartBeatFuture;

    private ConfigurationManager config;

    private IPCBESettings pcbeSettings;

    private CountlyManager countly;

    private AnalyseConfiguration analyseConfiguration;

    private AnalyseUPS analyseUPS;

    /** Key for Countly */
    private String applicationKey = null;

    /** Salt for Countly */
    private String applicationSalt = null;

    /** Is the analytics service (Countly) properly initialised? */
    private boolean isAnalyticsInitialized = false;

    /** URL of the Countly server */
    private String applicationURL = "https://analytics.example/";

    /** Delay in minutes before the CEIP service is first triggered */
    private Integer start = 1;

    /** The interval in minutes between CEIP heartbeats */
    private Long heartBeatInterval = TimeUnit.MINUTES.convert(7, TimeUnit.DAYS);

    // == static methods == //

    /**
     * Gets the running instance of AnalyticsService.
     * 
     * @return the running instance of AnalyticsService
     */
    public static synchronized AnalyticsService getInstance()
    {
        logger.traceEntry();

        // Creation is guarded by the synchronized method, so concurrent first calls still yield
        // one instance.
        if (instance == null)
        {
            instance = new AnalyticsService();
        }

        return instance;
    }

    // == public methods == //
    public void start()
    {
        logger.info("start() - initialising the CEIP Service");
        
        // Without both the key and the salt from analytics.properties, nothing is ever scheduled
        // or sent.
        if (!isAnalyticsInitialized)
        {
            logger.warn("start() - {}", INIT_ERROR);
            return;
        }

        initCountlyManager();
        
        // When starting up, if the queue is not empty (some events previously not sent), 
        // initialise the Countly SDK so they can be sent.
        if(Boolean.TRUE.equals(isCEIPEnabled()) && !countly.isQueueEmpty())
        {
            countly.initCountlySDK();
        }
        
        // Only an explicit TRUE starts the heartbeat. A null value, meaning the consent page is
        // still to be shown, counts the same as disabled.
        if (Boolean.TRUE.equals(isCEIPEnabled()))
        {
            startHeartBeat();
        }
        else
        {
            logger.info("start() - CEIP is not enabled");
        }
    }

    /**
     * Sends an event of the agent's event bus (its object id and whether it is active) when CEIP
     * is enabled.
     */
    public void sendM11Event(com.meldevo.m11.arch.event.Event anEvent)
    {
        if (isAnalyticsInitialized && countly != null && Boolean.TRUE.equals(isCEIPEnabled()))
        {
            countly.sendEvent("m11Event", anEvent.getObjectId().toString(), String.valueOf(anEvent.isActive()));
        }
    }

    /** Ends the open session, so that its data is sent before the application stops */
    public void endPageViewSession()
    {
        if (countly != null)
        {
            countly.endSession();
        }
    }

    /** Stops the heart beat */
    public void stop()
    {
        logger.debug("stop() - run() end");
        stopHeartBeat();
    }

    public Boolean isCEIPEnabled()
    {
        // Three-state result. It is null while the CEIP consent page is still pending, otherwise
        // the stored enabled flag.
        return (pcbeSettings.isShowCEIPPage() ? null : pcbeSettings.isCEIPEnabled());
    }

    /** 
     * Changes state (enable or disable) of CEIP consent for the application
     * 
     * @param ceipConsent New required state to set. True means enabled, false disabled
     */
    public void doCEIPConsent(boolean ceipConsent)
    {
        if (!isAnalyticsInitialized)
        {
            logger.warn("doCEIPConsent() - {}", INIT_ERROR);
            return;
        }

        // Check ceipConsent != current CEIPEnabled
        Boolean ceipEnabled = isCEIPEnabled();
        // A pending (null) state never counts as "no change", so the first explicit choice is
        // always sent to Countly and persisted.
        if ((ceipEnabled != null) && ceipEnabled.equals(ceipConsent))
        {
            logger.info("doCEIPConsent({}) - no change", ceipConsent);
            return;
        }

        initCountlyManager();

        logger.info("doCEIPConsent() - Change the CEIP Enabled to: {}", ceipConsent);

        // Update the consent within a Countly session
        countly.startSession();
        // The consent update is sent before the ini setting is written. If the Countly call
        // throws, the stored setting keeps its old value.
        countly.updateConsent(ceipConsent);
        countly.endSession();

        logger.debug("doCEIPConsent() - Update the consent in the ini file.");
        pcbeSettings.setCEIPEnabled(ceipConsent);

        // The heartbeat is stopped only on a true-to-false change. Declining from the pending
        // state has nothing to stop.
        if ((!ceipConsent) && (ceipEnabled != null) && ceipEnabled)
        {
            // ceipConsent has been changed to false
            stopHeartBeat();
        }

        // ceipConsent == true
        if (ceipConsent)
        {
            // Restarting cancels any existing schedule first (see startHeartBeat), so repeated
            // consent never stacks heartbeats.
            startHeartBeat();
        }
    }

    /** Invokes updateConsent on Countly, without checking current status, and doesn't change the ini consent */
    public void doSilentCEIPConsent(boolean ceipConsent)
    {
        if (!isAnalyticsInitialized)
        {
            logger.warn("doSilentCEIPConsent() - {}", INIT_ERROR);
            return;
        }

        initCountlyManager();

        logger.info("doSilentCEIPConsent() - Change the CEIP Enabled to: {}", ceipConsent);

        // Update the consent within a Countly session
        countly.startSession();
        countly.updateConsent(ceipConsent);
        countly.endSession();

        // Unlike doCEIPConsent, this always restarts or stops the heartbeat, even when the state
        // has not changed.
        if (ceipConsent)
        {
            startHeartBeat();
        }
        else
        {
            stopHeartBeat();
        }
    }

    /** The CEIP heart beat */
    @Override
    public void run()
    {
        if (!isAnalyticsInitialized)
        {
            logger.warn("run() - {}", INIT_ERROR);
            return;
        }

        try
        {
            logger.debug("run() - start ");
            // Checked on every run, because consent may be withdrawn between scheduled runs.
            if (!Boolean.TRUE.equals(isCEIPEnabled()))
            {
                logger.info("CEIP is disabled.  Not running heartbeat.");
                return;
            }

            String serverID = getServerID();

            logger.info("run() - Running CEIP heartbeat Server ID:{} URL:{}", serverID, applicationURL);
            initCountlyManager();

            // Start the session, then send the user properties and the heartbeat
            countly.startSession();
            countly.updateUser(this.getCustomProperties());
            // The heartbeat interval is passed along with the heartbeat.
            countly.sendHeartbeat(heartBeatInterval);
            
            // Only update with UPS info if present
            Map<String, Object> upsDetails = new HashMap<>();
            // The UPS wait is capped at whichever is shorter, 10 minutes or the heartbeat
            // interval. For example, a 5-minute interval waits at most 5 minutes, retrying every
            // 60 seconds, so a run cannot wait past its next scheduled slot.
            analyseUPS.doUpdateUPSDetails(upsDetails, Math.min(MAX_UPS_DATA_RETRIES, heartBeatInterval), 60);
            if (!upsDetails.isEmpty())
            {
                countly.updateUPSInfo(upsDetails);
            }
            
            countly.endSession();
        }
        catch (Exception err)
        {
            // Any exception is caught here. An exception escaping a scheduleAtFixedRate task would
            // cancel every later run.
            logger.info(
                "run() - Unable to send Analytics at this stage. Will try again later, "
                + "PCBE will still function correctly.",
                err);
        }
        logger.debug("run() - end");
    }

    // == private methods == //

    /** Sole constructor for AnalyticsService */
    private AnalyticsService()
    {
        pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
        assert pcbeSettings != null;

        this.config = ConfigurationService.getInstance().getConfigurationManager();

        analyseConfiguration = new AnalyseConfiguration();
        analyseUPS = new AnalyseUPS();
        
        // The ini settings are loaded before the Countly keys; the service counts as initialised
        // only when both key and salt were found.
        loadConfigFromIni();
        loadCountlyConfigFromProperties();
        
        if ((applicationKey != null) && (applicationSalt != null))
        {
            isAnalyticsInitialized = true;
        }
    }

    /** starts the CEIP heart beat */
    private void startHeartBeat()
    {
        logger.debug("startHeartBeat()");
        // Cancels with false so a heartbeat already in progress finishes, and only the new
        // schedule stays active.
        if ((heartBeatFuture != null) && (!heartBeatFuture.isCancelled()))
        {
            heartBeatFuture.cancel(false);
        }
        logger.info("startHeartBeat() - Starting CEIP service URL:{} start delay:{} minutes, repeat Interval:{} minutes",
            applicationURL, start, heartBeatInterval);

        // The delay before the first run and the period are both in minutes. The defaults are 1
        // minute, then 10080 minutes (7 days).
        heartBeatFuture = ThreadService.scheduleAtFixedRate(this, start, heartBeatInterval, TimeUnit.MINUTES);
    }

    /** Stops the heart beat */
    private void stopHeartBeat()
    {
        logger.debug("stopHeartBeat()");
        if (heartBeatFuture != null)
        {
            heartBeatFuture.cancel(false);
        }
    }

    /** loads configuration items from ini file */
    private void loadConfigFromIni()
    {
        IntRangeSetValidator rangeValidator = new IntRangeSetValidator();
        // Allowed values are 1 to 10080 minutes (one week). A null value is accepted by the
        // validator, but then longValue throws an NPE, which is caught below to keep the default.
        rangeValidator.add(MIN_HEARTBEAT_REPEAT, MAX_HEARTBEAT_REPEAT);
        rangeValidator.setNullsAllowed(true);
        try
        {
            // On a conversion error or a missing value, heartBeatInterval keeps its 7-day default.
            heartBeatInterval = config.getInt("CustomerExperienceImprovement", "CEIPRepeatInterval",
            rangeValidator).longValue();
            logger.info("loadConfigfromIni() - using value {}={} from ini file", "CEIPRepeatInterval", heartBeatInterval);
        }
        catch (ConversionException | NullPointerException cause)
        {
            logger.trace("loadConfigFromIni() - using default repeat");
        }
    }

    /** read the Countly key and salt from analytics.properties */
    private void loadCountlyConfigFromProperties()
    {
        logger.debug("loadCountlyConfigFromProperties() - start");
        Properties prop = new Properties();
        try (InputStream sourceStream = this.getClass().getResourceAsStream("analytics.properties"))
        {
            if (sourceStream == null)
            {
                throw new IOException("analytics.properties not found on the classpath");
            }
            prop.load(sourceStream);
            logger.info("loadCountlyConfigFromProperties() - successfully read analytics.properties");
            applicationKey = prop.getProperty(PROP_COUNTLY_KEY);
            applicationSalt = prop.getProperty(PROP_COUNTLY_SALT);
        }
        catch (IOException e)
        {
            logger.error("loadCountlyConfigFromProperties() - could not read analytics.properties file", e);
        }        
    }
    
    /** Create a Countly Manager */
    private CountlyManager createCountlyManager()
    {
        return new CountlyManager();
    }
    
    // Tasks to be done to init the countly manager
    private void initCountlyManager()
    {
        // do not recreate countly if already existing
        if (countly != null)
        {
            logger.debug("initCountlyManager() - Countly already initialized");
            return ;
        }
        
        logger.debug("initCountlyManager() - Create a new Countly manager");
        // The manager is created once and reused. The key, URL, server ID, version and consent
        // below are copied only at creation, so later changes to those settings do not reach it.
        countly = createCountlyManager();
        
        countly.setApplicationKey(applicationKey);
        countly.setApplicationSalt(applicationSalt);

        String applicationURL = this.applicationURL;
        logger.debug("initCountlyManager() - ApplicationURL:{}", applicationURL);
        countly.setApplicationURL(applicationURL);

        String serverID = getServerID();
        logger.debug("initCountlyManager() - serverID:{}", serverID);
        countly.setPowerChuteServerID(serverID);

        String version = getProductVersion();
        logger.debug("initCountlyManager() - PowerchuteVersion:{}", version);
        countly.setPowerChuteVersion(version);

        // May pass null, which is the pending-consent state.
        Boolean hasConsent = isCEIPEnabled();
        logger.debug("initCountlyManager() - hasConsent:{}", hasConsent);
        countly.setHasConsent(hasConsent);
    }
    
    private Map<String, Object> getCustomProperties()
    {
        logger.debug("getCustomProperties() - start");
        
        Map<String, Object> customProperties = analyseConfiguration.getCustomProperties();

        // The consent value may be null, which is reported as is.
        customProperties.put("hasConsented", isCEIPEnabled());

        logger.info("getCustomProperties() - CEIP Properties are: {}", customProperties);
        
        return customProperties;
    }
    
    private String getServerID()
    {
        return pcbeSettings.getServerID();
    }
    
    private String getProductVersion()
    {
        return pcbeSettings.getProductVersion();
    }

}
