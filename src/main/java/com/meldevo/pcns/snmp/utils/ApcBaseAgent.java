/*
 * Runs an SNMP agent on SNMP4J's BaseAgent, with subclasses supplying the managed-object data, the
 * v1/v2c community profiles and the v3 users. run() drives BaseAgent's startup, and during it the
 * overridden hooks turn those profiles and users into community rows, notification targets, VACM
 * groups, access entries and views, and USM users. Community rows and the v1/v2c access entries
 * are tied to the context "public" that run() adds, while v3 access uses the default, empty
 * context. The engine ID sits in a static field, so all instances share it, and setEngineID must
 * be called before run() because the constructor installs no command processor.
 */
package com.meldevo.pcns.snmp.utils;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.TransportDomains;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.nonstandard.PrivAES192With3DESKeyExtension;
import org.snmp4j.security.nonstandard.PrivAES256With3DESKeyExtension;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.TransportMappings;
import org.snmp4j.util.ThreadPool;

public abstract class ApcBaseAgent extends BaseAgent {

	private static Logger logger = LogManager.getLogger(ApcBaseAgent.class);

	/**
	 * Listening address, parsed with GenericAddress.parse in initTransportMappings, so setAddress
	 * has to be called before run().
	 */
	protected String address;

	/**
	 * Milliseconds since the epoch, taken when the class is loaded and shared by all instances.
	 */
	public static long start = System.currentTimeMillis();

	/**
	 * Supplies the application error handler to the command processor built in setEngineID and to
	 * the authentication failure listener.
	 */
	protected ServiceManager services;

	/**
	 * create the engine OCTETSTRING statically so we all use the same
	 */
	private static OctetString engineID = null;

	/**
	 * run
	 */
	@Override
	public synchronized void run() {
		logger.info("run() - start");

		// A stop() that completed before run() leaves the agent stopped, and run() does not
		// restart it.
		if (agentState == STATE_STOPPED) {
			logger.info("run() - Already stopped");
			return;
		}

		// An IOException from init() is logged, and startup stops here with the agent stopped.
		try {
			init();
		} catch (IOException e) {
			logger.error("run() - Error initialising the SNMP Agent: {}", e);
			agentState = STATE_STOPPED;
			return;
		}
		// The "public" context is added to the server ahead of finishInit and super.run();
		// community rows from addCommunities name it as their context, and the v1/v2c access
		// entries in addViews match it exactly.
		addShutdownHook();
		getServer().addContext(new OctetString("public"));
		finishInit();
		super.run();
		// The cold start notification goes out only after super.run() has started the agent.
		sendColdStartNotification();

		logger.info("run() - end");
	}

	/**
	 * init the Message dispatcher
	 */
	@Override
	protected void initMessageDispatcher() {
		logger.info("initMessageDispatcher() - start");
		// The dispatcher must exist before the processing models, USM, session and failure
		// listener below are attached to it.
		dispatcher = new ExtendedMessageDispatcher();

		// MPv3 and USM take the engine ID of the command processor held in agent, which
		// setEngineID creates; the constructor passes no processor, so agent stays null until
		// then.
		mpv3 = new MPv3(agent.getContextEngineID().getValue());
		// updateEngineBoots raises the boot counter kept in the boot counter file, and USM takes
		// that value as its engine boots.
		usm = new USM(SecurityProtocols.getInstance(), agent.getContextEngineID(), updateEngineBoots());
		SecurityModels.getInstance().addSecurityModel(usm);
		SecurityProtocols.getInstance().addDefaultProtocols();

		// Registering v1, v2c and v3 processing models lets the one dispatcher accept all three
		// message versions.
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(mpv3);
		logger.info("initMessageDispatcher initSession");
		// The session is opened over this dispatcher and the transport mappings, so it has to
		// follow the model registration above.
		super.initSnmpSession();

		// Authentication failures reach ApcSNMPLogging, which reports each security name and
		// source address pair once.
		ApcSNMPLogging asl = new ApcSNMPLogging(services.getApplicationErrorHandler());
		dispatcher.addAuthenticationFailureListener(asl);

		logger.info("initMessageDispatcher() - end");
	}

