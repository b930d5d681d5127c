package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.components.AgentHSM.StateTransitionSignal;
import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Device.UsageObjects.MicroLinkBitFieldUsageData;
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

import org.apache.log4j.Logger;

/**
 * datamodel that expects getData() and setData() calls to be accompanied by a micro link slave variable where the path get prepended
 */
public abstract class AbstractCollectionDataModel extends AbstractXPathDataModel implements IDetectCallback, IAgentHsmStateTransitionListener { 
	protected static Logger logger = Logger.getLogger(AbstractCollectionDataModel.class);
	
	private String theCollectionXPATH = null;					//collection xpath
	private String theCollectionFQUN = null;					//collection fqun
	private static final String kCollectionTemplate = "%s.%s";	//template to build fqun from collection and value
	/**
	 * This is static, so every instance shares one reference. Each constructor overwrites it with
	 * the component manager's current state machine.
	 */
	private static IAgentHsm theAgentHsm = null;				//State machine indicating state of device (in connection, shutdown)
	
	/**
	 * constructor
	 * @param theMicroLinkSlave
	 * @param theCollectionXPATH
	 */
	public AbstractCollectionDataModel(IMicroLinkSlave theMicroLinkSlave, String theCollectionXPATH) {
		super(theMicroLinkSlave);
		//register for the callback
		this.theMicroLinkSlave.addDetectCallbackListener(this);
		
		//register for AgentHSM state changes
		theAgentHsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();
		if(theAgentHsm!=null){
			theAgentHsm.registerStateChangeListener(this);
		} else {
			logger.error("AbstractCollectionDataModel() - AgentHSM is NULL");
		}
				
		this.theCollectionXPATH = theCollectionXPATH;
	}
	
	@Override
	public void deviceDetected(String theModelName, String theSerialNum, boolean existingDeviceDifferentSN) {
		// The collection FQUN is resolved only once per connection. deviceCommsLost() clears it,
		// so the next detection or COMM_EST transition resolves it again.
		if (theCollectionFQUN == null) {
			logger.debug("resolving fqun for XPATH: " + theCollectionXPATH);
			try {
				//get the FQUN and query it
				String[] tempFQUN = theMicroLinkSlave.getFQUN(theCollectionXPATH);
				
				//iterate through the list and choose the shortest FQUN
				for(int i = 0; i < tempFQUN.length; i++) {
					
					//if the current fuqn length is smaller than the previous...
					if (null == theCollectionFQUN || tempFQUN[i].length() < theCollectionFQUN.length()) {
						// The shortest candidate wins. On equal lengths the earlier entry is kept,
						// because the comparison is strict. The device is queried again here, so
						// the arrays from both calls are assumed to list entries in the same
						// order.
						theCollectionFQUN = theMicroLinkSlave.getFQUN(theCollectionXPATH)[i];
					}

				}
			} catch (Exception ex) {
				// A failed lookup is only logged. The FQUN may stay null, or keep whichever
				// shorter candidate was already chosen.
				logger.error(String.format("There was an error while querying the device for %s Exception: %s", theCollectionFQUN, ex.getMessage()));
			}
		}
	}

	@Override
	public void deviceCommsLost(String arg0, String arg1) {
		// Clearing the FQUN forces it to be resolved again on reconnect, in case the device now
		// reports different names.
		theCollectionFQUN = null;
		
	}

	@Override
	public void stateTransitionNotify(StateTransitionSignal signal) {
		// Only the transition into COMM_EST triggers resolution. All other signals are ignored.
		if (signal == StateTransitionSignal.XXX_TO_COMM_EST) {
			if (theAgentHsm != null) {
				// The last argument is false because this is a state change, not a detection
				// callback, so no serial-number comparison is implied.
				deviceDetected(theAgentHsm.getModelName(), theAgentHsm.getSerialNumber(), false);
			}
		}
	}
	
