package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumRange;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IValue;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.interfaces.IAgentHsmStateTransitionListener;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.debug.M11Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for data models that address usages under one collection. The collection's FQUN is resolved
 * when a device is detected and cleared when comms are lost. Usage names are then joined to it as
 * "collection.usage".
 */
public abstract class AbstractCollectionDataModel extends AbstractXPathDataModel implements IDetectCallback, IAgentHsmStateTransitionListener {

    protected static Logger logger = LogManager.getLogger(AbstractCollectionDataModel.class);
	private String theCollectionXPATH = null;
	private String theCollectionFQUN = null;
	private static final String kCollectionTemplate = "%s.%s";
	/**
	 * This field is static, so each new instance overwrites it for every instance.
	 */
	private static IAgentHsm theAgentHsm;
	
	public AbstractCollectionDataModel(IMicroLinkSlave aMicroLinkSlave, String aCollectionXPATH) {
		super(aMicroLinkSlave);
		theMicroLinkSlave.addDetectCallbackListener(this);
		theAgentHsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();
        if (theAgentHsm != null) {
        	theAgentHsm.registerStateChangeListener(this);
        } else {
            logger.error("AbstractCollectionDataModel() - AgentHSM is NULL");
        }
		theCollectionXPATH = aCollectionXPATH;		
	}

	@Override
	public void deviceDetected(String aModelName, String aSerialNumber,
			boolean aNewConnection) {	
		// Resolution happens only while no FQUN is cached. deviceCommsLost clears the cache so the
		// next detect resolves again.
		if (theCollectionFQUN == null) {
			logger.debug("resolving fqun for XPATH: " + theCollectionXPATH);
			try {				
				// Several FQUNs may match the XPath, and the shortest one is kept. For example,
				// given "a.b.c" and "a.b", the result is "a.b".
				String[] fquns = theMicroLinkSlave.getFQUN(theCollectionXPATH);

				// pick the shortest FQUN matching the collection XPATH
				for (int i = 0; i < fquns.length; i ++) {
					if ((null == theCollectionFQUN) ||
						(fquns[i].length() < theCollectionFQUN.length())) {
						theCollectionFQUN = theMicroLinkSlave.getFQUN(theCollectionXPATH)[i];
					}
				}
			} catch (Exception e) {
				// On failure the FQUN may stay null or partly chosen, and the message shows that
				// value rather than the XPath.
				logger.error(String.format("There was an error while querying the device for %s Exception: %s", theCollectionFQUN, e.getMessage()));
			}
		}
	}
	 

	@Override
	public void deviceCommsLost(String aModelName, String aSerialNumber) {
		theCollectionFQUN = null;
	}
	
	@Override
	public void stateTransitionNotify(StateTransitionSignal aSignal) {
        // Entering the comm-established state re-runs detection, so the FQUN is also resolved
        // through the HSM path.
        if ((aSignal == StateTransitionSignal.XXX_TO_COMM_EST) && (theAgentHsm != null)) {
        	deviceDetected(theAgentHsm.getModelName(), theAgentHsm.getSerialNumber(), false);
        }		
	}
	
	/*
	 * Retrieves the usage data for a given usage name
	 */
	protected IUsageData getData(String aUsage) {
		// Returns null when the usage is null or on a CommunicationException, so callers must
		// check for null.
		IUsageData usageData = null;
		if (aUsage != null) {
			try {
				String fqun = getFullFQUN(aUsage);
				usageData = theMicroLinkSlave.getData(fqun);
			} catch (CommunicationException e) {
				logger.debug("Problem retrieving usage data from uL slave " + e);
			} 
		} else if(M11Debug.Development) {
			logger.debug("getData() - null usage passed in");
		}
		return usageData;
	}

	protected void setData(String aUsageName, Object aValue) throws DataModelException {
		// The empty default lets the error message report a value when getFullFQUN itself fails.
		String fqun = "";
		try {
			fqun = getFullFQUN(aUsageName);
			theMicroLinkSlave.setData(fqun, aValue);
		} catch(Exception e) {
			String message = String.format("Exception thrown in setData(%s,%s), fqun: %s Exception: %s", aUsageName, aValue, fqun, e);
			logger.error(message);
			// Every failure is rethrown as a DataModelException, unlike the getters, which log and
			// return null.
			throw(new DataModelException(message));
		}
	}
	
