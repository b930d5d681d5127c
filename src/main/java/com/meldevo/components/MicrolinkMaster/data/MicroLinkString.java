/*
 * Holds a fixed-length text value as a byte buffer of theSize bytes, padded with trailing spaces
 * and mirrored by a UTF-8 decoded string cached after every write. Writers for text, hex and raw
 * bytes all end in setValueFromByteArray, or setSlaveValueFromByteArray for slave values, which
 * copy into the buffer, pad the rest and refresh the cache. When Connection.getRangeCheck() is on,
 * input that is too long throws; when it is off, the buffer takes only as many bytes as fit. The
 * slave writers never throw for length and log a warning instead.
 */
package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkString
	implements IMicroLinkDataType, Cloneable
{
    private static final Logger Logger = LogManager.getLogger(MicroLinkString.class);
    
    /**
     * Fixed at construction; theSize may later be lowered to any value from 1 up to this limit,
     * but never raised above it.
     */
    private int theMaxSize = 0;
    private int theSize = 0;
	private byte[] theByteValue = null;
	/**
	 * Kept in step with theByteValue by every setter, so getString and toDescriptiveString never
	 * decode the bytes themselves.
	 */
	private String theCachedReadableString = null;
	
    /**
     * Builds a string of aSize spaces.
     * 
     * @param aSize
     * @return
     */
    private static String createPaddedString_helper(int aSize) 
    {
        char[] c = new char[aSize];
        for (int i = 0; i < c.length; i++)
        {
            c[i] = ' ';
        }
        return String.valueOf(c);
    }

    /**
     * Shared by all instances and built on first use; it holds 255 spaces, so any pad of up to 255
     * bytes is a substring of it.
     */
    private static String theSpacesString = null;
    private static String createPaddedString(int aSize)
    	throws Exception
    {
    	Validator.intLessThanValue("aSize", aSize, 0);
        // On first use the cache is filled and the method calls itself once, so the request is
        // then served by one of the branches below.
        if (theSpacesString == null)
        {
            theSpacesString = createPaddedString_helper(255);
        	return createPaddedString(aSize);
        }
        else if (aSize <= theSpacesString.length())
        {
            return theSpacesString.substring(0, aSize);
        }
        else
        {
            assert aSize > theSpacesString.length();
        	// Longer pads join the whole cache to newly built spaces; for example, a request for
        	// 300 gives 255 cached spaces plus 45 new ones.
        	int remainingSize = aSize - theSpacesString.length();
            return theSpacesString + createPaddedString_helper(remainingSize);
        }
    }
    
    /**
     * Creates a single String value/datatype with size aSize. 
     * 
     * @param aSize
     * @throws Exception if aSize < 1.
     */
    public MicroLinkString(int aSize)
    	throws Exception
    {
        if (aSize < 1)
        {
            throw new Exception ("aSize=" + aSize + " is too small.");
        }
        theMaxSize = aSize;
        theSize = theMaxSize;
        theByteValue = new byte[theMaxSize];
        // Clearing writes the empty string, which copies no bytes and pads the whole buffer, so a
        // new value is theSize spaces and never null.
        clear();
    }

    /**
	 * Creates a String value/datatype with size aSize holding aValueStr.
	 * The byte array is allocated before the value is set.
	 */
    public MicroLinkString(int aSize, String aValueStr)
    	throws Exception
    {
    	if (aSize < 1)
        {
            throw new Exception ("aSize=" + aSize + " is too small.");
        }
        Validator.nullOrZeroLengthString("MicroLinkStringValue", aValueStr);
        theMaxSize = aSize;
        theSize = theMaxSize;
    	// The buffer has to exist before setValueFromString runs, since setValueFromByteArray
    	// copies into it and pads it.
    	theByteValue = new byte[theSize];
        setValueFromString(aValueStr);
    }

    
    /** 
     * Notes: clone the internal byte array for deep copy.
     *   theCachedReadableString is immutable String, so no need to clone.
     */
	public Object clone()
    	throws CloneNotSupportedException
    {
    	MicroLinkString miniLinkStringClone = (MicroLinkString)super.clone();
    	if( theByteValue != null)
    	{
    		// super.clone() copies only references, so the array is cloned to keep later writes to
    		// the copy out of the original.
    		miniLinkStringClone.theByteValue = theByteValue.clone();
    	}
    	return miniLinkStringClone;
    }

	public int getType()
	{
		return 904;
	}

	/**
	 * @pre applies pad byte array protocol.
	 * @see MicroLinkDataType#setValueFromByteArray(byte[])
	 */
	public void setValueFromByteArray(byte[] aByteArray)
		throws Exception
	{
        Validator.nullObject("aByteArray", aByteArray);
        
        if (Connection.getRangeCheck())
        {
	        assert theSize >= 1;
	        assert theByteValue != null;
	        assert theByteValue.length == theSize;
	        // Only with range checking on does a longer array fail; otherwise it is cut to the
	        // buffer length below.
	        if (aByteArray.length > theSize)
	        {
	        	throw new Exception("aByteArray.length:" + aByteArray.length + " > theSize: " + theSize);
	        }
        }
        
        int copyLength = Math.min(aByteArray.length, theByteValue.length);
        System.arraycopy(aByteArray, 0, theByteValue, 0, copyLength);

        // Everything after the copied bytes becomes spaces; with theSize 8 and 3 bytes copied,
        // positions 3 to 7 are set to spaces.
        padRemainingByteArrayWithSpaces(copyLength);
        
        // The cache is rebuilt from the whole buffer, so the readable string keeps the trailing
        // padding spaces.
        theCachedReadableString = new String(theByteValue, "UTF-8");
	}

	/**
	 * Pads byte array with spaces from aPadFromPosition to theSize position.
	 * 
	 * Precondition: theSize >= 1
	 * Precondition: theByteValue.length >= 1
	 * 
	 * @param aPadFromPosition
	 * @throws Exception
	 */
    private void padRemainingByteArrayWithSpaces(int aPadFromPosition)
    	throws Exception
    {
        assert theSize >= 1;
        assert theByteValue.length >= 1; 
        assert theByteValue.length == theSize;
        if (aPadFromPosition < 0)
        {
        	throw new Exception("aPadFromPosition < " + "0");
        }
    	// When the copy already filled the buffer, aPadFromPosition equals theSize and nothing is
    	// padded.
    	if (aPadFromPosition < theSize)
        {
	        byte[] aPaddedStringArray = createPaddedString(theSize - aPadFromPosition).getBytes();
	        System.arraycopy(aPaddedStringArray, 0, theByteValue, aPadFromPosition, aPaddedStringArray.length);
        }
	}
	
	/**
	 * Resizes the value buffer to aSize (at most theMaxSize) and sets aValueStr.
	 * 
	 * @param aSize
	 * @param aValueStr
	 * @throws Exception
	 */
	public void setValueFromSizedString(int aSize, String aValueStr)
		throws Exception
	{
		Validator.nullObject("aValueStr", aValueStr);
		assert theMaxSize >= 1;
		if (aSize < 1)
		{
			throw new Exception(aSize + " < DATATYPE_MIN_SIZE(1)");
		}
		if (aSize > theMaxSize)
		{
			throw new Exception(aSize + " > " + theMaxSize);
		}
		// The buffer is replaced, not resized in place, so an array got earlier from
		// getValueByteArray no longer follows the value, and the smaller theSize stays in force
		// for later writes.
		theSize = aSize;
		theByteValue = new byte[theSize];
		setValueFromString(aValueStr);
	}
	
	public void setValueFromString(String aValueStr)
		throws Exception
	{
        Validator.nullObject("aValueStr", aValueStr);
        if (Connection.getRangeCheck())
        {
	        assert theSize >= 1;
	        assert theMaxSize >= theSize;
        	assert theByteValue != null;
	        // The limit counts UTF-8 bytes, not characters; "é" takes 2 bytes, so a size-1 string
	        // rejects it.
	        byte[] aStringArrayBytes = aValueStr.getBytes("UTF-8");
	        Validator.nullObject("bytes", aStringArrayBytes);
	        if (aStringArrayBytes.length > theSize)
	        {
	        	throw new Exception("\"" + aValueStr + 
	        			"\" is too long to fit in byte[] of size " 
	        			+ theSize + " with the given charset: UTF-8");
	        }
	        setValueFromByteArray(aStringArrayBytes);
        }
        else
        {
	        // Without range checking the full byte array is passed on, and setValueFromByteArray
	        // keeps only what fits.
	        byte[] aStringArrayBytes = aValueStr.getBytes("UTF-8");
	        Validator.nullObject("bytes", aStringArrayBytes);
	        setValueFromByteArray(aStringArrayBytes);
        }
	}

	/**
	 * @pre applies pad byte array protocol.
	 * 
	 * @see MicroLinkDataType#setValueFromHexString(java.lang.String)
	 */
	public void setValueFromHexString(String aHexStr)
		throws Exception
	{
        Validator.nullObject("aHexString", aHexStr);
        assert theSize >= 1;
        assert theMaxSize >= theSize;
        if (Connection.getRangeCheck())
        {
	        // Each byte needs two hex digits, so "4142" becomes the two bytes 0x41 and 0x42.
	        if (aHexStr.length() % 2 != 0)
	        { 
	        	throw new Exception("Length of String must be an even number to be an encoded Hex String: \"" + aHexStr + "\" (" + aHexStr.length() + ")");
	        }
	        if ((aHexStr.length() / 2) > theSize)
	        {
	        	throw new Exception("Hex String \"" + aHexStr + "\" too long (" + aHexStr.length() + ") to fit in MicroLinkString with buffer of size " + theMaxSize);
	        }
        }
		// With range checking off, an odd length loses its last digit because of integer division;
		// "414" gives only 0x41.
		byte[] byteArray = new byte[aHexStr.length() / 2];
		for (int i = 0; i < byteArray.length; i++)
		{
			String oneByte = aHexStr.substring(i * 2, (i * 2) + 2);
			assert oneByte != null;
			// A pair that is not hex makes Integer.valueOf throw NumberFormatException, whether
			// range checking is on or off.
			int oneByteInt = Integer.valueOf(oneByte, 16).intValue();
			byteArray[i] = (byte)oneByteInt;
		}
        setValueFromByteArray(byteArray);
	}
	
	/**
	 * Returning dataType specific String value for DescribedData.
	 * @return
	 */
	public String getValueStringForDescribedData()
	{
		return getValueHexString();
	}
    
    /**
     * This is a public method. Returns formatted string.
     * Uses internal cached human readable string.
     */
	public String getString()
    {
        return theCachedReadableString;
    }
    
    /**
     * Convenience method to retrieve the underlying byte array representation.
     */
	public byte[] getValueByteArray()
    {
        // The live internal array is returned; writing to it changes the value but leaves
        // theCachedReadableString as it was.
        return theByteValue;
    }

    public String getValueHexString()
    {
        assert theSize >= 1;
        assert theMaxSize >= theSize;
    	assert theByteValue != null;
        assert theByteValue.length == theSize;
        String retVal = null;
        StringBuffer theValueHexStringBuffer = new StringBuffer();
        try
        {
            for( int byteIndex = 0; byteIndex < (theByteValue.length); byteIndex++)
            {
                // Masking with 0xff stops sign extension, so byte -1 gives "ff" and not
                // "ffffffff"; the line below pads single digits, turning 0x0A into "0A".
                String hexString = Integer.toHexString(0xff & ((int) (theByteValue[byteIndex])));
                assert hexString != null;
                assert hexString.length() == 1 || hexString.length() == 2;
                if( hexString.length() == 1)
                {
                	hexString = "0" + hexString;
                }
                
                theValueHexStringBuffer.append(hexString.toUpperCase());
            }
        } catch( RuntimeException e)
        {
            // Ignored; returns what was built so far.
        }
        retVal = theValueHexStringBuffer.toString();
        return retVal;
    }

	/**
	 * @see MicroLinkDataType#getSize()
	 */
	public int getSize()
	{
		return theSize;
	}

	public int getMaxSize()
	{
		return theMaxSize;
	}

	public void clear()
	{
		try
		{
			setValueFromString("");
		} catch( Exception e)
		{
			assert(false);
		}
	}

	// Causes runtime error if called with anything other than the hexadecimal numeric type
    /**
     * @see MicroLinkDataType#getValueAsNumericString()
     */
	public String getValueAsNumericString(int aNumericType)
    {
        // Only aNumericType 2 gives a result, the same uppercase hex as getValueHexString; any
        // other value throws.
        if( aNumericType == 2)
        {
            return getValueHexString();
        }
        else
        {
            throw new UnsupportedOperationException("MicroLinkString" +  
            		" does not support NUMERIC_TYPE_HEXADECIMAL");
        }
    }

    
    /**
     * @param includeName determines if datatype encoder start and stop (~/') is added.
     * @param aDescriptorStringBuffer where to append the text
     */
    public void appendTypeSpecificExtraDeviceDescriptorInfo(boolean includeName, StringBuffer aDescriptorStringBuffer)
    {
    	// dataType has already been appended. 
        assert aDescriptorStringBuffer != null;
        if( aDescriptorStringBuffer == null)
        {
        	return;
        }
        aDescriptorStringBuffer.append(ReservedOperators.kSizeOp.getId());
        // The byte cast keeps only the low 8 bits of the size, so a size of 300 is written as 44.
        aDescriptorStringBuffer.append(AbstractMicroLinkDataType.toHexString((byte)getSize()));
    }

    public String toDescriptiveString()
    {
    	assert(theCachedReadableString != null);
        // The quotes show the trailing padding, for example "AB  " for a value of size 4.
        return "\"" + theCachedReadableString + "\"";
    }
    
    public void setSlaveValueFromByteArray(String aSlaveDeviceNameName, byte[] aByteArray)
		throws Exception
	{
        Validator.nullObject("aByteArray", aByteArray);
        
        // This check runs whatever the range-check setting, and it only logs; the copy below still
        // cuts the input to the buffer length.
        if (aByteArray.length > theSize)
        {
        	Logger.warn(aSlaveDeviceNameName + " aByteArray.length:" + aByteArray.length + " > theSize: " + theSize);
        }
        
        int copyLength = Math.min(aByteArray.length, theByteValue.length);
        System.arraycopy(aByteArray, 0, theByteValue, 0, copyLength);

        padRemainingByteArrayWithSpaces(copyLength);
        
        theCachedReadableString = new String(theByteValue, "UTF-8");
	}
    
    
    /**
	 * @pre applies pad byte array protocol.
	 * 
	 * Length problems only produce warnings.
	 */
	public void setSlaveValueFromHexString(String aSlaveDeviceNameName, String aHexStr)
		throws Exception
	{
        Validator.nullObject("aHexString", aHexStr);
        assert theSize >= 1;
        assert theMaxSize >= theSize;
       
        // An odd length is logged but not rejected; integer division below drops the last digit.
        if (aHexStr.length() % 2 != 0)
        { 
	        	Logger.warn(aSlaveDeviceNameName + " Length of String must be an even number to be an encoded Hex String: \"" + aHexStr + "\" (" + aHexStr.length() + ")");
	    }
        if ((aHexStr.length() / 2) > theSize)
        {
	        	Logger.warn(aSlaveDeviceNameName + " Hex String \"" + aHexStr + "\" too long (" + aHexStr.length() + ") to fit in MicroLinkString with buffer of size " + theMaxSize);
	    }
		byte[] byteArray = new byte[aHexStr.length() / 2];
		for (int i = 0; i < byteArray.length; i++)
		{
			String oneByte = aHexStr.substring(i * 2, (i * 2) + 2);
			assert oneByte != null;
			int oneByteInt = Integer.valueOf(oneByte, 16).intValue();
			byteArray[i] = (byte)oneByteInt;
		}
		// The decoded bytes go through the slave byte-array path, so an over-long value is logged
		// and cut to fit.
		setSlaveValueFromByteArray(aSlaveDeviceNameName, byteArray);
	}


}
