package com.meldevo.pcns.configservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.pcns.configservice.configurationmanagers.BackupConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.URLValidator;
import com.meldevo.pcns.errorservice.ApplicationErrorEvent;
import com.meldevo.pcns.errorservice.ApplicationErrorHandlerImpl;
import com.meldevo.pcns.threadpool.ThreadService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main ini and its backup, wired as spring-beans.xml wires them: values are read from and
 * written to both files, and a refused value is replaced by the backup's with the code's message.
 */
class ConfigurationServiceTest
{
    @TempDir
    Path dir;

    /**
     * The handler hands events to its thread pool, so messages arrive on another thread and are
     * awaited with poll timeouts.
     */
    private final BlockingQueue<String> eventLog = new LinkedBlockingQueue<>();
    private ThreadService threadPool;
    private ApplicationErrorHandlerImpl errorHandler;

    /** The event log component, as the host's data bus hands it to the error handler. */
    private class EventLog implements IDataSource
    {
        /**
         * Only set is needed to capture the messages, so the lookups return null.
         */
        public GetResult get(ObjectId id) { return null; }
        public GetResult get(ObjectId id, int type) { return null; }
        public GetResult get(ObjectId id, Object value) { return null; }
        public Enumeration getSupportedOids() { return null; }

        public SetResult set(ObjectId id, Object value)
        {
            try
            {
                // format(null, null) gives the message text. If formatting fails, the exception
                // text is queued instead, so the assertion shows it rather than timing out.
                eventLog.add(((ApplicationErrorEvent) value).getFormatter().format(null, null));
            }
            catch (Exception e)
            {
                eventLog.add(e.toString());
            }
            return null;
        }
    }

    @BeforeEach
    void startErrorHandler()
    {
        threadPool = new ThreadService();
        errorHandler = new ApplicationErrorHandlerImpl(threadPool);
        errorHandler.setDataSource(new EventLog());
        // A paused handler holds its messages, so it is unpaused here to deliver them as soon as
        // they are put.
        errorHandler.setPaused(false);
    }

    @AfterEach
    void stop()
    {
        // Each test builds its own handler and pool, and both are stopped so that no worker thread
        // outlives the test.
        errorHandler.stop();
        threadPool.shutdownNow();
    }

    private ConfigurationManagerImpl open(String main, String backup) throws Exception
    {
        // The TempDir is new for each test, so no test sees another test's files.
        Files.writeString(dir.resolve("pcnsconfig.ini"), main);
        Files.writeString(dir.resolve("pcnsconfig_backup.ini"), backup);
        // open() with no arguments reopens whatever is on disk. That is how a saved value is
        // checked on a fresh manager.
        return open();
    }

    private ConfigurationManagerImpl open()
    {
        BackupConfigurationManager backupConfig = new BackupConfigurationManager(dir.resolve("pcnsconfig_backup.ini").toString());
        // Auto-save writes every set straight to its file, so the assertions read the files with
        // no explicit save.
        backupConfig.setAutoSave(true);
        backupConfig.setAutoLog(true);
        backupConfig.setApplicationErrorHandler(errorHandler);
        ConfigurationManagerImpl mainConfig = new ConfigurationManagerImpl(dir.resolve("pcnsconfig.ini").toString());
        mainConfig.setAutoSave(true);
        mainConfig.setAutoLog(true);
        mainConfig.setApplicationErrorHandler(errorHandler);
        // Through this delegate, a set reaches the backup file too, and a refused value is
        // replaced by the backup's.
        mainConfig.setDelegate(backupConfig);
        return mainConfig;
    }