	protected IUsageDescriptor getDescriptor(String aUsage) {
		IUsageDescriptor usageData = null;
		if (aUsage != null) {
			try {
				String fqun = getFullFQUN(aUsage);
				usageData = theMicroLinkSlave.getUsageDescriptor(fqun);
			} catch (CommunicationException e) {
				logger.error("Problem retrieving usage descriptor from uL slave " + e);
			} 
		} else if(M11Debug.Development) {
			logger.debug("getDescriptor() - null usage passed in");
		}
		return usageData;
	}

	/*
	 * Retrieves the full FQUN for a given usage name
	 */
	protected String getFullFQUN(String aUsage) {
		// If the FQUN is unresolved, this formats as "null.usage".
		return String.format(kCollectionTemplate, theCollectionFQUN, aUsage);
	}
	/*
	 * Retrieves and returns the minimum usage value as a double.
	 * returns null if the min value isn't supported or null.
	 */
	protected Double getUsageMin(String aUsage) {
		Double min = null;
		try {
			IUsageDescriptor desc = getDescriptor(aUsage);
			if(desc instanceof IEnumerationDescriptor) {
				IEnumRange enumRange = ((IEnumerationDescriptor)desc).getEnumRange();
				if (null != enumRange) {
					min = (double)enumRange.getStartIndex();
				}
			} else if(desc instanceof IBinaryPointIntegerDescriptor) {
				min = ((IBinaryPointIntegerDescriptor)desc).getMin();
			} else if(desc instanceof IStringDescriptor) {
				// For strings, the range is read as a length range, from 0 up to getSize().
				min = 0.0;
			}
		} catch (Exception e) {
			logger.error("Problem getting min Lower acceptable voltage: + " + e);
		}
		return min;
	}
	
	/*
	 * Retrieves and returns the maximum usage value as a double.
	 * returns null if the max value is not supported or null.
	 */
	protected Double getUsageMax(String aUsage) {
		Double max = null;
		try {
			IUsageDescriptor desc = getDescriptor(aUsage);
			if(desc instanceof IEnumerationDescriptor) {
				IEnumRange enumRange = ((IEnumerationDescriptor)desc).getEnumRange();
				if (null != enumRange) {
					max = (double)enumRange.getEndIndex();
				}
			} else if(desc instanceof IBinaryPointIntegerDescriptor) {
				max = ((IBinaryPointIntegerDescriptor)desc).getMax();
			} else if(desc instanceof IStringDescriptor) {
				max = (double)((IStringDescriptor)desc).getSize();
			}
		} catch (Exception e) {
			logger.error("Problem getting max Lower acceptable voltage: + " + e);
		}
		return max;
	}	
	
	protected String getUsageUnits(String aUsage) {
		String units = null;
		try {
			IUsageDescriptor desc = getDescriptor(aUsage);
			if(desc instanceof IBinaryPointIntegerDescriptor) {
				units = ((IBinaryPointIntegerDescriptor)desc).getUnits();
			} 
		} catch (Exception e) {
			logger.error("Problem getting units for " + aUsage + " Exception: " + e);
		}
		return units;
	}
	
	protected Integer getUsageDecPointLocation(String aUsage) {
		Integer decPoint = null;
		try {
			IUsageDescriptor desc = getDescriptor(aUsage);
			if(desc instanceof IBinaryPointIntegerDescriptor) {
				decPoint = ((IBinaryPointIntegerDescriptor)desc).getDisplayDecPointLocation();
			} 
		} catch (Exception e) {
			logger.error("Problem getting precision for " + aUsage + " Exception: " + e);
		}
		return decPoint;
	}
	
	/*
	 * Retrieves the supported usage values and
	 * returns them to the caller.
	 */
	protected ArrayList<String> getSupportedUsageValueNames(String aUsage) {
		return getSupportedUsageValueNames(aUsage, null);
	}
	
