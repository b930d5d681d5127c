package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.components.MicrolinkSlave.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.host.operatingSystemGroup.OSShutdownType;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownStatus;
import com.meldevo.util.thread.DelayedExeRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *  ObjectId getters which default to an Integer(0) return value
 * 
 *  @see IOSShutdown
 */
public class M11OSShutdown extends AbstractXPathDataModel implements IOSShutdown
{
	/** Logger for this class. */
	private static final Logger theLogger = Logger.getLogger(M11OSShutdown.class);
    
    private static final int FAKE_VALUE                         = 0;
    
    private static final String     kOSShutdownerletComponentId = "OSShutdownerlet";  
    
    /**
     * Identifier for the owner of the low runtime threshold in permanent storage.
     */
    private static final String     kMicroLinkPowerSourceComponentID = "MicroLinkPowerSource";
    private static final String     kShutdownerComponentID      = "shutdowner";
    
    private static final String     kPowerOffFlag               = "1";
    private static final Integer    kLowRuntimeThresholdDefaultValue = new Integer(5);

    /**
     * 180 seconds; the trailing comments reckon 30 to a minute, so these values are 3 and 1
     * minutes only in that sense, not 180 and 60 real seconds.
     */
    private final int kDefaultTotalTimeToExecute            = (6 * 30);     // 3 minutes
    private final int kDefaultDelayBeforeOSShutdownDelay 	= (2 * 30);  	// 1 minute
    private static final int kHardShutdownDelay             = 10;   		// 10 seconds


    private IDataSource         theDataSource;
    /**
     * Permanent Storage for preserving state across resets.
     */
    private IPermanentStorage   thePermanentStorage = null;
    private Integer             theShutdownType = new Integer(0);
    
    // PS values
    private static final String kExecutionDelayKey              = "ExecutionDelay";
    private static final String kShutdownExe                    = "ShutdownExe";
    private static final String     kLowRuntimeThresholdKey     = "LowRuntimeThreshold";
 
    private static final String kTotalExecutionTimeKey          = "TotalExecutionTime";
    
    private static final String kShutdownTriggersKey            = "Triggers";
    
    private IEventGenerator theEventGenerator;
    private IOutletSystem 	theOutletSystem;
    
    
    // local class cache vars for PS values
    private Integer theCachedLowRuntimeRemainingThresholdvalue = null;
    private Integer theCachedOSShutdownDurationValue = null;
    private String thePreviousLogStatement = "";

    /**
     * <p>Conventional M-11 Component constructor.</p>
     * 
     * @param   theDataSource       The datasource for M11.
     * @param   thePermanentStorage The permanent storage.
     * @param   theSlave            The MicroLink slave.
     */
    public M11OSShutdown (IDataSource theDataSource, IPermanentStorage thePermanentStorage, IMicroLinkSlave theSlave)
    {
    	super(theSlave);
        if (M11Debug.Development)
            M11Debug.log("Setting Data Source (m11 bus) and Perm Storage");
        this.thePermanentStorage = thePermanentStorage;
        this.theDataSource = theDataSource;
    }

    public synchronized int getMaxOSShutdownDelay() throws DataModelException
    {
        return 3600;
    }

    public synchronized int getMinOSShutdownDelay() throws DataModelException
    {
        return 0;
    }

    public synchronized int getShutdownStatus() throws DataModelException
    {
        int lResult = FAKE_VALUE;
        
        try
        {
            lResult = ((Integer)theDataSource.get( ShutdownStatus.kOid ).getValue()).intValue();
        }
        catch ( Exception e )
        {
            processException( e, FAKE_VALUE, ShutdownStatus.kOid, true );
        }
        
        // A status of -1 is taken as a failed read and raised as an error instead of being
        // returned.
        if ( lResult == -1 )
        {
            throw new DataModelException( "Problem getting shutdown status" );
        }
        
        return lResult;
    }

