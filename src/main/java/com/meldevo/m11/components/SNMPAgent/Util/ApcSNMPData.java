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
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * Raw SNMP scalar MO collection.
 *
 * Typesafe access to get and set and validation.
 */
public abstract class ApcSNMPData implements MOGroup
{
    // Logger for this class
    private static final Logger logger = LogManager.getLogger(ApcSNMPData.class);

    /**
     * Map of the objects we control
     */
    protected Map<OID,MOScalar> moMap = new LinkedHashMap<OID,MOScalar>();

    /**
     * Vector of tables for this data
     */
    protected Vector<ApcTable> tables = new Vector<ApcTable>();
    private final Map<OctetString, Vector<ManagedObject>> builtTables = new LinkedHashMap<OctetString, Vector<ManagedObject>>();

    /**
     * Managed object instantiator of this group.
     *
     * @param factory the MOFactory specific to this <code>MOServer</code> instance to create the managed objects
     */
    protected abstract void createMO(MOFactory factory);

    /**
     * Register all MOs of this group.
     *
     * @param server
     * @param context the SNMP context to register this group's managed objects.
     * @throws DuplicateRegistrationException
     */
    public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException
    {
        // register all of the scalar mibs
        for (Map.Entry<OID, MOScalar> oidMO : moMap.entrySet()) {
            // Each object is registered independently so one duplicate does not stop the rest.
            try {
                // LinkedHashMap keeps insertion order, so scalars register in the order createMO
                // added them.
                server.register((ManagedObject) oidMO.getValue(), context);
            }
            catch (DuplicateRegistrationException dre)
            {
                // A duplicate is logged and skipped; the exception is never propagated despite the
                // signature.
                logger.error(dre);
            }
        }

        // Register all of the tables, i.e. build the mibs from tables
        for (ApcTable table : tables) {
            try {
                // Tables are built at registration, so build runs again on each registerMOs call.
                ManagedObject built = table.build();
                server.register(built, context);
                builtTables.computeIfAbsent(context, k -> new Vector<ManagedObject>()).add(built);
            }
            catch (DuplicateRegistrationException dre)
            {
                logger.error(dre);
            }
        }
    }

    /**
     * Unregister all scalar MOs of this group.
     *
     * @param server
     * @param context the SNMP context used when this group's managed objects were registered.
     */
    public void unregisterMOs(MOServer server, OctetString context)
    {
        // Scalars and the tables built for this context are unregistered.
        for (Map.Entry<OID, MOScalar> oidMO : moMap.entrySet()) {
            server.unregister((ManagedObject) oidMO.getValue(), context);
        }
        Vector<ManagedObject> built = builtTables.remove(context);
        if (built != null) {
            for (ManagedObject mo : built) {
                server.unregister(mo, context);
            }
        }
    }

    /**
     * Current value for an OID, read through by ApcSNMPScalar.getValue on every get.
     */
    public abstract AbstractVariable getValue(final OID aOID);

    /**
     * @param oid what to validate
     * @param value what to check.
     * @return status from Validaion
     */
    public abstract int validateValue(final OID oid, final Variable value);

    /**
     *
     * @param aOID what to set
     * @param value what to set
     * @param user who is doing it.
     * @param location from where.
     * @return status from the set
     */
    public abstract int setValue(final OID aOID, final AbstractVariable value,final String user,final String location);

    /**
     * @param s - String to convert to OID
     * @return OID representation of string
     */
    public static OID strToOID(final String s)
    {
        // Throws if the text is not a valid dotted OID.
        return new OID(s);
    }

}
