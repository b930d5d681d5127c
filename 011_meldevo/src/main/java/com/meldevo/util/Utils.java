package com.meldevo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Common utility methods used by various classes within the DS
 * 
 * 
 */
public class Utils
{
    /** Class logger */
    private static Logger logger = Logger.getLogger(Utils.class);

    /**
     * Creates an ArrayList containing a range of values.  The list of values is
     * automatically determined based on the difference between the two parameters.
     * @param aStartValue
     * @param anEndValue
     * @return an ArrayList object that contains a range of values defined by the 
     * aStartValue and the anEndValue
     */
    public static synchronized ArrayList createRangeOfValues(int aStartValue, int anEndValue)
    {
        int incrementValue = 1;
        int difference = anEndValue - aStartValue;
        // The step grows with the span. For example, 0 to 60 has a difference of 60 and uses step
        // 4. A span of 25 or less, including negative, uses step 1.
        if (difference <= 25)
        {
            incrementValue = 1;
        } else if (difference <= 50)
        {
            incrementValue = 2;
        } else if (difference <= 100)
        {
            incrementValue = 4;
        } else
        {
            incrementValue = 5;
        }
        return createRangeOfValues(aStartValue, anEndValue, incrementValue);
    }

    /**
     * Creates an ArrayList containing a range of values.  The first two parameters
     * are used as the start and stop value.  The third parameter is used as the
     * increment for each value.
     * @param aStartValue initial range value
     * @param anEndValue  last value in the generated range
     * @param anIncrementValue value used to increment.
     * @return an ArrayList containing the generated range
     */
    public static synchronized ArrayList createRangeOfValues(int aStartValue, int anEndValue, int anIncrementValue)
    {
        Integer[] valueList;
        int startValue = aStartValue;
        int incrementValue = anIncrementValue;

        boolean decrementMode = false;
        if (incrementValue < 0)
        {
            // make incrementValue positive and start from the end value
            incrementValue = -incrementValue;
            startValue = anEndValue;
            decrementMode = true;
        }
        // Example: 0 to 10 with step 3 gives 10/3+1 = 4 values, 0, 3, 6 and 9. The remainder then
        // adds 10, for 0, 3, 6, 9, 10.
        int numberOfValues = (anEndValue - aStartValue) / incrementValue + 1;

        // if there's a remainder when you divide the endValue by
        // the increment value, then allocate an extra space for
        // for "endValue" as the last value in the list.  Else,
        // make it equal to endVale since we know that our range
        // is perfectly divisible by the increment value.
        boolean remainderFlag = ((anEndValue - aStartValue) % incrementValue) != 0;
        if (remainderFlag)
        {
            // allocate an extra element for end value
            valueList = new Integer[1 + numberOfValues];
            if (decrementMode)
                valueList[numberOfValues] = aStartValue;
            else
                valueList[numberOfValues] = anEndValue;
        } else
        {
            // Range is obviously divisible by the incrementValue, so
            // we the end value would be the largest value in the range. 
            // range           
            valueList = new Integer[numberOfValues];
        }

        for (int index = 0; index < numberOfValues; ++index)
        {
            valueList[index] = new Integer(startValue);
            // Steps by the caller's signed increment, not the made-positive copy.
            startValue += anIncrementValue;
        }

        return new ArrayList(Arrays.asList(valueList));
    }

    /**
     * Converts a uL date ssince Jan 1, 2000 into a Date object needed
     * by the DS.
     * 
     * @param daySinceJan12000 The number of days in the uL format to convert to a Date
     * @return A Date object.  If the uL date is invalid and throws and Runtime
     *  exception, a null will be returned.
     */
    public static synchronized Date convertuLDateToJavaDate(int daySinceJan12000)
    {
        Date date = null;
        try
        {
            // Month 0 is January, so the base is 1 Jan 2000 00:00 in the default time zone.
            GregorianCalendar gc = new GregorianCalendar(2000, 0, 1);
            // Negative counts move before 2000.
            gc.add(GregorianCalendar.DATE, daySinceJan12000);
            date = gc.getTime();
        } catch (Exception rex)
        {
            logger.error("problem converting uL date (" + daySinceJan12000 + " seconds) into java.util.Date: " + rex);
        }

        return date;
    }