	/**
	 * this method returns the data from the device.  The name of the usage to query is sent in from the derived classes.
	 * @param aUsage name of the usage we are querying from the microlink slave
	 * @return value that we queried from the microlink slave
	 */
	protected IUsageData getData(String aUsage) {
		IUsageData data = null;
		
		if (aUsage != null) {
			try {
				//get the FQUN for the item we are looking for
				String theFQUN = getFullFQUN(aUsage);
				
				//return the data
				data = theMicroLinkSlave.getData(theFQUN);
			} catch (CommunicationException ce) {
				logger.error("Problem retrieving usage data from uL slave " + ce);
			}
		} else {
			if(M11Debug.Development){logger.debug("getData() - null usage passed in");}
		}
		
		return data;
	}

	
	/**
	 * this method sets the data in the device.  The name of the usage to set is sent in from the derived classes.
	 * @param aUsage name of the usage we are setting on the microlink slave
	 * @param aValue value to write to the microlink slave
	 * @throws DataModelException 
	 */
	protected void setData(String aUsage, Object aValue) throws DataModelException {
		// The FQUN starts as an empty string so the error message has something to print if
		// building the name fails.
		String theFQUN = "";
		try {
			//get the FQUN for the item we are looking for
			theFQUN = getFullFQUN(aUsage);
			
			//set the data		
			theMicroLinkSlave.setData(theFQUN, aValue);
		} catch (Exception ex) {
			logger.error(String.format("Exception thrown in setData(%s,%s), fqun: %s Exception: %s", aUsage, aValue,theFQUN,ex));
			// Any failure, including an unresolved FQUN, is wrapped in DataModelException with the
			// usage, value and FQUN in the message.
			throw new DataModelException(String.format("Exception thrown in setData(%s,%s), fqun: %s Exception: %s", aUsage, aValue,theFQUN,ex));
		}
	}
	
	/**
	 * this method returns the descriptor from the device.  The name of the usage to query is sent in from the derived classes.
	 * @param aUsage name of the usage we are querying from the microlink slave
	 * @return value that we queried from the microlink slave
	 */
	protected IUsageDescriptor getDescriptor(String aUsage) {
		IUsageDescriptor theDescriptor = null;
		
		if (aUsage != null) {
			try {
				//get the FQUN for the item we are looking for
				String theFQUN = getFullFQUN(aUsage);
				
				//return the data
				theDescriptor = theMicroLinkSlave.getUsageDescriptor(theFQUN);
			} catch (CommunicationException ce) {
				logger.error("Problem retrieving usage descriptor from uL slave " + ce);
			}
		} else {
			if(M11Debug.Development){logger.debug("getDescriptor() - null usage passed in");}
		}
		
		return theDescriptor;
	}
	
	/**
	 * this method returns the full Fuly Qualified Usage Name for a particular usage
	 * @param aUsage name of the usage we are querying from the microlink slave
	 * @return theFQUN fully qualified usage name for a particular usage
	 */
	protected String getFullFQUN(String aUsage) {
		// Until deviceDetected() has resolved the collection FQUN, String.format renders the null
		// prefix as the literal text "null", so the name becomes "null.<usage>". Example:
		// collection "a.b" and usage "c" give "a.b.c".
		return String.format(kCollectionTemplate, theCollectionFQUN, aUsage);
	}
	
	/**
	 * This method returns the minimum usage value for the selected micro-link usage
	 * @param aUsage - Micro-link Usage for which the minimum value can be requested.
	 * @return The minimum usage value
	 */
	protected Double getUsageMin(String aUsage) {
		Double min = null;
		
		try {
			IUsageDescriptor descriptor = getDescriptor(aUsage);

			//if this is an enum..
			if (descriptor instanceof IEnumerationDescriptor) {
				IEnumRange values = ((IEnumerationDescriptor) descriptor).getEnumRange();
				if (null != values) {
					// For an enumeration, the range is its index range, so the minimum is the
					// start index.
					min = (double) values.getStartIndex();
				}

			//if this is a binary point integer
			} 
			else if (descriptor instanceof IBinaryPointIntegerDescriptor) {
				// The binary point minimum is passed through as given by the descriptor.
				min = ((IBinaryPointIntegerDescriptor) descriptor).getMin();
				
			//if this is a string
			} 
			else if (descriptor instanceof IStringDescriptor) {
				//for a string the minimm length can be 0
				min = 0d;
			}
			
		} catch (Exception ex) {
			// Any descriptor type other than enumeration, binary point integer or string yields
			// null without an error.
			logger.error("Problem getting min Lower acceptable voltage: + " + ex);
		}
		
		return min;
	}
	
