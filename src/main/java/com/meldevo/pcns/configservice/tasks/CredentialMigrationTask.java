package com.meldevo.pcns.configservice.tasks;

import com.meldevo.pcns.configservice.AuthHelper;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.serviceaware.InitializationAdapter;
import com.meldevo.pcns.threadpool.ThreadService;
import com.meldevo.pcns.util.CountdownTimer;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runnable task to migrate credentials to secure storage on startup
 */
public class CredentialMigrationTask extends InitializationAdapter implements Runnable {

    private static final Logger logger = LogManager.getLogger(CredentialMigrationTask.class);

    private VirtualConfigurationManager virtualConfigurationManager;

    private AuthHelper authHelper;

    private ThreadService threadPool;

    /**
     * Constructs a CredentialMigrationTask
     *
     * @param virtualConfigurationManager to use for manipulating credentials
     * @param authHelper                  to use to determine the service is ready
     * @param threadPool                  to use for scheduling the migration task
     */
    public CredentialMigrationTask(@NonNull VirtualConfigurationManager virtualConfigurationManager, @NonNull AuthHelper authHelper,
                                   @NonNull ThreadService threadPool) {
        this.virtualConfigurationManager = virtualConfigurationManager;
        this.authHelper = authHelper;
        this.threadPool = threadPool;
    }

    /**
     * Schedules the credential migration task when initialization is done
     */
    @Override
    public void start() {

        // Initiate the credential migration into secure storage
        threadPool.schedule(this, 0, TimeUnit.SECONDS);
    }

    /**
     * Runs the credential migration task when the authentication service is ready
     */
    @Override
    public void run() {
        try {
            logger.debug("run() - start");
            // Polls once a second until the auth service reports ready. An interrupt during the
            // sleep ends the wait through the catch below, and the credentials are not read.
            while (!authHelper.isReady()) {
                new CountdownTimer(1, TimeUnit.SECONDS).interruptableSleep();
            }
            logger.debug("run() - AuthHelper ready.  Migrating credentials...");
            // The returned values are discarded. These reads are made only for what the getters do
            // when called.
            virtualConfigurationManager.getVCenterUsername();
            virtualConfigurationManager.getVCenterPassword();
            logger.debug("run() - end");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the pool thread that runs this task can still see the
            // interruption.
            Thread.currentThread().interrupt();
            logger.debug("run() - Aborting credential migration due to interruption.");
        }
    }
}
