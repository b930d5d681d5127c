/*
 * Reads, writes and validates the lower acceptable voltage over SNMP, preferring the output system
 * and falling back to the bypass system. Each call looks up the output, bypass, capability and
 * status data models in DataModelRegistry afresh, so nothing is cached between calls. Validation
 * waits three seconds and then checks the requested value against getSupportedLowOutputVoltages.
 * That list is either a one-volt range built from rounded min and max values or a discrete list
 * from the output system, depending on the UPS type. The set hook writes to whichever system the
 * same preference picks.
 */
package com.meldevo.m11.components.SNMPAgent.Translators;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeSNMPData;
import com.meldevo.util.Utils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * <b>SNMP Lower Acceptable Voltage Subclass</b>
 *
 * This class has methods to get, set, and validate the lower acceptable voltage supported by
 * the UPS. First, the output voltage will be checked and if not supported the bypass voltage
 * will be returned if supported. 
 */
public class SnmpUpsAdvConfigLowTransferVoltTranslator extends SnmpAbstractTranslator
{
	private static final Logger logger = LogManager.getLogger(SnmpUpsAdvConfigLowTransferVoltTranslator.class);
	//-----------------------------------------------------------------------------------------------------------
	protected synchronized AbstractVariable getValueSubclassHookMethod()
	{
		// Stays null when neither system supports the value or a lookup throws, so the caller gets
		// null rather than a number.
		Integer32 objectVal = null;
		Integer outputSRVLValue = null;
		String upsAdvConfigLowTransferVolt="UpsAdvConfigLowTransferVolt";

		try
		{
			IOutputSystem outputSRVL = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);
			IBypassSystem bypassSRVL = (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);

			// The output system wins whenever it reports support. The bypass value is read only
			// when it does not and the bypass system supports the software bypass command.
			if ((outputSRVL != null) && (outputSRVL.isLowerAcceptableVoltageSupported())) {
				outputSRVLValue = outputSRVL.getLowerAcceptableVoltage();
			} else if ((bypassSRVL != null) && bypassSRVL.isSoftwareBypassCommandSupported()) {
				outputSRVLValue = bypassSRVL.getLowerAcceptableVoltage();
			}
			if (null != outputSRVLValue) {
				// Converts the boxed voltage to an SNMP 32-bit integer, so 196 becomes Integer32
				// 196.
				objectVal = new Integer32(outputSRVLValue.intValue());
				logger.trace("getValueSubclassHookMethod(): {}: {}", upsAdvConfigLowTransferVolt, objectVal);
			}
		}
		catch (Exception e) {
			logger.warn("Problem getting and converting " + upsAdvConfigLowTransferVolt + ": {}", e.getMessage());
		}

