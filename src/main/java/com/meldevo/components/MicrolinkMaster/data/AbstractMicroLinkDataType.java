/*
 * Holds a fixed-width integer data item of 1 to 8 bytes, signed or unsigned, with a current value
 * and optional minimum and maximum bounds. Each value is an instance of the inner value class,
 * which stores big-endian bytes zero-padded on the left and caches them as a long. Values can be
 * set from longs, byte arrays or hex strings. The setValueFrom setters throw on bound violations
 * when Connection range checking is on, while the setSlaveValueFrom setters only log warnings and
 * store the value anyway. The inner class reads size and signedness from the enclosing instance,
 * so those must be set before any value is built.
 */
package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.TypeUtil;
import com.meldevo.components.MicrolinkMaster.util.Validator;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractMicroLinkDataType
    implements IMicroLinkDataType, Cloneable
{
    private static final Logger Logger =
        LogManager.getLogger(AbstractMicroLinkDataType.class);
	
    /**
     * The minimum and maximum bounds are assigned together by both bound setters, so
     * hasMaxMinValue tests only the maximum and asserts that the minimum is present.
     */
    private MicroLinkLongValue theMinValue = null;
    private MicroLinkLongValue theMaxValue = null;
    /**
     * Replaced wholesale by each setter rather than mutated, and reset to zero by init, so its
     * byte width always equals theSize at the time it was built.
     */
    private MicroLinkLongValue theValue = null;
    protected boolean theSignedBoolean = false;
    /**
     * These static flags are shared by every instance. With size padding on, non-blob hex output
     * is zero-filled to two characters per byte just like blob output, and the byte-alignment flag
     * is consulted only when size padding is off.
     */
    private static boolean thePadNumericStringToSize = true;
    private static boolean thePadNumericStringToByte = false;
    /**
     * Stays 0 under the no-argument constructor; the sized constructor sets it to 1..8, and every
     * value, range table and hex width is derived from it.
     */
    protected int theSize = 0;
    private boolean theSubtypeSupportsMaxMin = false;
    /**
     * When true, the descriptor always carries the size field; otherwise the field is written only
     * for sizes other than 2.
     */
    protected boolean theAlwaysIncludeSizeInBlob = false;

    /**
     * Deep-copies the three values so that setting a value on the clone cannot alter the
     * original's bytes or cached long.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        Object clone = null;

        // Object.clone gives a shallow copy, and the value fields are then replaced with their own
        // clones when non-null.
        AbstractMicroLinkDataType cn = (AbstractMicroLinkDataType) super.clone();

        if(this.theMinValue != null)
            cn.theMinValue = (MicroLinkLongValue) this.theMinValue.clone();

        if(this.theMaxValue != null)
            cn.theMaxValue = (MicroLinkLongValue) this.theMaxValue.clone();

        if(this.theValue != null)
            cn.theValue = (MicroLinkLongValue) this.theValue.clone();

        clone = (Object) cn;

        return clone;
    }

    /**
     * Leaves theSize at 0 and theValue null, and marks bounds as supported; a subclass using this
     * constructor must establish size before values are built.
     */
    protected AbstractMicroLinkDataType()
    {
        this.theSubtypeSupportsMaxMin = true;
    }

    /**
     * Validates the size, records size and signedness, and then zeroes the value. The order
     * matters because init builds a value whose width and range come from these fields.
     */
    protected AbstractMicroLinkDataType(boolean theSubtypeSupportsMaxMin,
    		                             int aSize,
    		                             boolean aSignedBoolean)
        throws Exception
    {
    	if(aSize < 1)
    		throw new Exception("aSize=" + aSize + " is too small.");
    	else if( ((aSignedBoolean == false) && (aSize > 16))  || (aSize > 8))
    	{
    		String sizeFormat = aSignedBoolean ? "a signed" : "an unsigned";
    		int size = aSignedBoolean ? 16 : 8;
    		throw new Exception("<size>" + aSize + " is too large for " + sizeFormat + " Microlink data item. Max supported value is " + size);
    	}
    	
        this.theSize = aSize;
        this.theSignedBoolean = aSignedBoolean;
        this.theSubtypeSupportsMaxMin = theSubtypeSupportsMaxMin;
        // Must follow the size assignment: the zero value's constructor asserts theSize > 0 and
        // allocates theSize bytes.
        init();
    }

    /**
     * Builds the sized object first and then loads the given bytes. A shorter array is accepted
     * and left-padded with zeros; for example, {0x05} at size 2 is stored as 00 05.
     */
    protected AbstractMicroLinkDataType(boolean aSupportMaxMin,
                                        byte[] aByteArray,
                                        int aSize,
                                        boolean aSignedBoolean)
            throws Exception
    {
        this(aSupportMaxMin, aSize, aSignedBoolean);

        if(aByteArray == null)
            throw new IllegalArgumentException("byte array must not be null.");

        // This check runs even when Connection range checking is off, unlike the one inside the
        // helper.
        if(aByteArray.length > aSize)
            throw new IllegalArgumentException("byte array size (" + aByteArray.length + ") is too large to for a number of size " + aSize + " bytes.");

        setValueFromByteArrayHelper(aByteArray);
    }

    /**
     * Creates a zero value of theSize bytes. A zero always lies inside both the signed and
     * unsigned possible range, so the exception from the value constructor is not expected here.
     */
    private void init()
    {
        assert(theSize > 0);

        try
        {
            theValue = new MicroLinkLongValue(0L);
        } catch (Exception e)
        {
            // shouldn't happen - we are trying to set zero.
        }
    }

    /**
     * Resets only the value to zero; any configured minimum and maximum bounds are kept.
     */
    public void clear()
    {
        init();
    }

    /**
     * Returns 0 for a null value, which covers unset bounds; otherwise it returns the long cached
     * when the value's bytes were stored.
     */
    static long getAsLong(MicroLinkLongValue aMicroLinkLongValue)
    {
        long value = 0;

        if(aMicroLinkLongValue != null)
        {
            assert(aMicroLinkLongValue.theCachedLongValue != null);
            value = aMicroLinkLongValue.theCachedLongValue.longValue();
        }

        return value;
    }

    public long getValueAsLong()
    {
        return getAsLong(theValue);
    }

    long getMinAsLong()
    {
        return getAsLong(theMinValue);
    }

    long getMaxAsLong()
    {
        return getAsLong(theMaxValue);
    }

    public boolean isSigned()
    {
        return theSignedBoolean;
    }

    /**
     * Returns the byte array held by the current value itself, not a copy, or null if no value
     * exists.
     */
    public byte[] getValueByteArray()
    {
        byte[] value = null;

        if(theValue != null)
            value = theValue.theByteArray;

        return value;
    }

    /**
     * Masking with 0xff turns the byte into 0..255 before conversion, so a negative byte like
     * (byte)-1 gives "FF", not a long run of F's. A single digit is zero-filled, so 0x0A gives
     * "0A".
     */
    public static String toHexString(byte aByte)
    {
        StringBuffer result = new StringBuffer();
        String hexValue = Integer.toHexString(aByte & 0xff);
        assert(hexValue != null);
        assert((hexValue.length() > 0) && (hexValue.length() <= 2));

        if(hexValue.length() == 1)
            result.append("0");

        result.append(hexValue.toUpperCase());

        return result.toString();
    }

    public int getSize()
    {
        assert(theSize > 0);
        
        return theSize;
    }

	/**
	 * Builds the value and, only when Connection range checking is on and bounds exist, compares
	 * it against them. On failure an exception is thrown and the old value stays in place.
	 */
	protected void setValueFromLong(long aLongValue)
	    throws Exception
	{
        assert(theSize > 0);

        // The value constructor throws on its own if the long lies outside the possible range for
        // theSize and signedness, independent of the range-check setting.
        MicroLinkLongValue value = new MicroLinkLongValue(aLongValue);

        // Bounds are compared through compareTo, which orders values by their cached longs.
        if(Connection.getRangeCheck() && hasMaxMinValue())
        {
            // todo - verify these compares work for signed numbers.
            if(value.compareTo(theMinValue) == -1)
                throw new Exception("value < min supported value: 0x" + value.toHexString() + " < 0x" + theMinValue.toHexString());

            if(value.compareTo(theMaxValue) == 1)
                throw new Exception("value > max supported value: 0x" + value.toHexString() + " > 0x" + theMaxValue.toHexString());
        }

        theValue = value;
    }


    /**
     * Validates the array's length and the configured bounds only when Connection range checking
     * is on; otherwise the bytes are stored unchecked.
     */
    private void setValueFromByteArrayHelper(byte[] aByteArray)
        throws Exception
    {
        assert(theSize > 0);

        // A null array or an array longer than theSize throws IllegalArgumentException here before
        // any value is built.
        if(Connection.getRangeCheck())
        {
            if(aByteArray == null)
                throw new IllegalArgumentException("byte array must not be null");

            if((theSize == 0) || (aByteArray.length > theSize))
                throw new IllegalArgumentException("byte array size (" +
                		                            aByteArray.length + ") is too large to for a number of size " +
                		                            theSize + " bytes.");
            assert(theSize >= aByteArray.length);

            MicroLinkLongValue value = new MicroLinkLongValue(aByteArray);

            if(hasMaxMinValue())
            {
                // todo - verify these compares work for signed numbers.
                if(value.compareTo(theMinValue) == -1)
                    throw new Exception("value < min supported value: 0x" + value.toHexString() + " < 0x" + theMinValue.toHexString());
    
                if(value.compareTo(theMaxValue) == 1)
                    throw new Exception("value > max supported value: 0x" + value.toHexString() + " > 0x" + theMaxValue.toHexString());
            }

            theValue = value;
        } else {
            assert(theSize >= aByteArray.length);
            theValue = new MicroLinkLongValue(aByteArray);
        }
    }

    
    public void setValueFromByteArray(byte[] aByteArray) throws Exception
    {
        setValueFromByteArrayHelper(aByteArray);
    }


    /**
     * Rejects a null or empty string first. The decoded bytes then follow the same path as
     * setValueFromByteArray, including its range checks.
     */
    public void setValueFromHexString(String aHexString) throws Exception
    {
        Validator.nullOrZeroLengthString("aHexString", aHexString); 
        byte[] bytes = TypeUtil.getByteArrayFromHexString(aHexString);
        Validator.nullObject("bytes", bytes);
        setValueFromByteArray(bytes);
    }
    

    /**
     * Returns an empty string for a null value or a format outside 1..3. Format 1 yields decimal
     * and format 2 yields unpadded-or-padded hex per the static flags.
     */
    public String getValueAsNumericString(int aFormat)
    {
        return (theValue != null) && (aFormat > 0) && (aFormat < 4) ? theValue.getAsNumericString(aFormat) : "";
    }

    /**
     * Returns the value as upper-case hex of exactly two characters per byte, padded or trimmed as
     * blob output requires.
     */
    public String getValueStringForDescribedData()
    {
        assert(theValue != null);
        return theValue.getHexStringForBlob();
    }

    /**
     * Called at the top of every bound getter and setter, so subtypes that disable bounds get an
     * exception rather than silently empty results.
     */
    private void throwExceptionMaxMinUnsupported()
        throws Exception
    {
        if(!theSubtypeSupportsMaxMin)
        {
            throw new Exception("MaxMin is not supported by this AbstractMicroLinkDataType");
        }
    }


    /**
     * Relies on both bound setters assigning minimum and maximum together, so the maximum alone
     * tells whether bounds exist.
     */
    public boolean hasMaxMinValue()
    {
        boolean result = (theMaxValue != null);

        if(result)
        {
            assert(theMinValue != null);
        }

        return result;
    }

    /**
     * Accepts bounds as hex strings, then checks that min is not above max before storing both.
     */
    protected void setMaxMinFromHexStrings(String maxHexStr,
                                           String minHexStr)
        throws Exception
    {
        throwExceptionMaxMinUnsupported();
        Logger.debug("MircoLinkEnum: setMaxHexStr: " + maxHexStr);
        Validator.nullOrZeroLengthString("minHexStr", minHexStr);
        Validator.nullOrZeroLengthString("maxHexStr",maxHexStr);
        assert(theSize > 0);

        byte[] minBytes = TypeUtil.getByteArrayFromHexString(minHexStr);
        byte[] maxBytes = TypeUtil.getByteArrayFromHexString(maxHexStr);

        if((minBytes != null) && (maxBytes != null))
        {
           // If either decoded array is longer than theSize, neither bound is changed and no
           // exception is raised.
           if(minBytes.length <= theSize && maxBytes.length <= theSize)
            {
                MicroLinkLongValue minVal = new MicroLinkLongValue(minBytes);
                MicroLinkLongValue maxVal = new MicroLinkLongValue(maxBytes);

                // todo - verify signed compares work
                if(minVal.compareTo(maxVal) == 1)
                    throw new Exception("min > max : 0x" + minVal.toHexString() + " > 0x" + maxVal.toHexString());

                // Both bounds are assigned only after the ordering check passes, keeping the pair
                // consistent for hasMaxMinValue.
                theMaxValue = maxVal;
                theMinValue = minVal;
            }
        } else
            throw new Exception("((minBytes == null) || (maxBytes == null))");
    }


    /**
     * Each int is widened to long and must fit the possible range for this size, or the value
     * constructor throws before the ordering check.
     */
    public void setMinMaxFromInt(int aMin, int aMax)
            throws Exception
    {
        throwExceptionMaxMinUnsupported();

        MicroLinkLongValue minVal = new MicroLinkLongValue(aMin);
        MicroLinkLongValue maxVal = new MicroLinkLongValue(aMax);

        // todo - verify signed compares work
        if(minVal.compareTo(maxVal) == 1)
            throw new Exception("min > max : 0x" + minVal.toHexString() + " > 0x" + maxVal.toHexString());

        theMaxValue = maxVal;
        theMinValue = minVal;
    }

    /**
     * Format must be 1 or 2 to produce text; an unset bound yields an empty string.
     */
    public String getMinAsNumericString(int aFormat)
        throws Exception
    {
        throwExceptionMaxMinUnsupported();
        
        // Both min and max getters reject formats outside 1..3 with an exception, whereas
        // getValueAsNumericString returns an empty string for the same input.
        if((aFormat <= 0) || (aFormat >= 4))
            throw new Exception(aFormat + " is not a supported IMicroLinkDataType");

        return (theMinValue == null) ? "" : theMinValue.getAsNumericString(aFormat);
    }

    public String getMaxAsNumericString(int aFormat)
        throws Exception
    {
        throwExceptionMaxMinUnsupported();
        
        if((aFormat <= 0) || (aFormat >= 4))
            throw new Exception("Max is null");

        return (theMaxValue == null) ? "" : theMaxValue.getAsNumericString(aFormat);
    }

    /**
     * Returns the minimum as blob-width hex, or an empty string when no bounds are set.
     */
    protected String getMinStringForDeviceDescriptor()
        throws Exception
    {
        throwExceptionMaxMinUnsupported();        
        String result = "";

        if(hasMaxMinValue())
        {
            assert(theMinValue != null);
            result = theMinValue.getHexStringForBlob();
        }

        return result;
    }

    /**
     * Mirrors the minimum version; the bound is read only after hasMaxMinValue confirms it exists.
     */
    protected String getMaxStringForDeviceDescriptor()
        throws Exception
    {
        throwExceptionMaxMinUnsupported();        
        
        String result = "";

        if(hasMaxMinValue())
            result = theMaxValue.getHexStringForBlob();

        return result;
    }

    /**
     * Appends descriptor fields to aParams: an optional size field, then optional bounds written
     * maximum first, then minimum. Any exception from the bound getters is swallowed.
     */
    public void appendTypeSpecificExtraDeviceDescriptorInfo(boolean aIncludeMaxMinInfo,
                                                            StringBuffer aParams)
    {
        assert(aParams != null);

        try
        {
            if(aParams == null)
                return;

            int stringSize = getSize();

            // Size is written as the operator id followed by two hex digits. For example, size 4
            // appends the size operator's id and then "04", while size 2 appends nothing unless
            // theAlwaysIncludeSizeInBlob is set.
            if( theAlwaysIncludeSizeInBlob || (stringSize != 2))
            {
                aParams.append(ReservedOperators.kSizeOp.getId());
                aParams.append(toHexString((byte) stringSize));
            }

            // Checking theSubtypeSupportsMaxMin first keeps the bound getters from throwing their
            // unsupported exception.
            if(theSubtypeSupportsMaxMin && aIncludeMaxMinInfo && hasMaxMinValue())
            {
                String maxStr = getMaxStringForDeviceDescriptor();
                String minStr = getMinStringForDeviceDescriptor();
                assert((maxStr != null) && (minStr != null));
                aParams.append(ReservedOperators.kMaxMinOp.getId());
                aParams.append(maxStr);
                aParams.append(minStr);
            }
        } catch (Exception e)
        {
            // Should never happen.
            assert false;
        }
    }


    /**
     * Delegates to the value, since the range tables live in the inner class; returns 0 when no
     * value exists.
     */
    public long getMaxPossibleValue()
    {
        long result = 0;

        if(theValue != null)
            result = theValue.getMaxPossibleValue();

        return result;
    }

    public long getMinPossibleValue()
    {
        long result = 0;

        if(theValue != null)
            result = theValue.getMinPossibleValue();

        return result;
    }

    /**
     * Falls back to "0" when no value exists; otherwise returns the table string for this size and
     * signedness.
     */
    public String getMaxPossibleValueHexString()
    {
        String result = "0";

        if(theValue != null)
            result = theValue.getMaxPossibleValueHexString();

        return result;
    }

    public String getMinPossibleValueHexString()
    {
        String result = "0";

        if(theValue != null)
            result = theValue.getMinPossibleValueHexString();

        return result;
    }
    

    // *****The following methods are will only warn if SlaveData does
    // in the case precission is lost.                             ***
    // We should call this method only by the SlaveData-related derived classes (not by anything else)...Otherwise behavior may not be as expected

    protected void setSlaveValueFromLong(String aMasterDeviceName,
                                     long aLongValue)
        throws Exception
    {

        // The value constructor can still throw for longs outside the possible range. Bound
        // violations here only produce a warning, and the value is stored regardless.
        MicroLinkLongValue value = new MicroLinkLongValue(aLongValue);

        if(hasMaxMinValue())
        {
            if(value.compareTo(theMinValue) == -1)
                Logger.warn(aMasterDeviceName + " value < min supported value: 0x" + value.toHexString() + " < 0x" + theMinValue.toHexString());

            if(value.compareTo(theMaxValue) == 1)
            	Logger.warn(aMasterDeviceName + " value > max supported value: 0x" + value.toHexString() + " > 0x" + theMaxValue.toHexString());
        }

        theValue = value;
    }
    
    
    /**
     * Warns rather than throws on bound violations, but still throws for a null array.
     */
    public void setSlaveValueFromByteArray(String aMasterDeviceName,
    		                               byte[] aByteArray)
            throws Exception
    {
        setSlaveValueFromByteArrayHelper(aMasterDeviceName, aByteArray);
    }

    
    /**
     * Runs the length and bound checks unconditionally, unlike the setValueFrom path, which checks
     * only when Connection range checking is on.
     */
    private void setSlaveValueFromByteArrayHelper(String aMasterDeviceName,
    		                                      byte[] aByteArray)
            throws Exception
    {
        if(aByteArray == null)
            throw new IllegalArgumentException("byte array must not be null");

        // An oversized array is only logged here, but the value constructor's init then throws for
        // it, so such an array is never stored.
        if( (theSize == 0) || (aByteArray.length > theSize))
        	Logger.warn(aMasterDeviceName + " byte array size (" + aByteArray.length + ") is too large to for a number of size " + theSize + " bytes.");

        // Built before the bound check so the comparison can use its cached long; it replaces the
        // current value even after a warning.
        MicroLinkLongValue value = new MicroLinkLongValue(aByteArray);
        if(hasMaxMinValue())
        {
            // todo - verify these compares work for signed numbers.
            if(value.compareTo(theMinValue) == -1)
            	Logger.warn(aMasterDeviceName + " value < min supported value: 0x" + value.toHexString() + " < 0x" + theMinValue.toHexString());
            if(value.compareTo(theMaxValue) == 1)
            	Logger.warn(aMasterDeviceName + " value > max supported value: 0x" + value.toHexString() + " > 0x" + theMaxValue.toHexString());
        }

        theValue = value;
    }


    /**
     * Decodes the hex string and passes the bytes through the warning-only path, tagging messages
     * with the given master device name.
     */
    public void setSlaveValueFromHexString(String aMasterDeviceName,
    		                               String aHexString) throws Exception
    {
        Validator.nullOrZeroLengthString("aHexString", aHexString); 
        byte[] bytes = TypeUtil.getByteArrayFromHexString(aHexString);
        Validator.nullObject("bytes", bytes);
        setSlaveValueFromByteArray(aMasterDeviceName, bytes);
    }
    


    /**
     * Being a non-static inner class, every instance reads theSize and theSignedBoolean from its
     * enclosing data item. A value is therefore interpreted according to the item that created it.
     */
    protected class MicroLinkLongValue implements Cloneable
    {

        private static final int NUM_CHARACTERS_TO_DISPLAY_BYTE_AS_HEX = 2;
        private static final int NUM_CHARACTERS_TO_DISPLAY_BYTE_AS_BINARY = 8;

        /**
         * Holds exactly theSize bytes in big-endian order, and theCachedLongValue is always
         * recomputed from it by init.
         */
        private byte [] theByteArray = null;
        private Long theCachedLongValue = null;


        /**
         * Copies the byte array and rebuilds the cached long so the clone shares no mutable state
         * with this value.
         */
        public Object clone() throws CloneNotSupportedException
        {
            MicroLinkLongValue cloneMicroLinkLongValue = null;

            cloneMicroLinkLongValue = (MicroLinkLongValue) super.clone();

            if(this.theByteArray != null)
                cloneMicroLinkLongValue.theByteArray = this.theByteArray.clone();

            if(this.theCachedLongValue != null)
                cloneMicroLinkLongValue.theCachedLongValue = new Long(this.theCachedLongValue.longValue());

            return cloneMicroLinkLongValue;
        }

        /**
         * Decodes the hex string and stores it through init, so an oversized result throws just as
         * a byte array would.
         */
        MicroLinkLongValue(String aHexString)
            throws Exception
        {
            Validator.nullOrZeroLengthString("aHexString",aHexString);
            assert(theSize > 0);
            init(TypeUtil.getByteArrayFromHexString(aHexString));
        }

        /**
         * Checks the long against this size's possible range, then writes its low theSize bytes
         * big-endian and caches them.
         */
        MicroLinkLongValue(long aLongValue)
                throws Exception
        {
            assert(theSize > 0);
            assert(theSize <= 8);
            
            // For size 8, each table holds a value whose top bit is set: the signed minimum, and
            // the unsigned maximum, which reads -1 as a long. Plain signed comparison would
            // misjudge these, so they are tested separately below.
            long minPossibleValue = this.getMinPossibleValue();
            long maxPossibleValue = this.getMaxPossibleValue();
            // make sure the long value to be set doesn't go out of range of the min/max possible values
            if(theSize == 8)
            {
            	// for exactly 8 bytes the top bit of the long is also the sign bit, so values
            	// with that bit set are checked separately from the others.
            	if((((aLongValue >> 63) & 0x00000001)) != 0)
            	{
            		// Only signed items check the minimum here. For unsigned size 8, a negative
            		// long such as -1 skips this test and stands for 0xFFFFFFFFFFFFFFFF.
            		if(theSignedBoolean && (aLongValue < minPossibleValue))
            			throw new Exception("Value specified is < min possible value : " + aLongValue + " > " + minPossibleValue);
            		// Both branches make the same test. For unsigned 8 bytes the maximum is -1, so
            		// -1 < aLongValue is false for any negative aLongValue and the value is
            		// accepted.
            		if((((maxPossibleValue >> 63) & 0x00000001)) != 0)
            		{
            			if(maxPossibleValue < aLongValue)
            				throw new Exception("Value specified is > max possible value : " + aLongValue + " > " + maxPossibleValue);
            		}
            		else
            		{
            			if(maxPossibleValue < aLongValue)
            				throw new Exception("Value specified is > max possible value : " + aLongValue + " > " + maxPossibleValue);
            		}
            	}
            	else
            	{
            		// With the top bit clear, aLongValue is at least 0 and so satisfies both the
            		// unsigned minimum 0 and the signed minimum.
            		if(aLongValue < minPossibleValue)
            			throw new Exception("Value specified is < min possible value : " + aLongValue + " < " + minPossibleValue);
            		// The unsigned 8-byte maximum of -1 has its top bit set, so this upper check
            		// is skipped and every non-negative long is accepted.
            		if((((maxPossibleValue >> 63) & 0x00000001)) == 0)
            		{
            			if(maxPossibleValue < aLongValue)
            				throw new Exception("Value specified is > max possible value : " + aLongValue + " > " + maxPossibleValue);
            		}
            	}
            }
            else
            {
                // fewer than 8 bytes: the whole range fits in a signed long, so a plain compare works
            	if(aLongValue < minPossibleValue)
            		throw new Exception("Value specified is < min possible value : " + aLongValue + " < " + minPossibleValue);
            	// For example, at size 1, unsigned 300 exceeds 255 and throws, and signed -129
            	// falls below -128 and throws.
            	if(aLongValue > maxPossibleValue)
            		throw new Exception("Value specified is > max possible value : " + aLongValue + " > " + maxPossibleValue);
            }
            
            // Fills from the last index backwards. For example, size 2 with 0x1234 gives
            // bytes[1]=0x34 and then bytes[0]=0x12, and -2 at size 2 gives FF FE.
            byte[] bytes = new byte[theSize];
            for(int i = bytes.length; i > 0; i--)
            {
                bytes[i-1] = (byte) aLongValue;
                // unsigned right shift, so negative values are shifted too instead of
                // having the sign bit copied back in
                aLongValue = aLongValue >>> 8;
            }

            // Bits above theSize bytes are dropped by the loop, and init then caches the long back
            // from the bytes.
            init(bytes);
        }

        /**
         * Arrays shorter than theSize are left-padded with zeros by init, not sign-extended.
         */
        MicroLinkLongValue(byte[] aByteArray)
                throws Exception
        {
            assert(theSize > 0);
            init(aByteArray);
        }

        /**
         * Returns -1, 0 or 1 by comparing the two cached longs as signed Java longs.
         */
        public int compareTo(MicroLinkLongValue aValue)
        {
            assert(aValue != null);

            // todo - verify this works correctly with signed values;
            int result = 0;

            if(this.getLongValue() < aValue.getLongValue())
                result = -1;
            else if(getLongValue() > aValue.getLongValue())
                result = 1;

            return result;
        }
        
        /**
         * The table is indexed by size minus 1, so signed size 3 gives "800000"; unsigned items
         * always give "0".
         */
        public String getMinPossibleValueHexString()
        {
        	final String[] MIN_SIGNED_HEX_STRINGS = {"80","8000","800000","80000000","8000000000",
        			"800000000000","80000000000000","8000000000000000"};
        	String result = null;
        	
        	assert(theSize>0);
            assert(theSize>0);
            assert(theSize<=8);
        	if(!isSigned())
        	{
        		result = "0";
        		assert(theSize<=16);
        	}
        	else
        	{
        		result = MIN_SIGNED_HEX_STRINGS[theSize-1];
        	}
        	
        	return result;
        }
        
        /**
         * Signed minimums are -2^(8*size-1). For example, size 2 gives -32768, and size 8 gives
         * Long.MIN_VALUE written as 0x8000000000000000L; unsigned items give 0.
         */
        public long getMinPossibleValue()
        {
        	final long[] MIN_SIGNED_VALUES = {
            									-128,
            									-32768,
            	      		                    -8388608,
            	      		                    -2147483648,
            	      		                    -549755813888L,
            	      		                    -140737488355328L,
            	      		                    -36028797018963968L,
            	      		                    0x8000000000000000L
        	      		                    	};
        	long result = 0;
        	
        	assert(theSize>0);
        	assert(theSize<=8);
        	assert(theSize<=MIN_SIGNED_VALUES.length);
        	if(!isSigned())
        	{
        		result = 0;
        		assert(theSize<=16);
        	}
        	else
        	{
        		result = MIN_SIGNED_VALUES[theSize-1];
        	}
        	
        	return result;
        }

        
        /**
         * Indexed by size minus 1. For example, size 2 gives "7FFF" when signed and "FFFF" when
         * unsigned.
         */
        public String getMaxPossibleValueHexString()
        {
        	final String[] MAX_SIGNED_HEX_STRINGS = {"7F","7FFF","7FFFFF","7FFFFFFF","7FFFFFFFFF",
        			"7FFFFFFFFFFF","7FFFFFFFFFFFFF","7FFFFFFFFFFFFFFF"};
        	final String[] MAX_UNSIGNED_HEX_STRINGS = {"FF","FFFF","FFFFFF","FFFFFFFF","FFFFFFFFFF",
        			"FFFFFFFFFFFF","FFFFFFFFFFFFFF","FFFFFFFFFFFFFFFF"};
        	String result = null;
        	
        	assert(theSize>0);
            assert(theSize<=8);
            assert(theSize<=MAX_SIGNED_HEX_STRINGS.length);
        	if(!isSigned())
        	{
                assert(theSize<=16);
                assert(theSize<=MAX_UNSIGNED_HEX_STRINGS.length);
                result = MAX_UNSIGNED_HEX_STRINGS[theSize-1];
        	}
        	else
        	{
                result = MAX_SIGNED_HEX_STRINGS[theSize-1];
        	}
        	
        	return result;
        }
        
        /**
         * Unsigned maximums are 2^(8*size)-1. At size 8 this does not fit a signed long, so the
         * table stores -1, whose bit pattern is all ones.
         */
        public long getMaxPossibleValue()
        {
        	final long[] MAX_SIGNED_VALUES = {
        										127,
        										32767,
        										8388607,
        										2147483647,
        										549755813887L,
        										140737488355327L,
        										36028797018963967L,
        										0x7FFFFFFFFFFFFFFFL
        									};
        	final long[] MAX_UNSIGNED_VALUES = {
        											255,
        											65535,
        											16777215,
        											4294967295L,
        											1099511627775L,
        											281474976710655L,
        											72057594037927935L,
        											-1 // 0xFFFFFFFFFFFFFFFFL
        										};	
        	
        	long result = 0;  
        	assert(theSize>0);
            assert(theSize<=8);
            assert(theSize<=MAX_SIGNED_VALUES.length);
        	if(!isSigned())
        	{
                assert(theSize<=16);
            	assert(theSize<=MAX_UNSIGNED_VALUES.length);
                result = MAX_UNSIGNED_VALUES[theSize-1];
        	}
        	else
        	{
                result = MAX_SIGNED_VALUES[theSize-1];
        	}
        	
        	return result;
        }

        /**
         * Copies the input right-aligned into a fresh theSize-byte array and recomputes the cached
         * long, so a previous value's bytes are never reused.
         */
        private void init (byte[] aByteArray)
                throws Exception
        {
            if(aByteArray == null)
                throw new Exception("aByteArray is null");

            // The length test runs before allocation, so an oversized array leaves any existing
            // bytes and cache unchanged.
            if(aByteArray.length > theSize)
                throw new Exception("byte array size (" + aByteArray.length + ") is too large to fit in number of size " + theSize + " bytes.");

            // todo - note: byte array is always signed? - does this change based on unsigned and byte size?
            theByteArray = new byte[theSize];
            // Right alignment places the input's last byte at the last position. For example,
            // {0xAB} at size 3 becomes 00 00 AB, which leaves the leading bytes zero.
            System.arraycopy(aByteArray, 0, theByteArray, theSize - aByteArray.length, aByteArray.length);

           
            // Must come after the copy because every getter reads the cache rather than the bytes.
            cacheAsLongValue();

        }

        /**
         * Forces padding to full width and upper case regardless of the static pad flags, so blob
         * text is always two characters per byte.
         */
        protected String getHexStringForBlob()
        {
            assert(theSize > 0);
            assert(theByteArray != null);
            return prepareHexString(true).toUpperCase();
        }

        /**
         * Callers must pass 1 or 2; any other format reaches the default branch and returns an
         * empty string.
         */
        protected String getAsNumericString(int aFormat)
        {
            assert(aFormat > 0);
            assert(aFormat < 4);
            assert(theByteArray != null);

            String result = "";
            switch(aFormat)
            {
                case 1:
                    result = toDecimalString();
                    break;
                case 2:
                    result = toHexString();
                    break;
                default:
                    assert(false);
                    break;
            }
            return result;
        }

        protected Long getLongValue()
        {
            return theCachedLongValue;
        }

        protected String toHexString()
        {
            return prepareHexString(false);
        }

        /**
         * The cache is turned into hex and then padded or trimmed to two characters per byte
         * according to the blob flag and the static pad flags.
         */
        private String prepareHexString(boolean aForBlob)
        {
            assert(theByteArray != null);
            assert(theCachedLongValue != null);

            // Long.toHexString treats the long as unsigned, so negative values come out as 16
            // characters. For example, -2 gives "FFFFFFFFFFFFFFFE", which is trimmed later.
            String value = Long.toHexString(theCachedLongValue).toUpperCase(); 
            assert(value != null);
            value = formatStringForPresentation(aForBlob, value, NUM_CHARACTERS_TO_DISPLAY_BYTE_AS_HEX);

            return value;
        }

        protected String toDecimalString()
        {
            assert(theByteArray != null);
            assert(theCachedLongValue != null);
            return theCachedLongValue.toString();
        }

        /**
         * Rebuilds the cached long from the bytes. Signed items use BigInteger's two's-complement
         * reading, and unsigned items accumulate the bytes big-endian.
         */
        private void cacheAsLongValue()
        {
            assert(theByteArray != null);
            assert( theByteArray.length > 0);

            // todo- verify this works with signed values.

            long result = 0;

            // For example, the bytes FF FE read as signed give -2.
            if(theSignedBoolean)
                result = (new BigInteger(theByteArray)).longValue();
            else
            {
                // The first byte is shifted furthest. For example, the unsigned bytes 01 02 give
                // 0x01<<8 + 0x02 = 258.
                int shift = (theByteArray.length - 1) * 8;

                for(int i = 0; i < theByteArray.length; i++)
                {
                    // Masking with 0xff stops a byte like 0x80 from sign-extending into the upper
                    // bits of the long.
                    result += (((long)theByteArray[i]) & 0xff) << shift;
                    shift = shift - 8;
                }

                // sign extend negative values shorter than a long.
                if((theSignedBoolean == true) && (isNegativeValue()) && theByteArray.length < 8)
                {
                  result = result | (0xffffffffffffffffL << (theByteArray.length*8));
                }
            }

            theCachedLongValue = new Long(result);
        }

        /**
         * Looks only at the top bit of the first stored byte; unsigned items are never treated as
         * negative.
         */
        private boolean isNegativeValue()
        {
            assert(theByteArray != null);

            long bit = (theByteArray[0] & 0x80);
            return theSignedBoolean  ? (bit == 0x80) : false;
        }

        /**
         * Returns aNumChars copies of the given byte decoded as UTF-8. With '0' and a count of 3,
         * the result is "000".
         */
        private String makeStringOfCharacters(int aNumChars,
        		                              byte aByte )
        {
            byte[] myBytes = new byte[aNumChars];
            for(int i = 0 ; i < myBytes.length; i++)
            {
                myBytes[i] = aByte;
            }

            String value = "";
            try
            {
                value = new String(myBytes, "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                assert(false);  // Should never happen.
                // todo- handle this better!
            }
            return value;
        }

        /**
         * numBytes is the number of characters per byte (2 for hex). A string shorter than
         * theSize*numBytes is padded, and a string at least that long is passed to truncation.
         */
        private String formatStringForPresentation(boolean aForBlob,
        		                                   String aValue,
        		                                   int numBytes)
        {
            assert(aValue != null);
            assert(numBytes > 0);

            if(this.isNegativeValue())
                assert(aValue.length() >= theSize * numBytes);

            // For example, size 2 holding 0x12 gives "12", which is shorter than 4 characters and
            // becomes "0012" when padding applies.
            if(aValue.length() < theSize * numBytes)
            {
                // Blob output and the static size-padding flag both pad to the full
                // theSize*numBytes width with leading zeros.
                if(aForBlob || thePadNumericStringToSize)
                {
                    String prefix = makeStringOfCharacters(theSize*numBytes - aValue.length(), (byte)'0');
                    if(prefix != null)
                        aValue = prefix + aValue;
                } else if(thePadNumericStringToByte)  // need to align on byte boundaries
                {
                    // The byte-alignment branch adds as many leading zeros as the remainder. For
                    // example, "123" with numBytes 2 has a remainder of 1 and becomes "0123".
                    int rem = aValue.length() % numBytes;
                    if(rem != 0)
                    {
                        assert(rem != 0);
                        String prefix = makeStringOfCharacters(rem, (byte)'0');
                        if(prefix != null)
                        {
                            aValue = prefix + aValue;
                        }
                    }
                } // if no pads are specified then we just display the data as is (trailing zeroes, bit strings, etc. may not align on byte boundaries.
            } else  // aValue.length >= byteSize
                aValue = truncateStringToFitDataTypeSize(aValue, numBytes);

            return aValue;
        }

        /**
         * For negative signed values, keeps only the last theSize*numBytes characters. For
         * example, "FFFFFFFFFFFFFFFE" at size 2 drops 12 characters and leaves "FFFE".
         */
        private String truncateStringToFitDataTypeSize (String aValue, int numBytes)
        {
            assert(aValue != null);
            assert(numBytes > 0);

            String result = aValue;

            if(theSignedBoolean && this.isNegativeValue())
            {
                assert(result.length() % numBytes == 0);
                // remove any leading 1s.
                int firstIndexToKeep = result.length() - (theSize*numBytes);
                assert(firstIndexToKeep >= 0);
                assert(firstIndexToKeep % numBytes == 0);
                // The leading characters removed here are the sign-extension F's that
                // Long.toHexString emits for negative longs.
                result = result.substring(firstIndexToKeep);
            } else
                assert(result.length() <= (theSize*numBytes));

            return result;
        }


    }
    

}
