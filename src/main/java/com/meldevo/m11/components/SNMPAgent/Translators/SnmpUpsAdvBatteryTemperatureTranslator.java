package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.TimeTicks;

/**
 * <b>SNMP Battery Temperature Subclass</b>
 * <br><b>Get method only</b>
 * This class inherits methods from the abstract class SnmpAbstractTranslator.
 * This class uses the getValueSubclassHookMethod() that is a hook method from SnmpAbstractTranslator that is
 * defined in this class. The set and validate method are not defined in this class because the value is read only.
 */
public class SnmpUpsAdvBatteryTemperatureTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvBatteryTemperatureTranslator.class);

	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		// If the battery system is missing or the read throws, this TimeTicks zero is returned, so
		// callers see a TimeTicks type rather than a Gauge32.
		AbstractVariable absVarValue = new TimeTicks(0L);
		IBatterySystem batterySRVL = DataModelRegistry.getDataModel(IBatterySystem.class);
		// The Gauge32 result is produced only when the battery system is registered and its
		// temperature reads without error.
		if (batterySRVL != null)
		{
			try
			{
				//uint32/Gauge32
				long objectValue;

				//Temperature in degrees Celsius
				objectValue = batterySRVL.getTemperature().longValue();

				//AbstractVariable : uint32/Gauge32
				absVarValue = new Gauge32(objectValue); // returns a UInt32, GetBatteryTemp in Degrees Celsius
			}
			catch (Exception e)
			{
				// A failed read is only logged; the method still returns the initial zero
				// TimeTicks value.
				logger.warn("Problem getting and converting upsAdvBatteryTemperature: {}", e.getMessage());
			}
		}
		return absVarValue; //uint32/Gauge32
	}

}