    @Test
    void settingsAreReadFromAndWrittenToTheIniAndItsBackup() throws Exception
    {
        ConfigurationManagerImpl config = open("[Networking]\nhttpPort = 3052\n", "[Networking]\nhttpPort = 3052\n");

        assertEquals(3052, config.getInt("Networking", "httpPort"));
        config.setProperty("Networking", "httpPort", 8080);

        assertTrue(Files.readString(dir.resolve("pcnsconfig_backup.ini")).contains("8080"));
        // A new manager on the same files reads 8080, so the value was saved, not just held in
        // memory.
        assertEquals(8080, open().getInt("Networking", "httpPort"));
    }

    @Test
    void aPortOutOfRangeIsRefusedWithTheCodesMessageAndTheOldValueKept() throws Exception
    {
        ConfigurationManagerImpl config = open("[Networking]\nhttpPort = 70000\n", "[Networking]\nhttpPort = 3052\n");
        // the ports VirtualConfigurationManager accepts for the web server
        IntRangeSetValidator validator = new IntRangeSetValidator();
        validator.add(80);
        validator.add(8080);
        validator.add(3052);
        // The range 5000 to 32768 is added alongside three single ports. 70000 lies in none of
        // them, while 3052 is one of the singles.
        validator.add(5000, 32768);

        // The backup's 3052 replaces the refused 70000, and it is also written back into the main
        // ini.
        assertEquals(3052, config.getInt("Networking", "httpPort", validator));
        assertEquals("Configuration error: the value of httpPort in section [Networking] is not valid; 3052 is used instead.",
                eventLog.poll(5, TimeUnit.SECONDS));
        assertTrue(Files.readString(dir.resolve("pcnsconfig.ini")).contains("3052"));
    }

    @Test
    void anAddressWithNoHostIsRefusedAndTheBackupsAddressWrittenBack() throws Exception
    {
        ConfigurationManagerImpl config = open("[SoftwareUpdate]\nupdateServerURL = \n", "[SoftwareUpdate]\nupdateServerURL = https://127.0.0.1/update\n");

        // The backup's valid address wins over the validator's own default, which appears neither
        // in the result nor in the message.
        assertEquals("https://127.0.0.1/update", config.getString("SoftwareUpdate", "updateServerURL", new URLValidator("https://127.0.0.1/default")));
        assertEquals("Configuration error: the value of updateServerURL in section [SoftwareUpdate] is not valid; https://127.0.0.1/update is used instead.",
                eventLog.poll(5, TimeUnit.SECONDS));
        assertTrue(Files.readString(dir.resolve("pcnsconfig.ini")).contains("updateServerURL = https://127.0.0.1/update"));
    }

    @Test
    void aValueWithNoValidFallbackIsReportedAndLeftUnset() throws Exception
    {
        // The backup's 1 lies outside 5000 to 32768 as well. With no valid value left, getInt
        // returns null and the message has no "used instead" part.
        ConfigurationManagerImpl config = open("[Networking]\nhttpPort = 70000\n", "[Networking]\nhttpPort = 1\n");
        IntRangeSetValidator validator = new IntRangeSetValidator();
        validator.add(5000, 32768);

        assertEquals(null, config.getInt("Networking", "httpPort", validator));
        assertEquals("Configuration error: the value of httpPort in section [Networking] is not valid.",
                eventLog.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void listenersAreToldOfEachChangedSettingAsASetOrAnAdd() throws Exception
    {
        ConfigurationManagerImpl config = open("[Shutdown]\nshutdownDelay = 0\n", "");
        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        // poll with no timeout relies on listeners being called before setProperty returns.
        config.addConfigurationListener(event -> changes.add(event.getType() + " " + event.getPropertyName() + "=" + event.getPropertyValue()));

        config.setProperty("Shutdown", "shutdownDelay", 30);
        config.setProperty("Shutdown", "turnOffUps", true);

        // Type 3 reports a change to the existing shutdownDelay, and type 1 reports turnOffUps, a
        // key the ini did not hold.
        assertEquals("3 Shutdown.shutdownDelay=30", changes.poll());
        assertEquals("1 Shutdown.turnOffUps=true", changes.poll());
    }
}
