package com.meldevo.m11.components.SNMPAgent;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.BusValues;
import com.meldevo.m11.components.HostProbe;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeTrapGenerator;
import com.meldevo.m11.components.SNMPAgent.Translators.SnmpUpsAdvTestDiagnosticsResultsTranslator;
import com.meldevo.m11.ds.powersource.identification.DeviceID;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The SNMP agent, started by the host, on the port its settings give: GET and GETNEXT answer the
 * UPS values of the data bus, SET reaches the bus on a writable OID with a read-write community,
 * a wrong or read-only community is refused, and a trap goes to the configured receiver.
 */
class SNMPAgentTest
{
    static final String kModel = ".1.3.6.1.4.1.318.1.1.1.1.1.1.0";
    static final String kName = ".1.3.6.1.4.1.318.1.1.1.1.1.2.0";
    static final String kReplaceBattery = ".1.3.6.1.4.1.318.1.1.1.2.2.4.0";
    static final String kSelfTest = ".1.3.6.1.4.1.318.1.1.1.7.2.2.0";

    /** What the UPS link's data models answer, by method name (the others answer empty), and the calls they got. */
    static final java.util.Map<String, Object> theAnswers = new java.util.concurrent.ConcurrentHashMap<>();
    static final Vector<String> theCalls = new Vector<>();

    static int freePort() throws Exception
    {
        // the trap receiver's port must lie in the settings' range (80 to 44444)
        for (;;)
            try (DatagramSocket socket = new DatagramSocket(0))
            {
                if (socket.getLocalPort() < 44444) return socket.getLocalPort();
            }
    }

    static Object emptyAnswer(Class<?> aType)
    {
        if (aType == boolean.class) return false;
        if (aType == int.class) return 0;
        if (aType == long.class) return 0L;
        if (aType == float.class) return 0f;
        if (aType == double.class) return 0d;
        if (aType == String.class) return "";
        if (aType == Locale.class) return Locale.ENGLISH;
        if (aType.isAssignableFrom(ArrayList.class)) return new ArrayList<>();
        if (aType.isAssignableFrom(Vector.class)) return new Vector<>();
        return null;
    }

    static PDU send(Snmp aManager, int aPort, String aCommunity, int aType, VariableBinding aBinding) throws Exception
    {
        return send(aManager, aPort, aCommunity, aType, aBinding, SnmpConstants.version1);
    }

