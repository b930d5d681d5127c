package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.application.ConsolidatorApplication;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.ProfileManager.ProfileManager;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastAddress;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailTarget;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.ShutdownGuideline;
import com.meldevo.m11.ds.Consolidator.PowerProfile.ConfigurationProfile;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ApplyProfile;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.EncodedProfile;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ProfileExists;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.communication.CommunicationType;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import org.junit.jupiter.api.Test;

/**
 * The ProfileManager on the server host: the profile saved in m11.cfg is what it serves at the start; a new
 * shutdown guideline and broadcast address are saved to m11.cfg, make the profile exist, and the
 * encoded profile carries them. Applied to an agent, the first ppf file (in name order) whose conditions
 * match what the agent answers sets its values on the agent and, for the first agent, on the server.
 */
class PicardProfileManagerTest
{
    /** Listed in comps.m11 in place of the agent link: answers the requests sent through CommunicateToAgent from the values of one agent. */
    public static class AgentLink extends BusValues
    {
        /**
         * Static, so the test and the instance the host creates from comps.m11 share one agent.
         */
        static final Hashtable<ObjectId, Object> theAgent = new Hashtable<>();

        public GetResult get(ObjectId anOid, Object aRequest)
        {
            AgentRequest request = (AgentRequest) aRequest;
            // A missing value is answered with an exception inside the request, not thrown.
            if (theAgent.containsKey(request.getObjectId())) request.setValue(theAgent.get(request.getObjectId()));
            else request.setException(new Exception("no such value " + request.getObjectId()));
            GetResult result = new GetResult();
            result.setValue(request);
            return result;
        }
        public SetResult set(ObjectId anOid, Object aRequest)
        {
            AgentRequest request = (AgentRequest) aRequest;
            // A set is stored on the agent, so the test can check below what a profile applied.
            theAgent.put(request.getObjectId(), request.getValue());
            SetResult result = new SetResult();
            result.setSuccessful(true);
            return result;
        }
        /**
         * Only CommunicateToAgent is served, so the agent requests reach this link.
         */
        public Enumeration getSupportedOids() { return new Vector<>(java.util.List.of(CommunicateToAgent.kOid)).elements(); }
    }

    /** A ppf file: on agents of the given firmware version, set an integer on the agent and the server's shutdown guideline. */
    static void writeProfile(Path aFile, int aFirmwareVersion, String anAgentOid, int aValue, int aGuideline) throws Exception
    {
        ConfigurationProfile profile = new ConfigurationProfile();
        ConfigurationProfile.Condition condition = ConfigurationProfile.newCondition();
        // The condition: firmware version equal to aFirmwareVersion. The agent answers "666.1.I",
        // so 666 matches and 5 does not.
        condition.theConditionVariable = ConfigurationProfile.kConditionFirmwareRevVersion;
        condition.theComparison = ConfigurationProfile.kComparisonEqual;
        condition.theValue = aFirmwareVersion;
        profile.theConditions.add(condition);
        // Target 0 sets anAgentOid to aValue on the agent; target 1 sets ShutdownGuideline to
        // aGuideline.
        for (int target = 0; target < 2; target++)
        {
            ConfigurationProfile.SetStatement statement = ConfigurationProfile.newSetStatement();
            statement.theTarget = target;
            statement.theType = ConfigurationProfile.kTypeInteger;
            statement.theOid = target == 0 ? anAgentOid : ShutdownGuideline.kOid.toString();
            statement.theValue = target == 0 ? aValue : aGuideline;
            profile.theStatements.add(statement);
        }
        // A ppf file is the profile in plain Java serialization.
        try (OutputStream out = Files.newOutputStream(aFile); ObjectOutputStream objects = new ObjectOutputStream(out)) { objects.writeObject(profile); }
    }

    @Test
    void servesTheSavedProfileSavesTheCurrentOneAndAppliesTheMatchingOne() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-consolidator");
        // (without the run folder's own profile: this one has none set up yet)
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replaceAll("(?s)<ProfileManager>.*</ProfileManager>\n", "").replace("</M11Cfg>",
            "<ProfileManager>\n  <String><Name>EmailTarget</Name><Value>ops@example.org</Value></String>\n"
            + "  <Integer><Name>ShutdownGuideline</Name><Value>2</Value></Integer>\n</ProfileManager>\n</M11Cfg>"));
        Files.writeString(Paths.get("comps.m11"), ProfileManager.class.getName() + "\n" + AgentLink.class.getName() + "\n" + HostProbe.class.getName() + "\n");
        Path ppf = Files.createDirectories(Paths.get("ppf"));
        // In name order, 1-older fails its condition, and 2-smart is the first match. 3-smart
        // matches too but comes later, so 180 and guideline 1 are expected, not 240 and 4.
        writeProfile(ppf.resolve("1-older.ppf"), 5, "1.2.3.4", 60, 4);
        writeProfile(ppf.resolve("2-smart.ppf"), 666, "1.2.3.4", 180, 1);
        writeProfile(ppf.resolve("3-smart.ppf"), 666, "1.2.3.4", 240, 4);
        // What the agent answers: communication status and type 1, and a firmware revision with
        // version 666.
        AgentLink.theAgent.put(CommunicationStatus.kOid, 1);
        AgentLink.theAgent.put(CommunicationType.kOid, 1);
        AgentLink.theAgent.put(DecimalFirmwareRevision.kOid, "666.1.I");

        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> ConsolidatorApplication.main(new String[] {"xml"}), "server");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        assertTrue(HostProbe.waitFor(ConsolidatorApplication::isStartupComplete));
        IDataSource bus = HostProbe.theInstance.theDataSource;

        assertEquals("ops@example.org", bus.get(EmailTarget.kOid).getValue());
        assertEquals(2, bus.get(ShutdownGuideline.kOid).getValue());
        // The settings loaded from m11.cfg alone do not make the profile exist; the sets on the
        // bus below do.
        assertEquals(Boolean.FALSE, bus.get(ProfileExists.kOid).getValue());

        assertTrue(bus.set(BroadcastAddress.kOid, "10.0.0.255").wasSuccessful());
        assertTrue(bus.set(ShutdownGuideline.kOid, 3).wasSuccessful());
        assertEquals(Boolean.TRUE, bus.get(ProfileExists.kOid).getValue());
        String encoded = (String) bus.get(EncodedProfile.kOid).getValue();
        // The encoded profile is a run of name=value; pairs.
        assertTrue(encoded.contains("ProfileExists=true;EmailEnabled=false;EmailTarget=ops@example.org;"), encoded);
        assertTrue(encoded.contains("BroadcastAddress=10.0.0.255;ShutdownGuideline=3;"), encoded);
        String saved = Files.readString(Paths.get("m11.cfg"));
        // \s* allows a line break or indentation between the name and the value in the saved file.
        assertTrue(saved.matches("(?s).*<Name>ShutdownGuideline</Name>\\s*<Value>3</Value>.*"), saved);
        assertTrue(saved.contains("10.0.0.255"));

        // AgentLink answers for any address given here.
        assertTrue(bus.set(ApplyProfile.kOid, "127.0.0.1").wasSuccessful());
        assertEquals(180, AgentLink.theAgent.get(new ObjectId("1.2.3.4")));
        // The matching profile also set the server's guideline, replacing the 3 set above.
        assertEquals(1, bus.get(ShutdownGuideline.kOid).getValue());
        HostProbe.theInstance.stopHost();
    }
}