	/*
	 * Retrieves the supported usage values and
	 * returns them to the caller.
	 * Allows a bit mask to be applied.
	 */
	protected ArrayList<String> getSupportedUsageValueNames(String aUsage, Integer aBitmask) {
		// Returns null rather than an empty list when no values qualify.
		ArrayList<String> supportedUsageValues = null;
		Map<Integer,String> all = getAllSupportedUsageValueNames(aUsage,aBitmask);
		
		if (all.values().size() > 0) {
			supportedUsageValues = new ArrayList<String>();
			for (String value : all.values()) {
				supportedUsageValues.add(value);
			}			
		}
		return supportedUsageValues;
	}
	
	/*
	 * Retrieves the supported usage values and
	 * returns them to the caller.
	 */
	protected ArrayList<String> getSupportedAndEnabledUsageValueNames(String aUsage) {
		return getSupportedAndEnabledUsageValueNames(aUsage, null);
	}	
	
	/*
	 * Retrieves the enabled values for a bit field...
	 * This method requires a usage name, to be retrieved
	 * and a bitmask that can be used to further
	 * filter which bit fields to retrieve from the enabled list.
	 */
	protected ArrayList<String> getSupportedAndEnabledUsageValueNames(String aUsage, Integer aBitmask) {
		ArrayList<String> enabledAndSupportedUsageValues = null;
		IUsageData data = getData(aUsage);
		Map<Integer,String> all = getAllSupportedUsageValueNames(aUsage,aBitmask);

		if ((all.size() > 0) && (null != data)) {
			enabledAndSupportedUsageValues = new ArrayList<String>();
			int selectedBits = data.toInteger();
			for (Map.Entry<Integer, String> sup : all.entrySet()) {
				// Map keys are bit indexes, so index 3 tests mask 0x8.
				Integer bit = 1 << sup.getKey();
				String name = sup.getValue();
				if (isBitSet(selectedBits, bit)) {
					enabledAndSupportedUsageValues.add(name);
				}
			}
		}
		return enabledAndSupportedUsageValues;	
	}	
	
	/*
	 * Retrieves the name of the usage value that
	 * has been selected. This assumes only
	 * one bit can be set for the usage value.
	 * Note: this method should be used for enum
	 * data types
	 */
	protected String getUsageValueName(String aUsage) throws DataModelException {
		return getUsageValueName(aUsage,null);
	}
	
	/*
	 * Retrieves the name of the usage value that
	 * has been selected. This assumes only
	 * one bit can be set for the usage value.
	 * Note: this method should be used for enum
	 * data types
	 * Allows a bitmask to be used.
	 */
	protected String getUsageValueName(String aUsage, Integer aBitmask) throws DataModelException {
		String selectedUsageValue = null;
		
		long selectedVal;
		// getData is called twice. The second result is the one used.
		if (null != getData(aUsage)) {
			try {
				IUsageData data = getData(aUsage);
				assert(data!=null);
				selectedVal = data.toLong();
				if (null != aBitmask) {
					// The mask narrows the field to the bits of one enum before the single-bit
					// check. For example, 0b0110 with mask 0b0010 gives 0b0010.
					selectedVal &=  aBitmask; 
				}
				// A value of 0 has no set bits, so no name matches and the method returns null.
				int bitCnt = Long.bitCount(selectedVal);
				if (bitCnt > 1) {
					throw new DataModelException("Still more than one bit set in bitfield after bitmask was applied.  Usage= " + aUsage + " Bitmask: " + aBitmask + " remaining bits after masking: " + selectedVal);
				} else {
					long intVal = selectedVal;		
					IUsageDescriptor desc = getDescriptor(aUsage);
					if ((desc instanceof MicroLinkBitFieldDescriptor)) {
						List<IValue> supportedUsageValues = ((MicroLinkBitFieldDescriptor)desc).getValueList();
						for (int i = 0; i < supportedUsageValues.size(); i++) {
							IValue theUsageVal = supportedUsageValues.get(i);
							if (intVal == (1 << theUsageVal.getIndex())) { /*bit set?*/
								selectedUsageValue = theUsageVal.getName();
								break;
							}
						}	
					}
				}
			} catch (Exception e) {
				// The multi-bit DataModelException is caught here, only logged, and null is
				// returned.
				logger.error("Exception while getting selected usage value name: " + e.getMessage());
			}
		}
		return selectedUsageValue;
	}
	
