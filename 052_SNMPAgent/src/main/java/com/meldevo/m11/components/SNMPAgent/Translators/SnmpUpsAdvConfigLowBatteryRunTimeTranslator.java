package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * <b>SNMP Low Battery Run Time Subclass</b>
 * <p><b>SnmpAbstractTranslator Getter/Setter class for upsAdvConfigLowBatteryRunTime
 * should define if OID is read only or read/write by how the get/valueSubclassHookMethod and
 * set/valueSubclassHook are defined
 * </p>
 * <p>
 * This class inherits methods from the abstract class SnmpAbstractTranslator and defines the get, set
 * and validate hook methods.
 * </p>
 */
public class SnmpUpsAdvConfigLowBatteryRunTimeTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvConfigLowBatteryRunTimeTranslator.class);
	//-----------------------------------------------------------------------------------------------------------
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		// Stays null when the battery system is missing or the read throws.
		TimeTicks objectVal = null;
		IBatterySystem batterySRVL = (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);

		if (batterySRVL != null) 
		{
			try
			{
				int selectedBatteryRunTime = batterySRVL.getLowRuntimeWarningSetting();
				// TimeTicks count hundredths of a second, so a 120 second setting becomes 12000
				// ticks; the long multiplier keeps this from overflowing int.
				objectVal = new TimeTicks(selectedBatteryRunTime*100L);  // hun of second ticks                
			}
			catch (Exception e)
			{
				logger.warn("Problem getting and converting upsAdvConfigLowBatteryRunTime: {}", e.getMessage());
			}
		}
		return objectVal;
	}
	//-----------------------------------------------------------------------------------------------------------
	/**
	 * Hook method for setting UpsAdvConfigLowBatteryRunTime
	 * @param absVariable formatted input value for this hook method
	 * @param oid the name of the  OID
	 * @param sourceSystem where the message is coming from
	 * @param targetSystem where the message is going
	 */
	protected synchronized void setValueSubclassHookMethod(
			AbstractVariable absVariable,     // input formatted Variable                                              
			OID oid,                  // calling OID
			String sourceSystem,      // for logging and auditing purposes
			String targetSystem)
	{
		IBatterySystem iBatterySRVL = (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class); 

		if ((absVariable instanceof TimeTicks) && (iBatterySRVL != null)) 
		{
			// The TimeTicks count is divided by 100 to store seconds, matching the getter's
			// multiply by 100.
			int setValue = (int) (absVariable.toLong() / 100);
			iBatterySRVL.setLowRuntimeWarningSetting(setValue);
			PcbeSNMPData.logSet("upsAdvConfigLowBatteryRunTime", 
					absVariable.toString(),
					sourceSystem, targetSystem);
		}
		else {
			logger.warn("Problem setting upsAdvConfigLowBatteryRunTime");
		}
	}
	//-----------------------------------------------------------------------------------------------------------
	/**
	 * The hook method for validation of UpsAdvConfigLowBatteryRunTime
	 * @param absVariable holds the value to be SET.
	 * @return the OID index self-validation return value.
	 */
	protected synchronized int validateValueHookMethod(Variable absVariable)
	{
		// Returns 0 if the value is allowed, 3 if it is out of list or range, and 5 if it is not
		// TimeTicks or no battery system is registered.
		int ret = 3;
		IBatterySystem iBatterySRVL = (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class); 

		if ((absVariable instanceof TimeTicks) && (iBatterySRVL != null))
		{
			List<?> selectedLowRuntimeWarningSettingValueNames =
					iBatterySRVL.getSelectedLowRuntimeWarningSettingValueNames();
			//  Check against the discrete selections if there are any, in seconds as the set stores
			Integer value = (int) (absVariable.toLong() / 100);

			// When a discrete list exists, only listed values pass; the min to max range is used
			// only when there is no list.
			if (null != selectedLowRuntimeWarningSettingValueNames 
                               && !selectedLowRuntimeWarningSettingValueNames.isEmpty())
                        {
			    // value is boxed as Integer, so contains() needs the list to hold Integer elements
			    // to match.
			    if (selectedLowRuntimeWarningSettingValueNames.contains(value))
			    {
				ret = 0;
			    }
                        }
			//  Otherwise accept any value within the min/max range
			else if (value <= iBatterySRVL.getLowRuntimeWarningSettingMax() 
					&& value >= iBatterySRVL.getLowRuntimeWarningSettingMin())
			{
				ret = 0;  
			}
		}
		else
		{
			ret = 5;
		}
		return ret;
	}
}
