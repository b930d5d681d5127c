package com.meldevo.pcns.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.arch.storage.HashPermanentStorage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.MemoryConfigurationManager;

import java.io.File;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

/**
 * The SNMP agent as the web server starts it, with snmp4j as the manager and the trap receiver on
 * loopback ports taken from the settings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnmpAgentTest {

	static ConfigurationManager config;
	static HashPermanentStorage storage;
	static ServiceManager services;
	static PcnsBaseAgent agent;
	static Thread agentThread;
	static int agentPort;
	static int trapPort;
	static Snmp manager;
	static USM managerUsm;

	@BeforeAll
	static void startAgent() throws Exception {
		agentPort = freePort();
		// Both trap receivers use this one port. A single session there receives the v1 and the v3
		// trap and tells them apart by PDU class.
		trapPort = freePort();
		config = new MemoryConfigurationManager();
		config.setProperty("SNMP", "SNMP_DiscoveryPort", agentPort);
		config.setProperty("SNMP", "SNMPv1_Enabled", "true");
		config.setProperty("SNMP", "SNMPv1_Name_Profile_1", "pcnsro");
		config.setProperty("SNMP", "SNMPv1_AccessType_Profile_1", "READONLY");
		config.setProperty("SNMP", "SNMPv1_NMS_Profile_1", "");
		config.setProperty("SNMP", "SNMPv1_Name_Profile_2", "pcnsrw");
		config.setProperty("SNMP", "SNMPv1_AccessType_Profile_2", "READWRITE");
		config.setProperty("SNMP", "SNMPv1_NMS_Profile_2", "");
		config.setProperty("SNMP", "SNMPv3_Enabled", "true");
		config.setProperty("SNMP", "SNMPv3_Name_Profile_1", "pcnsv3");
		config.setProperty("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_1", "SHA1");
		config.setProperty("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_1", "AES128");
		config.setProperty("SNMP", "SNMPv3_ACCESS_TYPE_Profile_1", "READWRITE");
		config.setProperty("Networking", "localHostAddress", "127.0.0.1");
		config.setProperty("NetworkManagementCard", "mode", "redundant");
		config.setProperty("NetworkManagementCard", "IP_1", "127.0.0.1");
		// Duration starts at 10. Order(3) sets it to 45 and later checks it stays 45.
		config.setProperty("Shutdown", "shutdownCommandFileDelay", 30);
		config.setProperty("Shutdown", "shutdownCommandFileDuration", 10);
		config.setProperty("advanced_ups_setup_0", "setup_name", "Rack A");
		config.setProperty("SNMP", "UPSCriticalEvents_Enabled", "true");
		config.setProperty("SNMP", "TrapReceiver_1_Enabled", "true");
		config.setProperty("SNMP", "TrapReceiver_1_NMS", "127.0.0.1");
		config.setProperty("SNMP", "TrapReceiver_1_Port", trapPort);
		config.setProperty("SNMP", "TrapReceiver_1_Type", "V1");
		config.setProperty("SNMP", "TrapReceiver_1_ProfileName", "pcnsro");
		config.setProperty("SNMP", "TrapReceiver_2_Enabled", "true");
		config.setProperty("SNMP", "TrapReceiver_2_NMS", "127.0.0.1");
		config.setProperty("SNMP", "TrapReceiver_2_Port", trapPort);
		config.setProperty("SNMP", "TrapReceiver_2_Type", "V3");
		config.setProperty("SNMP", "TrapReceiver_2_ProfileName", "pcnsv3");

		storage = new HashPermanentStorage(new File("snmp-test-m11.cfg").getAbsolutePath(),
				new File("snmp-test-m11.bak").getAbsolutePath());
		services = ServiceManager.getInstance();
		services.setConfigurationManager(config);
		// SNMPv3 passphrases are kept in the credentials storage, not in the settings. They are
		// set before the agent starts so profile 1 is built with them.
		services.getAuthHelper().setPermanentStorage(storage);
		services.getAuthHelper().setSNMPAuthPassphrase(1, "authpass1");
		services.getAuthHelper().setSNMPPrivPassphrase(1, "privpass1");
		PcnsTrapGenerator.setInstance(storage, services);

		agent = runAgent();

		// The manager gets its own engine ID and USM on an ephemeral loopback port, kept apart
		// from the agent's.
		managerUsm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		manager = session(managerUsm, "127.0.0.1/0");
	}

	@AfterAll
	static void stopAgent() throws Exception {
		agent.stop();
		manager.close();
	}

	/** Starts the agent the way the web server does and waits until it listens. */
	static PcnsBaseAgent runAgent() throws Exception {
		PcnsBaseAgent theAgent = new PcnsBaseAgent(new File("SNMP4JTestAgentBC.cfg"),
				new File("SNMP4JTestAgentConfig.cfg"), null, storage, services);
		agentThread = new Thread(theAgent);
		agentThread.start();
		// join returns when run ends or after 20 s. Either way the agent must be running by then.
		agentThread.join(20000);
		assertEquals(BaseAgent.STATE_RUNNING, theAgent.getAgentState());
		return theAgent;
	}

	/** An snmp4j session with its own security models, so the agent's USM stays its own. */
	static Snmp session(USM usm, String address) throws Exception {
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		// Only this USM is registered with the session's MPv3, so users added here never reach the
		// agent's USM.
		dispatcher.addMessageProcessingModel(new MPv3(usm.getLocalEngineID().getValue(), null,
				SecurityProtocols.getInstance(), SecurityModels.getCollection(new SecurityModel[] { usm }),
				CounterSupport.getInstance()));
		Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(address)));
		snmp.listen();
		return snmp;
	}

	static int freePort() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static CommunityTarget community(String name, int port) {
		CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString(name));
		target.setVersion(SnmpConstants.version2c);
		// No retries and a short timeout. A request the agent drops comes back as a null response
		// after 1.5 s, which the assertNull checks rely on.
		target.setTimeout(1500);
		target.setRetries(0);
		return target;
	}

	static UserTarget user(String name, int level) {
		UserTarget target = new UserTarget();
		target.setAddress(new UdpAddress("127.0.0.1/" + agentPort));
		target.setVersion(SnmpConstants.version3);
		target.setSecurityName(new OctetString(name));
		target.setSecurityLevel(level);
		target.setTimeout(3000);
		target.setRetries(0);
		return target;
	}

	static PDU send(Target target, int type, VariableBinding vb) throws Exception {
		// v3 requests need a ScopedPDU to carry the context.
		PDU pdu = target instanceof UserTarget ? new ScopedPDU() : new PDU();
		pdu.setType(type);
		pdu.add(vb);
		ResponseEvent response = manager.send(pdu, target);
		return response.getResponse();
	}

	static Variable get(Target target, OID oid) throws Exception {
		PDU response = send(target, PDU.GET, new VariableBinding(oid));
		assertNotNull(response, "no answer for " + oid);
		assertEquals(PDU.RESPONSE, response.getType());
		return response.get(0).getVariable();
	}

	@Test
	@Order(1)
	void getAndWalkAnswerWithTheProgramsValues() throws Exception {
		CommunityTarget readOnly = community("pcnsro", agentPort);
		assertEquals(new Integer32(30), get(readOnly, PcnsSNMPData.shutdownCmdFileDelayOID));
		// mode is set to redundant in startAgent, and the agent reports that as 2.
		assertEquals(new Integer32(2), get(readOnly, PcnsSNMPData.modeOID));

		// the product group .1: host name, product version, OS and Java version, in OID order
		List<TreeEvent> walk = new TreeUtils(manager, new DefaultPDUFactory())
				.getSubtree(readOnly, new OID(PcnsSNMPData.pcnsOID + ".1"));
		StringBuilder values = new StringBuilder();
		for (TreeEvent event : walk) {
			assertEquals(TreeEvent.STATUS_OK, event.getStatus());
			if (event.getVariableBindings() != null) {
				for (VariableBinding vb : event.getVariableBindings()) {
					values.append(vb.getOid()).append('=').append(vb.getVariable()).append('\n');
				}
			}
		}
		assertTrue(values.toString().contains(PcnsSNMPData.javaVersionOID + "=" + System.getProperty("java.version")),
				values.toString());
		// Exactly four values: the walk must end at the group's last object and not run into the
		// next subtree.
		assertEquals(4, values.toString().split("\n").length, values.toString());

		// a data table: the address of the first network management card (row 1)
		assertEquals("127.0.0.1", get(readOnly, new OID(PcnsSNMPData.nmcTableEntryOID + ".2.1")).toString());

		// an event whose command file path is unset reads ""
		config.setProperty("Events", "event_PowerFailed_commandFilePath", "");
		// An empty path must read back as an empty string, not as an error.
		assertEquals("", get(readOnly, PcnsEvent.getAllEvents().get(0).getCommandFilePathOID()).toString());
	}

	@Test
	@Order(2)
	void v3UserReadsAndUnknownUserOrCommunityIsRefused() throws Exception {
		managerUsm.addUser(new OctetString("pcnsv3"), new UsmUser(new OctetString("pcnsv3"),
				AuthSHA.ID, new OctetString("authpass1"), PrivAES128.ID, new OctetString("privpass1")));
		// ghost has valid keys but is no profile on the agent. USM answers such a user with a
		// REPORT naming usmStatsUnknownUserNames.
		managerUsm.addUser(new OctetString("ghost"), new UsmUser(new OctetString("ghost"),
				AuthSHA.ID, new OctetString("authpass1"), PrivAES128.ID, new OctetString("privpass1")));

		assertEquals(new Integer32(2), get(user("pcnsv3", SecurityLevel.AUTH_PRIV), PcnsSNMPData.modeOID));

		PDU ghost = send(user("ghost", SecurityLevel.AUTH_PRIV), PDU.GET,
				new VariableBinding(PcnsSNMPData.shutdownCmdFileDelayOID));
		assertNotNull(ghost);
		assertEquals(PDU.REPORT, ghost.getType());
		assertEquals(SnmpConstants.usmStatsUnknownUserNames, ghost.get(0).getOid());

		// An unknown community gets no answer at all, so the send times out.
		assertNull(send(community("nosuchcommunity", agentPort), PDU.GET,
				new VariableBinding(PcnsSNMPData.shutdownCmdFileDelayOID)));
	}

	@Test
	@Order(3)
	void setChangesAWritableSettingAndReadOnlyRefuses() throws Exception {
		PDU set = send(community("pcnsrw", agentPort), PDU.SET,
				new VariableBinding(PcnsSNMPData.shutdownCmdFileDurationOID, new Integer32(45)));
		assertEquals(SnmpConstants.SNMP_ERROR_SUCCESS, set.getErrorStatus());
		assertEquals(45, config.getInt("Shutdown", "shutdownCommandFileDuration"));

		// out of the 0..172800 range: refused, the setting stays
		set = send(community("pcnsrw", agentPort), PDU.SET,
				new VariableBinding(PcnsSNMPData.shutdownCmdFileDurationOID, new Integer32(172801)));
		assertTrue(set.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS);
		assertEquals(45, config.getInt("Shutdown", "shutdownCommandFileDuration"));

		// a table cell: the name of the first advanced setup (row 1)
		OID setupName = new OID(PcnsSNMPData.advShutdownTableEntryOID + ".2.1");
		assertEquals("Rack A", get(community("pcnsro", agentPort), setupName).toString());
		set = send(community("pcnsrw", agentPort), PDU.SET,
				new VariableBinding(setupName, new OctetString("Rack B")));
		assertEquals(SnmpConstants.SNMP_ERROR_SUCCESS, set.getErrorStatus());
		assertEquals("Rack B", config.getString("advanced_ups_setup_0", "setup_name"));

		// An OID that only reads must fail with notWritable.
		set = send(community("pcnsrw", agentPort), PDU.SET,
				new VariableBinding(PcnsSNMPData.javaVersionOID, new OctetString("1.0")));
		assertEquals(SnmpConstants.SNMP_ERROR_NOT_WRITEABLE, set.getErrorStatus());

		// pcnsro is a READONLY profile, so even an in-range value is refused.
		set = send(community("pcnsro", agentPort), PDU.SET,
				new VariableBinding(PcnsSNMPData.shutdownCmdFileDurationOID, new Integer32(60)));
		assertTrue(set.getErrorStatus() != SnmpConstants.SNMP_ERROR_SUCCESS);
		assertEquals(45, config.getInt("Shutdown", "shutdownCommandFileDuration"));
	}

	@Test
	@Order(4)
	void anEventsTrapReachesEachConfiguredReceiver() throws Exception {
		USM receiverUsm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		// The user is bound to the agent's engine ID because the agent is the authoritative engine
		// for the v3 traps it sends. Keys localized to another engine ID would not decode them.
		receiverUsm.addUser(new OctetString("pcnsv3"), agent.getEngineID(), new UsmUser(new OctetString("pcnsv3"),
				AuthSHA.ID, new OctetString("authpass1"), PrivAES128.ID, new OctetString("privpass1")));
		Snmp receiver = session(receiverUsm, "127.0.0.1/" + trapPort);
		BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();
		receiver.addCommandResponder(event -> traps.add(event.getPDU()));
		try {
			PcnsTrapGenerator.getInstance(storage, services).startTrap(PcnsTrapGenerator.pcnsCriticalEventActive,
					"UPS critical");
			PDU v1 = null;
			PDU v3 = null;
			// The two receivers may get their traps in either order, so each is sorted by PDU
			// class.
			for (int i = 0; i < 2; i++) {
				PDU trap = traps.poll(15, TimeUnit.SECONDS);
				assertNotNull(trap, "trap " + (i + 1) + " of 2 not received");
				if (trap instanceof PDUv1) {
					v1 = trap;
				} else {
					v3 = trap;
				}
			}
			assertEquals(779, ((PDUv1) v1).getSpecificTrap());
			assertTrue(v3 instanceof ScopedPDU);
			assertEquals(PDU.TRAP, v3.getType());
			// The v3 trap names its trap in the snmpTrapOID varbind, where v1 uses the
			// specific-trap number.
			assertEquals(PcnsTrapGenerator.pcnsCriticalEventActive, v3.getVariable(SnmpConstants.snmpTrapOID));
			assertEquals("UPS critical", v1.getVariable(new OID(".1.3.6.1.4.1.318.2.3.3")).toString());
			assertEquals("UPS critical", v3.getVariable(new OID(".1.3.6.1.4.1.318.2.3.3")).toString());

			// the agent goes on answering after it sent the traps
			assertEquals(new Integer32(2), get(community("pcnsro", agentPort), PcnsSNMPData.modeOID));

			// the event clears: its resolved trap (780) goes to both receivers when so configured
			config.setProperty("SNMP", "UPSCriticalEvents_SendClearingTrap", "true");
			PcnsTrapGenerator.getInstance(storage, services).clearTrap(PcnsTrapGenerator.pcnsCriticalEventActive,
					"UPS critical resolved");
			for (int i = 0; i < 2; i++) {
				PDU trap = traps.poll(15, TimeUnit.SECONDS);
				assertNotNull(trap, "clearing trap " + (i + 1) + " of 2 not received");
				if (trap instanceof PDUv1) {
					assertEquals(780, ((PDUv1) trap).getSpecificTrap());
				} else {
					assertEquals(new OID(".1.3.6.1.4.1.318.0.780"), trap.getVariable(SnmpConstants.snmpTrapOID));
				}
			}
		} finally {
			receiver.close();
		}
	}

	@Test
	@Order(5)
	void profilesAndReceiversFollowTheSettingsRules() {
		// a v3 profile whose passphrase is shorter than 8 characters is left out; the next one stays
		config.setProperty("SNMP", "SNMPv3_Name_Profile_2", "shortpass");
		config.setProperty("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_2", "MD5");
		config.setProperty("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_2", "NONE");
		config.setProperty("SNMP", "SNMPv3_ACCESS_TYPE_Profile_2", "READONLY");
		services.getAuthHelper().setSNMPAuthPassphrase(2, "seven77");
		config.setProperty("SNMP", "SNMPv3_Name_Profile_3", "noauth");
		config.setProperty("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_3", "NONE");
		config.setProperty("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_3", "NONE");
		config.setProperty("SNMP", "SNMPv3_ACCESS_TYPE_Profile_3", "READONLY");
		StringBuilder names = new StringBuilder();
		for (com.meldevo.pcns.snmp.utils.ApcSNMPv3User v3 : PcnsBaseAgent.getSNMPv3UsersStatic(storage, config)) {
			names.append(v3.getName()).append(' ');
		}
		assertEquals("pcnsv3 noauth ", names.toString());

		// a v3 trap receiver whose profile names no v3 user is left out
		config.setProperty("SNMP", "TrapReceiver_3_Enabled", "true");
		config.setProperty("SNMP", "TrapReceiver_3_NMS", "127.0.0.1");
		config.setProperty("SNMP", "TrapReceiver_3_Port", 162);
		config.setProperty("SNMP", "TrapReceiver_3_Type", "V3");
		config.setProperty("SNMP", "TrapReceiver_3_ProfileName", "nobody");
		StringBuilder receivers = new StringBuilder();
		for (com.meldevo.pcns.snmp.utils.ApcSNMPTrapNMS nms : PcnsTrapGenerator.getTrapNMSs(storage)) {
			receivers.append(nms.getType()).append(':').append(nms.getProfile()).append(' ');
		}
		assertEquals("V1:pcnsro V3:pcnsv3 ", receivers.toString());
	}

	@Test
	@Order(6)
	void aReceiverOfAnUnknownTypeIsLeftOutAndTheNextOneStays() {
		// Receiver 3 is still left out under its new type. Receiver 4 after it must be kept, so
		// reading stops at no bad entry: the receivers listed are 1, 2 and 4.
		config.setProperty("SNMP", "TrapReceiver_3_Type", "V4");
		config.setProperty("SNMP", "TrapReceiver_4_Enabled", "true");
		config.setProperty("SNMP", "TrapReceiver_4_NMS", "127.0.0.1");
		config.setProperty("SNMP", "TrapReceiver_4_Port", 162);
		config.setProperty("SNMP", "TrapReceiver_4_Type", "V1");
		config.setProperty("SNMP", "TrapReceiver_4_ProfileName", "pcnsro");
		StringBuilder receivers = new StringBuilder();
		for (com.meldevo.pcns.snmp.utils.ApcSNMPTrapNMS nms : PcnsTrapGenerator.getTrapNMSs(storage)) {
			receivers.append(nms.getType()).append(':').append(nms.getProfile()).append(' ');
		}
		assertEquals("V1:pcnsro V3:pcnsv3 V1:pcnsro ", receivers.toString());
	}

	/**
	 * Runs last, as it stops the shared agent and moves it to a new port that all later requests
	 * would have to use.
	 */
	@Test
	@Order(9)
	void changedSettingsRestartTheAgentWithTheNewOnes() throws Exception {
		int oldPort = agentPort;
		agentPort = freePort();
		config.setProperty("SNMP", "SNMP_DiscoveryPort", agentPort);
		config.setProperty("SNMP", "SNMPv1_Name_Profile_3", "pcnsnew");
		config.setProperty("SNMP", "SNMPv1_AccessType_Profile_3", "READONLY");
		agent.stop();
		agentThread.join(20000);
		agent = runAgent();

		assertEquals(new Integer32(2), get(community("pcnsnew", agentPort), PcnsSNMPData.modeOID));
		// The restarted agent no longer listens on the old port, so nothing answers there.
		assertNull(send(community("pcnsnew", oldPort), PDU.GET, new VariableBinding(PcnsSNMPData.modeOID)));
	}
}
