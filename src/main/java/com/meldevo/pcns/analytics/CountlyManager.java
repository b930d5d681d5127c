/*
 * Reports usage analytics for a PCNS server to a Countly backend through the Countly Java SDK,
 * using the server ID as the device ID. The setters supply the server ID, version, key, salt and
 * URL, and these must be set before initCountlySDK runs, because they are read only once when the
 * SDK is first initialised. startSession or updateConsent bring up the SDK and its session. The
 * update and send methods then write user properties or record events and push them with update(),
 * and endSession closes the session. A shared tri-state consent flag gates most calls, and the
 * queue helpers poll the on-disk session directory for pending request files.
 */
package com.meldevo.pcns.analytics;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.Setter;

import ly.count.sdk.java.Config;
import ly.count.sdk.java.Countly;
import ly.count.sdk.java.Event;
import ly.count.sdk.java.Session;
import ly.count.sdk.java.UserEditor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CountlyManager {
    /**
     * User property key under which updateUser and updateConsent store the country code of the JVM
     * default locale.
     */
    protected static final String PCNS_COUNTRY = "PCNSCountry";
    private static final Logger logger = LogManager.getLogger(CountlyManager.class);
    /**
     * Directory that holds the SDK's queued request files; it is fixed at construction and shared
     * by initCountlySDK and isQueueEmpty.
     */
    private final String sessionDir;
    @Setter
    @NonNull
    private String powerchuteServerID;
    /**
     * Sent as the application version in the config and as the PCNSVersion segment on the install
     * and license events.
     */
    @Setter
    @NonNull
    private String powerchuteVersion;
    /**
     * Key, salt and URL, together with the two setters below, are read only by initCountlySDK and
     * have no null check; changing them after the SDK is initialised does not alter its config.
     */
    @Setter
    private String applicationKey;
    @Setter
    private String applicationSalt;
    @Setter
    private String applicationURL;
    // null until the user has made a consent choice
    @Setter
    protected Boolean hasConsent = null;
    /**
     * Heartbeat counter, incremented before each heartbeat is recorded so the first one reports 1;
     * it lives per instance and is never reset.
     */
    private Integer iteration = 0;
    /**
     * Event names; the expired, subscription and renewal events reuse the same string as their
     * flag segment key.
     */
    private static final String TRIAL_LICENSE_EXPIRED = "TrialLicenseExpired";
    private static final String TRIAL_LICENSE_ACTIVATION = "TrialLicenseActivation";
    private static final String SUBSCRIPTION_LICENSE_ACTIVATED_NO_PREVIOUS_TRIAL = "SubscriptionLicenseActivatedNoPreviousTrial";
    private static final String SUBSCRIPTION_LICENSE_ACTIVATED_PREVIOUS_TRIAL_ACTIVATED = "SubscriptionLicenseActivatedPreviousTrialActivated";
    private static final String RENEWAL_SUBSCRIPTION_LICENSE_ACTIVATED = "RenewalSubscriptionLicenseActivated";


    /**
     * Quotes are stripped from user.dir before the suffix is appended, so a user.dir of /opt/pcns
     * yields /opt/pcns/session on a '/'-separator system.
     */
    public CountlyManager() {
        // Define the queue dir as "${user.dir}/session"
        sessionDir = System.getProperty("user.dir").replace("\"", "") + File.separatorChar + "session";
    }

    /**
     * When the SDK already reports itself initialised, nothing is rebuilt and the existing config
     * stays in force.
     */
    public void initCountlySDK() {
        if (!isCountlyInit()) {
            logger.debug("Countly needs initializing");
            // The send interval is 4 hours converted to seconds, i.e. 14400; the SDK log level is
            // ERROR and its log output goes to CountlyLogAdapter.
            final Config config = new Config(this.applicationURL, this.applicationKey)
                    .setSendUpdateEachSeconds((int) TimeUnit.SECONDS.convert(4, TimeUnit.HOURS))
                    .setLoggingLevel(Config.LoggingLevel.ERROR)
                    .enableFeatures(Config.Feature.Events, Config.Feature.Sessions, Config.Feature.UserProfiles, Config.Feature.Location)
                    .setLogListener(new CountlyLogAdapter())
                    .setCustomDeviceId(powerchuteServerID)
                    .enableParameterTamperingProtection(this.applicationSalt)
            ;
            config.setApplicationVersion(powerchuteVersion);
            // SDK-side consent is switched off; opting in or out is handled by this class's
            // hasConsent flag.
            config.setRequiresConsent(false);

            final File file = new File(sessionDir);
            // mkdirs returns false both when the directory already exists and when creation fails;
            // the result is only logged, and init goes ahead either way.
            boolean mkdirs = file.mkdirs();
            logger.debug("made directories: {}", mkdirs);
            this.countlyInit(file, config);
            logger.debug("Countly initialised");
            logger.debug("Countly sessionStatus:  {}", Countly.session().isActive());
        } else {
            logger.debug("Countly already initialised");
        }
    }

    public void startSession() {
        logger.debug("startSession()");

        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.debug("User has opted out");
            return;
        }

        // Within this class, startSession is the only path to initCountlySDK; updateUser and
        // updateUPSInfo do nothing until the SDK has been initialised.
        this.initCountlySDK();

        logger.debug("start the session");
        final var countlySession = this.getCountlySession();
        // beginSession skips a session that is already active, so repeated calls do not restart
        // it.
        this.beginSession(countlySession);
        logger.debug("Countly sessionStatus:  {}", Countly.session().isActive());
        logger.debug("startSession()");
    }

    public void updateUser(final Map<String, Object> customProperties) {
        logger.debug("updateUser() - start {}", customProperties);
        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.info("updateUser() - User has opted out");
            return;
        }

        if (this.isCountlyInit()) {
            //the user has not opted out, so we can start the session
            final var countlySession = this.getCountlySession();
            this.beginSession(countlySession);

            final var user = countlySession.user();
            final var userEditor = user.edit();

            final var locale = Locale.getDefault();
            String country = locale.getCountry();
            logger.debug("updateUser() - set the country- locale:{}  Country:{}", locale, locale.getCountry());
            userEditor.set(CountlyManager.PCNS_COUNTRY, country);

            if (customProperties != null) {
                // Each entry is passed to UserEditor.set with the map's own key, after the country
                // has been set.
                customProperties.forEach(userEditor::set);
            } else {
                logger.warn("updateUser() - received null customProperties.  This shouldnt happen");
            }

            // Edits are committed first and update() is called afterwards, the same order used in
            // updateUPSInfo and updateConsent.
            userEditor.commit();
            countlySession.update();
            logger.info("updateUser() - Update the CEIP information on the user {} County:{} Properties:{}", powerchuteServerID, country, customProperties);
        } else {
            logger.info("updateUser() - Countly not initialised");
        }
        logger.debug("updateUser() - done");
    }

    public void updateUPSInfo(@NonNull final Map<String, Object[]> upsPropertiesArray, @NonNull final Map<String, Object> upsProperties) {

        logger.debug("updateUPSInfo() - start {},{}", upsPropertiesArray, upsProperties);

        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.info("updateUPSInfo() - User has opted out");
            return;
        }

        if (this.isCountlyInit()) {
            final var countlySession = this.getCountlySession();
            this.beginSession(countlySession);

            final var userEditor = countlySession.user().edit();

            upsPropertiesArray.forEach(userEditor::set);
            upsProperties.forEach(userEditor::set);

            userEditor.commit();

            countlySession.update();

            logger.info("updateUPSInfo() Updated the CEIP information on the UPSs for user {}: {}", powerchuteServerID, upsPropertiesArray);
        } else {
            logger.info("updateUPSInfo() - Countly not initialised");
        }
        logger.debug("updateUPSInfo() - done");
    }

    /**
     * Unlike the other senders, this has no session begin; an interval of null throws a
     * NullPointerException.
     */
    public void sendHeartbeat(final Long interval) {
        logger.debug("sendHeartbeat() - start");

        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.debug("User has opted out");
            return;
        }

        final var countlySession = this.getCountlySession();

        // The prefix increment updates the field before toString, so a first call with interval 60
        // records BeatsSinceRestart "1" and Interval "60".
        countlySession.event("heartBeat").
                addSegment("BeatsSinceRestart", (iteration = (iteration + 1)).toString()).
                addSegment("Interval", interval.toString()).
                record();
        logger.info("Sending heartBeat event for {} iteration:{}  interval:{}", powerchuteServerID, iteration, interval);

        countlySession.update();

        logger.debug("sendHeartbeat() - end");
    }

    /**
     * Records an Install event with the version and the silent flag as a string; like the
     * heartbeat, it neither initialises the SDK nor begins a session.
     */
    public void sendInstall(final boolean silent) {
        logger.debug("sendSilentInstall() - start silent:{}", silent);

        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.debug("User has opted out");
            return;
        }

        final var countlySession = this.getCountlySession();

        final var event = countlySession.event("Install");
        event.addSegment("PCNSVersion", this.powerchuteVersion);
        event.addSegment("SilentInstall", Boolean.toString(silent));
        event.record();
        logger.info("Sending silentInstall Event: PCNSVersion:{} ", this.powerchuteVersion);

        countlySession.update();
        logger.debug("sendSilentInstall() - end");
    }

    /**
     * The flag segment key here is TrialLicenseActivated, which differs from the event name
     * TrialLicenseActivation.
     */
    public void sendTrialLicenseActivated(final boolean trialLicense) {
        logger.debug("sendTrialLicenseActivated() - start trialLicense:{}", trialLicense);

        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.debug("User has opted out");
            return;
        }

        final var countlySession = this.getCountlySession();

        final var event = countlySession.event(TRIAL_LICENSE_ACTIVATION);
        event.addSegment("PCNSVersion", this.powerchuteVersion);
        event.addSegment("TrialLicenseActivated", Boolean.toString(trialLicense));
        event.record();
        logger.info("Sending TrialLicenseActivated Event: PCNSVersion:{} ", this.powerchuteVersion);

        countlySession.update();
        logger.debug("sendTrialLicenseActivated() - end");
    }

    /**
     * This and the three senders below share one pattern: consent check, an event with PCNSVersion
     * plus a flag segment keyed by the event name, record, then update().
     */
    public void sendTrialLicenseExpired(final boolean trialLicense) {
        logger.debug("sendTrialLicenseExpired() - start trialLicense:{}", trialLicense);

        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.debug("User has opted out");
            return;
        }

        final var countlySession = this.getCountlySession();

        final var event = countlySession.event(TRIAL_LICENSE_EXPIRED);
        event.addSegment("PCNSVersion", this.powerchuteVersion);
        event.addSegment(TRIAL_LICENSE_EXPIRED, Boolean.toString(trialLicense));
        event.record();
        logger.info("Sending TrialLicenseExpired Event: PCNSVersion:{} ", this.powerchuteVersion);

        countlySession.update();
        logger.debug("sendTrialLicenseExpired() - end");
    }


    public void sendSubscriptionLicenseActivatedNoPreviousTrial(boolean subscriptionLicense) {
        logger.debug("sendSubscriptionLicenseActivated() - start subscriptionLicense:{}", subscriptionLicense);

        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.debug("User has opted out");
            return;
        }

        final var countlySession = this.getCountlySession();

        final var event = countlySession.event(SUBSCRIPTION_LICENSE_ACTIVATED_NO_PREVIOUS_TRIAL);
        event.addSegment("PCNSVersion", this.powerchuteVersion);
        event.addSegment(SUBSCRIPTION_LICENSE_ACTIVATED_NO_PREVIOUS_TRIAL, Boolean.toString(subscriptionLicense));
        event.record();
        logger.info("Sending SubscriptionLicenseActivated Event: PCNSVersion:{} ", this.powerchuteVersion);

        countlySession.update();
        logger.debug("sendSubscriptionLicenseActivated() - end");
    }

    public void sendSubscriptionLicenseActivatedPreviousTrialActivated(boolean subscriptionLicense) {
        logger.debug("sendSubscriptionLicenseActivatedPreviousTrialActivated() - start subscriptionLicense:{}", subscriptionLicense);

        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.debug("User has opted out");
            return;
        }

        final var countlySession = this.getCountlySession();

        final var event = countlySession.event(SUBSCRIPTION_LICENSE_ACTIVATED_PREVIOUS_TRIAL_ACTIVATED);
        event.addSegment("PCNSVersion", this.powerchuteVersion);
        event.addSegment(SUBSCRIPTION_LICENSE_ACTIVATED_PREVIOUS_TRIAL_ACTIVATED, Boolean.toString(subscriptionLicense));
        event.record();
        logger.info("Sending SubscriptionLicenseActivated Event: PCNSVersion:{} ", this.powerchuteVersion);

        countlySession.update();
        logger.debug("sendSubscriptionLicenseActivatedPreviousTrialActivated() - end");
    }

    public void sendRenewalSubscriptionLicenseActivated(boolean subscriptionLicense) {
        logger.debug("sendRenewalSubscriptionLicenseActivated() - start subscriptionLicense:{}", subscriptionLicense);

        if (Boolean.FALSE.equals(this.hasConsent)) {
            logger.debug("User has opted out");
            return;
        }

        final var countlySession = this.getCountlySession();

        final var event = countlySession.event(RENEWAL_SUBSCRIPTION_LICENSE_ACTIVATED);
        event.addSegment("PCNSVersion", this.powerchuteVersion);
        event.addSegment(RENEWAL_SUBSCRIPTION_LICENSE_ACTIVATED, Boolean.toString(subscriptionLicense));
        event.record();
        logger.info("Sending RenewalSubscriptionLicenseActivated Event: PCNSVersion:{} ", this.powerchuteVersion);

        countlySession.update();
        logger.debug("sendRenewalSubscriptionLicenseActivated() - end");
    }

    /**
     * Does nothing when the SDK is uninitialised or no session is active; update() is called on
     * the still-active session before end().
     */
    public void endSession() {
        logger.debug("endSession() - start");
        if (this.isCountlyInit()) {
            final var countlySession = this.getCountlySession();

            if (countlySession.isActive()) {
                countlySession.update();
                countlySession.end();
                countlySession.getEnded();
            }
        }
        logger.debug("endSession() - end");
    }

    /**
     * Repeating the current value returns early with a warning, so calling with true twice records
     * only one setConsent event.
     */
    public void updateConsent(boolean consent) {
        logger.debug("updateConsent({})", consent);

        if (this.hasConsent != null && this.hasConsent.equals(consent)) {
            logger.warn("updateConsent() Consent already set to {} ", consent);
            return;
        }

        final var previousConsent = this.hasConsent;
        this.hasConsent = consent;
        // hasConsent is updated before this check, so startSession's opt-out guard passes; the
        // restart happens only on a change from false to true, not from null.
        if (Boolean.FALSE.equals(previousConsent)) {
            this.startSession();
        }

        // Both an opt-in and an opt-out reach this point, so an opt-out is still recorded as
        // hasConsented false plus a setConsent event with Opt-In "false".
        final var countlySession = this.getCountlySession();
        final var user = countlySession.user();
        final var userEditor = user.edit();

        final var locale = Locale.getDefault();
        logger.debug("updateConsent set county: {}  Country:{}", locale, locale.getCountry());
        userEditor.set(CountlyManager.PCNS_COUNTRY, Locale.getDefault().getCountry());
        userEditor.set("hasConsented", consent);

        countlySession.event("setConsent").addSegment("Opt-In", Boolean.toString(consent)).record();

        userEditor.commit();
        countlySession.update();

    }

    /**
     * Every SDK initialisation check, init call and session lookup in this class goes through
     * these three protected methods, which subclasses can override; only the status debug logs
     * call Countly.session() directly.
     */
    protected boolean isCountlyInit() {
        return Countly.isInitialized();
    }

    protected void countlyInit(final File file, final Config config) {
        Countly.init(file, config);
    }

    protected Session getCountlySession() {
        return Countly.session();
    }


    /**
     * Checks the queue up to attempts times, sleeping one second after each non-empty result. For
     * example, 3 means at most three checks and about three seconds of waiting, and zero or less
     * returns false without checking.
     */
    public boolean waitForQueueEmpty(final int attempts) {
        logger.debug("waitForQueueEmpty() - start {}", attempts);
        for (var attempt = 0; attempt < attempts; attempt++) {
            if (this.isQueueEmpty()) {
                logger.debug("waitForQueueEmpty() - empty");
                return true;
            }

            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
                logger.debug("waitForQueueEmpty() - sleep interupted is ok.");
                // Restoring the interrupt flag makes each later Thread.sleep throw at once, so the
                // remaining attempts run back to back.
                Thread.currentThread().interrupt();
            }
        }
        logger.debug("waitForQueueEmpty() - giving up");
        return false;
    }

    public boolean isQueueEmpty() {
        logger.trace("isQueueEmpty() - start");
        // Files whose names start with [CLY]_request count as pending; listFiles returns null when
        // the directory is missing or unreadable, and that case counts as empty.
        final var files = new File(sessionDir)
                .listFiles((dir, name) -> name.matches("\\[CLY\\]_request.*"));
        if (files == null || files.length == 0) {
            logger.trace("isQueueEmpty() - true");
            return true;
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("isQueueEmpty() - false {}", Arrays.toString(files));
            }
            return false;
        }
    }

    /**
     * A null from begin() is only logged; callers carry on with the same session object either
     * way.
     */
    private void beginSession(final Session countlySession) {
        if (!countlySession.isActive()) {
            logger.debug("beginSession() - starting the session");
            final var countly = countlySession.begin();
            if (countly == null) {
                logger.info("beginSession() - unable to start countly session");
            }
        }
    }
}
