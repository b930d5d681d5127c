package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IBypassSystem;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 *	Data model for the UPS bypass system. Commands the output into / out of bypass through the
 * 	UPSCommand_BF usage and, on Lynx DSP devices, persists the last bypass command.
 */
public class MicroLinkBypassSystem extends AbstractCollectionDataModel implements IBypassSystem{
	private static Logger logger = LogManager.getLogger(MicroLinkBypassSystem.class);
	
	private static final String kBypassCommandedKey = "LynxDSPBypassCommanded";
	
    private IPermanentStorage thePermanentStorage;
    private ComponentID theComponentId;
   
	// There is no UpsCapabilities for this data model.  So this code is going to resolve all isBypassLimitConfigurationSupported() requests
	// by checking for the existence of descriptors.
	
	public MicroLinkBypassSystem(IMicroLinkSlave theMicroLinkSlave, IPermanentStorage pStorage, ComponentID theComponentId) {
		super(theMicroLinkSlave, "/root/namespace[@name='Power1']/collection[@name='UPSSystem']/collection[@name='BypassSystem']/fqun");
		this.thePermanentStorage = pStorage; // for store/retreive of persisted bypass command
		this.theComponentId = theComponentId;	
	}

	/*
	 * This function will return true if a device supports software bypass commands,
	 * which is reported by a bit in the 2:4.14 bitmask.
	 */
	@Override
	public boolean isSoftwareBypassCommandSupported() {
		// Checks bit 14 in a 16-bit wide field of the 2:4.14 bitmask.
		boolean isSoftwareBypassSupported = isBitPresentInBFBitmask("2:4.14", 16);
		logger.debug("isSoftwareBypassCommandSupported - result = " + isSoftwareBypassSupported);
		return isSoftwareBypassSupported;
	}
	
	public void setOutputIntoBypass() {
		logger.debug("Called setOutputIntoBypass");
		
		 // The bypass command is written no matter what isSoftwareBypassCommandSupported reports.
		 // Failures are only logged, and the Lynx DSP persistence below is then skipped.
		 try {
			
			//If Software Command Supported, then Bypass Enabled
			setDataUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='UPSCommand_BF']/fqun", 0x0010);
			if(logger.isDebugEnabled()){
				logger.debug("setOutputIntoBypass() - UPS Software Bypass Command Supported: Bypass Enabled.");
			}
		} catch (Exception e) {
			logger.info("setOutputIntoBypass() - Exception: ",e);
			return;
		}
		
