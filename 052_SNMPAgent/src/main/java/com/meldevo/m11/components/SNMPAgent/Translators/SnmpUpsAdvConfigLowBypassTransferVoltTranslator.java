/*
 * Supplies the lower bypass transfer voltage to the shared bypass transfer-voltage superclass. It
 * provides the OID name, the current lower acceptable voltage, its setter, and its minimum and
 * maximum bounds. Each voltage accessor works on the IBypassSystem the caller passes in, and the
 * class keeps no state of its own.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IBypassSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>The Low Bypass Transfer Voltage subclass of SnmpAbstractUpsAdvConfigBypassTransferVoltTranslator</b>
 *  This class is the subclass of the SnmpAbstractUpsAdvConfigBypassTransferVoltTranslator class that 
 *  implements the hook methods in the subclass, like getTransferVoltage(), getTransferVoltageMin(), 
 *  getTransferVoltageMax(), setTransferVoltage(), and getSNMPOIDName().
 */
public class SnmpUpsAdvConfigLowBypassTransferVoltTranslator extends SnmpAbstractUpsAdvConfigBypassTransferVoltTranslator 
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvConfigLowBypassTransferVoltTranslator.class);

	//-----------------------------------------------------------------------------------------------------------
	//UpsAdvConfigLowBypassTransferVolt
	protected String getSNMPOIDName()
	{
		return "UpsAdvConfigLowBypassTransferVolt";
	}
	//-----------------------------------------------------------------------------------------------------------
	protected Integer getTransferVoltage(IBypassSystem bypassSRVL) {
		logger.trace("getTransferVoltage()");
		return bypassSRVL.getLowerAcceptableVoltage();
	}
	//-----------------------------------------------------------------------------------------------------------
	protected void setTransferVoltage(IBypassSystem bypassSRVL, Integer upsAdvConfigLowBypassTransferVolt) 
			throws DataModelException {
		logger.trace("setTransferVoltage(): {}", upsAdvConfigLowBypassTransferVolt);
		// Any DataModelException from the bypass system propagates to the caller through the
		// throws clause.
		bypassSRVL.setLowerAcceptableVoltage(upsAdvConfigLowBypassTransferVolt);
	}
	//-----------------------------------------------------------------------------------------------------------
	protected int getTransferVoltageMin(IBypassSystem bypassSRVL) {
		logger.trace("getTransferVoltageMin()");
		// The bound comes back as a Number, and Math.round on its double value yields a long that
		// is narrowed to int, so 155.4 gives 155 and 155.5 gives 156.
		return (int) Math.round(bypassSRVL.getLowerAcceptableVoltageMin().doubleValue());
	}
	//-----------------------------------------------------------------------------------------------------------
	protected int getTransferVoltageMax(IBypassSystem bypassSRVL) {
		logger.trace("getTransferVoltageMax()");
		// Rounded the same way as the minimum, so both bounds are whole volts.
		return (int) Math.round(bypassSRVL.getLowerAcceptableVoltageMax().doubleValue());
	}
}