	/**
	 * This method returns the maximum usage value for the selected micro-link usage
	 * @param aUsage - Micro-link Usage for which the maximim value can be requested.
	 * @return The maximum usage value.
	 */
	protected Double getUsageMax(String aUsage) {
		Double max = null;
		
		try {
			IUsageDescriptor descriptor = getDescriptor(aUsage);
					
			//if this is an enum..
			if (descriptor instanceof IEnumerationDescriptor) {
				IEnumRange values = ((IEnumerationDescriptor) descriptor).getEnumRange();
				if (null != values) {
					max = (double) values.getEndIndex();
				}

			//if this is a binary point integer
			} 
			else if (descriptor instanceof IBinaryPointIntegerDescriptor) {
				max = ((IBinaryPointIntegerDescriptor) descriptor).getMax();
				
			//if this is a string
			} 
			else if (descriptor instanceof IStringDescriptor) {
				// For a string, the maximum is the descriptor size, which pairs with the minimum
				// length of 0.
				max = (double)((IStringDescriptor) descriptor).getSize();
			}
			
		} catch (Exception ex) {
			logger.error("Problem getting max Lower acceptable voltage: + " + ex);
		}
		
		return max;
	}
	
	/**
	 * This method returns the units for the displayed usage value
	 * @param aUsage - Usage name for which the unit name can be requested.
	 * @return The units name for the specified usage.
	 */
	protected String getUsageUnits(String aUsage) {
		String theUnits = null;
		
		try {
			IUsageDescriptor descriptor = getDescriptor(aUsage);

			//if this is a binary point integer then we have the units to return
			if (descriptor instanceof IBinaryPointIntegerDescriptor) {
				// Only binary point integers carry units. Every other type returns null.
				theUnits = ((IBinaryPointIntegerDescriptor) descriptor).getUnits();
			}
			
		} catch (Exception ex) {
			logger.error("Problem getting units for " + aUsage + " Exception: " + ex);
		}
		
		return theUnits;
	}
	
	/**
	 * This method returns the decimal place location for the displayed usage value
	 * @param aUsage - Usage name for which the precision can be requested.
	 * @return The precision value for the given usage.
	 */
	protected Integer getUsageDecPointLocation(String aUsage) {
		Integer theLocation = null;
		
		try {
			IUsageDescriptor descriptor = getDescriptor(aUsage);

			//if this is a binary point integer then we have the decimal point location to return
			if (descriptor instanceof IBinaryPointIntegerDescriptor) {
				theLocation = ((IBinaryPointIntegerDescriptor) descriptor).getDisplayDecPointLocation();
			}
			
		} catch (Exception ex) {
			logger.error("Problem getting precision for " + aUsage + " Exception: " + ex);
		}
		
		return theLocation;
	}

	/**
	 * Returns the names of the supported usage values for the given microlink usage
	 * @param aUsage The name of the microlink usage
	 * @return Collection containing the names of the supported usage values
	 */
	protected ArrayList <String> getSupportedUsageValueNames(String aUsage) {
		return getSupportedUsageValueNames(aUsage, null);
	}
	
	/**
	 * Returns the names of the supported usage values for the given microlink usage
	 * @param aUsage The name of the microlink usage
	 * @param aBitMask An optional bitmask to apply to the list that is returned.  This is used to examine a sub-group of the bitfield
	 * @return Collection containing the names of the supported usage values
	 */
	protected ArrayList <String> getSupportedUsageValueNames(String aUsage, Integer aBitMask) {
		ArrayList <String> theValues = null;
		
		Map <Integer, String> allValues = getAllSupportedUsageValueNames(aUsage, aBitMask);
		// When no values match, this returns null rather than an empty list, so callers must check
		// for null.
		if (allValues.values().size() > 0) {
			theValues = new ArrayList <String>();
			
			// The order follows HashMap iteration, not bit order.
			for (String value : allValues.values()) {
				theValues.add(value);
			}
		}
		
		return theValues;
	}
	
	/**
	 * Returns the name of the selected microlink usage value
	 * @param aUsage The name of the microlink usage
	 * @return The name of the selected usage value
	 * @throws DataModelException Thrown if the selected value cannot be determined
	 */
	protected String getUsageValueName(String aUsage) throws DataModelException {
		return getUsageValueName(aUsage, null);
	}
	
