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
 * NMC UPS SNMP translator for upsAdvTestLastDiagnosticsDate
 */
public class SnmpUpsAdvTestLastDiagnosticsDateTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvTestLastDiagnosticsDateTranslator.class);

	public SnmpUpsAdvTestLastDiagnosticsDateTranslator()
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
				Date lastSelfTestDate = batterySystem.getLastSelfTestDate();

				logger.debug("lastSelfTestDate: {}", lastSelfTestDate);

				if (lastSelfTestDate != null)
				{
					// short US date format
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

					// build a new date octet string
					date = new OctetString(df.format(lastSelfTestDate));
				}
				else
				{
					logger.info("No last self test date for UpsAdvTestLastDiagnosticsDate, no problem if not run yet.");
				}
			}
			catch (Exception e)
			{
				logger.error("Problem getting last self test date for UpsAdvTestLastDiagnosticsDate: {}",
						e.getMessage());
			}
		}

		return date;
	}
}
