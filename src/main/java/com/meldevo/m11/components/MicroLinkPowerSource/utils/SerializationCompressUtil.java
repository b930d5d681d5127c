package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Turns a serializable object into a compressed byte array (Java serialization, then GZIP) and
 * back, for values too large to keep plain in the configuration file, such as the master
 * dictionary.
 */
public class SerializationCompressUtil
{
	public static byte[] objectToByteArray(Object anObject) throws IOException
	{
		ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		ObjectOutputStream theOut = new ObjectOutputStream(new GZIPOutputStream(theBytes));
		try
		{
			theOut.writeObject(anObject);
		}
		finally
		{
			theOut.close();
		}
		return theBytes.toByteArray();
	}

	public static Object byteArray2object(byte[] aByteArray) throws IOException, ClassNotFoundException
	{
		ObjectInputStream theIn = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(aByteArray)));
		try
		{
			return theIn.readObject();
		}
		finally
		{
			theIn.close();
		}
	}
}
