package com.meldevo.m11.components.EnergyUsage;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.debug.M11Debug;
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This class is a thread safe Energy Usage Logger.
 * Every five (5) minutes it reads data from the
 * Data Source using Data Object ID's.
 * It writes this data to monthly log files in the Folder
 * it gets during object instantiation. If those files are not
 * there, it will create them and add the appropriate headers.
 * All file operations are synchronized on a single lock.
 */
public class EnergyUsageLogger implements Runnable
{
	/**
	 * Default folder name that deleteEnergyLogsDir falls back to after deleting the current
	 * folder.
	 */
	private static final String LOG_FOLDER = "energylog";
	private IDataSource dataSource;
	private File logFolder;
	
	/// Object Used For All File Operations Locking.
	private Object fileOperationsLock = new Object();
	
	/// The "Energy Usage" Object ID.
	private static final ObjectId ENERGY_USAGE_OID = com.meldevo.m11.ds.powersource.battery.EnergyUsage.kOid;
	
	/// The "Relative Load" Object ID.
	private static final ObjectId RELATIVE_LOAD_OID = OutputLineLoad.kOid;
	
	/// The "Maximum Load" Object ID.
	private static final ObjectId MAX_LOAD_OID = OutputLineMaxLoad.kOid;
	
	/// The interval in *ms.
	private static final long INTERVAL = 5 * 60 * 1000;
	
	/// January 1st 2010.
	private static final long YEAR2010 = new GregorianCalendar( 2010,0,1,0,0,0 ).getTimeInMillis();
	
	/// Converts a load in watts held over one interval to kilowatt hours.
	private static final double KILOWATT_HOUR = 1.0 / 12000.0;
	
	/// The cached decimal firmware revision.
	private String firmwareCache1 = null;
	
	/// The cached legacy firmware revision.
	private String firmwareCache2 = null;
    
	/// The cached model name.
	private String modelNameCache = null;

	/**
	 * Constructor.
	 * @param aDataSource - A {@link IDataSource} object that has to be used
	 * to read Object IDs.
	 * @param aFolder - A {@link File} object that represents the root log folder
	 * in which the files will be created and read.
	 */
	public EnergyUsageLogger( IDataSource aDataSource, File aFolder )
	{
		if ( aDataSource == null )
		{
			M11Debug.log( "dataSource is null" );
			throw new IllegalArgumentException( "dataSource is null" );
		}
		else if ( aFolder == null )
		{
			M11Debug.log( "logFolder is null" );
			throw new IllegalArgumentException( "logFolder is null" );
		}
		
		this.dataSource = aDataSource;
		this.logFolder = aFolder;
	}
	
