/*
 * Runs the web server thread and an SNMP agent thread, and exposes one writable setting, whether
 * SSL is on, through the data-source interface. The framework calls init first, which builds the
 * settings, certificate manager and keystore, moves card credentials out of the INI section, and
 * loads ports and protocol. start then launches both threads and registers configuration
 * listeners, and stop removes the listeners and ends the web thread. Set events on Networking keys
 * reload ports and protocol, while IP_ and SNMP keys and any reload event request an SNMP agent
 * restart through a one-second countdown that merges bursts of requests.
 */
package com.meldevo.m11.components.webserver;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.webserver.certificates.SelfSignedCertGenerator;
import com.meldevo.m11.components.webserver.certificates.WebserverCertificateManager;
import com.meldevo.m11.components.webserver.servlets.M11Servlet;
import com.meldevo.m11.components.webserver.util.SecurityUtils;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.services.WebServerGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.snmp.PcnsBaseAgent;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.pcns.util.OSVersionInfo;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.configuration2.reloading.ReloadingEvent;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <code>WebServer</code> is the M11 component that runs the web server thread
 * and the SNMP agent, and exposes the SSL setting as a data source.
 */
public class WebServer implements IComponent, IM11Component, IDataConsumer, IDataSource {
	private static final Logger logger = LogManager.getLogger(WebServer.class);
    /**
     * Storage key for the pending protocol-change flag, written under this component's ID; init
     * clears it and set() turns it on or off.
     */
    private static final String kProtocolChangePendingStorageId = "ProtocolChangePending";
    private static final String kComponentID = "WebServer";
    private static final String kComponentName = "WebServer";
    private static final String kComponentVersion = "1.0.0";

    /**
     * Name fields for the self-signed certificate; init replaces both common names with the local
     * host's FQDN before the generator is built, so only the two organisation values reach it
     * unchanged.
     */
    private String subjectCommonName = "Example Software Application";
    private String issuerCommonName = "Example Software";
    private String organisation = "Example Corp";
    private String organisationUnit = "Example Corp";
    /**
     * Settings for the web server
     */
    private WebServerSettings theWebServerSettings = null;
    /**
     * The web server thread
     */
    private WebServerThread theWebServerThread = null;
    /**
     * The data source
     */
    private IDataSource theDataSource = null;
    /**
     * Supported OIDs
     */
    private Vector<ObjectId> theSupportedOids = null;
    /**
     * PermanentStorage
     */
    private IPermanentStorage thePermanentStorage = null;
    /**
     * Event producer
     */
    private WebServerEventProducer theWebServerEventProducer = null;


    /**
     * Held while the SNMP agent is stopped and replaced. It is reentrant, so restartSNMP can hold
     * it and then call startSNMP, which locks it again on the same thread.
     */
    private ReentrantLock restartLock = new ReentrantLock();
    private String NetworkConfig = null;
    /**
     * The agent thread and its agent are both null until start first calls startSNMP, and
     * restartSNMP does nothing while the thread is null.
     */
    private Thread SNMPAgentThread = null;
    private PcnsBaseAgent SNMPAgent = null;
    private ServiceManager services;
    /**
     * Created once on the first start and reused, so stop removes the same instances that start
     * added.
     */
    private EventListener<ConfigurationEvent> configEventListener;
    private EventListener<ReloadingEvent> configReloadListener;
    
    /**
     * Timer that merges SNMP restart requests; it is null until the first request and is replaced
     * whenever the previous timer has elapsed.
     */
    private CountdownTimer restartTimer;
    
    /**
     * WebserverCertificateManager
     */
    public WebserverCertificateManager theCertificateManager = null;
    /**
     * SelfSignedCertGenerator
     */
    public SelfSignedCertGenerator theSelfSignedCertificateGen = null;
    
    /**
     * Shared helper from the service manager, assigned in init after the permanent storage has
     * been attached to it.
     */
    private AuthHelper authHelper;
    
