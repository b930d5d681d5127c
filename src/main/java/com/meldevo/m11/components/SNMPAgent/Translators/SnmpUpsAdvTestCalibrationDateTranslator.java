package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OctetString;

/**
 * Reports the last runtime calibration date as a short US date string, for example 3/7/24. It
 * falls back to "Unknown" when there is no battery system, no date, or the read fails.
 */
public class SnmpUpsAdvTestCalibrationDateTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvTestCalibrationDateTranslator.class);

	// this date is when the runtime calibration test was last run
    public SnmpUpsAdvTestCalibrationDateTranslator()
    {
    	// no logic here
    }
	
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		// default to if no valid date is returned
		OctetString date = new OctetString("Unknown");
		
		// get the corresponding data model battery system
		IBatterySystem batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);

		if (batterySystem != null)
		{
				try
				{
					Date lastRTCDate = batterySystem.getLastRunTimeCalibrationTestDate();
					
					logger.debug("lastRunTimeCalibrationTestDate: {}", lastRTCDate);
					
					// A null date means the calibration has not run yet. That case is logged at
					// info level, not treated as an error.
					if (lastRTCDate != null)
					{
						// short US date format
			            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
			            
			            // build a new date octet string
			            date = new OctetString(df.format(lastRTCDate));
					}
					else 
					{
						logger.info("No last RTC date for UpsAdvTestCalibrationDate, no problem if not run yet.");
					}					
				}
				catch (Exception e)
				{
					logger.error("Problem getting last RTC date for UpsAdvTestCalibrationDate: {}", e.getMessage());
				}
		}
		
		return date;
	}
}
