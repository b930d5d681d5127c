/*
 * Carries one numbered piece of a payload split into several packets, with the total count and a
 * valid byte length. It is Serializable so the whole packet can be written as one object.
 */
package com.meldevo.m11.ds.services.AutoUpdate;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;

public class UpdatePacket
	implements Serializable
{
	private static final String kUniqueOid = "8";
	/**
	 * Static, so Java serialization never writes this id into a serialized packet.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
	
	//  Data members
	private byte theData[];
	private int thePacketNum;
	private int theTotalPackets;
	/**
	 * Set apart from the array; nothing checks that it fits the array length.
	 */
	private int theValidLength;

	/**
	 * Stores the caller's array reference, not a copy, so later writes by the caller change this
	 * packet's data.
	 */
	public UpdatePacket(int aPacketNum, int aTotalPackets,
	                    byte aData[], int aValidLength)
	{
		thePacketNum = aPacketNum;
		theTotalPackets = aTotalPackets;
		theData = aData;
		theValidLength = aValidLength;
	}

	public int getPacketNum()
	{
		return(thePacketNum);
	}

	public int getTotalPackets()
	{
		return(theTotalPackets);
	}

	public byte[] getData()
	{
		return(theData);
	}

	public int getValidLength()
	{
		return(theValidLength);
	}

	public boolean isFirstPacket()
	{
		// Packet numbers start at 1, so a packet numbered 0 is never counted as first.
		return(thePacketNum == 1);
	}

	public boolean isLastPacket()
	{
		// When the total is 1, packet 1 is both first and last.
		return(thePacketNum == theTotalPackets);
	}

	public String toString()
	{
		String aRet;
		// Packet 2 of 5 with 1024 valid bytes gives "AutoUpdate packet 2/5 1024 bytes".
		aRet = "AutoUpdate packet ";
		aRet += thePacketNum;
		aRet += "/";
		aRet += theTotalPackets;
		aRet += " ";
		aRet += theValidLength;
		aRet += " bytes";
		return(aRet);
	}
}
