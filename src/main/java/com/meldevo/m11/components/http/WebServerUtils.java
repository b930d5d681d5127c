package com.meldevo.m11.components.http;

import com.meldevo.m11.components.http.servlet.LocaleData;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to extract NameValue pairs from the http request.  Usually,
 *  it is used to turn incoming form data into NameValue Pairs.
 */
public class WebServerUtils {

	/** Enumeration of 2 types of date format : date and date with time */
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

	private static final String kEncodingParam = "UTF-8";
	private static Logger logger = LogManager.getLogger(WebServerUtils.class);

	/** some constants for displaying date in number of days */
	public static final int DAYS_IN_YEAR = 365;
	public static final int DAYS_IN_MONTH = 30;
	public static final int DAYS_IN_WEEK = 7;

	public static final int MINUTES_INDEX = 0;
	public static final int SECONDS_INDEX = 1;

	public static final String SKU_REORDER_LINK = "http://www.vendor.example/products/family/index.cfm?id=152";
	public static final String NO_SKU_REORDER_LINK = "http://www.vendor.example/tools/upgrade_selector/index.cfm";


	/**
	 * Used to extract name value pairs from a request object (pass in a request)
	 * @param request
	 * @return
	 */
	public static Hashtable<String, String[]> getRequestData(HttpServletRequest request) {
		Hashtable<String, String[]> requestData = new Hashtable<String, String[]>();
		
		if(!request.getServletPath().endsWith("/error")) {
			//Get all parameters 
			Map parameters = request.getParameterMap();
			if(parameters != null){
				//Data has symbolic name, store in hashtable
				requestData = new Hashtable<String, String[]>(parameters);
			}
		}

		return requestData;
	}

	public static String getCharacterSet() {
		return System.getProperty("file.encoding");
	}


	public static String format(String aPattern, String aParam0) {
		return MessageFormat.format(aPattern, aParam0);
	}

	public static String format(String aPattern, String aParam0, String aParam1) {
		return MessageFormat.format(aPattern, aParam0, aParam1);
	}

	public static String format(String aPattern, String aParam0, String aParam1, String aParam2) {
		return MessageFormat.format(aPattern, aParam0, aParam1, aParam2);
	}

	public static String format(String aPattern, String aParam0, String aParam1, String aParam2, String aParam3) {
		return MessageFormat.format(aPattern, aParam0, aParam1, aParam2, aParam3);
	}

	public static String format(String aPattern, String aParam0, String aParam1,
			String aParam2, String aParam3, String aParam4) {
		return MessageFormat.format(aPattern, aParam0, aParam1, aParam2, aParam3, aParam4);
	}

	public static String format(String aPattern, String aParam0, String aParam1,
			String aParam2, String aParam3, String aParam4, String aParam5) {
		return MessageFormat.format(aPattern, aParam0, aParam1, aParam2, aParam3, aParam4, aParam5);
	}

	public static String urlDecoder(String param){
		String decodedParam = param;
		try{
			decodedParam = URLDecoder.decode(param, kEncodingParam);
		}catch(Exception e){
			return param;
		}
		return decodedParam;
	}
	
	/**
	 * Used to detect if the value has been changed (such as when the user submits a new value)
	 * @param requestData
	 * @param key
	 * @return
	 */
	public static String getNewValue(Hashtable<String, String[]> requestData, String key) {
		String result = null;
		String[] newValues = requestData.get("new_" + key);
		String[] oldValues = requestData.get("old_" + key);
		
		if ( null != newValues && null != oldValues && !(newValues[0]).equals(urlDecoder(oldValues[0])) ) {
			result = newValues[0];
		}

		//no values were submitted for checkbox which means it is unchecked - assign false value to the checkbox
		if (null == newValues && null != oldValues) {
			result = "false";
		}
		else {
			logger.debug("Could not find new value for: " + key);
		}

		return result;
	}



	public static String processCheckBoxSetting( Hashtable<String, String[]> requestData, String setting ) {
		//try and set default as false always unless its specifically a match
		String value = "false";

		if((requestData.get("new_" + setting) != null) )
			value = "true";

		return value;
	}

	/**
	 * Returns value of checkbox from given requestData.
	 * @param requestData
	 * @param key
	 * @return
	 */
	public static String getCheckBoxValue( Hashtable<String, String[]> requestData, String key ) {
		String value = null;
		String[] newValues = requestData.get("new_" + key);

		if ( null != newValues ) {
			value = newValues[0];
		}

		return value;
	}


	public static String processOldCheckBoxSetting( Hashtable<String, String[]> requestData, String setting ) {
		//try and set default as false always unless its specifically a match
		String value = "false";

		//check to see if old value was true and if so return it as the value
		String[] oldValues = requestData.get("old_" + setting);
		if(oldValues != null) {
			if(oldValues[0].equals("true") ) {
				value = "true";
			}
		}
		return value;
	}

	/**
	 * Returns value of a single radio button in a radio button group as a value.
	 * @param requestData
	 * @param key
	 * @return
	 */
	public static String getRadioButtonGroupValue( Hashtable<String, String[]> requestData, String key ) {
		String value = null;
		String[] values = requestData.get(key);

		if ( null != values ) {
			value = values[0];
		}

		return value;
	}
	
