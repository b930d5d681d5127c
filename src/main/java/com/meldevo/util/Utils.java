package com.meldevo.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {
	private static Logger logger = LogManager.getLogger(Utils.class);

	private static final int MAX_ERRORS_LOGGED = 3;

	/**
	 * Counts are kept per exact message text, so messages that embed changing values each get
	 * their own count, and the map keeps growing.
	 */
	private static HashMap<String, Integer> loggingCounts = new HashMap<>();


	public static synchronized void logWithThreshold(Logger pLogger, Level pLevel,String pMessage) {
		int aCount = 0;
		
		if (loggingCounts.containsKey(pMessage)) {
			aCount = loggingCounts.get(pMessage).intValue();
		}
		
		// Each message is logged at most 3 times until resetlogThreshold removes its count; later
		// calls do nothing.
		if (++aCount <= MAX_ERRORS_LOGGED)
		{
			loggingCounts.put(pMessage,aCount);
			pLogger.log(pLevel, pMessage);
		}
	}
	
	public static synchronized void resetlogThreshold(String pMessage) {
		if (loggingCounts.containsKey(pMessage)) {
			loggingCounts.remove(pMessage);
		}
	}

	public static synchronized ArrayList createRangeOfValues(int pStart, int pEnd) {
		
		int aStep = 1;
		// For example, 0 to 60 is a range of 60, which uses step 4. A negative range uses step 1.
		int range = pEnd-pStart;
		
		// if the range is between 1 and 25, step by 1
		if (range <= 25)
		{
			aStep=1;
		}		
		// if the range is between 25 and 50, step by 2
		else if (range > 25 && range <= 50)
		{
			aStep=2;
		}
		// if the range is between 50 and 100, step by 4
		else if (range > 50 && range <= 100)
		{
			aStep=4;
		}
		// if the range is greater than 100, step by 5
		else if (range > 100 )
		{
			aStep=5;
		}
		
		return createRangeOfValues(pStart,pEnd,aStep);
	
	}

	// return an array list of integers, from start to end (inclusive), stepped by pStep.
	// e.g. createRangeOfValues(3, 26, 5) returns these: [3, 8, 13, 18, 23, 26]
	// e.g. createRangeOfValues(3, 26, -5) returns these: [26, 21, 16, 11, 6, 3]
	public static synchronized ArrayList createRangeOfValues(int pStart, int pEnd, int pStep) {
		
		ArrayList retArr = new ArrayList();

		int aCount = 0;
		int i = pStart;
		int aStep = pStep;

		boolean aArrayNeedsEndAdded = false;

		// handle negative steps...
		if (aStep < 0) {
			aStep = -1 * aStep;
			i = pEnd;
		}

		// A range of 3 to 26 with step 5 gives 23/5+1 = 5 stepped values, and the remainder 3 adds
		// 26 at the end. A step of 0 throws ArithmeticException. Values are assumed to satisfy
		// pStart <= pEnd.
		aCount = (pEnd - pStart) / aStep + 1;
		
		if ((pEnd - pStart) % aStep != 0) 
		{
			aArrayNeedsEndAdded = true;
		}
		Integer aValues[] = new Integer[aArrayNeedsEndAdded ? aCount + 1 : aCount];
		
		if (aArrayNeedsEndAdded)
		{
			if (pStep < 0) {
				aValues[aValues.length-1] = pStart;
			} else {
				aValues[aValues.length-1] = pEnd;
			}
		}
				
		// i advances by pStep, not aStep, so a negative step counts down from pEnd.
		for (int j=0; j < aCount; j++, i=i + pStep)
		{
			aValues[j] = i;
		}

		retArr = new ArrayList(Arrays.asList(aValues));

		return retArr;
	}

	public static synchronized Date convertuLDateToJavaDate(int pDate) {
		Date aJavaDate = null;
		try {
			//uL date starts at 1-Jan-2000
			GregorianCalendar aCal = new GregorianCalendar(2000,0,1);
			//add the uL date, which is a number of days since 1-Jan-2000
			aCal.add(GregorianCalendar.DATE,pDate);
			aJavaDate = aCal.getTime();
		} catch (Exception e) {
			logger.error("problem converting uL date ("+pDate+" seconds) into java.util.Date: " + e);
		}
		return aJavaDate;
	}

	public static synchronized int[] convertuLBitfieldToArrayOfEnabledBits(int pIn,int pLen) {
		ArrayList<Integer> retList = convertuLBitfieldToArrayListOfEnabledBits(pIn,pLen);
		int[] retArr = new int[retList.size()];
		for (int i=0; i<retArr.length; i++) 
		{
			retArr[i] = retList.get(i);
		}
		return retArr;
	}


	public static synchronized ArrayList<Integer> convertuLBitfieldToArrayListOfEnabledBits(int pIn,int pLen) {

		ArrayList<Integer> retIntArr = new ArrayList<Integer>();
		int tmpIn = pIn;
		for (int i=0; i<pLen; i++) {
			// Bit 0 is the least significant; 0b101 with length 3 gives [0, 2]. The shift is
			// arithmetic, so a negative input feeds 1-bits back in from the top.
			if (1 == (tmpIn & 0x1) ) {
				retIntArr.add(i);
			}
			tmpIn = tmpIn >> 1;
		}
		
		return retIntArr;
	}
	
	public static synchronized long daysSince1Jan2000(Date pJavaDate) {
		//uL date starts at 1-Jan-2000
		GregorianCalendar aRefCal = new GregorianCalendar(2000,0,1);
		GregorianCalendar a1on = new GregorianCalendar();
		a1on.setTime(pJavaDate);
		// Adding half a day before dividing rounds to the nearest day, so a one-hour DST shift
		// does not drop a day.
		return (a1on.getTimeInMillis()-aRefCal.getTimeInMillis()+43200000) / 86400000;
	}

	public static synchronized long getMinutesBetweenDates(Date pPriorDate, Date pLaterDate) {
		GregorianCalendar a1on = new GregorianCalendar();
		a1on.setTime(pPriorDate);
		GregorianCalendar a2on = new GregorianCalendar();
		a2on.setTime(pLaterDate);
		// Adding 30 seconds rounds to the nearest minute instead of truncating.
		return (a2on.getTimeInMillis()-a1on.getTimeInMillis()+30000) / 60000;
	}
	
	public static int getDaylightSavingsBias(Date pDateFirst, Date pDateSecond) {
		int retBias = 0;
		if (pDateFirst!=null && pDateSecond!=null) {
			Calendar pFirst = Calendar.getInstance();
			Calendar pSecond = Calendar.getInstance();
			pFirst.setTime(pDateFirst);
			pSecond.setTime(pDateSecond);
			//if pDateFirst is outside DST and pDateSecond is inside DST
			//use negative dstSavings in milliseconds
			if (!pFirst.getTimeZone().inDaylightTime(pFirst.getTime()) && pSecond.getTimeZone().inDaylightTime(pSecond.getTime())) 
			{
				// The bias is in milliseconds: negative when only the second date is in DST,
				// positive when only the first is, and 0 otherwise or when either date is null.
				retBias = pSecond.getTimeZone().getDSTSavings() * -1;
			}
			//if pDateFirst is inside DST and pDateSecond is outside DST
			if (pFirst.getTimeZone().inDaylightTime(pFirst.getTime()) && !pSecond.getTimeZone().inDaylightTime(pSecond.getTime())) 
			{
				retBias = pSecond.getTimeZone().getDSTSavings();
			}
		}
		return retBias;	
	}
	
	public static synchronized Integer convertuLDateToUPSLinkDate(int pULDate) {
		logger.debug("convertuLDateToUPSLinkDate("+pULDate+")");
		Date aDate = null;
		aDate = convertuLDateToJavaDate(pULDate);
		Integer retDate = Utils.makeDateIntoUPSLink(aDate);
		logger.debug("date thorough: "+retDate);
		return retDate;
	}
	
	public static synchronized Integer convertUPSLinkDateTouLDate(int pUPSLinkDate) {
		logger.debug("convertuLDateToUPSLinkDate("+pUPSLinkDate+")");
		Date aDate = Utils.makeDateFromUPSLink(pUPSLinkDate);
		Integer retDate = (int)Utils.daysSince1Jan2000(aDate);
		logger.debug("uLDate thorough: "+retDate);
		return retDate;
	}

	// convert a packed UPS-Link date (years since 1980, month, day) into a Java Date, local time zone, no worrying about DST boundary
	public static Date makeDateFromUPSLink(int pLink) {
		// decode it
		// bits 15-9 => offset to 1980
		// bits 8-5 => 0/1-12 month
		// bits 4-0 => day
		int aDay = pLink & 0x01f;
		// The year uses 7 bits, so the encoding covers 1980 to 2107. For example, 0x2C21 decodes
		// to 22/1/1, which is 1-Jan-2002.
		int aMonth = (pLink & 0x1e0) >>> 5;
		int aJavaMonth = aMonth - 1;
		int aYearSince1980 = (pLink & 0xfe00) >>> 9;
		int aYearCalendar = aYearSince1980 + 1980;
		GregorianCalendar aCal = new GregorianCalendar(aYearCalendar,aJavaMonth,aDay);
		return aCal.getTime();
	}
	
	// convert a Java Date into a packed UPS-Link date (years since 1980, month, day), local time zone, no worrying about DST boundary
	public static int makeDateIntoUPSLink(Date pDate) {
		// encode it
		// bits 15-9 => offset to 1980
		// bits 8-5 => 0/1-12 month
		// bits 4-0 => day
		GregorianCalendar aCal = new GregorianCalendar();
		aCal.setTime(pDate);
		int aDay = aCal.get(Calendar.DAY_OF_MONTH);
		int aJavaMonth = aCal.get(Calendar.MONTH);
		int aCalMonth = aJavaMonth+1;
		int aYearCalendar = aCal.get(Calendar.YEAR);
		int aYearSince1980 = aYearCalendar - 1980;
		
		// There is no range check, so years before 1980 or after 2107 overflow into other fields
		// or produce a negative value.
		return (aYearSince1980<<9) + (aCalMonth<<5) + (aDay);
	}

	public static Integer convertCharArrayToInteger(char[] pLongAddr) {
		Integer[] iValues = new Integer[pLongAddr.length];
		int ii = 0;
		// The array is read as big-endian: the last char is the least significant byte. For
		// example, {1, 0} gives 256. An empty array throws ArrayIndexOutOfBoundsException.
		for(int i=pLongAddr.length;i>0; i--)
		{
			iValues[i-1] = (int) pLongAddr[ii];
			ii++;
		}
		
		int aInteger = iValues[0];
		
		for ( int i=1; i<iValues.length; i++) {
			logger.debug("convertCharArrayToInteger() iValues[{}]: {}",i,iValues[i]);
			// Math.pow works in double, and the cast saturates at Integer.MAX_VALUE for inputs
			// wider than 4 bytes.
			aInteger = (int) (aInteger + iValues[i] * Math.pow(256,i));
		}

		logger.debug ("convertCharArrayToInteger() converted: "+aInteger);

		return aInteger;
		
	}

	public static Integer convertCharArrayToBitPosition(char[] pInCharArray) {
		Integer aBitPosition = null;
		Integer aUlAsInt = convertCharArrayToInteger(pInCharArray);
		logger.debug("convertCharArrayToBitPosition() - uLValueAsInt: "+aUlAsInt);
		
		Integer aTrailZeros = Integer.numberOfTrailingZeros(aUlAsInt);
		logger.debug("convertCharArrayToBitPosition() - Trailing Zeros: "+aTrailZeros);
		
		// The result is null when the value is 0 or odd but not equal to 1; the value is not
		// checked for having a single bit set.
		if (aTrailZeros.intValue() != 0 || aUlAsInt.intValue() == 1)
		{
			aBitPosition = aTrailZeros;
		}
		
		logger.debug("convertCharArrayToBitPosition() - uL bit position after conversion: "+aTrailZeros);
		return aBitPosition;
	}
	
	public static boolean isBitSet(int pBitfield, int pBitMask) {
		// This is true only when every bit in the mask is set; a mask of 0 is always true.
		return (pBitfield & pBitMask) == pBitMask;
	}
	
	public static SecureRandom getSecureRandom() { 
		SecureRandom retSecureRandom;
		try {
			// The lookup is by algorithm name. If no provider offers DRBG, the default constructor
			// picks the platform's algorithm.
			retSecureRandom = SecureRandom.getInstance("DRBG");
		} catch (NoSuchAlgorithmException e) {
			logger.error("getSecureRandom - DRBG algorithm not supported; using default algorithm");
			logger.debug("getSecureRandom - DRBG algorithm not supported",e);
			//fall back to the default algorithm
			retSecureRandom = new SecureRandom();
		}
		return retSecureRandom;
	}
}
