/*
 * Computes energy consumption, cost and CO2 totals over a reporting period from logged kWh
 * entries, and keeps per-country default electricity cost, CO2 rate and currency details current
 * by polling a web service. The constructor loads persisted settings from permanent storage, or
 * initialises them on first run when the Country entry is missing, then builds the country table
 * from two properties files and starts a daemon checker thread. The checker waits on
 * WEBSERVICE_SLEEPING_LOCK between contacts, fetches and parses the service response, rewrites the
 * properties files, records the new cost in the cost history file and notifies
 * WEBSERVICE_WAIT_LOCK. setCountry wakes the checker and waits on that lock so the new country's
 * defaults can be fetched first. calculateEnergyUsage prices each logged entry with the cost that
 * was in effect at its time, read from the cost history file.
 */
package com.meldevo.m11.components.EnergyUsage;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.EnergyUsageCountry;
import com.meldevo.datamodel.EnergyUsageException;
import com.meldevo.datamodel.EnergyUsageResult;
import com.meldevo.datamodel.IEnergyUsageReporting;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * State falls into three groups: settings persisted through saveToPermanentStorage under
 * componentID, defaults re-read from the properties files by createListCountries, and totals from
 * the last calculation. Public setters write to storage before changing a field, so a failed write
 * leaves the in-memory value unchanged.
 */
public class EnergyUsageReporting implements IEnergyUsageReporting {

	/**  CONSTANTS **/
	public static final String APC_ENERGY_USAGE_WEB_SERVICE_URL = "http://updates.vendor.example/pcbe/energyusage/GetPCBEInfo.cfm?Country=";
	/**
	 * 365 days × 86,400 seconds = 31,536,000, divided by 12 gives 2,628,000. It is the default gap
	 * between web service contacts when no WebServicePCBESleepSeconds entry is stored.
	 */
	public static final long SECONDS_PER_MONTH = 2628000;  // 365 days / 12, in seconds
	/**
	 * Defaults, in seconds, for the waits after the first three unsuccessful attempts to reach the
	 * web service. configureWebServiceVariables copies them, or the stored overrides, into
	 * webServiceRetries[0..2].
	 */
	private static final long WEBSERVICE_RETRY_SLEEP_1 = 600;   // 10 minutes
	private static final long WEBSERVICE_RETRY_SLEEP_2 = 1800;   // 30 minutes
	private static final long WEBSERVICE_RETRY_SLEEP_3 = 3600;   // 60 minutes
	/**
	 * Upper bound, in seconds, of setCountry's wait for the checker; it is multiplied by 1000,
	 * giving 5000 ms, when passed to wait.
	 */
	private static final long WEBSERVICE_RETREVIAL_SLEEP = 5;   // 5 Seconds
	/**  Sleep times in seconds between web service connection attempts **/
	private long webServiceRetries[] = new long [4];
	/**  Object Lock - For synchronized access varables **/
	private final Object lock_COST_CO2 = new Object();
	/**
	 * Guards countries and energyUsageCountry while createListCountries rebuilds them.
	 * updateCurrencyInfo also holds it while it rewrites the country properties file, so a rebuild
	 * never reads a half-written file from this class.
	 */
	private final Object lock_COUNTRY = new Object();
	/**
	 * The checker waits on this monitor between contacts, and setCountry calls notifyAll on it to
	 * cut that wait short.
	 */
	private final Object WEBSERVICE_SLEEPING_LOCK = new Object();
	/**
	 * setCountry waits on this monitor, and the checker calls notifyAll on it only after a
	 * complete, successful web service update.
	 */
	private final Object WEBSERVICE_WAIT_LOCK = new Object();
	/**  CONFIGURATION FILES **/
	public static final String PCBE_ENERGY_COST_CO2_PROPS_FILE = "PCBE-EnergyUsageCostCO2.properties";
	/**
	 * Each entry maps a two-letter country code to four ';'-separated tokens: display name,
	 * currency code, currency symbol and a Y/N flag for showing the symbol on the left.
	 */
	public static final String PCBE_ENERGY_COUNTRY_PROPS_FILE = "PCBE-EnergyUsageCountries.properties";
	/**
	 * Each line reads "year;month;day=cost", where month is the zero-based Calendar.MONTH, so a
	 * date in March is written with month 2.
	 */
	public static final String PCBE_ENERGY_COST_HISTORY_FILE = "PCBE-EnergyUsageCostHistory.txt";
	/**  COMPONENT M11 CONFIG FILE ENTRIES **/
	private static final String ENERGY_USAGE_COUNTRY_ID = "Country";
	/**
	 * Entry names under componentID in permanent storage; the date entries hold "year;month;day"
	 * strings written by setDate.
	 */
	private static final String ENERGY_USAGE_USER_DATA_ID = "UserData";
	private static final String ENERGY_USAGE_ELECTRICITY_COST_ID = "ElectricityCost";
	private static final String ENERGY_USAGE_CO2_EMISSION_ID = "CO2Emission";
	private static final String ENERGY_USAGE_PCBE_AGENT_INSTALL_DATE_ID = "PCBEAgentInstallDate";
	private static final String ENERGY_USAGE_REPORTING_START_DATE_ID = "ReportingStartDate";
	private static final String ENERGY_USAGE_REPORTING_END_DATE_ID = "ReportingEndDate";
	private static final String ENERGY_USAGE_WEB_SERVICE_CONTACT_DATE_ID = "WebServiceContactDate";
	private static final String ENERGY_USAGE_WEIGHT_MEASUREMENT_ID = "WeightMeasurement";
	private static final String ENERGY_USAGE_WEB_SERVICE_URL_ID = "WebServiceURL";
	/**
	 * Seconds between routine web service contacts, falling back to SECONDS_PER_MONTH when
	 * missing.
	 */
	private static final String ENERGY_USAGE_WEB_SERVICE_PCBE_SLEEP_ID = "WebServicePCBESleepSeconds";
	private static final String ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP1_ID = "WebServiceRetrySleep1Seconds";
	private static final String ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP2_ID = "WebServiceRetrySleep2Seconds";
	private static final String ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP3_ID = "WebServiceRetrySleep3Seconds";
	/**  Weight Measurement Enum **/
	private static final String METRIC = "Metric";
	private static final String IMPERIAL = "Imperial";
	/**
	 * Used when the OS locale gives no two-letter country. On first run it is also the only
	 * country that gets Imperial units; every other valid code gets Metric.
	 */
	private static final String DEFAULT_LOCALE_COUNTRY = "US";
	private static final int COUNTRY_LOCALE_LENGTH = 2;
	/**
	 * Expected token counts: 4 per country entry, 2 per cost entry (cost;co2), 3 per stored date,
	 * 2 per history line split on '=', and 5 in a web service response.
	 */
	private static final int PCBE_ENERGY_COUNTRY_TOKENS = 4;
	private static final int PCBE_ENERGY_COSTS_TOKENS = 2;
	private static final int PCBE_DATE_TOKENS = 3;
	private static final int PCBE_ENERGY_HISTORY_TOKENS = 2;
	private static final int WEB_SERVICE_TOKENS = 5;
	/**
	 * Raw web service numbers are divided by these values: UC=1250 gives a cost of 12.5, and E=450
	 * gives a CO2 rate of 0.45.
	 */
	private static final int WEB_SERVICE_CO2_EMISSIONS_DIVISOR = 1000;
	private static final int WEB_SERVICE_COST_DIVISOR = 100;
	/**  Object Variables **/
	private ComponentID componentID;
	// Persisted
	private String country; // ISO-3166 2-Digit
	/**
	 * When true, getCostPerKWh and getCo2EmissionKilosPerKWh return costPerKWh and
	 * co2EmissionKilosPerKWh; when false, they return the defaults loaded for the current country.
	 * The checker only contacts the web service while this is false.
	 */
	private boolean userData;  // Flag to notify use of default cost and co2 or user provided cost and co2
	private boolean useMetric; // true = Metric weight mesurements in kg (kilos), false = Imperial weight measurements in lb (pounds)
	private double costPerKWh;  // Cost of Electricity per Kilo Watt Hour
	private double co2EmissionKilosPerKWh; // CO2 Emission per KW Hr in kilos
	private Date reportingStartDate;
	private Date reportingEndDate;
	private Date pcbeAgentInstallDate;
	/**
	 * Updated through setWebServiceContactDate only after a fully successful web service update.
	 * The constructor compares it with the current time to decide whether to contact the service
	 * at startup.
	 */
	private Date pcbeLastContactWebServiceDate; // Last date the PCBE Agent contacted the web service for the default values
	private String pcbeEnergyUsageWebServiceURL; // URL used by PCBE Agent to fetch updates from APC Energy Usage Web Service
	/**
	 * Full interval in seconds between contacts. webServicePCBESleep below is the next wait
	 * actually used, which can be a shorter remainder carried across a restart.
	 */
	private long webServicePCBESleepDuration;
	/**
	 * The constructor may set this to a remainder; the checker resets it to
	 * webServicePCBESleepDuration after every wake, so only the first wait uses the remainder.
	 */
	private long webServicePCBESleep;
	// Non-persisted, loaded from the property files during startup or when the country list is recreated
	private double defaultCostPerKWh; // Cost of Electricity per Kilo Watt Hour
	private double defaultCO2EmissionKilosPerKWh; // CO2 Emission per KW Hr in kilos
	private String defaultCurrencyCode;
	private String defaultCurrencySymbol;
	private String defaultDisplayLeft;
	/**
	 * Read by the checker before each possible contact. The constructor sets it false when the
	 * last contact is recent, and the checker sets it true after every wake, so each wake leads to
	 * a contact unless the user supplies their own data.
	 */
	boolean contactAPCWebService;
	// Non-persitsed stores the current Energy Usage Data Model country. Since it is a constant model object it will be replaced with a new one whenever the country changes
	private EnergyUsageCountry energyUsageCountry;
	// Non-persisted  - Used internally  and output objects
	private double calcConsumedKWh;	
	private double calcCostIncurred;
	private double calcCO2Emitted;
	/**
	 * Result of the last calculateEnergyUsage call. setCountry clears it to null together with the
	 * three totals above.
	 */
	private EnergyUsageResult energyUsageResult;			
	private TreeMap<String, EnergyUsageCountry> countries;
	/**
	 * Set only by calculateEnergyUsage(Date) for the length of its inner call. It stops
	 * calculateEnergyUsage() from moving the end time to 23:59:59.
	 */
	private boolean keepEndTime; // true while calculating up to an exact end time
	// Comonents and Access
	private IPermanentStorage permanentStorage;
	private EnergyUsageLogger energyUsageLogger;
	// APC Energy Usage Web Service Update Checker
	private APCEnergyUsageWebServiceChecker webServiceChecker;
	/**
	 * Millisecond time of local midnight at the start of the year given here. It is used only in
	 * the development log to show each log entry's offset in seconds.
	 */
	private static final long YEAR2010 = new GregorianCalendar(2010, Calendar.JANUARY, 1, 0, 0, 0).getTimeInMillis();
	// Decimal Formatting
	private static final DecimalFormat decimal2formatter = new DecimalFormat("#0.00");
	private static final DecimalFormat decimal4Formatter = new DecimalFormat("0.00##");

