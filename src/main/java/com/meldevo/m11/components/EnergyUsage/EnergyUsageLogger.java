package com.meldevo.m11.components.EnergyUsage;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.powersource.identification.DecimalFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.FirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.LegacyFirmwareRevision;
import com.meldevo.m11.ds.powersource.identification.ModelName;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLineMaxLoad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Description:<br/>
 * Capture UPS Load Data and write it to storage for later analysis/reporting.<br/>
 * Once a 5 minute interval, data is captured and written to a .log file for the corresponding month.<br>
 * Note: ALL Real Load (watts) data as well as the IMAX value is reflective of UPS model and UPS firmware capabilities. <br>
 * 1.) Older UPS software versions do not have the ability for real load, only relative load. <br>
 * 2.) UPS models/software do not have a valid IMAX value. <br>
 * Retrived Log Data will contain an attribute "(RealLoad(watts)" with either valid data or null values - this can be determined <br>
 * on a per log file basis by reading the model name, firmware, firmware1, firmware2 values in the log file. 
 * <p>
 * UPS ENERGY_4B data is captured on a 5 minutes interval and averaged for
 * logging to file. If UPS does not support ENERGY_4B, the traditional 
 * method of calculating load is used.
 * 
 */
public class EnergyUsageLogger implements Runnable {

	// Local instance varaibles
	// ========================
	private static Logger logger					=	Logger.getLogger( EnergyUsageLogger.class );
	// UPS Static data caches
	private String modelNameCache					=	null;
	/**
	 * Firmware, model name and the other static values are cached after the first successful read;
	 * a failed read leaves the cache null so the next call retries.
	 */
	private String firmwareCache					=	null;
	private String firmwareCache1					=	null;
	private String firmwareCache2					=	null;
	
	private IDataSource datasource					=	null;
	private IPermanentStorage theStorage			=	null;
	private ComponentID theComponentID				=	null;
	
	// Log File variables
	private static final String LOG_FOLDER			=	"energylog"	;
	private File logFolder							=	null		;
	/**
	 * Serializes appending, listing, reading and deleting of log files across threads; run()
	 * writes under this lock while readers list and parse.
	 */
	private Object fileOperationsLock				=	new Object();

	// Data Source variables
	private static final ObjectId ENERGY_USAGE_OID 		=	com.meldevo.m11.ds.powersource.battery.EnergyUsage.kOid;
	private static final ObjectId RELATIVE_LOAD_OID 	=	OutputLineLoad.kOid;
	private static final ObjectId MAX_LOAD_OID 			=	OutputLineMaxLoad.kOid;
	/**
	 * 300000 ms; the "$interval=300" header and the 5 in KILOWATT_HOUR must stay in step with this
	 * value.
	 */
	private static final long INTERVAL					=	5 * 60 * 1000;	// 5 minutes
	/**
	 * Epoch for stored timestamps, taken in the JVM default time zone, so files written and read
	 * under different zones shift by the zone offset.
	 */
	private static final long YEAR2010					=	new GregorianCalendar( 2010, Calendar.JANUARY, 1, 0, 0, 0 ).getTimeInMillis();
	/**
	 * 5 / 60000 converts an average watt load over 5 minutes to kWh, e.g. 1200 W * 5/60000 = 0.1
	 * kWh.
	 */
	private static final double KILOWATT_HOUR 			= 	5 / ( 60 * 1000.0 );	// kWh per watt over one 5 minute interval
	/**
	 * A fixed US locale keeps '.' as the decimal mark so the ';'-separated fields parse back with
	 * Double.parseDouble.
	 */
	final static DecimalFormat	FORMAT_THREE_DEC		= 	new DecimalFormat("0.000",  new DecimalFormatSymbols(Locale.US) );

	// UPS ENERGY_4B storage database
	private static final String ENERGY_USAGE_LAST_LOGGED_ENERGY_4B_ID = "LastEnergy4BValue" ;
	
	// Public API
	// ==========================	
	/**
	 * Constructor
	 * @param dataSource IDataSource - UPS DataSource (TransientDataSource or IDataSource). <b>Mandatory</b>
	 * @param logFolderToUse File - Folder where archive files are to be written. <b>Mandatory</b>
	 * @param cid ComponentID - ComponentID associated with this EnergyUsageLogger instance. May be <i>null</i>.
	 * @param theStorage IPermanentStorage - Permanent Storage instance used to keep the last ENERGY_4B value across restarts. May be <i>null</i>.
	 */
	public EnergyUsageLogger( final IDataSource dataSource, final File logFolderToUse, final ComponentID cid, final IPermanentStorage theStorage ){
		
		// Do validations on creation attempt
		if ( dataSource == null ){
			// Both dataSource and the log folder are required; storage and component id may be
			// null, which only disables persistence of the last energy reading.
			final String msg			=	"dataSource is null" ;
			logger.error( msg );
			throw new IllegalArgumentException( msg );
		}
		if ( logFolderToUse == null ){
			final String msg			=	"logFolder is null" ;
			logger.error( msg );
			throw new IllegalArgumentException( msg );
		}		
		
		// The two parameters with other names are assigned without "this."; the last two shadow
		// fields and need it.
		datasource						=	dataSource		;
		logFolder						=	logFolderToUse	;
		
		this.theStorage					=	theStorage		;
		this.theComponentID				=	cid				;

	}