	/**
	 * stop
	 */
	@Override
	public synchronized void stop() {
		try {
			logger.info("stop() - session: {}", session);

			// wait while the agent is still initialising (states 10 and 20) before stopping it
			while (agentState == 10 || agentState == 20) {
				logger.info("waiting for startup to complete: {}", agentState);
				// Each pass waits one second, timed by CountdownTimer on this object, before
				// agentState is read again.
				new CountdownTimer(1000L, TimeUnit.MILLISECONDS).await(this);
			}
			logger.info("APCBaseAgentStop agentState: {}", agentState);
			// if there is no session, we haven't started, no need to stop
			if (session == null) {
				logger.info("APCBaseAgentStop session is null, no need to stop it");
				agentState = STATE_STOPPED;
			} else {
				// this is the super agent at work so call it
				super.stop();
			}
		}
		catch (Exception e) {
			// the agent may already be stopped
			logger.info("Unable to stop agent, maybe its already stopped: {}", e);
		}

		// Transport mappings are closed after the try block whatever its outcome, so a failing
		// super.stop() still releases them; each close is guarded on its own so one failure does
		// not skip the rest.
		if (transportMappings != null) {
			for (TransportMapping tm: transportMappings) {
				if (tm != null) {
					if (tm.isListening()) {
						logger.info("close the tm: {}", tm.isListening());
					}
					else {
						logger.info("We have a TransportMapping, but it isn't listening");
					}
					try {
						tm.close();
					}
					catch (IOException e) {
						logger.error("Unable to close the transportMapping due to: {}", e);
					}
					catch (Exception e) {
						logger.error("Unable to close the transportMapping due to: {}", e);
					}
				}
			}
		}
	}

	/**
	 * Constructor
	 * @param bootCounterFile
	 * @param configFile File containing initial configuration.
	 * @throws IOException
	 */
	public ApcBaseAgent(File bootCounterFile, File configFile, @NonNull ServiceManager sm) throws IOException {
		// No command processor is given to BaseAgent here; setEngineID supplies one. Lombok's
		// @NonNull makes a null ServiceManager throw NullPointerException.
		super(bootCounterFile, configFile, null);
		this.services = sm;
	}

	/**
	 * get the EngineBootCounter
	 */
	public int getEngineBootCount() {
		// Engine boots as BaseAgent keeps them, raised by updateEngineBoots during
		// initMessageDispatcher.
		return getEngineBoots();
	}

	/**
	 * get the EngineID
	 */
	public OctetString getEngineID() {
		// Created on first use and kept in a static field, so every instance, and the community
		// rows built in addCommunities, see the same ID until setEngineID replaces it.
		if (engineID == null) {
			engineID = new OctetString(MPv3.createLocalEngineID());
		}
		return engineID;
	}

	/**
	 * setEngineID
	 * @param eID
	 */
	protected void setEngineID(OctetString eID) {
		// Overwrites the shared static ID, changing it for every instance, and installs a new
		// command processor for it with a request worker pool of ten threads.
		engineID = eID;
		agent = new ExtendedCommandProcessor(engineID, services.getApplicationErrorHandler());
		agent.setWorkerPool(ThreadPool.create("SNMPRequestPool", 10));
	}

	public void setAddress(String add) {
		address = add;
	}

	/**
	 * Called by registerManagedObjects with a factory that already knows the SNMPv2 textual
	 * conventions.
	 */
	public abstract ApcSNMPData getData(MOFactory moFactory);

	@Override
	protected void registerManagedObjects() {
		// CREATE THE MOs
		logger.info("registerManagedObjects()");
		MOFactory moFactory = DefaultMOFactory.getInstance();
		// Textual conventions are added before getData so the subclass can create objects that use
		// them.
		DefaultMOFactory.addSNMPv2TCs(moFactory);
		ApcSNMPData data = getData(moFactory);

		try {
			// A null context registers the objects in the server's default context.
			data.registerMOs(server, null);
		} catch (DuplicateRegistrationException e) {
			logger.warn("Duplicate Registration of OIDs: {}", e);
		}
	}

