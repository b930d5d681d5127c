package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.m11.arch.ObjectId;

import java.util.Comparator;

/**
 * Comparator used to sort through a collection of MicroLinkDataObject  
 * via an array of ObjectId's.  When sorting both MicroLinkDataObject
 * objects are resolved by comparing their dependencies.
 */
public class MicroLinkDOComparator implements Comparator
{
	/*
	 * List of dependencies
	 */
	private ObjectId[] theDependentList;

	/**
	 * Create an instance of this comparator with the dependent array
	 * @param theDependentList list of items to sort by
	 */
	public MicroLinkDOComparator(ObjectId[] theDependentList)
	{
		// The array is held by reference, so changes made to it by the caller after construction
		// change how objects are ordered.
		this.theDependentList = theDependentList;
	}
	/**
	 * Compare against the array of dependencies to determine which object comes first. The resulting
	 * value of the interface method is given in the following table. 
	 * Positive Value - o1 must be lower You specify that object o2 is greater than o1 
	 * Negative Value - o1 must be higher You specify that object o1 is greater that o2 
	 * Zero - These objects are identical The test should never return 0 when the objects are not
	 * the same object.
	 */
	public int compare(Object o1, Object o2)
	{
		int rc = 0;
		ObjectId odo1Id = ((IDataObject)o1).getObjectId();
		ObjectId odo2Id = ((IDataObject)o2).getObjectId();
		// The first match in the list decides the result: whichever object's id appears earlier in
		// theDependentList is ordered after the other. If neither id is listed, the result is 0.
		for (int i = 0; i < theDependentList.length; i++)
		{
			ObjectId theId = theDependentList[i];
			// Ids are matched by their string form, so two distinct ObjectId instances with the
			// same text count as equal.
			if (odo1Id.toString().equals(theId.toString()))
			{
				rc = 1;
				break;
			}
			else if (odo2Id.toString().equals(theId.toString()))
			{
				rc = -1;
				break;
			}
		}
		return rc;
	}
}