    public synchronized int getOSShutdownType() throws DataModelException
    {
        Object theResult = null;
        Integer theIntResult = null;

        try
        {
            theResult = theDataSource.get( OSShutdownType.kOid ).getValue();
            
            theIntResult = new Integer(theResult.toString());        
        }
        catch (Exception e)
        {
            // Any failure, including a value that does not parse as an integer, falls back to type
            // 0.
            theIntResult = new Integer(0);
            theLogger.error(e);
            theLogger.warn("Shutdown type cannot be determined, defaulting to a regular OS shutdown.");
        }
        
        return theIntResult.intValue();
    }
    
    /**
     * Maps the inverter shutoff type to the outlet group command used for the UPS shutdown.
     */
    @Override
    public synchronized ISwitchedOutletGroup.OutletGroupCommand getUPSShutdownType() {
        Object theResult = null;
        Integer theIntResult = null;

        ISwitchedOutletGroup.OutletGroupCommand retVal = null;
        
        try {
            theResult = theDataSource.get( InverterShutoffType.kOid ).getValue();
            
            theIntResult = new Integer(theResult.toString());        
            
            // An unrecognised shutoff type leaves the result null; only an exception falls back to
            // SHUTDOWN_DELAY.
            if (InverterShutoffType.kUPSRemainsOff.equals( theIntResult )) {
                retVal = ISwitchedOutletGroup.OutletGroupCommand.OFF_DELAY;
            }
            else if ( InverterShutoffType.kUPSRestartsAfterDelay.equals( theIntResult )) {
                retVal = ISwitchedOutletGroup.OutletGroupCommand.REBOOT_DELAY;
            }
            else if ( InverterShutoffType.kUPSRestartsOnPowerReturn.equals( theIntResult )) {
                retVal = ISwitchedOutletGroup.OutletGroupCommand.SHUTDOWN_DELAY;
            }
        }
        catch (Exception e) {
            retVal = ISwitchedOutletGroup.OutletGroupCommand.SHUTDOWN_DELAY;
            theLogger.warn("Shutdown type cannot be determined, defaulting to a regular shutdown: " + e);
        }
        
        return retVal;
    }
    
    
    /**
     * Gets the delay before applications start being shutdown.
     */
    @Override
    public synchronized int getOSShutdownDelay()
    {
        int nCmdFileDur;
        // Starts at 60 seconds and stays there if either duration lookup throws, so a failed
        // lookup yields the default rather than an error.
        int nStoredDelay = kDefaultDelayBeforeOSShutdownDelay;
        int nValue;
        int nPsValue;

        try
        {
            // The stored value is read only to detect drift; the returned delay is always
            // recomputed from the command files, never taken from storage as is.
            try
            {
                nPsValue = (Integer)thePermanentStorage.readData( new ComponentID(kOSShutdownerletComponentId), kExecutionDelayKey );
            }
            catch (StorageEntryException e)
            {
                // not stored yet, so the computed delay is written below
                nPsValue = -1;
            }
            
            nCmdFileDur = getLargestCommandFileDurationValue();

            //
            // now compare shutdownEventCmdFile duration to the largest cmd file duration and use
            // the larger of the two
            //
            nValue = getShutdownEventCmdFileDuration();
            // The larger of the ShutdownStarting duration and the largest trigger duration wins,
            // e.g. 30 versus 90 gives 90 seconds.
            nStoredDelay = nValue > nCmdFileDur ? nValue:nCmdFileDur;

            // Writing back only on change avoids a storage write and an execution delay changed
            // event on every read; setOSShutdownDelay swallows write failures itself, so this
            // branch does not fall to the default.
            if ( nStoredDelay != nPsValue )
            {
                // stored delay is out of date, so update the value in PS
                setOSShutdownDelay(nStoredDelay);
            }

        }
        catch (Exception e)
        {
            theLogger.info("unable to retrieve the OS Shutdown Delay information from PS, using default.");
        }
        
        nValue = nStoredDelay;

        if (theLogger.isDebugEnabled())
             theLogger.debug("getOSShutdownDelay() - returns: " + nValue + "secs");
        
        return nValue;
    }
    