	/**
	 * (internal use) runs once a 5 minutes and gathers UPS Data - Data is written to Log File maintained for that month.<br>
	 */
	@Override
	public void run() {

        try {
            // Waits 10 s before the first reading, presumably to let the data source populate; an
            // interruption here is ignored and the logger still starts.
            Thread.sleep(10000);
        } catch(InterruptedException e) {
            // ignore
        }
		// Initialize Log file archive
		final PurgeLogFiles purgeLogFiles		=	new PurgeLogFiles( logFolder );
		// Purges the oldest monthly files once at startup; it is not repeated inside the loop.
		purgeLogFiles.execute() ;
				 
		// Read last stored UPS ENERGY_4B value, if any 
		Double lastEnergy4BValue = readUPSEnergy4BValue();   

		// With no persisted value the current counter becomes the baseline, so the first interval
		// can use a difference instead of a jump from zero.
		if ( lastEnergy4BValue == null ) {
			// Set last ENERGY_4B value to the current one in order to 
			// determine the difference between this one and the next
			lastEnergy4BValue = getEnergyUsageLoad();     
			writeUPSEnergy4BValue( lastEnergy4BValue );
		}

		// Get the start time
        long startTime = System.currentTimeMillis();
        long now;
		long prevWrittenTimeStamp = 0;
		// Each entry is stamped with the start of the interval it describes, one INTERVAL before
		// the moment of writing.
		long logTimeStamp = System.currentTimeMillis() - INTERVAL;
		long timeStamp2010;
		
		// Logging interval loop
		// =====================
		while(true) {
			try {
				
				// The 1.6 s sleep before aligning means a loop pass that finishes right on a
				// boundary still waits for the next one instead of logging twice.
				Thread.sleep(1600);

				// Wait for next 5 minutes log interval
				now = System.currentTimeMillis();
				// Aligns to multiples of INTERVAL from startTime, e.g. 70 s after start it waits
				// 230 s, so entries stay on a fixed grid despite processing time.
				final long waitTime = INTERVAL - ((now - startTime) % INTERVAL);
				Thread.sleep(waitTime);
		
				// Get UPS Date for logging				
				logTimeStamp				=	System.currentTimeMillis() - INTERVAL ;
				// Seconds since the 2010 epoch, truncated; values before 2010 become negative.
				timeStamp2010				=	timestamp2010( logTimeStamp ) ;
				
				// Calculate the 5 minutes average load (watts) using ENERGY_4B difference value
				Double realAbsoluteLoad			=	getRealAbsoluteLoad() ;
				final Double energyUsageLoad	=	getEnergyUsageLoad() ;

				// Uses the counter difference only when it is non-negative and below 100000 Wh; a
				// negative step (counter reset) or a larger jump keeps the fallback value.
				if (lastEnergy4BValue != null && energyUsageLoad != null && 
						energyUsageLoad - lastEnergy4BValue >= 0 &&
						// if there was UPS reboot or long power er the energy accumulates faster
						Math.abs(energyUsageLoad - lastEnergy4BValue) < 100000) {  
					
					// Wh difference to average watts: Wh * 3600 s * 1000 ms / 300000 ms, e.g. 10
					// Wh in 5 minutes gives 120 W.
					realAbsoluteLoad	=	( (energyUsageLoad - lastEnergy4BValue) * 3600d * 1000d / INTERVAL ); // average watts over the interval
				}

				// The baseline follows every non-null reading, including rejected ones, so one
				// reset or jump affects only a single interval.
				if (energyUsageLoad != null) {
					lastEnergy4BValue = energyUsageLoad; 
					writeUPSEnergy4BValue(lastEnergy4BValue);
				}
				
				Double relativeLoad			=	getRelativeLoad() ;
				Double calculatedLoad		=	getCalculatedLoad() ;			

				// No update to real absolute load. Assume 0 if there are old values for the relative or calculated load.
				if(realAbsoluteLoad == null && 
						( relativeLoad != null || calculatedLoad != null) &&
						( lastEnergy4BValue != null || energyUsageLoad != null)  ) {

					// Real load is reported as 0 rather than null when the energy counter exists
					// but gave no usable difference and some other load figure is available.
					realAbsoluteLoad = 0d;

				} // end if()
				
				// Skip if timestamp is equal to previous
				if( timeStamp2010 == prevWrittenTimeStamp ) {
					
					// Prevents two entries with the same second in the file, for instance if the
					// clock does not move between passes.
					continue;
					
				}
				
				prevWrittenTimeStamp		=	timeStamp2010;

				// Write entry
				// ===========
				// Timestamp ; Real Load (watts) ; Relative Load (percentage) ; Calculated Load (watts)
				String line					=	timeStamp2010+""; 
				// Missing values are written as the literal text "null", which getLogFileData
				// recognizes when parsing.
				line						+=	";" + ( realAbsoluteLoad != null ? FORMAT_THREE_DEC.format( realAbsoluteLoad ) : null )	;
				line						+=	";" + ( relativeLoad != null 	 ? FORMAT_THREE_DEC.format( relativeLoad     ) : null )	;
				line						+=	";" + ( calculatedLoad != null 	 ? FORMAT_THREE_DEC.format( calculatedLoad    ) : null )	;
				
				// Now write entry
				// ===============
				synchronized ( fileOperationsLock ) {
					// Create calendar as needed.
					final GregorianCalendar cal		=	new GregorianCalendar();
					cal.setTimeInMillis( logTimeStamp )	;					
					// The file is chosen by the interval start, so the entry for 00:00–00:05 on
					// the 1st goes into the previous month's file.
					final File fileToUse			=	getLogFile( cal , true );
														appendToFile( line , fileToUse );
				} // end sync
				
			} // end try				
			catch(final InterruptedException e){
				
				// Interruption is the only way out of the loop; all other exceptions are logged
				// and the loop goes on.
				return;
				
			} catch(final Exception e){
				
				logger.error( e );				
				
			} // end catch()
			
		} // end while()
		
	} // end run()
	
