package com.meldevo.m11.components.http;

import com.meldevo.m11.components.http.servlet.LocaleData;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Static helpers for form parameters that are posted as "new_"/"old_" pairs, for locale-dependent
 * date-picker patterns and for per-session form tokens.
 */
public class WebServerUtils
{
    public static final int DATE_FORMAT = 0;
    public static final int DATE_TIME_FORMAT = 1;
    public static final String DATE_PICKER_DATE_FORMAT_GB = "dd/MM/yyyy";
    public static final String DATE_PICKER_DATE_FORMAT_US = "MM/dd/yyyy";
    public static final String DATE_PICKER_DATE_FORMAT_JA = "yyyy/MM/dd";
    public static final String DATE_PICKER_DATE_FORMAT_CH = "yyyy-MM-dd";
    public static final String DATE_PICKER_MONTH_FORMAT = "MMM yyyy";
    public static final String DATE_PICKER_DATE_TIME_FORMAT_GB = "dd/MM/yyyy HH:mm";
    public static final String DATE_PICKER_DATE_TIME_FORMAT_US = "MM/dd/yyyy HH:mm";
    public static final String DATE_PICKER_DATE_TIME_FORMAT_JA = "yyyy/MM/dd HH:mm";
    public static final String DATE_PICKER_DATE_TIME_FORMAT_CH = "yyyy-MM-dd HH:mm";
    public static final String NO_SESSION_ERROR = "No valid session found";
    public static final String CONTEXT_PARAM_TOKEN_PER_REQUEST = "FormTokenPerRequest";
    public static final int DAYS_IN_YEAR = 365;
    public static final int DAYS_IN_MONTH = 30;
    public static final int DAYS_IN_WEEK = 7;
    public static final int MINUTES_INDEX = 0;
    public static final int SECONDS_INDEX = 1;

    private final static String kEncodingParam = "UTF-8";

    private static Logger logger = Logger.getLogger(WebServerUtils.class);

    /**
     * Requests whose servlet path ends in "/error" get an empty table, as does a request whose
     * parameter map is null. The table returned is a new map, but its String[] values are the
     * request's own arrays.
     */
    public static Hashtable<String, String[]> getRequestData(HttpServletRequest request)
    {
        Hashtable<String, String[]> objects = new Hashtable<String, String[]>();
        if (!request.getServletPath().endsWith("/error"))
        {
            Map parameterMap = request.getParameterMap();
            if (parameterMap != null)
                objects = new Hashtable<String, String[]>(parameterMap);
        }
        return objects;
    }

    /**
     * @return a String representing the character set used by the JVM.
     */
    public static String getCharacterSet()
    {
        return System.getProperty("file.encoding");
    }

    public static String format(String pattern, String arg1)
    {
        return MessageFormat.format(pattern, arg1);
    }

    public static String format(String pattern, String arg1, String arg2)
    {
        return MessageFormat.format(pattern, arg1, arg2);
    }

    public static String format(String pattern, String arg1, String arg2, String arg3)
    {
        return MessageFormat.format(pattern, arg1, arg2, arg3);
    }

    public static String format(String pattern, String arg1, String arg2, String arg3, String arg4)
    {
        return MessageFormat.format(pattern, arg1, arg2, arg3, arg4);
    }

    public static String format(String pattern, String arg1, String arg2, String arg3, String arg4, String arg5)
    {
        return MessageFormat.format(pattern, arg1, arg2, arg3, arg4, arg5);
    }

    public static String format(String pattern, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6)
    {
        return MessageFormat.format(pattern, arg1, arg2, arg3, arg4, arg5, arg6);
    }

    /**
     * Decodes as UTF-8. If decoding throws, for a malformed % escape or a null argument, the input
     * is returned unchanged, so null gives null.
     */
    public static String urlDecoder(String str)
    {
        String result;
        try
        {
            result = URLDecoder.decode(str, kEncodingParam);
        }
        catch (Exception e)
        {
            result = str;
        }
        return result;
    }