    static PDU send(Snmp aManager, int aPort, String aCommunity, int aType, VariableBinding aBinding, int aVersion) throws Exception
    {
        CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + aPort), new OctetString(aCommunity));
        target.setVersion(aVersion);
        target.setTimeout(1000);
        target.setRetries(0);
        PDU pdu = new PDU();
        pdu.setType(aType);
        pdu.add(aBinding);
        ResponseEvent response = aManager.send(pdu, target);
        return response.getResponse();
    }

    @Test
    void aUpsLinkUnitWithNoBatteryTestSinceStartUpAnswersAnInvalidTestResult()
    {
        // a UPS-link unit whose last battery test result reads "NO"
        DataModelRegistry.addDataModel(IUPSStatus.class, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IUPSStatus.class},
                (proxy, method, args) -> method.getName().equals("isCommunicationEstablished") ? true : emptyAnswer(method.getReturnType())));
        DataModelRegistry.addDataModel(IUPSCapabilities.class, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IUPSCapabilities.class},
                (proxy, method, args) -> emptyAnswer(method.getReturnType())));
        DataModelRegistry.addDataModel(IBatterySystem.class, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IBatterySystem.class},
                (proxy, method, args) -> method.getName().equals("getReplaceBatteryTestStatusFromPS") ? "NO" : emptyAnswer(method.getReturnType())));
        SnmpUpsAdvTestDiagnosticsResultsTranslator translator = new SnmpUpsAdvTestDiagnosticsResultsTranslator();
        translator.setReadSupported(true);
        assertEquals(3, ((org.snmp4j.smi.Integer32) translator.getValueTemplateMethod()).toInt());
        PcbeSNMPData agentData = new PcbeSNMPData(DefaultMOFactory.getInstance(), null, null);
        assertEquals(3, agentData.getValue(PcbeSNMPData.upsAdvTestDiagnosticsResults).toInt());
    }

    @Test
    void answersGetGetNextAndSetFromTheBusRefusesAWrongCommunityAndSendsTraps() throws Exception
    {
        int port = freePort();
        int trapPort = freePort();
        Files.deleteIfExists(Paths.get("pcssconfig_backup.ini"));
        Files.writeString(Paths.get("pcssconfig.ini"), "[SNMP]\nSNMP_DiscoveryPort = " + port + "\nSNMPv1_Enabled = true\n"
                + "SNMPv1_Name_Profile_0 = public\nSNMPv1_NMS_Profile_0 = 0.0.0.0\nSNMPv1_AccessType_Profile_0 = READONLY\n"
                + "SNMPv1_Name_Profile_1 = private\nSNMPv1_NMS_Profile_1 = 127.0.0.1\nSNMPv1_AccessType_Profile_1 = READWRITE\n"
                + "TrapReceiver_1_Enabled = true\nTrapReceiver_1_NMS = 127.0.0.1\nTrapReceiver_1_Port = " + trapPort + "\n"
                + "TrapReceiver_1_Type = V1\nTrapReceiver_1_ProfileName = public\n"
                + "LostCommsEvents_Enabled = true\nLostCommsEvents_RepeatUntilCleared = false\nLostCommsEvents_Delay = 1\nLostCommsEvents_RepeatInterval = 1\n");
        // the data models the UPS link registers, with no UPS behind them (empty answers but those the test gives)
        for (Class<?> model : new Class<?>[] {IPCBESettings.class, IOutputSystem.class, IBypassSystem.class, IOutletSystem.class,
                IBatterySystem.class, IOSShutdown.class, IManufacturerData.class, IUPSStatus.class})
            DataModelRegistry.addDataModel(model, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {model},
                    (proxy, method, args) -> {
                        theCalls.add(method.getName());
                        return theAnswers.getOrDefault(method.getName(), emptyAnswer(method.getReturnType()));
                    }));
        theAnswers.put("isBatteryReplacementRequired", true);
        BusValues.theValues.put(ModelName.kOid, "Smart-UPS 1500");
        // the bus answers the names the UPS allows for its name (the agent checks a SET against them)
        Vector<String> allowedNames = new Vector<>(java.util.List.of("UPS room 1", "UPS room 2"));
        BusValues.theValues.put(DeviceID.kOid, allowedNames);
        BusValues.theValues.put(UPSFeatureMask.kOid, new UPSFeatureData(2, 0));

        Vector<PDU> traps = new Vector<>();
        Snmp receiver = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + trapPort)));
        receiver.addCommandResponder(new CommandResponder() {
            public void processPdu(CommandResponderEvent anEvent) { traps.add(anEvent.getPDU()); }
        });
        receiver.listen();
        Snmp manager = new Snmp(new DefaultUdpTransportMapping());
        manager.listen();
        HostProbe probe = HostProbe.startHost(SNMPAgent.class.getName(), BusValues.class.getName());
        try
        {
            VariableBinding model = new VariableBinding(new OID(kModel));
            PDU first = null;
            for (int i = 0; i < 30 && first == null; i++) first = send(manager, port, "public", PDU.GET, model);
            assertNotNull(first, "the agent answers on its port");
            assertEquals("Smart-UPS 1500", send(manager, port, "public", PDU.GET, model).get(0).getVariable().toString());
            PDU next = send(manager, port, "public", PDU.GETNEXT, new VariableBinding(new OID(".1.3.6.1.4.1.318.1.1.1.1.1.1")));
            assertEquals(new OID(kModel), next.get(0).getOid());
            assertEquals("Smart-UPS 1500", next.get(0).getVariable().toString());

            // the v1/v2c communities answer SNMPv2c too
            PDU v2c = send(manager, port, "public", PDU.GET, model, SnmpConstants.version2c);
            assertNotNull(v2c, "the agent answers SNMPv2c");
            assertEquals("Smart-UPS 1500", v2c.get(0).getVariable().toString());

            // a UPS value read from the UPS link's data models, and a SET that reaches the UPS through them
            assertEquals(2, send(manager, port, "public", PDU.GET, new VariableBinding(new OID(kReplaceBattery))).get(0).getVariable().toInt());
            PDU selfTest = send(manager, port, "private", PDU.SET, new VariableBinding(new OID(kSelfTest), new org.snmp4j.smi.Integer32(2)));
            assertEquals(0, selfTest.getErrorStatus(), selfTest.toString());
            assertTrue(theCalls.contains("startReplaceBatteryTest"));

            // a community the agent does not know gets no answer
            assertNull(send(manager, port, "wrong", PDU.GET, model));

            // SET: refused to the read-only community, put on the bus with the read-write one
            VariableBinding name = new VariableBinding(new OID(kName), new OctetString("UPS room 2"));
            PDU refused = send(manager, port, "public", PDU.SET, name);
            assertTrue(refused == null || refused.getErrorStatus() != 0);
            assertEquals(allowedNames, BusValues.theValues.get(DeviceID.kOid));
            PDU done = send(manager, port, "private", PDU.SET, name);
            assertEquals(0, done.getErrorStatus(), done.toString());
            assertEquals("UPS room 2", BusValues.theValues.get(DeviceID.kOid));

            // a trap, as the UPS link starts it on an event, reaches the configured receiver
            PcbeTrapGenerator.getInstance().startTrap(PcbeTrapGenerator.pcbeComsLost, "Communication lost");
            assertTrue(HostProbe.waitFor(() -> !traps.isEmpty()), "trap received");
            assertTrue(traps.get(0).toString().contains("Communication lost"), traps.get(0).toString());
            // the repeat count the ini lacks took its default, noted in the ini's Errors section; the ini keeps its settings
            String ini = Files.readString(Paths.get("pcssconfig.ini"));
            assertTrue(ini.contains("SNMP_DiscoveryPort") && ini.contains("LostCommsEvents_RepeatTimes"), ini);
        }
        finally
        {
            probe.stopHost();
            manager.close();
            receiver.close();
        }
    }
}
