package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.ProfileManager.ProfileManager;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastAddress;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailTarget;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.ShutdownGuideline;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.EncodedProfile;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ProfileExists;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

/**
 * The ProfileManager on the host: the profile saved in m11.cfg is what it serves at the start; a new
 * shutdown guideline and broadcast address are saved to m11.cfg, make the profile exist, and the
 * encoded profile carries them.
 */
class PicardProfileManagerTest
{
    @Test
    void servesTheSavedProfileAndSavesTheCurrentOne() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>",
            "<ProfileManager>\n  <String><Name>EmailTarget</Name><Value>ops@example.org</Value></String>\n"
            + "  <Integer><Name>ShutdownGuideline</Name><Value>2</Value></Integer>\n</ProfileManager>\n</M11Cfg>"));
        Files.writeString(Paths.get("comps.m11"), ProfileManager.class.getName() + "\n" + HostProbe.class.getName() + "\n");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        assertTrue(HostProbe.waitFor(PicardApplication::isStartupComplete));
        IDataSource bus = HostProbe.theInstance.theDataSource;

        assertEquals("ops@example.org", bus.get(EmailTarget.kOid).getValue());
        assertEquals(2, bus.get(ShutdownGuideline.kOid).getValue());
        assertEquals(Boolean.FALSE, bus.get(ProfileExists.kOid).getValue());

        assertTrue(bus.set(BroadcastAddress.kOid, "10.0.0.255").wasSuccessful());
        assertTrue(bus.set(ShutdownGuideline.kOid, 3).wasSuccessful());
        assertEquals(Boolean.TRUE, bus.get(ProfileExists.kOid).getValue());
        String encoded = (String) bus.get(EncodedProfile.kOid).getValue();
        assertTrue(encoded.contains("ProfileExists=true;EmailEnabled=false;EmailTarget=ops@example.org;"), encoded);
        assertTrue(encoded.contains("BroadcastAddress=10.0.0.255;ShutdownGuideline=3;"), encoded);
        String saved = Files.readString(Paths.get("m11.cfg"));
        assertTrue(saved.matches("(?s).*<Name>ShutdownGuideline</Name>\\s*<Value>3</Value>.*"), saved);
        assertTrue(saved.contains("10.0.0.255"));
        HostProbe.theInstance.stopHost();
    }
}
