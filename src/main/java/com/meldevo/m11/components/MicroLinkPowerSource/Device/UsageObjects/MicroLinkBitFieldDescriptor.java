package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IValue;

import java.util.ArrayList;

/**
 * 
 * A MicroLinkBitFieldDescriptor contains the descriptor information for a Bit
 * Field BTI. It contains the set of valid values and the information about
 * valid bitmask values. It can create MicroLinkUsageData objects given a
 * character blob.
 * 
 * 
 */
public class MicroLinkBitFieldDescriptor extends AbstractMicroLinkUsageDescriptor implements IBitFieldDescriptor {

	/**
	 * @serial
	 */
	private static final long serialVersionUID = -8151689111625504056L;

	/** Whether at most one bit may be set in the bitfield */
	private boolean theExclusiveFlag;

	/** The set of bit values for a bitfield variable */
	private ArrayList<IValue> theBitFieldValueList;

	/** The bitfield mask */
	private long theMask;

	/**
	 * The constructor
	 * 
	 * @param theSize
	 * @param theExclusiveFlag
	 * @param theBitFieldValueList
	 * @param theMask
	 */
	public MicroLinkBitFieldDescriptor(int theSize,
			boolean theExclusiveFlag,
			ArrayList<IValue> theBitFieldValueList,
			long theMask) {
		super();

		// theSize is a byte count and sets the width of the blob written by convertFromLong.
		this.theSize = theSize;
		this.theExclusiveFlag = theExclusiveFlag;
		this.theBitFieldValueList = theBitFieldValueList;
		this.theMask = theMask;
	}

	/**
	 * Create a MicroLinkUsageData object given a character blob.
	 * 
	 * @return A MicroLinkUsageData object representing the data in the MicroLink
	 *         character string.
	 */
	public IUsageData createUsageData(char[] rawBlobData) {
		return new MicroLinkBitFieldUsageData(rawBlobData, this);
	}

	/**
	 * Get the signed indicator for the bitfield. Always false.
	 *
	 * @return Always false since there is no signed bifield
	 */
	public boolean getSignedFlag() {
		// Bitfields are always treated as unsigned, so convertFromLong is always called with
		// signed set to false.
		return false;
	}

	/**
	 * Get the exclusive flag of the bit field
	 * @return exclusiveFlag of the bitfield
	 */
	public boolean getExclusiveFlag() {
		return theExclusiveFlag;
	}

	/**
	 * Get the bit mask of the bitfield
	 * @return The bitfield mask
	 */
	public long getMask() {
		return theMask;
	}

	/**
	 * Get the value list as a JAVA array list
	 * 
	 * @return Value list array
	 */
	public ArrayList<IValue> getValueList(){
		// The caller gets the list itself, so any change the caller makes alters this descriptor.
		return theBitFieldValueList;
	}

	/**
	 * Return an ASCII descriptor string
	 * 
	 * @return A String to describe the Usage
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("\tExclusiveFlag = "); sb.append(theExclusiveFlag); sb.append("\n");
		// The mask is printed in decimal, not hex, and the value list is not included.
		sb.append("\tMask = "); sb.append(theMask);
		return sb.toString();
	}
}
