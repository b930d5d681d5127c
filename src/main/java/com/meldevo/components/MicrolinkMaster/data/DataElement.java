package com.meldevo.components.MicrolinkMaster.data;

/**
 * One element of a series' device descriptor, in the order the series file gives them: an
 * operator (105), a namespace (106), a collection (102, 104), a collection array (107), a usage
 * (103), the size of a conditional descriptor (110) or the mask of a conditional branch (109, 111,
 * 112). It writes its descriptor bytes (hex), chains the usages in blob order, and holds where
 * its usage's value stands in the data blob.
 */
public class DataElement
{
	private int theType;
	private String theId;
	private Object theData;
	private DataDictionary theDict;
	private boolean theFactoryDataBoolean = false;
	private DataElement theNextUsage = null;
	/**
	 * These stay -1 until DataBlob.initialize places the usage.
	 */
	private int theBlobRow = -1;
	private int theBlobOffsetInRow = -1;
	private int theDescribedDataBlobOffset = -1;
	/** The number of copies of a collection array (decimal), as the series file gives it. */
	public String collectionSize;

	/**
	 * @param aType the element's type (102 to 112)
	 * @param anId the hex the element stands for in the descriptor
	 * @param aData the usage, namespace, collection or operator it stands for
	 * @param aDict the dictionary the series is read with
	 */
	public DataElement(int aType, String anId, Object aData, DataDictionary aDict)
	{
		theType = aType;
		theId = anId;
		theData = aData;
		theDict = aDict;
	}

	public static String getTypeNameString(int aType)
	{
		switch (aType)
		{
			case 102: return "Collection";
			case 103: return "Usage";
			case 104: return "Collection";
			case 105: return "Operator";
			case 106: return "Namespace";
			case 107: return "CollectionArray";
			case 109: return "ConditionalDescriptorMask";
			case 110: return "ConditionalDescriptorSize";
			case 111: return "ConditionalElseMask";
			case 112: return "ConditionalOtherwiseMask";
			default: return "Unknown";
		}
	}

	public int getType()
	{
		return theType;
	}

	public String getId()
	{
		return theId;
	}

	public Object getData()
	{
		return theData;
	}

	public boolean isFactoryData()
	{
		return theFactoryDataBoolean;
	}

	public void setFactoryData(boolean aFactoryDataBoolean)
	{
		theFactoryDataBoolean = aFactoryDataBoolean;
	}

	/** Makes this element its usage's parent, so the usage finds its place in the blob. */
	public void link()
		throws Exception
	{
		// Only a usage element becomes a parent; link does nothing for the other types.
		if (theData instanceof Usage)
		{
			((Usage) theData).setParentRef(this);
		}
	}

	public DataElement getNextUsage()
	{
		return theNextUsage;
	}

	public void setNextUsage(DataElement aNextUsage)
	{
		theNextUsage = aNextUsage;
	}

	/** Sets where the usage's value stands in the blob: its row and offset in the row, and its offset from the described data's start. */
	public void setBlobPosition(int aRow, int anOffsetInRow, int aDescribedDataOffset)
	{
		theBlobRow = aRow;
		theBlobOffsetInRow = anOffsetInRow;
		theDescribedDataBlobOffset = aDescribedDataOffset;
	}

	public int getBlobRow()
	{
		return theBlobRow;
	}

	public int getBlobOffsetInRow()
	{
		return theBlobOffsetInRow;
	}

	public int getDescribedDataBlobOffset()
	{
		return theDescribedDataBlobOffset;
	}

	/**
	 * Appends this element's descriptor bytes: a usage's id with its size, limits and default as
	 * the dictionary and series give them (and, with conditional descriptors, their bytes); a
	 * collection array's id, its number of copies and the elements of one copy; any other
	 * element's id.
	 */
	public void getDescriptorBytes(StringBuffer aBuffer, boolean withConDesc)
	{
		if (theType == 103)
		{
			Usage u = (Usage) theData;
			aBuffer.append(theId);
			IMicroLinkDataType value = u.getDataObject();
			if (value != null)
			{
				value.appendTypeSpecificExtraDeviceDescriptorInfo(u.getDescriptorLimitsVal(), aBuffer);
				// The default is written only when the usage has a value and asks for it in the
				// descriptor.
				if (u.getDescriptorDefaultVal())
				{
					aBuffer.append(ReservedOperators.kDefaultOp.getId());
					aBuffer.append(value.getValueStringForDescribedData());
				}
			}
			if (withConDesc)
			{
				aBuffer.append(u.getUsageDescBytesWCondDesc());
			}
		}
		else if (theType == 107)
		{
			CollectionArray array = (CollectionArray) theData;
			aBuffer.append(theId);
			// The number of copies is written as one byte, so only its low 8 bits are kept.
			aBuffer.append(AbstractMicroLinkDataType.toHexString((byte) array.getSize()));
			// The element count covers every copy, so one copy's elements are written. For
			// example, 12 elements in 3 copies write the first 4. Zero copies write none and avoid
			// dividing by zero.
			int perCopy = (array.getSize() == 0) ? 0 : array.getElementCount() / array.getSize();
			for (int i = 0; i < perCopy; i++)
			{
				array.getElementAtIndex(i).getDescriptorBytes(aBuffer, withConDesc);
			}
		}
		else
		{
			aBuffer.append(theId);
		}
	}

	/** The descriptor bytes of this element alone, without the reserved fillers that stand for factory data. */
	public void getDescBytesWOReservedStr(StringBuffer aBuffer, boolean withConDesc)
	{
		getDescriptorBytes(aBuffer, withConDesc);
	}

	public String toString()
	{
		return getTypeNameString(theType) + " " + theId;
	}
}