	@Override
	public void run()
	{
		// Holds the last written timestamp, so two wakeups that map to the same second never write
		// duplicate lines.
		long lastTimeStamp = 0;
		Double lastConsumedEnergy = null;
		
		/**
		 * Give the data model time to be populated
		 * before entering the getting/logging cycle.
		 */
		try { Thread.sleep( 10 * 1000 ); } catch ( InterruptedException e ) { }
		
		// Baseline energy reading. The first interval's load is the difference from this value.
		lastConsumedEnergy = this.getEnergyUsageLoad();
		// Intervals are counted from this moment, not aligned to wall-clock boundaries.
		long startTime = System.currentTimeMillis();
		
		while ( true )
		{
			try
			{
				long timestamp = 0L;
				Double realLoad = null; // in watts.
				Double relativeLoad = null; // as a percentage e.g. 10.
				Double calculatedLoad = null; // in watts.
				String line = null;
				
				// The extra 1.6 s sleep means the modulo wait below always targets the next
				// boundary, even if the previous cycle finished just before one.
				Thread.sleep( 1600 );				
				// Wait till the next full "Interval" since the program Startup.
				Thread.sleep( INTERVAL - ( System.currentTimeMillis() - startTime ) % INTERVAL );
				
				// Each line is stamped with the start of the interval it covers, not the time it
				// was written.
				timestamp = System.currentTimeMillis() - INTERVAL;
				long timestamp2010 = EnergyUsageLogger.timestamp2010( timestamp );
				
				// Get the current load value.
				realLoad = this.getRealAbsoluteLoad();
				
				Double energyResponse = this.getEnergyUsageLoad();
				
				// A reading that dropped (a counter reset) or jumped by 100000 or more is not
				// turned into a load. realLoad then stays at whatever getRealAbsoluteLoad
				// returned.
				if ( (energyResponse != null) && (lastConsumedEnergy != null)
						&& (energyResponse - lastConsumedEnergy >= 0)
						&& ( Math.abs(energyResponse - lastConsumedEnergy) < 100000 ) 
				)
				{
					/**
					 * The above overall condition skips computing the realLoad when
					 * the energy value went down or jumped too far, which would
					 * otherwise give very large numbers of realLoad in the log file.
					 */
					realLoad = (double) ( ((energyResponse - lastConsumedEnergy) * 3600.0 * 1000.0) / INTERVAL );
				}
				
				// The baseline is updated even when the delta was rejected or the reading was
				// null, so one bad sample affects only one interval.
				lastConsumedEnergy = energyResponse;
				
				// Get the relative load value.
				relativeLoad = this.getRelativeLoad();

				// Get the calculated load value.
				calculatedLoad = this.getCalculatedLoad();
				
				if ( timestamp2010 != lastTimeStamp )
				{
					lastTimeStamp = timestamp2010;
					
					// A null value is written as the literal "null". getLogFileData relies on that
					// token to skip lines.
					line = "" + timestamp2010;
					line = line + ";" + ( (realLoad != null) ? EnergyUsageLogger.FORMAT_THREE_DEC.format( realLoad ) : null );
					line = line + ";" + ( (relativeLoad != null) ? EnergyUsageLogger.FORMAT_THREE_DEC.format( relativeLoad ) : null );
					line = line + ";" + ( (calculatedLoad != null) ? EnergyUsageLogger.FORMAT_THREE_DEC.format( calculatedLoad ) : null );
					
					// The file lock keeps this append from interleaving with readers and with
					// directory deletion.
					synchronized ( this.fileOperationsLock )
					{
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.setTimeInMillis(timestamp);
						// The file is chosen by the interval start, so a line covering the last 5
						// minutes of a month goes into that month's file.
						File logFile = this.getLogFile(calendar, true);
						EnergyUsageLogger.appendToFile(line, logFile);
					}
				}
			}
			catch ( InterruptedException e )
			{
				// Interruption is the only way out of the loop. Every other exception is logged
				// and the loop continues.
				break;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				M11Debug.log( e );
			}				
		}
	}
	
	/**
	 * Converts the standard timestamp based on year 1970
	 * to a UPS proprietary timestamp based on year 2010.
	 * @param timestamp The standard timestamp.
	 * @return The UPS timestamp (based on 2010).
	 */
	protected static long timestamp2010( long timestamp )
	{
		// Seconds since 2010-01-01 in the JVM default time zone. Timestamps before 2010 come out
		// negative.
		return ( timestamp - EnergyUsageLogger.YEAR2010 ) / 1000L;
	}
	
	protected static void appendToFile( String line, File logFile )
	throws
		FileNotFoundException
	{
		PrintStream ps = null;
		
		try
		{
			// Append mode. The file is opened and closed for each line, so no handle is held
			// between intervals.
			ps = new PrintStream( new FileOutputStream( logFile, true ) );
			ps.println( line );
		}
		finally
		{
			if ( ps != null )
			{
				ps.close();
			}
		}
	}
	
	protected Double getRealAbsoluteLoad()
	{
		/// Always returns null value.
		return null;
	}

	/**
	 * Returns null when the source fails or the value does not parse as a number.
	 */
	protected Double getEnergyUsageLoad()
	{
		Double energyUsageLoad = null;
		
		try
		{
			String energyString = this.dataSource.get( ENERGY_USAGE_OID ).getValue().toString();
			energyUsageLoad = new Double( energyString );
		}
		catch ( Exception e )
		{
			// We just ignore.
		}
		
		return energyUsageLoad;
	}
	