	/**
	 * Returns the name of the selected microlink usage value
	 * @param aUsage The name of the microlink usage
	 * @param aBitMask Bitmask used to filter out values that are not required
	 * @return The name of the selected usage value
	 * @throws DataModelException Thrown if the selected value cannot be determined
	 */
	protected String getUsageValueName(String aUsage, Integer aBitMask) throws DataModelException {
		String theValueName = null;
		
		if (null != getData(aUsage)) {
			try {
				// The value is read from the device a second time here, so it may differ from the
				// read in the null check above. Example: a raw value of 0b0110 with mask 0b0010
				// leaves 2. That is a single bit, so index 1 (1 << 1 = 2) supplies the name.
				long theIndex = getData(aUsage).toLong();
				
				//apply bitmask if there is one
				if (null != aBitMask) {
					theIndex &= aBitMask;
				}
				
				//make sure only a single bit is set
				if (Long.bitCount(theIndex) > 1) {
					// This exception is caught by the handler below, so the caller receives null
					// rather than the exception.
					throw new DataModelException("Still more than one bit set in bitfield after bitmask was applied.  Usage= " + aUsage + " Bitmask: " + aBitMask + " remaining bits after masking: " + theIndex);
				}
				
				IUsageDescriptor descriptor = getDescriptor(aUsage);
				if (descriptor instanceof MicroLinkBitFieldDescriptor) {
					MicroLinkBitFieldDescriptor bitfield = (MicroLinkBitFieldDescriptor) descriptor;
					List <IValue> values = bitfield.getValueList();
					
					for (int i = 0; i < values.size(); i++) {
						IValue nextValue = values.get(i);
						
						// Java masks an int shift count to its low 5 bits, so an index of 32 or
						// more wraps around. Example: index 33 behaves like 1 << 1. If no bit
						// remains after masking, the value is 0, which never equals 1 << n, and
						// the name stays null.
						int value = 1 << nextValue.getIndex();
						if (value == theIndex) {
							theValueName = nextValue.getName();
							break;
						}
					}
				}
			} catch (Exception ex) {
				logger.error("Exception while getting selected usage value name: " + ex.getMessage());
			}
		}
		
		return theValueName;
	}
	
