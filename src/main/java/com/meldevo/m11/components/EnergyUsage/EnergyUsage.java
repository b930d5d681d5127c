package com.meldevo.m11.components.EnergyUsage;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEnergyUsageReporting;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.powersource.battery.EnergyUsageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Component that logs energy usage and serves the logs by date.
 */
public class EnergyUsage implements IM11Component,
IComponent,
IDataConsumer,
IDataSource{
	/**
	 * The name of the component.
	 */
	private static final String kComponentName = "Energy Usage";

	/**
	 * The version of the component.
	 */
	private static final String kComponentVersion = "1.0.0";

	/**
	 * ComponentID for the energy usage component.
	 */
	private static final ComponentID componentId = new ComponentID(
	"EnergyUsage");
	/**
	 * The OID pointing to the LOG served by this component.
	 */
	private static final ObjectId OID = EnergyUsageData.kOid;

	/**
	 * The M11 state machine.
	 */
	private M11ComponentSynchronizer theState;

	/**
	 * The persistent storage where the data is stored.
	 */
	private IPermanentStorage permanentStorage;

	/**
	 * The consumer/source this logger attached to.
	 */
	private IDataSource dataSource;
	
	/**
	 * Folder used to log the energy usage values.
	 */
	private File logFolder = new File("energylog");

	/**
	 * The quit flag for safe shutdown.
	 */
	private volatile boolean theQuitFlag = false;
	
	/**
	 * Actual Energy Usage logger
	 */
	private EnergyUsageLogger energyUsageLogger;
	
	/**
	 * Interface to get access to the logs
	 */
	private EnergyUsageReporting energyUsageReporting;
	
	/**
	 * The logger thread.
	 */
	private Thread energyUsageLoggerThread;

	/**
	 * Constructor
	 */
	public EnergyUsage() {
		// The synchronizer starts in state 1, the same state stop() returns to; start() moves it
		// to 2.
		theState = new M11ComponentSynchronizer(1);
	}

	/**
	 * Returns the instance for the given OID; only M11Component is supported.
	 */
	public Object getInstanceOf(ObjectId anOid) throws InvalidObjectIdException {
		// Only M11Component is served here; getInterface() handles the data source, consumer and
		// event OIDs.
		Object anInterface = null;

		// M11Component is supported by the Logger itself.
		if (anOid.equals(M11Component.kOid)) {
			anInterface = this;
		} else {
			throw new InvalidObjectIdException();
		}
		return anInterface;
	}

	/**
	 * init interface lifecycle state
	 */
	public void init(IPermanentStorage storage) throws ComponentFailureException {
		permanentStorage = storage;
		
		// Make sure we create the logging folder if there is none
		if ( !logFolder.exists() ) {
			// The mkdirs() result is not checked; a failure shows up later when the logger writes.
			logFolder.mkdirs();
		}
	}

	/**
	 * start interface lifecycle state
	 */
	public void start() throws ComponentFailureException {
		// Cleared on every start so a later stop() runs its shutdown steps again.
		theQuitFlag = false;
		theState.setState(2);
		
		// dataSource must be set through setDataSource() before start(), since it is handed to the
		// logger here.
		energyUsageLogger = new EnergyUsageLogger( dataSource, 
				logFolder, 
				componentId, 
				permanentStorage );
		energyUsageLoggerThread = new Thread(
				energyUsageLogger, "EnergyUsageLogger");
		// Daemon so the logger thread never keeps the JVM alive on exit.
		energyUsageLoggerThread.setDaemon( true );
		energyUsageLoggerThread.start();
		
		// Create the reporting service
		try {
			// Built after the logger because reporting reads through it; if registration fails the
			// logger thread is already running.
			energyUsageReporting = new EnergyUsageReporting( componentId, 
					permanentStorage, 
					energyUsageLogger );
			DataModelRegistry.addDataModel( IEnergyUsageReporting.class, 
					energyUsageReporting );
		} catch ( DataModelException e ) {
			throw ( new ComponentFailureException( e.getMessage() ) );
		}
	}

	/**
	 * stop interface lifecycle state
	 */
	public void stop() {
		// The flag makes stop() run its shutdown steps once per start; calling it before start()
		// would hit null fields.
		if (theQuitFlag != true) {
			theQuitFlag = true;
			energyUsageLoggerThread.interrupt();
			energyUsageReporting.stop();
			theState.setState(1);
		}
	}

	/**
	 * GET and object given its type.
	 */
	public Object getInterface(ObjectId anOid) throws InvalidObjectIdException {
		Object anInterface;
		if (anOid.equals(DataSource.kOid)) {
			anInterface = this;
		} else {
			if (anOid.equals(DataConsumer.kOid)) {
				anInterface = this;
			} else {
				if (anOid.equals(EventConsumer.kOid)) {
					anInterface = this;
				} else {
					throw new InvalidObjectIdException("Interface Not Supported");
				}
			}
		}
		return anInterface;
	}

	/**
	 * Return the component name as string.
	 */
	public String getComponentName() {
		return kComponentName;
	}

	/**
	 * Return the component ID.
	 */
	public ComponentID getComponentID() {
		// Returns the same "EnergyUsage" ID handed to the logger and reporting.
		return componentId;
	}

	/**
	 * Return the version of the component.
	 */
	public String getComponentVersion() {
		return kComponentVersion;
	}
	
	/**
	 * Sets the data source this logger is listening to.
	 */
	public void setDataSource(IDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * GET without a date is not served; returns null for the supported OID.
	 */
	public GetResult get(ObjectId oid) throws InvalidObjectIdException,
	CommunicationException {
		if (!OID.equals(oid)) {
			throw new InvalidObjectIdException();
		}
        // Without a date there is no log to pick, so the supported OID gives a null result rather
        // than an error.
        GetResult result = null;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.datasource.IDataSource#get(com.meldevo.m11.arch.ObjectId,
	 *      int)
	 */
	public GetResult get(ObjectId oid, int instance) throws InvalidObjectIdException, 
	CommunicationException {
		GetResult result = null;
		if (! OID.equals(oid)) {
			throw new InvalidObjectIdException();
		}
		return result;
	}

	/**
	 * GET the Energy usage log content by date.
	 */
	public GetResult get(ObjectId oid, Object value)
	throws InvalidObjectIdException, CommunicationException,
	InvalidValueException {
		// Returned as the value when the month's log does not exist or cannot be read, so callers
		// get an empty string, not an error.
		String logFileContent = "";
		if (! OID.equals(oid)) {
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();
		
		// Date is expected 
		try {
			// The value must be a java.sql.Date; any other type throws ClassCastException, which
			// is not caught here.
			Date date = (Date)value;
			// energyUsageLogger exists only after start(); calling this earlier throws
			// NullPointerException.
			File logFile = energyUsageLogger.getLogFile( date, false );
			if ( logFile.exists() && logFile.canRead() ) {
				result.setValue( readFileAsString( logFile ) );
			} else {
				result.setValue( logFileContent );
			}
		} catch ( IOException e ) {
			// A read failure is reported through the result's error flag instead of an exception.
			result.setError();
			if ( M11Debug.Critical ) {
				M11Debug.log( e );
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.datasource.IDataConsumer#getSupportedOids()
	 */
	public Enumeration getSupportedOids() {
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(OID);
		// Only the single energy usage OID is supported.
		return oids.elements();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldevo.m11.arch.datasource.IDataSource#set(com.meldevo.m11.arch.ObjectId,
	 *      java.lang.Object)
	 */
	public SetResult set(ObjectId oid, Object value)
	throws InvalidValueException, InvalidObjectIdException,
	CommunicationException {
		return null;
	}
	
	/********************************************************************************
	 * Utility Function																*
	 *******************************************************************************/
	/**
	 * Reads a file into a string
	 * @param file 
	 * @return string containing the file contents
	 * @throws IOException
	 */
	private static String readFileAsString( File file ) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader( new FileReader( file ) );
		char[] buf = new char[1024];
		int numRead = 0;
		while( ( numRead = reader.read( buf ) ) != -1 ){
			fileData.append( String.valueOf( buf, 0, numRead ) );
			// A fresh buffer each pass is not needed since only numRead chars are copied, but it
			// is harmless.
			buf = new char[1024];
		}
		// Not in a finally block, so the reader stays open if read() throws.
		reader.close();
		return fileData.toString();
	}
}
