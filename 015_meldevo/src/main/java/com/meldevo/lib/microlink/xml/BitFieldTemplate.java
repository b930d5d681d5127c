package com.meldevo.lib.microlink.xml;

import java.util.ArrayList;

/**
 * Class which defines bit field entity metadata
 */
public class BitFieldTemplate extends BaseTemplate 
{
	private static final long serialVersionUID = -7745108438670499785L;
	private boolean theExclusiveFlag;
	private ArrayList theBitFieldValueList;
	private long theMask;
	
	/**
	 * Create an instance that contains information related to a BitField very
	 * much like the distance between a class and an object
	 * @param theExclusiveFlag
	 * @param theBitFieldValueList
	 */
	public BitFieldTemplate(boolean theExclusiveFlag,ArrayList theBitFieldValueList)
	{
		this.theExclusiveFlag = theExclusiveFlag;
		this.theBitFieldValueList = theBitFieldValueList;
		
		// Built once here, so changes made to the list later are not reflected in getMask.
		theMask = createMask();
		
	}
	
	/**
	 * Create the bitMask for all of the defined set bits in the bitfield value list.
	 * 
	 * @return long 
	 */
	private long createMask()
	{
		long aMask = 0;
		
		// Unchecked cast: every element must be a BitFieldValue, or the loop throws
		// ClassCastException.
		for (BitFieldValue aBitFieldValue:(ArrayList<BitFieldValue>)theBitFieldValueList)
		{
			// The shift is done in int, so an index of 31 gives a negative value that widens with
			// its sign, and indexes of 32 or more wrap modulo 32. Indexes 0 and 2 give a mask of
			// 0b101 = 5. A repeated index is added twice and carries into the next bit rather than
			// staying set.
			aMask = aMask + (long)(1 << aBitFieldValue.getIndex());
		}
		
		return aMask;
	}
	
	/**
	 * Return the mask that is created based off of the bit field value list.
	 * @return long bitMask
	 */
	public long getMask()
	{
		return theMask;
	}
	
	/**
	 * Retrieve the exclusive flag to indicate that only one of the
	 * elements can be set in the bit field. This will make it react
	 * like an enumeration.
	 * @return boolean 'true' indicates mutually exclusive, otherwise 'false'. 
	 */
	public boolean getExclusiveFlag()
	{
		return theExclusiveFlag;
	}
	
	/**
	 * Retrieve the value list that includes all of the information related
	 * to each bit filed 
	 * @return
	 */
	public ArrayList getBitFieldValueList()
	{
		return theBitFieldValueList;
	}
	
	/**
	 * Create a Microlink value given the following byte buffer and template
	 * @param theBuffer
	 */
	@Override
	public IMicrolinkValue createMicrolinkValue(char[] theBuffer) 
	{
		return new MicrolinkBitField(theBuffer, this);
	}
	
}
