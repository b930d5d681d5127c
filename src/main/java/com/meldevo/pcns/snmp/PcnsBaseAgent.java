/*
 * Builds and runs the SNMP agent on top of the base agent, reading its settings from the "SNMP"
 * configuration section. The constructor loads a persistent engine ID, creating and storing one on
 * first use, sets the listen address from the discovery port and registers the agent with the trap
 * generator. run starts the agent only when SNMPv1 is enabled with at least one profile, or SNMPv3
 * is enabled with at least one user. The static profile methods convert between user lists and
 * numbered configuration keys for profiles 1 to 5, with SNMPv3 passphrases read through the
 * service manager's auth helper. getData creates the MIB data once, and setDataSource forwards to
 * that instance.
 */
package com.meldevo.pcns.snmp;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.snmp.utils.ApcBaseAgent;
import com.meldevo.pcns.snmp.utils.ApcSNMP4jLogFactory;
import com.meldevo.pcns.snmp.utils.ApcSNMPData;
import com.meldevo.pcns.snmp.utils.ApcSNMPv1User;
import com.meldevo.pcns.snmp.utils.ApcSNMPv3User;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.OctetString;

/**
 * Creates, configures, starts and provides access to SNMP Agent
 */
public class PcnsBaseAgent extends ApcBaseAgent {

  private static Logger logger = LogManager.getLogger(PcnsBaseAgent.class);

  /**
   * Key under which the engine ID is kept in permanent storage.
   */
  public final static ComponentID kComponentId = new ComponentID("PCNSSNMPAgent");
  
  private ConfigurationManager ini;
  /**
   * Stays null until getData runs; setDataSource depends on getData having been called first.
   */
  private PcnsSNMPData theSNMPData;
  private IDataSource theDataSource;
  public IPermanentStorage thePermanentStorage;

  // Route SNMP4J logging through the application's log factory
  static {
    // Runs once when the class loads, before any agent is built, so SNMP4J logs from the very
    // first call go through the application's factory.
    LogFactory.setLogFactory(new ApcSNMP4jLogFactory());
  }

  /**
   * Creates the agent and configures its engine ID and listen address.
   */
  public PcnsBaseAgent(File bcFile, File configFile, IDataSource ds, IPermanentStorage ps, @NonNull ServiceManager sm) throws IOException {
    // The base constructor supplies the services field read on the next lines.
    super(bcFile, configFile, sm);

    logger.info("PcnsBaseAgent: " + this);
    this.ini = services.getConfigurationManager();

    this.theDataSource = ds;
    this.thePermanentStorage = ps;

    // Use the Apc Enterprise Number
    SNMP4JSettings.setEnterpriseID(318);

    // Set an engineID
    // We are required to have an EngineID. If we don't make one up, the system
    // will make one randomly. This will cause the Engine ID to change
    // everytime we reboot. Once a change in the agent appears the NMS will
    // ignore
    // the agent. So we must provide an engineID that won't change.
    // Get the pre-defined engineID from the permanent storage, if it doesn't
    // exist - Create the engineID and save it for future use
    OctetString engineID = null;
    try {
    	// A storage exception and a null result both lead to a new engine ID being created below.
    	engineID = (OctetString) thePermanentStorage.readData(kComponentId, "localEngineID");
    } catch (StorageEntryException e) {
      logger.info("No engineID in storage, making a new one");
    }
    if (engineID == null) {
      engineID = new OctetString(MPv3.createLocalEngineID());
      try {
    	  // If this write fails, the new ID is used only for this run and a different one is made
    	  // at the next start.
    	  thePermanentStorage.writeData(kComponentId, "localEngineID", engineID);
      } catch (StorageEntryException e) {
        logger.info("unable to store snmp local engineID to permanent Storage");
      }
    }
    logger.error("SNMP Agent Engine ID:"+engineID.toString());
    super.setEngineID(engineID);

    // By default the Discovery Port is 161
    Integer discoveryPort = 161;
    // When the key is missing, the default 161 is written back, so the discovery-port check at the
    // start of run normally passes.
    if (ini.containsKey("SNMP", "SNMP_DiscoveryPort")) {
      discoveryPort = ini.getInt("SNMP", "SNMP_DiscoveryPort", discoveryPort);
    }
    else {
      ini.setProperty("SNMP", "SNMP_DiscoveryPort", discoveryPort);
    }
    address = ("0.0.0.0/" + discoveryPort);
    super.setAddress(address);
    
    // Register this agent with the trap generator
    PcnsTrapGenerator trapGen = PcnsTrapGenerator.getInstance(ps, sm);
    // The trap generator is a shared instance and sends its traps through this agent.
    trapGen.setSnmpAgent(this);
    
  }