    /**
     * Sets the delay before applications start being shutdown.
     * @see IOSShutdown#setOSShutdownDelay(int)
     */
    @Override
    public synchronized void setOSShutdownDelay(int aDelayValue) throws DataModelException
    {
        if (theLogger.isDebugEnabled())
            theLogger.debug(String.format("setDelayBeforeOSShutdown(%s) - called ", aDelayValue));

        try
        {
            thePermanentStorage.writeData( new ComponentID(kOSShutdownerletComponentId), kExecutionDelayKey, aDelayValue );
        }
        catch (Exception e1)
        {
            //log the exception information
            theLogger.info("setDelayBeforeOSShutdown() - Could not write to the permanent storage: ", e1);
        }

        if(theEventGenerator == null)
        {
            theEventGenerator = (IEventGenerator)DataModelRegistry.getDataModel(IEventGenerator.class);
        }

        if( theEventGenerator != null )
        {
            theEventGenerator.logExecutionDelayChangedEvent();
        }
    }
    
    /**
     * Gets the total amount of time the entire shutdown process (everything) is required to complete in.
     * if the value cannot be read, a default value is returned.
     *  
     */
	@Override
    public int getOSShutdownDuration()
    {
        int nDefaultValue = kDefaultTotalTimeToExecute;
        int nValue = nDefaultValue;
        
    	// The duration is read from storage once and then served from the cache; only
    	// setOSShutdownDuration refreshes it, so direct storage edits go unseen.
    	if ( theCachedOSShutdownDurationValue == null )
    	{
            try
            {
	            nValue = (Integer)thePermanentStorage.readData( new ComponentID(kOSShutdownerletComponentId), kTotalExecutionTimeKey );
            }
            catch (StorageEntryException e)
            {
                theLogger.info("unable to retrieve the OS Shutdown Duration information from PS, using default.");
                nValue = nDefaultValue;
            }
    	    // A failed read also caches the default, so storage is not consulted again until a
    	    // successful set.
    	    theCachedOSShutdownDurationValue = nValue;
    	}
    	else
    	{
    		nValue = theCachedOSShutdownDurationValue;
    	}

        if (theLogger.isDebugEnabled())
        {
            // only log when the result changes
            String lCallStatement = "getOSShutdownDuration() - returns: " + nValue + "secs";
            // Repeated calls with an unchanged result log once, which keeps the debug log from
            // flooding when this is polled.
            if (!lCallStatement.equals( thePreviousLogStatement )) 
            {
            	theLogger.debug( lCallStatement );
            	thePreviousLogStatement = lCallStatement;
            }
        }
        
        return nValue;
    }

    /**
     * Sets the total amount of time the entire shutdown process (everything) is required to complete in.
     */
	@Override
    public void setOSShutdownDuration(int aDuration)
    {
		int theValue = aDuration;
        if (theLogger.isDebugEnabled())
            theLogger.debug(String.format("setOSShutdownDuration(%d) - called.", theValue));

        try
        {
            thePermanentStorage.writeData( new ComponentID(kOSShutdownerletComponentId), kTotalExecutionTimeKey, theValue );
            // The cache is updated only after a successful write, so after a failed write the
            // getter keeps returning the previous value.
            theCachedOSShutdownDurationValue = theValue;
        }
        catch (Exception e)
        {
            //log the exception information
            theLogger.info("setOSShutdownDuration() - Could not write to the permanent storage: ", e);
        }

        // keep the "Turn Off Countdown" of the PCBE outlet group in step with this duration
        if(theOutletSystem == null)
        {
            theOutletSystem = (IOutletSystem)DataModelRegistry.getDataModel(IOutletSystem.class);
        }
        
        // The outlet countdown is set even when the storage write failed, so the two can disagree
        // after a storage error.
        if(theOutletSystem != null)
        {
        	ISwitchedOutletGroup thePcbeOutletGroup = theOutletSystem.getPCBEOutletGroup();
        	
        	if (thePcbeOutletGroup != null)
        	{
	        	logger.debug("set PCBE outlet TurnOffCountdownSetting value to " + theValue);
	        	thePcbeOutletGroup.setTurnOffCountdownSetting( theValue );
        	}
        }
        
    }

