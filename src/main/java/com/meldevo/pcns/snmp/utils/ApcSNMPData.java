/*
 * Groups the scalars and tables of a MIB subtree and registers them with an SNMP4J MOServer;
 * subclasses fill moMap and tables in createMO and answer reads, checks and writes through
 * getValue, validateValue and setValue. A duplicate registration is logged and skipped so the rest
 * still register. Each table is built during registerMOs, and the built objects are remembered per
 * context so unregisterMOs removes those same objects.
 */
package com.meldevo.pcns.snmp.utils;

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

/*
 * holds the data and MOs for the system
 */
public abstract class ApcSNMPData implements MOGroup {
	
	/**
	 * Prefix under the private enterprises arc 1.3.6.1.4.1 for the OIDs of this data.
	 */
	public final static OID apcOID = new OID(".1.3.6.1.4.1.318");

	private static final Logger logger = LogManager.getLogger(ApcSNMPData.class);

	/**
	 * Insertion-ordered, so scalars register in the order createMO put them in.
	 */
	protected Map<OID, MOScalar> moMap = new LinkedHashMap<OID, MOScalar>();
	protected Vector<ApcTable> tables = new Vector<ApcTable>();
	private final Map<OctetString, Vector<ManagedObject>> builtTables = new LinkedHashMap<OctetString, Vector<ManagedObject>>();
	
	protected abstract void createMO(MOFactory moFactory);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.snmp4j.agent.MOGroup#registerMOs(org.snmp4j.agent.MOServer,
	 * org.snmp4j.smi.OctetString)
	 */
	@Override
	public void registerMOs(MOServer server, OctetString context)
			throws DuplicateRegistrationException {
		for (Map.Entry<OID, MOScalar> m : moMap.entrySet()) {
			try {
				server.register((ManagedObject) m.getValue(), context);
			}
			catch (DuplicateRegistrationException e) {
				logger.error(e);
			}
		}
		for (ApcTable t : tables) {
			try {
				ManagedObject built = (ManagedObject) t.build();
				server.register(built, context);
				// Only tables that registered are recorded; the context, which may be null, is the
				// key.
				builtTables.computeIfAbsent(context, k -> new Vector<ManagedObject>()).add(built);
			}
			catch (DuplicateRegistrationException e) {
				logger.error(e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.snmp4j.agent.MOGroup#unregisterMOs(org.snmp4j.agent.MOServer,
	 * org.snmp4j.smi.OctetString)
	 */
	@Override
	public void unregisterMOs(MOServer server, OctetString context) {
		// The scalars in moMap and the tables built for this context are unregistered here.
		for (Map.Entry<OID, MOScalar> m : moMap.entrySet()) {
			server.unregister((ManagedObject) m.getValue(), context);
		}
		// Removing the entry means a second unregister for the same context finds no tables left.
		Vector<ManagedObject> built = builtTables.remove(context);
		if (built != null) {
			for (ManagedObject mo : built) {
				server.unregister(mo, context);
			}
		}
	}

	public abstract AbstractVariable getValue(OID oid);
	public abstract int validateValue(OID oid, Variable newValue);
	public abstract int setValue(OID oid, AbstractVariable newValue, String username, String user);

	public static OID strToOID(String oidString) {
		return new OID(oidString);
	}
}