	/**
	 * Only a StorageEntryException from reading Country reaches the outer catch and is treated as
	 * first-time startup. Storage errors on the later reads are wrapped by the inner catch, and
	 * getDate wraps its own, so a partly missing configuration fails construction instead of
	 * resetting it.
	 */
	public EnergyUsageReporting(ComponentID componentID, IPermanentStorage permanentStorage, EnergyUsageLogger energyUsageLogger)
														throws DataModelException{
		this.componentID = componentID;
		this.permanentStorage = permanentStorage;
		this.energyUsageLogger = energyUsageLogger;

		try {
			country = readFromPermanentStorage(ENERGY_USAGE_COUNTRY_ID);
			try {
				// A stored country of any length other than two characters fails construction
				// instead of triggering first-time setup.
				if(country.equals("") || country.length() != COUNTRY_LOCALE_LENGTH) {
					throw new DataModelException("Retrieved an unknow Country Code from the M11 Config file. Country =  " + country);
				}

				M11Debug.log("Normal Energy Usage Startup.");
				M11Debug.log("Country: " + country);

				String strWeightMeasurement = readFromPermanentStorage(ENERGY_USAGE_WEIGHT_MEASUREMENT_ID);
				// Any stored value other than exactly "Metric", including "metric", selects
				// Imperial units.
				useMetric = strWeightMeasurement.equals(METRIC);
				M11Debug.log("Weight Measurement being used: " + strWeightMeasurement);

				String strUserData = readFromPermanentStorage(ENERGY_USAGE_USER_DATA_ID);
				// Boolean.parseBoolean returns true only for "true" in any letter case, so an
				// unexpected stored value means default data.
				userData = Boolean.parseBoolean(strUserData);
				M11Debug.log("User has supplied their own data: " + strUserData);						

				reportingStartDate = getDate(ENERGY_USAGE_REPORTING_START_DATE_ID);
				M11Debug.log("Reporting Start Date: " + reportingStartDate);
				reportingEndDate = getDate(ENERGY_USAGE_REPORTING_END_DATE_ID);
				M11Debug.log("Reporting End Date: " + reportingEndDate);
				pcbeAgentInstallDate = getDate(ENERGY_USAGE_PCBE_AGENT_INSTALL_DATE_ID);
				M11Debug.log("PCBE Install Date: " + pcbeAgentInstallDate);
				pcbeLastContactWebServiceDate = getDate(ENERGY_USAGE_WEB_SERVICE_CONTACT_DATE_ID);
				M11Debug.log("PCBE Agent last contacted APC Energy Usage Web Service on Date: " + pcbeLastContactWebServiceDate);					

				// The user's cost and CO2 values are read only when userData is set. Otherwise the
				// getters return the defaults that createListCountries fills in below.
				if(userData) {
					String strCost = readFromPermanentStorage(ENERGY_USAGE_ELECTRICITY_COST_ID);
					costPerKWh = Double.parseDouble(strCost);
					M11Debug.log("User has supplied their own Cost value: " + strCost);						

					String strCo2 = readFromPermanentStorage(ENERGY_USAGE_CO2_EMISSION_ID);
					co2EmissionKilosPerKWh = Double.parseDouble(strCo2);
					M11Debug.log("User has supplied their own CO2 Emmission value: " + strCo2);						
				}

				// This must run before the sleep calculation below, which reads
				// webServicePCBESleepDuration. createListCountries needs country, which was
				// already set above.
				configureWebServiceVariables();

				createListCountries();

				// Example: with the default interval of 2,628,000 s and a last contact 10 days ago
				// (864,000 s), the else branch sets webServicePCBESleep to 1,764,000 s, so the
				// checker first contacts the service about 20.4 days from now.
				long webServiceContactDurationSeconds = ( (new Date()).getTime() - pcbeLastContactWebServiceDate.getTime() ) / (long) 1000;
				M11Debug.log("Duration since PCBE Agent last contacted APC Energy Usage Web Service (Days): " + (webServiceContactDurationSeconds / 60 / 60 / 24) );
				M11Debug.log("Duration till PCBE Agent next contacts APC Energy Usage Web Service (Days): " + ((webServicePCBESleepDuration - webServiceContactDurationSeconds) / 60 / 60 / 24) );

				// An elapsed time at or past the interval, including the exactly-equal case, makes
				// the checker contact the service at once.
				if(webServiceContactDurationSeconds >= webServicePCBESleepDuration) {  // if webServiceContactDurationSeconds > webServicePCBESleepDuration, webservice  contact has expired and there should be an immediate contact to web service 
					contactAPCWebService = true;
					webServicePCBESleep = webServicePCBESleepDuration;
					M11Debug.log("Duration since Agent last contacted APC Energy Usage Web Service has expired. Therefore contacting Web Service as part of startup.");
				}
				else {
					contactAPCWebService = false;
					// store across start up just the remainder to sleep before next update of webservice																
					webServicePCBESleep = webServicePCBESleepDuration - webServiceContactDurationSeconds;
					M11Debug.log("Duration since Agent last contacted APC Energy Usage Web Service has not expired. Therefore not contacting Web Service as part of startup.");
				}

				// Start the APC Energy Usage Web Service Update Checker (Web Service Defaults for Cost of Electricity and Cost per KWH)
				webServiceChecker = new APCEnergyUsageWebServiceChecker("EnergyUsageReporting");
				webServiceChecker.setDaemon(true);
				webServiceChecker.start();
			} catch(StorageEntryException e) {
				// Only a missing Country entry means first time startup
				throw new DataModelException(e);
			}
		} catch(StorageEntryException e) {	
			// this must be the first time we are starting up
			M11Debug.log("First Time Energy Usage Startup.");

			// Clear any Cost History file left over from a previous installation
			deleteCostHistoryFile();
			
			// First-run order matters: dates and country come first, then units (which need
			// country), then web settings and the country list (which set defaultCostPerKWh), and
			// setUserData(false) last, because it records defaultCostPerKWh as the first cost
			// history entry.
			GregorianCalendar cal = new GregorianCalendar();
			// Built only for the log messages, with a one-based month, unlike the zero-based month
			// that setDate stores.
			String now = cal.get(Calendar.DAY_OF_MONTH) + "/" + ( cal.get(Calendar.MONTH) + 1 ) +"/" + cal.get(Calendar.YEAR);	
			setPCBEAgentInstallDate(cal.getTime());
			M11Debug.log("PCBE Install Date (dd/mm/yyy): " + now);
			setWebServiceContactDate(cal.getTime());
			M11Debug.log("PCBE Agent last contacted APC Energy Usage Web Service on Date (dd/mm/yyy): " + now);
			// The start date is today; the end date is stored as the literal "null", which getDate
			// turns back into a null end date.
			setReportingPeriod(cal.getTime(), null); // passing null for end date means use today as end date
			M11Debug.log("Reporting Start Date (dd/mm/yyy): " + now);
			M11Debug.log("Reporting End Date (dd/mm/yyy): null (meaning it will use today's date when ever Energy Usage Reporting is invoked for calculations)");
			
			// getCountry returns an empty string when the default locale has no country, for
			// example a language-only locale; that case and any code not two characters long fall
			// back to "US".
			String strCountry = Locale.getDefault().getCountry();
			if(strCountry.equals("") || strCountry.length() != COUNTRY_LOCALE_LENGTH) {
				strCountry = DEFAULT_LOCALE_COUNTRY;
			}
			setCountryFirstTime(strCountry);
			M11Debug.log("Country: " + country);

			// Needed here only for the log line below. configureWebServiceVariables reads the URL
			// entry again and applies the same default.
			try {
				pcbeEnergyUsageWebServiceURL = readFromPermanentStorage(ENERGY_USAGE_WEB_SERVICE_URL_ID);
			} catch(StorageEntryException e2) {
				//If no data found for this property, set it to the default APC Energy Usage Web Service address
				pcbeEnergyUsageWebServiceURL = APC_ENERGY_USAGE_WEB_SERVICE_URL;
			}
			M11Debug.log("Web Service URL: " + pcbeEnergyUsageWebServiceURL + country);

			// Must follow setCountryFirstTime, because it picks the units from the country just
			// stored.
			setMetricUnitsFirstTime();
			
			configureWebServiceVariables();

			createListCountries();
			
			// Persists "false" and writes today's entry with the new country's default cost into
			// the freshly deleted history file.
			setUserData(false);	
											
			// Don't initially sleep - immediate contact APCWeb Service for updates on first run. Sleep will take effect after webservice contact immediate contact
			contactAPCWebService = true;
			webServicePCBESleep = webServicePCBESleepDuration;

			// Start the APC Energy Usage Web Service Update Checker (Web Service Defaults for Cost of Electricity and Cost per KWH)
			webServiceChecker = new APCEnergyUsageWebServiceChecker("EnergyUsageReporting");
			webServiceChecker.setDaemon(true);
			webServiceChecker.start();
		}
	}

