/*
 * Runs the SNMP agent on top of ApcBaseAgent, keeping its engine ID in permanent storage and its
 * port and user profiles in the "SNMP" section of the ConfigurationManager. The constructor fixes
 * the engine ID and listen address, then links the agent to PcbeTrapGenerator. run starts the base
 * agent only when an enabled SNMP version has at least one profile; otherwise it rewrites the
 * section to a disabled default. Static helpers read and write v1 profiles (keys from 0) and v3
 * users (keys from 1, passphrases through SecurityProvider), and the instance getters expose them
 * only while that version's enable flag is true. Start and stop events go through IEventGenerator.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.SNMPAgent.Util.ApcBaseAgent;
import com.meldevo.pcns.snmp.utils.ApcSNMP4jLogFactory;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPv1User;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPv3User;
import com.meldevo.util.IM11ConfigConstants;
import com.meldevo.util.SecurityProvider;
import com.meldevo.util.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.OctetString;

public class PcbeBaseAgent extends ApcBaseAgent {

	private static final Logger			logger	= LogManager.getLogger(PcbeBaseAgent.class);

	/**
	 * Base name of the properties bundle that run loads for the sysDescr text, using the locale
	 * from IPCBESettings.
	 */
	private final static String			kResourceFile		= "com.meldevo.m11.components.http.servlet.I18N.PCBEAgent";
	private final static int			kApcSNMPEnterpriseID	= 318;
	private final static String			kGlobalIPv4Address = "0.0.0.0/";
	private final static String			kDefaultSNMPPort = "161";
	private IDataSource				theDataSource;
	public  IPermanentStorage		thePermanentStorage;
	/**
	 * Created lazily by getData and reused after that; it stays null until getData runs.
	 */
	private PcbeSNMPData			theSNMPData;

	/**
	 * Shared list returned by getSNMPv1Profiles while v1 is disabled; it is cleared on each such
	 * call, so every caller gets this same empty object.
	 */
	Vector<ApcSNMPv1User> emptyProfileList = new Vector <ApcSNMPv1User>();
	private Vector<ApcSNMPv3User> emptyUsersList = new Vector <ApcSNMPv3User>();


	static {
		// Runs once at class load, so SNMP4J logging is redirected before any agent instance is
		// built.
		LogFactory.setLogFactory(new ApcSNMP4jLogFactory());
	}


	/**
	 * The agent as the UPS link's SNMP manager starts it: no data source, and the storage the
	 * trap generator was given.
	 */
	public PcbeBaseAgent(File configFile, File bootCounterFile) throws IOException {
		this(configFile, bootCounterFile, null, PcbeTrapGenerator.thePermanentStorage);
	}

	/**
	 * Constructor of SNMP agent, which adds static managed data
	 */
	public PcbeBaseAgent(File configFile, File bootCounterFile, IDataSource theDS, IPermanentStorage ps) throws IOException {
		super(configFile, bootCounterFile);
		logger.debug("PcbeBaseAgent: "+this);

		// Get ini file and load the needed SNMP settings
		ConfigurationManager theCM = ConfigurationService.getInstance().getConfigurationManager();

		this.theDataSource = theDS;
		this.thePermanentStorage = ps;
		// Set the SNMP Enterprise ID
		SNMP4JSettings.setEnterpriseID(kApcSNMPEnterpriseID);
		// The engine ID is kept in permanent storage so that the agent keeps the same ID across
		// restarts instead of getting a new one each time.
		OctetString tempEngineID = null;
		try {
			tempEngineID = (OctetString) thePermanentStorage.readData(IM11ConfigConstants.kSNMPComponentId, "localEngineID");
		} catch (StorageEntryException se) {
			logger.debug("No engineID in storage, making a new one");
		}
		// Reached when the entry is absent or the read threw. A fresh MPv3 engine ID is made and
		// saved; if saving fails, only this run uses it and the next start makes another.
		if (tempEngineID == null) {
			tempEngineID = new OctetString(MPv3.createLocalEngineID());
			try {
				thePermanentStorage.writeData(IM11ConfigConstants.kSNMPComponentId, "localEngineID", tempEngineID);
			} catch (StorageEntryException se) {
				logger.debug("unable to store snmp local engineID to permanent Storage");
			}
		}
		logger.info("SNMP Agent Engine ID:"+tempEngineID.toString());
		setEngineID(tempEngineID);
		Integer.toString("SNMPSNMP_DiscoveryPort".hashCode());
		address = kGlobalIPv4Address+createSNMPPort(theCM);
		// The trap generator link below is made only after the engine ID and address are set.
		setAddress(address);
		// connect the SNMPAgent to the PcbeTrapGenerator
		PcbeTrapGenerator.getInstance(thePermanentStorage).setSnmpAgent(this);

	}

	/**
	 * Returns the SNMP_DiscoveryPort value, or "161" when it is absent; if the stored value cannot
	 * be converted, "161" is written back to the ini and returned.
	 */
	private String createSNMPPort(ConfigurationManager theCM) {
		String portStr = kDefaultSNMPPort;
		//read INI
		try {
			portStr = theCM.getString("SNMP", "SNMP_DiscoveryPort", kDefaultSNMPPort);
		}
		catch (ConversionException ce) {
			try {
				theCM.setProperty("SNMP", "SNMP_DiscoveryPort", kDefaultSNMPPort);
			}
			catch (Exception e) {
				logger.warn("unable to write SNMP port to INI");
			}
		}
		return portStr;
	}
	/**
	 * Stop the SNMP agent.
	 **/
	@Override
	public synchronized void stop() {
		logger.debug("stop: "+this);
		// The stopped event is logged only if agentState was 40 before super.stop is called.
		if (agentState == 40) {
			logEventLogMsg("SNMP.stopped", null);
		}
		super.stop();
		// Polls every 50 ms, holding this object's lock, until agentState no longer equals 40.
		while (agentState == 40) {
			logger.debug("stopping");
			try { Thread.sleep(50); } catch (InterruptedException e) {};
		}
		logger.debug("stop DONE: ");
	}

	/**
	 * The run method starts the agent.
	 **/
	@Override
	public synchronized void run() {
		logger.debug("run: "+this);
		// Get ini file and load the needed SNMP settings
		ConfigurationManager cm = ConfigurationService.getInstance().getConfigurationManager();
		// A NoSuchElementException thrown inside the inner try first passes through its
		// RuntimeException handler, which logs it, sets the state and rethrows it, and is then
		// absorbed here instead of reaching the caller.
		try {
			// Only if there's users does SNMP start
			if ((isv1Enabled() && getSNMPv1Profiles().isEmpty() == false) ||
					(isv3Enabled() && getSNMPv3Users().isEmpty() == false)) { // start only if there's users
				String SNMPPort = "";
				int slashIdx = address.indexOf("/");
				if (slashIdx != -1) // there's a slash in "0.0.0.0/161"
					SNMPPort = address.substring(slashIdx + 1);
				try {	        	
					setSysOID(PcbeSNMPData.SystemOID);
					IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
					// With the no-fallback control, a missing bundle or a missing "SNMP.sysDesc"
					// key throws MissingResourceException, a RuntimeException, which the handler
					// below reports as a general start error.
					ResourceBundle theResourceBundle = 
							ResourceBundle.getBundle(kResourceFile, pcbeSettings.getLocale(),
									ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
					String sysObject = theResourceBundle.getString("SNMP.sysDesc");
					OctetString ocsO = new OctetString (sysObject);
					setSysDescr (ocsO);
					// sysDescr and the system OID are set before super.run. The sysName is set
					// after it, once getSnmpv2MIB can return the MIB.
					super.run();
					getSnmpv2MIB().setName(new OctetString("PowerChute UPS"));
					logEventLogMsg("SNMP.started", new Object[] {SNMPPort});
				} catch (java.lang.RuntimeException e) {
					// report a port conflict separately from other start failures
					if (e.getCause() instanceof BindException) {
						logEventLogMsg("SNMP.startErrorPort", new Object[] {SNMPPort});
						logger.error("SNMP Port " + address + " already In use.  Free up the port, or configure SNMP for an alternate Port");
					} else {
						logEventLogMsg("SNMP.startError", null);
						logger.error("SNMP failed to start because:" + e.getLocalizedMessage());
					}
					// The failure is recorded in agentState and the exception is then passed on to
					// the caller of run.
					agentState = 30;
					throw e;
				}
			}
			else if (getSNMPv1Profiles().isEmpty() && getSNMPv3Users().isEmpty()) {
				// The profile and users getters return empty lists when their version is disabled,
				// so this branch covers both a disabled version and an enabled one with no
				// profiles.
				try {   //clear out everything to ensure that SNMP doesn't start
					int idx = 0;
					// clearSection also removes the port entry, so the port is read first and
					// written back after the clear. After that, a
					// single disabled read-only v1 profile 0 is seeded.
					String portStr = createSNMPPort(cm);
					cm.clearSection("SNMP");
					cm.clearProperty("Errors", "SNMP");  
					cm.setProperty("SNMP", "SNMP_DiscoveryPort", portStr); //re-establish the port, since it gets cleared-out by clearSection("SNMP");
					cm.setProperty("SNMP", "SNMPv1_Enabled", "false");
					cm.setProperty("SNMP", "SNMPv1_Name_Profile_"+idx, "PCBEUser");
					cm.setProperty("SNMP", "SNMPv1_NMS_Profile_"+idx, "0.0.0.0");
					cm.setProperty("SNMP", "SNMPv1_AccessType_Profile_"+idx, "READONLY");
				} catch (Exception e) {logger.error("Exception setting default SNMPv1 Profile "+e);
				}
				logger.warn("SNMP: No Active Users, SNMP not starting");
			}

		} catch (NoSuchElementException e) {
			logger.error("Corrupt configuration settings for SNMP in ini file:"+e.getLocalizedMessage());
		}
		logger.debug("Run DONE: "+this);

	}

	/**
	 * theSNMPData must already exist, created by getData; before that it is null and the call
	 * fails.
	 */
	public void setDataSource (IDataSource theDS) {
		this.theDataSource = theDS;
		theSNMPData.setDataSource(theDS);
	}

	/**
	 * ApcBaseAgent-defined methods implementation
	 */
	@Override
	public synchronized PcbeSNMPData getData(MOFactory moFactory) {
		// Only the first call builds PcbeSNMPData, using the data source and storage held at that
		// moment; later calls return the same object and ignore the moFactory they are given.
		if (theSNMPData == null)
			theSNMPData = new PcbeSNMPData(moFactory, theDataSource, thePermanentStorage);

		return theSNMPData;
	}

	/**
	 * Overrides with an empty body, so nothing is unregistered through this hook.
	 */
	@Override
	protected void unregisterManagedObjects() {
		return;
	}

	@Override
	protected void registerSnmpMIBs() {
		super.registerSnmpMIBs();
	}

	/**
	 * Reads the profiles fresh from configuration on every call while v1 is enabled.
	 */
	@Override
	public Vector<ApcSNMPv1User> getSNMPv1Profiles() {
		if (isv1Enabled())
			return getSNMPv1ProfilesStatic();
		else {
			emptyProfileList.clear();
			return emptyProfileList;
		}
	}

	public static Vector<ApcSNMPv1User> getSNMPv1ProfilesStatic() {
		logger.debug("getSNMPv1ProfilesStatic");
		// Profiles are read from index 0 upward and stop at the first index without an AccessType
		// key or after index 5, so a gap hides every later profile. A profile whose lookup or
		// conversion fails is logged and skipped.
		Vector<ApcSNMPv1User> list = new Vector<ApcSNMPv1User>();
		String name, access, nms;
		ConfigurationManager theCM = ConfigurationService.getInstance().getConfigurationManager();

		// There is a limit check.  In case there's more in the INI file, ignore them.
		for (int i=0; i <= 5   && // i <=5 limits the # of profiles loaded 
				theCM.containsKey("SNMP", "SNMPv1_AccessType_Profile_" + i); i++) {
			try {
				name = theCM.getString("SNMP", "SNMPv1_Name_Profile_" + i);
				access = theCM.getString("SNMP", "SNMPv1_AccessType_Profile_" + i);
				nms = theCM.getString("SNMP", "SNMPv1_NMS_Profile_" + i);
				if (nms == null || nms.length() == 0) // default an empty nms to any address
					nms = kGlobalIPv4Address.substring(0, kGlobalIPv4Address.indexOf("/"));
				// valueOf on the upper-cased access text throws IllegalArgumentException for an
				// unknown type, and neither catch below handles it.
				if (name != null && access != null && nms != null)
					list.add(new ApcSNMPv1User(name, ApcSNMPv1User.AccessType.valueOf(access.toUpperCase()), nms));
			} catch (NoSuchElementException e) {
				logger.error("Unable to create profile "+i+" from ini becasue:"+e.getLocalizedMessage());
			} catch (ConversionException e) {
				logger.error("Unable to create profile "+i+" from ini becasue:"+e.getLocalizedMessage());
			}
		}
		// Only the Name key of index 6 is checked here, while the loop above tests AccessType
		// keys.
		if (theCM.containsKey("SNMP", "SNMPv1_Name_Profile_" + 6)) // there are extra profiles in the ini file
			logger.error("Only 5 SNMPV1 Profiles supported.  Ignoring the extra profiles");
		logger.debug("getSNMPv1ProfilesStatic DONE");
		return list;
	}

	/**
	 * Writes the profiles to indices 0, 1 and so on. Then, starting at the index after the last
	 * one written, Name and AccessType keys are removed as long as a Name key exists. For example,
	 * two profiles fill 0 and 1 and clearing starts at 2.
	 */
	public static void setSNMPv1ProfilesStatic( Vector<ApcSNMPv1User> list) {
		int i =0;
		ConfigurationManager theCM = ConfigurationService.getInstance().getConfigurationManager();

		for (ApcSNMPv1User profile : list) {
			theCM.setProperty("SNMP", "SNMPv1_Name_Profile_" + i, profile.getName());
			theCM.setProperty("SNMP", "SNMPv1_AccessType_Profile_" + i, profile.getAccessType().toString());
			theCM.setProperty("SNMP", "SNMPv1_NMS_Profile_" + i, profile.getNMS());
			++i;
		}
		while (theCM.containsKey("SNMP", "SNMPv1_Name_Profile_" + i)) { // clear out any other SNMP profiles
			theCM.clearProperty("SNMP", "SNMPv1_Name_Profile_" + i);
			theCM.clearProperty("SNMP", "SNMPv1_AccessType_Profile_" + i);
			++i;
		}
	}


	/**
	 * Takes the passphrases from this agent's permanent storage.
	 */
	@Override
	public Vector<ApcSNMPv3User> getSNMPv3Users() {
		if (isv3Enabled())
			return getSNMPv3UsersStatic(thePermanentStorage);
		else {
			emptyUsersList.clear();
			return emptyUsersList;
		}
	}

	/**
	 * Reads users 1 through 5, stopping at the first missing Name key. With no IPCBESettings model
	 * registered, an empty list is returned.
	 */
	public static Vector<ApcSNMPv3User> getSNMPv3UsersStatic(IPermanentStorage permanentStorage) {
		logger.debug("getSNMPv3UsersStatic");
		Vector<ApcSNMPv3User> list = new Vector<ApcSNMPv3User>();
		String name; ApcSNMPv3User.AuthProtocol auth; ApcSNMPv3User.PrivProtocol priv;  String apass , ppass;
		ConfigurationManager theCM = ConfigurationService.getInstance().getConfigurationManager();
		IPCBESettings theModel = DataModelRegistry.getDataModel(IPCBESettings.class);
		if (theModel == null) {
			logger.error("Failed to retrieve data model from DataModelRegistry");	
		} else {
			// There is a limit check.  In case there's more in the INI file, ignore them.
			for (int i=1; i <= 5   && // i <=5 ensures no more than this # of profiles loaded 
					theCM.containsKey("SNMP", "SNMPv3_Name_Profile_" + i); i++) {
				try {
					name = theCM.getString("SNMP", "SNMPv3_Name_Profile_" + i);
					auth = ApcSNMPv3User.AuthProtocol.valueOf(theCM.getString("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_" + i).toUpperCase());
					priv = ApcSNMPv3User.PrivProtocol.valueOf(theCM.getString("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_" + i).toUpperCase());
					// Passphrases are fetched only for protocols other than NONE and only when
					// storage is given. A user is added only if each such passphrase is 8 to 32
					// characters; otherwise it is logged and left out.
					apass = null;
					ppass = null;
					if (permanentStorage != null) {
						if (auth != ApcSNMPv3User.AuthProtocol.NONE) 
							apass = SecurityProvider.getStringAndMoveFromIni(permanentStorage,
									"SNMP", "SNMPv3_AUTH_PASSPHRASE_Profile_" + i);	
						if (priv != ApcSNMPv3User.PrivProtocol.NONE) 
							ppass = SecurityProvider.getStringAndMoveFromIni(permanentStorage,
									"SNMP", "SNMPv3_PRIV_PASSPHRASE_Profile_" + i);
					}

					// passphrases must be 8 to 32 characters long
					if (permanentStorage != null && 
							(auth != ApcSNMPv3User.AuthProtocol.NONE) && (apass == null ||  apass.length() < 8 || apass.length() > 32)) {
						logger.error("Invalid Auth password for Profile "+i+" ("+name+")");
					}
					else if (permanentStorage != null && 
							(priv != ApcSNMPv3User.PrivProtocol.NONE) && (ppass == null ||  ppass.length() < 8 || ppass.length() > 32)) {
						logger.error("Invalid Priv password for Profile "+i+" ("+name+")");
					}
					else { 
						// The access type is read only for users that passed the passphrase check
						// and reuses the v1 AccessType enum.
						ApcSNMPv1User.AccessType at = ApcSNMPv1User.AccessType.valueOf(theCM.getString("SNMP", "SNMPv3_ACCESS_TYPE_Profile_" + i).toUpperCase());
						list.add(new ApcSNMPv3User(name, auth, apass, priv, ppass , at));
					}
				} catch (NoSuchElementException e) {
					logger.error("Unable to create profile "+i+" from ini becasue:"+e.getLocalizedMessage());
				} catch (ConversionException e) {
					logger.error("Unable to create profile "+i+" from ini becasue:"+e.getLocalizedMessage());
				}
			}
			// The check for a sixth user goes through the data model rather than the
			// ConfigurationManager.
			if (theModel.containsKey(IM11ConfigConstants.kSNMPComponentId, "SNMP", "SNMPv3_Name_Profile_" + 6)) // there are extra profiles in the ini file
				logger.error("Only 5 SNMPV3 Profiles supported.  Ignoring the extra profiles");
		}
		logger.debug("getSNMPv3UsersStatic DONE");
		return list;
	}

	/**
	 * The prefix increment writes users to indices 1, 2 and so on. The loop below then
	 * pre-increments again, so with two users it clears index 3, then 4, until a Name key is
	 * missing; passphrases are cleared through the data model.
	 */
	public static void setSNMPv3UsersStatic( Vector<ApcSNMPv3User> list, IPermanentStorage permanentStorage) {
		int i =0;
		ConfigurationManager theCM = ConfigurationService.getInstance().getConfigurationManager();
		IPCBESettings theModel = DataModelRegistry.getDataModel(IPCBESettings.class);
		if (theModel == null) {
			logger.error("Failed to retrieve data model from DataModelRegistry");	
		} else {
			// passphrases are stored sealed in permanent storage
			for (ApcSNMPv3User profile : list) {
				// A passphrase is stored only when it is non-empty, so an empty one leaves any
				// earlier stored value at that index in place.
				theCM.setProperty("SNMP", "SNMPv3_Name_Profile_" + ++i, profile.getName());
				theCM.setProperty("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_" + i, profile.getAuthProt().toString());
				theCM.setProperty("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_" + i, profile.getPrivProt().toString());
				if (profile.getAuthPass() != null && profile.getAuthPass().length() > 0) 
					SecurityProvider.setSealedString(permanentStorage, "SNMP", "SNMPv3_AUTH_PASSPHRASE_Profile_" + i, profile.getAuthPass());
				if (profile.getPrivPass() != null && profile.getPrivPass().length() > 0) 
					SecurityProvider.setSealedString(permanentStorage, "SNMP", "SNMPv3_PRIV_PASSPHRASE_Profile_" + i, profile.getPrivPass());
				theCM.setProperty("SNMP", "SNMPv3_ACCESS_TYPE_Profile_" + i, profile.getAccessType().toString());
			}
			while (theCM.containsKey("SNMP", "SNMPv3_Name_Profile_" + (++i))) { // clear out any other SNMP profiles
				theCM.clearProperty("SNMP", "SNMPv3_Name_Profile_" + i);
				theCM.clearProperty("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_" + i);
				theCM.clearProperty("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_" + i);
				theCM.clearProperty("SNMP", "SNMPv3_ACCESS_TYPE_Profile_" + i);
				theModel.clearProperty(IM11ConfigConstants.kSNMPComponentId, "SNMP", "SNMPv3_AUTH_PASSPHRASE_Profile_" + i);	
				theModel.clearProperty(IM11ConfigConstants.kSNMPComponentId, "SNMP", "SNMPv3_PRIV_PASSPHRASE_Profile_" + i);
			}
		}
	}

	/**
	 * Any exception while reading the flag, such as a missing or unparsable key, counts as
	 * disabled.
	 */
	private boolean isv1Enabled() {
		ConfigurationManager theCM = ConfigurationService.getInstance().getConfigurationManager();
		boolean isEnabled = false;
		try {
			isEnabled = theCM.getBoolean("SNMP", "SNMPv1_Enabled");
		} catch (Exception e) {
			logger.warn("isEnabled not set, using default NO");
		}
		return isEnabled;		
	}
	/**
	 * Same rule as isv1Enabled: a missing or bad SNMPv3_Enabled key counts as disabled.
	 */
	private boolean isv3Enabled() {
		ConfigurationManager theCM = ConfigurationService.getInstance().getConfigurationManager();
		boolean isEnabled = false;
		try {
			isEnabled = theCM.getBoolean("SNMP", "SNMPv3_Enabled");
		} catch (Exception e) {
			logger.warn("isEnabled not set, using default NO");
		}
		return isEnabled;		
	}

	// helper, logging a message through the event generator
	private void logEventLogMsg(String msgKey, Object[] args) {
		// Without a registered IEventGenerator, the event is written only to this class's logger.
		IEventGenerator evGen  = DataModelRegistry.getDataModel(IEventGenerator.class);
		if (evGen == null) {
			logger.error("Cannot retrieve Event Generator data model:"+msgKey+":"+args);
		} else {
			evGen.logText(msgKey, args);
		}
	}

}
