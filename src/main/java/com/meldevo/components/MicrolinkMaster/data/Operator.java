package com.meldevo.components.MicrolinkMaster.data;

/**
 * A reserved operator of the MicroLink device descriptor (End, Collection, Size, MaxMin, ...): its
 * name, description and the hex byte that stands for it in the descriptor.
 */
public class Operator
{
	private String theName;
	private String theDescription;
	private String theId;

	public Operator(String aName, String aDescription, String anId)
	{
		theName = aName;
		theDescription = aDescription;
		// DataElement and the value types append the id to the descriptor hex as it is, so it must
		// be the operator byte's two hex digits.
		theId = anId;
	}

	/** The operator's byte, as two hex digits. */
	public String getId()
	{
		return theId;
	}

	public String getName()
	{
		return theName;
	}

	public String getDescription()
	{
		return theDescription;
	}

	public String toString()
	{
		return theName;
	}
}
