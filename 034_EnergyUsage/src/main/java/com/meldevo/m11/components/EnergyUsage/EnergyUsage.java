/*
 * Runs the energy usage logging and reporting as a component. start launches an EnergyUsageLogger
 * on a daemon thread, reading from the data source given earlier through setDataSource, then
 * registers an EnergyUsageReporting model that shares that logger. stop interrupts the thread and
 * stops the reporting. A get with a Date parameter returns the raw text of that month's log file.
 * Call setDataSource and init before start, because the logger needs a non-null data source and
 * the reporting needs the storage.
 */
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

public class EnergyUsage implements IM11Component, IComponent, IDataConsumer, IDataSource
{
	private static final String kComponentName = "Energy Usage";
	private static final String kComponentVersion = "1.0.0";
	private static final ComponentID componentId = new ComponentID("EnergyUsage");
	/**
	 * The only data object ID this component answers; every get checks against it.
	 */
	private static final ObjectId OID = EnergyUsageData.kOid;
	
	private M11ComponentSynchronizer theState;
	private IPermanentStorage permanentStorage;
    private IDataSource dataSource;
    /**
     * Relative path, so it resolves against the process working directory; init creates it when
     * absent.
     */
    private File logFolder = new File("energylog");
    /**
     * Makes stop do its work once per start, since start clears it and stop sets it.
     */
    private volatile boolean theQuitFlag = false;
    private EnergyUsageLogger energyUsageLogger;
    private EnergyUsageReporting energyUsageReporting;
    private Thread energyUsageLoggerThread;
	
    public EnergyUsage()
    {
        theState = new M11ComponentSynchronizer( 1 );
    }

    public Object getInstanceOf( ObjectId oid ) throws InvalidObjectIdException
	{
		Object anObject = null;
		
		// Only the component ID maps to this object; any other ID throws.
		if ( oid.equals( M11Component.kOid ) )
			anObject = this;
		else
			throw new InvalidObjectIdException();
		
		return anObject;
	}

	public void init( IPermanentStorage permanentStorage ) throws ComponentFailureException
	{
		this.permanentStorage = permanentStorage;
		
		if (!logFolder.exists()) logFolder.mkdirs();
	}

	public void start() throws ComponentFailureException
	{
		theQuitFlag = false;
		theState.setState( 2 );
		
		// The logger constructor throws IllegalArgumentException on a null data source, so
		// setDataSource must come first.
		energyUsageLogger = new EnergyUsageLogger(dataSource, logFolder);
		energyUsageLoggerThread = new Thread(energyUsageLogger, "EnergyUsageLogger");
		// As a daemon, the logger thread does not keep the JVM running on shutdown.
		energyUsageLoggerThread.setDaemon(true);
		energyUsageLoggerThread.start();
		
		try
		{
			// The reporting gets the same logger instance, so it works on the files this thread
			// writes.
			this.energyUsageReporting = new EnergyUsageReporting(
				EnergyUsage.componentId, this.permanentStorage, this.energyUsageLogger);
			DataModelRegistry.addDataModel(IEnergyUsageReporting.class, this.energyUsageReporting);
		}
		catch (DataModelException dme)
		{
			throw new ComponentFailureException(dme);
		}
	}

	public void stop()
	{
		if (!theQuitFlag)
		{
			theQuitFlag = true;
			// The logger's run loop exits when its sleep is interrupted.
			energyUsageLoggerThread.interrupt();
			energyUsageReporting.stop();
			theState.setState( 1 );
		}
	}    

	public Object getInterface( ObjectId oid ) throws InvalidObjectIdException
	{
		Object anInterface = null;
		
		// The data source, data consumer and event consumer interfaces are all served by this
		// object.
		if ( oid.equals( DataSource.kOid ) )
			anInterface = this;
		else if ( oid.equals( DataConsumer.kOid ) )
			anInterface = this;
		else if ( oid.equals( EventConsumer.kOid ) )
			anInterface = this;
		else
			throw new InvalidObjectIdException( "Interface Not Supported" );
		
		return anInterface;
	}

	public String getComponentName()
	{
		return kComponentName;
	}

	public ComponentID getComponentID()
	{
		return componentId;
	}

	public String getComponentVersion()
	{
		return kComponentVersion;
	}

	public void setDataSource( IDataSource dataSource )
	{
		this.dataSource = dataSource;
	}    
    
	public GetResult get( ObjectId oid ) throws InvalidObjectIdException, CommunicationException
	{
		// This overload only checks the ID and returns no result.
		if ( !EnergyUsage.OID.equals( oid ) ) throw new InvalidObjectIdException();
        return null;
	}

	public GetResult get( ObjectId oid, int userData ) throws InvalidObjectIdException, CommunicationException
	{
		// Same as the single-argument get: the ID is checked and null is returned.
		if ( !EnergyUsage.OID.equals( oid ) ) throw new InvalidObjectIdException();
        return null;
	}

	public GetResult get( ObjectId oid, Object param ) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if ( !EnergyUsage.OID.equals( oid ) ) throw new InvalidObjectIdException();
        
        GetResult result = new GetResult();
        
        try
        {
            // The parameter must be a java.sql.Date, which also selects the Date overload of
            // getLogFile; any other type throws ClassCastException, which is not caught here.
            Date date = (Date) param;
            // Passing false means a missing month file is looked up but never created.
            File logFile = this.energyUsageLogger.getLogFile(date, false);
            // A missing or unreadable file gives an empty string, not an error result.
            if (logFile.exists() && logFile.canRead())
            {
                result.setValue(EnergyUsage.readFileAsString(logFile));
            }
            else
                result.setValue("");
        }
        catch (IOException ioe)
        {
            // Only I/O failures while reading the file mark the result as an error.
            result.setError();
            /// Log the error into the log file only if required in Debug mode.
            if ( M11Debug.Critical )
    			M11Debug.log( ioe );
        }
        
		return result;
	}

	public Enumeration getSupportedOids()
	{
		Vector oids = new Vector();
		oids.add( EnergyUsage.OID );
		return oids.elements();
	}

	public SetResult set( ObjectId oid, Object object ) throws InvalidValueException, InvalidObjectIdException, CommunicationException
	{
		// Any set returns null whatever the ID.
		return null;
	}
    
    // Reads the whole file into a string.
    private static String readFileAsString(File filePath) throws IOException
    {
        // Characters are appended in 1024-char chunks, and only the numRead chars filled by each
        // read are used. A 2500-char file is read as 1024, 1024 and 452.
        StringBuffer fileData = new StringBuffer(1000);
        // FileReader decodes the file with the platform default charset.
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while((numRead=reader.read(buf)) != -1)
        {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }
        reader.close();
        return fileData.toString();
    }
}