    /**
     * Settles the keystore password from three sources: an INI value (taken as a requested new
     * password), the password stored through authHelper, and the settings' own value. It needs
     * services, authHelper, theWebServerSettings and theCertificateManager to be set first, as
     * init arranges. Example: stored 'abc123' and INI 'xyz789' re-key the keystore to 'xyz789',
     * which is then stored and cleared from the INI. If the re-key fails, 'abc123' is kept and the
     * keystore is opened with it.
     */
    private void initKeystore() {
        logger.debug("initKeystore() - start");
        String iniPassword = readKeystorePasswordFromINI();

        String webserverKeystorePassword = authHelper.getWebserverKeystorePassword();

        // On a first start with neither password, a random key stands in for the INI value, so the
        // branch below creates and stores it the same way.
        if(StringUtils.isBlank(webserverKeystorePassword) && StringUtils.isBlank(iniPassword)){
            logger.info("initKeystore() - Creating a new keystore with a new password");
            iniPassword = authHelper.getRandomKey();
        }

		if(StringUtils.isNotBlank(iniPassword)){
			logger.info("initKeystore() - Setting the keystore password");
            // Current keystore password: the stored one if present, otherwise the settings value
            String keystorePassword = theWebServerSettings.getKeystorePassword();
            // keystorePassword is the password the existing keystore opens with. When none is
            // known at all, the new password is used, as on first creation.
            if(StringUtils.isNotBlank(webserverKeystorePassword)) {
            	keystorePassword = webserverKeystorePassword;
            }
            iniPassword = StringUtils.trim(iniPassword);
            if (StringUtils.isBlank(keystorePassword)) {
            	keystorePassword = iniPassword;
            }

            // The new password is set before the attempt; the failure branch puts the old value
            // back.
            theWebServerSettings.setKeystorePassword(iniPassword);

            // If the new password differs from the stored one
			if (!StringUtils.equals(webserverKeystorePassword, iniPassword)) {
                // Passwords shorter than six characters are refused. The update is skipped and the
                // failure branch reopens the keystore with the old password. For example, 'abc' is
                // refused and 'abcdef' is tried.
                boolean generate = StringUtils.length(iniPassword) >= 6;
                if (!generate) {
                    logger.error("initKeystore() - Keystore password should contain at least 6 characters.");
                }
                // The manager first gets the old passphrase so the existing keystore can be opened
                // for re-keying.
                theCertificateManager.setPassPhrase(StringUtils.defaultString(keystorePassword, iniPassword));
                if (generate && theCertificateManager.updateKeystore(iniPassword, theWebServerSettings)) {
                    logger.info("initKeystore() - Keystore password change successful");
                    authHelper.setWebserverKeystorePassword(iniPassword);
                    // The INI entry is cleared only after a successful change, so after a failure
                    // it stays in place for the next start to try again.
                    services.getConfigurationManager().clearProperty("NetworkManagementCard", "KeystorePassword");
                } else {
                    logger.error("initKeystore() - Keystore password change failed - using old keystore password");
                    theWebServerSettings.setKeystorePassword(keystorePassword);
                    theCertificateManager.setPassPhrase(keystorePassword);
                    theCertificateManager.createKeystore(theWebServerSettings);
                }
			} else { // New password is the same as the stored one
				logger.info("initKeystore() - Keystore password not changed - new password is same as existing password");
				// Same password as stored: no re-key, the keystore is just opened or created with
				// it, and the INI entry is removed.
				theCertificateManager.setPassPhrase(iniPassword);
				theCertificateManager.createKeystore(theWebServerSettings);
                // remove the key from INI
				services.getConfigurationManager().clearProperty("NetworkManagementCard", "KeystorePassword");
			}
		} else {
            // normal startup - using keystore password from m11.cfg
            logger.debug("initKeystore() - Using keystore password stored in m11.cfg");
            // No INI value and a stored password exists: the keystore is opened with the stored
            // password.
            theWebServerSettings.setKeystorePassword(webserverKeystorePassword);
            theCertificateManager.setPassPhrase(webserverKeystorePassword);
            theCertificateManager.createKeystore(theWebServerSettings);
		}
	}
	
	/**
	 * Returns null when the key is absent; a value that cannot be converted is logged and also
	 * gives null.
	 */
	private String readKeystorePasswordFromINI() {
		String password = null;
		if(services.getConfigurationManager().containsKey("NetworkManagementCard", "KeystorePassword")) {
			logger.debug("keystore password key contained in INI.");
            try {
                password = services.getConfigurationManager().getString("NetworkManagementCard", "KeystorePassword");
            } catch (ConversionException e) {
                logger.error(e);
            }
        }
		return password;
	}