	// Utility methods
	// ===============
	/**
	 * Returns a Timestamp using 2010 as epoch so that a GregorianCalendar is not needed when saving.<br>
	 * Note: Millisec is truncated
	 * @param timestamp long - timesstamp
	 * @return long - 2010 related time
	 */
	protected static long timestamp2010( final long timestamp ){
		// Example: 2010-01-01 00:05:00.999 local time gives 300.
		return  ( (   timestamp - YEAR2010   ) / 1000 )	;
	}

	/**
	 * Appends file content to the specified file name
	 * @param line String - line to write
	 * @param theFile File - file to create or append
	 * @throws FileNotFoundException
	 */
	protected static void appendToFile( final String line , final File theFile ) throws FileNotFoundException {
		PrintStream out = null ;
		try {
		   // Opens, appends and closes the file on every call, so no handle stays open between
		   // entries.
		   out = new PrintStream( new FileOutputStream( theFile , true ));
		   out.println( line );
		}
		finally {
		   if (out != null) out.close(); 
		}		
	}
	
	/**
	 * Returns the UPS Real Absolute Load mesured by the UPS. <br>
	 * NOTE: ONLY supported on newer versions of UPS Management Firmware models that support Real Absolute Load values. <br>
	 * <b>OVERRIDE METHOD TO PROVIDE FUNCTIONALITY FOR UPS POWER SOURCE.</b><br>
	 * <b>DEFAULTS TO <i>NULL</i> IN BASE IMPLEMENTATION. PROVIDE OVERRIDE METHOD IF SPECIFIC UPS POWER SOURCE FUNCTIONALITY IS NEEDED.</b><br> 
	 * @return Double - UPS Real Absolute Load (watts) or <i>null</i> if not supported on UPS.
	 */
	protected Double getRealAbsoluteLoad(){

		// SHOULD OVERRIDE BASE METHOD AND IMPLEMENT
		return  null;
		
	} // end getRealAbsoluteLoad()

	/**
	 * Returns the UPS Energy Usage value.
	 * <b>Returns null if not supported</b>
	 * Note - The energy usage of the load, in cumulative watt hours since it's power-up.
	 */
	protected Double getEnergyUsageLoad(){

		try {
			
			// Any failure, including a missing OID, a null value or a non-numeric string, is
			// reported as null.
			final String dsValue		=	datasource.get( ENERGY_USAGE_OID ).getValue().toString();
			return new Double( dsValue );
			
		}
		catch(final Exception e){ return null; }
		
	} // end getEnergyUsageLoad()

	/**
	 * Returns the UPS Relative Load value to the rated maximum, in percentage (0 to 100 %).
	 * <b>Returns <i>null</i> if not supported on UPS</b>
	 */
	protected Double getRelativeLoad(){

		try {
			
			final String dsValue		=	datasource.get( RELATIVE_LOAD_OID ).getValue().toString();
			return new Double( dsValue );
			
		}
		catch(final Exception e){ return null; }
		
	} // end getRelativeLoad()

	/**
	 * Returns the UPS Calculated Load value. If the MaxLoad (IMAX) is supported on the UPS, the calculation will be as such: <br>
	 * Formula of <i>( MaxLoad * RelativeLoad / 100 )</i>. Otherwise the calculation will incude a parsed value from the UPS model name.<br>
	 * The calculated value for average UPS load, in Watts.
	 * <b>Returns <i>null</i> if not supported on UPS</b>
	 */
	protected Double getCalculatedLoad(){

		final Double calculatedMaxLoad		=	getCalculatedMaximalLoad() ;
		final Double dsValue				=	getRelativeLoad() ;

		// Null when either the max load or the relative load is missing; relative load is read
		// again here, separately from the caller's read.
		if(calculatedMaxLoad == null || dsValue == null) {
			return null;
		}
		else {
			// Example: 1500 W max at 40 % gives 600 W.
			return calculatedMaxLoad * dsValue / 100; // Formula for calculation
		}
				
	} // end getCalculatedLoad()

