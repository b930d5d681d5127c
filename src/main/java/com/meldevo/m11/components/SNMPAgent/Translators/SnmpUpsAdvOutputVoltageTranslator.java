package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutputSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Gauge32;

/**
 * NMC UPS SNMP translator for upsAdvOutputVoltage
 */
public class SnmpUpsAdvOutputVoltageTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvOutputVoltageTranslator.class);
	   
	public SnmpUpsAdvOutputVoltageTranslator()
	{
		// no logic here
	}

	/**
	 * Returns null when there is no output system, voltage is unsupported, or the read fails. The
	 * voltage is truncated to whole volts, so 230.6 becomes 230.
	 */
	@Override
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		// default value when no value is available
		Gauge32 outputVoltage = (Gauge32) null;

		// get the corresponding data model UPS output system
		IOutputSystem outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);

		if (outputSystem != null)
		{
			if (outputSystem.isOutputVoltageSupported())
			{
				// A null voltage or a failed read is logged and leaves the result null.
				try
				{
					// get the AC output voltage as a whole number
					long voltageIn = outputSystem.getOutputVoltageAC().longValue();

					// assign it to the variable
					outputVoltage = new Gauge32(voltageIn);
				
					logger.trace("getValueSubclassHookMethod(): outputVoltage: {}", outputVoltage);
				}
				catch (Exception e)
				{
					logger.warn("Problem getting and converting UpsAdvOutputVoltage: {}", e.getMessage());
				}
			}
		}
		
		return outputVoltage;
	}
}