    /**
     * Only index 0 of each array is compared. A changed value is returned as posted, while an
     * unchanged value gives null. If "new_" is absent but "old_" is present (an unchecked box is
     * not posted at all), the result is "false".
     */
    public static String getNewValue(Hashtable<String, String[]> context, String name)
    {
        String result = null;
        String[] inputValue = context.get("new_" + name);
        String[] oldValue = context.get("old_" + name);
        if (null != inputValue && null != oldValue && !inputValue[0].equals(urlDecoder(oldValue[0])))
            result = inputValue[0];
        if ((null == inputValue) && (null != oldValue))
            result = "false";
        else
            logger.debug("Could not find new value for: " + name);
        return result;
    }

    /**
     * Determine whether checkbox was set or not.
     */
    public static String processCheckBoxSetting(Hashtable<String, String[]> context, String name)
    {
        String result = "false";
        String[] inputValue = (String[])context.get("new_" + name);
        if (inputValue != null)
            result = "true";
        return result;
    }

    /**
     * Returns the first posted "new_" value, or null when the box was not posted.
     */
    public static String getCheckBoxValue(Hashtable<String, String[]> context, String name)
    {
        String result = null;
        String[] inputValue = context.get("new_" + name);
        if (inputValue != null)
            result = inputValue[0];
        return result;
    }

    /**
     * Determine whether checkbox was set or not.
     */
    public static String processOldCheckBoxSetting(Hashtable<String, String[]> context, String name)
    {
        String result = "false";
        String[] inputValue = (String[])context.get("old_" + name);
        if ((inputValue != null) && (inputValue[0].equals("true")))
            result = "true";
        return result;
    }


    /**
     * This method gets the value for a radio button that is within a radio button group.
     * The parameter name for the radio button group is used to find the parameter from the Hashtable
     * of all form parameters, and the value of the radio button selected is then
     * returned.
     * @param context Hashtable of form parameter to value
     * @param name name used to find value (parameter name for the radio button group)
     * @return The value of the radio button.
     */
    public static String getRadioButtonGroupValue(Hashtable<String, String[]> context, String name)
    {
        String result = null;
        String[] inputValue = (String[])context.get(name);
        if (inputValue != null)
            result = inputValue[0];
        return result;
    }

    /**
     * The "false" that getNewValue reports for an absent group becomes null here. A changed value
     * that is literally "false" also becomes null.
     */
    public static String processRadioButtonGroupValue(Hashtable<String, String[]> context, String name) {
        String inputValue = getNewValue(context, name);
        if ((null != inputValue) && (inputValue.equals("false")))
            inputValue = null;
        return inputValue;
    }

    /**
     * This method processes a check box and returns null if the form did not
     * indicate a change. If check box originally was not present and now it is, return true.
     * If check box originally was present and now it is not, return false.
     * @param context Hashtable of request parameters.
     * @param name name of request parameter.
     * @return the value of the check box or null
     */
    public static Boolean processCheckBox(Hashtable<String, String[]> context, String name)
    {
        Boolean result = null;
        String[] inputValue = (String[])context.get("new_" + name);
        String[] oldValue = (String[])context.get("old_" + name);
        if ((oldValue != null) && (inputValue == null))
            result = Boolean.FALSE;
        else if ((oldValue == null) && (inputValue != null))
            result = Boolean.TRUE;
        return result;
    }

    /**
     * A null argument counts as 0 when the other is set, and both null gives null. E.g. "2","5"
     * gives 125 and null,"30" gives 30. Non-numeric text throws NumberFormatException. -1 marks
     * that nothing was parsed.
     */
    public static Integer convertMinutesAndSecondsToSeconds(String minutes, String seconds)
    {
        Integer result = null;
        int total = -1;
        if ((null == minutes) && (null != seconds))
            minutes = "0";
        else if ((null != minutes) && (null == seconds))
            seconds = "0";
        if (null != minutes)
            total = Integer.parseInt(minutes) * 60;
        if (null != seconds)
        {
            if (-1 == total)
                total = 0;
            total += Integer.parseInt(seconds);
        }
        if (-1 != total)
            result = new Integer(total);
        return result;
    }