	/**
	 * A silent install or a converted configuration leaves the card's user, password and phrase
	 * in the INI: they are taken once into m11.cfg, where the card link and the login read them,
	 * and cleared from the INI, as the keystore password is.
	 */
	private void initCardCredentials() {
		ConfigurationManager config = services.getConfigurationManager();
		// Only the username key triggers the move. A missing password or phrase is stored as an
		// empty string, and all three keys are cleared afterwards.
		if (config.containsKey("NetworkManagementCard", "username")) {
			authHelper.setPowerChuteUsername(config.getString("NetworkManagementCard", "username", ""));
			authHelper.setPowerChutePassword(config.getString("NetworkManagementCard", "password", ""));
			authHelper.setAuthenticationPhrase(config.getString("NetworkManagementCard", "authenticationPhrase", ""));
			for (String key : new String[] {"username", "password", "authenticationPhrase"}) {
				config.clearProperty("NetworkManagementCard", key);
			}
		}
	}
	
	private void initCertificateRoutines() {
		// The FQDN of the local host address becomes both the issuer and the subject common name;
		// this must run before the generator is constructed.
		String fqdnForLocalHostAddress = Utils.getFQDNForLocalHostAddress(null);
	    logger.debug("FQDN=" + fqdnForLocalHostAddress);
	    this.issuerCommonName = fqdnForLocalHostAddress;
        this.subjectCommonName = fqdnForLocalHostAddress;
	}
    /**
     * Returns a the instance of the requested object id
     *
     * @param id the object id
     * @return <code>Object</code> the instance
     * @exception InvalidObjectIdException if the interface is not supported
     */
    public Object getInstanceOf(ObjectId id) throws InvalidObjectIdException {
        Object result = null;

        if (id.equals(M11Component.kOid)) {
            result = this;
        } else {
            throw new InvalidObjectIdException();
        }

        return result;
    }
    /**
     * Get the component identifier
     *
     * @return ComponentID
     */
    public ComponentID getComponentID()
    {
        return new ComponentID(kComponentID);

    }
    /**
     * Get the component name.
     * For this version the components use simple strings
     *
     * @return String
     */
    public String getComponentName()
    {

        return kComponentName;
    }
    /**
     * Get the component version.
     *
     * @return String
     */
    public String getComponentVersion()
    {
        return kComponentVersion;
    }
    /**
     * Get a specific interface supported by the component
     *
     * @param id ObjectId
     * @return Object
     * @exception InvalidObjectIdException if requested interface is not supported.
     */
    @Override
    public Object getInterface(ObjectId id)
        throws InvalidObjectIdException
    {
        Object result = null;

        // The component, consumer and source OIDs all resolve to this object. The event producer
        // OID returns the separate producer, which is null until init creates it.
        if (id.equals(M11Component.kOid)) {
            result = this;
        } else if (id.equals(DataConsumer.kOid)) {
            result = this;
        } else if (id.equals(DataSource.kOid)) {
            result = this;
        } else if (id.equals(EventProducer.kOid)) {
            result = theWebServerEventProducer;
        } else {
            throw new InvalidObjectIdException("Interface not supported");
        }

        return result;
    }
  /**
     * WebServer component constructor
     */
    public WebServer() {

    }

