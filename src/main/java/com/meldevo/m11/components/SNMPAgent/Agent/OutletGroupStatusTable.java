/*
 * Publishes a read-only status view of each switched outlet group as an SNMP table, with rows
 * numbered from 1 over the data model's zero-based group list. Each getRow call reads the group's
 * current name, state, main-outlet flag and raw status word and builds a fresh row. The status
 * word appears twice: once reduced to an on/off value and once as a 32-character bit string. Every
 * method that would add, remove, clear or create rows does nothing and returns null where a value
 * is needed, so the row set always follows the data model.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTableVirtualModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.agent.mo.MOTableRowFactory;
import org.snmp4j.agent.mo.MOTableRowFilter;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class OutletGroupStatusTable extends ApcTableVirtualModel<MOMutableTableRow> {

	private static Logger logger = LogManager.getLogger(OutletGroupStatusTable.class);

	public OutletGroupStatusTable()
	{
		// All six columns are read-only, and their order matches the values array built in getRow.
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);	// outletGroupIndex
		addColumnType(SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY);	// outletName
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);  // outletState
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);  // functionalOutlet
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);  // mainOutlet_enabled
		addColumnType(SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY);	// outletStatusBF
	}

	@Override
	public int getRowCount() {

		// The count falls back to 0 when no outlet system is registered.
		int count = 0;
		
		IOutletSystem outletSystemApi = DataModelRegistry.getDataModel(IOutletSystem.class);
		if(outletSystemApi!=null)
			count = outletSystemApi.getAllOutletGroups().size();
		
		logger.debug("getRowCount:"+count);
		
		return count;
	}

	@Override
	public MOMutableTableRow getRow(OID index) {

		IOutletSystem outletSystemApi = DataModelRegistry.getDataModel(IOutletSystem.class);

		int i = Integer.valueOf(index.toString());

		logger.debug("getRow:" + i);

		ISwitchedOutletGroup outletGroup = null;
		// An index outside 1 to the group count, or a missing outlet system, yields a null row
		// instead of a list lookup.
		if(outletSystemApi!=null && i >= 1 && i <= outletSystemApi.getAllOutletGroups().size())
			outletGroup = outletSystemApi.getAllOutletGroups().get((i - 1));
		if( outletGroup==null)
			return null;

		Variable[] values = new Variable[6];
			values[0] = new Integer32(i); // outletGroupIndex
			values[1] = getSafeOctetString(outletGroup.getOutletName()); // outletName
			// The state is off (2) when the status word has no bits set other than the STATE_OFF
			// bit, which includes a status of 0. Any other set bit reports on (1).
			if ((outletGroup.getOutletStatus() & ISwitchedOutletGroup.OutletStatusBF_bit.STATE_OFF.getuLBitFieldValue()) ==
				outletGroup.getOutletStatus()) 
				values[2] = new Integer32(2); // state off 
			else 
				values[2] = new Integer32(1); // state on
			values[3] = new Integer32(2); // functionalOutlet always functional 
			if(outletGroup.isMainOutlet()) values[4] = new Integer32(2); else values[4] = new Integer32(1); // mainOutlet_enabled

		    // convert to binary string
			String bValue = Integer.toBinaryString(outletGroup.getOutletStatus());
			// pad the string to ensure 32-Bit
			String paddedBinaryString = String.format("%1$32s", bValue).replace(' ', '0');
			// OctetString is LSD at the 1st position therefore build the reverse
			StringBuilder stringBuilder2 = new StringBuilder(paddedBinaryString).reverse();
		values[5] = getSafeOctetString(stringBuilder2.toString());	// outletStatusBF
		
		// A plain two-phase row is enough because every column is read-only.
		return new DefaultMOMutableRow2PC(index, values);
	}

	/**
	 * The mutating overrides below are no-ops, so SNMP row creation and removal have no effect on
	 * this table.
	 */
	@Override
	public MOMutableTableRow addRow(MOMutableTableRow row) {
		return null;
	}

	@Override
	public void clear() {
	}

	@Override
	public void clear(MOTableRowFilter<MOMutableTableRow> filter) {
	}

	@Override
	public MOMutableTableRow createRow(OID index, Variable[] values) throws UnsupportedOperationException {
		return null;
	}

	@Override
	public void freeRow(MOMutableTableRow row) {
	}

	@Override
	public <F extends MOTableRowFactory<MOMutableTableRow>> F getRowFactory() {
		return null;
	}

	@Override
	public MOMutableTableRow removeRow(OID rowIndex) {
		return null;
	}

	@Override
	public <F extends MOTableRowFactory<MOMutableTableRow>> void setRowFactory(F rowFactory) {
	}

}
