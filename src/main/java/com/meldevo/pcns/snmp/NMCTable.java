/*
 * Exposes a read-only SNMP table whose rows are built on demand from the "NetworkManagementCard"
 * configuration section; no rows are held in memory. The row count comes from probing address keys
 * 0, 1, 2 and so on until one is missing. getRow turns the 1-based OID index into a 0-based key
 * index and fills three columns: the index, the card's IP address and an outlet group. The add,
 * remove, clear and factory methods do nothing or return null, so rows can't be changed through
 * the table.
 */
package com.meldevo.pcns.snmp;

import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.snmp.utils.ApcTableVirtualModel;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.agent.mo.MOTableRowFactory;
import org.snmp4j.agent.mo.MOTableRowFilter;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * This class creates a virtual table to report Network Management Card attributes in the 
 * UPS NMC Table
 */
public class NMCTable extends ApcTableVirtualModel<MOMutableTableRow> {

	private static Logger logger = LogManager.getLogger(NMCTable.class);
	/**
	 * Configuration read on every getRowCount and getRow call; nothing is cached, so configuration
	 * edits show up on the next query.
	 */
	ConfigurationManager ini;
	
	public NMCTable(ConfigurationManager ini) {
		super();
		this.ini = ini;
		// Column syntaxes: 2 = integer, 64 = IP address
		addColumnType(2, MOAccessImpl.ACCESS_READ_ONLY);
		// Column order must match the order getRow fills its Variable array: index, address,
		// outlet group.
		addColumnType(64, MOAccessImpl.ACCESS_READ_ONLY);
		addColumnType(2, MOAccessImpl.ACCESS_READ_ONLY);
	}

	@Override
	public int getRowCount() {
		boolean exists = true;
		int count = 0;
		while (exists){
			// Counting stops at the first missing key: with address keys 0, 1 and 3 present the
			// count is 2, and entry 3 is never reported.
			exists = ini.containsKey("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(count));
			if (exists) count++;
	    }
		return count;
	}

	
	@Override
	public MOMutableTableRow getRow(OID index) {
		Variable vars[] = new Variable[3];
		// Expects a single-component index: OID "2" parses to row 2.
		int i = Integer.valueOf(index.toString()).intValue();
		// Row indexes are 1-based, so row 1 reads configuration key 0; index 0 or anything above
		// the current count falls through to null.
		if (i > 0 && i <= getRowCount()){
			try{
				vars[0] = new Gauge32(i);
				String nmcAddress = ini.getString("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(i-1));
				vars[1] = new IpAddress(nmcAddress);
				// A card with no outlet group key reports outlet group 0.
				if (!ini.containsKey("NetworkManagementCard", ConfigurationKeys.getOutletGroupKey(i-1))){
					vars[2] = new Gauge32(0);
				}
				else {
					Integer outletGroup = ini.getInt("NetworkManagementCard", ConfigurationKeys.getOutletGroupKey(i-1));
					vars[2] = new Gauge32(outletGroup.intValue());
				}
			}
			catch (ConversionException e){
				logger.error("Unable to get NMC table value:"+e.getLocalizedMessage());			
			}
			// A new row object is built on every call, so it always reflects the current
			// configuration.
			return new DefaultMOMutableRow2PC(index, vars);
		}
		return null;
	}

	@Override
	public MOMutableTableRow addRow(MOMutableTableRow row) {
		// Rows come only from configuration, so adding or removing through SNMP has no effect.
		return null;
	}

	@Override
	public MOMutableTableRow removeRow(OID index) {
		return null;
	}

	@Override
	public void clear() {
	}

	@Override
	public void clear(MOTableRowFilter<MOMutableTableRow> filter) {
	}

	@Override
	public <F extends MOTableRowFactory<MOMutableTableRow>> void setRowFactory(
			F rowFactory) {
	}

	@Override
	public <F extends MOTableRowFactory<MOMutableTableRow>> F getRowFactory() {
		return null;
	}

	@Override
	public MOMutableTableRow createRow(OID index, Variable[] values)
			throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void freeRow(MOMutableTableRow row) {
	}

}
