package com.meldevo.pcns.deadlock;

import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.serviceaware.InitializationAdapter;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Recurring Deadlock Detection Service
 *
 * Configurable to enable/disable the service
 *      Default: enabled
 *
 * Configurable notification period (in seconds)
 *     Default: 3 minutes
 *
 * If deadlock is detected, the deadlocked threads are logged.
 */
public class DeadlockDetectionService extends InitializationAdapter {

    private static final Logger logger = LogManager.getLogger(DeadlockDetectionService.class);

    private static final boolean DEFAULT_ENABLED = true;
    private static final int DEFAULT_PERIOD = 180;      // Default to 3 minutes

    private DeadlockDetector detector;
    private ConfigurationManager config;

    /**
     *
     * The Deadlock Detection Service will be disabled if the
     * "Deadlock.detector_enabled=false" configuration item is present.
     *
     * @param config
     */
    public DeadlockDetectionService(@NonNull ConfigurationManager config) {
        this.config = config;
    }

    @Override
    public synchronized void start() {
        // Start is a no-op when disabled through configuration, leaving detector null so stop()
        // does nothing either.
        if (this.detector == null && isEnabled()) {
            // Created once and kept; a second start() while a detector exists does nothing, so
            // only one scheduler runs at a time.
            this.detector = new DeadlockDetector(new DeadlockLogHandler(), getPeriod(), TimeUnit.SECONDS);
            this.detector.start();
        }
    }

    /**
     * Not synchronized like start(), so a stop racing a start can miss a detector being created.
     */
    public void stop() {
        logger.info("stop() - Request to stop the deadlock detector");
        if (this.detector != null) {
            this.detector.stop();
            this.detector = null;
        }
        logger.debug("stop() - complete");
    }

    private int getPeriod() {
        int period = DEFAULT_PERIOD;

        if (config.containsKey("Deadlock", "period")) {
            // The validator falls back to DEFAULT_PERIOD when the configured value is outside the
            // allowed range.
            IntRangeSetValidator validator = new IntRangeSetValidator(Integer.valueOf(DEFAULT_PERIOD));
            // scheduleAtFixedRate rejects a period of 0 or less, so the period starts at 1.
            validator.add(1, Integer.MAX_VALUE);
            period = config.getInt("Deadlock", "period", validator);
        }

        logger.debug("Deadlock Detection Service running with period: {} seconds", period);

        return period;
    }

    /**
     * The Deadlock Detection Service will be disabled if the
     * "Deadlock.detector_enabled=false" configuration item is present.
     *
     * @return true if not explicitly disabled through configuration
     */
    private boolean isEnabled() {
        boolean enabled = DEFAULT_ENABLED;

        // Only an explicit key can disable detection; a missing key keeps the default of enabled.
        if (config.containsKey("Deadlock", "detector_enabled")) {
            enabled = config.getBoolean("Deadlock", "detector_enabled");
        }

        logger.debug("Deadlock Detection Service is enabled: {}", enabled);

        return enabled;
    }
}
