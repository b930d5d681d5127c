package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkEnum extends AbstractMicroLinkDataType
{
    private static final Logger Logger = LogManager.getLogger(MicroLinkEnum.class);
    
    /**
     * Keyed by the start index of each entry, so a value and a range starting at the same index
     * would share one key; the conflict checks run before every put so that cannot happen.
     */
    private Hashtable<Long, MicroLinkBaseInfo> theAllSupportedEnumerators = new Hashtable<Long, MicroLinkBaseInfo>();
    /**
     * Ranges are also kept here in insertion order so single-value lookups can scan them without
     * walking the whole table.
     */
    private Vector<MicroLinkRangeInfo> theRangeList = new Vector<MicroLinkRangeInfo>();
    
    public MicroLinkEnum(int aSize)
    	throws Exception
    {
        super(true, aSize, true);
        theAlwaysIncludeSizeInBlob = false;
    }

	/**
	 * Adds a single information about a supported enumerated value.
	 * 
	 * This may be called for once per value supported.
	 * 
	 * @param index
	 * @param name
	 * @param description
	 * 
	 * @throws Exception
	 */
    public void addEnumValueInfo(String index, String name, String description)
    	throws Exception
    {
        // A non-numeric index throws NumberFormatException before anything is stored.
        long aIndex = Long.parseLong(index);
    	MicroLinkValueInfo aEnumValueInfo = new MicroLinkValueInfo(aIndex, name, description);
        assert name != null;
        assert description != null;
        assert aEnumValueInfo != null;
        assert theAllSupportedEnumerators != null;
        // Must run before the put: a duplicate index or a value inside an existing range throws
        // and leaves the table unchanged.
        checkIfEnumValueConflictsWithExistingEntries(aEnumValueInfo);
        theAllSupportedEnumerators.put(aIndex, aEnumValueInfo);
    }

	/**
	 * While adding a MicroLinkValueInfo to theAllSupportedEnumerators.
	 * Checks if the given aEnumValueInfo conflicts/overlaps with existing entries.
	 * 
	 * If so, throws exception.
	 * 
	 * @param aEnumValueInfo
	 * @throws Exception
	 */
    private void checkIfEnumValueConflictsWithExistingEntries(MicroLinkValueInfo aEnumValueInfo)
    	throws Exception
    {
        MicroLinkBaseInfo foundInfo = findRelevantInfo(aEnumValueInfo.getIndex());
        if (null == foundInfo)
        {
        	// Cool... no conflict.
            return;
        }
        
        // An exact hit on a value means the same index was declared twice; any other hit is a
        // range containing it.
        if (foundInfo instanceof MicroLinkValueInfo)
        {
            throw new Exception("Dictionary contains an <enumeration> that defines more than 1 " +
            		"<enumValue> (" + aEnumValueInfo.theMicroLinkValueInfoIndex + ")");
        }

        throwValueConflictsWithRangeException(aEnumValueInfo, (MicroLinkRangeInfo)foundInfo);
    }

	/**
	 * While adding a MicroLinkRangeInfo to theAllSupportedEnumerators.
	 * Checks if the given aEnumRangeInfo conflicts/overlaps with existing entries.
	 * 
	 * If so, throws exception.
	 * 
	 * @param aEnumRangeInfo
	 * @throws Exception
	 */
    private void checkIfEnumRangeConflictsWithExistingEntries(MicroLinkRangeInfo aEnumRangeInfo)
    	throws Exception
    {
        // Uses the range overload, which checks every stored value and range against the whole new
        // span, not just its start.
        MicroLinkBaseInfo foundInfo = findRelevantInfo(aEnumRangeInfo);
        if (null == foundInfo)
        {
        	// Cool... no conflict.
            return;
        }
        
        if (foundInfo instanceof MicroLinkValueInfo)
        {
            throwValueConflictsWithRangeException((MicroLinkValueInfo) foundInfo, aEnumRangeInfo);
        }
        else
        {
            throwRangesConflictException((MicroLinkRangeInfo) foundInfo, aEnumRangeInfo);
        }
    }

    private void throwValueConflictsWithRangeException(MicroLinkValueInfo aEnumValue, MicroLinkRangeInfo aEnumRange) 
    	throws Exception 
    {
        throw new Exception("Dictionary contains an <enumeration> that defines an <enumValue> (" + 
        		aEnumValue.theMicroLinkValueInfoIndex + ") that overlaps with an <enumRange> (" + aEnumRange.theIndex + 
        		"," + aEnumRange.theEndIndex + ")");
    }

    private void throwRangesConflictException(MicroLinkRangeInfo aEnumRange1, MicroLinkRangeInfo aEnumRange2)
    	throws Exception
    {
        throw new Exception("Dictionary contains an <enumeration> with conflicting ranges: <enumRange> (" + 
        		aEnumRange1.theIndex +"," + aEnumRange1.theEndIndex + ") and  (" + aEnumRange2.theIndex + "," + 
        		aEnumRange2.theEndIndex + ")");
    }

    /**
     * Adds a single information about a supported range of enumerated values.
     * 
     * This may be called for once per range declared.
     * 
     * @param index <enumRange index="...">
     * @param endIndex <enumRange endIndex="...">
     * @param description <enumRange> element's contents.
     * 
     * @throws Exception
     */
    public void addEnumRangeInfo(String index, String endIndex, String description)
    	throws Exception
    {
        // Both bounds are parsed before construction; the range constructor rejects endIndex below
        // index.
        long anIndex = Long.parseLong(index);

        long anEndIndex = Long.parseLong(endIndex);
        MicroLinkRangeInfo aEnumRangeInfo = new MicroLinkRangeInfo(anIndex, anEndIndex, description);
        assert anIndex <= anEndIndex;
        assert description != null;
        assert aEnumRangeInfo != null;
        assert theAllSupportedEnumerators != null;
        // Checked before both insertions so the table and the range list never disagree about
        // which ranges exist.
        checkIfEnumRangeConflictsWithExistingEntries(aEnumRangeInfo);
        theAllSupportedEnumerators.put(anIndex, aEnumRangeInfo);
        theRangeList.add(aEnumRangeInfo);
    }

	public int getType()
	{
		return 901;
	}

	/**
	 * This method tries to find either a MicroLinkValueInfo stored in the theAllSupportedEnumerators Hashtable
	 * OR if this is not found then attempts to find a MicroLinkRangeInfo which 
	 * contains the given anEnumIndex.
	 * 
	 * @param anEnumIndex
	 * @return
	 * 		null if not found
	 * 		MicroLinkValueInfo if found in theAllSupportedEnumerators
	 * 		MicroLinkRangeInfo if a range was matched in the theAllSupportedEnumerators
	 */
	private MicroLinkBaseInfo findRelevantInfo(long anEnumIndex)
	{
		MicroLinkBaseInfo retVal = null;
		// Exact match first; values and the starting index of a range are both found here
		// directly.
		retVal = theAllSupportedEnumerators.get(anEnumIndex);
		if (null != retVal)
		{
			return retVal;
		}
		else
		{
			int numberOfRanges = theRangeList.size();
			// Falls back to a linear scan of ranges, returning the first that contains the index;
			// entries never overlap, so at most one can match.
			for (int currentRangeNum = 0; currentRangeNum < numberOfRanges; ++currentRangeNum) 
			{
				MicroLinkRangeInfo currentRangeInfo = theRangeList.get(currentRangeNum);
				if (currentRangeInfo.contains(anEnumIndex))
				{
					retVal = currentRangeInfo;
					break;
				}
			}
			return retVal;
		}
	}

	/**
	 * Primarily intended to be called by this class to detect potential "overlap" in added entries.
	 * 
	 * This method tries to find ANY MicroLinkValueInfo or MicroLinkRangeInfo object(s) that 
	 * "overlap" with the given aEnumRange.
	 * 
	 * In other words the given aEnumRange OVERLAPS or CONTAINS the MicroLinkValueInfo or MicroLinkRangeInfo object(s).
	 * 
	 * @param aEnumRange
	 * @return
	 * 		null if not found
	 * 		MicroLinkValueInfo if found
	 * 		MicroLinkRangeInfo if found
	 */
	private MicroLinkBaseInfo findRelevantInfo(MicroLinkRangeInfo aEnumRange)
	{
		MicroLinkBaseInfo retVal = null;
		
		// Scans all entries, so the cost of adding a range grows with the number of entries
		// already added.
		Iterator theEnumerators = theAllSupportedEnumerators.values().iterator();
		assert aEnumRange.getIndex() <= aEnumRange.getEndIndex();
		while (theEnumerators.hasNext())
		{
			MicroLinkBaseInfo currItem = (MicroLinkBaseInfo) theEnumerators.next();
			assert currItem != null;
			if (currItem instanceof MicroLinkValueInfo)
			{
				// A value conflicts when it lies inside the new range, bounds included.
				if (aEnumRange.contains(currItem.getIndex()))
				{
					retVal = currItem;
	                break;
				}
			}
			else
			{
				assert currItem instanceof MicroLinkRangeInfo;
				MicroLinkRangeInfo currRangeItem = (MicroLinkRangeInfo)currItem;
				assert currRangeItem.getIndex() <= currRangeItem.getEndIndex();
				if (checkIfRangesOverlap(currRangeItem, aEnumRange))
				{
					retVal = currRangeItem;
	                break;
				}
				// Otherwise continue searching...
			}
		}
		return retVal;
	}

    private boolean checkIfRangesOverlap(MicroLinkRangeInfo aRange1, MicroLinkRangeInfo aRange2)
    {
    	// Tested both ways because one range may lie fully inside the other; e.g. (5,6) inside
    	// (1,10) is caught only when (1,10) is the outside range.
    	return checkIfRangeOverlappedByRange(aRange1, aRange2) ||
    		checkIfRangeOverlappedByRange(aRange2, aRange1); 
    }

    private boolean checkIfRangeOverlappedByRange(MicroLinkRangeInfo aPotentialOutsideRange,
    												MicroLinkRangeInfo aPotentialInsideRange)
    {
    	// Inclusive bounds: ranges (1,5) and (5,9) overlap because both contain 5.
    	return aPotentialOutsideRange.contains(aPotentialInsideRange.getIndex()) ||
    		aPotentialOutsideRange.contains(aPotentialInsideRange.getEndIndex());
    }

	public boolean checkIsValueSupported(long anEnumIndex)
	{
	    boolean retVal = false;
	    MicroLinkBaseInfo foundInfo = findRelevantInfo(anEnumIndex);
	    if (null != foundInfo)
	    {
	        retVal = true;
	    }
	    return retVal;
	}

	/**
	 *  If RANGE checking is off, allows any integer value to be set. 
	 */
	protected void setValueFromLong(long aLongValue)
		throws Exception
	{
		// With range checking on, an unsupported value throws and the stored value is not changed;
		// with it off any long is stored.
		if (Connection.getRangeCheck())
		{
			if (!checkIsValueSupported(aLongValue))
			{
				throw new Exception("Enumeration does not support a value of " + aLongValue);
			}
			super.setValueFromLong(aLongValue);
		}
		else
		{
			super.setValueFromLong(aLongValue);
		}
	}

	/**
	 *  Warning: does not set the type.
	 * 
     *  Set the value of this Enumerated integer using a converted byte array value.
     *   - The byte array is used to construct a MicroLinkLongValue based on the right Enum Type size.
     *  Calls setValueFromLong(long)
     *  Contract:
     *   - the byteArray passed in will only contain as many bytes as the size of this enumeration data type
     *  @param aValueByteArray
	 */
	public void setValueFromByteArray(byte[] aValueByteArray)
		throws Exception
	{
		// The value goes through setValueFromLong, so the same range check applies to byte input.
		setValueFromLong((new MicroLinkLongValue(aValueByteArray)).getLongValue()); 
	}
	

	/**
     * Tries to validate that the aDecimalStr string represents a number and if so
     * sets the value, truncated to an integer.
     * 
     * IMPORTANT: You should use setValueFromLong if you are defining the ranges!
     * 
     *  Warning: does not set the type.
     * 
     * @param aDecimalString
     * @pre theSize > 0
     * @throws Exception if aDecimalStr is not a decimal number!
     */
    public void setEnumFromDecimalString(String aDecimalString)
		throws Exception
    {
    	double double_value = 0.0;
    	assert theSize > 0;
    	try
        {
    		double_value = Double.parseDouble(aDecimalString);
        }
    	catch (NumberFormatException e)
        {
    		throw new Exception("Specified value is not a decimal: " + aDecimalString);
        }
    	// The cast drops the fraction toward zero, e.g. "3.9" becomes 3 and "-3.9" becomes -3,
    	// then the result is range checked.
    	setValueFromLong((long)double_value);
    }

    /**
     * @pre theAllSupportedEnumerators is properly initialized.
     * @see MicroLinkDataType#toDescriptiveString()
     */
    public String toDescriptiveString()
    {
        String retVal = null;
    	long enumIndex = this.getValueAsLong();
        assert theAllSupportedEnumerators != null;
        MicroLinkBaseInfo foundInfo = findRelevantInfo(enumIndex);
        // A value stored with range checking off may match no entry; foundInfo is then null.
        if (null == foundInfo)
        {
            retVal = " value " + enumIndex + " (unsupported)";
        }
        else if (foundInfo instanceof MicroLinkValueInfo)
        {
            retVal = " index " + enumIndex + " - \"" + ((MicroLinkValueInfo) foundInfo).getName() + "\"";
        }
        else
        {
            assert foundInfo instanceof MicroLinkRangeInfo;
            retVal = " value " + enumIndex + " in range " + "\"" + 
            	((MicroLinkRangeInfo) foundInfo).getDescription() + "\"";
        }
        return retVal;
    }

    public boolean hasMaxMinValue()
    {
    	return super.hasMaxMinValue();
    }
    
    public String getMaxAsNumericString(int aNumericRepresentation)
    	throws Exception
    {
        return super.getMaxAsNumericString(aNumericRepresentation);
    }

    public String getMinAsNumericString(int aNumericRepresentation)
    	throws Exception
    {
    	return super.getMinAsNumericString(aNumericRepresentation);
    }

    /**
     * Parse strings and set standard Max/Min values.
     * 
     * May throw an exception if a Max/Min value for a specific DataType is not consistent.
     * 
     * @param maxValueStr
     * @param minValueStr
     * @throws Exception if either strings fail to parse or are partial or if only one is partial
     * 
     */
    public void setMaxMinFromHexStrings(String maxValueStr, String minValueStr)
    	throws Exception
    {
    	super.setMaxMinFromHexStrings(maxValueStr, minValueStr);
    }

    /**
     * Returns the MaxValue as descriptive String: (DATA_TYPE_ENCODER_START_TOKEN/END_TOKEN) hex String
     *
     * @return
     */
    public String getMaxStringForDeviceDescriptor()
    	throws Exception
    {
    	return super.getMaxStringForDeviceDescriptor();
    }

    /**
     * Returns the MinValue as descriptive String: (DATA_TYPE_ENCODER_START_TOKEN/END_TOKEN) hex String
     * @return
     */
    public String getMinStringForDeviceDescriptor()
    	throws Exception
    {
    	return super.getMinStringForDeviceDescriptor();
    }
    
	/**
	 *  Sets the slave value of this Enumerated integer using a converted byte array value.
     *   - The byte array is used to construct a MicroLinkLongValue based on the right Enum Type size.
     *  Calls setSlaveValueFromLong(String, long)
     *  Contract:
     *   - the byteArray passed in will only contain as many bytes as the size of this enumeration data type
     *  @param aSlaveDeviceNameName
     *  @param aValueByteArray
	 */
	public void setSlaveValueFromByteArray(String aSlaveDeviceNameName, byte[] aValueByteArray)
		throws Exception
	{
		setSlaveValueFromLong(aSlaveDeviceNameName, (new MicroLinkLongValue(aValueByteArray)).getLongValue()); 
	}

	/**
	 *  Unsupported values only produce a warning; the value is set anyway.
	 */
	protected void setSlaveValueFromLong(String aSlaveDeviceName, long aLongValue)
		throws Exception
	{
		// Values from a slave are never rejected; an unsupported one is only logged and still
		// stored.
		if (!checkIsValueSupported(aLongValue))
		{
			Logger.warn(aSlaveDeviceName + " does not support a value of " + aLongValue);
		}
		super.setSlaveValueFromLong(aSlaveDeviceName, aLongValue);
	}

    public class MicroLinkBaseInfo
    {
        MicroLinkLongValue theIndex;
        String theDescription;
        
        MicroLinkBaseInfo(long anIndex, String aDescription)
    		throws Exception
        {
            Validator.nullOrZeroLengthString("MicroLinkBaseInfoDescription", aDescription);
            theIndex = new MicroLinkLongValue(anIndex); 
            theDescription = aDescription;
        }

        public String getDescription()
        {
        	return theDescription;
        }
        
        public long getIndex()
        {
            return theIndex.getLongValue();
        }
    }
    
    public class MicroLinkValueInfo extends MicroLinkBaseInfo
    {
        String theMicroLinkValueInfoName;
        long theMicroLinkValueInfoIndex;
        String theMicroLinkValueInfoDescription;

        public MicroLinkValueInfo(long aIndex, String aName, String aDescription)
    		throws Exception
        {
        	super(aIndex, aDescription);
            Validator.nullOrZeroLengthString("MicroLinkValueInfoName", aName);
            theMicroLinkValueInfoName = aName;
            theMicroLinkValueInfoIndex = aIndex;
            theMicroLinkValueInfoDescription = aDescription;
        }
        
        public String getName()
        {
            return theMicroLinkValueInfoName;
        }

        /**
         * Returns the name and the description
         * @return
         */
        public String toString()
        {
        	return " " + theMicroLinkValueInfoName + " " + theMicroLinkValueInfoDescription;
        }
    }

    public class MicroLinkRangeInfo extends MicroLinkBaseInfo
    {
        MicroLinkLongValue theEndIndex;
        String theMicroLinkRangeInfoDescription;

        public MicroLinkRangeInfo(long anIndex, long anEndIndex, String aDescription)
    		throws Exception
        {
    		super(anIndex, aDescription);
            // Equal bounds are allowed and form a one-value range.
            if (anEndIndex < anIndex)
            {
                throw new Exception("MicroLinkRangeInfo cannot have min > max value " + "(" + anIndex + "," + anEndIndex + ")");
            }
            theEndIndex = new MicroLinkLongValue(anEndIndex);
            theMicroLinkRangeInfoDescription = aDescription;
        }
        
        public long getEndIndex()
        {
            return theEndIndex.getLongValue();
        }
        
        public boolean contains(long index)
        {
            return index >= getIndex() && index <= getEndIndex();
        }

        /**
         * Returns the range description
         * @return
         */
        public String toString()
        {
        	return " " + theMicroLinkRangeInfoDescription;
        }
    }

}
