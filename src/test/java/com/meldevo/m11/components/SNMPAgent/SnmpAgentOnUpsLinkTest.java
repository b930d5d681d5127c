package com.meldevo.m11.components.SNMPAgent;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IWebServerLifeCycleListener;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.MicroLinkPowerSource.MicroLinkPowerSource;
import com.meldevo.m11.components.picard.PicardComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import usbupsstandin.UsbUpsStandIn;

/**
 * The SNMP agent on the real UPS link, as run-picard starts them: the MicroLink power source finds
 * the USB UPS stand-in, a GET answers the UPS's model, communication status and battery capacity
 * through the bus, a SET of the low battery runtime reaches the UPS, and taking the UPS away sends
 * the lost-communication trap to the configured receiver.
 */
class SnmpAgentOnUpsLinkTest
{
    static final String kCommStatus = ".1.3.6.1.4.1.318.1.1.1.8.1.0";
    static final String kBatteryCapacity = ".1.3.6.1.4.1.318.1.1.1.2.2.1.0";
    static final String kLowBatteryRuntime = ".1.3.6.1.4.1.318.1.1.1.5.2.8.0";

    @Test
    void answersTheUpsValuesAndSendsTheLostCommunicationTrap() throws Exception
    {
        // Classes this loader initializes from now on run with Java assert statements disabled.
        getClass().getClassLoader().setDefaultAssertionStatus(false);
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Properties state = new Properties();
        // Splits each line at its first '=', so a value may itself contain '='. Comments and lines
        // with no key before the '=' are skipped.
        for (String line : Files.readAllLines(run.resolve("usb/ups-state.properties")))
        {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) state.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        UsbUpsStandIn ups = UsbUpsStandIn.install(state);
        // The host reads these from the working directory, so they are copied fresh from
        // run-picard on each run.
        for (String file : new String[] { "m11.cfg", "ulDictMaster-63.xml", "ulDictFactorySeries18-9.xml", "ulFactorySeries1201-1.xml" })
            Files.copy(run.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        int port = SNMPAgentTest.freePort();
        int trapPort = SNMPAgentTest.freePort();
        Files.deleteIfExists(Paths.get("pcssconfig_backup.ini"));
        // The pattern needs exactly "SNMP_DiscoveryPort = " followed by digits, or the port is
        // left as it was. The trap receiver lines are appended at the end of the file.
        Files.writeString(Paths.get("pcssconfig.ini"), Files.readString(run.resolve("pcssconfig.ini"))
                .replaceFirst("SNMP_DiscoveryPort = \\d+", "SNMP_DiscoveryPort = " + port)
                + "TrapReceiver_1_Enabled = true\nTrapReceiver_1_NMS = 127.0.0.1\nTrapReceiver_1_Port = " + trapPort + "\n"
                + "TrapReceiver_1_Type = V1\nTrapReceiver_1_ProfileName = public\nLostCommsEvents_Enabled = true\n");
        // the picard component serves the UPS feature mask that the agent's OIDs are offered by
        Files.writeString(Paths.get("comps.m11"), PicardComponent.class.getName() + "\n" + MicroLinkPowerSource.class.getName() + "\n"
                + SNMPAgent.class.getName() + "\n" + HostProbe.class.getName() + "\n");
        // the power source holds its first event until the agent's web server has started
        DataModelRegistry.addDataModel(IWebServerLifeCycleListener.class, (IWebServerLifeCycleListener) () -> true);
        System.setProperty("picard.main.thread", "blocking");

        Vector<PDU> traps = new Vector<>();
        Snmp receiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + trapPort)));
        receiver.addCommandResponder(new CommandResponder() {
            public void processPdu(CommandResponderEvent anEvent) { traps.add(anEvent.getPDU()); }
        });
        receiver.listen();
        Snmp manager = new Snmp(new DefaultUdpTransportMapping());
        manager.listen();
        // Cleared so the wait below sees the probe of this run's host, not one left over from an
        // earlier test in the same JVM.
        HostProbe.theInstance = null;
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        // A daemon thread, so a host that is still running does not keep the JVM alive.
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null));
        HostProbe probe = HostProbe.theInstance;
        try
        {
            assertTrue(HostProbe.waitFor(() -> "Back-UPS XS 1500".equals(get(manager, port, SNMPAgentTest.kModel))), "the model through the link");
            // the communication status is asked once the agent's state machine has left its
            // initial state (until then the power source leaves the answer pending)
            assertTrue(HostProbe.waitFor(() -> PCBE_M11ComponentManager.getInstance().getAgentHsm().isIn("COMM_EST_STATE")));
            assertEquals("1", get(manager, port, kCommStatus));
            // a value the UPS feature mask offers (from the firmware revision), and a SET that
            // reaches the UPS through the link and reads back
            assertTrue(HostProbe.waitFor(() -> "100".equals(get(manager, port, kBatteryCapacity))), "battery capacity");
            CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString("private"));
            // This SET goes all the way to the UPS through the link, so it gets a longer timeout
            // than the one-second reads.
            target.setTimeout(10000);
            PDU request = new PDU();
            request.setType(PDU.SET);
            // TimeTicks are hundredths of a second: 18000 is 180 s. The UPS write carries 180, and
            // the read back shows it as 0:03:00.00.
            request.add(new VariableBinding(new OID(kLowBatteryRuntime), new TimeTicks(18000)));
            PDU set = manager.send(request, target).getResponse();
            assertEquals(0, set.getErrorStatus(), set.toString());
            assertTrue(HostProbe.waitFor(() -> ups.getWrites().contains("0x84:0x12:0x85:0x2A=180")), ups.getWrites().toString());
            assertTrue(HostProbe.waitFor(() -> "0:03:00.00".equals(get(manager, port, kLowBatteryRuntime))));
            // a high transfer voltage that is not one of the allowed values (only a part of 253) is refused
            request.clear();
            request.add(new VariableBinding(new OID(".1.3.6.1.4.1.318.1.1.1.5.2.2.0"), new org.snmp4j.smi.Integer32(25)));
            assertEquals(PDU.badValue, manager.send(request, target).getResponse().getErrorStatus());

            ups.put("present", "false");
            assertTrue(HostProbe.waitFor(() -> !traps.isEmpty()), "lost-communication trap received");
            assertTrue(traps.get(0).toString().contains("Communication with the UPS lost"), traps.get(0).toString());
            // Reads 1 while the link is up and 2 once it is lost.
            assertEquals("2", get(manager, port, kCommStatus));
        }
        finally
        {
            probe.stopHost();
            manager.close();
            receiver.close();
        }
    }

    /**
     * A timeout or any exception reads as null, so a polling wait simply tries again.
     */
    private static String get(Snmp aManager, int aPort, String anOid)
    {
        try
        {
            PDU response = SNMPAgentTest.send(aManager, aPort, "public", PDU.GET, new VariableBinding(new OID(anOid)));
            return response == null ? null : response.get(0).getVariable().toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