	protected Double getRelativeLoad()
	{
		Double relativeLoad = null;
		
		try
		{
			String loadString = this.dataSource.get( RELATIVE_LOAD_OID ).getValue().toString();
			relativeLoad = new Double( loadString );
		}
		catch ( Exception e )
		{
			// We just ignore.
		}
		
		return relativeLoad;
	}
	
	/**
	 * Estimated watts = maximum load * percentage / 100. For example 1050 W * 10 / 100 = 105 W.
	 */
	protected Double getCalculatedLoad()
	{
		Double calculatedLoad = null;
		Double maxLoad = this.getCalculatedMaximalLoad();
		Double relativeLoad = this.getRelativeLoad();
		
		if ( (maxLoad != null) && (relativeLoad != null) )
		{
			// The result is null whenever either input is missing.
			calculatedLoad = maxLoad * relativeLoad / 100.0;
		}
		
		return calculatedLoad;
	}

	/**
	 * Prefers the reported maximum load. Otherwise the value is derived from the model name.
	 */
	protected Double getCalculatedMaximalLoad()
	{
		Double calculatedMaximalLoad = null;
		
		try
		{
			Double maxLoad = this.getMaximalLoad();
			
			if ( maxLoad != null )
			{
				calculatedMaximalLoad = maxLoad;
			}
			else
			{
				String modelName = this.getModelName();
				
				if ( modelName != null )
				{
					calculatedMaximalLoad = EnergyUsageLogger.parseModelNameToMaxLoad(modelName);
				}
			}
		}
		catch ( Exception e )
		{
			// We just ignore.
		}
		
		return calculatedMaximalLoad;
	}
	
	/**
	 * Watt rating guessed from a model name and scaled by 0.7. A name with no number of 3 to 5
	 * digits, or any parse error, gives the fixed fallback of 700.
	 */
	public static final Double parseModelNameToMaxLoad( String modelName )
	{
		// We try to find the max watt rating from a UPS model name.

		try
		{
			String modifiedModelName = modelName;
	
			// Substitutes "K" (kW) appearances in the Model name with "000".
        	modifiedModelName = modifiedModelName.replaceAll( "([0-9]{1,2})(K|k)", "$1XXX000" );
        	modifiedModelName = modifiedModelName.replaceAll( "XXX000", "000" ); // This removes the marker again.
	
			String split = "====AAA====";
	        // Each run of 3 to 5 digits is wrapped in the marker, so after the split elements[1]
	        // is the first such number. For example "X1500Y" splits into "X", "1500" and "Y",
	        // giving 1050.
	        modifiedModelName = modifiedModelName.replaceAll( "([0-9]{3,5})", split + "$1" + split );
			String[] elements = modifiedModelName.split( split );
	
			/* To make sure that the split was successful
			 * and provided at least two elements. Otherwise
			 * the return value will be assumed to be 700.
			 */
			if ( elements.length < 2 )
			{
				return 700.0;
			}
	
			/* Assumes, that the second element of the split
			 * is always the "Watts" value or part of it.
			 */
			String wattsString = elements[1];
			Double maxWatts = new Double( wattsString );
			return maxWatts * 0.7;
			
		}
		catch ( Exception e )
		{
			// We just ignore.
		}
		return 700.0;
	}

	protected Double getMaximalLoad()
	{
		Double maxLoad = null;
		
		try
		{
			String maxLoadString = this.dataSource.get( MAX_LOAD_OID ).getValue().toString();
			maxLoad = new Double( maxLoadString );
		}
		catch ( Exception e )
		{
			// We just ignore.
		}
		
		return maxLoad;
	}

