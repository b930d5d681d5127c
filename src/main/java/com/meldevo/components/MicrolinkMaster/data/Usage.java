package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One named data instance from the dictionary: metadata, an attached value object, optional named
 * constraints and callbacks run after each value change.
 */
public class Usage
{

	/**
	 * Used for logging
	 */
	private static final Logger Logger = LogManager.getLogger(Usage.class);

	/**
	 * Name of a data instance
	 */
	private String theName;

	/**
	 * affectionately given by the data dictionary
	 */
	private String theDescription;

	/**
	 * id if any in the data dictionary
	 */
	private String theID;

	/**
	 * fully qualified id
	 */
	private String theFquid;
	
	
	/**
	 * new fully qualified id, used for equality
	 */
	private String newFquid;
	
	
	/**
	 * formatted fully qualified id
	 */
	private String theFormattedFquid;	

	/**
	 * full name in dotted form
	 */
	private String theFullyQualUsageName;
	
	/**
	 * usage size in bytes
	 */
	private String theSize;
	
	/**
	 * usage access criteria
	 */
	private String theAccess;
	
	/**
	 * initial value set from a constraint
	 */
	private String theInitialValueString;
	
	private boolean checkBoxValue=false;

	/**
	 * value for descriptor default in the series dtd attribute named
	 * descriptorDefault
	 */
	private boolean theDescriptorDefault;

	/**
	 * value for descriptor default in the series dtd attribute named
	 * descriptorLimits
	 */
	private boolean theDescriptorLimits = true;

	/**
	 * any elements that want to be call upon update should build a usage
	 * callback and register themselves
	 */
	private Vector<IUsageCallback> theCallbackList = new Vector<IUsageCallback>();

	/**
	 * units label associated with the usage
	 */
	protected String theUnits;

	/**
	 * hashtable of optional constraints if there are any this used to store all
	 * the sets of values and constraints that can be set for this usage if
	 * there is more than one, this list will be filtered to set the desired set
	 * the hashtable values are of type Constraint
	 */
	protected Hashtable<String, Constraint> theConstraints = new Hashtable<String, Constraint>();

	/**
	 * maximum number of characters allowed for simvalue in usage line
	 */
	public static int MAX_SIMVALUE_LEN = 255;

	/**
	 * reference to type of data that encapsulates the value of this usage
	 * instance
	 */
	protected IMicroLinkDataType theValRef;

	/**
	 * byte width of usage
	 */
	protected int theByteWidth;

	/**
	 * reference to the parent data element of this usage instance
	 */
	protected DataElement theParentRef;
	
	/**
	 * Used to store usage desc bytes that are part of cond desc conversion
	 */
	private StringBuffer usageDescBytesWCondDesc = new StringBuffer();
	
	/**
	 * Public flag with no use inside this class.
	 */
	public boolean forCondDescParsing = false;

	public Usage() {
		
	}
	
	/**
	 * constructor
	 * 
	 * @param aName
	 * @param aDescription
	 * @param aID
	 */
	public Usage(String aName, String aDescription, String aID) 
	{

		// Assertions only run with the -ea flag; otherwise nulls are stored.
		assert aName!= null;
		assert aDescription != null;
		assert aID != null;

		theName = aName;
		theDescription = aDescription;
		theID = aID;
	}

	/**
	 * equals
	 * 
	 * Overrides the @link Object#equals(Object) method. Determine if two Usage
	 * objects are the same by comparing their new fully qualified ids.
	 * 
	 * @param obj
	 *            The object to compare against
	 * @return true if the new fully qualified ids are equal
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object obj)
	{
		// Find out if the given obects are of the same type
		boolean rc = false;
		if (obj instanceof Usage)
		{
			// Typecast this object to a Usage object
			Usage givenUsage = (Usage) obj;
			// A usage whose newFquid is null equals only itself; hashCode below matches this.
			rc = this == givenUsage || (givenUsage.getNewFquid() != null
					&& givenUsage.getNewFquid().equals(this.getNewFquid()));

		}

		// Return false if the given object is not a Usage object.
		return rc;
	}

	/**
	 * hashCode consistent with equals, based on the new fully qualified id.
	 * 
	 * @return hash of the new fully qualified id, or 0 if it is not set
	 */
	public int hashCode()
	{
		return newFquid == null ? 0 : newFquid.hashCode();
	}

	/**
	 * setParentRef
	 * 
	 * @param aDataElement
	 * @throws Exception 
	 */
	public void setParentRef(DataElement aDataElement)throws Exception
	{
		Validator.nullObject("DataElement", aDataElement);
		theParentRef = aDataElement;
	}