	/**
	 * Returns the calculated Maximal Load in WATTS, to be used for calculating the UPS power.<br>
	 * If the MaxLoad (IMAX) is supported on the UPS, that value is returned as is. <br>
	 * A fallback behavior is defined for supporting UPS products that are not support MaxiMalLoadRating (IMAX):
	 * the value is parsed from the UPS model name.<br>
	 * Fallback behavior is <i>null</i> if UPS model name cannot be obtained. 
	 * @return Double - Calculated Maximal Load for UPS. Watts.
	 */
	protected Double getCalculatedMaximalLoad(){
		
		try {
			
			// Return if the Maximal Load is supported.
			final Double maxLoad		=	getMaximalLoad();
			// A max load supplied by the device takes priority over the value parsed from the
			// model name.
			if( maxLoad != null ){ 
				return maxLoad;
			}
			
			// Fallback : UPS MaxLoad value is not supported
			// Attempt to get the UPS model name for fallback behavior.
			final String ups		=	getModelName();
			if(ups == null){
				return null;
			}
			
			// Fallback behavior to get MaxLoad value...
			return parseModelNameToMaxLoad( ups );
			
		}
		catch(final Exception e){
			return null;			
		}
		
	} // end getCalculatedMaximalLoad()

	/**
	 * Parses the UPS model name to determine rated wattage of the UPS. 
	 * If any error, a default 700 watts is returned. 
	 * @param model String
	 * @return Double
	 */
	public final static Double parseModelNameToMaxLoad( final String model ){
		
		// Never returns null and never throws: on any failure, including a null model, the result
		// is 700.
		try {
			
			// Fixing the model name to remove kva value pattern that uses a lower case "k" and matched pattern
			// e.g SUA5000/20X120K, which has no preceding number indicator, matches "000/20X120" : First instance to find a 3-5 digit series.
			String theModifiedName		=	model.replaceAll("([0-9]{1,2})(K|k)", "$1XXX000").replaceAll("XXX000", "000"); 
			
			// Use the regex with a very distinct preceding and ending identifier that will likely not be in the model name.
			String theIdentifier		=	"====AAA===="; 
			// Wraps each run of 3–5 digits in markers; after splitting, segments[1] is the first
			// such run.
			theModifiedName				=	theModifiedName.replaceAll("([0-9]{3,5})", theIdentifier+"$1"+theIdentifier );
			String[] segments			=	theModifiedName.split( theIdentifier ) ;
			
			// Return a default of 700 watts if no Id Found
			if( segments.length < 2 ){ return 700d; } // 3-5 digit identifier was not found in the UPS model name
			
			// Always return .7 of value found (i.e. 1000 VA hit = 700 watts)
			final String segS			=	segments[1];
			// Scales VA to watts by 0.7, e.g. "SMT1500" gives 1050.
			final Double rating			=	( new Double( segS ) * .7 );
			
			return rating ;
			
		}
		catch(final Exception e){
			return 700d; // fallback default
		}
		
	} // end parseModelNameToMaxLoad()

	/**
	 * Returns the UPS Maximal Load value, in Watts. This is the value of the load, in Amps, at which the UPS enters an overload condition.
	 * <b>Returns <i>null</i> if not supported.</b>
	 * 
	 */
	protected Double getMaximalLoad(){

		try {
			
			// Same null-on-any-failure rule as the other data-source getters.
			final String dsValue		=	datasource.get( MAX_LOAD_OID ).getValue().toString();
			return new Double( dsValue );
			
		}
		catch(final Exception e){ return null; }
		
	} // end getMaximalLoad()

	/**
	 * Returns the appropriate Log File to write to based on the provided GregorianCalendar. 
	 * Creation of the file will be preformed if it doesn't exist.
	 * @param calendar GregorianCalendar - Calendar associated with target log.
	 * @param createIfNotFound boolean - If <i>true</i> the file will be created if not found.
	 * @return File - Archive Log file associated with associated calendar.
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	protected File getLogFile( final GregorianCalendar calendar , final boolean createIfNotFound ) throws IOException , FileNotFoundException{
		
		final int year		=	calendar.get( Calendar.YEAR ) ;
		String month		=	( calendar.get( Calendar.MONTH ) + 1 ) + "" ;
		// Zero-pads the month so names are "yyyy-MM.log", the format the filename filters and
		// PurgeLogFiles expect.
		if ( month.length() < 2 ) {
			month			=	"0" + month ;
		}
		
		final File file		=	new File( logFolder , year + "-" + month + ".log" ) ;
		
		// An unwritable folder or file is only logged; the later write attempt then throws and the
		// caller catches it.
		if ( !logFolder.canWrite() || ( file.exists() && !file.canWrite() ) ){
			logger.error( "File " + file + " is not writeable. UPS Load will not be logged." );
		}
		// Headers are written only when the file is created, so they describe the device at the
		// time of the month's first entry.
		if ( createIfNotFound && !file.exists() ){
							
			if( !file.getParentFile().exists() ){
				file.getParentFile().mkdirs();
			}

			// This stream is not closed if a header getter throws; the getters used here all catch
			// their own exceptions.
			final PrintStream out = new PrintStream( new FileOutputStream( file , true ));

			// Write Descriptive Headers
			// =========================
			out.println( "#" ) ;
			out.println( "# Energy usage log" ) ;
			out.println( "#" ) ;
			// "$..." header lines record the device identity needed to interpret the real-load
			// column of this file.
			out.println( "# $month="  				+ 	year + "-" + month 			) ;
			out.println( "# $interval=300" 			) ;
			out.println( "# $modelname="				+ 	getModelName()				) ;
			out.println( "# $firmware=" 				+ 	getFirmware()				) ;
			out.println( "# $firmware1=" 				+ 	getFirmware1()				) ;
			out.println( "# $firmware2=" 				+ 	getFirmware2()				) ;
			out.println( "# $calculatedMaxLoad=" 		+ 	getCalculatedMaximalLoad()	) ;
			out.println( "#" ) ;
			out.println( "#2010timestamp;realLoad(watts);relativeLoad(percentage);calculatedLoad(watts)" ) ;
			out.println( "#" ) ;
			
			// Close logging stream to file
			out.close() ;
		} // end if()
		
		return file;
		
	} // end getLogFile()

	/**
	 * Returns the appropriate Log File to write to based on the provided date. 
	 * Creation of the file will be preformed if it doesn't exist.
	 * @param theDate Date - date associated with needed log file.
	 * @param createIfNotFound boolean - If <i>true</i> the file will be created if not found.
	 * @return File - Archive Log file associated with with timeStamp.
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	protected File getLogFile( final Date theDate , final boolean createIfNotFound ) throws FileNotFoundException, IOException{
		final GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis( theDate.getTime()  )	;
		return getLogFile( cal , createIfNotFound );
	} // end getLogFile()
	
	/**
	 * Returns the UPS Firmware string: "Agent version (firmware revision)" or <i>null</i> if not supported on UPS.
	 * @return String - Firmware String or <i>null</i> if not supported on UPS.
	 */
	protected String getFirmware(){
		// Only a non-null value is cached, so an unsupported value is queried again on each call.
		if( firmwareCache != null ){
			return firmwareCache;
		}
		try {
			firmwareCache		=	datasource.get( FirmwareRevision.kOid ).getValue().toString() ;
			return firmwareCache;			
		}
		catch(final Exception e){
			return null;			
		}
	} // end getFirmware()

