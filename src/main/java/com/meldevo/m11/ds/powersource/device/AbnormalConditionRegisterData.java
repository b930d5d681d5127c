package com.meldevo.m11.ds.powersource.device;

/**
 * This class represents the data stored in a specific bit in the
 * Abnormal Condition register.  Not all of the bits in this register
 * are part of this class definition.
 */
public class AbnormalConditionRegisterData {
	/**
	 * Specifies value in trap compares is the same.
	 */
	public static final int kNoChange = 0;
	
	/**
	 * Specifies value in trap compares is bit was set/occurred.
	 */
	public static final int kSetChange = 1;
	
	/**
	 * Specifies value in trap compares is bit was cleared/no longer occurring.
	 */
	public static final int kClearChange = 2;
	
	/**
	 * Bit field indicating site wiring fault.
	 */
	public static final int kSiteWiringFaultMask = 0x4000000;
	
	/**
	 * The data stored for this register
	 */
	private Integer theRegisterData = null;
	
	/**
	 * Default constructor
	 */
	public AbnormalConditionRegisterData() {
		
	}
	
	/**
	 * Constructor that takes the register data as an argument
	 * 
	 * @param aRegisterData the register value
	 */
	public AbnormalConditionRegisterData( Integer aRegisterData ) {
		// A null argument is kept as is. It means "no reading", which is distinct from a register
		// value of zero.
		theRegisterData = aRegisterData;
	}
	
	/**
	 * Constructor that takes the register data as an argument
	 * 
	 * @param aRegisterData the register value
	 */
	public AbnormalConditionRegisterData( int aRegisterData ) {
		// The int form always leaves the data non-null, so isBitSet and isValueChanged evaluate
		// its bits.
		theRegisterData = new Integer( aRegisterData );
	}
	
	/**
	 * Sets the data value for the register
	 * 
	 * @param aRegisterData the register value
	 */
	public void setRegisterData( Integer aRegisterData ) {
		theRegisterData = aRegisterData;
	}
	
	
	/**
	 * Gets the data value for the register
	 * 
	 * @return the register value
	 */
	public Integer getRegisterData() {
		return theRegisterData;
	}
	
	/**
	 * This method compares two AbnormalConditionRegisterData values.
	 * 
	 * @param obj the other object to compare this one with
	 * @return true if all of the status data matches, false otherwise
	 */
	public boolean equals( Object obj ) {
		boolean result = false;
		
		// The instanceof test already rejects null. The explicit null check only makes that plain.
		if ( ( obj != null ) &&
			 ( obj instanceof AbnormalConditionRegisterData ) )
		{
			AbnormalConditionRegisterData other =
				(AbnormalConditionRegisterData)obj;
			Integer otherData = other.getRegisterData();
			// Two unset registers count as equal. An unset register never equals a set one, in
			// either direction.
			if ( ( theRegisterData == null ) &&
				 ( otherData == null ) )
			{
				result = true;
			}
			else if ( theRegisterData != null )
			{
				// Integer.equals returns false for a null argument, so a set value against an
				// unset one gives false.
				result = theRegisterData.equals( otherData );
			}
		}
		
		// done .. return back result
		return ( result );
	}
	
	/**
	 * Updates the indicated bit based on the set boolean value
	 * 
	 * @param bitMask the bit to look at
	 * @param set if the bit should be set or cleared
	 */
	public void updateBitValue( int bitMask, boolean set )
	{
		// get the current value
		int currentValue = 0;
		// An unset register is treated as zero. Clearing a bit on an unset register therefore
		// stores 0, not null.
		if ( theRegisterData != null )
		{
			currentValue = theRegisterData.intValue();
		}
		
		int newValue = 0;
		
		// see if in set mode
		if ( set )
		{
			// yes, mask in the bit
			newValue = (currentValue | bitMask );
		}
		else
		{
			// remove the bit
			newValue = (currentValue & ~bitMask );
		}
		
		// store in the new value
		this.theRegisterData = new Integer( newValue );
	}
	
	/**
	 * Gets if the indicated bit is set or not 
	 * 
	 * @param bitMask the bit to look at
	 * @return if the bit is set or not
	 */
	public boolean isBitSet( int bitMask )
	{
		boolean result = false;
		if ( theRegisterData != null )
		{
			// Every bit in the mask must be set. For example, mask 0x06 on value 0x04 is false. A
			// zero mask is true whenever data is present.
			result = (theRegisterData.intValue() & bitMask ) == bitMask;
		}
		return result;
	}
	
	/**
	 * Determines if the indicated bit is set in both this data value
	 * and in the other AbnormalConditionRegisterData.
	 * 
	 * @param data The other AbnormalConditionRegisterData to check
	 * @param bitMask The bit to check
	 * @return A value that indicates if both data's values are the same.
	 * See kClearChange, kNoChange, and kSetChange
	 */
	public int isValueChanged( AbnormalConditionRegisterData data, int bitMask )
	{
		// The result is kNoChange when the other data is null or unset, whatever this value holds.
		int changed = kNoChange;
		int otherState = kNoChange;
		int currentState = kNoChange;
		
		// see if data is valid
		if ( ( data != null ) &&
			 ( data.getRegisterData() != null ) )
		{
			// get the other value and convert to a
			// state value
			otherState = kClearChange;
			if ( data.isBitSet( bitMask ) )
			{
				otherState = kSetChange;
			}
			
			// check if this value is set; without a current value
			// the state stays kNoChange and differs from the other state
			if ( theRegisterData != null )
			{
				// set the current state value to the cleared state
				currentState = kClearChange;
				
				// For example, this = 0x06 and other = 0x04 with mask 0x02 gives current
				// kSetChange and other kClearChange. The result is kClearChange.
				if ( isBitSet( bitMask ) )
				{
					// yes, set the current state
					currentState = kSetChange;
				}
			}
			
			// see if the states are different
			if ( currentState != otherState )
			{
				// yes, note the new state
				changed = otherState;
			}
		}
		
		// The result is the other object's state whenever it differs. If this register is unset,
		// any valid other value reports its own state.
		return changed;
	}
	
	/**
	 * Determines whether or not the Site Wiring Fault bit is set.
	 * 
	 * @return True if set, false otherwise.
	 */
	public boolean isSiteWiringFault()
	{
		return isBitSet( kSiteWiringFaultMask );
	}
	
	/**
	 * Updates the Site Wiring Fault bit to the specified value
	 * 
	 * @param set If true, the bit is set, otherwise it is cleared.
	 */
	public void updateSiteWiringFault( boolean set )
	{
		// This goes through updateBitValue, so an unset register becomes exactly this one bit or
		// zero.
		updateBitValue( kSiteWiringFaultMask, set );
	}
}