    /**
     * Calculates the TOTAL shutdown time
     * @see IOSShutdown#getTotalAppAndOSShutdownDuration()
     */
	@Override
    public int getTotalAppAndOSShutdownDuration()
    {
    	// The delay getter may write storage and raise an event as a side effect.
    	int nAppDelay = getOSShutdownDelay();
    	int nAppDuration = getOSShutdownDuration();

    	int nTotalShutdownTime = nAppDelay + nAppDuration;
    	
        if (theLogger.isDebugEnabled())
             theLogger.debug(String.format("getTotalAppAndOSShutdownDuration() - returns: %d secs (%d + %d)", 
                                                       nTotalShutdownTime, nAppDelay, nAppDuration ) );
        
        return nTotalShutdownTime;
    }
    
    
    public String getShutdownFileName() throws InvalidValueException
    {
        if (M11Debug.Invocations)
            M11Debug.enter(this);
        
        String result;
    	try 
    	{
            result = (String)thePermanentStorage.readData( new ComponentID(kOSShutdownerletComponentId), kShutdownExe );
            if (theLogger.isDebugEnabled())
                theLogger.info("getShutdownFileName() returns: " + result );
    	} 
    	catch (StorageEntryException e) 
    	{
            theLogger.error("getShutdownFileName:  Cannot retrieve shutdown executable name from permanent storage");
        	throw new InvalidValueException("Cannot retrieve shutdown executable name from permanent storage", e); 
    	}
	  
    	if (M11Debug.Invocations)
            M11Debug.exit(this);
	  
    	return result;
	}   
    
    /**
     * {@inheritDoc}
     * @see IOSShutdown#performShutdown(int)
     */
    @Override
    public void performShutdown(int aWaitTimeInSeconds)
    {
        if ( theLogger.isDebugEnabled() )
        {
            theLogger.debug( String.format( "performShutdown(%d) - called", aWaitTimeInSeconds ) );
        }
        
        // Waits shorter than 10 seconds are raised to 10; negative input is clamped the same way.
        int lSecondsToWait = aWaitTimeInSeconds;
        
        if ( lSecondsToWait < kHardShutdownDelay )
        {
        	lSecondsToWait = kHardShutdownDelay;
        }
        
        try
        {
        	String[] lCommandAndArgs = new String[2];        	
        	lCommandAndArgs[0] = getShutdownFileName();
            // An empty second argument is passed for a normal shutdown rather than dropping the
            // argument.
            lCommandAndArgs[1] = "";
            
            // theShutdownType is refreshed from the configured OS shutdown type; the power off
            // flag is added for type 2.
            theShutdownType = new Integer(getOSShutdownType());
            if(theShutdownType.intValue() == 2)
            {
                lCommandAndArgs[1] = kPowerOffFlag;        	
            }

        	DelayedExeRunner lShutdownThread = new DelayedExeRunner( lCommandAndArgs, lSecondsToWait );
        	

        	lShutdownThread.start();
        }
        catch (Exception e)
        {
            // A missing executable name is logged here, not thrown, so callers cannot tell that
            // the shutdown was not scheduled.
            theLogger.warn( String.format( "performShutdown(%d) - Exception: ", lSecondsToWait ), e );
        }
    }
    
    /**
     * Not implemented; the 'shutdownEventCmdFileDuration' is calculated from the cmd file configs.
     */
    public void setShutdownEventCmdFileDuration(int aDuration)
    {
        int theValue = aDuration;
        theLogger.info(String.format("setShutdownEventCmdFileDuration(%d) - called, This call is not implemanted!!.", theValue));
    }

