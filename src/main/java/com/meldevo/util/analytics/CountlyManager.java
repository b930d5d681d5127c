package com.meldevo.util.analytics;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import ly.count.sdk.java.Config;
import ly.count.sdk.java.Countly;
import ly.count.sdk.java.Session;
import ly.count.sdk.java.UserEditor;
import ly.count.sdk.java.internal.InternalConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps the process-wide Countly SDK; every instance shares one SDK state, so consent and init
 * checks here act on that single global session.
 */
public class CountlyManager {

	private static final Logger logger = LogManager.getLogger(CountlyManager.class);
	private final String sessionDir;
	private String powerChuteServerID;
	private String powerChuteVersion;
	private String applicationKey;
	private String applicationSalt;
	private String applicationURL;
	private Boolean hasConsent;
	/**
	 * Counts heartbeats since this object was created; it is never reset, so it restarts at zero
	 * only when the process restarts.
	 */
	private Integer iteration = Integer.valueOf(0);

	private static final String PCBE_COUNTRY = "PCBECountry";
	private static final String PCBE_APPLICATION_NAME = "PCBE";

	public CountlyManager() {
		// Strips double quotes that may wrap the working directory before appending "session",
		// e.g. "C:\app" becomes C:\app\session.
		sessionDir = System.getProperty("user.dir").replace("\"", "") + File.separatorChar + "session";
		logger.info("CountlyManager(): sessionDir=" + sessionDir);
	}

	/**
	 * Initialises the Countly SDK if it is not already initialised, using the session directory
	 */
	public void initCountlySDK() {

		if (!isCountlyInit()) {
			logger.debug("initCountlySDK() - Countly needs initializing");

			// Every setter (URL, key, salt, server ID, version) must be called before the first
			// init; values set later do not reach the SDK once it is initialised.
			Config config = new Config(applicationURL, applicationKey)
			        /* Only log errors */ .setLoggingLevel(Config.LoggingLevel.ERROR)
			        /* Enable features */
			        .enableFeatures(Config.Feature.Events, Config.Feature.Sessions, Config.Feature.UserProfiles,
			        Config.Feature.Location)
			        /* Protects against parameter tampering */ .enableParameterTamperingProtection(applicationSalt)
			        /* We are using POST requests */ .enableUsePOST().setUsePOST(true)
			        /* Custom device id */ .setCustomDeviceId(powerChuteServerID);

			// application specific details
			config.setApplicationName(PCBE_APPLICATION_NAME);
			config.setApplicationVersion(powerChuteVersion);

			// Do not, we are setting the consent on the user as a custom property
			config.setRequiresConsent(false);

			// mkdirs returns false when the directory already exists, so a false result here is
			// normal on every start after the first.
			File sessionDirectory = new File(sessionDir);
			boolean dirStatus = sessionDirectory.mkdirs();
			logger.debug("initCountlySDK() - made directories: {}", dirStatus);
			countlyInit(sessionDirectory, config);

			logger.info("initCountlySDK() - Countly initialized");
			logger.debug("initCountlySDK() - Countly sessionStatus: {}", Countly.session().isActive());

			// Connect Countly logging to log4j2
			CountlyLogAdapter logAdapter = new CountlyLogAdapter();
			// This config only sets the adapter's logging level; it is separate from the config
			// passed to Countly.init above.
			InternalConfig cConfig = new InternalConfig();
			cConfig.setLoggingLevel(Config.LoggingLevel.ERROR);
			logAdapter.init(cConfig);
			logger.info("initCountlySDK() - Countly log connected to log4j2");

		} else {
			logger.debug("initCountlySDK() - Countly already initialized");
		}
	}

	/**
	 * This method is responsible for starting a PowerChute session This will
	 * initiate the session via the Countly SDK
	 */
	public void startSession() {
		logger.debug("startSession() - start");
		// Only an explicit FALSE blocks the session; a null consent, meaning not yet decided,
		// still starts it.
		if (Boolean.FALSE.equals(hasConsent)) {
			logger.debug("startSession() - User has opted out");
			return;
		}

		initCountlySDK();

		logger.debug("startSession() - start the session");
		// Begins the session only if it is not already active, so repeated calls do not open a
		// second session.
		beginSession(getCountlySession());

		logger.debug("startSession() - Countly sessionStatus: {}", Countly.session().isActive());
		logger.debug("startSession() - end");
	}