	public DataElement getParentRef()
	{

		return theParentRef;
	}

	/**
	 * copies the fields contained in the dictionary into the new usage handles
	 * up to the description and size fields
	 * 
	 * @param aUsage
	 *            Usage
	 * @throws Exception 
	 */
	public void copyDictionaryUsage(Usage aUsage)throws Exception
	{

		// setDescription and setId throw on null or empty values, so the source must have both;
		// size is copied only when present, and access and units may be null.
		setDescription(aUsage.getDescription());
		setId(aUsage.getId());
		setAccess(aUsage.getAccess());
		if (aUsage.getSize() != null)
		{
			setSize(aUsage.getSize());
		}
		setUnits(aUsage.getUnits());

	}

	/**
	 * 
	 * addConstraint
	 * 
	 * @param aConstraint
	 * @throws Exception 
	 */
	public void addConstraint(Constraint aConstraint)throws Exception
	{
		Validator.nullObject("Constraint", aConstraint);
		Validator.nullOrZeroLengthString(aConstraint + ".getName()", aConstraint.getName());
		// A constraint with the same name replaces the earlier one.
		theConstraints.put(aConstraint.getName(), aConstraint);
	}

	/**
	 * setValueByConstraint
	 * 
	 * @param aName
	 * @throws Exception 
	 */
	public void setValueByConstraint(String aName)throws Exception
	{
		String value = null;

		Constraint con = null;
		con = theConstraints.get(aName);
		// An unknown constraint name is logged and ignored rather than thrown.
		if (con == null)
		{
			Logger.error("setValueByConstraint: unable to get constraint: "
					+ aName);
			return;
		}
		assert theValRef != null;

		if (theValRef == null)
		{
			throw new Exception("valRef is null");
		}
		value = con.getInitValString();
		if (value == null)
		{
			throw new Exception("initVal is null");
		}
		// Limits are applied before the initial value below, so the value is set against the new
		// range.
		if (con.hasMaxMin() == true)
		{
			assert con.getMaxHex() != null;
			assert con.getMinHex() != null;
			assert theValRef.getType() == 901
					|| theValRef.getType() == 903
					|| theValRef.getType() == 905;

			try
			{
				// Type codes: 901 enum, 903 binary point integer, 905 binary point string; other
				// types ignore the limits.
				if (theValRef.getType() == 901)
				{
					((MicroLinkEnum) theValRef).setMaxMinFromHexStrings(con
							.getMaxHex(), con.getMinHex());
				}
				else if (theValRef.getType() == 903)
				{
					((MicroLinkBinaryPointInteger) theValRef)
							.setMaxMinFromHexStrings(con.getMaxHex(), con
									.getMinHex());
				}
				else if (theValRef.getType() == 905)
				{
					MicroLinkBinaryPointString bpz = (MicroLinkBinaryPointString) theValRef;
					bpz.setMaxString(con.getMaxHex());
					bpz.setMinString(con.getMinHex());
				}
			} 
			catch (Exception e)
			{
				throw new Exception("Exception thrown for \""
						+ theFullyQualUsageName + "\" : " + e.getMessage(),
						e);
			}

		}

		switch (theValRef.getType())
		{

		// Enum initial values are decimal strings, not hex.
		case 901: // enum
			setValueDecimalString(value);
			theInitialValueString=value;
			break;
		case 902: // bit field
			MicroLinkBitfield bf = (MicroLinkBitfield) theValRef;
			try
			{
				// The mask must be set before the value so the value is applied under that mask.
				bf.setMaskHex(con.getBitMaskHex());
			} 
			catch (Exception e)
			{
				throw new Exception("Exception thrown for \""
						+ theFullyQualUsageName + "\" : " + e.getMessage(),
						e);
			}
			Logger.debug("setValueByConstraint: set value: " + value);
			setValue(value);
			theInitialValueString=value;
			break;
		case 904: // string
			Logger.debug("setValueByConstraint: setting size of SCA");
			MicroLinkString mString = (MicroLinkString) theValRef;
			// Throws NumberFormatException when no size has been set, since getSize returns null
			// then.
			int dictionarySize = Integer.parseInt(getSize());
			assert dictionarySize <= mString.getMaxSize();
			mString.setValueFromSizedString(dictionarySize, con
					.getInitValString());
			// These string branches do not call notifyCallbacks, unlike the setValue paths.
			theInitialValueString=con.getInitValString();
			Logger
					.trace("Usage:setValueByConstraint: set value: "
							+ con.getInitValString());
			break;
		case 905: // binary point string
			Logger.debug("setValueByConstraint: setting size of SCA");
			MicroLinkBinaryPointString microBinaryPointString = (MicroLinkBinaryPointString) theValRef;
			int awsSize = Integer.parseInt(getSize());
			assert awsSize <= microBinaryPointString.getMaxSize();
			microBinaryPointString.setValueFromSizedString(awsSize, con
					.getInitValString());
			theInitialValueString=con.getInitValString();
			Logger
					.trace("Usage:setValueByConstraint: set value: "
							+ con.getInitValString());
			break;
		case 906: // binary
			MicroLinkBinary mb = (MicroLinkBinary) theValRef;
			// Called on the value object directly, so callbacks are not notified.
			mb.setValueFromHexString(value);
			theInitialValueString=value;
			break;
			// let old routine take care of all others
		default:
			Logger.debug("setValueByConstraint: set value: " + value);
			setValue(value);
			theInitialValueString=value;
			break;
		}

	}