	/*
	 * This method is used to retrieve the list of supported usage values.
	 * Note that this method only works for Usages that are of type 
	 * MicroLinkBitFieldDescriptor.
	 */
	protected Map<Integer,String> getAllSupportedUsageValueNames(String aUsage, Integer aBitmask) {
		Map<Integer,String> supportedValues = new HashMap<Integer,String>();
		
		try {
			IUsageDescriptor desc = getDescriptor(aUsage);
			if ((desc instanceof MicroLinkBitFieldDescriptor)) {
				MicroLinkBitFieldDescriptor bitFieldDescriptor = (MicroLinkBitFieldDescriptor)desc;
				// The caller's bitmask replaces the descriptor mask entirely rather than being
				// combined with it.
				long bitMask = bitFieldDescriptor.getMask();
				if (null != aBitmask) {
					bitMask = aBitmask;
				}
				List<IValue> supportedUsageValues = bitFieldDescriptor.getValueList();
				for (int i = 0; i < supportedUsageValues.size(); i++) {
					IValue theUsageVal = supportedUsageValues.get(i);
					// The shift is done in int, so indexes of 32 or more wrap around modulo 32.
					long bitVal = 1 << theUsageVal.getIndex();
					if ((bitMask & bitVal) == bitVal) {
						supportedValues.put(theUsageVal.getIndex(),theUsageVal.getName());
					}
				}		
			}
		} catch (Exception e) {
			logger.error("Exception while building supported values list: " + e.getMessage());
		}

		return supportedValues;
	}
	
	/*
	 * Set a bit in a usage by the value name.
	 */
	protected void addUsageValueByName(String aUsage, String aValueName,
			Integer aBitmask) throws DataModelException {

		if (null == aValueName) {
			throw new DataModelException("Value is null for usage " + aUsage);
		} else {
			try {
				IUsageData data = getData(aUsage);
				assert(data!=null);
				// The mask keeps only the listed bits of the current value. Bits outside the mask
				// are cleared in the value that is written back.
				int alreadySetBits = (int)data.toInteger();

				if (null != aBitmask) {
					alreadySetBits &= aBitmask; 
				}

				IUsageDescriptor desc = getDescriptor(aUsage);
				if ((desc instanceof MicroLinkBitFieldDescriptor)) {
					List<IValue> supportedUsageValues = ((MicroLinkBitFieldDescriptor)desc).getValueList();		
					// An unknown name leaves newBit at 0, so only the masked current bits are
					// written back.
					int newBit = 0;
					for (int i = 0; i < supportedUsageValues.size(); i++) {
						IValue theUsageVal = supportedUsageValues.get(i);
						if (theUsageVal.getName().equals(aValueName)) {
							newBit = 1 << theUsageVal.getIndex();
							break;
						}
					}
					setData(aUsage,(alreadySetBits | newBit));
				}
			} catch (Exception e) {
				if (M11Debug.Development) {
					logger.error("Exception while adding selected usage value name: " + e.getMessage());
				}
				throw new DataModelException("Exception while adding usage value " + aValueName + " to usage " + aUsage + ": " + e);
			}
		}
	}	
	
	/*
	 * Adds the bit value to the usage bitfield
	 * Allows a bitmask to be used.
	 */
	protected void addData(String aUsage, Integer aVal, Integer aBitmask) throws DataModelException {

		if (null == aVal) {
			throw new DataModelException("Value is null for usage " + aUsage);
		} else {
			try {
				IUsageData data = getData(aUsage);
				assert(data!=null);
				int alreadySetBits = (int)data.toInteger();					
				if (null != aBitmask) {
					alreadySetBits &= aBitmask; 
				}					
				setData(aUsage, (alreadySetBits | aVal));				
			} catch (Exception e) {
				if (M11Debug.Development) {
					logger.error("Exception while adding selected usage value name: " + e.getMessage());
				}
				throw new DataModelException("Exception while adding data to usage " + aUsage + ": " + e);
			}
		}
	}		
	