	/**
	 * Returns the UPS Firmware string in decimal: ex: 755.XC_13_13050711  or <i>null</i> if not supported on UPS.
	 * @return String - Firmware String or <i>null</i> if not supported on UPS.
	 */
	protected String getFirmware1(){
		if( firmwareCache1 != null ){
			return firmwareCache1;
		}
		try {
			firmwareCache1		=	datasource.get( DecimalFirmwareRevision.kOid ).getValue().toString() ;
			return firmwareCache1;			
		}
		catch(final Exception e){
			return null;			
		}
	} // end getFirmware1()

	/**
	 * Returns the UPS Firmware string in legacy format: ex: 7550xc_jp13050711  or <i>null</i> if not supported on UPS.
	 * @return String - Firmware String or <i>null</i> if not supported on UPS.
	 */
	protected String getFirmware2(){
		if( firmwareCache2 != null ){
			return firmwareCache2;
		}
		try {
			firmwareCache2		=	datasource.get( LegacyFirmwareRevision.kOid ).getValue().toString() ;
			return firmwareCache2;			
		}
		catch(final Exception e){
			return null;			
		}
	} // end getFirmware2()	
	
	/**
	 * Returns the UPS Model name or <i>null</i> if not supported on UPS.
	 * @return String - UPS Model Name or <i>null</i> if not supported on UPS.
	 */
	protected String getModelName(){
		if( modelNameCache != null ){
			return modelNameCache;
		}
		try {
			modelNameCache		=	datasource.get( ModelName.kOid ).getValue().toString() ;
			return modelNameCache;			
		}
		catch(final Exception e){
			return null;			
		}
	} // end getModelName()
	
	// Data retrieval Methods
	// ======================
	/**
	 * Method will return a list of file names that correspond to all available Energy Log File(s).
	 * @param startDate Date - Start Date for returned files
	 * @param endDate Date - End Date for returned files
	 * @return List&lt;String&gt;
	 */
	public List<String> getLogFiles( final Date startDate , final Date endDate ){
		
		// Both dates are required and must be in order; an equal start and end date is allowed.
		if ( startDate == null ){
	        final String msg		=	"Start Date is null." ;
	        logger.error( msg );
	        throw new IllegalArgumentException( msg );			
		}

		if ( endDate == null ){
	        final String msg		=	"End Date is null." ;
	        logger.error( msg );
	        throw new IllegalArgumentException( msg );			
		}
		
		if ( endDate.before( startDate ) ){
	        final String msg		=	"End Date can not be before Start Date." ;
	        logger.error( msg );
	        throw new IllegalArgumentException( msg );			
		}
		
		// Retrieve a list of Archived Log files
		final List<String> logFiles;
		synchronized ( fileOperationsLock ) {   
			   
			// Get arrray of list of files in the Log-Folder. Using the DateRangeFileNameFilter to
			// avoid returning; 1) . and .. 2) non-.log files 3) filenames that don't match the following
		    // format yyyy-MM.log.  4) return filenames outside the input date range.			
			final DateRangeFileNameFilter dfnf	=	new DateRangeFileNameFilter( startDate , endDate );		   
			// File.list returns null if the folder is missing or unreadable, which gives an empty
			// list.
			final String filesStrArray[]		=	logFolder.list( dfnf );		
			// The list is fixed-size and backed by the array, so callers cannot add or remove
			// entries.
			logFiles = Arrays.asList( filesStrArray != null ? filesStrArray : new String[0] );
			
		} // end sync
		
		return logFiles;
		
	} // end getLogFiles()
	