	/**
	 * Gets the File from the corresponding Date presented by the input parameter.
	 * E.g. the file intended for logging values of November 2011 will be named
	 * "2011-11.log".
	 * @param calendar - The {@link GregorianCalendar} object which will represent
	 * a date for which the Log file is required.
	 * @param createIfMissing - A {@code boolean} value that will flag whether the
	 * requested log files should be created if missing or not.
	 * @return The {@link File} requested.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	protected File getLogFile( GregorianCalendar calendar, boolean createIfMissing )
	throws
		IOException,
		FileNotFoundException
	{
		// Despite its name, this holds the calendar year, for example 2011.
		int timestampFromEpochYear2010InMillis = calendar.get( Calendar.YEAR );
		
		// +1 Because the January month value is 0.
		String timestampForMonth = "" + (calendar.get( Calendar.MONTH ) + 1);
		
		// Zero-pads the month so files sort by name, for example "2011-03.log".
		if ( timestampForMonth.length() < 2 )
		{
			timestampForMonth = "0" + timestampForMonth;
		}
		
		File logFile = new File( this.logFolder, timestampFromEpochYear2010InMillis + "-" + timestampForMonth + ".log" );
		// An unwritable folder or file is only logged. The write that follows will still fail with
		// an exception.
		if ( (!this.logFolder.canWrite()) || ((logFile.exists()) && (!logFile.canWrite())) )
		{
			M11Debug.log(
				M11Debug.kSeverityCritical,
				"File " + logFile + " is not writeable. UPS Load will not be logged."
			);
		}
		
		// The header is written once, when the file is first created. The cached model name and
		// firmware values fill it in.
		if ( createIfMissing && !logFile.exists() )
		{
			if ( !logFile.getParentFile().exists() )
			{
				logFile.getParentFile().mkdirs();
			}
			
			// If this stream throws, no header is written, and the next call tries to create the
			// file again.
			PrintStream ps = new PrintStream( new FileOutputStream( logFile, true ) );
			ps.println( "#" );
			ps.println( "# Energy usage log" );
			ps.println( "#" );
			ps.println( "# $month="+timestampFromEpochYear2010InMillis+"-"+timestampForMonth );
			ps.println( "# $interval=" + INTERVAL / 1000 );
			ps.println( "# $modelname=" + this.getModelName() );
			ps.println( "# $firmware=" + this.getFirmware() );
			ps.println( "# $firmware1=" + this.getFirmware1() );
			ps.println( "# $firmware2=" + this.getFirmware2() );
			ps.println( "# $calculatedMaxLoad=" + this.getCalculatedMaximalLoad() );
			ps.println( "#" );
			ps.println( "#2010timestamp;realLoad(watts);relativeLoad(percentage);calculatedLoad(watts)" );
			ps.println( "#" );
			ps.close();
		}
		
		return logFile;
	}

	/**
	 * Gets the File from the corresponding Date presented by the input parameter.
	 * E.g. the file intended for logging values of November 2011 will be named
	 * "2011-11.log".
	 * @param date - The {@link Date} object which will represent
	 * the date to be used for retrieving the Log file.
	 * @param createIfMissing - A {@code boolean} value that will flag whether the
	 * requested log files should be created if missing or not.
	 * @return The {@link File} requested.
	 * @throws FileNotFoundException - For different possible reasons like:
	 * <ul>
	 * <li>the file does not exist,</li>
	 * <li>is a directory rather than a regular file,</li>
	 * <li>or for some reason is inaccessible for reading.</li>
	 * </ul>
	 * @throws IOException - If any other kind of error is encountered
	 * while trying to create the file.
	 */
	protected File getLogFile( Date date, boolean createIfMissing )
	throws
		FileNotFoundException,
		IOException
	{
		// The date goes through a default-time-zone calendar, so the month is local time.
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis( date.getTime() );
		
		return this.getLogFile( calendar, createIfMissing );
	}
	
	/**
	 * This is cached, as it is only written into the Log File header.
	 * @see #firmwareCache1
	 */
	private String firmwareCache = null;
    
	/**
	 * Caches only a successful value, so a failed lookup is tried again on the next call.
	 */
	protected String getFirmware()
	{
        if ( this.firmwareCache != null )
        {
            return this.firmwareCache;
        }
        try
        {
            String result = this.dataSource.get( FirmwareRevision.kOid ).getValue().toString();
            this.firmwareCache = result;
            return this.firmwareCache;
        }
        catch ( Exception e )
        {
            return null;
        }    
	}
	