	/**
	 * Each of the four settings falls back to its constant when the storage entry is missing, but
	 * a stored value that is not a valid long makes the whole call throw. The URL entry also falls
	 * back to the built-in address; the country code is appended to it at each request.
	 */
	private void configureWebServiceVariables() throws DataModelException {
		String strWebServicePCBESleepDuration = "",
				strWebServiceRetrySleep1 = "",				
				strWebServiceRetrySleep2 = "",
				strWebServiceRetrySleep3 = "";
		
		long webServiceRetrySleep1 = 0L,
		webServiceRetrySleep2 = 0L, 
		webServiceRetrySleep3 = 0L;

		try {
			pcbeEnergyUsageWebServiceURL = readFromPermanentStorage(ENERGY_USAGE_WEB_SERVICE_URL_ID);
			M11Debug.log("Web Service URL: " + pcbeEnergyUsageWebServiceURL + country);
		} catch(StorageEntryException e1) {
			//If no data found for this property, set it to the default APC Energy Usage Web Service address
			pcbeEnergyUsageWebServiceURL = APC_ENERGY_USAGE_WEB_SERVICE_URL;
			M11Debug.log("Setting Default (" + componentID.getID() + ENERGY_USAGE_WEB_SERVICE_URL_ID + "): Web Service URL: " + pcbeEnergyUsageWebServiceURL + country);
		}

		try {
			// The stored value is in seconds, like every other sleep setting here; the checker
			// multiplies it by 1000 when it waits.
			strWebServicePCBESleepDuration = readFromPermanentStorage(ENERGY_USAGE_WEB_SERVICE_PCBE_SLEEP_ID);
			webServicePCBESleepDuration = Long.parseLong(strWebServicePCBESleepDuration);
			M11Debug.log("Amount of sleep time between contacting APC Web Service: " + webServicePCBESleepDuration + " Seconds.");								
		} catch(StorageEntryException e) {
			//If no data found for this property, use the default sleep time
			webServicePCBESleepDuration = SECONDS_PER_MONTH;
			M11Debug.log("Setting Default (" + componentID.getID() + ENERGY_USAGE_WEB_SERVICE_PCBE_SLEEP_ID + "): Amount of sleep time between contacting APC Web Service: " + webServicePCBESleepDuration + " Seconds.");
		} catch(NumberFormatException e) {
			String message = "Problem ocuured while trying to parse value '" + componentID.getID() + "." + ENERGY_USAGE_WEB_SERVICE_PCBE_SLEEP_ID 
			+ " retrieved from M11 config file. "
			+ "Value retrieved = " + strWebServicePCBESleepDuration;
			M11Debug.log(message);
			DataModelException dme = new DataModelException(e);
			throw dme;
		}

		try {
			strWebServiceRetrySleep1 = readFromPermanentStorage(ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP1_ID);
			webServiceRetrySleep1 = Long.parseLong(strWebServiceRetrySleep1);
			M11Debug.log("APC Web Service sleep time retry #1: " + webServiceRetrySleep1 + " Seconds.");								
		} catch(StorageEntryException e) {
			//If no data found for this property, use the default retry sleep time
			webServiceRetrySleep1 = WEBSERVICE_RETRY_SLEEP_1;
			M11Debug.log("Setting Default (" + componentID.getID() + ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP1_ID + "): APC Web Service sleep time retry #1: " + webServiceRetrySleep1 + " Seconds.");
		} catch(NumberFormatException e) {
			String message = "Problem ocuured while trying to parse value '" + componentID.getID() + "." + ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP1_ID 
			+ " retrieved from M11 config file. "
			+ "Value retrieved = " + strWebServiceRetrySleep1;
			M11Debug.log(message);
			DataModelException dme = new DataModelException(e);
			throw dme;
		}
		
		try {
			strWebServiceRetrySleep2 = readFromPermanentStorage(ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP2_ID);
			webServiceRetrySleep2 = Long.parseLong(strWebServiceRetrySleep2);
			M11Debug.log("APC Web Service sleep time retry #2: " + webServiceRetrySleep2 + " Seconds.");								
		} catch(StorageEntryException e) {
			//If no data found for this property, use the default retry sleep time
			webServiceRetrySleep2 = WEBSERVICE_RETRY_SLEEP_2;
			M11Debug.log("Setting Default (" + componentID.getID() + ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP2_ID + "): APC Web Service sleep time retry #2: " + webServiceRetrySleep2 + " Seconds.");
		} catch(NumberFormatException e) {
			String message = "Problem ocuured while trying to parse value '" + componentID.getID() + "." + ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP2_ID 
			+ " retrieved from M11 config file. "
			+ "Value retrieved = " + strWebServiceRetrySleep2;
			M11Debug.log(message);
			DataModelException dme = new DataModelException(e);
			throw dme;
		}
		
		try {
			strWebServiceRetrySleep3 = readFromPermanentStorage(ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP3_ID);
			webServiceRetrySleep3 = Long.parseLong(strWebServiceRetrySleep3);
			M11Debug.log("APC Web Service sleep time retry #3: " + webServiceRetrySleep3 + " Seconds.");								
		} catch(StorageEntryException e) {
			//If no data found for this property, use the default retry sleep time
			webServiceRetrySleep3 = WEBSERVICE_RETRY_SLEEP_3;
			M11Debug.log("Setting Default (" + componentID.getID() + ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP3_ID + "): APC Web Service sleep time retry #3: " + webServiceRetrySleep3 + " Seconds.");
		} catch(NumberFormatException e) {
			String message = "Problem ocuured while trying to parse value '" + componentID.getID() + "." + ENERGY_USAGE_WEB_SERVICE_RETRY_SLEEP3_ID 
			+ " retrieved from M11 config file. "
			+ "Value retrieved = " + strWebServiceRetrySleep3;
			M11Debug.log(message);
			DataModelException dme = new DataModelException(e);
			throw dme;
		}
		
		// With nothing stored, the array becomes {600, 1800, 3600, 0}.
		// checkAPCEnergyUsageWebService makes one attempt per slot, four in all, and after an
		// attempt with an empty response it waits the slot's value; the last slot is the wait
		// after the fourth attempt.
		webServiceRetries[0] = webServiceRetrySleep1;
		webServiceRetries[1] = webServiceRetrySleep2;
		webServiceRetries[2] = webServiceRetrySleep3;
		webServiceRetries[3] = 0L;
	}

	/**
	 * Totals from the last calculateEnergyUsage call. setCountry resets them to 0.
	 */
	public double getEnergyConsumedKWh() {
		return calcConsumedKWh;
	}

	public double getCostIncurred() {
		return calcCostIncurred;		
	}

	public double getCO2Emitted() {
		return calcCO2Emitted;		
	}	

	/**
	 * Performs the same validation and storage write as setCountry, without reloading data or
	 * waking the checker. The constructor's first-run path calls it before any country list
	 * exists.
	 */
	private void setCountryFirstTime(String country) throws DataModelException {
		if(country != null && country.equals("") == false && country.length() == COUNTRY_LOCALE_LENGTH) {
			try {
				saveToPermanentStorage(ENERGY_USAGE_COUNTRY_ID, country);
				this.country = country;
			} catch(StorageEntryException e) {
				DataModelException dme = new DataModelException(e);
				throw dme;
			}
		}
		else {
			throw new DataModelException("Error occurred trying to set Country = " + country + ". "
					+ "This vaule are not allowed. Country must be in ISO-3166 2-Digit format.");
		}	
	}

	/**
	 * Validates and persists the code, then reloads the country list so the defaults match the new
	 * country. It wakes the checker and waits up to 5 s for a web update, reloads again, and
	 * restarts the cost history with one entry at the install date. If the user supplies their own
	 * data, the checker skips the contact and the wait lasts the full 5 s.
	 */
	public void setCountry(String country) throws DataModelException {
		String oldCountry = this.country;
		// null, empty and any length other than two are rejected before anything is written; no
		// check is made that the code exists in the properties files.
		if(country != null && country.equals("") == false && country.length() == COUNTRY_LOCALE_LENGTH) {
			try {
				saveToPermanentStorage(ENERGY_USAGE_COUNTRY_ID, country);
				this.country = country;
			} catch(StorageEntryException e) {
				DataModelException dme = new DataModelException(e);
				throw dme;
			}
		}
		else {
			throw new DataModelException("Error occurred trying to set Country = " + country + ". "
					+ "This vaule are not allowed. Country must be in ISO-3166 2-Digit format.");
		}	
		
		M11Debug.log("User has changed country from '" + oldCountry + "' to '" + this.country + "'");
		
		// Before waking webservice checker to get default values, we need to change the energyUsageCountry variable to be consistent
		createListCountries();

		M11Debug.log("Default Cost and CO2 Emissions values for '" + this.country + "' are: Cost = " + defaultCostPerKWh + ", CO2 Emission = " + defaultCO2EmissionKilosPerKWh);
		M11Debug.log("Default Currecy Info values for '" + this.country + "' are: CurrencyCode = " + defaultCurrencyCode + ", Currency Symbol = " + defaultCurrencySymbol + ", Display On Left = " + defaultDisplayLeft);

		M11Debug.log("EnergyUsageReporting Thread: Sleeping for " + WEBSERVICE_RETREVIAL_SLEEP + " Seconds to allow the Web Service Checker Thread perform checking of default values and any necessary updating of property files.");
		// notifyAll needs the monitor held. It cuts the checker's long wait short; the checker
		// then sets contactAPCWebService and contacts the service for the new country if default
		// data is in use.
		synchronized(WEBSERVICE_SLEEPING_LOCK) {
			WEBSERVICE_SLEEPING_LOCK.notifyAll();
		}

		try {
			synchronized(WEBSERVICE_WAIT_LOCK) {
				// Returns when the checker notifies after a successful update or after 5000 ms,
				// whichever comes first. An interrupt just ends the wait early.
				WEBSERVICE_WAIT_LOCK.wait(WEBSERVICE_RETREVIAL_SLEEP * 1000);
			}
		} catch (InterruptedException e) { }

		M11Debug.log("EnergyUsageReporting Thread: Awake.");
		
		
		// A second reload picks up any cost or currency values the checker wrote to the properties
		// files during the wait.
		createListCountries();				

		// Also since the country has changed we need to delte and recreate the Cost History file
		deleteCostHistoryFile();
		// After deleteCostHistoryFile, this single entry dated at the install date prices the
		// whole past at the current cost for the new country.
		try {
			addEntryCostHistoryFile(pcbeAgentInstallDate, getCostPerKWh());
		} catch (IOException e) {
			throw new DataModelException(e);
		}

		// After changing countries reset results objects to zero
		energyUsageResult = null;		
		// Totals from the previous country are dropped, so the getters return 0 until the next
		// calculation.
		calcConsumedKWh = 0;
		calcCostIncurred = 0;
		calcCO2Emitted = 0;		
	}

	/**
	 * Requires country to be set. "US" selects Imperial; any other valid two-letter code selects
	 * Metric. The unit is persisted before useMetric changes.
	 */
	private void setMetricUnitsFirstTime() throws DataModelException {
		try {
			if(country != null && country.equals("") == false && country.length() == COUNTRY_LOCALE_LENGTH) {		
				if(country.equals(DEFAULT_LOCALE_COUNTRY) && country.length() == COUNTRY_LOCALE_LENGTH) {
					saveToPermanentStorage(ENERGY_USAGE_WEIGHT_MEASUREMENT_ID, IMPERIAL);
					useMetric = false;
					M11Debug.log("Weight Measurement Units: Imperial");
				}
				else {
					saveToPermanentStorage(ENERGY_USAGE_WEIGHT_MEASUREMENT_ID, METRIC);
					useMetric = true;
					M11Debug.log("Weight Measurement Units: Metric");
				}
			}
			else {
				String message = "Problem occurred setting the Weight Measurement Units to Metric or Imperial. "
						+ "The OS Locale is not in the correct uppercase ISO 3166 2-letter country code format. "
						+ "Recieved: " + country;
				M11Debug.log(message);
				throw new DataModelException(message);
			}
		} catch(StorageEntryException e) {
			DataModelException dme = new DataModelException(e);			
			throw dme;
		}
	}

	/**
	 * The unit is persisted before useMetric changes, so a failed write leaves the current unit in
	 * place.
	 */
	public void setMetricUnits(boolean metric) throws DataModelException {
		try {
			if(metric) {
				saveToPermanentStorage(ENERGY_USAGE_WEIGHT_MEASUREMENT_ID, METRIC);
				useMetric = true;
			}
			else {
				saveToPermanentStorage(ENERGY_USAGE_WEIGHT_MEASUREMENT_ID, IMPERIAL);
				useMetric = false;
			}
		} catch(StorageEntryException e) {
			DataModelException dme = new DataModelException(e);
			throw dme;
		}
	}

	public boolean isUseMetric() {
		return useMetric;
	}	

	// Returns the EnergyUsageCountry model object of the currently set country
	public EnergyUsageCountry getCountry() {	
		// Taking lock_COUNTRY means a caller never sees the null that createListCountries sets at
		// the start of a rebuild, only the old object or the rebuilt one.
		synchronized(lock_COUNTRY) {
			return energyUsageCountry;
		}
	}