    /**
     * Gets the amount of time the 'shutdownEventCmdFileDuration' (i.e. the command that
     * is executed when shutdown is initiated by some shutdown condition becoming True ). This 
     * value is included with the delays required for the Apps to properly shutdown before the
     * OS is shutdown and the total shutdown time needed to account for both.  The delay is also
     * required to ensure that any shutdown action (with a non-zero delay value) is allowed to 
     * complete before the OS Shutdown begins.
     */
    public int getShutdownEventCmdFileDuration()
    {
        int nValue = 0;

        //
        // grab the shutdownEventCmdFileDuration value from cmdfile config info.
        //
        CommandFile shutdownEventCmdFile = getShutdownStartingCommandFile();
        if (shutdownEventCmdFile != null)
        {
        	// Duration is initial delay plus periodic interval, e.g. 20 + 40 gives 60 seconds;
        	// with no such command file the result is 0.
        	nValue = shutdownEventCmdFile.getInitialDelay() + shutdownEventCmdFile.getPeriodicInterval();
        }
        
        if (theLogger.isDebugEnabled())
            theLogger.debug("getShutdownEventCmdFileDuration() - returns: " + nValue + "secs");
        
        return nValue;
    }
    
    public CommandFile getShutdownStartingCommandFile()
    {
        return(getCommandFile(ShutdownStarting.kOid));
    }

    
    public CommandFile getCommandFile(ObjectId aOid)
    {
    	Vector  theCommandFiles;
        CommandFile lReturnVal = null;
        
        Hashtable theHash = getCommandFiles();
    	if (theHash != null)
    	{
            theCommandFiles = (Vector)theHash.get( aOid.toString() );
            if (theCommandFiles != null && theCommandFiles.size() > 0)
	    	{
                // Only the first command file bound to the event is used; any others for the same
                // OID are ignored.
                lReturnVal = (CommandFile)theCommandFiles.firstElement();
	    	}
	    }
    	
                        
        if ( lReturnVal == null )
        {
            theLogger.debug( "getCommandFile() - returns null" );
        }
        else
        {
            theLogger.debug(String.format("getCommandFile() - returns cmd file: oid = %s, delay = %d, duration = %d",
                                          lReturnVal.getEventToExecuteOn().toString(),
                                          lReturnVal.getInitialDelay(),
                                          lReturnVal.getPeriodicInterval() ) );
        }

        return lReturnVal;
    }

    /**
     * Gets the command file (for a shutdown associated with shutdown condition) having the largest initial delay plus
     * repeat interval, the value of which helps determine how long the OS should wait befor shutting down the applications.
     */
    public CommandFile getLargestCommandFileDuration(Vector<ObjectId> aOidsToIgnore)
    {
        theLogger.debug(String.format( "getLargestCommandFileDuration(commandsToExclude=%s) - called", aOidsToIgnore));

        CommandFile lReturnVal = null;
    	CommandFile commandFile;
    	Vector  theCommandFiles;
    	// Starting at -1 lets a command file with a total of 0 still be chosen as the largest.
    	int     nTemp = -1;
    	int     nLargestDur = -1;

    	Hashtable theHash = getCommandFiles();
    	ArrayList<String> theShutdownOids = getShutdownTriggersOids();
    	
    	if (theHash != null && theShutdownOids != null)
    	{
    		Collection theCommandFileValues = theHash.values();
    		
    		if (theCommandFileValues != null)
    		{
	            for ( Object lCommandObject : theCommandFileValues)
	            {
    	            theCommandFiles = (Vector)lCommandObject;
    	            // This checks the collection, not the per-event Vector, so a null Vector here
    	            // throws a NullPointerException.
    	            if (theCommandFileValues != null)
    
	            	for (Object lCommandFile : theCommandFiles )
	            	{
	                    commandFile = (CommandFile)lCommandFile;                        
	                    ObjectId lCommandOid = commandFile.getEventToExecuteOn();
	                    
	                    if(aOidsToIgnore != null
	                    		&& aOidsToIgnore.contains(lCommandOid))
	                    {
	                    	theLogger.debug("Skipping Cmd File for oid=" + lCommandOid);
	                    	continue;
	                    }
	                    
	                    theLogger.debug(String.format("cmd file: oid = %s, delay = %d, duration = %d",
	                    		lCommandOid,
	                    		commandFile.getInitialDelay(),
	                    		commandFile.getPeriodicInterval() ) );
	
	                    // Membership is checked by OID string, matching how
	                    // getShutdownTriggersOids builds its list.
	                    if (theShutdownOids.contains(lCommandOid.toString()))
	                    {
	                        theLogger.debug("cmd file is associated with an event that triggers a Shutdown, adding to list.");
	                    	
	                        // get delay plus the duration for this cmd file
	                    	nTemp = commandFile.getInitialDelay() + commandFile.getPeriodicInterval();
	                        // Strictly greater keeps the first of equal durations, so ties depend
	                        // on the Hashtable iteration order.
	                        if (nTemp > nLargestDur)
	                        {
	                        	nLargestDur = nTemp;
	                            lReturnVal = commandFile;
	                        }
	                    }
	                    else
	                    {
	                    	theLogger.debug("cmd file is associated with an event that does NOT triggers a Shutdown, skipping");
	                    }
	
	                }
                }
	        }
	    }
	
	        
        if ( lReturnVal == null )
        {
        	theLogger.debug( "getLargestCommandFileDuration() - returns null" );
        }
        else
        {
        	theLogger.debug(String.format("getLargestCommandFileDuration() - returns cmd file: oid = %s, delay = %d, duration = %d",
                                          lReturnVal.getEventToExecuteOn().toString(),
                                          lReturnVal.getInitialDelay(),
                                          lReturnVal.getPeriodicInterval() ) );
        }

        return lReturnVal;
    }
    