	/**
	 * set value based on a hex string being sent
	 * 
	 * @param aHexString
	 * @throws Exception 
	 */
	public void setValue(String aHexString)throws Exception
	{
		// Throws on null or empty input before any change, so callbacks only run after a
		// successful set.
		Validator.nullOrZeroLengthString("aHexString", aHexString);
		assert theValRef != null;

		try
		{
			theValRef.setValueFromHexString(aHexString);
			// Callbacks run only after the value is stored; a callback exception is swallowed in
			// notifyCallbacks, so it is not wrapped here.
			notifyCallbacks();
		} 
		catch (Exception e)
		{
			throw new Exception("Exception thrown for \""
					+ theFullyQualUsageName + "\" : "+e.getMessage(),e);
		}

	}

	/**
	 * set value based on a decimal string being sent
	 * 
	 * @param aDecimalString
	 * @throws Exception 
	 */
	public void setValueDecimalString(String aDecimalString)throws Exception
	{
		Validator.nullOrZeroLengthString("aDecimalString", aDecimalString);
		assert theValRef != null;
		assert theValRef instanceof MicroLinkEnum;
		try
		{
			((MicroLinkEnum) theValRef).setEnumFromDecimalString(aDecimalString);
			notifyCallbacks();
		} 
		catch (Exception e)
		{
			throw new Exception("Exception thrown for MicroLinkEnum "
					+ theFullyQualUsageName + " : " + e.getMessage(), e);

		}

	}

	/**
	 * sets a usages value based on a hex string
	 * 
	 * @param aHexValue
	 *            hex string in a form suitable for TypeUtil static methods
	 * @throws Exception 
	 */
	public void setHexValue(String aHexValue)throws Exception
	{
		// Unlike setValue, an empty string is passed through; only null is rejected here.
		Validator.nullObject("hexValueStr", aHexValue);

		assert theValRef != null;
		assert theByteWidth > 0;

		try
		{
			theValRef.setValueFromHexString(aHexValue);

			notifyCallbacks();
		} 
		catch (Exception e)
		{
			throw new Exception("Exception thrown for \""
					+ theFullyQualUsageName + "\" : " + e.getMessage(), e);
		}

	}

	/**
	 * Returns usage value as byte array in only size specified for field.
	 * 
	 * @return Value as a byte array.
	 * 
	 */
	public byte[] getValueByteArray()
	{
		assert theValRef != null;

		return theValRef.getValueByteArray();
	}

	/**
	 * Set descriptor default value,
	 * 
	 * @param aValue
	 *            String
	 */
	public void setDescriptorDefault(String aValue)
	{
		try
		{
			// Boolean.valueOf never throws, so any value except "true" (any case), including null,
			// gives false.
			theDescriptorDefault = Boolean.valueOf(aValue).booleanValue();
		} 
		catch (Exception e)
		{
			Logger
					.error("Usage: Error setting descriptorDefault value. Setting to FALSE");
			theDescriptorDefault = false;
		}

	}

	/**
	 * Set descriptor limits value,
	 * 
	 * @param aValue
	 *            String
	 */
	public void setDescriptorLimits(String aValue)
	{
		try
		{
			// Any value except "true" (any case), including null, gives false; the catch is never
			// reached.
			theDescriptorLimits = Boolean.valueOf(aValue).booleanValue();
		} 
		catch (Exception e)
		{
			Logger
					.error("Usage: Error setting descriptorLimit value. Setting to FALSE");
			theDescriptorLimits = true;
		}

	}