	/**
	 * Method will return the parsed data from a specified archive log file. 
	 * @param filename String
	 * @return TreeMap&lt;Date, Double&gt; - energy (kWh) per logged interval
	 * @throws IOException 
	 */
    protected TreeMap<Date, Double> getLogFileData( final String filename ) throws IOException{
    	
    	// *****************************************************************************************
    	// NOTE: VERY MEMORY INTESIVE!! If this demand should consume too much
    	//       we should consider using a DAO with paging for querying and storage of the
    	//       struct.
    	// *****************************************************************************************

		BufferedReader bufferedReader; 
		String line = null;  
		int total = 0;
		int kept = 0;
		BigDecimal kwh = null;
		String specCom = null;
		String timestampS = null, realLoadS = null;
		final TreeMap<Date,Double>	entries 	=	new TreeMap<Date,Double>()	;
		Date logDate;
		StringTokenizer st = null;
		double realLoad = 0;

		synchronized ( fileOperationsLock ) {   

			final File targetLogFile = new File(logFolder, filename);
			// Opened inside the lock but outside the try; a missing file throws
			// FileNotFoundException before the finally that closes the reader.
			bufferedReader = new BufferedReader( new FileReader( targetLogFile ) );

			try {

				// read through the log file, adding to entries variable
				while (true) {
					line = bufferedReader.readLine();
	
					if (line == null) {
						break;
					}

					total++;
					realLoad = 0;
	
					// Check for non-loadable files
					if (line.startsWith("#") || line.endsWith("null;null;null") || line.equals("")) {
						continue;
					}

					st = new StringTokenizer( line , ";" ) ;
		 
					// Lines without exactly four fields are ignored silently; StringTokenizer
					// collapses empty fields, so ";;" does not count as an empty token.
					if ( st.countTokens() == 4 ) {
						// Timestamp ; Real Load (watts) ; Relative Load (percentage) ; Calculated Load (watts)
						timestampS = st.nextToken() ;
						realLoadS = st.nextToken() ;
						st.nextToken() ;
						specCom = st.nextToken() ;
						
						// Trim the used tokens
						timestampS = timestampS.trim() ;
						realLoadS = realLoadS.trim() ;
						specCom = specCom.trim() ;
						
						
						try {
							// Get date
							logDate = new Date(Long.parseLong(timestampS) * 1000 + YEAR2010);
							
						}
						catch ( final NumberFormatException nfe ) {	
							String errMsg = "Error parsing UPS-Data entry '" + line + "'. Error occured converting timestamp to a long. Timestamp value = '" + timestampS + "'";
							logger.error( errMsg );	
							continue;
						}						
						

						// Real load takes priority; the calculated load is used only when real
						// load is "null", and the relative-load column is never used.
						if (!realLoadS.equals("null")) { // must use real load

							try {
								// Attempt to convert String to a Double
								realLoad = Double.parseDouble( realLoadS );
							}
							catch ( final NumberFormatException nfe ) {					
								String errMsg = "Error parsing UPS-Data entry '" + line + "'. Error occured converting RealLoad(watts) to a double. RealLoad(watts) value = '" + realLoadS + "'";
								logger.error( errMsg );
								continue;
							} // end catch();

						}
						else if (!specCom.equals("null") ) { // no real load - use calculated load
							
							try {
								// Attempt to convert String to a Double							
								realLoad = Double.parseDouble( specCom );
							}
							catch ( final NumberFormatException nfe ) {					
								String errMsg = "Error parsing UPS-Data entry '" + line + "'. Error occured converting CalculatedLoad(watts) to a double. CalculatedLoad(watts) value = '" + specCom + "'";
								logger.error( errMsg );
								continue;
							} // end catch();
						} else { 
							continue; // no data
						}

						// Converts the interval's average watts to kWh, e.g. 600 W gives 0.05 kWh.
						kwh = new BigDecimal( realLoad * KILOWATT_HOUR, MathContext.UNLIMITED ) ;
						// The first entry for a timestamp wins; later duplicates are only counted
						// in total.
						if(!entries.containsKey(logDate)) {
							entries.put( logDate, kwh.doubleValue() ) ;
							kept++;
						}

					} // end if()
					
				} // end while()
			}
			finally  {
				bufferedReader.close();
				bufferedReader = null;
			}

		} // end sync


		if ( logger.isDebugEnabled() ) {
			logger.debug( "EnergyUsageLogger: Total number of UPS log file entries = " + total );
			logger.debug( "EnergyUsageLogger: Number of UPS usable log file entries = " + kept );
		} // end if()
    	
		return entries ;
		
    } // end getLogFileData()

	/**
	 * Write currently read UPS Energy_4B value to permanent storage across resets. 
	 * @param energyUsage_4B
	 */
	private void writeUPSEnergy4BValue( final Double energyUsage_4B ) {
		
		// Persists only when the value and both storage identifiers are present; a storage failure
		// is logged and the logger carries on.
		if (energyUsage_4B != null && theStorage != null && theComponentID != null) {		
			try {
				theStorage.writeData( this.theComponentID, ENERGY_USAGE_LAST_LOGGED_ENERGY_4B_ID, energyUsage_4B  );
				logger.debug( "Stored last logged Energy_4B value " + energyUsage_4B);
			} catch ( StorageEntryException e ) {
				logger.error( "Failed to store last logged Energy_4B value " + energyUsage_4B, e );
			}
		}
		
	} // end writeUPSEnergy4BValue
	