    /**
     * This method is handled by the M11 framework and should not be directly
     * invoked.
     *
     * <p>This method is invoked by the M11 framework, it initializes the Web Server.</p>
     *
     * @param thePermanentStorage <code>IPermanentStorage</code>
     */
    @Override
    public synchronized void init(IPermanentStorage thePermanentStorage) {
        logger.info("WebServer.init()");
        // Any exception in the steps below is only logged and init returns normally, so fields
        // after the failing step stay unset.
        try {
            services = ServiceManager.getInstance();

            this.thePermanentStorage = thePermanentStorage;
            // Storage is attached to the shared helper before initKeystore and initCardCredentials
            // use it.
            services.getAuthHelper().setPermanentStorage(thePermanentStorage);
            authHelper = services.getAuthHelper();
            // disable renegotiation
            System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
            // allow legacy Hello messages
            System.setProperty("sun.security.ssl.allowLegacyHelloMessages", "true");

            // An empty disabled-scheme list is a JVM-wide setting that lets HTTP proxy tunnelling
            // use any authentication scheme, Basic included.
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

            theWebServerSettings = new WebServerSettings(services);

            theCertificateManager = new WebserverCertificateManager();
            initCertificateRoutines();
            theSelfSignedCertificateGen = new SelfSignedCertGenerator(
                                            subjectCommonName, 
                                            issuerCommonName,
                                            organisation,
                                            organisationUnit
                                        );
            theCertificateManager.setSelfSignedCertGenerator(theSelfSignedCertificateGen);

            theSupportedOids = new Vector<ObjectId>();
            // SSLEnabled is the only OID this source advertises and the only one set() accepts.
            theSupportedOids.addElement(WebServerGroup.SSLEnabled.getObjectId());
        
            theWebServerEventProducer = new WebServerEventProducer();

            //initialize truststore
            services.getTrustStoreManager().initKeystore();
            initKeystore();
            initCardCredentials();
            X509Certificate serverCertificate = theCertificateManager.getServerCertificate();
            services.getApplicationSettings().setWebCertificateThumbPrint(SecurityUtils.getX509CertificateThumbPrint(serverCertificate));
            
            // Ports and protocol are loaded into the settings that start later passes to the web
            // server thread.
            loadConfiguration();

            try {
            	ComponentID id = new ComponentID("PacketRepeater");

            	// The install group is read from another component's storage area. A missing
            	// entry, a value that is not an Integer, or any read error leaves the servlet
            	// untouched.
            	Object readValue = thePermanentStorage.readData(id, "InstallGroup");
    	        if (readValue != null && ( readValue instanceof Integer)){
    	        	M11Servlet.setInstallGroup((Integer)readValue);
    	        }
            } catch (Exception e) {
            	// a missing install group entry is ignored
            }
            // Any protocol change left pending from a previous run is cleared at startup.
            setProtocolChangePending(false);
            // The servlet posts through the same producer that getInterface returns for the event
            // producer OID.
            M11Servlet.setEventProducer(theWebServerEventProducer);

        } catch (Exception e) {
            logger.error(e);
        }

        logger.debug("init() - end");

    }
    
    /**
     * Stops and joins any running agent before a new one is created, so this component runs one
     * agent at a time. The new agent gets the current theDataSource; later changes reach it
     * through setDataSource.
     */
    private void startSNMP() {
    	logger.info("startSNMP() - start");
    	restartLock.lock();
        try {
    		if (SNMPAgentThread != null)
    		{
    			logger.debug("stop the old one");
    			// The agent is told to stop before the join, because join blocks until the old
    			// thread's run returns.
    			SNMPAgent.stop();
    			if (SNMPAgentThread.isAlive() == true)
    				SNMPAgentThread.join();
    		}

    		// Create an instance of agent
    		SNMPAgent = new PcnsBaseAgent(
    						new File("SNMP4JTestAgentBC.cfg"),
    						new File("SNMP4JTestAgentConfig.cfg"),
    						theDataSource,
    						thePermanentStorage, services);
    		// start new agent thread
    		SNMPAgentThread = new Thread(SNMPAgent);
    		SNMPAgentThread.start();

        } catch (IOException e) {
            logger.error("Unable to start SNMPAgent");
        } catch (InterruptedException e) {
            logger.error(" SNMPAgent:" + e.getLocalizedMessage());
        } finally {
            restartLock.unlock();
        }
    	logger.debug("startSNMP() - end");
    }

	/**
	 * Does nothing before the first start has created an agent thread.
	 */
	public void restartSNMP(){
		logger.debug("restartSNMP");
        if (SNMPAgentThread != null) {
        	restartLock.lock();
        	try {
				logger.debug("restartSNMP() - Restarting SNMP");
				startSNMP();
        	} finally {
	        	restartLock.unlock();
	        }
		} 
	}

    /**
     * A storage failure is only logged, so the in-memory servlet flag and the stored flag can
     * differ.
     */
    private void setProtocolChangePending(boolean pending) {
        try {
            thePermanentStorage.writeData(this.getComponentID(), kProtocolChangePendingStorageId, pending);
        } catch (StorageEntryException e) {
            logger.error(e);
        }
    }