	protected String getFirmware1()
	{
		if ( this.firmwareCache1 != null )
		{
			return this.firmwareCache1;
		}
		try
		{
			String result = this.dataSource.get( DecimalFirmwareRevision.kOid ).getValue().toString();
			this.firmwareCache1 = result;
			return this.firmwareCache1;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	protected String getFirmware2()
	{
		if ( this.firmwareCache2 != null )
		{
			return this.firmwareCache2;
		}
		try
		{
			String result = this.dataSource.get( LegacyFirmwareRevision.kOid ).getValue().toString();
			this.firmwareCache2 = result;
			return this.firmwareCache2;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	protected String getModelName()
	{
		if ( this.modelNameCache != null )
		{
			return this.modelNameCache;
		}
		
		try
		{
			String result = this.dataSource.get( ModelName.kOid ).getValue().toString();
			this.modelNameCache = result;
			return this.modelNameCache;
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * Gets the names of the LOG Files in the LOG folder that match the
	 * given date range.
	 * @param startDate The start {@link Date} of the range.
	 * @param endDate The end {@link Date} of the range.
	 * @return A {@link List} of {@link String} (The LOG File Names) matching the range.
	 */
	public List<String> getLogFiles( Date startDate, Date endDate )
	{
		if ( startDate == null )
		{
			M11Debug.log( "Start Date is null." );
			throw new IllegalArgumentException( "Start Date is null." );
		}
		else if ( endDate == null )
		{
			M11Debug.log( "End Date is null." );
			throw new IllegalArgumentException( "End Date is null." );
		}
		else if ( endDate.before( startDate ) )
		{
			M11Debug.log( "End Date can not be before Start Date." );
			throw new IllegalArgumentException( "End Date can not be before Start Date." );
		}
		
		List<String> logFiles = new ArrayList<String>();

		// The directory listing is taken under the file lock, so a concurrent delete does not race
		// with it.
		synchronized( this.fileOperationsLock )
		{
			DateRangeFileNameFilter dateRangeFileNameFilter = new DateRangeFileNameFilter( startDate, endDate );
			
			// Only the names are returned, not the full paths.
			String[] names = this.logFolder.list( dateRangeFileNameFilter );
			if ( names != null ) logFiles = Arrays.asList( names );
		}
		
		return logFiles;
	}

	/**
	 * Returns a map from interval start to kWh for one log file. Header lines, all-null lines,
	 * malformed lines and unparsable lines are skipped.
	 */
	protected TreeMap<Date, Double> getLogFileData( String logFileName ) throws IOException
	{
		TreeMap<Date, Double> upsUsageData = new TreeMap<Date, Double>();
		
		/*
		 * We ignore any line where the
		 * realLoad is null for all the
		 * elements of the line e.g.:
		 * 1305156600;null;null;null
		 */
		String relativeLoadS = null;
		String calculatedLoadS = null;
		double timestamp2010 = 0;
		long timestamp = 0;
		String[] dataValues = null;
		Date logFileDate = null;
		String line = null;
		double energyUsed = 0;
		int entries = 0;
		int totalEntries = 0;
		StringTokenizer st = null;
		String timestamp2010S = null;
		String realLoadS = null;
		double realLoadValue = 0;
		
		synchronized ( this.fileOperationsLock )
		{
			File logFile = new File( this.logFolder, logFileName );
			
			/*
			 * Format of data lines in file should be first integer value on line is the timestamp,
			 * then is the real load, then the relative load, then the calculated load all in the
			 * following format "012345678;10.000;100.000;700.000".
			 * We read every line, but check for a few issues and skip processing the line
			 * should any of those be found:
			 * -	Ignore any line where the
			 * 		realLoad is null for all the
			 * 		elements of the line e.g.:
			 * 		1305156600;null;null;null
			 * -	Ignore any line that does not
			 * 		contain 4 semi-colon deliminated
			 * 		tokens.
			 */
			/// We want to close the file, no matter what happens.
			BufferedReader dataLogReader = new BufferedReader( new FileReader( logFile ) );

			try
			{
				line = null;
			    while ( (line = dataLogReader.readLine()) != null )
			    {
					relativeLoadS = null;
					calculatedLoadS = null;
					timestamp2010 = 0;
					timestamp = 0;
					dataValues = null;
					logFileDate = null;
					energyUsed = 0;
					totalEntries++;
					st = null;
					timestamp2010S = null;
					realLoadS = null;
					realLoadValue = 0;
					
					if ( line.startsWith( "#" ) )
					{
						/// We just skip those lines.
						continue;
					}
					else if ( line.endsWith( "null;null;null" ) || line.equals( "" ) )
					{
						/**
						 * We just ignore these data lines since they do not provide
						 * any usable value.
						 */
						continue;
					}
					
					st = new StringTokenizer( line, ";" );
					// StringTokenizer collapses empty fields, so a line with an empty value has
					// fewer than 4 tokens and is dropped.
					if ( st.countTokens() == 4 )
					{
						timestamp2010S = st.nextToken();
						realLoadS = st.nextToken();
						relativeLoadS = st.nextToken();
						calculatedLoadS = st.nextToken();
					}
					else
					{
						/**
						 * Falling here means that this is a corrupted log entry, having a
						 * number of tokens other than 4.
						 * We just skip processing this line.
						 */
						continue;
					}
					
					timestamp2010S = timestamp2010S.trim();
					realLoadS = realLoadS.trim();
					relativeLoadS = relativeLoadS.trim();
					calculatedLoadS = calculatedLoadS.trim();

					try
					{
						timestamp = Long.parseLong( timestamp2010S );
						// Reverses timestamp2010 to epoch milliseconds.
						timestamp = (timestamp * 1000L) + EnergyUsageLogger.YEAR2010;
						logFileDate = new Date( timestamp );
					}
					catch ( NumberFormatException nfe )
					{
						M11Debug.log (
							"Error parsing UPS-Data entry '" + line + "'. Error occured converting timestamp to a long. Timestamp value = '" + timestamp2010S + "'"
						);
						/// We just skip adding this line to the dataPair.
						continue;
					}
										
					/*
					 * We try to use real load (watts) value first.
					 * If it is not available, we use the calculated
					 * load value instead.
					 */
					if ( !realLoadS.equals( "null" ) )
					{
						// Convert "realLoad(watts)" to a Double format.
						try
						{
							realLoadValue = Double.parseDouble( realLoadS );
						}
						catch ( NumberFormatException nfe )
						{
							M11Debug.log (
								"Error parsing UPS-Data entry '" + line + "'. Error occured converting RealLoad(watts) to a double. RealLoad(watts) value = '" + realLoadS + "'"
							);
							/// We just skip adding this line to the dataPair.
							continue;
						}
					}
					else if ( !calculatedLoadS.equals( "null" ) )
					{
						try
						{
							realLoadValue = Double.parseDouble( calculatedLoadS );
						}
						catch ( NumberFormatException nfe )
						{
							M11Debug.log (
								"Error parsing UPS-Data entry '" + line + "'. Error occured converting CalculatedLoad(watts) to a double. CalculatedLoad(watts) value = '" + calculatedLoadS + "'"
							);
							/// We just skip adding this line to the dataPair.
							continue;
						}
					}
					else
					{
						/// We just skip adding this line to the dataPair.
						continue;
					}
	
					// Convert the load in watts over one interval to kilowatt hours.
					energyUsed = (realLoadValue * EnergyUsageLogger.KILOWATT_HOUR);

					// On a duplicate timestamp the first line wins and later ones are ignored.
					if ( !upsUsageData.containsKey( logFileDate ) )
					{
						upsUsageData.put(
							logFileDate,
							new Double( energyUsed )
						);
						entries = entries + 1;
					}
			    }
			}
			finally
			{
				dataLogReader.close();
			}
		}
		
		/*
		 * This is just to print a log in the log file
		 * of how many entries have been used.
		 */
		if ( M11Debug.Development )
		{
			M11Debug.log( "EnergyUsageLogger: Total number of UPS log file entries = " + totalEntries );
			M11Debug.log( "EnergyUsageLogger: Number of UPS usable log file entries = " + entries );
		}
		
		return upsUsageData;
	}

	/**
	 * Looks in the UPS Log Files and deletes any file that is more than one (1) Year old.
	 * @return {@code true} if all matched UPS Log files have been deleted, which includes
	 * the matched list being empty. Otherwise return {@code false} meaning that not all
	 * matched UPS Log files have been deleted by the {@link File#delete()} method.
	 */
	public boolean deleteEnergyLogFilesGreaterOneYearOld()
	{
		boolean isSuccessful = false;
		int deletedFiles = 0;
		
		// The cutoff passed to the filter is the current time. Only the filter determines which
		// files count as older.
		Date oneYearOld = new Date();
		
		DeleteUpsLogFilesFilter deleteEnergyLogFilesFilter = new DeleteUpsLogFilesFilter( oneYearOld );
		// Runs without the file lock, unlike the other file operations.
		String[] oldNames = this.logFolder.list( deleteEnergyLogFilesFilter );
		List<String> olderThanOneYearFiles = ( oldNames != null ) ? Arrays.asList( oldNames ) : new ArrayList<String>();
		
		for ( String currentOldLogFile : olderThanOneYearFiles )
		{
			File logFile = new File( logFolder, currentOldLogFile );
			
			if ( (logFile.exists()) && (logFile.canWrite()) && (!logFile.isDirectory()) && (logFile.delete()) )
			{
				deletedFiles++;
				
				M11Debug.log( "Deleted UPS Log File: '" + currentOldLogFile + "' at User request. It was more then 1 year old." );
			}
			else
			{
				M11Debug.log( "Unable to delete UPS Log File: '" + currentOldLogFile + "' at User request (Log file is more then 1 year old)." );
			}
		}
		
		// The result is true when every matched file was deleted, including when there were none.
		if ( deletedFiles == olderThanOneYearFiles.size() )
		{
			/// This includes the matched list is empty condition.
			isSuccessful = true;
		}
		
		return isSuccessful;
	}
	
	public boolean deleteEnergyLogsDir() throws IOException
	{
		int deletedFiles = 0;
		
		synchronized ( this.fileOperationsLock )
		{
			boolean deletedLogsDir = this.deleteDirectory( this.logFolder );

			// After a successful delete, later logging goes to the default relative folder, and
			// getLogFile recreates it.
			if ( deletedLogsDir )
			{
				/// Point back to the default log folder.
				this.logFolder = new File( LOG_FOLDER );
			}
			
			return deletedLogsDir;
		}
	}

	private boolean deleteDirectory( File path )
	{
		if ( path.exists() )
		{
			// listFiles() returns null when the path is not a directory, and the loop then throws.
			File[] files = path.listFiles();

			for ( int i = 0; i < files.length; i++ )
			{
				if ( files[i].isDirectory() )
				{
					this.deleteDirectory( files[i] );
				}
				else
				{
					files[i].delete();
				}
			}
		}
		
		// Child delete failures are ignored here. They show up only as this final delete()
		// returning false.
		return( path.delete() );
	}
	
	/**
	 * A fixed US locale keeps the decimal separator a dot, so the semicolon-separated format stays
	 * parseable.
	 */
	static final DecimalFormat FORMAT_THREE_DEC = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
	
	/**
	 * Writes test log files for a range of dates.
	 * @param args - Typical args from command line.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void main( String[] args )
	throws
		FileNotFoundException,
		IOException
	{
		// Update these variables at every test run.
		GregorianCalendar dateFrom = new GregorianCalendar(2010, 0,1);
		GregorianCalendar dateTo = new GregorianCalendar(2013,0,1);
		File dummyFolder = new File( "energyUsage" );
		double avgLoad[] = { 100,200,300,400,500,600,700,800,900,1000,1100,1200 }; // watts
		
		///////////////////////
		long logFrom = dateFrom.getTimeInMillis();
		long logTo = dateTo.getTimeInMillis();
		File logFile = null;
		File oldLogFile = null;
		GregorianCalendar calendar = null;
		Date currentDate = new Date();
		double calculatedLoad = 0;
		double relativeLoad = 0;
		double realLoad = 0;
		long timestamp2010 = 0;
		long timestamp = 0;
		
		String line = null;
		long entries = 0L;
		
		/// Create if it does not exist.
		if ( (!dummyFolder.exists()) && (!dummyFolder.mkdirs()) )
		{
			M11Debug.log( "Failed to create folder: " + dummyFolder );
			throw new RuntimeException( "Failed to create folder: " + dummyFolder );
		}
		
		// Test harness. The getters are overridden so header writing needs no live data source.
		EnergyUsageLogger tester = new EnergyUsageLogger( new EnergyUsage(), dummyFolder )
		{
			@Override
			protected String getModelName()
			{
				return "TestUPS";
			}
			
			@Override
			protected String getFirmware()
			{
				return "630.XCC";
			}
		
			@Override
			protected String getFirmware1()
			{
				return "630.XCC_1";
			}
		
			@Override
			protected String getFirmware2()
			{
				return "630.XCC_2";
			}

			@Override
			protected Double getCalculatedMaximalLoad()
			{
				return 1500.0;
			}
			
		};
		
		int j = 0;
		int mode = 0;
		int sleep = 0;

		while ( logFrom < logTo )
		{
			entries = entries + 1;

			if ( Math.random() < 0.001 )
			{
			}

			// Rounds down to whole seconds, matching what run() writes.
			timestamp2010 = EnergyUsageLogger.timestamp2010( logFrom );
			currentDate.setTime( (timestamp2010 * 1000) + EnergyUsageLogger.YEAR2010 );
			
			calculatedLoad = Math.random() * 100;
			calculatedLoad = 1500 * (Math.random() * 100) / 100;
			
			calendar = new GregorianCalendar();
			calendar.setTimeInMillis(logFrom);
			
			// load is in watts
			realLoad = avgLoad[calendar.get(Calendar.MONTH)];
			calculatedLoad = realLoad;
			relativeLoad = realLoad;

			// We also want to save on disk space while testing all scenarios
			// by setting realLoad to null for some entries.
			if ( entries % 4 == 0 )
			{
				/*
				 * Next mode will be:	0 = "Both Nulls"
				 * 						1 = "Second Null"
				 * 						2 = "Normal"
				 */
				if ( mode == 0 )
				{
					line = (timestamp2010) + ";" 
						+ ( /*realLoad*/ null ) + ";" 
						+ ( /*relativeLoad*/ null ) + ";" 
						+ ( /*calculatedLoad*/ null );
				}
				else if ( mode == 1 )
				{
					line = (timestamp2010) + ";" 
						+ ( /*realLoad*/ null ) + ";" 
						+ ( relativeLoad ) + ";" 
						+ ( calculatedLoad );
				}
				else // mode = 2.
				{
					line = (timestamp2010) + ";" 
							+ ( realLoad ) + ";" 
							+ ( relativeLoad ) + ";" 
							+ ( calculatedLoad );
				}
				
				mode = mode + 1;
				// The mode only cycles between 0 and 1, so the mode 2 branch is never taken.
				if ( mode > 1 )
				{
					mode = 0;
				}
			}
			else
			{
				line = (timestamp2010) + ";" 
					+ ( realLoad ) + ";" 
					+ ( relativeLoad ) + ";" 
					+ ( calculatedLoad );
			}
			
			logFile = tester.getLogFile( calendar, true );
			
			if ( !logFile.equals( oldLogFile ) )
			{
				oldLogFile = logFile;
				System.out.println( "Writing UPS test log file: " + logFile.getAbsolutePath() );
			}
			
			EnergyUsageLogger.appendToFile( line, logFile );
			
			// Steps by the same 5-minute interval as the live logger.
			logFrom = logFrom + INTERVAL; // 5 Minute interval.
		}
		
		System.out.println( "Completed!" );
	}
}
