package com.meldevo.m11.components.SNMPAgent.Util;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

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

/**
 * This class is similar to the BaseAgent class provided by snmp4j.
 * The communities, users, views and notification targets are built from
 * the profiles and users supplied by the derived class rather than from
 * a config file.
 */

abstract public class ApcBaseAgent extends BaseAgent {
   /**
    * This obtains an appender for logging our messages
    */
   private static Logger logger = LogManager.getLogger(ApcBaseAgent.class);

   /**
    * This defines the address to listen on.
    */
   protected String address;

   /**
    * The time at which this class was loaded. It is a class member so
    * that it is not reset when a new agent instance is created.
    */
   public static long start = System.currentTimeMillis();

   /**
    * This is our SNMP Engine ID. It is shared by all instances, so
    * only one engine ID is generated.
    */
   private static OctetString engineID = null;

   /**
    * The run is skipped once the agent is stopped, so a stop issued before the agent thread starts
    * leaves the agent stopped. An IOException from init is logged and leaves the agent stopped
    * without going on to finishInit and the run loop.
    */
   @Override
   public synchronized void run() {
      logger.debug("run");

      if (agentState == STATE_STOPPED) {
         logger.debug("Already stopped");
         return;
      }
      try {
         this.init();
      }
      catch (java.io.IOException e) {
         logger.error("Error initialising the SNMP Agent:" +
                 e.getLocalizedMessage());
         agentState = STATE_STOPPED;
         return;
      }

      this.addShutdownHook();
      // Adds the "public" context to the server. The community rows built in addCommunities and
      // the v1/v2c access entries in addViews name this same context, so the three must keep
      // matching.
      getServer().addContext(new OctetString("public"));
      finishInit();
      // The cold start notification is sent only after super.run, which sets the agent running.
      super.run();

      sendColdStartNotification();
      logger.debug("run Done");

   }

   /**
    * Builds the message dispatcher with all three message processing models. The USM is built on
    * the command processor's context engine ID, so setEngineID must be called before this runs, or
    * agent is not yet set.
    */
   @Override
   /**
    * This method initialises the message dispatcher. This method has been
    * overridden as we need to use our own derived type of dispatcher and
    * register a listener for authentication failures.
    */
   protected void initMessageDispatcher() {
      logger.debug("initMessageDispatcher");

      dispatcher =
              new ExtendedMessageDispatcher();

      // MPv3 and the USM share the context engine ID, so both report the same engine identity.
      mpv3 = new MPv3(agent.getContextEngineID().getValue());

      usm = new USM(SecurityProtocols.getInstance(), agent.getContextEngineID(),
              updateEngineBoots());

      SecurityModels.getInstance().addSecurityModel(usm);
      // The default protocols are added before the session starts. The extra SHA-2 and AES
      // protocols are added later, in addUsmUser.
      SecurityProtocols.getInstance().addDefaultProtocols();

      dispatcher.addMessageProcessingModel(new MPv1());
      dispatcher.addMessageProcessingModel(new MPv2c());
      dispatcher.addMessageProcessingModel(mpv3);

      logger.debug("initMessageDispatcher initSession");
      // The session is started before the authentication failure listener is attached, so each run
      // attaches one new listener.
      super.initSnmpSession();

      // Each listener keeps its own set of failed users, so a new dispatcher starts reporting
      // failures afresh.
      ApcSNMPLogging listener = new ApcSNMPLogging();

      dispatcher.addAuthenticationFailureListener(listener);

      logger.debug("initMessageDispatcher DONE");
   }