	// value: true to use user provided data, false to use default APC Energy Usage Web Service data
	public void setUserData(boolean value) throws DataModelException {
		// Switching to default data replaces or appends today's history entry with
		// defaultCostPerKWh, so later entries are priced at the default rate. Switching to user
		// data writes no entry, because setCostPerKWh records that. If the history write fails,
		// the flag is not persisted.
		try {
			if(value == false) {
				// When switching to the default values, record the default cost in the Cost History file
				try {
					addEntryCostHistoryFile(new Date(), defaultCostPerKWh);
				} catch (IOException e) {
					throw new DataModelException(e);
				}
			}		
			// Stored as "true" or "false", which the constructor reads back with
			// Boolean.parseBoolean.
			saveToPermanentStorage(ENERGY_USAGE_USER_DATA_ID, new Boolean(value).toString());
			userData = value;	
		} catch(StorageEntryException e) {
			DataModelException dme = new DataModelException(e);
			throw dme;
		}
	}

	public boolean isUserData() {
		return userData;
	}	

	// Only used when UserData is true; otherwise the default Cost value of the currently set country is used
	public void setCostPerKWh(double costPerKWh) throws DataModelException {	
		// Zero, negative values and NaN all fail this test and are rejected.
		if(costPerKWh > 0) {
			// The history entry is written before the storage entry. If the storage write then
			// fails, today's history line already holds the new cost while the field keeps the old
			// one.
			try {			

				// First update cost history
				addEntryCostHistoryFile(new Date(), costPerKWh);

				// Now update permanent cost value
				saveToPermanentStorage(ENERGY_USAGE_ELECTRICITY_COST_ID, new Double(costPerKWh).toString());
				this.costPerKWh = costPerKWh;

			} catch(StorageEntryException e) {
				DataModelException dme = new DataModelException(e);
				throw dme;
			} catch (IOException e) {
				DataModelException dme = new DataModelException(e);
				throw dme;
			}
		}
		else {
			throw new DataModelException("Cost per Kilowatt Hour not allowed to be zero or negative.");
		}
	}

	/**
	 * The user value is read directly. The default is read under lock_COST_CO2, which
	 * updateEnergyCosts holds while it replaces the defaults.
	 */
	public double getCostPerKWh() {
		if(userData)
			return costPerKWh;
		else {
			synchronized(lock_COST_CO2) {
				return defaultCostPerKWh;		
			}
		}
	}	

	// Only used when UserData is true; otherwise the default CO2 value of the currently set country is used
	public void setCo2EmissionKilosPerKWh(double co2EmissionKilosPerKWh) throws DataModelException {
		// Same validation as the cost setter, but no history entry is kept for CO2.
		// calculateEnergyUsage applies the current CO2 rate to the whole period.
		if(co2EmissionKilosPerKWh > 0) {
			try {
				saveToPermanentStorage(ENERGY_USAGE_CO2_EMISSION_ID, new Double(co2EmissionKilosPerKWh).toString());
				this.co2EmissionKilosPerKWh = co2EmissionKilosPerKWh;
			} catch(StorageEntryException e) {
				DataModelException dme = new DataModelException(e);
				throw dme;
			}
		}
		else {
			throw new DataModelException("CO2 Emitted in Kilos per Kilowatt Hour not allowed to be zero or negative.");
		}
	}

	/**
	 * Read once per calculation, after the kWh total, so a rate change affects the entire
	 * reporting period retroactively.
	 */
	public double getCo2EmissionKilosPerKWh() {
		if(userData)
			return co2EmissionKilosPerKWh;
		else {
			synchronized(lock_COST_CO2) {
				return defaultCO2EmissionKilosPerKWh;
			}
		}
	}	

	// If endDate == null, it means use today's date whenever calculating the energy usage
	public void setReportingPeriod(Date startDate, Date endDate) throws DataModelException {
		// A null end date is accepted and means the end of today at each calculation; a null start
		// date is rejected before anything is written.
		if(startDate == null) {
			throw new DataModelException("Start Date can not be null.");
		}

		setDate(startDate, ENERGY_USAGE_REPORTING_START_DATE_ID);	

		if(endDate != null) { // if endDate is null, interpreting that as meaning using 'today' as the end date
			setDate(endDate, ENERGY_USAGE_REPORTING_END_DATE_ID);
		}
		else {
			try {
				// The literal "null" is the only non-date value getDate accepts, and only for the
				// end date entry.
				saveToPermanentStorage(ENERGY_USAGE_REPORTING_END_DATE_ID, "null");
				this.reportingEndDate = null;
			} catch(StorageEntryException e) {
				DataModelException dme = new DataModelException(e);
				throw dme;
			}
		}
	}

	public Date getReportingPeriodStartDate() {
		return reportingStartDate;
	}	

	public Date getReportingPeriodEndDate() {
		return reportingEndDate;
	}	

	public Date getPCBEAgentInstallDate() {
		return pcbeAgentInstallDate;
	}	

	private void setPCBEAgentInstallDate(Date date) throws DataModelException {
		setDate(date, ENERGY_USAGE_PCBE_AGENT_INSTALL_DATE_ID);		
	}	

	private void setWebServiceContactDate(Date date) throws DataModelException {
		setDate(date, ENERGY_USAGE_WEB_SERVICE_CONTACT_DATE_ID);		
	}