	/*
	 *  Flips the bit of an enum bit field value that has 
	 *  been selected.  This assumes only
	 *  one bit can be set for the usage value.
	 *  Note: this method should be used for enum
	 *  data types
	 */
	protected void flipBitUsageValueByName(String aUsage, String aValueName) throws DataModelException {


		if (M11Debug.Development) {
			logger.debug("Called addUsageValueByName(String aUsage, String aValueName, boolean aFlipbit)");
		}
		if (aValueName == null) {
			throw (new DataModelException("Value is null for usage " + aUsage));
		} else {
			try {
				IUsageData data = getData(aUsage);
				assert(data!=null);
				int alreadySetBits = (int)data.toInteger();	
				if (M11Debug.Development) {
					logger.debug("Original Bits (Hex) = " + Integer.toHexString(alreadySetBits));
					logger.debug("Original Bits (Binary) = " + Integer.toBinaryString(alreadySetBits));
				}					
				IUsageDescriptor desc = getDescriptor(aUsage);	
				if ((desc instanceof MicroLinkBitFieldDescriptor)) {
					List<IValue> supportedUsageValues;
					int newBit = 0;			
					supportedUsageValues = ((MicroLinkBitFieldDescriptor)desc).getValueList();							
					for (int i = 0; i < supportedUsageValues.size(); i++) {
						IValue theUsageVal = supportedUsageValues.get(i);
						if (theUsageVal.getName().equals(aValueName)) {
							newBit = 1 << theUsageVal.getIndex();
							break;
						}
					}				
					if (M11Debug.Development) {
						logger.debug("Bit Mask Name = " + aValueName);
						logger.debug("Bit Mask Value (Hex) = " + Integer.toHexString(newBit));
						logger.debug("Bit Mask Value (Binary) = " + Integer.toBinaryString(newBit));
					}
					// XOR toggles a single bit. An unknown name gives 0, which rewrites the
					// current value unchanged.
					int newBits = (alreadySetBits ^ newBit);
					if (M11Debug.Development) {
						logger.debug("Updated Bits (Hex) = " + Integer.toHexString(newBits));
						logger.debug("Updated Bits (Binary) = " + Integer.toBinaryString(newBits));
					}
					setData(aUsage, newBits);				
				}					
			} catch (Exception e) {
				logger.error("Exception occurred while setting/unsetting bit for Microlink Usage '" + aUsage + "." + aValueName + "'. Error details: " + e.getMessage());
				throw new DataModelException("Exception while setting/unsetting bit for usage " + aUsage + "." + aValueName + ": " + e);
			}
		}

	}
	
	/*
	 *  Sets the data for a usage that has been selected. 
	 *  This method requires that the selection value be
	 *  a bit field.
	 *  Note: this method should be used for enum
	 *  data types
	 */
	protected void setUsageValueByName(String aUsage, String aValueName) throws DataModelException {
		if (null == aValueName) {
			throw new DataModelException("Value is null for usage " + aUsage);
		} else {
			try {
				IUsageDescriptor desc = getDescriptor(aUsage);	
				if ((desc instanceof MicroLinkBitFieldDescriptor)) {
					List<IValue> supportedUsageValues = ((MicroLinkBitFieldDescriptor)desc).getValueList();		
					Integer newBit = null;
					for (int i = 0; i < supportedUsageValues.size(); i++) {
						IValue theUsageVal = supportedUsageValues.get(i);
						if (theUsageVal.getName().equals(aValueName)) {
							newBit = 1 << theUsageVal.getIndex();
							break;
						}
					}
					if (null != newBit) {
						// Writes the value with only the chosen bit set, which replaces every
						// other bit.
						setData(aUsage,(newBit));
					} else {
						// The handler below passes this on to the caller.
						throw new DataModelException("Value " + aValueName + " does not exist in usage " + aUsage);
					}
				}
			} catch (Exception e) {
				if (M11Debug.Development) {
					logger.error("Exception while getting selected usage value name: " + e.getMessage());
				}
				throw new DataModelException(e.getMessage());
			}
		}
	}
	
	/*
	 * Convenience method to 
	 * to check if a bit
	 * is set.
	 * Returns true if set,
	 * else false.
	 */
	protected boolean isBitSet(int aBitField, int aBit) {
		// True only when every bit in aBit is set. An aBit of 0 always returns true.
		return ((aBitField & aBit) == aBit ) ? true : false; 
	}
	
}