   /**
    * Waits in one second steps while initialisation is in progress, so the stop never runs against
    * a half built agent. The method is synchronized like run, so the wait holds the monitor the
    * whole time.
    */
   @Override
   public synchronized void stop() {
      try {
         logger.debug("APCBaseAgentStop  session:" + String.valueOf(session) + this);

         while (agentState == STATE_INIT_STARTED || agentState == STATE_INIT_FINISHED) {
            logger.debug("waiting for startup to complete:" + agentState);
            Thread.sleep(1000);
         }

         logger.debug("APCBaseAgentStop agentState:" + agentState);

         // The state is set to stopped by hand, because super.stop is not called when no session
         // exists.
         if (session == null) {
            //Super.stop returns an error if the agent isnt running.
            logger.
                    debug("APCBaseAgentStop session is null, no need to stop it");
            agentState = STATE_STOPPED;
         }
         else {
            super.stop();
         }

      }
      catch (Throwable e) {
         //If we get an exception we ignore it. We are probably in a situation
         //where the agent has not been started yet and we are trying to
         //stop it. This is fine

         logger
                 .debug("Unable to stop agent, maybe its already stopped:" +
                         e.getLocalizedMessage());
      }

      // Each transport mapping is closed even after super.stop, and even when it is not listening.
      // A failure closing one mapping is logged and the loop moves on to the rest.
      if (transportMappings != null) {
         for (TransportMapping tm : transportMappings) {
            if (tm == null) {
               logger.debug("tm is null");
               continue;
            }

            if (tm.isListening() == true) {
               logger.debug("close the tm:" + tm.isListening());
               logger.debug("#################################");
            }
            else {
               logger.debug("we have a tm but it isnt listening");
            }
            try {
               tm.close();
            }
            catch (IOException e) {
               logger.error("Unable to close the transportMapping. IOException:", e);
            }
            catch (Throwable e) {
               logger.error("Unable to close the transportMapping. Throwable:", e);
            }
         }
      }
   }

   /**
    * Creates the agent with the given config and boot counter files. No
    * command processor factory is passed to the underlying BaseAgent.
    *
    * @param configFile the config file passed to the BaseAgent
    * @param bootCounterFile the boot counter file passed to the BaseAgent
    * @throws IOException
    */

   public ApcBaseAgent(final File configFile,
           final File bootCounterFile
   ) throws IOException {

      // No command processor factory is given here. The processor is set up in setEngineID
      // instead.
      super(configFile, bootCounterFile, null);

   }

   /**
    * This method returns how often the engine has been rebooted.
    *
    * @return Number of times the engine has been restarted
    */

   public int getEngineBootCount() {
      return getEngineBoots();
   }

   /**
    * This method returns the engine ID of the agent. The engine ID is
    * generated once and then kept.
    *
    * @return The engineID used by the SNMP Agent
    */

   public OctetString getEngineID() {
      // The engine ID is made lazily and kept in a static field, so every instance returns the
      // same value. The check is not synchronized.
      if (engineID == null) {
         engineID = new OctetString(MPv3.createLocalEngineID());
      }
      return engineID;
   }

   /**
    * This method _sets_ the engine ID of the SNMP agent. It also
    * recreates the command processor with this engine ID.
    *
    * @param engineID The engineID to use for this agent
    */

   protected void setEngineID(OctetString engineID) {
      // The static engine ID is replaced for every instance. A new command processor is built with
      // a pool of 10 request worker threads.
      ApcBaseAgent.engineID = engineID;
      agent = new ExtendedCommandProcessor(engineID);
      agent.setWorkerPool(ThreadPool.create("SNMPRequestPool", 10));
   }

   /**
    * Sets the address that this listens on
    *
    * @param address The address to listen on.
    */

   public void setAddress(String address) {
      this.address = address;
   }

   abstract public ApcSNMPData getData(MOFactory moFactory);

   @Override
   /**
    * Registers the SNMP data model with the server of this agent.
    */
   protected void registerManagedObjects() {
      logger.debug("registerManagedObjects()");
      // The SNMPv2 textual conventions are added to the shared factory before the data model is
      // built from it, because the model's objects may depend on them.
      MOFactory moFactory = DefaultMOFactory.getInstance();

      DefaultMOFactory.addSNMPv2TCs(moFactory);
      ApcSNMPData moData = getData(moFactory);

      try {
         // Registers with a null context. Duplicates raised out of registerMOs are logged and
         // ignored, so registering a second time is harmless.
         moData.registerMOs(server, null);
      }
      catch (DuplicateRegistrationException e) {
         //Do not reregister objects on context.
         logger.debug("Duplicate Registration of OIDs" + e.getLocalizedMessage());
      }
   }

   public abstract Vector<ApcSNMPv1User> getSNMPv1Profiles();

   public abstract Vector<ApcSNMPv3User> getSNMPv3Users();


   /**
    * This method defines the notification targets from the SNMPv1
    * profiles. Any profile that is disabled or has no NMS configured
    * will not be added to the list.
    *
    * @param snmpTargetMIB
    * @param snmpNotificationMIB
    */

