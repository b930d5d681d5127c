package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutputSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Gauge32;

/**
 * NMC UPS SNMP translator for upsAdvOutputLoad
 */
public class SnmpUpsAdvOutputLoadTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvOutputLoadTranslator.class);
	   
	public SnmpUpsAdvOutputLoadTranslator()
	{
		// no logic here
	}

	/**
	 * Returns null when there is no output system or the read fails. There is no support check
	 * before reading the real power percentage.
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		// default value when no value is available
		Gauge32 outputLoadPercentage = (Gauge32) null;

		// get the corresponding data model UPS output system
		IOutputSystem outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);

		if (outputSystem != null)
		{
			try
			{
				// longValue truncates, so 45.7 percent is reported as 45. A null percentage throws
				// and is caught below.
				long outPctReal = outputSystem.getRealPowerPct().longValue();
			
				// SNMP MIB output load percentage value is 0-100 not 0.0-100.0
				outputLoadPercentage = new Gauge32(outPctReal);
				
				logger.trace("getValueSubclassHookMethod(): outputLoadPercentage: {}", outputLoadPercentage);
			}
			catch (Exception e)
			{
				logger.warn("Problem getting and converting upsAdvOutputLoad: {}", e.getMessage());
			}
		}
		
		return outputLoadPercentage;
	}
}
