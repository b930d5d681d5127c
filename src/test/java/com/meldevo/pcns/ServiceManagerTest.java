package com.meldevo.pcns;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.licensing.ILicensingManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ServiceManager builds the Spring context from the shipped spring-beans.xml and
 * spring-beans-licensing.xml, on the shipped pcnsconfig.ini (surefire runs in target/test-run).
 */
class ServiceManagerTest
{
    @BeforeAll
    static void shipTheIni() throws Exception
    {
        // Surefire runs in target/test-run, so two levels up is the project folder that holds
        // run/group1.
        Path ini = Paths.get("").toAbsolutePath().getParent().getParent().resolve("run/group1/pcnsconfig.ini");
        Files.copy(ini, Paths.get("pcnsconfig.ini"), StandardCopyOption.REPLACE_EXISTING);
        // Both files get the shipped content, so the context starts on the same settings whichever
        // of the two it reads.
        Files.copy(ini, Paths.get("pcnsconfig_backup.ini"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The later test classes of the run find the shipped ini again. */
    @AfterAll
    static void shipTheIniAgain() throws Exception
    {
        // The tests below change settings in the shared context's configuration, so the shipped
        // files are copied over again.
        shipTheIni();
    }

    @Test
    void everyServiceTheCallersAskForIsInTheContext()
    {
        // Every test here shares the one context from getInstance, so a setting changed by one
        // test is still set for the next.
        ServiceManager services = ServiceManager.getInstance();

        assertNotNull(services.getConfigurationManager());
        assertNotNull(services.getThreadService());
        assertNotNull(services.getApplicationErrorHandler());
        assertNotNull(services.getConfigurationStartupActions());
        assertNotNull(services.getVirtualConfigurationManager());
        assertNotNull(services.getAuthHelper());
        assertNotNull(services.getProductVersion());
        assertNotNull(services.getDeadlockDetectionService());
        assertNotNull(services.getAnalyticsService());
        assertNotNull(services.getSshService());
        assertNotNull(services.getLicensingManager());
        assertNotNull(services.getLicensingConfigManager());
        assertNotNull(services.getLicensingUtils());
        assertNotNull(services.getTrustStoreManager());
        assertNotNull(services.getUnverifiedCertificateManager());
        assertNotNull(services.getCertificateUtils());
        assertNotNull(services.getDateTimeFormatUtils());
        assertNotNull(services.getOperatingSystemEventLogger());
        assertNotNull(services.getShutdownLogger());
        assertNotNull(services.getLogBundleUtils());
        assertNotNull(services.getWebServerUtils());
        assertNotNull(services.getAdvancedSetupHelper());
        assertNotNull(services.getApplicationSettings());
        assertNotNull(services.getLoginHelper());
        assertNotNull(services.getVMPriorityTreeHelper());
        assertNotNull(services.getDatagramManager());
        assertNotNull(services.getNmcConnectionManager());
        assertNotNull(services.getVirtualisationStatusStore());
        assertNotNull(services.getVirtualLoggingUtils());
        assertNotNull(services.getVMPrioritizationUtils());
        assertNotNull(services.getVmWareConnection());
        assertNotNull(services.getHostSystemUtils());
        assertNotNull(services.getClusterUtils());
        assertNotNull(services.getVirtualMachineUtils());
        assertNotNull(services.getVirtualApplianceUtils());
        assertNotNull(services.getVsanUtils());
        assertNotNull(services.getVmShutdownUtils());
        assertNotNull(services.getVAppShutdownUtils());
        assertNotNull(services.getHyperVUtils());
        assertNotNull(services.getNutanixUtils());
        assertNotNull(services.getSimplivityUtils());
        assertNotNull(services.getSimplivityConnectionManager());
        assertNotNull(services.getHyperflexUtils());
        assertNotNull(services.getHyperflexConnectionManager());
        assertNotNull(services.getVxRailUtils());
        assertNotNull(services.getVxRailConnectionManager());
    }

    /**
     * With the licence server stand-in, which refuses every request, a licensed tier (Hyper-V)
     * is not licensed; without virtualization no licence is needed.
     */
    @Test
    void aLicensedTierIsNotLicensedWhileTheLicenceServerRefuses()
    {
        ConfigurationManager config = ServiceManager.getInstance().getConfigurationManager();
        ILicensingManager licensing = ServiceManager.getInstance().getLicensingManager();
        licensing.init();

        // An empty VirtualInstall means no virtualization: no licensed tier and no licence
        // required.
        config.setProperty("Networking", "VirtualInstall", "");
        assertFalse(licensing.isLicensedTier());
        assertFalse(licensing.isLicenseRequired());

        // The same manager, with no new init, now reports a licensed tier. The setting is read at
        // query time, not held from init.
        config.setProperty("Networking", "VirtualInstall", "Hyper-V");
        assertTrue(licensing.isLicensedTier());
        assertTrue(licensing.isLicenseRequired());
        // the host's web server hands its storage to the credentials helper at init
        ServiceManager.getInstance().getAuthHelper().setPermanentStorage(
            new com.meldevo.m11.arch.storage.XmlPermanentStorage("licensing-test-m11.cfg", "licensing-test-m11.bak"));
        // the licence server refuses: activation ends in its error, no licence is made
        assertThrows(Exception.class, () -> licensing.activateLicense("ACT-1", 1));
        assertFalse(licensing.isLicensed());
    }

    /** A trust store password in the ini that is the stored one already is cleared from the ini at the start. */
    @Test
    void aTrustStorePasswordInTheIniThatIsStoredAlreadyIsCleared()
    {
        ServiceManager services = ServiceManager.getInstance();
        // A storage file of its own keeps this test's stored password apart from the licensing
        // tests' credentials.
        services.getAuthHelper().setPermanentStorage(
            new com.meldevo.m11.arch.storage.XmlPermanentStorage("truststore-test-m11.cfg", "truststore-test-m11.bak"));
        services.getAuthHelper().setTrustStorePassword("trustpass1");
        // The ini holds the same value as storage, which is the case in which initKeystore removes
        // the entry.
        services.getConfigurationManager().setProperty("NetworkManagementCard", "PowerChuteKeystorePassword", "trustpass1");
        services.getTrustStoreManager().initKeystore();
        assertFalse(services.getConfigurationManager().containsKey("NetworkManagementCard", "PowerChuteKeystorePassword"));
    }
}