	/**
	 * This method is used to update the User information in Countly
	 * 
	 * @param customProperties
	 *            - A map containing custom properties about the user
	 */
	public void updateUser(final Map<String, Object> customProperties) {
		logger.debug("updateUser() - start {}", customProperties);
		// Null consent is treated like consent here; only an explicit opt-out skips the update.
		if (Boolean.FALSE.equals(hasConsent)) {
			// If the user doesn't have consent don't update the User
			logger.info("updateUser() - User has opted out");
			return;
		}
		// Does not initialise the SDK itself; if startSession has not run yet, the update is
		// dropped and only logged.
		if (isCountlyInit()) {
			Session session = getCountlySession();

			beginSession(session);

			// Capture the locale country
			UserEditor userData = session.user().edit();
			Locale current = Locale.getDefault();
			logger.debug("updateUser() - set the country- locale:{}  Country:{}", current, current.getCountry());
			// The country comes from the JVM default locale, not from the user, so it reflects the
			// host's settings.
			userData.set(PCBE_COUNTRY, current.getCountry());
			
			// Set up each of the custom properties for the User
			if (customProperties != null) {
				// Custom properties are applied after the country, so a property with the key
				// PCBECountry overrides the locale value.
				customProperties.forEach(userData::set);
			} else {
				logger.warn("updateUser() - received null customProperties. This shouldn't happen");
			}

			// send the data to Countly
			userData.commit();
			// commit stores the edits; update is what queues them for sending to the server.
			session.update();
			logger.info("updateUser() - Update the CEIP information on the user {} Country:{} Properties:{}",
			        powerChuteServerID, current.getCountry(), customProperties);

		} else {
			logger.info("updateUser() - Countly not initialised");
		}
		logger.debug("updateUser() - done");
	}

	/**
	 * This method is used to update the UPS information in Countly
	 * 
	 * @param upsProperties
	 *            - A map containing all of the UPS details
	 */
	public void updateUPSInfo(final Map<String, Object> upsProperties) {
		logger.debug("updateUPSInfo() - start {}", upsProperties);
		if (Boolean.FALSE.equals(hasConsent)) {
			// If the user doesn't have consent don't update the User
			logger.info("updateUPSInfo() - User has opted out");
			return;
		}

		if (isCountlyInit()) {
			Session session = getCountlySession();

			beginSession(session);

			// Shares the user profile with updateUser; keys in upsProperties that match user keys
			// overwrite them.
			UserEditor fetchIP = session.user().edit();
			if (upsProperties != null) {
				upsProperties.forEach(fetchIP::set);
			} else {
				logger.warn("updateUPSInfo() - received null upsProperties. This shouldn't happen");
			}

			// send the data to Countly
			fetchIP.commit();
			session.update();
			logger.info("updateUPSInfo() - Updated the CEIP information on the UPS for user {}: {}",
			        powerChuteServerID, upsProperties);

		} else {
			logger.info("updateUPSInfo() - Countly not initialised");
		}
		logger.debug("updateUPSInfo() - done");
	}

	/**
	 * This method is responsible for ending the current PCBE session. If the
	 * session is active, any pending data is sent and the session is ended
	 */
	public void endSession() {
		logger.debug("endSession() - start");

		if (isCountlyInit()) {
			Session session = getCountlySession();
			// An inactive session is left alone, so calling this twice or before startSession does
			// nothing.
			if (session.isActive()) {
				// send any updated data to Countly
				session.update();
				session.end();
				session.getEnded();
			}
		}
		logger.debug("endSession() - end");
	}

	/**
	 * This method is responsible for checking whether the event request queue is
	 * empty
	 * 
	 * @return Returns whether the queue is empty or not
	 */
	public boolean isQueueEmpty() {
		// we look for the existence of queue file.
		logger.trace("isQueueEmpty() - start");
		File dir = new File(sessionDir);
		// Countly keeps pending requests as files in the session directory; brackets are escaped
		// because they are regex metacharacters.
		File[] files = dir.listFiles((d, n) -> n.matches("\\[CLY\\]_request.*"));
		// listFiles returns null when the directory is missing or unreadable; that case counts as
		// an empty queue.
		if (files == null || files.length == 0) {
			logger.trace("isQueueEmpty() - true");
			return true;
		}

		logger.trace("isQueueEmpty() - false {}", Arrays.toString(files));
		return false;
	}

	/**
	 * This method is responsible to update the users consent option
	 * 
	 * @param status
	 *            - The updated user consent status
	 */
	public void updateConsent(final boolean status) {
		logger.info("updateConsent({})", status);

		// A repeat of the same value is ignored, so no duplicate setConsent event is recorded.
		if (hasConsent != null && hasConsent.equals(status)) {
			logger.warn("updateConsent() Consent already set to {} ", status);
			return;
		}

		Boolean userConsent = hasConsent;
		hasConsent = status;

		// Restarts the session only when moving from an explicit opt-out; a first decision from
		// null relies on startSession having run already.
		if (Boolean.FALSE.equals(userConsent)) {
			// if the user previously opted out
			startSession();
		}

		// Runs for both opt-in and opt-out, so an opt-out is still reported once before later
		// calls stop sending.
		Session session = getCountlySession();		
		UserEditor userData = session.user().edit();
		// set the country
		Locale current = Locale.getDefault();
		logger.debug("updateConsent() - set country: {}  Country:{}", current, current.getCountry());
		userData.set(PCBE_COUNTRY, current.getCountry());
		
		userData.set("hasConsented", status);
		session.event("setConsent").addSegment("Opt-In", Boolean.toString(status)).record();
		userData.commit();
		session.update();

	}