    /**
     * Integer division truncates toward zero. E.g. 125 gives {2, 5} and -65 gives {-1, -5}.
     */
    public static int[] convertSecondsToMinutesAndSeconds(int seconds)
    {
        int[] result = {-1, -1};
        result[MINUTES_INDEX] = seconds / 60;
        result[SECONDS_INDEX] = seconds % 60;
        return result;
    }

    /**
     * Uses the same pattern as getDateFormatPattern, so the parsed date matches what the picker
     * shows. A ParseException is logged and null is returned. DateFormat.parse stops at the first
     * character it cannot use, so trailing text is ignored.
     */
    public synchronized static Date convertDatePickerDateToJavaDate(String dateAsString, Locale loc, int type)
    {
        Date dateAsDate = null;
        String dateFormatPattern = getDateFormatPattern(loc, type);
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormatPattern, loc);
        try
        {
            dateAsDate = formatter.parse(dateAsString);
        }
        catch (ParseException pe)
        {
            logger.error("Problem parsing datepicker date string - returning null.  Exception: " + pe);
        }
        return dateAsDate;
    }

    /**
     * Japanese language always gets the year-first slash pattern, and zh_CN always gets the dashed
     * ISO-like pattern. Other locales are sorted by the first letter of the JDK's SHORT date
     * pattern: 'm' gives month-first, 'd' gives day-first and 'y' gives year-first. Any other
     * first letter returns null. Any type other than DATE_TIME_FORMAT gives the date-only pattern.
     */
    public synchronized static String getDateFormatPattern(Locale appUserLocale, int type)
    {
        String country = appUserLocale.getCountry();
        String language = appUserLocale.getLanguage();

        String format = null;

        if (language.equals(Locale.JAPANESE.getLanguage()))
        {
            if (type == WebServerUtils.DATE_TIME_FORMAT)
                format = DATE_PICKER_DATE_TIME_FORMAT_JA;
            else
                format = DATE_PICKER_DATE_FORMAT_JA;
        }
        else if (country.equals(Locale.CHINA.getCountry()) && language.equals(Locale.CHINESE.getLanguage()))
        {
            if (type == WebServerUtils.DATE_TIME_FORMAT)
                format = DATE_PICKER_DATE_TIME_FORMAT_CH;
            else
                format = DATE_PICKER_DATE_FORMAT_CH;
        }
        else
        {
            SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, appUserLocale);
            String formatString = sdf.toPattern();

            switch (formatString.toLowerCase().charAt(0))
            {
            case 'm':
                if (type == WebServerUtils.DATE_TIME_FORMAT)
                    format = DATE_PICKER_DATE_TIME_FORMAT_US;
                else
                    format = DATE_PICKER_DATE_FORMAT_US;
                break;

            case 'd':
                if (type == WebServerUtils.DATE_TIME_FORMAT)
                    format = DATE_PICKER_DATE_TIME_FORMAT_GB;
                else
                    format = DATE_PICKER_DATE_FORMAT_GB;
                break;

            case 'y':
                if (type == WebServerUtils.DATE_TIME_FORMAT)
                    format = DATE_PICKER_DATE_TIME_FORMAT_JA;
                else
                    format = DATE_PICKER_DATE_FORMAT_JA;
                break;
                // For default, punt and do nothing.
            }
        }
        return format;
    }

    /**
     * Returns null for a null date. Locale.equals compares every field, so only a resources locale
     * equal to Locale.JAPANESE (no country) gets numeric "yyyy/MM". Others get the locale's
     * abbreviated month, e.g. "Mar 2024".
     */
    public synchronized static String formatDateAsMonthString(LocaleData localeData, Date date)
    {
        String monthAndYear = null;
        if (null != date)
        {
            Date year = null;

            // format the year and month according to the locale
            String format = DATE_PICKER_MONTH_FORMAT;

            if (localeData.getResourcesLocale().equals(Locale.JAPANESE))
                format = "yyyy/MM";
            SimpleDateFormat formatter = new SimpleDateFormat(format, localeData.getResourcesLocale());
            monthAndYear = formatter.format(date);
        }
        return monthAndYear;
    }

    /**
     * Names are always English, whatever localeData holds, and are indexed by the Calendar
     * constants (JANUARY is 0).
     */
    public synchronized static String[] getMonthNames(LocaleData localeData)
    {
        String[] monthNames = new String[12];
        monthNames[Calendar.JANUARY]   = "January";
        monthNames[Calendar.FEBRUARY]  = "February";
        monthNames[Calendar.MARCH]     = "March";
        monthNames[Calendar.APRIL]     = "April";
        monthNames[Calendar.MAY]       = "May";
        monthNames[Calendar.JUNE]      = "June";
        monthNames[Calendar.JULY]      = "July";
        monthNames[Calendar.AUGUST]    = "August";
        monthNames[Calendar.SEPTEMBER] = "September";
        monthNames[Calendar.OCTOBER]   = "October";
        monthNames[Calendar.NOVEMBER]  = "November";
        monthNames[Calendar.DECEMBER]  = "December";
        return monthNames;
    }

    /**
     * Returns null when the local host name cannot be resolved.
     */
    public static String getHostname()
    {
        String hostname = null;
        try
        {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e)
        {
            logger.error(e);
        }
        return hostname;
    }


    /*HTML TOKEN GENERATION
     * generateRandomToken()
     *   Generates a random hexadecimal string.
     * getRandomToken()
     *   Returns the value of a random token stored in the user's session (or generates a new session token).
     * verifyRandomToken()
     *   Verifies the value of the session token against a request parameter value.
     */

    /**
     * Generates a random token value using a SHA1PRNG SecureRandom generator.
     *
     * @return A string containing a hexadecimal treatment of the random long value.
     */
    public static String generateRandomToken() throws NoSuchAlgorithmException
    {
        // Long.toHexString treats the value as unsigned and drops leading zeros, so a token is 1
        // to 16 lowercase hex digits. Throws if no provider offers SHA1PRNG.
        SecureRandom secRand = SecureRandom.getInstance("SHA1PRNG");
        return "" + Long.toHexString(secRand.nextLong());
    }

    /**
     * The token is created lazily and kept under key, so every call in the same session returns
     * the same value until the attribute is removed.
     */
    public static String getRandomToken(HttpSession session, String key) throws ServletException , NoSuchAlgorithmException
    {
        if (session == null)
            throw new ServletException(NO_SESSION_ERROR);

        String random = (String)session.getAttribute(key); // get the current token
        if (random == null)
        {
            random = generateRandomToken();// no random token, so create one and add it to the session
            session.setAttribute(key, random);
        }

        return random;
    }

    /**
     * Method verifies that the token stored in a particular key value in the user's session
     * matches the corresponding token that's being passed in a request.
     */
    public static boolean verifyRandomToken(HttpServletRequest request, String reqParamKey, String sessionKey, boolean removeAfterUse) throws ServletException, NoSuchAlgorithmException
    {
        boolean result = false;

        // getSession(false) never creates a session here, so a request without one is rejected
        // with ServletException.
        HttpSession session = request.getSession(false);
        if (session == null)
            throw new ServletException(NO_SESSION_ERROR);

        // If nothing is stored under sessionKey, a new token is generated and stored, and the
        // posted value is compared against it.
        String sessionToken = getRandomToken(session, sessionKey);

        String requestToken = request.getParameter(reqParamKey);

        // its possible the request token my be null, but equals will deal with it.
        result = sessionToken.equals(requestToken);

        if (!result)
            logger.warn("invalid form token detected; possible csrf attack! key=" + sessionKey);

        // Removal happens whether or not the check passed, so a failed attempt also consumes the
        // token.
        if (removeAfterUse)
        {
            session.removeAttribute(sessionKey);// remove form token
        }

        return result;
    }
}