	/**
	 * Fetches the new value and returns null if it is equal to false.
	 * Radio Button Groups don't submit any value parameters if nothing is set.
	 * Thus no need to distinguish what actual value is stored. 
	 * @param requestData
	 * @param key
	 * @return
	 */
	public static String processRadioButtonGroupValue( Hashtable<String, String[]> requestData, String key ) {
		String checkNew = getNewValue(requestData, key);
		if (null != checkNew && checkNew.equals("false")) {
			checkNew = null;
		}
		return checkNew;
	}


	public static Boolean processCheckBox( Hashtable<String, String[]> requestData, String key ) {
		Boolean result = null;

		//try and set default as null always unless its specifically a match
		String[] newValues = requestData.get("new_" + key);
		String[] oldValues = requestData.get("old_" + key);

		/* need to detect cases where its true to false and vice - versa */

		//see if one was sent but not the other
		if( (oldValues != null) && (newValues == null) ) {
			result = false;
		}
		//see if one was sent but not the other
		else if((oldValues == null) && (newValues != null) ) {
			result = true;
		}
		//leave result as null otherwise

		return result;
	}

	/**
	 * Count seconds from string values and returns them in number
	 * @param minute
	 * @param seconds
	 * @return number of seconds
	 */
	public static Integer convertMinutesAndSecondsToSeconds(String minute, String seconds) {
		Integer number = new Integer(0);
		try{
			number = number + Integer.parseInt(minute)*60;
		}catch(NumberFormatException e){/* do nothing */}
		try{
			number = number + Integer.parseInt(seconds);
		}catch(NumberFormatException e){/* do nothing */}

		return number;
	}

	/**
	 * Coverts number in seconds to minutes and seconds.
	 * !!!
	 * This is not real conversion. 60 seconds is always converted to 1 minute.
	 * It is used for ui and it is intented just to separate minutes and seconds.
	 * !!!
	 * @param seconds
	 * @return array containing minutes and seconds on index 0 and 1
	 */
	public static int[] convertSecondsToMinutesAndSeconds(int seconds) {
		int[] minAndSec = {-1,-1};
		//minutes part
		minAndSec[0] = seconds / 60;
		//seconds
		minAndSec[1] = seconds % 60;

		return minAndSec;
	}

	/**
	 * Take a String and convert it to date by employing a SimpleDateFormat
	 * object by the locale.
	 * 
	 * @param date
	 *            - string representing a date
	 * @param aLocale
	 *            - locale
	 * @param formatType
	 *            - DATE_FORMAT or DATE_TIME_FORMAT
	 * 
	 * @return the date as a java.util.Date object, or null if parsing fails
	 */
	public synchronized static Date convertDatePickerDateToJavaDate(String date, Locale aLocale, int formatType) {
		Date returnDate = null;
		String dateFormat = getDateFormatPattern(aLocale, formatType);
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, aLocale);

		try {
			returnDate = formatter.parse(date);
		} catch (ParseException e) {
			logger.error("Problem parsing datepicker date string - returning null.  Exception: "+e);
		}