    /**
     * This method is handled by the M11 framework and should not be directly
     * invoked.
     *
     * <p> starts the web server.</p>
     * @exception ComponentFailureException if there is a problem with initialization WebServer.
     *
     */
    public synchronized void start() throws ComponentFailureException {
        try {
        	logger.info("Start");
            // A web thread from an earlier start is terminated before a new one is built from the
            // current settings.
            if (theWebServerThread != null) {
                theWebServerThread.terminate();
            }
            theWebServerThread = new WebServerThread(
                                theWebServerSettings, 
                                thePermanentStorage, services);

            theWebServerThread.start();

            OSVersionInfo.getOSVersionInfo();
            startSNMP();

            // configuration events
            if (this.configEventListener == null) {
				this.configEventListener = new EventListener<ConfigurationEvent>() {
					@Override
					public void onEvent(ConfigurationEvent event) {
							try {
								logger.trace("Webserver update:{} {}", event.getEventType(), event.getPropertyName());
								// Commons Configuration fires each change twice, before and after
								// the update; only the after-update event is handled.
								if (event.isBeforeUpdate()) {
									return;
								}
								logger.debug("Webserver update handle:{} {}", event.getEventType(), event.getPropertyName());
								
								boolean change = false;
								String propertyName = event.getPropertyName();
								if (event.getEventType() == ConfigurationEvent.SET_PROPERTY) {
									// Only SET_PROPERTY on a name starting with Networking
									// re-reads ports and protocol; clear and add events on those
									// names do not.
									if (StringUtils.startsWith(propertyName, "Networking")) {
										loadConfiguration();
									}
								}
								
								boolean handledEvent = event.getEventType() == ConfigurationEvent.CLEAR_PROPERTY
										|| event.getEventType() == ConfigurationEvent.ADD_PROPERTY
										|| event.getEventType() == ConfigurationEvent.SET_PROPERTY;
								// IP_ properties and SNMP properties (except the logging level override) need an SNMP restart
								boolean restartProperty = StringUtils.contains(propertyName, "IP_")
										|| (StringUtils.startsWith(propertyName, "SNMP")
												&& !StringUtils.equalsIgnoreCase(propertyName, "SNMP.Logging_Level_Override"));
								// Example: setting 'SNMP.Port' or any name containing 'IP_'
								// requests a restart, 'SNMP.Logging_Level_Override' in any case
								// does not, and a Networking-only change reloads settings without
								// touching the agent.
								change = handledEvent && restartProperty;

								if (change) {
									rateLimitedRestart();
							    }								
									
							} catch (Exception e) {
								logger.error("onEvent", e);
							}
						}
				};
            }

            // reload events
            if (this.configReloadListener == null) {
				this.configReloadListener = new EventListener<ReloadingEvent>() {
					@Override
					public void onEvent(ReloadingEvent event) {
							try {
								logger.debug("reloadEvent {}", event);
								// Every reload of the configuration file requests a restart,
								// whatever changed.
								rateLimitedRestart();
							} catch (Exception e) {
								logger.error("onEvent", e);
							}
						}
				};
            }
 
            // The listeners are registered after both threads have started, so they see no events
            // from init or from earlier in start.
            services.getConfigurationManager().addEventListener(ConfigurationEvent.ANY, this.configEventListener);
            services.getConfigurationManager().addReloadingEventListener(ReloadingEvent.ANY, this.configReloadListener);
        } catch (Exception e) {
            logger.error("Error starting WebServer", e);
        }
    }

    /**
     * While the current one-second timer is still running, a new request only resets it. Otherwise
     * a fresh timer and a restart task are submitted to the thread service. Example: requests at 0
     * ms and 400 ms submit one task, and the second request only resets the timer.
     */
    private void rateLimitedRestart() {
        logger.debug("rateLimitedRestart() - start");
        if (restartTimer != null && !restartTimer.hasElapsed()) {
            restartTimer.reset();
        } else {
        	this.restartTimer = new CountdownTimer(1L, TimeUnit.SECONDS);
        	services.getThreadService().execute(new RestartSNMPTask(restartTimer, this));
        }
    }
    
