/*
 * Supplies the upper bypass transfer voltage to the shared bypass transfer-voltage superclass. It
 * provides the OID name, the current upper acceptable voltage, its setter, and its minimum and
 * maximum bounds. Each voltage accessor works on the IBypassSystem the caller passes in, and the
 * class keeps no state of its own.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IBypassSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>The High Bypass Transfer Voltage subclass of SnmpAbstractUpsAdvConfigBypassTransferVoltTranslator</b>
 *  This class is the subclass of the SnmpAbstractUpsAdvConfigBypassTransferVoltTranslator class that 
 *  implements the hook methods in the subclass, like getTransferVoltage(), getTransferVoltageMin(), 
 *  getTransferVoltageMax(), setTransferVoltage(), and getSNMPOIDName().
 */
public class SnmpUpsAdvConfigHighBypassTransferVoltTranslator extends SnmpAbstractUpsAdvConfigBypassTransferVoltTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvConfigHighBypassTransferVoltTranslator.class);

	//-----------------------------------------------------------------------------------------------------------
	//UpsAdvConfigHighBypassTransferVolt
	protected String getSNMPOIDName()
	{
		return "UpsAdvConfigHighBypassTransferVolt";
	}
	//-----------------------------------------------------------------------------------------------------------
	protected Integer getTransferVoltage(IBypassSystem bypassSRVL) {
		logger.trace("getTransferVoltage()");
		return bypassSRVL.getUpperAcceptableVoltage();
	}
	//-----------------------------------------------------------------------------------------------------------
	protected void setTransferVoltage(IBypassSystem bypassSRVL, Integer upsAdvConfigHighBypassTransferVolt) throws DataModelException {
		logger.trace("setTransferVoltage(): {}", upsAdvConfigHighBypassTransferVolt);
		// Any DataModelException from the bypass system propagates to the caller through the
		// throws clause.
		bypassSRVL.setUpperAcceptableVoltage(upsAdvConfigHighBypassTransferVolt);
	}
	//-----------------------------------------------------------------------------------------------------------
	protected int getTransferVoltageMin(IBypassSystem bypassSRVL) {
		logger.trace("getTransferVoltageMin()");
		// The bound comes back as a Number, and Math.round on its double value yields a long that
		// is narrowed to int, so 264.4 gives 264 and 264.5 gives 265.
		return (int) Math.round(bypassSRVL.getUpperAcceptableVoltageMin().doubleValue());
	}
	//-----------------------------------------------------------------------------------------------------------
	protected int getTransferVoltageMax(IBypassSystem bypassSRVL) {
		logger.trace("getTransferVoltageMax()");
		// Rounded the same way as the minimum, so both bounds are whole volts.
		return (int) Math.round(bypassSRVL.getUpperAcceptableVoltageMax().doubleValue());
	}
}