	public abstract Vector<ApcSNMPv1User> getSNMPv1Profiles();

	/**
	 * Read by both addViews and addUsmUser, so a user grouped in one is also added as a USM user
	 * in the other.
	 */
	public abstract Vector<ApcSNMPv3User> getSNMPv3Users();

	@Override
	protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
		logger.info("addNotificationTargets()");
		targetMIB.addDefaultTDomains();

		// get the list of NMS
		int nmsIndex = 0;
		for (ApcSNMPv1User v1User :  getSNMPv1Profiles()) {
			if (!v1User.getNMS().equals("0.0.0.0")) {
				logger.info("addTargetAddress for {}", v1User);
				OctetString targetName = new OctetString("ipv4nms" + (nmsIndex++));
				UdpAddress udpAddress = new UdpAddress(v1User.getNMS() + "/1234");
				// Timeout 200 is in hundredths of a second under SNMP-TARGET-MIB, giving 2 seconds
				// with 1 retry; the tag "trans-<name>" is the same tag addCommunities sets on that
				// profile's community row.
				targetMIB.addTargetAddress(targetName,
						TransportDomains.transportDomainUdpIpv4,
						new OctetString(udpAddress.getValue()), 200, 1,
						new OctetString("trans-" + v1User.getName()),
						new OctetString("v2cParams"),
						StorageType.volatile_);

				// only allow access from these locations, ie nowhere with those entries all set to 0.0.0.0
				Variable[] values = new Variable[] {
						new OctetString(new UdpAddress("255.255.255.255/0").getValue()),
						new Integer32(490)
				};

				MOTableRow snmpTargetAddrExtRow = snmpCommunityMIB.getSnmpTargetAddrExtEntry().
						createRow( targetName.toSubIndex(true), values);

				snmpCommunityMIB.getSnmpTargetAddrExtEntry().addRow(snmpTargetAddrExtRow);
			}
		}