	/**
	 * set value set value based on a byte array being sent
	 * 
	 * @param aByteArray
	 *            byte array used to set to set value
	 * @throws Exception 
	 */
	public void setValue(byte[] aByteArray)throws Exception
	{
		assert theValRef != null;
		assert theFullyQualUsageName != null;
		try
		{
			theValRef.setValueFromByteArray(aByteArray);
			notifyCallbacks();
		} 
		catch (Exception e)
		{
			throw new Exception("Exception thrown for \""
					+ theFullyQualUsageName + "\" : " + e.getMessage(), e);

		}

	}

	/**
	 * get value as a string based on the value in byte array
	 * 
	 * @return String string representing a byte array
	 */
	public String getStringHexValue()
	{
		assert theValRef != null;

		// Called with argument 2; the result format comes from the value object.
		return theValRef.getValueAsNumericString(2);
	}

	/**
	 * populate the usage with an IMicroLinkData sub class reference
	 * 
	 * @param aDataType
	 *            IMicroLinkDataType
	 * @throws Exception 
	 */
	public void populate(IMicroLinkDataType aDataType)throws Exception
	{
		Validator.nullObject("IMicroLinkDataType", aDataType);
		// Meant to be set once; without -ea a second call replaces the value object.
		assert theValRef == null;
		theValRef = aDataType;
	}

	/**
	 * returns the name of the usage
	 * 
	 * @return String string representation of usage
	 */
	public String toString()
	{
		return theName;
	}

	/**
	 * get the affectionate name given by the data dictionary
	 * 
	 * @return String affectionate name given by the data dictionary
	 */
	public String getDescription()
	{
		return theDescription;
	}

	/**
	 * get the id given by the data dictionary
	 * 
	 * @return String id given by the data dictionary
	 */
	public String getId()
	{
		return theID;
	}

	/**
	 * get the simple name given by the data dictionary
	 * 
	 * @return String simple name given by the data dictionary
	 */
	public String getName()
	{
		return theName;
	}

	/**
	 * get the fqun as specified in the description.xml.
	 * 
	 * @return String fully qualified usage name
	 */
	public String getFqun()
	{
		return theFullyQualUsageName;
	}

	/**
	 * Method getFormattedFqun
	 * 
	 * @return String
	 */
	public String getFormattedFqun()
	{
		// Throws NullPointerException when no fqun was set. Lowercase vowels are removed. Example:
		// "ups.battery[1]" becomes "ps_bttry_1_"; a single replaceAll pass turns "___" into "__".
		String rc = theFullyQualUsageName;
		rc = rc.replace(':', '_');
		rc = rc.replace('.', '_');
		rc = rc.replace('[', '_');
		rc = rc.replace(']', '_');
		rc = rc.replaceAll("a", "");
		rc = rc.replaceAll("e", "");
		rc = rc.replaceAll("i", "");
		rc = rc.replaceAll("o", "");
		rc = rc.replaceAll("u", "");
		rc = rc.replaceAll("__", "_");
		return rc;
	}

	/**
	 * get the microlink data type for the usage definition
	 * 
	 * @return int the type code of the underlying data object
	 */
	public int getDataType()
	{
		assert theValRef != null;
		return theValRef.getType();
	}

	/** 
	 * setDescription
	 * @param aDescription
	 * @throws Exception 
	 */
	public void setDescription(String aDescription)throws Exception
	{
		Validator.nullOrZeroLengthString("UsageDescription", aDescription);
		theDescription = aDescription;
	}

	/** 
	 * setId
	 * @param aId
	 * @throws Exception 
	 */
	public void setId(String aId)throws Exception
	{
		Validator.nullOrZeroLengthString("UsageId", aId);
		theID = aId;
	}

	/** 
	 * setName
	 * @param aName
	 * @throws Exception 
	 */
	public void setName(String aName)throws Exception
	{
		Validator.nullOrZeroLengthString("Name", aName);
		theName = aName;
	}

	/**
	 * set the fqun as specified in the description.xml.
	 * 
	 * @param aFqun fully qualified usage name
	 */
	public void setFqun(String aFqun)
	{
		theFullyQualUsageName = aFqun;
	}

	/**
	 * set the description.xml units label to be associate with the data element
	 * 
	 * @param aUnits
	 */
	public void setUnits(String aUnits)
	{
		theUnits = aUnits;
	}

	public String getUnits()
	{
		return theUnits;
	}