    /**
     * Converts a java Date to a number representing the
     * number of days between the parameter and Jan 1, 2000 12:00am.
     * 
     * @param date the date to be converted
     * @return the number of days since Jan 1, 2000.
     */
    public static synchronized long daysSince1Jan2000(Date date)
    {
        GregorianCalendar gcReference = new GregorianCalendar(2000, 0, 1);
        GregorianCalendar gcConverted = new GregorianCalendar();
        gcConverted.setTime(date);
        // Adding half a day (43200000 ms) rounds to the nearest day, which absorbs a DST hour.
        // Example: 1 Jan 2000 23:00 gives (82800000+43200000)/86400000 = 1. Dates before the base
        // truncate toward zero.
        long days = (gcConverted.getTimeInMillis() - gcReference.getTimeInMillis() + 43200000L) / 86400000L;
        return days;
    }

    /**
     * Returns the number of minutes between the passed in start and end dates.
     * 
     * @param startDate
     * @param endDate
     * @return the number of minutes between the start and end dates.
     */
    public static synchronized long getMinutesBetweenDates(Date startDate, Date endDate)
    {
        GregorianCalendar gcStart = new GregorianCalendar();
        gcStart.setTime(startDate);

        GregorianCalendar gcEnd = new GregorianCalendar();
        gcEnd.setTime(endDate);

        // Adding 30000 ms rounds to the nearest minute. Example: 89 s gives (89000+30000)/60000 =
        // 1.
        long minutes = (gcEnd.getTimeInMillis() - gcStart.getTimeInMillis() + 30000L) / 60000L;
        return minutes;
    }

    /**
     * Returns the number of milliseconds a derived schedule action
     * time requires compensation for the ups to consider the Daylight
     * Saving rules based on (a) a derived schedule action time,
     * (b) a resolved execution time.
     *<p>
     * During a DST transition in the late winter, the resolved date
     * could fall during the DST period when no action is needed, but
     * in reality the schedule specifies an action time in the previous
     * week prior to the DST transition.  In that case, a negative value for
     * DST bias will be returned.
     * @param schedActionTime
     * @param resolvedActionTime
     * @return daylight saving bias
     */
    public static int getDaylightSavingsBias(Date schedActionTime, Date resolvedActionTime)
    {
        int returnValue = 0;
        if ((schedActionTime != null) && (resolvedActionTime != null))
        {
            // Both calendars use the default time zone, so DST state is judged in that zone.
            Calendar c1 = Calendar.getInstance(); //scheduled
            Calendar c2 = Calendar.getInstance(); //resolved
            c1.setTime(schedActionTime);
            c2.setTime(resolvedActionTime);

            // if scheduled date is non-DST time and resolved date is a DST time,
            // then return a NEGATIVE value for daylight savings.
            if (!c1.getTimeZone().inDaylightTime(c1.getTime()) && c2.getTimeZone().inDaylightTime(c2.getTime()))
            {
                // With a one-hour DST this is -3600000 ms.
                returnValue = -1 * c2.getTimeZone().getDSTSavings();
            }
            // if schedule date is DST time and resolved date is NOT a DST time,
            // then return a POSTIVE value for daylight savings
            if (c1.getTimeZone().inDaylightTime(c1.getTime()) && !c2.getTimeZone().inDaylightTime(c2.getTime()))
            {
                // The two conditions cannot both hold. If both dates share the same DST state, the
                // result stays 0.
                returnValue = c2.getTimeZone().getDSTSavings();
            }
        }
        return returnValue;
    }

}