	/**
	 * Read last UPS ENERGY_4B value from permanent storage. 
	 * @return last stored ENERGY_4B value or <i>null</i> if none
	 */
	private Double readUPSEnergy4BValue() {

		Double energyUsage_4B = null;

		if (theStorage != null && theComponentID != null) {
			
			try {
				// A stored value that is not a Double throws ClassCastException, which is not
				// caught here.
				energyUsage_4B =  (Double)theStorage.readData( this.theComponentID, ENERGY_USAGE_LAST_LOGGED_ENERGY_4B_ID );
				logger.info("Retrieved last logged Energy_4B value " + energyUsage_4B);
			} catch(StorageEntryException sse) {
				logger.info("No last logged Energy_4B value in permanent storage");
			}
		}
		
		return energyUsage_4B; 
		
	} // end readUPSEnergy4BValue()

    
	
	// CLEANUP METHODS
	// ===============
	/**
     * Delete all .log files that are greater than 1 year old.
	 * @return boolean - <b>True</b> if the All .log files that are greater than 1 year old have been deleted.
     */
    public synchronized boolean deleteEnergyLogFilesGreaterOneYearOld() {
    	
    	// Assume failure again all odds
   		boolean allFilesWereDeleted	=	false ;
    	int totalFilesDeleted	=	0			;

    	// Assume all files will be purged
    	final Date upsDataRetentionLimit				=	new Date() ;			// Maximum 1 years data
    	// The cutoff is "now"; which files it matches is decided by the filter.
    	final DeleteUpsLogFilesFilter eDataLogFilter	=	new DeleteUpsLogFilesFilter( upsDataRetentionLimit );
    	// As in getLogFiles, a missing folder gives a null array, which counts as no files.
    	final String filesStrArray[]					=	logFolder.list( eDataLogFilter );
    	      
    	final List<String> filesStr		=	Arrays.asList( filesStrArray != null ? filesStrArray : new String[0] ) ;
    	for ( final String fileGreaterThanOneYear : filesStr ){
	    	final File logFile = new File( logFolder , fileGreaterThanOneYear );
	    		    	    	
	    	// Make sure the file all pre-requisites reading/writing requirements have been met by platform,
			// then delete file or advise failed to do so
			// ============================================================================================
			if ( logFile.exists() && logFile.canWrite() && !logFile.isDirectory() && logFile.delete() ){
				totalFilesDeleted++;
				logger.debug( "Deleted UPS Log File: '" + fileGreaterThanOneYear + "' at User request. It was more then 1 year old." );
			} // end if()
			else {
				logger.debug( "Unable to delete UPS Log File: '" + fileGreaterThanOneYear + "' at User request (Log file is more then 1 year old)." );
			} // end else()
    	}
    	
    	// True also when there was nothing to delete.
    	if( totalFilesDeleted == filesStr.size() ){
    		allFilesWereDeleted = true;
    	}
    	
        return allFilesWereDeleted;
        
    } // end deleteEnergyLogFilesGreaterOneYearOld()
    
    /**
     * Delete all .log files and the corresponding UPS data log directory.
     * @return boolean - <b>True</b> if the data log directory and all .log files were successfully deleted .
     *
     */
	public boolean deleteEnergyLogsDir() throws IOException {
		
		// Assume failure
		boolean dirDeleted		=	false ;
		int totalFilesDeleted	=	0;
		
		// Holds the lock so no write or read runs while the folder is removed.
		synchronized ( fileOperationsLock ) {   

			// Delete all files in log folder.
			dirDeleted = deleteDirectory( logFolder );
			
			// Point log folder to the default folder name, if dir was deleted
			if ( dirDeleted ){
				// The replacement is a relative path resolved against the working directory and is
				// not created here; getLogFile creates it on the next write.
				logFolder = new File( LOG_FOLDER );
			}
			
		} // end sync
		
		return dirDeleted;
			    
	} // end deleteEnergyLogsDir()

	/*
	 * Recursively deletes the directory and its content.
	 */
	private boolean deleteDirectory(File path) {

		if( path.exists() ) {

			File[] files = path.listFiles();

			// listFiles returns null for a non-directory or on an I/O error, which would throw
			// here.
			for( int i = 0; i < files.length; i++) {
				if( files[i].isDirectory() ) {
					deleteDirectory( files[i] );
				}
				else {
					files[i].delete();
				}
			}

		}

		// Deletion results for children are ignored; the final delete fails if anything is left.
		return path.delete(); 

	} // end deleteDirectory()

	// STAND ALONE TESTING/DEBUG - DANGER ZONE!! 
    // =======================================================================    
	/**
	 * <b>FOR TESTING - STANDALONE TESTING - DANGER ZONE...</b>
	 */
	private static void usage() {
	    
		System.out.println( "Usage:" ) ;
	    System.out.println( "    java EnergyUsageLogger <log files ouput directory> " ) ;
	    
	} // end usage()