  /**
   * Stop the agent
   */
  public synchronized void stop(){
	logger.info("stop: " + this);
	super.stop();
    // 40 = running
    while (agentState == 40){
      logger.info("stopping");
      new CountdownTimer(50L, TimeUnit.MILLISECONDS).await(this);
    }
    logger.info("stop DONE: ");
  }
  
  /**
   * 
   * @exception RuntimeException
   *              if the agent fails to start
   * @see ApcBaseAgent#run()
   */

  public synchronized void run(){
    logger.info("run: " + this);
      
    if (ini.containsKey("SNMP", "SNMP_DiscoveryPort")){
 
	  try{
	  
        // Be sure to have at least one user
        if (!((ini.containsKey("SNMP", "SNMPv1_Enabled") && ini.getBoolean("SNMP", "SNMPv1_Enabled")
                 && !getSNMPv1Profiles().isEmpty())
              || (ini.containsKey("SNMP", "SNMPv3_Enabled") && ini.getBoolean("SNMP", "SNMPv3_Enabled")
            		  && !getSNMPv3Users().isEmpty()))) {
          
          logger.warn("SNMP: No Active Users, SNMP not starting");
          
        } else {
          
          // Startup failures are reported to the application error handler
          ApplicationErrorHandler errorHandler = services.getApplicationErrorHandler();
          
          // Initialize the agent with our mib-module(s).
		  Locale proposed = Locale.getDefault();
		  ResourceBundleWrapper wrapper = Utils.getWebServerResourceBundle(proposed);

          try{
            // The system OID and description are set before super.run().
            super.setSysOID(PcnsSNMPData.SystemOID);
            String sysDescr = Utils.getResourceString(wrapper, "SNMP.sysDesc");
            super.setSysDescr(new OctetString(sysDescr));
            super.run();
            super.getSnmpv2MIB().setName(new OctetString("PowerChute Network Shutdown Agent"));
          
          } catch (RuntimeException e){
            
        	// A bind failure means the port is taken; any other cause is reported with its
        	// message.
        	if (e.getCause() instanceof BindException) {
              errorHandler.put(Utils.getResourceString(wrapper, "SNMP.PortInUse")); 
              logger.error("SNMP Port " + address + " already In use.  Free up the port, or configure SNMP for an alternate Port");
            } else {
              logger.error("SNMP failed to start because:" + e.getLocalizedMessage());
              errorHandler.put("Unable to start SNMP Service because:" + e.getLocalizedMessage());
            }
            // 30 = stopped
            agentState = 30;
            // Marks the agent stopped before rethrowing, so a later stop() call doesn't wait on a
            // running state that never ends.
            throw (e);
          }
        }
          
      } catch (NoSuchElementException | ConversionException e) {
        // Configuration errors are only logged; the agent stays unstarted and run returns
        // normally.
        logger.error("Corrupt configuration settings for SNMP in ini file:" +
                                  e.getLocalizedMessage());
      }
    } else {
      logger.warn("SNMP is not confiured in the ini file");
    }
    
    logger.info("Run DONE: " + this);
    
  }

  public void setDataSource(IDataSource ds) {
    this.theDataSource = ds;
    theSNMPData.setDataSource(ds);
  }

  public synchronized ApcSNMPData getData(MOFactory moFactory) {
    // Only the first call's moFactory is used; later calls return the same instance and ignore
    // their argument.
    if (theSNMPData == null) {
      theSNMPData = new PcnsSNMPData(moFactory, theDataSource, thePermanentStorage, services);
    }
    return theSNMPData;
  }

  protected void unregisterManagedObjects(){
	  // Left empty, so no managed objects are unregistered.
	  return;
  }

  protected void registerSnmpMIBs(){
	  super.registerSnmpMIBs();
  }

  public Vector<ApcSNMPv1User> getSNMPv1Profiles(){
	  // Returns an empty list when the flag is false or missing.
	  if(ini.getBoolean("SNMP", "SNMPv1_Enabled", false)){
	      return getSNMPv1ProfilesStatic(ini);
	  }
	  return new Vector<ApcSNMPv1User>();
  }
  