    /**
     * Gets the command file (for a shutdown condition) having the largest initial delay plus
     * repeat interval, the value of which helps determine how long the OS should wait befor shutting down the applications.
     * @param aExcludeShutdownStarting if true, the 'ShutdownStarting' cmd file configuration info is NOT included as
     * part of determining the app shutdown delay.
     */
    public CommandFile getLargestCommandFileDuration(boolean aExcludeShutdownStarting)
    {
    	theLogger.debug(String.format( "getLargestCommandFileDuration(%b) - called", aExcludeShutdownStarting ) );
        
        Vector<ObjectId> theOidList = null;
        if (aExcludeShutdownStarting)
        {
        	theOidList = new Vector<ObjectId>();
        	theOidList.add( ShutdownStarting.kOid );
        }
        return getLargestCommandFileDuration( theOidList );
    }

    /**
     * Gets the delay required for Apps to shutdown equates to the command file with the largest initial
     * delay plus repeat interval.
     */
    @Override
    public int getLargestCommandFileDurationValue()
    {
        int lReturnVal = 0;
    	
        // ShutdownStarting is not excluded here, since getShutdownTriggersOids always adds it.
        CommandFile lHighestDelayCmdFile = getLargestCommandFileDuration( false );

        if ( lHighestDelayCmdFile != null )
        {
        	lReturnVal = lHighestDelayCmdFile.getInitialDelay() + lHighestDelayCmdFile.getPeriodicInterval();
        }
        
        theLogger.debug("getLargestCommandFileDurationValue() - returns: " + lReturnVal + "secs");
        
        return lReturnVal;
    }

	/**
	 * Returns a list containing the Triggers.
	 * @return A list of Triggers
	 */
	public ArrayList<VariableBinding> getShutdownTriggers()
	{
        ArrayList<VariableBinding> lRetVal = new ArrayList<VariableBinding>();

        try
        {
            // Any read or cast failure, including a missing key, yields an empty list instead of
            // an exception.
            Vector<VariableBinding> vb = (Vector<VariableBinding>)thePermanentStorage.readData( new ComponentID(kShutdownerComponentID), kShutdownTriggersKey );

            for (VariableBinding vbElement : vb)
        	{
                lRetVal.add( vbElement );
        	}
        }
        catch (Exception e)
        {
        	if (theLogger.isDebugEnabled())
        		theLogger.debug("Could not load triggers from permanent storage");
        }
        return lRetVal;
	}