	/**
	 * This method is responsible for sending the Heart Beats Event to Countly to
	 * track number of iterations and making sure PCBE is still running
	 * 
	 * @param reportingInterval
	 *            - Time the reporting tool sleeps before doing next check
	 */
	public void sendHeartbeat(final Long reportingInterval) {
		logger.debug("sendHeartbeat() - start");
		if (Boolean.FALSE.equals(hasConsent) || !isCountlyInit()) {
			logger.debug("sendHeartbeat() - User has opted out or Countly not initialised");
			return;
		}
		// reportingInterval must not be null.
		Session session = getCountlySession();
		// Send the event to Countly, with current segments
		session.event("heartBeat")
		        .addSegment("BeatsSinceRestart", (iteration = Integer.valueOf(iteration.intValue() + 1)).toString())
		        .addSegment("Interval", reportingInterval.toString()).record();
		logger.info("Sending heartBeat event for {} iteration:{} interval:{}", powerChuteServerID, iteration,
		        reportingInterval);
		// send data to Countly
		session.update();

		logger.debug("sendHeartbeat() - end");
	}

	/**
	 * Records an event with its object id and active flag as segments, and sends it.
	 */
	public void sendEvent(final String key, final String oid, final String active) {
		if (Boolean.FALSE.equals(hasConsent)) {
			logger.debug("sendEvent() - User has opted out");
			return;
		}
		if (isCountlyInit()) {
			Session session = getCountlySession();
			session.event(key).addSegment("Oid", oid).addSegment("Active", active).record();
			session.update();
		}
	}

	/**
	 * This method is responsible for setting the PowerChute serverID, used as
	 * the Countly device id
	 * 
	 * @param serverID
	 *            - The PowerChute server ID
	 */
	public void setPowerChuteServerID(final String serverID) {
		this.powerChuteServerID = serverID;
	}

	/**
	 * This method is responsible for setting the version property
	 * 
	 * @param version
	 *            - New version of PowerChute
	 */
	public void setPowerChuteVersion(final String version) {
		this.powerChuteVersion = version;
	}

	/**
	 * This method is responsible for setting the Countly application key
	 * 
	 * @param applicationKey
	 *            - Updated application key
	 */
	public void setApplicationKey(final String applicationKey) {
		this.applicationKey = applicationKey;
	}

	/**
	 * This method is responsible for setting the application salt
	 * 
	 * @param salt
	 *            - New application salt
	 */
	public void setApplicationSalt(final String salt) {
		this.applicationSalt = salt;
	}

	/**
	 * This method is responsible for setting the application URL
	 * 
	 * @param urlDetails
	 *            - the Countly server URL
	 */
	public void setApplicationURL(final String urlDetails) {
		this.applicationURL = urlDetails;
	}

	/**
	 * This method is responsible for setting the user consent details for CEIP
	 * 
	 * @param userConsent
	 *            - user decision to share CEIP
	 */
	public void setHasConsent(final Boolean userConsent) {
		this.hasConsent = userConsent;
	}

	/**
	 * This method is pretty much a wrapper for {@code Countly.isInitialized();}
	 * 
	 * @return true if Countly has already been initialised
	 */
	private boolean isCountlyInit() {
		return Countly.isInitialized();
	}

	/**
	 * This method is pretty much a wrapper for {@code Countly.init();}
	 * 
	 * @param sessionDirectory
	 *            - session directory used by Countly
	 * @param config
	 *            - the configuration settings
	 */
	private void countlyInit(File sessionDirectory, Config config) {
		Countly.init(sessionDirectory, config);
	}

	/**
	 * This method is pretty much a wrapper for {@code Countly.session();}
	 * 
	 * @return the current session information
	 */
	private Session getCountlySession() {
		return Countly.session();
	}

	/**
	 * This method will start the session if it is not active
	 * 
	 * @param session
	 *            to start
	 */
	private void beginSession(final Session session) {
		if (!session.isActive()) {
			logger.debug("beginSession() - starting the session");
			// A null result from begin means the session could not start; it is only logged and
			// callers continue.
			if (session.begin() == null) {
				logger.info("beginSession() - unable to start countly session");
			}
		}
	}
}
