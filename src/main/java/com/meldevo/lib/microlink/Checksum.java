package com.meldevo.lib.microlink;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Checksum
{
	private final static Logger theLogger = LogManager.getLogger(Checksum.class);
	private final static int kMaxByteValue = 255;

	/**************************************************************************************
	 * utility function - fletchers checksum
	 **************************************************************************************/
	private static short[] fletchersChecksum(char[] data, int length)
	{
		short checksum[] = null;
		// A length of zero or below, or one longer than the array, yields null rather than a
		// partial sum.
		if (length > 0 && length <= data.length)
		{
			// compute the two checksum bytes
			int fck_sum1 = 0;
			int fck_sum2 = 0;
			for (int i = 0; i < length; i++)
			{
				short xx = (short) data[i];
				// The modulus is 255, not 256, so each sum stays in 0..254.
				fck_sum1 = (fck_sum1 + xx) % kMaxByteValue;
				fck_sum2 = (fck_sum1 + fck_sum2) % kMaxByteValue;
			}

			checksum = new short[2];
			checksum[0] = (short) fck_sum1;
			checksum[1] = (short) fck_sum2;
		}
		return checksum;
	}

    /**************************************************************************************
     * utility function - calculate a two byte checksum for buffer
     * the calc is done based on the first length chars of the buffer params
     *     char[] data_to_sum
     * 
     * returns: 
     *   short[] which contains 2 bytes holding checksum
     *   null if calculation cant be completed
     **************************************************************************************/
	public static short[] calcChecksum(char[] data_to_sum, int length)
	{
		short checksum[] = null;
		if (data_to_sum != null)
		{
			checksum = fletchersChecksum(data_to_sum, length);
			if (checksum != null)
			{
				// build the two checksum bytes
				int fck_sum1 = checksum[0];
				int fck_sum2 = checksum[1];

				// Turns the two running sums into check bytes so that a later Fletcher sum over
				// data plus these two bytes comes out as zero, which is what checkCheckSum tests.
				checksum[0] = (short) (~((fck_sum1 + fck_sum2) % (kMaxByteValue)) & 0xff);
				checksum[1] = (short) (~((checksum[0] + fck_sum1) % (kMaxByteValue)) & 0xff);
			}
		}
		return checksum;
	}

	/*
	 * Testing Checksum - with checkCheckSum()
	 *
	 * @param dataWithChecksum
	 * Char array (with checksum) to check
	 * @return boolean
	 * TRUE if check successful
	 * FALSE if check unsuccessful (invalid data)
	 *
	 */

	public static boolean checkCheckSum(char[] dataWithChecksum)
	{
		boolean success = false;
		short[] checksum = null;

		if (dataWithChecksum != null)
		{
			// The sum runs over the whole array, so the caller must pass the data with its two
			// check bytes at the end.
			checksum = fletchersChecksum(dataWithChecksum, dataWithChecksum.length);

			if (checksum != null && checksum[0] == 0 && checksum[1] == 0)
			{
				success = true;
			}
			else
			{
				if (theLogger.isDebugEnabled())
				{
					theLogger.debug("JHJHJHJHJHJHJHchecksum byte check failed:" + Arrays.toString(dataWithChecksum));
				}
			}
		}
		return success;
	}

}
