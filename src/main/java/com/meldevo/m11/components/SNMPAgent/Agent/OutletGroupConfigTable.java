/*
 * Publishes the configuration of every switched outlet group as an SNMP table with one row per
 * group. Rows are numbered from 1 and map onto the data model's zero-based outlet group list. Each
 * row is built fresh on each call from the current group state. Writes travel through
 * OutletGroupConfigRow into the data model.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.components.SNMPAgent.Util.ApcTableVirtualModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOMutableTableRow;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class OutletGroupConfigTable extends ApcTableVirtualModel<MOMutableTableRow> {

	private static Logger logger = LogManager.getLogger(OutletGroupConfigTable.class);

	/**
	 * The 14 columns are declared in the same order as the values array built in getRow. That
	 * order also gives the column numbers that OutletGroupConfigRow.setValue switches on, so
	 * adding or reordering a column means changing all three.
	 */
	public OutletGroupConfigTable() {
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY); // outletCfgIndex
		addColumnType(SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_WRITE); // outletName
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE); // turnOnCountdownSetting
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE); // turnOffCountdownSetting
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE); // stayOffCountdownSetting
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE); // minimumReturnRuntimeSetting
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY); // mainOutlet_enabled
		// Columns 7 to 11 are flags encoded as 1 for false and 2 for true, so the validator
		// rejects any other number at validation time.
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE, new ENUMValidator(1, 2)); // loadShed_UseOffDelay_enabled
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE, new ENUMValidator(1, 2)); // loadShed_ManRestartRequired_enabled
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE, new ENUMValidator(1, 2)); // timeOnBattery_supported
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE, new ENUMValidator(1, 2)); // runtimeRemaining_enabled
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE, new ENUMValidator(1, 2)); // loadThreshold_enabled
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE); // loadShedTimeOnBatterySetting
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_WRITE); // loadShedRunTimeRemainingSetting
	}
	
	@Override
	public int getRowCount() {
		// The count falls back to 0 when no outlet system is registered, which leaves the table
		// empty.
		int count = 0;
		
		IOutletSystem outletSystemApi = DataModelRegistry.getDataModel(IOutletSystem.class);
		if(outletSystemApi!=null)
			count = outletSystemApi.getAllOutletGroups().size();
		
		return count;
	}

	@Override
	public MOMutableTableRow getRow(OID index) {

		IOutletSystem outletSystemApi = DataModelRegistry.getDataModel(IOutletSystem.class);
		if(outletSystemApi==null)
			return null;

		// The index OID's text is parsed as a single integer row number.
		int i = Integer.valueOf(index.toString());

		logger.debug("getRow:" + i);

		// An index outside 1 to the group count has no row.
		if (i < 1 || i > outletSystemApi.getAllOutletGroups().size())
			return null;
		ISwitchedOutletGroup outletGroup = outletSystemApi.getAllOutletGroups().get((i - 1));
		if( outletGroup==null)
			return null;

		// Array positions 0 to 13 match the column declarations in the constructor.
		Variable[] values = new Variable[14];

			values[0] = new Integer32(i); // outletCfgIndex
			values[1] = getSafeOctetString(outletGroup.getOutletName()); // outletName
			values[2] = new Integer32(outletGroup.getTurnOnCountdownSetting()); // turnOnCountdownSetting
			values[3] = new Integer32(outletGroup.getTurnOffCountdownSetting()); // turnOffCountdownSetting
			values[4] = new Integer32(outletGroup.getStayOffCountdownSetting()); // stayOffCountdownSetting
			values[5] = new Integer32(outletGroup.getMinimumReturnRuntimeSetting()); // minimumReturnRuntimeSetting
			// Each flag is written as 2 when true and 1 when false, for example a main outlet
			// group reads as 2.
			if(outletGroup.isMainOutlet()) values[6] = new Integer32(2); else values[6] = new Integer32(1); // mainOutlet_enabled
			if(outletGroup.isLoadShed_UseOffDelay_enabled()) values[7] = new Integer32(2); else values[7] = new Integer32(1); // loadShed_UseOffDelay_enabled
			if(outletGroup.isLoadShed_ManRestartRequired_enabled()) values[8] = new Integer32(2); else values[8] = new Integer32(1); // loadShed_ManRestartRequired_enabled
			if(outletGroup.isTimeOnBattery_supported()) values[9] = new Integer32(2); else values[9] = new Integer32(1); // timeOnBattery_supported
			if(outletGroup.isRunTimeRemaining_enabled()) values[10] = new Integer32(2); else values[10] = new Integer32(1); // runtimeRemaining_enabled
			if(outletGroup.isLoadThreshold_enabled()) values[11] = new Integer32(2); else values[11] = new Integer32(1); // loadThreshold_enabled
			// If either load-shed getter throws, its column reports -1 and the rest of the row is
			// still returned.
			try {
			values[12] = new Integer32(outletGroup.getLoadShedTimeOnBatterySetting()); // loadShedTimeOnBatterySetting
			} catch (Exception e) {
				values[12] = new Integer32(-1);
			}
			try {
			values[13] = new Integer32(outletGroup.getLoadShedRunTimeRemainingSetting()); // loadShedRunTimeRemainingSetting
			} catch (Exception e) {
				values[13] = new Integer32(-1);
			}

		// The returned row is a new OutletGroupConfigRow, so a set on it reaches the data model
		// through its setValue and not through a stored row.
		return new OutletGroupConfigRow(index, values);
	}

}