		return objectVal ;
	}
	//-----------------------------------------------------------------------------------------------------------
	protected synchronized void setValueSubclassHookMethod(AbstractVariable absVariable,     // input formatted Variable                                              
			OID oid,                  // calling OID
			String sourceSystem,      // for logging and auditing purposes
			String targetSystem)
	{
		//Set the Low Output Voltage
		IOutputSystem outputSRVL = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);
		IBypassSystem bypassSRVL = (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);
		IUPSCapabilities upsCapabilities = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);

		String upsAdvConfigLowTransferVolt="UpsAdvConfigLowTransferVolt";

		try
		{
			// first try output SRVL
			if ((outputSRVL != null) && (outputSRVL.isLowerAcceptableVoltageSupported()))
			{
				logger.debug("Setting low output voltages on output system");
				// The SNMP integer is written as it arrives, with no rescaling.
				outputSRVL.setLowerAcceptableVoltage(absVariable.toInt());
				PcbeSNMPData.logSet(upsAdvConfigLowTransferVolt,
						absVariable.toString(),
						sourceSystem, targetSystem);            	
			}
			// then, try bypass 
			else if ((bypassSRVL != null) && (upsCapabilities.isMicrolinkUPS()))
			{
				// A microlink UPS with a registered bypass system reaches this test even without
				// limit configuration support, and that case only logs a warning.
				if( bypassSRVL.isBypassLimitConfigurationSupported() ) {

					logger.debug("Setting low output voltages on bypass system");
					bypassSRVL.setLowerAcceptableVoltage(absVariable.toInt());

					PcbeSNMPData.logSet(upsAdvConfigLowTransferVolt,
							absVariable.toString(),
							sourceSystem, targetSystem);            	
				}
				else {
					logger.warn(upsAdvConfigLowTransferVolt + " is unsupported in output and bypass systems");
				}
			}
			else
			{
				logger.warn(upsAdvConfigLowTransferVolt + " is unsupported in output and bypass systems");
			}
		}
		catch (DataModelException e)
		{
			// Only DataModelException is caught here, so other exceptions reach the caller.
			logger.warn("Problem setting low output voltage: {}", e.getMessage());
		}
	}
	//-----------------------------------------------------------------------------------------------------------
	protected synchronized int validateValueHookMethod(Variable absVariable)
	{
		// Starts as a rejection of 3 and becomes 0 only when the value is an Integer32 found in
		// the supported list.
		int ret = 3;

		// Because the method is synchronized, the three-second sleep holds this translator's lock,
		// so get and set calls on the same instance wait for it.
		try 
		{
			// fixed delay before checking the supported values
			Thread.sleep (3000L);
		} 
		catch (InterruptedException e) 
		{
			logger.warn("Sleep interrupted: {}", e.getMessage());
			// Restores the interrupt flag that the sleep cleared, and validation still proceeds
			// afterwards.
			Thread.currentThread().interrupt();           
		}
		// Any variable that is not an Integer32 is rejected without consulting the data model.
		if (absVariable instanceof Integer32)
		{
			int lowVoltage = absVariable.toInt();
			// A null list, returned when no source supports the value or the UPS is not
			// communicating, makes every value fail.
			List<Integer> validVoltages = getSupportedLowOutputVoltages();
			if ((null != validVoltages) && validVoltages.contains(lowVoltage))
			{
				ret = 0;
			}
			else {
				logger.warn("Value {} is not supported for UpsAdvConfigLowTransferVolt", lowVoltage);
			}
		}

		return ret;
	}
	//-----------------------------------------------------------------------------------------------------------
	public List<Integer> getSupportedLowOutputVoltages()
	{
		// Remains null when capabilities are missing, communication is not established, or no
		// branch below finds a supporting system.
		List<Integer> supportedValueList = null;

		IOutputSystem iOutputSYS = (IOutputSystem) DataModelRegistry.getDataModel(IOutputSystem.class);
		IUPSCapabilities iUPSCapabilities = (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
		IBypassSystem iBypassSYS = (IBypassSystem) DataModelRegistry.getDataModel(IBypassSystem.class);
		IUPSStatus iUPSStatus = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);


		// Only look up the supported values once communication with the UPS is established.
		if ((null != iUPSCapabilities) && (iUPSStatus.isCommunicationEstablished())) {

			//if it's neither a Medium Offer nor a UPSLink Serial, one of these two returns a range of 
			// acceptable values
			if (!(iUPSCapabilities.isUPSLinkUPSSerialOnly() || iUPSCapabilities.isMediumOffer())) {
				if ((null != iOutputSYS) && (iOutputSYS.isLowerAcceptableVoltageSupported())) {
					logger.debug("Getting range of supported low output voltages from output system");
					// Example: a minimum of 155.6 and a maximum of 196.4 round to 156 and 196, and
					// Utils.createRangeOfValues builds the values between them in steps of 1.
					supportedValueList = Utils.createRangeOfValues(
							(int) Math.round(iOutputSYS.getLowerAcceptableVoltageMin().doubleValue()), 
							(int) Math.round(iOutputSYS.getLowerAcceptableVoltageMax().doubleValue()), 1);			 	            
				} else if (null != iBypassSYS) {
					// Reached only when the output system is absent or lacks support. The bypass
					// range needs both a microlink UPS and limit configuration support.
					if ((iUPSCapabilities.isMicrolinkUPS() && iBypassSYS.isBypassLimitConfigurationSupported()))
					{
						logger.debug("Getting range of supported low output voltages from bypass system");
						supportedValueList = Utils.createRangeOfValues(
								(int) Math.round(iBypassSYS.getLowerAcceptableVoltageMin().doubleValue()), 
								(int) Math.round(iBypassSYS.getLowerAcceptableVoltageMax().doubleValue()), 1);
					}
				}                
			}
			//Both of these will exit as a set.
			else {
				logger.debug("UPSLink Serial or Medium Offer");
				// Both values UPS Link UPS Serial Type or Medium Offer only support this type
				if ((null != iOutputSYS) && (iOutputSYS.isLowerAcceptableVoltageSupported())) {
					logger.debug("Getting set of supported low output voltages from output system");
					// These UPS types supply a discrete list of settings rather than a range, and
					// no bypass fallback is tried here.
					supportedValueList = iOutputSYS.getSupportedLowVoltageSettingsValueNames();
				}				 
			}   
		}
		return supportedValueList;
	}
}
