package com.meldevo.pcns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.eventlogger.EventLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/**
 * The host started as the README starts it (pcnsconfig.ini in its working folder): the event logger of
 * comps.m11 is the first component to ask for the services, and so builds the Spring context.
 */
class ServiceManagerHostStartTest
{
    @Test
    void theHostStartsTheServicesOnTheRunFoldersIniAndKeepsItsBackup() throws Exception
    {
        Path ini = Paths.get("pcnsconfig.ini");
        // The host reads pcnsconfig.ini from its working folder, so the shipped one is copied
        // there first. basedir falls back to "." when the property is unset.
        Files.copy(Paths.get(System.getProperty("basedir", ".")).resolve("run/group1").resolve(ini), ini, StandardCopyOption.REPLACE_EXISTING);
        // With no backup present, the host has to create it from the ini, which the backup
        // assertion below checks.
        Files.deleteIfExists(Paths.get("pcnsconfig_backup.ini"));
        // The start-up log and event log are removed so that, afterwards, their content can only
        // have come from this start.
        Files.deleteIfExists(Paths.get("javaVersionFile.log"));
        Files.deleteIfExists(Paths.get("EventLog.txt"));

        HostProbe host = HostProbe.startHost(EventLogger.class.getName());
        try
        {
            // the context's start-up actions ran with the host
            assertTrue(Files.exists(Paths.get("javaVersionFile.log")));
            // the ini keeps its settings, and the missing backup is made from it
            assertTrue(Files.readString(ini).contains("httpPort = 3052"));
            assertTrue(Files.readString(Paths.get("pcnsconfig_backup.ini")).contains("httpPort = 3052"));
            assertEquals(3052, ServiceManager.getInstance().getConfigurationManager().getInt("Networking", "httpPort"));
            // the error service held the warning until the event logger started, then logged it
            assertTrue(HostProbe.waitFor(() -> eventLog().contains("pcnsconfig_backup.ini could not be read and has been replaced by")));
        }
        finally
        {
            // Stopping in finally means a failed assertion never leaves the host running into the
            // next test class.
            host.stopHost();
        }
    }

    private static String eventLog()
    {
        try
        {
            return Files.readString(Paths.get("EventLog.txt"));
        }
        catch (java.io.IOException e)
        {
            // An event log not yet created counts as empty, so the wait condition is false until
            // the logger writes the file.
            return "";
        }
    }
}