	/**
	 * <b>FOR TESTING - STANDALONE TESTING - Make sure you have a copy of the logs you put here.</b>
	 * @param args
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void main( String args[] ) throws FileNotFoundException, IOException {
	    
	    final GregorianCalendar start								=	new GregorianCalendar( 2010 , Calendar.JANUARY , 1 )			;
	    final GregorianCalendar end									=	new GregorianCalendar( 2021 , Calendar.JANUARY , 1 )			;
	    long startTime												=	0															;
	    long endTime												=	0															;
	    final Date now												=	new Date()																	;
	    int confirmedRandomizer										=	0															;
	    final double hardCodedValues[]								=	{ 100d, 200d ,  300d,  400d, 500d, 600d, 700d, 800d,  900d, 1000d, 1100d, 1200d };
	    
	    // Check command line for valid values
		if ( args.length != 1 ){
			usage();
			return;
		} // end if()
	    final String rootFolder =	args[0]	;
		final File aLogFolder	=	new File( rootFolder );

	    startTime = start.getTimeInMillis();
	    endTime = end.getTimeInMillis();
	    
	    File filePrev												=	null 													;
	    double realLoad												=	0.0														;    
	    double relativeLoad											=	0.0														;
	    double calculatedLoad										=	0.0														;
	    long logCount												=	0														;
	    
	    // Check if UPS logging folder is needed and create if so
	    if ( !aLogFolder.exists() && !aLogFolder.mkdirs() ) { 
	    	
	    	String err = "Failed to create folder: " + aLogFolder;
	    	logger.debug(err);
	        throw new RuntimeException( err );
	        
	    } // end if()

    	// Writes synthetic data only: the fixed model, firmware and 1500 W max override the device
    	// queries for the headers.
    	final EnergyUsageLogger usageLogger     =	new EnergyUsageLogger( new EnergyUsage(), aLogFolder , null , null ){
    		
    	    protected String getModelName() { 	return "TestUPS"; } 	
    	    protected String getFirmware()  { 	return "630.XCC"; }
    	    protected String getFirmware1()  { 	return "630.XCC_1"; }
    	    protected String getFirmware2()  { 	return "630.XCC_2"; }    	   
    	    
    	    protected Double getCalculatedMaximalLoad(){ return 1500d; }     	    
    	    
    	}; // end usageLogger anonymous inner class
    	

	    // Run through data times from 2010 to 2021 and record a value every 5 minutes.
	    for ( long dataVal = startTime ; dataVal < endTime ; dataVal += INTERVAL ) {
	        
	        realLoad				=	0.0																										; 
	        relativeLoad			=	Math.random() * 100																			;
	        calculatedLoad			=	( 1500 * (Math.random() * 100) ) / 100																	;
	        
	        if( Math.random() < 0.001 ) {	/* nothing to do - good for randomness */	}
	            	       
	        String aLine			= "";	        	        	
	        long ldat				= timestamp2010( dataVal );		        
	        now.setTime(ldat * 1000 + YEAR2010 );	        
	        	        	         	        
	        GregorianCalendar dataPointCal = new GregorianCalendar();
	        dataPointCal.setTimeInMillis( dataVal );
	        
	        // Get ordinal for hard-coded array value match to month
	        final int ordinal	=	dataPointCal.get(Calendar.MONTH);
	        	        	        	        
	        // Hard Code values per month
    	    realLoad		= hardCodedValues[ordinal];
    	    relativeLoad	= hardCodedValues[ordinal];
    	    calculatedLoad	= hardCodedValues[ordinal];    	         
	        
	        // Every 4th entry simulates older UPS firmwares that do not have IMAX values or Real Load values.
	        if( ((logCount += 1 ) % 4) == 0  ){ 
	    	
        		switch ( confirmedRandomizer ) {
        			case 0:
        				// Recording Null Real Load watts, Null Specified Load and Null Calculated Load
        				aLine =	ldat+";"+null+";"+null+";"+null;
        				break;
        			case 1:
        				aLine = ldat+";"+null+";"+relativeLoad+";"+calculatedLoad;
        				break;
	        			
        			default:
        				aLine = ldat+";"+realLoad+";"+relativeLoad+";"+calculatedLoad;
        				break;
        		}
        		
    		   	if( ++confirmedRandomizer > 1 ) {
    		   		confirmedRandomizer = 0;
    		   	}

	        }
	        else { // Create complete entry
	        	
        		aLine	=	ldat+";"+realLoad+";"+relativeLoad+";"+calculatedLoad;
	        	
	        } // end else()
	        	        
	        final GregorianCalendar cal=	new GregorianCalendar();
        	cal.setTimeInMillis( dataVal );
        	// Creates each monthly file, with headers, the first time one of its timestamps comes
        	// up.
        	final File dateLogFile =	usageLogger.getLogFile( cal , true );
        	
	        if( !dateLogFile.equals( filePrev ) ) {
	        	
	            System.out.println( "Writing UPS test log file: " + dateLogFile.getAbsolutePath() ) ;
	            filePrev	=	dateLogFile ;
	            
	        } // end if()
	        
            appendToFile( aLine , dateLogFile );
            
	    } // end for()

	    System.out.println( "Completed!" ) ;
	    
	    return ;
	    
	} // end main()
	
} // end EnergyUsageLogger.java
