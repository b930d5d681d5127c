package com.meldevo.pcns.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.licensing.provider.LicenseProviderOfflineActivation;
import com.meldevo.pcns.licensing.provider.LicensingServerException;
import com.meldevo.pcns.licensing.provider.LicensingValidationException;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each activation method of [Licensing] through the licensing manager of the Spring context, with
 * the licence server stand-in that refuses everything: a licensed tier (Hyper-V) stays unlicensed.
 */
class LicensingProvidersTest
{
    private static ServiceManager services;
    private static ILicensingManager licensing;

    @BeforeAll
    static void start()
    {
        services = ServiceManager.getInstance();
        // A storage file of its own keeps these credentials apart from the other test classes'.
        services.getAuthHelper().setPermanentStorage(new XmlPermanentStorage("licensing-m11.cfg", "licensing-m11.bak"));
        // Hyper-V is set once, so every test here runs on a licensed tier.
        services.getConfigurationManager().setProperty("Networking", "VirtualInstall", "Hyper-V");
        licensing = services.getLicensingManager();
    }

    /** The later test classes of the run find the shipped ini again. */
    @AfterAll
    static void restoreTheIni() throws Exception
    {
        Path ini = Paths.get(System.getProperty("basedir", "."), "run", "group1", "pcnsconfig.ini");
        Files.copy(ini, Paths.get("pcnsconfig.ini"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(ini, Paths.get("pcnsconfig_backup.ini"), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void select(ActivationMethod aMethod)
    {
        services.getLicensingConfigManager().setActivationMethod(aMethod);
        // After the method changes, the providers are reloaded so that activation uses the
        // provider of the method just set.
        licensing.reloadProviders();
    }

    @Test
    void aTrialIsTakenOnlyFromLicenseBinAndTheRefusedTrialLeavesTheTierUnlicensed() throws Exception
    {
        select(ActivationMethod.TRIAL);
        Path trial = Paths.get(System.getProperty("user.dir"), "license.bin");

        // With no license.bin in the working folder, a trial activation is refused as already
        // activated.
        Files.deleteIfExists(trial);
        assertEquals("The trial licence has already been activated.",
            assertThrows(LicensingValidationException.class, () -> licensing.activateLicense("", 1)).getMessage());

        // Three arbitrary bytes are not a usable trial file, so activation fails with a different
        // message.
        Files.write(trial, new byte[] {1, 2, 3});
        try
        {
            assertEquals("The licence could not be activated.",
                assertThrows(LicensingValidationException.class, () -> licensing.activateLicense("", 1)).getMessage());
        }
        finally
        {
            // The file is removed whatever the outcome, so it cannot affect a later trial
            // activation.
            Files.delete(trial);
        }
        assertTrue(licensing.isLicensedTier());
        assertFalse(licensing.isLicensed());
        assertTrue(licensing.isLicenseRequired());
    }

    @Test
    void theLocalLicenceServerOfTheSettingsIsAskedAndItsRefusalReported() throws Exception
    {
        int port;
        // Port 0 gets a free port. The socket closes when the try block ends, so nothing listens
        // there and the connection fails.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        services.getLicensingConfigManager().setLLSAddress("127.0.0.1");
        services.getConfigurationManager().setProperty("Licensing", "localLicensingServerPort", port);
        select(ActivationMethod.LLS);

        assertEquals("https://127.0.0.1:" + port + "/request", services.getLicensingUtils().getLLSURL(true));
        assertEquals("Unable to connect to the local licence server.",
            assertThrows(LicensingServerException.class, () -> licensing.activateLicense("", 1)).getMessage());
        assertTrue(licensing.isLicenseRequired());
    }

    @Test
    void offlineActivationWritesTheRequestFileAndTheRefusedResponseLicensesNothing() throws Exception
    {
        select(ActivationMethod.OFFLINE);
        // The licence file folder is created first, so that the request file can be written into
        // it.
        Files.createDirectories(Paths.get(services.getLicensingConfigManager().getLicenseFilePath()));

        assertEquals("The activation ID does not have the required form.",
            assertThrows(LicensingValidationException.class, () -> licensing.activateLicense("ACT 1", 1)).getMessage());

        // Activation returns false because nothing is licensed yet, though the capability request
        // file has been written.
        assertFalse(licensing.activateLicense("ACT-1", 1));
        assertTrue(Files.exists(Paths.get(LicenseProviderOfflineActivation.getCapabilityFilePath())));
        assertFalse(licensing.processResponse(new byte[] {1, 2, 3}));
        assertTrue(licensing.isLicenseRequired());
    }
}