  public static Vector<ApcSNMPv1User> getSNMPv1ProfilesStatic(ConfigurationManager ini){
	  logger.debug("getSNMPv1ProfilesStatic() - start");
	  
	  final int MAX_PROFILES = 5;
	  Vector<ApcSNMPv1User> userList = new Vector<ApcSNMPv1User>();
      // Profiles are numbered from 1 and reading stops at the first missing access-type key: with
      // profiles 1, 2 and 4 set, only 1 and 2 load.
      for (int i=1; i <= MAX_PROFILES; i++){
        String base="SNMPv1_AccessType_Profile_"+i;
        if (ini.containsKey("SNMP", base)){
          try{
            String user = ini.getString("SNMP", "SNMPv1_Name_Profile_"+i);
            // Names are HTML-escaped before use, so "a&b" becomes "a&amp;b".
            String sUser = StringEscapeUtils.escapeHtml4(user);
        	String accessType = ini.getString("SNMP", "SNMPv1_AccessType_Profile_"+i);          
            String allowedHost = ini.getString("SNMP", "SNMPv1_NMS_Profile_"+i);
          	// An empty or missing NMS host becomes 0.0.0.0.
          	if (allowedHost == null || allowedHost.length() == 0){
          		allowedHost = "0.0.0.0";
          	}
            // The access type is matched to an AccessType constant name regardless of case.
            ApcSNMPv1User pcnsUser = new ApcSNMPv1User(sUser, ApcSNMPv1User.AccessType.valueOf(accessType.toUpperCase()), allowedHost);
            userList.add(pcnsUser);
          }
          catch (ConversionException e){
            // Only this profile is skipped; the loop goes on to the next number.
            logger.error("Unable to create profile "+i+" from ini becasue:" + e.getLocalizedMessage());
          }
          
        } else {
          break;
          
        }
      }
      // A sixth profile is reported but never loaded.
      if (ini.containsKey("SNMP", "SNMPv1_Name_Profile_"+(MAX_PROFILES+1))){
        logger.error("Only 5 SNMPV1 Profiles supported.  Ignoring the extra profiles");
      }
      
      logger.debug("getSNMPv1ProfilesStatic() - end");
      
      return userList;
      
    }
    
  public static void setSNMPv1ProfilesStatic(Vector<ApcSNMPv1User> userVector, ConfigurationManager ini){
        
	  // Store the new info in the Profile Records
      int profile = 0;
      // Profiles are renumbered 1..n in list order, so removing profile 2 from three moves the old
      // third into slot 2.
      for (ApcSNMPv1User user : userVector) {
          profile++;
        ini.setProperty("SNMP", "SNMPv1_Name_Profile_"+profile, user.getName());
        ini.setProperty("SNMP", "SNMPv1_AccessType_Profile_"+profile, user.getAccessType().toString());
        ini.setProperty("SNMP", "SNMPv1_NMS_Profile_"+profile, user.getNMS());
      }
      profile++;
      
      // Clear any remaining unused Profile Records
      while (ini.containsKey("SNMP", "SNMPv1_Name_Profile_"+profile)){
    	  ini.clearProperty("SNMP", "SNMPv1_Name_Profile_"+profile);
        ini.clearProperty("SNMP", "SNMPv1_AccessType_Profile_"+profile);
        profile++;
      }
      
    }
    
  public Vector<ApcSNMPv3User> getSNMPv3Users(){
	  // Returns an empty list when SNMPv3 is disabled or the flag is missing.
	  if(ini.getBoolean("SNMP", "SNMPv3_Enabled", false)){
	      return getSNMPv3UsersStatic(thePermanentStorage,ini);
	  }
	  return new Vector<ApcSNMPv3User>();
  }
  