	/**
	 * Returns a map containing the selected microlink usage values and their indexes
	 * @param aUsage The name of the microlink usage
	 * @return Map containing the selected usage values and their indexes. Key is the value index and the map index is the value
	 */
	protected Map <Integer, String> getSelectedUsageValueNames(String aUsage) {
		Map <Integer, String> theValueNames = new HashMap <Integer, String>();
		
		try {
			IUsageDescriptor descriptor = getDescriptor(aUsage);
			IUsageData data = getData(aUsage);
			
			if (descriptor instanceof MicroLinkBitFieldDescriptor && data instanceof MicroLinkBitFieldUsageData) {	
				MicroLinkBitFieldDescriptor bitfield = (MicroLinkBitFieldDescriptor) descriptor;
				MicroLinkBitFieldUsageData usageValue = (MicroLinkBitFieldUsageData) data;
				
				long theValue = usageValue.toLong();
				List <IValue> values = bitfield.getValueList();
				
				for (int i = 0; i < values.size(); i++) {
					IValue nextValue = (IValue) values.get(i);
					// The shift is done in int before widening to long, so only bits 0 to 31 can
					// match.
					long nextIndex = 1 << ((IValue) nextValue).getIndex();
					
					// A value is selected only when its bit is set. Example: 0b0101 selects
					// indexes 0 and 2. The map is keyed by bit index, and the name is stored as
					// the map's value.
					if ((theValue & nextIndex) == nextIndex) {
						theValueNames.put(nextValue.getIndex(), nextValue.getName());
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Exception while building BitField list: " + ex.getMessage());
		}
		
		return theValueNames;
	}
	
	/**
	 * Returns a map containing all of the supported usage value indexes and names
	 * @param aUsage Micro-link usage for which the supported values should be found
	 * @param aBitMask Bitmask used to filter the values if the whole set is not required
	 * @return Map containing the micro-link usage values that are supported. key is the value index and the map index is the value
	 */
	protected Map <Integer, String> getAllSupportedUsageValueNames(String aUsage, Integer aBitMask) {
		Map <Integer, String> theValueNames = new HashMap <Integer, String>();
		
		try {
			IUsageDescriptor descriptor = getDescriptor(aUsage);
			
			if (descriptor instanceof MicroLinkBitFieldDescriptor) {
				MicroLinkBitFieldDescriptor bitfield = (MicroLinkBitFieldDescriptor) descriptor;
				
				// The descriptor's own mask defines the supported bits unless the caller passes
				// one, which replaces it entirely rather than being combined with it.
				long theMask = bitfield.getMask();
				if (null != aBitMask) {
					theMask = aBitMask;
				}
					
				List <IValue> values = bitfield.getValueList();
				
				for (int i = 0; i < values.size(); i++) {
					IValue nextValue = (IValue) values.get(i);
					long nextIndex = 1 << ((IValue) nextValue).getIndex();
					
					// Example: mask 0b1100 keeps indexes 2 and 3. A bit at index 1 is left out
					// even when that value is listed.
					if ((theMask & nextIndex) == nextIndex) {
						theValueNames.put(nextValue.getIndex(), nextValue.getName());
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Exception while building supported values list: " + ex.getMessage());
		}
		
		return theValueNames;
	}	
	
	/**
	 * Adds the passed in value to an already selected list of supported bitfield values
	 * @param aUsage Name of the microlink usage to set
	 * @param aValueName Name of the supported value to set
	 * @param aBitMask Optional bitmask to apply to the existing values.  This is used to remove values from the bitfield
	 * @throws DataModelException Thrown if the value name is null
	 */
	protected void addUsageValueByName(String aUsage, String aValueName, Integer aBitMask) throws DataModelException {
		
		if (null == aValueName) {
			throw new DataModelException("Value is null for usage " + aUsage);
		}
		
		try {
			// If getData() returns null, the resulting exception is caught below and rethrown as
			// a DataModelException, and nothing is written to the device.
			int theOldValue = getData(aUsage).toInteger();
			
			//apply the bitmask if there is one.  This allows certain bits to be removed when adding new bits
			if (null != aBitMask) {
				// The mask keeps bits rather than clearing them. Example: old value 0b1011 with
				// mask 0b0011 becomes 0b0011. Adding index 2 then writes 0b0111.
				theOldValue = theOldValue & aBitMask;
			}			
			
			IUsageDescriptor descriptor = getDescriptor(aUsage);
			
			if (descriptor instanceof MicroLinkBitFieldDescriptor) {
				MicroLinkBitFieldDescriptor bitfield = (MicroLinkBitFieldDescriptor) descriptor;
				List <IValue> values = bitfield.getValueList();
				
				// If no value matches the given name, newValue stays 0 and the masked old value is
				// written back unchanged apart from the mask.
				int newValue = 0;
				for (int i = 0; i < values.size(); i++) {
					IValue nextValue = (IValue) values.get(i);
					
					if (nextValue.getName().equals(aValueName)) {
						newValue = 1 << nextValue.getIndex();
						break;
					}
				}
				
				//have to update the data here
				setData(aUsage, theOldValue | newValue);
			}
			
		} catch (Exception ex) {
			if(M11Debug.Development){logger.error("Exception while adding selected usage value name: " + ex.getMessage());}
			throw new DataModelException("Exception while adding selected usage value name: " + ex.getMessage());
		}
	}

	/**
	 * Adds an integer value the current value
	 * @param aUsage Name of the microlink usage to set
	 * @param aValue Value to add
	 * @param aBitMask Optional bitmask to apply to the existing values.  This is used to remove values from the bitfield
	 * @throws DataModelException Thrown if the value is null
	 */
	protected void addData(String aUsage, Integer aValue, Integer aBitMask) throws DataModelException {
		if (null == aValue) {
			throw new DataModelException("Value is null for usage " + aUsage);
		}
		
		try {
			int theOldValue = getData(aUsage).toInteger();
			
			//apply the bitmask if there is one.  This allows certain bits to be removed when adding new bits
			if (null != aBitMask) {
				// Example: old value 0b1010 with mask 0b1000 and value 0b0001 writes 0b1001. The
				// added value is ORed in without checking whether it falls inside the mask.
				theOldValue = theOldValue & aBitMask;
			}			
			
			//have to update the data here
			setData(aUsage, theOldValue | aValue);
			
		} catch (Exception ex) {
			if(M11Debug.Development){logger.error("Exception while adding selected usage value name: " + ex.getMessage());}
			throw new DataModelException("Exception while adding data: " + ex.getMessage());
		}
	}
	
	/**
	 * Flips the selected bit usage value
	 * @param aUsage Name of the microlink usage to set
	 * @param aValueName Name of the supported value to toggle
	 * @throws DataModelException Thrown if the value name is null
	 */
	protected void flipBitUsageValueByName(String aUsage, String aValueName) throws DataModelException {
		if(M11Debug.Development){logger.debug("Called addUsageValueByName(String aUsage, String aValueName, boolean aFlipbit)");}
		
		if (aValueName == null) {
			throw new DataModelException("Value is null for usage " + aUsage);
		}
		
		try {
			int theOldValue = getData(aUsage).toInteger();
			if(M11Debug.Development){logger.debug("Original Bits (Hex) = " + Integer.toHexString(theOldValue));}
			if(M11Debug.Development){logger.debug("Original Bits (Binary) = "+ Integer.toBinaryString(theOldValue));}	
			
			//Get value descriptor from microlink usage
			IUsageDescriptor descriptor = getDescriptor(aUsage);
			if (descriptor instanceof MicroLinkBitFieldDescriptor) {
				
				// If the name is not found, 0 is XORed in and the current value is written back
				// unchanged.
				int newValue = 0;
				MicroLinkBitFieldDescriptor bitfield = (MicroLinkBitFieldDescriptor) descriptor;
				List <IValue> values = bitfield.getValueList();
				
				// Loop thru bitfield value list to identify the toggle bit
				for (int i = 0; i < values.size(); i++) {
					IValue nextValue = (IValue) values.get(i);
					if (nextValue.getName().equals(aValueName)) {
						newValue = 1 << nextValue.getIndex();
						break;
					}
				}
				
				if(M11Debug.Development){logger.debug("Bit Mask Name = " + aValueName);}
				if(M11Debug.Development){logger.debug("Bit Mask Value (Hex) = " + Integer.toHexString(newValue));}
				if(M11Debug.Development){logger.debug("Bit Mask Value (Binary) = " + Integer.toBinaryString(newValue));}
				
					//bitwise toggle the bit status
					newValue = theOldValue ^ newValue;
				
				if(M11Debug.Development){logger.debug("Updated Bits (Hex) = " + Integer.toHexString(newValue));}
				if(M11Debug.Development){logger.debug("Updated Bits (Binary) = " + Integer.toBinaryString(newValue));}
			
				//have to update the data here
				setData(aUsage, newValue);		
				
			}
		} 
		catch (Exception ex) {
			logger.error("Exception occurred while setting/unsetting bit for Microlink Usage '" + aUsage+"." + aValueName + "'. Error details: " + ex.getMessage());
		}
		
	} 

	/**
	 * Sets the selected microlink usage to contain the passed in bitmask
	 * @param aUsage Name of the microlink usage to set
	 * @param aValueName Name of the supported value to set
	 * @throws DataModelException Thrown if the value name is null
	 */
	protected void setUsageValueByName(String aUsage, String aValueName) throws DataModelException {
		
		if (null == aValueName) {
			throw new DataModelException("Value is null for usage " + aUsage);
		}
		
		try {
			IUsageDescriptor descriptor = getDescriptor(aUsage);
			
			// If the usage is not a bitfield, nothing is written and no error is raised.
			if (descriptor instanceof MicroLinkBitFieldDescriptor) {
				MicroLinkBitFieldDescriptor bitfield = (MicroLinkBitFieldDescriptor) descriptor;
				List <IValue> values = bitfield.getValueList();
				
				//null means not found
				Integer newValue = null;
				//loop through all of the possible bitfield values
				for (int i = 0; i < values.size(); i++) {
					//get the next value
					IValue nextValue = (IValue) values.get(i);
					
					//if this is the value we are looking for set it on the bitfield
					if (nextValue.getName().equals(aValueName)) {
						// This replaces the whole field with a single bit. Any previously set bits
						// are cleared.
						newValue = (int)1 << nextValue.getIndex();
						break;
					}
				}
				
				//Make sure we found the bitfield value that we are looking for
				if(null != newValue) {
					setData(aUsage, newValue);
				} else {
					// This exception is caught by the handler below and passed on to the caller.
					throw new DataModelException("Value " + aValueName + " does not exist in usage " + aUsage);
				}
			}		
		} catch (Exception ex) {
			if(M11Debug.Development){logger.error("Exception while getting selected usage value name: " + ex.getMessage());}
			throw new DataModelException("Exception while setting usage value name: " + ex.getMessage());
		}
	}
}