   protected void addNotificationTargets(SnmpTargetMIB snmpTargetMIB,
           SnmpNotificationMIB snmpNotificationMIB) {
      logger.debug("addNotificationTargets()");
      snmpTargetMIB.addDefaultTDomains();

      /******************************************
       * FOR EACH USER WITH SNMPv1 PROFILE SETTINGS
       ******************************************/

      int nmsIndex = 0;
      for (ApcSNMPv1User user : getSNMPv1Profiles()) {
         OctetString address;

         /*******************************************
          * IS THE USER CONFIGURATION ENABLED?
          ********************************************/
         if (user.getAccessType() == ApcSNMPv1User.AccessType.DISABLED) {
            continue;
         }

         // If the NMS is not configure don't add an entry
         if (user.getNMS().equals("0.0.0.0")) {
            continue;
         }

         {
            try {
               UdpAddress s = new UdpAddress(user.getNMS() + "/" + 1234);

               address = new OctetString(s.getValue());
            }
            catch (IllegalArgumentException e) {
               //If we fail the conversion then provide it with a blank entry
               address = new OctetString("");
            }

            OctetString targetName = new OctetString("ipv4nms" + (nmsIndex++));
            snmpTargetMIB.addTargetAddress(
                    targetName,
                    TransportDomains.transportDomainUdpIpv4,
                    address,
                    200, 1,
                    new OctetString("trans-" + user.getName()),
                    new OctetString("v2cParams"),
                    StorageType.volatile_);

            // SNMP target address extension entry
            Variable[] addrValues = new Variable[]{
                   new OctetString(new UdpAddress("255.255.255.255/0").getValue()),
                      //Address mask
                   new Integer32(490) //Maximum message size
            };
            // The index must be the same target name that the row above was added under.
            MOTableRow ext =
                    getSnmpCommunityMIB().getSnmpTargetAddrExtEntry().
                    createRow(targetName.toSubIndex(true), addrValues);
            getSnmpCommunityMIB().getSnmpTargetAddrExtEntry().addRow(ext);
         }
      }

      // Source address filtering lets a community be used only from the addresses its transport
      // tag resolves to.
      getSnmpCommunityMIB().setSourceAddressFiltering(true);
   }


   /**
    * Puts each enabled v1/v2c profile into a read only or read write group by community name. Puts
    * each enabled v3 user into a group chosen by which of the auth and priv OIDs are set, with an
    * RO variant unless the user is READWRITE. Then adds access entries and views for every group.
    */
   @Override
   protected void addViews(VacmMIB vacm) {

      /**********************************************************
       * ADD entries to our VACM config for each SNMPv1/v2c user.
       * If disabled do not add an entry
       * *********************************************************
       */

      for (ApcSNMPv1User user : getSNMPv1Profiles()) {
         if (user.getAccessType() == ApcSNMPv1User.AccessType.DISABLED) {
            continue;
         }
         OctetString theSecurityGroupName;

         switch (user.getAccessType()) {
         case READONLY:
            theSecurityGroupName = new OctetString("v1v2ReadOnlyGroup");
            break;
         case READWRITE:
            theSecurityGroupName = new OctetString("v1v2ReadWriteGroup");
            break;
         // Only DISABLED could reach here, and it is skipped above, so "noSN" is never used in
         // practice.
         default:
            theSecurityGroupName = new OctetString("noSN");
            ;
         }
         vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv1, new OctetString(
                 user.getName()), theSecurityGroupName, StorageType.nonVolatile);
         vacm.addGroup(SecurityModel.SECURITY_MODEL_SNMPv2c, new OctetString(
                 user.getName()), theSecurityGroupName, StorageType.nonVolatile);
      }

      /************************************************
       * for each defined V3 User add the user to the security group.
       ************************************************
       */