  public static Vector<ApcSNMPv3User> getSNMPv3UsersStatic(IPermanentStorage storage, ConfigurationManager ini){
    logger.debug("getSNMPv3UsersStatic");

    final int MAX_PROFILES = 5;
    Vector<ApcSNMPv3User> users = new Vector<ApcSNMPv3User>();
    for (int i=1; i <= MAX_PROFILES; i++){
      String base="SNMPv3_Name_Profile_"+i;
      // SNMPv3 profiles are detected by their name key; SNMPv1 profiles by their access-type key.
      if (ini.containsKey("SNMP", base)){
        try{
          String name        = ini.getString("SNMP", "SNMPv3_Name_Profile_"+i);
          String sName = StringEscapeUtils.escapeHtml4(name);
          ApcSNMPv3User.AuthProtocol authProtocol = ApcSNMPv3User.AuthProtocol.valueOf(ini.getString("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_"+i).toUpperCase());
          ApcSNMPv3User.PrivProtocol privProtocol = ApcSNMPv3User.PrivProtocol.valueOf(ini.getString("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_"+i).toUpperCase());

          // Passphrases are looked up by profile number through the auth helper, not read from
          // this section.
          String authPassphrase = ServiceManager.getInstance().getAuthHelper().getSNMPAuthPassphrase(i);
          String privPassphrase = ServiceManager.getInstance().getAuthHelper().getSNMPPrivPassphrase(i);

          // With storage present, a non-NONE protocol needs a passphrase of 8 to 32 characters: a
          // 7-character one skips the profile. The auth check runs first, so only one error is
          // logged per profile.
          if(storage != null && authProtocol != ApcSNMPv3User.AuthProtocol.NONE && 
              (authPassphrase == null || authPassphrase.length() < 8 || authPassphrase.length() > 32)){
            logger.error("Invalid Auth password for Profile "+i+" (" + sName + ")");
          }else if (storage != null && privProtocol != ApcSNMPv3User.PrivProtocol.NONE && 
              (privPassphrase == null || privPassphrase.length() < 8 || privPassphrase.length() > 32)){
            logger.error("Invalid Priv password for Profile "+i+" (" + sName + ")");
          }else{
        	String accessType = ini.getString("SNMP", "SNMPv3_ACCESS_TYPE_Profile_"+i);
            ApcSNMPv3User pcnsUser = new ApcSNMPv3User(
            	sName,
            	authProtocol,
            	authPassphrase,
            	privProtocol,
            	privPassphrase,
            	ApcSNMPv1User.AccessType.valueOf(accessType.toUpperCase()));
            users.add(pcnsUser);
          }
        } catch (ConversionException e){
          logger.error("Unable to create profile "+i+" from ini becasue:" + e.getLocalizedMessage());
        }    
      }else{
        break;  // Stop at the first record that is not configured.
      }
    }
      
    if (ini.containsKey("SNMP", "SNMPv3_Name_Profile_"+(MAX_PROFILES+1))){
       logger.error("Only 5 SNMPV3 Profiles supported.  Ignoring the extra profiles");
    }
    
    logger.debug("getSNMPv3UsersStatic DONE");
    
    return users;
  }
    
  public static void setSNMPv3UsersStatic(Vector<ApcSNMPv3User> userVector, IPermanentStorage storage, ConfigurationManager ini){

    // Store the new info in the Profile Records
    int profile = 0;
    for (ApcSNMPv3User user : userVector) {
      profile++;
      ini.setProperty("SNMP", "SNMPv3_Name_Profile_"+profile, user.getName());
      ini.setProperty("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_"+profile, user.getAuthProt().toString());
      ini.setProperty("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_"+profile, user.getPrivProt().toString());

      // A blank passphrase leaves the value the auth helper already holds for this profile as it
      // is.
      if(StringUtils.isNotBlank(user.getAuthPass())) {
        ServiceManager.getInstance().getAuthHelper().setSNMPAuthPassphrase(profile,user.getAuthPass());    
        ini.clearProperty("SNMP", "SNMPv3_AUTH_PASSPHRASE_Profile_"+profile);
        ini.setProperty("SNMP", "SNMPv3_AUTH_PASSPHRASE_Profile_"+profile, user.getAuthPass());
        ini.clearProperty("SNMP", "SNMPv3_AUTH_PASSPHRASE_Profile_"+profile);
      }

      if(StringUtils.isNotBlank(user.getPrivPass())){
    	ServiceManager.getInstance().getAuthHelper().setSNMPPrivPassphrase(profile,user.getPrivPass());
        ini.clearProperty("SNMP", "SNMPv3_PRIV_PASSPHRASE_Profile_"+profile);
        ini.setProperty("SNMP", "SNMPv3_PRIV_PASSPHRASE_Profile_"+profile, user.getPrivPass());
        ini.clearProperty("SNMP", "SNMPv3_PRIV_PASSPHRASE_Profile_"+profile);
      }
      
      ini.setProperty("SNMP", "SNMPv3_ACCESS_TYPE_Profile_"+profile, user.getAccessType().toString());
    }

    // Clear any remaining unused Profile Records
    profile++;
    // Each leftover profile loses all six keys and its stored auth and priv passphrases.
    while (ini.containsKey("SNMP", "SNMPv3_Name_Profile_"+profile)) {
      ini.clearProperty("SNMP", "SNMPv3_Name_Profile_"+profile);
      ini.clearProperty("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_"+profile);
      ini.clearProperty("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_"+profile);
      ini.clearProperty("SNMP", "SNMPv3_AUTH_PASSPHRASE_Profile_"+profile);
      ini.clearProperty("SNMP", "SNMPv3_PRIV_PASSPHRASE_Profile_"+profile);
      ini.clearProperty("SNMP", "SNMPv3_ACCESS_TYPE_Profile_"+profile);
      
      ServiceManager.getInstance().getAuthHelper().removeSNMPAuthPassphrase(profile);
      ServiceManager.getInstance().getAuthHelper().removeSNMPPrivPassphrase(profile);
      profile++;
    }

  }

}