		if(isLynxDSP()) {
			// The stored value matches the command word just written (0x0010 means into bypass),
			// so whatever is read back from storage can be compared against the command values.
			Integer bypassStatus = 0x0010;
			try {
				thePermanentStorage.writeData(this.theComponentId, kBypassCommandedKey, bypassStatus);
			} catch (StorageEntryException e) {
			    if(logger.isDebugEnabled()) {
			        logger.debug("Bypass status: '" + bypassStatus + "' could NOT be written to permanent storage");
			    }
			}
			// This message is logged even when the write above threw, because the catch block does
			// not return.
			if(logger.isDebugEnabled()) {
			    logger.debug("Bypass status: '" + bypassStatus + "' written to permanent storage");
			}
			
		}
	}
	
	public void setOutputOutOfBypass() {
		logger.debug("Called setOutputOutOfBypass");
		
		try {
			
			//If Software Command Supported, then Bypass Disabled
			setDataUsingXPath("/root/namespace[@name='Power1']/collection[@name='UPSSystem']/usage[@name='UPSCommand_BF']/fqun", 0x0020);
			if(logger.isDebugEnabled()){
				logger.debug("setOutputOutOfBypass() - UPS Software Bypass Command Supported: Bypass Disabled.");
			}
			
		} catch (Exception e) {
			logger.info("setOutputOutOfBypass() - Exception: ",e);
			return;
		}
		
		if(isLynxDSP()) {
			Integer bypassStatus = 0x0020;
			try {
				thePermanentStorage.writeData(this.theComponentId, kBypassCommandedKey, bypassStatus);
			} catch (StorageEntryException e) {
			    if(logger.isDebugEnabled()) {
			        logger.debug("Bypass status: '" + bypassStatus + "' could NOT be written to permanent storage");
			    }
			}
			if(logger.isDebugEnabled()) {
			    logger.debug("Bypass status: '" + bypassStatus + "' written to permanent storage");
			}
		}
	}
	
	/**
	 * Support is inferred from descriptors because there is no capability flag. Both D (upper) and
	 * E (lower) must exist.
	 */
	public boolean isBypassLimitConfigurationSupported() {
		IUsageDescriptor usageDescriptorD = this.getDescriptor("D");
		IUsageDescriptor usageDescriptorE = this.getDescriptor("E");
		return ((usageDescriptorD != null) && (usageDescriptorE != null));	}

	public Integer getUpperAcceptableVoltage() {
		logger.debug("Called getUpperAcceptableVoltage");
		Integer upperVoltage = null;
		IUsageData usageUpperVoltage = getData("D");
		if(null != usageUpperVoltage) {
			// Returns null when the D usage is absent, so callers must handle a missing value.
			upperVoltage = usageUpperVoltage.toInteger();
		}
		return upperVoltage;
	}

	public void setUpperAcceptableVoltage(int upperAcceptableVoltage) throws DataModelException {
		logger.debug("Called setUpperAcceptableVoltage");
		setData("D", upperAcceptableVoltage);
	}

	public Double getUpperAcceptableVoltageMin() {
		logger.debug("Called getUpperAcceptableVoltageMin");
		// Index 0 is the minimum and index 1 is the maximum. The double is autoboxed into a
		// Double.
		return correctedMinMaxDescriptorValues("D")[0];
	}
	
	public Double getUpperAcceptableVoltageMax() {
		logger.debug("Called getUpperAcceptableVoltageMax");
		return correctedMinMaxDescriptorValues("D")[1];
	}
	
	public String getUpperAcceptableVoltageUnits() {
		logger.debug("Called getUpperAcceptableVoltageUnits");
		return getUsageUnits("D");
	}
	
	public Integer getLowerAcceptableVoltage() {
		logger.debug("Called getLowerAcceptableVoltage");
		Integer lowerVoltage = null;
		IUsageData usageLowerVoltage = getData("E");
		
		if(null != usageLowerVoltage) {
			lowerVoltage = usageLowerVoltage.toInteger();
		}
		
		return lowerVoltage;
	}

	public void setLowerAcceptableVoltage(int lowerAcceptableVoltage) throws DataModelException {
		logger.debug("Called setLowerAcceptableVoltage");
		setData("E", lowerAcceptableVoltage);
	}

	public Double getLowerAcceptableVoltageMin() {
		logger.debug("Called getLowerAcceptableVoltageMin");
		return correctedMinMaxDescriptorValues("E")[0];
	}
	
	public Double getLowerAcceptableVoltageMax() {
		logger.debug("Called getLowerAcceptableVoltageMax");
		return correctedMinMaxDescriptorValues("E")[1];
	}
	
	public String getLowerAcceptableVoltageUnits() {
		logger.debug("Called getLowerAcceptableVoltageUnits");
		return getUsageUnits("E");
	}

	/**
	 * Corrects the min / max values when they are incorrectly given as min 0 and max 65535.
	 * In that case the values are derived from the device's nominal output voltage setting.
	 * @param descriptorName    Upper ("D") or Lower ("E") descriptor names.
	 * @return  The min / max values for the descriptor name provided.
	 */
	private double[] correctedMinMaxDescriptorValues(String descriptorName) {
		Double minValue;
		Double maxValue;
		
		minValue = getUsageMin(descriptorName); 
		// The asserts only fire when assertions are enabled. Otherwise a null from getUsageMin or
		// getUsageMax throws NullPointerException during unboxing below.
		assert(minValue != null);
		maxValue = getUsageMax(descriptorName);
		assert(maxValue != null);
		
		double[] returnValues = new double[2];
		returnValues[0] = minValue;
		returnValues[1] = maxValue;
		
		// only check for the special case of both min / max values fitting this pattern.
		if((minValue.doubleValue() == 0.0) && (maxValue.doubleValue() == 65535.0)) {
			// fetch the devices nominal output voltage setting
			try {
				// Any failure reading the nominal voltage keeps the raw 0 and 65535 values,
				// because the exception is caught below.
				Integer outputVoltage = getInteger("2:4.7.2C", true);
				if(null != outputVoltage) {
					logger.debug(String.format("correctedMinMaxDescriptorValues(%d) - min/max values are invalid overriding based on output voltage setting: %s", outputVoltage, descriptorName));
					// An unlisted nominal voltage, for example 120, falls out of the switch with
					// no default and keeps 0 and 65535. Example: at 230 V, D maps to 160..200 and
					// E maps to 245..280.
					switch(outputVoltage) {
					case 240: {
						// contains() is used rather than equals(), so any name containing "D"
						// takes this branch first.
						if(descriptorName.contains("D")) {
							returnValues[0] = 160;
							returnValues[1] = 205;
						} else if(descriptorName.contains("E")) {
							returnValues[0] = 255;
							returnValues[1] = 280;
						}
						break;
					}
					case 230: {
						if(descriptorName.contains("D")) {
							returnValues[0] = 160;
							returnValues[1] = 200;
						} else if(descriptorName.contains("E")) {
							returnValues[0] = 245;
							returnValues[1] = 280;
						}
						break;
					}
					case 220: {
						if(descriptorName.contains("D")) {
							returnValues[0] = 160;
							returnValues[1] = 195;
						} else if(descriptorName.contains("E")) {
							returnValues[0] = 235;
							returnValues[1] = 280;
						}
						break;
					}
					case 208: {
						if(descriptorName.contains("D")) {
							returnValues[0] = 160;
							returnValues[1] = 190;
						} else if(descriptorName.contains("E")) {
							returnValues[0] = 220;
							returnValues[1] = 280;
						}
						break;
					}
					case 200: {
						if(descriptorName.contains("D")) {
							returnValues[0] = 160;
							returnValues[1] = 185;
						} else if(descriptorName.contains("E")) {
							returnValues[0] = 210;
							returnValues[1] = 280;
						}
						break;
					}
					} // end switch
				}
			} catch(Exception e) {
				logger.info("correctedMinMaxDescriptorValues() - Exception: ", e);
			}
		}
		return returnValues;
	}

	public Set<Integer> getInputStatus() {
		logger.debug("Called getInputStatus");
        // Returns the keys of the selected bits in InputStatus_BF. An empty set means no bits are
        // selected.
        Map<Integer, String> inputStatusBitField = getSelectedUsageValueNamesUsingFQUN("2:4.A.16");
        
        return inputStatusBitField.keySet();
	}
	
	public boolean isInputStatusAcceptable() {
		boolean result = false;

        IUsageData usageInputStatus = getData("16");
        
        // A value that is missing or not a bit field counts as not acceptable. Only a raw value of
        // exactly 1 counts as acceptable, so any other bit combination is rejected.
        if (usageInputStatus instanceof MicroLinkBitFieldUsageData) {
            Integer status = usageInputStatus.toInteger();
            result = (status == 1);
        }
        
        return result;
	}
}
