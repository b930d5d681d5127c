/*
 * Holds one row of the outlet group configuration table and pushes SNMP writes through to the
 * matching outlet group in the data model. During a set, commit first records the requester's
 * security name and peer host and then hands off to the two-phase row logic. setValue then writes
 * the new value into the outlet group, audits it with PcbeSNMPData.logSet using that recorded
 * identity, and only afterwards updates the row's own copy. Column numbers are the zero-based
 * positions used by OutletGroupConfigTable.getRow.
 */
package com.meldevo.m11.components.SNMPAgent.Agent;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.MOTableRow;
import org.snmp4j.agent.request.SubRequest;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

class OutletGroupConfigRow extends DefaultMOMutableRow2PC {

	private static Logger logger = LogManager.getLogger(OutletGroupConfigRow.class);
	/**
	 * Requester identity from the latest commit on this row. It stays at its previous value until
	 * another commit replaces it, and the address is null if no commit has run yet.
	 */
	private String user = "";
	private String address = null;

	public OutletGroupConfigRow(OID oid, Variable[] values) {
		super(oid, values);
	}

	@Override
	public void commit(SubRequest subRequest, MOTableRow mo, int column) {
		logger.debug("commit:" + subRequest);
		// The user and address are captured before super.commit so that any setValue reached
		// during this commit logs the identity of this request.
		user = new String(subRequest.getRequest().getSecurityName().getValue(), StandardCharsets.UTF_8);
		if(subRequest.getRequest().getSource() instanceof CommandResponderEvent) {
			Address adr = ((CommandResponderEvent) subRequest.getRequest().getSource()).getPeerAddress();
			if(adr!=null) {
				address = adr.toString();
				logger.debug("set request from:"+user+"from "+address);
				// The peer address text is cut at the first "/", so a value of the form host/port
				// keeps only the host; text without "/" is kept whole.
				int i = address.indexOf("/");
				if(i!=-1) {
					address = address.substring(0, i);
				}
			}
			else {
				// A request whose source carries no peer address is logged with an empty address
				// rather than the previous requester's.
				address = "";
			}
		}
		else {
			// For any other source type the user is still updated, but the address keeps whatever
			// the last commit stored.
			logger.error("commit: different sort of source "+ String.valueOf(subRequest.getRequest().getSource().getClass()));
		}
		super.commit(subRequest, mo, column);
	}

	@Override
	public void setValue(int i, Variable v) {

		int index = 0;
		boolean valueChanged = false;
		
		// The row index OID is parsed from its text as one integer, so index 3 selects list entry
		// 2 of the zero-based outlet group list.
		index = Integer.valueOf(this.index.toString());
		
		logger.debug("setValue:" + index);

		IOutletSystem outletSystemApi = DataModelRegistry.getDataModel(IOutletSystem.class);
		ISwitchedOutletGroup outletGroup = null;
		if(outletSystemApi!=null)
			outletGroup = outletSystemApi.getAllOutletGroups().get((index - 1));
		
		// With no outlet system or no group at that position, nothing is written and the row's
		// cached value is left unchanged.
		if(outletGroup==null)
			return;
		
		// Each case checks the value's type, writes to the data model, and sets valueChanged.
		// Columns 0 and 6 have no case, and a value of the wrong type matches no case either, so
		// they never reach super.setValue.
		switch (i) {

			// Set-able parameters
			case 1: // OutletName
				if(v!=null && (v instanceof OctetString)) {
					OctetString val = (OctetString)v;
					PcbeSNMPData.logSet("outlet[" + index + "] Name", val.toString(), user, address);
					outletGroup.setOutletName(val.toString());;
					valueChanged = true;
				}
				break;
			case 2: // turnOnCountdownSetting
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					PcbeSNMPData.logSet("outlet[" + index + "] PowerOnDelay", val.toString(), user, address);
					outletGroup.setTurnOnCountdownSetting(val.toInt());;
					valueChanged = true;
				}
				break;
			case 3: // turnOffCountdownSetting
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					PcbeSNMPData.logSet("outlet[" + index + "] PowerOffDelay", val.toString(), user, address);
					outletGroup.setTurnOffCountdownSetting(val.toInt());
					valueChanged = true;
				}
				break;
			case 4: // stayOffCountdownSetting
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					PcbeSNMPData.logSet("outlet[" + index + "] StayOffCountdownSetting", val.toString(), user, address);
					outletGroup.setStayOffCountdownSetting(val.toInt());;
					valueChanged = true;
				}
				break;
			case 5: // minimumReturnRuntimeSetting
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					PcbeSNMPData.logSet("outlet[" + index + "] MinimumReturnRuntimeSetting", val.toString(), user, address);
					outletGroup.setMinimumReturnRuntimeSetting(val.toInt());;
					valueChanged = true;
				}
				break;
			case 7: // loadShed_UseOffDelay_enabled
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					// Booleans use 2 for true and any other number for false, the reverse of the
					// encoding in getRow; the table's ENUMValidator already limits writes to 1 or
					// 2.
					Boolean boolVal = val.equals(new Integer32(2));
					PcbeSNMPData.logSet("outlet[" + index + "] UseOffDelay", boolVal.toString(), user, address);
					outletGroup.setLoadShed_UseOffDelay_enabled(boolVal);;
					valueChanged = true;
				}
				break;
			case 8: // loadShed_ManRestartRequired_enabled
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					Boolean boolVal = val.equals(new Integer32(2));
					PcbeSNMPData.logSet("outlet[" + index + "] ManRestartRequired", boolVal.toString(), user, address);
					outletGroup.setLoadShed_ManRestartRequired_enabled(boolVal);;
					valueChanged = true;
				}
				break;
			case 9: // timeOnBattery_supported
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					Boolean boolVal = val.equals(new Integer32(2));
					PcbeSNMPData.logSet("outlet[" + index + "] TimeOnBattery", boolVal.toString(), user, address);
					outletGroup.setTimeOnBattery_enabled(boolVal);;
					valueChanged = true;
				}
				break;
			case 10: // runtimeRemaining_enabled
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					Boolean boolVal = val.equals(new Integer32(2));
					PcbeSNMPData.logSet("outlet[" + index + "] RuntTimeRemainingEnabled", boolVal.toString(), user, address);
					outletGroup.setRunTimeRemaining_enabled(boolVal);;
					valueChanged = true;
				}
				break;
			case 11: // loadThreshold_enabled
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					Boolean boolVal = val.equals(new Integer32(2));
					PcbeSNMPData.logSet("outlet[" + index + "] LoadThreshold_enabled", boolVal.toString(), user, address);
					outletGroup.setLoadThreshold_enabled(boolVal);;
					valueChanged = true;
				}
				break;
			case 12: // loadShedTimeOnBatterySetting
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					PcbeSNMPData.logSet("outlet[" + index + "] LoadShedTimeOnBatterySetting", val.toString(), user, address);
					outletGroup.setLoadShedTimeOnBatterySetting(val.getValue());;
					valueChanged = true;
				}
				break;
			case 13: // loadShedRunTimeRemainingSetting
				if(v!=null && (v instanceof Integer32)) {
					Integer32 val = (Integer32)v;
					PcbeSNMPData.logSet("outlet[" + index + "] LoadShedRunTimeRemainingSetting", val.toString(), user, address);
					outletGroup.setLoadShedRunTimeRemainingSetting(val.getValue());;
					valueChanged = true;
				}
				break;

		}
		
		// The row copy is updated only after the data model setter returned normally, so a setter
		// that throws leaves the old value visible to later reads of this row.
		if(valueChanged==true) {
			super.setValue(i, v);
		}
	}

}
