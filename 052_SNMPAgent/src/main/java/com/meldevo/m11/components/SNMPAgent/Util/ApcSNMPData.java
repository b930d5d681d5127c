package com.meldevo.m11.components.SNMPAgent.Util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.ManagedObject;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * This is the superclass that all APC data models need to derive from.
 *
 */

public abstract class ApcSNMPData implements MOGroup {
   /**
    * The logging class for the abstract ApcSNMPData class
    */
   private static final Logger logger =
           LogManager.getLogger(ApcSNMPData.class);
   /**
    * Contains a map of the defined managedObjects. The map is keyed
    * by the OID
    */
   protected Map<OID, MOScalar> moMap = new LinkedHashMap<OID, MOScalar>();

   /**
    * Tables that are built and registered after the scalars in registerMOs.
    */
   protected Vector<ApcTable> tables = new Vector<ApcTable>();
   private final Map<OctetString, Vector<ManagedObject>> builtTables = new LinkedHashMap<OctetString, Vector<ManagedObject>>();

   /**
    * This creates and initialises the managed objects structure.
    *
    * @param moFactory The factory from which the managed objects will be
    * added to the heirarchy of MOs
    */

   protected abstract void createMO(MOFactory moFactory);


   /**
    * This method registers all of the objects for a server or context.
    * Duplicate registrations are logged and skipped.
    *
    * @param server  the server that the MOs are registered to
    * @param context the appropriate SNMP context
    * @throws DuplicateRegistrationException
    */
   public void registerMOs(MOServer server, OctetString context)
           throws DuplicateRegistrationException {

      /**********************************************
       * register multiple scalar values in moMap
       **********************************************
       */

      for (Map.Entry<OID, MOScalar> p : moMap.entrySet()) {
         // Each duplicate is logged and skipped, so one clash does not stop the remaining objects
         // from registering. The declared exception is never thrown out of the method.
         try {
            server.register((ManagedObject) p.getValue(), context);
         }
         catch (DuplicateRegistrationException e) {
            logger.error(e);
         }
      }


      /**********************************************
       * register the tables
       **********************************************
       */
      for (ApcTable table : tables) {
         try {
            // build is called again on each registration.
            ManagedObject built = table.build();
            server.register(built, context);
            builtTables.computeIfAbsent(context, k -> new Vector<ManagedObject>()).add(built);
         }
         catch (DuplicateRegistrationException e) {
            logger.error(e);
         }
      }
   }

   /**
    * This method unregisters all of the scalar objects for a server
    * or context.
    *
    * @param server  the server that the MOs are registered to
    * @param context the appropriate SNMP v3 context
    */
   public void unregisterMOs(MOServer server, OctetString context) {
      // The scalars and the tables built for this context are unregistered.
      for (Map.Entry<OID, MOScalar> p : moMap.entrySet()) {
         server.unregister((ManagedObject) p.getValue(), context);
      }
      Vector<ManagedObject> built = builtTables.remove(context);
      if (built != null) {
         for (ManagedObject mo : built) {
            server.unregister(mo, context);
         }
      }
   }

   /**
    * Convert a string into an OID value.
    *
    * @param tmpStr the string to convert
    * @return the OID value corresponding to the tmpStr
    */

   public static OID strToOID(String tmpStr) {
      return new OID(tmpStr);
   }

}
