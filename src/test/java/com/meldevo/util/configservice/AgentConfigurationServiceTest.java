package com.meldevo.util.configservice;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.util.configservice.validation.ConfigurationValidationTask;
import com.meldevo.util.configservice.validation.SecretKeyEncryptor;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/**
 * The agent's settings service on its own ini (pcssconfig.ini): with neither file it refuses to
 * start; a missing ini is restored from its backup; the validation finds a missing SNMP key and
 * reports it in the Errors section.
 */
class AgentConfigurationServiceTest
{
    @Test
    void iniIsRestoredFromItsBackupAndValidationErrorsLandInTheErrorsSection() throws Exception
    {
        Files.deleteIfExists(Paths.get("pcssconfig.ini"));
        Files.deleteIfExists(Paths.get("pcssconfig_backup.ini"));
        assertThrows(IllegalStateException.class, ConfigurationService::getInstance);

        Files.writeString(Paths.get("pcssconfig_backup.ini"), "[SNMP]\nSNMP_DiscoveryPort = 1161\n");
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        assertTrue(Files.exists(Paths.get("pcssconfig.ini")));
        assertEquals(1161, config.getInt("SNMP", "SNMP_DiscoveryPort"));

        new ConfigurationValidationTask().run();
        for (int i = 0; i < 100 && !config.containsKey("Errors", "SNMP"); i++) Thread.sleep(50);
        assertTrue(config.getString("Errors", "SNMP").contains("SNMPv1_Enabled"), config.getString("Errors", "SNMP"));
    }

    @Test
    void sealingTheSameValueTwiceGivesDifferentTextsThatBothOpen()
    {
        SecretKeyEncryptor anEncryptor = new SecretKeyEncryptor();
        String first = anEncryptor.getEncryptedValue("password");
        String second = anEncryptor.getEncryptedValue("password");
        assertNotEquals(first, second);
        assertEquals("password", anEncryptor.getDecryptedValue(first));
        assertEquals("password", anEncryptor.getDecryptedValue(second));
    }
}