    /**
     * Stop the web server.
     */
    @Override
    public synchronized void stop() {
    	logger.info("stop() - start");
        try {
        	// The listeners are removed first. The web thread is terminated and dropped so a later
        	// start builds a new one; the SNMP agent fields are not touched here.
        	services.getConfigurationManager().removeEventListener(ConfigurationEvent.ANY, this.configEventListener);
        	services.getConfigurationManager().removeReloadingEventListener(ReloadingEvent.ANY, this.configReloadListener);
            if (theWebServerThread != null) {
                theWebServerThread.terminate();
                theWebServerThread = null;
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Set the data source
     *
     * @param theDataSource the data source
     */
    @Override
    public void setDataSource(IDataSource theDataSource) {
        // The source is passed to the servlets, to the running agent if there is one, and to
        // analytics. An agent created later gets theDataSource through its constructor.
        this.theDataSource = theDataSource;
        M11Servlet.setDataSource(this.theDataSource);
        if (SNMPAgent != null)
        	SNMPAgent.setDataSource(theDataSource);
        services.getAnalyticsService().setDataSource(theDataSource);
    }

    // java doc is iherited
    @Override
    public GetResult get(ObjectId id) throws InvalidObjectIdException, CommunicationException {
        // No reads are served through this source: all three get variants throw, and only set is
        // supported.
        throw new InvalidObjectIdException("This component does not support this get type");
    }

    // java doc is iherited
    @Override
    public GetResult get(ObjectId id, int index) throws InvalidObjectIdException, CommunicationException  {
        throw new InvalidObjectIdException("This component does not support this get type");
    }

    // java doc is iherited
    @Override
    public GetResult get(ObjectId id, Object key) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        throw new InvalidObjectIdException("This component does not support this get type");
    }

    // java doc is iherited
    @Override
    public Enumeration<ObjectId> getSupportedOids() {
        // Returns null, not an empty enumeration, until init fills the OID list.
        Enumeration<ObjectId> enumeration = null;

        if (theSupportedOids != null) {
            enumeration = theSupportedOids.elements();
        }

        return enumeration;
    }

    // java doc is iherited
    @Override
    public SetResult set(ObjectId id, Object value) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        // Only a Boolean for SSLEnabled is accepted, and it is compared with the servlet's current
        // SSL state. Example with SSL off: setting true saves 'https' and marks a change pending.
        // Setting false before a restart saves 'http' and clears the pending flag. Setting true
        // while a change is pending changes nothing.
        SetResult result = new SetResult();

        if (id != null && id.equals(WebServerGroup.SSLEnabled.getObjectId()))
        {
            if (value != null && value instanceof Boolean)
            {
                boolean sslEnabled = ((Boolean) value).booleanValue();
                
                try {
                    if (sslEnabled == M11Servlet.getSslEnabled())
                    {
                        if (M11Servlet.isWebUIProtocolChangePending())
                        {
                            saveSSLEnabled(sslEnabled);
                            setProtocolChangePending(false);
                            M11Servlet.setWebUIProtocolChangePending(false);
                        }
                    }
                    else if (!M11Servlet.isWebUIProtocolChangePending())
                    {
                        saveSSLEnabled(sslEnabled);
                        setProtocolChangePending(true);
                        M11Servlet.setWebUIProtocolChangePending(true);
                    }
                    // Reported as successful even in the cases where nothing was saved.
                    result.setSuccessful(true);
                
                } catch (Exception e) {
                    
                }
            } else {
                throw new InvalidValueException();
            }
        } else {
            throw new InvalidObjectIdException();
        }

        return result;
    }
    
    private void saveSSLEnabled(boolean sslEnabled) {
    	String protocol = this.getProtocolString(sslEnabled);
    	// Only the stored protocol is written here; the live settings change when
    	// loadConfiguration reads the protocol back.
    	services.getConfigurationManager().setProperty("Networking", "protocol", protocol);
    }
    
    /**
     * Swaps launch scripts by renaming: the active gui.cmd or gui.bat is parked under the spare
     * name of the mode being left, and the spare for the new mode takes its place. Example with
     * SSL now on and gui.ssl present: gui.cmd becomes gui.std, then gui.ssl becomes gui.cmd.
     * Nothing happens when the spare for the new mode is absent, and rename failures are only
     * logged.
     */
    private void toggleGuiLaunchCommand() {
    	File fGuiLaunchCMDFile = new File("gui.cmd");
        File fGuiLaunchBATFile = new File("gui.bat");
        File fSSLLaunchFile = new File("gui.ssl");
        File fNonSSLLaunchFile = new File("gui.std");

        if (fGuiLaunchCMDFile.exists()) {

            if (theWebServerSettings.getSslEnabled()) {
                if (fSSLLaunchFile.exists()) {
                    if (!fGuiLaunchCMDFile.renameTo(fNonSSLLaunchFile)) {
                    	logger.info("Failed to rename file: " + fNonSSLLaunchFile.getName());
                    }
                    if (!fSSLLaunchFile.renameTo(fGuiLaunchCMDFile)) {
                    	logger.info("Failed to rename file: " + fGuiLaunchCMDFile.getName());
                    }
                }
            }

            if (!theWebServerSettings.getSslEnabled()) {
                if (fNonSSLLaunchFile.exists()) {
                    if (!fGuiLaunchCMDFile.renameTo(fSSLLaunchFile)) {
                    	logger.info("Failed to rename file: " + fSSLLaunchFile.getName());	
                    }
                    if (!fNonSSLLaunchFile.renameTo(fGuiLaunchCMDFile)) {
                    	logger.info("Failed to rename file: " + fGuiLaunchCMDFile.getName());
                    }
                }
            }
        }

        // When gui.cmd and gui.bat both exist, the swap above has already renamed the spare file,
        // so this block finds no spare and leaves gui.bat as it is.
        if (fGuiLaunchBATFile.exists()) {
            if (theWebServerSettings.getSslEnabled()) {
                if (fSSLLaunchFile.exists()) {
                    if (!fGuiLaunchBATFile.renameTo(fNonSSLLaunchFile)) {
                    	logger.info("Failed to rename file: " + fNonSSLLaunchFile.getName());
                    }
                    if (!fSSLLaunchFile.renameTo(fGuiLaunchBATFile)) {
                    	logger.info("Failed to rename file: " + fGuiLaunchBATFile.getName());
                    }
                }
            }

            if (!theWebServerSettings.getSslEnabled()) {
                if (fNonSSLLaunchFile.exists()) {
                    if (!fGuiLaunchBATFile.renameTo(fSSLLaunchFile)) {
                    	logger.info("Failed to rename file: " + fSSLLaunchFile.getName());
                    }
                    if (!fNonSSLLaunchFile.renameTo(fGuiLaunchBATFile)) {
                    	logger.info("Failed to rename file: " + fGuiLaunchBATFile.getName());
                    }
                }
            }
        }
    }

    /**
     * Called from init and on Networking property sets. It updates the settings only and does not
     * restart the web thread.
     */
    private void loadConfiguration() {
        logger.info("loadConfiguration() - start");

        int httpPort = services.getVirtualConfigurationManager().getHttpPort();
        logger.debug("Setting Webserver HTTP port to: " + httpPort);
        theWebServerSettings.setHTTPPort(httpPort);

        int httpsPort = services.getVirtualConfigurationManager().getHttpsPort();
        logger.debug("Setting Webserver HTTPS port to: " + httpsPort);
        theWebServerSettings.setHTTPSPort(httpsPort);

        setProtocol(services.getVirtualConfigurationManager().getProtocol());
    }
    
    private void setProtocol(String protocol) {
    	// Any value other than 'https' in any case, null included, means plain HTTP.
    	boolean isHttps = "https".equalsIgnoreCase(protocol);
        
        // Only a real change updates the servlet flag and swaps the launch scripts, so repeated
        // reloads with the same protocol do nothing.
        if (theWebServerSettings.getSslEnabled() != isHttps) {
        	theWebServerSettings.setSslEnabled(isHttps);	
        	M11Servlet.setSslEnabled( theWebServerSettings.getSslEnabled() );	
        	toggleGuiLaunchCommand();
        }
    }
    
    private String getProtocolString(boolean sslEnabled) {
    	return sslEnabled ? "https" : "http";
    }
}
