/*
 * Reads input voltage, input frequency and the input status bit field from the InputSystem
 * collection of a MicroLink slave, using helpers inherited from the base data model. The voltage
 * and frequency getters return null when their usage is missing. Units and decimal point location
 * are fetched by separate calls, so callers combine them with the raw value themselves.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.IInputSystem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkInputSystem extends AbstractCollectionDataModel implements IInputSystem {
	
	private static Logger logger = LogManager.getLogger(MicroLinkInputSystem.class);
	
	/**
	 * The XPath passed up names the InputSystem collection that this data model reads from.
	 */
	public MicroLinkInputSystem(IMicroLinkSlave theMicroLinkSlave) {
		super(theMicroLinkSlave, "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='InputSystem']/fqun");
	}

	public Double getInputVoltageAC() {
		logger.debug("Called getInputVoltageAC");
		Double result = null;
		IUsageData usageInputVoltageAC = getData("25");
		
		if (null != usageInputVoltageAC) {
			// Returns null when the usage is absent. The scaling is described separately by
			// getInputVoltageACDecPointLocation.
			result = usageInputVoltageAC.toFloat().doubleValue();
		}
		
		return result;
	}

	public Integer getInputVoltageACDecPointLocation() {
		logger.debug("Called getInputVoltageACDecPointLocation");
		return getUsageDecPointLocation("25");
	}

	public String getInputVoltageACUnits() {
		logger.debug("Called getInputVoltageACUnits");
		return getUsageUnits("25");
	}

	/**
	 * Support is judged only by whether the 2:4.6.27 descriptor exists, so getInputFrequency can
	 * still return null if the 27 usage is absent.
	 */
	public boolean isInputFrequencySupported() {
		boolean descriptorFound = isOneDescriptorSupportedFQUN("2:4.6.27"); 
		logger.debug("isInputFrequencySupported(): " + descriptorFound);
		return descriptorFound;
	}

	public Double getInputFrequency() {
		logger.debug("Called getInputFrequency");
		Double frequency = null;
		IUsageData usageInputFreq = getData("27");
		
		// Same null rule as the voltage getter; the float is widened to double without applying
		// the decimal point location.
		if (null != usageInputFreq) {
			frequency = usageInputFreq.toFloat().doubleValue();
		}
		
		return frequency;
	}

	public Integer getInputFrequencyDecPointLocation() {
		logger.debug("Called getInputFrequencyDecPointLocation");
		return getUsageDecPointLocation("27");
	}

	public String getInputFrequencyUnits() {
		logger.debug("Called getInputFrequencyUnits");
		return getUsageUnits("27");
	}
	
    @Override
    public long getInputStatusBFValue(){
    	logger.debug("Called getInputStatusBFValue");
    	Long statusValue = null;
        // The XPath uses the descendant axis, so InputStatus_BF is found at any depth below
        // InputSystem.
        try {
            // Any read failure, or a missing usage, is reported as 0, so callers cannot tell "no
            // bits set" apart from "unavailable".
            statusValue =  getFirstUsageByXPathAsLong("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='InputSystem']//usage[@name='InputStatus_BF']/fqun");
        }
        catch (Exception e) {
        	logger.debug("Could not retrieve InputStatus_BF");
        }
        // A null becomes 0; otherwise the Long is unboxed to the long return value.
        return (statusValue == null ? 0 : statusValue);
    }
}