		return returnDate;
	}

	/**
	 * This method create the correct datePicker javascript display/parse
	 * format pattern according to the requested locale.
	 * 
	 * @param locale
	 *            locale used to set the date format pattern
	 * @param formatType
	 *            DATE_FORMAT or DATE_TIME_FORMAT
	 * @return datePicker SimpleDateFormat pattern string
	 */
	public synchronized static String getDateFormatPattern(Locale locale, int formatType) {
		String country = locale.getCountry();
		String lang    = locale.getLanguage();
		String retVal = DATE_PICKER_DATE_FORMAT_GB;

		// Japanese uses a fixed year first pattern
		if (lang.equals(Locale.JAPANESE.getLanguage())) {
			if (formatType == DATE_TIME_FORMAT) {
				retVal = DATE_PICKER_DATE_TIME_FORMAT_JA;
			} else {
				retVal = DATE_PICKER_DATE_FORMAT_JA;
			}
		} else if (country.equals(Locale.CHINA.getCountry()) && lang.equals(Locale.CHINESE.getLanguage())) {
			if (formatType == DATE_TIME_FORMAT) {
				retVal = DATE_PICKER_DATE_TIME_FORMAT_CH;
			}else {
				retVal = DATE_PICKER_DATE_FORMAT_CH;
			}
		} else {
			// Determine whether to use GB or US date format patterns
			SimpleDateFormat localeDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);

			String tmp = localeDateFormat.toPattern();
			char firstLetter = tmp.toLowerCase().charAt(0);

			switch (firstLetter) {
			//gb 
			case 'd':
				if (formatType == DATE_TIME_FORMAT) {
					retVal = DATE_PICKER_DATE_TIME_FORMAT_GB;
				} else {
					retVal = DATE_PICKER_DATE_FORMAT_GB;
				}
				break;

				//us 
			case 'm':
				if (formatType == DATE_TIME_FORMAT) {
					retVal = DATE_PICKER_DATE_TIME_FORMAT_US;
				} else {
					retVal = DATE_PICKER_DATE_FORMAT_US;
				}
				break;
			default:
			}
		}
		return retVal;
	}

	/**
	 * This method return a month year string according to the requested locale.
	 * If the date parameter is null, return null.
	 * 
	 * @param localeData locale data used to set the month/year format
	 * @param date date to format
	 * @return picker formated string.
	 */
	public synchronized static String formatDateAsMonthString(LocaleData localeData, Date date) {
		String datePickerDateFormatStr = DATE_PICKER_MONTH_FORMAT;
		String returnMonth = null;
		if (null != date) {
			if (localeData.getResourcesLocale().equals(Locale.JAPANESE)) {
				datePickerDateFormatStr = "yyyy/MM";
			}
			SimpleDateFormat formatter = new SimpleDateFormat(datePickerDateFormatStr, localeData.getResourcesLocale());
			returnMonth = formatter.format(date);
		}
		return returnMonth;
	}

	/**
	 * Returns an array of the English names of the twelve months of the year.
	 * 
	 * @param localeData locale data (not used)
	 * @return date picker month names array.
	 */
	public synchronized static String[] getMonthNames(LocaleData localeData) {
		String [] uiMonthNames = null;
		uiMonthNames = new String[12];
		uiMonthNames[0] = "January";
		uiMonthNames[1] = "February";
		uiMonthNames[2] = "March";
		uiMonthNames[3] = "April";
		uiMonthNames[4] = "May";
		uiMonthNames[5] = "June";
		uiMonthNames[6] = "July";
		uiMonthNames[7] = "August";
		uiMonthNames[8] = "September";
		uiMonthNames[9] = "October";
		uiMonthNames[10] = "November";
		uiMonthNames[11] = "December";
		return uiMonthNames;
	}
	
	public static String getHostname() {
		String hostname = null;
		
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostname = addr.getHostName();
		} catch (UnknownHostException e) {
			logger.error(e);
		}
		
		return hostname;
	}
	
	static public String generateRandomToken() throws NoSuchAlgorithmException {
		return new String("" + Long.toHexString(com.meldevo.util.Utils.getSecureRandom().nextLong()));
	}

	static public String getRandomToken(HttpSession session, String theKey) throws ServletException, NoSuchAlgorithmException {
		if (session == null) {
			throw new ServletException(NO_SESSION_ERROR);
		}

		String sessionKeyValue = (String) session.getAttribute(theKey);
		if (sessionKeyValue == null) {
			sessionKeyValue = WebServerUtils.generateRandomToken();
			session.setAttribute(theKey, sessionKeyValue);
		}
		return sessionKeyValue;
	}


	/**
	 * Gets the token from the request object.  Gets the token from the sesssion
	 * and compares, they should be the same or very bad can be done (CSRF attack.)
	 * @param aRequest  - the request object
	 * @param aTokenName - name of the token request parameter
	 * @param aKey - session attribute key of the token
	 * @param aForceRefresh - If true, the token is removed from the session so that
	 *                        a new one is generated on next use.
	 * @throws ServletException if there is no session
	 * @throws NoSuchAlgorithmException 
	 */
	static public boolean verifyRandomToken(HttpServletRequest aRequest, String aTokenName, String aKey, boolean aForceRefresh) throws ServletException, NoSuchAlgorithmException {
		String sessionKeyValue = null;
		HttpSession session = aRequest.getSession(false); //don't create a session

		if (session == null) {
			throw new ServletException(NO_SESSION_ERROR);
		}

		sessionKeyValue = getRandomToken(session, aKey);

		String requestKeyValue = aRequest.getParameter(aTokenName);
		boolean result = sessionKeyValue.equals(requestKeyValue); 

		if (!result) {
			logger.warn("invalid form token detected; possible csrf attack!"+
					" key="+aKey);
		}

		//remove the token
		if (aForceRefresh) {
			session.removeAttribute(aKey);
		}
		return result;
	}

	
	/**
	 * This function takes properties key names which correspond to string values,
	 * concatenates them together separated by commas and returns the string 
	 * @param propertyKeysToConcat
	 * @return concatenated string
	 */
	public static String concatMessagesFromPropertiesFile(LocaleData localeData, ArrayList<String> propertyKeysToConcat){
		logger.info("Entered concatMessagesFromPropertiesFile(), propertyKeysToConcat: " + propertyKeysToConcat);
		
		
		StringBuilder allRetrievedMessages = new StringBuilder();
		String currentProperty = null;
		
		for(int a=0; a < propertyKeysToConcat.size(); a++){
			currentProperty = localeData.getProperty(propertyKeysToConcat.get(a));
			
			if(null != currentProperty && !currentProperty.isEmpty()){
				
				if( allRetrievedMessages.length() > 0 ){
					allRetrievedMessages.append(", ");
				}

				allRetrievedMessages.append(currentProperty);
			}
		}
		
		if(propertyKeysToConcat.size() > 0){
			if(allRetrievedMessages.length() == 0)  
				allRetrievedMessages.append(localeData.getProperty("ValueNotFound"));
		}
	
		return allRetrievedMessages.toString();
	}
}
