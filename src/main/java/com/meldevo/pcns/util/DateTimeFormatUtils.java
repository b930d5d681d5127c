/*
 * Formats dates and times as strings for table display, using a date pattern built once at
 * construction from the default locale's SimpleDateFormat pattern. The constructor first detects
 * the date separator, then uses it to split that locale pattern into day, month and year parts, so
 * the two steps must run in that order. Time of day always uses a fixed 24-hour pattern, and the
 * ISO method prints the instant in UTC. The table formatters return an empty string for a null
 * input.
 */
package com.meldevo.pcns.util;

import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility that can format date and time.
 */
public class DateTimeFormatUtils  {
    private static final Logger theLogger = LogManager.getLogger(DateTimeFormatUtils.class);

    public static final String DATE_SEPARATOR_SLASH = "/";
    public static final String DATE_SEPARATOR_DASH = "-";
    public static final String DATE_SEPARATOR_DOT = ".";
    
    private static final String DEFAULT_TABLE_TIME_PATTERN = "HH:mm:ss";
    /**
     * Fallback date pattern, used when the locale pattern cannot be mapped into three recognised
     * date parts.
     */
    private static final String DEFAULT_TABLE_DATE_PATTERN = "MM/dd/yyy";
    private static final String DEFAULT_TABLE_YEAR_PATTERN = "yyyy";
    private static final String DEFAULT_TABLE_MONTH_PATTERN = "MM";
    private static final String DEFAULT_TABLE_DAY_PATTERN = "dd";
    
    private static final String YEAR_TOKEN = "Y";
    private static final String MONTH_TOKEN = "M";
    private static final String DAY_TOKEN = "D";
    
    private String theDateSeparator = DATE_SEPARATOR_SLASH;
    private String theDateFormatPattern = DEFAULT_TABLE_DATE_PATTERN;
    
    /**
     * getDateFormatPattern splits on theDateSeparator, so the separator must be assigned before it
     * runs.
     */
    protected DateTimeFormatUtils() {
        theDateSeparator = getDateSeparator();
        theDateFormatPattern = getDateFormatPattern();
    }
    
    public String formatTableTime(Date theTime) {
        String retVal = "";
        
        if (theTime != null) {
            SimpleDateFormat format = new SimpleDateFormat(DEFAULT_TABLE_TIME_PATTERN);
            retVal = format.format(theTime);
        }
        
        return retVal;
    }
    
    public String formatTableDate(Date theDate) {
        String retVal = "";
        
        if (theDate != null) {
            // A new SimpleDateFormat is created on each call rather than kept in a field.
            SimpleDateFormat format = new SimpleDateFormat(theDateFormatPattern);
            retVal = format.format(theDate);
        }
        
        return retVal;
    }
    
    public String dateToISOString(@NonNull Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant());
    }
    
    /**
     * Expects an upper-cased, trimmed token and maps it by its first letter, so "D" or "DD" gives
     * "dd", "M" gives "MM", and "YY HH:MM" gives "yyyy". Any other token, such as "H", returns
     * null.
     */
    private String getTableDatePatternPart(String thePart) {
        String retVal = null;
        
        if (thePart.startsWith(DAY_TOKEN)) {
            retVal = DEFAULT_TABLE_DAY_PATTERN;
        } else if (thePart.startsWith(MONTH_TOKEN)) {
            retVal = DEFAULT_TABLE_MONTH_PATTERN;
        } else if (thePart.startsWith(YEAR_TOKEN)) {
            retVal = DEFAULT_TABLE_YEAR_PATTERN;
        }
        
        return retVal;
    }
    
    private String getDateSeparator() {
        String retVal = DATE_SEPARATOR_SLASH;
        SimpleDateFormat format = new SimpleDateFormat();
        String pattern = format.toPattern();
        // Takes the first non-word character in the locale pattern. For "dd.MM.yy HH:mm" that is
        // "."; a space or colon found first is replaced by "/", and "/" is also kept when there is
        // no match.
        Pattern dateMask = Pattern.compile("[^\\w]");
        Matcher matcher = dateMask.matcher(pattern);
        
        if (matcher.find()) {
            retVal = matcher.group(0);
            
            if (!retVal.equals(DATE_SEPARATOR_SLASH) && !retVal.equals(DATE_SEPARATOR_DASH) && !retVal.equals(DATE_SEPARATOR_DOT)) {
                retVal = DATE_SEPARATOR_SLASH;
            }
        }
        
        theLogger.info("Country=" + Locale.getDefault().getDisplayCountry(Locale.ENGLISH) + 
                             " language=" + Locale.getDefault().getDisplayLanguage(Locale.ENGLISH) + 
                             " date separator=" + retVal);
        
        return retVal;
    }
    
    private String getDateFormatPattern() {
        StringBuffer retVal = new StringBuffer();
        SimpleDateFormat format = new SimpleDateFormat();
        // The separator is quoted because split takes a regex, where "." would match any
        // character. With "dd.MM.yy HH:mm" this gives ["dd", "MM", "yy HH:mm"].
        String patternTokens[] = format.toPattern().split(Pattern.quote(theDateSeparator));
        String month;
        String day;
        String year;
        
        if (patternTokens.length >= 3) {
            // Parts are read by position and appended in that same order, so the locale's field
            // order is kept whatever the variable names say. In the example above the result is
            // "dd.MM.yyyy".
            month = getTableDatePatternPart(patternTokens[0].trim().toUpperCase());
            day = getTableDatePatternPart(patternTokens[1].trim().toUpperCase());
            year = getTableDatePatternPart(patternTokens[2].trim().toUpperCase());
            
            // If any of the three parts is unrecognised, the whole locale pattern is discarded in
            // favour of the default.
            if (day != null && month != null && year != null) {
                retVal.append(month).append(theDateSeparator).append(day).append(theDateSeparator).append(year);
            } else {
                retVal.append(DEFAULT_TABLE_DATE_PATTERN);
            }
        } else {
            retVal.append(DEFAULT_TABLE_DATE_PATTERN);
        }
        
        return retVal.toString();
    }
}
