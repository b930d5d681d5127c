package com.meldevo.pcns.analytics;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ProductVersion;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.serviceaware.InitializationAdapter;
import com.meldevo.pcns.threadpool.ThreadService;
import com.meldevo.pcns.util.CountdownTimer;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.Generated;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsService extends InitializationAdapter implements Runnable {
	private static final Logger logger = LogManager.getLogger(AnalyticsService.class);

    private ScheduledFuture<?> heartBeatFuture;
    private ThreadService threadService;
    @NonNull
    private ConfigurationManager config;
    @NonNull
    private ProductVersion productVersion;
    protected IDataSource dataSource = null;
    protected ServiceManager services;

    private AnalyseConfiguration analyseConfiguration;
    private AnalyseUPSs analyseUPSs;

    protected String applicationKey;
    private String applicationSalt;
    
    protected String applicationURL = "https://telemetry.example/";
    private Integer start = 1;  // minutes
    private Long heartbeatInterval = TimeUnit.MINUTES.convert(7, TimeUnit.DAYS);

    public static final String FEATURETAGS         = "features";

    public static final String SHUTDOWN_EVENTS          = "Shutdown_events";
    public static final String SHUTDOWN_EVENT_DELAY     = "Shutdown_event_delay";
    public static final String COMMAND_FILE_EVENTS      = "Cmd_events";
    public static final String SSH_ACTION_TAG = "sshAction_";
    public static final String LOSTCOMMS_TRAP           = "LostComms_Trap";
    public static final String CRITICALEVENT_TRAP       = "CriticalEvent_Trap";
    
    public static final String UPS_LOW_BATTERY_DURATION = "UPS_low_batt";
    public static final String UPS_RUNTIME_REMAINING = "UPS_runtime";
    public static final String UPS_MANUFACTURE_DATE = "UPS_manuf_date";
    public static final String UPS_MANUFACTURE_YEAR_MIN = "UPS_manuf_year_min";
    public static final String UPS_MANUFACTURE_YEAR_MAX = "UPS_manuf_year_max";
    public static final String UPS_BATTERY_REPLACEMENT_DATE = "UPS_batt_rep_date";
    public static final String UPS_BATTERY_REPLACEMENT_YEAR_MIN = "UPS_batt_rep_year_min";
    public static final String UPS_BATTERY_REPLACEMENT_YEAR_MAX = "UPS_batt_rep_year_max";
    
    public static final String UPS_FW = "UPS_FW";
    public static final String UPS_MODEL = "UPS_Model";

    public static final String NMC_SKU = "NMC_SKU";
    public static final String NMC_FW = "NMC_FW";
    
    public static final String UPS_SKU = "UPS_SKU";

    public static final String MAX_SHUTDOWN_DURATION = "Shutdown_duration";

    public static final String SNMP_TRAP_RECEIVERS  = "SNMPTrapReceivers";

    public static final String HCI_VERSION          = "hci_version";
    public static final String HCI_VERSION_VSAN     = "vSAN";
    public static final String HCI_VERSION_AHV      = "nutanixAHV";

    public static final String VIRT_VERSION         = "VirtualInstall_version";
    public static final String VIRT_BUILD           = "VirtualInstall_build";
    public static final String VIRT_MANAGER_VERSION = "VirtualManager_version";
    public static final String VIRT_MANAGER_BUILD   = "VirtualManager_build";
    public static final String HYPERVISOR_NODES     = "HyperVisor_nodes";
    public static final String USER_VM_COUNT        = "VM_count";
    public static final String USER_VAPP_COUNT      = "VApp_count";
    
   

	private CountlyManager countly = null;

    public AnalyticsService(ThreadService threadService, @NonNull ConfigurationManager config,
                            @NonNull ProductVersion productVersion) {

        logger.debug("AnalyticsService");

        this.threadService = threadService;
        this.config = config;
        this.productVersion = productVersion;

        this.applicationKey = productVersion.getCountlyApiKey();
        this.applicationSalt = productVersion.getCountlySalt();

        analyseConfiguration = new AnalyseConfiguration (config);
        analyseUPSs = new AnalyseUPSs();
        
        loadConfigfromIni();
    }
   
    public void setServices(ServiceManager services){
       analyseConfiguration.setServices(services);      
    }

    public void setDataSource(IDataSource source){
        this.dataSource = source;
        this.analyseUPSs.setDataSource(source);
    }

    @Override
    public void start() {
        logger.info("initService() " + "- Initialising the CEIP Service");
        initCountlyManager();
        
        //Did we have events on the queue at start of day.  Send that information now
        if(!countly.isQueueEmpty()) countly.initCountlySDK();

        //Start the Heartbeat only if CEIP Enabled
        if(Boolean.TRUE.equals(isCEIPEnabled())) startHeartBeat();
        else logger.info("initService() - CEIP is not enabled.");
    }

    protected void startHeartBeat(){
        logger.debug("startHeartBeat");
        if (threadService != null){

            logger.info("Starting CEIP service URL:{} start delay:{} minutes, repeat Interval:{} minutes", this.applicationURL, this.start, this.heartbeatInterval);

            if(heartBeatFuture != null && !heartBeatFuture.isCancelled())heartBeatFuture.cancel(false);
            heartBeatFuture = threadService.scheduleAtFixedRate(this, this.start, this.heartbeatInterval, TimeUnit.MINUTES);
        }
        else logger.debug("threadService not set");
    }

    protected void stopHeartBeat(){
        logger.debug("stopHeartBeat");
        if(heartBeatFuture != null){
            heartBeatFuture.cancel(false);
        }
    }

    private void  loadConfigfromIni(){

        String ceiKey = config.getString("CustomerExperienceImprovement", "CEIPKey");
        if(!StringUtils.isBlank(ceiKey)){
            this.applicationKey = ceiKey;
            logger.info("loadConfigfromIni() - using a value for {} from ini file", "CEIPKey");
        }

        String ceipURL = config.getString("CustomerExperienceImprovement", "CEIPURL");
        if(!StringUtils.isBlank(ceipURL)){
            this.applicationURL = ceipURL;
            logger.info("loadConfigfromIni() - using value {}={} from ini file", "CEIPURL", ceipURL);
        }

        try {
            this.start = config.getInt("CustomerExperienceImprovement", "CEIPStartDelay");
            logger.info("loadConfigfromIni() - using value {}={} from ini file", "CEIPStartDelay", this.start);
        } catch (NoSuchElementException e) {
            logger.trace("using default start delay");
        }

        try {
            this.heartbeatInterval = Long.valueOf(config.getInt("CustomerExperienceImprovement", "CEIPRepeatInterval"));
            logger.info("loadConfigfromIni() - using value {}={} from ini file", "CEIPRepeatInterval", this.heartbeatInterval);
        } catch (NoSuchElementException e1) {
            logger.trace("using default repeat");
        }
    }

    @Override
    public void run() {
        try {
            logger.debug("run() - start ");

            //Check to see if we should still be running
            if(!Boolean.TRUE.equals(isCEIPEnabled())){
                logger.info("CEIP is disabled.  Not running heartbeat.");
                return;
            }

            String serverID = getServerID();
            
            
            logger.info("Running CEIP heartbeat Server ID:{}  URL:{} ", serverID, applicationURL);
            
            initCountlyManager();
            countly.startSession();

            //Update the USer Information - Fields just updated as log as they exist.
            countly.updateUser(getCustomProperties());
            
            countly.sendHeartbeat(heartbeatInterval);

            countly.endSession();

            //Send Informaton abut the UPSs Connected
            
            Map<String, Object> uPS_custom_properties = new HashMap<>();
            Map<String, Object[]> uPS_props = new HashMap<>();
            
                        
            analyseUPSs.doUpdateUPSDetails( uPS_props, uPS_custom_properties,this.heartbeatInterval , 60);
            
            if ((uPS_props.isEmpty() == false) ||
                    (uPS_custom_properties.isEmpty() == false)){
            
                countly.startSession();
                countly.updateUPSInfo(uPS_props, uPS_custom_properties);
                countly.endSession();
            }
        }catch(Exception e){
            logger.info("Unable to send Analytics at this stage.  Will try again later, PCNS will still function correctly ", e);
            //Just catch all execptions so that we don't stop the Threadpool Schedule
        }
        logger.debug("run() - end");
    }
    
    protected CountlyManager createCountlyManager (){
    	return new CountlyManager();
    }

    private void initCountlyManager() {

    	if (this.countly != null) {
            logger.debug("initCountly()  Countly already Initialised");
            return;
        }
        
        logger.debug("initCountly() - Create a new countly manager");
        this.countly = createCountlyManager();

        logger.debug("initCountly() - applicationKey:{}", applicationKey);
        this.countly.setApplicationKey(this.applicationKey);

        //Get the URL from INI file or the default
        logger.debug("initCountly() - ApplicationURL:{}", this.getApplicationURL());
        this.countly.setApplicationSalt(this.applicationSalt);
        this.countly.setApplicationURL(this.getApplicationURL());

        //PCNS Serial
        String serverID = getServerID();
        logger.debug("initCountly() - serverID:{}", serverID);
        this.countly.setPowerchuteServerID(serverID);

        //Version
        logger.debug("initCountly() - PowerchuteVersion:{}", productVersion.getVersion());
        this.countly.setPowerchuteVersion(productVersion.getVersion());
        
        this.countly.setHasConsent(isCEIPEnabled());
    }

    public void stop() {

    	logger.debug("run() - end");
        if(heartBeatFuture != null){
            heartBeatFuture.cancel(false);
        }
    }

    public Boolean isCEIPEnabled(){
        Boolean response = null;
        try {
            response = config.getBoolean("CustomerExperienceImprovement", "CEIPEnabled");
        } catch (NoSuchElementException e) {
            logger.debug("CEIP enabled not set in ini yet.");
        }
        logger.debug("isCEIPEnabled()={}", response);
        return response;
    }

    public void doCEIPConsent(boolean consent) {
        Boolean ceiEnabled = isCEIPEnabled();

        if (ceiEnabled!=null  && ceiEnabled.equals(consent)) {

            logger.debug("setCEIPEnabled({}) : no change", consent);

        } else {

        	initCountlyManager();

            logger.info("doCEIPConsent() - Change the CEIP Enabled to: {}", consent);

            countly.startSession();
            countly.updateConsent(consent);            
            countly.endSession();


            //Update the configuration.
            logger.debug("setCEIPEnabled(): Update the consent in the ini file.");
            config.setProperty("CustomerExperienceImprovement", "CEIPEnabled", consent);

            //Finally start or stop the Heartbeat
            if(!consent && Boolean.TRUE.equals(ceiEnabled))stopHeartBeat();
            if(consent)startHeartBeat();
        }
    }


    public void doTrialLicenseActivated(){
        logger.debug("doTrialLicenseActivated() - start");

        initCountlyManager();
        this.countly.startSession();

        logger.info("doTrialLicenseActivated() - Send CEIP TrialLicenseActivated");
        countly.sendTrialLicenseActivated(true);

        this.countly.endSession();
    }

    public void doTrialLicenseExpired(){
        logger.debug("doTrialLicenseExpired() - start");
        initCountlyManager();
        this.countly.startSession();

        logger.info("doTrialLicenseExpired() - Send CEIP doTrialLicenseExpired");
        countly.sendTrialLicenseExpired(true);

        this.countly.endSession();
    }

    public void doSubscriptionLicenseActivatedNoPreviousTrial(){
        logger.debug("doSubscriptionLicenseActivatedNoPreviousTrial() - start");
        initCountlyManager();
        this.countly.startSession();

        logger.info("doSubscriptionLicenseActivatedNoPreviousTrial() - Send CEIP doSubscriptionLicenseActivatedNoPreviousTrial");
        countly.sendSubscriptionLicenseActivatedNoPreviousTrial(true);

        this.countly.endSession();
    }

    public void doSubscriptionLicenseActivatedPreviousTrialActivated(){
        logger.debug("doSubscriptionLicenseActivatedPreviousTrialActivated() - start");
        initCountlyManager();
        this.countly.startSession();

        logger.info("doSubscriptionLicenseActivatedPreviousTrialActivated() - Send CEIP doSubscriptionLicenseActivatedPreviousTrialActivated");
        countly.sendSubscriptionLicenseActivatedPreviousTrialActivated(true);

        this.countly.endSession();
    }

    public void doRenewalSubscriptionLicenseActivated() {
        logger.debug("doRenewalSubscriptionLicenseActivated() - start");
        initCountlyManager();
        this.countly.startSession();

        logger.info("doRenewalSubscriptionLicenseActivated() - Send CEIP doRenewalSubscriptionLicenseActivated");
        countly.sendRenewalSubscriptionLicenseActivated(true);

        this.countly.endSession();
    }

    public void doSilentInstall() {
        logger.debug("doSilentInstall() - start");
        initCountlyManager();
        this.countly.startSession();

        logger.info("doSilentInstall() - Send CEIP SilentInstall");
        countly.sendInstall(true);

        this.countly.endSession();
    }
    

    /*
     * Asynchronous version of doUpdateUser(), run after the
     * configured start delay.
     */
    public void doAsyncUpdateUser(){
        logger.debug("doAsyncUpdateUser() - start");
    	Runnable asyncUpdateuser = new Runnable(){
    		@Override
    		public void run () {
    			doUpdateUser ();
    		}
    	};
    	threadService.schedule(asyncUpdateuser, this.start, TimeUnit.MINUTES);
    }

    
    public void doUpdateUser() {
        logger.debug("doUpdateUser() - start");

        initCountlyManager();

        this.countly.startSession();

        logger.debug("Update the users properties on countly");
        countly.updateUser(getCustomProperties());
        this.countly.endSession();
    }

    private  Map<String,Object> getCustomProperties() {
        logger.debug("getCustomProperties() - start");
        Map<String,Object> customProperties;

        //Update the Powerhchute Properties
        customProperties = analyseConfiguration.getCustomProperties();

        //Get any PCNS custom Properties and add.
        customProperties.put("PCNSBuildTag", this.productVersion.getBuildTag());
        customProperties.put("hasConsented", this.isCEIPEnabled());

        logger.info("getCustomProperties() - CEIP Properties are: {}", customProperties);

        return customProperties;
    }
    
    public void waitForCountlyToComplete(int timeoutMillis) {
        logger.debug("waitForCountlyToComplete({}) - start", timeoutMillis);
        if (countly != null)
            countly.waitForQueueEmpty(timeoutMillis);

        logger.debug("waitForCountlyToComplete() - done");
    }
    
    private String getServerID(){
        String serverID = productVersion.getServerID();
        // Wait until the server ID is available.
        while(StringUtils.isBlank(serverID)){
            new CountdownTimer(500, TimeUnit.MILLISECONDS).sleep();
            serverID = productVersion.getServerID();
        }
        logger.debug("getServerID() - returns {}", serverID);
        return serverID;
    }

	@Generated
	public void setAnalyseUPSs(AnalyseUPSs analyseUPSs) {
		this.analyseUPSs = analyseUPSs;
	}

	@Generated
	public String getApplicationKey() {
		return applicationKey;
	}

	@Generated
	public String getApplicationSalt() {
		return applicationSalt;
	}

	@Generated
	public String getApplicationURL() {
		return applicationURL;
	}
    
    
}
