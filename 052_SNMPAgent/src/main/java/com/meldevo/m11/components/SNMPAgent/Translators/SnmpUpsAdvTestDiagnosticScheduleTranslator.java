package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;
import com.meldevo.util.Utils;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * NMC UPS SNMP translator for upsAdvTestDiagnosticSchedule
 */

public class SnmpUpsAdvTestDiagnosticScheduleTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvTestDiagnosticScheduleTranslator.class);

	private final static String UNKNOWN_TEST_INTERVAL_MSG = "Unknown test interval: {}";

	private HashMap<String, Integer> testIntervalMapMicroLinkToSNMP = new HashMap<String, Integer>();

	private HashMap<String, Integer> testIntervalMapUPSLinkToSNMP = new HashMap<String, Integer>();

	private static final int UNKNOWN = 1;

	private static final int BIWEEKLY = 2;

	private static final int WEEKLY = 3;

	private static final int AT_TURN_ON = 4;

	private static final int NEVER = 5;

	/**
	 * Two tables map firmware interval names to SNMP codes. Both share "OnStartUpOnly" and
	 * "Never", but they use different names for the 7 and 14 day schedules. Code 1 (unknown) is in
	 * neither table, so it can never be set.
	 */
	public SnmpUpsAdvTestDiagnosticScheduleTranslator()
	{
		// 14-since-last-test
		this.testIntervalMapMicroLinkToSNMP.put("OnStartUp14Since", SnmpUpsAdvTestDiagnosticScheduleTranslator.BIWEEKLY);

		// 7-since-last-test
		this.testIntervalMapMicroLinkToSNMP.put("OnStartUp7Since", SnmpUpsAdvTestDiagnosticScheduleTranslator.WEEKLY);

		// at and startup only
		this.testIntervalMapMicroLinkToSNMP.put("OnStartUpOnly", SnmpUpsAdvTestDiagnosticScheduleTranslator.AT_TURN_ON);

		// NEVER
		this.testIntervalMapMicroLinkToSNMP.put("Never", SnmpUpsAdvTestDiagnosticScheduleTranslator.NEVER);

		// startup plus 14
		this.testIntervalMapUPSLinkToSNMP.put("OnStartUpPlus14", SnmpUpsAdvTestDiagnosticScheduleTranslator.BIWEEKLY);

		// startup plus 7
		this.testIntervalMapUPSLinkToSNMP.put("OnStartUpPlus7", SnmpUpsAdvTestDiagnosticScheduleTranslator.WEEKLY);

		// on startup only
		this.testIntervalMapUPSLinkToSNMP.put("OnStartUpOnly", SnmpUpsAdvTestDiagnosticScheduleTranslator.AT_TURN_ON);

		// never
		this.testIntervalMapUPSLinkToSNMP.put("Never", SnmpUpsAdvTestDiagnosticScheduleTranslator.NEVER);
	}

	/**
	 * Returns the SNMP code for the current test interval name. The MicroLink table is tried
	 * before the UPS-link table. UNKNOWN is returned when the setting is unsupported or the name
	 * matches neither table.
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		// default value
		Integer32 snmpVar = new Integer32(SnmpUpsAdvTestDiagnosticScheduleTranslator.UNKNOWN);

		/*
		 * get the corresponding data model UPS Battery system
		 */
		IBatterySystem batteryModel = (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);

		// check that the UPS supports the battery test interval setting
		if ((batteryModel != null) && batteryModel.isBatteryTestIntervalSettingSupported())
		{
			// get the current UPS battery test interval 'code'
			String testInterval = batteryModel.getBatteryTestIntervalSettingValueName();
			logger.debug("testInterval: {}", testInterval);

			if (this.testIntervalMapMicroLinkToSNMP.containsKey(testInterval))
			{
				// try to get our mapping from the given 'code'
				snmpVar = new Integer32(this.testIntervalMapMicroLinkToSNMP.get(testInterval));
			}
			else if (this.testIntervalMapUPSLinkToSNMP.containsKey(testInterval))
			{
				// try to get our mapping from the given 'code'
				snmpVar = new Integer32(this.testIntervalMapUPSLinkToSNMP.get(testInterval));
			}
			else
			{
				// log the event if we don't have a translation to the SNMP
				// protocol
				logger.error(SnmpUpsAdvTestDiagnosticScheduleTranslator.UNKNOWN_TEST_INTERVAL_MSG, testInterval);
			}
		}

		// return the code to the SNMP subsystem
		return snmpVar;
	}

	/**
	 * Returns 0 when the value is any code present in either table, otherwise 3. Accepted codes
	 * are 2 through 5.
	 */
	@Override
	protected synchronized int validateValueHookMethod(Variable value)
	{
		// default value for failure
		int status = 3;

		logger.debug("value: {}", value);

		// are we mapped in either the Micro-Link model or UPS link model?
		if ((this.testIntervalMapMicroLinkToSNMP.containsValue(value.toInt()))
				|| (this.testIntervalMapUPSLinkToSNMP.containsValue(value.toInt())))
		{
			// we are correct
			status = 0;
		}
		else
		{
			logger.error(SnmpUpsAdvTestDiagnosticScheduleTranslator.UNKNOWN_TEST_INTERVAL_MSG, value);
		}

		return status;
	}

	/**
	 * The reverse lookup picks the table that matches the link type of the UPS. Without
	 * capabilities, the UPS-link table is used. Nothing is written, and no set is logged, when the
	 * code has no name in the chosen table.
	 */
	@Override
	protected synchronized void setValueSubclassHookMethod(AbstractVariable newValue, OID theOid, String username,
			String hostname)
	{
		String microLinkTestInterval;

		/*
		 * get the corresponding data model UPS Battery system
		 */
		IBatterySystem batteryModel = (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);

		if (batteryModel == null || newValue == null || !batteryModel.isBatteryTestIntervalSettingSupported())
		{
			// problem setting the variable
			logger.warn("Problem setting UpsAdvTestDiagnosticSchedule");
		}
		else
		{
			microLinkTestInterval = null;

			// Microlink and Upslink encode differently
			IUPSCapabilities mate = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
			if (mate != null && mate.isMicrolinkUPS())
			{
				microLinkTestInterval = (String) Utils.getKeyByValue(this.testIntervalMapMicroLinkToSNMP, newValue.toInt());
			}
			else
			{
				microLinkTestInterval = (String) Utils.getKeyByValue(this.testIntervalMapUPSLinkToSNMP, newValue.toInt());
			}

			// check it translates to UPS firmware value
			if (microLinkTestInterval != null)
			{
				logger.debug("microLinkTestInterval: {}", microLinkTestInterval);

				// set the UPS battery test interval
				batteryModel.setBatteryTestIntervalSettingByValueName(microLinkTestInterval);

				// The set is logged only after the model setter returns.
				PcbeSNMPData.logSet("UpsAdvTestDiagnosticSchedule", newValue.toString(), username, hostname);
			}
			else
			{
				logger.error(SnmpUpsAdvTestDiagnosticScheduleTranslator.UNKNOWN_TEST_INTERVAL_MSG, newValue);
			}
		}
	}
}