      for (ApcSNMPv3User user : getSNMPv3Users()) {

         // The v3 user's access type is the same AccessType enum used by the v1 profiles.
         if (user.getAccessType() == ApcSNMPv1User.AccessType.DISABLED) {
            continue;
         }

         logger.debug(" Group for user:" + user.getName());

         if (user.getAuthOID() != null && user.getPrivOID() != null) {
             logger.debug(" v3AuthGroup");

             if(user.getAccessType().equals(ApcSNMPv1User.AccessType.READWRITE)){
                 vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(
                         user.getName()), new OctetString("v3AuthGroup"),
                         StorageType.nonVolatile);
             }else{
                 vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(
                         user.getName()), new OctetString("v3AuthGroupRO"),
                         StorageType.nonVolatile);
             }

         }
         else if (user.getAuthOID() != null && user.getPrivOID() == null) {
            logger.debug(" v3noPrivGroup");

             if(user.getAccessType().equals(ApcSNMPv1User.AccessType.READWRITE)){
                 vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(
                         user.getName()), new OctetString("v3noPrivGroup"),
                         StorageType.nonVolatile);
             }else{
                 vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(
                         user.getName()), new OctetString("v3noPrivGroupRO"),
                         StorageType.nonVolatile);
             }
         }
         else if (user.getAuthOID() == null && user.getPrivOID() == null) {
            logger.debug(" v3noAuthGroup");

             if(user.getAccessType().equals(ApcSNMPv1User.AccessType.READWRITE)){
                 vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(
                         user.getName()), new OctetString("v3noAuthGroup"),
                         StorageType.nonVolatile);
             }else{
                 vacm.addGroup(SecurityModel.SECURITY_MODEL_USM, new OctetString(
                         user.getName()), new OctetString("v3noAuthGroupRO"),
                         StorageType.nonVolatile);
             }

         }
         else {
            // Reached when a priv OID is set without an auth OID. That user is left with no group,
            // so it has no access.
            logger.error("no group added");
         }
      }
      /************************************************
       * Now we have added any users we will try and add the views.
       ************************************************
       */

      vacm.addAccess(new OctetString("v1v2ReadOnlyGroup"),
              new OctetString("public"), SecurityModel.SECURITY_MODEL_ANY,
              SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
              new OctetString("fullReadView"),
              null,
              new OctetString("fullNotifyView"), StorageType.nonVolatile);

      vacm.addAccess(new OctetString("v1v2ReadWriteGroup"),
              new OctetString("public"), SecurityModel.SECURITY_MODEL_ANY,
              SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
              new OctetString("fullReadView"),
              new OctetString("fullWriteView"),
              new OctetString("fullNotifyView"), StorageType.nonVolatile);


      // The v3 entries use the empty default context and match the security level exactly. A
      // user's group must therefore agree with the level its auth and priv settings produce.
      vacm.addAccess(new OctetString("v3AuthGroup"),
              new OctetString(), SecurityModel.SECURITY_MODEL_USM,
              SecurityLevel.AUTH_PRIV, MutableVACM.VACM_MATCH_EXACT,
              new OctetString("fullReadView"),
              new OctetString("fullWriteView"),
              new OctetString("fullNotifyView"), StorageType.nonVolatile);

      vacm.addAccess(new OctetString("v3noPrivGroup"),
              new OctetString(), SecurityModel.SECURITY_MODEL_USM,
              SecurityLevel.AUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
              new OctetString("fullReadView"),
              new OctetString("fullWriteView"),
              new OctetString("fullNotifyView"), StorageType.nonVolatile);

      vacm.addAccess(
              new OctetString("v3noAuthGroup"),
              new OctetString(), SecurityModel.SECURITY_MODEL_USM,
              SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
              new OctetString("fullReadView"),
              new OctetString("fullWriteView"),
              new OctetString("fullNotifyView"), StorageType.nonVolatile);

      vacm.addAccess(new OctetString("v3AuthGroupRO"),
              new OctetString(), SecurityModel.SECURITY_MODEL_USM,
              SecurityLevel.AUTH_PRIV, MutableVACM.VACM_MATCH_EXACT,
              new OctetString("fullReadView"),
              null,
              new OctetString("fullNotifyView"), StorageType.nonVolatile);

      vacm.addAccess(new OctetString("v3noPrivGroupRO"),
              new OctetString(), SecurityModel.SECURITY_MODEL_USM,
              SecurityLevel.AUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
              new OctetString("fullReadView"),
              null,
              new OctetString("fullNotifyView"), StorageType.nonVolatile);

      vacm.addAccess(
              new OctetString("v3noAuthGroupRO"),
              new OctetString(), SecurityModel.SECURITY_MODEL_USM,
              SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
              new OctetString("fullReadView"),
              null,
              new OctetString("fullNotifyView"), StorageType.nonVolatile);


      // All three views include the whole tree under 1.3. A group's write access depends only on
      // whether a write view is set, and null means no write access.
      vacm.addViewTreeFamily(new OctetString("fullReadView"),
              new OID("1.3"), new OctetString(),
              VacmMIB.vacmViewIncluded, StorageType.nonVolatile);

      vacm.addViewTreeFamily(new OctetString("fullWriteView"),
              new OID("1.3"), new OctetString(),
              VacmMIB.vacmViewIncluded, StorageType.nonVolatile);

      vacm.addViewTreeFamily(new OctetString("fullNotifyView"),
              new OID("1.3"), new OctetString(),
              VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
   }

   /**
    * This method adds the enabled V3 Users to the USM and registers the
    * additional authentication and privacy protocols.
    *
    * @param localEngineUSM
    */

   protected void addUsmUser(USM localEngineUSM) {
      // A null password is passed as a null key for its protocol. The user is added with a null
      // engine ID, so it applies to the local engine.
      for (ApcSNMPv3User user : getSNMPv3Users()) {
         if (user.getAccessType() == ApcSNMPv1User.AccessType.DISABLED) {
            continue;
         }
         logger.debug("Adding user:" + user.getName());

         OctetString priv = null;
         OctetString auth = null;

         if (user.getAuthPass() != null) {
            auth = new OctetString(user.getAuthPass());
         }
         if (user.getPrivPass() != null) {
            priv = new OctetString(user.getPrivPass());
         }

         UsmUser om = new UsmUser(new OctetString(user.getName()),
                 user.getAuthOID(),
                 auth,
                 user.getPrivOID(),
                 priv);


         logger
                 .debug("Adding user securityname:" +
                         String.valueOf(om.getSecurityName()));

         localEngineUSM.addUser(om.getSecurityName(),
                 null,
                 om);
      }

      /*************************************************************
       * register the additional authentication and privacy protocols
       **************************************************************
       */

      SecurityProtocols.getInstance().
              addAuthenticationProtocol(
              new AuthHMAC128SHA224());

      SecurityProtocols.getInstance().
              addAuthenticationProtocol(
              new AuthHMAC256SHA384());

      SecurityProtocols.getInstance().
              addPrivacyProtocol(
              new PrivAES256With3DESKeyExtension());

      SecurityProtocols.getInstance().
              addPrivacyProtocol(
              new PrivAES192With3DESKeyExtension());

   }

   /**
    * Overridden from the base agent so that a single transport mapping
    * on the configured address is used.
    *
    * @throws IOException
    */
   @Override
   protected void initTransportMappings() throws IOException {
      logger.debug("Create new transport mappings");

      // The array is always new here, so the old mapping check below never finds anything to
      // close.
      transportMappings = new TransportMapping[1];

      Address addr = GenericAddress.parse(address);

      TransportMapping tm =
              TransportMappings.getInstance().createTransportMapping(addr);

      if (transportMappings[0] != null) {
         logger.debug("stopping the old one");
         transportMappings[0].close();
      }

      transportMappings[0] = tm;

      logger.debug("Create new transport mappings DONE");
   }

   /**
    * Deliberately empty. The managed objects stay registered when the agent stops.
    */
   @Override
   protected void unregisterManagedObjects() {
   }

   /**
    * This method adds the community names of the enabled SNMPv1 profiles
    * to support SNMPv1 and SNMPv2c access. Profiles with a configured NMS
    * get a transport tag for it.
    *
    * @param snmpCommunityMIB
    */

   protected void addCommunities(SnmpCommunityMIB snmpCommunityMIB) {

      /**************************************************************************
       * for each defined profile add the access to the community table
       **************************************************************************
       */
      for (ApcSNMPv1User user : getSNMPv1Profiles()) {
         OctetString apcTrans;
         if (user.getAccessType() == ApcSNMPv1User.AccessType.DISABLED) {
            continue;
         }

         // Profiles without an NMS get an empty transport tag, which leaves them unrestricted by
         // source address. Profiles with an NMS get a tag that matches the target rows.
         if (user.getNMS().equals("0.0.0.0")) {
            apcTrans = new OctetString();
         }
         else {
            apcTrans = new OctetString("trans-" + user.getName());
         }
         // The community name also serves as the security name, so it must equal the group member
         // name used in addViews. The row index is that name as well.
         Variable[] addrValues = new Variable[]{
                new OctetString(user.getName()), //Community Name
                new OctetString(user.getName()), //Security Name
                getEngineID(),                    //Engine ID
                new OctetString("public"),        //Context Name
                apcTrans,                         //Transport Tag
                 new Integer32(StorageType.nonVolatile), //Storage Type
                 new Integer32(RowStatus.active)         //Row Status
         };

         SnmpCommunityMIB.SnmpCommunityEntryRow row =
                 snmpCommunityMIB.
                 getSnmpCommunityEntry().
                 createRow(new OctetString(user.getName()).
                 toSubIndex(true), addrValues);
         snmpCommunityMIB.getSnmpCommunityEntry().addRow(row);
      }
      // This uses the field rather than the parameter. Both are expected to be the same MIB.
      this.snmpCommunityMIB.setSourceAddressFiltering(true);
   }
}