		// With source filtering on, a community whose transport tag is set is accepted only from
		// addresses of targets carrying that tag.
		snmpCommunityMIB.setSourceAddressFiltering(true);

	}

	@Override
	protected void addViews(VacmMIB vacm) {
		logger.info("addViews() - start");
		for (ApcSNMPv1User v1User : getSNMPv1Profiles()) {
			// add profiles to appropriate access groups...
			OctetString access = null;
			// DISABLED and any other access type map to "noSN", a group that gets no addAccess
			// entry below and so has no access.
			switch (v1User.getAccessType()) {
				case READONLY:
					access = new OctetString("v1v2ReadOnlyGroup");
					break;
				case READWRITE:
					access = new OctetString("v1v2ReadWriteGroup");
					break;
				case DISABLED:
				default:
					access = new OctetString("noSN");
					break;
			}

			logger.info(" adding v1 user {} to group {}", v1User, access.toString());
			// The group is added for both SNMPv1 and SNMPv2c under the profile name, which
			// addCommunities also uses as the community's security name.
			vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, new OctetString(v1User.getName()), access, StorageType.nonVolatile);
			vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString(v1User.getName()), access, StorageType.nonVolatile);
		}

		for (ApcSNMPv3User v3User : getSNMPv3Users()) {
			if (v3User.getAccessType() != ApcSNMPv1User.AccessType.DISABLED) {
				logger.info(" Group for user:"+v3User.getName());
				// The group follows the protocols set on the user: auth and priv give v3AuthGroup,
				// auth alone v3noPrivGroup, neither v3noAuthGroup; READWRITE takes the writable
				// group and any other access the RO one. A user with priv but no auth reaches the
				// error branch and gets no group.
				if ((v3User.getAuthOID() != null) && (v3User.getPrivOID() != null)) {
					logger.info(" v3AuthGroup");
					if (v3User.getAccessType().equals(ApcSNMPv1User.AccessType.READWRITE)) {
						vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(v3User.getName()),
								new OctetString("v3AuthGroup"), StorageType.nonVolatile);
					} else {
						vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(v3User.getName()),
								new OctetString("v3AuthGroupRO"), StorageType.nonVolatile);
					}
				} else if ((v3User.getAuthOID() != null) && (v3User.getPrivOID() == null)) {
					logger.info(" v3noPrivGroup");
					if (v3User.getAccessType().equals(ApcSNMPv1User.AccessType.READWRITE)) {
						vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(v3User.getName()),
								new OctetString("v3noPrivGroup"), StorageType.nonVolatile);
					} else {
						vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(v3User.getName()),
								new OctetString("v3noPrivGroupRO"), StorageType.nonVolatile);
					}
				} else if ((v3User.getAuthOID() == null) && (v3User.getPrivOID() == null)) {
					logger.info(" v3noAuthGroup");
					if (v3User.getAccessType().equals(ApcSNMPv1User.AccessType.READWRITE)) {
						vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(v3User.getName()),
								new OctetString("v3noAuthGroup"), StorageType.nonVolatile);
					} else {
						vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(v3User.getName()),
								new OctetString("v3noAuthGroupRO"), StorageType.nonVolatile);
					}
				} else {
					logger.error("no group added");
				}
			}
		}

		// setup standard groups and access for v1/2v3

		vacm.addAccess(new OctetString("v1v2ReadOnlyGroup"), new OctetString("public"),
				SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"), null, new OctetString("fullNotifyView"), StorageType.nonVolatile);

		// Both v1/v2c groups match context "public" exactly at security level noAuthNoPriv; the
		// read-only group above has no write view, while this one may write.
		vacm.addAccess(new OctetString("v1v2ReadWriteGroup"), new OctetString("public"),
				SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"),
				new OctetString("fullWriteView"), new OctetString("fullNotifyView"),
				StorageType.nonVolatile);


		// The v3 groups use the default, empty context and require the security level that matches
		// how their members were grouped in the loop above.
		vacm.addAccess(new OctetString("v3AuthGroup"), new OctetString(""),
				SecurityModel.SECURITY_MODEL_USM, SecurityLevel.AUTH_PRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"),
				new OctetString("fullWriteView"), new OctetString("fullNotifyView"),
				StorageType.nonVolatile);

		vacm.addAccess(new OctetString("v3noPrivGroup"), new OctetString(""),
				SecurityModel.SECURITY_MODEL_USM, SecurityLevel.AUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"),
				new OctetString("fullWriteView"), new OctetString("fullNotifyView"),
				StorageType.nonVolatile);

		vacm.addAccess(new OctetString("v3noAuthGroup"), new OctetString(""),
				SecurityModel.SECURITY_MODEL_USM, SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"),
				new OctetString("fullWriteView"), new OctetString("fullNotifyView"),
				StorageType.nonVolatile);

		// The RO variants pass a null write view, so their members can read and receive
		// notifications but not set.
		vacm.addAccess(new OctetString("v3AuthGroupRO"), new OctetString(""),
				SecurityModel.SECURITY_MODEL_USM, SecurityLevel.AUTH_PRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"),
				null, new OctetString("fullNotifyView"),
				StorageType.nonVolatile);

		vacm.addAccess(new OctetString("v3noPrivGroupRO"), new OctetString(""),
				SecurityModel.SECURITY_MODEL_USM, SecurityLevel.AUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"),
				null, new OctetString("fullNotifyView"),
				StorageType.nonVolatile);

		vacm.addAccess(new OctetString("v3noAuthGroupRO"), new OctetString(""),
				SecurityModel.SECURITY_MODEL_USM, SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"),
				null, new OctetString("fullNotifyView"),
				StorageType.nonVolatile);

		// All three views include the whole 1.3 subtree, and the empty mask makes every
		// subidentifier of that prefix significant.
		vacm.addViewTreeFamily(new OctetString("fullReadView"), new OID("1.3"), new OctetString(),
				VacmMIB.vacmViewIncluded, StorageType.nonVolatile);

		vacm.addViewTreeFamily(new OctetString("fullWriteView"), new OID("1.3"), new OctetString(),
				VacmMIB.vacmViewIncluded, StorageType.nonVolatile);

		vacm.addViewTreeFamily(new OctetString("fullNotifyView"), new OID("1.3"), new OctetString(),
				VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
	}

	/**
	 * Adds one USM user per enabled v3 user, with a null password wherever none is configured,
	 * then registers the extra authentication and privacy protocols.
	 */
	protected void addUsmUser(USM usm) {
		logger.info("addUsmUser() - start");
		for (ApcSNMPv3User v3User : getSNMPv3Users()) {
			if (v3User.getAccessType() != ApcSNMPv1User.AccessType.DISABLED) {
				logger.info("Adding user:"+v3User.getName());
				OctetString authPassword = null, privPassword = null;
				if (v3User.getAuthPass() != null ) authPassword = new OctetString(v3User.getAuthPass());
				if (v3User.getPrivPass() != null) privPassword = new OctetString(v3User.getPrivPass());
	
				UsmUser user = new UsmUser(new OctetString(v3User.getName()),
						v3User.getAuthOID(), authPassword,
						v3User.getPrivOID(), privPassword);
				logger.info("Adding user securityname:"+user.getSecurityName());
				usm.addUser(user.getSecurityName(), null, user);
			}
		}

		// HMAC SHA-224 and SHA-384 authentication and AES-192/256 privacy with 3DES key extension
		// are added to the shared SecurityProtocols registry, on top of the defaults added in
		// initMessageDispatcher.
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC128SHA224());
		SecurityProtocols.getInstance().addAuthenticationProtocol(new AuthHMAC256SHA384());
		SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256With3DESKeyExtension());
		SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES192With3DESKeyExtension());

	}

	@Override
	protected void initTransportMappings() throws IOException {
		logger.info("initTransportMappings() - start");
		// The mapping for the new address is created before the old one is closed, and the array
		// is then rebuilt to hold only this mapping.
		Address addr = GenericAddress.parse(address);
		TransportMapping tm = TransportMappings.getInstance()
				.createTransportMapping(addr);
		// close the old one if its still alive
		if (transportMappings != null && transportMappings.length > 0 && transportMappings[0] != null) {
			logger.info("stopping the old one");
			transportMappings[0].close();
		}
		transportMappings = new TransportMapping[1];
		transportMappings[0] = tm;
		logger.info("initTransportMappings() - end");
	}

	/*
	 * (non-JavaDoc)
	 * @see org.snmp4j.agent.BaseAgent#unregisterManagedObjects()
	 */
	@Override
	protected void unregisterManagedObjects() {
	}

	/*
	 * (non-JavaDoc)
	 * @see org.snmp4j.agent.BaseAgent#addCommunities(org.snmp4j.agent.mo.snmp.SnmpCommunityMIB)
	 */
	@Override
	protected void addCommunities(SnmpCommunityMIB communityMIB) {
		for (ApcSNMPv1User v1User : getSNMPv1Profiles()) {
			OctetString transportTag;
			// Under SNMP-COMMUNITY-MIB an empty transport tag accepts the community from any
			// source, while "trans-<name>" limits it to the targets addNotificationTargets created
			// for that profile.
			if (v1User.getNMS().equals("0.0.0.0")) {
				transportTag = new OctetString();
			}
			else {
				transportTag = new OctetString("trans-" + v1User.getName());
			}
			// add to the index
			Variable[] values = new Variable[] {
					new OctetString(v1User.getName()), 
					new OctetString(v1User.getName()),
					getEngineID(),
					new OctetString("public"),
					transportTag,
					new Integer32(StorageType.nonVolatile),
					new Integer32(RowStatus.active)
			};
			// Row columns are community name, security name, context engine ID, context name,
			// transport tag, storage type and row status; the index is the name with implied
			// length, and the row is active at once.
			SnmpCommunityMIB.SnmpCommunityEntryRow row = communityMIB.getSnmpCommunityEntry().createRow(
					new OctetString(v1User.getName()).toSubIndex(true), values);
			communityMIB.getSnmpCommunityEntry().addRow(row);
		}
		// only allow access from these locations, ie nowhere with those entries all set to 0.0.0.0
		snmpCommunityMIB.setSourceAddressFiltering(true);
	}

}