	/**
	 * Stores only the date part. For example, a date on 15 March becomes "year;2;15", because
	 * Calendar.MONTH counts from 0. The matching field is set only after the write succeeds; an
	 * unrecognised entry name throws after the value has already been written.
	 */
	private void setDate(Date date, String entry) throws DataModelException {
		if(date != null) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			String year = Integer.toString(cal.get(Calendar.YEAR));
			String month = Integer.toString(cal.get(Calendar.MONTH));
			String day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
			String value = year + ";" + month + ";" + day;

			try {
				saveToPermanentStorage(entry, value);
				if(entry.equals(ENERGY_USAGE_REPORTING_START_DATE_ID))
					reportingStartDate = date;
				else if(entry.equals(ENERGY_USAGE_REPORTING_END_DATE_ID))
					reportingEndDate = date;
				else if(entry.equals(ENERGY_USAGE_PCBE_AGENT_INSTALL_DATE_ID))
					pcbeAgentInstallDate = date;
				else if(entry.equals(ENERGY_USAGE_WEB_SERVICE_CONTACT_DATE_ID))
					pcbeLastContactWebServiceDate = date;
				else {
					throw new DataModelException("Recieved an unknown Energy Usage Reporting String: " + entry + ". Unable to process.");
				}
			} catch(StorageEntryException e) {
				DataModelException dme = new DataModelException(e);
				throw dme;
			}
		}
		else {
			throw new DataModelException("Error occured tring to set " + entry + ". It is null.");
		}
	}	

	/**
	 * Reverses setDate using the same zero-based month. The end date becomes 23:59:59 of its day,
	 * so the whole day is covered; every other date becomes 00:00:00. Integer.parseInt throws the
	 * unchecked NumberFormatException on non-numeric tokens, and this method does not catch it.
	 */
	private Date getDate(String entry) throws DataModelException {
		GregorianCalendar cal = null;
		try {
			String value = readFromPermanentStorage(entry);
			StringTokenizer st = new StringTokenizer(value, ";");
			if(st.countTokens() == PCBE_DATE_TOKENS) {
				String year = st.nextToken();
				String month = st.nextToken();
				String day = st.nextToken();

				cal = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
				// The end date covers the whole day; all other dates start at midnight
				if(entry.equals(ENERGY_USAGE_REPORTING_END_DATE_ID)) {
					cal.set(Calendar.HOUR_OF_DAY, 23);
					cal.set(Calendar.MINUTE, 59);
					cal.set(Calendar.SECOND, 59);
				}
				else {
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
				}
			}
			else if(entry.equals(ENERGY_USAGE_REPORTING_END_DATE_ID) && value.equals("null")) { 
				// do nothing because 'null' reportingEndDate is valid meaning, use current date
			}
			else {
				throw new DataModelException("Error occured tring to get " + entry + " : Not in expected format.");
			}
		} catch(StorageEntryException e) {
			DataModelException dme = new DataModelException(e);
			throw dme;
		}
		// A null result is possible only for a stored end date of "null".
		return (cal != null ? cal.getTime() : null);	
	}	

	/**
	 * Logs the failing entry and value, then rethrows so callers can tell a missing or failed
	 * entry apart; the constructor relies on this to detect first-time startup.
	 */
	private void saveToPermanentStorage(String datatItem, String value) throws StorageEntryException {
		try {
			permanentStorage.writeData(componentID, datatItem, value);
		} catch(StorageEntryException e) {
			M11Debug.log("Error writing Energy Usage Variable '" + datatItem + "' = " + "'" + value + "' to Permanent Storage.");
			M11Debug.log(e);
			throw e;
		}
	}

	private String readFromPermanentStorage(String dataItem) throws StorageEntryException {
		try {
			// The stored value is cast to String; the caller parses it further where needed.
			return (String) permanentStorage.readData(componentID, dataItem);
		} catch(StorageEntryException e) {
			M11Debug.log("Error retriving Energy Usage Variable '" + dataItem + "' from Permanent Storage. ");
			M11Debug.log(e);
			throw e;
		}
	}

	/**
	 * Returns the live map. createListCountries builds a new map instead of changing this one, so
	 * a caller keeps the old map after a rebuild.
	 */
	public TreeMap<String, EnergyUsageCountry> getCountries() {
		synchronized(lock_COUNTRY) {
			return countries;
		}
	}

	/**
	 * Joins the two properties files by country code into EnergyUsageCountry objects sorted by
	 * code, and copies the current country's values into the default fields. Any unreadable file,
	 * wrong token count or non-numeric value throws. If that happens, countries stays partly
	 * filled and energyUsageCountry may remain null, since both were reset first.
	 */
	private void createListCountries() throws DataModelException {
		
		synchronized(lock_COUNTRY) {
			
			//Clear existing values
			energyUsageCountry = null;
			countries = new TreeMap<String, EnergyUsageCountry>();		
			
			Properties pcbeEnergyUsageCountries = new Properties();
			Properties pcbeEnergyUsageCostsCO2 = new Properties();

			FileInputStream filein = null;
			try {
				filein = new FileInputStream(PCBE_ENERGY_COUNTRY_PROPS_FILE);
				pcbeEnergyUsageCountries.load(filein);
			} catch(Exception e) {
				throw new DataModelException("Problem occurred while processing file " + PCBE_ENERGY_COUNTRY_PROPS_FILE, e);
			} finally {
				try {
					if( filein != null ){ filein.close(); }
				} catch( IOException e ) {
					throw new DataModelException("Problem occurred while processing file " + PCBE_ENERGY_COUNTRY_PROPS_FILE, e);
				}
			}

			try {
				filein = new FileInputStream(PCBE_ENERGY_COST_CO2_PROPS_FILE);
				pcbeEnergyUsageCostsCO2.load(filein);
			} catch(Exception e) {
				throw new DataModelException("Problem occurred while processing file " + PCBE_ENERGY_COST_CO2_PROPS_FILE, e);
			} finally {
				try {
					if( filein != null ){ filein.close(); }
				} catch( IOException e ) {
					throw new DataModelException("Problem occurred while processing file " + PCBE_ENERGY_COST_CO2_PROPS_FILE, e);
				}
			}

			// Properties gives keys in no fixed order; the TreeMap sorts them by country code.
			Enumeration<?> countryNameList = pcbeEnergyUsageCountries.propertyNames();
			String code, key = "", displayName = "", currencyCode = "", value, currencySymbol = "", strDisplayCurrenySymbolOnLeft;
			boolean displayCurrencySymbolOnLeft = false;
			EnergyUsageCountry countryDataModel;
			double costPerKwh = 0.0, co2PerKwh = 0.0, costCO2DefaultPerKwh = 0.0, co2DefaultPerKwh = 0.0;
			while(countryNameList.hasMoreElements()) {
				code = (String) countryNameList.nextElement();
				value = pcbeEnergyUsageCountries.getProperty(code);
				if(value != null) {
					StringTokenizer st = new StringTokenizer(value, ";");
					if(st.countTokens() == PCBE_ENERGY_COUNTRY_TOKENS) {
						displayName = st.nextToken();
						currencyCode = st.nextToken();
						currencySymbol = st.nextToken();
						strDisplayCurrenySymbolOnLeft = st.nextToken();

						// "Y" in any letter case means the symbol goes on the left; any other
						// token means it does not.
						displayCurrencySymbolOnLeft = strDisplayCurrenySymbolOnLeft.equalsIgnoreCase("Y");						

						value = pcbeEnergyUsageCostsCO2.getProperty(code);
						if(value != null) {
							st = new StringTokenizer(value, ";");
							if(st.countTokens() == PCBE_ENERGY_COSTS_TOKENS) {
								String strCostPerKwh = st.nextToken();
								try {
									costPerKwh = Double.parseDouble(strCostPerKwh);
								} catch(NumberFormatException e) {
									String message = "Problem occurred while parsing Energy Usage File: " + PCBE_ENERGY_COST_CO2_PROPS_FILE + "Problem relates to Entry = '" + code + "'. "
									+ "Energy Usage for the Cost value for this entry is not a number. Found it to be: " + strCostPerKwh;
									M11Debug.log(message);
									throw new DataModelException(message, e);
								}

								String strCo2PerKwh = st.nextToken();
								try {
									co2PerKwh = Double.parseDouble(strCo2PerKwh);
								} catch(NumberFormatException e) {
									String message = "Problem occurred while parsing Energy Usage File: " + PCBE_ENERGY_COST_CO2_PROPS_FILE + "Problem relates to Entry = '" + code + "'. "
									+ "Energy Usage for the Carbon Dioxide value for this entry is not a number. Found it to be: " + strCo2PerKwh;
									M11Debug.log(message);
									throw new DataModelException(message, e);
								}

								countryDataModel = new EnergyUsageCountry(code, displayName, currencyCode, currencySymbol, displayCurrencySymbolOnLeft, costPerKwh, co2PerKwh);
								countries.put(code, countryDataModel);

								// The defaults change only when the current country appears in
								// both files; otherwise they keep their earlier values.
								if(code.equals(country) == true) {
									energyUsageCountry = countryDataModel;
									costCO2DefaultPerKwh = costPerKwh;
									co2DefaultPerKwh = co2PerKwh;

									defaultCostPerKWh = costCO2DefaultPerKwh;
									defaultCO2EmissionKilosPerKWh = co2DefaultPerKwh;
									defaultCurrencyCode = currencyCode;
									defaultCurrencySymbol = currencySymbol;
									defaultDisplayLeft = strDisplayCurrenySymbolOnLeft;
								}
							}
							else {
								throw new DataModelException("Error processing entry '" + code + "'. "
										+ "Entries not in correct format in file: " + PCBE_ENERGY_COST_CO2_PROPS_FILE);      	
							}
						}
						else {
							// A country missing from the cost file stops the scan, and the error
							// is raised after the loop with that code.
							key = code;
							break;
						}
					}
					else {
						throw new DataModelException("Error processing entry '" + code + "'. "
								+ "Entries not in correct format in file: " + PCBE_ENERGY_COUNTRY_PROPS_FILE);      	
					}
				}
				else {
					String message = "Unexpected Problem retrieving entry '" + code + "' from Energy Usage File " + PCBE_ENERGY_COUNTRY_PROPS_FILE;
					M11Debug.log(message);
					throw new DataModelException(message);
				}
			}

			// key is non-empty only after such a break, so a complete scan skips this check.
			if(key.length() > 0) {
				String message = "Problem retrieving entry '" + key + "' from Energy Usage File " + PCBE_ENERGY_COST_CO2_PROPS_FILE 
				+ ". This is an indication that the file may have gone out of sync with the Energy Usage Property File: " + PCBE_ENERGY_COUNTRY_PROPS_FILE;
				M11Debug.log(message);
				throw new DataModelException(message);
			}
		}
	}

	/**
	 * Restarts the cost history from the install date at the current cost, then removes energy log
	 * files older than a year. A false return from the logger becomes an exception after the
	 * history has already been reset.
	 */
	public void deleteLogs() throws DataModelException {

		// Reset the Cost History file
		deleteCostHistoryFile();

		// Restore the Cost History file with the current cost from the install date
		try {
			addEntryCostHistoryFile(pcbeAgentInstallDate, getCostPerKWh());
		} catch (IOException e) {
			throw new DataModelException(e);
		}		

		// Remove Energy Usage log files older than a year
		if(energyUsageLogger.deleteEnergyLogFilesGreaterOneYearOld() == false) {
			throw new DataModelException("Unable to delete some Energy Usage Log files that are greater than a year old.");
		}
	}

	/**
	 * Shares the instance monitor with addEntryCostHistoryFile and calculateEnergyUsage, so a
	 * deletion never overlaps a history rewrite or calculation. It deletes only an existing,
	 * writable, non-directory file, and the result of delete is not checked.
	 */
	synchronized private void deleteCostHistoryFile() throws DataModelException {
		PrintStream ps = null;
		try {
			File costHistoryFile = new File(PCBE_ENERGY_COST_HISTORY_FILE);
			if(costHistoryFile.exists() && costHistoryFile.canWrite() && costHistoryFile.isDirectory() == false) {
				costHistoryFile.delete();
			}
		} 
		catch(Exception e) {
			M11Debug.log(e);
			throw new DataModelException(e);
		}
		finally {
			if(ps != null) {
				ps.close();
			}
		}	
		M11Debug.log("Deleted File: " + PCBE_ENERGY_COST_HISTORY_FILE);
	}	

	/**
	 * Keeps at most one line per day. It reads every line, replaces the cost on a line whose date
	 * matches, keeps other lines in order, appends the date if it was not found, and rewrites the
	 * whole file. Example: "Y;0;1=0.12" plus cost 0.15 on the same day gives "Y;0;1=0.15"; another
	 * day adds a second line. Lines that do not split into exactly two parts on '=' are dropped.
	 */
	synchronized private void addEntryCostHistoryFile(Date date, double cost) throws IOException {

		File costHistoryFile = new File(PCBE_ENERGY_COST_HISTORY_FILE);
		// Creating the missing file means the length() test below sees 0 and writes a single line.
		if(costHistoryFile.exists() == false && costHistoryFile.canWrite() == false && costHistoryFile.isDirectory() == false) {  			
			costHistoryFile.createNewFile();
			M11Debug.log("Created File: " + PCBE_ENERGY_COST_HISTORY_FILE);
		}

		String historyEntries = "";
		String updatedHistoryEntries = "";

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		String year = Integer.toString(cal.get(Calendar.YEAR));
		String month = Integer.toString(cal.get(Calendar.MONTH));
		String day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
		// The same "year;month;day" format, with a zero-based month, that setDate and
		// loadCostHistoryValues use.
		String dateToken = year + ";" + month + ";" + day;		
		String costToken = String.valueOf(cost);

		if(costHistoryFile.length() == 0) {
			updatedHistoryEntries = dateToken + "=" + costToken + "\n";
		}
		else {
			BufferedReader br = new BufferedReader(new FileReader(costHistoryFile));
			try{
				String line = null;
				while((line = br.readLine()) != null){
					historyEntries = historyEntries + line + "\n";
				}

				StringTokenizer st = new StringTokenizer(historyEntries, "\n");
				String currentHistoryEntry, existingDate, existingCost;
				boolean doseDateExist = false;
				while(st.hasMoreTokens()) {
					currentHistoryEntry = st.nextToken();

					StringTokenizer entryST = new StringTokenizer(currentHistoryEntry, "=");
					if(entryST.countTokens() == PCBE_ENERGY_HISTORY_TOKENS) {
						existingDate = entryST.nextToken();
						existingCost = entryST.nextToken(); 

						if(existingDate.equals(dateToken)) {
							updatedHistoryEntries = updatedHistoryEntries + existingDate + "=" + costToken + "\n";
							doseDateExist = true;
						}
						else {
							updatedHistoryEntries = updatedHistoryEntries + existingDate + "=" + existingCost + "\n";
						}
					}
				}				

				if(doseDateExist == false) {
					updatedHistoryEntries = updatedHistoryEntries + dateToken + "=" + costToken + "\n";
				}
			} 
			finally {
				br.close();
			}
		}

		// Ok dump the latest data to the PCBE-EnergyUsageCostHistory.txt file
		BufferedWriter out = new BufferedWriter(new FileWriter(PCBE_ENERGY_COST_HISTORY_FILE));
		// The file is opened with FileWriter, which truncates it, so updatedHistoryEntries must
		// hold every line to keep.
		try {
			out.write(updatedHistoryEntries);		
			M11Debug.log("Added entry to Cost History File (" + PCBE_ENERGY_COST_HISTORY_FILE + "): " + updatedHistoryEntries);
		} 
		finally {
			out.close();
		}	
	}

	/**
	 * Normalises the start to midnight and writes it back to reportingStartDate. The end is the
	 * stored end date or now, moved to 23:59:59 unless keepEndTime is set. It sums the log entries
	 * in [start, end), pricing each with the history cost in force at its time. Example: 0.5 kWh
	 * at 0.10 and 0.3 kWh at 0.20 give 0.8 kWh, cost 0.11, and CO2 0.36 at a rate of 0.45.
	 */
	synchronized public EnergyUsageResult calculateEnergyUsage() throws DataModelException {
		List<String> selectedFilesList = null;
		EnergyUsageException eue = null;
		double kwHours = 0.0;
		double cost = 0.0;
		try {
			// A null start is possible only if the stored start date entry is absent from the
			// field; setReportingPeriod and setDate both reject null.
			if(reportingStartDate != null)  {
				// always ensure the time component of startDate is set to zero
				GregorianCalendar mcal = new GregorianCalendar();
				mcal.setTime(reportingStartDate);
				mcal.set(Calendar.HOUR_OF_DAY, 0);
				mcal.set(Calendar.MINUTE, 0);
				mcal.set(Calendar.SECOND, 0);
				reportingStartDate = mcal.getTime();
			}
			else {
				throw new DataModelException("Start Date is null.");
			}

			// the time component of endDate is set to 23:59:59 unless an exact end time was given
			Date endDate;
			// A null end means the current moment, which the block below then moves to the end of
			// today.
			if(reportingEndDate != null) { // endDate == null is considered a valid state and means use current date
				endDate = reportingEndDate;
			}
			else {
				endDate = new Date();
			}

			GregorianCalendar mcal = new GregorianCalendar();
			mcal.setTime(endDate);
			mcal.set(Calendar.HOUR_OF_DAY, 23);
			mcal.set(Calendar.MINUTE, 59);
			mcal.set(Calendar.SECOND, 59);
			// With keepEndTime set by calculateEnergyUsage(Date), the exact end time is kept, so
			// only entries before that instant count.
			if(keepEndTime == false) endDate = mcal.getTime();

			energyUsageResult = null;

			// ok go ahead and get the cost values
			TreeMap<Date, CostHistory> costHistory = loadCostHistoryValues();           // <date of cost or starting date, cost per kw>

			// An IllegalArgumentException from getLogFiles, for example for a date range the
			// logger rejects, is rethrown as an EnergyUsageException with its stack trace emptied.
			try {
				selectedFilesList = energyUsageLogger.getLogFiles(reportingStartDate, endDate);
			} catch(IllegalArgumentException e) {
				eue = new EnergyUsageException(e.getMessage());
				eue.setStackTrace(new StackTraceElement[0]);
				throw eue;
			}
			for (String fileName : selectedFilesList) {
				if(M11Debug.Development) { M11Debug.log("EnergyUsageReporting: filename = " + fileName); 	}
				TreeMap<Date, Double> filedata = energyUsageLogger.getLogFileData(fileName);
								
				Set<Date> keys = filedata.keySet();
				double kilowattHours, costPerHour;
				for(Date key : keys) {
					// Now Get Hour Entries that are within our time frame					
					if(reportingStartDate.getTime() <= key.getTime() && key.getTime() < endDate.getTime()) {
						kilowattHours = filedata.get(key);
						// Now get cost for the given point in time
						costPerHour = getEnergyCostForGivenDate(key, costHistory);
												
						// Cost adds up entry by entry at each entry's own rate, so the total
						// reflects every price change in the history.
						kwHours = kwHours + kilowattHours;
						cost = cost + (kilowattHours * costPerHour);

						if(M11Debug.Development) { 
							// Seconds since the YEAR2010 reference, shown only in the development
							// log.
							long seconds = (key.getTime() - YEAR2010) / 1000;
							M11Debug.log("EnergyUsageReporting: " + "Processing Log File Entry: Date = " + key + " (" + seconds + "), KwHours = " 
									+ decimal4Formatter.format(kilowattHours) 
									+ " (kwhour * 12000 = " + decimal4Formatter.format(kilowattHours * 12000) + ")" 
									+ " , Cost = " 
									+ decimal4Formatter.format(costPerHour) 
									+ " [Results: kwHour = " + decimal4Formatter.format(kwHours) 
									+ ", Cost (kwhour * cost) = " + decimal2formatter.format(cost) + "]"); 
						}
					}			    	
				}
				
				if(M11Debug.Development) {
					M11Debug.log("EnergyUsageReporting: " + "Total Kilo Watt Hours = " + decimal2formatter.format(kwHours)); 
					M11Debug.log("EnergyUsageReporting: " + "Total Cost = " + decimal2formatter.format(cost)); 
				}
			}

			calcConsumedKWh = kwHours;
			calcCostIncurred = cost;
			// Unlike cost, CO2 uses the current rate for the whole period: 0.8 kWh × 0.45 gives
			// 0.36.
			calcCO2Emitted = kwHours * getCo2EmissionKilosPerKWh();
			
			if(M11Debug.Development) {
				M11Debug.log("EnergyUsageReporting: " + "Total CO2 Emitted: " 
						+ "Total Kilowatt Hours (" + decimal2formatter.format(kwHours) + ")" + " * " 
						+ "CO2 Emission per KWh (" + getCo2EmissionKilosPerKWh() + ")" + " = " 
						+ decimal2formatter.format(calcCO2Emitted)); 
			}

			// The result carries the normalised start and the end actually used, which is 23:59:59
			// of the end day unless keepEndTime was set.
			energyUsageResult = new EnergyUsageResult(reportingStartDate,
					endDate,
					calcConsumedKWh,
					calcCostIncurred,
					calcCO2Emitted);
		} catch(IOException e) {
			DataModelException dme = new DataModelException(e);
			throw dme;
		}

		return energyUsageResult;
	}

	/**
	 * headMap keeps only history dates strictly before currentPoint, and the latest of those gives
	 * the rate. Example: with history {day 1 → 0.10, day 10 → 0.15}, an entry at day 10 00:00
	 * costs 0.10 and one at day 10 01:00 costs 0.15. Entries before the first history date, and an
	 * empty history, cost 0.0.
	 */
	private double getEnergyCostForGivenDate(Date currentPoint, TreeMap<Date, CostHistory> costHistory) {
		if(costHistory.isEmpty()) {
			return 0.0;
		}
		
		SortedMap<Date, CostHistory> pointInTimeTreeMap = costHistory.headMap(currentPoint);
		if(pointInTimeTreeMap.isEmpty()) {
			return 0.0;
		}
		
		CostHistory ch = pointInTimeTreeMap.get(pointInTimeTreeMap.lastKey());
		return ch.getCost();
	}

	/**
	 * A missing file is first created with one entry dated at the install date and priced at the
	 * current cost. Lines without exactly two '=' parts or three date tokens are skipped;
	 * non-numeric values raise NumberFormatException. Keys are midnight of each day, and a
	 * repeated day keeps its last line.
	 */
	private TreeMap<Date, CostHistory> loadCostHistoryValues() throws IOException {
		// <date period starts on, cost per kw>
		TreeMap<Date, CostHistory> costHistory = new TreeMap<Date, CostHistory>();
		BufferedReader br;
		CostHistory ch;
		try {
			br = new BufferedReader(new FileReader(PCBE_ENERGY_COST_HISTORY_FILE));
		} catch (FileNotFoundException e) {
			// No Cost History file yet: create it with the install date and the current cost
			addEntryCostHistoryFile(pcbeAgentInstallDate, getCostPerKWh());
			br = new BufferedReader(new FileReader(PCBE_ENERGY_COST_HISTORY_FILE));
		}
		try{
			String line = null;
			while((line = br.readLine()) != null) {
		    	StringTokenizer costHistoryEntry = new StringTokenizer(line, "=");
		    	if(costHistoryEntry.countTokens() == PCBE_ENERGY_HISTORY_TOKENS) {
		    		String dateStr = costHistoryEntry.nextToken();
		    		String costPerKWhStr = costHistoryEntry.nextToken();
		    		
		    		StringTokenizer dateTokenizer = new StringTokenizer(dateStr, ";");
		    		if(dateTokenizer.countTokens() == PCBE_DATE_TOKENS) {
		    			String year = dateTokenizer.nextToken();
		    			String month = dateTokenizer.nextToken();
		    			String day = dateTokenizer.nextToken();
		    			
		    			// The three-argument constructor gives local midnight with a zero-based
		    			// month, matching what addEntryCostHistoryFile writes.
		    			GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
		    			double costPerKWh = Double.parseDouble(costPerKWhStr);
		    			
		    			ch = new CostHistory(cal.getTime(), costPerKWh);
		    			costHistory.put(cal.getTime(), ch);
		    		}
		    	}
			} 
		}
		finally{
			br.close();
		}
		
		return costHistory;
    }	

	/**
	 * Errors, including a null date, are only logged, so a caller cannot tell whether the change
	 * took effect.
	 */
	public void setReportingPeriodStartDate(Date startDate) {
		try {
			setDate(startDate, ENERGY_USAGE_REPORTING_START_DATE_ID);
		} catch(DataModelException e) {
			M11Debug.log(e);
		}
	}

	/**
	 * Unlike setReportingPeriod, a null date here is rejected by setDate and only logged; the
	 * stored end date stays as it was.
	 */
	public void setReportingPeriodEndDate(Date endDate) {
		try {
			setDate(endDate, ENERGY_USAGE_REPORTING_END_DATE_ID);
		} catch(DataModelException e) {
			M11Debug.log(e);
		}
	}

	// The energy used from the reporting period's start up to the given end, the period's own end left as it is.
	synchronized public EnergyUsageResult calculateEnergyUsage(Date endTime) throws DataModelException {
		// Sets the end to endTime only for the inner call, with keepEndTime so the time is not
		// moved to 23:59:59, and the finally block restores both fields even on error. Both
		// methods lock the same instance monitor, which is reentrant, so the inner call cannot
		// interleave with another calculation.
		Date periodEndDate = reportingEndDate;
		reportingEndDate = endTime;
		keepEndTime = true;
		try {
			return calculateEnergyUsage();
		} finally {
			reportingEndDate = periodEndDate;
			keepEndTime = false;
		}
	}

	// The UPS's own energy count, priced at the current cost and CO2 rates.
	public EnergyUsageResult calculateUPSEnergyUsage() throws DataModelException {
		// Uses the UPS's own cumulative kWh instead of the log files and no cost history. Example:
		// 12 kWh at a current rate of 0.15 gives a cost of 1.8. The period runs from
		// reportingStartDate to now.
		Double kwHours = getUpsEnergyUsageKiloWattHours();
		if(kwHours == null) {
			throw new DataModelException("The UPS reports no energy usage.");
		}
		return new EnergyUsageResult(reportingStartDate, new Date(), kwHours.doubleValue(),
				kwHours.doubleValue() * getCostPerKWh(), kwHours.doubleValue() * getCo2EmissionKilosPerKWh());
	}

	/**
	 * null means either no IOutputSystem is registered or it threw a DataModelException; in the
	 * second case the exception is logged.
	 */
	public Double getUpsEnergyUsageKiloWattHours() {
		IOutputSystem outputSystem = DataModelRegistry.getDataModel(IOutputSystem.class);
		try {
			return (outputSystem == null) ? null : outputSystem.getUpsEnergyUsageKiloWattHours();
		} catch(DataModelException e) {
			M11Debug.log(e);
			return null;
		}
	}

	/**
	 * Reuses loadCostHistoryValues, so this call may create the history file, and it returns one
	 * midnight-keyed cost per day.
	 */
	public TreeMap<Date, Double> getCostHistoryEntries() throws IOException {
		TreeMap<Date, Double> entries = new TreeMap<Date, Double>();
		for(CostHistory ch : loadCostHistoryValues().values()) {
			entries.put(ch.getDate(), ch.getCost());
		}
		return entries;
	}

	// Replaces the cost history file with the given entries, one a day.
	synchronized public void setCostHistoryEntries(TreeMap<Date, Double> accumulated) throws DataModelException, IOException {
		// Each date goes through addEntryCostHistoryFile, so two keys on the same day leave only
		// the cost written last. An empty map leaves no file, and the next load recreates it from
		// the install date.
		new File(PCBE_ENERGY_COST_HISTORY_FILE).delete();
		for(Date date : accumulated.keySet()) {
			addEntryCostHistoryFile(date, accumulated.get(date));
		}
	}

	/**
	 * The interrupt makes the checker's wait throw InterruptedException, which ends run. If the
	 * checker is in a retry sleep, it returns with its interrupt flag restored, and its next wait
	 * ends the thread.
	 */
	public void stop() {
		webServiceChecker.interrupt();
		if(M11Debug.Development) {	M11Debug.log("APC Energy Usage Web Service ..... Stopped."); }
	}

	/********************************************************************
	 * APCEnergyUsageWebServiceChecker
	 * 
	 * The purpose of this class is to periodically query the APC Energy Usage Web Service, parse return data and push changes to existing Energy Usage 
	 * Properties Files.
	 * 
	 * @param
	 * name: String, name of this Java Thread
	 *********************************************************************/
	private class APCEnergyUsageWebServiceChecker extends Thread {
		/**
		 * Set when either properties file was rewritten during the current check, so the country
		 * list is rebuilt before setCountry is notified.
		 */
		private boolean reCreateListCountries = false;
		String threadName = "";
		APCEnergyUsageWebServiceChecker(String name) {
			super(name + ".APCEnergyUsageWebServiceChecker");
			threadName = name + ".APCEnergyUsageWebServiceChecker";
		}
		/**
		 * Each pass contacts the service only when default data is in use and contactAPCWebService
		 * is set, then waits webServicePCBESleep seconds. A DataModelException is rethrown as a
		 * RuntimeException, which escapes run and ends the thread.
		 */
		public void run() {
			if(M11Debug.Development) { M11Debug.log("APC Energy Usage Web Service [Thread Name = "+ threadName + "] ..... Running."); }

			while(true) {
				try {
					if(userData == false) {
						if(contactAPCWebService) {
							M11Debug.log("User is using the default Energy Usage values therefore checking Energy Usage Web Service.");
							try {
								checkAPCEnergyUsageWebService();
							} catch(DataModelException dme) {
								RuntimeException re = new RuntimeException(dme);
								throw re;
							}
						}
					}
					M11Debug.log("PCBE Agent Energy Usage Web Service Checker Sleeping "
							+ webServicePCBESleep * 1000 + " Milliseconds "
							+ "(" + (webServicePCBESleep / 60 / 60 / 24) + " Days)"
							+ " before contacting APC Energy Usage Web Service and checking for updates.");
					synchronized(WEBSERVICE_SLEEPING_LOCK) {
						// The value is in seconds and is converted to milliseconds for wait. The
						// thread wakes on the timeout or on notifyAll from setCountry, and falls
						// through to the reset below; an interrupt from stop() ends the thread.
						WEBSERVICE_SLEEPING_LOCK.wait(webServicePCBESleep * 1000);
					}
				} catch(InterruptedException e) { return; }
				// Set to true so if user changes from user define to default, will immediate contact web service
				contactAPCWebService = true;
				// Reset to the full sleep period in seconds
				webServicePCBESleep = webServicePCBESleepDuration;
				// After this, the loop contacts the service again on its next pass if userData is
				// still false.
				M11Debug.log("PCBE Agent Energy Usage Web Service Checker ..... Awake.");
			}
		}

		/**
		 * Tries up to webServiceRetries.length times to read a response beginning "UC=". It parses
		 * the five fields, scales the cost and CO2 values, rewrites any changed values to the
		 * properties files, reloads the country list, records the contact date and notifies
		 * WEBSERVICE_WAIT_LOCK. Any malformed or zero value throws instead of updating.
		 */
		public void checkAPCEnergyUsageWebService() throws DataModelException {
			double updateCost = 0.0, updateCO2 = 0.0;
			String strUnitCost = "", strCO2 = "", strCurrencyCode = "", strCurrencySymbol = "", strDisplayCurrencySymbolOnLeft = "";

			BufferedReader in = null;
			reCreateListCountries = false;
			String respond = "";
			String inputLine = "";
			try {				
				// Four attempts with the current array. The country code is appended to the URL at
				// each attempt, so a changed country takes effect on the next attempt.
				for(int i = 0; i <= webServiceRetries.length - 1; i++) {
					try {
						// Create a URL for the desired page
						respond = "";
						M11Debug.log("APC Energy Usage Web Service ..... Attempting Connect to URL: " + pcbeEnergyUsageWebServiceURL + country);
						URL url = new URL(pcbeEnergyUsageWebServiceURL + country);

						// Read all the text returned by the server				
						URLConnection conn = url.openConnection();
						// The body is decoded as UTF-8, and its lines are joined with no
						// separator, so a reply split over lines is parsed as one string.
						BufferedReader in2 = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF8"));
						in = in2;
						while ((inputLine = in.readLine()) != null) {
							respond = respond + inputLine;
							if(M11Debug.Development) { M11Debug.log("APC Energy Usage Web Service retuned: '" + inputLine + "'"); }
						}
					} catch(MalformedURLException e) {
						M11Debug.log("Web Service Connection Failure while trying to retrieve information using URL: " + pcbeEnergyUsageWebServiceURL + country);
						throw new DataModelException(e);
					} catch(IOException e) {						
						M11Debug.log("Web Service Connection Failure while trying to retrieve information using URL: " + pcbeEnergyUsageWebServiceURL + country);
						// An IOException on the last attempt returns without recording a contact
						// date and without notifying setCountry. On earlier attempts respond stays
						// empty, so control reaches the retry sleep below.
						if(i == webServiceRetries.length - 1) {
							M11Debug.log("APC Energy Usage Web Service has reached the maximum number of retries for contacting URL: " + pcbeEnergyUsageWebServiceURL + country);
							M11Debug.log(e);
							return;
						}
					}
					// A reply beginning "UC=" stops the retries; only the prefix is checked here,
					// and the full format is checked afterwards.
					if(respond.startsWith("UC=")) {
						break;
					}
					else {
						// A bare "0" reply is treated as a rejected country code and fails the
						// check at once, without retrying.
						if(respond.equals("0") == true) {
							throw new DataModelException("Problem occured when retrieving data from Web Service. Most probably an incorrect country code was used. "
									+ "Request URL used: " + pcbeEnergyUsageWebServiceURL + country);
						}
						else if(respond.length() > 0 && respond.startsWith("UC=") == false) {
							throw new DataModelException("Response recieved from URL: " + pcbeEnergyUsageWebServiceURL + country + ". However it is not in the correct format: "
									+ respond);
						}
						else {
							// Reached only with an empty response. Example: after a failed first
							// attempt it waits webServiceRetries[0], 600 s by default, before the
							// next attempt.
							M11Debug.log("Sleeping for " + webServiceRetries[i] + " seconds before next Web Service connection attempt.");
							// On interrupt the flag is set again and the method returns, so the
							// next wait in run throws at once and the thread ends.
							try {
								sleep(webServiceRetries[i] * 1000);
							} catch (InterruptedException e) { interrupt(); return; }
						}
					}
				}
			} finally {
				try {
				    // Closes the reader opened by the attempt that produced the response; in is
				    // null only if no attempt got as far as opening a stream.
				    if (in != null) {
				    	in.close();
				    	M11Debug.log("Successfully closed URL connection: " + pcbeEnergyUsageWebServiceURL + country);
				    }
				    else {
				    	M11Debug.log("URL connection: " + pcbeEnergyUsageWebServiceURL + country + " not open");				    	
				    }
				} catch (IOException e) {
					M11Debug.log("Error closing connection to URL: " + pcbeEnergyUsageWebServiceURL + country);
					M11Debug.log(e);
				    throw new DataModelException(e);
				}
			}

			M11Debug.log("APC Energy Usage Web Service response: " + respond);
			// Now parse the Web Service response
			StringTokenizer st = new StringTokenizer(respond, ";");
			// Example reply: "UC=1250;E=450;CC=EUR;CS=€;L=0", five tokens in the fixed order UC,
			// E, CC, CS, L. Any other count fails, including an empty reply after the last retry.
			if(st.countTokens() == WEB_SERVICE_TOKENS) {
				// Expected format: UC=...;E=...;CC=...;CS=...;L=...

				// Get Unit Cost
				String web_unitcost = st.nextToken();
				if(web_unitcost.startsWith("UC=")) {
					// Takes everything after the first '=', so "UC=1250" gives "1250", and an
					// empty remainder is rejected below.
					String unitcostvalue = web_unitcost.substring(web_unitcost.indexOf("=") + 1, web_unitcost.length());
					if(unitcostvalue.equals("") == false) {
						// store the raw value
						strUnitCost = unitcostvalue;
					}
					else {
						String message = "Web Service did not return a value for 'Unit Cost'.";
						M11Debug.log(message);
						throw new DataModelException(message);
					}
				}
				else {
					String message = "Web Service did not return a value for 'Unit Cost' in the correct format.";
					M11Debug.log(message);
					throw new DataModelException(message);
				}

				// Get CO2 Emissions
				String web_co2 = st.nextToken();
				if(web_co2.startsWith("E=")) {
					String co2value = web_co2.substring(web_co2.indexOf("=") + 1, web_co2.length());
					if(co2value.equals("") == false) {
						// store the raw value
						strCO2 = co2value;
					}
					else {
						String message = "Web Service did not return a value for 'CO2 Emissions'.";
						M11Debug.log(message);
						throw new DataModelException(message);
					}
				}
				else {
					String message = "Web Service did not return a value for 'CO2 Emissions' in the correct format.";
					M11Debug.log(message);
					throw new DataModelException(message);
				}

				// Get Currency Code
				String web_currencycode = st.nextToken();
				if(web_currencycode.startsWith("CC=")) {
					String currencycodevalue = web_currencycode.substring(web_currencycode.indexOf("=") + 1, web_currencycode.length());
					if(currencycodevalue.equals("") == false) {
						// store the raw value
						strCurrencyCode = currencycodevalue;
					}
					else {
						String message = "Web Service did not return a value for 'Currency Code'.";
						M11Debug.log(message);
						throw new DataModelException(message);
					}
				}
				else {
					String message = "Web Service did not return a value for 'Currency Code' in the correct format.";
					M11Debug.log(message);
					throw new DataModelException(message);
				}

				// Get Currency Symbol
				String web_currencysymbol = st.nextToken();
				if(web_currencysymbol.startsWith("CS=")) {
					String currencysymbolvalue = web_currencysymbol.substring(web_currencysymbol.indexOf("=") + 1, web_currencysymbol.length());
					if(currencysymbolvalue.equals("") == false) {
						// store the raw value
						strCurrencySymbol = currencysymbolvalue;
					}
					else {
						String message = "Web Service did not return a value for 'Currency Symbol'.";
						M11Debug.log(message);
						throw new DataModelException(message);
					}
				}
				else {
					String message = "Web Service did not return a value for 'Currency Symbol' in the correct format.";
					M11Debug.log(message);
					throw new DataModelException(message);
				}

				// Get Currency Display Currency Symbol on Left
				String web_leftcurrencysymbol = st.nextToken();
				if(web_leftcurrencysymbol.startsWith("L=")) {
					String leftcurrencysymbolvalue = web_leftcurrencysymbol.substring(web_leftcurrencysymbol.indexOf("=") + 1, web_leftcurrencysymbol.length());
					if(leftcurrencysymbolvalue.equals("") == false) {
						// store the raw value
						strDisplayCurrencySymbolOnLeft = leftcurrencysymbolvalue;
					}
					else {
						String message = "Web Service did not return a value for 'Display Currency Symbol On Left'.";
						M11Debug.log(message);
						throw new DataModelException(message);
					}
				}
				else {
					String message = "Web Service did not return a value for 'Currency Display Currency Symbol On Left' in the correct format.";
					M11Debug.log(message);
					throw new DataModelException(message);
				}

				if(M11Debug.Development) {
					M11Debug.log("Retrieved from Web Service: Unit Cost = " + strUnitCost);
					M11Debug.log("Retrieved from Web Service: CO2 Emissions = " + strCO2);
					M11Debug.log("Retrieved from Web Service: Currency Code = " + strCurrencyCode);
					M11Debug.log("Retrieved from Web Service: Currency Symbol = " + strCurrencySymbol);
					M11Debug.log("Retrieved from Web Service: Display Currency Symbol On Left = " + strDisplayCurrencySymbolOnLeft);
				}

				try {
					// The raw cost is divided by 100: "1250" becomes 12.5. A non-numeric value
					// throws before any file is changed.
					updateCost = Double.parseDouble(strUnitCost) / WEB_SERVICE_COST_DIVISOR;
				} catch(NumberFormatException e) {
					M11Debug.log("Error parsing received Web Service value 'Unit Cost'. Tried to parse: " + strUnitCost);
					throw new DataModelException(e);
				}
				try {
					// The raw CO2 value is divided by 1000: "450" becomes 0.45.
					updateCO2 = Double.parseDouble(strCO2) / WEB_SERVICE_CO2_EMISSIONS_DIVISOR;
				} catch(NumberFormatException e) {
					M11Debug.log("Error Parsing received Web Service value 'CO2 Emmision'. Tried to parse: " + strCO2);
					throw new DataModelException(e);
				}

				if(M11Debug.Development) {
					M11Debug.log("Converted from String to Double: Unit Cost =  = " + updateCost);
					M11Debug.log("Converted from String to Double: CO2 Emissions = " + updateCO2);
					M11Debug.log("Default Cost (Per Kilowatt Hour) = " + defaultCostPerKWh);
					M11Debug.log("Default CO2 Emissions (Per Kilo-watt Hour) = " + defaultCO2EmissionKilosPerKWh);
				}

				// A zero cost or zero CO2 value is rejected, and nothing is written.
				if(updateCost != 0.0 && updateCO2 != 0.0) {
					// Exact double comparison with the current defaults. Only a difference leads
					// to rewriting the cost file, adding a history entry and setting
					// reCreateListCountries.
					if(updateCost == defaultCostPerKWh && updateCO2 == defaultCO2EmissionKilosPerKWh) 
						M11Debug.log("Contacted APC Web Service: Cost and CO2 values have not changed.");
					else {
						updateEnergyCosts(updateCost, updateCO2);
						reCreateListCountries = true;
					}

					if(strCurrencyCode.equals("") == false && strCurrencySymbol.equals("") == false && strDisplayCurrencySymbolOnLeft.equals("") == false) {
						String displayLeft = null;
						// The service sends 1 or 0, while the country file stores Y or N, the form
						// createListCountries reads.
						if(strDisplayCurrencySymbolOnLeft.equals("1")) {
							displayLeft = "Y";
						} else if(strDisplayCurrencySymbolOnLeft.equals("0")) {
							displayLeft = "N";
						}
						else {
							throw new DataModelException("Expected the Energy Usage Web Service to supply a '1' or '0' value, instead recieved: " + strDisplayCurrencySymbolOnLeft);
						}

						// Currency details are written only when at least one of the three differs
						// from the current defaults.
						if(strCurrencyCode.equals(defaultCurrencyCode) && strCurrencySymbol.equals(defaultCurrencySymbol) && displayLeft.equals(defaultDisplayLeft)) 
							M11Debug.log("Contacted APC Web Service: Currency Code, Currency Symbol, and Display Currency Symbol On Left values have not changed.");
						else {
							updateCurrencyInfo(strCurrencyCode, strCurrencySymbol, displayLeft);
						}						

						// The rebuild brings defaultCostPerKWh, the currency defaults and
						// energyUsageCountry into line with the rewritten files before setCountry
						// is woken.
						if(reCreateListCountries) {
							createListCountries();
						}						

						// Record the successful contact with the web service
						setWebServiceContactDate(new Date());

						// Notified only after every check has passed and the contact date is
						// stored, so setCountry waits out its full timeout after any failure.
						synchronized(WEBSERVICE_WAIT_LOCK) {
							WEBSERVICE_WAIT_LOCK.notifyAll();					
						}					
					}
					else {
						String message = "Web Service not allowed to supply empty string values for Currency Code, Currency Symbol, "
							+ "or Display Currency Symbol On Left. Web Service returned: Currency Code = " + strCurrencyCode
							+ ", Currency Symbol = " + strCurrencySymbol 
							+ ", Display Currency Symbol On Left = " + strDisplayCurrencySymbolOnLeft;
						M11Debug.log(message);
						throw new DataModelException(message);
					}
				}	
				else {
					String message = "Web Service not allowed to supply zero values for Cost or CO2. Web Service returned: Cost = "
						+ updateCost + ", CO2 = " + updateCO2;
					M11Debug.log(message);
					throw new DataModelException(message);						
				}
			}
			else {
				String message = "Unexpected Problem with the data returned from the APC Web Service. "
					+ "Expected " + WEB_SERVICE_TOKENS + " data points. Recieved " + st.countTokens() + " data points.";
				M11Debug.log(message);
				throw new DataModelException(message);
			}
		}

		/**
		 * Replaces the current country's entry in the cost file with "cost;co2" and stores the
		 * whole file again. It updates the defaults under lock_COST_CO2, then writes today's
		 * history entry at the new cost.
		 */
		private void updateEnergyCosts(double cost, double co2) throws DataModelException {
			Properties props = new Properties();
			FileInputStream filein = null;
			FileOutputStream fileout = null;

			try {
				synchronized(lock_COST_CO2) {
					filein = new FileInputStream(PCBE_ENERGY_COST_CO2_PROPS_FILE);
					props.load(filein);
					// The entry is written in the same "cost;co2" form that createListCountries
					// parses, with two tokens.
					props.setProperty(country, cost + ";" + co2);
					fileout = new FileOutputStream(PCBE_ENERGY_COST_CO2_PROPS_FILE);
					props.store(fileout, null);
					if(cost != defaultCostPerKWh)
						M11Debug.log("Contacted APC Web Service: Successfully updated Cost: Old value = " + defaultCostPerKWh + ", New value = " + cost);
					if(co2 != defaultCO2EmissionKilosPerKWh)
						M11Debug.log("Contacted APC Web Service: Successfully updated Cost: Old value = " + defaultCO2EmissionKilosPerKWh + ", New value = " + co2);

					// The defaults change inside the lock, so getCostPerKWh and
					// getCo2EmissionKilosPerKWh return either both old values or both new ones.
					// The history entry is written after the lock is released.
					defaultCostPerKWh = cost;
					defaultCO2EmissionKilosPerKWh = co2;
				}					
				
				// Now that the cost and co2 values have been updated, write this to the cost history file
				addEntryCostHistoryFile(new Date(), cost);
				
			} catch(IOException e) {
				M11Debug.log("Problem occurred when trying to update file with latest Web Service Cost and CO2 values: " + PCBE_ENERGY_COST_CO2_PROPS_FILE);
				M11Debug.log(e);
				throw new DataModelException(e);
			} finally {
				try {
					if(filein != null) {
						filein.close();
					}
				} catch (IOException e) {
					M11Debug.log("Problem occurred opening file: " + PCBE_ENERGY_COST_CO2_PROPS_FILE);
					M11Debug.log(e);
					throw new DataModelException(e);
				}
				try {
					if(fileout != null) {
						fileout.close();
					}
				} catch (IOException e) {
					M11Debug.log("Problem occurred closing file: " + PCBE_ENERGY_COST_CO2_PROPS_FILE);
					M11Debug.log(e);
					throw new DataModelException(e);
				}
			}
		}

		/**
		 * Rewrites the current country's entry in the country file, keeping its first token and
		 * replacing the currency code, symbol and Y/N flag. This runs under lock_COUNTRY so
		 * createListCountries does not read the file mid-write. The old values are read only for
		 * logging changes.
		 */
		private void updateCurrencyInfo(String newcurrencycode, String newcurrencysymbol, String newdisplayleft) throws DataModelException {
			Properties props = new Properties();
			FileInputStream filein = null;
			FileOutputStream fileout = null;
			String originalcost = "", oldcurrencycode = "", oldcurrencysymbol = "", olddisplayleft = "";

			try {
				synchronized(lock_COUNTRY) {
					filein = new FileInputStream(PCBE_ENERGY_COUNTRY_PROPS_FILE);
					props.load(filein);

					String currencyEntryValue = props.getProperty(country);

					StringTokenizer st = new StringTokenizer(currencyEntryValue, ";");
					// With the expected four tokens, the first token, which createListCountries
					// reads as the display name, is carried into the new entry.
					if(st.countTokens() == PCBE_ENERGY_COUNTRY_TOKENS) {
						originalcost = st.nextToken();
						oldcurrencycode = st.nextToken();
						oldcurrencysymbol = st.nextToken();
						olddisplayleft = st.nextToken();
					}

					props.setProperty(country, originalcost + ";" + newcurrencycode + ";" + newcurrencysymbol + ";" + newdisplayleft);
					fileout = new FileOutputStream(PCBE_ENERGY_COUNTRY_PROPS_FILE);
					props.store(fileout, null);

					if(oldcurrencycode.equals(newcurrencycode) == false)
						M11Debug.log("Contacted APC Web Service: Successfully updated Currency Code: Old value = " + oldcurrencycode + ", New value = " + newcurrencycode);
					if(oldcurrencysymbol.equals(newcurrencysymbol) == false)
						M11Debug.log("Contacted APC Web Service: Successfully updated Currency Symbol: Old value = " + oldcurrencysymbol + ", New value = " + newcurrencysymbol);
					if(olddisplayleft.equals(newdisplayleft) == false)
						M11Debug.log("Contacted APC Web Service: Successfully updated Display Currency Symbol On Left: Old value = " + olddisplayleft + ", New value = " + newdisplayleft);

					// Set here as well as after updateEnergyCosts, so a currency-only change still
					// rebuilds the country list.
					reCreateListCountries = true;


				}
			} catch(IOException e) {
				M11Debug.log("Problem occurred when trying to update latest Web Service Currency values to File: " + PCBE_ENERGY_COUNTRY_PROPS_FILE);
				M11Debug.log(e);
				throw new DataModelException(e);
			} finally {
				try {
					if(filein != null) {
						filein.close();
					}
				} catch (IOException e) {
					M11Debug.log("Problem occurred opening file: " + PCBE_ENERGY_COUNTRY_PROPS_FILE);
					M11Debug.log(e);
					throw new DataModelException(e);
				}
				try {
					if(fileout != null) {
						fileout.close();
					}
				} catch (IOException e) {
					M11Debug.log("Problem occurred closing file: " + PCBE_ENERGY_COUNTRY_PROPS_FILE);
					M11Debug.log(e);
					throw new DataModelException(e);
				}
			}						
		}
	}

}
