/*
 * Maps the UPS audible alarm setting between the data model's codes and the SNMP codes in both
 * directions, and checks incoming SNMP values. Reads and writes go through the
 * IUserInterfaceSystem looked up in DataModelRegistry on each call. The validator admits only the
 * two SNMP codes the getter can produce, so SNMP value 2 is never produced or accepted here. All
 * three hooks are synchronized on the translator instance.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**************************************************************************************************************
 *  Returns the 'selected' audible alarm setting on the UPS.
 *
 *	OID Name: UpsAdvConfigAlarm
 *	DataType: INTEGER
 *	Size: N/A
 *      Access: ReadWrite 
 *
 */
public class SnmpUpsAdvConfigAlarmTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvConfigAlarmTranslator.class);

	/**
	 * SNMP code for the timed setting, paired with data model value 1.
	 */
	private static final int SNMP_TIMED = 1;
	/**
	 * SNMP code for the never setting, paired with data model value 2.
	 */
	private static final int SNMP_NEVER = 3;
	private static final String INVALID_ALARM_VALUE_MESSAGE = "Invalid upsAdvConfigAlarm value: {}";
	//-----------------------------------------------------------------------------------------------------------
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		// Stays null when the data model is absent, reports an unknown code, or throws, so the
		// caller receives null in those cases.
		Integer32 objectVal = null;
		IUserInterfaceSystem userSRVL = (IUserInterfaceSystem) DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
		if (userSRVL != null)
		{
			try
			{
				// data model setting: 1 = timed, 2 = never
				int selectedAudibleAlarm = userSRVL.getSelectedAudibleAlarmSetting();
				// Example: a data model value of 2 skips this branch and yields SNMP 3, while any
				// other value such as 0 only logs a warning.
				if (selectedAudibleAlarm == 1)
				{
					objectVal = new Integer32(SNMP_TIMED);
				}
				else if (selectedAudibleAlarm == 2) 
				{
					objectVal = new Integer32(SNMP_NEVER);
				}
				else 
				{
					logger.warn(INVALID_ALARM_VALUE_MESSAGE, selectedAudibleAlarm);
				}

			}
			catch (Exception e)
			{
				logger.debug("problem getting upsAdvConfigAlarm: {}", e.getMessage());
			}
		}
		return objectVal;
	}
	//-----------------------------------------------------------------------------------------------------------
	protected synchronized void setValueSubclassHookMethod(AbstractVariable absVariable,     // input formatted Variable                                              
			OID oid,                  // calling OID
			String sourceSystem,      // for logging and auditing purposes
			String targetSystem)
	{
		IUserInterfaceSystem userSRVL = (IUserInterfaceSystem) DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
		try
		{
			// Translates SNMP codes to data model codes: SNMP 1 becomes 1 and SNMP 3 becomes 2.
			int alarm =  absVariable.toInt();
			if (alarm == SNMP_TIMED)
			{
				alarm = 1;
			}
			else if (alarm == SNMP_NEVER)
			{
				alarm = 2;
			}
			else 
			{
				logger.warn(INVALID_ALARM_VALUE_MESSAGE, alarm);
			}

			userSRVL.setAudibleAlarmSetting(alarm);
			// Logged only after the data model call returns, so an exception from that call skips
			// this audit entry.
			PcbeSNMPData.logSet("upsAdvConfigAlarm",
					absVariable.toString(),
					sourceSystem, targetSystem);
		}
		catch (Exception e)
		{
			logger.warn("Problem setting upsAdvConfigAlarm on user system: {}", e.getMessage());
		}
	}
	//-----------------------------------------------------------------------------------------------------------
	protected synchronized int validateValueHookMethod(Variable absVariable)
	{
		// Starts as a rejection of 3 and becomes 0 only for SNMP 1 or 3.
		int ret = 3;
		int alarmValue = absVariable.toInt();
		if (alarmValue == SNMP_TIMED || alarmValue == SNMP_NEVER)
		{
			ret = 0;
		}
		else 
		{
			logger.warn(INVALID_ALARM_VALUE_MESSAGE, alarmValue);
		}
		return ret;
	}
}
