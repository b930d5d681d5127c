package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutputSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Gauge32;

/**
 * NMC UPS SNMP translator for upsAdvOutputFrequency
 */
public class SnmpUpsAdvOutputFrequencyTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvOutputFrequencyTranslator.class);
	   
	public SnmpUpsAdvOutputFrequencyTranslator()
	{
		// no logic here
	}

	/**
	 * Returns null when there is no output system, frequency is unsupported, or the read fails.
	 * The value is truncated to whole units, so 59.9 becomes 59.
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		// default value when no value is available
		Gauge32 outputFrequency = (Gauge32) null;

		// get the corresponding data model UPS output system
		IOutputSystem outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);

		if (outputSystem != null)
		{
			if (outputSystem.isOutputFrequencySupported())
			{
				// Any exception, including a null frequency from the model, is logged and leaves
				// the result null.
				try
				{
					// get the output frequency as a whole number
					long freqIn = outputSystem.getOutputFrequency().longValue();

					// assign it to the variables
					outputFrequency = new Gauge32(freqIn);
				
					logger.trace("getValueSubclassHookMethod(): outputFrequency: {}", outputFrequency);
				}
				catch (Exception e)
				{
					logger.warn("Problem getting and converting upsAdvOutputFrequency: {}", e.getMessage());
				}
			}
		}
		
		return outputFrequency;
	}
}