	/**
	 * Method getAccess
	 * 
	 * @return String
	 */
	public String getAccess()
	{
		return theAccess;
	}

	/**
	 * Method getSize
	 * 
	 * @return String
	 */
	public String getSize()
	{
		return theSize;
	}	
	
	
	public String getSizeAsHexStr()throws Exception
	{
		// Values above 127 wrap into negative bytes, and 256 becomes 0.
		byte b = Integer.valueOf(getSize()).byteValue();
		return AbstractMicroLinkDataType.toHexString(b);
	}
	

	/**
	 * Method setAccess
	 * 
	 * @param aAccess
	 */
	public void setAccess(String aAccess)
	{
		theAccess = aAccess;
	}

	/**
	 * get the byte width from the dictionary record
	 * 
	 * @return int byte width from the dictionary record
	 */
	public int getByteWidth()
	{
		return theByteWidth;
	}

	/**
	 * ensure that the usage width is the same as the dictionary
	 * 
	 * @return boolean true of the usage widths match
	 * @throws Exception If the widths do not match
	 */
	public boolean checkSize()throws Exception
	{
		boolean rc = false;
		int typeSize = 0;
		assert (getDataObject() != null);
		// Compares the dictionary width with the value object's size; a mismatch throws instead of
		// returning false, so false is never returned.
		typeSize = getDataObject().getSize();

		if (theByteWidth == typeSize)
		{
			rc = true;
		}
		else
		{
			throw new Exception("Usage: " + theName + " is defined in the dictionary to have a size of " + typeSize + ". However \"" 
					+ theFullyQualUsageName + "\" appears in series file with a size " + theByteWidth);
					
		}
			

		return rc;
	}

	/**
	 * set byte width
	 * 
	 * @param aSize
	 *            describes the byte width of defined usage
	 * @throws Exception 
	 */
	public void setSize(String aSize)throws Exception
	{
		Validator.nullOrZeroLengthString("Size", aSize);
		// A non-numeric value throws NumberFormatException; zero or a negative value is rejected
		// without changing the current size.
		int size = Integer.parseInt(aSize);

		if (size > 0)
		{
			theSize = aSize;
			theByteWidth = size;
		} 
		else
		{
			Logger.error("Usage:setSize: cannot set size less than 1 ");
			throw new Exception("Invalid usage size: " + aSize);
		}

	}

	/**
	 * get the underlying data Object
	 * 
	 * @return IMicroLinkDataType
	 */
	public IMicroLinkDataType getDataObject()
	{
		return theValRef;
	}

	/**
	 * Returns value for default for descriptor.
	 * 
	 * @return boolean
	 */
	public boolean getDescriptorDefaultVal()
	{
		return theDescriptorDefault;
	}

	/**
	 * Returns value for limits for descriptor.
	 * 
	 * @return boolean
	 */
	public boolean getDescriptorLimitsVal()
	{
		return theDescriptorLimits;
	}

	public void notifyCallbacks()
	{

		assert theCallbackList != null;

		IUsageCallback currentCallback = null;

		// Each callback is called in registration order; one callback's exception is ignored so
		// the rest still run.
		for (int i = 0; i < theCallbackList.size(); i++)
		{
			try
			{
				currentCallback = theCallbackList.get(i);
				currentCallback.update(this);
			} 
			catch (Exception e)
			{

			}
		}

	}

	/**
	 * @param aFquid
	 *            The theFquid to set.
	 */
	public void setFquid(String aFquid)
	{
		theFquid = aFquid;
		theFormattedFquid = aFquid;
	}
	/**
	 * @param aFquid
	 *            The newFquid to set.
	 */
	public void setNewFquid(String aFquid)
	{
		newFquid = aFquid;
	}
	
	/**
	 * @return Returns the newFquid.
	 */
	public String getNewFquid()
	{
		return newFquid;
	}
	
	
	public String getFormattedFquid()
	{
		// Throws NullPointerException when no fquid was set.
		return theFormattedFquid.toLowerCase();
	}

	/**
	 * @return Returns the initial value.
	 */
	public String getInitialValue()
	{
		return theInitialValueString;
	}
	
	public StringBuffer getUsageDescBytesWCondDesc() {
		// Returns the live buffer, so callers can append to it directly.
		return usageDescBytesWCondDesc;
	}

	public void addUsageDescBytesWCondDesc(String usageDescBytesWCondDesc) {
		this.usageDescBytesWCondDesc.append(usageDescBytesWCondDesc);
	}
	
}