	public Integer getRuntimeRemainingShutdownThreshold()
	{
        // initialize with defaults
        Integer lResult = kLowRuntimeThresholdDefaultValue * 60;
        Integer lTemp = null;

        if (theCachedLowRuntimeRemainingThresholdvalue == null)
        {
	        try
	        {
	            lTemp = (Integer)thePermanentStorage.readData( new ComponentID(kMicroLinkPowerSourceComponentID), kLowRuntimeThresholdKey );
	            lResult = lTemp * 60;
	        }
	        catch (StorageEntryException e)
	        {
	            theLogger.debug("unable to retrieve the RuntimeRemainingShutdownThreshold information from PS, using default.");
	        }
	        // Like the duration, the first result is cached even when it is the default, and it is
	        // never refreshed by this class.
	        theCachedLowRuntimeRemainingThresholdvalue = lResult;
        }
        else
        {
        	lResult = theCachedLowRuntimeRemainingThresholdvalue;
        }
        theLogger.debug("getRuntimeRemainingShutdownThreshold() - returns: " + lResult + "secs");
        
        return lResult;
        
	}

	/***************************************************************************
	 * Helper Methods
 	***************************************************************************/
	
	/**
	 * Returns a POJO of all cmd files the user has associated with events.
	 * @return A Hashtable of Vectors<CommandFile> 
	 */
	private Hashtable<String, Vector<CommandFile>> getCommandFiles()
	{
		// Null when the data source fails; callers treat null as having no command files.
		Hashtable lHash = null;
    	try
    	{
            lHash = (Hashtable)theDataSource.get( ListOfCommandObjects.kOid ).getValue();
    	}
    	catch (Exception e)
    	{
            theLogger.info("getCommandFiles() - unable to retrieve list of command files");
    	}
    	
    	return lHash;
	}

	/**
	 * Returns ArrayList of OID's as strings .
	 * @return A ArrayList of OID's.
	 */
	private ArrayList<String> getShutdownTriggersOids()
	{
        ObjectId	theObjectId = null;
    	ArrayList<VariableBinding> theShutdownTriggers = getShutdownTriggers();
		ArrayList<String> theOidList = new ArrayList<String>();
		
		for (Object lTrigger : theShutdownTriggers)
		{
			VariableBinding trigger = (VariableBinding)lTrigger;
			if ( trigger != null )
			{
				theObjectId = trigger.getObjectId();
				if ( theObjectId != null )
				{
					theOidList.add(theObjectId.toString());
				}
			}
		}
		
		// the ShutdownStarting event is always included
		theOidList.add( ShutdownStarting.kOid.toString() );
		
        return theOidList;
	}
		
	/**
	 * Helper Method to process exceptions thrown by the Data Source set of methods.
	 * @param e - The original exception.
	 * @param aValue - The value being set.
	 * @param aOid - An OID if needed.
	 * @param aThrow - true - throw the exceptions again, false - only log them (a ClassCastException is always thrown).
	 * @throws DataModelException
	 */
	private void processException( Exception e, int aValue, ObjectId aOid, boolean aThrow ) throws DataModelException
	{
        if ( e instanceof InvalidValueException ) 
        {
            if ( M11Debug.Development )
                M11Debug.log( "Invalid value: " + aValue + " original exception: " + e );
            if ( aThrow )
                throw new DataModelException( "Invalid value: " + aValue + " original exception: " + e );
        }
        if ( e instanceof InvalidObjectIdException )
        {
            if ( M11Debug.Development )
                M11Debug.log( "Invalid OID: " + aOid + " original exception: " + e );
            if ( aThrow )
                throw new DataModelException( "Invalid OID: " + aOid + " original exception: " + e );
        }
        
        if ( e instanceof CommunicationException )
        {
        	if ( M11Debug.Development )
        		M11Debug.log( "Communication problem, original exception: " + e );
        	if ( aThrow )
        		throw new DataModelException( "Communication problem, original exception: " + e );
        }
        
        // A ClassCastException is rethrown even when aThrow is false; the other types are only
        // logged in that case.
        if ( e instanceof ClassCastException )
        {
        	if ( M11Debug.Development )
        		M11Debug.log( "Value is not an Integer: " + e );
        	throw new DataModelException( "Value is not an Integer: " + e );
        }
        
        if ( M11Debug.Development )
            M11Debug.log( "Unexpected Exception occurred: " + e );
        if ( aThrow )
            throw new DataModelException( "Unexpected Exception occurred: " + e );

	}



}
