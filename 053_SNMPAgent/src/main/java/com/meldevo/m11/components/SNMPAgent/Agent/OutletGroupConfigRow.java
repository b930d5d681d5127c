/*
 * Backs one row of the SNMP outlet group configuration table, pushing each accepted SET into the
 * matching switched outlet group of the registered outlet system. During commit the row records
 * the requester's security name and peer host in two fields, then hands off to the
 * two-phase-commit superclass. setValue later reads those fields when logging each change through
 * PcbeSNMPData.logSet. A value reaches the row's own storage only after the outlet group has taken
 * it.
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

/** 
 *  
 *  class OutletGroupConfigRow
 *	Assists with handling SNMP Outlet Control MIB - Outlet Group table and
 * 	associated config object.
 *  
 */
class OutletGroupConfigRow extends DefaultMOMutableRow2PC {
	
	
	private static Logger logger = LogManager.getLogger(OutletGroupConfigRow.class);;
	/**
	 * Security name of the most recent committing request, decoded as UTF-8. It is shared with
	 * setValue for logging and overwritten on every commit.
	 */
	private String user = "";
	/**
	 * Peer host of the most recent request, without its port. It stays null until a commit sees a
	 * CommandResponderEvent source, becomes empty when that event has no peer address, and keeps
	 * its old value when the source is of another kind.
	 */
	private String address = null;

	
	public OutletGroupConfigRow( OID row, Variable[] values) {
		super(row,values);	
	}
	
	public void commit(SubRequest request, MOTableRow row, int column) {
		logger.debug("commit:" + request);
		user = new String(request.getRequest().getSecurityName().getValue(), StandardCharsets.UTF_8 );
		if (request.getRequest().getSource() instanceof CommandResponderEvent ) {
			CommandResponderEvent commandResponderEvent = (CommandResponderEvent) request.getRequest().getSource();
		      Address a = commandResponderEvent.getPeerAddress();
		      if (a != null)
		      {
		    	  this.address = a.toString();
				logger.debug("set request from:" + user + "from "+ this.address);
		    	  // Address text of the form host/port is cut at the first slash, leaving just the
		    	  // host; text without a slash is kept whole.
		    	  int pos = address.indexOf("/");
		    	  if(pos !=-1) this.address = address.substring(0, pos); //strip off port
		      }
		      else {
		        this.address= "";
		      }
		} else {
			logger.error("commit: different sort of source " +request.getRequest().getSource().getClass());
		}
	
		// Runs last so that the user and address fields are already current for any setValue that
		// the superclass commit leads to.
		super.commit(request,row,column);

	}
	
	
	/**
	 * Applies one column of a SET to the outlet group whose 1-based position equals the row index,
	 * then stores the value in the row only if a case below accepted it. A wrong variable type, an
	 * unlisted column such as 6, or a missing outlet system leaves both the outlet group and the
	 * row unchanged.
	 */
	public void setValue(int column, final Variable newValue) {
		boolean modified = false;
		// The row index must be a single decimal sub-identifier or parsing throws; an index of 3
		// parses to 3 and selects list element 2 below.
		int outletNumber = Integer.valueOf(index.toString());
		logger.debug("setValue:" + outletNumber);
		IOutletSystem outletSystem = (IOutletSystem)DataModelRegistry.getDataModel(IOutletSystem.class) ;
		ISwitchedOutletGroup groupToConfig = null;
		if( outletSystem!=null) groupToConfig = (ISwitchedOutletGroup)outletSystem.getAllOutletGroups().get(outletNumber -1);
		if( groupToConfig != null) {
			switch (column) {
			case 1:
				if(newValue != null && newValue instanceof OctetString) {
					OctetString val = (OctetString)newValue;				
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] Name", val.toString(), user, this.address);
					groupToConfig.setOutletName(val.toString());
					modified = true;
				}
				break;
				
			case 2:
				if(newValue != null && newValue instanceof Integer32) {
					Integer32 val = (Integer32)newValue;				
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] PowerOnDelay", val.toString(), user, this.address);
					groupToConfig.setTurnOnCountdownSetting(val.toInt());
					modified = true;
				}				
				break;
				
			case 3:	//OCMGrpRWPowerOffDelay
				if(newValue != null && newValue instanceof Integer32) {
					Integer32 val = (Integer32)newValue;				
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] PowerOffDelay", val.toString(), user, this.address);
					groupToConfig.setTurnOffCountdownSetting(val.toInt());
					modified = true;
				}
				break;
			case 4:
				if(newValue != null && newValue instanceof Integer32) {
					Integer32 val = (Integer32)newValue;				
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] StayOffCountdownSetting", val.toString(), user, this.address);
					groupToConfig.setStayOffCountdownSetting(val.toInt());
					modified = true;
				}			
				break;
			case 5:
				if(newValue != null && newValue instanceof Integer32) {
					Integer32 val = (Integer32)newValue;				
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] MinimumReturnRuntimeSetting", val.toString(), user, this.address);
					groupToConfig.setMinimumReturnRuntimeSetting(val.toInt());
					modified = true;
				}
				break;
			case 7:
				if(newValue != null && newValue instanceof Integer32) {
					// Enable columns take an Integer32 where exactly 2 maps to true and every
					// other value, including 1, maps to false.
					Boolean val = ((Integer32)newValue).getValue() == 2;
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] UseOffDelay", val.toString(), user, this.address);
					groupToConfig.setLoadShed_UseOffDelay_enabled(val);
					modified = true;
				}
				break;
			case 8:
				if(newValue != null && newValue instanceof Integer32) {
					Boolean val = ((Integer32)newValue).getValue() == 2;
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] ManRestartRequired", val.toString(), user, this.address);
					groupToConfig.setLoadShed_ManRestartRequired_enabled(val);	
					modified = true;
				}
				break;
			case 9:
				if(newValue != null && newValue instanceof Integer32) {
					Boolean val = ((Integer32)newValue).getValue() == 2;
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] TimeOnBattery", val.toString(), user, this.address);
					groupToConfig.setTimeOnBattery_enabled(val);
					modified = true;
				}
				break;
			case 10:
				if(newValue != null && newValue instanceof Integer32) {
					Boolean val = ((Integer32)newValue).getValue() == 2;
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] RuntTimeRemainingEnabled", val.toString(), user, this.address);
					groupToConfig.setRunTimeRemaining_enabled(val);
					modified = true;
				}
				break;
			case 11:
				if(newValue != null && newValue instanceof Integer32) {
					Boolean val = ((Integer32)newValue).getValue() == 2;
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] LoadThreshold_enabled", val.toString(), user, this.address);
					groupToConfig.setLoadThreshold_enabled(val); 
					modified = true;
				}
				break;
			case 12:
				if(newValue != null && newValue instanceof Integer32) {
					Integer32 val = (Integer32)newValue;				
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] LoadShedTimeOnBatterySetting", val.toString(), user, this.address);
					groupToConfig.setLoadShedTimeOnBatterySetting(val.getValue());
					modified = true;
				}
				break;
			case 13:
				if(newValue != null && newValue instanceof Integer32) {
					Integer32 val = (Integer32)newValue;				
					PcbeSNMPData.logSet("outlet[" +outletNumber+ "] LoadShedRunTimeRemainingSetting", val.toString(), user, this.address);
					groupToConfig.setLoadShedRunTimeRemainingSetting(val.getValue());
					modified = true;
				}
				break;
			default:
				break;
			}
		}
	
		// The row's stored value changes only when the outlet group was actually updated, so
		// rejected input never lands in the row.
		if (modified == true)
			super.setValue(column, newValue);		 
	}
}
